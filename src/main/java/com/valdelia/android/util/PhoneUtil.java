package com.valdelia.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class PhoneUtil {

    /**
     * True when the device has telephony and an app that can dial.
     */
    public static boolean canCall(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                && dialIntent("").resolveActivity(pm) != null;
    }

    /**
     * Opens the dialer with the number filled in; the user places the call.
     */
    public static void openPhoneDialer(String phoneNumber, Context context) {
        Intent intent = dialIntent(phoneNumber);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static Intent dialIntent(String phoneNumber) {
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phoneNumber)));
    }
}
