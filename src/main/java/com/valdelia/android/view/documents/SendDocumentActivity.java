/*
 * A screen that emails the documents whose offline ids arrive in the "extra_selected_doc_ids"
 * extra. initUI builds an email field with stored suggestions, and the keyboard send action or the
 * send button calls attemptSend. attemptSend validates the input. If unsynced documents remain, it
 * shows a sync dialog, queues a log-data post and re-runs itself from the callback. Otherwise it
 * maps each offline id to a server id and calls shareDocuments, and the connecting flag blocks
 * repeat sends until the response arrives.
 */
package com.valdelia.android.view.documents;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.api.APIHelper;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.Document;
import com.valdelia.android.singleton.LogDataController;
import com.valdelia.android.util.DeviceUtil;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.custom.NotificationView;

public class SendDocumentActivity extends BaseFragmentActivity {
	
	private static final String TAG = SendDocumentActivity.class.getSimpleName();
	
	/**
	 * Shows validation errors and the server's response.
	 */
	NotificationView notification;
	
	/**
	 * initUI reads this array's length, so the activity expects the extra to be present.
	 */
	private String[] selectedDocOfflineIDs;
	
	private AutoCompleteTextView emailView;
	
	/**
	 * Holds the address of the request in flight, because the response callback reads it after the
	 * local variable is out of scope.
	 */
	private String email;
	
	/**
	 * True from the shareDocuments call until its callback; attemptSend returns at once while it
	 * is set.
	 */
	boolean connecting;
	/**
	 * Set by the sync dialog's cancel button so that the sync callback skips the retry.
	 */
	boolean cancelled;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_document_send);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			selectedDocOfflineIDs = bundle.getStringArray("extra_selected_doc_ids");
		}
		  
		View navigationBar = findViewById(R.id.navigationBar); 
		((TextView) navigationBar.findViewById(R.id.title)).setText(getResources().getString(R.string.send_docs));
		navigationBar.findViewById(R.id.button).setVisibility(View.GONE);
		navigationBar.findViewById(R.id.backButtonContainer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishCancel();
			}
		});
		
		notification = new NotificationView(this, getLayoutInflater()); 
		
		initUI();
	}

	private void initUI() {
		// The suggestions are addresses saved by earlier successful sends.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dropdown_item, APIHelper.getAutoCompleteEmail(this));
		
		((TextView) findViewById(R.id.sendText)).setText(getResources().getString(R.string.email)
				+ " " + selectedDocOfflineIDs.length
				+ " " + (selectedDocOfflineIDs.length == 1 ? getResources().getString(R.string.document) : getResources().getString(R.string.documents))
						);
		View emailLayout = findViewById(R.id.editTextLayout);
		
		((TextView)emailLayout.findViewById(R.id.param)).setText(R.string.recipient_email);
		emailView = (AutoCompleteTextView) emailLayout.findViewById(R.id.editText);
		emailView.setHint(R.string.email_hint);
		// Suggestions appear after the first typed character.
		emailView.setThreshold(1);
		emailView.setAdapter(adapter);
		emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// 999 is a custom IME action id for the "send" key
		emailView.setImeActionLabel(getResources().getString(R.string.send), 999);
		emailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Both the custom send action and IME_NULL (Enter from a key event) send. For key
				// events only ACTION_DOWN sends, so a down/up pair sends once, and returning true
				// consumes both.
				if (actionId == 999 || actionId == EditorInfo.IME_NULL) {
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						attemptSend();
					}
					return true;
				}

				return false;
			}
		});
		
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptSend();
			}
		});
	}
	
	private void attemptSend() {
		if (connecting)
			return;
		
		notification.hide();
		
		hideSoftInput();
		
		final String email = emailView.getText().toString();
		
		if (TextUtils.isEmpty(email))
			notification.show(R.string.error_email, true);
		else if (!DeviceUtil.isNetworkAvailable(getApplicationContext()))
			notification.show(R.string.error_send_docs, true);
		else if (DataManager.getInstance(this).getDirtyCount("document") > 0) {
			// Unsynced documents have no remote id yet, so sync first and retry
			cancelled = false;
			// The flag is reset before each sync so that a cancel from an earlier dialog does not
			// suppress this retry.
			final SyncDocumentsDialogFragment fragment = SyncDocumentsDialogFragment.newInstance();
			fragment.show(getSupportFragmentManager(), "sync_dialog_fragment");
			fragment.setCancelButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelled = true;
				}
			});
			
			// The sync runs through LogDataController: start its thread, queue a "post_log_data"
			// entry tagged "send", then listen for the result.
			LogDataController.getInstance().startLogDataThread(this);
			LogDataController.getInstance().addLogDataQueue("post_log_data", "send");
			LogDataController.getInstance().setLogDataCallbackListener(new LogDataController.LogDataCallback() {
				@Override
				public void logDataCallback(String source, boolean dataUpdated, HTTPResponseObject responseObj) {
					
					// The dialog may already be gone, so it is dismissed only while still
					// attached.
					if(fragment.isAdded())
						fragment.dismissAllowingStateLoss();
					
					if(!cancelled){
						// If a sync is still needed afterwards, an error is shown instead of
						// looping; otherwise attemptSend starts over and can reach the share
						// branch.
						if (APIHelper.isLocalDataSyncNeeded(SendDocumentActivity.this, false)){
							notification.show(R.string.error_send_docs, true);
						}
						else
							attemptSend();
					}
				}
			});
		}
		else {
			// Each offline id is looked up locally to get its server id, keeping the selection
			// order.
			int[] docIDs = new int[selectedDocOfflineIDs.length];
			for (int i=0; i<selectedDocOfflineIDs.length; i++) {
				String offlineID = selectedDocOfflineIDs[i];
				Document document = (Document) DataManager.getInstance(getApplicationContext()).getObject("document", offlineID);
				docIDs[i] = document.id;
			}

			// Set before the request, so further taps or Enter presses are ignored until the
			// callback clears it.
			connecting = true;
			this.email = email;

			APIClient.getInstance(this).shareDocuments(docIDs, "email", email, new APICallback() {
				@Override
				public void callback(HTTPResponseObject responseObject) {
					connecting = false;
					
					// The response is shown for every status code.
					notification.show(responseObject);
	
					switch(responseObject.statusCode){
						case 200:
						case 201:{
							// After a 200 or 201, the address joins the suggestions. The field is
							// cleared on the UI thread because view updates must run there.
							APIHelper.saveAutoCompleteEmail(getApplicationContext(), SendDocumentActivity.this.email);
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									emailView.setText("");							
								}
							});						
							break;
						}
						case 400:{
							// A 400 drops the address from the suggestions; other codes only show
							// the notification.
							APIHelper.removeAutoCompleteEmail(getApplicationContext(), SendDocumentActivity.this.email);
							break;
						}
					}
				}
			});
		}
	}
}
