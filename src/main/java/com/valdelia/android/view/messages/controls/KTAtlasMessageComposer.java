/*
 * Builds the compose bar from its layout and wires three paths: text edits update the send button
 * and typing state, the send button hands the text to the text sender, and the attachment button
 * opens a menu of the added attachment senders. init must come before setTextSender and
 * addAttachmentSenders, because each sender is handed the client and participant provider at the
 * moment it is added. setConversation points every sender at the new conversation and ends typing.
 * The typing flag is shared by the text watcher, sendText and setConversation, so an indicator is
 * sent only when it changes.
 */
package com.valdelia.android.view.messages.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.valdelia.android.R;
import com.layer.atlas.messagetypes.AttachmentSender;
import com.layer.atlas.messagetypes.text.TextSender;
import com.layer.atlas.provider.ParticipantProvider;
import com.layer.sdk.LayerClient;
import com.layer.sdk.listeners.LayerTypingIndicatorListener;
import com.layer.sdk.messaging.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * The bar under a conversation: the text being written, sent by the text sender, and a menu of
 * attachment senders (camera, gallery, location). Blank text is not sent. The other participants
 * are told when the user starts and stops typing.
 */
public class KTAtlasMessageComposer extends FrameLayout {
    private EditText messageText;
    private View sendButton;
    private View attachmentButton;

    private LayerClient layerClient;
    private ParticipantProvider participantProvider;
    private Conversation conversation;
    private TextSender textSender;
    private final List<AttachmentSender> attachmentSenders = new ArrayList<AttachmentSender>();
    private AttachmentDownListener attachmentDownListener;
    private TextSentListener textSentListener;
    /**
     * Whether STARTED was the last indicator sent to the current conversation.
     */
    private boolean typing;

    public KTAtlasMessageComposer(Context context) {
        this(context, null);
    }

    public KTAtlasMessageComposer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KTAtlasMessageComposer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // attachToRoot is true, so the layout's views become children of this view and are found
        // by id below.
        LayoutInflater.from(context).inflate(R.layout.kt_atlas_message_composer, this, true);
        messageText = (EditText) findViewById(R.id.messageText);
        sendButton = findViewById(R.id.send);
        attachmentButton = findViewById(R.id.attachment);

        messageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text, even spaces, counts as typing, while the button also needs
                // non-blank text.
                updateSendButton();
                setTyping(s.length() > 0);
            }
        });
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        attachmentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachmentMenu();
            }
        });
        // Starts disabled, as there is no conversation yet.
        updateSendButton();
    }

    public KTAtlasMessageComposer init(LayerClient layerClient, ParticipantProvider participantProvider) {
        this.layerClient = layerClient;
        this.participantProvider = participantProvider;
        return this;
    }

    public KTAtlasMessageComposer setTextSender(TextSender textSender) {
        this.textSender = textSender;
        // Uses the client and provider from init, so init must come first; the current
        // conversation, possibly null, is passed as well.
        textSender.init(getContext(), layerClient, participantProvider);
        textSender.setConversation(conversation);
        return this;
    }

    public KTAtlasMessageComposer addAttachmentSenders(AttachmentSender... senders) {
        for (AttachmentSender sender : senders) {
            sender.init(getContext(), layerClient, participantProvider);
            sender.setConversation(conversation);
            // Senders are kept in call order; a sender's index becomes its menu item id and its
            // key in the saved state.
            attachmentSenders.add(sender);
        }
        return this;
    }

    /** What is sent, text and attachments, goes into this conversation; null sends nothing. */
    public KTAtlasMessageComposer setConversation(Conversation conversation) {
        // Sends FINISHED to the old conversation, if the user was typing, before the field moves
        // to the new one.
        setTyping(false);
        this.conversation = conversation;
        if (textSender != null) textSender.setConversation(conversation);
        for (AttachmentSender sender : attachmentSenders) sender.setConversation(conversation);
        // The button needs a conversation, so it is checked again after the change.
        updateSendButton();
        return this;
    }

    public void setHint(String hint) {
        messageText.setHint(hint);
    }

    public void setMessageText(String text) {
        messageText.setText(text);
    }

    public String getMessageText() {
        return messageText.getText().toString();
    }

    public void setAttachmentButtonEnabled(boolean enabled) {
        attachmentButton.setEnabled(enabled);
        // The dimmed alpha shows the disabled state.
        attachmentButton.setAlpha(enabled ? 1f : 0.4f);
    }

    public void setAttachmentDownListener(AttachmentDownListener listener) {
        attachmentDownListener = listener;
    }

    public void setTextSentListener(TextSentListener listener) {
        textSentListener = listener;
    }

    /** Hands the result to each attachment sender until one takes it. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (AttachmentSender sender : attachmentSenders) {
            // The first sender returning true takes the result; later senders never see it.
            if (sender.onActivityResult(activity, requestCode, resultCode, data)) return;
        }
    }

    /** Sends the text; blank text, or text with no conversation to go into, stays. */
    private void sendText() {
        String text = getMessageText();
        // The text is cleared only when requestSend reports that it sent; otherwise it stays in
        // the box.
        if (textSender == null || !textSender.requestSend(text)) return;
        // Typing ends before the box is cleared, so the clearing edit finds typing already false
        // and sends no second FINISHED.
        setTyping(false);
        messageText.setText("");
        // The listener gets the text as sent, after the box is already empty.
        if (textSentListener != null) textSentListener.onTextSent(text);
    }

    private void showAttachmentMenu() {
        if (attachmentSenders.isEmpty()) return;
        PopupMenu menu = new PopupMenu(getContext(), attachmentButton);
        for (int i = 0; i < attachmentSenders.size(); i++) {
            // Item id and order are the sender's index, which the click handler uses to find it
            // again.
            MenuItem item = menu.getMenu().add(0, i, i, attachmentSenders.get(i).getTitle());
            if (attachmentSenders.get(i).getIcon() != null) item.setIcon(attachmentSenders.get(i).getIcon());
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AttachmentSender sender = attachmentSenders.get(item.getItemId());
                // A set AttachmentDownListener takes the place of the default, and requestSend is
                // not called here.
                if (attachmentDownListener != null) attachmentDownListener.onAttachmentDown(sender);
                else sender.requestSend();
                return true;
            }
        });
        menu.show();
    }

    private void updateSendButton() {
        // "  " or empty text, or no conversation, disables the button.
        sendButton.setEnabled(conversation != null && messageText.getText().toString().trim().length() > 0);
    }

    private void setTyping(boolean typing) {
        // With no conversation nothing is sent or recorded, so the first edit after
        // setConversation sends STARTED.
        if (this.typing == typing || conversation == null) return;
        this.typing = typing;
        conversation.send(typing ? LayerTypingIndicatorListener.TypingIndicator.STARTED : LayerTypingIndicatorListener.TypingIndicator.FINISHED);
    }

    /** The attachment senders' own state, such as the path of a photo being taken. */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        // The parent's state sits under its own key and each sender's under its index, so
        // restoring needs the senders added in the same order first.
        state.putParcelable("super", super.onSaveInstanceState());
        for (int i = 0; i < attachmentSenders.size(); i++) {
            state.putParcelable("sender" + i, attachmentSenders.get(i).onSaveInstanceState());
        }
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState.
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        for (int i = 0; i < attachmentSenders.size(); i++) {
            // A sender with no saved key receives null, as Bundle.getParcelable returns for a
            // missing key.
            attachmentSenders.get(i).onRestoreInstanceState(bundle.getParcelable("sender" + i));
        }
    }

    public interface AttachmentDownListener {
        void onAttachmentDown(AttachmentSender attachmentSender);
    }

    public interface TextSentListener {
        void onTextSent(String text);
    }
}
