/*
 * Backs a message list: refresh runs the query into messages, getItemViewType picks the first
 * matching cell factory and records each distinct factory-and-side combination in cellTypes,
 * onCreateViewHolder lays out a row for that combination, and onBindViewHolder fills the time
 * header, sender name, avatar and cell. An optional footer view takes the position after the last
 * message. setRecyclerView ties registration with the client to the list's attach state, and
 * onChangeEvent either runs the query again or rebinds the updated rows. Every factory is handed
 * the current style when added and again on each setStyle.
 */
package com.valdelia.android.view.messages.controls.Message;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.view.messages.MessageTimestampStyle;
import com.layer.atlas.AtlasAvatar;
import com.layer.atlas.messagetypes.AtlasCellFactory;
import com.layer.atlas.messagetypes.MessageStyle;
import com.layer.atlas.provider.Participant;
import com.layer.atlas.provider.ParticipantProvider;
import com.layer.atlas.util.AvatarStyle;
import com.layer.atlas.util.views.SwipeableItem;
import com.layer.sdk.LayerClient;
import com.layer.sdk.changes.LayerChange;
import com.layer.sdk.changes.LayerChangeEvent;
import com.layer.sdk.listeners.LayerChangeEventListener;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.query.Query;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The messages of a query (one conversation's, in order of sending), each in a row whose cell is
 * built and filled by the first cell factory that can show the message: factories for notices
 * (not people) first, then those for people's messages. The authenticated user's messages sit on
 * the right, others' on the left with their avatar, notices in the middle. A time header comes
 * before the first message and after every gap of an hour. Messages are marked as read as they are
 * shown. While its list is on screen, the adapter follows the client's changes.
 */
public class KTAtlasMessagesAdapter extends RecyclerView.Adapter<KTAtlasMessagesAdapter.ViewHolder>
        implements SwipeableItem.BaseAdapter<Message>, LayerChangeEventListener {
    /**
     * Cell types start at 1, so they never collide with the footer.
     */
    private static final int VIEW_TYPE_FOOTER = 0;
    /**
     * A gap of at least this long between two messages starts a new time header.
     */
    private static final long TIME_HEADER_GAP = DateUtils.HOUR_IN_MILLIS;

    private final Context context;
    private final LayerClient layerClient;
    private final ParticipantProvider participantProvider;
    private final Picasso picasso;
    private final AvatarStyle avatarStyle;

    /**
     * LinkedHashSet keeps the order of adding, which decides which factory wins, and drops a
     * factory added twice.
     */
    private final Set<AtlasCellFactory> notPeopleCellFactories = new LinkedHashSet<AtlasCellFactory>();
    private final Set<AtlasCellFactory> peopleCellFactories = new LinkedHashSet<AtlasCellFactory>();
    /** A view type is 1 + its index here. */
    private final List<CellType> cellTypes = new ArrayList<CellType>();
    /**
     * Null until setStyle; factories added before it receive null and get the real style when
     * setStyle runs.
     */
    private MessageStyle messageStyle;

    private RecyclerView recyclerView;
    private Query<Message> query;
    private List<Message> messages = new ArrayList<Message>();
    /**
     * Not itself a row: it is placed inside a wrapper FrameLayout at position messages.size().
     */
    private View footerView;
    private OnMessageAppendListener onMessageAppendListener;

    public KTAtlasMessagesAdapter(Context context, LayerClient layerClient, ParticipantProvider participantProvider, Picasso picasso) {
        this.context = context;
        this.layerClient = layerClient;
        this.participantProvider = participantProvider;
        this.picasso = picasso;
        int grey = ContextCompat.getColor(context, R.color.primary_grey);
        avatarStyle = new AvatarStyle.Builder()
                .avatarBackgroundColor(grey)
                .avatarBorderColor(grey)
                .avatarTextColor(ContextCompat.getColor(context, R.color.white))
                .avatarTextTypeface(Typeface.create("sans-serif", Typeface.NORMAL))
                .build();
    }

    /**
     * Follows the client's changes while recyclerView is attached to a window and this is its
     * adapter.
     */
    public KTAtlasMessagesAdapter setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // If the list now shows another adapter, this one stays unregistered.
                if (KTAtlasMessagesAdapter.this.recyclerView.getAdapter() != KTAtlasMessagesAdapter.this) return;
                layerClient.registerEventListener(KTAtlasMessagesAdapter.this);
                // Refreshing on attach picks up whatever changed while the list was detached.
                refresh();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                layerClient.unregisterEventListener(KTAtlasMessagesAdapter.this);
            }
        });
        // The attach listener fires only on later attaches, so a list that is already attached is
        // registered here; it is not refreshed until refresh is called.
        if (ViewCompat.isAttachedToWindow(recyclerView)) layerClient.registerEventListener(this);
        return this;
    }

    public KTAtlasMessagesAdapter setOnMessageAppendListener(OnMessageAppendListener listener) {
        onMessageAppendListener = listener;
        return this;
    }

    /** Given to every cell factory, those added later too. */
    public void setStyle(MessageStyle messageStyle) {
        this.messageStyle = messageStyle;
        // getCellFactories returns a copy, so this reaches each factory currently in both sets.
        for (AtlasCellFactory factory : getCellFactories()) factory.setStyle(messageStyle);
    }

    public KTAtlasMessagesAdapter addPeopleCellFactories(AtlasCellFactory... cellFactories) {
        for (AtlasCellFactory factory : cellFactories) {
            factory.setStyle(messageStyle);
            peopleCellFactories.add(factory);
        }
        return this;
    }

    public KTAtlasMessagesAdapter addNotPeopleCellFactories(AtlasCellFactory... cellFactories) {
        for (AtlasCellFactory factory : cellFactories) {
            factory.setStyle(messageStyle);
            notPeopleCellFactories.add(factory);
        }
        return this;
    }

    public Set<AtlasCellFactory> getCellFactories() {
        // Not-people factories come first, then people ones; a factory in both sets appears once,
        // in its not-people place.
        Set<AtlasCellFactory> factories = new LinkedHashSet<AtlasCellFactory>(notPeopleCellFactories);
        factories.addAll(peopleCellFactories);
        return factories;
    }

    public KTAtlasMessagesAdapter setQuery(Query<Message> query) {
        this.query = query;
        return this;
    }

    /** Runs the query again and shows its result. */
    public KTAtlasMessagesAdapter refresh() {
        // Without a query the list is empty.
        messages = query == null ? new ArrayList<Message>() : layerClient.executeQuery(query);
        notifyDataSetChanged();
        return this;
    }

    /** Shown after the last message; null removes it. */
    public void setFooterView(View footerView) {
        View old = this.footerView;
        this.footerView = footerView;
        // The footer's position is always messages.size(): with 10 messages it is inserted at 10.
        // Swapping one footer view for another rebinds that row.
        if (old == null && footerView != null) notifyItemInserted(messages.size());
        else if (old != null && footerView == null) notifyItemRemoved(messages.size());
        else if (old != footerView) notifyItemChanged(messages.size());
    }

    public View getFooterView() {
        return footerView;
    }

    @Override
    public Message getItem(RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getAdapterPosition();
        // The footer and holders with no position (-1) give null.
        return position >= 0 && position < messages.size() ? messages.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return messages.size() + (footerView != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The position just past the last message is the footer.
        if (position == messages.size()) return VIEW_TYPE_FOOTER;
        Message message = messages.get(position);
        CellType type = null;
        // Not-people factories are tried first, and their type ignores the sender, so notices are
        // never split by side.
        for (AtlasCellFactory factory : notPeopleCellFactories) {
            if (factory.isBindable(message)) {
                type = new CellType(factory, false, false);
                break;
            }
        }
        if (type == null) {
            for (AtlasCellFactory factory : peopleCellFactories) {
                if (factory.isBindable(message)) {
                    // The same factory gives two types, one for the user's messages and one for
                    // others'.
                    type = new CellType(factory, true, isMe(message));
                    break;
                }
            }
        }
        // Every message must be bindable by some factory; otherwise the list cannot show it.
        if (type == null) throw new IllegalStateException("No cell factory shows " + message);
        // indexOf uses CellType.equals, so each combination keeps one stable view type and new
        // ones are appended. Example: a first type at index 0 is view type 1; the same factory
        // with me different is a new entry at index 1, view type 2.
        int index = cellTypes.indexOf(type);
        if (index < 0) {
            cellTypes.add(type);
            index = cellTypes.size() - 1;
        }
        return index + 1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_FOOTER) {
            FrameLayout footer = new FrameLayout(parent.getContext());
            footer.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            // A null cellType marks this holder as the footer in onBindViewHolder.
            return new ViewHolder(footer, null);
        }
        CellType type = cellTypes.get(viewType - 1);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.table_row_message, parent, false), type);
        // Notices are centred, the user's messages sit at the end and others' at the start.
        holder.cellRow.setGravity(!type.people ? Gravity.CENTER_HORIZONTAL : type.me ? Gravity.END : Gravity.START);
        // Only others' people messages show an avatar.
        holder.avatar.setVisibility(type.people && !type.me ? View.VISIBLE : View.GONE);
        holder.avatar.init(participantProvider, picasso).setStyle(avatarStyle);
        // The cell holder is made once per holder, already knowing the side; binds only refill it.
        holder.cellHolder = type.factory.createCellHolder(holder.cell, type.me, inflater);
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder.cellType == null) {
            FrameLayout footer = (FrameLayout) holder.itemView;
            // The wrapper is emptied, and the footer view is taken from any former parent, because
            // addView throws for a view that already has a parent.
            footer.removeAllViews();
            if (footerView != null) {
                if (footerView.getParent() != null) ((ViewGroup) footerView.getParent()).removeView(footerView);
                footer.addView(footerView);
            }
            return;
        }
        Message message = messages.get(position);
        CellType type = holder.cellType;

        Date sentAt = message.getSentAt();
        Date before = position > 0 ? messages.get(position - 1).getSentAt() : null;
        // Example: a message sent at 14:59 after one at 14:00 gets no header, while one at 15:00
        // does, since a gap of exactly an hour counts. A message without a sent time never gets a
        // header; a previous message without one always gives a header.
        if (sentAt != null && (position == 0 || before == null || sentAt.getTime() - before.getTime() >= TIME_HEADER_GAP)) {
            holder.timeHeader.setText(MessageTimestampStyle.format(formatTime(sentAt)));
            holder.timeHeader.setVisibility(View.VISIBLE);
        } else {
            holder.timeHeader.setVisibility(View.GONE);
        }

        // Others' names are shown in group conversations only.
        boolean group = message.getConversation() != null && message.getConversation().getParticipants().size() > 2;
        // Group means more than two participants; a sender the provider does not know shows the
        // unknown_user string.
        if (type.people && !type.me && group) {
            Participant sender = participantProvider.getParticipant(message.getSenderId());
            holder.sender.setText(sender != null ? sender.getName() : context.getString(R.string.unknown_user));
            holder.sender.setVisibility(View.VISIBLE);
        } else {
            holder.sender.setVisibility(View.GONE);
        }
        // Set on every bind because a holder is reused for different senders.
        if (type.people && !type.me) holder.avatar.setParticipants(message.getSenderId());

        type.factory.bindCellHolder(holder.cellHolder, message);

        // Binding marks the message read, so scrolling past an unread message marks it read.
        if (message.isUnread()) message.markAsRead();
    }

    /** "Today, 3:45 PM" or "Mar 5, 3:45 PM". */
    private String formatTime(Date date) {
        String time = DateFormat.getTimeFormat(context).format(date);
        String day = DateUtils.isToday(date.getTime()) ? context.getString(R.string.today)
                : DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR);
        return day + ", " + time;
    }

    private boolean isMe(Message message) {
        String me = layerClient.getAuthenticatedUserId();
        // With no authenticated user, no message counts as the user's.
        return me != null && me.equals(message.getSenderId());
    }

    /**
     * Messages added or removed: the query runs again, and a new last message is reported to the
     * append listener. A message changed (read): its row is bound again.
     */
    @Override
    public void onChangeEvent(LayerChangeEvent event) {
        // Replaced by a newer adapter (the list was set up again).
        if (recyclerView.getAdapter() != this) {
            // Also unregistered here, so a replaced adapter stops receiving events even while the
            // list stays attached.
            layerClient.unregisterEventListener(this);
            return;
        }
        // An UPDATE of a message in the list only rebinds its row; an update of a message not in
        // the list is ignored; any other Message change runs the query again. Changes to other
        // objects are skipped.
        boolean requery = false;
        List<Integer> changed = new ArrayList<Integer>();
        for (LayerChange change : event.getChanges()) {
            if (!(change.getObject() instanceof Message)) continue;
            if (change.getChangeType() == LayerChange.Type.UPDATE) {
                int position = indexOf((Message) change.getObject());
                if (position >= 0) changed.add(position);
            } else {
                requery = true;
            }
        }
        // Running the query again replaces the whole list, which covers the collected row changes
        // as well.
        if (requery) {
            // The last message ids before and after are compared: a new message at the end is
            // reported, while deleting an earlier message leaves the last one the same and reports
            // nothing.
            Message lastBefore = messages.isEmpty() ? null : messages.get(messages.size() - 1);
            refresh();
            Message last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
            if (last != null && onMessageAppendListener != null
                    && (lastBefore == null || !lastBefore.getId().equals(last.getId()))) {
                onMessageAppendListener.onMessageAppend(this, last);
            }
        } else {
            for (int position : changed) notifyItemChanged(position);
        }
    }

    private int indexOf(Message message) {
        for (int i = 0; i < messages.size(); i++) {
            // Messages are matched by id.
            if (messages.get(i).getId().equals(message.getId())) return i;
        }
        return -1;
    }

    public interface OnMessageAppendListener {
        void onMessageAppend(KTAtlasMessagesAdapter adapter, Message message);
    }

    /** A factory, and for people's messages whether they are the authenticated user's. */
    private static final class CellType {
        final AtlasCellFactory factory;
        final boolean people;
        final boolean me;

        CellType(AtlasCellFactory factory, boolean people, boolean me) {
            this.factory = factory;
            this.people = people;
            this.me = me;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof CellType)) return false;
            CellType other = (CellType) o;
            // Factories are compared by identity, matching the identityHashCode in hashCode.
            return factory == other.factory && people == other.people && me == other.me;
        }

        @Override
        public int hashCode() {
            // Times 4 leaves the two low bits for the flags: people and not me adds 2, people and
            // me adds 3.
            return System.identityHashCode(factory) * 4 + (people ? 2 : 0) + (me ? 1 : 0);
        }
    }

    /**
     * A footer holder, with null cellType, skips the lookups and leaves these fields null.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final CellType cellType;
        TextView timeHeader;
        TextView sender;
        LinearLayout cellRow;
        AtlasAvatar avatar;
        ViewGroup cell;
        /**
         * Filled by onCreateViewHolder after the holder is built.
         */
        AtlasCellFactory.CellHolder cellHolder;

        ViewHolder(View itemView, CellType cellType) {
            super(itemView);
            this.cellType = cellType;
            if (cellType == null) return;
            timeHeader = (TextView) itemView.findViewById(R.id.timeHeader);
            sender = (TextView) itemView.findViewById(R.id.sender);
            cellRow = (LinearLayout) itemView.findViewById(R.id.cellRow);
            avatar = (AtlasAvatar) itemView.findViewById(R.id.avatar);
            cell = (ViewGroup) itemView.findViewById(R.id.cell);
        }
    }
}
