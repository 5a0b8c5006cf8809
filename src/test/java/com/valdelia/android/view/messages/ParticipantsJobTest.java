/*
 * Walks three screens in turn, each built by hand from the intent the one before recorded. They
 * are a new-conversation MessagesListActivity, its ParticipantsListActivity, and
 * AddParticipantsListActivity, whose result is passed back with receiveResult. After each step the
 * test idles until the dispatchers' devices, read with held(), show the change. Participant and
 * title sets are compared as HashSets, so their order does not matter. titles() reads only the
 * laid-out rows, so it is used after waiting for the expected count.
 */
package com.valdelia.android.view.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.valdelia.android.R;
import com.valdelia.android.layer.MessagingTestSupport;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.SignedInHome;
import com.valdelia.android.view.StartJobTest;
import com.valdelia.android.view.messages.controls.KTAtlasMessageComposer;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.query.Query;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Participants, from the home's messages: the driver starts a conversation with a dispatcher
 * chosen among the company's people from the backend, then adds another and removes the first on
 * the participants screen; the dispatchers' devices follow.
 */
@RunWith(RobolectricTestRunner.class)
public class ParticipantsJobTest extends MessagingTestSupport {

    @Test
    public void startAConversationThenAddAndRemovePeople() throws Exception {
        MainActivity main = signInDriver("ray@example.com");
        LayerClient dana = dispatcherDevice("dana@example.com", "Dana", "Dispatch");
        LayerClient carl = dispatcherDevice("carl@example.com", "Carl", "Coord");

        // the messages section's add button opens a new conversation, which fetches the people
        ConversationsListFragment section = (ConversationsListFragment) SignedInHome.openSection(main, ConversationsListTest.MESSAGES_ROW);
        ((FloatingActionsMenu) section.getView().findViewById(R.id.fabMenu)).expand();
        // Expanding the button menu is what starts the new-conversation screen, and this is its
        // intent.
        Intent toNew = StartJobTest.nextStarted();
        MessagesListActivity screen = Robolectric.buildActivity(MessagesListActivity.class, toNew).setup().get();
        RecyclerView suggestions = (RecyclerView) screen.findViewById(R.id.participantSuggestions);
        ((TextView) screen.findViewById(R.id.participantFilter)).setText("dan");
        idleUntil(() -> suggestions.getChildCount() == 1);
        assertEquals("Dana Dispatch", title(suggestions.getChildAt(0)));
        // Picking the suggestion chooses the participant; the dispatcher's device is checked only
        // after the first message is sent.
        suggestions.getChildAt(0).performClick();
        KTAtlasMessageComposer composer = (KTAtlasMessageComposer) screen.findViewById(R.id.messageComposer);
        composer.setMessageText("Hello Dana");
        composer.findViewById(R.id.send).performClick();
        idleUntil(() -> held(dana).size() == 1);
        Conversation onDanas = held(dana).get(0);
        // The participants are the driver's id as a string and the dispatcher's backend id.
        assertEquals(new HashSet<>(Arrays.asList(String.valueOf(driverID), danaID())), new HashSet<>(onDanas.getParticipants()));
        assertEquals("Hello Dana", new String(onDanas.getLastMessage().getMessageParts().get(0).getData(), StandardCharsets.UTF_8));

        // the title opens its participants: everyone but the driver
        screen.findViewById(R.id.navigationBar).findViewById(R.id.title).performClick();
        Intent toParticipants = StartJobTest.nextStarted();
        ParticipantsListActivity participants = Robolectric.buildActivity(ParticipantsListActivity.class, toParticipants).setup().get();
        RecyclerView list = (RecyclerView) participants.findViewById(R.id.participantsList);
        // The driver is left out of the list, so only the dispatcher shows.
        idleUntil(() -> titles(list).equals(Arrays.asList("Dana Dispatch")));

        // its add button chooses more people from the company
        ((FloatingActionsMenu) participants.findViewById(R.id.fabMenu)).expand();
        ShadowActivity.IntentForResult toAdd = shadowOf(participants).getNextStartedActivityForResult();
        // Built from the for-result intent so the picker's result can be returned to the
        // participants screen below.
        AddParticipantsListActivity add = Robolectric.buildActivity(AddParticipantsListActivity.class, toAdd.intent).setup().get();
        RecyclerView people = (RecyclerView) add.findViewById(R.id.participantsList);
        idleUntil(() -> titles(people).contains("Carl Coord"));
        // indexOf finds the child showing the second dispatcher, so the row order of the people
        // list is not assumed.
        people.getChildAt(titles(people).indexOf("Carl Coord")).performClick();
        add.findViewById(R.id.navigationBar).findViewById(R.id.button).performClick(); // Done
        // Done finishes the picker, which leaves its result code and intent on the shadow.
        assertTrue(add.isFinishing());
        // Results are not passed between hand-built activities, so the picker's code and intent
        // are handed to the participants screen here.
        shadowOf(participants).receiveResult(toAdd.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // Waits on both sides: the added dispatcher's device holds the conversation and the list
        // shows two rows.
        idleUntil(() -> held(carl).size() == 1 && titles(list).size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("Dana Dispatch", "Carl Coord")), new HashSet<>(titles(list)));

        // a tap on a row removes that person, once confirmed
        list.getChildAt(titles(list).indexOf("Dana Dispatch")).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The removed dispatcher's device no longer holds the conversation, and only the added one
        // remains listed.
        idleUntil(() -> held(dana).isEmpty() && titles(list).equals(Arrays.asList("Carl Coord")));
        assertEquals(new HashSet<>(Arrays.asList(String.valueOf(driverID), carlID())), new HashSet<>(held(carl).get(0).getParticipants()));
        // Counts every message on the added dispatcher's device with no filter, and expects
        // exactly one.
        assertEquals(1, carl.executeQuery(Query.builder(Message.class).build()).size());
    }

    private String danaID() {
        // Returns the backend user's id as text, the form participant ids take.
        return backend.findUserByEmail("dana@example.com").get("id").asText();
    }

    private String carlID() {
        return backend.findUserByEmail("carl@example.com").get("id").asText();
    }

    /** The conversations that a device holds. */
    private static List<Conversation> held(LayerClient device) {
        // No predicate is given, so this is every conversation on the device; the size checks
        // assume the device holds no other conversation.
        return device.executeQuery(Query.builder(Conversation.class).build());
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads only laid-out children, so rows scrolled out of view are left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(title(list.getChildAt(i)));
        }
        return titles;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }
}
