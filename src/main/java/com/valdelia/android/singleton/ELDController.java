/*
 * Keeps the app-wide electronic logging device state in one lazily created instance and turns raw
 * vehicle messages into duty-status records. On socket connect, processMessages reads the
 * persisted messages and splits them at a computed index. Earlier ones go to
 * processUnidentifiedMessages (driver id -1); the rest go through handleVehicleMoving and
 * handleVehicleStopped, which change vehicleMotion, notify motion listeners and create ELD events
 * and log events through createELDEventWithCodeType. Shared fields hold the socket-connect
 * message, the last received message, the Bluetooth-matched vehicle, lock-screen flags and a
 * firmware download queue. Callers must call setSocketConnected(ELDMessage) before processMessages
 * or getDriver, because both read socketConnect.created_epoch.
 */
package com.valdelia.android.singleton;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.valdelia.android.LifeCycleHandler;
import com.valdelia.android.R;
import com.valdelia.android.api.APIDataParser;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.BaseModel;
import com.valdelia.android.model.DriverLocation;
import com.valdelia.android.model.DrivingPeriod;
import com.valdelia.android.model.ELDEvent;
import com.valdelia.android.model.ELDMessage;
import com.valdelia.android.model.ELDVersion;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.HourlyBreadcrumb;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.permission.LocationPermissionUtil;
import com.valdelia.android.service.LocationService;
import com.valdelia.android.util.BitmapHolder;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.DeviceUtil;
import com.valdelia.android.util.DistanceUtil;
import com.valdelia.android.util.ELDMessageUtil;
import com.valdelia.android.util.FileUtil;
import com.valdelia.android.util.HTTPConnection;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.util.RemoteLogUtil;
import com.valdelia.android.util.time.TimeUtil;
import com.valdelia.android.view.SplashActivity;
import com.valdelia.android.view.eld.ELDLocationPermissionActivity;
import com.valdelia.android.view.eld.ELDLocationServicesActivity;
import com.valdelia.android.view.eld.ELDLockActivity;
import com.valdelia.android.view.eld.ELDLockDisconnectedActivity;
import com.valdelia.android.view.eld.ELDStationaryTimer;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

// CONTROLLER FOR GLOBAL ELD STATE:
// ELD MESSAGE PROCESSING, VEHICLE MOTION, SOCKET / BLUETOOTH CONNECTIVITY AND LOCK SCREENS
//
public class ELDController {

    private static final String TAG = "ELDController";

    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

    /**
     * Only gates extra debug logging of driving periods in the message-processing loops; it
     * changes no records or state.
     */
    private static boolean DEBUG_DRIVING_PERIODS = false;

    // LOCK SCREEN STATE
    private int vehicleMotion;
    public final static int VEHICLE_STOPPED = 0;
    public final static int VEHICLE_MOVING = 1;
    public final static int VEHICLE_STATIONARY = 2;
    /**
     * Firmware version matched to the connected device by setCurrentELDVersion; null when the
     * handshake version differs or after clearCurrentELDVersion.
     */
    private ELDVersion eldVersion;

    private SocketListener socketListener;
    private ELDEventProgressListener eldEventProgressListener;
    /**
     * A copy-on-write list, so setVehicleMotion can iterate while clearVehicleMotionListener
     * removes entries from its own thread without a ConcurrentModificationException.
     */
    private List<VehicleMotionListener> vehicleMotionListeners = new CopyOnWriteArrayList<VehicleMotionListener>();

    public static final int NOTIFICATION_ID = 4444;

    private static ELDController singleton = null;
    /**
     * One flag per SCREEN_ constant, indexed by the constant's value; the array length is
     * SCREEN_MAX, so the constants must stay below it.
     */
    private boolean[] screenShowing = new boolean[SCREEN_MAX]; // initialized to false
    private ArrayList<ELDDeviceConnectionListener> eldDeviceConnectionListeners = new ArrayList<ELDDeviceConnectionListener>();

    private boolean socketConnected;

    /**
     * The socket_connect message set by setSocketConnected; its created_epoch and forced flag
     * decide which persisted messages are unidentified in processMessages and getDriver.
     */
    private ELDMessage socketConnect = null;
    private ELDMessage mobileDisconnected = null;
    /**
     * Latest received message; createMobileDisconnectedELDMessage copies its position, identifier
     * and model and does nothing while it is null.
     */
    private ELDMessage recentMessage;
    public long lastRxMessageTimeMs;
    public long mobileClockDrift;         // estimated mobile clock drift (in milliseconds)
    public long lastAckSentTimeMs;
    /**
     * Set by updateELDEventLocation when an event's position was not accepted; checkLocationUpdate
     * consumes it by asking the location service for one GPS fix and clearing it.
     */
    private boolean needsLocationUpdate;
    private String bluetoothSocketConnectedUUID;

    private Thread downloadThread;
    /**
     * Queue of firmware versions to fetch, handled one at a time from index 0;
     * checkELDDevicesForUpdates fills it only when it is empty, and the download thread removes
     * each head entry when it finishes.
     */
    private List<ELDVersion> eldVersionsToDownload = new ArrayList<ELDVersion>();


    /**
     * Lazy creation without locking; two threads calling this at the same moment could each build
     * an instance, and after clear() the next call makes a fresh one with all state reset.
     */
    public static ELDController getInstance() {
        if (singleton == null) {
            singleton = new ELDController();
        }
        return singleton;
    }

