/*
 * Keeps a newest-first, filtered list of the user's conversations for a RecyclerView. refresh runs
 * the sorted query into conversations, and applyFilter copies the matching ones into shown, which
 * alone backs the item count and every binding. setFilter and each Conversation or Message change
 * event go through this same path. onBindViewHolder fills a row from its conversation, sends
 * clicks to the listener read at click time, and asks at most once per conversation id for older
 * messages.
 */
package com.valdelia.android.view.messages.controls.Conversation;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.layer.LayerConversationTitle;
import com.valdelia.android.layer.LayerPreviewMessage;
import com.layer.atlas.AtlasAvatar;
import com.layer.atlas.provider.ParticipantProvider;
import com.layer.atlas.util.AvatarStyle;
import com.layer.sdk.LayerClient;
import com.layer.sdk.changes.LayerChange;
import com.layer.sdk.changes.LayerChangeEvent;
import com.layer.sdk.listeners.LayerChangeEventListener;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.query.Query;
import com.layer.sdk.query.SortDescriptor;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The user's conversations, the one with the newest message first: each with its title, the time
 * and preview of its last message, in the unread typefaces while it has unread messages. A filter
 * keeps the conversations whose title holds it. Older messages of a conversation are fetched once
 * (initialHistoricMessagesToFetch) when its row is first shown.
 */
