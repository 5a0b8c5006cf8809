/*
 * Runs the unexpected-driver prompt inside a title-less, transparent activity and drives the steps
 * that follow the answer. onCreate works out the previous driver's name and the selected vehicle
 * number, shows the retained UnexpectedDriverDialogFragment (reusing one already in the fragment
 * manager), wires its two buttons, and binds to ELDService. The cancel path clears the
 * screen-showing flag, asks the service to retry and force a login, shows a connecting dialog and
 * listens to ELDController for the result. The other button shows a reconnect request and clears
 * the user's current vehicle on OK. Each closing button and the connect result call finish(), and
 * onDestroy unbinds the service.
 */
package com.valdelia.android.view.eld.modal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.valdelia.android.R;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.service.ELDService;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.custom.KTDialogFragment;

import java.util.Locale;

public class UnexpectedDriverDialogActivity extends BaseFragmentActivity {
    private static final String TAG = "ELDUnexpectedDriverDialogActivity";
    /**
     * True only between onResume and onPause. showErrorModal uses it to skip the error dialog
     * while the activity is in the background.
     */
    boolean hasFocus;
    String driverName, vehicleName;
    ServiceConnection serviceConnection;
    ELDController.ELDDeviceConnectionListener eldDeviceConnectionListener;
    /**
     * Null until the bind completes, and null again after a service disconnect, so every use
     * checks for null first.
     */
    ELDService eldService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int driverIDWas = 0;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            DebugLog.i(TAG, "onCreateDialog bundle: " + bundle.toString());
            // Intent extras take priority. Saved state is read only when the intent has no extras,
            // and absent keys give 0.
            driverIDWas = bundle.getInt("driver_id_was");
        } else if (savedInstanceState != null) {
            DebugLog.i(TAG, "onCreateDialog savedInstanceState: " + savedInstanceState.toString());
            driverIDWas = savedInstanceState.getInt("driver_id_was");
        }

        User user = GlobalData.getInstance().getDriver(this, driverIDWas);
        // A lower-cased default label, used inside the reconnect sentence built below. It is
        // replaced by the driver's full name when the id is non-zero and the name is not empty.
        driverName = getString(R.string.previous_driver).toLowerCase(Locale.US);
        if (driverIDWas != 0 && user != null && !TextUtils.isEmpty(user.full_name())) {
            driverName = user.full_name();
        }

        Vehicle vehicle = GlobalData.getInstance().getQvsSelectedVehicle(this);
        DebugLog.d(TAG, "selected vehicle_id: " + GlobalData.getInstance().getQvsSelectedVehicle(this));
        if (vehicle != null) {
            DebugLog.d(TAG, "vehicle: " + vehicle.toString());
            // Left null when no vehicle is selected, and the reconnect message then leaves out the
            // number.
            vehicleName = vehicle.number;
        }

        setContentView(new View(this));
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        final UnexpectedDriverDialogFragment existing = (UnexpectedDriverDialogFragment) getSupportFragmentManager().findFragmentByTag("eld_expected_driver_dialog_fragment");
        // A re-created activity finds the retained fragment by tag and reuses it. Only a newly
        // made fragment is set non-cancelable and shown.
        final UnexpectedDriverDialogFragment fragment = existing != null ? existing : UnexpectedDriverDialogFragment.newInstance(driverIDWas);
        if (existing == null) {
            fragment.setCancelable(false);
            fragment.show(getSupportFragmentManager(), "eld_expected_driver_dialog_fragment");
        }

        // Set on every onCreate, including for a reused fragment, so the handlers refer to this
        // activity instance.
        fragment.setCancelButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the screen-showing flag before leaving the prompt. Retry and forced login
                // are requested only if the service is already bound.
                ELDController.getInstance().setScreenShowing(3, false);
                if (eldService != null) {
                    eldService.setAllowRetry();
                    eldService.setForceLogin();
                }
                if (fragment.isAdded()) {
                    fragment.dismiss();
                }

                final ConnectingDialogFragment connectingFragment = ConnectingDialogFragment.newInstance();
                connectingFragment.show(getSupportFragmentManager(), "eld_connecting_dialog_fragment");

                connectingFragment.setCancelButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (connectingFragment.isAdded()) {
                            connectingFragment.dismissAllowingStateLoss();
                        }
                        if (eldService != null) {
                            eldService.cancelConnect();
                        }
                        finish();
                    }
                });

                // Kept in a field so onPause and onResume can remove and re-add it. It is added
                // once here, and from then on it follows the activity's pause and resume.
                eldDeviceConnectionListener = new ELDController.ELDDeviceConnectionListener() {
                    @Override
                    public void connect(String network_id) {
                        DebugLog.e(TAG, "eld-connect: " + network_id);
                        if (connectingFragment.isAdded()) {
                            connectingFragment.dismissAllowingStateLoss();
                        }
                        finish();
                    }

                    @Override
                    public void error(int error) {
                        DebugLog.e(TAG, "eld-error: " + error);
                        // Errors go to showErrorModal, which acts only while the connecting dialog
                        // is still added.
                        showErrorModal(connectingFragment, vehicleName);
                    }
                };
                ELDController.getInstance().addConnectionListener(eldDeviceConnectionListener);
            }
        });

        fragment.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example message: the ask text, the driver name, the reconnect text, then a space
                // and the vehicle number, then the completion text. The space and the number are
                // dropped when vehicleName is null or empty.
                final KTDialogFragment dialogFragment = KTDialogFragment.newInstance(
                        getString(R.string.ask) +
                                driverName +
                                getString(R.string.to_reconnect_to_vehicle) +
                                (TextUtils.isEmpty(vehicleName) ? "" : " " + vehicleName) +
                                getString(R.string.to_complete_their_driving_period), null, 0, R.string.ok);
                dialogFragment.show(getSupportFragmentManager(), "eld_ask_driver_to_re-connect");

                dialogFragment.setCancelButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pressing OK clears the user's current vehicle through ELDController
                        // before the activity closes.
                        ELDController.getInstance().clearUserCurrentVehicle(getApplicationContext());
                        if (dialogFragment.isAdded()) {
                            dialogFragment.dismiss();
                        }
                        finish();
                    }
                });

                if (fragment.isAdded()) {
                    fragment.dismiss();
                }
            }
        });

        serviceConnection = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                eldService = null;
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                ELDService.LocalBinder mLocalBinder = (ELDService.LocalBinder) service;
                eldService = mLocalBinder.getInstance();
            }
        };

        Intent intent = new Intent(this, ELDService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. eldService is set only once
        // onServiceConnected fires, so clicks before that skip the service calls.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void showErrorModal(final ConnectingDialogFragment connectingFragment, final String vehicleNumber) {
        if (connectingFragment != null && connectingFragment.isAdded()) {
            // runOnUiThread moves the fragment work onto the main thread, or runs it at once if
            // the caller is already on that thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectingFragment.dismissAllowingStateLoss();

                    // In the background the connecting dialog is still dismissed, but no error
                    // dialog appears and the activity stays open.
                    if (hasFocus) {
                        String errorText = getString(R.string.you_are_not_connected_to_vehicle) +
                                vehicleNumber;
                        final KTDialogFragment errorFragment = KTDialogFragment.newInstance(R.string.make_sure_you_are_near_the_vehicle, null, 0, R.string.ok);
                        errorFragment.setIconTextColor(R.color.primary_red);
                        errorFragment.setIconID(R.drawable.eld_disconnected_large);
                        errorFragment.setIconText(errorText);

                        errorFragment.setCancelButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (errorFragment.isAdded()) {
                                    errorFragment.dismissAllowingStateLoss();
                                }
                                finish();
                            }
                        });

                        if (!errorFragment.isAdded()) {
                            errorFragment.show(getSupportFragmentManager(), "eld_connect_error_dialog_fragment");
                        } else {
                            finish();
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hasFocus = true;
        // Marks screen 3 as showing; the cancel handler and onDestroy clear the same flag.
        ELDController.getInstance().setScreenShowing(3, true);
        if (eldDeviceConnectionListener != null) {
            ELDController.getInstance().addConnectionListener(eldDeviceConnectionListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        hasFocus = false;
        if (eldDeviceConnectionListener != null) {
            ELDController.getInstance().removeConnectionListener(eldDeviceConnectionListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(serviceConnection);
        ELDController.getInstance().setScreenShowing(3, false);
    }
}
