/*
 * Handles two broadcasts. A Layer push first checks the login through the API. On success it hops
 * to the main thread, decides whether the notification should be shown, waits until the Layer
 * client has the message content, and only then adds the notification. A cancel broadcast clears
 * the notifications for one conversation. An unrecognized action is logged as an error.
 */
package com.valdelia.android.layer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.valdelia.android.LifeCycleHandler;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.AppState;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.eld.ELDLockActivity;
import com.valdelia.android.view.messages.ConversationsListFragment;
import com.valdelia.android.view.messages.MessagesListActivity;
import com.valdelia.android.view.messages.ParticipantsListActivity;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.PushNotificationPayload;
import com.layer.sdk.query.Queryable;

/**
 * Receives Layer push and cancel-push broadcasts and shows or clears message notifications.
 **/
public class LayerPushReceiver extends BroadcastReceiver {
    private static final String TAG = "LayerPushReceiver";
    public LayerPushReceiver() {}

    /**
     * BroadcastReceiver onReceive handler.  Creates notifications for Layer pushes and clears
     * them for cancel intents.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        final Bundle extras = intent.getExtras();
        // An intent with no extras is dropped before its action is read, so it is never logged.
        if (extras == null) return;
        if (intent.getAction().equals(LayerPushReceiver.ACTION_LAYER_PUSH)) {
            User user = GlobalData.getInstance().getUser(context);
            // With no logged-in user the push is dropped without a notification.
            if (user == null) {
                return;
            }

            //Fetch the user by ID to check the auth token before handling the push
            APIClient.getInstance(context).getUserByID(user.id, new APICallback() {
                @Override
                public void callback(HTTPResponseObject httpResponseObject) {
                    // Any status other than 200, 201 or 401 drops the push silently.
                    switch (httpResponseObject.statusCode){
                        case 200:
                        case 201: {
                            // Handling is posted to the main thread, because this callback may
                            // arrive on another thread.
                            Handler mainThread = new Handler(Looper.getMainLooper());
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleNotificationExtras(context, extras);
                                }
                            });
                            break;
                        }

                        case 401:
                            // On 401 the token is flagged as invalid and no notification is built.
                            APIClient.getInstance(context).flagInvalidAuthenticationToken(context);
                            break;

                        default:
                            break;
                    }
                }
            });
        } else if (intent.getAction().equals(LayerPushReceiver.ACTION_LAYER_CANCEL_PUSH)) {
            // Uses the same extras key as a push, so a cancel clears what a push for that
            // conversation added.
            Uri conversationId = extras.getParcelable("layer-conversation-id");
            DebugLog.v(TAG, "Cancelling notifications for: " + conversationId);
            LayerNotificationManager.getNotifications(context).clear(conversationId, context);
        } else {
            DebugLog.e(TAG, "Got unknown intent action: " + intent.getAction());
        }
    }


    /**
     * onReceive compares actions with these exact strings, so any other action falls to the
     * error-log branch.
     */
    public final static String ACTION_LAYER_CANCEL_PUSH = "android.support.v4.CANCEL_PUSH";
    public final static String ACTION_LAYER_PUSH = "com.layer.sdk.PUSH";

    /**
     * Extracts extras from an intent and adds a notification once the message content is available.
     *
     * @param context The application context
     * @param extras  The extra bundle associated with an intent
     */
    private void handleNotificationExtras(final Context context, Bundle extras) {
        // The payload is parsed before the checks, and its text becomes the notification text once
        // the content arrives.
        final PushNotificationPayload pushPayload = PushNotificationPayload.fromGcmIntentExtras(extras);
        Uri conversationId = extras.getParcelable("layer-conversation-id");
        final Uri messageId = extras.getParcelable("layer-message-id");

        if (!shouldGenerateNotification(context, messageId, conversationId)) return;

        LayerClient layerClient = LayerManager.getInstance(context).getLayerClient();
        // The notification waits until the message itself is available locally, and the result is
        // cast to Message.
        layerClient.waitForContent(messageId, new LayerClient.ContentAvailableCallback() {
            @Override
            public void onContentAvailable(LayerClient layerClient, @NonNull Queryable object) {
                DebugLog.v(TAG, "Pre-fetched notification content");
                LayerNotificationManager.getNotifications(context).add(context, (Message) object, pushPayload.getText());
            }

            @Override
            public void onContentFailed(LayerClient layerClient, Uri objectId, Exception e) {
                // A failed fetch is only logged, so that push produces no notification.
                DebugLog.e(TAG, "Failed to fetch notification content");
            }
        });
    }

    /**
     * Returns true if the application is in the background or the screen in the foreground
     * is not messaging related, false otherwise.
     */
    private boolean shouldGenerateNotification(Context context, Uri messageId, Uri conversationId) {
        DebugLog.v(TAG, "Received notification for: " + messageId);
        // The checks run in order: a missing id, then the per-conversation setting, then app
        // state. The first that fails suppresses the notification.
        if (messageId == null) {
            DebugLog.e(TAG, "No message to notify");
            return false;
        }
        if (conversationId == null) {
            DebugLog.e(TAG, "No conversation to notify");
            return false;
        }
        if (!LayerNotificationManager.getNotifications(context).isEnabled(conversationId)) {
            DebugLog.v(TAG, "Blocking notification due to conversation detail setting");
            return false;
        }
        // In the background every enabled conversation notifies.
        if (!LifeCycleHandler.isApplicationInForeground()) {
            return true;
        }
        String activityName = AppState.getCurrentActivity(context);

        // In the foreground the notification is suppressed when the current activity's simple name
        // is one of the three messaging-related screens, or the current fragment is the
        // conversations list. For example, viewing MessagesListActivity yields false.
        return !TextUtils.equals(MessagesListActivity.class.getSimpleName(), activityName)
                && !TextUtils.equals(ParticipantsListActivity.class.getSimpleName(), activityName)
                    && !TextUtils.equals(ELDLockActivity.class.getSimpleName(), activityName)
                        && !TextUtils.equals(ConversationsListFragment.class.getSimpleName(), AppState.getCurrentFragment(context));
    }
}
