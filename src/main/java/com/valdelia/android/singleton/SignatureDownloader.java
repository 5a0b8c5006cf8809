/*
 * Downloads signature images for logs and their inspection reports into app-private folders, one
 * file at a time. downloadSignatures collects the missing files as [url, filename, type] entries
 * in the shared urls list and starts the first download. Each download runs on a new thread, which
 * removes the head entry when done and, holding the instance lock, starts the next entry or clears
 * connecting. The connecting flag makes further downloadSignatures calls return immediately until
 * the list is drained.
 */
package com.valdelia.android.singleton;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valdelia.android.model.InspectionReport;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.HTTPConnection;
import com.valdelia.android.util.HTTPResponseObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SignatureDownloader {

    private static SignatureDownloader singleton = null;

    /**
     * Get singleton
     */
    public static SignatureDownloader getInstance(Context context) {
        // The context is used only when the first instance is created; later calls ignore it.
        if(singleton == null)
            singleton = new SignatureDownloader(context);

        return singleton;
    }

    private static final String TAG = "SignatureDownloader";

    /**
     * Set while a download chain is running; guarded by the instance lock in downloadSignatures
     * and in the thread's hand-off block.
     */
    private boolean connecting = false;
    private Context context;
    /**
     * Pending downloads in order, each a list of url, file name and the type "log" or "dvir"; the
     * head entry is the one currently downloading.
     */
    private List<List<String>> urls = new ArrayList<>();

    public SignatureDownloader(Context context){
        this.context = context.getApplicationContext();
    }

    public synchronized void downloadSignatures(List<Log> logsList){
        DebugLog.d(TAG, "downloadSignatures connecting: " + connecting + "    logs: " + logsList.size());
        if(connecting)
            return;
        connecting = true;

        // Iterates a copy so changes the caller makes to its list during the scan do not affect
        // it.
        List<Log> logs = new ArrayList<>();
        logs.addAll(logsList);

        File driverPath = new File(context.getFilesDir(), "sigs/logs");
        File dvirPath   = new File(context.getFilesDir(), "sigs/dvir");
        File file;

        for(Log log : logs){
            // A signature is queued only if its signed-at time, filename and url are all
            // non-empty, and the target file is missing and resolves inside its folder.
            if(!TextUtils.isEmpty(log.driver_signed_at) && !TextUtils.isEmpty(log.driver_signature_filename) && !TextUtils.isEmpty(log.driver_signature_url)) {
                file = new File(driverPath, log.driver_signature_filename);
                if(isInsideFolder(driverPath, file) && !file.exists()){
                    DebugLog.d(TAG, "downloadSignature log queue: " + log.toString());
                    urls.add(Arrays.asList(log.driver_signature_url, log.driver_signature_filename, "log"));
                }
            }

            // Inspection report signatures go to sigs/dvir; the mechanic and driver signatures of
            // each report are checked separately.
            for(InspectionReport dvir : log.inspection_reports){
                if(!TextUtils.isEmpty(dvir.mechanic_signed_at) && !TextUtils.isEmpty(dvir.mechanic_signature_filename) && !TextUtils.isEmpty(dvir.mechanic_signature_url)){
                    file = new File(dvirPath, dvir.mechanic_signature_filename);
                    if(isInsideFolder(dvirPath, file) && !file.exists()) {
                        DebugLog.d(TAG, "downloadSignature dvir.mechanic queue: " + dvir.toString());
                        urls.add(Arrays.asList(dvir.mechanic_signature_url, dvir.mechanic_signature_filename, "dvir"));
                    }
                }

                if(!TextUtils.isEmpty(dvir.driver_signed_at) && !TextUtils.isEmpty(dvir.driver_signature_filename) && !TextUtils.isEmpty(dvir.driver_signature_url)) {
                    file = new File(dvirPath, dvir.driver_signature_filename);
                    if(isInsideFolder(dvirPath, file) && !file.exists()) {
                        DebugLog.d(TAG, "downloadSignature dvir.driver queue: " + dvir.toString());
                        urls.add(Arrays.asList(dvir.driver_signature_url, dvir.driver_signature_filename, "dvir"));
                    }
                }
            }
        }

        // Nothing to fetch, so the flag is released at once; otherwise it stays set until the last
        // download thread empties the list.
        if(urls.size() == 0) {
            connecting = false;
            return;
        }

        downloadSignature(urls.get(0).get(0), urls.get(0).get(1), urls.get(0).get(2));
    }

    /**
     * Performs one download on a new thread, then hands off to the next entry. The chain is
     * sequential because each thread starts the next download only after removing its own entry.
     */
    private void downloadSignature(String url, String fileName, String type){
        File path = new File(context.getFilesDir(), TextUtils.equals("log", type) ? "sigs/logs" : "sigs/dvir");
        final File file = new File(path, fileName);

        DebugLog.d(TAG, "downloadSignature: " + url + "    type: " + type + "    exists: " + file.exists());

        final Thread thread = new Thread(new Runnable() {
            public void run() {
                // Rechecked on the worker thread. If two logs name the same file, the second entry
                // finds it already present and is skipped without a request.
                if(file.exists() || !isInsideFolder(path, file)){
                    urls.remove(0);
                } else {
                    HTTPResponseObject ho;

                    HTTPConnection connection = new HTTPConnection();
                    ho = connection.downloadFile(url, null, null, file.getAbsolutePath(), null);
                    // Removed before the status is examined, so a failed download is dropped
                    // rather than retried.
                    urls.remove(0);
                    switch (ho.statusCode) {
                        case 200:
                            if(file.exists()) {

                                SharedPreferences prefs;
                                SharedPreferences.Editor editor;
                                User user = GlobalData.getInstance().getUser(context);
                                if(user != null) {
                                    prefs = context.getSharedPreferences("user_prefs_" + user.id, Context.MODE_PRIVATE);
                                    // Recorded only for "log" signatures and only when the user's
                                    // preference is still empty, so the first log signature
                                    // downloaded stays stored.
                                    if (TextUtils.equals("log", type) && TextUtils.isEmpty(prefs.getString("last_signature_path", null))) { // only log signatures as the last signature image
                                        DebugLog.i(TAG, "update signature prefs: " + fileName);
                                        editor = prefs.edit();
                                        editor.putString("last_signature_path", fileName);
                                        editor.commit();
                                    }
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }

                // Under the same lock as downloadSignatures, so a new call cannot interleave
                // between the empty check and clearing connecting.
                synchronized (SignatureDownloader.this) {
                    if(urls.size() == 0)
                        connecting = false;
                    else
                        downloadSignature(urls.get(0).get(0), urls.get(0).get(1), urls.get(0).get(2));
                }
            }
        });
        thread.start();
    }

    /**
     * Resolves both paths canonically, so ".." segments and symbolic links are followed before
     * comparing. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            // The appended separator stops a sibling folder from matching: for base sigs/logs, a
            // file in sigs/logs2 does not start with "sigs/logs/".
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
}
