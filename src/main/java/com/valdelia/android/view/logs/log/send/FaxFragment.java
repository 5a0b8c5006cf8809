/*
 * Shows a recipient-fax field with phone-number autocomplete and a send button for the selected
 * logs, and shares those logs by fax through APIClient.shareLog. The base class loads the log ids
 * and the log and DVIR counts, and initUI builds the field, the button label and the send
 * triggers. attemptSend resolves remote ids and validates the network and the number. If local
 * data is unsynced, it syncs first behind a cancellable dialog and re-enters itself from the sync
 * callback. The inherited connecting flag and the cancelled field keep the request and the sync
 * round from overlapping.
 */
package com.valdelia.android.view.logs.log.send;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.api.APIHelper;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.Log;
import com.valdelia.android.singleton.LogDataController;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.DeviceUtil;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.custom.NotificationView;

public class FaxFragment extends SendBaseFragment {

    private static final String TAG = "FaxFragment";

    boolean initialized = false;
    /**
     * Per-instance id counter. The edit text takes 8000 and the counter moves to 8001.
     */
    int baseID = 8000;

    /* UI Elements */
    AutoCompleteTextView editText;
    View sendButton;
    NotificationView notification;

    /* Tasks */
    boolean cancelled;

    /* Constructors -------------------------------------------------------------------*/
    static FaxFragment newInstance(String[] logOfflineIDs, boolean expandSoftKeyboard) {
        FaxFragment f = new FaxFragment();
        // Keys must match the ones loadDataFromBundle reads when there is no saved state.
        Bundle args = new Bundle();

        // Set fragment arguments
        args.putSerializable("log_offline_ids", logOfflineIDs);
        args.putSerializable("expand_soft_keyboard", expandSoftKeyboard);

        f.setArguments(args);
        return f;
    }

    /* Lifecycle ----------------------------------------------------------------------*/
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // loadDataFromBundle must run before initUI, which reads numLogs, numDVIRs and
        // expandSoftKeyboard.
        super.onCreateView(inflater, container, savedInstanceState);

        // Load restored values
        loadDataFromBundle(savedInstanceState);

