/*
 * Queries device state through static probes. They cover charging via the sticky battery
 * broadcast, network and external storage (including the storage permission), and free space on
 * the data, external and system partitions. They also cover Bluetooth adapter presence and state,
 * the location setting, screen orientation and size class, and whether the clock is behind the
 * start of today's log. Each call asks the platform again, and no state is kept between calls.
 * Free-space and location results are logged through DebugLog.
 */
package com.valdelia.android.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;

import com.valdelia.android.model.Log;
import com.valdelia.android.permission.StoragePermissionUtil;
import com.valdelia.android.singleton.LogsController;

import java.io.File;

public class DeviceUtil {

    private static final String TAG = "DeviceUtil";

    public static boolean isCharging(Context context) {

        // Passing a null receiver returns the current sticky battery intent without registering
        // anything.
        Intent intent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        );

        int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // Any other plugged value, including the default -1 when the extra is absent, gives false,
        // so wireless charging counts as not charging.
        return status == BatteryManager.BATTERY_PLUGGED_AC || status == BatteryManager.BATTERY_PLUGGED_USB;
    }


    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static boolean isExternalStorageAvailable(Context context) {

        String state = Environment.getExternalStorageState();

        boolean external_available = false;
        boolean external_writable = false;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            external_available = external_writable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            external_available = true;
            external_writable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            external_available = external_writable = false;
        }

        StoragePermissionUtil storagePermissionUtil = new StoragePermissionUtil();
        // The non-short-circuit & still calls hasPermission. A mounted, writable volume counts as
        // unusable when that check returns false.
        external_writable = external_writable & storagePermissionUtil.hasPermission(context);

        // Read-only media also returns false, since both flags must hold.
        return external_available && external_writable;
    }

    public static long getFreeInternalMemoryKB() {
        File path = Environment.getDataDirectory();
        return getFreeMemoryKB(path);
    }

    public static long getFreeExternalMemoryKB() {
        File path = Environment.getExternalStorageDirectory();
        return getFreeMemoryKB(path);
    }

    public static long getFreeSystemMemoryKB() {
        File path = Environment.getRootDirectory();
        return getFreeMemoryKB(path);
    }

    public static long getFreeMemoryKB(File path) {
        StatFs stats = new StatFs(path.getAbsolutePath());
        long bytesAvailable;
        // From API 21 the long getters are used; on older releases each int is cast to long before
        // multiplying.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bytesAvailable = stats.getAvailableBlocksLong() * stats.getBlockSizeLong();
        } else {
            bytesAvailable = (long) stats.getAvailableBlocks()
                * (long) stats.getBlockSize();
        }

        // Integer division truncates: 1500 bytes gives 1 KB.
        long result = bytesAvailable / 1024L;
        DebugLog.i(TAG, "FREE " + path.getAbsolutePath() + ": " + result + " KB");
        return result;
    }

    public static boolean isBluetoothSupported() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (bluetoothAdapter != null);
    }

    public static boolean isBluetoothEnabled() {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {

            return bluetoothAdapter.isEnabled();
        }

        return false;
    }

    public static boolean isDeviceTimeTooOld(Context context) {

        Log today = LogsController.getInstance().getLogForToday(context);

        long todayLogTime = 0;

        long now = System.currentTimeMillis() / 1000;
        boolean isDeviceTimeTooOld = false;

        if (today != null) {

            todayLogTime = today.utc_start_time_long();

            // Flags the clock only when it is more than 300 s before today's log start. With a
            // start of 10000, a time of 9699 is too old and 9700 is not. With no log for today,
            // the result is false.
            if (now < todayLogTime - (5 * 60)) {
                isDeviceTimeTooOld = true;
            }
        }

        return isDeviceTimeTooOld;
    }

    public static boolean isLocationEnabled(Context context) {

        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // If the read throws, OFF is kept, so a settings error reports location as disabled.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;

            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            DebugLog.i(TAG, "isLocationEnabled locationMode: " + locationMode);
            result = locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {

            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Before KitKat, any non-empty list of allowed providers counts as enabled.
            result = !TextUtils.isEmpty(locationProviders);

            DebugLog.i(TAG, "isLocationEnabled locationProviders: " + locationProviders);
        }

        return result;
    }

    public static int getDeviceOrientation(Activity activity) {

        int deviceOrientation;
        Display display = activity.getWindowManager().getDefaultDisplay();
        // 1 means portrait and 2 landscape; a square display gives 2.
        if (display.getWidth() < display.getHeight()) { // portrait
            deviceOrientation = 1;
        } else {
            deviceOrientation = 2;
        }

        return deviceOrientation;
    }

    public static boolean isNormalScreenPhone(Context context) {
        // True for normal and small screen layouts; large and xlarge give false.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_NORMAL // phone
                || (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }
}
