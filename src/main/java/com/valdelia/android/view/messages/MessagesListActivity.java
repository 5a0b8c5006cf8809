/*
 * Shows one messaging conversation and lets the user start a new one by picking participants,
 * switching the screen among four UiState layouts that set what is visible and enabled. onCreate
 * resolves the conversation from saved state or the launching Intent and either wires all views at
 * once through init() or waits in LOADING until the participant provider reports data, whose
 * listener then calls init(). Choosing participants in the address bar creates or reuses a
 * distinct conversation and hands it to every view through setConversation. Attachment sends pass
 * through a permission check whose pending sender and PermissionUtil are kept in fields until
 * onRequestPermissionsResult or onPostResume finishes them. On finish the conversation id and
 * trimmed draft go back to the caller with result code 6001.
 */
package com.valdelia.android.view.messages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.layer.LayerConversationTitle;
import com.valdelia.android.layer.LayerManager;
import com.valdelia.android.layer.LayerParticipantProvider;
import com.valdelia.android.model.User;
import com.valdelia.android.permission.CameraPermissionUtil;
import com.valdelia.android.permission.LocationPermissionUtil;
import com.valdelia.android.permission.PermissionUtil;
import com.valdelia.android.permission.StoragePermissionUtil;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.custom.KTDialogFragment;
import com.valdelia.android.view.custom.NotificationView;
import com.valdelia.android.view.messages.controls.AddressBar.KTAtlasAddressBar;
import com.valdelia.android.view.messages.controls.KTAtlasMessageComposer;
import com.valdelia.android.view.messages.controls.KTTypingIndicatorFactory;
import com.valdelia.android.view.messages.controls.Message.BroadcastCellFactory;
import com.valdelia.android.view.messages.controls.Message.KTAtlasMessagesRecyclerView;
import com.valdelia.android.view.messages.controls.Message.KTCameraSender;
import com.valdelia.android.view.messages.controls.Message.KTGallerySender;
import com.valdelia.android.view.messages.controls.Message.KTLocationCellFactory;
import com.valdelia.android.view.messages.controls.Message.KTLocationSender;
import com.valdelia.android.view.messages.controls.Message.KTThreePartImageCellFactory;
import com.valdelia.android.view.messages.controls.Message.NotificationCellFactory;
import com.layer.atlas.AtlasHistoricMessagesFetchLayout;
import com.layer.atlas.AtlasTypingIndicator;
import com.layer.atlas.messagetypes.AttachmentSender;
import com.layer.atlas.messagetypes.generic.GenericCellFactory;
import com.layer.atlas.messagetypes.singlepartimage.SinglePartImageCellFactory;
import com.layer.atlas.messagetypes.text.TextCellFactory;
import com.layer.atlas.messagetypes.text.TextSender;
import com.layer.atlas.provider.Participant;
import com.layer.sdk.LayerClient;
import com.layer.sdk.exceptions.LayerConversationException;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.ConversationOptions;
import com.layer.sdk.messaging.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * MessagesListActivity presents the user with a view containing a list of messages in a conversation. The
 * user can enter in a new message.
 */
public class MessagesListActivity extends BaseFragmentActivity {
    private static final String TAG = MessagesListActivity.class.getSimpleName();

    /**
     * LOADING waits for participant data; ADDRESS shows only the picker; ADDRESS_COMPOSER shows
     * picker and composer for a chosen but not yet used conversation; CONVERSATION_COMPOSER hides
     * the picker and shows history, menu and composer.
     */
    private enum UiState { LOADING, ADDRESS, ADDRESS_COMPOSER, CONVERSATION_COMPOSER }

