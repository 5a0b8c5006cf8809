package com.valdelia.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.util.Util;

/**
 * GCM client
 */
public class GcmClient {

    private static final String TAG = "GCMClient";

    Context context;
    GoogleCloudMessaging gcm;
    String registrationID;
    String senderID;

    /**
     * Registers only when Play Services is available and a user is loaded. Registration runs again
     * when the stored ID is unusable, the user has no device token, or the two differ.
     */
    public GcmClient(Context context, String senderID) {
        this.context = context;
        this.senderID = senderID;

        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(context);
            registrationID = getRegistrationID(context);
            User user = GlobalData.getInstance().getUser(context);

            if (user != null) {
                DebugLog.i(TAG, "registrationID: " + registrationID + " user.device_token: " + user.device_token);
                // An empty registrationID also covers an ID saved under a different app version,
                // because getRegistrationID returns "" in that case.
                if (TextUtils.isEmpty(registrationID) ||
                        TextUtils.isEmpty(user.device_token) ||
                        (!TextUtils.equals(registrationID, user.device_token))) {
                    registerInBackground();
                }
            }
        } else {
            DebugLog.i(TAG, "No valid Google Play Services APK found.");
        }
    }


    /**
     * Check the device to make sure it has the Google Play Services APK.
     * Logs when the device is not supported.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        // Any result other than success returns false, including user-recoverable errors. Only
        // unrecoverable ones are logged.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                DebugLog.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }


    /**
     * The version code is saved with the ID so getRegistrationID can reject the ID after an app
     * update. The keys must match the ones read there.
     */
    private void storeRegistrationID(Context context, String regid) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "keep_truckin_prefs", Context.MODE_PRIVATE);
        int appVersion = Util.getAppVersionCode(context);

        DebugLog.i(TAG, "Saving registrationID: "
                + regid + " on app version " + appVersion);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regid);
        editor.putInt("app_version_code", appVersion);
        // commit() writes synchronously, which is acceptable here because this runs on the
        // registration thread.
        editor.commit();
    }


    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, there is no usable registration ID.
     */
    private String getRegistrationID(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "keep_truckin_prefs", Context.MODE_PRIVATE);
        String registrationID = prefs.getString("registration_id", "");
        if (TextUtils.isEmpty(registrationID)) {
            DebugLog.i(TAG, "Registration ID not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("app_version_code", Integer.MIN_VALUE);
        int currentVersion = Util.getAppVersionCode(context);
        if (registeredVersion != currentVersion) {
            DebugLog.i(TAG, "App version changed.");
            return "";
        }
        return registrationID;
    }


    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // gcm.register blocks on the network, so it runs on its own thread rather than the
        // caller's.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    registrationID = gcm.register(senderID);
                    // If register or the backend call throws, nothing is stored, so the next
                    // GcmClient construction tries again.
                    sendRegistrationIdToBackend(context, registrationID);
                    storeRegistrationID(context, registrationID);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        t.start();
    }


    /**
     * Sends the registration ID to the backend as the user's device token.
     */
    private void sendRegistrationIdToBackend(Context context, String regid) {
        DebugLog.i(TAG, "sendRegistrationId...");

        User user = GlobalData.getInstance().getUser(context);
        user.device_token = regid;

        APIClient.getInstance(context).updateUser(context, user, new APICallback() {
            @Override
            public void callback(HTTPResponseObject httpResponseObject) {
                switch (httpResponseObject.statusCode) {

                }
            }
        });
    }


}
