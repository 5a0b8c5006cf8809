/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationListener: what
 * LocationServices.FusedLocationApi hands each fix to (LocationService implements it).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
