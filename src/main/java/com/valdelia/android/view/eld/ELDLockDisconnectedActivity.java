/*
 * Blocking screen shown while in the driving state without a connection to the selected vehicle's
 * device. It calls finishCancel when the socket to the selected vehicle is connected or a connect
 * callback delivers a network ID. It calls finishOK when the last log event is no longer driving
 * or SDS, when error code 4 arrives, or when the user confirms leaving driving mode. These checks
 * run in onCreate and again on every resume. A connection listener is registered in onCreate and
 * onResume and removed in onPause. ELDService stays bound from onCreate to onDestroy, and the back
 * key is swallowed.
 */
package com.valdelia.android.view.eld;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.service.ELDService;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.AnimationUtil;
import com.valdelia.android.util.DeviceUtil;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.custom.KTDialogFragment;

public class ELDLockDisconnectedActivity extends BaseFragmentActivity {

	private static final String TAG = "ELDLockDisconnectedActivity";

	Button exitDrivingButton;
	ImageView icon;
	TextView iconText;
	AnimationUtil animationUtil;

	/**
	 * Set and cleared by serviceConnection as the bound service connects and disconnects.
	 */
	ELDService eldService;
	ServiceConnection serviceConnection;
	ELDController.ELDDeviceConnectionListener eldDeviceConnectionListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_eld_lock_disconnected);

		icon = (ImageView) findViewById(R.id.icon);
		updateIcon();

		iconText = (TextView) findViewById(R.id.iconText);
		exitDrivingButton = (Button) findViewById(R.id.exitDrivingButton);

		Vehicle vehicle = GlobalData.getInstance().getQvsSelectedVehicle(this);
		// The vehicle number is appended only when a vehicle is selected; otherwise the message
		// stands alone.
		iconText.setText(getText(R.string.you_are_not_connected_to_vehicle) + (vehicle == null ? "" : vehicle.number));

		exitDrivingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving driving mode first asks for confirmation. The confirm handler unassigns
				// the last driving event, dismisses the dialog only while it is still attached,
				// and then calls finishOK.
				final KTDialogFragment fragment = KTDialogFragment.newInstance(R.string.current_driving_period_will_not_be_saved_to_your_log, R.string.are_you_sure_you_want_to_exit_driving_mode, R.string.yes, R.string.no);

				fragment.show(getSupportFragmentManager(), "exit_driving_mode");

				fragment.setButtonClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ELDController.getInstance().unassignLastDrivingELDEvent(getApplicationContext(), "", true, true, true);

						if (fragment.isAdded()) {
							fragment.dismiss();
						}

						finishOK();
					}
				});
			}
		});

		eldDeviceConnectionListener = new ELDController.ELDDeviceConnectionListener() {
			@Override
			public void connect(String networkID) {
				if (networkID != null) {
					finishCancel();
				}
			}

			@Override
			public void error(int errorCode) {
				// Only error code 4 ends the screen; any other code is ignored here.
				if (errorCode == 4) {
					finishOK();
				}
			}
		};

		ELDController.getInstance().addConnectionListener(eldDeviceConnectionListener);

		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				eldService = null;
			}

			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				ELDService.LocalBinder mLocalBinder = (ELDService.LocalBinder) service;

				eldService = mLocalBinder.getInstance();
			}
		};

		Intent serviceIntent = new Intent(this, ELDService.class);
		// BIND_AUTO_CREATE starts ELDService if it is not running; the binding is released in
		// onDestroy.
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		// The same checks that onResume makes also run at creation, so an already-connected or
		// no-longer-driving state resolves at once. Both checks can fire in turn.
		if (ELDController.getInstance().isSocketConnectedToSelectedVehicle(this)) {
			finishCancel();
		}

		if (!LogsController.getInstance().isLastEventDrivingOrSDS(this)) {
			finishOK();
		}
	}

	/**
	 * Any running animation is stopped before the icon changes, so only one runs at a time. A
	 * static disconnected image is shown when Bluetooth is off or unsupported; otherwise the icon
	 * is animated.
	 */
	private void updateIcon() {
		if (icon != null) {
			if (animationUtil != null) {
				animationUtil.stopAnimation();
			}

			boolean toggleState = DeviceUtil.isBluetoothEnabled() && DeviceUtil.isBluetoothSupported();

			if (!toggleState) {
				icon.setImageResource(R.drawable.eld_disconnected_large);
			} else {
				animationUtil = new AnimationUtil(null, icon, false);
				animationUtil.animate(0, true);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Flagged as showing while in the foreground and cleared again in onPause and onDestroy.
		ELDController.getInstance().setScreenShowing(1, true);

		if (ELDController.getInstance().isSocketConnectedToSelectedVehicle(this)) {
			finishCancel();
		}

		if (!LogsController.getInstance().isLastEventDrivingOrSDS(this)) {
			finishOK();
		}

		if (eldDeviceConnectionListener != null) {
			ELDController.getInstance().addConnectionListener(eldDeviceConnectionListener);
		}

		updateIcon();
	}

	@Override
	protected void onPause() {
		super.onPause();

		ELDController.getInstance().setScreenShowing(1, false);

		if (eldDeviceConnectionListener != null) {
			ELDController.getInstance().removeConnectionListener(eldDeviceConnectionListener);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ELDController.getInstance().setScreenShowing(1, false);

		unbindService(serviceConnection);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the screen can only be left through the exit-driving button or one
		// of the state checks and callbacks.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
