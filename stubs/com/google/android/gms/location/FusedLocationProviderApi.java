/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi
 * (LocationServices.FusedLocationApi). The fused provider lives in the Play services app, which
 * Robolectric lacks; this one hands on to Android's LocationManager, which Robolectric serves:
 * requestLocationUpdates registers an android.location.LocationListener on the provider that
 * fits the request's priority (GPS for PRIORITY_HIGH_ACCURACY, network otherwise, the other one
 * when the device lacks it), with the request's shortest time and smallest displacement, and
 * forwards each fix to the app's listener; removeLocationUpdates takes it off again.
 * Members: the two calls LocationService makes.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        LocationManager locationManager = locationManager(client);
        String provider = provider(locationManager, request.priority());

        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();

        synchronized (forwarders) {
            // A listener asked for again gets the new request in place of the old one.
            android.location.LocationListener old = forwarders.remove(listener);
            if (old != null) {
                locationManager.removeUpdates(old);
            }
            locationManager.requestLocationUpdates(provider, request.minTime(), request.smallestDisplacement(), forwarder, looper);
            forwarders.put(listener, forwarder);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder;
        synchronized (forwarders) {
            forwarder = forwarders.remove(listener);
        }
        if (forwarder != null) {
            locationManager(client).removeUpdates(forwarder);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static String provider(LocationManager locationManager, int priority) {
        String first = priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        String second = priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        List<String> providers = locationManager.getAllProviders();
        if (providers.contains(first) || !providers.contains(second)) {
            return first;
        }
        return second;
    }
}