        // Get fragment layout
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.MainTheme);
        // The cloned inflater applies MainTheme to every view inflated from the shared send
        // layout.
        LayoutInflater localInflator = inflater.cloneInContext(contextThemeWrapper);
        View layout = localInflator.inflate(R.layout.fragment_log_send, container, false);

        // Created before initUI so that every path through attemptSend has a notification view to
        // report to.
        notification = new NotificationView(parentActivity, inflater, layout);

        initUI(layout);

        DebugLog.d(TAG, "onCreateView");

        return layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override // Called when the fragment state is saved
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DebugLog.i(TAG, "onSaveInstanceState: " + outState);
    }

    /* UI Init ------------------------------------------------------------------------*/
    private void initUI(View layout) {

        // Setup autocomplete to the textview
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(parentActivity,
                        R.layout.dropdown_item,
                        APIHelper.getAutoCompletePhone(parentActivity));

        // Parameter name
        TextView paramName = (TextView) layout.findViewById(R.id.param);
        // Same layout as the email tab, so only the label, hint, input type and autocomplete
        // source differ.
        paramName.setText(R.string.recipient_fax);

        // Setup edittext
        editText = (AutoCompleteTextView) layout.findViewById(R.id.editText);
        editText.setHint(R.string.fax_number);
        editText.setThreshold(1); // Show dropdown after 1 input
        editText.setAdapter(adapter);
        // Phone class input brings up a numeric keypad. The number is not otherwise validated
        // before sending.
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        // Custom action id 999 labels the keyboard's action key "send". The listener matches on
        // the same id.
        editText.setImeActionLabel(resources.getString(R.string.send),
                999);
        editText.setId(baseID++);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == 999 ||
                        actionId == EditorInfo.IME_NULL
                        ) {
                    // A hardware Enter reports both key down and key up; send only once.
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        attemptSend();
                    }
                    // The action counts as handled for key up too, so the editor does no default
                    // processing for it.
                    handled = true;
                }
                return handled;
            }
        });

        // True only for the tab SendActivity opened on, so only that tab raises the keyboard.
        if (expandSoftKeyboard) {
            editText.requestFocus();
            // The 200 ms delay lets the focus request settle before the input method is asked to
            // show.
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) parentActivity.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 0);
                }
            }, 200);
        }

        // Text to display on the main button
        String sendText = resources.getString(R.string.fax);
        // Example: 1 log and 2 DVIRs gives the fax string + " 1 " + the singular log string + " &
        // 2 " + the plural dvirs string.
        sendText += " " + numLogs + " "; // # log
        sendText += resources.getString(numLogs == 1 ? R.string.log : R.string.logs);
        sendText += (numDVIRs > 0) ? " & " + numDVIRs + " " +
                resources.getString(numDVIRs == 1 ? R.string.dvir : R.string.dvirs) : "";

        // Set text label for the button
        TextView sendTextView = (TextView) layout.findViewById(R.id.sendText);
        // The concatenated label goes through Html.fromHtml, so markup in the resources is
        // rendered.
        sendTextView.setText(Html.fromHtml(sendText));

        // Send button
        sendButton = layout.findViewById(R.id.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSend();
            }
        });

        // Marks the views as wired before the base hook runs.
        initialized = true;

        updateViews();
    }

    /* Public Methods -----------------------------------------------------------------*/
    public void attemptSend() {

        // Guards against a second shareLog request until the first callback resets connecting.
        if (connecting) {
            return;
        }

        // Hide notification UI
        notification.hide();

        // Hide soft keyboard
        parentActivity.hideSoftInput();

        // Get list of log IDs
        final int[] remoteIDs = new int[logOfflineIDs.length];
        // Remote ids come from the stored Log for each offline id. On re-entry after a sync they
        // are looked up again.
        for (int i = 0; i < logOfflineIDs.length; i++) {
            String offlineID = logOfflineIDs[i];
            Log log = (Log) DataManager.getInstance(parentActivity).getObject("log", offlineID);
            remoteIDs[i] = log.id;
        }

        // Check internet access
        if (!DeviceUtil.isNetworkAvailable(parentActivity)) {
            // The network check comes before the sync check, so no sync starts while offline.
            notification.show(R.string.error_send_logs, true);
            return;
        }

        // Check the recipient is not empty & perform sending task
        final String recipient = editText.getText().toString();
        // Only an empty number is rejected locally.
        if (TextUtils.isEmpty(recipient)) {
            notification.show(R.string.error_fax, true);
            return;
        }

        // Check if local data synchronization is needed
        if (APIHelper.isLocalDataSyncNeeded(parentActivity, false)) {
            // Cleared at the start of each sync round so that an earlier cancel does not block
            // this one.
            cancelled = false;
            final SyncLogsDialogFragment fragment = SyncLogsDialogFragment.newInstance();
            fragment.show(parentActivity.getSupportFragmentManager(), "sync_dialog_fragment");
            fragment.setCancelButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelled = true;
                }
            });

            // Synchronize data
            LogDataController.getInstance().startLogDataThread(parentActivity);
            // Starts the background thread, queues the post task and then registers the listener
            // that resumes sending.
            LogDataController.getInstance().addLogDataQueue("post_log_data", "send");
            LogDataController.getInstance().setLogDataCallbackListener(
                    new LogDataController.LogDataCallback() {
                        @Override
                        public void logDataCallback(String task, boolean success, HTTPResponseObject object) {

                            // Dismiss dialog
                            if (fragment.isAdded()) {
                                // Closes the sync dialog only while it is still attached.
                                fragment.dismiss();
                            }

                            // A cancelled sync still closes the dialog but sends nothing.
                            if (cancelled) {
                                return;
                            }

                            // If data remains unsynced, an error is shown instead of re-entering.
                            // Otherwise attemptSend runs again and, with nothing left to sync,
                            // goes on to shareLog.
                            if (APIHelper.isLocalDataSyncNeeded(parentActivity, false)) {
                                notification.show(R.string.error_send_logs, true);
                                return;
                            }

                            // continue the sending tasks
                            attemptSend();
                        }
                    }
            );

            // The real send happens later, from the sync callback.
            return;
        }


        // Marks the request as in flight. The shareLog callback clears it whatever the outcome.
        connecting = true;
        APIClient.getInstance(parentActivity).shareLog(remoteIDs,
                "fax",
                recipient,
                new APICallback() {
                    @Override
                    public void callback(HTTPResponseObject object) {
                        // Clear connecting state
                        connecting = false;

                        // Show the message block & Animate the message
                        notification.setDuration(10000);
                        // Every response is displayed, success or failure.
                        notification.show(object);

                        // Analysis the HTTP status code
                        switch (object.statusCode) {
                            case 200:
                            case 201:
                                // Changes the adapter and field text, so it runs on the UI thread.
                                parentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The accepted number joins the autocomplete list and a
                                        // fresh adapter picks it up. The field is then cleared.
                                        APIHelper.saveAutoCompletePhone(parentActivity, recipient);

                                        // Get the adapter again
                                        ArrayAdapter<String> adapter =
                                                new ArrayAdapter<>(parentActivity,
                                                        R.layout.dropdown_item,
                                                        APIHelper.getAutoCompletePhone(parentActivity));

                                        editText.setAdapter(adapter);
                                        editText.setText("");
                                    }
                                });
                                break;
                            case 400:
                                // A 400 drops the number from the autocomplete list. Other codes
                                // change nothing beyond the shown message.
                                APIHelper.removeAutoCompletePhone(parentActivity, recipient);
                                break;
                            default:
                                break;
                        }
                    }
                }
        );
    }
}
