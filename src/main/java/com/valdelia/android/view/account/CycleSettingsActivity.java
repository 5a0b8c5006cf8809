/*
 * Edits the driver's two cycle rule sets on a two-tab pager, with one CycleFragment per tab. On
 * save, each tab is validated in order through its refresh() method. Only when both tabs pass is
 * the user sent with APIClient.updateUser. A 200 or 201 reply reapplies the settings to today's
 * log, stores the log, rewrites today's waiting events as off_duty, and closes the screen. The
 * connecting flag lets only one save run at a time.
 */
package com.valdelia.android.view.account;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.CycleSetting;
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
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class CycleSettingsActivity extends BaseFragmentActivity {

    private static final String TAG = "CycleSettingsActivity";

    ViewPageIndicator viewPageIndicator;
    KTViewPager viewPager;
    int currentTab = 0;
    CycleRulesAdapter adapter;
    Button saveButton;

    protected User user;
    User originalUser;
    boolean usePrimaryCycle;
    
    AtomicBoolean connecting = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_account_cycle_settings);

        // user and originalUser are read through separate calls. The save path sends user.
        user = GlobalData.getInstance().getUser(this);
        originalUser = GlobalData.getInstance().getUser(this);

        Log today = LogsController.getInstance().getLogForToday(this);

        CycleSetting todayCycleSetting = new CycleSetting(today);
        CycleSetting userPrimarySetting = new CycleSetting(user, true);
        // True when the user has no secondary cycle, or when today's log already matches the
        // primary setting. For example, a user with a secondary cycle whose log carries the
        // secondary values gets false. The flag is passed to update_settings after a successful
        // save.
        usePrimaryCycle = (!user.secondary_cycle() || todayCycleSetting.equals(userPrimarySetting));
        DebugLog.i(TAG, "usePrimaryCycle: " + usePrimaryCycle + " user.primary: " + userPrimarySetting + "    today: " + todayCycleSetting);

        // setup navigation bar
        View navigationBar = findViewById(R.id.navigationBar);
        ((TextView)navigationBar.findViewById(R.id.title)).setText(getResources().getString(R.string.cycle_rules));
        saveButton = (Button) navigationBar.findViewById(R.id.button);
        saveButton.setText(getResources().getString(R.string.save));
        // This registers on the same view that saveButton holds, because both lookups use
        // R.id.button.
        navigationBar.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptSave();
            }
        });
        navigationBar.findViewById(R.id.backButtonContainer).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishCancel();
            }
        });

        // init viewPager
        adapter = new CycleRulesAdapter(getSupportFragmentManager(), getResources().getStringArray(R.array.cycle_activity_tabs));
        viewPager = (KTViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        // attemptSave casts adapter.fragments[0] and [1], and getItem fills those slots only when
        // the pager asks for those positions.
        viewPager.setOffscreenPageLimit(1);

        // init viewPagerIndicator
        viewPageIndicator = (ViewPageIndicator) findViewById(R.id.viewPageIndicator);
        viewPageIndicator.setViewPager(viewPager);
        viewPager.setCurrentItem(currentTab, true);
    }

    /**
     * Validates both cycle tabs and, if they are valid, sends the updated user to the server
     */
    private void attemptSave () {
        hideSoftInput();
        // The compareAndSet lets one save start at a time. Every exit path below resets the flag
        // so the user can try again.
        if (connecting.compareAndSet(false, true)) {
            // Force check the time limit value and set the current tab to the fragment that has the error
            if (((CycleFragment)adapter.fragments[0]).refresh()) {
                viewPager.setCurrentItem(0);
                connecting.set(false);
            } else if (((CycleFragment)adapter.fragments[1]).refresh()) {
                viewPager.setCurrentItem(1);
                connecting.set(false);
            } else {
                final Context c = getApplicationContext();
                APIClient.getInstance(c).updateUser(c, user, new APICallback() {
                    @Override
                    public void callback(HTTPResponseObject response) {
                        // Any response clears the flag. On a status other than 200/201 a message is
                        // shown and the screen stays open.
                        connecting.set(false);
                        // On any other status, the message is shown in the fragment of whichever
                        // tab is visible when the reply arrives.
                        switch (response.statusCode) {
                        case 200:
                        case 201:
                            // update driver and log
                            Log today = LogsController.getInstance().getLogForToday(c);
                            // Today's log takes its settings from GlobalData's user rather than
                            // the local field. The same flag is used that was computed in
                            // onCreate.
                            today.update_settings(GlobalData.getInstance().getUser(c), usePrimaryCycle);
                            DataManager.getInstance(c).upsert(today);
                            // This runs only after the log is stored.
                            updateWaitingEvents();

                            hideSoftInput();
                            finish();
                            break;
                        default:
                            ((CycleFragment) adapter.fragments[viewPager.getCurrentItem()]).notification.show(response);
                            break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Converts the waiting events tied to the first log from getLogs into off_duty, but only when
     * that log has no waiting-time exception. An event that began before the log's UTC start is
     * copied rather than changed. For example, a waiting event from the previous evening produces
     * a new off_duty event at the log's start. The copy gets a fresh lowercase UUID offline_id and
     * id 0, and the earlier event stays as it was. An event inside the log is retyped in place.
     * Both paths store through upsertEvent with the log's ELD flag.
     */
    private void updateWaitingEvents() {
        List<Log> logs = LogsController.getInstance().getLogs(this, true);
        Log today = logs.get(0);
        if (today.exception_wait_time==false) {
            List<Event> sameDayEvents = LogsController.getInstance().getEventsForLog(this, today);
            for (Event event : sameDayEvents) {
                if (TextUtils.equals(event.type, "waiting")) {
                    DebugLog.i(TAG, "change today's waiting events to off_duty -- event: "+event.type +"    "+event.time + "    "+event.offline_id);
                    // waiting entries that started before today's log
                    if (event.time_long() < today.utc_start_time_long()) {
                        // copy the waiting event to current logs
                        Event newEvent = new Event(event);
                        newEvent.offline_id = UUID.randomUUID().toString().toLowerCase(Locale.US);
                        newEvent.id = 0;
                        newEvent.set_time(today.utc_start_time);
                        newEvent.type = "off_duty";
                        
                        DataManager.getInstance(this).upsertEvent(newEvent, "", today.eld_enabled());
                    }
                    else {
                        // change event type to off_duty
                        event.type = "off_duty";
                        DataManager.getInstance(this).upsertEvent(event, "", today.eld_enabled());
                    }
                }
            }
        }
    }

    /**
     * Pager adapter that builds the two CycleFragments lazily. It keeps them in fragments so
     * attemptSave can reach them directly.
     */
    public class CycleRulesAdapter extends PagerAdapter {

        String[] titles;
        public Fragment[] fragments;

        public CycleRulesAdapter (FragmentManager fm, String[] titles) {
            super(fm);
            this.titles = titles;
            // The array is sized by the title count. Only slots 0 and 1 are ever filled by
            // getItem.
            fragments = new Fragment[titles.length];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps any position inside the title array.
            return titles[position % titles.length];
        }

        @Override
        public Fragment getItem(int position) {
            // A cached fragment is returned so the pager and attemptSave refer to the same
            // instance.
            if (fragments[position] != null)
                return fragments[position];
            // Position 0 is created with true and position 1 with false. Any other position leaves
            // the slot null and returns null.
            switch (position) {
                case 0:
                    fragments[position] = CycleFragment.newInstance(true);
                    break;
                case 1:
                    fragments[position] = CycleFragment.newInstance(false);
                    break;
            }
            return fragments[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public String getErrorText(int currentItem) {
            // This adapter supplies no error text for any tab.
            return null;
        }

    }
}
