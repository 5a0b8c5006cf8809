// Stand-in for Layer's messaging SDK client (com.layer.sdk.LayerClient). The messaging cloud
// cannot be had here, so a client is one "device" of an in-process messaging service
// (com.layer.sdk.internal): it connects, authenticates a user with an identity token from the
// app's backend, and keeps, queries and sends conversations and messages that every client of the
// same app id in this process shares.
package com.layer.sdk;

import android.content.Context;
import android.net.Uri;

import com.layer.sdk.exceptions.LayerConversationException;
import com.layer.sdk.internal.InProcessClient;
import com.layer.sdk.listeners.LayerAuthenticationListener;
import com.layer.sdk.listeners.LayerChangeEventListener;
import com.layer.sdk.listeners.LayerSyncListener;
import com.layer.sdk.listeners.LayerTypingIndicatorListener;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.ConversationOptions;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessageOptions;
import com.layer.sdk.messaging.MessagePart;
import com.layer.sdk.query.Query;
import com.layer.sdk.query.Queryable;

import java.util.List;

/**
 * Listener callbacks of every kind are posted to the main looper.
 */
public abstract class LayerClient {

    /** ALL_PARTICIPANTS removes a message or conversation for everyone in it. */
    public enum DeletionMode { ALL_PARTICIPANTS }

    public interface ContentAvailableCallback {
        void onContentAvailable(LayerClient client, Queryable object);

        void onContentFailed(LayerClient client, Uri objectId, Exception e);
    }

    /**
     * A new device of the app appId. Clients of the same appId share conversations. Only a client
     * given a gcmSenderId receives push broadcasts ("com.layer.sdk.PUSH", sent to its context's
     * package) for messages that others send to its user.
     */
    public static LayerClient newInstance(Context context, String appId, String gcmSenderId) {
        return new InProcessClient(context, appId, gcmSenderId);
    }

    public abstract void connect();

    public abstract boolean isConnected();

    /**
     * Asks the authentication listeners, through onAuthenticationChallenge, for an identity token
     * for a new nonce; answer with answerAuthenticationChallenge. Fails (onAuthenticationError)
     * when not connected.
     */
    public abstract void authenticate();

    /**
     * The identity token is a JWT (header.payload.signature, base64url) whose payload names the
     * user in "sub" and carries the challenge's nonce in "nonce"; "exp" (seconds), when present,
     * must not have passed. The signature is not checked: no provider key is held here.
     */
    public abstract void answerAuthenticationChallenge(String identityToken);

    public abstract void deauthenticate();

    public abstract boolean isAuthenticated();

    /** Null until authenticated. */
    public abstract String getAuthenticatedUserId();

    public abstract void registerAuthenticationListener(LayerAuthenticationListener listener);

    public abstract void unregisterAuthenticationListener(LayerAuthenticationListener listener);

    public abstract void registerSyncListener(LayerSyncListener listener);

    public abstract void unregisterSyncListener(LayerSyncListener listener);

    public abstract void registerEventListener(LayerChangeEventListener listener);

    public abstract void unregisterEventListener(LayerChangeEventListener listener);

    public abstract void registerTypingIndicator(LayerTypingIndicatorListener listener);

    public abstract void unregisterTypingIndicator(LayerTypingIndicatorListener listener);

    /**
     * A new conversation of the authenticated user and participantIds. It stays on this device
     * (HistoricSyncStatus.INVALID) until its first message is sent. With distinct options, an
     * existing distinct conversation of exactly these participants is not duplicated: it comes in
     * the thrown LayerConversationException.
     */
    public abstract Conversation newConversation(ConversationOptions options, List<String> participantIds)
            throws LayerConversationException;

    public abstract Message newMessage(MessageOptions options, MessagePart... parts);

    public abstract MessagePart newMessagePart(String mimeType, byte[] data);

    /** Runs the query over the conversations and messages this device holds. */
    public abstract <T extends Queryable> List<T> executeQuery(Query<T> query);

    /**
     * Calls back once the conversation or message with this id is on this device (at once if it
     * already is); fails when not authenticated or on sign-out.
     */
    public abstract void waitForContent(Uri objectId, ContentAvailableCallback callback);
}
