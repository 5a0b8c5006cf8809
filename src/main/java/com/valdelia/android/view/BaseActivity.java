/*
 * Base class for plain activities: removes the title bar, reports start and stop to Google
 * Analytics while ignoring any error from it, and hides the soft keyboard on every pause. On
 * resume it may fetch the app config to check for an update, sets or clears keep-screen-on, and
 * records this activity's simple class name in AppState. The update check depends on pauseCount,
 * which onPause raises and onResume reads. The first onResume after creation sees 0, so the check
 * runs only on the resume that follows the first pause.
 */
package com.valdelia.android.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.api.APIDataParser;
import com.valdelia.android.api.APIHelper;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.AppState;
import com.valdelia.android.util.HTTPResponseObject;

public class BaseActivity extends Activity {

    /**
     * Counted per instance; because only the value 1 triggers the update check, later resumes skip
     * it, and a newly created instance counts from 0 again.
     */
    int pauseCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        } catch (Exception e) {
            // analytics errors are ignored
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        } catch (Exception e) {
            // analytics errors are ignored
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseCount++;

        hideSoftInput();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (pauseCount == 1) {
            // Check for an app update only on the resume after the first pause
            APIClient.getInstance(this).getAppConfig(this, new APICallback() {
                @Override
                public void callback(HTTPResponseObject responseObject) {
                    // Only a 200 response is acted on; any other status code is ignored without
                    // feedback.
                    switch (responseObject.statusCode) {
                        case 200:
                            APIHelper.checkForAppUpdate(BaseActivity.this, APIDataParser.getAppConfig(responseObject.response));
                            break;
                    }
                }
            });
        }

        // Check if we need to keep screen on
        if (LogsController.getInstance().eldEnabled(this) && GlobalData.getInstance().getQvsSelectedVehicleID(this) != null) {
            // The flag is cleared explicitly in the else branch because it stays on the window
            // from an earlier resume until removed.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        AppState.setCurrentActivity(this, getClass().getSimpleName());
    }

    public void hideSoftInput() {
        // Check if no view has focus:
        InputMethodManager inputManager = (InputMethodManager)
                this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus() returns null when nothing has focus; a new detached View then stands
        // in so getWindowToken() has an object to be called on.
        View view = this.getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
