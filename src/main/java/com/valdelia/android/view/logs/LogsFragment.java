/*
 * Shows a driver's recent logs in a list with a duty-status and vehicle bar on top, and keeps that
 * list in step with the local database and the server. Lifecycle callbacks start work: onAttach
 * runs init, which loads logs or queues an initial server fetch. onResume wires the log-data
 * callback and the ELD listeners, and onActivityResult restarts the periodic update thread with
 * flags chosen by request code. Most data work runs on background threads through updateData,
 * which is guarded so only one run happens at a time. Results go back to the UI thread through
 * refreshUI and refreshQSS, which rebuild list rows, the recap side menu and the offline footer.
 * An action mode adds bulk sign, print and send for the checked rows.
 */
package com.valdelia.android.view.logs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType;
import com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.api.APIHelper;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.DrivingPeriod;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.HOSAvailabilityTimes;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.LogSuggestion;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.model.Violation;
import com.valdelia.android.permission.LocationPermissionUtil;
import com.valdelia.android.permission.StoragePermissionUtil;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.ELDMessageDataController;
import com.valdelia.android.singleton.ELDSDSController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogDataController;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.singleton.SignatureDownloader;
import com.valdelia.android.singleton.TutorialController;
import com.valdelia.android.util.AnimationUtil;
import com.valdelia.android.util.AppState;
import com.valdelia.android.util.BenchmarkUtil;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.DeviceUtil;
import com.valdelia.android.util.FileUtil;
import com.valdelia.android.util.HTTPConnection;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.util.RemoteLogUtil;
import com.valdelia.android.util.Util;
import com.valdelia.android.util.time.DateUtil;
import com.valdelia.android.util.time.TimeUtil;
import com.valdelia.android.view.BaseFragment;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.custom.KTDialogFragment;
import com.valdelia.android.view.custom.KTTextView;
import com.valdelia.android.view.custom.NotificationView;
import com.valdelia.android.view.eld.modal.ConnectingDialogFragment;
import com.valdelia.android.view.logs.LogsListViewAdapter.ListItemHolder;
import com.valdelia.android.view.logs.log.LogActivity;
import com.valdelia.android.view.logs.log.SignatureActivity;
import com.valdelia.android.view.logs.log.send.SendActivity;
import com.valdelia.android.view.logs.log.suggestion.LogSuggestionActivity;
import com.valdelia.android.view.logs.recap.RecapParentFragment;
import com.valdelia.android.view.logs.vehicle.VehicleSelectionActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fragment for the logs screen, and listener for the print-progress dialog so it can report
 * dismissal through onDismiss. Many fields are read and written both from the UI thread and from
 * worker threads started here.
 */
public class LogsFragment extends BaseFragment implements LogsPrintLoadingDialogFragment.LogsPrintLoadingListener {

	private static final String TAG = "LogsFragment";
	/**
	 * Tag for log-data messages, so they can be filtered apart from general fragment messages.
	 */
	private static final String TAG_LOG_DATA = TAG + "LogData";

	// ---------
	// DATA
	// ---------
	private List<Log> logs = new ArrayList<>();
	/**
	 * Backing list shared with the adapter; refreshUI clears and refills this same instance, so
	 * the adapter is never handed a new list.
	 */
	private List<ListItemHolder> listItems = new ArrayList<>();
	/**
	 * Created in onCreateView; it owns the checked-row state used by bulk sign, print and send.
	 */
	private LogsListViewAdapter adapter;
	/**
	 * Re-read from GlobalData in several lifecycle callbacks and UI refreshes, because user
	 * preferences can change while other screens are open.
	 */
	User user;

	/**
	 * Set on app start and cleared by the next refreshUI that finds logs.
	 */
	boolean expandFirstLog = false;

	// ---------
	// UI
	// ---------
	boolean newUser;
	/**
	 * Full-screen spinner or sign-up message shown while the first data load runs; checkTutorial
	 * and the update thread read its visibility to tell whether loading has finished.
	 */
	private View loadingScreenView;
	private View logsListView;
	private View dummyView;
	private View thanksForSigningUpView;

	private ListView list;
	View footerView;
	NotificationView notification;
	ActionMode actionMode;
	ActionModeCallback actionModeCallback;

	private SlidingMenu slidingMenu;
	QuickReturnListViewOnScrollListener scrollListener;
	RecapParentFragment recapFragment;

	// QSS
	View specialDrivingLayout;
	KTTextView specialDrivingText;
	View qssLayout;
	View qssParentLayout;
	View qssVehicleLayout;
	View qssArrowLayout;
	ImageView qssIcon;
	TextView qssDutyStatus;
	ImageView qssVehicleIcon;
	TextView qssVehicleText;

	AnimationUtil animationUtil;
	KTDialogFragment sdsConfirmFragment;

	/**
	 * Id of the update thread currently allowed to run; any older loop whose own id no longer
	 * matches this value exits at its next check.
	 */
	String threadID;
	/**
	 * Last update thread started; onPause clears it so the next start is not blocked by a thread
	 * that is still winding down.
	 */
	Thread updateThread;

	ConnectingDialogFragment connectingFragment;
	KTDialogFragment errorFragment;
	boolean showRecap;

	private ELDController.ELDDeviceConnectionListener eldDeviceConnectionListener;
	TextView footerNotificationText;
	View footerNotificationView;

	// ---------
	// STATE
	// ---------
	boolean attached;
	/**
	 * Set after the initial sync has filled the database, so the next update-thread tick skips
	 * generateLogs once, then clears it again.
	 */
	private boolean skipUpdateThreadGenerateLogs = false;
	/**
	 * Asks the next update-thread tick to also fetch log data from the server during its sync;
	 * every tick resets it to false.
	 */
	private boolean getLogData = false;
	/**
	 * True while the first-launch loading screen is shown; updateNavigationBar hides the title and
	 * locks the sliding menu while it is set.
	 */
	boolean loading;
	/**
	 * Time the loading screen appeared, used by showProgress to keep it visible for a minimum
	 * time.
	 */
	long loadingScreenStartTime = 0;
	/**
	 * Counts consecutive recap refreshes with no network while a sync is pending; the offline
	 * footer appears only once this reaches 3.
	 */
	int networkUnavailableCount = 0;
	StoragePermissionUtil storagePermissionUtil = new StoragePermissionUtil();
	/**
	 * Guard so only one updateData call runs at a time; calls made while it is set are dropped,
	 * not queued.
	 */
	private AtomicBoolean updatingData = new AtomicBoolean(false);
	/**
	 * Set by onAttach and cleared by onPause, so onResume can tell that init has already started
	 * loading.
	 */
	boolean onAttachCalled = false;
	/**
	 * Set by onActivityResult and cleared by onPause, so onResume does not start a second update
	 * run after the result handler has started one.
	 */
	boolean onActivityResultCalled = false;
	/**
	 * True only when the last result came from a successful vehicle selection; onResume then shows
	 * the connecting modal while the ELD connects.
	 */
	boolean fromVehicleSelect = false;
	/**
	 * Number of failed initial-sync attempts; init forces a logout once it reaches 3.
	 */
	int attemptCount = 0;
	/**
	 * True between onResume or onActivityResult and onPause; the update thread, refreshRecapAndQSS
	 * and the error modal act only while it is set.
	 */
	boolean hasFocus = false;

