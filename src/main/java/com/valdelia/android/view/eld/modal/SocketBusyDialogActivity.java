/*
 * Hosts the socket-busy dialog in a transparent, title-less activity. The driver id, the
 * unexpected-driver flag and the vehicle id are read from the intent extras, or from saved state
 * when there are no extras, and passed to a new SocketBusyDialogFragment. A fragment already found
 * by tag is reused unchanged. The activity finishes when the dialog is dismissed, and
 * ELDController sees id 2 as showing from resume until destroy.
 */
package com.valdelia.android.view.eld.modal;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.BaseFragmentActivity;

public class SocketBusyDialogActivity extends BaseFragmentActivity {

    private static final String TAG = "ELDSocketBusyDialogActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView is called below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // get bundle
        int activeDriverID = 0;
        int vehicleID = 0;
        boolean unexpectedDriver = false;
        Bundle args = null;
        // Intent extras take precedence; saved state is only a fallback, and with neither the
        // defaults of 0 and false are kept.
        if(getIntent().getExtras() != null){
            args = getIntent().getExtras();
        }else{
            args = savedInstanceState;
        }

        if(args != null){
            DebugLog.i(TAG, "onCreateDialog bundle: " + args.toString());
            activeDriverID = args.getInt("driver_id_was", 0);
            unexpectedDriver = args.getBoolean("unexpected_driver", false);
            vehicleID = args.getInt("vehicle_id", 0);
        }

        setContentView(new View(this));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final SocketBusyDialogFragment existing = (SocketBusyDialogFragment) getSupportFragmentManager().findFragmentByTag("eld_socket_busy_dialog_fragment");
        // A reused fragment keeps the values it was created with; the values read above only reach
        // a new one.
        final SocketBusyDialogFragment fragment = existing != null ? existing : SocketBusyDialogFragment.newInstance(activeDriverID, unexpectedDriver, vehicleID);
        if (existing == null) {
            fragment.show(getSupportFragmentManager(), "eld_socket_busy_dialog_fragment");
        }
        // Set on either fragment, so the activity always finishes along with its dialog.
        fragment.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ELDController.getInstance().setScreenShowing(2, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ELDController.getInstance().setScreenShowing(2, false);
    }

}
