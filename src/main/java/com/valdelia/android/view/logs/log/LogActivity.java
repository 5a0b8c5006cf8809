/*
 * Shows one driver log day as a swipeable set of pages (chart, form, signature and DVIR at
 * positions 0 to 3), with a navigation bar, floating action menus and dialogs for cycle rules,
 * settings, sending and printing. onCreate loads the lists from LogsController, updateLogIndex
 * picks the day and its lock state, and init builds the LogAdapter over copy lists and wires up
 * the page indicator and the navigation bar. Later refreshes from onResume, onActivityResult and a
 * cycle change call updateData, which reloads the controller's lists and posts the copy refill to
 * the UI thread. Each refresh then pushes the current log to the page most recently registered
 * through updateCurrentFragment. LogChartFragment reports its mode through onModeChanged, which
 * switches the navigation bar between viewing (mode 1) and editing duty statuses or remarks, and
 * onKeyDown maps back to finishing or to mode 1.
 */
package com.valdelia.android.view.logs.log;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.valdelia.android.R;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.Cycle;
import com.valdelia.android.model.CycleReset;
import com.valdelia.android.model.CycleSetting;
import com.valdelia.android.model.DriverLocation;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.LogSuggestion;
import com.valdelia.android.model.Remark;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Violation;
import com.valdelia.android.service.LocationService;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.singleton.TutorialController;
import com.valdelia.android.util.BenchmarkUtil;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.time.DateUtil;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.account.CycleSettingsActivity;
import com.valdelia.android.view.custom.KTDialogFragment;
import com.valdelia.android.view.custom.KTViewPager;
import com.valdelia.android.view.logs.PagerAdapter;
import com.valdelia.android.view.logs.PrintActivity;
import com.valdelia.android.view.logs.ViewPageIndicator;
import com.valdelia.android.view.logs.log.send.SendActivity;
import com.valdelia.android.view.logs.log.suggestion.PendingDriverApprovalDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class LogActivity extends BaseFragmentActivity implements LogChartFragment.ModeChangeListener {
    private static final String TAG = "LogActivity";

    /**
     * Stays true until the first updateData call; onResume passes !firstRun as the events flag, so
     * the first resume after creation reloads neither logs nor events, while later resumes reload
     * events.
     */
    boolean firstRun = true;

    /**
     * The five adapter lists are handed to LogAdapter once, in init. updateAdapterData clears and
     * refills them in place on the UI thread, so the adapter's references stay valid while the
     * logs, events and related fields are reassigned.
     */
    List<Log> adapterLogs = new ArrayList<>();

    List<Event> adapterEvents = new ArrayList<>();

    List<Remark> adapterRemarks = new ArrayList<>();

    List<Violation> adapterViolations = new ArrayList<>();

    List<CycleReset> adapterCycleResets = new ArrayList<>();

    /**
     * The latest lists read from LogsController, indexed by currentLogIndex. updateData reassigns
     * them, sometimes from a worker thread.
     */
    List<Log> logs;

    List<Event> events;

    List<Remark> remarks;

    List<Violation> violations;

    List<CycleReset> cycleResets;

    /**
     * Stays -1 until updateLogIndex runs with the intent extra or the saved state.
     */
    int currentLogIndex = -1;

    /**
     * The mode last reported by LogChartFragment. It gates the log FAB (mode 1 only) and decides
     * the navigation bar layout and the back key behaviour.
     */
    int currentMode = -1;

    /**
     * Set at the start of onActivityResult and cleared by its worker thread after the refresh.
     * While it is true, onResume skips its own refresh and updateCurrentFragment skips pushing
     * data, so the result's reload is not run twice.
     */
    boolean onActivityResult = false;

    /**
     * compareAndSet on this flag lets repeated taps on the locked banner open only one approval
     * dialog; the dialog's dismiss listener resets it.
     */
    AtomicBoolean pendingFragmentVisible = new AtomicBoolean(false);

    View navigationBar;
    TextView navigationBarTitle;
    TextView navigationBarSubTitle;
    RelativeLayout titleLayout;
    LinearLayout titleLeftLayout;
    TextView titleLeft;
    KTViewPager viewPager;
    ViewPageIndicator viewPageIndicator;
    LogAdapter adapter;
    FloatingActionsMenu fabLogEditMenu;
    FloatingActionsMenu fabDvirMenu;
    View navigationBarDivider;
    Button navigationBarPositiveButton;
    Button navigationBarNegativeButton;
    LinearLayout lockedBannerLayout;
    View cycleTimeZoneView;
    View dotMenu;
    View navigationBarBackButtonContainer;
    /**
     * Null until onServiceConnected runs and again after a disconnect; requestLocation calls
     * through it.
     */
    LocationService locationService;
    ServiceConnection serviceConnection;
    User user;

    /**
     * The page last registered by updateCurrentFragment. It is told to save() when it is replaced
     * and in onPause, and it receives every data refresh.
     */
    LogBaseFragment fragment;

    LogSuggestion logSuggestion;
    PendingDriverApprovalDialogFragment pendingDriverFragment;

    // cycle rules popup
    CycleRuleDialogFragment cycleRuleDialogFragment;
    LogSettingsDialogFragment logSettingsFragment;

    KTDialogFragment warningFragment;

    KTDialogFragment borderCrossingFragment;

    /**
     * Computed by updateLogIndex from LogsController.isLogLocked. When true, both FAB menus stay
     * hidden and the pending-approval banner is shown.
     */
    boolean locked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The order matters: the lists are loaded before updateLogIndex, which indexes logs, and
        // updateLogIndex runs before init, which reads locked, logSuggestion and currentLogIndex.
        super.onCreate(savedInstanceState);
        DebugLog.w(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        DebugLog.w(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");

        DebugLog.d(TAG, "onCreate: " + this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_log);
        BenchmarkUtil.start("LogActivity");

        user = GlobalData.getInstance().getUser(this);
        // The controller's full list is kept here. updateData
        // later replaces this with the controller's full list.
        logs = LogsController.getInstance().getLogs(this, false, true);
        events = LogsController.getInstance().getEvents(this, false);
        remarks = LogsController.getInstance().getRemarks(this, false);
        violations = LogsController.getInstance().getViolations(this, true);
        cycleResets = LogsController.getInstance().getCycleResets(this, true);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt returns 0 when the key is absent, so a launch without the extra opens
            // the log at index 0.
            updateLogIndex(extras.getInt("extra_log_index"));
        }
        // The saved state is read after the intent extra, so when the activity is recreated the
        // last shown index overrides the launch index.
        if (savedInstanceState != null) {
            updateLogIndex(savedInstanceState.getInt("extra_log_index"));
        }
        init();
        // start log activity in chart mode
        currentMode = 1;


        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                DebugLog.i(TAG, "onServiceDisconnected: " + name.toString());
                locationService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                DebugLog.i(TAG, "onServiceConnected: " + name.toString());
                // We've bound to LocalService, cast the IBinder and get LocalService instance
                LocationService.LocalBinder mLocalBinder = (LocationService.LocalBinder) service;
                // The binder is the service's local binder, so getInstance hands back the service
                // object itself and its methods can be called directly.
                locationService = mLocalBinder.getInstance();
            }
        };

        // This runs after init so that fabLogEditMenu has already been looked up and the 16-hour
        // action can be toggled.
        updateFabOptions();

        Intent serviceIntent = new Intent(this, LocationService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. Binding completes
        // asynchronously, so locationService stays null until onServiceConnected fires.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        BenchmarkUtil.stop("LogActivity");

        DebugLog.w(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
    }

    @Override
    protected void onPause() {
        // Any unsaved edits in the current page are persisted before the activity leaves the
        // foreground.
        super.onPause();
        if (fragment != null) {
            fragment.save();
        }

        // When the ELD controller reports that its screen is showing, every open dialog is closed.
        // dismissAllowingStateLoss avoids the exception that dismiss() throws once the instance
        // state has already been saved.
        if (ELDController.getInstance().isScreenShowing(0)) {
            DebugLog.i(TAG, "ELD lock screen appeared -- dismissing modals");
            if (cycleRuleDialogFragment != null && cycleRuleDialogFragment.isAdded()) {
                cycleRuleDialogFragment.dismissAllowingStateLoss();
            }
            if (warningFragment != null && warningFragment.isAdded()) {
                warningFragment.dismissAllowingStateLoss();
            }
            if (borderCrossingFragment != null && borderCrossingFragment.isAdded()) {
                borderCrossingFragment.dismissAllowingStateLoss();
            }
            if (logSettingsFragment != null && logSettingsFragment.isAdded()) {
                logSettingsFragment.dismissAllowingStateLoss();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.d(TAG, "onResume onActivityResult: " + onActivityResult);
        // avoid update data in onResume when is called from onActivityResult
        if (!onActivityResult) {
            // The controller refresh runs on its own thread; updateData posts its UI work back
            // through runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Logs are not reloaded here, and events are reloaded on every resume except
                    // the first one after creation.
                    updateData("log_activity_on_resume", false, !firstRun);
                    if (fragment != null) {
                        fragment.updateData(logs.get(currentLogIndex), events, false);
                    }
                }
            }).start();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the bindService call in onCreate.
        unbindService(serviceConnection);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this index back to reopen the same log day.
        outState.putInt("extra_log_index", currentLogIndex);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (fragment != null) {
            // Focus changes are forwarded to the current page.
            fragment.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.d(TAG, "onActivityResult: " + requestCode);
        // The flag is set before the worker thread starts so that the onResume following this call
        // sees it and skips its own refresh.
        onActivityResult = true;
        boolean updateLogs = false;
        boolean updateEvents = false;
        // The request code decides what the controller reloads: 2001, 2004, 2008, 2009 and 2010
        // reload logs, 2006 reloads events, and 2011 (cycle settings, started from both cycle
        // dialogs) reloads both. Any other code, such as 2002 from Send, reloads neither, but the
        // lists are still re-read and the page is refreshed.
        switch(requestCode){
            case 2001:
            case 2004:
            case 2008:
            case 2009:
            case 2010:
                updateLogs = true;
                break;
            case 2006:
                updateEvents = true;
                break;
            case 2011:
                updateLogs = true;
                updateEvents = true;
                break;
        }
        final boolean finalUpdateLogs = updateLogs;
        final boolean finalUpdateEvents = updateEvents;
        // Code 2008 returns a newly added DVIR. Its offline id from the result extra is handed to
        // the DVIR page before that page is refreshed.
        final boolean newDvir = (requestCode == 2008);
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateData("log_activity_activity_result", finalUpdateLogs, finalUpdateEvents);
                if (fragment != null) {
                    if (newDvir && data!=null && fragment instanceof LogDvirFragment) {
                        ((LogDvirFragment)fragment).setAddedDvirOfflineId(data.getStringExtra("extra_inspection_report_id"));
                    }
                    fragment.updateData(logs.get(currentLogIndex), events, false);
                }
                // The flag is cleared only after the page has received fresh data, which reopens
                // the onResume and updateCurrentFragment paths.
                onActivityResult = false;
            }
        }).start();
    }

    /**
     * Asks LogsController to refresh with the given reason id and flags (updateEvents is passed
     * for two of its parameters), then re-reads all five lists and schedules the adapter copy and
     * indicator refresh on the UI thread. It is called from worker threads and from the cycle-rule
     * handler on the UI thread.
     */
    public void updateData(String id, boolean updateLogs, boolean updateEvents) {
        LogsController.getInstance().updateData(this, id, user, updateLogs, updateEvents, updateEvents, false);
        logs = LogsController.getInstance().getLogs(this, false, true);
        events = LogsController.getInstance().getEvents(this, false);
        remarks = LogsController.getInstance().getRemarks(this, false);
        violations = LogsController.getInstance().getViolations(this, false);
        cycleResets = LogsController.getInstance().getCycleResets(this, false);
        updateViewPageIndicator();
        firstRun = false;
    }

    /**
     * The lists are refilled in place rather than replaced, because LogAdapter holds these exact
     * list objects and would otherwise keep showing stale data.
     */
    private void updateAdapterData() {
        adapterLogs.clear();
        adapterLogs.addAll(logs);
        adapterEvents.clear();
        adapterEvents.addAll(events);
        adapterRemarks.clear();
        adapterRemarks.addAll(remarks);
        adapterViolations.clear();
        adapterViolations.addAll(violations);
        adapterCycleResets.clear();
        adapterCycleResets.addAll(cycleResets);
    }
    private void init() {
        updateAdapterData();
        // The tab titles come from a string array, and the adapter's page count equals that
        // array's length. The adapter receives the adapter copies, not the controller lists.
        adapter = new LogAdapter(getSupportFragmentManager(), getResources().getStringArray(
                R.array.log_activity_tabs), currentLogIndex, adapterLogs, adapterEvents, adapterRemarks, adapterViolations, adapterCycleResets);
        viewPager = (KTViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        // ViewPager keeps up to four pages on each side of the current one attached, so the pages
        // are not destroyed and recreated while the user swipes.
        viewPager.setOffscreenPageLimit(4);

        viewPageIndicator = (ViewPageIndicator) findViewById(R.id.viewPageIndicator);
        viewPageIndicator.setViewPager(viewPager);
        // FAB visibility follows the page: the log menu appears only on position 0 in mode 1, the
        // DVIR menu only on position 3, and neither appears when the log is locked.
        viewPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position,
                                       float positionOffset, int positionOffsetPixels) {
                // positionOffset is 0.0 only when a page is fully settled, so the menus disappear
                // as soon as a swipe starts. For example, position 0 with offset 0.3 hides both
                // menus.
                boolean showLogFab = !locked && position == 0 && positionOffset == 0.0 && currentMode == 1;
                boolean showDvirFab = !locked && position == 3 && positionOffset == 0.0;
                fabLogEditMenu.setVisibility(showLogFab ? View.VISIBLE : View.GONE);
                fabDvirMenu.setVisibility(showDvirFab ? View.VISIBLE : View.GONE);
                TutorialController.getInstance().show(LogActivity.this, findViewById(R.id.tutorialFabButton), "new_duty_status", showLogFab);
                TutorialController.getInstance().show(LogActivity.this, findViewById(R.id.tutorialDvirButton), "new_dvir", showDvirFab);
            }

            @Override
            public void onPageSelected(int position) {
                boolean showLogFab = !locked && position == 0 && currentMode == 1;
                boolean showDvirFab = !locked && position == 3;
                fabLogEditMenu.setVisibility(showLogFab ? View.VISIBLE : View.GONE);
                fabDvirMenu.setVisibility(showDvirFab ? View.VISIBLE : View.GONE);
                TutorialController.getInstance().show(LogActivity.this, findViewById(R.id.tutorialFabButton), "new_duty_status", showLogFab);
                TutorialController.getInstance().show(LogActivity.this, findViewById(R.id.tutorialDvirButton), "new_dvir", showDvirFab);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
        // The page listener above reads these fields only when a page event fires, which happens
        // after they are assigned here.
        fabLogEditMenu = (FloatingActionsMenu) findViewById(R.id.fabLogEditMenu);
        fabDvirMenu = (FloatingActionsMenu) findViewById(R.id.fabDvirMenu);

        lockedBannerLayout = (LinearLayout) findViewById(R.id.lockedBannerLayout);
        lockedBannerLayout.setVisibility(locked ? View.VISIBLE : View.GONE);

        if(locked) {
            TextView pendingDriversText = (TextView) findViewById(R.id.pendingDriversText);
            // The banner text is the number of drivers still pending (all driver ids minus
            // approved ids), then the space_of_space string, then the total. For example, 3
            // drivers with 1 approved gives 2, the separator and 3.
            String text = (logSuggestion.driver_ids.size() - logSuggestion.approved_driver_ids.size()) + getResources().getString(R.string.space_of_space) +
                    logSuggestion.driver_ids.size();
            pendingDriversText.setText(text);
            lockedBannerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(pendingFragmentVisible.compareAndSet(false, true)) {
                        pendingDriverFragment = PendingDriverApprovalDialogFragment.newInstance(logSuggestion);
                        pendingDriverFragment.show(getSupportFragmentManager(), "pending_driver_dialog_fragment");
                        pendingDriverFragment.setDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                pendingFragmentVisible.set(false);
                            }
                        });
                    }
                }
            });
        }

        initNavigationBar();
    }

    /**
     * Looks up the navigation bar views, hides the day arrows and the cycle time view, and wires
     * the overflow menu and the back button before filling in the title.
     */
    public void initNavigationBar() {
        navigationBar = findViewById(R.id.navigationBar);
        navigationBarTitle = (TextView) navigationBar.findViewById(R.id.title);
        navigationBarSubTitle = (TextView) navigationBar.findViewById(R.id.subTitle);
        titleLayout = (RelativeLayout) findViewById(R.id.navigationBarTitleLayout);
        titleLeftLayout = (LinearLayout) findViewById(R.id.leftTitleLayout);
        titleLeft = (TextView) findViewById(R.id.titleLeft);

        navigationBarDivider = navigationBar.findViewById(R.id.divider);
        navigationBar.findViewById(R.id.arrowLeft).setVisibility(View.GONE);
        navigationBar.findViewById(R.id.arrowRight).setVisibility(View.GONE);
        cycleTimeZoneView = findViewById(R.id.cycleTimeView);
        cycleTimeZoneView.setVisibility(View.GONE);
        dotMenu = findViewById(R.id.dotMenuContainer);
        dotMenu.setVisibility(View.VISIBLE);
        dotMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view ){

                // The theme wrapper makes the popup menu use MainTheme styling regardless of the
                // activity's window theme.
                Context wrapper = new ContextThemeWrapper(LogActivity.this, R.style.MainTheme);
                PopupMenu popup = new PopupMenu(wrapper, view);
                popup.getMenuInflater().inflate(R.menu.log_overflow_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        DebugLog.d(TAG, "onMenuItemClick: " + item.toString() );

                        // The user is re-read on every click so that secondary_cycle reflects
                        // settings changed elsewhere.
                        user = GlobalData.getInstance().getUser(LogActivity.this);
                        // Menu items are matched by their title text against string resources, so
                        // each title in log_overflow_menu must equal the corresponding string.
                        if (TextUtils.equals(item.toString(), getResources().getString(R.string.cycle_rule))) {
                            // Users with a secondary cycle get the cycle rule dialog, which has a
                            // selectable setting; other users get the log settings dialog. In both
                            // dialogs the cancel button opens CycleSettingsActivity with code
                            // 2011, so the result reloads both logs and events.
                            if (user.secondary_cycle()) {
                                cycleRuleDialogFragment = CycleRuleDialogFragment.newInstance(logs.get(currentLogIndex));
                                cycleRuleDialogFragment.show(getSupportFragmentManager(), "log_cycle_dialog_fragment");
                                cycleRuleDialogFragment.setCancelButtonClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(LogActivity.this, CycleSettingsActivity.class);
                                        startActivityForResult(intent, 2011);
                                        if (cycleRuleDialogFragment.isAdded()) {
                                            cycleRuleDialogFragment.dismissAllowingStateLoss();
                                        }
                                    }
                                });
                                cycleRuleDialogFragment.setButtonClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The setting chosen in the dialog is applied through
                                        // handleCycleRulesDoneButton before the dialog is closed.
                                        handleCycleRulesDoneButton(cycleRuleDialogFragment.getSelectedCycleSetting());
                                        if (cycleRuleDialogFragment.isAdded()) {
                                            cycleRuleDialogFragment.dismissAllowingStateLoss();
                                        }
                                    }
                                });
                            } else {
                                logSettingsFragment = LogSettingsDialogFragment.newInstance(logs.get(currentLogIndex));
                                logSettingsFragment.show(getSupportFragmentManager(), "log_settings_dialog_fragment");
                                logSettingsFragment.setCancelButtonClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(LogActivity.this, CycleSettingsActivity.class);
                                        startActivityForResult(intent, 2011);
                                        if (logSettingsFragment.isAdded()) {
                                            logSettingsFragment.dismissAllowingStateLoss();
                                        }
                                    }
                                });
                                logSettingsFragment.setButtonClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (logSettingsFragment.isAdded()) {
                                            logSettingsFragment.dismissAllowingStateLoss();
                                        }

                                    }
                                });
                            }
                        } else if (TextUtils.equals(item.toString(), getResources().getString(R.string.send))) {
                            Intent intent = new Intent(LogActivity.this,SendActivity.class);
                            // Only the currently shown log is sent, identified by its offline_id.
                            intent.putExtra("extra_selected_log_ids", new String[]{logs.get(currentLogIndex).offline_id});
                            startActivityForResult(intent, 2002);
                        } else if (TextUtils.equals(item.toString(), getResources().getString(R.string.print)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                            Intent intent = new Intent(LogActivity.this, PrintActivity.class);
                            intent.putExtra("extra_selected_log_ids", new String[]{logs.get(currentLogIndex).offline_id});
                            startActivity(intent);
                        }
                        // Returning true marks every item click as handled, including ones that
                        // matched no branch.
                        return true;
                    }
                });

                popup.show();
            }
        });
        navigationBarPositiveButton = (Button) navigationBar.findViewById(R.id.button);
        navigationBarNegativeButton = (Button) navigationBar.findViewById(R.id.buttonNegative);
        // INVISIBLE hides the buttons but keeps their layout space, unlike GONE.
        navigationBarPositiveButton.setVisibility(View.INVISIBLE);
        navigationBarNegativeButton.setVisibility(View.INVISIBLE);
        navigationBarBackButtonContainer = navigationBar.findViewById(R.id.backButtonContainer);
        navigationBarBackButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishOK();
            }
        });

        titleLeftLayout.setVisibility(View.GONE);
        titleLayout.setVisibility(View.VISIBLE);
        updateNavigationBar();
    }

    /**
     * A null selection or one equal to the CycleSetting built from the current log changes
     * nothing. A different selection is either rejected with a warning or written to the log and
     * persisted.
     */
    private void handleCycleRulesDoneButton(CycleSetting cycleSetting) {
        DebugLog.w(TAG, "CycleSetting: " + cycleSetting);
        if (cycleSetting != null) {
            Log log = logs.get(currentLogIndex);
            CycleSetting logCycleSetting = new CycleSetting(log);
            if (logCycleSetting.equals(cycleSetting)) {
                DebugLog.w(TAG, "CycleSettings are the same -- do nothing");
            } else {
                boolean hasWaitingEvents = false;
                // The scan for waiting events runs only when the log currently allows the
                // wait-time exception and the new cycle has no well site options. Finding one
                // event of type "waiting" blocks the change.
                if (log.exception_wait_time && !Cycle.well_site_options(cycleSetting.cycle)) {
                    List<Event> sameDayEvents = LogsController.getInstance().getEventsForLog(this, log);

                    for(Event event: sameDayEvents) {
                        if (TextUtils.equals(event.type, "waiting")) {
                            hasWaitingEvents = true;
                            break;
                        }
                    }
                }

                if (hasWaitingEvents) {
                    warningFragment = KTDialogFragment.newInstance(0, R.string.edit_your_waiting_time_to_another_duty_status, 0, R.string.ok);
                    warningFragment.setIconID(R.drawable.alert_icon_red);
                    warningFragment.setIconTextAllCaps(true);
                    warningFragment.setIconText(getString(R.string.your_secondary_cycle_does_not_allow_for_waiting_time));
                    warningFragment.show(getSupportFragmentManager(), "log_waiting_time_dialog_fragment");
                } else {
                    // updateLog copies the selection into the log object, upsert persists it, and
                    // updateData then reloads logs and events before the page is refreshed.
                    cycleSetting.updateLog(log);
                    DebugLog.i(TAG, "****************************************");
                    DebugLog.i(TAG, "updateLog from Cycle Rule modal");
                    DebugLog.i(TAG, "CycleSetting: " + cycleSetting);
                    DebugLog.i(TAG, "log cycle: \t\t\t\t\t \t\t" + log.cycle);
                    DebugLog.i(TAG, "log exception_24_hour_restart: \t\t" + log.exception_24_hour_restart);
                    DebugLog.i(TAG, "log exception_8_hour_break: \t \t\t" + log.exception_8_hour_break);
                    DebugLog.i(TAG, "log exception_short_haul: \t\t\t\t" + log.exception_short_haul);
                    DebugLog.i(TAG, "log exception_ca_farm_school_bus: \t\t" + log.exception_ca_farm_school_bus);
                    DebugLog.i(TAG, "log exception_wait_time: \t\t\t\t" + log.exception_wait_time);
                    DebugLog.i(TAG, "****************************************");
                    DataManager.getInstance(this).upsert(log);
                    updateData("change_cycle", true, true);
                    if (fragment != null) {
                        fragment.updateData(logs.get(currentLogIndex), events, false);
                    }

                    // The border crossing prompt appears only for today's log, and only when
                    // exactly one of the user's two cycles is a Canadian cycle. The flag icon
                    // follows the log's new cycle.
                    if (log.is_today() && (Cycle.is_canada_cycle(user.cycle) != Cycle.is_canada_cycle(user.cycle2))) {
                        borderCrossingFragment = KTDialogFragment.newInstance(0, R.string.do_you_want_to_add_a_border_crossing_remark, R.string.yes, R.string.no);
                        borderCrossingFragment.setIconID(Cycle.is_canada_cycle(log.cycle) ?  R.drawable.flag_canada : R.drawable.flag_usa);
                        borderCrossingFragment.setIconTextAllCaps(true);
                        borderCrossingFragment.setIconText(getString(R.string.cycle_rule_switched));
                        borderCrossingFragment.show(getSupportFragmentManager(), "log_border_crossing_dialog_fragment");

                        borderCrossingFragment.setButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Choosing yes moves to the chart page and puts it in mode 4 (add
                                // remark) with the border crossing note prefilled.
                                viewPager.setCurrentItem(0, true);
                                if (fragment != null && fragment instanceof LogChartFragment) {
                                    ((LogChartFragment) fragment).setMode(4, true);
                                    ((LogChartFragment) fragment).notesView.setText(R.string.note_border_crossing);
                                }
                                if (borderCrossingFragment.isAdded()) {
                                    borderCrossingFragment.dismissAllowingStateLoss();
                                }
                            }
                        });
                    }
                }

                // This runs whenever the selection differed, including when the waiting-time
                // warning blocked the change.
                updateFabOptions();
            }
        }
    }

    /**
     * The 16-hour exception action is shown only when the log permits the short-haul exception but
     * is not already short haul. For example, exception_short_haul true with short_haul false
     * gives VISIBLE, and both true gives GONE. The menu is skipped if it has not been looked up
     * yet.
     */
    private void updateFabOptions() {
        Log currentLog = logs.get(currentLogIndex);

        int visibility = View.GONE;
        if (!currentLog.short_haul && currentLog.exception_short_haul) {
            visibility = View.VISIBLE;
        }
        if (fabLogEditMenu != null) {
            fabLogEditMenu.findViewById(R.id.action16HourException).setVisibility(visibility);
        }
    }

    /**
     * Points the adapter at the current index, forces the pager and the root view to redraw, and
     * pushes the log to the current page. fragment must be non-null.
     */
    private void updateAll() {
        adapter.setIndex(currentLogIndex);
        adapter.notifyDataSetChanged();
        viewPager.destroyDrawingCache();
        viewPager.invalidate();
        fragment.updateData(logs.get(currentLogIndex), events,true);
        updateViewPageIndicator();
        updateNavigationBar();
        View root = findViewById(android.R.id.content);
        root.postInvalidate();
        root.requestLayout();
        root.refreshDrawableState();

    }
    /**
     * The title shows the weekday and the subtitle shows the short month and the day of the month,
     * both upper-cased with the US locale; the time zone view shows the log's abbreviation.
     */
    private void updateNavigationBar() {
        int index = currentLogIndex;
        DebugLog.d(TAG, "currentLogIndex: " + currentLogIndex + "  " + logs.get(index).date);
        navigationBarTitle.setText(DateUtil.displayDayOfWeek(logs.get(index).date, true).toUpperCase(Locale.US));
        navigationBarSubTitle.setText(
                (DateUtil.displayMonthShort(logs.get(index).date)
                        + " " + DateUtil.displayDayOfMonth(logs.get(index).date)
                ).toUpperCase(Locale.US));
        ((TextView)(navigationBar.findViewById(R.id.timezoneView))).setText(logs.get(index).time_zone_abbreviation);
    }

    /**
     * The keyboard is hidden, then a GPS fix is requested from the bound service, and the wrapper
     * forwards the location to the caller's callback. This needs locationService to be connected.
     */
    public void requestLocation(final LocationService.LocationCallback callback) {
        hideSoftInput();
        locationService.requestGPSLocation(new LocationService.LocationCallback() {
            @Override
            public void locationUpdated(DriverLocation location) {
                callback.locationUpdated(location);
            }
        });
    }

    /**
     * Lets pages check whether an activity-result refresh is still in progress before loading data
     * themselves.
     */
    public boolean isOnActivityResult() {
        DebugLog.d(TAG, "isOnActivityResult: " + onActivityResult);
        return onActivityResult;
    }

    /**
     * Sets the index and recomputes the lock. logSuggestion is fetched only for a locked log, and
     * init reads it only in that case.
     */
    private void updateLogIndex(int index){
        currentLogIndex=index;
        locked = LogsController.getInstance().isLogLocked(this, logs.get(currentLogIndex));
        if(locked) {
            logSuggestion = LogsController.getInstance().getLogSuggestionForLog(this, logs.get(currentLogIndex));
        }
    }

    public boolean isLogLocked() {
        return locked;
    }

    /**
     * The previous page saves its edits before it is replaced. Data is pushed right away unless an
     * activity-result refresh is pending, because that thread pushes the data itself.
     */
    public void updateCurrentFragment(LogBaseFragment f) {
        if (fragment != null) {
            fragment.save();
        }
        fragment = f;
        if (!onActivityResult) {
            fragment.updateData(logs.get(currentLogIndex), events, false);
        }
        boolean showLogFab = !locked && fragment instanceof LogChartFragment && currentMode == 1;
        boolean showDvirFab = !locked && fragment instanceof LogDvirFragment;
        fabLogEditMenu.setVisibility(showLogFab ? View.VISIBLE : View.GONE);
        fabDvirMenu.setVisibility(showDvirFab ? View.VISIBLE : View.GONE);
        final boolean finalShowLogFab = showLogFab;
        // The log FAB tutorial is shown 250 ms later through a post on its anchor view, while the
        // DVIR tutorial is shown immediately.
        findViewById(R.id.tutorialFabButton).postDelayed(new Runnable() {
            @Override
            public void run() {
                TutorialController.getInstance().show(LogActivity.this, findViewById(R.id.tutorialFabButton), "new_duty_status", finalShowLogFab);
            }
        }, 250);
        TutorialController.getInstance().show(this, findViewById(R.id.tutorialDvirButton), "new_dvir", showDvirFab);
    }

    private void updateViewPageIndicator() {
        // updateData can run on worker threads, so the adapter lists and the indicator are updated
        // on the UI thread; when already on that thread, runOnUiThread runs the work immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateAdapterData();
                viewPageIndicator.notifyDataSetChanged();
            }
        });
    }

    /**
     * Creates each page lazily and caches it by position in fragments. A page is built with the
     * log at the index current at creation time, and later data reaches it through
     * LogBaseFragment.updateData rather than by recreating it.
     */
    public class LogAdapter extends PagerAdapter {

        String[] titles;

        int[] errors ;

        Fragment[] fragments;

        private List<Log> logs
                ;
        private List<Event> events;
        private List<Remark> remarks;
        private List<Violation> violations;
        private List<CycleReset> cycleResets;

        private Log log;

        int index ;

        public LogAdapter(FragmentManager fm, String[] titles, int index, List<Log> logs, List<Event> events, List<Remark> remarks, List<Violation> violations, List<CycleReset> cycleResets) {
            super(fm);
            this.titles = titles;
            errors = new int[titles.length];
            fragments = new Fragment[titles.length];
            this.logs = logs;
            setIndex(index);
            this.events = events;
            this.remarks = remarks;
            this.violations = violations;
            this.cycleResets = cycleResets;
        }

        public void setIndex(int i){
            index = i;
            log = logs.get(index);
        }

        @Override
        public Fragment getItem(int position) {
            // The log is re-read on every call, but it is used only when a position's page is
            // created for the first time.
            log = logs.get(index);
            if (fragments[position] == null) {
                switch (position) {
                    case 0:
                        fragments[position] = LogChartFragment.newInstance(log, events, remarks, violations, cycleResets);
                        break;
                    case 1:
                        fragments[position] = LogFormFragment.newInstance(log);
                        break;
                    case 2:
                        fragments[position] = LogSignFragment.newInstance(log);
                        break;
                    case 3:
                        fragments[position] = LogDvirFragment.newInstance(log);
                        break;
                }
            }
            return fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position % titles.length];
        }

        /**
         * Returns "!" for a tab with at least one issue and null otherwise. Chart counts the log's
         * violations, form counts form-and-manner violations, signature counts 1 when the log is
         * eligible and has a signature violation, and DVIR counts DVIR violations.
         */
        @Override
        public String getErrorText(int position) {
            int count = 0;
            log = logs.get(index);
            List<Event> sameDayEvents = LogsController.getInstance().getEventsForLog(LogActivity.this, log);
            switch (position) {
                case 0:
                    count = LogsController.getInstance().getViolationsByTypeForLog(getApplicationContext(), log).size();
                    break;
                case 1:
                    count = log.get_form_and_manner_violation_count(user, sameDayEvents);
                    break;
                case 2:
                    count = (log.is_eligible_for_form_and_manner_violations(user, sameDayEvents) && log.has_signature_violation()) ? 1 : 0;
                    break;
                case 3:
                    count = log.get_dvir_violation_count();
                    break;
            }
            return (count != 0) ?  "!" : null;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

    }

    /**
     * Mode 1 restores the viewing layout. Modes 2 and 3 (edit or insert duty status) and modes 4
     * and 5 (add or edit remark) replace the back button and menu with Save and Cancel, lock
     * swiping and hide the indicator and the FAB. Any other mode only records currentMode and
     * forces a relayout.
     */
    @Override
    public void onModeChanged(int mode,LogChartFragment f) {
        //handle mode according to current fragment
        currentMode = mode;
        switch (currentMode) {
            case 1:
                updateNavigationBar();
                dotMenu.setVisibility(View.VISIBLE);
                navigationBarDivider.setVisibility(View.VISIBLE);
                navigationBarSubTitle.setVisibility(View.VISIBLE);
                navigationBarTitle.setText(DateUtil.displayDayOfWeek(logs.get(currentLogIndex).date,true).toUpperCase(Locale.US));
                navigationBarBackButtonContainer.setVisibility(View.VISIBLE);
                navigationBarPositiveButton.setVisibility(View.INVISIBLE);
                navigationBarNegativeButton.setVisibility(View.INVISIBLE);
                // The back listener is set again here, repeating the one from initNavigationBar.
                navigationBar.findViewById(R.id.backButtonContainer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finishOK();
                    }
                });
                viewPager.setSwipeEnabled(true);
                viewPageIndicator.setVisibility(View.VISIBLE);
                // In mode 1 the log menu is shown whenever the log is unlocked, without checking
                // the page position.
                fabLogEditMenu.setVisibility(locked ? View.GONE : View.VISIBLE);
                TutorialController.getInstance().show(this, findViewById(R.id.tutorialFabButton), "new_duty_status", !locked);
                hideSoftInput();
                break;
            case 3:
            case 2:
                navigationBarDivider.setVisibility(View.GONE);
                navigationBarSubTitle.setVisibility(View.GONE);
                dotMenu.setVisibility(View.GONE);
                navigationBarTitle.setText(mode == 3 ? R.string.insert_duty_status : R.string.edit_duty_status);
                navigationBarBackButtonContainer.setVisibility(View.GONE);
                navigationBarPositiveButton.setText(R.string.save);
                navigationBarPositiveButton.setVisibility(View.VISIBLE);
                navigationBarPositiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Save commits the duty status edit through the chart page that reported
                        // the mode.
                        f.saveEvent();
                    }
                });
                navigationBarNegativeButton.setText(R.string.cancel);
                navigationBarNegativeButton.setVisibility(View.VISIBLE);
                navigationBarNegativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel returns the chart page to mode 1, which comes back here and
                        // restores the viewing layout.
                        f.setMode(1, false);
                    }
                });
                viewPager.setSwipeEnabled(false);
                viewPageIndicator.setVisibility(View.GONE);
                fabLogEditMenu.setVisibility(View.GONE);  // hide
                TutorialController.getInstance().show(this, findViewById(R.id.tutorialFabButton), "new_duty_status", false);
                break;
            case 4:
            case 5:
                navigationBarDivider.setVisibility(View.GONE);
                navigationBarSubTitle.setVisibility(View.GONE);
                dotMenu.setVisibility(View.GONE);
                navigationBarTitle.setText(mode == 4 ? R.string.add_remark : R.string.edit_remark);
                navigationBarBackButtonContainer.setVisibility(View.GONE);
                navigationBarPositiveButton.setText(R.string.save);
                navigationBarPositiveButton.setVisibility(View.VISIBLE);
                navigationBarPositiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // updateRemark receives true when adding a remark (mode 4) and false when
                        // editing one (mode 5).
                        if (mode==5) {
                            f.updateRemark(false);
                        } else {
                            f.updateRemark(true);
                        }
                    }
                });
                navigationBarNegativeButton.setText(R.string.cancel);
                navigationBarNegativeButton.setVisibility(View.VISIBLE);
                navigationBarNegativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        f.setMode(1, false);
                    }
                });
                viewPager.setSwipeEnabled(false);
                viewPageIndicator.setVisibility(View.GONE);
                fabLogEditMenu.setVisibility(View.GONE);  // hide
                TutorialController.getInstance().show(this, findViewById(R.id.tutorialFabButton), "new_duty_status", false);
                break;

        }
        // The root content view is invalidated and laid out again so the changed bar and pager
        // visibility take effect.
        View root = findViewById(android.R.id.content);
        root.postInvalidate();
        root.requestLayout();
        root.refreshDrawableState();
    }

    @Override
    protected void finishOK() {
        // Returns the shown log's index to the caller under extra_log_index.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("extra_log_index", currentLogIndex);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // the back key is always consumed here
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In mode 1 back finishes with the index; in an editing mode the chart page is
            // returned to mode 1. In any other mode, such as -1, the key does nothing.
            switch (currentMode) {
                case 1:
                    finishOK();
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    if (fragment instanceof LogChartFragment) {
                        ((LogChartFragment)fragment).setMode(1,false,false,false,false);
                    }
                    break;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