	/**
	 * Called to have the fragment instantiate its user interface view.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Paired with BenchmarkUtil.stop at the end of this method to time view creation.
		BenchmarkUtil.start("logs_fragment_on_create_view");

		DebugLog.i(TAG, "onCreateView parentActivity: " + parentActivity + " getActivity: " + getActivity());

		// Inflate view from layout
		View v = inflater.inflate(R.layout.fragment_logs, container, false);

		// The "recap" argument asks for the recap side menu to open once loading ends; it also
		// stops this method from reporting the fragment as visible.
		showRecap = false;
		Bundle args = getArguments();
		if(args != null) {
			showRecap = args.getBoolean("recap", false);
		}

		// UI
		logsListView = v.findViewById(R.id.logsListView);
		loadingScreenView = v.findViewById(R.id.loadingScreen);
		dummyView = v.findViewById(R.id.dummySpace);
		thanksForSigningUpView = v.findViewById(R.id.thanksText);
		footerNotificationView = v.findViewById(R.id.footerNotification);
		footerNotificationText = (TextView) v.findViewById(R.id.footerNotificationTextView);

		actionModeCallback = new ActionModeCallback();

		// The same preferences file holds the new-user flag, the app-start flag and the last
		// device id read below.
		SharedPreferences sp = parentActivity.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
		newUser = sp.getBoolean("register_new_user", false);

		// Hardware acceleration is turned on for the whole window, not just this view.
		parentActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		loadingScreenView.findViewById(R.id.loadingSignUpLayout).setVisibility(newUser ? View.VISIBLE : View.GONE);
		loadingScreenView.findViewById(R.id.loadingLogInLayout).setVisibility(newUser ? View.GONE : View.VISIBLE);

		// Only normal-size phones in landscape hide the spacer and the thank-you text, to free
		// vertical room on short screens.
		boolean landscape = DeviceUtil.isNormalScreenPhone(parentActivity) && DeviceUtil.getDeviceOrientation(parentActivity) == Configuration.ORIENTATION_LANDSCAPE;
		dummyView.setVisibility(landscape ? View.GONE : View.VISIBLE);
		thanksForSigningUpView.setVisibility(landscape ? View.GONE : View.VISIBLE);

		// The rotating logo is only started for returning users; new users see the sign-up layout
		// instead.
		if(!newUser) {
			// Get the loading logo
			ImageView loadingIcon = (ImageView) loadingScreenView.findViewById(R.id.loadingIcon);

			// Load the rotating animation
			Animation animation = AnimationUtils.loadAnimation(parentActivity, R.anim.rotate_indefinitely);

			//Start the animation
			loadingIcon.startAnimation(animation);
		}

		// Get user from global data
		user = GlobalData.getInstance().getUser(parentActivity.getApplicationContext());

		// The adapter gets the action-mode callback so that checking a row can start bulk actions,
		// and it gets a row-level send hook that routes to sendLogs with that single log.
		adapter = new LogsListViewAdapter(parentActivity, this, listItems, actionMode, actionModeCallback, new ListActionCallback() {
			@Override
			public void sendLog(Log log) {
				sendLogs(log);
			}
		});

		// The footer is added before setAdapter; the footer's link opens an external web page for
		// logs.
		list = (ListView) v.findViewById(R.id.logListView);
		footerView = inflater.inflate(R.layout.log_list_footer, null);
		footerView.findViewById(R.id.link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.valdelia_logs_url)));
				startActivity(i);
			}
		});
		list.addFooterView(footerView);
		list.setAdapter(adapter);
		// Rows hold exactly one of a log, a log suggestion or a list of driving periods; separator
		// rows hold none of these and ignore taps.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Log log;
				LogSuggestion logSuggestion;
				ArrayList<DrivingPeriod> drivingPeriods;

				LogsListViewAdapter.ListItemHolder item = adapter.getItem(position);
				if(item != null) {
					log = item.log;
					logSuggestion = item.logSuggestion;
					drivingPeriods = item.drivingPeriods;

					// click item
					if(log != null) {
						// While any row is checked, a tap toggles that row's selection instead of
						// opening the log, so multi-select keeps working.
						if(adapter.getCheckedLogOfflineIDs().length > 0) {
							adapter.selectRow(true, position, false);
						} else {
							// The log is passed by its index in the logs list, not by id; the
							// result comes back as request code 2005.
							Intent finalIntent = new Intent(parentActivity, LogActivity.class);
							finalIntent.putExtra("extra_log_index", item.logIndex);
							startActivityForResult(finalIntent, 2005);
						}
					} else if(logSuggestion != null) {
						// Each activity uses its own request code (2012 for a suggestion, 2014 for
						// unidentified driving) so onActivityResult can choose which data to
						// refresh.
						Intent finalIntent = new Intent(parentActivity, LogSuggestionActivity.class);
						finalIntent.putExtra("extra_log_suggestion", logSuggestion);
						startActivityForResult(finalIntent, 2012);
					} else if(drivingPeriods != null) {
						Intent finalIntent = new Intent(parentActivity, UnidentifiedDrivingSummaryActivity.class);
						finalIntent.putExtra("extra_driving_periods", drivingPeriods);
						startActivityForResult(finalIntent, 2014);
					}
				}
			}
		});

		// The notification view is attached to the logs list container and shows status banners
		// for sync and print.
		notification = new NotificationView(parentActivity, inflater, logsListView);

		qssArrowLayout = v.findViewById(R.id.qssArrowImageView);
		qssIcon = (ImageView) v.findViewById(R.id.qssDutyStatusIcon);
		qssDutyStatus = (TextView) v.findViewById(R.id.qssDutyStatusText);
		qssParentLayout = v.findViewById(R.id.qssParentLayout);
		qssLayout = v.findViewById(R.id.qssLayout);
		// Tapping the duty-status bar opens the duty status update; request code 2006 refreshes
		// events when it returns with OK.
		qssLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent dutyStatusIntent = new Intent(parentActivity, UpdateDutyStatusActivity.class);
				startActivityForResult(dutyStatusIntent, 2006);
			}
		});
		qssVehicleIcon = (ImageView) v.findViewById(R.id.qssVehicleIcon);
		qssVehicleText = (TextView) v.findViewById(R.id.qssVehicleText);
		qssVehicleLayout = v.findViewById(R.id.qssVehicleLayout);
		// Tapping the vehicle area opens vehicle selection; request code 2007 leads onResume to
		// show the connecting modal.
		qssVehicleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent vehiclesIntent = new Intent(parentActivity, VehicleSelectionActivity.class);
				startActivityForResult(vehiclesIntent, 2007);
			}
		});
		// Drives the connected or disconnected animation on the vehicle icon; refreshQVSIcon calls
		// updateELDIcon on it.
		animationUtil = new AnimationUtil(parentActivity, qssVehicleIcon, true);

		specialDrivingLayout = v.findViewById(R.id.specialDrivingLayout);
		specialDrivingText = (KTTextView) v.findViewById(R.id.specialDrivingText);

		// The editor collects several changes and saves them together with the commit near the end
		// of this method.
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("register_new_user", false);

		// The app-start flag is true only for the first creation after launch; it shows the
		// loading screen and is cleared in the same commit, so later recreations skip it.
		loading = sp.getBoolean("app_start", false);
		DebugLog.i(TAG, "appStart: " + loading + "  showRecap: " + showRecap);
		if(loading) {
			showProgress(true);
			editor.putBoolean("app_start", false);

			// Without an ELD the app relies on phone location, so location permission is checked
			// at startup.
			if(!user.eld_enabled()) {
				LocationPermissionUtil locationPermissionUtil = new LocationPermissionUtil();
				locationPermissionUtil.permissionCheck(this, parentActivity);
			}

			expandFirstLog = true;

			String lastAndroidID = sp.getString("last_android_id", null);
			String currentAndroidID = Settings.Secure.getString(parentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
			// A remote log is sent only when a previous ANDROID_ID was stored and differs from the
			// current one; a first install stores the id without reporting.
			if(!TextUtils.isEmpty(lastAndroidID) && !TextUtils.equals(lastAndroidID, currentAndroidID)) {
				// sending a remote log because ANDROID_ID has changed
				String msg = "ANDROID_ID has changed -- previous: " + lastAndroidID + "  current: " + currentAndroidID;
				DebugLog.saveLog(parentActivity, TAG, msg);
				RemoteLogUtil.sendRemoteLog(parentActivity, msg);
			}

			editor.putString("last_android_id", currentAndroidID);
		} else {
			// When not starting the app, the list shows at once and no loading screen is used.
			loadingScreenView.setVisibility(View.GONE);
			logsListView.setVisibility(View.VISIBLE);
		}
		// commit writes synchronously, so the cleared app-start and new-user flags are saved
		// before any other screen reads them.
		editor.commit();

		// Run after loading is decided, because the navigation bar hides the title and locks the
		// side menu while loading.
		updateNavigationBar();

		BenchmarkUtil.stop("logs_fragment_on_create_view");
		// With a recap request the callback is held back here; updateNavigationBar opens the recap
		// later instead.
		if(!showRecap) {
			callback.onFragmentVisible();
		}
		return v;
	}

	/**
	 * The list padding and quick-return header depend on the bar views being laid out, so sizing
	 * waits until the view exists.
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// set size of QSS bar
		initQSSAndLogList();
	}

	/**
	 * Rotation rebuilds the recap menu and the bar, and repeats the landscape spacer rule from
	 * onCreateView.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DebugLog.v(TAG, "onConfigurationChanged: " + newConfig.toString());
		refreshRecapAndQSS();

		boolean landscape = DeviceUtil.isNormalScreenPhone(parentActivity) && DeviceUtil.getDeviceOrientation(parentActivity) == Configuration.ORIENTATION_LANDSCAPE;
		dummyView.setVisibility(landscape ? View.GONE : View.VISIBLE);
		thanksForSigningUpView.setVisibility(landscape ? View.GONE : View.VISIBLE);
	}

	/**
	 * Clears the per-resume flags so the next onResume starts its own update run unless onAttach
	 * or onActivityResult runs first.
	 */
	@Override
	public void onPause() {
		super.onPause();
		DebugLog.v(TAG, "onPause onAttachCalled: " + onAttachCalled + ", onActivityResultCalled: " + onActivityResultCalled);
		onActivityResultCalled = false;
		onAttachCalled = false;
		hasFocus = false;
		// Dropping the reference lets startUpdateThread create a fresh thread on return; the old
		// loop stops because hasFocus is false or threadID changes.
		updateThread = null;

		// Local changes are pushed to the server each time the screen is left.
		LogDataController.getInstance().syncLocalDataWithServer(parentActivity, false, "on_pause");

		DebugLog.v(TAG, "----------------------------------------");
		DebugLog.v(TAG, "----------------------------------------");
		DebugLog.v(TAG, "*");
		DebugLog.v(TAG, "*");
		// With a selected vehicle the log-data thread keeps running in the background so bulk
		// posts can continue.
		if(!allowBulkPostInBackground()) {
			LogDataController.getInstance().stopLogDataThread();
		}
		// The listener is removed while paused and added again at the end of onResume.
		if(eldDeviceConnectionListener != null) {
			ELDController.getInstance().removeConnectionListener(eldDeviceConnectionListener);
		}

		// The confirm dialog is dismissed with state loss allowed because the fragment state may
		// already be saved at this point.
		if(sdsConfirmFragment != null && sdsConfirmFragment.isAdded()) {
			sdsConfirmFragment.dismissAllowingStateLoss();
		}
	}

