/*
 * Feeds a RecyclerView of participants for picking people to add, drawing those already added as
 * faded rows with an added label and those picked now with a selection icon.
 * setParticipantIdsUsingProvider must run first to load and sort every id the provider returns;
 * setAddedParticipants then marks existing members and moves them to the top, and filter narrows
 * the visible rows to the provider's matches for a query. Rows report taps through
 * OnParticipantClickListener, and the caller flips selection with toggleSelection. None of the
 * mutators call notifyDataSetChanged, so refreshing the list is left to the caller, and
 * getAddedParticipants merges both sets into the result.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddParticipantsAdapter extends RecyclerView.Adapter<AddParticipantsAdapter.ViewHolder>
{
    protected Context context;
    protected LayerClient client;
    protected ParticipantProvider provider;
    protected Picasso picasso;

    protected OnParticipantClickListener onParticipantClickListener;

    protected AvatarStyle avatarStyle;
    protected Typeface listPrimaryTypeface;
    protected Typeface listSecondaryTypeface;

    /**
     * All participants the provider returns for a null query, fetched only in the constructor;
     * both sorts order ids by the Participant values looked up here.
     */
    protected Map<String, Participant> masterData;
    /**
     * Null until setParticipantIdsUsingProvider runs; select, deselect and filter return early
     * while it is null.
     */
    protected List<String> masterParticipantIds;
    /**
     * The ids currently shown; getItemCount reports zero while it is null.
     */
    protected List<String> filteredParticipantIds;
    /**
     * Used as a set: the stored value is always TRUE and only key presence is tested. Ids here are
     * drawn faded with the added label.
     */
    private Map<String, Boolean> addedParticipants = new HashMap<>();
    /**
     * Also a set of ids, for rows picked in this session; an id in both maps is drawn with the
     * added style, since that check comes first.
     */
    private Map<String, Boolean> selectedParticipants = new HashMap<>();

    public AddParticipantsAdapter(Context context, LayerClient client, ParticipantProvider provider, Picasso picasso)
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

    /**
     * Requires masterParticipantIds to be loaded, because sortData iterates it; ids are only ever
     * put into the map, so repeated calls accumulate. Example: master [x, y, z] with y passed
     * gives y first, then x and z in participant order.
     */
    public void setAddedParticipants(List<String> participantIds)
    {
        for (String participantId : participantIds)
            addedParticipants.put(participantId, Boolean.TRUE);
        masterParticipantIds = ParticipantUtil.sortData(masterData, masterParticipantIds, addedParticipants);
        // The visible list restarts as a full copy, dropping any query applied earlier.
        filteredParticipantIds = new ArrayList<>(masterParticipantIds);
    }

    public void setParticipantIdsUsingProvider()
    {
        Set<String> participantIds = masterData.keySet();
        // Copied so that sortData's removals and in-place sort act on a list rather than the map's
        // key view, where a removal would also drop the map entry.
        masterParticipantIds = new ArrayList<>(participantIds);
        masterParticipantIds = ParticipantUtil.sortData(masterData, masterParticipantIds, addedParticipants);
        filteredParticipantIds = new ArrayList<>(masterParticipantIds);
    }

    public ArrayList<String> getAddedParticipants()
    {
        // The ones already added and the ones selected since; order follows the HashMaps, not
        // the display order.
        ArrayList<String> ids = new ArrayList<>(addedParticipants.keySet());
        // An id present in both maps is listed once; contains is a linear scan, so this grows
        // quadratically with the number of ids.
        for (String id : selectedParticipants.keySet()) if (!ids.contains(id)) ids.add(id);
        return ids;
    }

    @Override
    public int getItemCount()
    {
        return (filteredParticipantIds == null) ? 0 : filteredParticipantIds.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position)
    {
        // Position indexes the filtered list, so it refers to what is visible after any filter.
        String participantId = filteredParticipantIds.get(position);
        Participant participant = provider.getParticipant(participantId);

        viewHolder.title.setText(participant.getName());
        // The tag carries the id to the click handler, which receives only the view.
        viewHolder.itemView.setTag(participantId);
        // A fresh listener is set on every bind, replacing whatever the recycled row held.
        wireRow(viewHolder.itemView);
        viewHolder.avatar.setParticipants(participantId);

        if (participant instanceof LayerParticipant)
            viewHolder.username.setText(((LayerParticipant) participant).getUsername());

        // Added takes precedence over selected, so a selected member still shows the added style.
        if (addedParticipants.get(participantId) != null) {
            setAddedStyle(viewHolder);
        } else if (selectedParticipants.get(participantId) != null) {
            setSelectedStyle(viewHolder);
        } else setNotSelectedStyle(viewHolder);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        ViewHolder viewHolder = new ViewHolder(viewGroup);
        viewHolder.avatar.init(provider, picasso);
        viewHolder.avatar.setStyle(avatarStyle);

        return viewHolder;
    }

    private void setAddedStyle(ViewHolder holder)
    {
        holder.selection.setVisibility(View.GONE);
        holder.selectionText.setVisibility(View.VISIBLE);
        holder.itemView.setAlpha(0.5f);
    }

    private void setSelectedStyle(ViewHolder holder)
    {
        holder.selection.setVisibility(View.VISIBLE);
        holder.selectionText.setVisibility(View.GONE);
        holder.itemView.setAlpha(1);
    }

    private void setNotSelectedStyle(ViewHolder holder)
    {
        holder.selection.setVisibility(View.GONE);
        holder.selectionText.setVisibility(View.GONE);
        holder.itemView.setAlpha(1);
    }

    protected void wireRow(View row)
    {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                String participantId = (String) v.getTag();
                // Position is looked up at click time in the current filtered list, so it follows
                // later filtering; an id no longer listed yields -1.
                int position = filteredParticipantIds.indexOf(participantId);
                if (AddParticipantsAdapter.this.onParticipantClickListener != null)
                    AddParticipantsAdapter.this.onParticipantClickListener.onParticipantClick(position, participantId);
            }
        });

    }

    /**
     * Flips an id between selected and not selected; null is ignored. Whether the id is already
     * added is not checked here.
     */
    public void toggleSelection(String participantID)
    {
        if (participantID != null) {
            if (selectedParticipants.get(participantID) != null) {
                deselect(participantID);
            } else {
                select(participantID);
            }
        }
    }

    public void select(String participantID)
    {
        // Does nothing until the master ids are loaded; no check is made that the id is in that
        // list.
        if (masterParticipantIds == null || participantID == null)
            return;

        selectedParticipants.put(participantID, Boolean.TRUE);
    }

    public void select(List<String> participantIds)
    {
        // Null entries in the list are skipped rather than stored.
        if (masterParticipantIds == null || participantIds == null)
            return;
        for (String userId : participantIds) {
            if (userId != null) {
                selectedParticipants.put(userId, Boolean.TRUE);
            }
        }
    }

    public void deselect(String... participantIds)
    {
        // Removing an id that was never selected leaves the map unchanged.
        if (masterParticipantIds == null || participantIds == null || participantIds.length == 0)
            return;
        for (String userId : participantIds) {
            selectedParticipants.remove(userId);
        }
    }

    /**
     * Rebuilds the visible list from the provider's matches for the query, not from
     * masterParticipantIds, with added members sorted first; returns null without changing
     * anything when nothing is loaded.
     */
    public List<String> filter(String filter)
    {
        if (this.masterParticipantIds == null || masterParticipantIds.size() == 0)
            return null;

        // Cleared in place first; sortData then takes the added ids out of this same list and
        // returns a new list, which replaces the field.
        filteredParticipantIds.clear();
        Map<String, Participant> participants = this.provider.getMatchingParticipants(filter, null);
        filteredParticipantIds.addAll(participants.keySet());
        this.filteredParticipantIds = ParticipantUtil.sortData(this.masterData, filteredParticipantIds, this.addedParticipants);

        return this.filteredParticipantIds;
    }

    protected class ViewHolder extends RecyclerView.ViewHolder
    {
        protected AtlasAvatar avatar;
        protected TextView title;
        protected TextView username;
        protected ImageView selection;
        /**
         * Built in the field initializer, which runs before the constructor body, so it exists
         * when the constructor attaches it.
         */
        protected TextView selectionText = new TextView(context);

        public ViewHolder(ViewGroup parent)
        {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.table_row_message_participant, parent, false));
            avatar = (AtlasAvatar) itemView.findViewById(R.id.avatar);

            title = (TextView) itemView.findViewById(R.id.title);
            title.setTypeface(listPrimaryTypeface, Typeface.NORMAL);

            username = (TextView) itemView.findViewById(R.id.username);
            username.setTypeface(listSecondaryTypeface, Typeface.NORMAL);

            selection = (ImageView) itemView.findViewById(R.id.selectionStatus);
            selection.setVisibility(View.GONE);
            selection.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.shape));

            selectionText.setText(R.string.add_participant_list_added);
            // Copying the icon's layout params puts the label in the same slot; each row style
            // shows one of the two or neither.
            selectionText.setLayoutParams(selection.getLayoutParams());
            selectionText.setVisibility(View.GONE);
            ViewGroup parentView = (ViewGroup) selection.getParent();
            // Appended to the icon's parent after its existing children.
            parentView.addView(selectionText);
        }

    }
}
