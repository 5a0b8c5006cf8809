/*
 * Shows one day's log as a chart plus a table of violations, the short-haul exception, duty-status
 * events, cycle resets and remarks, and lets the driver edit or insert duty statuses and add, edit
 * or delete remarks. An integer mode drives the screen: 1 views the day, 2 edits a selected event,
 * 3 inserts a past duty status, 4 adds a remark and 5 edits one. setMode reloads data, chart and
 * table, then handleModeChange swaps the visible panels once the chart has laid out. Table rows
 * and LogChartView share one selection through selectedType and selectedIndex (0 event, 1 remark,
 * 2 violation, 3 short haul, 4 cycle reset). Edits go through LogsController or DataManager, after
 * which the fragment reloads and returns to mode 1, and while the log is today a background thread
 * refreshes it about every 30 seconds.
 */
package com.valdelia.android.view.logs.log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.valdelia.android.R;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.CycleReset;
import com.valdelia.android.model.DriverLocation;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.HOSAvailabilityTimes;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.Remark;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Violation;
import com.valdelia.android.permission.LocationPermissionUtil;
import com.valdelia.android.service.LocationService;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.singleton.TutorialController;
import com.valdelia.android.util.AppState;
import com.valdelia.android.util.BenchmarkUtil;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.DeviceUtil;
import com.valdelia.android.util.RemoteLogUtil;
import com.valdelia.android.util.Util;
import com.valdelia.android.util.time.TimeUtil;
import com.valdelia.android.view.custom.KTAutoCompleteTextView;
import com.valdelia.android.view.custom.KTDialogFragment;
import com.valdelia.android.view.custom.KTEditText;
import com.valdelia.android.view.custom.KTTextView;
import com.valdelia.android.view.custom.NotificationView;
import com.valdelia.android.view.custom.TimePickerFragment;
import com.valdelia.android.view.logs.LocationDialogFragment;
import com.valdelia.android.view.logs.UpdateDutyStatusActivity;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class LogChartFragment extends LogBaseFragment implements LogChartView.EventSelectedCallback {
    private static final String TAG = "LogChartFragment";
    
    /**
     * Next view id handed to the location and notes fields in initUI; each setId post-increments
     * it, so they get 8000 and 8001 and keep stable ids for focus restore.
     */
    int baseID = 8000;
	/**
	 * Single permission rationale dialog reused by showPermissionDialog and
	 * dismissPermissionDialog; its positive button leads to the app settings.
	 */
	final KTDialogFragment dialog = KTDialogFragment.newInstance(R.string.need_location_permission, R.string.allow_location_access, R.string.change_settings, R.string.cancel);
	final LocationPermissionUtil permissionUtil = new LocationPermissionUtil();
	/**
	 * Permission flow state: baseHadPermission is what onCreate saw, showPermissionDialog defers
	 * the rationale dialog until onResume can show it, and wasShownPermissionDialog marks a
	 * possible return from a grant or the settings screen so onResume can request a location.
	 */
	boolean baseHadPermission;
	boolean showPermissionDialog = false;
	boolean wasShownPermissionDialog = false;
    
    LogActivity parentActivity;
    LayoutInflater inflater;
    View parentView;
    
    RelativeLayout notificationParent;
    NotificationView notification;

    private LogChartView logChartView;
    private LinearLayout logViolationEventLayout;
    private ScrollView scrollView;
    private TableLayout tableLayout;
    private LinearLayout logDutyStatusLocationNotesLayout;
    ScrollView dutyStatusLocationNotesScrollView;

    private View startEndTimeContainer;
    private View startTimeView;
    private View endTimeView;
    private KTEditText startTimeText;
    private KTEditText endTimeText;
    private ImageView startTimeIcon;
    private ImageView endTimeIcon;
    
    private View dutyStatusSelectorContainer;
	private View dutyStatusButtonLayout;
	private KTTextView dutyStatusLabel;
	ToggleButton buttonOffDuty;
	ToggleButton buttonSleeper;
	ToggleButton buttonDriving;
	ToggleButton buttonOnDuty;
	ToggleButton buttonWaiting;
	ToggleButton buttonPC;
	ToggleButton buttonYM;
	View buttonPCBadge;
	View buttonYMBadge;
	View buttonOffDutyLayout;
	View buttonSleeperLayout;
	View buttonDrivingLayout;
	View buttonOnDutyLayout;
	View buttonWaitingLayout;
	View buttonPCLayout;
	RelativeLayout buttonPCSubLayout;
	RelativeLayout buttonYMSubLayout;
	View buttonYMLayout;
    /**
     * Built in initDutyStatusButtons in a fixed order (off, sleeper, driving, on, waiting, PC,
     * YM); the label table in updateDutyStatusButtons and Event.get_button_index in
     * handleModeChange both index into this order.
     */
    private List<ToggleButton> buttons;

    private KTTextView locationLabel;
    ImageView locationIcon;
    private KTAutoCompleteTextView locationView;
    public KTAutoCompleteTextView notesView;

    private User user;

    /**
     * Full lists from LogsController for all loaded days; they are saved in the instance state and
     * the refresh thread compares their sizes before and after a reload.
     */
    private List<Event> events = new ArrayList<>();
    private List<Remark> remarks = new ArrayList<>();
    private List<Violation> violations = new ArrayList<>();
    private List<CycleReset> cycleResets = new ArrayList<>();

    /**
     * Lists limited to this log's day, rebuilt from the controller on every reload; the table, the
     * chart and all selection indices refer to positions in these lists.
     */
    private List<Event> sameDayEvents = new ArrayList<>();
    private List<Event> sameDayEventsWithBuffer = new ArrayList<>();
    private List<Remark> sameDayRemarks = new ArrayList<>();
    /**
     * Violations grouped by type key; the table shows one row per key and the chart is told about
     * all of them.
     */
    private Map<String, List<Violation>> sameDayViolationsByType = new HashMap<>();
    private List<CycleReset> sameDayCycleResets = new ArrayList<>();
    
    /**
     * Maps an index in sameDayEvents to the table child holding its row, filled by addEventRow and
     * cleared at each table rebuild, so eventSelected can turn a chart tap into a row selection.
     */
    private Map<Integer, Integer> eventIndexToTableRowMapping = new HashMap<>();

    FloatingActionsMenu menu;
    FloatingActionButton actionUpdateCurrentStatus, actionShortHaul;
    LinearLayout blurContainer;

    /**
     * Offline id of the item to reselect after a reload; updateData looks it up again because
     * indices can shift once an event or remark is saved.
     */
    String selectedOfflineID = null;
    
    /**
     * Current selection: type 0 event, 1 remark, 2 violation, 3 short haul, 4 cycle reset; -1 in
     * both means nothing selected. Row builders performClick the row matching these after each
     * rebuild.
     */
    int selectedType = -1;
    int selectedIndex = -1;
    
    /**
     * Dial positions in seconds restored from saved state; -1 means none, and handleModeChange
     * applies a non-negative value once and resets it.
     */
    int startDialSecondsOffset = -1;
    int endDialSecondsOffset = -1;
    
    boolean disableNextRowAnimation = false;
    /**
     * Id of the refresh thread allowed to keep running; the thread exits when this no longer
     * equals its own id.
     */
    String threadID;
    
    Thread updateThread;

    /**
     * The duration view and event of the last event row built, which the refresh thread updates in
     * place between full rebuilds.
     */
    TextView lastEventDurationView = null;
    Event lastEvent = null;
    
    /**
     * Set when the location dialog is cancelled, so a location arriving afterwards does not
     * overwrite the field.
     */
    boolean locationCancelled = false;
    
    public LogChartFragment() { }

    private Log log;
    /**
     * The event being edited (mode 2) or a fresh empty one (mode 3), and the status chosen with
     * the toggles, which saveEvent uses instead of editEvent.type.
     */
    Event editEvent;
    String editStatus;

    /**
     * Current mode, 1 to 5 as described above; restored from arguments or saved state and changed
     * only through setMode.
     */
    int mode = 1;
    
    boolean normalPhonePortrait;

    /**
     * Becomes true after the chart's first layout; before that handleModeChange is deferred to the
     * layout listener added in setMode.
     */
    boolean onLayoutCalled = false;
    /**
     * Set when UpdateDutyStatusActivity is launched; the next updateData on today's log consumes
     * it and selects a new last event.
     */
    boolean updateDutyStatus;
    /**
     * Set by the activity when another log is shown; updateViews then clears row selections once.
     */
    boolean differentLog = false;
    /**
     * False until onCreateView has built the views; setUserVisibleHint and updateViews do nothing
     * before that.
     */
    boolean initialized = false;
    boolean savingEvent = false;

    ModeChangeListener listener;
    
    /**
     * Unsaved form contents carried across recreation; handleModeChange copies them into the form
     * once and sets them back to null.
     */
    Event bundleEvent;
	Remark bundleRemark;

    /**
     * Puts the log and the full event, remark, violation and cycle-reset lists into the arguments,
     * starting in mode 1 with no selection and both dial offsets at -1. The -1 values are written
     * out because a missing int key reads as 0, which is a valid index and dial offset. The casts
     * require callers to pass ArrayList instances.
     */
    static LogChartFragment newInstance(
            Log log,
            List<Event> events,
            List<Remark> remarks,
            List<Violation> violations,
            List<CycleReset> cycleResets) {
        LogChartFragment f = new LogChartFragment();
        Bundle args = new Bundle();
        args.putSerializable("log", log);
        args.putSerializable("events", (ArrayList<Event>)events);
        args.putSerializable("remarks", (ArrayList<Remark>)remarks);
        args.putSerializable("violations", (ArrayList<Violation>)violations);
        args.putSerializable("cycle_resets", (ArrayList<CycleReset>)cycleResets);
        args.putInt("mode", 1);
        args.putInt("selected_type", -1);
        args.putInt("selected_index", -1);
        args.putInt("start_dial_seconds_offset", -1);
        args.putInt("end_dial_seconds_offset", -1);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);


		// parentActivity is already set here because onAttach runs before onCreate.
		baseHadPermission = permissionUtil.hasPermission(parentActivity);
        
        // A saved state wins over the creation arguments, so a recreated fragment returns with its
        // last mode, selection, draft and dial positions instead of the initial mode 1.
        if (savedInstanceState != null) {
            loadDataFromBundle(savedInstanceState);
        } else if (getArguments() != null) {
            loadDataFromBundle(getArguments());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Restores the time row and chart that typing may have hidden and moves focus off the text
        // fields.
        updateViewForSoftKeyboard(false);
        // When the ELD controller reports screen 0 showing (the lock screen, per the log line),
        // any edit or add mode drops back to view mode 1 without reloading data, so the form is
        // not left open behind it.
        if (ELDController.getInstance().isScreenShowing(0)) {
        	DebugLog.i(TAG, "ELD lock screen appeared -- cancelling edit / add modes");
			setMode(1, false);
		}
    }
    
    @Override
    public void onResume() {
        super.onResume();

        if (parentView != null) {
        	// The wait-time exception may have changed while paused, so the waiting button's
        	// visibility is taken from the log again.
        	parentView.findViewById(R.id.buttonWaitingLayout).setVisibility(log.exception_wait_time ? View.VISIBLE : View.GONE);
        }
        
		// A rationale dialog flagged in onRequestPermissionsResult is shown here, where the
		// activity is resumed and can host it.
		if (showPermissionDialog) {
			showPermissionDialog = false;
			showPermissionDialog();
		}
		// If onCreate saw no permission but it is held after the dialog or a grant, a location is
		// requested now and the dialog closed; the flag is then cleared so this runs once per
		// return.
		if (wasShownPermissionDialog && !baseHadPermission && permissionUtil.hasPermission(parentActivity)) {
			baseHadPermission = true;
			requestLocation();
			dismissPermissionDialog();
		}
		wasShownPermissionDialog = false;
        
        // Each resume passes a fresh id, but startUpdateThread ignores it while an earlier thread
        // is still alive, so that thread keeps running with its own id.
        startUpdateThread(UUID.randomUUID().toString());
    }
    
    @Override
	public void onRequestPermissionsResult(
			int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Empty results and any code other than 102 are passed to the superclass unchanged.
		if (grantResults == null || grantResults.length == 0) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		switch (requestCode) {
			case 102: {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted - location is requested once resumed
					wasShownPermissionDialog = true;
				} else {
					// From API 23, a denial for which no rationale should be shown means the user
					// asked not to be prompted again, so only the settings dialog is left and it
					// is flagged for onResume.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!shouldShowRequestPermissionRationale(permissions[0])) {
                            // show permission rationale dialog later (need Activity to be resumed to show)
                            showPermissionDialog = true;
                        }
                    }
				}
			} break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}
	
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        DebugLog.i(TAG, "setUserVisibleHint: " + isVisibleToUser + "    initialized: " + initialized);
        // Becoming visible re-applies the current mode with a table and chart rebuild but no data
        // reload; becoming hidden only clears the violation highlight (type 2).
        if (initialized) {
	        if (isVisibleToUser) {
	            setMode(mode, false, true, true);
	        } else {
	        	logChartView.setHighlightedItem(2, -1);
	        }
        }
    }

    @Override
    protected void updateData(Log log, List<Event> events, boolean differentLog) {
    	DebugLog.d(TAG, "updateData from LogActivity");
    	this.log = log;
        this.events = events;
        this.differentLog = differentLog;
        
        updateData("update_data", false, false, false);
        updateViews();
    }
    
    @Override
    protected void updateViews() {
		// Posted to the UI thread so the activity can call it from any thread; it does nothing
		// until the views exist.
		if (initialized) {
			DebugLog.d(TAG, "updateViews");
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An expanded menu keeps its blur overlay visible after the refresh.
					if (menu.isExpanded()) {
						blurActivity();
					}
					if (LogChartFragment.this.differentLog) {
						clearRows();
						differentLog = false;
					}
					// Order within the refresh: action buttons, then the table (whose row builders
					// re-click the selected row), then the chart with full data.
					updateFloatingActionButtonMenu();
					updateTables();
					updateLogChart(true);
				}
			});
		}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores what loadDataFromBundle reads, so a recreated fragment shows the same log, mode,
        // selection and dial positions.
        super.onSaveInstanceState(outState);

        outState.putSerializable("log", log);
        outState.putSerializable("events", (ArrayList<Event>)events);
        outState.putSerializable("remarks", (ArrayList<Remark>)remarks);
        outState.putSerializable("violations", (ArrayList<Violation>)violations);
        outState.putSerializable("cycle_resets", (ArrayList<CycleReset>)cycleResets);
        outState.putInt("mode", mode);
        outState.putInt("selected_type", selectedType);
        outState.putInt("selected_index", selectedIndex);
		
		// An unsaved edit or insert (modes 2 and 3) is saved as a copy of editEvent carrying the
		// chosen status and the typed location and notes; handleModeChange applies it after
		// recreation.
		if ((mode == 2 || mode == 3) && editEvent != null) {
			bundleEvent = new Event(editEvent);
			bundleEvent.type = editStatus;
			bundleEvent.location = locationView.getText().toString();
			bundleEvent.notes = notesView.getText().toString();
			outState.putSerializable("bundle_event", bundleEvent);
		}
		// While adding or editing a remark (modes 4 and 5) only the typed location and notes are
		// kept; the remark time comes from the saved start dial offset.
		if (mode == 5 || mode == 4) {
			bundleRemark = new Remark();
			bundleRemark.location = locationView.getText().toString();
			bundleRemark.notes = notesView.getText().toString();
			outState.putSerializable("bundle_remark", bundleRemark);
		}
		
        outState.putSerializable("edit_event", editEvent);
        outState.putString("edit_status", editStatus);
        
        // Dial positions are saved as seconds from the start of the chart so they can be put back
        // with set_seconds_offset.
        outState.putInt("start_dial_seconds_offset", logChartView.startDial.get_seconds_offset());
        outState.putInt("end_dial_seconds_offset", logChartView.endDial.get_seconds_offset());
        DebugLog.i(TAG, "onSaveInstanceState " +
        		"startDial seconds offset: " + logChartView.startDial.get_seconds_offset() +
        		"  endDial seconds offset: " + logChartView.endDial.get_seconds_offset(), true);
    }
    
    @Override
    protected void loadDataFromBundle(Bundle bundle) {
    	// Restores every key written by newInstance or onSaveInstanceState. A missing key gives
    	// null for objects and 0 for ints, except the focus id, which defaults to -1.
    	DebugLog.d(TAG, "loadDataFromBundle");
        // The null check lets onCreateView pass the null state of a first creation without effect.
        if (bundle != null) {
            log = (Log) bundle.getSerializable("log");
            events = (ArrayList<Event>) bundle.getSerializable("events");
            remarks = (ArrayList<Remark>) bundle.getSerializable("remarks");
            violations = (ArrayList<Violation>) bundle.getSerializable("violations");
            cycleResets = (ArrayList<CycleReset>) bundle.getSerializable("cycle_resets");
            mode = bundle.getInt("mode");
            selectedType = bundle.getInt("selected_type");
            selectedIndex = bundle.getInt("selected_index");
            editEvent = (Event)(bundle.getSerializable("edit_event"));
            editStatus = bundle.getString("edit_status");
            bundleEvent = (Event)(bundle.getSerializable("bundle_event"));
            bundleRemark = (Remark)(bundle.getSerializable("bundle_remark"));
            startDialSecondsOffset = bundle.getInt("start_dial_seconds_offset");
            endDialSecondsOffset = bundle.getInt("end_dial_seconds_offset");
            DebugLog.i(TAG, "loadDataFromBundle " +
            		"startDial seconds offset: " + startDialSecondsOffset +
            		"  endDial seconds offset: " + endDialSecondsOffset, true);
            // The same-day lists are not saved; they are computed again for the log from
            // LogsController.
            sameDayEvents = LogsController.getInstance().getEventsForLog(parentActivity, log);
            sameDayEventsWithBuffer = LogsController.getInstance().getEventsForLog(parentActivity, log, true);
            sameDayRemarks = LogsController.getInstance().getRemarksForLog(parentActivity, log);
            sameDayViolationsByType = LogsController.getInstance().getViolationsByTypeForLog(parentActivity, log);
            sameDayCycleResets = LogsController.getInstance().getCycleResetsForLog(parentActivity, log);
            // Id of the field that had focus before rotation; handleModeChange focuses it again
            // and resets this to -1.
            preOrientationChangeFocusId = bundle.getInt("show_keyboard_and_focus_on", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
    	DebugLog.i(TAG, "onCreateView bundle: " + savedInstanceState);
    	
        // Reads the saved state again because a view can be rebuilt without onCreate, for example
        // when the fragment returns from the back stack with its instance kept.
        loadDataFromBundle(savedInstanceState);
        
        // Rows and notifications are inflated with this themed inflater so they take MainTheme
        // regardless of the activity's theme.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.MainTheme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        parentView = localInflater.inflate(R.layout.fragment_log_chart, container, false);
        
        this.inflater = localInflater;

        user = GlobalData.getInstance().getUser(parentActivity);
        // Durations are computed before initUI and setMode build the table, since event rows show
        // each event's duration.
        LogsController.getInstance().calculateEventDurations(
                log.get_event_seconds_interval(user),
                sameDayEvents,
                log.utc_start_time_long(),
                log.utc_end_time_long());

        // Short labels and round buttons are used only on a normal-size phone held upright;
        // updateDutyStatusButtons reads this.
        normalPhonePortrait = (DeviceUtil.isNormalScreenPhone(parentActivity) && DeviceUtil.getDeviceOrientation(parentActivity) == Configuration.ORIENTATION_PORTRAIT);
        initUI(parentView);

        // Lays out the restored mode with a chart and table build but no data reload; initialized
        // is set only afterwards.
        setMode(mode, false, true, true);
        initialized = true;
        return parentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a LogActivity and must implement ModeChangeListener; setMode calls
        // onModeChanged on every change, so a host without it fails here with a clear message.
        parentActivity = (LogActivity) activity;
        try {
            listener = (ModeChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ModeChangeListener");
        }
    }

    /**
     * Looks up the fragment's views and wires the location and notes fields, the duty-status
     * toggles, the start and end time pickers and the floating action menu. The menu, its actions
     * and the blur overlay belong to the activity layout, so they are found through
     * parentActivity.
     */
    private void initUI(View view) {
        notificationParent = (RelativeLayout) view.findViewById(R.id.notificationParent);
        notification = new NotificationView(parentActivity, inflater, view);
        logChartView = (LogChartView) view.findViewById(R.id.logChartView);
        logChartView.setMode(1);
        logViolationEventLayout = (LinearLayout) view.findViewById(R.id.logViolationEventLayout);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);

        // A tap on the area around the table clears any row selection and chart highlight.
        view.findViewById(R.id.tableLayoutLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearRows();
            }
        });

        tableLayout = (TableLayout) view.findViewById(R.id.tableLayout);

        dutyStatusLocationNotesScrollView = (ScrollView) view.findViewById(R.id.dutyStatusLocationNotesScrollView);
        logDutyStatusLocationNotesLayout = (LinearLayout) view.findViewById(R.id.logDutyStatusLocationNotesLayout);
        View locationRow = view.findViewById(R.id.location);
        locationLabel = (KTTextView) locationRow.findViewById(R.id.param);
        locationLabel.setText(R.string.location);
        
		locationIcon = (ImageView) locationRow.findViewById(R.id.icon);
		locationIcon.setImageResource(R.drawable.gps_icon);
		locationIcon.setVisibility(View.VISIBLE);
		// The GPS icon fills the location field with the current location, going through the
		// permission check first.
		locationIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				requestLocation();
			}
		});
        
        locationView = (KTAutoCompleteTextView) locationRow.findViewById(R.id.editText);
        locationView.setHint(R.string.location);
        locationView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        locationView.setId(baseID++);
        
        locationView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A city search runs only when one character was inserted, as in typing; a
				// deletion (count 0) or a paste or setText of several characters skips it. A
				// non-empty field also clears the missing-location error.
				if (count == 1) {
					if (s.length() > 0) {
						clearLocationErrorState();
					}
					Util.searchCity(
							parentActivity,
							s.toString(),
							log.date,
							locationView,
							new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									// Choosing a suggested city restores the time row and chart
									// that were hidden while typing.
									updateViewForSoftKeyboard(false);
								}
							});
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});

        // A transparent right compound drawable, whose width comes from the bounds set below, plus
        // the drawable padding reserves space at the right edge of the location text.
        int drawablePadding = (int) getResources().getDimension(R.dimen.margin_18);
        int rightPadding = (int) getResources().getDimension(R.dimen.card_margin_side);
        Drawable d = new ColorDrawable(ContextCompat.getColor(parentActivity, android.R.color.transparent));
        d.setBounds(locationView.getPaddingRight() - rightPadding, 0, 1, 1);
        locationView.setCompoundDrawablePadding(drawablePadding);
        locationView.setCompoundDrawables(null, null, d, null);

        // Note suggestions come from a string array and appear after one typed character; notes
        // are limited to 1000 characters.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                parentActivity, R.layout.dropdown_item,
                resources.getStringArray(R.array.note_suggestions_array));
        
        View remarkRow = view.findViewById(R.id.notes);
        ((KTTextView) remarkRow.findViewById(R.id.param)).setText(R.string.notes);
        notesView = (KTAutoCompleteTextView) remarkRow.findViewById(R.id.editText);
        notesView.setThreshold(1);
        notesView.setAdapter(adapter);
		notesView.setHint(R.string.notes);
		notesView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
		notesView.setId(baseID++);
		
        // Both text fields share these listeners: the back key closing the keyboard, gaining
        // focus, and the search, done or Enter actions all go through updateViewForSoftKeyboard,
        // which hides the time row and chart while typing and brings them back afterwards.
        KTAutoCompleteTextView.ImeBackListener imeBackListener = new KTAutoCompleteTextView.ImeBackListener() {
			@Override
			public void onImeBack(View view) {
				DebugLog.d(TAG, "onImeBack: " + view.toString());
				updateViewForSoftKeyboard(false);
			}
		};
        
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				DebugLog.d(TAG, "onFocusChange: " + hasFocus + "  " + view.toString());
				if (hasFocus) {
					updateViewForSoftKeyboard(true);
				}
			}
		};
        
        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				DebugLog.d(TAG, "onEditorAction: " + view.toString());
				boolean result = false;
				// Returning true consumes the action, so the Enter key does not also insert a line
				// or move focus on its own.
				if (actionId == EditorInfo.IME_ACTION_SEARCH ||
						actionId == EditorInfo.IME_ACTION_DONE ||
						(event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					parentActivity.hideSoftInput();
					updateViewForSoftKeyboard(false);
					result = true;
				}
				return result;
			}
		};
        
        locationView.setImeBackListener(imeBackListener);
		locationView.setOnFocusChangeListener(focusChangeListener);
		locationView.setOnEditorActionListener(editorActionListener);

		notesView.setImeBackListener(imeBackListener);
		notesView.setOnFocusChangeListener(focusChangeListener);
		notesView.setOnEditorActionListener(editorActionListener);
        
		notesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a suggested note ends editing: the row's focus and the keyboard are
				// dropped and the hidden panels come back.
				if (view != null) {
					view.clearFocus();
				}
				if (parentActivity != null) {
					parentActivity.hideSoftInput();
				}
				updateViewForSoftKeyboard(false);
			}
		});

        dutyStatusSelectorContainer = view.findViewById(R.id.dutyStatusSelectorContainer);
		dutyStatusButtonLayout = dutyStatusSelectorContainer.findViewById(R.id.dutyStatusButtonLayout);
		dutyStatusLabel = (KTTextView) dutyStatusButtonLayout.findViewById(R.id.param);
        updateDutyStatusButtons(view);

        startEndTimeContainer = view.findViewById(R.id.startEndTimeContainer);
        startTimeView = startEndTimeContainer.findViewById(R.id.startTime);
        ((KTTextView) startTimeView.findViewById(R.id.param)).setText(R.string.start_time);
        startTimeIcon = (ImageView) startTimeView.findViewById(R.id.icon);
        startTimeIcon.setImageResource(R.drawable.clock);
        startTimeIcon.setVisibility(View.VISIBLE);
        startTimeText = (KTEditText) startTimeView.findViewById(R.id.picker);
        startTimeText.setTextColor(resources.getColorStateList(R.color.form_edit_text_disabled_clickable));
        endTimeView = startEndTimeContainer.findViewById(R.id.endTime);
        ((KTTextView) endTimeView.findViewById(R.id.param)).setText(R.string.end_time);
        endTimeIcon = (ImageView) endTimeView.findViewById(R.id.icon);
        endTimeIcon.setImageResource(R.drawable.clock);
        endTimeIcon.setVisibility(View.VISIBLE);
        endTimeText = (KTEditText) endTimeView.findViewById(R.id.picker);
        endTimeText.setTextColor(resources.getColorStateList(R.color.form_edit_text_disabled_clickable));

        startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start time tap. In mode 2 on a day with a single event, promptInsertDutyStatus
                // shows its dialog and the picker does not open; a locked start dial ignores the
                // tap too.
                if (!promptInsertDutyStatus()) {
                    if (logChartView.startDial.touch_enabled) {
                        // Remarks (modes 4 and 5) pick to the minute; other modes use the log's
                        // event interval, which the picker receives with the dial's current
                        // position and a title.
                        int secondsInterval = 60;
                        if (mode != 5 && mode != 4) {
                            secondsInterval = log.get_event_seconds_interval(user);
                        }
                        int minutesInterval = secondsInterval / 60;
                        final TimePickerFragment timePickerFragment = new TimePickerFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt(
                                "total_seconds",
                                logChartView.startDial.get_timepicker_seconds_offset());
                        bundle.putInt("seconds_interval", secondsInterval);
                        bundle.putString("title", getResources().getString((mode == 4 || mode == 5) ? R.string.time : R.string.start_time));
                        timePickerFragment.setArguments(bundle);
                        timePickerFragment.show(getFragmentManager(), "time_picker_fragment");
                        final int i = secondsInterval;
                        timePickerFragment.setHandler(new Handler() {
                            @Override
                            public void handleMessage(Message message) {
                                DebugLog.i(TAG, "handleMessage: " + message.getData().toString() + " secondsInterval: " + i);

                                int hour = message.getData().getInt("hour");
                                int minute = message.getData().getInt("minute");
                                int second = message.getData().getInt("second");

                                // On a log marked is_daylight_savings_25, hours from 2 on are
                                // shifted one later to land on the chart's seconds; e.g. 03:15
                                // gives 4*3600 + 15*60 = 15300 instead of 11700.
                                if (log.is_daylight_savings_25() && hour >= 2) {
                                    hour++;
                                }

                                // The start stays at least one interval before the chart's end;
                                // with a 900-second interval on an 86400-second chart, 23:50
                                // (85800) is clamped to 85500.
                                int max = logChartView.getSeconds() - i;
                                int min = 0;

                                int start_seconds = (hour * 3600) + (minute * 60) + second;

                                start_seconds = Math.min(start_seconds, max);
                                start_seconds = Math.max(start_seconds, min);

                                logChartView.startDial.set_seconds_offset(start_seconds);

                                // When the start reaches the end dial, either the start yields or
                                // the end moves. In an edit (mode 2), or an ELD insert whose end
                                // dial is locked, the start becomes one second before the end;
                                // otherwise the end moves one interval past the start, 900 s when
                                // the interval is 15 minutes and 60 s for any other, e.g. start
                                // 36000 puts the end at 36900.
                                if (start_seconds >= logChartView.endDial.get_seconds_offset()) {
                                    if ((log.eld_enabled() && !logChartView.endDial.touch_enabled && mode == 3) || mode == 2) {
                                        logChartView.startDial.set_seconds_offset(logChartView.endDial.get_seconds_offset() - 1);
                                    } else {
                                        logChartView.endDial.set_seconds_offset(start_seconds + (minutesInterval == 15 ? 900 : 60));
                                    }
                                }

                                // The setters move the dials directly, so the text fields are
                                // rewritten here.
                                updateStartEndTimes();
                            }
                        });
                    }
                }
            }
        });

        endTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the start picker, working on the end dial and always titled end
                // time.
                if (!promptInsertDutyStatus()) {
                    if (logChartView.endDial.touch_enabled) {
                        int secondsInterval = 60;
                        if (mode != 5 && mode != 4) {
                            secondsInterval = log.get_event_seconds_interval(user);
                        }
                        int minutesInterval = secondsInterval / 60;
                        TimePickerFragment timePickerFragment = new TimePickerFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("total_seconds", logChartView.endDial.get_timepicker_seconds_offset());
                        bundle.putInt("seconds_interval", secondsInterval);
                        bundle.putString("title", getResources().getString(R.string.end_time));
                        timePickerFragment.setArguments(bundle);
                        timePickerFragment.show(getFragmentManager(), "time_picker_fragment");
                        final int i = secondsInterval;
                        timePickerFragment.setHandler(new Handler() {
                            @Override
                            public void handleMessage(Message message) {
                                DebugLog.i(TAG, "handleMessage: " + message.getData().toString() + " secondsInterval: " + i);

                                int hour = message.getData().getInt("hour");
                                int minute = message.getData().getInt("minute");
                                int second = message.getData().getInt("second");

                                // 00:00:00 on the end picker stands for the end of the day, so it
                                // becomes hour 24, i.e. 86400 seconds before clamping.
                                if (hour == 0 && minute == 0 && second == 0) {
                                    hour = 24;
                                }

                                if (log.is_daylight_savings_25() && hour >= 2) {
                                    hour++;
                                }

                                // Unlike the start, the end may reach the chart's final second
                                // (getSeconds) but not go beyond it.
                                int max = logChartView.getSeconds();
                                int min = 0;

                                int end_seconds = (hour * 3600) + (minute * 60) + second;

                                end_seconds = Math.min(end_seconds, max);
                                end_seconds = Math.max(end_seconds, min);

                                logChartView.endDial.set_seconds_offset(end_seconds);

                                // If the end lands on or before the start, the start moves one
                                // interval earlier when it is draggable or the log is not ELD,
                                // e.g. end 36000 with a 15-minute interval gives start 35100; with
                                // an ELD log and a locked start, the end becomes one second after
                                // the start instead.
                                if (end_seconds <= logChartView.startDial.get_seconds_offset()) {
                                    if (!log.eld_enabled() || logChartView.startDial.touch_enabled) {
                                        logChartView.startDial.set_seconds_offset(end_seconds - (minutesInterval == 15 ? 900 : 60));
                                    } else {
                                        logChartView.endDial.set_seconds_offset(logChartView.startDial.get_seconds_offset() + 1);
                                    }
                                }

                                updateStartEndTimes();
                            }
                        });
                    }
                }
            }
        });

        blurContainer = (LinearLayout) parentActivity.findViewById(R.id.blurContainer);
        menu = (FloatingActionsMenu) parentActivity.findViewById(R.id.fabLogEditMenu);
        actionUpdateCurrentStatus = (FloatingActionButton) parentActivity.findViewById(R.id.actionUpdateCurrentDutyStatus);
        actionShortHaul = (FloatingActionButton) parentActivity.findViewById(R.id.action16HourException);
        updateFloatingActionButtonMenu();
        FloatingActionButton actionAddRemark = (FloatingActionButton) parentActivity.findViewById(R.id.actionAddRemark);
        FloatingActionButton actionInsertPastDutyStatus = (FloatingActionButton) parentActivity.findViewById(R.id.actionInsertDutyStatus);

		// Launches the duty status update screen for a result and sets updateDutyStatus, so the
		// next updateData selects the new last event if it differs from the previous one.
		actionUpdateCurrentStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cleared so that onResume, after returning from the launched screen, does not
                // treat it as a return from the permission dialog.
                wasShownPermissionDialog = false;

                Intent intent = new Intent(parentActivity, UpdateDutyStatusActivity.class);
                parentActivity.startActivityForResult(intent, 2006);
                menu.collapse();

                updateDutyStatus = true;
            }
        });

        actionShortHaul.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Adds the exception to this log and reloads; the menu is collapsed afterwards.
				addShortHaulException();
                menu.collapse();
            }
        });

        // Insert past duty status enters mode 3 and add remark mode 4, each without a data reload;
        // collapsing the menu hides the overlay through the listener below.
        actionInsertPastDutyStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setMode(3, false);
				menu.collapse();
			}
		});

        actionAddRemark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMode(4, false);
                menu.collapse();
            }
        });

        // The blur overlay follows the menu: shown on expand, hidden on collapse.
        menu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() { blurActivity(); }

            @Override
            public void onMenuCollapsed() { blurContainer.setVisibility(View.GONE); }
        });
    }
	
	/**
	 * Returns true, after showing a dialog, only in edit mode 2 on a day with a single event;
	 * callers then skip their own action. Yes resets the new_duty_status tutorial, leaves edit
	 * mode through mode 1 and enters insert mode 3, and records the answer; No only records it.
	 */
	private boolean promptInsertDutyStatus() {
		DebugLog.d(TAG, "promptInsertDutyStatus: " + sameDayEvents.size());
		boolean prompt = false;
		if (mode == 2 && sameDayEvents.size() == 1) {
			prompt = true;
			final KTDialogFragment fragment = KTDialogFragment.newInstance(0, R.string.do_you_want_to_insert_a_past_duty_status, R.string.yes, R.string.no);
			fragment.setIconID(R.drawable.insert_duty_status_large);
			fragment.show(parentActivity.getSupportFragmentManager(), "prompt_insert_duty_status");
			fragment.setButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TutorialController.getInstance().reset(parentActivity, "new_duty_status");
					setMode(1, false);
					setMode(3, false);
					trackMixpanel("Yes");
					// Dismissal is guarded by isAdded so a dialog already removed from its
					// fragment manager is left alone.
					if (fragment.isAdded()) {
						fragment.dismiss();
                    }
				}
			});
			fragment.setCancelButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trackMixpanel("No");
					if (fragment.isAdded()) {
						fragment.dismiss();
                    }
				}
			});
		}
		return prompt;
	}
	
	/**
	 * Sends one analytics event carrying the user's Yes or No answer; a failing JSON put is
	 * ignored and the event is sent anyway.
	 */
	private void trackMixpanel(String response) {
		MixpanelAPI mixpanel = MixpanelAPI.getInstance(parentActivity, "YOUR_MIXPANEL_TOKEN");
		JSONObject json = new JSONObject();
		try {
			json.put("Response", response);
		} catch (Exception e) {}
		mixpanel.track("Insert Duty Status Modal Displayed", json);
	}

    /**
     * Shows the overlay behind the expanded menu; a tap on it collapses the menu, whose listener
     * then hides the overlay.
     */
    private void blurActivity() {
        blurContainer.setVisibility(View.VISIBLE);
        blurContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.collapse();
            }
        });
    }

    private void updateFloatingActionButtonMenu() {
        // Updating the current status is offered only on today's log; the short-haul action only
        // when the log allows the exception and does not have it yet, so adding it hides the
        // button.
        actionUpdateCurrentStatus.setVisibility(log.is_today() ? View.VISIBLE : View.GONE);
        int visibility = log.short_haul == false && log.exception_short_haul == true ? View.VISIBLE : View.GONE;
        actionShortHaul.setVisibility(visibility);
    }

    /**
     * Adjusts the form around the soft keyboard. While it shows, the time row is hidden, and the
     * chart too except in mode 1 or when editing a driving event of an ELD log. new Handler()
     * binds to the calling thread's Looper, so this must be called from a thread that has one,
     * such as the UI thread.
     */
    private void updateViewForSoftKeyboard(final boolean softKeyboardShowing) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				boolean hideTimeAndDutyStatus =
						log.eld_enabled()  &&
						(mode == 2)  &&
						TextUtils.equals(editStatus, "driving");
				
				startEndTimeContainer.setVisibility(softKeyboardShowing ? View.GONE : View.VISIBLE);
				logChartView.setVisibility((mode == 1 || !softKeyboardShowing || hideTimeAndDutyStatus) ? View.VISIBLE : View.GONE);
			}
		}, softKeyboardShowing ? 0 : 500);
		
		// When hiding, focus moves to the duty status container so neither text field keeps it.
		if (!softKeyboardShowing) {
			dutyStatusSelectorContainer.requestFocus();
		}
	}

	/**
	 * Rebinds the toggles and their layouts from the given view and tags each toggle with its
	 * status index from Event.get_status_index, which the shared listener reads back.
	 */
	private void initDutyStatusButtons(View view) {
		buttonOffDutyLayout = view.findViewById(R.id.buttonOffDutyLayout);
		buttonSleeperLayout = view.findViewById(R.id.buttonSleeperLayout);
		buttonDrivingLayout = view.findViewById(R.id.buttonDrivingLayout);
		buttonOnDutyLayout = view.findViewById(R.id.buttonOnDutyLayout);
		buttonWaitingLayout = view.findViewById(R.id.buttonWaitingLayout);
		buttonPCLayout = view.findViewById(R.id.buttonPCLayout);
		buttonYMLayout = view.findViewById(R.id.buttonYMLayout);
		
		buttonOffDuty = (ToggleButton) view.findViewById(R.id.buttonOffDuty);
		buttonSleeper = (ToggleButton) view.findViewById(R.id.buttonSleeper);
		buttonDriving = (ToggleButton) view.findViewById(R.id.buttonDriving);
		buttonOnDuty = (ToggleButton) view.findViewById(R.id.buttonOnDuty);
		buttonWaiting = (ToggleButton) view.findViewById(R.id.buttonWaiting);
		buttonPC = (ToggleButton) view.findViewById(R.id.buttonPC);
		buttonYM = (ToggleButton) view.findViewById(R.id.buttonYM);
		buttonPCBadge = view.findViewById(R.id.buttonPCBadge);
		buttonYMBadge = view.findViewById(R.id.buttonYMBadge);
		buttonPCSubLayout = (RelativeLayout) view.findViewById(R.id.buttonPCSubLayout);
		buttonYMSubLayout = (RelativeLayout) view.findViewById(R.id.buttonYMSubLayout);
		
		buttonOffDuty.setTag(Event.get_status_index("off_duty"));
		buttonSleeper.setTag(Event.get_status_index("sleeper"));
		buttonDriving.setTag(Event.get_status_index("driving"));
		buttonOnDuty.setTag(Event.get_status_index("on_duty"));
		buttonWaiting.setTag(Event.get_status_index("waiting"));
		buttonPC.setTag(Event.get_status_index("personal_conveyance"));
		buttonYM.setTag(Event.get_status_index("yard_move"));

		// add buttons to list
		buttons = new ArrayList<>();
		buttons.add(buttonOffDuty);
		buttons.add(buttonSleeper);
		buttons.add(buttonDriving);
		buttons.add(buttonOnDuty);
		buttons.add(buttonWaiting);
		buttons.add(buttonPC);
		buttons.add(buttonYM);
		
		// Makes the toggles a single choice that cannot be emptied. Checking one sets editStatus
		// from its tag, unchecks the others, moves the PC or YM badge with it, tells the chart and
		// clears the status error. editStatus is set before the loop, so when setChecked(false)
		// re-enters this listener for the old button its index no longer equals editStatus and it
		// stays off; only a tap on the current button is re-checked.
		CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				int statusIndex = (Integer) compoundButton.getTag();
				if (checked) {
					if (compoundButton.equals(buttonPC) && buttonPCBadge != null) {
						buttonPCBadge.setSelected(true);
					} else if (compoundButton.equals(buttonYM) && buttonYMBadge != null) {
						buttonYMBadge.setSelected(true);
					}
					
					editStatus = Event.get_status(statusIndex);
					
					// turn off all other buttons
					for (ToggleButton b : buttons) {
						if (!b.equals(compoundButton)) {
							b.setChecked(false);
							
							if (b.equals(buttonPC) && buttonPCBadge != null) {
								buttonPCBadge.setSelected(false);							
							} else if (b.equals(buttonYM) && buttonYMBadge != null) {
								buttonYMBadge.setSelected(false);							
							}
						}
					}
					if (!TextUtils.isEmpty(editStatus)) {
						logChartView.setEditStatus(statusIndex);
					}
					dutyStatusLabel.setError(false);
					dutyStatusLabel.refreshDrawableState();
				} else {
					// if the user is trying to turn off a selection (they will have to select
					// another one since one is always required when editing events)
					// don't let them turn the button completely off, turn it back on
					if (Event.get_status_index(editStatus) == statusIndex) {
						compoundButton.setChecked(true);
					}
				}
			}
		};

		buttonOffDuty.setOnCheckedChangeListener(checkedChangeListener);
		buttonSleeper.setOnCheckedChangeListener(checkedChangeListener);
		buttonDriving.setOnCheckedChangeListener(checkedChangeListener);
		buttonOnDuty.setOnCheckedChangeListener(checkedChangeListener);
		buttonWaiting.setOnCheckedChangeListener(checkedChangeListener);
		buttonPC.setOnCheckedChangeListener(checkedChangeListener);
		buttonYM.setOnCheckedChangeListener(checkedChangeListener);
	}

	/**
	 * Called at creation and again for each edit or insert, so the views and listeners are rebound
	 * each time. It then styles the toggles for the screen and shows only the statuses the current
	 * mode allows.
	 */
	private void updateDutyStatusButtons(View view) {
		initDutyStatusButtons(view);
		
		boolean shortName = normalPhonePortrait;
		// Rows follow the buttons list order; column 0 is the short label and column 1 the full
		// one, e.g. row 2 gives the driving toggle R.string.d or R.string.driving. PC and YM reuse
		// the off and on short labels.
		final int[][] name = {
				{ R.string.off,	R.string.off_duty },
				{ R.string.sb,	R.string.sleeper },
				{ R.string.d,	R.string.driving },
				{ R.string.on,	R.string.on_duty },
				{ R.string.wt,	R.string.waiting },
				{ R.string.off,	R.string.off_duty_pc },
				{ R.string.on,	R.string.on_duty_ym },
		};
		
		// setBackground exists from API 16 (Jelly Bean); older devices get the same drawables
		// through setBackgroundDrawable. PC shares the off-duty drawables and YM the on-duty ones.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			buttonOffDuty.setBackgroundDrawable(resources.getDrawable(shortName ? R.drawable.circle_button_off_duty : R.drawable.pill_button_off_duty));
			buttonSleeper.setBackgroundDrawable(resources.getDrawable(shortName ? R.drawable.circle_button_sleeper : R.drawable.pill_button_sleeper));
			buttonDriving.setBackgroundDrawable(resources.getDrawable(shortName ? R.drawable.circle_button_driving : R.drawable.pill_button_driving));
			buttonOnDuty.setBackgroundDrawable(resources.getDrawable(shortName ? R.drawable.circle_button_on_duty : R.drawable.pill_button_on_duty));
			buttonWaiting.setBackgroundDrawable(resources.getDrawable(shortName ? R.drawable.circle_button_waiting : R.drawable.pill_button_waiting));
			buttonPC.setBackgroundDrawable(resources.getDrawable(shortName ? R.drawable.circle_button_off_duty : R.drawable.pill_button_off_duty));
			buttonYM.setBackgroundDrawable(resources.getDrawable(shortName ? R.drawable.circle_button_on_duty : R.drawable.pill_button_on_duty));
		} else {
			buttonOffDuty.setBackground(resources.getDrawable(shortName ? R.drawable.circle_button_off_duty : R.drawable.pill_button_off_duty));
			buttonSleeper.setBackground(resources.getDrawable(shortName ? R.drawable.circle_button_sleeper : R.drawable.pill_button_sleeper));
			buttonDriving.setBackground(resources.getDrawable(shortName ? R.drawable.circle_button_driving : R.drawable.pill_button_driving));
			buttonOnDuty.setBackground(resources.getDrawable(shortName ? R.drawable.circle_button_on_duty : R.drawable.pill_button_on_duty));
			buttonWaiting.setBackground(resources.getDrawable(shortName ? R.drawable.circle_button_waiting : R.drawable.pill_button_waiting));
			buttonPC.setBackground(resources.getDrawable(shortName ? R.drawable.circle_button_off_duty : R.drawable.pill_button_off_duty));
			buttonYM.setBackground(resources.getDrawable(shortName ? R.drawable.circle_button_on_duty : R.drawable.pill_button_on_duty));
		}
		// The PC and YM toggles sit in sub layouts with badges, which take the button height as
		// width on short layouts and wrap otherwise.
		if (buttonPCSubLayout != null) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) buttonPCSubLayout.getLayoutParams();
			lp.width = (shortName ? resources.getDimensionPixelOffset(R.dimen.button_height) : RelativeLayout.LayoutParams.WRAP_CONTENT);
			buttonPCSubLayout.setLayoutParams(lp);
		}
		if (buttonYMSubLayout != null) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) buttonYMSubLayout.getLayoutParams();
			lp.width = (shortName ? resources.getDimensionPixelOffset(R.dimen.button_height) : RelativeLayout.LayoutParams.WRAP_CONTENT);
			buttonYMSubLayout.setLayoutParams(lp);
		}
		
		// Each toggle gets the same text checked or unchecked, and the button-height width on
		// short layouts or the full row width otherwise.
		for (int i = 0; i < buttons.size(); i++) {
			ToggleButton b = buttons.get(i);
			String text = resources.getString(shortName ? name[i][0] : name[i][1]);
			b.setTextOn(text);
			b.setTextOff(text);
			
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) b.getLayoutParams();
			lp.width = (shortName ? resources.getDimensionPixelOffset(R.dimen.button_height) : RelativeLayout.LayoutParams.MATCH_PARENT);
			b.setLayoutParams(lp);
			
			b.postInvalidate();
			b.requestLayout();
			b.refreshDrawableState();
			if (!b.isChecked()) {
				b.setChecked(false);
			}
		}
		
		// hide all buttons
		buttonOffDutyLayout.setVisibility(View.GONE);
		buttonSleeperLayout.setVisibility(View.GONE);
		buttonDrivingLayout.setVisibility(View.GONE);
		buttonOnDutyLayout.setVisibility(View.GONE);
		buttonWaitingLayout.setVisibility(View.GONE);
		buttonPCLayout.setVisibility(View.GONE);
		buttonYMLayout.setVisibility(View.GONE);
		
		// when editing an event of an ELD log, show the special driving statuses
		if (log.eld_enabled()  &&  mode == 2) {
			// An event already marked PC or YM offers driving plus the special status matching its
			// type: off duty shows PC, and YM only with yard moves enabled; on duty shows YM, and
			// PC only with personal conveyance enabled.
			if (editEvent.is_special_driving_status()) {						
				buttonDrivingLayout.setVisibility(View.VISIBLE);
				
				switch (editEvent.type) {
				case "off_duty":
					buttonPCLayout.setVisibility(View.VISIBLE);
					buttonYMLayout.setVisibility(user.yard_moves_enabled ? View.VISIBLE : View.GONE);
					break;
				case "on_duty":
					buttonPCLayout.setVisibility(user.personal_conveyance_enabled ? View.VISIBLE : View.GONE);
					buttonYMLayout.setVisibility(View.VISIBLE);
					break;
				}
			} else if (TextUtils.equals(editEvent.type, "driving") &&
					(user.yard_moves_enabled || user.personal_conveyance_enabled)) {
				buttonDrivingLayout.setVisibility(View.VISIBLE);
				buttonPCLayout.setVisibility(user.personal_conveyance_enabled ? View.VISIBLE : View.GONE);
				buttonYMLayout.setVisibility(user.yard_moves_enabled ? View.VISIBLE : View.GONE);
			} else {
				// Default set: off, sleeper and on duty always, driving only on non-ELD logs,
				// waiting only when the log has the wait-time exception.
				buttonOffDutyLayout.setVisibility(View.VISIBLE);
				buttonSleeperLayout.setVisibility(View.VISIBLE);
				buttonOnDutyLayout.setVisibility(View.VISIBLE);
				buttonDrivingLayout.setVisibility(log.eld_enabled() ? View.GONE : View.VISIBLE);
				buttonWaitingLayout.setVisibility(log.exception_wait_time ? View.VISIBLE : View.GONE);
			}
		} else {
			buttonOffDutyLayout.setVisibility(View.VISIBLE);
			buttonSleeperLayout.setVisibility(View.VISIBLE);
			buttonOnDutyLayout.setVisibility(View.VISIBLE);
			buttonDrivingLayout.setVisibility(log.eld_enabled() ? View.GONE : View.VISIBLE);
			buttonWaitingLayout.setVisibility(log.exception_wait_time ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * Refreshes the controller, then copies its full lists and this log's same-day lists and
     * recomputes event durations at the log's interval. It expects at least one same-day event,
     * since it reads the last one first. Afterwards the selection is restored: a new last event
     * after a status update on today's log, or else the remembered offline id looked up among
     * events (type 0) or remarks (type 1). An id no longer found leaves selectedIndex as it was.
     */
    public void updateData(String id, boolean forceUpdate, boolean updateViolations, boolean updateLogs) {
    	BenchmarkUtil.start("reloadData");
    	// This local hides the lastEvent field and only serves the comparison after the reload.
    	Event lastEvent = sameDayEvents.get(sameDayEvents.size() - 1);
    	user = GlobalData.getInstance().getUser(parentActivity);
    	LogsController.getInstance().updateData(parentActivity, "log_chart_fragment: " + id, user, updateLogs, forceUpdate, updateViolations, false);
		events = LogsController.getInstance().getEvents(parentActivity, false);
    	remarks = LogsController.getInstance().getRemarks(parentActivity, false);
    	violations = LogsController.getInstance().getViolations(parentActivity, false);
		cycleResets = LogsController.getInstance().getCycleResets(parentActivity, false);

		sameDayEvents = LogsController.getInstance().getEventsForLog(parentActivity, log);
		sameDayEventsWithBuffer = LogsController.getInstance().getEventsForLog(parentActivity, log, true);
		sameDayRemarks = LogsController.getInstance().getRemarksForLog(parentActivity, log);
        sameDayViolationsByType = LogsController.getInstance().getViolationsByTypeForLog(parentActivity, log);
        sameDayCycleResets = LogsController.getInstance().getCycleResetsForLog(parentActivity, log);
        
        LogsController.getInstance().calculateEventDurations(
                log.get_event_seconds_interval(user),
                sameDayEvents,
                log.utc_start_time_long(),
                log.utc_end_time_long());

        if (updateDutyStatus  &&  log.is_today()) {
        	updateDutyStatus = false;
			Event e = sameDayEvents.get(sameDayEvents.size() - 1);
			// Any change of id, time, type, location or notes in the last event counts as a new
			// status, e.g. a status added at the current time replaces the last element.
			if (!TextUtils.equals(lastEvent.offline_id, e.offline_id) ||
				!TextUtils.equals(lastEvent.time, e.time) ||
				!TextUtils.equals(lastEvent.type, e.type) ||
				!TextUtils.equals(lastEvent.location, e.location) ||
				!TextUtils.equals(lastEvent.notes, e.notes)) {
				// select the last duty status added
				selectedType = 0;
				selectedIndex = sameDayEvents.size() - 1;
			}
        } else if (!TextUtils.isEmpty(selectedOfflineID)) {
			switch (selectedType) {
		        case 0:
		        	for (int i = 0; i < sameDayEvents.size(); i++) {
						if (TextUtils.equals(sameDayEvents.get(i).offline_id, selectedOfflineID)) {
							selectedIndex = i;
							break;
						}
					}
		        	break;
		        case 1:
		        	for (int i = 0; i < sameDayRemarks.size(); i++) {
						if (TextUtils.equals(sameDayRemarks.get(i).offline_id, selectedOfflineID)) {
							selectedIndex = i;
							break;
						}
					}
		        	break;
			}
		}
        BenchmarkUtil.stop("reloadData");
    }

    /**
     * With updateData true, hands the chart every same-day list, the screen size and orientation,
     * and this fragment as the selection callback, then restores the highlight when both selection
     * values are set. With false it only redraws, which the refresh thread uses between rebuilds.
     */
    private void updateLogChart(boolean updateData) {
        if (updateData) {
            logChartView.setLogData(
                    user,
                    log,
                    sameDayEvents,
                    sameDayRemarks,
                    sameDayViolationsByType,
                    sameDayCycleResets,
                    DeviceUtil.isNormalScreenPhone(parentActivity),
                    DeviceUtil.getDeviceOrientation(parentActivity),
                    this);
			
			DebugLog.d(TAG,
					"selectedIndex: " + selectedIndex +
							" selectedType: " + selectedType +
							" startDialSecondsOffset: " + startDialSecondsOffset +
							" endDialSecondsOffset: " + endDialSecondsOffset);
			
			if (selectedIndex != -1 && selectedType != -1) {
				logChartView.setHighlightedItem(selectedType, selectedIndex);
			}
        }
        logChartView.postInvalidate();
        logChartView.requestLayout();
		logChartView.refreshDrawableState();
    }

    /**
     * One row per violation type, using the first violation in that type's list; the rows are
     * sorted by Violation's natural order and numbered from 0, and that number is the index the
     * chart gets as a type-2 highlight.
     */
    private void addViolationRows() {
        ArrayList<Violation> violations = new ArrayList<>();
    	for (String type : sameDayViolationsByType.keySet()) {
            violations.add(sameDayViolationsByType.get(type).get(0));
    	}
        Collections.sort(violations);
        for (int i = 0; i < violations.size(); i++) {
            addViolationRow(i, violations.get(i).type, tableLayout);
        }
    }

    /**
     * Rebuilds the table in a fixed order: violations, then the short-haul row if the log has it,
     * then each event with its cycle resets and remarks. Event i covers its own time up to the
     * next event's time, or the log end for the last one.
     */
    private void updateTables() {
    	eventIndexToTableRowMapping.clear();
        tableLayout.removeAllViews();
        addViolationRows();

		// short haul exception
		if (log.short_haul) {
			addShortHaulRow(0, tableLayout);
		}

        for (int i = 0; i < sameDayEvents.size(); i++) {
            Event event = sameDayEvents.get(i);
            long nextTime;
            if (i + 1 < sameDayEvents.size()) {
                nextTime = sameDayEvents.get(i + 1).time_long();
            } else {
                nextTime = log.utc_end_time_long();
            }

            // cycle resets
            for (int j = 0; j < sameDayCycleResets.size(); j++) {
                CycleReset cycleReset = sameDayCycleResets.get(j);
                if (cycleReset.end_time_long() == event.time_long()) {
                    addCycleResetRow(j, cycleReset, tableLayout);
                }
            }

            // duty status
            addEventRow(i, event, tableLayout);
            
            // cycle resets
            for (int j = 0; j < sameDayCycleResets.size(); j++) {
                CycleReset cycleReset = sameDayCycleResets.get(j);
                if ((cycleReset.end_time_long() > event.time_long()) && (cycleReset.end_time_long() < nextTime)) {
                    addCycleResetRow(j, cycleReset, tableLayout);
                }
            }

            // remarks
            for (int j = 0; j < sameDayRemarks.size(); j++) {
				Remark remark = sameDayRemarks.get(j);
				// A remark at the event time or strictly inside its span goes under it; e.g. with
				// events at 08:00 and 10:00, a 09:30 remark sits under 08:00 and a 10:00 remark
				// under 10:00.
				if ((remark.time_long() == event.time_long()) || (remark.time_long() > event.time_long() && remark.time_long() < nextTime)) {
					addRemarkRow(j, remark, tableLayout);
				}
			}
        }
    }
    
    /**
     * The short-haul row, type 3, is a single row with index 0; its action button in
     * selectEventListRow removes the exception.
     */
    private void addShortHaulRow(int index, TableLayout tableLayout) {
    	final View row = inflater.inflate(R.layout.log_chart_short_haul_list_row, null);
		row.setTag(index);
		row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectEventListRow(view, 3);
            }
        });
        
        tableLayout.addView(row);
        // Re-clicking the row that matches the stored selection restores its highlight, buttons
        // and scroll position after every rebuild; each row builder does the same for its type.
        if (selectedType == 3  &&  selectedIndex == index) {
			row.performClick();
		}
    }

    /**
     * The title comes from VIOLATION_TYPES by type key; the first violation row anchors the
     * hos_violation tutorial.
     */
    private void addViolationRow(int index, String violationType, TableLayout tableLayout) {
        final View row = inflater.inflate(R.layout.log_chart_violation_list_row, null);
        ((TextView) row.findViewById(R.id.start)).setText(Violation.VIOLATION_TYPES.get(violationType).description_id);
        row.setTag(index);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectEventListRow(view, 2);
            }
        });
        tableLayout.addView(row);

		if (selectedType == 2  &&  selectedIndex == index) {
			row.performClick();
		}
		
		if (index == 0) {
			TutorialController.getInstance().show(parentActivity, row.findViewById(R.id.tutorialButton), "hos_violation");
		}
    }

    /**
     * ELD logs use their own row layout. Each event row shows its icon, start time with zone
     * abbreviation, duration, and the location and notes sections only when they have text.
     */
    private void addEventRow(int index, Event event, TableLayout tableLayout) {
        View row = inflater.inflate(log.eld_enabled() ? R.layout.log_chart_event_list_eld_row : R.layout.log_chart_event_list_row, null);
        ((ImageView) row.findViewById(R.id.imageView)).setImageResource(Event.get_drawable_round(event));
        ((TextView) row.findViewById(R.id.start)).setText(TimeUtil.displayTimeOfDay(Math.max(event.time_long(), log.utc_start_time_long()), log.eld_enabled(), log.time_zone) + " " + log.time_zone_abbreviation);
        TextView durationView = ((TextView) row.findViewById(R.id.duration));
        durationView.setText(TimeUtil.getPrettyDuration(event.duration, true));
        ((TextView) row.findViewById(R.id.location)).setText(event.location);
        ((TextView) row.findViewById(R.id.notes)).setText(event.notes);
        // Overwritten for each event, so after a rebuild these hold the last event row, whose
        // duration the refresh thread keeps updating.
        lastEventDurationView = durationView;
        lastEvent = event;
        
        // PC or YM events get an extra label: an off-duty type reads personal conveyance, any
        // other yard move.
        if (event.is_special_driving_status()) {
        	row.findViewById(R.id.sdsLayout).setVisibility(View.VISIBLE);
        	((TextView) row.findViewById(R.id.sds)).setText(TextUtils.equals(event.type, "off_duty") ? R.string.personal_conveyance : R.string.yard_move);
        }
        
        if (TextUtils.isEmpty(event.location)) {
            row.findViewById(R.id.locationLayout).setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(event.notes)) {
            row.findViewById(R.id.notesLayout).setVisibility(View.GONE);
        }
        row.setTag(index);
        // Records the table position this row is about to take, so eventSelected can find it; e.g.
        // with two violation rows and the short-haul row, event 0 maps to child 3.
        eventIndexToTableRowMapping.put(index, tableLayout.getChildCount());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectEventListRow(view, 0);
            }
        });
        tableLayout.addView(row);

        if (selectedType == 0  &&  selectedIndex == index) {
			row.performClick();
		}
		
		// The edit_duty_status tutorial anchors to the second event row, and only when the day has
		// more than two events.
		if (index == 1  &&  sameDayEvents.size() > 2) {
			TutorialController.getInstance().show(parentActivity, row.findViewById(R.id.tutorialButton), "edit_duty_status");
		}
    }

    private void addRemarkRow(int index, Remark remark, TableLayout tableLayout) {
        // Remark rows reuse the event row layout with the duration and its separator hidden; the
        // index is the position in sameDayRemarks.
        View row = inflater.inflate(R.layout.log_chart_event_list_row, null);
        ((ImageView) row.findViewById(R.id.imageView)).setImageResource(R.drawable.remark);
        ((TextView) row.findViewById(R.id.start)).setText(TimeUtil.displayTimeOfDay(remark.time_long(), log.eld_enabled(), log.time_zone) + " " +log.time_zone_abbreviation);
        row.findViewById(R.id.pipe).setVisibility(View.GONE);
        row.findViewById(R.id.duration).setVisibility(View.GONE);
        ((TextView) row.findViewById(R.id.location)).setText(remark.location);
        ((TextView) row.findViewById(R.id.notes)).setText(remark.notes);
        
		if (TextUtils.isEmpty(remark.location)) {
			row.findViewById(R.id.locationLayout).setVisibility(View.GONE);
		}
		if (TextUtils.isEmpty(remark.notes)) {
			row.findViewById(R.id.notesLayout).setVisibility(View.GONE);
		}
		
        row.setTag(index);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectEventListRow(view, 1);
            }
        });
        tableLayout.addView(row);

		if (selectedType == 1  &&  selectedIndex == index) {
			row.performClick();
		}
    }

    /**
     * Only claimed resets with a type get a row; its icon and text come from CYCLE_RESET_TYPES.
     * The index is the position in sameDayCycleResets, which the reject action reads back.
     */
    private void addCycleResetRow(int index, CycleReset cycleReset, TableLayout tableLayout) {
        if (!TextUtils.isEmpty(cycleReset.type) && TextUtils.equals(cycleReset.status, "claimed")) {
            View row = inflater.inflate(R.layout.log_chart_event_list_row, null);
            ((ImageView) row.findViewById(R.id.imageView)).setImageResource(CycleReset.CYCLE_RESET_TYPES.get(cycleReset.type).drawable_id);
            ((TextView) row.findViewById(R.id.start)).setText(CycleReset.CYCLE_RESET_TYPES.get(cycleReset.type).description(parentActivity));
            row.findViewById(R.id.pipe).setVisibility(View.GONE);
            row.findViewById(R.id.duration).setVisibility(View.GONE);
            row.findViewById(R.id.locationLayout).setVisibility(View.GONE);
            row.findViewById(R.id.notesLayout).setVisibility(View.GONE);
            row.setTag(index);
            row.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                selectEventListRow(view, 4);
	            }
	        });
            tableLayout.addView(row);

			if (selectedType == 4  &&  selectedIndex == index) {
				row.performClick();
			}
        }
    }
    
    /**
     * One flag drives data reload, table rebuild and chart reload together, with violations
     * refreshed as well.
     */
    public void setMode(final int mode, boolean updateUI) {
		setMode(mode, updateUI, updateUI, updateUI);
	}

	public void setMode(final int mode, boolean updateData, boolean updateTables, boolean updateLogChartData) {
    	setMode(mode, updateData, updateTables, updateLogChartData, true);
    }

    /**
     * Sets the mode, notifies the host, optionally reloads data, chart and table, then blanks both
     * text fields before the mode layout runs. Callers that only changed a remark pass
     * updateViolations false.
     */
    public void setMode(final int mode, boolean updateData, boolean updateTables, boolean updateLogChartData, boolean updateViolations) {
        DebugLog.i(TAG,
                "setMode: " + mode + "  " + log.toString() +
				"  highlighted_event_index: " + logChartView.getHighlightedIndex(0) +
				"  remark: " + logChartView.getHighlightedIndex(1)
        );

        this.mode = mode;
        listener.onModeChanged(mode, this);

        if (updateData) {
            updateData("set_mode: " + mode, true, updateViolations, false);
        }

        if (updateLogChartData) {
            // update chart data
            updateLogChart(true);
        }

        if (updateTables) {
            // update tables data
            updateTables();
        }

        // update mode
        logChartView.setMode(mode);

        // clear text field states
        locationView.setText("");
        notesView.setText("");

        // run mode change logic on UI thread, once the logChartView layout is set
        logChartView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                if (!onLayoutCalled) {
                    onLayoutCalled = true;
                    handleModeChange(mode);
                }
            }
        });
        if (onLayoutCalled) {
            handleModeChange(mode);
        }
    }

    /**
     * Switches the visible panels for the mode on the UI thread and loads the form. The location
     * dialog lookup decides whether focus is restored: only when no such dialog is attached.
     */
    private void handleModeChange(final int mode) {
		DebugLog.d(TAG, "handleModeChange: " + mode);

        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				final Fragment fragment = parentActivity.getSupportFragmentManager().findFragmentByTag("location_dialog_fragment");
				DebugLog.d(TAG, "fragment: " + (fragment == null ? null : fragment.toString() + " " + fragment.isAdded()));
				
                switch (mode) {
                    case 1:
                        // View mode: only the chart and the table remain, and the keyboard is
                        // hidden.
                        dutyStatusSelectorContainer.setVisibility(View.GONE);
                        startEndTimeContainer.setVisibility(View.GONE);
                        logViolationEventLayout.setVisibility(View.VISIBLE);
                        logDutyStatusLocationNotesLayout.setVisibility(View.GONE);
                        parentActivity.hideSoftInput();
                        
						logChartView.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                    case 3:
                        // Edit and insert share the form; the toggles are rebuilt first because
                        // which statuses are offered depends on editEvent and the mode.
                        updateDutyStatusButtons(parentView);
                        
                        // Insert starts from an empty event with an empty status, so no toggle is
                        // checked and saveEvent refuses until one is chosen; selections are
                        // cleared and the chart gets status -1.
                        if (mode == 3) {
                            editEvent = new Event();
                            editEvent.type = "";
                            editStatus = editEvent.type;
                            clearRows();
                            logChartView.setEditStatus(-1);
                        }

						// A draft from the saved state overrides status, location and notes once,
						// then is dropped so later mode changes do not reapply it.
						if (bundleEvent != null) {
							DebugLog.v(TAG, "setting data from bundle: " + bundleEvent.toString());
							editEvent.type = bundleEvent.type;
							editEvent.location = bundleEvent.location;
							editEvent.notes = bundleEvent.notes;
							editStatus = editEvent.type;
							bundleEvent = null;
						}
                        
						locationView.setText(editEvent.location);
                        locationView.dismissDropDown();
						locationView.setError(false);
						locationView.refreshDrawableState();
						locationLabel.setError(false);
						locationLabel.refreshDrawableState();
                        
                        notesView.setText(editEvent.notes);
                        
						// Unchecking the toggle for the current editStatus is undone by the
						// listener, so that toggle ends up checked either way; the lookup below
						// checks the one matching editEvent.
						for (ToggleButton b : buttons) {
							b.setChecked(false);
                        }
                        int index = Event.get_button_index(editEvent);
                        if (index != -1) {
                        	buttons.get(index).setChecked(true);
                        	logChartView.setEditStatus(Event.get_status_index(editStatus));
                        }
						
						// A driving event on an ELD log with neither PC nor YM enabled has no
						// status or time to change, so the time row and toggles are hidden and
						// only location and notes stay editable.
						boolean hideTimeAndDutyStatus =
								log.eld_enabled()  &&
								mode == 2  &&
								TextUtils.equals(editEvent.type, "driving")  &&
								!user.personal_conveyance_enabled  &&
								!user.yard_moves_enabled;
                        
						startEndTimeContainer.setVisibility(hideTimeAndDutyStatus ? View.GONE : View.VISIBLE);
						dutyStatusSelectorContainer.setVisibility(View.VISIBLE);
						dutyStatusButtonLayout.setVisibility(hideTimeAndDutyStatus ? View.GONE : View.VISIBLE);
						logViolationEventLayout.setVisibility(View.GONE);
						logDutyStatusLocationNotesLayout.setVisibility(View.VISIBLE);
						dutyStatusLocationNotesScrollView.smoothScrollTo(0, 0);
						startTimeView.setVisibility(View.VISIBLE);
						// A locked dial shows a lock icon and a disabled-looking field; the picker
						// click handlers also ignore it.
						startTimeIcon.setImageResource(logChartView.startDial.touch_enabled ? R.drawable.clock : R.drawable.lock_icon);
						((KTTextView) startTimeView.findViewById(R.id.param)).setText(R.string.start_time);
						startTimeText.setDisabledClickable(!logChartView.startDial.touch_enabled);
						startTimeText.refreshDrawableState();
						startTimeText.setText(TimeUtil.displayTimeOfDay(logChartView.startDial.time_long(false), log.eld_enabled(), log.time_zone) + " " + log.time_zone_abbreviation);
						// A restored dial offset is applied once and reset to -1, so a later mode
						// change keeps the chart's own dial position.
						if (startDialSecondsOffset >= 0) {
							logChartView.startDial.set_seconds_offset(startDialSecondsOffset);
							startDialSecondsOffset = -1;
						}
						// Each dial change rewrites the matching time field on the UI thread with
						// zone abbreviation.
						logChartView.startDial.setTimeChangeListener(new LogChartView.OnTimeChangeListener() {
							@Override
							public void onTimeChange(final long time) {
								parentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										startTimeText.setText(TimeUtil.displayTimeOfDay(time, log.eld_enabled(), log.time_zone) + " " + log.time_zone_abbreviation);
									}
								});
							}
						});
						
						endTimeView.setVisibility(View.VISIBLE);
						endTimeIcon.setImageResource(logChartView.endDial.touch_enabled ? R.drawable.clock : R.drawable.lock_icon);
						endTimeText.setDisabledClickable(!logChartView.endDial.touch_enabled);
						endTimeText.refreshDrawableState();
						endTimeText.setText(TimeUtil.displayTimeOfDay(logChartView.endDial.time_long(false), log.eld_enabled(), log.time_zone) + " " +log.time_zone_abbreviation);
						if (endDialSecondsOffset >= 0) {
							logChartView.endDial.set_seconds_offset(endDialSecondsOffset);
							endDialSecondsOffset = -1;
						}
						logChartView.endDial.setTimeChangeListener(new LogChartView.OnTimeChangeListener() {
							@Override
							public void onTimeChange(final long time) {
								parentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										endTimeText.setText(TimeUtil.displayTimeOfDay(time, log.eld_enabled(), log.time_zone) + " " +log.time_zone_abbreviation);
									}
								});
							}
						});

                        updateViewForSoftKeyboard(false);

						// Focus, and so the keyboard, goes back to the field that had it before
						// rotation only when no location dialog is attached; the saved id is
						// cleared in either case.
						if (fragment == null  ||  !fragment.isAdded()) {
							parentActivity.focusOn(parentView, preOrientationChangeFocusId);
						}
						preOrientationChangeFocusId = -1;
                        break;
                    // Remark modes use one time, so the end field is made INVISIBLE, keeping its
                    // space, and the toggles are hidden. Adding (4) clears the selection; editing
                    // (5) fills the fields from the remark the chart highlights, and a saved draft
                    // then overrides them.
                    case 5:
                    case 4:
                        if (mode == 4) {
                            clearRows();
                        }
                        
						startEndTimeContainer.setVisibility(View.VISIBLE);
						dutyStatusSelectorContainer.setVisibility(View.VISIBLE);
						dutyStatusButtonLayout.setVisibility(View.GONE);
						logViolationEventLayout.setVisibility(View.GONE);
						logDutyStatusLocationNotesLayout.setVisibility(View.VISIBLE);
						dutyStatusLocationNotesScrollView.smoothScrollTo(0, 0);
						startTimeView.setVisibility(View.VISIBLE);
						endTimeView.setVisibility(View.INVISIBLE);

						if (startDialSecondsOffset >= 0) {
							logChartView.startDial.set_seconds_offset(startDialSecondsOffset);
							startDialSecondsOffset = -1;
						}
						((KTTextView) startTimeView.findViewById(R.id.param)).setText(R.string.time);
						startTimeIcon.setImageResource(R.drawable.clock);
						startTimeText.setEnabled(true);
						startTimeText.setText(TimeUtil.displayTimeOfDay(logChartView.startDial.time_long(false), log.eld_enabled(), log.time_zone) + " " +log.time_zone_abbreviation);
						logChartView.startDial.setTimeChangeListener(new LogChartView.OnTimeChangeListener() {
							@Override
							public void onTimeChange(final long time) {
								parentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										startTimeText.setText(TimeUtil.displayTimeOfDay(time, log.eld_enabled(), log.time_zone) + " " +log.time_zone_abbreviation);
									}
								});
							}
						});
						if (mode == 5) {
							// The remark comes from the chart's highlight for type 1, not from
							// selectedIndex.
							int remarkIndex = logChartView.getHighlightedIndex(1);
							locationView.setText(sameDayRemarks.get(remarkIndex).location);
							notesView.setText(sameDayRemarks.get(remarkIndex).notes);
						}

						if (bundleRemark != null) {
							DebugLog.v(TAG, "setting data from bundle: " + bundleRemark.toString());
							locationView.setText(bundleRemark.location);
							notesView.setText(bundleRemark.notes);
							bundleRemark = null;
						}

                        updateViewForSoftKeyboard(false);

						if (fragment == null  ||  !fragment.isAdded()) {
							parentActivity.focusOn(parentView, preOrientationChangeFocusId);
						}
						preOrientationChangeFocusId = -1;
                        break;
                }
                
                locationView.clearFocus();
                notesView.clearFocus();
            }
        });
    }

    /**
     * Validates the form and writes the edited or inserted duty status, then reloads and returns
     * to view mode with the saved event selected. A missing status, a missing location when the
     * user requires one, or a dial in the daylight-saving rollover stops with a notice. ELD logs
     * get extra driving checks. The new event takes the start dial time; the end dial bounds the
     * change in LogsController.saveEvent.
     */
    synchronized public void saveEvent() {
		DebugLog.i(TAG, "========================================");
		DebugLog.i(TAG, "saveEvent");
		DebugLog.i(TAG, "========================================");
		BenchmarkUtil.start("saveEvent");
		BenchmarkUtil.start("saveEvent_logic");
		
        final long startSliderTime = logChartView.startDial.time_long(false);
        final long endSliderTime = logChartView.endDial.time_long(false);
        
		// lock while saving
		if (!savingEvent) {
			final String location = locationView.getText().toString();
			final String notes = notesView.getText().toString();
			// Built before validation so the ELD report below can include it.
			final Event saveEvent = new Event(TimeUtil.convertSecondsToTime(startSliderTime), editStatus, location, notes);
			
			if (TextUtils.isEmpty(editStatus)) {
				DebugLog.e(TAG, "trying to save with no duty status selected");
				// These two messages use a fresh NotificationView, the later errors reuse the one
				// from initUI, and both flag the offending label.
				notification = new NotificationView(parentActivity, inflater, parentView);
				notification.show(R.string.please_select_a_duty_status, true);
				dutyStatusLabel.setError(true);
				dutyStatusLabel.refreshDrawableState();
				return;
			} else if (user.require_location_on_log_events() && TextUtils.isEmpty(locationView.getText().toString().trim())) {
				DebugLog.e(TAG, "trying to save with no location entered");
				notification = new NotificationView(parentActivity, inflater, parentView);
				notification.show(R.string.please_enter_a_location, true);
				locationLabel.setError(true);
				locationLabel.refreshDrawableState();
				locationView.setError(true);
				locationView.refreshDrawableState();
				return;
			} else if (logChartView.isDialInDaylightSavingsRollover()) {
                DebugLog.e(TAG, "trying to save within 2AM - 3AM on daylight savings");
                notification.show(R.string.cannot_save_during_daylight_savings_rollover, true);
                return;
            }
			
			// Two separate tests decide whether the change touches driving time: error from the
			// controller's time-range check and errorSlider from the dials' edits_driving flags.
			// When editing a non-driving event, its neighbours are also checked so neither edge
			// can shift an adjacent driving event.
			if (log.eld_enabled()) {
				boolean error = false;
				boolean errorSlider = false;
				boolean errorSliderStart = false;
				boolean errorSliderEnd = false;
				boolean errorInsertDriving = false;
				// Neighbour lookup uses this list and event equality to find editEvent.
				List<Event> eventList = LogsController.getInstance().getEvents(parentActivity, true);
				List<String> remoteLogs = new ArrayList<>();
				
				// you're not allowed to insert DRIVING events
				if (mode == 3  &&  LogsController.getInstance().isEventDrivingOrSDS(editEvent)) {
					errorInsertDriving = true;
				}
				
				// unless editing a driving event, the new time range must not intersect a driving period
				if (mode != 2  ||  !LogsController.getInstance().isEventDrivingOrSDS(editEvent)) {
					if (LogsController.getInstance().hasConflictingDrivingEventBetweenTime(startSliderTime, endSliderTime, eventList, true)) {
						DebugLog.e(TAG, "error: cannot save if it will intersect a driving period");
						remoteLogs.add("error: cannot save if it will intersect a driving period");
						error = true;
					}
				}
				
				// if either slider touches a driving period,
				if (logChartView.startDial.edits_driving  ||  logChartView.endDial.edits_driving) {
					DebugLog.e(TAG, "errorAlt: cannot save if it will affect a driving period");
					errorSlider = true;
				}
				
				// editing an existing event (and it's not driving),
				if (mode == 2  &&  !LogsController.getInstance().isEventDrivingOrSDS(editEvent)) {
					Event previous = null;
					Event next = null;
					
					// get previous and next events
					for (int i = 0; i < eventList.size(); i++) {
						Event event = eventList.get(i);
						if (event.equals(editEvent)) {
							if (i-1 >= 0) {
								previous = eventList.get(i-1);
							}
							if (i+1 < eventList.size()) {
								next = eventList.get(i+1);
							}
							break;
						}
					}
					
					DebugLog.i(TAG, "previous: " + previous, true);
					DebugLog.i(TAG, "next: " + next, true);
					
					// E.g. editing an on-duty event at 09:00 right after driving: a start dial
					// still at 09:00 passes, while 08:45 sets errorSliderStart.
					if (previous != null  &&  LogsController.getInstance().isEventDrivingOrSDS(previous)) {
						// if the left slider is at log.utc_start_time && previous event starts before log.utc_start_time,
						if (startSliderTime == log.utc_start_time_long()  &&  previous.time_long() < log.utc_start_time_long()) {
							// this is OK
							// we "clipped" the previous driving event so we know it starts before utc_start_time
							DebugLog.i(TAG, "start slider is at log.utc_start_time and previous starts before then");
						// if editEvent.time != left slider time,
						} else if (startSliderTime != editEvent.time_long()) {
							// we will change the previous driving event time! error!
							errorSliderStart = true;
						}
					}
					// E.g. with driving starting at 12:00 right after the edited event, the end
					// dial must stay at 12:00; on a past day it may also sit at the log end when
					// that driving starts after the day.
					if (next != null  && LogsController.getInstance().isEventDrivingOrSDS(next)) {
						// if editing a log that is NOT today and the right slider is at log.utc_end_time && next event starts after log.utc_end_time,
						if (!log.is_today() && endSliderTime == log.utc_end_time_long()  &&  next.time_long() > log.utc_end_time_long()) {
							// this is OK
							// for all logs except today, we "clip" the last driving event so we know it ends later than utc_end_time
							DebugLog.i(TAG, "not today -- end slider is at log.utc_end_time and next starts after then");
						// if the right slider time != next.time,
						} else if (endSliderTime != next.time_long()) {
							// we will change the next driving event time! error!
							errorSliderEnd = true;
						}
					}

				}
				
				// Whenever the two driving tests disagree or an edge or insert flag is set, the
				// details go to the debug log and a remote log: both dial times, the status, the
				// edited and new event, and the buffered same-day events.
				if (errorInsertDriving  ||  error != errorSlider  ||  errorSliderStart  ||  errorSliderEnd) {
					remoteLogs.add("================================================================================");
					if (errorInsertDriving) {
						remoteLogs.add("error: cannot insert a driving/sds event");
					}
					if (error != errorSlider) {
						remoteLogs.add("driving period intersection logic does not agree!");
					}
					if (errorSliderStart) {
						remoteLogs.add("start slider not not match editEvent time and would modify previous driving Event time!");
					}
					if (errorSliderEnd) {
						remoteLogs.add("end slider does not match editEvent end time and would modify next driving Event time!");
					}
					
					remoteLogs.add("================================================================================");
					remoteLogs.add("error: "+ error + "    errorSlider: " + errorSlider + "    errorSliderStart: " + errorSliderStart + "    errorSliderEnd: " + errorSliderEnd);
					remoteLogs.add("left slider: " + startSliderTime + "    " + TimeUtil.convertSecondsToTime(startSliderTime));
					remoteLogs.add("right slider: " + endSliderTime + "    " + TimeUtil.convertSecondsToTime(endSliderTime));
					remoteLogs.add("saveStatus: " + editStatus);
					remoteLogs.add("editEvent: " + (mode == 2 ? editEvent : null));
					remoteLogs.add("saveEvent: " + saveEvent);
					remoteLogs.add("----------");
					remoteLogs.add("----------");
					for (Event event : sameDayEventsWithBuffer) {
						remoteLogs.add(event.toString());
					}
					
					for (String s : remoteLogs) {
						DebugLog.e(TAG, s);
					}
					
					RemoteLogUtil.sendRemoteLog(parentActivity, "driving_event_intersect_logic_conflict", remoteLogs, false);
				}
				
				// if the insert logic says there's a driving intersection, or logic doesn't agree,
				if (error  ||  errorSlider  ||  errorSliderStart  ||  errorSliderEnd) {
					notification.show(R.string.eld_driving_events_cannot_be_edited, true);
					return;
				}
			}
			
			// True while the controller writes; a call arriving then skips the whole method.
			savingEvent = true;
			
			// The original event is passed only in mode 2, so an insert passes null; the last
			// argument is true when the end dial sits on the chart's final second.
			LogsController.getInstance().saveEvent(
					parentActivity,
					saveEvent,
					(mode == 2 ? editEvent : null),
					log,
					sameDayEventsWithBuffer,
					startSliderTime,
					endSliderTime,
					null,
					logChartView.endDial.get_seconds_offset() == logChartView.getSeconds()
			);
			
			// Reloads logs as well, so the mode-1 rebuild below sees the saved event.
			updateData("save_event", false, false, true);
			
			// The saved event's offline id becomes the selection; setMode(1, true) reloads and
			// updateData finds its new index, so row and chart highlight follow it.
			selectedOfflineID = saveEvent.offline_id;
			selectedType = 0;
			
			savingEvent = false;
			
			setMode(1, true);
			
			BenchmarkUtil.stop("saveEvent");
			DebugLog.i(TAG, "========================================");
		}
    }

    /**
     * Creates a remark, or with create false edits the one the chart highlights, taking location,
     * notes and the start dial time, and upserts it through DataManager. A dial in the
     * daylight-saving rollover blocks the save with a notice. The remark becomes the selection and
     * mode 1 reloads without refreshing violations.
     */
    public void updateRemark(boolean create) {
        boolean save = true;
        if (logChartView.isDialInDaylightSavingsRollover()) {
            DebugLog.e(TAG, "trying to save within 2AM - 3AM on daylight savings");
            notification.show(R.string.cannot_save_during_daylight_savings_rollover, true);
            save = false;
        }

        if (save) {
            Remark remark;
            if (create) {
                remark = new Remark();
            } else {
                remark = sameDayRemarks.get(logChartView.getHighlightedIndex(1));
            }
            remark.location = locationView.getText().toString();
            remark.notes = notesView.getText().toString();
            remark.set_time(TimeUtil.convertSecondsToTime(logChartView.startDial.time_long(false)));
            DataManager.getInstance(parentActivity).upsert(remark);
            selectedOfflineID = remark.offline_id;
            selectedType = 1;
            setMode(1, true, true, true, false);
        }
    }

    /**
     * Stores the log with the exception, reloads with violations and logs refreshed, returns to
     * view mode and updates the menu so the add action is hidden.
     */
    public void addShortHaulException() {
		// add exception to log
		log.short_haul = true;
		DataManager.getInstance(parentActivity).upsert(log);
		
		updateData("add_short_haul", false, true, true);
		setMode(1, true);
		
		updateFloatingActionButtonMenu();
	}

	/**
	 * Same as adding, with the exception removed; the selection is cleared because it pointed at
	 * the short-haul row.
	 */
	public void deleteShortHaulException() {
		log.short_haul = false;
		DataManager.getInstance(parentActivity).upsert(log);
		
		updateData("delete_short_haul", false, true, true);
		selectedIndex = -1;
		selectedType = -1;
		selectedOfflineID = null;
		setMode(1, true);
		
		updateFloatingActionButtonMenu();
	}

    /**
     * Deletes the remark the chart highlights by upserting it with the delete action, clears the
     * selection and reloads without refreshing violations.
     */
    public void deleteRemark() {
        Remark remark = sameDayRemarks.get(logChartView.getHighlightedIndex(1));
        DataManager.getInstance(parentActivity).upsert(remark, "delete");
        selectedIndex = -1;
        selectedType = -1;
        selectedOfflineID = null;
        setMode(1, true, true, true, false);
    }

    /**
     * Deselects every selected table row and slides its action buttons out, then clears the chart
     * highlights for events, remarks, cycle resets and violations and the stored selection. With
     * the log locked, or for rows without a button layout, only the selected state is reset. Does
     * nothing before tableLayout exists.
     */
    private void clearRows() {
		DebugLog.d(TAG, "clearRows");
		if (tableLayout != null) {
			for(int i = 0; i < tableLayout.getChildCount(); i++) {
				final View v = tableLayout.getChildAt(i);
                if (v.isSelected()) {
					v.setSelected(false);
					
					final View buttonLayout = v.findViewById(R.id.buttonLayout);
					final View content = v.findViewById(R.id.contentView);
					if (!parentActivity.isLogLocked() && buttonLayout != null) {
						Animation anim;
						int width;
						
						final View button = v.findViewById(R.id.editButton);
						final View deleteButton = v.findViewById(R.id.deleteButton);
						// Click listeners are removed before the buttons slide away, so they
						// cannot act for a row that is no longer selected.
						button.setOnClickListener(null);
						if (deleteButton != null) {
							deleteButton.setOnClickListener(null);
						}
						anim = AnimationUtils.loadAnimation(parentActivity, R.anim.slide_left);
						buttonLayout.setAnimation(anim);
						anim.setFillEnabled(true);
						anim.setFillAfter(true);
						anim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {}

							@Override
							public void onAnimationEnd(Animation animation) {
								buttonLayout.setVisibility(View.GONE);
								button.setVisibility(View.GONE);
								if (deleteButton != null) {
									deleteButton.setVisibility(View.GONE);
								}
							}

							@Override
							public void onAnimationRepeat(Animation animation) {}
						});
						
						// The content slides left by the button width, doubled when the delete
						// button is visible; e.g. a 60 px width with delete gives 120.
						width = resources.getDimensionPixelOffset(R.dimen.log_chart_edit_button_width);
						if (deleteButton != null && deleteButton.getVisibility() == View.VISIBLE) {
							width *= 2;
						}
						
						Animation slide = new TranslateAnimation(0, -width, 0, 0);
						slide.setDuration(anim.getDuration());
						slide.setFillEnabled(true);
						content.startAnimation(slide);
					}
				}
            }
            logChartView.setHighlightedItem(0, -1);
            logChartView.setHighlightedItem(1, -1);
            logChartView.setHighlightedItem(4, -1);
            logChartView.setHighlightedItem(2, -1);
            selectedType = -1;
            selectedIndex = -1;
        }
    }

    /**
     * Toggles a row: tapping the selected row clears it; otherwise other selections are cleared,
     * this row and its chart item are selected, the scroll view centres it, and its buttons are
     * wired for the type and slid in unless the log is locked. The row's tag is its index in that
     * type's list.
     */
    private void selectEventListRow(View v, final int type) {
        View buttonLayout;
        Button deleteButton;
        Button button;
        View content;
        final int index = (Integer)v.getTag();
		DebugLog.w(TAG, "selectEventListRow: " + v.getTag() + " index: " + index + " type: " + type);
        final View view = v;

        // if the row is already selected, clear it
        if (v.isSelected()) {
            clearRows();
            DebugLog.e(TAG, "return");
        } else {
            // clear other rows (log rows are event, violation or remark)
            clearRows();
            selectedType = type;
            selectedIndex = index;
            logChartView.setHighlightedItem(type, index);
            v.setSelected(true);
            // After 250 ms, centres the row: bottom 900, height 100 and scroll view height 600
            // give smoothScrollTo(0, 900 - 50 - 300) = 550.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, view.getBottom() - (view.getHeight() / 2) - (scrollView.getHeight() / 2));
                }
            }, 250);
            buttonLayout = v.findViewById(R.id.buttonLayout);
            content = v.findViewById(R.id.contentView);
            button = (Button)v.findViewById(R.id.editButton);
            deleteButton = (Button)v.findViewById(R.id.deleteButton);
            switch (type) {
                // Events offer edit only, which enters mode 2 with this event and its type as the
                // starting status.
                case 0:
                    deleteButton.setVisibility(View.GONE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            editEvent = sameDayEvents.get(index);
                            editStatus = editEvent.type;
                            setMode(2, false);
                        }
                    });
                    break;
                // Remarks offer edit (mode 5) and delete.
                case 1:
                    deleteButton.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setMode(5, false);
                        }
                    });
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteRemark();
                        }
                    });
                    break;
                case 3:
                	button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deleteShortHaulException();
                        }
                    });
                    break;
                // Cycle resets get a Reject button behind a confirmation; Yes marks the reset
                // rejected, stores it, clears the selection and returns to mode 1 with a full
                // reload including violations.
                case 4:
                    deleteButton.setVisibility(View.GONE);
                    button.setText(R.string.reject);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
							final KTDialogFragment fragment = KTDialogFragment.newInstance(R.string.reject_cycle_restart, R.string.are_you_sure_you_want_to_reject, R.string.yes, R.string.no);
							fragment.show(parentActivity.getSupportFragmentManager(), "reject_cycle_restart");
							fragment.setButtonClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
				                    CycleReset cycleReset = sameDayCycleResets.get(index);
				                    if (cycleReset != null) {
				                        cycleReset.status = "rejected";
				                        DataManager.getInstance(parentActivity).upsert(cycleReset);
				                        selectedIndex = -1;
				                        selectedType = -1;
				                        selectedOfflineID = null;
				                        setMode(1, true, true, true, true);
				                    }
									if (fragment.isAdded()) {
										fragment.dismiss();
                                    }
								}
							});
                        }
                    });
                    break;
            }
            // Slides the buttons in and moves the content in from the left by the same width
            // clearRows uses to slide it back.
            if (!parentActivity.isLogLocked() && buttonLayout != null) {
                buttonLayout.setVisibility(View.VISIBLE);
                button.setVisibility(View.VISIBLE);
                buttonLayout.requestLayout();
                Animation anim = AnimationUtils.loadAnimation(parentActivity, R.anim.slide_right);
                buttonLayout.setAnimation(anim);
                int width = resources.getDimensionPixelOffset(R.dimen.log_chart_edit_button_width);
                if (deleteButton != null && deleteButton.getVisibility() == View.VISIBLE) {
                    width *= 2;
                }
                Animation slide = new TranslateAnimation(-width, 0, 0, 0);
                slide.setDuration(anim.getDuration());
                content.startAnimation(slide);
            }
        }
    }

    /**
     * Chart callback for an event tap: -1 clears the table selection, any other index selects the
     * mapped row as if it were tapped. The time fields are refreshed in either case.
     */
    @Override
    public void eventSelected(int index) {
    	if (eventIndexToTableRowMapping != null) {
			DebugLog.d(TAG, "eventSelected: " + index);
			if (index == -1) {
				clearRows();
			} else {
				View v = tableLayout.getChildAt(eventIndexToTableRowMapping.get(index));
				selectEventListRow(v, 0);
			}
		}
        
		updateStartEndTimes();
    }
    
    /**
     * A touch on the chart shows the insert prompt when editing a day with one event; the return
     * value is not needed here.
     */
    @Override
    public void onTouch() {
		promptInsertDutyStatus();
	}
	
	/**
	 * Writes both dial times into the time fields on the UI thread, after picker changes and chart
	 * selections.
	 */
	private void updateStartEndTimes() {
		parentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startTimeText.setText(TimeUtil.displayTimeOfDay(logChartView.startDial.time_long(false), log.eld_enabled(), log.time_zone));
				endTimeText.setText(TimeUtil.displayTimeOfDay(logChartView.endDial.time_long(false), log.eld_enabled(), log.time_zone));
			}
		});
	}

    /**
     * Removes the missing-location error from the label and field; posted so callers on any thread
     * can use it.
     */
    private void clearLocationErrorState() {
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	locationLabel.setError(false);
                locationLabel.refreshDrawableState();
                locationView.setError(false);
                locationView.refreshDrawableState();
            }
        });
    }
    
	/**
	 * Proceeds only when permissionUtil, given this fragment, reports the permission held;
	 * otherwise nothing else happens here and the permission callbacks carry on. It shows the
	 * location dialog and asks the activity for a location, clearing any earlier cancel first.
	 */
	private void requestLocation() {
		if (permissionUtil.permissionCheck(this, parentActivity)) {
			clearLocationErrorState();
			locationCancelled = false;
			final LocationDialogFragment fragment = LocationDialogFragment.newInstance();
			fragment.show(parentActivity.getSupportFragmentManager(), "location_dialog_fragment");
			fragment.setCancelButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateViewForSoftKeyboard(false);
					locationCancelled = true;
				}
			});
			
			
			// request the current location
			parentActivity.requestLocation(new LocationService.LocationCallback() {
				@Override
				public void locationUpdated(final DriverLocation driverLocation) {
					parentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
                            // The dialog is dismissed allowing state loss because the result can
                            // arrive after the activity has saved its state.
                            if (fragment.isAdded()) {
                                fragment.dismissAllowingStateLoss();
                            }
                            
                            // The field is filled only if the activity is still running and the
                            // dialog was not cancelled, using the log's unit setting.
                            if (!parentActivity.isFinishing() &&
                                    !locationCancelled) {
                                locationView.setText(driverLocation.default_location(log.metric_units));
                            }
							
							updateViewForSoftKeyboard(false);
						}
					});
				}
			});
		}
	}

    /**
     * Clears focus, wires the positive button to the app settings and marks the dialog as shown,
     * so onResume can request a location if the permission is granted on return.
     */
    private void showPermissionDialog() {
        View v = parentActivity.getCurrentFocus();
        if (v != null) {
            v.clearFocus();
        }
        dialog.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionUtil.goToSettings(parentActivity);
                dismissPermissionDialog();
            }
        });
        wasShownPermissionDialog = true;
        dialog.show(parentActivity.getSupportFragmentManager(), "LogChartFragmentPermissionDialog");
    }
	
	private void dismissPermissionDialog() {
		if (dialog != null && dialog.isAdded()) {
			dialog.dismiss();
		}
	}

    /**
     * Starts at most one refresh thread; while one is alive the call and its id are ignored. The
     * loop checks once a second and stops when the log is no longer today, LogActivity is no
     * longer current, or threadID changes.
     */
    private synchronized void startUpdateThread(final String id) {
        if (updateThread == null || !updateThread.isAlive()) {
            threadID = id;
			DebugLog.i(TAG, "startUpdateThread thread_id: " + threadID);

            updateThread = new Thread(new Runnable() {

				// nextTime starts at 0, so the first pass runs at once.
				boolean firstRun = true;
				long nextTime = 0;

				@Override
                public void run() {
                    while (log.is_today() && TextUtils.equals(AppState.getCurrentActivity(parentActivity), "LogActivity") && TextUtils.equals(id, threadID)) {
						// run every 30 seconds
						if (System.currentTimeMillis() >= nextTime) {
							long sleepTime = 0;
							// Time to the next whole 30 s mark. The first wait is 2 s past that
							// mark, plus 30 s if the mark is under 10 s away: at 25 s past a mark,
							// next30 is 5000 and the wait 37000 ms; at 5 s, next30 is 25000 and
							// the wait 27000 ms.
							long next30 = 30000L - System.currentTimeMillis() % 30000L;
							if (!firstRun) {
								// wait 30 seconds
								sleepTime = 30000L;
							} else {
								// if the 30s interval comes up soon, wait another 30s
								sleepTime = 2000L + next30 + (next30 < 10000L ? 30000 : 0);
							}
							DebugLog.v(TAG, "next30: " + next30 + "  sleepTime: " + sleepTime);
							nextTime = System.currentTimeMillis() + sleepTime;

							// update every 30 seconds
							if (LogChartFragment.this.mode == 1) {
								boolean updateViolations = false;
								
								HOSAvailabilityTimes availability = LogsController.getInstance().getAvailabilityTimesForActiveCycle();
				                // Violations are recomputed only when no availability is known or
				                // its next check time, in seconds, has passed; e.g. a check time
				                // of 1000 and a current 1001 s triggers it.
				                if (availability == null || System.currentTimeMillis() / 1000 >= availability.next_hos_availability_check_at) {
				        			updateViolations = true;
				                }
								
								// The controller refresh, with its HOS analysis, stays on this
								// thread. The fragment's lists and selection are swapped on the UI
								// thread below, where they are read.
								LogsController.getInstance().updateData(parentActivity, "log_chart_fragment: start_update_thread: " + id,
										GlobalData.getInstance().getUser(parentActivity), false, false, updateViolations, false);

								parentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The counts are captured before updateData swaps in new
										// lists, and compared below to decide between a full
										// rebuild and a cheap refresh.
										final int violationSize = violations.size();
										final int cycleResetSize = cycleResets.size();
										updateData("start_update_thread: " + id, false, false, false);
										LogsController.getInstance().calculateEventDurations(
												log.get_event_seconds_interval(user),
												sameDayEvents,
												log.utc_start_time_long(),
												log.utc_end_time_long());
										// lastEvent must refer to the same object whose duration was just
										// recalculated. The code below writes that duration into
										// lastEventDurationView. This throws if the day has no events.
										lastEvent = sameDayEvents.get(sameDayEvents.size() - 1);
										// A change in the violation or cycle-reset count rebuilds
										// table and chart through setMode while still in view
										// mode; otherwise only the duration text of the current
										// status and a chart redraw are updated.
										if (violations.size() != violationSize || cycleResets.size() != cycleResetSize) {
											if (mode == 1){
												setMode(1, false, true, true, false);
											}
										} else {
											lastEventDurationView.setText(TimeUtil.getPrettyDuration(lastEvent.duration, true));
											updateLogChart(false);
										}
									}
								});
							}
							// From here on every pass waits a flat 30 s.
							firstRun = false;
						}

                        // One second per loop, so exit conditions are checked about once a second;
                        // an interrupt is swallowed and the loop goes on.
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception e) {}
                    }
                }
            });
            updateThread.start();
        }
    }

    /**
     * Implemented by the host activity; setMode calls it with the new mode and this fragment
     * before any data or view update for that mode.
     */
    public interface ModeChangeListener {
        void onModeChanged(final int mode, LogChartFragment chartFragment);
    }
    
}