	/**
	 * Reloads the user, resizes the bar and list, and starts background work, then registers one
	 * callback that handles all log-data responses by request id.
	 */
	@Override
	public void onResume() {
		super.onResume();

		DebugLog.v(TAG, "**");
		DebugLog.v(TAG, "**");
		DebugLog.v(TAG, "----------------------------------------");
		DebugLog.v(TAG, "----------------------------------------");
		DebugLog.v(TAG, "onResume onAttachCalled: " + onAttachCalled + ", onActivityResultCalled: " + onActivityResultCalled);
		// Set before any refresh below so that refreshRecapAndQSS and the update thread see this
		// fragment as focused.
		hasFocus = true;

		// user preference could have changed, get user again
		user = GlobalData.getInstance().getUser(parentActivity.getApplicationContext());
		// The special-driving banner may have changed elsewhere, so the bar height and list
		// padding are recomputed.
		initQSSAndLogList();
		// A plain resume, not following onAttach or a result, asks the thread to fetch log data
		// too and forces updates of logs, events and violations.
		if(!onAttachCalled && !onActivityResultCalled) {
			getLogData = true;
			startUpdateThread("on_resume_" + UUID.randomUUID().toString(), true, true, true);
		}

		// Clears the skip flag on each resume.
		SharedPreferences sp = parentActivity.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("skip_mixpanel", false);
		editor.apply();

		if(LogsController.getInstance().eldEnabled(parentActivity)) {
			// The connecting modal is shown only when returning from a successful vehicle
			// selection; other resumes connect quietly.
			connectToELD(onActivityResultCalled && fromVehicleSelect);
			ELDController.getInstance().setScreenShowing(0, false);
			ELDController.getInstance().setScreenShowing(1, false);
		}
		// Both worker threads start on every resume; onPause may stop the log-data thread again.
		ELDMessageDataController.getInstance().startELDMessageDataThread(parentActivity);
		LogDataController.getInstance().startLogDataThread(parentActivity);
		// The callback replaces any earlier one and switches on the request id given when the
		// request was queued.
		LogDataController.getInstance().setLogDataCallbackListener(new LogDataController.LogDataCallback() {
			@Override
			public void logDataCallback(String id, boolean added, final HTTPResponseObject resObj) {
				// Handled ids: "initial_get_log_data" from init, "post_log_data" from bulk sync,
				// and "get_log_data" from a normal fetch.
				switch(id) {
					case "initial_get_log_data":

						// try to init app again
						switch(resObj.statusCode) {
							// Status 0 means no response reached the app; init is retried with the
							// count raised, so three failures in a row force a logout.
							case 0:
								DebugLog.e(TAG, "initial-sync get log_data network error.. trying again");
								init(++attemptCount);
								break;
							case 200:
							case 201:
								// A success with an empty body counts as a failed attempt and is
								// also reported remotely.
								if(TextUtils.isEmpty(resObj.response)) {
									DebugLog.e(TAG_LOG_DATA, "initial-sync get log_data 200 but response is empty", true);
									init(++attemptCount);
									RemoteLogUtil.sendRemoteLog(parentActivity, "initial_sync_200_empty");
								} else {
									// The database fill runs generateLogs itself, so the next
									// update tick is told to skip its own generateLogs pass.
									skipUpdateThreadGenerateLogs = true;
									populateDatabaseAsync();
								}
								break;
							// Any other status leaves the banner up without fading, since the app
							// has no data to show.
							default:
								notification.enableFadeAnimation(false);
								notification.show("Initial sync with server failed.", true);
								break;
						}
						break;
					case "post_log_data":
						switch(resObj.statusCode) {
							// After a successful post, local data is reloaded in the background;
							// the success text replaces a banner only if one is already showing.
							case 200:
							case 201:
								updateDataAsync("bulk_post_sync", true, true, false);
								if(notification != null && notification.isShowing()) {
									notification.enableFadeAnimation(true);
									notification.show(R.string.logs_saved_successfully, false);
								}
								break;
							// On failure the banner stays until dismissed, and its text comes from
							// the response object.
							default:
								notification.enableFadeAnimation(false);
								notification.show(resObj);
								break;
						}
						break;
					case "get_log_data":

						// if get log_data 200 OK
						switch(resObj.statusCode) {
							// Only status 200 is handled here; other statuses for this id are
							// ignored.
							case 200:
								// The logs are reloaded only when the fetch added data.
								if(added) {
									updateData("get_log_data", true, true, true);
								}
								DebugLog.i(TAG_LOG_DATA, "logs.size: " + logs.size(), true);
								// Fewer than 21 logs after a fetch is treated as broken data, so
								// the user is logged out and no further processing takes place.
								if(logs.size() < 21) {
									// force user to log out when get_log_data is messed up
									APIClient.getInstance(parentActivity).forceUserLogOut(parentActivity);
									break;
								}
								// If generating new logs changed anything, only logs are reloaded;
								// a background run with no update flags then refreshes the UI.
								if(LogsController.getInstance().generateLogs(parentActivity, true)) {
									updateData("get_log_data_generate_logs", true, false, false);
								}
								updateDataAsync("get_log_data_migrate_v2", false, false, false);
								break;
						}
						break;
				}
			}
		});

		// Adds back the listener removed in onPause; it exists only after connectToELD has wired
		// it at least once.
		if(eldDeviceConnectionListener != null) {
			ELDController.getInstance().addConnectionListener(eldDeviceConnectionListener);
		}
	}

	/**
	 * Starts the first data load as soon as the fragment is attached, before its view exists.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Tells the following onResume that init already started loading, so it does not start a
		// second update run.
		onAttachCalled = true;
		attached = true;

		DebugLog.d(TAG, "********************************************************************************");
		DebugLog.d(TAG, "********************************************************************************");
		DebugLog.d(TAG, "onAttach activity: " + activity + " getActivity: " + getActivity() + " parentActivity: " + parentActivity);

		// Get user from global data
		user = GlobalData.getInstance().getUser(parentActivity.getApplicationContext());

		// Attempt count starts at zero; each failed initial sync calls init again with a higher
		// count.
		init(0);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The update thread loop checks this flag and exits once the fragment is detached.
		attached = false;
		DebugLog.d(TAG, "********************************************************************************");
		DebugLog.d(TAG, "onDetach");
		LogDataController.getInstance().stopLogDataThread();

		// Restore Navigation Bar and Side Panel
		MainActivity activity = (MainActivity) parentActivity;
		// Restores the title of the screen the activity shows next, and returns the sliding menu
		// to left-only mode because updateNavigationBar switched it to both sides.
		activity.updateNavigationBar(activity.currentFragmentTitle);
		slidingMenu.setMode(SlidingMenu.LEFT);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DebugLog.v(TAG, "onActivityCreated parentActivity: " + parentActivity + " getActivity: " + getActivity());
	}

	/**
	 * Chooses which data to force-update from the request code and result, then starts an update
	 * run; the UI refresh happens when that run ticks.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Set first so that the onResume that follows knows the update run has already started
		// here.
		onActivityResultCalled = true;
		super.onActivityResult(requestCode, resultCode, data);

		DebugLog.v(TAG, "########################################");
		DebugLog.v(TAG, "onActivityResult: " + requestCode + " result: " + resultCode);
		DebugLog.v(TAG, "########################################");

		hasFocus = true;
		// A returning activity does not need a server fetch, so the next tick only syncs.
		getLogData = false;

		// These start false; each case below turns on only what the finished activity may have
		// changed.
		boolean forceUpdateLogs = false;
		boolean forceUpdateEvents = false;
		boolean forceUpdateViolations = false;
		user = GlobalData.getInstance().getUser(parentActivity);

		// Cleared for every result and set only by a successful vehicle selection, so an older
		// selection does not show the connecting modal again.
		fromVehicleSelect = false;
		switch(requestCode) {
			// 2001 is SignatureActivity; after a signature, checked rows are cleared and logs
			// reloaded.
			case 2001:
				//  sign logs
				if(resultCode == Activity.RESULT_OK) {
					adapter.unCheckAll();
					forceUpdateLogs = true;
				}
				break;
			// Send (2002) and print (2013) change no data, so they only clear the selection and
			// end bulk mode.
			case 2002:
			case 2013:
				//  print or send logs
				adapter.unCheckAll();
				break;
			// Returning from a single log (2005) forces no updates; the thread still refreshes
			// violations when due.
			case 2005:
				forceUpdateLogs = false;
				forceUpdateEvents = false;
				break;
			// A new duty status adds events, so only events are forced.
			case 2006:
				//  update duty status
				if(resultCode == Activity.RESULT_OK) {
					forceUpdateEvents = true;
					forceUpdateViolations = false;
				}
				break;
			// Vehicle selection forces no reload; it only sets the flag used by onResume to show
			// the connecting modal.
			case 2007:
				//  select vehicle
				if(resultCode == Activity.RESULT_OK) {
					fromVehicleSelect = true;
					forceUpdateLogs = false;
				}
				break;
			// Accepting a suggestion can change logs, events and violations, so all three are
			// reloaded.
			case 2012:
				//  accept suggestion
				if(resultCode == Activity.RESULT_OK) {
					forceUpdateLogs = true;
					forceUpdateEvents = true;
					forceUpdateViolations = true;
				}
				break;
			default:
				break;
		}
		// A unique id per call lets this start replace a thread left over from an earlier session.
		startUpdateThread("on_activity_result_" + UUID.randomUUID().toString(), forceUpdateLogs, forceUpdateEvents, forceUpdateViolations);
	}

	/**
	 * Called by the print-progress dialog when it closes; only logged here.
	 */
	@Override
	public void onDismiss() {
		DebugLog.i(TAG, "onDismiss");
	}

	// =====================================
	// INIT & LOAD
	// =====================================

	private boolean allowBulkPostInBackground() {
		// Background bulk posting is allowed only while a vehicle is selected; this keeps the
		// update loop and the log-data thread alive when the screen loses focus.
		return GlobalData.getInstance().getQvsSelectedVehicleID(parentActivity) != null;
	}

