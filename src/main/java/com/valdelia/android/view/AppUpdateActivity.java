/*
 * Shows a prompt that a newer app version is either required or merely available, chosen by the
 * "extra_app_upgrade_required" intent extra. onCreate fills the header and text views for that
 * case, stores the current time in "app_prefs" as the moment the prompt was shown, and wires the
 * download button to the store listing and the cross icon to finish(). The upgradeRequired flag
 * set in onCreate is read again by onKeyDown, so back closes the screen only for an optional
 * update. The required case also hides the cross icon, leaving no close control on screen.
 */
package com.valdelia.android.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.util.time.DateUtil;

public class AppUpdateActivity extends BaseActivity {

    /**
     * Starts false, so a launch without extras is handled as an optional update.
     */
    boolean upgradeRequired = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_app_update);

        String upgradeDate = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getBoolean yields false when the key is absent, which also falls into the optional
            // branch.
            upgradeRequired = extras.getBoolean("extra_app_upgrade_required");
            upgradeDate = extras.getString("extra_app_upgrade_date");
        }

        TextView headerView = (TextView) findViewById(R.id.appUpdateHeader);
        TextView textView1 = (TextView) findViewById(R.id.text1);
        TextView textView2 = (TextView) findViewById(R.id.text2);
        TextView textView3 = (TextView) findViewById(R.id.text3);
        View crossIcon = findViewById(R.id.crossIcon);

        if (upgradeRequired) {
            headerView.setText(R.string.app_update_required);
            textView1.setText(R.string.app_update_required_text_1);
            textView2.setText(R.string.app_update_required_text_2);
            textView3.setVisibility(View.GONE);
            crossIcon.setVisibility(View.GONE);
        } else {
            headerView.setText(R.string.app_update_available);
            textView1.setText(R.string.app_update_available_text_1);
            String str = getResources().getString(R.string.app_update_available_text_2);
            // upgradeDate stays null when the intent carried no extras; whatever DateUtil returns
            // is wrapped in grey bold font markup after the resource text.
            str += "<font color=#585858><b>" + DateUtil.displayPrettyDate(upgradeDate) + "</b></font>";
            // Html.fromHtml is what turns the font and bold tags into styling instead of showing
            // them as literal text.
            textView2.setText(Html.fromHtml(str));
            textView3.setText(R.string.app_update_available_text_3);
        }

        final String packageName = "com.valdelia.android";

        SharedPreferences prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Written with the synchronous commit(), so the value is on disk before onCreate
        // continues.
        editor.putLong("tutorial_app_upgrade_prompt_shown_time", System.currentTimeMillis());
        editor.commit();

        findViewById(R.id.appUpdateDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });

        crossIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean v = false;
        // Back is consumed (true is returned) in both cases; with a required update nothing else
        // happens, so back cannot dismiss the prompt.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!upgradeRequired) {
                finish();
            }
            v = true;
        } else {
            v = super.onKeyDown(keyCode, event);
        }
        return v;
    }


}
