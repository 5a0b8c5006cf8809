/*
 * Shows the result of a carrier search and links the current user to the entry that is picked.
 * onCreate reads the search term and the CompaniesAndCarriers object from the launching intent. It
 * then picks either a no-results layout or a list backed by CompanyListViewAdapter. A tap on a
 * Company or Carrier row sends a user update through updateUser. On success the screen opens the
 * connection screen, returns RESULT_OK and closes, which lets the search screen that started it
 * close as well.
 */
package com.valdelia.android.view.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.valdelia.android.view.common.CompanyListViewAdapter;
import com.valdelia.android.view.custom.NotificationView;

import java.util.HashMap;
import java.util.Map;

public class CompanyResultsActivity extends BaseActivity {
	private static final String TAG = "CompanyResultsActivity";
	
	NotificationView notification;
	CompaniesAndCarriers companiesAndCarriers;
	CompanyListViewAdapter adapter;
	String searchTerm;
	/**
	 * Set in onCreate when both lists are empty; it decides which layout and title are used.
	 */
	boolean noCarriersFound;
	
	
	/**
	 * True while an update request is in flight, so further taps are ignored until the callback
	 * clears it.
	 */
	private boolean connecting = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	searchTerm = extras.getString("extra_company_search_term");
        	companiesAndCarriers = (CompaniesAndCarriers)extras.getSerializable("extra_companies_and_carriers");
		}
        
        // Both lists must be empty for the no-results layout; a single company or carrier is
        // enough to show the list.
        if (companiesAndCarriers.companies.size()==0 && companiesAndCarriers.carriers.size()==0) {
        	setContentView(R.layout.activity_account_company_search_results_none);
        	
        	noCarriersFound = true;
		} else {
			setContentView(R.layout.activity_account_company_search_results);
		}
		
		View navigationBar = this.findViewById(R.id.navigationBar);
		View backButtonContainer = navigationBar.findViewById(R.id.backButtonContainer);
		backButtonContainer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		View right = navigationBar.findViewById(R.id.button);
		right.setVisibility(View.INVISIBLE);
		
		if (noCarriersFound) {
			
			TextView title = (TextView)navigationBar.findViewById(R.id.title);
			title.setText(this.getResources().getString(R.string.no_carriers_found));
			
			TextView noCarriersFoundText = (TextView)findViewById(R.id.noCarriersFoundText);
			// The message is the resource text followed by the search term and a full stop. For
			// example, the term 123456 ends the sentence with "123456.".
			noCarriersFoundText.setText(this.getResources().getString(R.string.no_carriers_found_with_dot_number)+searchTerm+".");
			
		} else {
			
			TextView title = (TextView)navigationBar.findViewById(R.id.title);
			title.setText(this.getResources().getString(R.string.select_your_carrier));
			
			adapter = new CompanyListViewAdapter(this, companiesAndCarriers);
			
			ListView listView = (ListView)findViewById(R.id.listView);
			listView.setAdapter(adapter);

			//listen to clicks
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter,	View view, int position, long id) {
				
					User user = GlobalData.getInstance().getUser(getApplicationContext());
					
					// Rows can hold either kind of item. A Company is linked by sending its id as
					// a company_id parameter. A Carrier is linked by copying its dot_id onto the
					// user object before the update. Any other item type does nothing.
					Object o = adapter.getItemAtPosition(position);
		            if( o instanceof Company){
		            	Company company = (Company) o;
						Map<String, String> params = new HashMap<>();
						params.put("company_id", String.valueOf(company.id));
						updateUser(user, params, null);
		            	DebugLog.i(TAG, "onClick company id: "+company.id+"    "+company.name);
		            } else if( o instanceof Carrier){
		            	Carrier carrier = (Carrier) o;
		            	user.dot_id = carrier.dot_id;
						updateUser(user, null, carrier);
		            	DebugLog.i(TAG, "onClick carrier id: "+carrier.id+"    dot_id: "+carrier.dot_id+"    "+carrier.name);
		            }
					
				}
			});
		}
		
		notification = new NotificationView(this, getLayoutInflater());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any RESULT_OK, whatever the request code, is passed back up and ends this screen; other
		// result codes leave it open.
		switch(resultCode) {
		case RESULT_OK:
			Intent returnIntent = new Intent();				
			setResult(RESULT_OK, returnIntent);
			finish(); //close current Activity
		}
	}
	
	/**
	 * Does nothing while a request is pending. The flag is reset in the callback before the status
	 * is checked, so a failed attempt allows another tap, and its error is shown while the list
	 * stays on screen.
	 */
	private void updateUser(User user, Map<String, String> params, final Carrier carrier) {
		if (!connecting) {
			connecting = true;
			notification.hide();
			
			APIClient.getInstance(this).updateUser(this, user, params, new APICallback() {
				@Override
				public void callback(final HTTPResponseObject response) {
					connecting = false;
					
					switch (response.statusCode) {
					case 201:
					case 200: {
						// The connection screen is started and this activity finishes at once with
						// RESULT_OK, so the caller sees success while the new screen comes up.
						Intent intent = new Intent(CompanyResultsActivity.this, CompanyConnectionActivity.class);
						startActivityForResult(intent, 1501);
						
						Intent returnIntent = new Intent();				
						setResult(RESULT_OK, returnIntent);
						finish(); //close current Activity
						break;
					}
					default: {
						notification.show(response);
					}
					}
				}
			});
		}
	}
}
