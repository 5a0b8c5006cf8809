/*
 * Lets the user invite another person by email as a dispatcher. onCreate sets up the navigation
 * bar and an auto-complete email field. Both the keyboard action and the send button lead to
 * sendInvite. sendInvite posts the address through APIClient and shows the server's reply in the
 * NotificationView, clearing the field after a 200 or 201.
 */
package com.valdelia.android.view.account;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.api.APIHelper;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.BaseActivity;
import com.valdelia.android.view.custom.KTAutoCompleteTextView;
import com.valdelia.android.view.custom.NotificationView;

import java.util.List;

public class CompanyInviteDispatcherActivity extends BaseActivity {
	
	NotificationView notification;
	KTAutoCompleteTextView editText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_company_invite_dispatcher);
		
		View navigationBar = this.findViewById(R.id.navigationBar);
		TextView title = (TextView)navigationBar.findViewById(R.id.title);
		title.setText(this.getResources().getString(R.string.share_valdelia));
		
		View backButtonContainer = navigationBar.findViewById(R.id.backButtonContainer);
		backButtonContainer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		View right = navigationBar.findViewById(R.id.button);
		right.setVisibility(View.INVISIBLE);
		
		notification = new NotificationView(this, getLayoutInflater());
		
		// The adapter shows these suggestions in the drop-down once at least one character is
		// typed, as set by the threshold below.
		List<String> results = APIHelper.getAutoCompleteEmail(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dropdown_item, results);

        TextView param = (TextView)findViewById(R.id.param);
        param.setText(R.string.invite_fleet_manager);
        
        editText = (KTAutoCompleteTextView)findViewById(R.id.editText);
        editText.setHint(R.string.email_hint);
        editText.setThreshold(1);
        editText.setAdapter(adapter);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The custom action id 999 puts the send text on the keyboard's action key. The listener
        // below checks for this same id, so the two numbers must match.
        editText.setImeActionLabel(this.getResources().getString(R.string.send), 999);
        editText.setOnEditorActionListener(new OnEditorActionListener() {

             @Override
             public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	 boolean handled = false;
 	            if (actionId == 999 || 
 	                    actionId == EditorInfo.IME_NULL) {
 	                // A hardware Enter can report IME_NULL for both key down and key up. Sending
 	                // only on the down event, or when no event is given as for the labelled action
 	                // key, stops one press from sending two invites. Returning true for both
 	                // consumes the pair.
 	                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
 	                    sendInvite();
 	                }
					handled = true;
 	            }
 	            
              return handled;
             }
        });

		View sendButton = findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendInvite();
			}
		});
	}
	
	/**
	 * Reads the field at call time. An empty value gets a local error and no request; anything
	 * else is sent as it is, with the role string "dispatcher". Earlier notifications are hidden
	 * first, so only this attempt's result is visible.
	 */
	private void sendInvite() {
		notification.hide();
        
		String email = editText.getText().toString();

		//if email is empty, show error
		if (TextUtils.isEmpty(email)) {
			notification.show(R.string.error_email, true);
		} else {
			APIClient.getInstance(this).inviteUser(email, "dispatcher", new APICallback() {
				@Override
				public void callback(final HTTPResponseObject response) {
					notification.show(response);
					switch (response.statusCode) {
						case 200:
						case 201: {
							// Only a 200 or 201 clears the field, and the clear is posted to the
							// main thread, where views must be changed. Other codes keep the typed
							// address for another try.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									editText.setText("");
								}
							});
							break;
						}
					}
				}
			});
		}
	}
}