	/**
	 * Synchronized so two callers cannot both see no live thread and start two loops. If a live
	 * thread exists the call does nothing, and its flags are dropped; the running thread keeps the
	 * flags it started with.
	 */
	private synchronized void startUpdateThread(final String id, final boolean updateLogs, final boolean updateEvents, final boolean updateViolations) {
		if(updateThread == null || !updateThread.isAlive()) {
			// A new id makes any older loop still running exit at its next id check.
			threadID = id;
			DebugLog.i(TAG, "startUpdateThread thread_id: " + threadID);
			// The loop wakes every second. It refreshes the duty bar for ELD users each second,
			// and every 30 seconds it reloads data and syncs with the server on the UI thread.
			updateThread = new Thread(new Runnable() {

				// These flags belong to this thread only; the tick may raise them, then clears
				// them after each update.
				boolean firstRun = true;
				boolean forceUpdateLogs = updateLogs;
				boolean forceUpdateEvents = updateEvents;
				boolean forceUpdateViolations = updateViolations;
				// Wall-clock time of the next tick; zero makes the first pass tick at once.
				long nextTime = 0;

				@Override
				public void run() {
					DebugLog.i(TAG, "-");
					DebugLog.i(TAG, "updateThread: " + id + "  threadID: " + threadID + "  attached: " + attached + "  hasFocus: " + hasFocus + "  allowBulkPostInBackground: " + allowBulkPostInBackground() + "  currentActivity: " + AppState.getCurrentActivity(parentActivity));
					// The loop runs while the fragment is attached and still owns threadID. It
					// also needs focus, or a selected vehicle while the main activity is in front,
					// so background posting can go on.
					while(parentActivity != null && attached && (hasFocus || (allowBulkPostInBackground() && TextUtils.equals(AppState.getCurrentActivity(parentActivity), "MainActivity"))) && TextUtils.equals(id, threadID)) {

						// Polling the bar every second shows ELD connection changes without
						// waiting for the 30-second tick.
						if(LogsController.getInstance().eldEnabled(parentActivity)) {
							refreshQSS();
						}

						// check if time ended it this cycle
						if(System.currentTimeMillis() >= nextTime) {

							// start next sleep cycle on an even 30 seconds + 2 seconds for settling
							long next30 = 30000 - System.currentTimeMillis() % 30000;
							// Example: at 5,000 ms past a 30-second boundary, next30 is 25,000 and
							// the first wait is 27,000 ms, so the next tick lands 2 s after a
							// boundary.
							long sleepTime = next30 + 2000;
							// Example: at 25,000 ms past a boundary, next30 is only 5,000, so the
							// wait grows to 37,000 ms. A second tick never comes sooner than about
							// 12 s after the first.
							if(next30 < 10000) sleepTime += 30000;
							// after the first run, tick every 30 seconds
							if(!firstRun) sleepTime = 30000;
							// The schedule moves forward even when no logs are loaded, so an empty
							// list is simply checked again next cycle.
							nextTime = System.currentTimeMillis() + sleepTime;

							// A tick posts work only once logs exist; until then init or the
							// initial sync fills them.
							if(logs != null && logs.size() != 0 && parentActivity != null) {
								DebugLog.i(TAG, "====");
								DebugLog.i(TAG, "====");
								DebugLog.i(TAG, "================================================================================");
								DebugLog.i(TAG, "updateThread tick: " + id
										+ "  firstRun: " + firstRun
										+ "  getLogData: " + getLogData
										+ "  sleepTime: " + sleepTime
										+ "  attached: " + attached
										+ "  added: " + isAdded()
										+ "  hasFocus: " + hasFocus
										+ "  allowBulkPostInBackground: " + allowBulkPostInBackground()
										+ "  currentActivity: " + AppState.getCurrentActivity(parentActivity)
										+ "  skip_generate_logs: " + skipUpdateThreadGenerateLogs
								);

								// The update is posted to the UI thread because it touches views.
								// It reads and resets the thread's flags there, so they only
								// change on the UI thread.
								parentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Without a user (for example after logout) the tick skips
										// its work and the flags remain set for the next tick.
										if(GlobalData.getInstance().getUser(parentActivity) != null) {
											// generateLogs returns true when it changed the logs,
											// which forces a log reload in this update.
											if(!skipUpdateThreadGenerateLogs && LogsController.getInstance().generateLogs(parentActivity, true)) {
												forceUpdateLogs = true;
											}

											// The first tick after loading hides the loading
											// screen from a short-lived thread. showProgress posts
											// the view change back to the view, so it still runs
											// on the UI thread.
											if(loadingScreenView.getVisibility() == View.VISIBLE) {
												new Thread(new Runnable() {
													@Override
													public void run() {
														showProgress(false);
														ELDController.getInstance().showLockScreen(parentActivity);
														showLowDiskSpaceAlert();
													}
												}).start();
											} else {
												// When the list is already visible, the lock screen
												// is checked directly on each tick.
												ELDController.getInstance().showLockScreen(parentActivity);
											}


											// next_hos_availability_check_at is in seconds, so the
											// current time is divided by 1000 before comparing. A
											// missing record also forces a violation update.
											HOSAvailabilityTimes hosAvailabilityTimes = LogsController.getInstance().getAvailabilityTimesForActiveCycle();
											if(hosAvailabilityTimes == null || ((System.currentTimeMillis() / 1000) >= hosAvailabilityTimes.next_hos_availability_check_at)) {
												forceUpdateViolations = true;
											}

											// Syncing with the server is on for every tick;
											// getLogData decides whether server log data is
											// fetched too.
											updateDataAsync(id + " update_thread", forceUpdateLogs, forceUpdateEvents, forceUpdateViolations, true, getLogData);
											// All one-shot flags are cleared after the update is
											// queued, so later ticks only reload what a new
											// request asks for.
											skipUpdateThreadGenerateLogs = false;
											getLogData = false;
											firstRun = false;
											forceUpdateLogs = false;
											forceUpdateEvents = false;
											forceUpdateViolations = false;
										}
									}
								});
							}
						}

						// Any interruption is swallowed and the loop goes on to its next check.
						try {
							// check for connection change every second
							Thread.currentThread();
							Thread.sleep(1000);
						} catch(Exception e) {
							// intentional
						}
					}
				}
			});

			// Started outside the UI thread; all view work inside it is posted back with
			// runOnUiThread.
			updateThread.start();
		}
	}

	/**
	 * Loads logs from the local database, and if none exist queues the initial server fetch. The
	 * callback in onResume calls it again with a higher attempt count on failure.
	 */
	private void init(int attempt) {
		attemptCount = attempt;
		// Example: onAttach calls init(0) and failures call init(1) and init(2); a third failure
		// calls init(3) and the user is logged out.
		if(attemptCount >= 3) {
			// force user to log out when get_log_data is messed up
			APIClient.getInstance(parentActivity).forceUserLogOut(parentActivity);
		} else {
			// Set before the background load so an early update tick also fetches log data; the
			// empty-database branch turns it off again.
			getLogData = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					DebugLog.i(TAG, "logs.size: " + logs.size());
					// Local data is read only when the in-memory list is empty, which avoids a
					// reload after the fragment is attached again.
					if(logs.size() == 0) {
						updateData("init app_start", true, true, false);
					}
					refreshUI("init");
					// Still empty after reading the database means a first install or cleared
					// data, so the full log data must come from the server.
					if(logs.size() == 0) {
						// starting first request to LogData.get
						getLogData = false;

						DebugLog.i(TAG, "================================================================================", true);
						DebugLog.i(TAG, "Logs and Events are empty -- get initial LogData from server", true);
						DebugLog.i(TAG, "================================================================================", true);

						// The response arrives at the onResume callback under the id
						// "initial_get_log_data".
						LogDataController.getInstance().addLogDataQueue("initial_get_log_data", "init");
					} else {
						// With logs already present, their signature images are downloaded.
						SignatureDownloader.getInstance(parentActivity).downloadSignatures(logs);
					}
				}
			}).start();
		}
	}

	// =====================================
	// ELD
	// =====================================

	@SuppressLint("ResourceAsColor")
	private void connectToELD(final boolean showConnectingModal) {
		// Connects only when ELD is enabled, Bluetooth is supported and on, a vehicle is selected
		// and the socket is not already connected to it.
		final Integer selectedVehicleID = GlobalData.getInstance().getQvsSelectedVehicleID(parentActivity);
		DebugLog.i(TAG, "connectToELD showConnectingModal: " + showConnectingModal + " selected vehicle_id: " + selectedVehicleID);
		if(LogsController.getInstance().eldEnabled(parentActivity) && DeviceUtil.isBluetoothSupported() && DeviceUtil.isBluetoothEnabled()) {
			if(selectedVehicleID != null && !ELDController.getInstance().isSocketConnectedToSelectedVehicle(parentActivity)) {
				// The modal cannot be cancelled by back or outside taps; only its cancel button
				// closes it, and that also refreshes the bar and list.
				if(showConnectingModal) {
					refreshQSS();
					connectingFragment = ConnectingDialogFragment.newInstance();
					connectingFragment.setCancelable(false);
					connectingFragment.show(((MainActivity) parentActivity).getSupportFragmentManager(), "eld_connecting_dialog_fragment");
					connectingFragment.setCancelButtonClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(connectingFragment != null && connectingFragment.isAdded()) {
								connectingFragment.dismissAllowingStateLoss();
							}
							refreshQSS();
							refreshUI("cancel-eld-connect");
						}
					});
				}
				// Polls on the main looper every 500 ms while the connecting modal is shown. It
				// closes the modal once connected or once no vehicle is selected, and polling
				// stops when the modal is gone.
				final Handler handler = new Handler(Looper.getMainLooper());
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						if(connectingFragment != null && connectingFragment.isAdded()) {
							Integer selectedVehicleID = GlobalData.getInstance().getQvsSelectedVehicleID(parentActivity);
							if(selectedVehicleID == null || ELDController.getInstance().isSocketConnectedToSelectedVehicle(parentActivity)) {
								DebugLog.d(TAG, "dismiss");
								connectingFragment.dismissAllowingStateLoss();
								refreshQVSIcon();
								parentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										refreshQSS();
									}
								});
							} else {
								// The same runnable is posted again with a delay, which keeps the
								// polling going.
								handler.postDelayed(this, 500);
							}
						}
					}
				};
				// The first check runs at once; without a connecting modal it stops after that one
				// check.
				handler.post(runnable);

				// The listener is also wired here so connect and error events reach this screen,
				// even with no polling running.
				wireConnectionListener();
			}
		}
	}

	private void wireConnectionListener() {
		// On connect, the listener closes the connecting modal and refreshes the vehicle icon and
		// bar. On error, it may show an error modal.
		eldDeviceConnectionListener = new ELDController.ELDDeviceConnectionListener() {
			@Override
			public void connect(String networkID) {
				// An empty network id is ignored rather than treated as a connection.
				if(!TextUtils.isEmpty(networkID)) {
					DebugLog.e(TAG, "eld-connect: " + networkID);
					if(connectingFragment != null && connectingFragment.isAdded()) {
						DebugLog.d(TAG, "dismiss");
						connectingFragment.dismissAllowingStateLoss();
					}
					refreshQVSIcon();
					parentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshQSS();
						}
					});
				}
			}

			@Override
			public void error(int errorType) {
				DebugLog.e(TAG, "eld-error: " + errorType);
				switch(errorType) {
					// Error types 5 through 8 close the connecting modal without opening the error
					// dialog; other types may show it.
					case 5:
					case 6:
					case 7:
					case 8:
						showErrorModal(connectingFragment, false);
						break;
					default:
						showErrorModal(connectingFragment, true);
						break;
				}
				// The bar is refreshed on every error so the vehicle status stays current.
				refreshQSS();
			}
		};

		// The same listener object is later removed in onPause and added again in onResume.
		ELDController.getInstance().addConnectionListener(eldDeviceConnectionListener);
	}

	// =====================================
	// UI
	// =====================================

	private void populateDatabaseAsync() {
		// init LogsController to populate our Database
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Fills the database from the initial server response. It records the prune date,
				// and then either seeds a first event or starts a follow-up update.
				BenchmarkUtil.start("populateDatabaseAsync");
				DebugLog.i(TAG, "================================================================================");
				DebugLog.i(TAG, "populating Database...");
				DebugLog.i(TAG, "================================================================================");

				// Logs and events are loaded here; violations are left to the later background
				// run.
				updateData("populate_database_async", true, true, false);
				// Logs are generated after loading; if that changes anything, only the logs are
				// reloaded.
				if(LogsController.getInstance().generateLogs(parentActivity, true)) {
					updateData("populate_database_async_generate_logs", true, false, false);
				}

				// reset the prune time
				SharedPreferences sp = parentActivity.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
				// Stores today's date as the last prune date, since the database was just filled
				// from scratch.
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("last_get_log_data_prune_date", DateUtil.getDate());
				editor.commit();

				// Still no logs after the fill means the server data could not be used; the banner
				// stays until dismissed.
				if(logs.size() == 0) {
					notification.enableFadeAnimation(false);
					notification.show("Unable to load logs from server.", true);
				} else {
					if(LogsController.getInstance().getLastEvent(parentActivity) == null) {
						DebugLog.i(TAG, "generate initial event");

						// generate an initial event
						Log log = logs.get(logs.size() - 1);	// oldest log
						// With no event at all, an off-duty event is added at the start of the
						// last log, which the code treats as the oldest, so every log day has a
						// duty status.
						Event initialEvent = new Event(log.utc_start_time, "off_duty");
						// The event is stored with an empty second argument and the log's ELD
						// setting.
						DataManager.getInstance(parentActivity).upsertEvent(initialEvent, "", log.eld_enabled());

						// Only events need a reload after the seeded event; otherwise violations
						// are refreshed in the else branch.
						updateDataAsync("populate_db_generate_initial_event", false, true, false);
					} else {
						updateDataAsync("populate_db_migrate_v2", false, false, true);
					}
				}

				BenchmarkUtil.stop("populateDatabaseAsync");
			}
		}).start();
	}

	/**
	 * Runs the controller's update for the requested data and then copies the refreshed logs into
	 * this fragment. It blocks the calling thread, so callers run it off the UI thread.
	 */
	private void updateData(String id, boolean updateLogs, boolean updateEvents, boolean updateViolations) {
		// compareAndSet lets only one caller in. A second caller meanwhile returns at once without
		// updating, and only the skip is logged.
		if(updatingData.compareAndSet(false, true)) {
			LogsController.getInstance().updateData(parentActivity, id, user, updateLogs, updateEvents, updateViolations);
			// The logs field is replaced with a new list, not changed in place, so code that is
			// reading the old list keeps a consistent copy.
			logs = LogsController.getInstance().getLogs(parentActivity, false);
			// Cleared only on a normal return; the flag is not reset if the controller throws.
			updatingData.set(false);
		} else {
			DebugLog.w(TAG, "skip updateData: " + id);
		}
	}

	/**
	 * Short form with server sync off.
	 */
	private void updateDataAsync(final String id, final boolean updateLogs, final boolean updateEvents, final boolean updateViolations) {
		updateDataAsync(id, updateLogs, updateEvents, updateViolations, false, false);
	}

	/**
	 * Runs updateData and refreshUI on a new thread. With syncLocalDataWithServer set, it also
	 * pushes local changes and can fetch server log data.
	 */
	private void updateDataAsync(final String id, final boolean updateLogs, final boolean updateEvents, final boolean updateViolations, final boolean syncLocalDataWithServer, final boolean getLogData) {
		DebugLog.i(TAG, "updateDataAsync: " + id
						+ "  update Logs: " + updateLogs
						+ ",  Events: " + updateEvents
						+ ",  Violations: " + updateViolations
						+ (syncLocalDataWithServer ? ",  syncWithServer: true,  getLogData: " + getLogData : "")
		);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Nothing runs once the auth token is invalid, which avoids updating and syncing
				// for a logged-out user.
				if(!APIClient.getInstance(parentActivity).invalidAuthenticationToken(parentActivity)) {
					updateData(TAG + "_update_data_async " + id, updateLogs, updateEvents, updateViolations);
					refreshUI(id + " update_data_async");
					// The sync starts after refreshUI has only posted its work, so the UI refresh
					// and the sync can overlap.
					if(syncLocalDataWithServer) {
						LogDataController.getInstance().syncLocalDataWithServer(parentActivity, getLogData, id + " update_data");
					}
				}
			}
		}).start();
	}

	/**
	 * Showing swaps the list for the loading screen at once. Hiding waits until the screen has
	 * been shown for a minimum time, then restores the list and refreshes it.
	 */
	private void showProgress(final boolean show) {
		DebugLog.i(TAG, "showProgress: " + show);
		// The start time is recorded so the hide path can work out how long the screen has been
		// up.
		if(show) {
			loadingScreenStartTime = System.currentTimeMillis();
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateNavigationBar();
					loadingScreenView.setVisibility(View.VISIBLE);
					logsListView.setVisibility(View.GONE);
				}
			});
		} else {
			// Hiding does nothing when the loading screen is not visible.
			if(loadingScreenView.getVisibility() == View.VISIBLE) {
				// Example: a returning user whose load took 1,200 ms waits 1,800 ms more. A load
				// of 4,000 ms waits the 250 ms default. New users get 5,000 ms instead.
				long minDisplayTime = newUser ? 5000 : 3000;
				long elapsed = System.currentTimeMillis() - loadingScreenStartTime;
				long sleep = 250;
				if(elapsed < minDisplayTime) {
					sleep = Math.abs(minDisplayTime - elapsed);
				}

				DebugLog.i(TAG, "showProgress elapsed: " + elapsed + "    sleep: " + sleep);
				// Posting to the loading view runs the hide on the UI thread, even when
				// showProgress is called from a worker thread.
				loadingScreenView.postDelayed(new Runnable() {
					public void run() {
						// Cleared before updateNavigationBar so the bar shows the title and
						// unlocks the side menu.
						loading = false;
						updateNavigationBar();
						loadingScreenView.setVisibility(View.GONE);
						logsListView.setVisibility(View.VISIBLE);
						refreshUI("show_progress");
					}
				}, sleep);
			}
		}
	}

	/**
	 * Rebuilds the custom action bar, locks or unlocks the sliding menu depending on loading, and
	 * opens the recap once if it was requested.
	 */
	private void updateNavigationBar() {
		DebugLog.i(TAG, "updateNavigationBar hasFocus: " + hasFocus + "  loading: " + loading + "  showRecap: " + showRecap);

		ActionBar activityBar = parentActivity.getActionBar();
		// Read each time because onDetach and action mode change the same sliding menu.
		slidingMenu = ((MainActivity) parentActivity).getSlidingMenu();

		// Without an action bar nothing is changed, including the sliding-menu mode.
		if(activityBar != null) {
			LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View customNav = inflater.inflate(R.layout.navigation_bar_header, null);
			TextView title = (TextView) customNav.findViewById(R.id.actionBarHeader);
			ImageView menuImageView = (ImageView) customNav.findViewById(R.id.iconRight);

			// While loading, the title and recap icon are hidden and swiping the menu open is
			// turned off.
			if(loading) {
				activityBar.setDisplayShowHomeEnabled(false);
				activityBar.setDisplayShowTitleEnabled(false);
				title.setText("");
				menuImageView.setVisibility(View.GONE);

				slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			} else {
				activityBar.setDisplayShowHomeEnabled(true);
				activityBar.setDisplayShowCustomEnabled(true);
				title.setText(R.string.logs_and_dvir);
				menuImageView.setVisibility(View.VISIBLE);

				// Swipe from anywhere opens the menu once loading is over.
				slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			}

			// Show the recap icon
			menuImageView.setImageResource(R.drawable.recap_icon);
			// A new header view is inflated on every call and replaces the previous one below.
			activityBar.setDisplayShowCustomEnabled(true);

			// Expand the touch area to increase usability
			Util.expandTouchArea(customNav, menuImageView, resources.getDimensionPixelSize(R.dimen.margin_20));
			// The recap icon opens the secondary (right-hand) menu that holds the recap fragment.
			menuImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					slidingMenu.showSecondaryMenu();
				}
			});

			activityBar.setCustomView(customNav);
			activityBar.setBackgroundDrawable(new ColorDrawable(resources.getColor(R.color.navigation_bar)));
			activityBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

			// Both sides are enabled here; onDetach sets it back to left only.
			slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);

			// The recap opens by itself only after loading, only once per request, and only if it
			// is not already open.
			if(!loading && showRecap && !slidingMenu.isSecondaryMenuShowing()) {
				// Cleared before the delayed open so later calls do not schedule it again.
				showRecap = false;
				// Waits about one second off the UI thread, then opens the menu on the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.currentThread();
							Thread.sleep(1000);
						} catch(Exception e) {
							// intentional
						}
						parentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								slidingMenu.showSecondaryMenu(true);
							}
						});
					}
				}).start();
			}
		}
	}

	/**
	 * Checks for ELD mode while driving or in special driving status; no alert is produced.
	 */
	private void showLowDiskSpaceAlert() {
		if(LogsController.getInstance().eldEnabled(parentActivity) && LogsController.getInstance().isLastEventDrivingOrSDS(parentActivity)) {
		}
	}

	/**
	 * Closes the connecting modal and updates the vehicle icon. It shows the "not connected"
	 * dialog only when showModal is true, the screen has focus and the vehicle is still not
	 * connected.
	 */
	private void showErrorModal(final ConnectingDialogFragment connectFragment, final boolean showModal) {
		DebugLog.w(TAG, "showErrorModal... ?");

		// Does nothing when the connecting modal is not showing, so an error seen during quiet
		// polling produces no dialog.
		if(connectFragment != null && connectFragment.isAdded()) {
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Runs on the UI thread because the listener's error callback may arrive from
					// another thread.
					connectFragment.dismissAllowingStateLoss();
					refreshQVSIcon();
					Vehicle vehicle = GlobalData.getInstance().getQvsSelectedVehicle(parentActivity);
					String vehicleNumber = vehicle != null ? vehicle.number : "";
					// The connection is checked again after closing the modal, so a link made in
					// the meantime gets no error dialog.
					if(hasFocus && !ELDController.getInstance().isSocketConnectedToSelectedVehicle(parentActivity)) {
						String text = getString(R.string.you_are_not_connected_to_vehicle) + vehicleNumber;
						errorFragment = KTDialogFragment.newInstance(R.string.make_sure_you_are_near_the_vehicle, null, 0, R.string.ok);
						errorFragment.setIconTextColor(R.color.primary_red);
						errorFragment.setIconID(R.drawable.eld_disconnected_large);
						errorFragment.setIconText(text);
						errorFragment.setCancelButtonClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(errorFragment.isAdded()) {
									errorFragment.dismissAllowingStateLoss();
								}
							}
						});
						// The dialog is built in any case but shown only for error types outside 5
						// to 8.
						if(showModal && !errorFragment.isAdded()) {
							errorFragment.show(((MainActivity) parentActivity).getSupportFragmentManager(), "eld_connect_error_dialog_fragment");
						}
					}
				}
			});
		}
	}

	/**
	 * Asks for confirmation when only some checked logs are locked. Yes signs just the unlocked
	 * ones through bulkSignLogs; No only closes the dialog.
	 */
	private void showPendingEditsModal() {
		final KTDialogFragment dialogFragment = KTDialogFragment.newInstance(
				R.string.pendingEditsTitle,
				R.string.pendingEditsDescription,
				R.string.yes,
				R.string.no
		);
		// The positive button closes the dialog before starting the signature screen.
		dialogFragment.setButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dialogFragment.isAdded()) {
					dialogFragment.dismiss();
				}
				bulkSignLogs();
			}
		});
		dialogFragment.show(getFragmentManager(), "LogsFragmentPendingEditsModal");
	}

	/**
	 * Information-only dialog for when every checked log is locked, so there is nothing to sign.
	 */
	private void showAllPendingEditsModal() {
		KTDialogFragment.newInstance(
				R.string.allPendingEditsTitle,
				R.string.allPendingEditsDescription,
				0,
				R.string.ok
		).show(getFragmentManager(), "LogsFragmentAllPendingEditsModal");
	}

	/**
	 * Rebuilds all list rows on the UI thread from the logs, driving periods and suggestions. It
	 * then refreshes the adapter, the recap and the bar, and makes sure an update thread is
	 * running.
	 */
	private void refreshUI(final String id) {

		parentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				DebugLog.i(TAG, "refreshUI: " + id);

				// With an invalid auth token the rows, adapter and update thread are all left
				// alone.
				if(!APIClient.getInstance(parentActivity).invalidAuthenticationToken(parentActivity)) {

					user = GlobalData.getInstance().getUser(parentActivity);
					// Rows are rebuilt only with at least 15 logs, because the loop below always
					// reads logs 0 to 14. Otherwise the current rows are kept.
					if(user != null && logs != null && logs.size() >= 15) {

						// The old row count is kept to decide afterwards whether bulk action mode
						// must end.
						int prevSize = listItems.size();
						listItems.clear();

						// Row types the adapter uses; suggestion and unidentified-driving rows
						// share type 2.
						int SEPARATOR = 0;
						int ITEM = 1;
						int LOG_SUGGESTION_ITEM = 2;
						// Index into logs; it stays 0 for summary rows, and only log rows move it
						// forward.
						int logIndex = 0;
						boolean showedTutorial = false;
						// The tutorial arrow is shown only to users who have not yet sent logs.
						boolean logsSent = user.mobile_onboarding_steps_completed.contains("send_logs");

						// unidentified driving
						List<DrivingPeriod> drivingPeriods = LogsController.getInstance().getDrivingPeriods(parentActivity, false);
						// Unidentified driving is fetched without a forced reload; any periods
						// make a single summary row.
						boolean showUnidentifiedDriving = drivingPeriods.size() > 0;
						int unIdentifiedItemCount = 0;
						if(showUnidentifiedDriving) {
							unIdentifiedItemCount = 1;

							// Example: two periods give "2" plus the plural label; a single period
							// uses the singular one.
							String headerLeftText = drivingPeriods.size() + " " + resources.getString(drivingPeriods.size() == 1 ? R.string.driving_event : R.string.driving_events);
							int totalDrivingDuration = 0;
							for(DrivingPeriod drivingPeriod : drivingPeriods) {
								totalDrivingDuration += drivingPeriod.duration();
							}
							String headerRightText = TimeUtil.getPrettyDuration(totalDrivingDuration, false) + " " + resources.getString(R.string.in_the_past_week);
							listItems.add(new ListItemHolder(LOG_SUGGESTION_ITEM, drivingPeriods, logIndex, headerLeftText, null, null, headerRightText, null, false, false));
						}

						// log edit suggestions
						List<LogSuggestion> logSuggestions = LogsController.getInstance().getLogEditSuggestions();
						// Suggestions are shown only online and with no unsynced local edits, so
						// an accepted suggestion cannot clash with pending changes.
						boolean showLogEditSuggestions = DeviceUtil.isNetworkAvailable(parentActivity) && !APIHelper.isLocalDataDirty(parentActivity, false) && logSuggestions.size() > 0;
						int logSuggestionItems = 0;
						if(showLogEditSuggestions) {
							for(int i = 0; i < logSuggestions.size(); i++) {
								LogSuggestion logSuggestion = logSuggestions.get(i);
								// A suggestion with no dates cannot be labeled and is skipped
								// without counting toward the section header.
								if(logSuggestion.log_dates.size() == 0) {
									continue;
								}
								String headerLeftText = DateUtil.displayDayOfWeek(logSuggestion.log_dates.get(0), false).toUpperCase(Locale.US);
								String headerRightText = DateUtil.displayMonthAndDayShort(logSuggestion.log_dates.get(0));
								// Example: a suggestion covering three dates shows its first date
								// and "+2"; a single date shows no badge.
								String headerLeftIconText = logSuggestion.log_dates.size() == 1 ? "" : "+" + (logSuggestion.log_dates.size() - 1);
								String headerRightIconText = resources.getString(R.string.created_by) + logSuggestion.creator.full_name;
								// Shows "+N" for extra editors and nothing when there are none.
								String headerRightTextRight = logSuggestion.num_editors == 0 ? "" : "+" + logSuggestion.num_editors;
								listItems.add(new ListItemHolder(LOG_SUGGESTION_ITEM, logSuggestion, logIndex, headerLeftText, headerRightText, headerLeftIconText, headerRightIconText, headerRightTextRight, false, false));
								logSuggestionItems++;
							}
						}

						// regular logs
						for(int i = 0; i < 15; i++) {
							// Logs are taken in list order; index 0 becomes the "today" row, and
							// the 14 that follow fall under the "last 14 days" header.
							Log log = logs.get(logIndex);
							String headerLeftText = DateUtil.displayDayOfWeek(log.date, false);
							String headerRightText = DateUtil.displayMonthAndDayShort(log.date);

							// headerLeftIconText -- driving and on duty time
							List<Event> events = LogsController.getInstance().getEventsForLog(parentActivity, log);
							// Event durations are calculated within the log's UTC start and end,
							// using the user's interval setting for this log.
							events = LogsController.getInstance().calculateEventDurations(log.get_event_seconds_interval(user), events, log.utc_start_time_long(), log.utc_end_time_long());
							Map<String, List<Violation>> violations = LogsController.getInstance().getViolationsByTypeForLog(parentActivity, log);

							// The count is of violation types in the map, not of single
							// violations.
							int violationCount = violations.size();
							int formAndMannerViolationCount = log.get_form_and_manner_violation_count(user, events);
							int dvirViolationCount = log.get_dvir_violation_count();
							// Both driving and on-duty seconds count toward the on-duty time shown
							// in the row header.
							int drivingSeconds = 0;
							for(Event event : events) {
								if(TextUtils.equals(event.type, "driving") || TextUtils.equals(event.type, "on_duty")) {
									drivingSeconds += event.duration;
								}
							}
							String headerLeftIconText = TimeUtil.getPrettyDuration(drivingSeconds, false, true);

							// headerRightIconText -- defect count
							String headerRightIconText;
							// No inspection reports shows "no DVIR"; reports with zero defects
							// show "no defects"; otherwise the defect count is shown.
							if(log.inspection_reports == null || log.inspection_reports.size() == 0) {
								headerRightIconText = resources.getString(R.string.no_dvir);
							} else {
								if(log.get_defect_count() == 0) {
									headerRightIconText = resources.getString(R.string.no_defects);
								} else {
									headerRightIconText = log.get_defect_count() + " " + resources.getString(R.string.defects);
								}
							}

							// show warning?
							boolean showWarning = violationCount > 0 || formAndMannerViolationCount > 0 || dvirViolationCount > 0;
							// A log with no counted violations still gets the warning if it is
							// eligible for form-and-manner checks and has a signature violation.
							if(!showWarning && log.is_eligible_for_form_and_manner_violations(user, events) && log.has_signature_violation()) {
								showWarning = true;
							}

							boolean showTutorialArrow = false;
							// Only the first signed log in list order gets the arrow, because
							// showedTutorial blocks the rest.
							if(!showedTutorial && !logsSent && !TextUtils.isEmpty(log.driver_signed_at)) {
								// show first signed log a tutorial arrow
								showTutorialArrow = true;
								showedTutorial = true;
							}
							// The log index is stored in the row so a tap can open LogActivity at
							// that position.
							listItems.add(new ListItemHolder(ITEM, log, logIndex, headerLeftText, headerRightText, "", headerLeftIconText, headerRightIconText, showWarning, showTutorialArrow));
							logIndex++;
						}

						// Headers are inserted from the top down, and position tracks where the
						// next one goes once the rows above have shifted.
						int position = 0;
						// Example: one driving row and two suggestion rows. The driving header
						// goes at 0 and position becomes 2. The edits header goes at 2 and
						// position becomes 5, so "today" sits at 5.
						if(unIdentifiedItemCount > 0) {
							listItems.add(0, new ListItemHolder(SEPARATOR, null, -1, resources.getString(R.string.unidentified_driving), "", "", "", "", false, false));
							// Steps past the new header and the single driving row.
							position += unIdentifiedItemCount + 1;
						}

						// Steps past the edits header and each suggestion row added.
						if(logSuggestionItems > 0) {
							listItems.add(position, new ListItemHolder(SEPARATOR, null, -1, resources.getString(R.string.log_edits), "", "", "", "", false, false));
							position += logSuggestionItems + 1;
						}

						// today section header
						listItems.add(position, new ListItemHolder(SEPARATOR, null, -1, resources.getString(R.string.today), "", "", "", "", false, false));

						// last 14 days header
						listItems.add((position + 2), new ListItemHolder(SEPARATOR, null, -1, resources.getString(R.string.last) + " 14 " + resources.getString(R.string.days), "", "", "", "", false, false));
						// A change in row count would move the positions of checked rows, so the
						// bulk action mode is ended.
						if(prevSize != listItems.size()) {
							((MainActivity) parentActivity).stopActionMode();
						}
					}

					// Runs even when rows were not rebuilt, so checked-state changes still show.
					adapter.notifyDataSetChanged();
					list.invalidateViews();
					refreshRecapAndQSS();

					// The navigation bar is rebuilt only while this screen has focus, so a
					// background refresh does not replace another screen's header.
					if(hasFocus) {
						updateNavigationBar();
					}

					// Checks the loaded logs, not the rows, so this also runs when fewer than 15
					// logs skipped the rebuild.
					if(logs.size() > 0) {

						// expand first log
						if(expandFirstLog) {
							expandFirstLog = false;
						}

						// Each refresh asks for an update thread that forces violations. The call
						// does nothing if a thread is already alive.
						startUpdateThread(id + "_refresh_ui_" + UUID.randomUUID().toString(), false, false, true);
						// Tutorial hints are placed only after rows exist and the loading screen
						// is gone.
						checkTutorial();
					}
				}
			}
		});
	}

	/* refresh the duty status and vehicle bar */
	private void refreshQSS() {
		// Posted to the UI thread because the update thread calls this every second. The bar
		// changes only when a user and a last event exist.
		parentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The user is read again each time, so changes made on other screens show here.
				user = GlobalData.getInstance().getUser(parentActivity);
				Event lastEvent = LogsController.getInstance().getLastEvent(parentActivity);
				// Before any event exists the bar keeps its current contents.
				if(user != null && lastEvent != null) {
					// update dutyStatus
					qssIcon.setImageResource(Event.get_drawable_round(lastEvent));
					qssDutyStatus.setTextColor(resources.getColor(Event.get_color(lastEvent.type)));
					qssDutyStatus.setText(Event.get_status_name(parentActivity, lastEvent));

					// ELD vehicle?
					if(LogsController.getInstance().eldEnabled(parentActivity)) {
						// In ELD mode the arrow gives way to the selected vehicle; without ELD
						// only the arrow shows.
						qssArrowLayout.setVisibility(View.GONE);
						qssVehicleLayout.setVisibility(View.VISIBLE);
						Vehicle vehicle = GlobalData.getInstance().getQvsSelectedVehicle(parentActivity);
						// Shows "NO VEHICLE" in upper case when nothing is selected, and the
						// vehicle number otherwise.
						qssVehicleText.setText(vehicle == null ? resources.getString(R.string.no_vehicle).toUpperCase(Locale.US) : vehicle.number);
						refreshQVSIcon();
					} else {
						qssArrowLayout.setVisibility(View.VISIBLE);
						qssVehicleLayout.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	/**
	 * Sets the vehicle icon for one of three cases: no ELD, no vehicle selected, or a selected
	 * vehicle shown connected or not.
	 */
	private void refreshQVSIcon() {
		// Skipped before onCreateView has run, since the icon view does not exist yet.
		if(qssVehicleIcon != null) {
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!LogsController.getInstance().eldEnabled(parentActivity)) {
						qssVehicleIcon.setImageDrawable(null);
						qssVehicleIcon.setPadding(0, 0, 0, 0);
					} else if(GlobalData.getInstance().getQvsSelectedVehicleID(parentActivity) == null) {
						// The no-vehicle icon gets a left padding and is not clickable.
						qssVehicleIcon.setImageResource(R.drawable.eld_no_vehicle);
						qssVehicleIcon.setPadding(resources.getDimensionPixelOffset(R.dimen.form_horizontal_divider_margin), 0, 0, 0);
						qssVehicleIcon.setClickable(false);
					} else {
						// A connection also closes an open "not connected" dialog, so it does not
						// linger after the link comes back.
						boolean connected = ELDController.getInstance().isSocketConnectedToSelectedVehicle(parentActivity);
						animationUtil.updateELDIcon(connected);
						if(errorFragment != null && errorFragment.isAdded() && connected) {
							errorFragment.dismissAllowingStateLoss();
						}
					}
				}
			});
		}
	}

	/**
	 * Rebuilds the recap side menu from the current logs and events, then shows or hides the
	 * offline footer. Only runs with focus and at least one log.
	 */
	private void refreshRecapAndQSS() {
		if(hasFocus && logs.size() != 0) {
			refreshQSS();

			// init the Recap Fragment
			recapFragment = new RecapParentFragment();
			// A new recap fragment is made on each call and replaces the one in the secondary menu
			// frame.
			Bundle args = new Bundle();
			// The cast assumes logs is an ArrayList, which holds for the value
			// LogsController.getLogs returns.
			args.putSerializable("logs", (ArrayList<Log>) logs);
			args.putSerializable("events", (ArrayList<Event>) LogsController.getInstance().getEvents(parentActivity, false));
			recapFragment.setArguments(args);
			// The cast assumes the host activity extends SlidingFragmentActivity, which owns the
			// secondary menu frame.
			FragmentTransaction t = ((SlidingFragmentActivity) parentActivity).getSupportFragmentManager().beginTransaction();
			t.replace(R.id.menu_frame_two, recapFragment).commit();

			// The footer hides when the network is up or when nothing needs syncing, and the
			// offline count restarts.
			if(DeviceUtil.isNetworkAvailable(parentActivity) || !APIHelper.isLocalDataSyncNeeded(parentActivity, true)) {
				networkUnavailableCount = 0;
				footerNotificationView.setVisibility(View.GONE);
			} else {
				// Example: three refreshes in a row offline with pending data bring the count to
				// 3, and only then does the footer appear.
				networkUnavailableCount++;
				if(networkUnavailableCount >= 3) {
					SharedPreferences sp = parentActivity.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
					// A missing last-sync time defaults to now, which gives an elapsed time of
					// zero and the non-urgent message.
					long lastSyncTime = sp.getLong("bulk_sync_last_time_millis", System.currentTimeMillis());
					// offline for a week or more
					if((System.currentTimeMillis() - lastSyncTime) >= 604800000L) {
						// 604,800,000 ms is seven days; offline that long switches the footer to
						// the urgent error color and text.
						footerNotificationView.setBackgroundColor(resources.getColor(R.color.notification_error));
						footerNotificationText.setTextColor(resources.getColor(R.color.white));
						footerNotificationText.setText(R.string.valdelia_is_in_offline_mode_urgent);
					} else {
						footerNotificationView.setBackgroundColor(resources.getColor(R.color.primary_grey));
						footerNotificationText.setTextColor(resources.getColor(R.color.white));
						footerNotificationText.setText(R.string.valdelia_is_in_offline_mode);
					}
					// The slide-up animation plays only when the footer goes from hidden to shown,
					// not on each refresh.
					if(footerNotificationView.getVisibility() == View.GONE) {
						Animation animation = AnimationUtils.loadAnimation(parentActivity, R.anim.slide_up);
						footerNotificationView.startAnimation(animation);
					}
					footerNotificationView.setVisibility(View.VISIBLE);
					// Keeps the footer above the list and the bar.
					footerNotificationView.bringToFront();
				}
			}
		}
	}

	/**
	 * Sizes the duty-status bar, shows the special-driving banner when active, and sets up the
	 * quick-return header. It re-applies the list's top padding, so action mode end and SDS
	 * changes call it again.
	 */
	private void initQSSAndLogList() {

		// Mode 0 means no special driving status; mode 1 selects the personal conveyance text and
		// any other non-zero mode the yard move text.
		final int specialDrivingMode = ELDSDSController.getInstance().getCacheMode(parentActivity);

		// Both dimensions must resolve to non-zero and the views must exist, otherwise no sizing
		// is done.
		int qssHeightTemp = (int) resources.getDimension(R.dimen.qss_bar_height);
		int extraHeightTemp = (int) resources.getDimension(R.dimen.qss_bar_height_extra);
		DebugLog.w(TAG, "initQSSAndLogList qssHeight: " + qssHeightTemp + " extraHeight: " + extraHeightTemp + " list: " + list + " qssParentLayout: " + qssParentLayout);
		// This runs from onViewCreated and onResume; the null checks skip the work when the views
		// are not ready.
		if(list != null && qssParentLayout != null && qssHeightTemp != 0 && extraHeightTemp != 0) {

			// special driving
			Log log = LogsController.getInstance().getLogForToday(parentActivity);
			// The banner shows only when today's log uses ELD and a special mode is cached.
			final boolean showSpecialDrivingLayout = log != null && log.eld_enabled() && specialDrivingMode != 0;
			specialDrivingLayout.setVisibility(showSpecialDrivingLayout ? View.VISIBLE : View.GONE);
			// The text is set even when the banner is hidden.
			specialDrivingText.setText(specialDrivingMode == 1 ? R.string.personal_conveyance_enabled : R.string.yard_move_enabled);
			specialDrivingLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog text names the active mode, read when this method last ran.
					sdsConfirmFragment = KTDialogFragment.newInstance(0, getString(R.string.are_you_sure_you_want_to_disable, getString(specialDrivingMode == 1 ? R.string.personal_conveyance : R.string.yard_move)), R.string.yes, R.string.no);
					sdsConfirmFragment.show(getFragmentManager(), "special_driving_confirm");
					sdsConfirmFragment.setButtonClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Choosing Yes caches mode 0, which turns the special status off; the
							// bar is then rebuilt so the banner hides and the height shrinks.
							ELDSDSController.getInstance().cacheSDSChange(parentActivity, 0, null);
							// Posted rather than called directly, so the rebuild runs after the
							// click handling.
							parentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									initQSSAndLogList();
								}
							});
							if(sdsConfirmFragment != null && sdsConfirmFragment.isAdded()) {
								sdsConfirmFragment.dismissAllowingStateLoss();
							}
						}
					});
				}
			});
			// Example: with the banner showing, the bar height is the base height plus the extra;
			// without it, only the base height.
			int extraHeight = showSpecialDrivingLayout ? extraHeightTemp : 0;
			// The full bar height is the list's top padding and the header's largest upward shift.
			final int qssHeight = qssHeightTemp + extraHeight;
			DebugLog.w(TAG, "initQSSAndLogList height: " + qssHeight);
			// The bar slides up by its own height as the list scrolls and snaps fully open or
			// closed.
			scrollListener = new QuickReturnListViewOnScrollListener.Builder(QuickReturnViewType.HEADER)
					.header(qssParentLayout)
					.minHeaderTranslation(-qssHeight)
					.isSnappable(true)
					.build();

			// The top padding keeps the first row from sitting under the bar.
			list.setPadding(0, qssHeight, 0, 0);
			list.setOnScrollListener(scrollListener);

			// if the logs are scrolled to the top, animate them down so we can see quick duty status
			int mFirstVisibleItem = list.getFirstVisiblePosition();
			// At the top of the list, a delayed scroll to position 0 brings the bar back into view
			// after it has been resized.
			if(mFirstVisibleItem == 0) {
				// The 200 ms delay gives the new padding time to apply before the scroll.
				list.postDelayed(new Runnable() {
					@Override
					public void run() {
						list.smoothScrollToPosition(0);
					}
				}, 200);
			}
		}
	}

	/**
	 * Lets the adapter send one log from a row action; the fragment passes that log to sendLogs.
	 */
	public interface ListActionCallback {
		void sendLog(Log log);
	}

	// =====================================
	// Print, Send, Bulk Sign
	// =====================================

	private void printLogs() {
		// Prints the checked logs: KitKat and later render on the device, older versions download
		// a PDF from the server and need a network.
		DebugLog.i(TAG, "printLogs");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			printLogsFromDevice();
		} else {
			// Without a network on older versions, a dialog explains that printing needs the
			// internet.
			if(DeviceUtil.isNetworkAvailable(parentActivity)) {
				printLogsFromServer();
			} else {
				KTDialogFragment noInternetAlert = KTDialogFragment.newInstance(R.string.internet_connection_required, R.string.error_print_internet, 0, R.string.done);
				noInternetAlert.show(((MainActivity) parentActivity).getSupportFragmentManager(), "internet_connection_required");
			}
		}
	}

	/**
	 * Opens the progress dialog and starts the download, but only when storage permission is held;
	 * otherwise it returns without printing.
	 */
	private void printLogsFromServer() {
		// The PDF is written to external storage, which is why permission must be held first.
		if(storagePermissionUtil.hasPermission(parentActivity)) {
			final LogsPrintLoadingDialogFragment dialogFragment = LogsPrintLoadingDialogFragment.newInstance(this);
			dialogFragment.show(getFragmentManager(), "print_dialog");
			printLogsFromServer(dialogFragment);
		}
	}

	/**
	 * Downloads a PDF of the checked logs into a fixed cache file and opens it in a PDF viewer. It
	 * reports progress to the dialog and stops early when offline or when local edits are not yet
	 * synced.
	 */
	@RequiresPermission(anyOf = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
	private void printLogsFromServer(final LogsPrintLoadingDialogFragment dialogFragment) {
		DebugLog.i(TAG, "printLogsFromServer");
		// Printing needs the server to have the latest data, so unsynced edits start a sync and
		// the user is told to retry.
		if(!DeviceUtil.isNetworkAvailable(parentActivity)) {
			notification.show(R.string.error_print_logs, true);
		} else if(APIHelper.isLocalDataSyncNeeded(parentActivity, false)) {
			LogDataController.getInstance().syncLocalDataWithServer(parentActivity, false, "print");
			notification.show(R.string.error_print_logs_sync, true);
		} else {
			// A single fixed file name is used, so each print overwrites the previous PDF.
			String cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/valdelia/cache";
			String cacheFile = "logs.pdf";

			// Any old copy is deleted and an empty file created before the download. Errors here
			// are only printed, and the download is still tried.
			final File file = new File(cacheDir + "/" + cacheFile);
			try {
				if(file.exists()) {
					FileUtil.deleteFileOrDirectoryRecursive(file);
				}
				// The cache folders are created first, otherwise createNewFile fails.
				file.getParentFile().mkdirs();
				file.createNewFile();
			} catch(Exception e) {
				e.printStackTrace();
			}

			// The server builds the PDF from the checked logs' IDs, not their offline IDs used
			// elsewhere.
			APIClient.getInstance(parentActivity).printLog(
					adapter.getCheckedLogIDs(),
					file.getAbsolutePath(),
					new HTTPConnection.HTTPConnectionListener() {
						@Override
						public void downloadProgress(int progress, HTTPResponseObject resObj) {
							// Progress is forwarded to the dialog as the download runs.
							dialogFragment.setProgress(progress);
						}
					},
					new APICallback() {
						@Override
						public void callback(HTTPResponseObject resObj) {
							switch(resObj.statusCode) {
								case 200:
									// A cancelled dialog means the user left, so the viewer is not
									// opened.
									if(!dialogFragment.cancelled()) {
										dialogFragment.setProgress(100);
										// The file is opened only if it is still there; the dialog
										// is then closed either way.
										if(file.exists()) {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											Uri uri = Uri.fromFile(file);
											intent.setDataAndType(uri, "application/pdf");
											// A new-task flag is set because the PDF is shown by
											// another app.
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											DebugLog.i(TAG, "uri: " + uri.toString() + "    path: " + file.getAbsolutePath() + "    uriFromFile: " + Uri.fromFile(file));
											DebugLog.i(TAG, "intent: " + intent);
											try {
												startActivity(intent);
											} catch(Exception e) {
												e.printStackTrace();
												notification.show(R.string.error_print_logs_pdf, true);
											}
										}
										// The dialog closes after launching the viewer, or after
										// showing the error when no viewer could take the PDF.
										dialogFragment.dismissDialog();
									}
									break;
								// Any non-200 status shows the server's message and closes the
								// dialog.
								default:
									notification.show(resObj);
									dialogFragment.dismissDialog();
									break;
							}
						}
					});
		}
	}

	/**
	 * Opens the device print screen with the checked logs' offline IDs; the result comes back as
	 * 2013, which clears the selection.
	 */
	private void printLogsFromDevice() {
		// The same version check as in printLogs, so older versions do nothing here.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent printIntent = new Intent(parentActivity, PrintActivity.class);
			printIntent.putExtra("extra_selected_log_ids", adapter.getCheckedLogOfflineIDs());
			startActivityForResult(printIntent, 2013);
		}
	}

	/**
	 * Counts locked logs among the checked ones and picks a path. Example: five checked with two
	 * locked shows the partial modal, and Yes then signs the three unlocked logs.
	 */
	private void tryBulkSignLogs() {
		List<Log> checkedLogs = adapter.getCheckedLogs();
		int lockedLogCount = 0;
		for(Log log : checkedLogs) {
			if(LogsController.getInstance().isLogLocked(parentActivity, log)) {
				lockedLogCount++;
			}
		}
		// No locked logs means all checked logs go straight to signing.
		if(lockedLogCount == 0) {
			bulkSignLogs();
		} else if(lockedLogCount < checkedLogs.size()) {
			showPendingEditsModal();
		} else {
			showAllPendingEditsModal();
		}
	}

	/**
	 * Opens the signature screen with only the unlocked checked logs; a successful result (2001)
	 * clears the checks and reloads logs.
	 */
	private void bulkSignLogs() {
		ArrayList<Log> logsToSign = adapter.getCheckedLogs();
		// Locked logs are filtered again here because the confirm dialog path reaches this method
		// too.
		logsToSign = removeLockedLogs(logsToSign);

		Intent intent = new Intent(parentActivity, SignatureActivity.class);
		intent.putExtra("extra_logs", logsToSign);
		startActivityForResult(intent, 2001);
	}

	/**
	 * Returns a new list holding only the logs that are not locked; the input list is not changed.
	 */
	private ArrayList<Log> removeLockedLogs(List<Log> logs) {
		// remove all of the locked logs from the list
		ArrayList<Log> nLogs = new ArrayList<>();
		for(Log log : logs) {
			if(!LogsController.getInstance().isLogLocked(parentActivity, log)) {
				nLogs.add(log);
			}
		}
		return nLogs;
	}

	/**
	 * Opens the send screen; the result (2002) clears the checked rows.
	 */
	public void sendLogs(Log log) {
		Intent finalIntent = new Intent(parentActivity, SendActivity.class);
		// A null log sends every checked row; a given log sends only its offline ID, even when
		// other rows are checked.
		finalIntent.putExtra("extra_selected_log_ids", log == null ? adapter.getCheckedLogOfflineIDs() : new String[]{log.offline_id});
		startActivityForResult(finalIntent, 2002);
	}

	// =====================================
	// Tutorial
	// =====================================

	private void checkTutorial() {
		// Tutorial hints are held back while the loading screen covers the list or no user is
		// loaded.
		if(loadingScreenView.getVisibility() == View.VISIBLE || user == null) {
			return;
		}
		// The duty-status hint is placed on a button inside the bar, so it moves with the
		// quick-return header.
		View updateDutyStatus = qssParentLayout.findViewById(R.id.updateDutyStatusTutorialButton);

		// ELD users also get the vehicle-selection hint; for others the centered view is hidden.
		if(LogsController.getInstance().eldEnabled(parentActivity)) {
			View qvsTutorial = qssParentLayout.findViewById(R.id.qvsTutorialButton);
			TutorialController.getInstance().show(parentActivity, qvsTutorial, "select_vehicle");
		} else {
			View centeredView = qssParentLayout.findViewById(R.id.centeredView);
			centeredView.setVisibility(View.GONE);
		}
		// TutorialController receives the hint keys "select_vehicle" and "update_duty_status".
		TutorialController.getInstance().show(parentActivity, updateDutyStatus, "update_duty_status");
	}

	// =====================================
	// Action Mode
	// =====================================

	/**
	 * Callback class that receives ActionMode life-cycle events.
	 */
	public final class ActionModeCallback implements ActionMode.Callback {
		/**
		 * Builds the bulk menu from XML and binds each item's action view directly. Clicks
		 * therefore run through these listeners and not through onActionItemClicked.
		 */
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource defined in XML.
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.logs_action_mode_menu, menu);

			// Bulk sign goes through the locked-log check first.
			menu.findItem(R.id.menu_item_bulk_sign).getActionView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					tryBulkSignLogs();
				}
			});

			menu.findItem(R.id.menu_item_print).getActionView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					printLogs();
				}
			});

			menu.findItem(R.id.menu_item_send).getActionView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendLogs(null);
				}
			});

			// Hide QSS
			qssParentLayout.setVisibility(View.GONE);
			// Padding is removed together with the bar, so the first row is not left under an
			// empty gap.
			list.setPadding(0, 0, 0, 0);
			// Swiping the side menu is turned off while rows are selected.
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

			// Return true so that the action mode is shown
			return true;
		}

		// Called each time the action mode is shown. Always called after
		// onCreateActionMode, but may be called multiple times if the mode is
		// invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Return false if nothing is done
			return false;
		}

		/**
		 * Returns true without acting, since every menu item is handled by its action view
		 * listener.
		 */
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return true;
		}

		/**
		 * Runs when bulk mode ends by any means: back, Done, or refreshUI stopping it after a
		 * row-count change.
		 */
		@Override
		// Called when the user exits the action mode,
		// i.e. cancels or confirms
		public void onDestroyActionMode(ActionMode mode) {
			// Clear items
			DebugLog.i(TAG, "onDestroyActionMode");
			// Clearing the checks stops later taps from toggling selection instead of opening
			// logs.
			adapter.unCheckAll();

			// Restore layout after action mode
			qssParentLayout.setVisibility(View.VISIBLE);
			// Restores the bar and re-applies the list padding and quick-return header removed
			// when the mode started.
			initQSSAndLogList();
			// Scrolls to the top so the bar is visible again.
			list.smoothScrollToPosition(0);
			// Swiping the side menu works again from anywhere.
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
	}
}
