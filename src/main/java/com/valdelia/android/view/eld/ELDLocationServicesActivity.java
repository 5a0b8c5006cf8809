/*
 * Screen shown while device location services are switched off. It links to the system location
 * settings and offers support by email, by web page or by phone. It records a Mixpanel event when
 * shown and closes itself on resume once location is enabled.
 */
package com.valdelia.android.view.eld;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.valdelia.android.R;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.DeviceUtil;
import com.valdelia.android.util.EmailUtil;
import com.valdelia.android.util.PhoneUtil;
import com.valdelia.android.util.SupportUtil;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

public class ELDLocationServicesActivity extends Activity {

	private static final String TAG = "ELDLocationServicesActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_eld_location);

		findViewById(R.id.locationSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the system screen where location services are switched on.
				Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(viewIntent);
			}
		});

		Button emailSupport = (Button) findViewById(R.id.emailSupport);

		// The email button falls back to the browser support page, with a different label, when no
		// email app is available.
		if (EmailUtil.canEmail(this)) {
			emailSupport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					User user = GlobalData.getInstance().getUser(getApplicationContext());

					EmailUtil.openSupportEmail(user, ELDLocationServicesActivity.this);
				}
			});
		} else {
			emailSupport.setText(getString(R.string.support));
			emailSupport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					User user = GlobalData.getInstance().getUser(getApplicationContext());

					SupportUtil.openSupportInBrowser(user, ELDLocationServicesActivity.this);
				}
			});
		}

		Button callSupport = (Button) findViewById(R.id.callSupport);

		// The call option is removed when the device cannot dial.
		if (PhoneUtil.canCall(this)) {
			callSupport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PhoneUtil.openPhoneDialer(getString(R.string.support_number), ELDLocationServicesActivity.this);
				}
			});
		} else {
			callSupport.setVisibility(View.GONE);
		}

		MixpanelAPI.getInstance(this.getApplicationContext(), "MIXPANEL_TOKEN_PLACEHOLDER").track("Location Services Disabled Displayed", null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checking on each resume catches the user's return from the settings screen with location
		// now on.
		if (DeviceUtil.isLocationEnabled(this)) {
			finish();
		}
	}
}
