package com.valdelia.android.layer;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.api.APIDataParser;
import com.valdelia.android.model.MessageAuth;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.HTTPResponseObject;
import com.layer.sdk.LayerClient;
import com.layer.sdk.exceptions.LayerConversationException;
import com.layer.sdk.exceptions.LayerException;
import com.layer.sdk.listeners.LayerAuthenticationListener;
import com.layer.sdk.listeners.LayerSyncListener;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.ConversationOptions;
import com.layer.sdk.query.Predicate;
import com.layer.sdk.query.Query;
import com.layer.sdk.query.SortDescriptor;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the app's one messaging client. After sign-in the client is connected and authenticated:
 * the messaging service sends a challenge (a nonce), the backend turns the nonce into an identity
 * token for the signed-in user (MESSAGES_IDENTIFY_USER_API), and the token answers the challenge.
 * Signing out deauthenticates the client.
 */
public class LayerManager {
    private static final String TAG = "LayerManager";

    /** The fleet's messaging app; every device of it shares the conversations. */
    static final String LAYER_APP_ID = "layer:///apps/production/valdelia";
    /** The push project that message pushes come through (LayerPushReceiver). */
    private static final String GCM_SENDER_ID = "valdelia-messages";

    private static LayerManager instance;

    private final Context context;
    private final LayerClient layerClient;

    public static synchronized LayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new LayerManager(context.getApplicationContext());
        }
        return instance;
    }

    private LayerManager(Context context) {
        this.context = context;
        layerClient = LayerClient.newInstance(context, LAYER_APP_ID, GCM_SENDER_ID);
        layerClient.registerAuthenticationListener(new AuthenticationListener());
    }

    public LayerClient getLayerClient() {
        return layerClient;
    }

    public Picasso getPicasso() {
        return Picasso.with(context);
    }

    /** A provider of the company's dispatchers and (unless excludeDrivers) drivers. */
    public LayerParticipantProvider newProvider(boolean activeOnly, boolean excludeDrivers) {
        return new LayerParticipantProvider(context, activeOnly, excludeDrivers);
    }

    /**
     * Connects, then authenticates unless already done. With no signed-in user there is no one to
     * authenticate, and nothing happens.
     */
    public void connectAndAuthenticate() {
        if (GlobalData.getInstance().getUser(context) == null) return;
        if (!layerClient.isConnected()) layerClient.connect();
        if (!layerClient.isAuthenticated()) layerClient.authenticate();
    }

    /** Ends the messaging session of the user who signs out. */
    public void deauthenticate() {
        layerClient.deauthenticate();
    }

    public boolean isAuthenticated() {
        return layerClient.isAuthenticated();
    }

    public String getAuthenticatedUserId() {
        return layerClient.getAuthenticatedUserId();
    }

    public void addSyncListener(LayerSyncListener listener) {
        layerClient.registerSyncListener(listener);
    }

    public void removeSyncListener(LayerSyncListener listener) {
        layerClient.unregisterSyncListener(listener);
    }

    /** The user's conversations on this device, the one with the newest message first. */
    public List<Conversation> getConversations() {
        return layerClient.executeQuery(Query.builder(Conversation.class)
                .sortDescriptor(new SortDescriptor(Conversation.Property.LAST_MESSAGE_RECEIVED_AT, SortDescriptor.Order.DESCENDING))
                .build());
    }

    /** Null when the conversation is not on this device. */
    public Conversation getConversation(Uri conversationId) {
        List<Conversation> conversations = layerClient.executeQuery(Query.builder(Conversation.class)
                .predicate(new Predicate(Conversation.Property.ID, Predicate.Operator.EQUAL_TO, conversationId))
                .build());
        return conversations.isEmpty() ? null : conversations.get(0);
    }

    /**
     * A conversation of the user with these participants. There is one per set of participants:
     * when it exists already, the exception carries it.
     */
    public Conversation createConversation(String... participantIds) throws LayerConversationException {
        return layerClient.newConversation(new ConversationOptions().distinct(true), Arrays.asList(participantIds));
    }

    /** Deletes the conversation for every participant. */
    public void deleteConversation(Conversation conversation) {
        conversation.delete(LayerClient.DeletionMode.ALL_PARTICIPANTS);
    }

    /** Takes down the message notification of the conversation; null does nothing. */
    public void clearNotification(Conversation conversation) {
        if (conversation == null) return;
        LayerNotificationManager.getNotifications(context).clear(conversation.getId(), context);
    }

    private class AuthenticationListener implements LayerAuthenticationListener {
        @Override
        public void onAuthenticationChallenge(final LayerClient client, String nonce) {
            // The backend signs the nonce into a token naming the signed-in user.
            APIClient.getInstance(context).getMessagesIdentityToken(nonce, new APICallback() {
                @Override
                public void callback(HTTPResponseObject response) {
                    if (response.statusCode != 200 && response.statusCode != 201) {
                        DebugLog.e(TAG, "identity token request failed: " + response.statusCode);
                        return;
                    }
                    MessageAuth messageAuth = APIDataParser.getMessageAuthFromJSON(response.response);
                    if (!messageAuth.result || TextUtils.isEmpty(messageAuth.identity_token)) {
                        DebugLog.e(TAG, "no identity token in the response");
                        return;
                    }
                    client.answerAuthenticationChallenge(messageAuth.identity_token);
                }
            });
        }

        @Override
        public void onAuthenticated(LayerClient client, String userId) {
            DebugLog.i(TAG, "authenticated as " + userId);
            // the company's people, whom conversation titles, chips and notifications name
            User user = GlobalData.getInstance().getUser(context);
            if (user != null && user.company_connection != null && user.company_connection.company != null) {
                newProvider(false, false).refreshData();
            }
        }

        @Override
        public void onDeauthenticated(LayerClient client) {
            DebugLog.i(TAG, "deauthenticated");
        }

        @Override
        public void onAuthenticationError(LayerClient client, LayerException exception) {
            DebugLog.e(TAG, "authentication failed: " + exception.getMessage());
        }
    }
}