    /**
     * Only drops the static reference; objects that already hold the old instance keep using its
     * state, and getInstance() builds a new empty one.
     */
    public void clear() {
        try {
            // Set singleton variable to null
            singleton = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Builds the ongoing status-bar notification, or returns null when there is no user or no
     * selected vehicle, which updateNotification treats as a request to cancel it.
     */
    public Notification getNotification(Context context) {
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        User user = GlobalData.getInstance().getUser(context);

        Notification notification = null;

        if (user != null && GlobalData.getInstance().getQvsSelectedVehicleID(context) != null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent);

            // Icon size for the large icon: with a display density of 2.0, scale is 2.0/0.75 =
            // 2.67, so 48 × 2.67 × 0.35 ≈ 44.8, truncated to 44 pixels.
            float scale = context.getResources().getDisplayMetrics().density / 0.75F;
            int defaultIconSizeDP = 48;
            double fIconImageRatio = 0.35;
            int iconSizePixels = (int) ((defaultIconSizeDP * scale) * fIconImageRatio);

            String ticker;
            // The connected look needs both an open socket and a Bluetooth vehicle whose id equals
            // the selected vehicle id; anything less shows the disconnected icon and text.
            if (isSocketConnectedToSelectedVehicle(context)) {
                // From Lollipop on, status-bar icons are tinted by setColor; older versions get a
                // scaled large icon bitmap instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setColor(context.getResources().getColor(R.color.primary_green));
                    builder.setSmallIcon(R.drawable.eld_connected_statusbar);
                } else {
                    builder.setSmallIcon(R.drawable.eld_connected_statusbar);
                    builder.setLargeIcon(BitmapHolder.getBitmap(context.getResources(), iconSizePixels, iconSizePixels, R.drawable.eld_connected_statusbar));

                }
                ticker = context.getString(R.string.eld_connected);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setColor(context.getResources().getColor(R.color.primary_red));
                    builder.setSmallIcon(R.drawable.eld_disconnected_statusbar);
                } else {
                    builder.setSmallIcon(R.drawable.eld_disconnected_statusbar);
                    builder.setLargeIcon(BitmapHolder.getBitmap(context.getResources(), iconSizePixels, iconSizePixels, R.drawable.eld_disconnected_statusbar));
                }
                ticker = context.getString(R.string.eld_not_connected);
            }

            // Tapping the notification relaunches the splash screen as a launcher-style entry in a
            // new task; this replaces the empty placeholder content intent set earlier.
            Intent notifyIntent = new Intent(context, SplashActivity.class);
            notifyIntent.setAction("android.intent.action.MAIN");
            notifyIntent.addCategory("android.intent.category.LAUNCHER");
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);
            builder.setContentIntent(notifyPendingIntent);
            builder.setContentText(ticker);
            builder.setOngoing(true);
            notification = builder.build();

        }
        return notification;

    }

    /**
     * Does nothing unless ELD is enabled, so turning ELD off leaves any notification already
     * posted in place; otherwise it posts or cancels under the fixed NOTIFICATION_ID.
     */
    public void updateNotification(Context context) {
        if (LogsController.getInstance().eldEnabled(context)) {
            Notification notification = getNotification(context);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notification == null) {
                notificationManager.cancel(NOTIFICATION_ID);
            } else {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * Reads getBluetoothConnectedVehicle(), so it must run only after a vehicle has been matched
     * by MAC address; the stored version is used only when the handshake's package version equals
     * the device's current one.
     */
    public void setCurrentELDVersion(ELDMessage handshakeMessage) {
        Vehicle currentVehicle = getBluetoothConnectedVehicle();
        if (currentVehicle.eld_device != null && handshakeMessage.sw_pkg_version == currentVehicle.eld_device.current_sw_pkg_version) {
            eldVersion = currentVehicle.eld_device.eld_version;
        } else {
            eldVersion = null;
        }
    }

    public ELDVersion getCurrentELDVersion() {
        return eldVersion;
    }

    public void clearCurrentELDVersion() {
        eldVersion = null;
    }

    /**
     * Synchronized with the download thread's cleanup block, so the queue is not rebuilt while a
     * chain of downloads is still running; a non-empty queue makes this a no-op.
     */
    public synchronized void checkELDDevicesForUpdates(final Context context) {
        if (eldVersionsToDownload.isEmpty()) {
            List<Vehicle> allVehicles = GlobalData.getInstance().getVehicles(context);
            LinkedHashSet<String> validFileNames = new LinkedHashSet<String>();
            for (Vehicle vehicle : allVehicles) {
                // Each vehicle that needs an update adds its checksum to the keep-list even when
                // its version is already queued or not due for download, so its file survives the
                // stale-file sweep.
                if (vehicle.eld_device_needs_update()) {
                    if (!eldVersionsToDownload.contains(vehicle.eld_device.eld_version) &&
                            vehicle.should_download_latest_eld_sw_pkg(context)) {
                        eldVersionsToDownload.add(vehicle.eld_device.eld_version);
                    }
                    validFileNames.add(vehicle.eld_device.eld_version.checksum);
                }
            }
            DebugLog.d(TAG, "eldVersionsToDownload: " + eldVersionsToDownload.toString());
            // Deletes obsolete firmware files before any new download starts, so the directory
            // ends up holding only files whose base name is a current checksum.
            clearStaleELDUpgradeFiles(context, validFileNames);

            if (!eldVersionsToDownload.isEmpty()) {
                startELDUpgradeFileDownload(context, eldVersionsToDownload.get(0));
            }
        }
    }

    /**
     * A file is kept when its name up to the last dot is in validFileNames, e.g. "abc123.bin" is
     * kept when "abc123" is valid; names with no dot or starting with a dot (pos <= 0) are never
     * deleted.
     */
    public void clearStaleELDUpgradeFiles(Context context, LinkedHashSet<String> validFileNames) {
        File newsFileDir = ELDVersion.local_file_path(context);
        File[] imageFiles = newsFileDir.listFiles();
        DebugLog.d(TAG, "****************************************");
        DebugLog.d(TAG, "clearStaleELDUpgradeFiles");
        DebugLog.d(TAG, "valid fileNames: " + validFileNames.toString());
        DebugLog.d(TAG, "file path: " + newsFileDir);
        // listFiles returns null when the directory is missing or unreadable, in which case
        // nothing is swept.
        if (imageFiles != null) {
            for (File file : imageFiles) {
                int pos = file.getName().lastIndexOf(".");
                if (pos > 0) {
                    String fileName = file.getName().substring(0, pos);
                    DebugLog.d(TAG, file.getName() + "  " + fileName);
                    if (!validFileNames.contains(fileName)) {
                        FileUtil.deleteFileOrDirectoryRecursive(file);
                    }
                }
            }
        }
        DebugLog.d(TAG, "****************************************");
    }

    /**
     * Starts work only when the local file is not already ready; a ready version starts no thread
     * and leaves the queue unchanged.
     */
    private void startELDUpgradeFileDownload(final Context context, final ELDVersion eldVersion) {
        boolean readyForUpdate = eldVersion.is_ready_for_update(context);
        DebugLog.d(TAG, "startELDUpgradeFileDownload: " + eldVersion.toString() + " ready_for_update: " + readyForUpdate);
        if (!readyForUpdate) {
            eldVersion.clear_local_file(context);
            // At most one download thread runs; when one is alive, this call returns and the
            // running thread's cleanup starts the next queued version.
            if (downloadThread == null || !downloadThread.isAlive()) {
                downloadThread = new Thread(new Runnable() {
                    public void run() {
                        File file = eldVersion.local_file(context);
                        HTTPResponseObject downloadResponseObject = new HTTPConnection().downloadFile(eldVersion.archive_upload_url, null, null, file.getAbsolutePath(), null);
                        DebugLog.d(TAG, "startELDUpgradeFileDownload response: " + downloadResponseObject.statusCode + " url: " + eldVersion.archive_upload_url);
                        // A 200 response is still checked with is_ready_for_update, and the file
                        // is removed if the check fails; any other status removes the partial
                        // file.
                        switch (downloadResponseObject.statusCode) {
                            case 200:
                                if (!eldVersion.is_ready_for_update(context)) {
                                    eldVersion.clear_local_file(context);
                                }
                                break;
                            default:
                                // clear the local file after a failed download
                                eldVersion.clear_local_file(context);
                                break;
                        }
                        // Locks the controller so removing the finished head and starting the next
                        // item cannot interleave with checkELDDevicesForUpdates; downloads
                        // continue recursively until the queue is empty.
                        synchronized (ELDController.this) {
                            downloadThread = null;
                            eldVersionsToDownload.remove(0);
                            if (!eldVersionsToDownload.isEmpty()) {
                                startELDUpgradeFileDownload(context, eldVersionsToDownload.get(0));
                            }
                        }
                    }
                });
                downloadThread.start();
            }
        }
    }

    /**
     * When no vehicle can be resolved, returns a breadcrumb holding only the offline id, which is
     * not saved; otherwise it stores hour, epoch hour and odometer with status "pending".
     */
    public synchronized HourlyBreadcrumb createHourlyBreadcrumb(Context context, ELDMessage eldMessage) {
        HourlyBreadcrumb hourlyBreadcrumb = new HourlyBreadcrumb();
        hourlyBreadcrumb.offline_id = eldMessage.offline_id;
        Vehicle vehicle = getInstance().getVehicleForELDEvent(context, eldMessage);
        if (vehicle != null) {
            hourlyBreadcrumb.vehicle_id = vehicle.id;
            hourlyBreadcrumb.hour = eldMessage.hour;
            hourlyBreadcrumb.hour_epoch = TimeUtil.convertTimeToSeconds(eldMessage.hour);
            hourlyBreadcrumb.veh_odo = eldMessage.veh_odo;
            DataManager.getInstance(context).upsertHourlyBreadcrumb(hourlyBreadcrumb, "pending");
        }
        return hourlyBreadcrumb;
    }

    /**
     * create a new mobile_disconnected eld_message event type
     * copy fields from the most recent message and add a diagnostic value
     */
    public synchronized void createMobileDisconnectedELDMessage(Context context, int reason, String errorMessage, long eldMessageCreatedEpoch) {
        User user = GlobalData.getInstance().getUser(context);
        if (recentMessage != null && user != null) {
            ELDMessage eldMessage = new ELDMessage();
            eldMessage.created_epoch = eldMessageCreatedEpoch;
            eldMessage.driver_id = user.id;
            eldMessage.event_id = -10;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("error_msg", errorMessage);
                jsonObject.put("last_rx_offline_id", recentMessage.offline_id);
                jsonObject.put("last_rx_type", recentMessage.type);
                jsonObject.put("last_rx_created_epoch", recentMessage.created_epoch);

                // Milliseconds become decimal seconds through the string form of the double, so
                // 1500 ms is stored as 1.5 rather than as a long binary expansion.
                BigDecimal lastRxMobileEpoch = new BigDecimal(Double.toString(lastRxMessageTimeMs / 1000.0));
                jsonObject.put("last_rx_mobile_epoch", lastRxMobileEpoch);
                BigDecimal lastAckMobileEpoch = new BigDecimal(Double.toString(lastAckSentTimeMs / 1000.0));
                jsonObject.put("last_ack_mobile_epoch", lastAckMobileEpoch);
                jsonObject.put("is_foreground", LifeCycleHandler.isApplicationInForeground());
                jsonObject.put("is_terminating", false);
                jsonObject.put("socket_connect_offline_id", socketConnect != null ? socketConnect.offline_id : null);

                jsonObject.put("bluetooth_enabled", DeviceUtil.isBluetoothEnabled());
                jsonObject.put("bluetooth_uuid", bluetoothSocketConnectedUUID);
                jsonObject.put("device_model", Build.MODEL);

                eldMessage.lbb_diag_value = jsonObject.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            eldMessage.gps_accuracy = recentMessage.gps_accuracy;
            eldMessage.gps_lat = recentMessage.gps_lat;
            eldMessage.gps_lon = recentMessage.gps_lon;
            eldMessage.identifier = recentMessage.identifier;
            eldMessage.model = recentMessage.model;
            eldMessage.offline_id = UUID.randomUUID().toString().toLowerCase(Locale.US);
            eldMessage.reason = reason;
            eldMessage.type = "mobile_disconnected";
            String blob = APIDataParser.getJsonBlobFromELDMessage(eldMessage);
            if (blob != null) {
                mobileDisconnected = eldMessage;
                DataManager.getInstance(context).upsertRawELDMessage(eldMessage, blob);
                DebugLog.i(TAG, "createMobileDisconnectedELDMessage: " + eldMessage.toString() + "    blob: " + blob);
            }
        }
    }

    /**
     * Copies baseELDEvent, resolves the vehicle with no message (selected vehicle, then the user's
     * current vehicle) and stamps the given epoch and code; it sets location and sync status but
     * saves nothing.
     */
    public synchronized ELDEvent createELDEvent(Context context, long eldEpoch, int eldCode, ELDEvent baseELDEvent) {
        User user = GlobalData.getInstance().getUser(context);
        Vehicle vehicle = getInstance().getVehicleForELDEvent(context, null);
        ELDEvent newELDEvent = new ELDEvent(baseELDEvent);
        newELDEvent.update_attributes(user, vehicle.id, vehicle.eld_device != null ? vehicle.eld_device.id : null, null);
        newELDEvent.set_time(TimeUtil.convertSecondsToTime(eldEpoch));
        newELDEvent.set_type_code_helper(eldCode);
        newELDEvent.origin = 2;
        newELDEvent.status = 1;

        updateELDEventLocation(context, newELDEvent, null, null);
        DebugLog.v(TAG, "createELDEvent: " + baseELDEvent.toString());
        return newELDEvent;
    }

    /**
     * Overload with no explicit location string; see the six-argument version for how createEvent
     * changes what is saved.
     */
    public synchronized ELDEvent createELDEventWithCodeType(Context context, ELDMessage eldMessage, int typeCode, User user, boolean createEvent) {
        return createELDEventWithCodeType(context, eldMessage, typeCode, user, null, createEvent);
    }

    /**
     * With createEvent, the matching log Event (and any special-driving records) and the ELD event
     * are saved together in one batch; without it, only the ELD event is saved. Either way the
     * vehicle must resolve, since vehicle.id is read.
     */
    public synchronized ELDEvent createELDEventWithCodeType(Context context, ELDMessage eldMessage, int typeCode, User user, String eventLocation, boolean createEvent) {
        Vehicle vehicle = getInstance().getVehicleForELDEvent(context, eldMessage);
        ELDEvent newELDEvent = ELDEvent.createELDEventWithTypeCode(eldMessage, typeCode, 1, 1, user, vehicle.id, vehicle.eld_device != null ? vehicle.eld_device.id : null);
        DebugLog.v(TAG, "createELDEvent: " + newELDEvent.toString() + " fromMessage: " + eldMessage.toString() + " createEvent: " + createEvent, true);
        if (createEvent) {
            // Built before the location update, so the Event copies the ELD event's fields as they
            // stand at this point; the ELD event then gets its sync status and any eventLocation.
            List<BaseModel> list = createEventFromELDEvent(context, newELDEvent, null, null, user);
            updateELDEventLocation(context, newELDEvent, eventLocation, null);
            list.add(newELDEvent);
            DataManager.getInstance(context).upsertEventAndELDEventList(list);
            // For an identified driver's event of type 1, the vehicle is also added to the log
            // covering that time, when such a log exists.
            if (newELDEvent.driver_id != -1 && newELDEvent.type == 1) {
                Log log = LogsController.getInstance().getLogForTime(context, newELDEvent.time_long());
                if (log != null) {
                    log.add_vehicle_id(newELDEvent.vehicle_id);
                }
            }
        } else {
            // THIS CALL WILL UPSERT THE ELDEVENT
            updateELDEventLocationAndUpsert(context, newELDEvent, eventLocation, null);
        }
        return newELDEvent;
    }

    /**
     * Returns an empty list unless the event has a real driver and is type 1; otherwise the list
     * holds, in order, the previous special-driving event to close (if any), a special-driving ELD
     * event (if any) and the new Event, all for the caller to save.
     */
    public synchronized List<BaseModel> createEventFromELDEvent(Context context, ELDEvent eldEvent, String location, String notes, User user) {

        List<BaseModel> result = new ArrayList<BaseModel>();
        if (eldEvent.driver_id != -1 && eldEvent.type == 1) {
            DataManager db = DataManager.getInstance(context);

            DriverLocation dl = GlobalData.getInstance().getLastAccurateLocation(context);
            eldEvent.set_location_if_acceptable(context, dl);

            // Any existing event at exactly the same time is marked deleted first, so two log
            // entries never share a timestamp.
            Event overlappingEvent = db.getEventAtTime(eldEvent.time);
            if (overlappingEvent != null) {
                DebugLog.w(TAG, "! deleting event at the same time: " + overlappingEvent.toString());
                db.upsertEvent(overlappingEvent, "delete", true);
            }

            Event event = new Event(eldEvent, user);
            if (location != null) {
                event.location = location;
            }
            event.notes = notes;

            // check for sds
            ELDEvent eldSDSEvent = null;
            int sdsMode = ELDSDSController.getInstance().getCacheMode(context);
            long sdsTimeMS = ELDSDSController.getInstance().getCacheTime(context);
            String sdsNotes = ELDSDSController.getInstance().getCacheNotes(context);
            long diff = Math.abs(event.time_long() - sdsTimeMS);
            DebugLog.v(TAG, "sdsMode: " + sdsMode + " sdsTime: " + sdsTimeMS + " vs eventTime: " + event.toString() + " diff: " + diff);
            // The cached special-driving selection applies to events at or after its time, or
            // within 300 seconds either side: a cache time of 1200 and an event at 1000 give diff
            // 200, so it still applies.
            if (event.time_long() >= sdsTimeMS || diff < 300) {
                boolean createStandardSDS = false;
                switch (sdsMode) {
                    // Mode 1 with personal conveyance enabled turns a driving event into off duty
                    // and adds a code 31 ELD event whose offline id marks the start of the special
                    // status; otherwise it falls back to the standard case.
                    case 1:
                        if (user.personal_conveyance_enabled && TextUtils.equals(event.type, "driving")) {
                            event.type = "off_duty";
                            event.notes = sdsNotes;
                            eldEvent.set_type_code("off_duty");
                            eldEvent.notes = sdsNotes;
                            eldSDSEvent = createELDEvent(context, event.time_long(), 31, eldEvent);
                            event.start_sds_eld_event_offline_id = eldSDSEvent.offline_id;
                            DebugLog.i(TAG, "*** driving -> personal conveyance");
                        } else {
                            createStandardSDS = true;
                        }
                        break;
                    // Mode 2 with yard moves enabled turns driving into on duty and adds a code 32
                    // ELD event as the special-status start; otherwise it falls back to the
                    // standard case.
                    case 2:
                        if (user.yard_moves_enabled && TextUtils.equals(event.type, "driving")) {
                            event.type = "on_duty";
                            event.notes = sdsNotes;
                            eldEvent.set_type_code("on_duty");
                            eldEvent.notes = sdsNotes;
                            eldSDSEvent = createELDEvent(context, event.time_long(), 32, eldEvent);
                            event.start_sds_eld_event_offline_id = eldSDSEvent.offline_id;
                            DebugLog.i(TAG, "*** driving -> yard move");
                        } else {
                            createStandardSDS = true;
                        }
                        break;
                }

                // The standard case adds a code 30 ELD event and writes its offline id as the end
                // marker on the last event, if that event is a special driving status; a mode
                // other than 1 or 2 reaches neither branch and adds no such event.
                if (createStandardSDS) {
                    eldSDSEvent = createELDEvent(context, event.time_long(), 30, eldEvent);
                    // end any previous special situation
                    Event lastEvent = LogsController.getInstance().getLastEvent(context);
                    if (lastEvent.is_special_driving_status()) {
                        lastEvent.end_sds_eld_event_offline_id = eldSDSEvent.offline_id;
                        lastEvent.sync_status = "update";
                        result.add(lastEvent);
                        DebugLog.i(TAG, "*** setting special driving event end_sds_eld_event_offline_id: " + lastEvent.toString());
                    } else {
                        DebugLog.e(TAG, "cannot set end_sds_eld_event_offline_id -- last event is not special driving " + lastEvent.toString());
                    }
                }

                if (eldSDSEvent != null) {
                    result.add(eldSDSEvent);
                }

                // create an odometer for the eld event
                ELDOdometerController.createOdometer(context, eldEvent);
            }
            result.add(event);
            DebugLog.v(TAG, "createEvent: " + event.toString());
        }
        return result;
    }

    /**
     * Builds an ELD event from an existing log Event; saveToDataBase chooses between saving it
     * right away and only setting its location and sync status for the caller to save.
     */
    public ELDEvent createELDEventFromEvent(Context context, Event event, User user, Integer vehicleID, Integer eldDeviceID, String eldMessageOfflineID, boolean saveToDataBase) {
        ELDEvent newELDEvent = ELDEvent.createELDEventFromEvent(event, user, vehicleID, eldDeviceID, eldMessageOfflineID);
        if (saveToDataBase) {
            updateELDEventLocationAndUpsert(context, newELDEvent, null, null);
        } else {
            updateELDEventLocation(context, newELDEvent, null, null);
        }
        DebugLog.i(TAG, "createELDEventFromEvent: " + newELDEvent.toString() + " -- from event: " + event.toString());
        return newELDEvent;
    }

    // DOES NOT UPSERT TO THE DATABASE
    public ELDEvent updateELDEventLocation(Context context, ELDEvent eldEvent, String location, String note) {
        DriverLocation dl = GlobalData.getInstance().getLastAccurateLocation(context);
        boolean acceptedLatLon = eldEvent.set_location_if_acceptable(context, dl);

        boolean isPendingDriving = false;
        if (eldEvent.driver_id == -1 && eldEvent.type == 1) {
            isPendingDriving = true;
        }
        // An explicit location string or note replaces what the GPS step set; null arguments leave
        // those fields as they are.
        if (location != null) {
            eldEvent.set_location(location);
        }
        if (note != null) {
            eldEvent.notes = note;
        }

        // unacceptable lat lon and not too old for a gps update
        if (!acceptedLatLon && !eldEvent.is_too_old_for_gps_update()) {
            eldEvent.sync_status = isPendingDriving ? "pending" : "update_needs_gps";
            needsLocationUpdate = true;
        } else {
            eldEvent.sync_status = isPendingDriving ? "pending" : "create";
        }
        return eldEvent;
    }

    /**
     * Saves with the sync status that updateELDEventLocation just chose, so that call must come
     * first.
     */
    public void updateELDEventLocationAndUpsert(Context context, ELDEvent eldEvent, String location, String notes) {
        updateELDEventLocation(context, eldEvent, location, notes);
        DataManager.getInstance(context).upsert(eldEvent, eldEvent.sync_status);
        DebugLog.d(TAG, "upsertELDEvent: " + eldEvent.toString());
    }

    /**
     * Marks the event inactive (status 2) and saves it as "update", keeping the needs-GPS marker
     * when the event was still waiting for a position; an unknown offline id does nothing.
     */
    public void deactivateELDEventWithOfflineId(Context context, String offlineId) {
        DebugLog.w(TAG, "destroyELDEventWithOfflineId: " + offlineId);
        DataManager db = DataManager.getInstance(context);
        ELDEvent eldEvent = db.getELDEventWithOfflineId(offlineId);
        if (eldEvent != null) {
            DebugLog.w(TAG, "changing ELDEvent.status to inactive: " + eldEvent.toString());
            eldEvent.status = 2;
            String syncStatus = "update";
            if (TextUtils.equals(eldEvent.sync_status, "update_needs_gps") ||
                    TextUtils.equals(eldEvent.sync_status, "synced_needs_gps")) {
                syncStatus = "update_needs_gps";
            }
            db.upsert(eldEvent, syncStatus);
        }
    }

    /**
     * Undoes the current driving period: it unassigns the last event, refreshes logs, stops the
     * stationary timer and resets motion to stopped. If the saved previous message is
     * vehicle_stopped, it also adds an unidentified on-duty record, then optionally clears that
     * message and the user's vehicle and sends an analytics event.
     */
    public void unassignLastDrivingELDEvent(Context context, String reason, boolean clearUserCurrentVehicle, boolean clearPreviousELDMessage, boolean userExited) {
        DataManager db = DataManager.getInstance(context);
        // lastEvent is read before any check, and its toString feeds the log line, so a null last
        // event is not handled here.
        Event lastEvent = db.getLastEvent();
        DebugLog.i(TAG, "unassignLastDrivingELDEvent: " + reason + "  clearCurrentVehicle: " + clearUserCurrentVehicle + "  userExited: " + userExited + "  lastEvent: " + lastEvent.toString(), true);
        if (!LogsController.getInstance().isLastEventDrivingOrSDS(context)) {
            DebugLog.w(TAG, "Attempted to unassign a non-driving event: " + lastEvent.toString());
        } else {
            ELDEvent eldEvent = db.getELDEventWithOfflineId(lastEvent.eld_event_offline_id);
            // A driving event with no matching ELD event is only reported remotely; nothing is
            // changed or tracked.
            if (eldEvent == null) {
                RemoteLogUtil.sendRemoteLog(context, "Attempted to unassign a driving event (" + lastEvent.offline_id + "), with no related ELD Event: " + lastEvent.eld_event_offline_id);
            } else {
                deleteAndUnassignEvent(context, lastEvent);
                // needs to refresh the event list
                LogsController.getInstance().updateData(context, "unassign_last_driving_eld_event", GlobalData.getInstance().getUser(context), true, true, true);
                ELDStationaryTimer.getInstance().stopTimer("unassign-last-driving");
                // reset vehicle motion
                setVehicleMotion(VEHICLE_STOPPED);

                ELDMessage previousMessage = ELDMessageUtil.loadPreviousMessage(context);
                if (previousMessage != null) {
                    if (TextUtils.equals(previousMessage.type, "vehicle_stopped")) {
                        // Setting the id to -1 makes the on-duty ELD event created next belong to
                        // no driver.
                        User user = GlobalData.getInstance().getUser(context);
                        user.id = -1;
                        // create an unidentified on duty event
                        createELDEventWithCodeType(context, previousMessage, 14, user, false);
                    }

                    if (clearPreviousELDMessage) {
                        ELDMessageUtil.clearPreviousMessage(context);
                    }
                }

                if (clearUserCurrentVehicle) {
                    clearUserCurrentVehicle(context);
                }

                JSONObject props = new JSONObject();
                try {
                    props.put("Reason", reason);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
                mixpanel.track(userExited ? "Force Exited Driving Mode" : "Automatic Force Exited Driving Mode", props);
            }
        }
    }

    /**
     * this method will also handle Special Driving (SDS) Status by creating an Unidentified Driving eld event
     */
    public void deleteAndUnassignEvent(Context context, Event eventToDelete) {
        List<BaseModel> objects = new ArrayList<BaseModel>();

        final DataManager db = DataManager.getInstance(context);
        DebugLog.i(TAG, "==========", true);
        DebugLog.i(TAG, "delete Event: " + eventToDelete, true);
        if (eventToDelete == null || !eventToDelete.eld_enabled()) {
            String errorMessage = "Attempted to deleteAndUnassignEvent null Event or non-eld enabled Event: " + eventToDelete;
            DebugLog.e(TAG, errorMessage, true);
            RemoteLogUtil.sendRemoteLog(context, errorMessage, DebugLog.getHistory(context), false);
        } else {
            ELDEvent eldEvent = db.getELDEventWithOfflineId(eventToDelete.eld_event_offline_id);
            if (eldEvent == null) {
                String errorMessage = "Attempted to deleteAndUnassignEvent Event: " + eventToDelete + " with no related ELD Event: " + eventToDelete.eld_event_offline_id;
                DebugLog.e(TAG, errorMessage, true);
                RemoteLogUtil.sendRemoteLog(context, errorMessage, DebugLog.getHistory(context), false);
            } else {
                if (eventToDelete.is_special_driving_status()) {
                    eldEvent.status = 2;

                    ELDEvent start_sds_eld_event = db.getELDEventWithOfflineId(eventToDelete.start_sds_eld_event_offline_id);
                    if (start_sds_eld_event != null) {
                        start_sds_eld_event.status = 2;
                        objects.add(start_sds_eld_event);
                        DebugLog.i(TAG, "deactivate sds start: " + start_sds_eld_event, true);
                    }

                    ELDEvent end_sds_eld_event = db.getELDEventWithOfflineId(eventToDelete.end_sds_eld_event_offline_id);
                    if (end_sds_eld_event != null) {
                        end_sds_eld_event.status = 2;
                        objects.add(end_sds_eld_event);
                        DebugLog.i(TAG, "deactivate sds end: " + end_sds_eld_event, true);
                    }

                    // create unidentified driving event
                    ELDEvent unidentifiedDrivingEvent = new ELDEvent(eldEvent);
                    unidentifiedDrivingEvent.driver_id = -1;
                    unidentifiedDrivingEvent.status = 1;
                    unidentifiedDrivingEvent.set_type_code_helper(13);
                    objects.add(unidentifiedDrivingEvent);
                    DebugLog.i(TAG, "create unidentified driving: " + unidentifiedDrivingEvent, true);
                } else {
                    eldEvent.driver_id = -1;
                }

                eventToDelete.sync_status = "delete";
                // A record that was synced but still lacked GPS goes back to "update_needs_gps",
                // so the pending position is not lost when it is resent.
                eldEvent.sync_status = TextUtils.equals(eldEvent.sync_status, "synced_needs_gps") ? "update_needs_gps" : "update";
                DebugLog.i(TAG, "De-activate / Unassign ELDEvent: " + eldEvent, true);

                objects.add(eventToDelete);
                objects.add(eldEvent);
                db.upsertEventAndELDEventList(objects);
                DebugLog.i(TAG, "==========", true);
            }
        }
    }

    /**
     * deletes or unassigns the events after the given time, and unassigns the previous event if it is driving
     */
    public void deleteEventsAfterTime(Context context, long timeAllowedInSeconds) {
        DebugLog.i(TAG, "deleting events between time: " + timeAllowedInSeconds + " and now...");

        // get previous event too - might need to delete it
        Event previousEvent = null;
        List<Event> afterEvents = new ArrayList<Event>();
        List<Event> events = LogsController.getInstance().getEvents(context, true);
        boolean changeMade = false;

        for (int i = events.size() - 1; i >= 0; i--) {
            Event event = events.get(i);
            if (event.time_long() < timeAllowedInSeconds) {
                previousEvent = event;
                break;
            } else if (event.time_long() > timeAllowedInSeconds) {
                afterEvents.add(event);
            }
        }

        // An ELD-enabled driving or special-driving event just before the cut-off is unassigned,
        // because its period would otherwise run into the removed span.
        if (previousEvent != null && previousEvent.eld_enabled() && LogsController.getInstance().isEventDrivingOrSDS(previousEvent)) {
            sendMixpanelEvent(context, "Automatic Unassign Driving", previousEvent);
            deleteAndUnassignEvent(context, previousEvent);
            changeMade = true;
        }

        if (afterEvents.size() > 0) {
            changeMade = true;
            DataManager db = DataManager.getInstance(context);
            for (Event afterEvent : afterEvents) {
                if (afterEvent.eld_enabled()) {
                    ELDEvent eldEvent = db.getELDEventWithOfflineId(afterEvent.eld_event_offline_id);
                    // events not created from an ELDMessage are deleted and deactivated, the others are unassigned
                    if (eldEvent == null || TextUtils.isEmpty(eldEvent.eld_message_offline_id)) {
                        List<BaseModel> objects = new ArrayList<BaseModel>();
                        afterEvent.sync_status = "delete";
                        objects.add(afterEvent);
                        if (eldEvent != null) {
                            eldEvent.status = 2;
                            objects.add(eldEvent);
                        }
                        DebugLog.i(TAG, "delete and deactivate: " + afterEvent + "  " + eldEvent, true);
                        db.upsertEventAndELDEventList(objects);
                    } else {
                        if (LogsController.getInstance().isEventDrivingOrSDS(afterEvent)) {
                            sendMixpanelEvent(context, "Automatic Unassign Driving", afterEvent);
                        }
                        deleteAndUnassignEvent(context, afterEvent);
                    }
                }
            }
        }
        // Logs are refreshed only once, after all changes, and only if something was changed.
        if (changeMade) {
            // needs to refresh the event list
            LogsController.getInstance().updateData(context, "delete_future_events", GlobalData.getInstance().getUser(context), true, true, true);
        }
    }

    /**
     * check if an event already exists at a UTC timestamp and if there is an ELDEvent for it
     * that was created from the same ELDMessage
     */
    public boolean doesDuplicateELDEventExist(Context context, ELDMessage eldMessage) {
        String utcTimeString = TimeUtil.convertSecondsToTime(eldMessage.created_epoch);
        DataManager db = DataManager.getInstance(context);
        Event event = db.getEventAtTime(utcTimeString);
        ELDEvent eldEvent = db.getELDEventWithOfflineId(event != null ? event.eld_event_offline_id : null);
        DebugLog.w(TAG, "doesDuplicateELDEventExist at " + eldMessage.created_epoch + " " + utcTimeString + "  event: " + event + "  eldEvent: " + eldEvent);
        boolean result = false;
        if (event != null && eldEvent != null && TextUtils.equals(eldEvent.eld_message_offline_id, eldMessage.offline_id)) {
            String errorMessage = "duplicate / existing Event and ELDEvent exist using eld_message_offline_id: " + event.toString() + "  " + eldEvent.toString() + "  " + eldMessage.toString();
            DebugLog.e(TAG, errorMessage, true);
            RemoteLogUtil.sendRemoteLog(context, errorMessage, DebugLog.getHistory(context), false);
            result = true;
        }
        return result;
    }

    /**
     * False until setCanSetELDTime receives a server time close to the phone clock.
     */
    private boolean canSetELDTime = false;

    public boolean canSetELDTime() {
        DebugLog.v(TAG, "canSetELDTime: " + canSetELDTime);
        return canSetELDTime;
    }

    /**
     * Allows setting device time only when the server time is within 5 minutes (300000 ms) of the
     * phone clock: a server time 4 minutes ahead gives diff 240000, so it is allowed; an empty
     * string disallows it.
     */
    public void setCanSetELDTime(String serverTime) {
        if (TextUtils.isEmpty(serverTime)) {
            canSetELDTime = false;
        } else {
            // within 5 minutes
            long serverTimeMS = TimeUtil.convertTimeToMilliSeconds(serverTime);
            long nowMS = System.currentTimeMillis();
            long diff = Math.abs(serverTimeMS - nowMS);
            canSetELDTime = diff < (5 * 60 * 1000);
            DebugLog.v(TAG, "canSetELDTime: " + canSetELDTime + " diff: " + diff);
        }
    }

    public synchronized void setVehicleMotion(int index) {
        setVehicleMotion(index, false);
    }

    /**
     * Listeners are called only when the value changes, so setting the same motion twice notifies
     * once; initDriving is passed through unchanged.
     */
    public synchronized void setVehicleMotion(int index, boolean initDriving) {
        DebugLog.d(TAG, "setVehicleMotion: " + index + "  initDriving: " + initDriving + "  listeners: " + vehicleMotionListeners.size());
        if (vehicleMotion != index) {
            vehicleMotion = index;
            for (VehicleMotionListener listener : vehicleMotionListeners) {
                if (listener != null) {
                    listener.update(vehicleMotion, initDriving);
                }
            }
        }
    }

    public int getVehicleMotion() {
        return vehicleMotion;
    }

    /**
     * Duplicates are not filtered, so a listener added twice is called twice per change.
     */
    public void setVehicleMotionListener(VehicleMotionListener listener) {
        vehicleMotionListeners.add(listener);
    }

    /**
     * Removal happens about 500 ms later on a new thread, so the listener may still get an update
     * in that window; an interrupted sleep skips the removal.
     */
    public void clearVehicleMotionListener(final VehicleMotionListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // remove the listener after a short delay
                    Thread.currentThread().sleep(500);
                    if (listener != null) {
                        vehicleMotionListeners.remove(listener);
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * processes the persisted ELDMessages received on socket connect.
     * the messages are split into unidentified messages and driver messages,
     * then the lock screen is shown and the pending ELDEvents are processed.
     */
    public synchronized void processMessages(Context context, ELDMessage previousMessage, LocationService locationService) {

        final DataManager db = DataManager.getInstance(context);
        final List<ELDMessage> messages = db.getAllPersistentELDMessages();
        final Event lastEvent = LogsController.getInstance().getLastEvent(context);
        final Log currentLog = LogsController.getInstance().getLogForToday(context);

        if (messages.size() == 0 || lastEvent == null) {
            // short-circuit
        } else {
            DebugLog.i(TAG, "*");
            DebugLog.i(TAG, "*");
            DebugLog.i(TAG, "********************************************************************************");
            DebugLog.i(TAG, "processMessages vehicle_motion: " + getVehicleMotion() + "  current_event: " + lastEvent.toString());
            DebugLog.i(TAG, "********************************************************************************");
            DebugLog.v(TAG, "messages.size: " + messages.size() + " -- socket connect time: " + socketConnect.created_epoch);
            if (DEBUG_DRIVING_PERIODS) {
                for (ELDMessage eldMessage : messages) {
                    DebugLog.v(TAG, eldMessage.toString());
                }
            }
            // Messages at indexes below this value are treated as unidentified; it stays 0 when
            // none are.
            int unidentifiedLastIndex = 0;
            // One past the index of the newest message older than the socket connect, or -1 when
            // no message is older.
            int firstIndexBeforeSocketConnectIndex = -1;

            // if different LBB, set minimum unidentified index to the last message from the other LBB
            int minUnidentifiedLastIndex = 0;

            // The split is searched only when the oldest message predates the connect and either
            // the connect was forced or the driver was not already driving.
            ELDMessage firstELDMessage = messages.get(0);
            if (firstELDMessage.created_epoch < socketConnect.created_epoch
                    && (socketConnect.forced || !LogsController.getInstance().isLastEventDrivingOrSDS(context))) {

                // When the first message came from another device, every message up to the last
                // one from a different identifier is unidentified: with identifiers A, A, B, B and
                // a connect from B, the backward search stops at index 1, so the minimum becomes
                // 2.
                if (!TextUtils.equals(firstELDMessage.identifier, socketConnect.identifier)) {
                    for (int i = messages.size() - 1; i >= 0; i--) {
                        ELDMessage eldMessage = messages.get(i);
                        if (!TextUtils.equals(eldMessage.identifier, socketConnect.identifier)) {
                            minUnidentifiedLastIndex = (i + 1);
                            break;
                        }
                    }
                }

                // step backwards through the messages before the socket connect,
                // looking for a vehicle stop longer than 6 minutes
                boolean break_loop = false;
                ELDMessage lastVehicleMoving = null;
                // Forced connects make every pre-connect message unidentified. Otherwise a stop
                // followed by more than 360 seconds without movement ends the search: with a
                // connect at 1000 and the newest earlier message a stop at 500, 1000 - 500 = 500 >
                // 360 gives a split at i + 1.
                for (int i = messages.size() - 1; i >= 0; i--) {
                    ELDMessage eldMessage = messages.get(i);
                    if (eldMessage.created_epoch < socketConnect.created_epoch) {
                        if (firstIndexBeforeSocketConnectIndex == -1) {
                            firstIndexBeforeSocketConnectIndex = i + 1;
                        }
                        if (socketConnect.forced) {
                            unidentifiedLastIndex = i + 1;
                            break;
                        } else {
                            switch (eldMessage.type) {
                                case "vehicle_moving":
                                    DebugLog.i(TAG, "lastMoving: " + eldMessage.type);
                                    lastVehicleMoving = eldMessage;
                                    break;
                                case "vehicle_stopped":
                                    if (lastVehicleMoving == null) {
                                        if (socketConnect.created_epoch - eldMessage.created_epoch > 60 * 6) {
                                            unidentifiedLastIndex = i + 1;
                                            break_loop = true;
                                        }
                                    } else {
                                        // The gap is measured to the moving message that came
                                        // after this stop; a gap of 360 seconds or less counts as
                                        // a brief halt within the same period.
                                        long gapSeconds = lastVehicleMoving.created_epoch - eldMessage.created_epoch;
                                        if (gapSeconds > 60 * 6) {
                                            unidentifiedLastIndex = i + 1;
                                            break_loop = true;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (break_loop) {
                        break;
                    }
                }
            }

            // reconnection
            if (unidentifiedLastIndex == 0 && !LogsController.getInstance().isLastEventDrivingOrSDS(context)) {
                if (TextUtils.equals(messages.get(0).type, "vehicle_stopped")) {
                    unidentifiedLastIndex++;  // move 1 message forward
                }
            }

            // If the previous session used another device and ended within 360 seconds of this
            // connect, and the first message is within 360 seconds after that previous message,
            // all pre-connect messages become unidentified.
            if (previousMessage != null && !TextUtils.equals(previousMessage.identifier, firstELDMessage.identifier)) {
                // different LBB and the previous message is within 6 minutes of the socket connect
                if (socketConnect.created_epoch - previousMessage.created_epoch <= 60 * 6) {
                    if (firstELDMessage.created_epoch < previousMessage.created_epoch + 60 * 6) {
                        unidentifiedLastIndex = firstIndexBeforeSocketConnectIndex;
                        DebugLog.w(TAG, "found data from different LBB, setting unidentified index to " + unidentifiedLastIndex, true);
                    }
                }
            }


            // messages intersecting a non-eld enabled period are unidentified
            if (firstELDMessage.created_epoch < socketConnect.created_epoch) {
                // Pre-connect messages that start before today's log and overlap a period with ELD
                // disabled are all marked unidentified.
                if (firstELDMessage.created_epoch < currentLog.utc_start_time_long()) {
                    if (LogsController.getInstance().isNonELDEnabledPeriod(context, firstELDMessage.created_epoch, socketConnect.created_epoch)) {
                        unidentifiedLastIndex = firstIndexBeforeSocketConnectIndex;
                        DebugLog.w(TAG, "messages intersects non-eld enabled period, setting unidentified index to " + unidentifiedLastIndex, true);
                    }
                }
            }

            // The max also lifts a -1 boundary (no pre-connect messages) back to at least 0, so
            // subList is never called with a negative index.
            unidentifiedLastIndex = Math.max(minUnidentifiedLastIndex, unidentifiedLastIndex);
            DebugLog.v(TAG, "unidentifiedLastIndex: " + unidentifiedLastIndex);
            List<ELDMessage> processQueue;
            if (unidentifiedLastIndex != 0) {
                List<ELDMessage> unidentified = messages.subList(0, unidentifiedLastIndex);
                processUnidentifiedMessages(context, unidentified, locationService);
                // the remaining messages belong to the driver
                processQueue = messages.subList(unidentifiedLastIndex, messages.size());
            } else {
                processQueue = messages;
            }
            processDriverMessages(context, processQueue, locationService);
            // The sublists are views of messages and are not used after this point, so clearing
            // the backing list here is harmless; the database store is then cleared so the same
            // messages are not processed twice.
            messages.clear();
            db.clearPersistentELDMessages();
            // Shown after driver processing, because it checks whether the last event is now
            // driving.
            showLockScreen(context);
            processPendingELDEvents(context);

            DebugLog.i(TAG, "********************************************************************************");
            DebugLog.i(TAG, "*");
            DebugLog.i(TAG, "*");
        }
    }

    /**
     * Replays messages as unidentified (driver -1) with a local motion state. A move from stopped
     * starts a code 13 record, and a move from moving also marks the previous one for update. A
     * stop is on duty (code 14) when it is the first or last message or the next one is at least
     * 360 s later; otherwise it is a stationary pause.
     */
    private void processUnidentifiedMessages(Context context, List<ELDMessage> messages, LocationService locationService) {
        if (messages.size() != 0) {

            // types: stationary, moving, stopped
            int type = VEHICLE_STOPPED;
            User user = GlobalData.getInstance().getUser(context);
            user.id = -1;
            ELDEvent currentEldEvent = null;
            ELDEvent unidentifiedDrivingEvent = null;
            ELDEvent onDutyEvent = null;

            // DEBUG LOGGING
            ELDMessage dm_moving = null;
            ELDMessage dm_stopped = null;
            long dm_secondsBetweenEvents = 0;

            DebugLog.i(TAG, "----------------------------------------");
            DebugLog.i(TAG, "process UNIDENTIFIED messages: " + messages.size());
            for (int i = 0; i < messages.size(); i++) {
                ELDMessage eldMessage = messages.get(i);
                ELDMessage nextELDMessage = i + 1 >= messages.size() ? null : messages.get(i + 1);
                //
                DebugLog.i(TAG, "processUnidentifiedMessage: " + eldMessage, true);
                switch (eldMessage.type) {
                    case "vehicle_moving": {
                        // DEBUG LOGGING
                        dm_moving = eldMessage;

                        // Resuming after a short halt continues the current driving record, so no
                        // new one is made; continue also skips the debug block for this message.
                        if (type == VEHICLE_STATIONARY) {
                            DebugLog.d(TAG, "vehicle is stationary, but now moving again");
                            type = VEHICLE_MOVING;
                            continue;
                        } else {
                            if (type == VEHICLE_MOVING) {
                                if (currentEldEvent != null) {
                                    // the vehicle is already moving, so mark the last pending driving event for update
                                    DebugLog.w(TAG, "*** vehicle is already moving, set the last pending driving event to unidentified: " + currentEldEvent.toString());
                                    DataManager db = DataManager.getInstance(context);
                                    db.updateColumn(currentEldEvent.offline_id, "sync_status", "update");
                                }
                            }

                            // CREATE UNIDENTIFIED EVENT -- ALWAYS
                            unidentifiedDrivingEvent = createELDEventWithCodeType(context, eldMessage, 13, user, false);
                            // track the current event
                            currentEldEvent = unidentifiedDrivingEvent;
                            checkLocationUpdate(locationService);
                            type = VEHICLE_MOVING;
                        }
                        break;
                    }
                    case "vehicle_stopped": {
                        // DEBUG LOGGING
                        dm_stopped = eldMessage;
                        if (nextELDMessage != null) {
                            dm_secondsBetweenEvents = nextELDMessage.created_epoch - eldMessage.created_epoch;
                        }

                        // Example: a stop at 1000 with the next message at 1200 gives 200 s < 360,
                        // so the vehicle is only stationary; with the next at 1400 the gap is 400
                        // s, which ends the period with an on-duty record.
                        if (i == 0 || nextELDMessage == null || dm_secondsBetweenEvents >= 360L) {
                            onDutyEvent = createELDEventWithCodeType(context, eldMessage, 14, user, false);
                            type = VEHICLE_STOPPED;
                            currentEldEvent = null;
                        } else {
                            type = VEHICLE_STATIONARY;
                        }
                        break;
                    }
                    default:
                        break;
                }

                if (DEBUG_DRIVING_PERIODS) {
                    // DEBUG LOGGING - BE CAREFUL!
                    if (dm_stopped != null && dm_moving == null) {
                        DebugLog.w(TAG, "*** incomplete driving period end: " + dm_stopped.toString() + " ***");
                        dm_stopped = null;
                    }

                    // end of an ELDEvent driving period
                    if (dm_moving != null && dm_stopped != null) {
                        int duration = (int) (dm_stopped.created_epoch - dm_moving.created_epoch);
                        String start = TimeUtil.convertSecondsToTime(dm_moving.created_epoch);
                        String end = TimeUtil.convertSecondsToTime(dm_stopped.created_epoch);
                        DebugLog.d(TAG, "* driving period: " + start + " to " + end + "  duration: " + duration + "(s)  " + TimeUtil.getPrettyDuration(duration, true));
                        DebugLog.d(TAG, "seconds between ELDMessages: " + dm_secondsBetweenEvents);
                        dm_moving = null;
                        dm_stopped = null;
                        dm_secondsBetweenEvents = 0L;
                    }
                    if (unidentifiedDrivingEvent != null && onDutyEvent != null) {
                        int duration = (int) (onDutyEvent.time_long() - unidentifiedDrivingEvent.time_long());
                        DebugLog.i(TAG, "* DRIVING PERIOD: " + unidentifiedDrivingEvent.time + " to " + onDutyEvent.time + "  duration: " + duration + "(s)  " + TimeUtil.getPrettyDuration(duration, true));
                        unidentifiedDrivingEvent = null;
                        onDutyEvent = null;
                    }
                }
            }
            DebugLog.i(TAG, "----------------------------------------");
        }
    }

    /**
     * Replays the driver's messages through handleVehicleMoving and handleVehicleStopped, which
     * change the shared vehicleMotion. Each message is saved as the previous message after it is
     * handled, so the last one becomes the starting point for the next session.
     */
    private void processDriverMessages(Context context, List<ELDMessage> messages, LocationService locationService) {

        if (messages.size() != 0) {

            ELDMessage firstVehicleStoppedMessage = null;  // first message that created a driving event
            ELDMessage currentMoving = null;

            DebugLog.i(TAG, "----------------------------------------");
            DebugLog.i(TAG, "process DRIVER messages: " + messages.size());
            for (int i = 0; i < messages.size(); i++) {
                ELDMessage eldMessage = messages.get(i);
                ELDMessage nextELDMessage = i + 1 >= messages.size() ? null : messages.get(i + 1);
                //
                DebugLog.v(TAG, eldMessage.toString());
                switch (eldMessage.type) {
                    case "vehicle_moving": {

                        // ONLY FOR TESTING MAXIMUM DRIVING PERIOD DURATION
                        currentMoving = eldMessage;

                        ELDEvent eldEvent = handleVehicleMoving(context, eldMessage, locationService);

                        // delete the events after the first driving event
                        if (eldEvent != null && firstVehicleStoppedMessage == null) {
                            firstVehicleStoppedMessage = eldMessage;
                            deleteEventsAfterTime(context, eldMessage.created_epoch);
                        }
                        break;
                    }
                    case "vehicle_stopped": {
                        // The next message, or null for the last one, lets handleVehicleStopped
                        // choose between an immediate on-duty event, a stationary state or a
                        // timer.
                        handleVehicleStopped(context, eldMessage, nextELDMessage, false, locationService);

                        // ONLY FOR TESTING MAXIMUM DRIVING PERIOD DURATION
                        if (DEBUG_DRIVING_PERIODS) {
                            if (currentMoving != null) {
                                int vehicleStoppedTime = (int) (eldMessage.created_epoch - currentMoving.created_epoch);
                                DebugLog.d(TAG, "vehicle_moving -> vehicle_stopped  duration: " + vehicleStoppedTime + "(s)  " + TimeUtil.getPrettyDuration(vehicleStoppedTime, true));
                                currentMoving = null;
                            }
                        }
                        break;
                    }
                }

                ELDMessageUtil.savePreviousMessage(context, eldMessage);
            }
            DebugLog.i(TAG, "----------------------------------------");
        }
    }

    /**
     * Pairs each type 1 code 3 event with the next type 1 code 4 event in list order. Pairs more
     * than a week old (604800 s) are marked "create"; newer pairs become a saved DrivingPeriod
     * with start and end odometer, distance, times and descriptions. An unpaired code 4 event is
     * marked "create".
     */
    public void processPendingELDEvents(Context context) {
        DataManager db = DataManager.getInstance(context);
        List<ELDEvent> eldEvents = getAllPendingELDEvents(context);
        int count = eldEvents.size();
        if (count != 0) {
            ELDEvent previousEvent = null;
            long timeSeconds = System.currentTimeMillis() / 1000;
            long timeSecondsOneWeekAgo = 60 * 60 * 24 * 7;
            User user = GlobalData.getInstance().getUser(context);

            for (ELDEvent currentEvent : eldEvents) {
                DebugLog.d(TAG, "pendingEvent: " + currentEvent.toString());
                if (currentEvent.type == 1 && currentEvent.code == 3) {
                    // A later code 3 event replaces an earlier one that was never paired, so only
                    // the most recent start is paired.
                    previousEvent = currentEvent;
                }
                if (currentEvent.type == 1 && currentEvent.code == 4) {
                    if (previousEvent != null) {
                        // if events are more than a week old, change their sync_status to CREATE
                        boolean oldEvent = (timeSeconds - currentEvent.time_long()) > timeSecondsOneWeekAgo;
                        if (oldEvent) {
                            DebugLog.d(TAG, "clearing pending --");
                            db.updateColumn(previousEvent.offline_id, "sync_status", "create");
                            db.updateColumn(currentEvent.offline_id, "sync_status", "create");
                        } else {
                            Double distance = DistanceUtil.doubleTotal(previousEvent.total_kilometers, currentEvent.total_kilometers);
                            // add a driving period
                            DrivingPeriod drivingPeriod = new DrivingPeriod();
                            drivingPeriod.start_kilometers = previousEvent.total_kilometers;
                            drivingPeriod.end_kilometers = currentEvent.total_kilometers;
                            drivingPeriod.distance = distance;
                            drivingPeriod.start_eld_event_offline_id = previousEvent.offline_id;
                            drivingPeriod.end_eld_event_offline_id = currentEvent.offline_id;
                            drivingPeriod.start_time = previousEvent.time;
                            drivingPeriod.end_time = currentEvent.time;
                            drivingPeriod.vehicle_id = previousEvent.vehicle_id;
                            // Location text uses metric units when there is no user or the user
                            // prefers metric.
                            drivingPeriod.start_description = previousEvent.default_location(user == null || user.metric_units);
                            drivingPeriod.end_description = currentEvent.default_location(user == null || user.metric_units);

                            DebugLog.d(TAG, "creating local pending event: " + drivingPeriod.toString());
                            db.upsertDrivingPeriod(drivingPeriod);
                        }
                        previousEvent = null;
                    } else {
                        DebugLog.d(TAG, "clearing pending -- no paired driving event for " + currentEvent.toString());
                        db.updateColumn(currentEvent.offline_id, "sync_status", "create");
                    }
                }
            }

            // mark all remaining pending eld events for update
            setAllPendingELDEventsAsDirty(context);
        }
    }

    /**
     * The status list passed to the query omits "pending"; what the list selects is decided by
     * DataManager.getAllELDEvents.
     */
    public List<ELDEvent> getAllPendingELDEvents(Context context) {
        DataManager db = DataManager.getInstance(context);
        String[] pendingStatus = new String[]{
                "synced", "create", "update", "delete",
                "update_needs_gps", "synced_needs_gps"
        };
        return db.getAllELDEvents(pendingStatus);
    }

    public void setAllPendingELDEventsAsDirty(Context context) {
        DataManager db = DataManager.getInstance(context);
        List<ELDEvent> unsyncedEvents = getAllPendingELDEvents(context);
        for (ELDEvent eventObj : unsyncedEvents) {
            DebugLog.d(TAG, "setting pending eld_event status to update: " + eventObj.toString());
            db.updateColumn(eventObj.offline_id, "sync_status", "update");
        }
    }

    /**
     * Two passes run in order: events from the first query get "update", then events from the
     * second query get "synced", so a record matched by both ends as "synced".
     */
    public void prepareELDEventsForLogOut(Context context) {
        DataManager db = DataManager.getInstance(context);
        String[] pendingNeedsGPS = new String[]{
                "synced", "create", "update", "delete",
                "synced_needs_gps"
        };
        List<ELDEvent> eldEvents = db.getAllELDEvents(pendingNeedsGPS);
        for (ELDEvent eventObj : eldEvents) {
            DebugLog.d(TAG, "setting eld_event status to update: " + eventObj.toString());
            db.updateColumn(eventObj.offline_id, "sync_status", "update");
        }

        String[] syncedNeedsGPS = new String[]{
                "synced", "create", "update", "delete",
                "pending", "update_needs_gps"
        };
        eldEvents = db.getAllELDEvents(syncedNeedsGPS);
        for (ELDEvent eventObj : eldEvents) {
            DebugLog.d(TAG, "setting synced_needs_gps eld_event status to synced: " + eventObj.toString());
            db.updateColumn(eventObj.offline_id, "sync_status", "synced");
        }
    }

    /**
     * Returns the new driving ELD event, or null when the vehicle was only stationary and is now
     * moving again. Moving after moving first unassigns the previous driving event; each
     * non-stationary case creates a code 13 event with its log Event and requests a GPS fix if
     * needed.
     */
    public ELDEvent handleVehicleMoving(Context context, ELDMessage eldMessage, LocationService locationService) {
        ELDEvent drivingEvent = null;
        DebugLog.i(TAG, "handleVehicleMoving: " + eldMessage + "  vehicleMotion: " + getVehicleMotion(), true);
        // Any running stationary countdown is stopped first, so it cannot later add an on-duty
        // event in the middle of driving.
        ELDStationaryTimer.getInstance().stopTimer("vehicle_moving");

        if (getVehicleMotion() == VEHICLE_STATIONARY) {
            DebugLog.d(TAG, "vehicle is stationary, but now moving again");
            setVehicleMotion(VEHICLE_MOVING);
        } else {
            if (getVehicleMotion() == VEHICLE_MOVING) {
                DebugLog.d(TAG, "vehicle is already moving, unassign the last driving event");
                unassignLastDrivingELDEvent(context, "Sequential Vehicle Moving", false, false, false);
            }

            setVehicleMotion(VEHICLE_MOVING);
            DebugLog.i(TAG, "EVENT: driving: " + eldMessage.toString());

            User user = GlobalData.getInstance().getUser(context);
            drivingEvent = createELDEventWithCodeType(context, eldMessage, 13, user, true);
            checkLocationUpdate(locationService);
        }
        return drivingEvent;
    }

    /**
     * Decides how a stop ends. With a following message, a gap of at least 360 s creates on duty
     * right away and a shorter gap marks the vehicle stationary. With no following message,
     * elapsed time is measured to now (initDriving) or to the message's sent time.
     */
    public void handleVehicleStopped(Context context, final ELDMessage eldMessage, ELDMessage nextELDMessage, boolean initDriving, final LocationService locationService) {
        DebugLog.i(TAG, "handleVehicleStopped: " + eldMessage + "  initDriving: " + initDriving + "  nextELDMessage: " + nextELDMessage + "  vehicleMotion: " + getVehicleMotion(), true);
        if (nextELDMessage == null) {
            final long epochNow = initDriving ? System.currentTimeMillis() / 1000 : eldMessage.sent_epoch;
            long secondsSinceEvent = epochNow - eldMessage.created_epoch;
            DebugLog.v(TAG, "secondsSinceEvent: " + secondsSinceEvent);
            if (secondsSinceEvent >= 360L) {
                createAutomaticOnDutyEvent(context, eldMessage, locationService, "elapsed-time-since-event-and-now");
            } else {
                // Equals created_epoch + 360: a stop at 1000 sent at 1100 gives secondsSinceEvent
                // 100, onDutyTime 1360 and secondsLeft 260, so the stationary timer starts.
                long onDutyTime = epochNow - secondsSinceEvent + 300L + 60L;
                long secondsLeft = onDutyTime - epochNow;
                setVehicleMotion(ELDController.VEHICLE_STATIONARY);
                if (secondsLeft > 0) {
                    startOnDutyTimer(context, eldMessage, locationService);
                } else {
                    createAutomaticOnDutyEvent(context, eldMessage, locationService, "time-elapsed");
                }
            }
        } else {
            long secondsBetweenEvents = (nextELDMessage.created_epoch - eldMessage.created_epoch);
            DebugLog.v(TAG, "secondsBetweenEvents: " + secondsBetweenEvents + "  " + TimeUtil.getPrettyDuration((int) secondsBetweenEvents, true));
            if (secondsBetweenEvents >= 360L) {
                createAutomaticOnDutyEvent(context, eldMessage, locationService, "elapsed-time-between-events");
            } else {
                setVehicleMotion(ELDController.VEHICLE_STATIONARY);
            }
        }
    }

    /**
     * The timer is started from this message; when it expires, the on-duty event is created here
     * only if the app is in the background and the timer permits it; the foreground case is left
     * to other listeners.
     */
    private void startOnDutyTimer(final Context context, final ELDMessage eldMessage, final LocationService locationService) {
        final ELDStationaryTimer stationaryTimer = ELDStationaryTimer.getInstance();
        stationaryTimer.init(eldMessage);
        stationaryTimer.setExpireListener(new ELDStationaryTimer.ExpireListener() {
            @Override
            public void timerExpired() {
                DebugLog.i(TAG, "timerExpired foreground: " + LifeCycleHandler.isApplicationInForeground() + " canSetAutomaticOnDuty: " + stationaryTimer.canSetAutomaticOnDuty(), true);
                if (!LifeCycleHandler.isApplicationInForeground()) {
                    if (stationaryTimer.canSetAutomaticOnDuty()) {
                        createAutomaticOnDutyEvent(context, eldMessage, locationService, "on duty timer expired in background");
                    }
                }
            }
        });
    }

    /**
     * Sets motion to stopped and stops the timer before creating the event, so a timer firing
     * later cannot add a second one; the duplicate check blocks a repeat from the same message at
     * the same time.
     */
    public synchronized void createAutomaticOnDutyEvent(Context context, ELDMessage eldMessage, LocationService locationService, String id) {
        setVehicleMotion(ELDController.VEHICLE_STOPPED);
        ELDStationaryTimer.getInstance().stopTimer("create-automatic-on_duty-" + id);

        DebugLog.i(TAG, "createAutomaticOnDutyEvent " + id + "  " + eldMessage.toString(), true);
        User user = GlobalData.getInstance().getUser(context);

        // personal conveyance sets off duty instead of on duty
        int sdsMode = ELDSDSController.getInstance().getCacheMode(context);
        long sdsTimeMS = ELDSDSController.getInstance().getCacheTime(context);
        // With special mode 1 active for this message's time, the stop records event type 11
        // (logged as off duty) instead of 14 (logged as on duty).
        boolean canSetAutomaticOffDuty = (sdsMode == 1 && eldMessage.created_epoch >= sdsTimeMS);
        int eventType = (canSetAutomaticOffDuty) ? 11 : 14;
        DebugLog.i(TAG, "EVENT: " + (canSetAutomaticOffDuty ? "off_duty" : "on_duty"));

        if (!doesDuplicateELDEventExist(context, eldMessage)) {
            createELDEventWithCodeType(context, eldMessage, eventType, user, true);
            checkLocationUpdate(locationService);
        }
    }

    /**
     * Returns the current user with id rewritten: -1 for pre-connect messages on a forced connect,
     * and otherwise -1 unless the message is after the connect or the last event is driving. It
     * needs socketConnect to be set and a user to exist.
     */
    public User getDriver(Context context, ELDMessage eldMessage) {
        User user = GlobalData.getInstance().getUser(context);

        if (socketConnect.forced && eldMessage.created_epoch < socketConnect.created_epoch) {
            user.id = -1;
        } else {
            // messages after the socket connect belong to the driver, earlier ones only while driving
            user.id = eldMessage.created_epoch > socketConnect.created_epoch || LogsController.getInstance().isLastEventDrivingOrSDS(context) ? user.id : -1;
        }
        DebugLog.v(TAG, "getDriver: " + user.id + " socket_connect_time: " + socketConnect.created_epoch + " forced: " + socketConnect.forced);
        return user;
    }

    /**
     * Launches the lock activity in a new task only when processing is enabled, ELD is on, the
     * lock flag is clear and the last event is driving; the flag is set before launch, so repeat
     * calls do nothing until something clears it.
     */
    public void showLockScreen(Context context) {
        if (DebugController.getInstance().eldMessageProcessingEnabled()) {
            if (LogsController.getInstance().eldEnabled(context) && !isScreenShowing(ELDController.SCREEN_LOCK)) {
                boolean isLastEventDrivingOrSDS = LogsController.getInstance().isLastEventDrivingOrSDS(context);
                if (isLastEventDrivingOrSDS) {
                    // ONLY SHOW IT ONCE
                    DebugLog.d(TAG, "showLockScreen !");
                    setScreenShowing(ELDController.SCREEN_LOCK, true);
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.setClass(context, ELDLockActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }
        }
    }

    /**
     * Shown only over an active lock screen, when no disconnected screen is already showing, the
     * socket is not linked to the selected vehicle, the last event is driving and the vehicle is
     * not stationary; the result comes back to the calling activity.
     */
    public void showLockDisconnectedScreen(Activity activity) {
        if (DebugController.getInstance().eldMessageProcessingEnabled()) {
            if (isScreenShowing(ELDController.SCREEN_LOCK) && !isScreenShowing(ELDController.SCREEN_LOCK_DISCONNECTED) && !isSocketConnectedToSelectedVehicle(activity)) {

                boolean isLastEventDrivingOrSDS = LogsController.getInstance().isLastEventDrivingOrSDS(activity.getApplicationContext());
                if (isLastEventDrivingOrSDS && getVehicleMotion() != ELDController.VEHICLE_STATIONARY) {
                    MixpanelAPI mixpanel = MixpanelAPI.getInstance(activity, MIXPANEL_TOKEN);
                    mixpanel.track("Vehicle Not Connected Displayed", null);
                    Intent i = new Intent(activity, ELDLockDisconnectedActivity.class);
                    activity.startActivityForResult(i, 5002);
                }
            }
        }
    }


    /**
     * Indexes into screenShowing; SCREEN_MAX is the array length, not a screen.
     */
    public final static int SCREEN_LOCK = 0;
    public final static int SCREEN_LOCK_DISCONNECTED = 1;
    public final static int SCREEN_SOCKET_BUSY = 2;
    public final static int SCREEN_UNEXPECTED_DRIVER = 3;
    public final static int SCREEN_CONNECTING = 4;
    public final static int SCREEN_BAD_CLOCK = 5;
    public final static int SCREEN_BROKE_OUT = 6;
    public final static int SCREEN_AUTH_FAILED = 7;
    public final static int SCREEN_SYNCING_EVENTS = 8;
    public final static int SCREEN_ON_DUTY_TIMER = 9;
    public final static int SCREEN_MAX = 10;

    public final static int CONNECTION_ERROR_DIFFERENT_DRIVER = 4;
    public final static int CONNECTION_ERROR_BAD_CLOCK = 5;
    public final static int CONNECTION_ERROR_SOCKET_BUSY = 6;
    public final static int CONNECTION_ERROR_UNEXPECTED_DRIVER = 7;
    public final static int CONNECTION_ERROR_AUTH_FAILED = 8;


    /**
     * Indexes at or above SCREEN_MAX are ignored; only that upper bound is checked.
     */
    public void setScreenShowing(int screen, boolean showing) {
        if (screen < SCREEN_MAX) {
            screenShowing[screen] = showing;
        }
    }

    public boolean isScreenShowing(int screen) {
        return screen < SCREEN_MAX ? screenShowing[screen] : false;
    }

    /**
     * Clears the flag even without a location service, so a missed request is not retried on the
     * next call.
     */
    private void checkLocationUpdate(LocationService locationService) {
        if (needsLocationUpdate) {
            if (locationService != null) {
                locationService.requestGPSLocation(null);
            }
            needsLocationUpdate = false;
        }
    }

    /**
     * With ELD enabled, disabled location services take priority and open the services screen; a
     * missing permission opens the permission screen only when services are on.
     */
    public void checkLocationServices(Activity activity) {
        boolean isLocationEnabled = DeviceUtil.isLocationEnabled(activity);
        boolean hasPermission = new LocationPermissionUtil().hasPermission(activity);
        if (LogsController.getInstance().eldEnabled(activity)) {
            if (!isLocationEnabled || !hasPermission) {
                Intent intent;
                if (!isLocationEnabled) {
                    intent = new Intent(activity, ELDLocationServicesActivity.class);
                } else {
                    intent = new Intent(activity, ELDLocationPermissionActivity.class);
                }
                activity.startActivity(intent);
            }
        }
    }


    /**
     * Stores the connect message that processMessages and getDriver read, and marks the socket as
     * connected.
     */
    public void setSocketConnected(ELDMessage eldMessage) {
        socketConnect = eldMessage;
        setSocketConnected(true);
    }

    public void setSocketConnected(boolean connected) {
        socketConnected = connected;
    }

    public boolean isSocketConnected() {
        return socketConnected;
    }

    public ELDMessage getSocketConnectedMessage() {
        return socketConnect;
    }

    public ELDMessage getMobileDisconnectedMessage() {
        return mobileDisconnected;
    }

    /**
     * Stored together so the mobile_disconnected diagnostics report the receive time and drift of
     * the same message.
     */
    public void setRecentMessage(ELDMessage eldMessage, long receivedTime, long driftMs) {
        recentMessage = eldMessage;           // used for mobile_disconnected messages
        lastRxMessageTimeMs = receivedTime;
        mobileClockDrift = driftMs;           // estimated mobile clock drift (in milliseconds)
    }

    public void setSocketConnectedUUID(String socketConnectedUUID) {
        bluetoothSocketConnectedUUID = socketConnectedUUID;
    }

    public void setLastAckSentTimeMs(long lastAckSentTimeMs) {
        this.lastAckSentTimeMs = lastAckSentTimeMs;
    }

    public long getLastRxMessageTimeMs() {
        return lastRxMessageTimeMs;
    }

    public long getMobileClockDrift() {
        return mobileClockDrift;
    }

    public long getLastAckSentTimeMs() {
        return lastAckSentTimeMs;
    }

    /**
     * Shifts the phone clock by the estimated drift: a drift of 2000 ms gives a time two seconds
     * ahead of System.currentTimeMillis().
     */
    public long getSystemTimeWithMobileClockDrift() {
        return System.currentTimeMillis() + mobileClockDrift;
    }

    /**
     * Clears the user's current vehicle, refreshes the notification and clears the firmware
     * version matched to the device.
     */
    public void clearUserCurrentVehicle(Context context) {
        GlobalData.getInstance().setUserCurrentVehicleID(context, null);
        getInstance().updateNotification(context);
        clearCurrentELDVersion();
    }


    /**
     * Tries, in order, the selected vehicle, a vehicle whose device identifier equals the message
     * identifier (when a message is given), and the user's current vehicle; it returns null if
     * none match.
     */
    public Vehicle getVehicleForELDEvent(Context context, ELDMessage eldMessage) {
        Vehicle vehicle = null;

        // this should be the vehicle that we just selected...
        Vehicle potentialVehicle = GlobalData.getInstance().getQvsSelectedVehicle(context);
        if (potentialVehicle != null) {
            vehicle = potentialVehicle;

        } else if (eldMessage != null) {
            // find the vehicle by the eld device identifier of the message
            List<Vehicle> vehicles = GlobalData.getInstance().getVehicles(context);
            String eldIdentifier = eldMessage.identifier;
            for (Vehicle vehicle1 : vehicles) {
                if (TextUtils.equals(vehicle1.eld_device_identifier(), eldIdentifier)) {
                    vehicle = vehicle1;
                    break;
                }
            }
        }

        User user = GlobalData.getInstance().getUser(context);
        if (vehicle == null && user != null && user.current_vehicle_id != null) {
            vehicle = GlobalData.getInstance().getVehicle(context, user.current_vehicle_id);
        }
        return vehicle;
    }


    private Vehicle bluetoothConnectedVehicle;

    /**
     * Matches vehicles by Bluetooth MAC ignoring case and keeps the first match; an empty address
     * means disconnection, marks the socket closed and refreshes the notification. A non-empty
     * address with no match leaves the vehicle null.
     */
    public void setBluetoothConnectedMacAddress(Context context, String bluetoothConnectedMacAddress) {
        bluetoothConnectedVehicle = null;
        if (!TextUtils.isEmpty(bluetoothConnectedMacAddress)) {
            List<Vehicle> vehicles = GlobalData.getInstance().getVehicles(context);
            for (Vehicle vehicle : vehicles) {
                if (TextUtils.equals(vehicle.eld_device_bt_mac().toLowerCase(Locale.US), bluetoothConnectedMacAddress.toLowerCase(Locale.US))) {
                    DebugLog.d(TAG, "eld-setConnectedBluetoothAddress: [" + bluetoothConnectedMacAddress + "]  " + vehicle.toString());
                    bluetoothConnectedVehicle = vehicle;
                    break;
                }
            }
        } else {
            // no longer connected
            setSocketConnected(false);
            getInstance().updateNotification(context);
        }
    }

    public Vehicle getBluetoothConnectedVehicle() {
        return bluetoothConnectedVehicle;
    }

    public void setBluetoothConnectedVehicle(Vehicle bluetoothConnectedVehicle) {
        this.bluetoothConnectedVehicle = bluetoothConnectedVehicle;
    }

    public String getBluetoothConnectedVehicleMacAddress() {
        return bluetoothConnectedVehicle == null ? null : bluetoothConnectedVehicle.eld_device_bt_mac();
    }

    public boolean isBluetoothConnectedToSelectedVehicle(Context context) {
        User user = GlobalData.getInstance().getUser(context);
        Vehicle bluetoothConnectedVehicle = getBluetoothConnectedVehicle();
        Integer selectedVehicleID = GlobalData.getInstance().getQvsSelectedVehicleID(context);
        // The selected Integer id is unboxed for the comparison, after the null checks that make
        // this safe from a NullPointerException.
        return user != null && bluetoothConnectedVehicle != null && selectedVehicleID != null && selectedVehicleID == bluetoothConnectedVehicle.id;
    }

    public boolean isSocketConnectedToSelectedVehicle(Context context) {
        return isSocketConnected() && isBluetoothConnectedToSelectedVehicle(context);
    }

    // report the ELD event progress to the listener
    public void setELDEventProgress(int progress) {
        if (eldEventProgressListener != null) {
            eldEventProgressListener.update(progress);
        }
    }

    public void setELDEventProgressListener(ELDEventProgressListener listener) {
        eldEventProgressListener = listener;
    }

    public void setSocketListener(SocketListener listener) {
        socketListener = listener;
    }

    /**
     * Forwards to the single registered socket listener, if any; setting a new listener replaces
     * the old one.
     */
    public void setSocketStatusChanged(boolean connected) {
        if (socketListener != null) {
            socketListener.socketStatusChanged(connected);
        }
    }

    //==============================================================================================
    // CONNECTION LISTENERS
    public interface ELDDeviceConnectionListener {
        void connect(String bluetoothAddress);
        void error(int reason);
    }

    /**
     * Null and already-registered listeners are ignored, so each listener gets each notification
     * once.
     */
    public void addConnectionListener(ELDDeviceConnectionListener listener) {
        if (listener != null && !eldDeviceConnectionListeners.contains(listener)) {
            eldDeviceConnectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ELDDeviceConnectionListener listener) {
        eldDeviceConnectionListeners.remove(listener);
    }

    /**
     * Iterates the plain list directly, so a listener removing itself during the callback would
     * cause a ConcurrentModificationException.
     */
    public void notifyConnectionListenersConnect(String bluetoothAddress) {
        for (ELDDeviceConnectionListener listener : eldDeviceConnectionListeners) {
            if (listener != null) {
                listener.connect(bluetoothAddress);
            }
        }
    }

    public void notifyConnectionListenersError(int reason) {
        for (ELDDeviceConnectionListener listener : eldDeviceConnectionListeners) {
            if (listener != null) {
                listener.error(reason);
            }
        }
    }

    public interface SocketListener {
        public void socketStatusChanged(boolean connected);
    }

    public interface VehicleMotionListener {
        public void update(int motion, boolean initDriving);
    }

    public interface ELDEventProgressListener {
        public void update(int numberEvents);
    }

    /**
     * Sends an analytics event with the event's time and offline id; a JSON failure still sends it
     * with whatever properties were set.
     */
    public void sendMixpanelEvent(Context context, String title, Event event) {
        JSONObject props = new JSONObject();
        try {
            props.put("Time", event.time);
            props.put("Offline Id", event.offline_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
        mixpanel.track(title, props);
    }


}
