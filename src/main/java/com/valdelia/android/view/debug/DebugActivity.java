/*
 * Screen for toggling two debug flags held by DebugController. onCreate initializes the controller
 * before initUI reads the flags into the checkboxes. Save writes both checkbox states back and
 * finishes; cancel finishes without writing anything.
 */
package com.valdelia.android.view.debug;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.singleton.DebugController;
import com.valdelia.android.view.BaseActivity;

public class DebugActivity extends BaseActivity {
	
	private CheckBox overrideOdometerView;
	private CheckBox simulateSraView;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_debug);
        // Initialized before initUI so the flag getters used for the checkboxes have the
        // controller ready.
        DebugController.getInstance().init(this);
        hideSoftInput();
        initUI();
    }
    
    private void initUI() {
        View navigationView = findViewById(R.id.navigationBar);
        ((TextView) navigationView.findViewById(R.id.title)).setText(getResources().getString(R.string.debug));

        // The back control is hidden, so the negative button is the only on-screen way to leave
        // without saving.
        navigationView.findViewById(R.id.backButtonContainer).setVisibility(View.GONE);

        navigationView.findViewById(R.id.buttonNegative).setVisibility(View.VISIBLE);
        ((Button) navigationView.findViewById(R.id.buttonNegative)).setText(R.string.cancel);
        navigationView.findViewById(R.id.buttonNegative).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((Button) navigationView.findViewById(R.id.button)).setText(getResources().getString(R.string.save));
        navigationView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                attemptSave();
            }
        });
        
        // Both rows use the same label and checkBox ids, so each lookup is scoped to its own row
        // view to avoid getting the other row's widgets.
        View view = findViewById(R.id.overrideOdometers);
        ((TextView)view.findViewById(R.id.label)).setText(R.string.auto_increment_odometers);
        overrideOdometerView = ((CheckBox)view.findViewById(R.id.checkBox));
        overrideOdometerView.setChecked(DebugController.getInstance().autoIncrementOdometersEnabled());
        
        view = findViewById(R.id.simulateSRA);
        ((TextView)view.findViewById(R.id.label)).setText(R.string.simulate_sra_received);
        simulateSraView = ((CheckBox)view.findViewById(R.id.checkBox));
        simulateSraView.setChecked(DebugController.getInstance().simulateSraReceivedEnabled());
    }
    
    private void attemptSave() {
    	// Both flags are written before finish, and each setter is given this activity as its
    	// context.
    	DebugController.getInstance().setAutoIncrementOdometers(this, overrideOdometerView.isChecked());
    	DebugController.getInstance().setSimulateSraReceived(this, simulateSraView.isChecked());
    	finish();
    }
}
