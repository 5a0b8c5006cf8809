/*
 * Collects location fixes from the fused location provider, checks each one for age and accuracy,
 * reverse-geocodes the ones it keeps, and then uploads them to the server, stores them locally or
 * hands them to a bound caller. Fused callbacks and the GPS fallback put fixes into a small
 * bounded queue. A background thread polls that queue every 2.5 s and works on the head entry only
 * while no other entry is in flight, which the shared connecting flag tracks. A fix that is stale
 * or too coarse starts a short high-accuracy GPS poll, and the best result of that poll comes back
 * into the queue marked accurate. Every path that finishes an entry ends in popQueue, and a
 * heartbeat thread asks for new updates when no send has happened within the configured maximum
 * interval. onCreate must run before onStartCommand, which connects the client, and only after
 * onConnected are updates requested.
 */
package com.valdelia.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.RequiresPermission;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.valdelia.android.LifeCycleHandler;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.api.APIDataParser;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.AppConfig;
import com.valdelia.android.model.DriverLocation;
import com.valdelia.android.model.LocationSetting;
import com.valdelia.android.permission.LocationPermissionUtil;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.DeviceUtil;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.util.ReverseGeocode;
import com.valdelia.android.util.USStatesUtil;
import com.valdelia.android.util.time.TimeUtil;

import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * The service is its own fused location listener and connection callback for the primary client;
 * the GPS fallback client uses anonymous callbacks instead.
 */
