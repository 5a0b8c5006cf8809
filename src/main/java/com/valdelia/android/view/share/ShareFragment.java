package com.valdelia.android.view.share;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.api.APIConstants;
import com.valdelia.android.api.APIHelper;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.BaseFragment;
import com.valdelia.android.view.custom.KTAutoCompleteTextView;
import com.valdelia.android.view.custom.NotificationView;

import java.util.List;

/**
 * "Share Valdelia": the driver enters someone's email address and the server sends them an
 * invitation to the app as a driver, as CompanyInviteDispatcherActivity does for the fleet
 * manager.
 */
public class ShareFragment extends BaseFragment {

    NotificationView notification;
    KTAutoCompleteTextView editText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share, container, false);

        notification = new NotificationView(parentActivity, inflater, view);

        List<String> results = APIHelper.getAutoCompleteEmail(parentActivity);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(parentActivity, R.layout.dropdown_item, results);

        TextView param = (TextView) view.findViewById(R.id.param);
        param.setText(R.string.invite_a_driver);

        editText = (KTAutoCompleteTextView) view.findViewById(R.id.editText);
        editText.setHint(R.string.email_hint);
        editText.setThreshold(1);
        editText.setAdapter(adapter);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // 999 is the action id tied to the "send" label; the listener below checks for it.
        editText.setImeActionLabel(resources.getString(R.string.send), 999);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == 999 || actionId == EditorInfo.IME_NULL) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        sendInvite();
                    }
                    return true;
                }
                return false;
            }
        });

        view.findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInvite();
            }
        });

        return view;
    }

    private void sendInvite() {
        // An old message does not stay beside a new attempt.
        notification.hide();

        String email = editText.getText().toString();
        if (TextUtils.isEmpty(email)) {
            notification.show(R.string.error_email, true);
        } else {
            APIClient.getInstance(parentActivity).inviteUser(email, APIConstants.ROLE_DRIVER, new APICallback() {
                @Override
                public void callback(HTTPResponseObject response) {
                    // The server's message is shown for every status, success or failure.
                    notification.show(response);
                    switch (response.statusCode) {
                        case 200:
                        case 201:
                            // On any other status the text is kept so it can be corrected.
                            parentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    editText.setText("");
                                }
                            });
                            break;
                    }
                }
            });
        }
    }
}
