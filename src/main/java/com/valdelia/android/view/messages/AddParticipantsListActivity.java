/*
 * Lets the user pick people to add to an existing Layer conversation and sends the picks back to
 * the screen that opened it. onCreate reads the conversation id from the launching intent and
 * builds the adapter. loadSelectData then resolves the conversation and passes its current
 * members, minus the signed-in user, to the adapter. Search text filters the adapter's rows, and
 * tapping a row toggles its selection through the adapter. Done sets RESULT_OK with the adapter's
 * added participants under "extra_message_participant_ids" and finishes; ParticipantsListActivity
 * reads that key back.
 */
package com.valdelia.android.view.messages;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.layer.LayerManager;
import com.valdelia.android.layer.LayerParticipantProvider;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.view.BaseActivity;
import com.valdelia.android.view.messages.controls.Participants.AddParticipantsAdapter;
import com.valdelia.android.view.messages.controls.Participants.OnParticipantClickListener;
import com.layer.sdk.messaging.Conversation;

import java.util.List;

public class AddParticipantsListActivity extends BaseActivity{

    private static final String TAG = "AddParticipantsListActivity";

    /**
     * Shared LayerManager singleton; it supplies the Layer client, the provider, the Picasso
     * instance and the conversation lookup used below.
     */
    private LayerManager layerManager;
    private Uri conversationId;
    /**
     * Set in loadSelectData; the Done handler acts on it directly.
     */
    private Conversation conversation;
    private LayerParticipantProvider provider;

    private View noConversationsView;
    private View navigationBar;
    private RecyclerView participantsListView;
    private EditText searchTextField;
    private AddParticipantsAdapter participantAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_participants_list);

        //get the current user
        User user = GlobalData.getInstance().getUser(this);

        //get a reference to layer manager and create a provider object from it.
        //specific to this activity.
        layerManager = LayerManager.getInstance(getApplicationContext());
        // Built from the signed-in user's company setting, whereas ParticipantsListActivity passes
        // false for both provider flags.
        provider = layerManager.newProvider(true, user.company_connection.company.prevent_driver_to_driver_messages);

        //get the conversation id from the extra in the intent.
        conversationId = getConversationId();

        //navigation bar
        navigationBar = findViewById(R.id.navigationBar);
        navigationBar.findViewById(R.id.iconRight).setVisibility(View.GONE);
        ((TextView) navigationBar.findViewById(R.id.title)).setText(getString(R.string.add_participants_list_title));

        // The navigation bar's generic button is relabelled Done; wireRightButton makes it return
        // the result.
        Button rightButton = (Button) navigationBar.findViewById(R.id.button);
        rightButton.setText(R.string.done);

        //wire up back button.
        wireBackButton(navigationBar);

        //wire up the right button.
        wireRightButton(rightButton);

        //search text field.
        searchTextField = (EditText) findViewById(R.id.participantsSearchText);
        // The watcher reads the participantAdapter field only when the text changes, so wiring it
        // before the adapter is assigned below works as long as no text change fires during
        // onCreate.
        wireSearchField(searchTextField);

        //set up the participants list view.
        participantsListView = (RecyclerView) findViewById(R.id.participantsList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        layoutManager.setStackFromEnd(false); //by setting this to false we are keeping the list voer at the top of the container.

        participantsListView.setLayoutManager(layoutManager);

        // Rows come from the Layer client and the provider above, with images loaded through the
        // shared Picasso instance.
        participantAdapter = new AddParticipantsAdapter(this, layerManager.getLayerClient(), provider, layerManager.getPicasso());
        participantsListView.setAdapter(participantAdapter);

        // Must follow the adapter assignment above, since it fills participantAdapter directly.
        loadSelectData();

        wireParticipantAdapter(participantAdapter);

    }

    private void wireBackButton(View navigationBar){
        navigationBar.findViewById(R.id.backButtonContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddParticipantsListActivity.this.onBackPressed();
            }
        });
    }

    private void wireRightButton(Button button){
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                conversation.addParticipants();

                //let the caller know we succeeded.
                Intent returnIntent = new Intent();
                // The key matches what ParticipantsListActivity.onActivityResult checks for; that
                // method casts the extra to an ArrayList of String ids and adds them to the
                // conversation.
                returnIntent.putExtra("extra_message_participant_ids", participantAdapter.getAddedParticipants());
                setResult(Activity.RESULT_OK,returnIntent);

                finish();

            }
        });
    }

    private void wireSearchField(EditText searchTextField){
        searchTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A null sequence is passed on as null instead of being converted. The whole list
                // is redrawn on every keystroke because filtering can change any row.
                participantAdapter.filter(charSequence != null ? charSequence.toString() : null);
                participantAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void wireParticipantAdapter(AddParticipantsAdapter participantAdapter){
        participantAdapter.setOnParticipantClickListener(new OnParticipantClickListener() {
            @Override
            public void onParticipantClick(int position, String participantId) {
                // Only the tapped row changes selection state, so only that position is rebound.
                AddParticipantsListActivity.this.participantAdapter.toggleSelection(participantId);
                AddParticipantsListActivity.this.participantAdapter.notifyItemChanged(position);
            }
        });
    }

    /**
     * Returns null when there is no intent or no "extra_conversation_id" extra.
     */
    private Uri getConversationId(){

        Uri conversationId = null;

        // Getting the active conversation from the intent.
        Intent intent = getIntent();
        if(intent != null){
            conversationId = intent.getParcelableExtra("extra_conversation_id");
        }

        return conversationId;
    }

    private void loadSelectData(){

        // Reads the id again even though onCreate already set it, so this method does not depend
        // on that earlier call.
        conversationId = getConversationId();
        conversation = layerManager.getConversation(conversationId);

        List<String> participantIds = conversation.getParticipants();
        participantIds = cleanData(participantIds);

        //first set the participants that are available to select
        participantAdapter.setParticipantIdsUsingProvider();

        //second set participants that were already selected.
        participantAdapter.setAddedParticipants(participantIds);

        participantAdapter.notifyDataSetChanged();

    }

    private List<String> cleanData(List<String> participantIds){

        String authUserId = layerManager.getAuthenticatedUserId();

        //remove authenticated user.
        if(authUserId != null && participantIds != null && participantIds.size() != 0){
            participantIds.remove(authUserId);
        }

        return participantIds;

    }

}
