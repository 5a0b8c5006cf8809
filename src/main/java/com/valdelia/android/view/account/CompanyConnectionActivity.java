/*
 * Shows the user's company connection in one of three layouts, chosen in onCreate from the user
 * object. The layouts are a carrier with no linked company, a pending request, and an active
 * connection. Each branch fills the header, company name and address, and footer. The footer link
 * opens company search, a confirmation dialog whose listener cancels the request through
 * cancelConnectionRequest, or a support page in WebViewActivity. A user matching none of the
 * branches keeps the layout's default texts. Any started activity returning RESULT_OK closes this
 * screen, and a successful cancel sets RESULT_OK itself, closes, and opens company search.
 */
package com.valdelia.android.view.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.model.Company;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.util.PrettyFormat;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.WebViewActivity;
import com.valdelia.android.view.custom.KTDialogFragment;
import com.valdelia.android.view.custom.NotificationView;

public class CompanyConnectionActivity extends BaseFragmentActivity {
    User user;
    NotificationView notification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_account_company_connection);
        this.hideSoftInput();

        user = GlobalData.getInstance().getUser(this);

        // Setup Nav Bar
        View navBar = findViewById(R.id.navigationBar);
        ((TextView)navBar.findViewById(R.id.title)).setText(getResources().getString(R.string.company_connection));
        navBar.findViewById(R.id.backButtonContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The right-hand nav button is hidden because this screen saves nothing.
        navBar.findViewById(R.id.button).setVisibility(View.INVISIBLE);




        // Company connection status page
        ImageView icon = (ImageView)findViewById(R.id.icon);
        TextView title = (TextView)findViewById(R.id.headerText);
        TextView subTitle = (TextView)findViewById(R.id.headerSubText);

        TextView companyName = (TextView)findViewById(R.id.companyName);
        TextView companyAddress1 = (TextView)findViewById(R.id.companyAddress1);
        TextView companyAddress2 = (TextView)findViewById(R.id.companyAddress2);
        Button inviteYourFleetManager = (Button)findViewById(R.id.inviteYourFleetManager);
        TextView footerText = (TextView)findViewById(R.id.footerText);
        TextView footerLink = (TextView)findViewById(R.id.textLink);



        // Checked first, so it wins over the status branches. A user with a carrier and a
        // "pending" connection whose company is null lands here, not in the pending layout.
        if (user.carrier != null && (user.company_connection == null || user.company_connection.company == null)) {

            icon.setVisibility(View.GONE);
            title.setText(R.string.company_not_on_valdelia);
            subTitle.setText(R.string.your_company_has_not_signed_up_for_valdelia_yet);

            String name = user.carrier.name;
            String street = user.carrier.physical_street;
            // The second address line is built from the carrier's physical city, state and zip;
            // the street goes on the first line.
            String address = PrettyFormat.getPrettyAddress(user.carrier.physical_city, user.carrier.physical_state, user.carrier.physical_zip);

            name = name == null ? "" : name;
            street = street == null ? "" : street;
            address = address == null ? "" : address;

            companyName.setText(name);
            companyAddress1.setText(street);
            companyAddress2.setText(address);
            footerText.setText(getResources().getString(R.string.dont_want_to_connect_with_this_company));
            footerLink.setText(R.string.connect_with_a_different_company);
            footerLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CompanyConnectionActivity.this, CompanySearchActivity.class);
                    // Started for a result so onActivityResult can close this screen when the
                    // search returns RESULT_OK.
                    startActivityForResult(intent, 1501);
                }
            });
            inviteYourFleetManager.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Started without a result, so returning from the invite screen leaves this
                    // one open.
                    Intent intent = new Intent(CompanyConnectionActivity.this, CompanyInviteDispatcherActivity.class);
                    startActivity(intent);
                }
            });

        } else if (user.company_connection != null && TextUtils.equals(user.company_connection.status, "pending")) {

            // Final so the dialog's click listener below can capture its id.
            final Company company = user.company_connection.company;

            title.setText(R.string.pending_approval);
            subTitle.setText(R.string.your_request_to_connect_with_your_company_is_pending_approval_by_your_fleet_manager);
            companyName.setText(company.name);
            companyAddress1.setText(company.street);
            companyAddress2.setText(PrettyFormat.getPrettyAddress(company.city, company.state, company.zip));
            inviteYourFleetManager.setVisibility(View.GONE);
            footerText.setText(getResources().getString(R.string.dont_want_to_connect_with_this_company));
            footerLink.setText(R.string.cancel_connection_request);
            footerLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Bring up a dialog giving the user an option to cancel or not
                    final KTDialogFragment fragment = KTDialogFragment.newInstance(
                            0,
                            R.string.are_you_sure_you_want_to_cancel_this_company_connection_request,
                            R.string.yes,
                            R.string.no
                    );
                    fragment.show(getSupportFragmentManager(), "cancel_connection");
                    // The listener is attached right after show. It sends the cancel request
                    // first, then dismisses only if the fragment is still added, so dismiss is
                    // never called on a detached dialog.
                    fragment.setButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            cancelConnectionRequest(company.id);
                            if (fragment.isAdded()) {
                                fragment.dismiss();
                            }
                        }
                    });
                }
            });

        } else if (user.company_connection != null && TextUtils.equals(user.company_connection.status, "active")) {

            final Company company = user.company_connection.company;

            title.setText(R.string.connected);
            subTitle.setText(getResources().getString(R.string.your_fleet_manager_can_automatically_see_your_logs_and_dvirs));
            companyName.setText(company.name);
            companyAddress1.setText(company.street);
            companyAddress2.setText(PrettyFormat.getPrettyAddress(company.city, company.state, company.zip));
            inviteYourFleetManager.setVisibility(View.GONE);
            footerText.setText(R.string.questions_about_company_connections);
            footerLink.setText(R.string.contact_valdelia_support);
            footerLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Contact support
                    String url =
                        "http://support.example?user_name=" + Uri.encode(user.first_name) + "%20" + Uri.encode(user.last_name) + "&" +
                        (TextUtils.isEmpty(user.email) ? "" : ("user_email=" + Uri.encode(user.email)) + "&") +
                        (TextUtils.isEmpty(user.phone) ? "" : ("user_phone=" + Uri.encode(user.phone)) + "&") +
                        "disable_header=true&" +
                        "currentView=submitRequestView";

                    // The URL, a title and a network-check flag are passed to WebViewActivity as
                    // extras.
                    Intent intent = new Intent(CompanyConnectionActivity.this, WebViewActivity.class);
                    intent.putExtra("extra_url", url);
                    intent.putExtra("extra_title", getResources().getString(R.string.support));
                    intent.putExtra("extra_check_network", true);
                    startActivity(intent);
                }
            });
        }

        // Setup notification view
        notification = new NotificationView(this, getLayoutInflater());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked, so any activity started for a result that returns RESULT_OK
        // closes this screen, whatever its request code.
        switch (resultCode) {
            case RESULT_OK:
                // Close when a started activity reports success
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Blocks a second cancel request until the callback for the first one has run; it is cleared
     * for every status.
     */
    private boolean connecting = false;
    private void cancelConnectionRequest(final int id) {
        if (!connecting) {
            notification.hide();
            connecting = true;
            // Sends the pending company's id to deleteCompany.
            APIClient.getInstance(this).deleteCompany(this, id, new APICallback() {
                @Override
                public void callback(HTTPResponseObject response) {
                    connecting = false;
                    switch (response.statusCode) {
                        case 200:
                        case 201:
                            Intent returnIntent = new Intent();
                            // RESULT_OK is set before finish so an activity that started this one
                            // for a result sees the cancel as a success.
                            setResult(RESULT_OK, returnIntent);
                            finish();

                            // Open company search
                            Intent intent = new Intent(CompanyConnectionActivity.this, CompanySearchActivity.class);
                            // finish only schedules the close, so the search screen is still
                            // launched from this callback.
                            startActivity(intent);
                            break;
                        default:
                            // On any other status the pending layout stays and the response is
                            // shown, so the user can try the cancel again.
                            notification.show(response);
                            break;
                    }
                }
            });
        }
    }
}
