/*
 * Shows a live debug view of the ELD link for one vehicle, polling the ELD controller and the
 * stored last diagnostic message every 150 ms. The view covers connection state, the last message
 * with its timestamps, the elapsed time since the last mobile receive and last ack, and a growing
 * log of mobile-disconnect messages. onCreate binds once and builds the timer, onPostResume starts
 * it, and onPause removes it. Fields remember the last seen messages and connection flag, so most
 * labels are rewritten only on change, while the two elapsed labels update every tick.
 */
package com.valdelia.android.view.logs.vehicle.eld;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.model.ELDMessage;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.singleton.DebugController;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.ELDMessageUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ELDBluetoothDebugActivity extends FragmentActivity {

    private TextView vehicleIdLabel;
    private TextView statusLabel;
    private TextView lastMessageLabel;

    private Vehicle vehicle;
    private TextView disconnectLabel = null;

    /**
     * Starts false, so if the first check finds no connection and no connect message, the status
     * label keeps its layout text until something changes.
     */
    private boolean lastIsConnected;
    private ELDMessage lastSocketConnect;
    private ELDMessage lastMessage;
    /**
     * The last disconnect message already appended; comparing with it stops the same message being
     * appended again on every tick.
     */
    private ELDMessage lastMobileDisconnected = null;

    private Handler timerHandler;
    private Runnable timerRunnable;

    private static final String TAG = "ELDBluetoothDebugActivity";

    /**
     * Gives 24-hour time with milliseconds and no date. It is only used from the main thread,
     * where the timer Handler posts.
     */
    SimpleDateFormat format = new SimpleDateFormat("H:mm:ss.SSS", Locale.US);
    private TextView mobileRxElapsedLabel;
    private TextView lastAckElapsedLabel;

    /**
     * Each time row shows the raw millisecond value followed by the formatted time; epoch fields
     * are seconds, so a created_epoch of 5 prints 5000.
     */
    String LAST_MESSAGE = "type: %s\nid: %s\n" +
            "created:   %d  %s\n" +
            "sent:      %d  %s\n" +
            "mobile_rx: %d  %s\n" +
            "last_ack:  %d  %s";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide standard title bar.
        setContentView(R.layout.activity_eld_bluetooth_debug);
        View navBar = findViewById(R.id.navigationBar);
        TextView navTitle = (TextView) navBar.findViewById(R.id.title);
        navTitle.setText(R.string.eld_diagnostics_title);
        wireNavigationBar(navBar);
        statusLabel = (TextView) findViewById(R.id.statusLabel);
        lastMessageLabel = (TextView) findViewById(R.id.lastMessageLabel);
        vehicleIdLabel = (TextView) findViewById(R.id.vehicleIdLabel);
        disconnectLabel = (TextView) findViewById(R.id.disconnectLabel);
        mobileRxElapsedLabel = (TextView) findViewById(R.id.mobileRXElapsedLabel);
        lastAckElapsedLabel = (TextView) findViewById(R.id.lastAckElapsedLabel);
        statusLabel.setTypeface(Typeface.MONOSPACE);
        lastMessageLabel.setTypeface(Typeface.MONOSPACE);
        disconnectLabel.setTypeface(Typeface.MONOSPACE);

        // Looks up the vehicle only once; if the lookup returns null the vehicle label keeps its
        // layout text.
        vehicle = GlobalData.getInstance().getVehicle(this, getVehicleId());
        if (vehicle != null) {
            vehicleIdLabel.setText(vehicle.number);
        }
        // Binds once right away so the screen is filled before the timer's first tick; the timer
        // is only built here and is started in onPostResume.
        bindData();
        wireTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if( timerHandler != null )
        {
            // The runnable reposts itself, so without this removal polling would continue while
            // the screen is not visible.
            timerHandler.removeCallbacks( timerRunnable );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The matching call that sets it back to true is in onDestroy, not onPause, so processing
        // stays off while the screen is merely paused.
        DebugController.getInstance().setEldMessageProcessing(false);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        if( timerHandler != null && timerRunnable != null )
        {
            // This runs after every resume, including the first after onCreate, and since onPause
            // removed any pending post, only one polling chain runs at a time.
            timerHandler.postDelayed( timerRunnable, 0 );
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugController.getInstance().setEldMessageProcessing(true);
    }

    private void wireNavigationBar(View navBar) {
        navBar.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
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
                // Reposts after the bind finishes, so the real period is 150 ms plus the time
                // bindData takes.
                timerHandler.postDelayed( this, 150 );
            }
        };
    }

    private void bindData() {
        ELDMessage msg = ELDMessageUtil.loadLastDiagnosticMessage( this );
        bindLastMessageReceivedFields( msg );
        setConnectedState();

        ELDMessage disconnectMessage = ELDController.getInstance().getMobileDisconnectedMessage();

        // Appends only when a non-null message differs, by equals, from the last one appended.
        if (disconnectMessage != null && !disconnectMessage.equals(lastMobileDisconnected)) {
            lastMobileDisconnected = disconnectMessage;
            // Builds on the label's current text, so the log keeps growing for the life of the
            // activity, with entries separated by a blank line.
            String s = disconnectLabel.getText().toString();
            s += "\n\n";
            s += disconnectMessage.type;
            s += "\n";
            s += disconnectMessage.offline_id;
            s += "\nreason: ";
            s += disconnectMessage.reason;
            s += "\n";
            s += "created:   ";
            s += 1000L * disconnectMessage.created_epoch;
            s += "  ";
            s += format.format(new Date(1000L * disconnectMessage.created_epoch));
            // Pretty-prints the diag JSON with a two-space indent; if parsing fails, the stack
            // trace is printed and the entry is still shown without the diag section.
            try {
                JSONObject  jsonObject = new JSONObject(disconnectMessage.lbb_diag_value);
                s += "\ndiag:\n";
                s += jsonObject.toString(2);
            } catch (Exception e) { e.printStackTrace();}
            disconnectLabel.setTypeface(Typeface.MONOSPACE);
            disconnectLabel.setText(s);
        }
    }

    private void bindLastMessageReceivedFields( ELDMessage msg )
    {
        // These three values are read on every tick, whether or not the message changed.
        long mobileRxTime = ELDController.getInstance().getLastRxMessageTimeMs();
        long lastAckSentTime = ELDController.getInstance().getLastAckSentTimeMs();
        long clockDrift = ELDController.getInstance().getMobileClockDrift();

        // The label is rebuilt only for a new non-null message, so its mobile_rx and last_ack rows
        // are snapshots taken at that moment.
        if( msg != null && !msg.equals(lastMessage))
        {
            String s = String.format(LAST_MESSAGE,
                    msg.type,
                    msg.offline_id,
                    1000L * msg.created_epoch,
                    format.format(new Date(1000L * msg.created_epoch)),
                    1000L * msg.sent_epoch,
                    format.format(new Date(1000L * msg.sent_epoch)),
                    mobileRxTime,
                    format.format(new Date(mobileRxTime)),
                    lastAckSentTime,
                    format.format(lastAckSentTime) );
            lastMessageLabel.setText(s);
        }

        // The drift is scaled by 1000, so it is taken as seconds. With a drift of 2, a current
        // time of 10000 and an rx time of 9500, the label shows 2500 ms.
        mobileRxElapsedLabel.setText( String.format( Locale.US, "%d ms",
                System.currentTimeMillis() + 1000 * clockDrift - mobileRxTime) );

        lastAckElapsedLabel.setText( String.format( Locale.US, "%d ms",
                System.currentTimeMillis() + 1000 * clockDrift - lastAckSentTime) );

        // Set even when msg is null, so a message that comes back after a null read is shown
        // again.
        lastMessage = msg;
    }

    private void setConnectedState()
    {
        boolean isConnected = ELDController.getInstance().isSocketConnectedToSelectedVehicle( this );
        ELDMessage msg = ELDController.getInstance().getSocketConnectedMessage();
        // Redraws only when the connection flips or a different connect message arrives.
        if( isConnected != lastIsConnected || (msg != null && !msg.equals(lastSocketConnect)) ) {
            String s = getString( isConnected ? R.string.connected : R.string.not_connected ).toUpperCase(Locale.US);
            if (msg != null) {
                s += "\n";
                s += msg.type;
                s += "\n";
                s += msg.offline_id;

                s += "\n";
                s += "created:   ";
                s += 1000L * msg.created_epoch;
                s += "  ";
                s += format.format(new Date(1000L * msg.created_epoch));

                s += "\n";
                s += "sent:      ";
                s += 1000L * msg.sent_epoch;
                s += "  ";
                s += format.format(new Date(1000L * msg.sent_epoch));
            }

            View navBar = findViewById(R.id.navigationBar);
            View navBarBackground = navBar.findViewById(R.id.navigationBarBackground);
            // The nav bar background goes green when connected and red when not.
            navBarBackground.setBackgroundColor(getResources().getColor(isConnected ? R.color.primary_green : R.color.primary_red));
            statusLabel.setText(s);
        }
        lastIsConnected = isConnected;
        lastSocketConnect = msg;
    }

    private Integer getVehicleId() {
        Integer vehicleId = null;
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives 0 from getInt; the result is null only when there is no
            // intent.
            vehicleId = intent.getExtras().getInt("extra_vehicle_id");
        }
        return vehicleId;
    }
}
