package com.valdelia.android.view.messages;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.valdelia.android.R;
import com.valdelia.android.layer.LayerManager;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.BaseFragment;
import com.valdelia.android.view.custom.KTEditText;
import com.valdelia.android.view.messages.controls.Conversation.KTAtlasConversationsAdapter;
import com.valdelia.android.view.messages.controls.Conversation.KTAtlasConversationsRecyclerView;
import com.layer.atlas.provider.ParticipantProvider;
import com.layer.sdk.LayerClient;
import com.layer.sdk.exceptions.LayerException;
import com.layer.sdk.listeners.LayerSyncListener;
import com.layer.sdk.messaging.Conversation;

import java.util.HashMap;
import java.util.List;

/**
 * Shows the user's conversations and switches between loading, empty and list views as Layer sync
 * events arrive. Message drafts are kept in memory per conversation.
 */
public class ConversationsListFragment extends BaseFragment {

    private static final String TAG = "ConversationsListFragment";


    // Track the contents of each conversation we enter
    HashMap<String, String> conversationDrafts = new HashMap<>();
    ParticipantProvider participantProvider;      //Tells the Layer SDK about our users, see LayerManager.java


    //-----
    //WIDGETS
    //-----

    KTEditText searchField;
    KTAtlasConversationsRecyclerView conversationsList;
    View conversationsListContainer;
    FloatingActionsMenu fabMenu;
    View noConversationsView;
    View loadingContainer;
    LayerSyncListener syncListener;
    LayerManager manager;
    /**
     * Stays null until the first setUiState call, so that first call is never skipped as a repeat.
     */
    UiState uiState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.fragment_conversations_list, container, false);

        //initialize the manager
        manager = LayerManager.getInstance(parentActivity.getApplicationContext());

        // Initialize ParticipantProvider. It is used in creating the convesrations list,
        participantProvider = manager.newProvider(false, false);

        //initialize the search field on the top of the fragment
        searchField = (KTEditText) v.findViewById(R.id.conversationSearchText);
        wireSearchField(searchField);

        //initialize the conversations list here.
        conversationsListContainer = v.findViewById(R.id.conversationsListContainer);
        conversationsList = (KTAtlasConversationsRecyclerView) conversationsListContainer.findViewById(R.id.conversationsList);
        // init returns the list view, which is stored again. The other setters are chained after
        // it.
        conversationsList = conversationsList.init(manager.getLayerClient(), participantProvider, manager.getPicasso());
        conversationsList = conversationsList.setInitialHistoricMessagesToFetch(20);
        Typeface sans = Typeface.create("sans-serif", Typeface.NORMAL);
        conversationsList.setTypeface(sans, sans, sans, sans, sans);
        wireConversationsList(conversationsList);
        conversationsList.refresh();

        //set up the FAB menu
        fabMenu = (FloatingActionsMenu) v.findViewById(R.id.fabMenu);
        wireFabMenu(fabMenu);

        //get reference to the no conversations view.
        noConversationsView = v.findViewById(R.id.noMessagesLayout);

        // Every view that setUiState touches must be looked up before the first
        // updateForNumConversations below.
        loadingContainer = v.findViewById(R.id.loadingContainer);

        //set our current UI state, and update
        uiState = null;

        // uiState was reset to null just above, so this first update always applies the views.
        List<Conversation> conversations = manager.getConversations();
        updateForNumConversations(conversations);

        //update messages list when we get any sync events
        initSyncListener();

        //callback to the activity to let them know this fragment is visible.
        callback.onFragmentVisible();

        return v;

    }

    @Override
    public void onResume(){

        // A connect and authenticate attempt is made on every resume, not only the first.
        super.onResume();

        //Connect to Layer now that the application has resumed.
        manager.connectAndAuthenticate();


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if(data != null){
            // 6001 is both the request code used in handleConversationDown and the result code
            // expected back. Any other pair is ignored.
            if(requestCode == 6001 && resultCode == 6001){
                //get the conversation id from the response
                Uri converationKey = data.getParcelableExtra("extra_conversation_id");
                //get the draft from the response.
                String messageDraft = data.getStringExtra("extra_message_draft");
                //put it in the map
                if(converationKey != null){
                    // Drafts are keyed by the conversation Uri string. A null draft is stored as
                    // well.
                    conversationDrafts.put(converationKey.toString(), messageDraft);
                }
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener exists only after onCreateView ran, hence the null check.
        if(syncListener != null){
            manager.removeSyncListener(syncListener);
        }
    }

    //-------------------
    //
    // LISTENER
    //
    //-------------------

    private void wireConversationsList(KTAtlasConversationsRecyclerView conversationsList){

        conversationsList.setOnConversationClickListener(new KTAtlasConversationsAdapter.OnConversationClickListener() {
            @Override
            public void onConversationClick(KTAtlasConversationsAdapter adapter, Conversation conversation) {
                handleConversationDown(conversation);
            }

            @Override
            public boolean onConversationLongClick(KTAtlasConversationsAdapter adapter, Conversation conversation) {
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

    }

    private void wireFabMenu(FloatingActionsMenu menu){

        menu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                // Create a new Conversation and go directly to the Compose message view
                if(manager.isAuthenticated()){
                    parentActivity.startActivity(new Intent(parentActivity, MessagesListActivity.class));
                    fabMenu.collapse();
                }
            }

            @Override
            public void onMenuCollapsed() {

            }
        });

    }


    private void wireSearchField(KTEditText searchField){

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each text change filters the conversation list again.
                conversationsList.filterList(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    private void  animateLoadingIcon(){
        ImageView loadingIcon = (ImageView) loadingContainer.findViewById(R.id.loadingIcon);
        Animation rotateIndefinitely = AnimationUtils.loadAnimation(parentActivity, R.anim.rotate_indefinitely);
        loadingIcon.startAnimation(rotateIndefinitely);
    }

    private void stopAnimatingLoadingIcon(){
        ImageView loadingIcon = (ImageView) loadingContainer.findViewById(R.id.loadingIcon);
        loadingIcon.clearAnimation();
    }

    /**
     * A null list or an unauthenticated manager shows LOADING. An empty list shows
     * NO_CONVERSATIONS.
     */
    private void updateForNumConversations(List<Conversation> conversationList){

        if(manager.isAuthenticated() && conversationList != null){
            if (conversationList.size() == 0) {
                setUiState(UiState.NO_CONVERSATIONS);
            } else {
                setUiState(UiState.HAS_CONVERSATIONS);
            }
        }else{
            setUiState(UiState.LOADING);
        }

    }

    private void setUiState(UiState requestedUIState) {

        // Asking for the current state again does nothing, so the spinner animation is not
        // restarted and the list is not refreshed again.
        if(uiState == requestedUIState) return;

        uiState = requestedUIState;

        switch(uiState) {
            case LOADING:
                //make the loading icon visible, hide everything else.
                noConversationsView.setVisibility(View.GONE);
                conversationsListContainer.setVisibility(View.GONE);
                loadingContainer.setVisibility(View.VISIBLE);
                fabMenu.setVisibility(View.GONE);
                animateLoadingIcon();
                break;
            case NO_CONVERSATIONS:
                noConversationsView.setVisibility(View.VISIBLE);
                conversationsListContainer.setVisibility(View.GONE);
                loadingContainer.setVisibility(View.GONE);
                fabMenu.setVisibility(View.VISIBLE);
                stopAnimatingLoadingIcon();
                break;
            case HAS_CONVERSATIONS:
                noConversationsView.setVisibility(View.GONE);
                conversationsListContainer.setVisibility(View.VISIBLE);
                loadingContainer.setVisibility(View.GONE);
                fabMenu.setVisibility(View.VISIBLE);
                // The list is refreshed each time it becomes visible.
                conversationsList.refresh();
                stopAnimatingLoadingIcon();
                break;
        }
    }

    private void handleConversationDown(Conversation conversation) {
        // Launch conversation
        Intent intent = new Intent(parentActivity, MessagesListActivity.class);
        // With a null conversation or id, the message screen opens with no extras, the same way
        // the menu starts a new conversation.
        if (conversation != null && conversation.getId() != null) {

            //set the passed conversation id
            Uri conversationId = conversation.getId();

            intent.putExtra("extra_conversation_id", conversationId);
            //set any draft that was passed from before
            intent.putExtra("extra_message_draft", conversationDrafts.get(conversationId.toString()));
        }

        /*
        what is the request code for?
        - this request code is used in an combination with the result code in onActivityResult
        - this allows us to pass data back from the message activity to this fragment after the message activity
        has finished.
         */
        startActivityForResult(intent, 6001);

    }

    private void loadData(){

        List<Conversation> conversations = manager.getConversations();
        updateForNumConversations(conversations);

    }

    private void initSyncListener(){

        syncListener = new LayerSyncListener() {

            @Override
            public void onBeforeSync(LayerClient layerClient, SyncType syncType){

            }

            @Override
            public void onSyncProgress(LayerClient layerClient, LayerSyncListener.SyncType syncType, int i){
                //if we do not currently have data set the loading state
                //a potentially bad assumption is being made here that if we have data then only partial updates will occur.
                if(uiState != UiState.HAS_CONVERSATIONS){
                    // Passing null always gives the LOADING state.
                    updateForNumConversations(null);
                }
            }

            @Override
            public void onAfterSync(LayerClient layerClient, SyncType syncType){
                // Counts the conversations again after every sync to choose the view.
                loadData();
            }

            @Override
            public void onSyncError(LayerClient layerClient, List<LayerException> list){
                DebugLog.e(TAG, "Error in the layer sync listener: " + list.toString());
            }

        };

        manager.addSyncListener(syncListener);

    }

    private enum UiState {
        LOADING,
        NO_CONVERSATIONS,
        HAS_CONVERSATIONS,
    }

}
