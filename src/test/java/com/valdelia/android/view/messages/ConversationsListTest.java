/*
 * Drives the app under Robolectric with two dispatcher devices and a signed-in driver from
 * MessagingTestSupport. The dispatchers send into their conversations, the test idles until the
 * drawer's dot shows, then opens the messages section and reads its rows back. send and
 * MESSAGES_ROW are package-visible, and the other messaging tests reuse them to seed a
 * conversation and open the same section. The helpers read views from the adapters and view
 * holders, so each check sees what is bound rather than what is assumed.
 */
package com.valdelia.android.view.messages;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.layer.MessagingTestSupport;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.NavigationDrawerListFragment;
import com.valdelia.android.view.SignedInHome;
import com.valdelia.android.view.messages.controls.Conversation.KTAtlasConversationsRecyclerView;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.ConversationOptions;
import com.layer.sdk.messaging.MessageOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The messages section of the home, from the app's start: the messages that dispatchers send put
 * a dot on the menu's messages row, and the section lists the driver's conversations with their
 * titles and last messages, the newest first; a tap opens one.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationsListTest extends MessagingTestSupport {

    /** Row of the messages section in the drawer (the header is row 0). */
    static final int MESSAGES_ROW = 4;

    @Test
    public void conversationsShowTitleAndLastMessageNewestFirst() throws Exception {
        LayerClient dana = dispatcherDevice("dana@example.com", "Dana", "Dispatch");
        LayerClient carl = dispatcherDevice("carl@example.com", "Carl", "Coord");
        MainActivity main = signInDriver("ray@example.com");
        // driverID is read only after signInDriver; participant lists take ids as strings.
        String driver = String.valueOf(driverID);
        ListView menu = ((NavigationDrawerListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
        // The dot is gone before any message arrives, so the later VISIBLE check proves that the
        // incoming messages turned it on.
        assertEquals(View.GONE, messagesDot(menu));

        // Kept in a variable so the same conversation gets a second message and its id can be
        // matched against the tap's intent.
        Conversation withDana = dana.newConversation(new ConversationOptions().distinct(true), Collections.singletonList(driver));
        send(dana, withDana, "Load 42 is ready");
        // Sends go first dispatcher, second, then first again, so the first dispatcher's
        // conversation holds the newest message and must be row 0 even though the other got one in
        // between.
        send(carl, carl.newConversation(new ConversationOptions().distinct(true), Collections.singletonList(driver)), "Call me when you stop");
        send(dana, withDana, "Use dock 4");
        // Messages arrive asynchronously, so the test idles until the dot turns visible instead of
        // asserting at once.
        idleUntil(() -> messagesDot(menu) == View.VISIBLE);

        ConversationsListFragment section = (ConversationsListFragment) SignedInHome.openSection(main, MESSAGES_ROW);
        KTAtlasConversationsRecyclerView list = (KTAtlasConversationsRecyclerView) section.getView().findViewById(R.id.conversationsList);
        // Both counts are needed: the adapter count shows the query has loaded, and the child
        // count shows the rows are laid out, so findViewHolderForAdapterPosition finds them.
        idleUntil(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        assertRow(list, 0, "Dana Dispatch", "Use dock 4");
        assertRow(list, 1, "Carl Coord", "Call me when you stop");

        // The tap starts the conversation screen for a result, and the shadow only records it
        // instead of launching it.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MessagesListActivity.class.getName(), open.intent.getComponent().getClassName());
        // The extra carries the conversation id as a Parcelable, compared with the sending
        // device's id.
        assertEquals(withDana.getId(), open.intent.getParcelableExtra("extra_conversation_id"));
    }

    private static int messagesDot(ListView menu) {
        // Asks the adapter for a fresh view of the messages row, with no convertView, so the check
        // does not depend on the drawer being open; returns VISIBLE, INVISIBLE or GONE.
        return menu.getAdapter().getView(MESSAGES_ROW, null, menu).findViewById(R.id.drawerDotIcon).getVisibility();
    }

    static void send(LayerClient device, Conversation conversation, String text) throws InterruptedException {
        // Sends one text/plain part, UTF-8 encoded, from the given device with default
        // MessageOptions.
        conversation.send(device.newMessage(new MessageOptions(), device.newMessagePart("text/plain", text.getBytes(StandardCharsets.UTF_8))));
        // one message per millisecond, so that sending times order them
        Thread.sleep(5);
    }

    private static void assertRow(RecyclerView list, int position, String title, String lastMessage) {
        // Fails with a NullPointerException if that position is not laid out, which is why callers
        // first wait for the child count.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(title, ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(lastMessage, ((TextView) row.findViewById(R.id.lastMessage)).getText().toString());
    }
}
