// Part of the stand-in for Layer's messaging SDK: the messaging cloud cannot be had here, so this
// is one device of the in-process service (Cloud), behind LayerClient. It authenticates its user
// with an identity token, holds the conversations of that user (for those that were already there
// when it first saw them, only the newest message until older ones are fetched), runs queries over
// them, sends, and tells its listeners of syncs, changes and typing. Its conversations and
// messages are views of the Cloud's records (ConversationView, MessageView).
package com.layer.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.layer.sdk.LayerClient;
import com.layer.sdk.changes.LayerChange;
import com.layer.sdk.changes.LayerChangeEvent;
import com.layer.sdk.exceptions.LayerConversationException;
import com.layer.sdk.exceptions.LayerException;
import com.layer.sdk.internal.Cloud.ConversationRecord;
import com.layer.sdk.internal.Cloud.MessageRecord;
import com.layer.sdk.listeners.LayerAuthenticationListener;
import com.layer.sdk.listeners.LayerChangeEventListener;
import com.layer.sdk.listeners.LayerSyncListener;
import com.layer.sdk.listeners.LayerTypingIndicatorListener;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.ConversationOptions;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessageOptions;
import com.layer.sdk.messaging.MessagePart;
import com.layer.sdk.messaging.PushNotificationPayload;
import com.layer.sdk.query.Query;
import com.layer.sdk.query.Queryable;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class InProcessClient extends LayerClient {
    private static final String ACTION_PUSH = "com.layer.sdk.PUSH";

    private final Context context;
    private final Cloud cloud;
    private final String gcmSenderId;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private final List<LayerAuthenticationListener> authenticationListeners = new CopyOnWriteArrayList<LayerAuthenticationListener>();
    private final List<LayerSyncListener> syncListeners = new CopyOnWriteArrayList<LayerSyncListener>();
    private final List<LayerChangeEventListener> changeListeners = new CopyOnWriteArrayList<LayerChangeEventListener>();
    private final List<LayerTypingIndicatorListener> typingListeners = new CopyOnWriteArrayList<LayerTypingIndicatorListener>();

    // Guarded by cloud.
    private boolean connected;
    private String userId;
    private String nonce;
    /** Conversations made here and not sent yet. */
    private final List<ConversationRecord> local = new ArrayList<ConversationRecord>();
    /** Cloud conversations this device holds, and the position of the oldest message it holds. */
    private final Map<ConversationRecord, Long> held = new HashMap<ConversationRecord, Long>();
    private final Map<ConversationRecord, ConversationView> conversationViews = new HashMap<ConversationRecord, ConversationView>();
    private final Map<MessageRecord, MessageView> messageViews = new HashMap<MessageRecord, MessageView>();
    private final Map<Uri, List<ContentAvailableCallback>> waiting = new HashMap<Uri, List<ContentAvailableCallback>>();

    public InProcessClient(Context context, String appId, String gcmSenderId) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.cloud = Cloud.forApp(appId);
        this.gcmSenderId = gcmSenderId;
    }

    // ---- connection and authentication ----

    @Override
    public void connect() {
        // Connecting takes effect at once and cannot fail here. Layer's SDK instead connects over
        // the network and reports the result to connection listeners.
        synchronized (cloud) {
            if (connected) return;
            connected = true;
            cloud.clients.add(this);
        }
    }

    @Override
    public boolean isConnected() {
        synchronized (cloud) {
            return connected;
        }
    }

    @Override
    public void authenticate() {
        final String challenge;
        synchronized (cloud) {
            if (!connected) {
                postAuthenticationError("not connected");
                return;
            }
            nonce = UUID.randomUUID().toString();
            challenge = nonce;
        }
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                for (LayerAuthenticationListener listener : authenticationListeners) {
                    listener.onAuthenticationChallenge(InProcessClient.this, challenge);
                }
            }
        });
    }

    @Override
    public void answerAuthenticationChallenge(String identityToken) {
        String subject;
        try {
            String[] sections = identityToken == null ? new String[0] : identityToken.split("\\.");
            if (sections.length < 2) throw new IllegalArgumentException();
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(sections[1]), StandardCharsets.UTF_8));
            synchronized (cloud) {
                if (nonce == null || !nonce.equals(claims.optString("nonce", null))) {
                    postAuthenticationError("identity token does not carry the nonce of the challenge");
                    return;
                }
            }
            subject = claims.optString("sub", "");
            if (subject.isEmpty()) {
                postAuthenticationError("identity token names no user");
                return;
            }
            if (claims.has("exp") && claims.getLong("exp") * 1000 < System.currentTimeMillis()) {
                postAuthenticationError("identity token has expired");
                return;
            }
        } catch (JSONException | IllegalArgumentException e) {
            postAuthenticationError("malformed identity token");
            return;
        }

        final String authenticated = subject;
        final List<LayerChange> changes = new ArrayList<LayerChange>();
        synchronized (cloud) {
            if (userId != null && !userId.equals(subject)) clearDevice();
            userId = subject;
            nonce = null;
            for (ConversationRecord record : cloud.conversations.values()) {
                if (record.participants.contains(userId) && !held.containsKey(record)) hold(record, changes);
            }
        }
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                for (LayerAuthenticationListener listener : authenticationListeners) {
                    listener.onAuthenticated(InProcessClient.this, authenticated);
                }
            }
        });
        postSync(LayerSyncListener.SyncType.HISTORIC, changes, null);
    }

    @Override
    public void deauthenticate() {
        final Map<Uri, List<ContentAvailableCallback>> failed;
        synchronized (cloud) {
            if (userId == null) return;
            failed = new HashMap<Uri, List<ContentAvailableCallback>>(waiting);
            clearDevice();
            userId = null;
            nonce = null;
        }
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                for (LayerAuthenticationListener listener : authenticationListeners) {
                    listener.onDeauthenticated(InProcessClient.this);
                }
                for (Map.Entry<Uri, List<ContentAvailableCallback>> entry : failed.entrySet()) {
                    for (ContentAvailableCallback callback : entry.getValue()) {
                        callback.onContentFailed(InProcessClient.this, entry.getKey(), new LayerException("deauthenticated"));
                    }
                }
            }
        });
    }

    @Override
    public boolean isAuthenticated() {
        synchronized (cloud) {
            return userId != null;
        }
    }

    @Override
    public String getAuthenticatedUserId() {
        synchronized (cloud) {
            return userId;
        }
    }

    private void clearDevice() {
        local.clear();
        held.clear();
        conversationViews.clear();
        messageViews.clear();
        waiting.clear();
    }

    private void postAuthenticationError(String reason) {
        final LayerException exception = new LayerException(reason);
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                for (LayerAuthenticationListener listener : authenticationListeners) {
                    listener.onAuthenticationError(InProcessClient.this, exception);
                }
            }
        });
    }

    // ---- listeners ----

    @Override
    public void registerAuthenticationListener(LayerAuthenticationListener listener) {
        if (!authenticationListeners.contains(listener)) authenticationListeners.add(listener);
    }

    @Override
    public void unregisterAuthenticationListener(LayerAuthenticationListener listener) {
        authenticationListeners.remove(listener);
    }

    @Override
    public void registerSyncListener(LayerSyncListener listener) {
        if (!syncListeners.contains(listener)) syncListeners.add(listener);
    }

    @Override
    public void unregisterSyncListener(LayerSyncListener listener) {
        syncListeners.remove(listener);
    }

    @Override
    public void registerEventListener(LayerChangeEventListener listener) {
        if (!changeListeners.contains(listener)) changeListeners.add(listener);
    }

    @Override
    public void unregisterEventListener(LayerChangeEventListener listener) {
        changeListeners.remove(listener);
    }

    @Override
    public void registerTypingIndicator(LayerTypingIndicatorListener listener) {
        if (!typingListeners.contains(listener)) typingListeners.add(listener);
    }

    @Override
    public void unregisterTypingIndicator(LayerTypingIndicatorListener listener) {
        typingListeners.remove(listener);
    }

    /** One sync on the main thread: before, the changes, progress, after, then what follows. */
    private void postSync(final LayerSyncListener.SyncType type, final List<LayerChange> changes, final Runnable then) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                for (LayerSyncListener listener : syncListeners) listener.onBeforeSync(InProcessClient.this, type);
                if (!changes.isEmpty()) {
                    LayerChangeEvent event = new LayerChangeEvent(changes);
                    for (LayerChangeEventListener listener : changeListeners) listener.onChangeEvent(event);
                }
                for (LayerSyncListener listener : syncListeners) listener.onSyncProgress(InProcessClient.this, type, 100);
                for (LayerSyncListener listener : syncListeners) listener.onAfterSync(InProcessClient.this, type);
                if (then != null) then.run();
            }
        });
    }

    // ---- making and finding things ----

    @Override
    public Conversation newConversation(ConversationOptions options, List<String> participantIds) throws LayerConversationException {
        synchronized (cloud) {
            requireAuthenticated();
            Set<String> participants = new LinkedHashSet<String>();
            participants.add(userId);
            participants.addAll(participantIds);
            boolean distinct = options != null && options.isDistinct();
            if (distinct) {
                ConversationRecord existing = cloud.findDistinct(participants);
                for (ConversationRecord record : local) {
                    if (existing == null && record.distinct && record.participants.equals(participants)) existing = record;
                }
                if (existing != null) {
                    if (existing.inCloud && !held.containsKey(existing)) hold(existing, new ArrayList<LayerChange>());
                    throw new LayerConversationException("a distinct conversation of these participants exists", view(existing));
                }
            }
            ConversationRecord record = new ConversationRecord(distinct, participants);
            local.add(record);
            return view(record);
        }
    }

    @Override
    public Message newMessage(MessageOptions options, MessagePart... parts) {
        synchronized (cloud) {
            return view(new MessageRecord(new ArrayList<MessagePart>(Arrays.asList(parts)), options != null ? options : new MessageOptions()));
        }
    }

    @Override
    public MessagePart newMessagePart(String mimeType, byte[] data) {
        return new Part(mimeType, data.clone());
    }

    @Override
    public <T extends Queryable> List<T> executeQuery(Query<T> query) {
        synchronized (cloud) {
            return query.select(heldObjects());
        }
    }

    @Override
    public void waitForContent(final Uri objectId, final ContentAvailableCallback callback) {
        synchronized (cloud) {
            if (userId == null) {
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onContentFailed(InProcessClient.this, objectId, new LayerException("not authenticated"));
                    }
                });
                return;
            }
            for (final Queryable object : heldObjects()) {
                if (object.getId().equals(objectId)) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onContentAvailable(InProcessClient.this, object);
                        }
                    });
                    return;
                }
            }
            List<ContentAvailableCallback> callbacks = waiting.get(objectId);
            if (callbacks == null) waiting.put(objectId, callbacks = new ArrayList<ContentAvailableCallback>());
            callbacks.add(callback);
        }
    }

    private void requireAuthenticated() {
        if (userId == null) throw new LayerException("not authenticated");
    }

    /** The conversations this device holds and their messages that it holds. */
    private List<Queryable> heldObjects() {
        List<Queryable> objects = new ArrayList<Queryable>();
        if (userId == null) return objects;
        for (Map.Entry<ConversationRecord, Long> entry : held.entrySet()) {
            objects.add(view(entry.getKey()));
            for (MessageRecord message : entry.getKey().messages) {
                if (message.position >= entry.getValue()) objects.add(view(message));
            }
        }
        return objects;
    }

    /** Starts holding a cloud conversation with its newest message only. */
    private void hold(ConversationRecord record, List<LayerChange> changes) {
        List<MessageRecord> messages = record.messages;
        MessageRecord newest = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        held.put(record, newest == null ? record.lastPosition + 1 : newest.position);
        changes.add(new LayerChange(LayerChange.Type.INSERT, view(record)));
        if (newest != null) changes.add(new LayerChange(LayerChange.Type.INSERT, view(newest)));
    }

    private ConversationView view(ConversationRecord record) {
        ConversationView view = conversationViews.get(record);
        if (view == null) conversationViews.put(record, view = new ConversationView(record));
        return view;
    }

    private MessageView view(MessageRecord record) {
        MessageView view = messageViews.get(record);
        if (view == null) messageViews.put(record, view = new MessageView(record));
        return view;
    }

    private void forget(ConversationRecord record, List<LayerChange> changes) {
        Long from = held.remove(record);
        if (from == null) return;
        for (MessageRecord message : record.messages) {
            MessageView view = messageViews.remove(message);
            if (view != null && message.position >= from) changes.add(new LayerChange(LayerChange.Type.DELETE, view));
        }
        ConversationView view = conversationViews.remove(record);
        if (view != null) changes.add(new LayerChange(LayerChange.Type.DELETE, view));
    }

    // ---- what the Cloud tells this device (called holding the cloud's monitor) ----

    void onMessageAdded(ConversationRecord conversation, final MessageRecord message) {
        if (userId == null || !conversation.participants.contains(userId)) return;
        List<LayerChange> changes = new ArrayList<LayerChange>();
        if (held.containsKey(conversation)) {
            changes.add(new LayerChange(LayerChange.Type.UPDATE, view(conversation)));
            changes.add(new LayerChange(LayerChange.Type.INSERT, view(message)));
        } else {
            hold(conversation, changes);
        }
        final List<Runnable> delivered = takeWaiting(message.id, view(message));
        delivered.addAll(takeWaiting(conversation.id, view(conversation)));
        // A push here is a broadcast sent straight to this app's package, not a message delivered
        // through Google Cloud Messaging. gcmSenderId is only tested for null; it is never used to
        // register with any push service.
        final Intent push = userId.equals(message.senderId) || gcmSenderId == null ? null : pushIntent(conversation, message);
        postSync(LayerSyncListener.SyncType.NORMAL, changes, new Runnable() {
            @Override
            public void run() {
                for (Runnable runnable : delivered) runnable.run();
                if (push != null) context.sendBroadcast(push);
            }
        });
    }

    void onParticipantsChanged(ConversationRecord conversation, Set<String> before) {
        if (userId == null) return;
        boolean was = before.contains(userId);
        boolean is = conversation.participants.contains(userId);
        List<LayerChange> changes = new ArrayList<LayerChange>();
        if (is && held.containsKey(conversation)) {
            changes.add(new LayerChange(LayerChange.Type.UPDATE, view(conversation)));
        } else if (is) {
            hold(conversation, changes);
        } else if (was) {
            forget(conversation, changes);
        } else {
            return;
        }
        postSync(LayerSyncListener.SyncType.NORMAL, changes, null);
    }

    void onMessageDeleted(ConversationRecord conversation, MessageRecord message) {
        Long from = held.get(conversation);
        if (userId == null || from == null) return;
        List<LayerChange> changes = new ArrayList<LayerChange>();
        MessageView view = messageViews.remove(message);
        if (view != null && message.position >= from) changes.add(new LayerChange(LayerChange.Type.DELETE, view));
        changes.add(new LayerChange(LayerChange.Type.UPDATE, view(conversation)));
        postSync(LayerSyncListener.SyncType.NORMAL, changes, null);
    }

    void onConversationDeleted(ConversationRecord conversation) {
        if (userId == null || !held.containsKey(conversation)) return;
        List<LayerChange> changes = new ArrayList<LayerChange>();
        forget(conversation, changes);
        postSync(LayerSyncListener.SyncType.NORMAL, changes, null);
    }

    void onMessageRead(MessageRecord message, String reader) {
        Long from = held.get(message.conversation);
        if (!reader.equals(userId) || from == null) return;
        List<LayerChange> changes = new ArrayList<LayerChange>();
        if (message.position >= from) changes.add(new LayerChange(LayerChange.Type.UPDATE, view(message)));
        changes.add(new LayerChange(LayerChange.Type.UPDATE, view(message.conversation)));
        postSync(LayerSyncListener.SyncType.NORMAL, changes, null);
    }

    void onTyping(ConversationRecord conversation, final String typist, final LayerTypingIndicatorListener.TypingIndicator indicator) {
        if (userId == null || userId.equals(typist) || !held.containsKey(conversation)) return;
        final Conversation view = view(conversation);
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                for (LayerTypingIndicatorListener listener : typingListeners) {
                    listener.onTypingIndicator(InProcessClient.this, view, typist, indicator);
                }
            }
        });
    }

    private List<Runnable> takeWaiting(final Uri id, final Queryable object) {
        List<Runnable> runnables = new ArrayList<Runnable>();
        List<ContentAvailableCallback> callbacks = waiting.remove(id);
        if (callbacks == null) return runnables;
        for (final ContentAvailableCallback callback : callbacks) {
            runnables.add(new Runnable() {
                @Override
                public void run() {
                    callback.onContentAvailable(InProcessClient.this, object);
                }
            });
        }
        return runnables;
    }

    /** The push a recipient's device gets; LayerPushReceiver and PushNotificationPayload read it. */
    private Intent pushIntent(ConversationRecord conversation, MessageRecord message) {
        Intent push = new Intent(ACTION_PUSH);
        push.setPackage(context.getPackageName());
        push.putExtra("layer-conversation-id", conversation.id);
        push.putExtra("layer-message-id", message.id);
        PushNotificationPayload payload = message.options.getDefaultPushNotificationPayload();
        // The key of PushNotificationPayload.EXTRA_TEXT.
        if (payload != null && payload.getText() != null) push.putExtra("layer-push-message", payload.getText());
        return push;
    }

    // ---- conversations and messages as this device sees them ----

    private final class ConversationView extends Conversation {
        private ConversationRecord record;

        ConversationView(ConversationRecord record) {
            this.record = record;
        }

        @Override
        public Uri getId() {
            synchronized (cloud) {
                return record.id;
            }
        }

        @Override
        public List<String> getParticipants() {
            synchronized (cloud) {
                return new ArrayList<String>(record.participants);
            }
        }

        @Override
        public HistoricSyncStatus getHistoricSyncStatus() {
            synchronized (cloud) {
                Long from = held.get(record);
                if (!record.inCloud || from == null) return HistoricSyncStatus.INVALID;
                return !record.messages.isEmpty() && record.messages.get(0).position < from
                        ? HistoricSyncStatus.MORE_AVAILABLE : HistoricSyncStatus.NO_MORE_AVAILABLE;
            }
        }

        @Override
        public void syncMoreHistoricMessages(int count) {
            List<LayerChange> changes = new ArrayList<LayerChange>();
            synchronized (cloud) {
                Long from = held.get(record);
                if (from != null) {
                    List<MessageRecord> older = new ArrayList<MessageRecord>();
                    for (MessageRecord message : record.messages) {
                        if (message.position < from) older.add(message);
                    }
                    older = older.subList(Math.max(0, older.size() - count), older.size());
                    if (!older.isEmpty()) {
                        held.put(record, older.get(0).position);
                        for (MessageRecord message : older) changes.add(new LayerChange(LayerChange.Type.INSERT, view(message)));
                        changes.add(new LayerChange(LayerChange.Type.UPDATE, this));
                    }
                }
            }
            postSync(LayerSyncListener.SyncType.HISTORIC, changes, null);
        }

        @Override
        public void addParticipants(List<String> participantIds) {
            synchronized (cloud) {
                if (record.inCloud) cloud.addParticipants(record, participantIds);
                else record.participants.addAll(participantIds);
            }
        }

        @Override
        public void addParticipants(String... participantIds) {
            addParticipants(Arrays.asList(participantIds));
        }

        @Override
        public void removeParticipants(String... participantIds) {
            synchronized (cloud) {
                if (record.inCloud) cloud.removeParticipants(record, Arrays.asList(participantIds));
                else record.participants.removeAll(Arrays.asList(participantIds));
            }
        }

        @Override
        public void send(Message message) {
            synchronized (cloud) {
                requireAuthenticated();
                MessageRecord sending = ((MessageView) message).record;
                if (sending.conversation != null) throw new LayerException("message already sent");
                if (local.remove(record)) {
                    ConversationRecord uploaded = cloud.upload(record);
                    if (uploaded != record) {
                        conversationViews.remove(record);
                        record = uploaded;
                        if (!conversationViews.containsKey(uploaded)) conversationViews.put(uploaded, this);
                    }
                }
                cloud.send(record, sending, userId);
            }
        }

        @Override
        public void send(LayerTypingIndicatorListener.TypingIndicator indicator) {
            synchronized (cloud) {
                if (userId != null && record.inCloud) cloud.typing(record, userId, indicator);
            }
        }

        /**
         * deletionMode is not read. Every deletion of a sent conversation removes it for everyone,
         * which is what ALL_PARTICIPANTS does in Layer's SDK.
         */
        @Override
        public void delete(LayerClient.DeletionMode deletionMode) {
            synchronized (cloud) {
                if (local.remove(record)) conversationViews.remove(record);
                else cloud.deleteConversation(record);
            }
        }

        @Override
        public Message getLastMessage() {
            synchronized (cloud) {
                return record.messages.isEmpty() || !held.containsKey(record) ? null : view(record.messages.get(record.messages.size() - 1));
            }
        }

        @Override
        public int getTotalUnreadMessageCount() {
            synchronized (cloud) {
                int unread = 0;
                for (MessageRecord message : record.messages) {
                    if (userId != null && !message.readBy.contains(userId)) unread++;
                }
                return unread;
            }
        }

        @Override
        public String toString() {
            return "Conversation " + getId();
        }
    }

    private final class MessageView extends Message {
        private final MessageRecord record;

        MessageView(MessageRecord record) {
            this.record = record;
        }

        @Override
        public Uri getId() {
            return record.id;
        }

        @Override
        public Conversation getConversation() {
            synchronized (cloud) {
                ConversationRecord conversation = record.conversation;
                return conversation == null ? null : view(conversation);
            }
        }

        @Override
        public List<MessagePart> getMessageParts() {
            return record.parts;
        }

        @Override
        public MessageOptions getOptions() {
            return record.options;
        }

        @Override
        public void delete(LayerClient.DeletionMode deletionMode) {
            cloud.deleteMessage(record);
        }

        @Override
        public String getSenderId() {
            synchronized (cloud) {
                return record.senderId;
            }
        }

        @Override
        public Date getSentAt() {
            synchronized (cloud) {
                return record.sentAt == null ? null : new Date(record.sentAt.getTime());
            }
        }

        @Override
        public long getPosition() {
            synchronized (cloud) {
                return record.position;
            }
        }

        @Override
        public boolean isUnread() {
            synchronized (cloud) {
                return record.conversation != null && userId != null && !record.readBy.contains(userId);
            }
        }

        @Override
        public void markAsRead() {
            synchronized (cloud) {
                if (userId != null && record.conversation != null) cloud.markRead(record, userId);
            }
        }

        @Override
        public String toString() {
            return "Message " + record.id;
        }
    }

    private static final class Part extends MessagePart {
        private final String mimeType;
        private final byte[] data;

        Part(String mimeType, byte[] data) {
            this.mimeType = mimeType;
            this.data = data;
        }

        @Override
        public String getMimeType() {
            return mimeType;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        /** The content is held in memory from the start. */
        @Override
        public boolean isContentReady() {
            // Always true here. Layer's SDK can report false for large parts whose content has not
            // been downloaded yet.
            return true;
        }
    }
}
