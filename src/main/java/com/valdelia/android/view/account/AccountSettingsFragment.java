/*
 * Builds the account settings menu as a list of section separators and entries, where each item
 * names a label string and an icon, and shows it through AccountSettingsListViewAdapter. Tapping
 * an entry maps its label resource to the settings activity to start, so the label IDs also act as
 * routing keys. The user held in the field decides where the company entry leads, and onResume
 * refreshes it from the server each time the fragment comes back to the foreground.
 */
package com.valdelia.android.view.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class AccountSettingsFragment extends BaseFragment {

    private static final String TAG = "AccountSettingsFragment";
    LayoutInflater inflater;
    View view;
    User user;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.i(TAG, "onCreateView");
        // init
        this.inflater = inflater;
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        view = inflater.inflate(R.layout.fragment_account_settings, container, false);
        user = GlobalData.getInstance().getUser(parentActivity);

        // list view
        ListView listView = (ListView) view.findViewById(R.id.listView);
        // The order of the adds below is the display order. Separators pass icon 0 because the
        // adapter never sets an icon on separator rows.
        List<AccountSettingsListViewAdapter.ListItemHolder> listHolder = new ArrayList<AccountSettingsListViewAdapter.ListItemHolder>();
        int SEPARATOR = AccountSettingsListViewAdapter.ListItemHolder.TYPE_SEPARATOR;
        int ITEM = AccountSettingsListViewAdapter.ListItemHolder.TYPE_LIST_ITEM;

        listHolder.add(new AccountSettingsListViewAdapter.ListItemHolder(SEPARATOR, R.string.account_and_security, 0));
        listHolder.add(new AccountSettingsListViewAdapter.ListItemHolder(ITEM, R.string.account, R.drawable.account_settings));
        listHolder.add(new AccountSettingsListViewAdapter.ListItemHolder(ITEM, R.string.change_password, R.drawable.lock));

        listHolder.add(new AccountSettingsListViewAdapter.ListItemHolder(SEPARATOR, R.string.logs, 0));
        listHolder.add(new AccountSettingsListViewAdapter.ListItemHolder(ITEM, R.string.general, R.drawable.log_settings));
        listHolder.add(new AccountSettingsListViewAdapter.ListItemHolder(ITEM, R.string.carrier, R.drawable.carrier_settings));
        listHolder.add(new AccountSettingsListViewAdapter.ListItemHolder(ITEM, R.string.cycle_rules, R.drawable.cycle_rule_settings));
        listHolder.add(new AccountSettingsListViewAdapter.ListItemHolder(ITEM, R.string.printing, R.drawable.print_settings));
        listHolder.add(new AccountSettingsListViewAdapter.ListItemHolder(ITEM, R.string.notifications, R.drawable.notification_settings));

        listHolder.add(new AccountSettingsListViewAdapter.ListItemHolder(SEPARATOR, R.string.company, 0));
        listHolder.add(new AccountSettingsListViewAdapter.ListItemHolder(ITEM, R.string.company_connection, R.drawable.company_connection_settings));

        final AccountSettingsListViewAdapter adapter = new AccountSettingsListViewAdapter(parentActivity, listHolder);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // intent stays null for separator rows and for any item whose label has no case,
                // so those taps do nothing.
                Intent intent = null;
                Object child = adapterView.getItemAtPosition(i);
                if (((AccountSettingsListViewAdapter.ListItemHolder) child).type == AccountSettingsListViewAdapter.ListItemHolder.TYPE_LIST_ITEM) {
                    // The label resource is the only key used to pick the target activity, so each
                    // item's label must be unique.
                    switch (((AccountSettingsListViewAdapter.ListItemHolder) child).labelResID) {
                        case R.string.change_password:
                            intent = new Intent(parentActivity, ChangePasswordSettingsActivity.class);
                            break;
                        case R.string.general:
                            intent = new Intent(parentActivity, GeneralSettingsActivity.class);
                            break;
                        case R.string.carrier:
                            intent = new Intent(parentActivity, CarrierSettingsActivity.class);
                            break;
                        case R.string.cycle_rules:
                            intent = new Intent(parentActivity, CycleSettingsActivity.class);
                            break;
                        case R.string.printing:
                            intent = new Intent(parentActivity, PrintSettingsActivity.class);
                            break;
                        case R.string.notifications:
                            intent = new Intent(parentActivity, NotificationSettingsActivity.class);
                            break;
                        case R.string.account:
                            intent = new Intent(parentActivity, AccountSettingsActivity.class);
                            break;
                        case R.string.company_connection:
                            // With no company connection and an empty dot_id, the user is sent to
                            // search for a company; if either one is present, the connection
                            // screen opens instead. The user field is read at tap time, so a
                            // refresh from onResume is already reflected.
                            intent = new Intent(parentActivity, user.company_connection == null && TextUtils.isEmpty(user.dot_id) ? CompanySearchActivity.class : CompanyConnectionActivity.class);
                            break;
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
        });

        // calls callback that fragment is done loading and ready to display
        callback.onFragmentVisible();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // get latest user info
        APIClient asyncClient = APIClient.getInstance(parentActivity);
        // Only a 200 or 201 response replaces the user field with the refreshed user from
        // GlobalData. On any other status the previous user is kept and nothing is shown.
        asyncClient.refreshUser(parentActivity, true, new APICallback() {
            @Override
            public void callback(HTTPResponseObject response) {
                switch (response.statusCode) {
                    case 200: // success
                    case 201: // success
                        user = GlobalData.getInstance().getUser(parentActivity);
                        break;
                    default: // errors
                        break;
                }
            }
        });
    }
}
