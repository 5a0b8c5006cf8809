package com.valdelia.android.view.logs;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valdelia.android.R;
import com.valdelia.android.api.APIHelper;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.BaseFragmentActivity;

/**
 * Prints the chosen logs on the device, through Android's print framework (KitKat and later). The
 * logs are drawn from the device's own data into the PDF template (APIHelper.getPdfDigestFile),
 * as the log preview is, so no network is needed; only older versions fetch the server's PDF
 * (LogsFragment.printLogsFromServer). The progress dialog shows while the page is drawn; a cancel
 * there ends the screen without printing.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class PrintActivity extends BaseFragmentActivity implements LogsPrintLoadingDialogFragment.LogsPrintLoadingListener {

    private static final String TAG = "PrintActivity";

    String[] logOfflineIDs;

    LogsPrintLoadingDialogFragment dialogFragment;

    /** Kept until the print framework has finished with the document it draws. */
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            logOfflineIDs = extras.getStringArray("extra_selected_log_ids");
        }

        // After a recreation the retained dialog is back already; a second one would stack on it.
        dialogFragment = (LogsPrintLoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("print_dialog");
        if (dialogFragment == null) {
            dialogFragment = LogsPrintLoadingDialogFragment.newInstance(this);
            dialogFragment.show(getSupportFragmentManager(), "print_dialog");
        }

        // The page is never shown: it only has to be drawn (its script lays out the logs) before
        // it is handed to the print framework.
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                dialogFragment.setProgress(newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                print();
            }
        });

        String html = LogsController.getInstance().generateLogsPreviewHTML(this, APIHelper.getPdfDigestFile(this), null, logOfflineIDs);
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    private void print() {
        if (dialogFragment.cancelled()) {
            finishCancel();
            return;
        }
        dialogFragment.dismissDialog();

        final PrintDocumentAdapter documentAdapter = webView.createPrintDocumentAdapter();
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        // The print framework drives the page's own adapter; when it is done with it (printed or
        // cancelled in the print screen) this screen closes.
        printManager.print(getString(R.string.app_name), new PrintDocumentAdapter() {
            @Override
            public void onStart() {
                documentAdapter.onStart();
            }

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback, Bundle extras) {
                documentAdapter.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                                WriteResultCallback callback) {
                documentAdapter.onWrite(pages, destination, cancellationSignal, callback);
            }

            @Override
            public void onFinish() {
                documentAdapter.onFinish();
                finishOK();
            }
        }, null);
    }

    /**
     * The dialog does not call this; a cancel is read from it when the page is drawn.
     */
    @Override
    public void onDismiss() {
        DebugLog.i(TAG, "onDismiss");
    }
}