public class LocationService extends Service implements
        LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "LocationService";

    /**
     * Set once in onCreate, and every client creation and stop path checks it first.
     */
    boolean servicesAvailable = false;
    private GoogleApiClient locationClient;

    /**
     * True while the queue head is being processed; the location thread sets it and only popQueue
     * clears it.
     */
    private boolean connecting = false;
    /**
     * Set in onDestroy; the location thread sees it after its next sleep, clears the queue and
     * resets the flag to false.
     */
    private boolean stopLocationThread = false;
    /**
     * Written by the location thread on each loop; startLocationThread treats a gap of 2 minutes
     * or more as a stalled thread and starts a new one.
     */
    private long lastTickTime = 0;
    /**
     * A location thread keeps looping only while this still equals its own id, so starting a new
     * thread retires the old one.
     */
    private String locationThreadID;
    private boolean stopHeartBeatThread = false;
    /**
     * Plays the same role for the heartbeat loop as locationThreadID does for the location thread.
     */
    String heartBeatThreadID;

    LocationPermissionUtil locationPermissionUtil = new LocationPermissionUtil();

    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Wall-clock milliseconds of the last accepted send; it is loaded from preferences, persisted
     * in sendDriverLocation and read by both the 60 s throttle and the heartbeat.
     */
    static long lastDriverLocationTime;

    Thread locationThread;
    Thread heartBeatThread;
    /**
     * Shared between the callbacks that add entries and the location thread that peeks at them;
     * the head is the entry in flight.
     */
    Queue<LocationHolder> locationQueue;

    /**
     * Minimum distance in meters and minimum interval in milliseconds for the fused request, taken
     * from preferences and replaced by settings in the server response.
     */
    float minDistance;
    int minTime;

    LocationRequest locationRequest;
    private final IBinder binder = new LocalBinder();

    // GPS Fallback
    LocationCallback callback;
    /**
     * Non-null while a GPS poll is running; requestGPSLocationUpdates returns early until
     * stopGPSLocationUpdates sets it back to null.
     */
    GoogleApiClient locationClientGPS;
    LocationListener locationListenerGPS;
    Timer timerGPS;
    /**
     * Best fix of the current GPS poll, meaning the one with the smallest accuracy radius; it is
     * reset to null when a poll starts.
     */
    Location locationGPS;
    /**
     * A GPS poll ends after 10 s even if no fix met the accuracy threshold.
     */
    final int POLL_TIME_GPS = 10 * 1000;

    /**
     * accurate marks fixes from a GPS poll so they skip the age and accuracy checks; sendLocation
     * decides whether the result is uploaded or only given to the callback.
     */
    private class LocationHolder {
        Location location;
        boolean accurate;
        boolean sendLocation;

        public LocationHolder(Location location, boolean accurate, boolean sendLocation) {
            this.location = location;
            this.accurate = accurate;
            this.sendLocation = sendLocation;
        }

        @Override
        public String toString() {
            return location.toString() + "  accurate: " + accurate + "  sendLocation: " + sendLocation;
        }
    }

    /**
     * Returned from onBind so bound components can call requestGPSLocation directly.
     */
    public class LocalBinder extends Binder {

        public LocationService getInstance() {
            // Return this instance so clients can call public methods
            return LocationService.this;
        }
    }

    /**
     * One-shot: reverseGeocodeAndSendDriverLocation calls it for the next processed entry and then
     * clears it.
     */
    public interface LocationCallback {
        void locationUpdated(DriverLocation driverLocation);
    }

    public LocationService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LOG(TAG, "\n********************");
        LOG_TIMESTAMP(TAG, "LocationService onCreate");

        // Capacity 5 must match the size check in addQueue, because add throws once the queue is
        // full.
        locationQueue = (Queue<LocationHolder>) new ArrayBlockingQueue<LocationHolder>(5);

        // Starting the thread before the preferences are read does no harm, since it only acts
        // when the queue is non-empty.
        startLocationThread(UUID.randomUUID().toString());

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
        // Defaults are 5 minutes and 5000 meters when the server has never sent settings.
        minTime = sharedPreferences.getInt("location_time", DRIVER_LOCATION_MIN_INTERVAL);
        minDistance = sharedPreferences.getFloat("location_distance", DRIVER_LOCATION_MIN_DISTANCE);
        lastDriverLocationTime = sharedPreferences.getLong("location_last_time_millis", 0);

        // Google Play Service
        servicesAvailable = servicesConnected();
        LOG_TIMESTAMP(TAG, "servicesAvailable: " + servicesAvailable);

        if (servicesAvailable) {

            locationRequest = LocationRequest.create();

            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY); // battery conserving

            // The fastest interval of 60 s limits delivery even when minTime is set lower.
            locationRequest.setFastestInterval(60 * 1000L);
            locationRequest.setInterval(minTime);
            locationRequest.setSmallestDisplacement(minDistance);

            // The client is only built here; the connection is made by onStartCommand through
            // initLocationClient.
            locationClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LOG_TIMESTAMP(TAG, "LocationService onDestroy");

        stopLocationUpdates();

        // GPS fallback
        stopGPSLocationUpdates();

        // Each thread reads its flag on its next loop, which is up to 2.5 s later for the location
        // thread and up to 30 s later for the heartbeat thread.
        stopLocationThread = true;
        stopHeartBeatThread = true;

        LOG(TAG, "********************");
        LOG(TAG, "\n");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        LOG_TIMESTAMP(TAG, "startCommand");

        // Reconnects only when the client is missing or idle, so repeated start commands do not
        // interrupt a connection that is already in progress.
        if (servicesAvailable && (locationClient == null || (!locationClient.isConnected() && !locationClient.isConnecting()))) {
            initLocationClient();
        }

        // The system recreates the service after killing it, and onStartCommand then reconnects.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    //----------------
    // Google Play Service Overrides
    //----------------

    @Override
    public void onConnected(Bundle bundle) {
        LOG_TIMESTAMP(TAG, "onConnected");

        // Updates can only be requested once the client is connected, so this callback is the
        // normal place where they start.
        requestLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        LOG_TIMESTAMP(TAG, "onConnectionFailed: " + result.toString());
    }

    //----------------
    // LocationListener Override
    //----------------

    @Override
    public void onLocationChanged(Location location) {
        LOG_TIMESTAMP(TAG, "--");
        LOG_TIMESTAMP(TAG, "GooglePlay LocationChange");

        // Fused fixes are queued as not accurate and meant for upload, so they must pass the age
        // and accuracy checks in handleLocationChange.
        addQueue(new LocationHolder(location, false, true));
    }

    //----------------
    // Service Methods
    //----------------

    private void initLocationClient() {
        DebugLog.d(TAG, "initLocationClient");

        if (locationClient == null) {
            locationClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        if (!locationClient.isConnected() && !locationClient.isConnecting()) {
            // Returns at once; the request for updates waits for onConnected.
            locationClient.connect(); // asynchronous
        }
    }

    // check if Google Play Services are available
    private boolean servicesConnected() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        return (resultCode == ConnectionResult.SUCCESS);
    }

    @RequiresPermission(anyOf={"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"})
    private void requestLocationUpdates() {
        initLocationClient();

        LOG_TIMESTAMP(TAG, "connected: " + locationClient.isConnected() + "    connecting: " + locationClient.isConnecting());

        if (locationClient.isConnected()) {
            LOG_TIMESTAMP(TAG, "requestLocationUpdates...");

            if (locationPermissionUtil.hasPermission(this)) {
                LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this);
            }
        }
    }

    /**
     * Applies new intervals to the shared request and registers it again on the main thread;
     * registering the same listener again replaces its earlier request.
     */
    private void updateIntervals() {
        if (locationRequest != null) {
            locationRequest.setFastestInterval(60 * 1000L);
            locationRequest.setInterval(minTime);
            locationRequest.setSmallestDisplacement(minDistance);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (locationClient != null) {
                        requestLocationUpdates();
                    }
                }
            });
        }
    }

    /**
     * Starts a thread only when none is alive, so the calls after each send do nothing while one
     * is running, and the new id is not used in that case.
     */
    private void scheduleHeartBeat(final String id) {
        LOG_TIMESTAMP(TAG, "schedule heartbeat... " + id);

        // Fallback of 30 minutes, used when the app config has no positive max_location_interval.
        final int DEFAULT_MAX_LOCATION_INTERVAL = 1800 * 1000;

        if (heartBeatThread == null || !heartBeatThread.isAlive()) {
            LOG_TIMESTAMP(TAG, "startHeartBeatThread " + id);

            heartBeatThreadID = id;
            heartBeatThread = new Thread(new Runnable() {
                public void run() {
                    while (TextUtils.equals(id, heartBeatThreadID) && !stopHeartBeatThread) {

                        AppConfig appConfig = GlobalData.getInstance().getAppConfig(getApplicationContext());

                        int maxLocationInterval = DEFAULT_MAX_LOCATION_INTERVAL;
                        if (appConfig != null && appConfig.max_location_interval > 0) {
                            // The config value is in seconds; for example 900 becomes 900000 ms,
                            // or 15 minutes.
                            maxLocationInterval = appConfig.max_location_interval * 1000;
                        }

                        // For example, with the last send at T and a 30-minute interval, every
                        // 30-second wake from T+30min posts a new request until a send moves
                        // lastDriverLocationTime forward.
                        if (System.currentTimeMillis() >= lastDriverLocationTime + maxLocationInterval) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    LOG_TIMESTAMP(TAG, "Location heartbeat...");

                                    // Posted to the main looper so that the client calls happen
                                    // there and not on this background thread.
                                    requestLocationUpdates();
                                }
                            });
                        }

                        try {
                            Thread.currentThread().sleep(30 * 1000);
                        } catch (Exception e) {
                        }
                    }

                    LOG_TIMESTAMP(TAG, "*** heartbeat stop " + id + " ***");

                    // Clearing the thread reference lets the next scheduleHeartBeat start a new
                    // loop.
                    heartBeatThread = null;
                    stopHeartBeatThread = false;
                }
            });

            heartBeatThread.start();
        }
    }

    // Background thread that works through the location queue
    private void startLocationThread(final String id) {
        // Restarts when there is no thread, when it is dead, when it has never ticked, or when it
        // has not ticked for 2 minutes; an old thread that is blocked stops once its id no longer
        // matches.
        if (locationThread == null || !locationThread.isAlive() || lastTickTime == 0 || (System.currentTimeMillis() - lastTickTime) >= 1000 * 60 * 2) {
            LOG_TIMESTAMP(TAG, "startLocationThread " + id);

            locationThreadID = id;
            locationThread = new Thread(new Runnable() {
                public void run() {

                    long connectTime = 0;

                    // Ends quietly when a newer thread has taken over the id.
                    while (TextUtils.equals(locationThreadID, id)) {

                        lastTickTime = System.currentTimeMillis();

                        try {
                            Thread.currentThread().sleep(2500);
                        } catch (Exception e) {
                        }

                        if (!stopLocationThread) {
                            boolean networkAvailable = DeviceUtil.isNetworkAvailable(getApplicationContext());

                            // Watchdog: if the head has been in flight for 2 minutes, popQueue
                            // drops it and clears connecting; for example, connectTime 10:00:00
                            // means it aborts at the first check after 10:02:00.
                            if (connecting && connectTime != 0 && (System.currentTimeMillis() - connectTime) >= 1000 * 60 * 2) {
                                LOG_TIMESTAMP(TAG, "LocationThread -- trying to connect for over 2 minutes -- abort");
                                popQueue();
                            }

                            // Handles one entry at a time and waits for the network; the entry
                            // stays at the head until popQueue removes it.
                            if (!connecting && !locationQueue.isEmpty() && networkAvailable) {
                                connectTime = System.currentTimeMillis();

                                connecting = true;
                                LocationHolder locationHolder = locationQueue.peek();

                                // Runs on this thread, including geocoding; each way it finishes
                                // leads to popQueue, either directly or from the API callback.
                                handleLocationChange(locationHolder);
                            }
                        } else {
                            LOG_TIMESTAMP(TAG, "*** LocationThread stop " + id + " ***");

                            locationThread = null;
                            // Drops pending entries so that a later thread does not process fixes
                            // left over from before the stop.
                            locationQueue.clear();
                            stopLocationThread = false;

                            break;
                        }
                    }
                }
            });

            locationThread.start();
        }
    }

    /**
     * Synchronized with popQueue because the fused callback, the GPS listener and the GPS timer
     * thread all call it.
     */
    private synchronized void addQueue(LocationHolder locationHolder) {
        Location location = locationHolder.location;

        if (location == null) {
            LOG_TIMESTAMP(TAG, "addQueue() location null");
            return;
        }

        if (locationQueue == null) {
            LOG_TIMESTAMP(TAG, "addQueue locationQueue null");
            locationQueue = (Queue<LocationHolder>) new ArrayBlockingQueue<LocationHolder>(5);
        }

        LOG_TIMESTAMP(TAG, "addQueue: " + location.toString() + "    queue: " + locationQueue.toString());

        // ArrayBlockingQueue.add throws IllegalStateException once capacity 5 is reached. The
        // backlog behind an in-flight head entry is dropped instead, so the newest fix always gets in.
        if (locationQueue.size() >= 5) {
            LOG_TIMESTAMP(TAG, "locationQueue is full.. clearing");
            LocationHolder head = locationQueue.peek();
            locationQueue.clear();
            // The head is kept only while it is in flight, because popQueue will later remove the
            // head; if it were dropped, that remove would take a different entry.
            if (connecting) {
                locationQueue.add(head);
            }
        }

        locationQueue.add(locationHolder);

        // Makes sure a live thread exists to process what was just added.
        startLocationThread(UUID.randomUUID().toString());
    }

    /**
     * The only place where connecting is cleared, so every way an entry finishes must call it.
     */
    private synchronized void popQueue() {
        connecting = false;

        if (locationQueue != null && !locationQueue.isEmpty()) {
            LOG_TIMESTAMP(TAG, "popQueue: " + locationQueue.remove());
        }
    }

    private void handleLocationChange(LocationHolder locationHolder) {
        if (locationHolder == null) {
            // A null head has nothing to process, so the slot is released at once.
            popQueue();
        } else {
            Location location = locationHolder.location;

            LOG_TIMESTAMP(TAG, "handleLocationChange: " + locationHolder.toString());

            // When locationRequest is null because Play services are missing, fixes skip the
            // filter entirely.
            if (locationRequest != null) {

                long nanoDiff = 0;
                long secondDiff = 0;

                // Below API 17, secondDiff stays 0 and only the accuracy check applies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    nanoDiff = Math.abs(SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos());
                    // For example, 12,500,000,000 ns becomes 12 s after truncation, which is over
                    // the 10 s limit.
                    secondDiff = TimeUnit.SECONDS.convert(nanoDiff, TimeUnit.NANOSECONDS);
                }

                DebugLog.v(TAG, "location age nanoseconds: " + nanoDiff + " seconds: " + secondDiff);

                // For example, a fused fix with a 350 m radius that is meant for upload fails the
                // 200 m limit. The head is popped before the GPS poll starts, and the poll's
                // result comes back as a new entry marked accurate.
                if (!locationHolder.accurate && (secondDiff > 10 || !isLocationAccurate(location, locationHolder.sendLocation))) {
                    popQueue();
                    requestGPSLocationUpdates(locationHolder.sendLocation);

                    return;
                }
            }

            reverseGeocodeAndSendDriverLocation(locationHolder);
        }
    }

    @RequiresPermission(anyOf={"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"})
    private void stopLocationUpdates() {
        DebugLog.d(TAG, "stopLocationUpdates");

        if (servicesAvailable && locationClient != null) {
            if (locationClient.isConnected() && locationPermissionUtil.hasPermission(this)) {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        locationClient, LocationService.this);
            }
            // The client is set to null after disconnecting so that initLocationClient builds a
            // new one on the next start.
            locationClient.disconnect();

            locationClient = null;
        }
    }

    // fallback to GPS
    public void requestGPSLocation(LocationCallback callback) {
        // The poll runs with sendLocation false, so its result goes only to this callback; if a
        // poll is already running, the callback is still kept and fires for the next processed
        // entry.
        this.callback = callback;

        requestGPSLocationUpdates(false);
    }

    private void requestGPSLocationUpdates(final boolean sendDriverLocation) {
        LOG_TIMESTAMP(TAG, "GPS attempt polling...");

        // Only one GPS poll runs at a time.
        if (locationClientGPS != null) {
            LOG_TIMESTAMP(TAG, "GPS updates already in progress...");
            return;
        }

        if (locationRequest != null && servicesAvailable) {

            final LocationRequest locationRequestGPS = LocationRequest.create();

            // High accuracy with a 1 s interval for a short and costly burst of fixes.
            locationRequestGPS.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            locationRequestGPS.setFastestInterval(1 * 1000);
            locationRequestGPS.setInterval(1 * 1000);

            locationGPS = null;

            locationListenerGPS = new LocationListener() {

                @Override
                public void onLocationChanged(Location mLocation) {

                    if (mLocation != null) {
                        LOG_TIMESTAMP(TAG, "GPS onLocationChanged: " + mLocation.toString());

                        // keep the most accurate fix seen so far
                        locationGPS = (locationGPS == null || mLocation.getAccuracy() < locationGPS.getAccuracy()) ? mLocation : locationGPS;

                        // For example, with upload as the goal, a best radius of 250 m keeps the
                        // poll going, while 180 m ends it and queues that fix.
                        if (isLocationAccurate(locationGPS, sendDriverLocation)) {
                            stopGPSLocationUpdates();

                            // Cancels the timeout so it does not queue the same poll a second
                            // time.
                            if (timerGPS != null) {
                                timerGPS.cancel();
                            }

                            addQueue(new LocationHolder(locationGPS, true, sendDriverLocation));
                        }
                    }
                }
            };

            locationClientGPS = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            // Checks that this client is still the current one, since a stop may
                            // have run while the connection was in progress.
                            if (locationClientGPS != null && locationClientGPS.isConnected() && locationPermissionUtil.hasPermission(LocationService.this)) {
                                LOG_TIMESTAMP(TAG, "GPS requestLocationUpdates...");
                                LocationServices.FusedLocationApi.requestLocationUpdates(locationClientGPS, locationRequestGPS, locationListenerGPS);
                            }
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                        }
                    })
                    .build();

            if (!locationClientGPS.isConnected() && !locationClientGPS.isConnecting()) {
                locationClientGPS.connect();
            }

            // A new timer thread is made for each poll, and stopGPSLocationUpdates cancels it.
            timerGPS = new Timer();

            try {
                timerGPS.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        LOG_TIMESTAMP(TAG, "GPS stop_timer");
                        stopGPSLocationUpdates();

                        // On timeout the best fix is queued even if it is coarse, and it is marked
                        // accurate so it does not start another poll; if no fix arrived it is
                        // null, and addQueue drops it.
                        addQueue(new LocationHolder(locationGPS, true, sendDriverLocation));
                    }
                }, POLL_TIME_GPS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized because the GPS listener, the timer thread, onDestroy and the HTTP 401 path all
     * call it; setting the client to null allows the next poll.
     */
    private synchronized void stopGPSLocationUpdates() {
        if (servicesAvailable && locationClientGPS != null) {

            LOG_TIMESTAMP(TAG, "GPS stop_location_updates");
            if (locationClientGPS.isConnected()) {
                LOG_TIMESTAMP(TAG, "GPS disconnect");

                try {
                    if (locationClientGPS != null) {
                        LocationServices.FusedLocationApi.removeLocationUpdates(locationClientGPS, locationListenerGPS);
                    }
                } catch (Exception e) {
                    LOG_TIMESTAMP(TAG, "GPS removeLocationUpdates exception: " + e.toString());
                }

                try {
                    if (locationClientGPS != null) {
                        locationClientGPS.disconnect();
                    }
                } catch (Exception e) {
                    LOG_TIMESTAMP(TAG, "GPS disconnect exception: " + e.toString());
                }
            } else {
                // A client that is not connected may still be connecting, and disconnect cancels
                // that attempt.
                locationClientGPS.disconnect();
            }

            if (timerGPS != null) {
                timerGPS.cancel();
            }

            locationClientGPS = null;
        }
    }

    private synchronized void reverseGeocodeAndSendDriverLocation(LocationHolder locationHolder) {
        Location location = locationHolder.location;

        if (location != null) {
            LOG_TIMESTAMP(TAG, "reverse_geocode: " + locationHolder.toString());

            long nanoDiff = 0;
            long secondDiff = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                nanoDiff = Math.abs(SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos());
                secondDiff = TimeUnit.SECONDS.convert(nanoDiff, TimeUnit.NANOSECONDS);
            }

            DebugLog.v(TAG, "location age nanoseconds: " + nanoDiff + " seconds: " + secondDiff);

            DriverLocation driverLocation = new DriverLocation();
            driverLocation.lat = location.getLatitude();
            driverLocation.lon = location.getLongitude();
            driverLocation.accuracy = (int) location.getAccuracy();
            // Location time is in milliseconds and is turned into seconds before formatting.
            driverLocation.set_time(TimeUtil.convertSecondsToTime(location.getTime() / 1000));

            boolean eldEnabled = LogsController.getInstance().eldEnabled(this.getApplicationContext());
            // With ELD enabled, every fix is reverse-geocoded, saved as the last accurate location
            // and written into the ELD events.
            if (eldEnabled) {
                ReverseGeocode reverseGeocode = new ReverseGeocode();

                ReverseGeocode.ReverseGeocodeLocation reverseGeocodeLocation = reverseGeocode.reverse_geocode(getApplicationContext(), driverLocation.lat, driverLocation.lon);
                driverLocation.reverse_geocode(reverseGeocodeLocation);

                GlobalData.getInstance().setLastAccurateLocation(getApplicationContext(), driverLocation);

                DataManager.getInstance(getApplicationContext()).updateAllELDEventsWithLocation(driverLocation);
            } else {
                boolean updated = false;

                DriverLocation cachedLocation = GlobalData.getInstance().getLastAccurateLocation(getApplicationContext());

                // The cache is reused when it is close to this fix and less than 600 s old; for
                // example, a cache time of 1000 s and a current time of 1500 s gives 500, so it is
                // reused.
                if (cachedLocation != null &&
                        cachedLocation.is_approximate_location(location) &&
                        Math.abs((System.currentTimeMillis() / 1000) - cachedLocation.time_long()) < CACHE_LOCATION_STALE_TIME) {
                    LOG_TIMESTAMP(TAG, "using cachedLocation [" + cachedLocation.default_location(true) + "]");

                    driverLocation.reverse_geocode(cachedLocation);
                    updated = true;
                } else {
                    try {
                        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                        // This is a blocking lookup on the location thread; an empty result makes
                        // get(0) throw, which is caught, and city and state stay unset.
                        List<Address> address = geocoder.getFromLocation(driverLocation.lat, driverLocation.lon, 1);
                        LOG_TIMESTAMP(TAG, "address: " + address.toString());

                        driverLocation.city = address.get(0).getLocality();
                        driverLocation.state = USStatesUtil.getStateAbbreviation(address.get(0).getAdminArea());

                        LOG_TIMESTAMP(TAG, "city: " + driverLocation.city + ", state: " + driverLocation.state);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Only newly geocoded results go into the cache, so a reused cached value does not
                // refresh its own timestamp.
                if (!updated && driverLocation.is_cacheable()) {
                    GlobalData.getInstance().setLastAccurateLocation(getApplicationContext(), driverLocation);
                }

                // Last fallback: a nearby cached place fills the name even when it is older than
                // the stale limit.
                if (TextUtils.isEmpty(driverLocation.default_location(true)) && cachedLocation != null && cachedLocation.is_nearby(location)) {
                    driverLocation.reverse_geocode(cachedLocation);
                }
            }

            // Callback to a waiting sender, and send to server for server-bound entries
            if (callback != null) {
                LOG(TAG, "send callback: " + driverLocation.toString());
                callback.locationUpdated(driverLocation);
                callback = null;
            }

            // Entries not meant for upload finish here; entries for upload are popped by
            // sendDriverLocation.
            if (locationHolder.sendLocation) {
                sendDriverLocation(driverLocation);
            } else {
                popQueue();
            }
        }
    }

    private synchronized void sendDriverLocation(final DriverLocation driverLocation) {
        long diff = Math.abs(System.currentTimeMillis() - lastDriverLocationTime);

        LOG_TIMESTAMP(TAG, "send driver location elapsed: " + diff / 1000 + "s");

        // Throttle: for example, a fix 45 s after the last send is dropped, and its slot is
        // released.
        if (diff < 1000 * 60) {
            LOG_TIMESTAMP(TAG, "*");
            LOG_TIMESTAMP(TAG, "under 60s -- abort sending driver location");
            LOG_TIMESTAMP(TAG, "*");

            scheduleHeartBeat(UUID.randomUUID().toString());
            popQueue();
        } else {
            // The time is stamped and persisted before the upload, so a failed upload still counts
            // for the throttle and the heartbeat, even after a restart.
            lastDriverLocationTime = System.currentTimeMillis();
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor =  sharedPreferences.edit();
            editor.putLong("location_last_time_millis", lastDriverLocationTime);
            editor.commit();

            // While the app is visible, the location is stored locally and not uploaded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                    (LifeCycleHandler.isApplicationInForeground() || LifeCycleHandler.isApplicationVisible())) {
                LOG_TIMESTAMP(TAG, "application is in foreground -- cache driver location");
                DataManager dataManager = DataManager.getInstance(getApplicationContext());
                dataManager.upsert(driverLocation);

                scheduleHeartBeat(UUID.randomUUID().toString());
                popQueue();

                return;
            }

            LOG_TIMESTAMP(TAG, "send driver location...");

            APIClient apiClient = APIClient.getInstance(getApplicationContext());
            apiClient.updateDriverLocation(driverLocation, new APICallback() {
                @Override
                public void callback(HTTPResponseObject httpResponseObject) {
                    LOG_TIMESTAMP(TAG, "server response " + httpResponseObject.response);

                    scheduleHeartBeat(UUID.randomUUID().toString());
                    // The queue slot is released before the status is handled, so the next entry
                    // can start while settings are applied.
                    popQueue();

                    switch (httpResponseObject.statusCode) {
                        case HttpsURLConnection.HTTP_UNAUTHORIZED:
                            // On 401 the service stops all updates and then stops itself.
                            stopLocationUpdates();
                            stopGPSLocationUpdates();

                            stopSelf();

                            break;

                        case HttpsURLConnection.HTTP_OK:
                        case HttpsURLConnection.HTTP_CREATED:
                            LocationSetting locationSetting = APIDataParser.getDriverLocationSettings(httpResponseObject.response);

                            // Server settings that differ from the current ones are persisted with
                            // the outer editor and then applied through updateIntervals.
                            if (minTime != locationSetting.milliseconds || minDistance != locationSetting.meters) {
                                LOG_TIMESTAMP(TAG, "update minTime and minDistance... old: [" + minTime + ", " + minDistance + "]    vs    [" + locationSetting.milliseconds + ", " + locationSetting.meters + "]");

                                minDistance = locationSetting.meters;
                                minTime = locationSetting.milliseconds;

                                editor.putInt("location_time", minTime);
                                editor.putFloat("location_distance", minDistance);
                                editor.commit();

                                updateIntervals();
                            }

                            break;

                        default:
                            // Any other status keeps the location in local storage.
                            DataManager dataManager = DataManager.getInstance(getApplicationContext());
                            dataManager.upsert(driverLocation);

                            LOG_TIMESTAMP(TAG, "non-200 server response -- cache driver location");

                            break;
                    }
                }
            });
        }
    }

    private boolean isLocationAccurate(Location location, boolean sendDriverLocation) {
        // The limit is 200 m for fixes meant for upload and 1500 m for callback-only fixes.
        return (location.getAccuracy() <= (sendDriverLocation ? 200 : 1500));
    }

    //----------------
    // Location Log
    //----------------

    private void LOG(final String TAG, final String message) {
        DebugLog.d(TAG, message);
    }

    private void LOG_TIMESTAMP(final String TAG, final String message) {
        // Adds a display timestamp in front of each message before it reaches the debug log.
        LOG(TAG, TimeUtil.displayTimeStamp() + "    " + message);
    }

    //----------------
    // Constants
    //----------------

    // Location Defaults
    public static final int CACHE_LOCATION_STALE_TIME = 10 * 60; // 10 minutes

    /**
     * The heartbeat default actually used is the 30-minute value local to scheduleHeartBeat.
     */
    final int DRIVER_LOCATION_HEARTBEAT_INTERVAL = 30 * 60 * 1000;
    /**
     * These are the preference defaults used in onCreate before the server sends its own settings.
     */
    final int DRIVER_LOCATION_MIN_INTERVAL = 5 * 60 * 1000; // 5 minutes
    final float DRIVER_LOCATION_MIN_DISTANCE = 5 * 1000; // 5 kilometers

    //----------------
    // Debug
    //----------------

    final boolean DEBUG_LOCATION = true;

    final boolean DEBUG_USE_CONSTANT_INTERVALS = false;
    final int DEBUG_MIN_TIME = 1 * 1000;
    final float DEBUG_MIN_DISTANCE = 0; // 0 km
}