public class KTAtlasConversationsAdapter extends RecyclerView.Adapter<KTAtlasConversationsAdapter.ViewHolder>
        implements LayerChangeEventListener {
    private final Context context;
    private final LayerClient layerClient;
    private final ParticipantProvider participantProvider;
    private final Picasso picasso;
    private final AvatarStyle avatarStyle;
    /**
     * Built once and reused by every refresh; descending order on the last-received time puts the
     * newest conversation at position 0.
     */
    private final Query<Conversation> query = Query.builder(Conversation.class)
            .sortDescriptor(new SortDescriptor(Conversation.Property.LAST_MESSAGE_RECEIVED_AT, SortDescriptor.Order.DESCENDING))
            .build();

    /**
     * The whole query result; refresh replaces the list rather than changing it, and applyFilter
     * reads it.
     */
    private List<Conversation> conversations = new ArrayList<Conversation>();
    /**
     * Every adapter position indexes this list, so it must be rebuilt by applyFilter whenever
     * conversations or filter changes, or positions and item count disagree with the data.
     */
    private final List<Conversation> shown = new ArrayList<Conversation>();
    private String filter;
    /**
     * Zero, the default, turns the history fetch off.
     */
    private int initialHistoricMessagesToFetch;
    /**
     * Only grows, so a conversation is asked for history at most once per adapter, even when its
     * row is bound again or filtered out and back.
     */
    private final Set<Uri> historyFetched = new HashSet<Uri>();
    private OnConversationClickListener onConversationClickListener;

    private Typeface titleTypeface;
    private Typeface titleUnreadTypeface;
    private Typeface subtitleTypeface;
    private Typeface subtitleUnreadTypeface;
    private Typeface dateTypeface;

    public KTAtlasConversationsAdapter(Context context, LayerClient layerClient, ParticipantProvider participantProvider, Picasso picasso) {
        this.context = context;
        this.layerClient = layerClient;
        this.participantProvider = participantProvider;
        this.picasso = picasso;
        Typeface sans = Typeface.create("sans-serif", Typeface.NORMAL);
        // Normal sans for regular text and bold for the unread title and subtitle.
        setTypeface(sans, Typeface.create(sans, Typeface.BOLD), sans, Typeface.create(sans, Typeface.BOLD), sans);
        int grey = ContextCompat.getColor(context, R.color.primary_grey);
        // Grey background and border with white initials, shared by every row's avatar.
        avatarStyle = new AvatarStyle.Builder()
                .avatarBackgroundColor(grey)
                .avatarBorderColor(grey)
                .avatarTextColor(ContextCompat.getColor(context, R.color.white))
                .avatarTextTypeface(sans)
                .build();
    }

    public void setTypeface(Typeface title, Typeface titleUnread, Typeface subtitle, Typeface subtitleUnread, Typeface dateTime) {
        titleTypeface = title;
        titleUnreadTypeface = titleUnread;
        subtitleTypeface = subtitle;
        subtitleUnreadTypeface = subtitleUnread;
        dateTypeface = dateTime;
        notifyDataSetChanged();
    }

    public void setInitialHistoricMessagesToFetch(int count) {
        initialHistoricMessagesToFetch = count;
    }

    public void setOnConversationClickListener(OnConversationClickListener listener) {
        onConversationClickListener = listener;
    }

    /** Runs the query again and shows the conversations that pass the filter. */
    public void refresh() {
        // applyFilter must follow so that shown and the item count match the new result.
        conversations = layerClient.executeQuery(query);
        applyFilter();
    }

    /** Null or blank shows every conversation. */
    public void setFilter(String filter) {
        this.filter = filter;
        applyFilter();
    }

    private void applyFilter() {
        shown.clear();
        // Filter and titles are both lower-cased in the default locale, so the match ignores case:
        // filter " Ann " becomes "ann" and matches the title "Joanne". Null and whitespace-only
        // filters both become empty, which keeps every conversation.
        String wanted = filter == null ? "" : filter.trim().toLowerCase(Locale.getDefault());
        for (Conversation conversation : conversations) {
            // The title is worked out here for each conversation and again when its row is bound.
            if (wanted.isEmpty() || getTitle(conversation).toLowerCase(Locale.getDefault()).contains(wanted)) {
                shown.add(conversation);
            }
        }
        // Whole-list notify, since any part of shown may have changed.
        notifyDataSetChanged();
    }

    private String getTitle(Conversation conversation) {
        return LayerConversationTitle.getTitle(layerClient, participantProvider, conversation);
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.table_row_conversation, parent, false));
        // The avatar is set up once per holder; binding only changes its participants.
        holder.avatar.init(participantProvider, picasso).setStyle(avatarStyle);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Conversation conversation = shown.get(position);
        // One unread message is enough for the bold title and subtitle.
        boolean unread = conversation.getTotalUnreadMessageCount() > 0;

        holder.title.setText(getTitle(conversation));
        holder.title.setTypeface(unread ? titleUnreadTypeface : titleTypeface);

        List<String> others = conversation.getParticipants();
        // The avatar shows everyone but the authenticated user; in a two-person conversation that
        // is the other person alone.
        others.remove(layerClient.getAuthenticatedUserId());
        holder.avatar.setParticipants(others.toArray(new String[others.size()]));

        Message last = conversation.getLastMessage();
        // Rows are reused, so without a last message the preview and time are set blank instead of
        // keeping a former conversation's text.
        holder.lastMessage.setText(last == null ? "" : LayerPreviewMessage.getPreviewMessage(context, last));
        holder.lastMessage.setTypeface(unread ? subtitleUnreadTypeface : subtitleTypeface);
        // A last message without a sent time also leaves the time blank.
        Date sentAt = last == null ? null : last.getSentAt();
        holder.time.setText(sentAt == null ? "" : formatTime(sentAt));
        holder.time.setTypeface(dateTypeface);

        // Listeners are set on every bind so the captured conversation matches this row; the
        // listener field is read at click time, so one set later still applies.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onConversationClickListener != null) onConversationClickListener.onConversationClick(KTAtlasConversationsAdapter.this, conversation);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long click is consumed only when a listener exists and returns true.
                return onConversationClickListener != null && onConversationClickListener.onConversationLongClick(KTAtlasConversationsAdapter.this, conversation);
            }
        });

        // HashSet.add returns false for an id already present, so this one call both checks and
        // records the request; the sync runs only when enabled and the conversation reports more
        // history.
        if (initialHistoricMessagesToFetch > 0
                && conversation.getHistoricSyncStatus() == Conversation.HistoricSyncStatus.MORE_AVAILABLE
                && historyFetched.add(conversation.getId())) {
            conversation.syncMoreHistoricMessages(initialHistoricMessagesToFetch);
        }
    }

    /** The time for today's messages, the day for older ones. */
    private String formatTime(Date date) {
        // Today's messages show the clock time in the user's 12- or 24-hour format; older ones
        // show the abbreviated month and day, such as "Mar 5".
        if (DateUtils.isToday(date.getTime())) return DateFormat.getTimeFormat(context).format(date);
        return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /** Any conversation or message that comes, goes or changes shows again. */
    @Override
    public void onChangeEvent(LayerChangeEvent event) {
        // The first Conversation or Message change triggers a single refresh, and the rest of the
        // event is skipped because that refresh covers it.
        for (LayerChange change : event.getChanges()) {
            if (change.getObject() instanceof Conversation || change.getObject() instanceof Message) {
                refresh();
                return;
            }
        }
    }

    /**
     * The long-click method returns whether it handled the click.
     */
    public interface OnConversationClickListener {
        void onConversationClick(KTAtlasConversationsAdapter adapter, Conversation conversation);

        boolean onConversationLongClick(KTAtlasConversationsAdapter adapter, Conversation conversation);
    }

    /**
     * Caches the row's four views, found once by id when the holder is made.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final AtlasAvatar avatar;
        final TextView title;
        final TextView lastMessage;
        final TextView time;

        ViewHolder(View itemView) {
            super(itemView);
            avatar = (AtlasAvatar) itemView.findViewById(R.id.avatar);
            title = (TextView) itemView.findViewById(R.id.title);
            lastMessage = (TextView) itemView.findViewById(R.id.lastMessage);
            time = (TextView) itemView.findViewById(R.id.time);
        }
    }
}
