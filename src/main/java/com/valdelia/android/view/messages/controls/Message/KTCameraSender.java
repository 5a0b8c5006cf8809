/*
 * Captures a photo with the system camera and sends it as an image message with a push
 * notification naming the current user. The flow runs in a fixed order. requestSend starts the
 * camera intent and records the output file path. The host Activity then passes its result to
 * onActivityResult, which builds the message from that file. The pending path survives Activity
 * recreation through onSaveInstanceState and onRestoreInstanceState. The Activity is held weakly.
 */
package com.valdelia.android.view.messages.controls.Message;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.valdelia.android.R;
import com.valdelia.android.util.DebugLog;
import com.layer.atlas.messagetypes.AttachmentSender;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.PushNotificationPayload;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

public class KTCameraSender extends AttachmentSender {
    private static final String TAG = "KTCameraSender";
    /**
     * Used both to launch the camera and to recognise its result, so the host must forward results
     * carrying this code.
     */
    public static final int ACTIVITY_REQUEST_CODE = 20;

    /**
     * Null until the first capture starts. It is set before the camera opens and read when the
     * result arrives.
     */
    private final AtomicReference<String> mPhotoFilePath = new AtomicReference<String>(null);
    /**
     * Weak, so the sender does not keep the Activity alive. Once the Activity is collected,
     * requestSend returns false.
     */
    private WeakReference<Activity> mActivity = new WeakReference<Activity>(null);

    public KTCameraSender(String title, Integer iconId, Activity mActivity) {
        super(title, iconId);
        this.mActivity = new WeakReference<Activity>(mActivity);
        DebugLog.v(TAG, "Initialized");
    }

    public KTCameraSender(int titleId, Integer iconId, Activity mActivity) {
        // Resolves the title through the given Activity's resources before delegating to the
        // String constructor.
        this(mActivity.getString(titleId), iconId, mActivity);
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, final Intent data) {
       boolean result = false;

        DebugLog.v(TAG, "Bad request code");
        if (requestCode != ACTIVITY_REQUEST_CODE) return result;
        result = true;

        if (resultCode != Activity.RESULT_OK) {
            DebugLog.e(TAG, "Result: " + requestCode + ", data: " + data);
            return result;
        }

        DebugLog.v(TAG, "Received camera response");
        try {
            // The sender's display name fills the notification text. An IOException while building
            // the image message is only logged, so no message is sent.
            String myName = getParticipantProvider().getParticipant(getLayerClient().getAuthenticatedUserId()).getName();
            Message message = KTThreePartImageUtils.newThreePartImageMessage(activity,
                    getLayerClient(), new File(mPhotoFilePath.get()));
            PushNotificationPayload payload = new PushNotificationPayload.Builder()
                    .text(getContext().getString(R.string.atlas_notification_image, myName))
                    .build();
            message.getOptions().defaultPushNotificationPayload(payload);
            send(message);

        } catch (IOException e) {
            DebugLog.e(TAG, e.toString());
        }

        return result;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Returns null when no capture is pending, which onRestoreInstanceState treats as nothing
        // to restore.
        String photoPath = mPhotoFilePath.get();
        if (photoPath == null) return null;
        Bundle state = new Bundle();
        state.putString("photoFilePath", photoPath);
        return state;

    }

    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        if (parcelable == null) {
            return;
        } else {
            // The key must match the one written in onSaveInstanceState.
            Bundle savedInstanceState = (Bundle) parcelable;
            String photoPath = savedInstanceState.getString("photoFilePath");
            mPhotoFilePath.set(photoPath);
        }
    }

    @Override
    public boolean requestSend() {
        DebugLog.v(TAG, "requestSend");

        Activity activity = mActivity.get();
        DebugLog.v(TAG, "activity is " + (activity == null ? " null" : "not null"));
        if (activity == null) {
            return false;
        }

        DebugLog.v(TAG, "Starting camera intent");
        startCameraIntent(activity);
        return true;
    }

    private void startCameraIntent(Activity activity) {
        // Create a file that the output image should be saved to
        String fileName = "cameraOutput" + System.currentTimeMillis() + ".jpg";
        File image = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
        // The path is stored before the camera launches so it can be saved if the Activity is
        // destroyed while the camera is in front.
        mPhotoFilePath.set(image.getAbsolutePath());

        // The result is delivered to the Activity, which must pass it to this Sender's onActivityResult.
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri outputUri = Uri.fromFile(image);

        // EXTRA_OUTPUT makes the camera write the full image to this file. That is why
        // onActivityResult reads the file and ignores the returned Intent.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        activity.startActivityForResult(takePhotoIntent, ACTIVITY_REQUEST_CODE);
    }
}
