/*
 * Shows the companies and carriers found by a DOT-number search and lets the user pick one to
 * register against. onCreate reads the search term and results from the intent extras. If there is
 * nothing to show it uses the empty-results layout; otherwise it fills a list whose item clicks
 * copy the chosen entry's name and address onto the User and pass it to updateUser. updateUser
 * sends one request at a time, guarded by connecting. On success it opens the next registration
 * step or the main screen and finishes with RESULT_OK. A RESULT_OK from the manual-details screen
 * also finishes this screen with RESULT_OK, so the search screen that launched it closes as well.
 */
package com.valdelia.android.view.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.model.Carrier;
import com.valdelia.android.model.CompaniesAndCarriers;
import com.valdelia.android.model.Company;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.BaseActivity;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.common.CompanyListViewAdapter;
import com.valdelia.android.view.custom.NotificationView;

import java.util.HashMap;
import java.util.Map;

public class RegisterCarrierResultsActivity extends BaseActivity {


    private final static String TAG = "RegisterCarrierResultsActivity";


    String searchTerm;
    CompaniesAndCarriers companiesAndCarriers;
    /**
     * Set only in onCreate when the results are missing or both lists are empty; it decides which
     * layout is shown and which views are wired later in onCreate.
     */
    boolean noCarriersFound;
    CompanyListViewAdapter adapter;

    NotificationView notification;


    /*********************************************************************
     * Activity Lifecycle
     ********************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            searchTerm = extras.getString("extra_company_search_term");
            companiesAndCarriers = (CompaniesAndCarriers) extras.getSerializable("extra_companies_and_carriers");
        }

        // A null result set counts as empty, and the short-circuit keeps the lists from being read
        // in that case. One company with zero carriers, for example, still gets the results
        // layout.
        if (companiesAndCarriers == null || (companiesAndCarriers.companies.size() == 0 && companiesAndCarriers.carriers.size() == 0)) {
            setContentView(R.layout.activity_register_carrier_search_results_none);
            noCarriersFound = true;
        } else {
            setContentView(R.layout.activity_register_carrier_search_results);
        }

        // Register Carrier Details button
        View carrierDetailsButton = findViewById(R.id.enterCarrierDetails);
        // Both layouts must contain enterCarrierDetails, because it is looked up before the code
        // branches on noCarriersFound.
        carrierDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegisterCarrierResultsActivity.this, RegisterCarrierDetailsActivity.class);
                startActivityForResult(intent, 1501);
            }
        });

        // Setup Navigation Bar
        View navigationBar = findViewById(R.id.navigationBar);

        // "Back" button
        navigationBar.findViewById(R.id.backButtonContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The navigation bar's right-hand button is hidden here; only the back button is active.
        navigationBar.findViewById(R.id.button).setVisibility(View.INVISIBLE);

        // Set title text
        if (noCarriersFound) {
            ((TextView) navigationBar.findViewById(R.id.title)).setText(getResources().getString(R.string.no_carriers_found));
            ((TextView) findViewById(R.id.noCarriersFoundText)).setText(getResources().getString(R.string.no_carriers_found_with_dot_number) + searchTerm + ".");
        } else {
            ((TextView) navigationBar.findViewById(R.id.title)).setText(getResources().getString(R.string.select_your_carrier));

            // The adapter takes the whole CompaniesAndCarriers object, so list rows can be either
            // Company or Carrier items, told apart on click with instanceof.
            adapter = new CompanyListViewAdapter(this, companiesAndCarriers);
            final ListView lv = (ListView) findViewById(R.id.listView);
            lv.setAdapter(adapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // The User is fetched on each click, filled in from the selection, and then
                    // sent by updateUser.
                    User user = GlobalData.getInstance().getUser(getApplicationContext());

                    Object selection = parent.getItemAtPosition(position);
                    // A Company selection sends its company_id as extra post data. A Carrier
                    // selection instead sets dot_id on the user and sends no extra post data.
                    if (selection instanceof Company) {
                        Company c = ((Company) selection);

                        Map<String, String> postData = new HashMap<String, String>();
                        postData.put("company_id", String.valueOf(c.id));

                        user.carrier_name = c.name;
                        user.carrier_street = c.street;
                        user.carrier_city = c.city;
                        user.carrier_state = c.state;
                        user.carrier_zip = c.zip;

                        updateUser(user, postData);

                        DebugLog.i(TAG, "onClick company id: " + c.id + "    " + c.name);
                    } else if (selection instanceof Carrier) {
                        Carrier c = ((Carrier) selection);

                        user.dot_id = c.dot_id;
                        user.carrier_name = c.name;
                        // Carriers supply their physical_* address fields, while companies supply
                        // plain street, city, state and zip.
                        user.carrier_street = c.physical_street;
                        user.carrier_city = c.physical_city;
                        user.carrier_state = c.physical_state;
                        user.carrier_zip = c.physical_zip;

                        updateUser(user, null);

                        DebugLog.i(TAG, "onClick carrier id: " + c.id + "    dot_id: " + c.dot_id + "    " + c.name);
                    }
                }
            });
        }
        // Created after setContentView, so it is ready before any list click can reach updateUser.
        notification = new NotificationView(this, getLayoutInflater());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked and requestCode is ignored, so any child returning RESULT_OK
        // ends this screen with RESULT_OK.
        switch (resultCode) {
            case Activity.RESULT_OK:

                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK, returnIntent);
                finish();

                break;
            default:

                break;
        }
    }

    /**
     * True from the moment a request starts until its callback runs; while it is true, further
     * list clicks do not send another request.
     */
    private boolean connecting = false;

    /**
     * Sends the edited user, plus optional extra post data, to the server. A null postData is used
     * for carrier selections.
     */
    private void updateUser(final User user, Map<String, String> postData) {

        if (connecting == false) {
            notification.hide();

            connecting = true;
            APIClient.getInstance(this).updateUser(this, user, postData, new APICallback() {
                @Override
                public void callback(HTTPResponseObject httpResponseObject) {
                    // Cleared before the status is checked, so after an error the user can pick
                    // again and retry.
                    connecting = false;
                    switch (httpResponseObject.statusCode) {
                        case 200:
                        case 201:

                            // Check to see if we have more information that we need, ex. timezone & cycle, if so do that next
                            Intent intent;
                            // Checks cycle and time_zone on the same User object that was sent. If
                            // either is empty, the next registration step opens; if both are set,
                            // the main screen opens.
                            if (TextUtils.isEmpty(user.cycle) || TextUtils.isEmpty(user.time_zone)) {
                                intent = new Intent(RegisterCarrierResultsActivity.this, RegisterNextActivity.class);
                            } else {
                                // Go Home
                                intent = new Intent(RegisterCarrierResultsActivity.this, MainActivity.class);
                            }
                            startActivity(intent);

                            // RESULT_OK tells the search screen, which started this one for a
                            // result, to finish too.
                            Intent returnIntent = new Intent();
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();

                            break;
                        // Any status other than 200 or 201 keeps this screen open and shows the
                        // error from the response.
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
