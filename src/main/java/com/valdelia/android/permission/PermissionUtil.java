/*
 * Wraps one runtime permission and the request code used to ask for it, so each subclass only has
 * to supply that pair. Callers can test the permission with hasPermission, or call
 * permissionCheck, which also starts the system request when the permission is not granted. The
 * user's answer then arrives in the caller's onRequestPermissionsResult under appPermissionCode.
 * goToSettings opens the app's system settings page, where the user can change the permission by
 * hand.
 */
package com.valdelia.android.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {
    public String permission;
    public int appPermissionCode;

    public PermissionUtil(String permission, int appPermissionCode) {
        this.permission = permission;
        this.appPermissionCode = appPermissionCode;
    }

    public void goToSettings(Activity activity) {
        // The "package:" URI points the settings screen at this app's own details page.
        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK lets the settings screen open as its own task instead of inside the caller's
        // back stack.
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(myAppSettings);
    }

    /**
     * Returns false right away when the permission is missing; the request is asynchronous, so a
     * true result is never produced by this call for that case.
     */
    public boolean permissionCheck(Activity activity) {
        boolean permissionGranted = true;
        int permissionCheck = ContextCompat.checkSelfPermission(activity, this.permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
            requestPermission(activity);
        }
        return permissionGranted;
    }

    /**
     * The request goes through the fragment, so the result comes to the fragment's callback; the
     * context is used only for the check.
     */
    public boolean permissionCheck(DialogFragment fragment, Context context) {
        boolean permissionGranted = true;
        int permissionCheck = ContextCompat.checkSelfPermission(context, this.permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
            fragment.requestPermissions(new String[]{this.permission}, this.appPermissionCode);
        }
        return permissionGranted;
    }

    public void requestPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{this.permission}, this.appPermissionCode);
    }

    public boolean hasPermission(Context context) {
        int permissionCheck = ContextCompat.checkSelfPermission(context, this.permission);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

}
