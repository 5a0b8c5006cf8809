// Stand-in for Layer's Atlas UI kit cell factory (com.layer.atlas.messagetypes.AtlasCellFactory):
// the kit is not served; a factory recognises the messages it can show and builds and fills the
// views of their list cells.
package com.layer.atlas.messagetypes;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.layer.sdk.messaging.Message;

public abstract class AtlasCellFactory<H extends AtlasCellFactory.CellHolder> {
    /** Set by the list through setStyle before cells are created; may be null. */
    protected MessageStyle mMessageStyle;

    public void setStyle(MessageStyle messageStyle) {
        mMessageStyle = messageStyle;
    }

    /** Whether this factory shows the message. */
    public abstract boolean isBindable(Message message);

    /**
     * Builds a cell's views inside cellView, for the authenticated user's messages (isMe) or
     * another participant's.
     */
    public abstract H createCellHolder(ViewGroup cellView, boolean isMe, LayoutInflater layoutInflater);

    /** Shows the message in a cell this factory built. */
    public abstract void bindCellHolder(H cellHolder, Message message);

    /** The list's RecyclerView.SCROLL_STATE_* changed. */
    public void onScrollStateChanged(int newState) {
    }

    /** The views of one cell. */
    public static abstract class CellHolder {
    }
}
