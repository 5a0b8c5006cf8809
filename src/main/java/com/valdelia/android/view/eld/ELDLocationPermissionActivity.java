/*
 * Screen shown when the app lacks location permission. One button either asks for the permission
 * again or opens the app's settings, and the other buttons reach support by email, by web page or
 * by phone. Showing the screen records a Mixpanel event, and each resume closes the screen once
 * permission has been granted.
 */
package com.valdelia.android.view.eld;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.valdelia.android.R;
import com.valdelia.android.model.User;
import com.valdelia.android.permission.LocationPermissionUtil;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.EmailUtil;
import com.valdelia.android.util.PhoneUtil;
import com.valdelia.android.util.SupportUtil;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

public class ELDLocationPermissionActivity extends Activity {

	/**
	 * Created in onCreate and used by the location-settings click handler.
	 */
	private LocationPermissionUtil permissionUtil;

	private static final String TAG = "ELDLocationPermissionActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_eld_location_permission);

		permissionUtil = new LocationPermissionUtil();

		findViewById(R.id.locationSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On Android M and later, when the system says a rationale should be shown, the
				// permission can still be requested in-app. The screen finishes only if
				// permissionCheck returns true. In every other case the user is sent to settings.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(
						permissionUtil.permission)) {
					if (permissionUtil.permissionCheck(ELDLocationPermissionActivity.this)) {
						finish();
					}
				} else {
					permissionUtil.goToSettings(ELDLocationPermissionActivity.this);
				}
			}
		});

		Button emailSupport = (Button) findViewById(R.id.emailSupport);

		// Without an email app, the button is relabelled and opens the support page in a browser
		// instead. The user is read at click time, not when the screen is created.
		if (EmailUtil.canEmail(this)) {
			emailSupport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					User user = GlobalData.getInstance().getUser(getApplicationContext());

					EmailUtil.openSupportEmail(user, ELDLocationPermissionActivity.this);
				}
			});
		} else {
			emailSupport.setText(getString(R.string.support));
			emailSupport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					User user = GlobalData.getInstance().getUser(getApplicationContext());

					SupportUtil.openSupportInBrowser(user, ELDLocationPermissionActivity.this);
				}
			});
		}

		Button callSupport = (Button) findViewById(R.id.callSupport);

		// The call button is hidden entirely on devices that cannot place calls.
		if (PhoneUtil.canCall(this)) {
			callSupport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PhoneUtil.openPhoneDialer(getString(R.string.support_number), ELDLocationPermissionActivity.this);
				}
			});
		} else {
			callSupport.setVisibility(View.GONE);
		}

		MixpanelAPI.getInstance(this.getApplicationContext(), "MIXPANEL_TOKEN_PLACEHOLDER").track("Location Permission Disabled Displayed", null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-checked on every resume, so returning from settings or from the permission prompt
		// with access granted closes this screen.
		LocationPermissionUtil permissionUtil = new LocationPermissionUtil();
		if (permissionUtil.hasPermission(this)) {
			finish();
		}
	}
}
