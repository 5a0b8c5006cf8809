/*
 * Picks the participants of a new conversation, keeping their ids in selectedParticipantIds, in
 * the order chosen, as the one source for the chips and for what is left out of the suggestions.
 * Every change to that list, whether a tap on a suggestion row or backspace in an empty filter,
 * rebuilds the suggestions and tells the selection listener. The chip layout's last child is never
 * removed, and chips are always put in before it. Nothing is listed until init has given a
 * provider and refresh has run; with no provider there are no chips and no suggestions.
 */
package com.valdelia.android.view.messages.controls.AddressBar;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.layer.LayerParticipant;
import com.layer.atlas.AtlasAvatar;
import com.layer.atlas.provider.Participant;
import com.layer.atlas.provider.ParticipantProvider;
import com.layer.atlas.util.AvatarStyle;
import com.layer.atlas.util.views.FlowLayout;
import com.layer.sdk.LayerClient;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Chooses the participants of a new conversation: chips of those chosen, a filter to type names
 * into, and the participants matching it to choose from (the user and those chosen left out).
 * Backspace in an empty filter takes off the last one chosen.
 */
public class KTAtlasAddressBar extends LinearLayout {
    /** A conversation holds at most 25 participants, the user among them. */
    private static final int MAX_SELECTED_PARTICIPANTS = 24;

    private final FlowLayout selectedParticipantsLayout;
    private final EditText filter;
    private final RecyclerView suggestions;
    /**
     * One typeface shared by the chips, the suggestion rows and the avatar initials.
     */
    private final Typeface typeface = Typeface.create("sans-serif", Typeface.NORMAL);

    private LayerClient layerClient;
    private ParticipantProvider participantProvider;
    private Picasso picasso;
    /**
     * Never holds an id twice, since addSelectedParticipant returns early on a duplicate; its
     * order is the chip order.
     */
    private final ArrayList<String> selectedParticipantIds = new ArrayList<String>();
    /**
     * Rebuilt on each refreshSuggestions and read by the adapter, so a row's position indexes
     * straight into it.
     */
    private final List<Participant> suggested = new ArrayList<Participant>();
    private final SuggestionsAdapter suggestionsAdapter = new SuggestionsAdapter();

    private OnParticipantSelectionChangeListener selectionChangeListener;
    private OnMaxSelectedParticipantsExceededListener maxSelectedListener;

    public KTAtlasAddressBar(Context context) {
        this(context, null);
    }

