/*
 * Base class for fragment activities that mirrors BaseActivity (no title bar, analytics
 * start/stop, keyboard hidden on pause, one update check on the first resume after a pause,
 * keep-screen-on toggling) and adds helpers. Here AppState is updated before the update check, and
 * the same one-time resume also asks ELDController to check location services. finishOK and
 * finishCancel hide the keyboard, set a result and finish. saveFocusedEditText stores the id of a
 * focused EditText in the instance state, and focusOn later focuses a view by such an id after a
 * delay, treating -1 as no view.
 */
package com.valdelia.android.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.api.APIDataParser;
import com.valdelia.android.api.APIHelper;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.AppState;
import com.valdelia.android.util.HTTPResponseObject;

public class BaseFragmentActivity extends FragmentActivity {

    /**
     * Same rule as in BaseActivity: only the value 1 triggers the resume-time checks.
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
        AppState.setCurrentActivity(this, getClass().getSimpleName());

        if (pauseCount == 1) {
            // Check for an app update only on the resume after the first pause
            APIClient.getInstance(this).getAppConfig(this, new APICallback() {
                @Override
                public void callback(HTTPResponseObject responseObject) {
                    switch (responseObject.statusCode) {
                        case 200:
                            APIHelper.checkForAppUpdate(BaseFragmentActivity.this, APIDataParser.getAppConfig(responseObject.response));
                            break;
                    }
                }
            });

            // Runs only alongside the update check, on the first resume after a pause, not on
            // every resume.
            ELDController.getInstance().checkLocationServices(this);
        }

        if (LogsController.getInstance().eldEnabled(this) && GlobalData.getInstance().getQvsSelectedVehicleID(this) != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    protected void finishOK() {
        // Passes an empty Intent, so the caller receives RESULT_OK with no extras.
        finishOK(new Intent());
    }

    protected void finishOK(Intent returnIntent) {
        // The keyboard is hidden before finish() so it closes together with this screen.
        hideSoftInput();
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    protected void finishCancel() {
        hideSoftInput();
        Intent returnIntent = new Intent();
        // Cancel also returns a non-null, empty Intent rather than no data.
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    public void hideSoftInput() {
        // Check if no view has focus:
        InputMethodManager inputManager = (InputMethodManager)
                this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showSoftInput() {
        InputMethodManager inputManager = (InputMethodManager)
                this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput toggles: it shows the keyboard when hidden, but calling it while the
        // keyboard is already up hides it.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public void focusOn(final View parent, final int focusId) {
        // -1 is the value that means no view should receive focus.
        if (focusId != -1) {
            final View v = parent.findViewById(focusId);
            if (v != null) {

                // The 500 ms delay lets the layout finish before focusing; the runnable casts the
                // view to EditText, so focusId must name an EditText.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showSoftInput();
                        v.requestFocus();
                        // Places the caret after the last character: for text "abc" the length is
                        // 3 and setSelection(3, 3) puts the cursor at the end with nothing
                        // selected.
                        int len = ((EditText) v).getText().length();
                        ((EditText) v).setSelection(len, len);
                    }
                }, 500L);

            }
        }
    }

    public void saveFocusedEditText(Bundle outState, View rootView) {
        // Need to check if these edit texts have focus so we can bring back the soft input
        View focus = getCurrentFocus();
        // Saved only when the focused view is an EditText and the view found by that id under
        // rootView is the same object; a null focus fails the instanceof test, and focus outside
        // rootView or behind a duplicate id is not saved.
        if (rootView != null && focus instanceof EditText
                && focus.equals(rootView.findViewById(focus.getId()))) {
            outState.putInt("show_keyboard_and_focus_on", focus.getId());
        }
    }

}
