/*
 * Message list that builds and owns its own adapter. init installs a bottom-stacked vertical
 * layout manager, the KT adapter, a no-change item animator and a scroll listener. It must run
 * before setConversation and the cell-factory, footer and swipe setters, which all dereference the
 * adapter. setConversation points the adapter at a query for that conversation's messages and
 * remembers its sorted participant ids. Each appended message triggers an auto-scroll when the
 * user is near the bottom, and a participant comparison that calls the ParticipantsChangeListener
 * on any difference.
 */
package com.valdelia.android.view.messages.controls.Message;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.View;

import com.layer.atlas.R;
import com.layer.atlas.messagetypes.AtlasCellFactory;
import com.layer.atlas.messagetypes.MessageStyle;
import com.layer.atlas.provider.ParticipantProvider;
import com.layer.atlas.util.itemanimators.NoChangeAnimator;
import com.layer.atlas.util.views.SwipeableItem;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.query.Predicate;
import com.layer.sdk.query.Query;
import com.layer.sdk.query.SortDescriptor;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

public class KTAtlasMessagesRecyclerView extends RecyclerView {
    private KTAtlasMessagesAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private MessageStyle mMessageStyle;
    private List<String> mParticipants;
    private ItemTouchHelper mSwipeItemTouchHelper;
    /**
     * Optional; while it is null, appended messages skip the participant check entirely.
     */
    private ParticipantsChangeListener participantsChangeListener = null;

    public KTAtlasMessagesRecyclerView(Context context) {
        super(context);
    }

