/*
 * Keeps a Bluetooth RFCOMM link open to the selected vehicle's ELD device from a background
 * Android service, reads CRLF-terminated JSON messages from it, acts on each one and writes
 * replies back. A monitor thread ticks every two seconds and asks monitorDeviceConnection whether
 * to connect; on success connectToDevice opens the socket and initializeSocket starts a reader
 * thread. The reader frames and parses each message, passes it to handleMessages, persists most
 * messages, acks most types and triggers the controller's motion processing. closeSocket is the
 * shared teardown used by the reader, the monitor, the modal screens and onDestroy. The two
 * threads share the socket, lastMessageTime and the allowRetry, forceLogin and OTA-transfer flags,
 * which gate reconnects and the login reply.
 */
package com.valdelia.android.service;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Base64;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.valdelia.android.LifeCycleHandler;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.ELDMessage;
import com.valdelia.android.model.ELDVersion;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.ServerRequestedAction;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.singleton.BluetoothController;
import com.valdelia.android.singleton.DebugController;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.ELDOdometerController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.ELDMessageUtil;
import com.valdelia.android.util.FileUtil;
import com.valdelia.android.util.RemoteLogUtil;
import com.valdelia.android.util.Util;
import com.valdelia.android.util.time.TimeUtil;
import com.valdelia.android.view.eld.ELDStationaryTimer;
import com.valdelia.android.view.eld.modal.AuthFailedDialogActivity;
import com.valdelia.android.view.eld.modal.BadClockDialogActivity;
import com.valdelia.android.view.eld.modal.BrokeOutDialogActivity;
import com.valdelia.android.view.eld.modal.SocketBusyDialogActivity;
import com.valdelia.android.view.eld.modal.SyncingEventsDialogActivity;
import com.valdelia.android.view.eld.modal.UnexpectedDriverDialogActivity;
import com.valdelia.android.view.register.DeviceTimeActivity;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

public class ELDService extends Service {

  private static final String TAG = "ELDService";

  /**
   * Token passed to MixpanelAPI.getInstance for every analytics event this service tracks.
   */
  private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

  private static final boolean DEBUG_CONNECTION = false;

  /**
   * Chunk size in bytes for both the buffered file reader and the copy buffer when an OTA file is
   * streamed to the socket.
   */
  private static final int FILE_BUFFER_SIZE = 4 * 1024;

  /**
   * Backoff rows of {minimum time disconnected, retry interval}, both in milliseconds, scanned top
   * to bottom by getTimeOutTime so the first row whose threshold is met wins; rows must stay in
   * descending threshold order, and the final zero row matches any non-negative duration. Example:
   * disconnected for 50 minutes skips the 75-minute row, matches the 45-minute row and gives a
   * one-minute retry interval.
   */
  private static final long[][] BLUETOOTH_RETRY_TIMES = {{75 * 60 * 1000, 10 * 60 * 1000}, {
      45 * 60 * 1000, 1 * 60 * 1000}, {5 * 60 * 1000, 15 * 1000}, {0, 1000}};

  /**
   * Normal 15 s retry interval, which getTimeOutTime substitutes for any table value while the app
   * is in the foreground.
   */
  private static final int BLUETOOTH_RETRY_TIME = 15 * 1000;

  /**
   * Sleep between monitor loop iterations, also used as the monitor restart delay after the reader
   * thread dies.
   */
  private static final int MONITOR_THREAD_TICK_TIME = 2 * 1000;

  /**
   * Minimum gap after disconnectTime before monitorDeviceConnection will try to connect again.
   */
  private static final int SOCKET_DEBOUNCE_TIMEOUT = 1 * 1000;

  /**
   * Size of one socket read; a message longer than this arrives over several reads and is
   * reassembled in the reader's json accumulator.
   */
  private static final int BUFFER_SIZE = 2048;

  /**
   * A connected socket that has gone this long without a handled message is treated as stale by
   * monitorDeviceConnection, which closes and reconnects it.
   */
  private static final int SOCKET_EXPIRATION_TIMEOUT = 10 * 1000;

  /**
   * The two service record UUIDs that connectToDevice tries, in an order picked at random on each
   * attempt.
   */
  private static final String LBB_BLUETOOTH_UUID = "6999f4e0-ee72-4d34-a4e5-611ba4e421cb";

  private static final String GENERIC_BLUETOOTH_UUID = "00001101-0000-1000-8000-00805f9b34fb";

  /**
   * Framing markers: a buffered message is parsed only once the buffer starts with OPEN_BRACE and
   * contains CLOSE_BRACE, and outgoing acks and login messages end with the same CRLF.
   */
  private static final String OPEN_BRACE = "{";

  private static final String CLOSE_BRACE = "}\r\n";

  private static ObjectMapper mapper = new ObjectMapper();

  /**
   * Shared Jackson reader that binds each framed JSON message to an ELDMessage.
   */
  private static ObjectReader eldMessageReader = mapper.reader(ELDMessage.class);

  /**
   * Set and cleared by the ServiceConnection built in onCreate, so it is null until the bind
   * completes; it is passed to the controller calls that run vehicle-stopped and motion logic.
   */
  LocationService locationService;

  /**
   * Wall-clock milliseconds of the last handled message, or 0 after closeSocket. Static and
   * written by the reader thread, read by the monitor; a value of 0 turns off the stale-link
   * check.
   */
  private static long lastMessageTime;

  /**
   * A single monitor thread runs at a time; startMonitorThread replaces it only once it is null or
   * dead.
   */
  private static Thread monitorThread;

  /**
   * Name of the current monitor; a monitor loop keeps running only while this still equals the id
   * it was started with.
   */
  private static String monitorThreadID;

  private final IBinder binder = new LocalBinder();

  private BluetoothAdapter bluetoothAdapter;

  /**
   * The single RFCOMM socket: connectToSocket assigns it and closeSocket closes it and nulls it.
   */
  private BluetoothSocket socket;

  /**
   * Reader thread started by initializeSocket; cleared by closeSocket and when the thread ends so
   * a new reader can be started.
   */
  private Thread socketThread;

  /**
   * Last stored message, reloaded by initDriving, compared with the stationary timer's message and
   * handed to processMessages.
   */
  private ELDMessage previousMessage;

  /**
   * Cleared by each modal screen that closes the socket and restored only by setAllowRetry; while
   * false the monitor never reconnects.
   */
  private boolean allowRetry = true;

  /**
   * Set by setForceLogin, sent as the force flag in the next login message, then cleared once that
   * message is built.
   */
  private boolean forceLogin = false;

  /**
   * Set by cleanUp; the monitor loop exits on it and does not restart itself.
   */
  private boolean finishing = false;

  /**
   * Start time of the latest connect attempt; the retry wait in monitorDeviceConnection counts
   * from here.
   */
  private long connectAttemptTime = 0;

  /**
   * Time of the last disconnect, used for the one-second debounce and the backoff lookup;
   * closeSocket leaves it alone when isConnecting is true, so a reconnect initiated by this
   * service does not reset it.
   */
  private long disconnectTime = 0;

  /**
   * True only while a send_ota_upgrade file is being streamed; the monitor skips connecting while
   * it is set.
   */
  private boolean otaVersionFileTransferInProgress = false;

  ServiceConnection serviceConnection;

  @Override
  public void onCreate() {
    super.onCreate();

    DebugLog.v(TAG, "onCreate");

    initBluetoothAdapter();

    // Keeps locationService pointing at the bound LocationService instance; the binding is
    // released in cleanUp.
    serviceConnection = new ServiceConnection() {

      @Override
      public void onServiceDisconnected(ComponentName className) {
        DebugLog.i(TAG, "onServiceDisconnected: " + className.toString());
        locationService = null;
      }

      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
        DebugLog.i(TAG, "onServiceConnected: " + className.toString());
        LocationService.LocalBinder mLocalBinder = (LocationService.LocalBinder) service;
        locationService = mLocalBinder.getInstance();
      }
    };
    bindService(new Intent(this, LocationService.class), serviceConnection, Context.BIND_AUTO_CREATE);

    // Retries are enabled before the monitor starts, so the first tick, which runs with no delay,
    // may already connect.
    setAllowRetry();
    startMonitorThread("on-create_" + UUID.randomUUID().toString(), 0);
    // Shows the foreground notification if the controller supplies one.
    updateNotification();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    DebugLog.i(TAG, "onDestroy");
    cleanUp();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    DebugLog.i(TAG, "onStartCommand");
    // START_STICKY asks Android to recreate the service after its process is killed, which runs
    // onCreate again and restarts the monitor.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {

