/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult.
 * Play services works through the Play services app of a phone, which Robolectric lacks, so the
 * app's calls go to plain replacements. Members: the SUCCESS code that GcmClient and
 * LocationService compare with, and the type that onConnectionFailed takes (the stand-in
 * GoogleApiClient never fails to connect, so none is ever made).
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    /** The connection (or the services check) succeeded. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
