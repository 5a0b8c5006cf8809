/*
 * Shows a searchable list of vehicles from GlobalData and records the vehicle the driver picks,
 * then closes with RESULT_OK. With an empty search the list has sections for the current vehicle,
 * recent vehicles and all vehicles; typed text narrows it to vehicles whose number contains that
 * text. Tapping a vehicle saves its ID, checks that Bluetooth is supported and enabled (asking the
 * system to enable it if needed), then updateUser tells the bound ELDService to close, retry or
 * restart its socket monitoring. The activity binds ELDService and registers an ELDController
 * connection listener that rebuilds the list. It also runs a 12-second Bluetooth discovery on a
 * background thread, which onDestroy cancels.
 */
package com.valdelia.android.view.logs.vehicle;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APIHelper;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.service.ELDService;
import com.valdelia.android.singleton.BluetoothController;
import com.valdelia.android.singleton.DebugController;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.AnimationUtil;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.DeviceUtil;
import com.valdelia.android.util.ELDMessageUtil;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.custom.KTDialogFragment;
import com.valdelia.android.view.custom.KTEditText;
import com.valdelia.android.view.custom.NotificationView;
import com.valdelia.android.view.logs.vehicle.eld.ELDBluetoothDebugActivity;
import com.valdelia.android.view.logs.vehicle.eld.ELDDiagnosticsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VehicleSelectionActivity extends BaseFragmentActivity {

    private static final String TAG = "VehicleSelectionActivity";

    private VehicleListViewAdapter vehicleListAdapter;
    private ListView vehicleListView;

    AnimationUtil animationUtil;

    /**
     * Read once in onCreate from the QVS selection; it drives the current-vehicle section, the
     * extras sent to the diagnostic screens and the socket-close decision in updateUser.
     */
    Integer currentVehicleID;
    /**
     * Set from a tapped ITEM row, or set to null by the adapter's first click handler; a null
     * value sends updateUser down the unselect branch.
     */
    Integer selectedVehicleID;
    /**
     * Each entry is parsed with Integer.valueOf when the list is built, so entries must be numeric
     * strings.
     */
    List<String> recentVehicleIDs;
    List<Vehicle> vehicles;
    /**
     * Handed to the adapter in onCreate; handleSearchInput clears and refills this same list and
     * then calls notifyDataSetChanged.
     */
    List<VehicleListViewAdapter.VehicleListItemHolder> vehicleItems;

    /**
     * Last row icon given to animationUtil; animateELDIcon compares it by identity to spot a
     * recycled row view.
     */
    View eldIcon;

    KTEditText searchEditTextView;

    NotificationView notification;
    ELDService eldService;

    ServiceConnection serviceConnection;
    ELDController.ELDDeviceConnectionListener eldDeviceConnectionListener;

    /**
     * Starts true and is only set to false when updateUIBasedOnNumVehicles finds a showable
     * vehicle.
     */
    boolean noVehicles = true;
    /**
     * Re-entry guard for updateUser; it is cleared before finishOK.
     */
    boolean connecting = false;

    /**
     * -1 means no position has been recorded yet, so the first onScroll callback always differs
     * from it and triggers the icon animation.
     */
    int currentFirstVisibleItem = -1;

    // list item view types
    int SEPARATOR = 0;
    int ITEM = 1;
    /**
     * Taps on SEPARATOR and CURRENT_VEHICLE rows are ignored, because the item click listener acts
     * only on ITEM.
     */
    int CURRENT_VEHICLE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_log_vehicle_select);

        // Not refreshed in onResume, so the current-vehicle section reflects the selection at
        // creation time.
        currentVehicleID = GlobalData.getInstance().getQvsSelectedVehicleID(this);
        vehicles = GlobalData.getInstance().getVehicles(this);

        // Needs the content view set first; with no showable vehicles it shows the empty layout
        // and hides the selection view.
        updateUIBasedOnNumVehicles(vehicles);

        recentVehicleIDs = APIHelper.getRecentVehicleIDs(this);
        DebugLog.i(TAG, "recentVehicleIDs: " + recentVehicleIDs.toString());

        View navigationBar = findViewById(R.id.navigationBar);
        TextView title = (TextView) navigationBar.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.select_vehicle));

        navigationBar.findViewById(R.id.backButtonContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        View rightButton = navigationBar.findViewById(R.id.button);
        rightButton.setVisibility(View.GONE);

        searchEditTextView = (KTEditText) findViewById(R.id.searchView);
        wireSearchEditText(searchEditTextView);

        vehicleItems = new ArrayList<VehicleListViewAdapter.VehicleListItemHolder>();
        // The adapter receives the MAC address connected at creation time and three handlers:
        // unselect the vehicle, open diagnostics, and open the Bluetooth debug screen.
        vehicleListAdapter = new VehicleListViewAdapter(this,
                vehicleItems,
                ELDController.getInstance().getBluetoothConnectedVehicleMacAddress(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null selection makes updateUser close the socket and remove the group
                        // instead of starting monitoring; updateUser then finishes the activity.
                        selectedVehicleID = null;
                        GlobalData.getInstance().setUserCurrentVehicleID(getApplicationContext(), null);
                        updateUser();
                        ELDMessageUtil.clearLastDiagnosticMessage(VehicleSelectionActivity.this);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(VehicleSelectionActivity.this, ELDDiagnosticsActivity.class);
                        // Both diagnostic screens receive currentVehicleID, not selectedVehicleID,
                        // under the key extra_vehicle_id.
                        intent.putExtra("extra_vehicle_id", currentVehicleID);

                        startActivity(intent);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(VehicleSelectionActivity.this, ELDBluetoothDebugActivity.class);
                        intent.putExtra("extra_vehicle_id", currentVehicleID);

                        startActivity(intent);
                    }
                }
        );
        vehicleListView = (ListView) findViewById(R.id.vehicleList);
        vehicleListView.setAdapter(vehicleListAdapter);
        wireVehicleListView(vehicleListView);

        // An empty term builds the full sectioned list for the first display.
        handleSearchInput("");

        notification = new NotificationView(this, getLayoutInflater());

        // Must run before bindService because it creates serviceConnection; it also registers the
        // connection listener right away.
        wireServiceConnection();
        Intent intent = new Intent(this, ELDService.class);
        // BIND_AUTO_CREATE starts the service if needed; eldService stays null until
        // onServiceConnected, so every use checks for null.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        // Starts discovery on a background thread, not a prompt dialog.
        showBluetoothPrompt();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The listener is removed while paused and added back in onResume, so connection events do
        // not rebuild the list in the background.
        if (eldDeviceConnectionListener != null)
            ELDController.getInstance().removeConnectionListener(eldDeviceConnectionListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds with the current search text, for example after returning from the diagnostics
        // screen.
        handleSearchInput(searchEditTextView.getText().toString());

        if (eldDeviceConnectionListener != null)
            ELDController.getInstance().addConnectionListener(eldDeviceConnectionListener);

        DebugController.getInstance().setEldMessageProcessing(true);
    }

    @Override
    protected void finishOK() {
        // The result is RESULT_OK with an empty intent on every path, including when Bluetooth is
        // unsupported or the user declines to enable it.
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the discovery started by showBluetoothPrompt; the string tags the caller.
        BluetoothController.getInstance().cancelDiscovery(this, "vehicle-selection-destroy");

        // If a QVS vehicle is still selected and the service is bound, monitoring restarts with a
        // 500 delay before the binding is dropped.
        if (eldService != null && GlobalData.getInstance().getQvsSelectedVehicleID(this) != null) {
            eldService.startMonitorThread("qvs-vehicle-selected", 500);
        }

        unbindService(serviceConnection);
    }

    @Override
    public void onBackPressed() {
        DebugLog.v(TAG, "onBackPressed: " + currentVehicleID);

        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.d(TAG, "onActivityResult: " + requestCode + " resultCode: " + resultCode);

        switch (requestCode) {
            // 5101 is the request code used by showBluetoothNotEnabled.
            case 5101:
                switch (resultCode) {
                    case RESULT_OK:
                        // Bluetooth was just enabled, so this call reaches the enabled branch and
                        // goes on to updateUser with the vehicle tapped earlier.
                        handleBluetoothSupport();
                        break;

                    case RESULT_CANCELED:
                        // The user refused to enable Bluetooth; the dialog's only button closes
                        // the activity.
                        final KTDialogFragment fragment = KTDialogFragment.newInstance(R.string.bluetooth_required, 0, 0, R.string.ok);
                        fragment.show(getSupportFragmentManager(), "bluetooth_required");
                        fragment.setCancelButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Dismissing only while attached avoids acting on a fragment that
                                // has already been removed.
                                if (fragment.isAdded()) {
                                    fragment.dismiss();
                                }

                                finishOK();
                            }
                        });
                        break;
                }
                break;
        }
    }

    private void showBluetoothPrompt() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Turns off discovery-on-next-connect, then discovers for 12000 ms; it uses the
                // application context because this runs off the UI thread.
                BluetoothController.getInstance().setDiscoveryOnNextConnect(getApplicationContext(), false);
                BluetoothController.getInstance().startDiscovery(getApplicationContext(), 12000L);
            }
        }).start();
    }

    private void updateUIBasedOnNumVehicles(List<Vehicle> v) {
        // Stops at the first showable vehicle; an empty or fully hidden list leaves noVehicles
        // true and shows the empty layout.
        for (Vehicle vehicle : v) {
            if (vehicle.isShowable()) {
                noVehicles = false;
                break;
            }
        }

        if (noVehicles) {
            findViewById(R.id.noVehiclesLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.vehicleSelectionView).setVisibility(View.GONE);
        } else {
            // When vehicles exist, the selection view keeps its layout visibility.
            findViewById(R.id.noVehiclesLayout).setVisibility(View.GONE);
        }

    }

    private void showNoBluetoothSupport() {
        final KTDialogFragment fragment = KTDialogFragment.newInstance(R.string.bluetooth_not_supported, 0, 0, R.string.ok);
        fragment.show(getSupportFragmentManager(), "bluetooth_not_supported");
        // The dialog's single OK button is wired as its cancel button; it dismisses and then
        // finishes.
        fragment.setCancelButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment.isAdded()) {
                    fragment.dismiss();
                }

                finishOK();
            }
        });
    }

    private void showBluetoothNotEnabled() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The system enable dialog reports back through onActivityResult with request code 5101.
        startActivityForResult(enableBtIntent, 5101);
    }

    private void wireSearchEditText(EditText searchEditText) {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke rebuilds the list, and clearing the field also hides the
                // keyboard.
                handleSearchInput(s.toString());

                if (TextUtils.isEmpty(s)) {
                    hideSoftInput();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The action is handled for IME search or done, or for a hardware Enter key-down;
                // Enter key-up and other actions return false and fall through to default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    v.clearFocus();

                    hideSoftInput();

                    handled = true;
                }

                return handled;
            }
        };

        searchEditText.setOnEditorActionListener(editorActionListener);
    }

    private void handleSearchInput(final String searchTerm) {
        // Callers include ELD listener callbacks; runOnUiThread runs the block at once when
        // already on the UI thread and posts it otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vehicleItems.clear();

                // Example with current vehicle 7, recent ["7","3"] and vehicles 3, 7, 9 all
                // showable: separator, 7, separator, 7, 3, separator, 3, 7, 9, nine rows in total.
                // A vehicle can appear in several sections.
                if (TextUtils.isEmpty(searchTerm)) {

                    if (currentVehicleID != null) {
                        // The current vehicle row is added whenever the vehicle is found, with no
                        // isShowable check, unlike the other sections.
                        Vehicle vehicle = GlobalData.getInstance().getVehicle(getApplicationContext(), currentVehicleID);
                        if (vehicle != null) {
                            vehicleItems.add(new VehicleListViewAdapter.VehicleListItemHolder(SEPARATOR, null, getResources().getString(R.string.current_vehicle), ""));
                            vehicleItems.add(new VehicleListViewAdapter.VehicleListItemHolder(CURRENT_VEHICLE, vehicle, vehicle.number, vehicle.year_make_model()));
                        }
                    }

                    vehicleItems.add(new VehicleListViewAdapter.VehicleListItemHolder(SEPARATOR, null, getResources().getString(R.string.recent_vehicles), ""));

                    for (String id : recentVehicleIDs) {
                        Vehicle vehicle = GlobalData.getInstance().getVehicle(getApplicationContext(), Integer.valueOf(id));
                        if (vehicle != null && vehicle.isShowable()) {
                            vehicleItems.add(new VehicleListViewAdapter.VehicleListItemHolder(ITEM, vehicle, vehicle.number, vehicle.year_make_model()));
                        }
                    }

                    vehicleItems.add(new VehicleListViewAdapter.VehicleListItemHolder(SEPARATOR, null, getResources().getString(R.string.all_vehicles), ""));

                    for (Vehicle vehicle : vehicles) {
                        if (vehicle.isShowable()) {
                            vehicleItems.add(new VehicleListViewAdapter.VehicleListItemHolder(ITEM, vehicle, vehicle.number, vehicle.year_make_model()));
                        }
                    }

                } else {

                    for (Vehicle vehicle : vehicles) {
                        // Case-insensitive substring match on the vehicle number only, lowercased
                        // with Locale.US; for example "tr" matches "TR-12". Results have no
                        // separators, so animateELDIcon returns early while searching.
                        if (vehicle.isShowable() && vehicle.number.toLowerCase(Locale.US).contains(searchTerm.toLowerCase(Locale.US))) {
                            vehicleItems.add(new VehicleListViewAdapter.VehicleListItemHolder(ITEM, vehicle, vehicle.number, vehicle.year_make_model()));
                        }
                    }

                }

                vehicleListAdapter.notifyDataSetChanged();
                // invalidateViews redraws the rows already on screen so they pick up the new
                // holders.
                vehicleListView.invalidateViews();

                // The scroll listener is replaced on every rebuild; it animates only when a
                // current vehicle exists and the first visible position has changed.
                vehicleListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                        if (currentVehicleID != null && currentFirstVisibleItem != firstVisibleItem) {
                            currentFirstVisibleItem = firstVisibleItem;
                            animateELDIcon();
                        }
                    }
                });

                // After 100 ms it records the first visible position and refreshes the icon even
                // if no scroll event occurs.
                vehicleListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (currentVehicleID != null) {
                            currentFirstVisibleItem = vehicleListView.getFirstVisiblePosition();
                            animateELDIcon();
                        }
                    }
                }, 100);
            }
        });
    }

    private void animateELDIcon() {
        // the current vehicle row sits at list position 1, right after its separator
        if (vehicleItems.size() < 2 || vehicleItems.get(1).type != CURRENT_VEHICLE) {
            return;
        }
        // getChildAt takes an on-screen index, so adapter position 1 maps to 1 - first; first 0
        // gives child 1, first 1 gives child 0, and first 2 or more gives a negative index that
        // returns null and skips the update.
        View v = vehicleListView.getChildAt(1 - currentFirstVisibleItem);

        if (v != null) {
            ImageView imageView = (ImageView) v.findViewById(R.id.icon);

            boolean connectedToVehicle = ELDController.getInstance().isSocketConnectedToSelectedVehicle(getApplicationContext());

            // A recycled row view carries a different ImageView, so the old animation stops and a
            // new one is bound; the first call just creates one.
            if (animationUtil != null && eldIcon != null && imageView != eldIcon) {
                animationUtil.stopAnimation();
                animationUtil = new AnimationUtil(this, imageView, true);
            } else if (animationUtil == null) {
                animationUtil = new AnimationUtil(this, imageView, true);
            }

            eldIcon = imageView;

            // Shows the icon state according to whether the socket is connected to the selected
            // vehicle.
            animationUtil.updateELDIcon(connectedToVehicle);
        }
    }

    private void wireVehicleListView(ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                Object child = adapterView.getItemAtPosition(position);

                // The cast assumes every adapter item is a VehicleListItemHolder; only ITEM rows
                // carry a selectable vehicle.
                if (((VehicleListViewAdapter.VehicleListItemHolder) child).type == ITEM) {

                    selectedVehicleID = ((VehicleListViewAdapter.VehicleListItemHolder) child).vehicle.id;
                    // Saved before the Bluetooth checks, so the choice is kept even when the
                    // activity closes because Bluetooth is unavailable.
                    GlobalData.getInstance().setQvsSelectedVehicleID(getApplicationContext(), selectedVehicleID);

                    // The boolean result is not used.
                    handleBluetoothSupport();

                }
            }
        });
    }

    private void wireServiceConnection() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                eldService = null;
            }

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                ELDService.LocalBinder mLocalBinder = (ELDService.LocalBinder) iBinder;
                eldService = mLocalBinder.getInstance();
            }
        };

        eldDeviceConnectionListener = new ELDController.ELDDeviceConnectionListener() {
            @Override
            public void connect(String btAddress) {
                // connect posts to the UI thread and handleSearchInput posts again; error calls it
                // directly and relies on that method's own runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleSearchInput(searchEditTextView.getText().toString());
                    }
                });
            }

            @Override
            public void error(int reason) {
                handleSearchInput(searchEditTextView.getText().toString());
            }
        };
        ELDController.getInstance().addConnectionListener(eldDeviceConnectionListener);
    }

    /**
     * Three outcomes: unsupported shows a dialog and then finishes; disabled asks the system and
     * continues in onActivityResult; enabled logs the device and calls updateUser. It always
     * returns false.
     */
    private boolean handleBluetoothSupport() {
        DebugLog.d(TAG, "handleBluetoothSupport");

        if (!DeviceUtil.isBluetoothSupported()) {
            showNoBluetoothSupport();
        } else if (!DeviceUtil.isBluetoothEnabled()) {
            showBluetoothNotEnabled();
        } else { // Bluetooth Enabled

            if (selectedVehicleID != null) {

                Vehicle vehicle = GlobalData.getInstance().getVehicle(getApplicationContext(), selectedVehicleID);

                if (vehicle != null && !TextUtils.isEmpty(vehicle.eld_device_bt_mac())) {
                    // getRemoteDevice accepts only upper-case addresses, so the MAC is upper-cased
                    // with Locale.US. The device lookup here is used only for logging.
                    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(vehicle.eld_device_bt_mac().toUpperCase(Locale.US));

                    DebugLog.i(TAG, "device: " + device.getName() + " " + device.getAddress() + " bondState: " + device.getBondState());
                }
            }

            updateUser();
        }

        return false;
    }

    @SuppressLint("CommitPrefEdits")
    private void updateUser() {
        // A call made while the flag is set does nothing, including the finish.
        if (!connecting) {
            connecting = true;

            SharedPreferences sharedPreferences = getSharedPreferences("keep_truckin_prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (selectedVehicleID != null) {
                Vehicle vehicle = GlobalData.getInstance().getVehicle(getApplicationContext(), selectedVehicleID);
                if (vehicle != null) {

                    if (!TextUtils.isEmpty(vehicle.eld_device_bt_mac())) {
                        // The preference key uses the MAC exactly as stored, not the upper-cased
                        // form passed to getRemoteDevice.
                        editor.putLong("vehicle_modal_" + vehicle.eld_device_bt_mac(), 0);

                        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(vehicle.eld_device_bt_mac().toUpperCase(Locale.US));
                        DebugLog.i(TAG, "bluetooth device: " + device.getName() + " " + device.getAddress() + " bondState: " + device.getBondState());
                    }
                }

                // Adds the chosen vehicle to the recent list shown on the next build.
                APIHelper.saveRecentVehicleID(VehicleSelectionActivity.this, selectedVehicleID);

                if (eldService != null) {
                    eldService.setAllowRetry();

                    // The socket is closed only when switching to a different vehicle: current 7
                    // and selected 3 closes it, selected 7 keeps it, and a null current skips the
                    // close.
                    if (currentVehicleID != null && !currentVehicleID.equals(selectedVehicleID)) {
                        eldService.closeSocket("select-new-vehicle", 8);
                    }

                    eldService.startMonitorThread("select-new-vehicle", 500);
                }
            } else {
                // Unselect path: drop the socket and the group; no monitor thread is started.
                if (eldService != null) {
                    eldService.closeSocket("unselect-vehicle", 8);
                    eldService.removeGroup();
                }
            }

            // commit writes synchronously, so the preference is stored before the activity
            // finishes.
            editor.commit();

            connecting = false;
            finishOK();
        }
    }
}
