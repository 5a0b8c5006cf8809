/*
 * Base for the form pages. Each page holds its own log and focus field, loaded from saved state or
 * fragment arguments, and registers itself with LogFormActivity whenever it becomes visible. The
 * save, updateViews, touch and focus hooks do nothing here.
 */
package com.valdelia.android.view.logs.log.form;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import com.valdelia.android.model.Log;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.BaseFragment;

public class LogFormBaseFragment extends BaseFragment
{
	private static String TAG = "LogFormBaseFragment";

	LogFormActivity parentActivity;
	protected Log log;
	int focusField;
	protected int preOrientationChangeFocusId = -1;

	protected void loadDataFromBundle(Bundle bundle)
	{
		// Saved state takes precedence over arguments. The focus id defaults to -1 when the key is
		// absent.
		Bundle b = bundle != null ? bundle : getArguments();
		log = (Log) b.getSerializable("log");
		focusField = b.getInt("focus_field");
		preOrientationChangeFocusId = b.getInt("show_keyboard_and_focus_on", -1);

		DebugLog.i(TAG, "loadDateFromBundle " + (bundle != null ? "bundle" : "arguments") + " " + b.toString());
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// With any other host the error is only logged and parentActivity stays null.
		if (activity instanceof LogFormActivity)
			parentActivity = (LogFormActivity) activity;
		else
		{
			DebugLog.e(TAG, "Activity: " + activity.toString() + " is not instance of LogFormActivity for Fragment: " + toString());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("log", log);
		parentActivity.saveFocusedEditText(outState, getView());
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		DebugLog.i(TAG, "setUserVisibleHint: " + isVisibleToUser);

		// Fragment is popping on screen
		if (isVisibleToUser)
		{
			// Registering makes the activity save the previous page and hand this page the current
			// log.
			parentActivity.updateCurrentFragment(this);
			parentActivity.hideSoftInput();
		}
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{}

	public void handleTouchEvent(MotionEvent event)
	{
	
	}

	protected void saveOnUIThread()
	{
		// The thread only posts save back to the UI thread, so save runs later, after this method
		// returns.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				parentActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						save();
					}
				});
			}
		}).start();
	}

	public void save()
	{}

	protected void updateData(Log log)
	{
		DebugLog.i(TAG, "updateData");
		// A null log is ignored, and the page keeps its previous log and views.
		if (log != null)
		{
			this.log = log;
			updateViews();
		}
	}

	protected void updateViews()
	{}
}
