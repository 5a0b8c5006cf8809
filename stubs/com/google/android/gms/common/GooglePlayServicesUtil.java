/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil.
 * There is no Play services app to check for here; the stand-ins in com.google.android.gms
 * do the work themselves, so the services always count as available.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /** The stand-in services are always there: SUCCESS. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * No error can be mended by the user (no Play services app to install, update or enable),
     * so none is recoverable.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}
