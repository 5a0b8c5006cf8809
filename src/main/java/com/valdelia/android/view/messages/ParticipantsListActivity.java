/*
 * Shows the members of one Layer conversation, other than the signed-in user, as removable rows
 * and lets the user add or remove members. loadData resolves the conversation from the
 * "extra_conversation_id" intent extra and hands its cleaned participant ids to the adapter.
 * Tapping a row asks for confirmation, then removes that person from both the conversation and the
 * adapter. Expanding the floating menu opens AddParticipantsListActivity for the same
 * conversation; the ids it returns are added to the conversation and the list is reloaded.
 */
package com.valdelia.android.view.messages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.valdelia.android.R;
import com.valdelia.android.layer.LayerManager;
import com.valdelia.android.layer.LayerParticipantProvider;
import com.valdelia.android.view.BaseActivity;
import com.valdelia.android.view.messages.controls.Participants.OnParticipantClickListener;
import com.valdelia.android.view.messages.controls.Participants.ParticipantAdapter;
import com.layer.atlas.provider.Participant;
import com.layer.sdk.messaging.Conversation;

import java.util.ArrayList;
import java.util.List;

public class ParticipantsListActivity extends BaseActivity{

    private static final String TAG = "ParticipantsListActivity";

    private LayerManager layerManager;
    /**
     * Set by loadData from the launching intent and forwarded to AddParticipantsListActivity.
     */
    private Uri conversationId;
    /**
     * Resolved in loadData; onActivityResult and removeParticipant act on it directly.
     */
    private Conversation conversation;
    private LayerParticipantProvider provider;

    private View navigationBar;
    private RecyclerView participantsListView;
    private ParticipantAdapter participantAdapter;
    private FloatingActionsMenu fabMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_participants_list);

        //get a reference to layer manager and create a provider object from it.
        //specific to this activity.
        layerManager = LayerManager.getInstance(getApplicationContext());
        // Both flags are false, unlike in AddParticipantsListActivity. The same provider also
        // supplies the display name shown in the remove dialog.
        provider = layerManager.newProvider(false, false);

        //navigation bar
        navigationBar = findViewById(R.id.navigationBar);
        navigationBar.findViewById(R.id.iconRight).setVisibility(View.GONE);
        ((TextView) navigationBar.findViewById(R.id.title)).setText(getString(R.string.participants_list_title));

        //wire up back button.
        wireBackButton(navigationBar);

        participantsListView = (RecyclerView) findViewById(R.id.participantsList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        layoutManager.setStackFromEnd(false); //by setting this to false we are keeping the list voer at the top of the container.

        participantsListView.setLayoutManager(layoutManager);

        participantAdapter = new ParticipantAdapter(this, layerManager.getLayerClient(), provider, layerManager.getPicasso());
        // REMOVABLE rows; their clicks reach the listener set in wireParticipantAdapter.
        participantAdapter.setRowType(ParticipantAdapter.RowType.REMOVABLE);
        participantsListView.setAdapter(participantAdapter);

        wireParticipantAdapter(participantAdapter);

        fabMenu = (FloatingActionsMenu) findViewById(R.id.fabMenu);

        wireFabMenu(fabMenu);

        // Runs last because it fills participantAdapter, which must already be assigned.
        loadData();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Neither requestCode nor resultCode is checked; only the presence of the ids extra
        // decides. A back press from the add screen yields no result intent, so data is null and
        // nothing changes.
        if(data != null && data.hasExtra("extra_message_participant_ids")){

            //get data sent over
            List<String> participantIds = (ArrayList<String>) data.getSerializableExtra("extra_message_participant_ids");
            //add the participants passed to the current conversation.
            conversation.addParticipants(participantIds);
            //reload the data for this view
            loadData();

        }

    }

    private void showRemoveParticipantDialog(final String participantId){

        // The participant's name from the provider fills the placeholder in the confirmation
        // string.
        Participant participant = provider.getParticipant(participantId);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert = alert.setMessage(getString(R.string.participant_list_remove_participant_confirm, participant.getName()));
        alert = alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
            }
        });

        // Removal happens only through the positive button; cancel just dismisses the dialog.
        alert.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                removeParticipant(participantId);
                participantAdapter.notifyDataSetChanged();
            }
        }).show();

    }

    //-------------------
    //
    // LISTENERS
    //
    //-------------------

    private void wireBackButton(View navigationBar){
        navigationBar.findViewById(R.id.backButtonContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ParticipantsListActivity.this.onBackPressed();
            }
        });
    }

    private void wireFabMenu(FloatingActionsMenu menu){

        menu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                // Request code 1 routes the picked ids back through onActivityResult.
                Intent intent = new Intent(ParticipantsListActivity.this, AddParticipantsListActivity.class);

                //add the conversation id to the extra
                intent.putExtra("extra_conversation_id", conversationId);

                //start the activity expecting results back.
                startActivityForResult(intent, 1);

                //collapse the menu
                fabMenu.collapse();

            }

            @Override
            public void onMenuCollapsed() {

            }
        });

    }

    private void wireParticipantAdapter(ParticipantAdapter participantAdapter){
        participantAdapter.setOnParticipantClickListener(new OnParticipantClickListener() {
            @Override
            public void onParticipantClick(int position, String participantId) {
                // rows of unknown participants report no id
                if (participantId != null) showRemoveParticipantDialog(participantId);
            }
        });
    }

    //-------------------
    //
    // FUNCTIONS
    //
    //-------------------

    private Uri getConversationId(){

        Uri conversationId = null;

        // Getting the active conversation from the intent.
        Intent intent = getIntent();
        if(intent != null){
            conversationId = intent.getParcelableExtra("extra_conversation_id");
        }

        return conversationId;
    }

    private void loadData(){

        // Read again on every load, so the reload after adding participants uses the same intent
        // id.
        conversationId = getConversationId();
        conversation = layerManager.getConversation(conversationId);

        List<String> participantIds = conversation.getParticipants();
        participantIds = cleanData(participantIds);

        // If the cleaned list is empty, for example when the conversation holds only the signed-in
        // user, the adapter keeps its previous ids.
        if(participantIds != null && participantIds.size() > 0){

            participantAdapter.setParticipantIds(participantIds);
            participantAdapter.notifyDataSetChanged();

        }

    }

    private List<String> cleanData(List<String> participantIds){

        String authUserId = layerManager.getAuthenticatedUserId();

        //remove authenticated user.
        if(authUserId != null && participantIds != null && participantIds.size() != 0){
            // Only the first matching id is removed; the cleaned list is the same instance that
            // was passed in.
            participantIds.remove(authUserId);
        }

        return participantIds;

    }

    private void removeParticipant(String participantId){

        // Updates the conversation and the adapter separately, so the row disappears without
        // calling loadData again.
        conversation.removeParticipants(participantId);

        participantAdapter.remove(participantId);
        participantAdapter.notifyDataSetChanged();

    }



}
