// Part of the stand-in for Layer's messaging SDK: the messaging cloud cannot be had here, so this
// is the service side kept in process. One Cloud per app id holds the conversations (participants,
// messages, parts, who read what) that every connected device (InProcessClient) of that app
// shares, and tells each device of every change. All data is guarded by the Cloud's monitor.
package com.layer.sdk.internal;

import android.net.Uri;

import com.layer.sdk.listeners.LayerTypingIndicatorListener;
import com.layer.sdk.messaging.MessageOptions;
import com.layer.sdk.messaging.MessagePart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Cloud {
    /**
     * Conversations live only in this process's memory, one Cloud per app id. Unlike Layer's
     * service, which stores them remotely, they are shared only among clients in this same process
     * and are gone when the process ends.
     */
    private static final Map<String, Cloud> APPS = new HashMap<String, Cloud>();

    final List<InProcessClient> clients = new ArrayList<InProcessClient>();
    final Map<Uri, ConversationRecord> conversations = new LinkedHashMap<Uri, ConversationRecord>();

    static Cloud forApp(String appId) {
        synchronized (APPS) {
            Cloud cloud = APPS.get(appId);
            if (cloud == null) {
                cloud = new Cloud();
                APPS.put(appId, cloud);
            }
            return cloud;
        }
    }

    static Uri newId(String kind) {
        return Uri.parse("layer:///" + kind + "/" + UUID.randomUUID());
    }

    static final class ConversationRecord {
        final Uri id = newId("conversations");
        final boolean distinct;
        final Set<String> participants;
        final List<MessageRecord> messages = new ArrayList<MessageRecord>();
        long lastPosition;
        boolean inCloud;

        ConversationRecord(boolean distinct, Collection<String> participants) {
            this.distinct = distinct;
            this.participants = new LinkedHashSet<String>(participants);
        }
    }

    static final class MessageRecord {
        final Uri id = newId("messages");
        final List<MessagePart> parts;
        final MessageOptions options;
        final Set<String> readBy = new HashSet<String>();
        ConversationRecord conversation;
        String senderId;
        Date sentAt;
        long position;

        MessageRecord(List<MessagePart> parts, MessageOptions options) {
            this.parts = Collections.unmodifiableList(parts);
            this.options = options;
        }
    }

    /** The distinct conversation in the cloud with exactly these participants, or null. */
    synchronized ConversationRecord findDistinct(Set<String> participants) {
        for (ConversationRecord record : conversations.values()) {
            if (record.distinct && record.participants.equals(participants)) return record;
        }
        return null;
    }

    /**
     * Puts a conversation made on a device into the cloud; a distinct one whose participants
     * already have a distinct conversation there becomes that one, which is returned.
     */
    synchronized ConversationRecord upload(ConversationRecord record) {
        if (record.distinct) {
            ConversationRecord existing = findDistinct(record.participants);
            if (existing != null) return existing;
        }
        record.inCloud = true;
        conversations.put(record.id, record);
        return record;
    }

    synchronized void send(ConversationRecord conversation, MessageRecord message, String senderId) {
        message.conversation = conversation;
        message.senderId = senderId;
        message.sentAt = new Date();
        message.position = ++conversation.lastPosition;
        message.readBy.add(senderId);
        conversation.messages.add(message);
        for (InProcessClient client : clients) client.onMessageAdded(conversation, message);
    }

    synchronized void addParticipants(ConversationRecord conversation, Collection<String> userIds) {
        Set<String> before = new HashSet<String>(conversation.participants);
        conversation.participants.addAll(userIds);
        for (InProcessClient client : clients) client.onParticipantsChanged(conversation, before);
    }

    synchronized void removeParticipants(ConversationRecord conversation, Collection<String> userIds) {
        Set<String> before = new HashSet<String>(conversation.participants);
        conversation.participants.removeAll(userIds);
        for (InProcessClient client : clients) client.onParticipantsChanged(conversation, before);
    }

    synchronized void deleteMessage(MessageRecord message) {
        ConversationRecord conversation = message.conversation;
        if (conversation == null || !conversation.messages.remove(message)) return;
        for (InProcessClient client : clients) client.onMessageDeleted(conversation, message);
    }

    synchronized void deleteConversation(ConversationRecord conversation) {
        if (conversations.remove(conversation.id) == null) return;
        conversation.inCloud = false;
        for (InProcessClient client : clients) client.onConversationDeleted(conversation);
    }

    synchronized void markRead(MessageRecord message, String userId) {
        if (!message.readBy.add(userId)) return;
        for (InProcessClient client : clients) client.onMessageRead(message, userId);
    }

    synchronized void typing(ConversationRecord conversation, String userId, LayerTypingIndicatorListener.TypingIndicator indicator) {
        for (InProcessClient client : clients) client.onTyping(conversation, userId, indicator);
    }
}