    private View loadingContainer;
    private View navigationBar;
    private TextView navigationTitle;
    private View dotMenuContainer;
    private KTAtlasAddressBar addressBar;
    private AtlasHistoricMessagesFetchLayout historicFetchLayout;
    private KTAtlasMessagesRecyclerView messagesList;
    private AtlasTypingIndicator typingIndicator;
    private KTAtlasMessageComposer messageComposer;
    private NotificationView notificationView;
    private AttachmentSender attachmentSender;
    private LayerManager layerManager;
    private LayerParticipantProvider participantProvider;
    private LayerParticipantProvider.ParticipantListener participantListener;
    private Conversation conversation;
    private UiState uiState;
    private KTLocationSender locationSender;
    private PermissionUtil permissionUtil;
    /**
     * Set when a permission is denied with no rationale to show, and consumed in onPostResume,
     * which shows the settings dialog and clears it, so the dialog is only shown once the activity
     * has resumed.
     */
    private boolean showPermissionDialog = false;
    /**
     * A single dialog instance is built with the field and reused; its title and message are
     * filled in by showPermissionDialog before every show.
     */
    private final KTDialogFragment dialog = KTDialogFragment.newInstance(null, null, R.string.change_settings, R.string.cancel);
    /**
     * Draft restored from saved state; getMessageDraft prefers it over the Intent's draft extra.
     */
    private String messageDraft = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_message_list);
        // Logs the user out at once when no user is stored, otherwise checks the user against the
        // server asynchronously.
        this.checkAuth();

        layerManager = LayerManager.getInstance(getApplicationContext());

        // Saved participant ids take precedence over the Intent extras; see
        // getConversation(Bundle).
        conversation = getConversation(savedInstanceState);
        storeMessageDraft(savedInstanceState);

        // A conversation whose historic sync status is INVALID is treated like having none: the
        // participant picker stays available.
        boolean freshInstance = conversation == null || conversation.getHistoricSyncStatus() == Conversation.HistoricSyncStatus.INVALID;

        boolean preventDriverToDriverMessages = true;

        User user = GlobalData.getInstance().getUser(this);
        // The flag passed is true only when the instance is fresh, a user is stored and that
        // user's company prevents driver-to-driver messages; otherwise false. For example, an
        // already synced conversation yields false whatever the company setting.
        participantProvider = layerManager.newProvider(freshInstance, (freshInstance && user != null && user.company_connection.company.prevent_driver_to_driver_messages) ? preventDriverToDriverMessages : !preventDriverToDriverMessages);
        wireParticipantProvider(participantProvider);

        // UI
        navigationBar = findViewById(R.id.navigationBar);
        navigationTitle = (TextView) navigationBar.findViewById(R.id.title);
        dotMenuContainer = navigationBar.findViewById(R.id.dotMenuContainer);
        wireBackButton(navigationBar);
        loadingContainer = findViewById(R.id.loadingContainer);
        addressBar = (KTAtlasAddressBar) findViewById(R.id.conversationLauncher);
        // Older messages are pulled from history 20 at a time.
        historicFetchLayout = ((AtlasHistoricMessagesFetchLayout) findViewById(R.id.historicSyncLayout)).init(
                layerManager.getLayerClient()).setHistoricMessagesPerFetch(20);
        messagesList = (KTAtlasMessagesRecyclerView) findViewById(R.id.messagesList);
        typingIndicator = new AtlasTypingIndicator(this);
        messageComposer = (KTAtlasMessageComposer) findViewById(R.id.messageComposer);
        notificationView = new NotificationView(this, getLayoutInflater());

        // Three starts: a synced conversation opens straight into the conversation layout; an
        // unsynced one is shown with the picker still open; with no conversation, init() is
        // deferred until the participant listener fires after refreshData().
        if (!freshInstance) {
            init();
            setConversation(conversation);
            setUiState(UiState.CONVERSATION_COMPOSER);

        } else if (conversation != null) {
            init();
            setConversation(conversation);
            setUiState(UiState.ADDRESS_COMPOSER);

        } else {
            setUiState(UiState.LOADING);
            participantProvider.refreshData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array is left to the superclass, as no grant decision can be read from
        // it.
        if (grantResults == null || grantResults.length == 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // Only handled when a sender is pending and the request code is the one the pending
            // PermissionUtil used; only the first permission's result is read.
            if (permissionUtil != null && attachmentSender != null
                    && requestCode == permissionUtil.appPermissionCode) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Passing a null PermissionUtil skips the check, so the pending sender sends
                    // immediately and both pending fields are cleared.
                    trySendAttachment(attachmentSender, null);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // A denial for which the system no longer offers a rationale means the prompt
                    // will not appear again, so the user is sent to settings through the dialog
                    // shown in onPostResume.
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED
                            && !shouldShowRequestPermissionRationale(permissions[0])) {
                        showPermissionDialog = true;
                    }
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any notification for the displayed conversation, which may be null before one is
        // chosen.
        layerManager.clearNotification(conversation);
        layerManager.connectAndAuthenticate();
        // A known conversation's title is shown; otherwise the "select conversation" text.
        setTitle(conversation != null);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The dialog text follows the PermissionUtil's type; any type other than location or
        // storage gets the camera strings.
        if (showPermissionDialog && permissionUtil != null) {
            int titleId;
            int messageId;

            if (permissionUtil instanceof LocationPermissionUtil) {
                titleId = R.string.need_location_permission;
                messageId = R.string.allow_location_access;
            } else if (permissionUtil instanceof StoragePermissionUtil) {
                titleId = R.string.need_storage_permission;
                messageId = R.string.allow_storage_access;
            } else {
                titleId = R.string.need_camera_permission;
                messageId = R.string.allow_camera_access;
            }

            showPermissionDialog(titleId, messageId);
            showPermissionDialog = false;
        } else if (attachmentSender != null && permissionUtil != null && permissionUtil.hasPermission(this)) {
            dismissPermissionDialog();
            attachmentSender.requestSend();
            attachmentSender = null;
            permissionUtil = null;
        }
    }

    @Override
    protected void onPause() {
        // Clears again so notifications that arrived while the screen was shown do not remain.
        LayerManager.getInstance(getApplicationContext()).clearNotification(conversation);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detaches the listener so provider updates no longer call init() or setUiState on this
        // instance, and unbinds the location sender's service.
        if (participantProvider != null && participantListener != null) participantProvider.removeParticipantListener(participantListener);
        if (locationSender != null) locationSender.unbindService(this);

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The composer receives every result so its attachment senders can handle their own
        // request codes; a successful result moves to the conversation layout.
        messageComposer.onActivityResult(this, requestCode, resultCode, data);
        if (resultCode == RESULT_OK) setUiState(UiState.CONVERSATION_COMPOSER);
    }

    @Override
    public void finish() {
        // A result is only set when the conversation exists and has an id, so callers can tell
        // which conversation was left and restore its draft.
        if (this.conversation != null && this.conversation.getId() != null) {
            String messageDraft = messageComposer.getMessageText();

            // Surrounding whitespace is dropped; a draft of only spaces comes back as an empty
            // string, not null. Example: "  hi " is returned as "hi".
            if (messageDraft != null) messageDraft = messageDraft.trim();
            else messageDraft = null;

            Intent returnIntent = new Intent();
            returnIntent.putExtra("extra_conversation_id", this.conversation.getId());
            returnIntent.putExtra("extra_message_draft", messageDraft);
            setResult(6001, returnIntent);
        }

        super.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Selected participant ids are saved so getConversation(Bundle) can rebuild the same
        // conversation after recreation; empty selections and empty drafts are not saved.
        ArrayList<String> participantIds = addressBar.getSelectedParticipantIds();
        if (participantIds != null && participantIds.size() > 0) {
            outState.putStringArrayList("extra_message_participant_ids", participantIds);
        }
        if (messageComposer != null && messageComposer.getMessageText() != null && messageComposer.getMessageText().length() > 0 ) {
            outState.putString("extra_message_draft", messageComposer.getMessageText());
        }
    }

    /**
     * Wires address bar, message list, typing indicator and composer to the Layer client and
     * participant provider. Runs once from onCreate when a conversation exists, or from the
     * participant listener on each update while the state is ADDRESS or LOADING.
     */
    private void init() {
        // AddressBar
        addressBar = addressBar.init(layerManager.getLayerClient(), participantProvider, layerManager.getPicasso());
        addressBar.refresh();
        wireAddressBar(addressBar);

        // Messages list
        messagesList = messagesList.init(layerManager.getLayerClient(), participantProvider, layerManager.getPicasso());
        messagesList.refresh();
        // The notification cell factory is registered separately from the people cell factories
        // added next.
        messagesList = messagesList.addNotPeopleCellFactories(
                new NotificationCellFactory()
        );
        messagesList = messagesList.addPeopleCellFactories(
                new TextCellFactory(),
                new KTThreePartImageCellFactory(this, layerManager.getLayerClient(), layerManager.getPicasso()),
                new KTLocationCellFactory(this, layerManager.getPicasso()),
                new SinglePartImageCellFactory(this, layerManager.getLayerClient(), layerManager.getPicasso()),
                new BroadcastCellFactory(),
                // Always add the GenericCellFactory last.  It will provide a fallback cell representation for
                // all the message types your application doesn't support.
                new GenericCellFactory()
        );
        wireListView(messagesList);

        // Typing indicator
        KTTypingIndicatorFactory typingIndicatorFactory = new KTTypingIndicatorFactory(participantProvider);
        // The factory is set and the listener wired before init so the indicator is fully
        // configured when it attaches to the client.
        typingIndicator = typingIndicator.setTypingIndicatorFactory(typingIndicatorFactory);
        wireTypingIndicator(typingIndicator);
        typingIndicator = typingIndicator.init(layerManager.getLayerClient());

        // Composer
        locationSender = new KTLocationSender(R.string.attachment_menu_location, R.drawable.location_attachment_message, this);
        messageComposer = messageComposer.init(layerManager.getLayerClient(), participantProvider);
        messageComposer = messageComposer.setTextSender(new TextSender());
        messageComposer = messageComposer.addAttachmentSenders(
                new KTCameraSender(R.string.attachment_menu_camera, R.drawable.ic_photo_camera_white_24dp, this),
                new KTGallerySender(R.string.attachment_menu_gallery, R.drawable.ic_photo_white_24dp, this),
                locationSender
        );
        messageComposer.setHint(getString(R.string.messages_list_composer_hint));
        wireMessageComposer(messageComposer);
        // The draft is applied last, after the composer has been initialised and wired.
        messageComposer.setMessageText(getMessageDraft());
    }

    /**
     * Nothing happens when the state is unchanged, so the click wiring in CONVERSATION_COMPOSER
     * runs only when that state is entered. INVISIBLE on the menu keeps its space in the bar while
     * GONE removes a view from layout.
     */
    private void setUiState(UiState state) {
        if (uiState != state) {
            uiState = state;
            switch (state) {

                case LOADING:
                    setTitle(false);
                    loadingContainer.setVisibility(View.VISIBLE);
                    animateLoadingIcon();
                    addressBar.setVisibility(View.GONE);
                    addressBar.setSuggestionsVisibility(View.GONE);
                    historicFetchLayout.setVisibility(View.GONE);
                    dotMenuContainer.setVisibility(View.INVISIBLE);
                    messageComposer.setVisibility(View.GONE);
                    messageComposer.setAttachmentButtonEnabled(false);
                    break;

                case ADDRESS:
                    setTitle(false);
                    loadingContainer.setVisibility(View.GONE);
                    stopAnimatingLoadingIcon();
                    addressBar.setVisibility(View.VISIBLE);
                    addressBar.setSuggestionsVisibility(View.VISIBLE);
                    historicFetchLayout.setVisibility(View.GONE);
                    dotMenuContainer.setVisibility(View.INVISIBLE);
                    messageComposer.setVisibility(View.GONE);
                    messageComposer.setAttachmentButtonEnabled(false);
                    break;

                case ADDRESS_COMPOSER:
                    setTitle(true);
                    loadingContainer.setVisibility(View.GONE);
                    stopAnimatingLoadingIcon();
                    addressBar.setVisibility(View.VISIBLE);
                    addressBar.setSuggestionsVisibility(View.VISIBLE);
                    historicFetchLayout.setVisibility(View.GONE);
                    dotMenuContainer.setVisibility(View.INVISIBLE);
                    messageComposer.setVisibility(View.VISIBLE);
                    messageComposer.setAttachmentButtonEnabled(true);
                    break;

                case CONVERSATION_COMPOSER:
                    setTitle(true);
                    loadingContainer.setVisibility(View.GONE);
                    stopAnimatingLoadingIcon();
                    addressBar.setVisibility(View.GONE);
                    addressBar.setSuggestionsVisibility(View.GONE);
                    historicFetchLayout.setVisibility(View.VISIBLE);
                    dotMenuContainer.setVisibility(View.VISIBLE);
                    messageComposer.setVisibility(View.VISIBLE);
                    messageComposer.setAttachmentButtonEnabled(true);
                    // Listeners set here stay after leaving this state; the menu's click handler
                    // checks visibility for that reason.
                    wireDotContainer(dotMenuContainer);
                    wireNavigationTitle(navigationTitle);
            }
        }
    }

    /**
     * Used both internally and by the participant-change listener; falls back to the "select
     * conversation" text whenever no conversation is set.
     */
    public void setTitle(boolean useConversation) {
        String title;

        if (useConversation && conversation != null) {
            title = LayerConversationTitle.getTitle(layerManager.getLayerClient(), participantProvider, conversation);
        } else {
            title = getResources().getString(R.string.title_select_conversation);
        }

        navigationTitle.setText(title);
    }

    /**
     * Every dependent view gets the same conversation, including null when the selection is
     * cleared, and the title is refreshed to match.
     */
    private void setConversation(Conversation conversation) {
        this.conversation = conversation;
        historicFetchLayout.setConversation(conversation);
        messagesList.setConversation(conversation);
        typingIndicator.setConversation(conversation);
        messageComposer.setConversation(conversation);

        setTitle(this.conversation != null);
    }

    /**
     * Cancel refreshes the adapter so every row is rebound; confirm deletes the message for all
     * participants.
     */
    private void showDeleteMessageDialog(final Message message) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.alert_message_delete_message)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        messagesList.getAdapter().notifyDataSetChanged();
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        message.delete(LayerClient.DeletionMode.ALL_PARTICIPANTS);
                    }
                })
                .show();
    }

    private void showCantDeleteDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.alert_cant_delete_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Refreshes the list so the rows are redrawn after the dialog is
                        // acknowledged.
                        messagesList.getAdapter().notifyDataSetChanged();
                    }

                }).show();
    }

    /**
     * Confirming deletes the whole conversation and closes the screen; finish() still returns the
     * conversation id if it has one.
     */
    private void showDeleteConversationDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this).setMessage(R.string.alert_message_delete_conversation);
        builder = builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MessagesListActivity.this.layerManager.deleteConversation(conversation);
                finish();
            }
        }).show();
    }

    /**
     * The positive button opens the app's system settings through the pending PermissionUtil,
     * which must still be set when the button is tapped.
     */
    private void showPermissionDialog(int titleId, int messageId) {
        dialog.setTitleID(titleId);
        dialog.setSectionID(messageId);

        dialog.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionUtil.goToSettings(MessagesListActivity.this);
                dismissPermissionDialog();
            }
        });

        dialog.show(getSupportFragmentManager(), TAG+" PermissionDialog");
    }

    private void dismissPermissionDialog() {
        // isAdded guards against dismissing a dialog that is not currently shown.
        if (dialog != null && dialog.isAdded()) {
            dialog.dismiss();
        }
    }

    private void animateLoadingIcon() {
        ImageView loadingIcon = (ImageView) loadingContainer.findViewById(R.id.loadingIcon);
        Animation rotate360 = AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely);
        loadingIcon.startAnimation(rotate360);
    }

    private void stopAnimatingLoadingIcon() {
        ImageView loadingIcon = (ImageView) loadingContainer.findViewById(R.id.loadingIcon);
        loadingIcon.clearAnimation();
    }

    // Wirings //

    private void wireBackButton(View navigationBar) {
        navigationBar.findViewById(R.id.backButtonContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As the only activity in its task, back would exit the app, so MainActivity is
                // started in a fresh task pointed at the messages URI, with no transition
                // animation.
                if (MessagesListActivity.this.isTaskRoot()) {
                    Intent intent = new Intent(MessagesListActivity.this.getApplicationContext(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.setData(Uri.parse("kptrkn://messages"));
                    startActivity(intent);
                    MessagesListActivity.this.overridePendingTransition(0, 0);
                } else {
                    onBackPressed();
                }
            }
        });
    }

    private void wireNavigationTitle(TextView navigationTitle) {
        // Any earlier listener is removed before the new one is set, since this runs each time the
        // conversation layout is entered.
        if (navigationTitle.hasOnClickListeners()) navigationTitle.setOnClickListener(null);
        navigationTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goParticipantsList();
            }
        });
    }

    private void wireDotContainer(View dotContainer) {
        if (dotContainer.hasOnClickListeners()) dotContainer.setOnClickListener(null);
        dotContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps while the menu is hidden, as the listener stays attached after
                // other states make the container invisible.
                if (view.getVisibility() == View.VISIBLE) {
                    PopupMenu popup = new PopupMenu(new ContextThemeWrapper(MessagesListActivity.this, R.style.MainTheme), view);
                    popup.getMenuInflater().inflate(R.menu.messages_list_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override public boolean onMenuItemClick(MenuItem item) {
                            // Menu items are matched by their title text against string resources,
                            // not by id, so the menu titles must equal these strings.
                            if (TextUtils.equals(item.toString(), getResources().getString(R.string.messages_list_menu_view_participants))) {
                                goParticipantsList();
                            } else if (TextUtils.equals(item.toString(), getResources().getString(R.string.delete))) {
                                showDeleteConversationDialog();
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            }
        });
    }

    private void wireListView(KTAtlasMessagesRecyclerView messagesList) {
        messagesList.setParticipantsChangeListener(new KTAtlasMessagesRecyclerView.ParticipantsChangeListener() {
            @Override public void changed() {
                setTitle(conversation != null);
            }
        });
    }

    private void wireTypingIndicator(AtlasTypingIndicator typingIndicator) {
        typingIndicator.setTypingActivityListener(new AtlasTypingIndicator.TypingActivityListener() {
            @Override
            public void onTypingActivityChange(AtlasTypingIndicator atlasTypingIndicator, boolean active) {
                // The indicator is attached as the list footer only while someone is typing and
                // removed otherwise.
                messagesList.setFooterView(!active ? null : atlasTypingIndicator);
            }
        });
    }

    private void wireMessageComposer(KTAtlasMessageComposer messageComposer) {
        messageComposer.setAttachmentDownListener(new KTAtlasMessageComposer.AttachmentDownListener() {
            @Override
            public void onAttachmentDown(AttachmentSender attachmentSender) {
                // Every attachment press goes through the permission flow before anything is sent.
                trySendAttachment(attachmentSender);
            }
        });
        messageComposer.setTextSentListener(new KTAtlasMessageComposer.TextSentListener() {
            @Override
            public void onTextSent(String text) {
                // Sending text commits the conversation, hiding the picker and showing the history
                // and menu.
                setUiState(UiState.CONVERSATION_COMPOSER);
            }
        });
    }

    private void wireAddressBar(KTAtlasAddressBar addressBar) {
        addressBar.setOnParticipantSelectionChangeListener(new KTAtlasAddressBar.OnParticipantSelectionChangeListener() {
            @Override
            public void onParticipantSelectionChanged(KTAtlasAddressBar atlasAddressBar, List<String> selectedParticipants) {
                // Once in the conversation layout, selection changes no longer replace the
                // conversation.
                if (uiState == UiState.CONVERSATION_COMPOSER) return;

                // Clearing all participants drops the conversation and returns to the picker-only
                // layout.
                if (selectedParticipants.isEmpty()) {
                    setConversation(null);
                    setUiState(UiState.ADDRESS);

                } else {
                    Conversation conversation;
                    try {
                        // Distinct conversations are unique per participant set; if one already
                        // exists the exception carries it, so reselecting the same people reopens
                        // the same conversation.
                        conversation = layerManager.getLayerClient()
                                .newConversation(new ConversationOptions().distinct(true), selectedParticipants);
                    } catch (LayerConversationException e) {
                        conversation = e.getConversation();
                    }

                    setConversation(conversation);
                    setUiState(UiState.ADDRESS_COMPOSER);
                }
            }
        });
        addressBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the keyboard's Done action or an Enter key-down adds the first suggested
                // participant; the event is always consumed, even when nothing is suggested.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    Participant suggestedParticipant = addressBar.getFirstParticipant();
                    if (suggestedParticipant != null) {
                        addressBar.addSelectedParticipant(suggestedParticipant.getId());
                        setUiState(UiState.ADDRESS_COMPOSER);
                    }
                }
                return true;
            }
        });
        addressBar.setOnMaxSelectedParticipantsListener(new KTAtlasAddressBar.OnMaxSelectedParticipantsExceededListener() {
            @Override public void onMaxSelectedParticipantsExceeded() {
                // Shown when a selection would exceed the address bar's participant limit.
                notificationView.show(getString(R.string.messages_list_max_participants_error), true);
            }
        });
    }

    private void wireParticipantProvider(LayerParticipantProvider participantProvider) {
        participantListener = new LayerParticipantProvider.ParticipantListener() {
            @Override
            public void onParticipantsUpdated(LayerParticipantProvider provider, Map<String, Participant> participants) {
                // Keeps the field pointing at the provider that reported the update.
                MessagesListActivity.this.participantProvider = provider;
                // Only before a conversation is shown: the picker layout is set first, then init()
                // wires all views; later updates in ADDRESS run init() again.
                if (uiState == UiState.ADDRESS || uiState == UiState.LOADING) {
                    setUiState(UiState.ADDRESS);
                    init();
                }
            }
        };
        participantProvider.addParticipantListener(participantListener);
    }

    /**
     * Maps each known sender type to the permission it needs; any other sender gets a null
     * PermissionUtil and is sent without a check.
     */
    private void trySendAttachment(final AttachmentSender sender) {
        PermissionUtil permissionUtil = null;

        if (sender instanceof KTCameraSender) {
            permissionUtil = new CameraPermissionUtil();
        } else if (sender instanceof KTGallerySender) {
            permissionUtil = new StoragePermissionUtil();
        } else if (sender instanceof KTLocationSender) {
            permissionUtil = new LocationPermissionUtil();
        }

        trySendAttachment(sender, permissionUtil);
    }

    private void trySendAttachment(final AttachmentSender sender, PermissionUtil permissionUtil) {
        // The sender and PermissionUtil are stored before checking, so when permissionCheck
        // returns false they remain pending for onRequestPermissionsResult and onPostResume.
        this.permissionUtil = permissionUtil;
        this.attachmentSender = sender;

        //  Also check for permission each time a sender is activated in case they've been revoked by the user.
        if (this.permissionUtil == null || this.permissionUtil.permissionCheck(this)) {
            boolean success = this.attachmentSender.requestSend();

            // A sent location moves the screen into the conversation state
            if (success && this.attachmentSender instanceof  KTLocationSender) {
                setUiState(UiState.CONVERSATION_COMPOSER);
            }

            // Pending fields are cleared only after an attempted send; a failed check leaves them
            // set.
            this.permissionUtil = null;
            this.attachmentSender = null;
        }
    }

    private void goParticipantsList() {
        Intent intent = new Intent(MessagesListActivity.this, ParticipantsListActivity.class);
        // Assumes a conversation is set; it is only reached from the title and menu wired in the
        // conversation layout.
        intent.putExtra("extra_conversation_id", conversation.getId());
        startActivity(intent);
    }

    // Other //

    private Conversation getConversation(Bundle savedInstanceState) {
        // The saved participant ids are turned back into a conversation; if creation throws, the
        // existing conversation carried by the exception is used instead.
        Conversation conversation = null;
        if (savedInstanceState != null) {
            ArrayList<String> participantIdsList = savedInstanceState.getStringArrayList("extra_message_participant_ids");
            if (participantIdsList != null && participantIdsList.size() > 0) {
                try {
                    conversation = layerManager.createConversation(participantIdsList.toArray(new String[0]));
                } catch (LayerConversationException e) {
                    conversation = e.getConversation();
                }
            }
        }
        // Falls back to the launching Intent when nothing could be restored.
        if (conversation == null) {
            conversation = getConversation();
        }
        return conversation;
    }

    private Conversation getConversation() {
        Conversation conversation = null;

        // If a conversation exists, retrieve for display
        Intent intent = getIntent();
        if (intent != null) {
            // The id extra is read before its presence is checked and, when present, takes
            // precedence over participant ids.
            Uri conversationId = intent.getParcelableExtra("extra_conversation_id");
            if (intent.hasExtra("extra_conversation_id")) {
                conversation = layerManager.getConversation(conversationId);
            } else if (intent.hasExtra("extra_message_participant_ids")) {
                String[] participantIds = intent.getStringArrayExtra("extra_message_participant_ids");
                try {
                    // Same pattern as above: an existing conversation for these participants
                    // arrives through the exception.
                    conversation = layerManager.createConversation(participantIds);
                } catch (LayerConversationException e) {
                    conversation = e.getConversation();
                }
            }
        }

        return conversation;
    }

    private void storeMessageDraft(Bundle savedInstanceState) {
        // Only a non-null saved draft overwrites the field.
        if (savedInstanceState != null && savedInstanceState.getString("extra_message_draft") != null) {
            messageDraft = savedInstanceState.getString("extra_message_draft");
        }
    }

    /**
     * Returns the saved draft if any, else the Intent's draft extra, else null.
     */
    private String getMessageDraft() {
        String messageDraft = null;

        if (this.messageDraft != null) {
            messageDraft = this.messageDraft;
        } else {
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("extra_message_draft")) {
                messageDraft = intent.getStringExtra("extra_message_draft");
            }
        }

        return messageDraft;
    }

    private void checkAuth() {
        User loggedUser = GlobalData.getInstance().getUser(this);

        if (loggedUser == null) {
            APIClient.getInstance(this).forceUserLogOut(this);
        } else {
            // Fetches the stored user from the server; the callback only acts on the response
            // status.
            APIClient.getInstance(this).getUserByID(loggedUser.id, new APICallback() {
                @Override
                public void callback(HTTPResponseObject responseObject) {
                    // Only a 401 response logs the user out; every other status is ignored.
                    switch (responseObject.statusCode) {
                        case 401:
                            APIClient.getInstance(MessagesListActivity.this).forceUserLogOut(MessagesListActivity.this);
                            break;
                    }
                }
            });
        }
    }
}
