/*
 * Shows a web page named by the launching intent inside a WebView, under a navigation bar whose
 * title also comes from the intent. The extras give the URL, the title and whether to check
 * connectivity. Only when that check is asked for and no network is found does the activity swap
 * the WebView for an offline panel whose button dials support. Otherwise the page loads with
 * JavaScript on, and a WebViewClient keeps navigation inside the view while handing telephone
 * links to the system.
 */
package com.valdelia.android.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.DeviceUtil;

public class WebViewActivity extends BaseActivity {

    private static final String TAG = "WebViewActivity";

    String url;
    String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);

        // check for incoming arguments
        boolean checkNetwork = false;
        // Without extras, url and title stay null and checkNetwork stays false, so the
        // page-loading branch is taken.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("extra_url");
            title = extras.getString("extra_title");
            checkNetwork = extras.getBoolean("extra_check_network");
        }

        DebugLog.i(TAG, "url: "+ url);

        ((TextView) findViewById(R.id.navigationBar).findViewById(R.id.title)).setText(title);
        // INVISIBLE rather than GONE keeps the unused right button's space, so the title does not
        // shift sideways.
        findViewById(R.id.navigationBar).findViewById(R.id.button).setVisibility(View.INVISIBLE);
        findViewById(R.id.navigationBar).findViewById(R.id.backButtonContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // check for internet
        boolean networkAvailable = DeviceUtil.isNetworkAvailable(this);
        WebView webView = (WebView)findViewById(R.id.webView);
        View noNetworkView = findViewById(R.id.noNetworkView);
        DebugLog.i(TAG, "checkNetwork: " + checkNetwork + "  networkAvailable: " + networkAvailable);
        // Example: checkNetwork true while offline shows the panel; checkNetwork false loads the
        // page even when offline.
        if (checkNetwork && !networkAvailable) {
            webView.setVisibility(View.GONE);
            noNetworkView.setVisibility(View.VISIBLE);
            findViewById(R.id.callSupport).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dials the fixed support number through ACTION_VIEW on a tel: URI, which
                    // opens the dialer without placing the call.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:1\u2013555\u2013555\u20130100"));
                    startActivity(intent);
                }
            });

        } else {
            webView.setVisibility(View.VISIBLE);
            noNetworkView.setVisibility(View.GONE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);

            // Force links and redirects to open in the WebView instead of in a browser
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    boolean didShouldOverRideUrlLoading = false;
                    // A tel: link goes to the system dialer and is reported as handled. Returning
                    // false for every other URL lets the WebView load it itself rather than
                    // passing it to a browser.
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        didShouldOverRideUrlLoading = true;
                    }
                    return didShouldOverRideUrlLoading;
                }
            });

        }

    }

}
