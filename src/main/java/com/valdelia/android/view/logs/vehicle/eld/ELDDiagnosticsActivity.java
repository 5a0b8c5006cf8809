/*
 * Shows a once-per-second diagnostics summary for the vehicle named in the intent extra. It covers
 * the ELD serial and model, firmware status, last message time, GPS place and accuracy, VIN, and
 * connection state. Each tick, bindData re-reads the vehicle and the last diagnostic message and
 * runs the field binders in a fixed order. setConnectedState then clears the message-based fields
 * when there is no connection, and setUnknown marks any empty label as unknown in light grey. The
 * timer is built in onCreate, started in onPostResume and removed in onPause.
 */
package com.valdelia.android.view.logs.vehicle.eld;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.model.ELDMessage;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.ELDMessageUtil;
import com.valdelia.android.util.ReverseGeocode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ELDDiagnosticsActivity extends FragmentActivity {

    private TextView serialNumberLabel;
    private TextView eldModelLabel;
    private TextView firmwareLabel;
    private TextView firmwareDescriptionLabel;
    private TextView statusLabel;
    private TextView lastMessageLabel;
    private TextView gpsLabel;
    private TextView gpsAccuracyLabel;
    private TextView vehicleIdLabel;
    private TextView vinLabel;
    private TextView makeModelLabel;

    private Vehicle vehicle;

    private Handler timerHandler;
    private Runnable timerRunnable;

    private static final String TAG = "ELDDiagnosticsActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide standard title bar.
        setContentView(R.layout.activity_eld_diagnostics);
        View navBar = findViewById(R.id.navigationBar);
        TextView navTitle = (TextView) navBar.findViewById(R.id.title);
        navTitle.setText(R.string.eld_diagnostics_title);
        wireNavigationBar(navBar);
        serialNumberLabel = (TextView) findViewById(R.id.serialNumberLabel);
        eldModelLabel = (TextView) findViewById(R.id.modelLabel);
        firmwareLabel = (TextView) findViewById(R.id.firmwareLabel);
        firmwareDescriptionLabel = (TextView) findViewById(R.id.firmwareDescriptionLabel);
        statusLabel = (TextView) findViewById(R.id.statusLabel);
        lastMessageLabel = (TextView) findViewById(R.id.lastMessageLabel);
        gpsLabel = (TextView) findViewById(R.id.gpsLabel);
        gpsAccuracyLabel = (TextView) findViewById(R.id.gpsAccuracyLabel);
        vehicleIdLabel = (TextView) findViewById(R.id.vehicleIdLabel);
        vinLabel = (TextView) findViewById(R.id.vinLabel);
        makeModelLabel = (TextView) findViewById(R.id.makeModelLabel);
        bindData();
        wireTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if( timerHandler != null )
        {
            timerHandler.removeCallbacks( timerRunnable );
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (timerHandler != null && timerRunnable != null) {
            // Runs after each resume; onPause removed any pending post, so only one one-second
            // chain is active.
            timerHandler.postDelayed(timerRunnable, 0);
        }
    }

    private void wireNavigationBar(View navBar) {
        navBar.findViewById(R.id.backButtonContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void wireTimer() {
        timerHandler = new Handler();
        timerRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                bindData();
                // Reposts one second after each bind completes.
                timerHandler.postDelayed( this, 1000 );
            }
        };
    }

    private void bindData() {
        // The vehicle is fetched again each tick, so changes in GlobalData appear without
        // reopening the screen.
        vehicle = GlobalData.getInstance().getVehicle(this, getVehicleId());
        if (vehicle != null) {
            vehicleIdLabel.setText(vehicle.number);
            makeModelLabel.setText(vehicle.year_make_model());
        } else {
            vehicleIdLabel.setText(null);
            makeModelLabel.setText(null);
        }
        // Order matters: setConnectedState must follow the binders so it can override them, and
        // setUnknown must run last because it decides from whether each label's text is empty.
        bindEldFields(vehicle);
        ELDMessage msg = ELDMessageUtil.loadLastDiagnosticMessage( this );
        bindLastMessageReceivedFields( msg );
        bindFirmware(vehicle, msg);
        bindGpsFields(msg);
        // The VIN is shown unless the message is missing or its vin is the literal "unknown"; the
        // null text then becomes the unknown label.
        vinLabel.setText(msg != null && !msg.vin.equals("unknown") ? msg.vin : null);
        setConnectedState();
        setUnknown();
    }

    private void bindEldFields(Vehicle vehicle) {
        if (vehicle != null && vehicle.eld_device != null) {
            serialNumberLabel.setText(vehicle.eld_device.identifier);
            eldModelLabel.setText(vehicle.eld_device.model);
        } else {
            serialNumberLabel.setText(null);
            eldModelLabel.setText(null);
            // Firmware is also cleared here, and bindFirmware clears it again in the same case.
            firmwareLabel.setText(null);
            firmwareDescriptionLabel.setVisibility(View.GONE);
        }
    }

    private void bindLastMessageReceivedFields(ELDMessage message) {
        if (message == null) {
            setNoLastMessage();
            return;
        }
        // sent_epoch is in seconds, so it is scaled to milliseconds for Date.
        Date date = new Date(message.sent_epoch * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, h:mm:ss a", Locale.US);
        // Forces the day-period marker to upper case, giving text like "Mar 04, 3:07:09 PM".
        lastMessageLabel.setText(sdf.format(date).replace("am", "AM").replace("pm", "PM"));
        // Resets the colour, because setNoLastMessage may have greyed this label on an earlier
        // tick.
        setKnownState(lastMessageLabel);
    }

    private void bindFirmware(Vehicle vehicle, ELDMessage message) {
        if (message == null || vehicle == null || vehicle.eld_device == null || vehicle.eld_device.eld_version == null) {
            firmwareLabel.setText(null);
            firmwareDescriptionLabel.setVisibility(View.GONE);
            return;
        }
        // Compares the version the device reports with the expected version; for example, a
        // reported 41 against an expected 42 shows pending update, while 42 or higher shows up to
        // date.
        int versionCode = vehicle.eld_device.eld_version.sw_pkg_version;
        String message_str = Integer.toString(message.sw_pkg_version);
        firmwareLabel.setText(message_str);
        int status = message.sw_pkg_version < versionCode ? R.string.firmware_pending_update : R.string.firmware_up_to_date;
        firmwareDescriptionLabel.setText(getString(status));
        firmwareDescriptionLabel.setVisibility(View.VISIBLE);
    }

    private void setNoLastMessage() {
        // setUnknownState sets the grey colour and the unknown text, and the text is then replaced
        // by "none". This label is not in setUnknown's list, so this is its only grey path.
        setUnknownState(lastMessageLabel);
        lastMessageLabel.setText(getString(R.string.none));
    }

    private void bindGpsFields(ELDMessage message) {
        // Written as !(>= 0.0) so that negative and NaN accuracy values both count as having no
        // fix.
        if (message == null || !(message.gps_accuracy >= 0.0)) {
            gpsLabel.setText(null);
            gpsAccuracyLabel.setVisibility(View.GONE);
            return;
        }
        ReverseGeocode reverseGeocode = new ReverseGeocode();
        ReverseGeocode.ReverseGeocodeLocation last_location = reverseGeocode.reverse_geocode(this, message.gps_lat, message.gps_lon);
        // Falls back to the raw "lat, lon" pair when the geocode result lacks a jurisdiction or a
        // city.
        if (last_location.jurisdiction == null || last_location.city == null) {
            gpsLabel.setText(message.gps_lat + ", " + message.gps_lon);
        } else {
            gpsLabel.setText(last_location.toString());
        }
        // Rounds to one decimal place, so 4.27 becomes 42.7, then 43, then 4.3.
        double gps_accuracy = Math.round(message.gps_accuracy * 10.0) / 10.0;
        gpsAccuracyLabel.setText(getString(R.string.gps_accuracy, gps_accuracy));
        gpsAccuracyLabel.setVisibility(View.VISIBLE);
    }

    private void setConnectedState()
    {
        boolean isConnected = ELDController.getInstance().isSocketConnectedToSelectedVehicle( this );
        statusLabel.setText(isConnected ? R.string.connected : R.string.not_connected);
        statusLabel.setTextColor(isConnected ? ContextCompat.getColor(this, R.color.primary_green) : ContextCompat.getColor(this, R.color.primary_red));
        // Keeps whatever visibility bindGpsFields chose when connected, and hides the accuracy
        // when not.
        gpsAccuracyLabel.setVisibility(isConnected?gpsAccuracyLabel.getVisibility():View.GONE);
        if (!isConnected) {
            gpsLabel.setText(null);
            vinLabel.setText(null);
            // Replaces any bound last-message time with "none" whenever there is no connection.
            setNoLastMessage();
        }
    }

    /**
     * All six labels are rewritten earlier in each tick, so an "unknown" text from a previous tick
     * never counts as real content here.
     */
    private void setUnknown() {
        List<TextView> labels = new ArrayList<>();
        labels.add(serialNumberLabel);
        labels.add(eldModelLabel);
        labels.add(firmwareLabel);
        labels.add(gpsLabel);
        labels.add(vehicleIdLabel);
        labels.add(vinLabel);

        for (TextView label : labels) {
            if (TextUtils.isEmpty(label.getText())) {
                setUnknownState(label);
            } else {
                setKnownState(label);
            }
        }
    }

    private void setUnknownState(TextView label) {
        label.setText(R.string.unknown);
        // Uses light grey for unknown values.
        label.setTextColor(ContextCompat.getColor(this, R.color.light_grey_1));
    }

    private void setKnownState(TextView label) {
        // Uses primary grey for values that are known.
        label.setTextColor(ContextCompat.getColor(this, R.color.primary_grey));
    }

    private Integer getVehicleId() {
        Integer vehicleId = null;
        Intent intent = getIntent();
        if (intent != null) {
            vehicleId = intent.getExtras().getInt("extra_vehicle_id");
        }
        return vehicleId;
    }
}
