package com.valdelia.android.view.messages;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.valdelia.android.R;
import com.valdelia.android.layer.LayerManager;
import com.valdelia.android.layer.MessagingTestSupport;
import com.valdelia.android.service.LocationService;
import com.valdelia.android.view.messages.controls.KTAtlasMessageComposer;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.ConversationOptions;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessageOptions;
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
import static org.robolectric.Shadows.shadowOf;

/**
 * A conversation on its screen (opened as the conversations list opens it): the driver sends the
 * dispatcher text, a photo from the camera and the current location.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesListActivityTest extends MessagingTestSupport {

    @Test
    public void theDriverSendsTextPhotoAndLocation() throws Exception {
        String driver = String.valueOf(signInDriver("ray@example.com"));
        LayerClient dana = dispatcherDevice("dana@example.com", "Dana", "Dispatch");
        Conversation conversation = dana.newConversation(new ConversationOptions().distinct(true), Collections.singletonList(driver));
        conversation.send(dana.newMessage(new MessageOptions(), dana.newMessagePart("text/plain", "Where are you?".getBytes(StandardCharsets.UTF_8))));
        idleUntil(() -> LayerManager.getInstance(context).getConversation(conversation.getId()) != null);

        Application application = (Application) context;
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationService locationService = Robolectric.setupService(LocationService.class);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(context, LocationService.class),
                new ComponentName(context, LocationService.class), locationService.onBind(null));

        Intent open = new Intent(context, MessagesListActivity.class).putExtra("extra_conversation_id", conversation.getId());
        MessagesListActivity activity = Robolectric.buildActivity(MessagesListActivity.class, open).setup().get();
        KTAtlasMessageComposer composer = (KTAtlasMessageComposer) activity.findViewById(R.id.messageComposer);

        // text
        composer.setMessageText("At the dock");
        composer.findViewById(R.id.send).performClick();

        // a photo from the camera, which writes it where it was asked to
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        chooseAttachment(composer, "Camera");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(MediaStoreStandIn.scanned)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // the current location
        chooseAttachment(composer, "Location");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.7392);
        fix.setLongitude(-104.9903);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        idleUntil(() -> {
            shadowOf(locationManager).simulateLocation(fix);
            return received(dana, conversation).size() == 4;
        });

        List<Message> received = received(dana, conversation);
        assertEquals("At the dock", text(received.get(1).getMessageParts().get(0)));

        List<MessagePart> image = received.get(2).getMessageParts();
        assertEquals("image/jpeg", image.get(0).getMimeType());
        assertEquals("image/jpeg+preview", image.get(1).getMimeType());
        JSONObject size = new JSONObject(text(image.get(2)));
        assertEquals(1200, size.getInt("width"));
        assertEquals(900, size.getInt("height"));

        MessagePart location = received.get(3).getMessageParts().get(0);
        assertEquals("location/coordinate", location.getMimeType());
        JSONObject point = new JSONObject(text(location));
        assertEquals(39.7392, point.getDouble("lat"), 1e-6);
        assertEquals(-104.9903, point.getDouble("lon"), 1e-6);
        assertEquals("Ray Diaz", point.getString("label"));
    }

    private static void chooseAttachment(KTAtlasMessageComposer composer, String title) {
        composer.findViewById(R.id.attachment).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError("no attachment " + title);
    }

    /**
     * The phone's media store, which the platform asks for a content address of the file a camera
     * is to write (apps of this target SDK name a file).
     */
    public static class MediaStoreStandIn extends ContentProvider {
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The messages of the conversation that the dispatcher's device holds, in order. */
    private static List<Message> received(LayerClient device, Conversation conversation) {
        return device.executeQuery(Query.builder(Message.class)
                .predicate(new Predicate(Message.Property.CONVERSATION, Predicate.Operator.EQUAL_TO, conversation))
                .sortDescriptor(new SortDescriptor(Message.Property.POSITION, SortDescriptor.Order.ASCENDING))
                .build());
    }

    private static String text(MessagePart part) {
        return new String(part.getData(), StandardCharsets.UTF_8);
    }
}
