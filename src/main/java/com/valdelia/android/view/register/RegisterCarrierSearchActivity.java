/*
 * Collects a DOT number and searches companies and carriers for it. The keyboard action and the
 * Search button both call getCompanies. It rejects empty input, sends one request at a time, and
 * on 200 or 201 parses the response and opens RegisterCarrierResultsActivity with the term and the
 * parsed results as extras. A RESULT_OK from the results screen or the manual-details screen
 * finishes this screen as well. The soft keyboard is shown shortly after creation and hidden on
 * pause and before each search.
 */
package com.valdelia.android.view.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.api.APIDataParser;
import com.valdelia.android.model.CompaniesAndCarriers;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.BaseActivity;
import com.valdelia.android.view.custom.NotificationView;

public class RegisterCarrierSearchActivity extends BaseActivity {


    EditText searchView;

    NotificationView notification;


    /*********************************************************************
     * Activity Lifecycle
     ********************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView; Android rejects window features
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_register_carrier_search);

        // Keep the keyboard from automatically showing on screens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Setup Search Box
        View searchRow = findViewById(R.id.searchView);
        ((TextView) searchRow.findViewById(R.id.param)).setText(R.string.dot_number);
        searchView = (EditText) searchRow.findViewById(R.id.editText);
        searchView.setHint(R.string.enter_dot_number);
        // Numeric input only, since the value is a DOT number.
        searchView.setInputType(InputType.TYPE_CLASS_NUMBER);
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from replacing the screen with a full-screen
        // editor.
        searchView.setImeOptions(
                EditorInfo.IME_FLAG_NO_EXTRACT_UI |
                        EditorInfo.IME_ACTION_DONE);
        // Gives the action key the label "Search" and the custom id 999, which the listener below
        // matches.
        searchView.setImeActionLabel(getResources().getString(R.string.search), 999);
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Handles the custom 999 action and IME_NULL, which arrives for a hardware Enter
                // key. Any other action id returns false, leaving default handling in place.
                if (actionId == 999 || actionId == EditorInfo.IME_NULL) {

                    getCompanies();

                    handled = true;
                }
                return handled;
            }
        });

        // Search button
        Button button = (Button) searchRow.findViewById(R.id.button);
        button.setText(R.string.search);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getCompanies();
            }
        });

        // Register Carrier Details button
        View carrierDetailsButton = findViewById(R.id.enterCarrierDetails);
        carrierDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegisterCarrierSearchActivity.this, RegisterCarrierDetailsActivity.class);
                startActivityForResult(intent, 1501);
            }
        });

        // Setup Navigation Bar
        View navigationBar = findViewById(R.id.navigationBar);

        // Set title text
        ((TextView) navigationBar.findViewById(R.id.title)).setText(getResources().getString(R.string.carrier_details));
        // This screen shows neither a back button nor a right-hand button in the navigation bar.
        navigationBar.findViewById(R.id.backButtonContainer).setVisibility(View.INVISIBLE);
        navigationBar.findViewById(R.id.button).setVisibility(View.INVISIBLE);

        notification = new NotificationView(this, getLayoutInflater());

        // Show the keyboard
        searchView.requestFocus();
        // Posted on the view to run on the UI thread 200 ms after requestFocus, then asks the
        // input method to show the keyboard for the field.
        searchView.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(searchView, 0);
            }
        }, 200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child returning RESULT_OK closes this screen; other result codes leave it open for
        // another search.
        switch (resultCode) {
            case Activity.RESULT_OK:

                finish();

                break;
            default:

                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen is left, including when the results screen opens.
        hideSoftInput();
    }

    /**
     * Stays true while a search request is pending, so repeated taps or Enter presses send nothing
     * more.
     */
    private boolean connecting = false;

    public void getCompanies() {
        if (connecting == false) {

            hideSoftInput();
            notification.hide();

            // The text is not trimmed, so an entry made only of spaces counts as non-empty and is
            // sent as is.
            final String searchText = searchView.getText().toString();

            if (TextUtils.isEmpty(searchText)) {

                // An empty field shows an error and sends no request, so connecting stays false.
                notification.show(R.string.error_dot, true);
            } else {

                connecting = true;
                APIClient.getInstance(RegisterCarrierSearchActivity.this).getCompanies(searchText, new APICallback() {
                    @Override
                    public void callback(HTTPResponseObject httpResponseObject) {
                        // Reset before the status is checked, so after either outcome another
                        // search can be sent.
                        connecting = false;
                        switch (httpResponseObject.statusCode) {
                            case 200:
                            case 201:

                                CompaniesAndCarriers companiesAndCarriers = APIDataParser.getCompaniesAndCarriers(httpResponseObject.response);
                                // Show the list of companies
                                Intent intent = new Intent(RegisterCarrierSearchActivity.this, RegisterCarrierResultsActivity.class);
                                intent.putExtra("extra_company_search_term", searchText);
                                // The results screen reads these two extras under the same keys
                                // and casts the second back to CompaniesAndCarriers.
                                intent.putExtra("extra_companies_and_carriers", companiesAndCarriers);
                                // Started for a result, so a RESULT_OK from the results screen
                                // also finishes this one.
                                startActivityForResult(intent, 1501);

                                break;
                            default:

                                // Show the error message
                                notification.show(httpResponseObject);

                                break;
                        }
                    }
                });
            }
        }
    }
}
