/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient.
 * The real client connects to the Play services app of a phone, which Robolectric lacks. Here
 * nothing stands between the app and the services, so connect() connects at once and tells the
 * connection callbacks (onConnected) before it returns; disconnect() drops the connection.
 * Members: those LocationService calls (Builder with addApi, addConnectionCallbacks,
 * addOnConnectionFailedListener, build; connect, disconnect, isConnected, isConnecting), and
 * getContext for LocationServices.FusedLocationApi.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /** Every API is served by the stand-ins themselves, so nothing needs to be set up. */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /** Connecting never fails here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private volatile boolean connected;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
    }

    /** Connects at once; the callbacks hear onConnected before this returns. */
    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        for (ConnectionCallbacks callbacks : connectionCallbacks) {
            callbacks.onConnected(null);
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** connect() finishes before it returns, so a client is never half way. */
    public boolean isConnecting() {
        return false;
    }

    public Context getContext() {
        return context;
    }
}
