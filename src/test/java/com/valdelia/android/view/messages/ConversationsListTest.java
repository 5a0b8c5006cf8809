package com.valdelia.android.view.messages;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.layer.LayerManager;
import com.valdelia.android.layer.MessagingTestSupport;
import com.valdelia.android.view.messages.controls.Conversation.KTAtlasConversationsRecyclerView;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.ConversationOptions;
import com.layer.sdk.messaging.MessageOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/**
 * The conversations list (its view, KTAtlasConversationsRecyclerView: ConversationsListFragment
 * needs MainActivity, which can't run yet) shows the driver's conversations with their titles and
 * last messages, the newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationsListTest extends MessagingTestSupport {

    @Test
    public void conversationsShowTitleAndLastMessageNewestFirst() throws Exception {
        String driver = String.valueOf(signInDriver("ray@example.com"));
        LayerClient dana = dispatcherDevice("dana@example.com", "Dana", "Dispatch");
        LayerClient carl = dispatcherDevice("carl@example.com", "Carl", "Coord");
        Conversation withDana = dana.newConversation(new ConversationOptions().distinct(true), Collections.singletonList(driver));
        send(dana, withDana, "Load 42 is ready");
        send(carl, carl.newConversation(new ConversationOptions().distinct(true), Collections.singletonList(driver)), "Call me when you stop");
        send(dana, withDana, "Use dock 4");

        LayerManager manager = LayerManager.getInstance(context);
        Activity activity = Robolectric.setupActivity(Activity.class);
        KTAtlasConversationsRecyclerView list = new KTAtlasConversationsRecyclerView(activity);
        activity.setContentView(list);
        list.init(manager.getLayerClient(), manager.newProvider(false, false), manager.getPicasso()).refresh();
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        assertRow(list, 0, "Dana Dispatch", "Use dock 4");
        assertRow(list, 1, "Carl Coord", "Call me when you stop");
    }

    private static void send(LayerClient device, Conversation conversation, String text) throws InterruptedException {
        conversation.send(device.newMessage(new MessageOptions(), device.newMessagePart("text/plain", text.getBytes(StandardCharsets.UTF_8))));
        // one message per millisecond, so that sending times order them
        Thread.sleep(5);
    }

    private static void assertRow(RecyclerView list, int position, String title, String lastMessage) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(title, ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(lastMessage, ((TextView) row.findViewById(R.id.lastMessage)).getText().toString());
    }
}
