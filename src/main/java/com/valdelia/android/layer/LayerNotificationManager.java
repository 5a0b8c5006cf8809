/*
 * Keeps one application-wide instance that holds the texts of each conversation's unseen messages
 * and posts them as an inbox-style notification tagged with the conversation id. add appends a
 * text and rebuilds the whole notification from the stored list, so the shown lines and count
 * match that list. clear drops the list and cancels the notification, so the next add starts again
 * from one line. The lists live only in memory, guarded by the instance's lock, while isEnabled
 * reads a per-conversation switch from shared preferences.
 */
package com.valdelia.android.layer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.valdelia.android.view.messages.MessagesListActivity;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Message notifications, one per conversation, listing the texts of the messages that came since
 * it was last cleared. Tapping one opens the conversation; dismissing it clears it through
 * LayerPushReceiver's cancel action.
 */
public class LayerNotificationManager {
    private static final String CHANNEL_ID = "messages";
    /** With the conversation id as tag. */
    private static final int NOTIFICATION_ID = 3;
    /** Per-conversation switches; a conversation not named here notifies. */
    private static final String PREFS = "layer_notifications";

    private static LayerNotificationManager instance;

    private final Context context;
    /**
     * Keyed by conversation id; each list keeps arrival order, newest last.
     */
    private final Map<Uri, List<String>> messageTexts = new HashMap<Uri, List<String>>();

    public static synchronized LayerNotificationManager getNotifications(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton holds no activity.
            instance = new LayerNotificationManager(context.getApplicationContext());
        }
        return instance;
    }

    private LayerNotificationManager(Context context) {
        this.context = context;
    }

    public boolean isEnabled(Uri conversationId) {
        // A conversation with no stored key reads as true, so it notifies until switched off.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(conversationId.toString(), true);
    }

    /** Adds the message's text to its conversation's notification and posts it again. */
    public synchronized void add(Context context, Message message, String text) {
        Conversation conversation = message.getConversation();
        Uri conversationId = conversation.getId();
        List<String> texts = messageTexts.get(conversationId);
        // The first message of a conversation since its last clear creates the list.
        if (texts == null) messageTexts.put(conversationId, texts = new ArrayList<String>());
        // A null text is replaced by the message's preview, so a message without text still adds a
        // line.
        texts.add(text != null ? text : LayerPreviewMessage.getPreviewMessage(context, message));

        LayerManager manager = LayerManager.getInstance(context);
        String title = LayerConversationTitle.getTitle(manager.getLayerClient(), manager.newProvider(false, false), conversation);

        Intent open = new Intent(context, MessagesListActivity.class);
        open.putExtra("extra_conversation_id", conversationId);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent dismiss = new Intent(context, LayerPushReceiver.class);
        dismiss.setAction(LayerPushReceiver.ACTION_LAYER_CANCEL_PUSH);
        dismiss.putExtra("layer-conversation-id", conversationId);
        // One pair of pending intents per conversation.
        int requestCode = conversationId.hashCode();
        // FLAG_UPDATE_CURRENT lets a later add replace the extras of the pending intent already
        // made for the same request code.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
        for (String line : texts) inbox.addLine(line);
        // With two stored texts, the content text is the second, the number shows 2 and the inbox
        // lists both in order.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(texts.get(texts.size() - 1))
                .setStyle(inbox)
                .setNumber(texts.size())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, requestCode, open, flags))
                .setDeleteIntent(PendingIntent.getBroadcast(context, requestCode, dismiss, flags));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on, and one must exist before a
        // notification is posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The tag together with the shared id picks out the conversation's notification, so a
        // repost replaces it rather than adding another.
        notificationManager.notify(conversationId.toString(), NOTIFICATION_ID, builder.build());
    }

    /** Takes down the conversation's notification and forgets its texts. */
    public synchronized void clear(Uri conversationId, Context context) {
        messageTexts.remove(conversationId);
        // The HashMap accepts a null key, but a null id has no notification to cancel.
        if (conversationId == null) return;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(conversationId.toString(), NOTIFICATION_ID);
    }
}
