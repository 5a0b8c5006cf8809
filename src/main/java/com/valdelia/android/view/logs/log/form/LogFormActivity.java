/*
 * Hosts a swipeable form for editing one Log. LogFormAdapter builds each page's fragment once and
 * marks pages whose form-and-manner violation count is nonzero. Whichever page becomes visible
 * registers itself through updateCurrentFragment, which first saves the outgoing page so the
 * shared log stays current. Touch and window-focus events are forwarded to that registered page.
 * The log arrives as an intent extra, survives recreation through saved state, and can be updated
 * by the odometer screen's result. Saving writes it to the local database and, for today's log,
 * may push changed user settings to the server.
 */
package com.valdelia.android.view.logs.log.form;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.custom.KTViewPager;
import com.valdelia.android.view.logs.PagerAdapter;
import com.valdelia.android.view.logs.ViewPageIndicator;

import java.util.List;

public class LogFormActivity extends BaseFragmentActivity
{
	private static final String TAG = "LogFormActivity";

	/**
	 * Creates a page's fragment on first request and caches it in fragments[], so later getItem
	 * calls return the same instance; the page count is the length of titles.
	 */
	public class LogFormAdapter extends PagerAdapter
	{
		private Log log;
		int errors[];
		String titles[];
		Fragment fragments[];
		int focusField;

		public LogFormAdapter(FragmentManager fm, String[] titles, Log log,int focusField)
		{
			super(fm);
			this.titles = titles;
			this.errors = new int[titles.length];
			this.focusField = focusField;
			this.fragments = new Fragment[titles.length];
			this.log = log;
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment f;

			if(fragments[position] != null)
				f = fragments[position];
			else
			{
				// Positions 0, 1 and 2 map to the required, carrier and other forms; any other
				// position leaves its slot null, so null is returned.
				switch(position)
				{
					case 0:
						fragments[position] = FormRequiredFragment.newInstance(log,focusField);
						break;
					case 1:
						fragments[position] = FormCarrierFragment.newInstance(log,focusField);
						break;
					case 2:
						fragments[position] = FormOtherFragment.newInstance(log,focusField);
						break;
					default:
						break;
				}
				f = fragments[position];
			}

			return f;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// The index wraps, so with 3 titles position 4 gives titles[1].
			return titles[position % titles.length];
		}

		@Override
		public String getErrorText(int position)
		{
			String error = null;
			// Events are fetched again on every call, so the "!" marker follows the log's current
			// state. Only pages 0 and 1 can be marked, a null result means no marker, and the
			// counts use the outer activity's user.
			List<Event> events = LogsController.getInstance().getEventsForLog(LogFormActivity.this, log);
			switch(position)
			{
				case 0:
					if (log.get_required_form_and_manner_violation_count(user, events) != 0)
						error = "!";
					break;
				case 1:
					if (log.get_carrier_form_and_manner_violation_count(user, events) != 0)
						error = "!";
					break;
				default:
					break;
			}
			return error;
		}



		@Override
		public int getCount()
		{
			return titles.length;
		}

	}

	ViewPageIndicator viewPageIndicator;
	KTViewPager viewPager;
	LogFormAdapter adapter;
	Log log;

	User user;
	int focusField;
	boolean odometer = false;
	boolean error = false;

