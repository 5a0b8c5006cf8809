package com.valdelia.android.view.messages.controls.Message;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.valdelia.android.R;
import com.valdelia.android.util.DebugLog;
import com.layer.atlas.messagetypes.AttachmentSender;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.PushNotificationPayload;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Gallery attachment sender. It opens the system picker for an image; when the result comes back,
 * it sends the picked image as a three-part image message.
 */
public class KTGallerySender extends AttachmentSender {
    private static final String TAG = "KTGallerySender";
    public static final int ACTIVITY_REQUEST_CODE = 21;

    /** Held weakly so this sender does not keep the Activity alive. */
    private WeakReference<Activity> mActivity = new WeakReference<Activity>(null);

    public KTGallerySender(String title, Integer iconId, Activity activity) {
        super(title, iconId);
        mActivity = new WeakReference<Activity>(activity);
    }

    public KTGallerySender(int titleId, Integer iconId, Activity activity) {
        this(activity.getString(titleId), iconId, activity);
    }

    @Override
    public boolean requestSend() {
        Activity activity = mActivity.get();
        if (activity == null) return false;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The result is delivered to the Activity, which must pass it to this sender's onActivityResult.
        activity.startActivityForResult(Intent.createChooser(intent, getTitle()), ACTIVITY_REQUEST_CODE);
        return true;
    }

    /** Results with this request code are handled, a cancelled pick among them. */
    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != ACTIVITY_REQUEST_CODE) return false;
        Uri image = data == null ? null : data.getData();
        if (resultCode != Activity.RESULT_OK || image == null) {
            DebugLog.e(TAG, "Result: " + resultCode + ", data: " + data);
            return true;
        }

        try {
            String myName = getParticipantProvider().getParticipant(getLayerClient().getAuthenticatedUserId()).getName();
            Message message = KTThreePartImageUtils.newThreePartImageMessage(activity, getLayerClient(), image);
            PushNotificationPayload payload = new PushNotificationPayload.Builder()
                    .text(getContext().getString(R.string.atlas_notification_image, myName))
                    .build();
            message.getOptions().defaultPushNotificationPayload(payload);
            send(message);
        } catch (IOException e) {
            DebugLog.e(TAG, e.toString());
        }
        return true;
    }
}
