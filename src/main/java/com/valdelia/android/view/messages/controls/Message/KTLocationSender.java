/*
 * Sends the user's current GPS position as a "location/coordinate" message. The constructor binds
 * LocationService asynchronously, and the connection callback stores the service instance.
 * requestSend asks that service for a fix. Its callback builds a JSON body with a place label,
 * longitude, latitude and the user's name, then sends it with a push payload. Until binding
 * completes the service field is null, so requestSend returns false. unbindService stops and
 * unbinds the service for the host.
 */
package com.valdelia.android.view.messages.controls.Message;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valdelia.android.R;
import com.valdelia.android.model.DriverLocation;
import com.valdelia.android.service.LocationService;
import com.valdelia.android.util.DebugLog;
import com.layer.atlas.messagetypes.AttachmentSender;
import com.layer.atlas.provider.ParticipantProvider;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessageOptions;
import com.layer.sdk.messaging.MessagePart;
import com.layer.sdk.messaging.PushNotificationPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class KTLocationSender extends AttachmentSender {
    private static final String TAG = "KTLocationSender";

    /**
     * Assigned only in onServiceConnected. onServiceDisconnected leaves it unchanged.
     */
    private LocationService locationService;
    /**
     * Kept so unbindService can release the same connection that was bound.
     */
    private ServiceConnection serviceConnection;

    public KTLocationSender(int stringId, Integer iconId, Activity activity) {
        this(activity.getString(stringId), iconId, activity);
    }

    public KTLocationSender(String title, Integer iconId, Activity activity) {
        super(title, iconId);
        // Binding is asynchronous, so the service is not yet available when the constructor
        // returns.
        startServiceConnection(activity);
    }

    @Override
    public boolean requestSend() {
        // A true return means a fix was requested. The message itself is sent later from the
        // location callback.
        return trySendMessage(locationService);
    }


    private void startServiceConnection(Context context) {
        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                DebugLog.v(TAG, "Location service connected");

                LocationService.LocalBinder mLocalBinder = (LocationService.LocalBinder)service;
                locationService = mLocalBinder.getInstance();
            }

            public void onServiceDisconnected(ComponentName className) {
                DebugLog.v(TAG, "Location service disconnected");
            }
        };

        Intent serviceIntent = new Intent(context, LocationService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        DebugLog.v(TAG, "Service bound");
    }

    public void unbindService(Context context) {
        // Failures are logged rather than thrown. One example is unbinding a connection that is no
        // longer registered. This lets callers invoke the method more than once.
        try {
            Intent serviceIntent = new Intent(context, LocationService.class);
            context.stopService(serviceIntent);
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            DebugLog.v(TAG, e.toString());
        }
    }

    /**
     * The parameter shadows the field. The null check covers the case where binding has not
     * finished.
     */
    private boolean trySendMessage(final LocationService locationService) {
        if(locationService == null) {
            DebugLog.d(TAG, "Service is null");
            return false;
        }

        try {
            DebugLog.d(TAG, "Requesting location");
            locationService.requestGPSLocation(new LocationService.LocationCallback() {
                @Override
                public void locationUpdated(DriverLocation driverLocation) {
                    // Runs whenever the service delivers a fix, which may be after trySendMessage
                    // has returned.
                    sendMessage(driverLocation);
                }
            });
        } catch(Exception e) {
            // Any exception from requestGPSLocation makes requestSend report false.
            DebugLog.e(TAG, "Failed to request location");
            return false;
        } finally {
            unbindService(locationService);
        }

        return true;
    }

    private void sendMessage(final DriverLocation driverLocation) {
        DebugLog.d(TAG, "Sending location");

        Context context = getContext();
        LayerClient client = getLayerClient();
        ParticipantProvider participantProvider = getParticipantProvider();

        try {
            // JSONException, for example from a NaN or infinite coordinate passed to put, is
            // caught and logged, and no message is sent.
            String myName = participantProvider.getParticipant(client.getAuthenticatedUserId()).getName();
            JSONObject geoJSON = new JSONObject()
                    .put("location", buildLocation(driverLocation))
                    .put("lon", driverLocation.lon)
                    .put("lat", driverLocation.lat)
                    .put("label", myName);
            String alertMsg = context.getString(R.string.atlas_notification_location, myName);

            // The JSON text is encoded with the platform default charset.
            MessagePart part = client.newMessagePart("location/coordinate", geoJSON.toString().getBytes());
            PushNotificationPayload payload = new PushNotificationPayload.Builder()
                    .text(alertMsg)
                    .build();
            Message message = client.newMessage(new MessageOptions().defaultPushNotificationPayload(payload), part);
            send(message);
        } catch (JSONException e) {
            DebugLog.e(TAG, "Failed to send driver location");
        }
    }

    /**
     * Builds a place label from the non-empty parts. City "Springfield" with state "IL" gives
     * "Springfield,IL" with no space. An empty or null city with state "IL" gives "IL", and
     * neither part gives "".
     */
    private String buildLocation(DriverLocation driverLocation) {
        boolean hasCity  = driverLocation.city != null && driverLocation.city.length() > 0;
        boolean hasState = driverLocation.state != null && driverLocation.state.length() > 0;

        if(hasCity && hasState) {
            return driverLocation.city + "," + driverLocation.state;
        } else if(hasCity) {
            return driverLocation.city;
        } else if(hasState) {
            return driverLocation.state;
        } else {
            return "";
        }
    }

}
