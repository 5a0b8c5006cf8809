package com.valdelia.android.singleton;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;

import com.valdelia.android.util.DebugLog;

// 12 seconds = 12,000
// 5 seconds = 5,000
public class BluetoothController {
    private static final String TAG = "BluetoothController";
    private static BluetoothController singleton;

    private BluetoothAdapter bluetoothAdapter;
    public static final long DISCOVER_TIME_SHORT = 5000;
    public static final long DISCOVER_TIME_LONG = 12000;
    private long discoverTime = DISCOVER_TIME_LONG;

    /**
     * Lazily created on first call.
     */
    public static BluetoothController getInstance() {
        if (singleton==null) {
            singleton = new BluetoothController();
        }
        return singleton;
    }

    private void initBluetoothAdapter() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Blocks the calling thread for discoverTime ms and then cancels, so don't call it on the main
     * thread. Does nothing if there is no adapter or discovery already appears active.
     */
    public void startDiscovery(final Context context, long discoverTime) {
        initBluetoothAdapter();
        if (bluetoothAdapter != null && !isDiscovering(context)) {

            DebugLog.i(TAG, "*** start discovery: " + discoverTime + " ***");

            this.discoverTime = discoverTime;
            // Saved before starting so isDiscovering sees the window immediately.
            saveLastDiscoveryStartTime(context, System.currentTimeMillis());
            bluetoothAdapter.startDiscovery();

            // stop discovery after the given time
            try {
                Thread.sleep(discoverTime);
            } catch(Exception e){}

            cancelDiscovery(context, "start-discovery-timeout");
        }
    }

    /** return true if the bluetooth adapter is discovering, or it is within the discovery time (timeout)
     *
     * @return true if currently in discovery mode
     */
    public boolean isDiscovering(Context context) {
        boolean discovering = false;
        initBluetoothAdapter();
        if (bluetoothAdapter != null) {
            long remainingDiscoveryTime = getRemainingDiscoveryTime(context);
            discovering = bluetoothAdapter.isDiscovering() || (remainingDiscoveryTime != 0 && remainingDiscoveryTime > 0);
            DebugLog.d(TAG, "* isDiscovering: " + discovering);
        }
        return discovering;
    }

    /** cancel discovery mode
     */
    public void cancelDiscovery(Context context, String source) {
        initBluetoothAdapter();
        if (bluetoothAdapter != null) {
            DebugLog.i(TAG, "*** cancel discovery " + source + " ***");
            bluetoothAdapter.cancelDiscovery();
            // 0 marks "no discovery". getRemainingDiscoveryTime then reports 0.
            saveLastDiscoveryStartTime(context, 0);
        }
    }

    /** control whether or not the bluetooth device should start discovery on
     * the next attempt to connect to the ELD.
     */
    public void setDiscoveryOnNextConnect(Context context, boolean val) {
        SharedPreferences prefs = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is on disk before this returns.
        prefs.edit().putBoolean("bluetooth_discovery_on_next_connect", val).commit();
    }

    /** return whether bluetooth should start discovery on the next
     * connection attempt.
     */
    public boolean needsDiscoveryOnNextConnect(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("bluetooth_discovery_on_next_connect", false);
    }

    /** estimate how much time is left in discovery mode
     */
    public long getRemainingDiscoveryTime(Context context) {
        long remainingDiscoveryTime = 0;
        long lastDiscoveryStartTime = getLastDiscoveryStartTime(context);
        if (lastDiscoveryStartTime!=0) {
            // Example: start 1,000,000, discoverTime 12,000, now 1,005,000 gives 7,000 ms left.
            // The value turns negative once the window has passed.
            remainingDiscoveryTime = (lastDiscoveryStartTime + discoverTime) - System.currentTimeMillis();
        }

        // don't let the remaining discovery time ever be more than what we would normally set it to
        if (Math.abs(remainingDiscoveryTime) > DISCOVER_TIME_LONG) {
            // Anything beyond plus or minus 12,000 ms, such as a stale start time, collapses to 0.
            remainingDiscoveryTime = 0;
        }
        DebugLog.d(TAG, "remaining discovery time: " + remainingDiscoveryTime);
        return remainingDiscoveryTime;
    }

    public long getLastDiscoveryStartTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
        return prefs.getLong("last_bluetooth_discover_time", 0);
    }

    public void saveLastDiscoveryStartTime(Context context, long time) {
        SharedPreferences prefs = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
        // apply writes in the background, but reads in this process see the new value at once.
        prefs.edit().putLong("last_bluetooth_discover_time", time).apply();
    }

}