	boolean onActivityResult = false;
	boolean connecting;
	LogFormBaseFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DebugLog.d(TAG, "onCreate: " + this);

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_log_form);

		user = GlobalData.getInstance().getUser(this);

		int currentTab = 0;

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			log = (Log) extras.getSerializable("extra_log");

			currentTab = extras.getInt("extra_current_tab", 0);
			focusField = extras.getInt("extra_focus_field", 0);
			odometer = extras.getBoolean("odometer", false);
		}

		// A saved log overrides the one from the extras, so edits made before recreation are kept;
		// tab, focus field and odometer still come from the extras.
		if (savedInstanceState != null)
		{
			log = (Log) savedInstanceState.getSerializable("extra_log");
		}

		DebugLog.d(TAG, "focusField: " + focusField + " " + (focusField != 0 ? getResources().getString(focusField) : null));

		// Tabs
		adapter = new LogFormAdapter(getSupportFragmentManager(), getResources().getStringArray(R.array.log_form_activity_tabs), log, focusField);
		viewPager = (KTViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(adapter);
		// With a limit of 2, the two pages beside the shown one are kept alive rather than
		// destroyed.
		viewPager.setOffscreenPageLimit(2);

		viewPageIndicator = (ViewPageIndicator) findViewById(R.id.viewPageIndicator);
		viewPageIndicator.setViewPager(viewPager);

		viewPager.setCurrentItem(currentTab, false);

		initNavigationBar();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("extra_log", log);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Forwards to the page last registered through updateCurrentFragment.
		fragment.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		fragment.handleTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		DebugLog.d(TAG, "onActivityResult: " + requestCode);

		// Stays true until the background refresh below finishes. Meanwhile updateCurrentFragment
		// skips its own updateData, so this refresh is what hands the merged log to the page.
		onActivityResult = true;

		switch (requestCode)
		{
			// 2009 is the request code updateCurrentFragment uses to open OdometerActivity. On
			// RESULT_OK the returned values are copied into the existing log object rather than
			// replacing it.
			case 2009:
				if (resultCode == RESULT_OK)
				{
					Log log = (Log) data.getExtras().getSerializable("extra_log");
					this.log.copy_attributes(log);
				}
				break;
		}

		// refreshViewPageIndicator posts its work to the UI thread itself, while
		// fragment.updateData runs on this background thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				refreshViewPageIndicator();

				if (fragment != null)
				{
					fragment.updateData(log);
				}
				onActivityResult = false;
			}
		}).start();
	}

	/**
	 * Replaces the shared log, then refreshes the indicator so getErrorText is evaluated against
	 * the new values.
	 */
	public void saveData(Log log)
	{
		this.log = log;
		refreshViewPageIndicator();
		DebugLog.i(TAG, "saveData: " + this.log.toString());
	}

	public void initNavigationBar()
	{
		View navigationBar = findViewById(R.id.navigationBar);
		TextView title = (TextView) navigationBar.findViewById(R.id.title);
		title.setText(R.string.edit_form);

		Button rightButton = (Button) navigationBar.findViewById(R.id.button);
		rightButton.setText(R.string.save);
		rightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveLog();
			}
		});

		Button navigationBarCancelButton = (Button) navigationBar.findViewById(R.id.buttonNegative);
		navigationBarCancelButton.setText(R.string.cancel);
		navigationBarCancelButton.setVisibility(View.VISIBLE);
		navigationBarCancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finishCancel();
			}
		});

		navigationBar.findViewById(R.id.backButtonContainer).setVisibility(View.GONE);
	}

	public boolean isOnActivityResult()
	{
		DebugLog.d(TAG, "isOnActivityResult: " + onActivityResult);
		return onActivityResult;
	}

	public void setError(boolean error)
	{
		this.error = error;
	}

	/**
	 * Order matters: the outgoing page saves before the new one is registered, so its edits reach
	 * the log before the new page loads it. The odometer extra opens OdometerActivity once, on the
	 * first registration, and is then cleared.
	 */
	public void updateCurrentFragment(LogFormBaseFragment fragment)
	{
		if (this.fragment != null)
		{
			this.fragment.save();
		}

		hideSoftInput();

		this.fragment = fragment;

		if (!onActivityResult)
		{
			this.fragment.updateData(log);
		}

		if (odometer)
		{
			Intent intent = new Intent(this, OdometerActivity.class);
			intent.putExtra("extra_log", log);
			startActivityForResult(intent, 2009);
			odometer = false;
		}
	}

	public void refreshViewPageIndicator()
	{
		// notifyDataSetChanged touches views, so it is posted to the UI thread; onActivityResult
		// calls this from a background thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				viewPageIndicator.notifyDataSetChanged();
			}
		});
	}

	/**
	 * The visible page saves first, so the log and the error flag reflect its fields. If error is
	 * set, the user is sent back to the first page and nothing is persisted. Otherwise the log is
	 * upserted and the activity finishes without waiting for any server call.
	 */
	private void saveLog()
	{
		hideSoftInput();
		fragment.save();

		// We are showing a tab with errors
		if (error)
		{
			viewPager.setCurrentItem(0);
		}
		else
		{
			DebugLog.d(TAG, "========================================");
			DataManager database = DataManager.getInstance(this);
			database.upsert(log);

			DebugLog.d(TAG, "saveLog log.is_today: " + log.is_today() + " connecting: " + connecting);

			// connecting prevents overlapping updateUser requests and is cleared in the callback.
			// A request is only sent when update_settings_from_log reports that the user's
			// settings changed.
			if (log.is_today() && !connecting)
			{
				connecting = true;
				if (user.update_settings_from_log(log))
				{
					APIClient.getInstance(this).updateUser(this, user, new APICallback()
					{
						@Override
						public void callback(HTTPResponseObject response)
						{
							connecting = false;
						}
					});
				}
			}
			DebugLog.d(TAG, "========================================");

			finishOK();
		}
	}
}
