/*
 * Shows one document passed in the "extra_document" intent extra: a title from its category, a
 * table of detail rows, and a WebView that renders the document's file. onCreate wires the
 * navigation bar and an overflow menu whose send item opens SendDocumentActivity and whose delete
 * item, after a confirmation dialog, marks the document deleted through DataManager and finishes.
 * initUI then builds the rows and starts the file load. The load runs on a background thread once
 * storage permission is held, either at once in initUI or later from onResume when permission
 * appears after being requested. A denial with "never ask again" sets a flag that onPostResume
 * turns into a dialog pointing to system settings.
 */
package com.valdelia.android.view.documents;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.Document;
import com.valdelia.android.permission.StoragePermissionUtil;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.Util;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.custom.KTDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DocumentActivity extends BaseFragmentActivity {
    final static private String TAG = "DocumentActivity";

    Document document;
    WebView webView;
    LinearLayout parentLayout;
    /**
     * Built once when the activity is created and reused by every showPermissionDialog call; its
     * button listener is set again before each show.
     */
    final KTDialogFragment dialog = KTDialogFragment.newInstance(R.string.need_storage_permission, R.string.allow_storage_access, R.string.change_settings, R.string.cancel);
    StoragePermissionUtil permissionUtil = new StoragePermissionUtil();
    /**
     * Whether the file load has already been started with permission held. onResume starts the
     * load only on the change from false to true, so the load runs once per activity even across
     * many resumes.
     */
    boolean initiallyHadPermission = false;
    /**
     * Set in onRequestPermissionsResult and cleared in onPostResume, so the dialog fragment is
     * shown from the resume path rather than from inside the permission callback.
     */
    boolean showPermissionDialog = false;
    /**
     * Directory that holds the document file, written by the download thread and read on the UI
     * thread to build the URL the WebView loads.
     */
    String baseURL = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_document);

        // get data from intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The rest of onCreate and initUI dereference document, so the caller must supply this
            // extra.
            document = (Document) extras.getSerializable("extra_document");
        }

        // navigation bar
        View navigationBar = findViewById(R.id.navigationBar);
        TextView title = (TextView) navigationBar.findViewById(R.id.title);
        title.setText(Util.upperCaseFirstLetters(document.category));
        navigationBar.findViewById(R.id.button).setVisibility(View.GONE);
        navigationBar.findViewById(R.id.buttonNegative).setVisibility(View.GONE);
        View backButtonContainer = navigationBar.findViewById(R.id.backButtonContainer);
        backButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCancel();
            }
        });

        View dotMenu = findViewById(R.id.dotMenuContainer);
        dotMenu.setVisibility(View.VISIBLE);
        dotMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(new ContextThemeWrapper(DocumentActivity.this, R.style.MainTheme), v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.document_overflow_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        DebugLog.d(TAG, "onMenuItemClick: " + item.toString());
                        // Menu items are matched by their displayed title against the localized
                        // strings, not by item id.
                        if (TextUtils.equals(item.toString(), getResources().getString(R.string.send))) {
                            Intent intentMessageActivity = new Intent(DocumentActivity.this, SendDocumentActivity.class);
                            // A one-element array under the same extra the list screen's
                            // multi-select uses, so SendDocumentActivity accepts one or many ids
                            // the same way.
                            intentMessageActivity.putExtra("extra_selected_doc_ids", new String[] { document.offline_id });
                            startActivityForResult(intentMessageActivity, 3001);
                        }
                        else if (TextUtils.equals(item.toString(), getResources().getString(R.string.delete))) {
                            final KTDialogFragment fragment = KTDialogFragment.newInstance(0, R.string.are_you_sure_you_want_to_delete_this_document, R.string.yes, R.string.no);
                            fragment.show(getSupportFragmentManager(), "delete_document");
                            fragment.setButtonClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DataManager database = DataManager.getInstance(getApplicationContext());
                                    // The "delete" action goes through upsert. The list screen
                                    // reloads on return from this activity whatever the result
                                    // code, so the row disappears there.
                                    database.upsert(document, "delete");

                                    finishOK();

                                    // Guarded because finishOK has already begun closing the
                                    // activity; dismiss is called only while the fragment is still
                                    // attached.
                                    if (fragment.isAdded()) {
                                        fragment.dismiss();
                                    }
                                }
                            });
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        // init docs view
        parentLayout = (LinearLayout) findViewById(R.id.linearLayout);

        // wire ui
        initUI();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers the case where permission was missing in initUI but is present now, for example
        // after the user granted it in the request dialog or in settings. webView was assigned in
        // initUI during onCreate, so it is set here.
        if (!initiallyHadPermission && permissionUtil.hasPermission(this)) {
            dismissPermissionDialog();

            initiallyHadPermission = true;
            new Thread(new ImageDownloadThread(document, webView)).start();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (this.showPermissionDialog) {
            this.showPermissionDialog = false;
            this.showPermissionDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result means the request was interrupted, so it is passed on unchanged.
        if (grantResults == null || grantResults.length == 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        switch (requestCode) {
            // 104 is the only request code handled here; a grant needs no action here because the
            // next onResume sees the permission and starts the load.
            case 104:
                // storage permission denied with "never ask again": offer the settings dialog
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permissions[0])) {
                    this.showPermissionDialog = true;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showPermissionDialog() {

        // After the user is sent to settings the dialog is closed; when they come back, onResume
        // checks the permission again.
        dialog.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // redirect user to phone's settings
                permissionUtil.goToSettings(DocumentActivity.this);
                dismissPermissionDialog();
            }
        });
        dialog.show(getSupportFragmentManager(), "DocumentActivity PermissionDialog");
    }

    private void dismissPermissionDialog() {
        // A no-op when the dialog was never shown, which is the usual case when onResume calls it.
        if (dialog != null && dialog.isAdded())
            dialog.dismiss();
    }

    // ----------------------------------- UI ----------------------------------------------------
    // -------------------------------------------------------------------------------------------
    private void initUI () {
        // row generation
        LayoutInflater mInflater = getLayoutInflater();
        TableLayout containerTableLayout = (TableLayout) findViewById(R.id.cardTableLayout);

        // Data Rows
        generateRow(getResources().getString(R.string.date), document.doc_date, mInflater, containerTableLayout);
        generateRow(getResources().getString(R.string.reference_number), document.ref_no, mInflater, containerTableLayout);
        // Fuel rows appear only when the category equals the localized fuel-receipt string.
        if (TextUtils.equals(document.category, getResources().getString(R.string.fuel_receipt))) {
            generateRow(getResources().getString(R.string.state), document.doc_json_fields.state, mInflater, containerTableLayout);
            // Builds the fuel text from whichever parts are present, adding ", " only when both
            // are. Cost "40" and volume "12" give "$40, 12 gallons"; only cost gives "$40"; only
            // volume gives "12 gallons"; neither gives an empty row.
            String fuel = "";
            fuel += TextUtils.isEmpty(document.doc_json_fields.fuel_cost) ? "" : "$"+document.doc_json_fields.fuel_cost;
            fuel += TextUtils.isEmpty(fuel) ? "" : (TextUtils.isEmpty(document.doc_json_fields.fuel_volume) ? "" : ", ");
            fuel += TextUtils.isEmpty(document.doc_json_fields.fuel_volume) ? "" : document.doc_json_fields.fuel_volume + " " + getResources().getString(R.string.gallons);
            generateRow(getResources().getString(R.string.fuel), fuel, mInflater, containerTableLayout);
        }
        generateRow(getResources().getString(R.string.notes), document.notes, mInflater, containerTableLayout);

        // Document
        webView = (WebView) findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        // Wide viewport with overview mode starts the page zoomed out to fit its width; built-in
        // zoom lets the user enlarge it.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);

        // Snapshot used by onResume to detect a later grant; without permission the request is
        // made and the load waits.
        initiallyHadPermission = permissionUtil.hasPermission(this);
        if (initiallyHadPermission) {
            new Thread(new ImageDownloadThread(document, webView)).start();
        } else {
            // Not allowed--request it!
            permissionUtil.permissionCheck(this);
        }
    }

    private void generateRow(String label, String description, LayoutInflater inflater, TableLayout tableLayout) {
        // row generation
        View row = inflater.inflate(R.layout.list_item_double, tableLayout, false);
        TextView labelTextView = (TextView) row.findViewById(R.id.label);
        labelTextView.setText(label);
        TextView descriptionTextView = (TextView) row.findViewById(R.id.description);
        descriptionTextView.setText(description);
        row.findViewById(R.id.button).setVisibility(View.GONE);

        // Each row goes in just before the table's last child, so rows keep call order and stay
        // above that last view. With one existing child, the first row gets index 0 and the next
        // gets index 1. With an empty table the index is -1, which appends.
        tableLayout.addView(row, tableLayout.getChildCount() - 1); // add before last view
    }

    /**
     * Does file and network work off the UI thread and uses the activity's files directory,
     * baseURL and runOnUiThread. It looks in two places, downloads from public_url when neither
     * holds a non-empty copy, and shows the result in the WebView.
     */
    private class ImageDownloadThread implements Runnable {
        Document document;
        WebView webView;

        public ImageDownloadThread(Document document, WebView webView) {
            this.document = document;
            this.webView = webView;
        }

        @Override
        public void run() {
            // create a no media file to hide it from media store
            createNoMediaFile(getApplicationContext());

            boolean success = false;
            // External and internal candidate directories; each resolves to a file named
            // doc_filename.
            String externalDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/valdelia/docs";
            String internalDirectoryPath = getFilesDir() + "/docs";
            File externalFile = new File(externalDirectoryPath, document.doc_filename);
            File internalFile = new File(internalDirectoryPath, document.doc_filename);

            DebugLog.d(TAG, "----------");
            DebugLog.d(TAG, "external file: " + externalFile.getAbsolutePath() + "  exists: " + externalFile.exists() + "  " + externalFile.length());
            DebugLog.d(TAG, "internal file: " + internalFile.getAbsolutePath() + "  exists: " + internalFile.exists() + "  " + internalFile.length());

            // A non-empty external copy wins; otherwise the internal directory is used for both
            // lookup and download, so new downloads always land in internal storage.
            if(externalFile.exists() && externalFile.length() > 0) {
                baseURL = externalDirectoryPath;
            }
            else {
                baseURL = internalDirectoryPath;
            }

            File file = new File(baseURL, document.doc_filename);
            DebugLog.d(TAG, "file: " + file.getAbsolutePath() + "  exists: " + file.exists() + "  " + file.length());

            try {
                // Only a non-empty file counts as cached. The empty file created just below is
                // treated as missing, and a file from a failed download is deleted, so it is
                // downloaded again next time.
                if (file.exists() && file.length() > 0) {
                    DebugLog.i(TAG, "document local file exists!");
                    success = true;
                }
                else {
                    // Creates the directory and an empty placeholder; the download below
                    // overwrites it, and a failed download deletes it.
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
            } catch (Exception e) {e.printStackTrace();}

            if (success == false) {
                // download from url
                HttpURLConnection connection = null;
                InputStream input = null;
                OutputStream output = null;
                try {
                    URL url = new URL(document.public_url);
                    DebugLog.i(TAG, "download document file from url: " + document.public_url);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // Only HTTP 200 writes the file; any other response leaves success false, so
                    // the placeholder is deleted below.
                    switch(connection.getResponseCode()) {
                        case HttpURLConnection.HTTP_OK:
                            input = connection.getInputStream();
                            output = new FileOutputStream(baseURL + "/" + document.doc_filename);

                            byte data[] = new byte[4096];
                            int count;
                            // Copies in 4096-byte chunks until read returns -1 at end of stream.
                            while ((count = input.read(data)) != -1) {
                                output.write(data, 0, count);
                            }
                            // Closed before success is set, so an error while closing leaves
                            // success false and the file is deleted.
                            output.close();
                            success = true;
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closing again is harmless for the stream already closed above and releases
                    // resources when an exception skipped that close.
                    try { if (input != null) input.close(); } catch (Exception e) { e.printStackTrace(); }
                    try { if (output != null) output.close(); } catch (Exception e) { e.printStackTrace(); }
                    if (connection != null) connection.disconnect();
                }
                if (!success) {
                    // Removes the empty or partial file so the next open does not treat it as
                    // cached.
                    file.delete();
                }
            }

            DebugLog.d(TAG, "success: " + success);
            if (success) {
                // WebView may only be touched on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("file:///" + baseURL + "/" + document.doc_filename);
                    }
                });
            }
        }
    }

    // in order to hide the folder in Gallery
    private void createNoMediaFile (Context context) {
        // Puts a ".nomedia" marker in both document directories. Both share one try, so an
        // exception on the external file skips the internal one; the exception is printed and the
        // download goes on.
        File noMediaExternal = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/valdelia/docs", ".nomedia");
        File noMediaInternal = new File(context.getFilesDir() + "/docs", ".nomedia");

        try {
            if (!noMediaExternal.exists()) {
                noMediaExternal.getParentFile().mkdirs();
                noMediaExternal.createNewFile();
            }
            if (!noMediaInternal.exists()) {
                noMediaInternal.getParentFile().mkdirs();
                noMediaInternal.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
