/*
 * Startup screen that turns off debug logging and benchmarking, initialises DebugController and
 * then routes the user after a short delay. When started from the launcher while it is not the
 * root of its task, it finishes at once instead of starting the flow again. Otherwise it marks ELD
 * screens 0 and 1 as not showing and schedules showWelcome on a Timer after 1.5 seconds.
 * showWelcome reads the stored authentication token from "keep_truckin_prefs", sets the
 * "app_start" flag, and opens the welcome, registration or main screen depending on the token and
 * which profile fields are empty.
 */
package com.valdelia.android.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.valdelia.android.R;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.DebugController;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.BenchmarkUtil;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.register.RegisterCarrierSearchActivity;
import com.valdelia.android.view.register.RegisterNextActivity;
import com.valdelia.android.view.register.WelcomeActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends BaseActivity {

    private static final String TAG = "SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        DebugLog.enableLogging(false);
        BenchmarkUtil.enable(false);
        DebugController.getInstance().init(this);

        // All three conditions together mean a launcher icon tap reached this activity inside an
        // existing task; finishing returns the user to that task as it was.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            finish();
        } else {
            ELDController.getInstance().setScreenShowing(0, false);
            ELDController.getInstance().setScreenShowing(1, false);

            // showWelcome runs on the Timer's own thread after 1500 ms, not on the main thread.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    showWelcome();
                }
            }, 1500L);
        }
    }

    private void showWelcome() {
        SharedPreferences preferences = getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);

        String token = preferences.getString("authentication_token", null);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("app_start", true);
        editor.commit();

        Intent intent;
        // With no stored token the user has not signed in and goes to the welcome screen.
        if (token == null) {
            intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
        } else {
            User user = GlobalData.getInstance().getUser(this);
            // The token is given to the API client before any signed-in screen opens; getUser's
            // result is dereferenced below, so a user must exist whenever a token does.
            APIClient.getInstance(this).setToken(token);
            APIClient.getInstance(this).setEldMessageAuthToken(this, token);
            // Example: empty carrier_name with an empty cycle goes to carrier search; a set
            // carrier_name with an empty first_name goes to RegisterNextActivity; all fields
            // filled opens MainActivity.
            if (TextUtils.isEmpty(user.carrier_name) && (TextUtils.isEmpty(user.cycle) || TextUtils.isEmpty(user.time_zone))) {
                intent = new Intent(this, RegisterCarrierSearchActivity.class);
            } else if (TextUtils.isEmpty(user.first_name)
                    || TextUtils.isEmpty(user.last_name)
                    || TextUtils.isEmpty(user.cycle)
                    || TextUtils.isEmpty(user.time_zone)) {
                intent = new Intent(this, RegisterNextActivity.class);
            } else {
                intent = new Intent(this, MainActivity.class);
            }
            startActivity(intent);
        }
        // Finishing in every branch keeps the splash screen out of the back stack.
        finish();
        // Replaces the default transition with a fade into the next screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