    public KTAtlasMessagesRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KTAtlasMessagesRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Builds mMessageStyle from XML attributes; the two-argument constructor reaches this
        // through the three-argument one.
        parseStyle(getContext(), attrs, defStyle);
    }

    public void setParticipantsChangeListener(ParticipantsChangeListener participantsChangeListener) {
        this.participantsChangeListener = participantsChangeListener;
    }

    public KTAtlasMessagesRecyclerView init(LayerClient layerClient, ParticipantProvider participantProvider, Picasso picasso) {
        mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // Stacking from the end anchors the list to the bottom edge, so a short conversation is
        // drawn where the newest message sits.
        mLayoutManager.setStackFromEnd(true);
        this.setLayoutManager(mLayoutManager);

        mAdapter = new KTAtlasMessagesAdapter(getContext(), layerClient, participantProvider, picasso).setRecyclerView(this)
                .setOnMessageAppendListener(new KTAtlasMessagesAdapter.OnMessageAppendListener() {
                    @Override
                    public void onMessageAppend(KTAtlasMessagesAdapter adapter, Message message) {
                        // When new items come in, auto-scroll recyclerView
                        autoScroll();
                        notifyIfParticipantsChanged(message);
                    }
                });
        mAdapter.setStyle(mMessageStyle);

        // Use the super since our own setAdapter rejects adapters
        super.setAdapter(mAdapter);

        // Switch animator to no change animator
        this.setItemAnimator(new NoChangeAnimator());

        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged (RecyclerView recyclerView, int newState) {
                // Forwards every scroll state change to each cell factory registered with the
                // adapter.
                for (AtlasCellFactory cellFactory : mAdapter.getCellFactories()) {
                    cellFactory.onScrollStateChanged(newState);
                }
            }
        });

        return this;
    }

    /**
     * This view sets its own adapter in {@link #init}; external adapters are rejected.
     * @param adapter - unused
     */
    @Override
    public void setAdapter(Adapter adapter) {
        throw new RuntimeException("AtlasMessagesRecyclerView sets its own Adapter");
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Reload adapter when becoming visible
        if (visibility == View.VISIBLE) {
            // refresh does nothing until init has created the adapter, which covers visibility
            // changes that arrive earlier.
            this.refresh();
        }
    }


    public KTAtlasMessagesRecyclerView refresh() {

        if (mAdapter != null) {
            mAdapter.refresh();
        }
        return this;
    }

    public KTAtlasMessagesRecyclerView setConversation(Conversation conversation) {
        // Selects messages whose conversation equals the given one, ordered by ascending position,
        // then reloads the adapter.
        mAdapter.setQuery(Query.builder(Message.class)
                .predicate(new Predicate(Message.Property.CONVERSATION, Predicate.Operator.EQUAL_TO, conversation))
                .sortDescriptor(new SortDescriptor(Message.Property.POSITION, SortDescriptor.Order.ASCENDING))
                .build())
                .refresh();

        if (conversation != null) {
            // The list is kept and sorted in place so notifyIfParticipantsChanged can compare with
            // equals regardless of order; with a null conversation, the previously stored
            // participants remain.
            mParticipants = conversation.getParticipants();
            if (mParticipants != null) {

                // Sort to avoid different order.
                Collections.sort(mParticipants);

            }
        }
        return this;
    }

    public KTAtlasMessagesRecyclerView setOnMessageSwipeListener(SwipeableItem.OnSwipeListener<Message> listener) {
        // Detach existing
        if (mSwipeItemTouchHelper != null) {
            // Detaching the old helper first stops it from also handling swipes; passing null
            // leaves swiping disabled.
            mSwipeItemTouchHelper.attachToRecyclerView(null);
        }

        if (listener == null) {
            mSwipeItemTouchHelper = null;
        } else {
            // Attach new
            listener.setBaseAdapter((KTAtlasMessagesAdapter) super.getAdapter());
            mSwipeItemTouchHelper = new ItemTouchHelper(listener);
            mSwipeItemTouchHelper.attachToRecyclerView(this);
        }
        return this;
    }

    public KTAtlasMessagesRecyclerView addPeopleCellFactories(AtlasCellFactory... cellFactories) {
        mAdapter.addPeopleCellFactories(cellFactories);
        return this;
    }

    public KTAtlasMessagesRecyclerView addNotPeopleCellFactories(AtlasCellFactory... cellFactories) {
        mAdapter.addNotPeopleCellFactories(cellFactories);
        return this;
    }

    public KTAtlasMessagesRecyclerView setTextTypeface(Typeface textTypefaceMe, Typeface textTypefaceThem) {
        mMessageStyle.setMyTextTypeface(textTypefaceMe);
        mMessageStyle.setOtherTextTypeface(textTypefaceThem);
        return this;
    }

    private int findLastVisibleItemPosition() {
        return mLayoutManager.findLastVisibleItemPosition();
    }

    public KTAtlasMessagesRecyclerView setFooterView(View view) {
        mAdapter.setFooterView(view);
        // Scrolls to the new last item only if the user is already near the bottom.
        autoScroll();
        return this;
    }

    public View getFooterView() {
        return mAdapter.getFooterView();
    }

    private void autoScroll() {
        int adapterLastItemPosition = mAdapter.getItemCount() - 1;
        // Needs at least two items; with zero or one item there is nothing to scroll.
        if (adapterLastItemPosition > 0) {
            int lastVisibleItemPosition = findLastVisibleItemPosition();
            // Scrolls only when the last visible row is within three of the end, so reading older
            // messages is not interrupted. With 20 items the last index is 19: a visible row of 16
            // or later triggers scrollToPosition(19), 15 does not, and NO_POSITION (-1) never
            // does.
            if (lastVisibleItemPosition >= adapterLastItemPosition - 3) {
                scrollToPosition(adapterLastItemPosition);
            }
        }
    }

    public void parseStyle(Context context, AttributeSet attrs, int defStyle) {
        // Reads the Atlas AtlasMessagesRecyclerView attributes, with this app's
        // AtlasMessagesRecyclerView theme attribute as the default style attribute and defStyle as
        // the default style resource.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AtlasMessagesRecyclerView, com.valdelia.android.R.attr.AtlasMessagesRecyclerView, defStyle);
        MessageStyle.Builder messageStyleBuilder = new MessageStyle.Builder();
        // The defaults are black text for the current user, blue text for others, a blue bubble
        // for the current user and a grey bubble for others. Both text sizes default to
        // atlas_text_size_message_item.
        messageStyleBuilder.myTextColor(ta.getColor(R.styleable.AtlasMessagesRecyclerView_myTextColor, context.getResources().getColor(com.valdelia.android.R.color.atlas_text_black)));
        // The text style is read before the font family so the typeface is created in that style;
        // when no family is given, the typeface stays null.
        int textStyle = ta.getInt(R.styleable.AtlasMessagesRecyclerView_myTextStyle, Typeface.NORMAL);
        messageStyleBuilder.myTextStyle(textStyle);
        String fontFamily = ta.getString(R.styleable.AtlasMessagesRecyclerView_myTextTypeface);
        messageStyleBuilder.myTextTypeface(fontFamily != null ? Typeface.create(fontFamily, textStyle) : null);
        messageStyleBuilder.myTextSize(ta.getDimensionPixelSize(R.styleable.AtlasMessagesRecyclerView_myTextSize, context.getResources().getDimensionPixelSize(com.valdelia.android.R.dimen.atlas_text_size_message_item)));
        messageStyleBuilder.otherTextColor(ta.getColor(R.styleable.AtlasMessagesRecyclerView_otherTextColor, context.getResources().getColor(com.valdelia.android.R.color.atlas_color_primary_blue)));
        textStyle = ta.getInt(R.styleable.AtlasMessagesRecyclerView_otherTextStyle, Typeface.NORMAL);
        messageStyleBuilder.otherTextStyle(textStyle);
        fontFamily = ta.getString(R.styleable.AtlasMessagesRecyclerView_otherTextTypeface);
        messageStyleBuilder.otherTextTypeface(fontFamily != null ? Typeface.create(fontFamily, textStyle) : null);
        messageStyleBuilder.otherTextSize(ta.getDimensionPixelSize(R.styleable.AtlasMessagesRecyclerView_otherTextSize, context.getResources().getDimensionPixelSize(com.valdelia.android.R.dimen.atlas_text_size_message_item)));
        messageStyleBuilder.myBubbleColor(ta.getColor(R.styleable.AtlasMessagesRecyclerView_myBubbleColor, context.getResources().getColor(com.valdelia.android.R.color.atlas_color_primary_blue)));
        messageStyleBuilder.otherBubbleColor(ta.getColor(R.styleable.AtlasMessagesRecyclerView_otherBubbleColor, context.getResources().getColor(com.valdelia.android.R.color.atlas_color_primary_gray)));
        // Recycled only after every read, since the TypedArray must not be used once it is
        // returned.
        ta.recycle();
        mMessageStyle = messageStyleBuilder.build();
    }

    /**
     * Returns quietly for a null message, no listener, no conversation or null participants.
     */
    private void notifyIfParticipantsChanged(Message message) {
        if (message == null || participantsChangeListener == null) {
            return;
        }

        Conversation conversation = message.getConversation();
        if (conversation == null) {
            return;
        }

        List<String> newParticipants = conversation.getParticipants();

        if (newParticipants != null) {
            // Sorting in place matches the order of the stored list. For example, stored [a, b]
            // and new [b, a, c] sorts to [a, b, c], which differs, so the stored list is replaced
            // and changed() fires. New [b, a] sorts equal to the stored list and nothing fires.
            Collections.sort(newParticipants);

            // If conversation participants changed.
            if (mParticipants == null || !newParticipants.equals(mParticipants)) {
                // When no list is stored yet, the first appended message with participants always
                // fires changed().
                mParticipants = newParticipants;
                participantsChangeListener.changed();
            }
        }
    }

    /**
     * The callback carries no arguments, so the listener must read the conversation itself to
     * learn the new participants.
     */
    public interface ParticipantsChangeListener {
        void changed();
    }
}
