/*
 * Follows one conversation from both ends. A dispatcher device sends a question, the driver opens
 * it from the messages section, and the test builds MessagesListActivity by hand from the recorded
 * intent. Each attachment goes through the composer's popup (chooseAttachment), then the
 * permission prompt, then the system result the screen waits for: a camera result or a simulated
 * location fix. The outcome is read on the dispatcher's device with received(), which lists
 * messages in position order. Index 0 is the dispatcher's own question, and 1 to 3 are the
 * driver's text, photo and location.
 */
package com.valdelia.android.view.messages;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.valdelia.android.R;
import com.valdelia.android.layer.MessagingTestSupport;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.MediaStoreStandIn;
import com.valdelia.android.view.PermissionPrompts;
import com.valdelia.android.view.SignedInHome;
import com.valdelia.android.view.messages.controls.Conversation.KTAtlasConversationsRecyclerView;
import com.valdelia.android.view.messages.controls.KTAtlasMessageComposer;
import com.valdelia.android.view.messages.controls.Message.KTAtlasMessagesRecyclerView;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.ConversationOptions;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessagePart;
import com.layer.sdk.query.Predicate;
import com.layer.sdk.query.Query;
import com.layer.sdk.query.SortDescriptor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * A conversation on its screen, opened from the home's messages: the driver sends the dispatcher
 * text (not a blank one), a photo from the camera and the current location, each after the
 * permission prompt it needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesListActivityTest extends MessagingTestSupport {

    @Test
    public void theDriverSendsTextPhotoAndLocation() throws Exception {
        MainActivity main = signInDriver("ray@example.com");
        LayerClient dana = dispatcherDevice("dana@example.com", "Dana", "Dispatch");
        Conversation conversation = dana.newConversation(new ConversationOptions().distinct(true), Collections.singletonList(String.valueOf(driverID)));
        ConversationsListTest.send(dana, conversation, "Where are you?");

        ConversationsListFragment section = (ConversationsListFragment) SignedInHome.openSection(main, ConversationsListTest.MESSAGES_ROW);
        KTAtlasConversationsRecyclerView conversations = (KTAtlasConversationsRecyclerView) section.getView().findViewById(R.id.conversationsList);
        // Only one conversation exists, so its row is child 0.
        idleUntil(() -> conversations.getChildCount() == 1);
        conversations.getChildAt(0).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        // The shadow only recorded the start, so the activity is built from that intent; setup()
        // takes it through create, start and resume.
        MessagesListActivity activity = Robolectric.buildActivity(MessagesListActivity.class, open.intent).setup().get();
        KTAtlasMessagesRecyclerView messages = (KTAtlasMessagesRecyclerView) activity.findViewById(R.id.messagesList);
        // The dispatcher's question is already listed, so the count starts at 1.
        assertEquals(1, messages.getAdapter().getItemCount());
        KTAtlasMessageComposer composer = (KTAtlasMessageComposer) activity.findViewById(R.id.messageComposer);

        // text; a blank one is not sent
        composer.setMessageText("   ");
        // A whitespace-only text leaves send disabled. The click after it must not send, which the
        // final total of four messages on the dispatcher's side confirms: the question, text,
        // photo and location.
        assertFalse(composer.findViewById(R.id.send).isEnabled());
        composer.findViewById(R.id.send).performClick();
        composer.setMessageText("At the dock");
        composer.findViewById(R.id.send).performClick();

        // a photo from the camera, which writes it where it was asked to
        MediaStoreStandIn.install();
        // The capture intent is read only after the prompt is allowed, since the camera starts
        // after the permission.
        chooseAttachment(composer, "Camera");
        PermissionPrompts.allow(activity, Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The 1200 by 900 size comes back later as width and height in the photo message's third
        // part.
        Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        // The JPEG is written to MediaStoreStandIn.scanned before RESULT_OK is delivered with no
        // data, so it is in place when the screen handles the result.
        try (FileOutputStream out = new FileOutputStream(MediaStoreStandIn.scanned)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // the current location
        chooseAttachment(composer, "Location");
        PermissionPrompts.allow(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.7392);
        fix.setLongitude(-104.9903);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        // The fix is simulated again on every pass of the wait, so one arrives even if the screen
        // starts listening late. The loop ends once the dispatcher's device holds four messages.
        idleUntil(() -> {
            shadowOf(locationManager).simulateLocation(fix);
            return received(dana, conversation).size() == 4;
        });

        // what the dispatcher's device then holds, and the screen lists
        List<Message> received = received(dana, conversation);
        // Index 1, because 0 is the dispatcher's own question.
        assertEquals("At the dock", text(received.get(1).getMessageParts().get(0)));

        // The photo message has three parts: the JPEG, its preview, and a JSON part with the size.
        List<MessagePart> image = received.get(2).getMessageParts();
        assertEquals("image/jpeg", image.get(0).getMimeType());
        assertEquals("image/jpeg+preview", image.get(1).getMimeType());
        // Width and height must match the bitmap exactly, neither swapped nor scaled.
        JSONObject size = new JSONObject(text(image.get(2)));
        assertEquals(1200, size.getInt("width"));
        assertEquals(900, size.getInt("height"));

        MessagePart location = received.get(3).getMessageParts().get(0);
        assertEquals("location/coordinate", location.getMimeType());
        JSONObject point = new JSONObject(text(location));
        // Doubles are compared within 1e-6 of the fix set above.
        assertEquals(39.7392, point.getDouble("lat"), 1e-6);
        assertEquals(-104.9903, point.getDouble("lon"), 1e-6);
        // The label is the signed-in driver's full name.
        assertEquals("Ray Diaz", point.getString("label"));
        // The driver's screen must also list all four messages, checked after the dispatcher's
        // device.
        idleUntil(() -> messages.getAdapter().getItemCount() == 4);
    }

    private static void chooseAttachment(KTAtlasMessageComposer composer, String title) {
        composer.findViewById(R.id.attachment).performClick();
        // ShadowPopupMenu keeps the popup most recently shown, here the one the attachment button
        // opened.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            // contentEquals, because getTitle returns a CharSequence that need not be a String.
            if (title.contentEquals(item.getTitle())) {
                // Calls the popup's item listener directly, as a tap on that item would.
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        // Fails the test when no item has that title, instead of doing nothing.
        throw new AssertionError("no attachment " + title);
    }

    /** The messages of the conversation that the dispatcher's device holds, in order. */
    private static List<Message> received(LayerClient device, Conversation conversation) {
        // Filters by this conversation and sorts by POSITION ascending, so the list follows the
        // conversation's order on the given device.
        return device.executeQuery(Query.builder(Message.class)
                .predicate(new Predicate(Message.Property.CONVERSATION, Predicate.Operator.EQUAL_TO, conversation))
                .sortDescriptor(new SortDescriptor(Message.Property.POSITION, SortDescriptor.Order.ASCENDING))
                .build());
    }

    private static String text(MessagePart part) {
        // Decodes the part's bytes as UTF-8, the encoding send() uses.
        return new String(part.getData(), StandardCharsets.UTF_8);
    }
}
