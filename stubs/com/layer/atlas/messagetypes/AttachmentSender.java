// Stand-in for Layer's Atlas UI kit attachment sender
// (com.layer.atlas.messagetypes.AttachmentSender): the kit is not served; an entry of the
// composer's attachment menu (title and icon) that makes and sends a message when chosen, possibly
// by way of another activity's result.
package com.layer.atlas.messagetypes;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

public abstract class AttachmentSender extends MessageSender {
    private final String title;
    private final Integer icon;

    public AttachmentSender(String title, Integer iconResId) {
        this.title = title;
        this.icon = iconResId;
    }

    public String getTitle() {
        return title;
    }

    /** A drawable resource id, or null. */
    public Integer getIcon() {
        return icon;
    }

    /** The user chose this attachment; false when nothing could be started. */
    public abstract boolean requestSend();

    /** Passed every activity result; true when it was this sender's. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public Parcelable onSaveInstanceState() {
        return null;
    }

    public void onRestoreInstanceState(Parcelable state) {
    }
}
