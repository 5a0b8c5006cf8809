/*
 * Takes DOT or similar search text, asks the server for matching companies and carriers, and hands
 * the parsed result to CompanyResultsActivity. Both the keyboard action and the search button call
 * getCompanies, and a connecting flag keeps it to one request at a time. When the results screen
 * returns RESULT_OK, this screen passes RESULT_OK to its own caller and closes, so a successful
 * connection unwinds the whole chain.
 */
package com.valdelia.android.view.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.api.APIDataParser;
import com.valdelia.android.model.CompaniesAndCarriers;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.BaseActivity;
import com.valdelia.android.view.custom.NotificationView;

public class CompanySearchActivity extends BaseActivity {
	
	EditText searchView;
	NotificationView notification;
	
	private boolean connecting = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_account_company_search);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		View searchRow = findViewById(R.id.searchView);
		TextView param = (TextView)searchRow.findViewById(R.id.param);
		param.setText(R.string.dot_number);

		searchView = (EditText)findViewById(R.id.editText);
		searchView.setInputType(InputType.TYPE_CLASS_TEXT);
		searchView.setHint(R.string.dot_number_or_kt_number);
		searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
		// The action id 999 given here is the one the listener below accepts, together with
		// IME_NULL for a hardware Enter.
		searchView.setImeActionLabel(this.getResources().getString(R.string.search), 999);
		searchView.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				// No key event filtering is done here, so one Enter can call getCompanies more
				// than once. The connecting flag turns any call made while a request is pending
				// into a no-op.
				if (actionId == 999 ||
						actionId == EditorInfo.IME_NULL) {
					getCompanies();
					handled = true;
				}

				return handled;
			}
		});

		Button searchButton = (Button)searchRow.findViewById(R.id.button);
		searchButton.setText(R.string.search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCompanies();
			}
		});

		View navigationBar = this.findViewById(R.id.navigationBar);
		TextView title = (TextView)navigationBar.findViewById(R.id.title);
		title.setText(this.getResources().getString(R.string.company_connection));
		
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
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(resultCode) {
		case RESULT_OK:
			Intent returnIntent = new Intent();				
			setResult(RESULT_OK, returnIntent);
			finish(); //close current Activity
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Hides the keyboard whenever the screen loses focus, such as when the results screen
		// opens.
		hideSoftInput();
	}
	
	public void getCompanies() {
		
		if (!connecting) {

			hideSoftInput();

			notification.hide();

			// Kept as final so the callback passes on the exact text that was searched, even if
			// the field changes while waiting.
			final String searchText = searchView.getText().toString();

			if (TextUtils.isEmpty(searchText)) {

				notification.show(R.string.error_dot, true);

			} else {

				// Set only once a request is really sent; an empty field shows an error without
				// locking out later searches.
				connecting = true;

				APIClient.getInstance(this).getCompanies(searchText, new APICallback() {
					@Override
					public void callback(final HTTPResponseObject response) {
						connecting = false;

						switch (response.statusCode) {
							case 201:
							case 200: {
								CompaniesAndCarriers companiesAndCarriers = APIDataParser.getCompaniesAndCarriers(response.response);

								Intent intent = new Intent(CompanySearchActivity.this, CompanyResultsActivity.class);
								intent.putExtra("extra_company_search_term", searchText);
								// These extra keys must match the names CompanyResultsActivity
								// reads in onCreate.
								intent.putExtra("extra_companies_and_carriers", companiesAndCarriers);
								startActivityForResult(intent, 1501);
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
}