    public KTAtlasAddressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.kt_atlas_address_bar, this, true);
        selectedParticipantsLayout = (FlowLayout) findViewById(R.id.selectedParticipants);
        filter = (EditText) findViewById(R.id.participantFilter);
        suggestions = (RecyclerView) findViewById(R.id.participantSuggestions);
        suggestions.setLayoutManager(new LinearLayoutManager(context));
        suggestions.setAdapter(suggestionsAdapter);

        // Fires on every edit, including the setText("") in addSelectedParticipant, so the
        // suggestions always match the current filter text.
        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshSuggestions();
            }
        });
        filter.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one key press removes one chip rather than two;
                // for example, with a, b and c chosen and an empty filter, backspace takes off c.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && filter.getText().length() == 0 && !selectedParticipantIds.isEmpty()) {
                    removeSelectedParticipant(selectedParticipantIds.get(selectedParticipantIds.size() - 1));
                    return true;
                }
                return false;
            }
        });
    }

    /** May be called again, with a newer provider; the chosen participants stay. */
    public KTAtlasAddressBar init(LayerClient layerClient, ParticipantProvider participantProvider, Picasso picasso) {
        // Redraws nothing; call refresh afterwards so chips and suggestions are built from the new
        // provider.
        this.layerClient = layerClient;
        this.participantProvider = participantProvider;
        this.picasso = picasso;
        return this;
    }

    /** Shows the chips and the suggestions again from the provider. */
    public KTAtlasAddressBar refresh() {
        while (selectedParticipantsLayout.getChildCount() > 1) selectedParticipantsLayout.removeViewAt(0);
        // Ids the provider does not know stay chosen but get no chip, so chip count can be lower
        // than the selection size.
        for (String id : selectedParticipantIds) addChip(id);
        refreshSuggestions();
        return this;
    }

    public void setSuggestionsVisibility(int visibility) {
        suggestions.setVisibility(visibility);
    }

    public ArrayList<String> getSelectedParticipantIds() {
        // A copy, so callers can't change the selection behind the chips.
        return new ArrayList<String>(selectedParticipantIds);
    }

    /** The first participant suggested for the filter, or null. */
    public Participant getFirstParticipant() {
        // Null before init or when nothing matches the filter.
        return suggested.isEmpty() ? null : suggested.get(0);
    }

    public void addSelectedParticipant(String participantId) {
        // A duplicate is ignored without any listener call.
        if (selectedParticipantIds.contains(participantId)) return;
        // With 24 already chosen a 25th is refused, the max listener is told, and selection, chips
        // and filter are left as they were.
        if (selectedParticipantIds.size() >= MAX_SELECTED_PARTICIPANTS) {
            if (maxSelectedListener != null) maxSelectedListener.onMaxSelectedParticipantsExceeded();
            return;
        }
        selectedParticipantIds.add(participantId);
        addChip(participantId);
        // Clearing the filter also fires the text watcher, which rebuilds the suggestions.
        filter.setText("");
        refreshSuggestions();
        notifySelectionChanged();
    }

    private void removeSelectedParticipant(String participantId) {
        int index = selectedParticipantIds.indexOf(participantId);
        if (index < 0) return;
        selectedParticipantIds.remove(index);
        // Chips are found by id, not by index, because ids without a chip leave the chip and id
        // positions out of step; if no chip matches, nothing is removed.
        for (int i = 0; i < selectedParticipantsLayout.getChildCount(); i++) {
            View chip = selectedParticipantsLayout.getChildAt(i);
            if (chip instanceof KTParticipantChip && participantId.equals(((KTParticipantChip) chip).mParticipantId)) {
                selectedParticipantsLayout.removeViewAt(i);
                break;
            }
        }
        // The removed participant can show up in the suggestions again.
        refreshSuggestions();
        notifySelectionChanged();
    }

    public void setOnParticipantSelectionChangeListener(OnParticipantSelectionChangeListener listener) {
        selectionChangeListener = listener;
    }

    public void setOnMaxSelectedParticipantsListener(OnMaxSelectedParticipantsExceededListener listener) {
        maxSelectedListener = listener;
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        filter.setOnEditorActionListener(listener);
    }

    /** Chips go before the filter, in the order chosen; an id the provider does not know gets none. */
    private void addChip(String participantId) {
        // Before init the provider is null, so no chip is made; refresh adds it later.
        if (participantProvider == null || participantProvider.getParticipant(participantId) == null) return;
        // Inserting at childCount - 1 keeps the last child at the end, after all chips.
        selectedParticipantsLayout.addView(new KTParticipantChip(getContext(), participantProvider, participantId, typeface),
                selectedParticipantsLayout.getChildCount() - 1);
    }

    private void notifySelectionChanged() {
        if (selectionChangeListener != null) selectionChangeListener.onParticipantSelectionChanged(this, getSelectedParticipantIds());
    }

    private void refreshSuggestions() {
        suggested.clear();
        if (participantProvider != null) {
            // A blank or empty filter is passed to the provider as null.
            String text = filter.getText().toString().trim();
            // Without a client, me is null and equals(null) is false, so the user is not left out.
            String me = layerClient == null ? null : layerClient.getAuthenticatedUserId();
            for (Participant participant : participantProvider.getMatchingParticipants(text.isEmpty() ? null : text, null).values()) {
                // Null entries, the signed-in user and anyone already chosen are skipped.
                if (participant == null || participant.getId().equals(me) || selectedParticipantIds.contains(participant.getId())) continue;
                suggested.add(participant);
            }
            // Ordered by Participant's own compareTo.
            Collections.sort(suggested);
        }
        // Called even without a provider, so the list then shows empty.
        suggestionsAdapter.notifyDataSetChanged();
    }

    public interface OnParticipantSelectionChangeListener {
        void onParticipantSelectionChanged(KTAtlasAddressBar addressBar, List<String> selectedParticipants);
    }

    public interface OnMaxSelectedParticipantsExceededListener {
        void onMaxSelectedParticipantsExceeded();
    }

    private class SuggestionsAdapter extends RecyclerView.Adapter<SuggestionsAdapter.ViewHolder> {
        @Override
        public int getItemCount() {
            return suggested.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.table_row_message_participant, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The participant is taken at bind time; the click handler adds that one, not whatever
            // sits at the position later.
            final Participant participant = suggested.get(position);
            holder.title.setText(participant.getName());
            // Only a LayerParticipant has a username; other rows get null text.
            holder.username.setText(participant instanceof LayerParticipant ? ((LayerParticipant) participant).getUsername() : null);
            holder.avatar.init(participantProvider, picasso).setParticipants(participant.getId());
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addSelectedParticipant(participant.getId());
                }
            });
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final AtlasAvatar avatar;
            final TextView title;
            final TextView username;

            ViewHolder(View itemView) {
                super(itemView);
                avatar = (AtlasAvatar) itemView.findViewById(R.id.avatar);
                // Grey background and border with white initials, in the shared typeface.
                int grey = ContextCompat.getColor(itemView.getContext(), R.color.primary_grey);
                avatar.setStyle(new AvatarStyle.Builder()
                        .avatarBackgroundColor(grey)
                        .avatarBorderColor(grey)
                        .avatarTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white))
                        .avatarTextTypeface(typeface)
                        .build());
                title = (TextView) itemView.findViewById(R.id.title);
                title.setTypeface(typeface);
                username = (TextView) itemView.findViewById(R.id.username);
                username.setTypeface(typeface);
                // The status marker is hidden because chosen participants never appear in this
                // list.
                itemView.findViewById(R.id.selectionStatus).setVisibility(View.GONE);
            }
        }
    }
}
