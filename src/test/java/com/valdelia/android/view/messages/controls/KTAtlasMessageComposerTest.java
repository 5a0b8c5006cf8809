package com.valdelia.android.view.messages.controls;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.valdelia.android.R;
import com.valdelia.android.layer.LayerTestDevice;
import com.layer.atlas.messagetypes.text.TextSender;
import com.layer.atlas.provider.Participant;
import com.layer.atlas.provider.ParticipantProvider;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.ConversationOptions;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.query.Query;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KTAtlasMessageComposerTest {

    @Test
    public void anEmptyMessageIsNotSent() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        String appId = "layer:///apps/composer-test";
        LayerClient driver = LayerTestDevice.signIn(activity, appId, "7");
        LayerClient dispatcher = LayerTestDevice.signIn(activity, appId, "9");
        Conversation conversation = driver.newConversation(new ConversationOptions().distinct(true), Collections.singletonList("9"));

        KTAtlasMessageComposer composer = new KTAtlasMessageComposer(activity);
        activity.setContentView(composer);
        composer.init(driver, new ParticipantProvider() {
            @Override
            public Map<String, Participant> getMatchingParticipants(String filter, Map<String, Participant> result) {
                return result;
            }

            @Override
            public Participant getParticipant(String userId) {
                return null;
            }
        }).setTextSender(new TextSender()).setConversation(conversation);
        final List<String> sent = new ArrayList<>();
        composer.setTextSentListener(text -> sent.add(text));
        View send = composer.findViewById(R.id.send);

        composer.setMessageText("   ");
        assertFalse(send.isEnabled());
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("   ", composer.getMessageText());
        assertTrue(sent.isEmpty());
        assertTrue(dispatcher.executeQuery(Query.builder(Message.class).build()).isEmpty());

        composer.setMessageText("On my way");
        assertTrue(send.isEnabled());
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("On my way"), sent);
        assertEquals("", composer.getMessageText());
        List<Message> received = dispatcher.executeQuery(Query.builder(Message.class).build());
        assertEquals(1, received.size());
        assertEquals("On my way", new String(received.get(0).getMessageParts().get(0).getData(), StandardCharsets.UTF_8));
    }
}
