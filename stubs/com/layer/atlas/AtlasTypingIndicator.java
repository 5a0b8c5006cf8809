// Stand-in for Layer's Atlas UI kit typing indicator (com.layer.atlas.AtlasTypingIndicator): the
// kit is not served; a view that listens to the client's typing indicators for one conversation,
// has its factory's view show who is typing, and says when typing starts and stops.
package com.layer.atlas;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.layer.sdk.LayerClient;
import com.layer.sdk.listeners.LayerTypingIndicatorListener;
import com.layer.sdk.messaging.Conversation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AtlasTypingIndicator extends FrameLayout implements LayerTypingIndicatorListener {

    /** Makes the view inside the indicator and shows in it who is typing. */
    public interface TypingIndicatorFactory<V extends View> {
        V onCreateView(Context context);

        /** typingUserIds: those typing now, in the order they started; none are FINISHED. */
        void onBindView(V indicator, Map<String, TypingIndicator> typingUserIds);
    }

    public interface TypingActivityListener {
        /** active: someone is typing. */
        void onTypingActivityChange(AtlasTypingIndicator typingIndicator, boolean active);
    }

    private interface Binder {
        void bind(Map<String, TypingIndicator> typingUserIds);
    }

    private final Map<String, TypingIndicator> typing = new LinkedHashMap<String, TypingIndicator>();
    private Binder binder;
    private TypingActivityListener activityListener;
    private Conversation conversation;
    private boolean active;

    public AtlasTypingIndicator(Context context) {
        super(context);
    }

    public AtlasTypingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts listening to the client's typing indicators. */
    public AtlasTypingIndicator init(LayerClient layerClient) {
        layerClient.registerTypingIndicator(this);
        return this;
    }

    public <V extends View> AtlasTypingIndicator setTypingIndicatorFactory(final TypingIndicatorFactory<V> factory) {
        removeAllViews();
        final V view = factory.onCreateView(getContext());
        addView(view);
        binder = new Binder() {
            @Override
            public void bind(Map<String, TypingIndicator> typingUserIds) {
                factory.onBindView(view, typingUserIds);
            }
        };
        return this;
    }

    public AtlasTypingIndicator setTypingActivityListener(TypingActivityListener listener) {
        activityListener = listener;
        return this;
    }

    /** The conversation whose typing is shown; null shows none. */
    public AtlasTypingIndicator setConversation(Conversation conversation) {
        this.conversation = conversation;
        typing.clear();
        refresh();
        return this;
    }

    @Override
    public void onTypingIndicator(LayerClient client, Conversation conversation, String userId, TypingIndicator indicator) {
        if (this.conversation == null || conversation == null || !this.conversation.getId().equals(conversation.getId())) return;
        if (indicator == TypingIndicator.FINISHED) typing.remove(userId);
        else typing.put(userId, indicator);
        refresh();
    }

    private void refresh() {
        if (binder != null) binder.bind(Collections.unmodifiableMap(new LinkedHashMap<String, TypingIndicator>(typing)));
        boolean nowActive = !typing.isEmpty();
        if (nowActive != active) {
            active = nowActive;
            if (activityListener != null) activityListener.onTypingActivityChange(this, active);
        }
    }
}