    return binder;
  }

  private void cleanUp() {

    try {
      // unbindService throws when the binding is already gone, so the failure is only logged.
      unbindService(serviceConnection);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // Stops the stationary timer so it does not keep running after the service is destroyed.
    ELDStationaryTimer.getInstance().stopTimer("eldservice-clean-up");

    closeSocket("clean-up", (4096));

    // Set last; the monitor checks it on each tick and, once it is true, exits without scheduling
    // a restart.
    finishing = true;
  }

  /**
   * close the socket.  this should be the only place that the socket can be nulled out.  we will
   * also make sure the socket is closed prior to nulling it out.
   */
  public boolean closeSocket(String id, int reason) {

    // Delegates with no error message and isConnecting false, so disconnectTime is updated.
    return closeSocket(id, reason, null);
  }

  public synchronized boolean closeSocket(String id, int reason, String errorMessage) {

    // Delegates with isConnecting false, so disconnectTime is updated.
    return closeSocket(id, reason, errorMessage, false);
  }

  /**
   * Synchronized so two threads cannot close the socket at once. Returns true only when a live
   * socket reference existed and was closed. Every call, even with no socket, clears the connected
   * MAC, the socket-status flag, socketThread and lastMessageTime. isConnecting keeps
   * disconnectTime unchanged, which is how the reconnect paths in monitorDeviceConnection and
   * connectToSocket avoid restarting the backoff and debounce clocks.
   */
  public synchronized boolean closeSocket(String id, int reason, String errorMessage, boolean isConnecting) {

    boolean closedSocket = false;

    Context context = getApplicationContext();

    if (reason == 4) {

      // if we get a read failed, we could be in a bad state, so flag that we need to do discovery again

      BluetoothController.getInstance().setDiscoveryOnNextConnect(context, true);
    }

    try {

      DebugLog.e(TAG, "closeSocket: " + id + "  reason: " + reason + "  socket: " + (this.socket == null ? null : this.socket.toString() + " connected: " + this.socket.isConnected()), true);

      ELDController.getInstance().setBluetoothConnectedMacAddress(context, null);
      ELDController.getInstance().setSocketStatusChanged(false);

      if (this.socket != null) {

        closedSocket = true;

        this.socket.close();
        this.socket = null;

        // The disconnect message is stamped in the device's time frame, phone seconds plus the
        // drift from the last message: phone at 1000 s with drift 10 gives 1010.
        long mobileClockDrift = ELDController.getInstance().getMobileClockDrift();

        long time = (System.currentTimeMillis() / 1000) + mobileClockDrift;

        DebugLog.d(TAG, "time: " + time + " system: " + (System.currentTimeMillis() / 1000) + " drift: " + mobileClockDrift);

        ELDController.getInstance().createMobileDisconnectedELDMessage(context, reason, errorMessage, time);
      }

      // Clearing socketThread lets the next initializeSocket start a fresh reader.
      this.socketThread = null;

      // Zero turns off the monitor's stale-link check until a new message arrives.
      lastMessageTime = 0;

      if (!isConnecting) {

        this.disconnectTime = System.currentTimeMillis();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return closedSocket;
  }

  /**
   * Runs on the reader thread before reading: restores the last seen offline id used for duplicate
   * detection, then restores the driving state.
   */
  private void init() {

    loadLastSeenMessageOfflineID();
    initDriving();
  }

  private void updateNotification() {

    // Foreground when the controller supplies a notification; otherwise foreground is dropped and
    // the notification removed.
    Notification notification = ELDController.getInstance().getNotification(getApplicationContext());

    if (notification != null) {

      startForeground(4444, notification);
    }
    else {

      stopForeground(true);
    }
  }

  /**
   * Restores motion, lock screen, stationary timer and odometer state from stored data before any
   * message is read. Returns at once when ELD message processing is disabled.
   */
  private synchronized void initDriving() {

    if (!DebugController.getInstance().eldMessageProcessingEnabled()) {

      return;
    }

    // set the vehicle motion from the last logged event

    Event currentEvent = LogsController.getInstance().getLastEvent(getApplicationContext());
    // Motion is 1 when the last logged event is driving or SDS and 0 otherwise; the controller
    // uses it until new messages arrive.
    ELDController.getInstance().setVehicleMotion(LogsController.getInstance().isLastEventDrivingOrSDS(getApplicationContext()) ? 1 : 0, true);

    ELDController.getInstance().showLockScreen(getApplicationContext());

    DebugLog.i(TAG, "++++++++++++++++++++++++++++++++++++++++");
    DebugLog.i(TAG, "initDriving: " + currentEvent.toString(), true);

    ELDStationaryTimer eldStationaryTimer = ELDStationaryTimer.getInstance();

    previousMessage = ELDMessageUtil.loadPreviousMessage(getApplicationContext());
    ELDMessage eldStationaryTimerEldMessage = eldStationaryTimer.getEldMessage();

    // if it is still in play, let it stay alive

    if (eldStationaryTimer.shouldShowPrompt() && !eldStationaryTimer.isExpired() && this.previousMessage != null && eldStationaryTimerEldMessage != null && this.previousMessage.equals(eldStationaryTimerEldMessage)) {

      DebugLog.w(TAG, "on duty timer is showing -- keep timer alive -- " + eldStationaryTimerEldMessage);
    }
    else {

      // Any other case, such as no prompt, an expired timer or a timer tied to a different message
      // than the stored one, stops the timer.
      eldStationaryTimer.stopTimer("init-driving");
    }

    // Seeds the debug odometer from the stored message, which may be null.
    DebugController.getInstance().initOdometer(previousMessage);

    // Only while moving: if the stored message is a vehicle_stopped from the same device
    // identifier as the connected vehicle, the stop is handled again so the driving state can end
    // after a reconnect.
    if (ELDController.getInstance().getVehicleMotion() == 1) {

      Vehicle vehicle = ELDController.getInstance().getBluetoothConnectedVehicle();

      if (this.previousMessage == null) {

        DebugLog.w(TAG, "previousMessage is null");
      }
      else if (vehicle == null) {

        DebugLog.w(TAG, "connected vehicle is null");
      }
      else {

        DebugLog.i(TAG, "previousMessage.type: " + previousMessage.type + " vehicle eld identifier: " + vehicle.eld_device_identifier() + " vs previous: " + this.previousMessage.identifier);

        if (TextUtils.equals(vehicle.eld_device_identifier(), this.previousMessage.identifier)) {

          if (TextUtils.equals(previousMessage.type, "vehicle_stopped")) {

            ELDController.getInstance().handleVehicleStopped(getApplicationContext(), previousMessage, null, true, locationService);
          }
        }
      }
    }

    DebugLog.i(TAG, "++++++++++++++++++++++++++++++++++++++++");
  }

  private void loadLastSeenMessageOfflineID() {

    SharedPreferences preferences = getApplicationContext().getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
    // Defaults to an empty string, which never counts as seen because the reader's check also
    // requires a non-empty offline_id.
    lastELDEventOfflineID = preferences.getString("last_eld_event_offline_id", "");
  }

  /**
   * Offline id of the last message recorded by saveLastSeenMessageOfflineID; the reader skips
   * handleMessages for a message that repeats it.
   */
  private String lastELDEventOfflineID;

  private void saveLastSeenMessageOfflineID(ELDMessage eldMessage) {

    // Only messages with a non-empty offline_id and a positive event_id are recorded.
    if (eldMessage == null || TextUtils.isEmpty(eldMessage.offline_id) || eldMessage.event_id <= 0) {

      return;
    }

    SharedPreferences preferences = getApplicationContext().getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    lastELDEventOfflineID = eldMessage.offline_id;
    editor.putString("last_eld_event_offline_id", lastELDEventOfflineID);
    // commit writes synchronously, so the id is on disk before the next message is read.
    editor.commit();
  }

  /**
   * this thread is critical -- if the socket dies, we need to jump back in and reconnect
   */
  public void startMonitorThread(final String id, final int delay) {

    DebugLog.i(TAG, "****************************************");
    DebugLog.i(TAG, "startMonitorThread: " + id + "    " + monitorThreadID + "    monitorThread: " + (monitorThread == null ? null : "not-null alive: " + monitorThread.isAlive()) + "    finishing: " + finishing + " delay: " + delay);
    DebugLog.i(TAG, "****************************************");

    if (monitorThread == null || !monitorThread.isAlive()) {

      monitorThreadID = id;

      monitorThread = new Thread(new Runnable() {

        @Override
        public void run() {

          try {

            // The delay lets restarts wait, for example 30 s after the monitor dies or one tick
            // after the reader dies.
            Thread.sleep(delay);
          }
          catch (Exception e) {

            // pass
          }

          // Ends when finishing is set or another monitor has taken over the id.
          while (TextUtils.equals(monitorThreadID, id) && !finishing) {

            Context context = getApplicationContext();

            BluetoothSocket currentSocket = socket;

            // A missing or unconnected socket means no device is attached, so the connected MAC is
            // cleared before the connect check.
            if (currentSocket == null || !currentSocket.isConnected()) {

              ELDController.getInstance().setBluetoothConnectedMacAddress(context, null);
            }

            monitorDeviceConnection();

            User user = GlobalData.getInstance().getUser(context);

            boolean invalidAuthToken = APIClient.getInstance(context).invalidAuthenticationToken(context);

            // On logout or an invalid token the socket is closed, the foreground notification
            // removed and run returns, skipping the restart below; monitoring resumes only when
            // startMonitorThread is called again.
            if (user == null || invalidAuthToken) {

              closeSocket("log-out-401", (4096 + 8));

              removeGroup();

              return;
            }

            // Disabling ELD also closes the socket and returns without a restart.
            if (!LogsController.getInstance().eldEnabled(context)) {

              closeSocket("eld-disabled", (4096 + 32 + 8));

              return;
            }

            try {

              Thread.sleep(MONITOR_THREAD_TICK_TIME);
            }
            catch (Exception e) {

              // pass
            }
          }

          // IF THIS THREAD DIES, RESTART IT AFTER A NICE CLEAN SHUTDOWN AND STARTUP

          DebugLog.e(TAG, "****************************************");
          DebugLog.e(TAG, "monitor thread died: " + id);
          DebugLog.e(TAG, "****************************************");

          // Nulled before the restart because this thread is still alive, and startMonitorThread
          // would otherwise treat it as a running monitor and do nothing.
          monitorThread = null;

          // A 30 s delay gives the teardown time to settle before the new monitor's first tick.
          if (!finishing) {

            startMonitorThread("monitor-thread-restart_" + UUID.randomUUID().toString(), 30 * 1000);
          }
        }
      });

      monitorThread.start();
    }
  }

  /**
   * initialize the socket and send the login message, then look for messages coming back.  this
   * needs to be run in the socket thread.  before we initialize the socket, we also need to make
   * sure these other things are in place
   * <p/>
   * * we have a selected vehicle to log logs for (for the current user)  * we have set a bluetooth
   * mac we are connected to and it matches the selected vehicle eld device
   */
  private synchronized void initializeSocket(final String id) {

    if (socketThread == null || !socketThread.isAlive()) {

      socketThread = new Thread(new Runnable() {

        @Override
        public void run() {

          try {

            DebugLog.d(TAG, "==========");
            DebugLog.d(TAG, "initializeSocket: " + forceLogin + " id: " + id);

            // make sure bluetooth is connected and that it is the selected vehicle

            if (!ELDController.getInstance().isBluetoothConnectedToSelectedVehicle(getApplicationContext())) {

              DebugLog.d(TAG, "not connected to selected vehicle");
            }
            else if (ELDController.getInstance().isScreenShowing(2)) {

              DebugLog.w(TAG, "socket busy screen showing");
            }
            else if (ELDController.getInstance().isScreenShowing(5)) {

              DebugLog.w(TAG, "bad clock screen showing");
            }
            else if (ELDController.getInstance().isScreenShowing(3)) {

              DebugLog.w(TAG, "unexpected driver screen showing");
            }
            else {

              // Records a force-connect event for analytics; the flag itself is consumed later by
              // the login message.
              if (forceLogin) {

                MixpanelAPI mixpanel = MixpanelAPI.getInstance(getApplicationContext(), MIXPANEL_TOKEN);
                mixpanel.track("Unexpected Driver Force Connected", null);
              }

              init();

              // reset the message lastMessageTime

              lastMessageTime = System.currentTimeMillis();

              // Clears the controller's recent message and drift until the first message arrives.
              ELDController.getInstance().setRecentMessage(null, 0, 0);

              // process any inbound messages

              byte[] buffer = new byte[BUFFER_SIZE];

              InputStream inputStream = socket.getInputStream();

              String json = "";

              while (socket != null && socket.isConnected()) {

                // read blocks until bytes arrive; -1 means the remote end closed the stream.
                int length = inputStream.read(buffer);

                if (length == -1) {

                  break;
                }

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream(
                    BUFFER_SIZE);
                outputStream.write(buffer, 0, length);

                // Chunks accumulate in json until a full frame is present; only the first complete
                // frame is taken per read, and any bytes after it wait for the next pass.
                json += outputStream.toString("UTF-8");

                DebugLog.v(TAG, "----------");

                if (json.startsWith(OPEN_BRACE) && json.contains(CLOSE_BRACE)) {

                  // Example: json "{a}\r\n{b" finds the terminator at 2, takes "{a}\r\n" (up to 2
                  // + 3) and keeps "{b" for later.
                  int index = json.indexOf(CLOSE_BRACE);

                  String currentMessage = json.substring(0, index + CLOSE_BRACE.length());

                  ELDMessage eldMessage = eldMessageReader.readValue(currentMessage);
                  Vehicle connectedVehicle = ELDController.getInstance().getBluetoothConnectedVehicle();

                  // increments the odometers (full message)
                  if (DebugController.getInstance().autoIncrementOdometersEnabled()) {
                    // When enabled, the raw text is rewritten with incremented odometers, and that
                    // rewritten text is what gets persisted below.
                    currentMessage = DebugController.getInstance().modifyOdometer(eldMessage, currentMessage);
                  }

                  // A null parse or no connected vehicle closes the socket and leaves the loop;
                  // the post-loop code then restarts the monitor.
                  if (eldMessage == null || connectedVehicle == null) {

                    DebugLog.w(TAG, "skip processing: " + eldMessage + "  connected_vehicle: " + connectedVehicle);

                    closeSocket("no-eld-message-or-connected-vehicle", (4096 + 1));

                    break;
                  }

                  // Drift is device seconds minus phone seconds: device 1010 and phone 1000 give
                  // 10, so lastRxMessageTimeMs is the phone's current milliseconds plus 10000.
                  long mobileClockDrift = eldMessage.sent_epoch - (System.currentTimeMillis() / 1000);

                  long lastRxMessageTimeMs = System.currentTimeMillis() + (mobileClockDrift * 1000);

                  ELDController.getInstance().setRecentMessage(eldMessage, lastRxMessageTimeMs, mobileClockDrift);

                  // if this is a persisted message, skip the processing

                  boolean seenEvent = !TextUtils.isEmpty(eldMessage.offline_id) && TextUtils.equals(lastELDEventOfflineID, eldMessage.offline_id);

                  // A message whose offline_id equals the last recorded one was already handled
                  // before a reconnect; it skips handleMessages but is still acked below.
                  if (seenEvent) {

                    DebugLog.w(TAG, "**** seenEvent skip handleMessages... " + eldMessage, true);
                  }

                  // True for seen messages; otherwise handleMessages decides, returning false when
                  // the socket should close.
                  boolean continueProcessing = seenEvent || handleMessages(eldMessage, currentMessage);

                  // Raw text is stored only for new messages with an offline id, and not for
                  // heartbeats; this happens even when handleMessages returned false.
                  if (!seenEvent && !TextUtils.isEmpty(eldMessage.offline_id)) {

                    // don't insert heartbeat events, as they contain no signification info

                    if (!TextUtils.equals(eldMessage.type, "heartbeat")) {

                      DataManager.getInstance(getApplicationContext()).upsertRawELDMessage(eldMessage, currentMessage);
                    }
                  }

                  if (!continueProcessing) {

                    DebugLog.e(TAG, "message not handled -- socket thread should close...", true);

                    break;
                  }

                  // Reports the device's pending event count to the controller as sync progress.
                  ELDController.getInstance().setELDEventProgress(eldMessage.num_events);

                  // auth and send_ota_upgrade get no ack: the reply to auth is the login message
                  // sent by handleMessages, and the reply to send_ota_upgrade is the file stream.
                  if (!TextUtils.equals(eldMessage.type, "auth") && !TextUtils.equals(eldMessage.type, "send_ota_upgrade")) {

                    OutputStream outputStream1 = socket.getOutputStream();

                    // ack everything except auth and ota messages

                    String ack = generateAck(eldMessage);
                    outputStream1.write(ack.getBytes());

                    // The ack time is recorded in the device's time frame, using the drift set for
                    // this message.
                    long lastAckSentTimeMs = ELDController.getInstance().getSystemTimeWithMobileClockDrift();

                    ELDController.getInstance().setLastAckSentTimeMs(lastAckSentTimeMs);

                    DebugLog.d(TAG, "sending ack: " + lastAckSentTimeMs + "  for: " + eldMessage.toString());

                    outputStream1.flush();
                  }

                  if (DebugController.getInstance().eldMessageProcessingEnabled()) {

                    // Recorded after the ack so a message that failed before this point is handled
                    // again on reconnect.
                    saveLastSeenMessageOfflineID(eldMessage);

                    // if we aren't processing any local events, process any messages and fire off the vehicle stopped /
                    // vehicle moving logic

                    if (eldMessage.num_events == 0 && !TextUtils.equals(eldMessage.type, "auth") && !TextUtils.equals(eldMessage.type, "auth_failed") && !TextUtils.equals(eldMessage.type, "batch")) {

                      // Motion processing runs only when num_events is 0 and the message is not
                      // auth, auth_failed or batch.
                      ELDController.getInstance().processMessages(getApplicationContext(), previousMessage, locationService);

                      // increments the odometers (partial message)
                      ELDOdometerController.getInstance().processHourlyBreadcrumbs(getApplicationContext());
                    }

                    ELDController.getInstance().showLockScreen(getApplicationContext());
                  }

                  // Drops the processed frame and keeps any bytes after it.
                  json = json.substring(index + CLOSE_BRACE.length());
                }
              }

              DebugLog.e(TAG, "----------------------------------------");
              DebugLog.e(TAG, "socket thread died: " + id);
              DebugLog.e(TAG, "----------------------------------------");

              // IF THIS THREAD DIES, RESTART IT AFTER A NICE CLEAN SHUTDOWN

              socketThread = null;

              // Reached when the stream ends, the socket is gone or a break was taken; reason 4
              // also flags discovery for the next connect, and the monitor restarts one tick later
              // if it is not already alive.
              String reason = "thread-died_" + id;

              closeSocket(reason, 4);
              startMonitorThread(reason, MONITOR_THREAD_TICK_TIME);
            }
          }
          catch (Exception e) {

            // Read and write failures take the same path, with the exception text attached to the
            // disconnect message.
            e.printStackTrace();

            DebugLog.e(TAG, "----------------------------------------");
            DebugLog.e(TAG, "socket thread died: " + id + "  " + e.toString());
            DebugLog.e(TAG, "----------------------------------------");

            // IF THIS THREAD DIES, RESTART IT AFTER A NICE CLEAN SHUTDOWN

            socketThread = null;

            String reason = "thread-died_" + id;

            closeSocket(reason, 4, e.toString());
            startMonitorThread(reason, MONITOR_THREAD_TICK_TIME);
          }
        }
      });

      socketThread.start();
    }
  }

  /**
   * Builds {"ack": event_id}. When num_events is 0 or the current version forces an upgrade, it
   * also adds the OTA offer fields (if the connected vehicle needs an update and the version is
   * ready) and any pending server requested action. The result is pretty-printed JSON plus CRLF,
   * matching the inbound frame terminator. Failures are rethrown so the reader's catch closes the
   * socket.
   */
  private String generateAck(ELDMessage eldMessage) throws Exception {

    try {

      ELDVersion eldVersion = ELDController.getInstance().getCurrentELDVersion();

      JSONObject jsonObject = new JSONObject();
      jsonObject.put("ack", eldMessage.event_id);

      if (eldMessage.num_events == 0 || ((eldVersion != null) && (eldVersion.force_upgrade))) {

        Vehicle connectedVehicle = ELDController.getInstance().getBluetoothConnectedVehicle();

        if (eldVersion != null && connectedVehicle != null && connectedVehicle.eld_device_needs_update() && eldVersion.is_ready_for_update(getApplicationContext())) {

          jsonObject.put("ota_upgrade_checksum", eldVersion.checksum);

          jsonObject.put("ota_upgrade_size", eldVersion.archive_size);

          int elds_sw_pkg_version = 0;

          jsonObject.put("ota_upgrade_version", (elds_sw_pkg_version + eldVersion.sw_pkg_version));

          DebugLog.v(TAG, "OTA UPGRADE reply: \n" + jsonObject.toString(2));
        }

        if (connectedVehicle != null && connectedVehicle.eld_device_has_pending_sra()) {

          ServerRequestedAction serverRequestedAction = connectedVehicle.get_eld_device_sra();

          jsonObject.put("sra_id", serverRequestedAction.id);
          jsonObject.put("sra_type", serverRequestedAction.type);
          jsonObject.put("sra_payload", serverRequestedAction.payload);

          DebugLog.v(TAG, "SRA reply: \n" + jsonObject.toString(2));
        }
      }

      return jsonObject.toString(2) + "\r\n";
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new Exception(e);
    }
  }

  /**
   * Login message sent in reply to auth: driver_id, token, an optional force flag, optional phone
   * time in seconds, and optional delete_events_before_epoch converted from the device setting.
   * forceLogin is cleared only after the text is built; on an exception it stays set for the next
   * attempt.
   */
  private String generateInitialMessage(int userId, boolean force, String encodedAuthToken) throws Exception {

    String message;

    try {

      JSONObject jsonObject = new JSONObject();
      jsonObject.put("driver_id", userId);

      if (ELDController.getInstance().canSetELDTime()) {
        //if we need to set the eld time - add the mobile system time to the 'time' key so we can compensate when we receive an ACK
        jsonObject.put("time", System.currentTimeMillis() / 1000);
        // canSetELDTime is cleared once used, so the phone time goes into a single login message.
        ELDController.getInstance().setCanSetELDTime(null);
      }

      if (force) {

        jsonObject.put("force", true);
      }

      jsonObject.put("token", encodedAuthToken);

      Vehicle connectedVehicle = ELDController.getInstance().getBluetoothConnectedVehicle();

      if (connectedVehicle != null && connectedVehicle.eld_device != null) {

        if (!TextUtils.isEmpty(connectedVehicle.eld_device.delete_events_before)) {

          long epoch = TimeUtil.convertTimeToSeconds(connectedVehicle.eld_device.delete_events_before);

          // Converted to epoch seconds before sending.
          jsonObject.put("delete_events_before_epoch", epoch);
        }
      }

      message = jsonObject.toString(2) + "\r\n";
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new Exception(e);
    }

    forceLogin = false;

    DebugLog.v(TAG, "********************");
    DebugLog.v(TAG, message);
    DebugLog.v(TAG, "********************");

    return message;
  }

  /**
   * Writes nothing when the socket is gone or not connected, or no user is logged in; any failure
   * is only logged and no login reply is sent.
   */
  private void sendDriverID(boolean force, String encodedAuthToken) {

    try {

      User user = GlobalData.getInstance().getUser(getApplicationContext());

      // send the id

      if (socket != null && socket.isConnected() && user != null) {

        OutputStream outputStream = socket.getOutputStream();
        outputStream.write(generateInitialMessage(user.id, force, encodedAuthToken).getBytes());
        outputStream.flush();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns false to make the reader stop and close the socket; true keeps reading. Clears the OTA
   * flag and stamps lastMessageTime on entry, so every message, known or unknown, counts as proof
   * that the link is alive.
   */
  private boolean handleMessages(ELDMessage eldMessage, String rawJson) {

    boolean returnValue = true;

    this.otaVersionFileTransferInProgress = false;

    Context context = getApplicationContext();

    // if we got this message recently, flag the message processing time

    ELDService.lastMessageTime = System.currentTimeMillis();

    // Absolute gap in seconds between the device's send time and the phone clock.
    long deltaEpoch = Math.abs(eldMessage.sent_epoch - (ELDService.lastMessageTime / 1000));

    // bad_clock is handled before the drift check and always stops the reader.
    if (TextUtils.equals(eldMessage.type, "bad_clock")) {

      DebugLog.e(TAG, "bad_clock", true);

      showBadClockScreen();

      return false;
    }
    else if (!TextUtils.equals(eldMessage.type, "auth")) {

      // Non-auth messages sent more than 300 s away from the phone clock clear the selected
      // vehicle, close the socket and open the device time screen. Example: sent 1000 with the
      // phone at 1400 gives 400 and triggers it; a sent_epoch of 0 skips the check.
      if (eldMessage.sent_epoch > 0 && deltaEpoch > 300) {

        DebugLog.e(TAG, "message delta is over 5 minutes: " + deltaEpoch, true);

        ELDController.getInstance().clearUserCurrentVehicle(getApplicationContext());

        closeSocket("device-time-inaccurate", (4096 + 2));

        removeGroup();

        Intent activityIntent = new Intent(Intent.ACTION_MAIN);
        activityIntent.setClass(getApplicationContext(), DeviceTimeActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getApplicationContext().startActivity(activityIntent);

        return false;
      }
      else if (eldMessage.created_epoch < 1262304000) {

        // created before 2010 -- skip it without persisting

        return true;
      }
    }

    // note -- the use can be different than the driver id -- the user is the logged in net driver
    // which is associated with the keep truckin account, the driver is the log owner

    User user = GlobalData.getInstance().getUser(getApplicationContext());
    // The selected vehicle from global data; the auth, socket_connected and SRA cases read its
    // device fields.
    Vehicle vehicle = GlobalData.getInstance().getQvsSelectedVehicle(getApplicationContext());

    if (eldMessage.num_events == 0) {

      // Only messages with num_events of 0 are saved as the latest diagnostic message.
      ELDMessageUtil.saveLastDiagnosticMessage(this, eldMessage);
    }

    switch (eldMessage.type) {

      case "auth_failed": {

        DebugLog.e(TAG, "auth_failed", true);

        // The screen has already closed the socket and blocked retries before false is returned.
        showAuthFailedScreen();

        return false;
      }

      case "auth": {

        // the token sent back in the login message is RSA encrypted with the device public key

        try {

          String publicKey = vehicle.eld_device_public_key();

          if (!TextUtils.isEmpty(publicKey)) {

            // nonce guid :: mac
            String payload = eldMessage.nonce + "::" + vehicle.eld_device_bt_mac();

            // base64 encode the encrypted bytes

            byte[] tmpByteArray = Util.encryptRSA(payload, publicKey);
            String authToken = Base64.encodeToString(tmpByteArray, Base64.DEFAULT);

            // forceLogin is forwarded here and cleared while the login text is built; with an
            // empty key nothing is sent and the device gets no login reply.
            sendDriverID(forceLogin, authToken);
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }

        break;
      }

      case "socket_connected": {

        DebugLog.d(TAG, "socket connected message received");

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(vehicle.eld_device_bt_mac().toUpperCase(Locale.US));

        // Listeners get the MAC normalized by the adapter from the vehicle's stored address.
        ELDController.getInstance().notifyConnectionListenersConnect(device.getAddress());

        // if this is a fresh eld box and the driver has broke out, display a message.  we can't detect a driver brokeout if there was a message
        // found in the sqlite db

        long persistedCount = DataManager.getInstance(context).getAllPersistentELDMessages().size();

        if (persistedCount == 0 && eldMessage.broke_out && !LogsController.getInstance().isLastEventDrivingOrSDS(context)) {

          DebugLog.e(TAG, "broke_out and not driving -- ", true);

          // Returns false so the reader stops; the screen has already closed the socket and
          // blocked retries.
          showBrokeOutScreen();

          return false;
        }

        // if we are driving and the socket connected message comes in, make sure the user is the same

        else if (user != null && eldMessage.driver_id_was != null && user.id != eldMessage.driver_id_was && LogsController.getInstance().isLastEventDrivingOrSDS(context)) {

          DebugLog.e(TAG, "different drivers detected while driving and socket_connected -- force exit driving --  driver_id: " + eldMessage.driver_id + " driver_id_was: " + eldMessage.driver_id_was);

          // While driving, a socket_connected whose driver_id_was differs from the logged-in user
          // unassigns the last driving event and reports an error to listeners, but processing
          // continues.
          ELDController.getInstance().unassignLastDrivingELDEvent(context, "Driver Id Not Equal", false, true, false);
          ELDController.getInstance().notifyConnectionListenersError(4);
        }

        DebugLog.i(TAG, "**** socket_connected: " + eldMessage + " ****", true);

        // Marks the link as established for the controller, the notification and the user-vehicle
        // confirmation.
        ELDController.getInstance().setSocketConnected(eldMessage);
        ELDController.getInstance().updateNotification(getApplicationContext());

        GlobalData.getInstance().confirmUserConnectedToVehicle(context);

        ELDController.getInstance().setSocketStatusChanged(true);

        ELDController.getInstance().setCurrentELDVersion(eldMessage);

        // A large backlog opens the syncing dialog: 25 pending events show it, 19 do not.
        if (eldMessage.num_events >= 20) {

          showSyncingEventsScreen(eldMessage);
        }

        break;
      }

      case "socket_busy": {

        // A different driver holding the device gets the busy screen, which blocks retries; a busy
        // message for the same user just closes the socket and leaves retries allowed.
        if (user != null && eldMessage.driver_id != null && user.id != eldMessage.driver_id) {

          showSocketBusyScreen(eldMessage, false);
        }
        else {

          closeSocket("socket-busy", (4096 + 4));
        }

        break;
      }

      case "unexpected_driver": {

        DebugLog.w(TAG, "unexpected driver forcible: " + eldMessage.forcible + " driver_id: " + eldMessage.driver_id + " driver_id_was: " + eldMessage.driver_id_was);

        // A forcible conflict opens the unexpected-driver screen, which offers a force connect;
        // otherwise the socket-busy screen is shown with driver_id_was. Both close the socket and
        // block retries.
        if (eldMessage.forcible) {

          showUnexpectedDriverScreen(eldMessage);
        }
        else {

          showSocketBusyScreen(eldMessage, true);
        }

        try {

          MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
          JSONObject json = new JSONObject();
          json.put("Forcible", eldMessage.forcible);
          mixpanel.track("Unexpected Driver Displayed", json);
        }
        catch (Exception e) {
          // pass;
        }

        break;
      }
      // breadcrumb, batch, heartbeat, ecu_identified and reboot need no work here; they still
      // refresh lastMessageTime and are acked, and all but heartbeat may be stored by the reader.
      case "breadcrumb": {

        break;
      }

      case "batch": {

        break;
      }

      case "heartbeat": {

        break;
      }

      case "ecu_identified": {

        break;
      }

      case "intermediate_driving": {

        if (DebugController.getInstance().eldMessageProcessingEnabled()) {

          // intermediate_driving, engine_start and engine_stop each create an ELD event with a
          // fixed code type and the driver resolved by ELDController.getDriver, and only when
          // message processing is enabled.
          ELDController.getInstance().createELDEventWithCodeType(context, eldMessage, 22, getDriver(eldMessage), false);
        }

        break;
      }

      case "hourly_breadcrumb": {

        if (DebugController.getInstance().eldMessageProcessingEnabled()) {

          // Handed to the controller, which processHourlyBreadcrumbs later uses for odometer
          // updates.
          ELDController.getInstance().createHourlyBreadcrumb(context, eldMessage);
        }

        break;
      }

      case "engine_start": {

        if (DebugController.getInstance().eldMessageProcessingEnabled()) {

          ELDController.getInstance().createELDEventWithCodeType(context, eldMessage, 62, getDriver(eldMessage), false);
        }

        break;
      }

      case "engine_stop": {

        if (DebugController.getInstance().eldMessageProcessingEnabled()) {

          ELDController.getInstance().createELDEventWithCodeType(context, eldMessage, 64, getDriver(eldMessage), false);
        }

        break;
      }

      case "reboot": {

        break;
      }

      case "vehicle_moving": {

        // With SRA simulation enabled, a moving message with num_events of 0 while the selected
        // vehicle has a pending SRA creates an sra_received record with a new offline id, stores
        // it and marks the SRA received, as if the device had reported it.
        if (DebugController.getInstance().simulateSraReceivedEnabled() && eldMessage.num_events == 0 && vehicle != null && vehicle.eld_device_has_pending_sra()) {

          ELDMessage sraELDMessage = new ELDMessage();
          sraELDMessage.created_epoch = eldMessage.created_epoch;
          sraELDMessage.driver_id = eldMessage.driver_id;
          sraELDMessage.identifier = eldMessage.identifier;
          sraELDMessage.model = eldMessage.model;
          sraELDMessage.offline_id = UUID.randomUUID().toString();
          sraELDMessage.type = "sra_received";
          sraELDMessage.sra_id = vehicle.eld_device.server_requested_action.id;
          sraELDMessage.success = true;

          JSONObject jsonObject = new JSONObject();

          String _raw = null;

          try {

            jsonObject.put("created_epoch", sraELDMessage.created_epoch);
            jsonObject.put("driver_id", sraELDMessage.driver_id);
            jsonObject.put("identifier", sraELDMessage.identifier);
            jsonObject.put("model", sraELDMessage.model);
            jsonObject.put("offline_id", sraELDMessage.offline_id);
            jsonObject.put("type", sraELDMessage.type);
            jsonObject.put("sra_id", sraELDMessage.sra_id);
            jsonObject.put("success", sraELDMessage.success);

            // _raw stays null if building the JSON fails, and the record is stored anyway.
            _raw = jsonObject.toString(2);
          }
          catch (Exception e) {

            e.printStackTrace();
          }

          DataManager.getInstance(context).upsertRawELDMessage(sraELDMessage, _raw);

          handleSraReceived(vehicle);
        }

        // falls through so moving messages are persisted as well
      }

      case "vehicle_stopped": {

        // Runs for vehicle_stopped and, through the fall-through above, for vehicle_moving.
        if (DebugController.getInstance().eldMessageProcessingEnabled()) {

          // persist the raw message for the vehicle motion processing

          DataManager.getInstance(context).persistELDMessage(eldMessage, rawJson);
        }

        break;
      }

      case "sra_received": {

        // Same bookkeeping as the simulated path in vehicle_moving.
        handleSraReceived(vehicle);

        break;
      }

      case "sra_completed": {

        break;
      }

      // Streams the current version's local file straight onto the socket in 4 KB chunks on the
      // reader thread, so no other message is read until it finishes. The in-progress flag keeps
      // the monitor from reconnecting meanwhile, and lastMessageTime is reset afterwards so the
      // transfer time does not count as silence.
      case "send_ota_upgrade": {

        int numBytes = 0;

        ELDVersion eldVersion = null;
        File file = null;

        try {

          long startTimestamp = System.currentTimeMillis();

          this.otaVersionFileTransferInProgress = true;

          OutputStream outputStream = socket.getOutputStream();

          eldVersion = ELDController.getInstance().getCurrentELDVersion();

          // With no current version nothing is sent and the device receives no data.
          if (eldVersion != null) {

            file = eldVersion.local_file(getApplicationContext());

            DebugLog.d(TAG, "++++++++++++++++++++++++++++++++++++++++");
            DebugLog.d(TAG, "file: " + file.toString() + " length: " + (int) file.length());

            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fileInputStream, FILE_BUFFER_SIZE);

            try {

              byte[] buf = new byte[FILE_BUFFER_SIZE];

              int read;

              while ((read = bis.read(buf)) != -1) {

                numBytes += read;

                DebugLog.v(TAG, "writing: " + numBytes + "  length: " + read);

                outputStream.write(buf, 0, read);
              }

              outputStream.flush();
            }
            finally {

              // Closes the file stream even when a socket write fails.
              bis.close();
            }

            DebugLog.d(TAG, "bytes flushed ! elapsed: " + (System.currentTimeMillis() - startTimestamp));
            DebugLog.d(TAG, "++++++++++++++++++++++++++++++++++++++++");
          }
        }
        catch (Exception e) {

          // Failures are reported remotely with the bytes sent so far and the file's path,
          // existence, size and MD5.
          e.printStackTrace();

          StringBuilder tmpString = new StringBuilder();
          tmpString.append("send_ota_upgrade progress (bytes): ");
          tmpString.append(numBytes);
          tmpString.append("  eld_version: ");
          tmpString.append((eldVersion == null ? null : eldVersion.toString()));
          tmpString.append("  file: ");
          tmpString.append((file == null ? null : file.getAbsolutePath() + " exists: " + file.exists() + " length: " + file.length() + " md5: " + FileUtil.calculateMD5(file)));
          tmpString.append("  exception: ");
          tmpString.append(e.toString());

          RemoteLogUtil.sendRemoteLog(context, tmpString.toString());
        }

        this.otaVersionFileTransferInProgress = false;
        lastMessageTime = System.currentTimeMillis();

        break;
      }

      case "ota_upgrade_received": {

        // Only a valid checksum clears the current version held by ELDController; otherwise it
        // stays and generateAck can offer it again.
        if (eldMessage.checksum_valid) {

          ELDController.getInstance().clearCurrentELDVersion();
        }

        break;
      }

      default: {

        // Unknown types are logged and still return true, so they are acked like any other
        // message.
        DebugLog.w(TAG, "UNKNOWN MESSAGE TYPE - " + eldMessage.toString());

        break;
      }
    }

    return returnValue;
  }

  /**
   * Marks the SRA of the selected vehicle as received, saves the vehicle and makes it the
   * connected vehicle so the controller's copy carries the new status. Does nothing when there is
   * no vehicle or no SRA.
   */
  private void handleSraReceived(Vehicle vehicle) {

    if (vehicle == null || vehicle.get_eld_device_sra() == null) {

      return;
    }

    vehicle.eld_device.server_requested_action.status = "received";
    DataManager.getInstance(getApplicationContext()).updateVehicle(vehicle);

    ELDController.getInstance().setBluetoothConnectedVehicle(vehicle);
  }

  /**
   * Acts only when its dialog is not already showing, so repeated messages open one dialog. It
   * notifies listeners, closes the socket, blocks retries until setAllowRetry, clears the selected
   * vehicle and opens the dialog; NEW_TASK is needed because the activity is started from a
   * service context.
   */
  private void showAuthFailedScreen() {

    if (!ELDController.getInstance().isScreenShowing(7)) {

      ELDController.getInstance().notifyConnectionListenersError(8);

      closeSocket("auth-failed", (4096 + 4));

      allowRetry = false;

      ELDController.getInstance().clearUserCurrentVehicle(getApplicationContext());

      Intent authFailedIntent = new Intent(Intent.ACTION_MAIN);
      authFailedIntent.setClass(getApplicationContext(), AuthFailedDialogActivity.class);
      authFailedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      authFailedIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      getApplicationContext().startActivity(authFailedIntent);

      MixpanelAPI mixpanel = MixpanelAPI.getInstance(getApplicationContext(), MIXPANEL_TOKEN);
      mixpanel.track("Auth Failed Modal Displayed", null);
    }
  }

  /**
   * Same steps as the auth-failed screen, with its own listener error and dialog.
   */
  private void showBadClockScreen() {

    if (!ELDController.getInstance().isScreenShowing(5)) {

      ELDController.getInstance().notifyConnectionListenersError(5);

      closeSocket("bad-clock", (4096 + 4));

      allowRetry = false;

      ELDController.getInstance().clearUserCurrentVehicle(getApplicationContext());

      Intent badClockIntent = new Intent(Intent.ACTION_MAIN);
      badClockIntent.setClass(getApplicationContext(), BadClockDialogActivity.class);
      badClockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      badClockIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      getApplicationContext().startActivity(badClockIntent);

      MixpanelAPI mixpanel = MixpanelAPI.getInstance(getApplicationContext(), MIXPANEL_TOKEN);
      mixpanel.track("Bad Clock Modal Displayed", null);
    }
  }

  /**
   * Same closing and retry block as the other screens, and it also passes the blocking driver, the
   * unexpected-driver flag and the selected vehicle id to the dialog.
   */
  private void showSocketBusyScreen(ELDMessage eldMessage, boolean isUnexpectedDriver) {

    if (!ELDController.getInstance().isScreenShowing(2)) {

      ELDController.getInstance().notifyConnectionListenersError(6);

      closeSocket("socket-busy", (4096 + 4));

      allowRetry = false;

      // The vehicle id is read before clearUserCurrentVehicle so the dialog still gets it.
      Integer vehicleId = GlobalData.getInstance().getQvsSelectedVehicleID(getApplicationContext());
      ELDController.getInstance().clearUserCurrentVehicle(getApplicationContext());

      Intent socketBusyIntent = new Intent(Intent.ACTION_MAIN);
      socketBusyIntent.setClass(getApplicationContext(), SocketBusyDialogActivity.class);

      // For an unexpected driver the previous driver is shown, otherwise the current one; a null
      // id becomes 0.
      Integer tmpDriverId = (isUnexpectedDriver ? eldMessage.driver_id_was : eldMessage.driver_id);

      socketBusyIntent.putExtra("driver_id_was", (tmpDriverId == null ? 0 : tmpDriverId));
      socketBusyIntent.putExtra("unexpected_driver", isUnexpectedDriver);
      socketBusyIntent.putExtra("vehicle_id", (vehicleId == null ? 0 : vehicleId));

      socketBusyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      socketBusyIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      getApplicationContext().startActivity(socketBusyIntent);

      MixpanelAPI mixpanel = MixpanelAPI.getInstance(getApplicationContext(), MIXPANEL_TOKEN);
      mixpanel.track("Socket Busy Displayed", null);
    }
  }

  /**
   * Closes the socket and blocks retries, but leaves the selected vehicle in place, unlike the
   * other screens.
   */
  private void showUnexpectedDriverScreen(ELDMessage eldMessage) {

    if (!ELDController.getInstance().isScreenShowing(3)) {

      ELDController.getInstance().notifyConnectionListenersError(7);

      closeSocket("unexpected-driver", (4096 + 4));

      allowRetry = false;

      Intent unexpectedDriverIntent = new Intent(Intent.ACTION_MAIN);
      unexpectedDriverIntent.setClass(getApplicationContext(), UnexpectedDriverDialogActivity.class);
      unexpectedDriverIntent.putExtra("driver_id_was", (eldMessage.driver_id_was == null ? 0 : eldMessage.driver_id_was));
      unexpectedDriverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      unexpectedDriverIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      getApplicationContext().startActivity(unexpectedDriverIntent);
    }
  }

  /**
   * Closes the socket, blocks retries and clears the selected vehicle without notifying listeners.
   */
  private void showBrokeOutScreen() {

    if (!ELDController.getInstance().isScreenShowing(6)) {

      closeSocket("broke-out", (4096 + 4));

      allowRetry = false;

      ELDController.getInstance().clearUserCurrentVehicle(getApplicationContext());

      Intent brokeoutIntent = new Intent(Intent.ACTION_MAIN);
      brokeoutIntent.setClass(getApplicationContext(), BrokeOutDialogActivity.class);
      brokeoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      brokeoutIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      getApplicationContext().startActivity(brokeoutIntent);

      MixpanelAPI mixpanel = MixpanelAPI.getInstance(getApplicationContext(), MIXPANEL_TOKEN);
      mixpanel.track("Broke Out Modal Displayed", null);
    }
  }

  /**
   * Only shows progress: the socket stays open and retries stay allowed.
   */
  private void showSyncingEventsScreen(ELDMessage eldMessage) {

    if (!ELDController.getInstance().isScreenShowing(8)) {

      Intent syncingEventsDialogActivityIntent = new Intent(Intent.ACTION_MAIN);
      syncingEventsDialogActivityIntent.setClass(getApplicationContext(), SyncingEventsDialogActivity.class);
      syncingEventsDialogActivityIntent.putExtra("num_events", eldMessage.num_events);
      syncingEventsDialogActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      syncingEventsDialogActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      getApplicationContext().startActivity(syncingEventsDialogActivityIntent);
    }
  }

  private User getDriver(ELDMessage eldMessage) {

    return ELDController.getInstance().getDriver(getApplicationContext(), eldMessage);
  }

  /**
   * Returned from onBind so clients bound in the same process can call this service's public
   * methods directly.
   */
  public class LocalBinder extends Binder {

    public ELDService getInstance() {

      return ELDService.this;
    }
  }

  /**
   * Re-enables reconnects after a modal screen blocked them; the monitor picks this up on its next
   * tick.
   */
  public void setAllowRetry() {

    DebugLog.i(TAG, "setAllowRetry");
    allowRetry = true;
  }

  /**
   * Makes the next login message carry force true.
   */
  public void setForceLogin() {

    DebugLog.i(TAG, "setForceLogin");
    forceLogin = true;
  }

  private void initBluetoothAdapter() {

    // The default adapter is null on devices without Bluetooth; monitorDeviceConnection retries
    // this on each tick.
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  }

  /**
   * Called on each monitor tick. It starts from true and lets each rule veto a connect: retries
   * blocked, no user or vehicle, retry wait not over, under one second since disconnect, Bluetooth
   * missing or off, an OTA transfer running, or a connected socket that is still receiving
   * messages. A connected socket whose last message is 10 s or more old is the only connected case
   * that passes, and it is closed first.
   */
  private void monitorDeviceConnection() {

    boolean shouldTryConnect = true;

    // * verify we are still logged in and there is a vehicle selected

    User user = GlobalData.getInstance().getUser(getApplicationContext());

    // With disconnectTime 0 this is the time since the epoch, so the debounce passes; the backoff
    // below maps that case to zero instead.
    long elapsed = Math.abs(System.currentTimeMillis() - this.disconnectTime);

    if (!allowRetry) {

      shouldTryConnect = false;
    }

    if (user == null || GlobalData.getInstance().getQvsSelectedVehicleID(getApplicationContext()) == null) {

      shouldTryConnect = false;
    }

    long _timeout = (this.disconnectTime == 0 ? 0 : elapsed);

    long _timeoutTime = getTimeOutTime(_timeout);
    // Example: with a 1000 ms wait, an attempt 800 ms ago vetoes the connect and one 1200 ms ago
    // allows it.
    long _elapsed = Math.abs(System.currentTimeMillis() - this.connectAttemptTime);

    // still waiting for the retry time to elapse

    if (this.connectAttemptTime != 0 && _elapsed < _timeoutTime) {

      shouldTryConnect = false;
    }

    // recently disconnected

    if (elapsed < SOCKET_DEBOUNCE_TIMEOUT) {
      shouldTryConnect = false;
    }

    // * make sure the bluetooth stack is on

    if (bluetoothAdapter == null) {

      initBluetoothAdapter();
    }

    if (bluetoothAdapter == null) {

      shouldTryConnect = false;
    }
    else if (!bluetoothAdapter.isEnabled()) {

      shouldTryConnect = false;
    }

    // * make sure we aren't doing an ota xfer

    if (this.otaVersionFileTransferInProgress) {

      shouldTryConnect = false;
    }

    long lastMessageElapsed = System.currentTimeMillis() - lastMessageTime;
    // Only logged, next to the message age.
    long lastAckElapsed = ELDController.getInstance().getSystemTimeWithMobileClockDrift() - ELDController.getInstance().getLastAckSentTimeMs();

    boolean lastMessageTooOld = false;

    BluetoothSocket currentSocket = this.socket;

    if (currentSocket != null && currentSocket.isConnected()) {

      // if the socket is connected, we should be receiving messages.  if the message has been too long,
      // disconnect

      DebugLog.v(TAG, "lastMessageElapsed: " + lastMessageElapsed + "    lastAckElapsed: " + lastAckElapsed);

      // A last message 12 s ago gives 12000, at least 10000, so the link is stale; a
      // lastMessageTime of 0 is treated as fresh.
      if (lastMessageTime != 0 && lastMessageElapsed >= SOCKET_EXPIRATION_TIMEOUT) {

        lastMessageTooOld = true;
      }
      else {

        shouldTryConnect = false;
      }
    }

    if (shouldTryConnect) {

      if (lastMessageTooOld) {

        DebugLog.e(TAG, "socket connected and have not received a recent message: " + lastMessageElapsed);

        // close and reconnect...

        try {

          Thread.sleep(1000);

          int reason = 6150;

          // isConnecting true leaves disconnectTime untouched, and the extra 2 s wait follows only
          // a real close.
          if (closeSocket("last-message-too-old", reason, null, true)) {

            Thread.sleep(2000);
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }

      // Set before connecting, so the retry wait counts from the start of this attempt even though
      // connecting blocks this thread.
      this.connectAttemptTime = System.currentTimeMillis();

      // * connect if we have a last selected vehicle

      Vehicle vehicle = GlobalData.getInstance().getQvsSelectedVehicle(getApplicationContext());

      // Without a stored device MAC no connect is made, but the attempt time above still starts a
      // new wait.
      if (vehicle != null && !TextUtils.isEmpty(vehicle.eld_device_bt_mac())) {

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(vehicle.eld_device_bt_mac().toUpperCase(Locale.US));

        connectToDevice(vehicle, device);
      }
    }
  }

  /**
   * Looks up the retry interval for how long the link has been down. Example: in the background,
   * 80 minutes down gives 10 minutes and 2 minutes gives 15 s; 0 gives 1 s from the last row.
   */
  public long getTimeOutTime(long elapsed) {

    long timeOutTime = BLUETOOTH_RETRY_TIME;

    // the longer we have been disconnected, the longer we wait between retries

    for (long[] _time : BLUETOOTH_RETRY_TIMES) {

      if (elapsed >= _time[0]) {

        timeOutTime = _time[1];

        break;
      }
    }

    // While the app is in the foreground, any table value is replaced by 15 s and disconnectTime
    // is reset to now, so the backoff starts again from zero once the app goes to the background.
    if (timeOutTime != BLUETOOTH_RETRY_TIME) {

      if (LifeCycleHandler.isApplicationInForeground()) {

        // the app is visible, so restart the disconnect clock and fall back to the
        // normal retry time

        disconnectTime = System.currentTimeMillis();

        timeOutTime = BLUETOOTH_RETRY_TIME;
      }
    }

    return timeOutTime;
  }

  public void removeGroup() {

    // to quickly turn off, stop foreground and nuke the notification

    stopForeground(true);
  }

  public void cancelConnect() {

    DebugLog.e(TAG, "cancelConnect");

    // Clearing the selected vehicle first makes the monitor veto reconnects after the socket
    // closes.
    ELDController.getInstance().clearUserCurrentVehicle(getApplicationContext());

    closeSocket("cancel-connect", 8);

    DebugLog.i(TAG, "cancelConnect");
  }

  /**
   * Runs on the monitor thread and blocks it through the discovery wait, bonding and up to four
   * connect attempts: two UUIDs, each tried twice by connectToSocket.
   */
  private void connectToDevice(Vehicle vehicle, BluetoothDevice device) {

    DebugLog.d(TAG, "++++++++++++++++++++++++++++++++++++++++");
    BluetoothSocket currentSocket = socket;
    DebugLog.d(TAG, "connectToDevice elapsed: " + vehicle.toString() + " -- " + device.getName() + " " + device.getAddress() + " bondState: " + device.getBondState() + " socket: " + (currentSocket == null ? null : currentSocket.toString() + " connected: " + currentSocket.isConnected()));
    DebugLog.d(TAG, "++++++++++++++++++++++++++++++++++++++++");

    // The SDP fetch result and the cached UUIDs are only logged; the UUIDs actually tried are the
    // two constants.
    boolean fetchUUIDs = device.fetchUuidsWithSdp();
    int bondState = device.getBondState();
    Context context = getApplicationContext();

    BluetoothController bluetoothController = BluetoothController.getInstance();

    ParcelUuid[] uuids1 = device.getUuids();

    List<String> uuids = new ArrayList<String>();

    DebugLog.i(TAG, "fetch uuids: " + fetchUUIDs + " " + Arrays.toString(uuids1));

    boolean addLBBUUIDFirst = (new Random()).nextBoolean();

    if (addLBBUUIDFirst) {

      uuids.add(LBB_BLUETOOTH_UUID);
      uuids.add(GENERIC_BLUETOOTH_UUID);
    }
    else {

      uuids.add(GENERIC_BLUETOOTH_UUID);
      uuids.add(LBB_BLUETOOTH_UUID);
    }

    DebugLog.i(TAG, "uuids: " + uuids.toString());

    try {

      // wait half the amount of time that discovery completes for

      boolean needsDiscovery = bluetoothController.needsDiscoveryOnNextConnect(context);
      boolean isDiscovering = bluetoothController.isDiscovering(context);

      DebugLog.i(TAG, "needsDiscovery: " + needsDiscovery + "  isDiscovering: " + isDiscovering);

      // When discovery is flagged, as closeSocket does for reason 4, or already running, it waits
      // half the remaining discovery time (8 s left waits 4 s) or starts a new discovery if none
      // remains; the flag is cleared either way, and any exception here is ignored.
      if (needsDiscovery || isDiscovering) {

        long remainingTime = bluetoothController.getRemainingDiscoveryTime(context);

        DebugLog.i(TAG, "remainingDiscoveryTime (half): " + (remainingTime / 2));

        if (remainingTime > 0) {

          Thread.sleep(remainingTime / 2);
        }
        else {

          bluetoothController.startDiscovery(context, 12000);
        }

        bluetoothController.setDiscoveryOnNextConnect(context, false);
      }
    }
    catch (Exception e) {
    }

    // Starts pairing when the device is neither bonded nor bonding; before KitKat createBond is
    // reached by reflection.
    if (bondState != BluetoothDevice.BOND_BONDED && bondState != BluetoothDevice.BOND_BONDING) {

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

        device.createBond();
      }
      else {

        try {

          device.getClass().getMethod("createBond").invoke(device);
        }
        catch (Exception e) {

          e.printStackTrace();
        }
      }
    }

    try {

      bluetoothController.cancelDiscovery(context, "connect-to-device");

      boolean connected = false;
      String lastAttemptedUUID = null;

      for (String uuid : uuids) {

        lastAttemptedUUID = uuid;

        connected = connectToSocket(device, uuid);

        if (connected) {

          break;
        }
      }

      if (connected) {

        // Records which UUID produced the connection.
        ELDController.getInstance().setSocketConnectedUUID(lastAttemptedUUID);

        // FIRE OFF THE MESSAGES

        ELDController.getInstance().setBluetoothConnectedMacAddress(getApplicationContext(), device.getAddress());

        if (ELDController.getInstance().isBluetoothConnectedToSelectedVehicle(getApplicationContext())) {

          // Normally the caller is the live monitor, so this only starts one when none is alive.
          startMonitorThread("bt-connect_" + UUID.randomUUID().toString(), 0);
        }

        // The reader repeats its own checks and may end without reading if a blocking screen is
        // showing.
        initializeSocket("connect-to-device_" + UUID.randomUUID().toString());
      }
      else {

        // With no connection the MAC is cleared, and the next attempt waits for the retry
        // interval.
        ELDController.getInstance().setBluetoothConnectedMacAddress(getApplicationContext(), null);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Two tries per UUID: try 0 creates a service-record socket for uuidString, and try 1 uses the
   * reflected createRfcommSocket on channel 1, which ignores the UUID. Before each try a
   * still-connected socket is closed with isConnecting true. Returns false at once if the user
   * logged out or the vehicle was unselected, and true as soon as connect succeeds.
   */
  private boolean connectToSocket(BluetoothDevice device, String uuidString) {

    boolean connected = false;
    int numTries = 0;

    while (!connected && numTries <= 1) {

      try {

        if (socket != null && socket.isConnected()) {

          try {

            // delay the cleanup.  calling needless closeSocket won't do anything

            Thread.sleep(1000);

            boolean closed = closeSocket("cleanup-socket-before-connect", 1, null, true);

            if (closed) {

              // The extra 2 s pause follows only when a socket was actually closed.
              Thread.sleep(2000);
            }
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }

        DebugLog.d(TAG, "connecting to socket uuid: " + uuidString);

        try {

          BluetoothSocket tmpSocket = null;

          switch (numTries) {

            case 0: {

              tmpSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(uuidString));

              break;
            }

            case 1: {

              // fall back to the hidden channel based rfcomm socket

              tmpSocket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", int.class).invoke(device, 1);

              break;
            }
          }

          User user = GlobalData.getInstance().getUser(getApplicationContext());

          // INITIALIZE THE SOCKET

          if (user == null || GlobalData.getInstance().getQvsSelectedVehicleID(getApplicationContext()) == null) {

            // A logout or vehicle change during connect ends all tries, and connectToDevice moves
            // on to the next UUID.
            return false;
          }

          if (tmpSocket != null) {

            // Assigned before connect(). If connect() throws, the unconnected socket is closed but
            // stays in the field until closeSocket clears it.
            socket = tmpSocket;

            try {

              socket.connect();
            }
            catch (Exception connectException) {

              // The failed socket is closed before the failure is rethrown to the catch below.
              tmpSocket.close();

              throw connectException;
            }

            connected = true;

            DebugLog.i(TAG, "! socket connected: " + uuidString + " " + socket.toString());
          }
        }
        catch (Exception e) {

          // Creation and connect failures are logged and counted as a try, so the loop moves on;
          // the outer catch ends the loop only for failures outside this block.
          DebugLog.e(TAG, e.toString());

          e.printStackTrace();
        }

        numTries++;
      }
      catch (Exception e) {
        e.printStackTrace();
        break;
      }
    }

    return connected;
  }
}
