/*
 * Feeds a RecyclerView listing a given set of participants, optionally with a removal icon on each
 * row. setParticipantIds supplies the ids, cuts masterData down to them and sorts them by
 * participant with unresolved ids last; filteredParticipantIds starts as a copy and is what rows
 * bind from. Taps reach OnParticipantClickListener with the id read from the row tag. remove drops
 * an id from all three collections without sending a change notification, while setRowType does
 * notify.
 */
package com.valdelia.android.view.messages.controls.Participants;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.layer.LayerParticipant;
import com.layer.atlas.AtlasAvatar;
import com.layer.atlas.provider.Participant;
import com.layer.atlas.provider.ParticipantProvider;
import com.layer.atlas.util.AvatarStyle;
import com.layer.sdk.LayerClient;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParticipantAdapter extends RecyclerView.Adapter<ParticipantAdapter.ViewHolder>
{
    /**
     * Chooses what each row's selection icon shows; it is read only when a ViewHolder is built.
     */
    public enum RowType
    {
        UNDEFINED,
        REMOVABLE
    }

    protected Context context;
    protected LayerClient client;
    protected ParticipantProvider provider;
    protected Picasso picasso;

    protected OnParticipantClickListener onParticipantClickListener;

    protected AvatarStyle avatarStyle;
    protected Typeface listPrimaryTypeface;
    protected Typeface listSecondaryTypeface;

    protected RowType rowType = RowType.UNDEFINED;

    /**
     * Starts as everything the provider matches for a null query; setParticipantIds replaces it
     * with a map limited to the given ids.
     */
    protected Map<String, Participant> masterData;
    protected List<String> masterParticipantIds;
    protected List<String> filteredParticipantIds;

    public ParticipantAdapter(Context context, LayerClient client, ParticipantProvider provider, Picasso picasso)
    {
        this.context = context;
        this.client = client;
        this.provider = provider;
        this.picasso = picasso;

        listPrimaryTypeface = listSecondaryTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
        avatarStyle = ParticipantUtil.getAvatarStyle(this.context, listPrimaryTypeface);

        masterData = provider.getMatchingParticipants(null, null);
    }

    public void setOnParticipantClickListener(OnParticipantClickListener listener)
    {
        this.onParticipantClickListener = listener;
    }

    public void setParticipantIds(List<String> participantIds)
    {
        // The caller's list object is kept, not copied, and is sorted in place below, so the
        // caller sees the new order; null becomes an empty list.
        this.masterParticipantIds = (participantIds == null) ? new ArrayList<String>() : participantIds;
        // Prunes from the current masterData, so on a second call ids outside the first set map to
        // null and sort last.
        this.masterData = ParticipantUtil.pruneData(masterData, this.masterParticipantIds);
        this.masterParticipantIds = ParticipantUtil.sortData(this.masterData, this.masterParticipantIds);
        this.filteredParticipantIds = new ArrayList<>(this.masterParticipantIds);
    }

    public void setRowType(RowType rowType)
    {
        // Skipping an unchanged value avoids a needless full rebind.
        if (rowType == this.rowType) return;

        this.rowType = rowType;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return (filteredParticipantIds == null) ? 0 : filteredParticipantIds.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position)
    {
        String participantId = filteredParticipantIds.get(position);
        Participant participant = provider.getParticipant(participantId);
        // For an id the provider cannot resolve, the row shows the unknown-user text and a null
        // tag, so a tap reports a null id and a position of indexOf(null), -1 when the list holds
        // no null.
        if (participant == null) {
            viewHolder.title.setText(context.getString(R.string.unknown_user));
            viewHolder.itemView.setTag(null);
            wireRow(viewHolder.itemView);
            viewHolder.avatar.setParticipants(participantId);
            // Cleared because a recycled row may still show another participant's username.
            viewHolder.username.setText(null);
        } else {
            viewHolder.title.setText(participant.getName());
            viewHolder.itemView.setTag(participantId);
            wireRow(viewHolder.itemView);
            viewHolder.avatar.setParticipants(participantId);

            if (participant instanceof LayerParticipant)
                viewHolder.username.setText(((LayerParticipant) participant).getUsername());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        ViewHolder viewHolder = new ViewHolder(parent);
        viewHolder.avatar.init(provider, picasso);
        viewHolder.avatar.setStyle(avatarStyle);

        return viewHolder;
    }

    protected void wireRow(View row)
    {
        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String participantId = (String) v.getTag();
                // Looked up at click time, so the index matches the current filtered order.
                int position = filteredParticipantIds.indexOf(participantId);
                if (onParticipantClickListener != null) {
                    onParticipantClickListener.onParticipantClick(position, participantId);
                }
            }
        });
    }

    /**
     * Removes from the master ids, the visible ids and masterData; a null id, or a master list
     * that is null or empty, returns early.
     */
    public void remove(String participantId)
    {
        if (participantId == null || masterParticipantIds == null || masterParticipantIds.size() == 0) return;

        // List.remove(Object) drops only the first occurrence of the id.
        masterParticipantIds.remove(participantId);
        filteredParticipantIds.remove(participantId);
        masterData.remove(participantId);
    }

    protected class ViewHolder extends RecyclerView.ViewHolder
    {
        protected AtlasAvatar avatar;
        protected TextView title;
        protected TextView username;
        protected ImageView selection;

        public ViewHolder(ViewGroup parent)
        {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.table_row_message_participant, parent, false));
            avatar = (AtlasAvatar) itemView.findViewById(R.id.avatar);

            title = (TextView) itemView.findViewById(R.id.title);
            title.setTypeface(listPrimaryTypeface, Typeface.NORMAL);

            username = (TextView) itemView.findViewById(R.id.username);
            username.setTypeface(listSecondaryTypeface, Typeface.NORMAL);

            selection = (ImageView) itemView.findViewById(R.id.selectionStatus);

            // REMOVABLE shows the red cross at the layout's own visibility; any other value hides
            // the icon.
            switch (rowType) {
                case REMOVABLE:
                    selection.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.red_cross));
                    break;
                case UNDEFINED:
                default:
                    selection.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
