/*
 * Shows the selected logs as generated HTML in a WebView. The log IDs come from the launching
 * intent, LogsController builds the HTML from them together with the PDF digest file, and the
 * navigation bar shows a fixed title, hides its right button and closes the screen on back.
 */
package com.valdelia.android.view.logs.log;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APIHelper;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.view.BaseFragmentActivity;

/**
 * Shows an HTML preview of the selected logs.
 */
public class LogPreviewActivity extends BaseFragmentActivity
{
    private static final String TAG = "LogPreviewActivity";

    String[] logIDs;

    
    /**
     * requestWindowFeature has to come before setContentView, or Android throws when the feature
     * is requested.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_log_preview);

        // Get selected log IDs from Bundle object
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // If the intent has no extras, logIDs stays null and is passed to the HTML generator
            // as null.
            logIDs = extras.getStringArray("extra_selected_log_ids");
        }

        ((TextView)findViewById(R.id.navigationBar).findViewById(R.id.title)).setText(R.string.preview_logs_and_dvirs);
        findViewById(R.id.navigationBar).findViewById(R.id.button).setVisibility(View.INVISIBLE);
        findViewById(R.id.navigationBar).findViewById(R.id.backButtonContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // Show the generated preview HTML in a WebView
        WebView webview = (WebView)findViewById(R.id.webView);
        WebSettings settings = webview.getSettings();
        // A wide viewport with overview mode scales the page to fit the screen width, and the
        // built-in zoom controls let the user zoom in from there.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        String summary = LogsController.getInstance().generateLogsPreviewHTML(this, APIHelper.getPdfDigestFile(this), null, logIDs);
        // With a null base URL the WebView loads the HTML as about:blank, so any relative links in
        // it have nothing to resolve against.
        webview.loadDataWithBaseURL(null, summary, "text/html", "utf-8", null);
    }
    
}
