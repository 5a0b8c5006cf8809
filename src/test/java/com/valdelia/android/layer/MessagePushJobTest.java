/*
 * Runs one message push from a dispatcher's client to a signed-in driver, using
 * MessagingTestSupport's dispatcherDevice, signInDriver, driverID, context and idleUntil. Every
 * resumed screen is paused and stopped before the dispatcher sends, so the message arrives while
 * no screen of the app is showing. The test waits for the notification, checks its title and text,
 * then builds MessagesListActivity from the intent the notification would launch. It ends by
 * checking the opened screen's title and message count, and that no notification is left.
 */
package com.valdelia.android.layer;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.view.messages.MessagesListActivity;
import com.valdelia.android.view.messages.controls.Message.KTAtlasMessagesRecyclerView;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.ConversationOptions;
import com.layer.sdk.messaging.MessageOptions;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Message push from the app's start: while the signed-in driver is away from the app, a
 * dispatcher's message reaches LayerPushReceiver, which posts a notification; tapping it opens the
 * conversation, which takes the notification down.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagePushJobTest extends MessagingTestSupport {

    @Test
    public void aMessageWhileAwayPostsANotificationThatOpensTheConversation() throws Exception {
        LayerClient dana = dispatcherDevice("dana@example.com", "Dana", "Dispatch");
        signInDriver("ray@example.com");

        // the driver leaves the app: its screens pause and stop
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The resumed screens are copied into a new list first, because each pause moves a screen
        // out of the resumed stage while the loop is still running.
        for (Activity screen : new ArrayList<>(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))) {
            instrumentation.callActivityOnPause(screen);
            instrumentation.callActivityOnStop(screen);
        }

        // The driver is addressed by driverID as a string, the same form as the id the driver's
        // messaging client authenticates with.
        Conversation conversation = dana.newConversation(new ConversationOptions().distinct(true), Collections.singletonList(String.valueOf(driverID)));
        conversation.send(dana.newMessage(new MessageOptions(), dana.newMessagePart("text/plain", "Call me at the yard".getBytes(StandardCharsets.UTF_8))));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Delivery and the notification are asynchronous, so the main looper is idled until
        // exactly one notification exists.
        idleUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The title is the sender's first and last names as given to dispatcherDevice, not the
        // email.
        assertEquals("Dana Dispatch", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Call me at the yard", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // a tap opens the conversation
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MessagesListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(conversation.getId(), (Uri) open.getParcelableExtra("extra_conversation_id"));
        // setup takes the screen through create, start and resume, and it is resuming the
        // conversation that is expected to clear the notification.
        MessagesListActivity screen = Robolectric.buildActivity(MessagesListActivity.class, open).setup().get();
        assertEquals("Dana Dispatch", ((TextView) screen.findViewById(R.id.navigationBar).findViewById(R.id.title)).getText().toString());
        // The one item is the dispatcher's message.
        assertEquals(1, ((KTAtlasMessagesRecyclerView) screen.findViewById(R.id.messagesList)).getAdapter().getItemCount());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
