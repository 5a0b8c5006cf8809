package com.valdelia.android.api;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valdelia.android.R;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.AppConfig;
import com.valdelia.android.model.BaseModel;
import com.valdelia.android.model.CycleReset;
import com.valdelia.android.model.Defect;
import com.valdelia.android.model.Document;
import com.valdelia.android.model.DriverLocation;
import com.valdelia.android.model.ELDEvent;
import com.valdelia.android.model.ELDMessage;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.HOSAvailabilityTimes;
import com.valdelia.android.model.InspectionReport;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.Remark;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Violation;
import com.valdelia.android.service.ViolationAlertService;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.BenchmarkUtil;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.FileUtil;
import com.valdelia.android.util.HTTPConnection;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.util.RemoteLogUtil;
import com.valdelia.android.util.Util;
import com.valdelia.android.util.time.DateUtil;
import com.valdelia.android.view.AppUpdateActivity;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class has many static helper methods relating directly to our API
 *
 * @see APIDataParser
 */
public class APIHelper {

	private static final String TAG = "APIHelper";
    
    /**
     * Base name of the HTML template bundled in assets and of its copy in the cache directory. It
     * is used whenever no downloaded digest is recorded.
     */
    private static final String PDF_DIGEST_INITIAL = "a2590ebd71aea2ab29b83c09cf07d677";

    /**
     * Checks to see if we have any raw {@link ELDMessage} data to sync
     *
     * @param context
     * @return {@boolean} true if sync is needed, false if not
     */
    public static boolean isELDMessageDataSyncNeeded(Context context) {
        return DataManager.getInstance(context).getRawELDMessagesDataDirtyCount() > 0;
    }

    /**
     * Checks to see if we have any local data to sync for the bulk post, optionally including driver location data
     *
     * @param context
     * @param includeLocations
     * @return {@boolean} true if sync is needed, false if not
     */
    public static boolean isLocalDataSyncNeeded(Context context, boolean includeLocations) {

        return DataManager.getInstance(context).getBulkPostTotalDirtyCount(true, includeLocations) > 0;
    }

    /**
     * Determines if we have any local data that needs to sync, optionally including Driver Locations data
     *
     * @param context
     * @param includeLocations
     * @return true if there is a sync needed for any data, false if there is not
     */
    public static boolean isLocalDataDirty(Context context, boolean includeLocations) {

        return DataManager.getInstance(context).getTotalDirtyCount(includeLocations) > 0;
    }

    /**
     * Clears the `locked_at` column for every given offline_id
     *
     * @param context
     * @param offlineIDs
     */
    public static void clearLockedAtFlags(Context context,
                                          Map<String, BaseModel> offlineIDs) {

        BenchmarkUtil.start("clearLockedAtFlags");
        DebugLog.i(TAG, "================================================================================");
        DebugLog.i(TAG, "clear locked_at flags");
        DebugLog.i(TAG, "================================================================================");

        for (String offlineID : offlineIDs.keySet()) {

            // locked_at is reset to an empty string, not null, for each key in the map filled by
            // createBulkPostJSON.
            DataManager.getInstance(context).updateColumn(offlineID, "locked_at", "");
        }
        BenchmarkUtil.stop("clearLockedAtFlags");
    }

    /**
     * Take a {@link Log} object and get a JSONObject from it, this can be used in our bulk_post call<br>
     *
     * @param object
     * @return {@link JSONObject} of the {@link Log}, parsed with Gson
     */
    public static JSONObject createJSONObject(Log object) {

        JSONObject json = null;

        try {

            // serializeNulls writes null fields as explicit JSON null. The BaseModel overload uses
            // plain Gson, which omits them.
            json = new JSONObject(new GsonBuilder().serializeNulls().create().toJson(object));

            // An id of 0 is never sent.
            if (object.id == 0)
                json.remove("id");

            removeLocalAttributes(json);

            // A signature is attached only when the signed time, file name and local path are all
            // set. The value is a two-element array: the file name, then the Base64 file content.
            // If any of the three is empty, driver_signed_at is left as serialized.
            if (!TextUtils.isEmpty(object.driver_signed_at)
                    && !TextUtils.isEmpty(object.driver_signature_filename)
                    && !TextUtils.isEmpty(object.local_driver_signature_url)) {

                JSONArray jsonArray = new JSONArray();
                jsonArray.put(object.driver_signature_filename);

                File file = new File(object.local_driver_signature_url);
                // If the image file is missing or reads as empty, driver_signed_at is removed. A
                // signed time is therefore never sent without its image.
                if (!file.exists()) {
                    json.remove("driver_signed_at");

                } else {

                    // Base64.DEFAULT inserts line breaks into the encoded text.
                    String data = Util.getBase64Data(new File(object.local_driver_signature_url), Base64.DEFAULT);
                    if (!TextUtils.isEmpty(data)) {

                        jsonArray.put(data);
                        json.put("driver_signature", jsonArray);

                    } else {
                        json.remove("driver_signed_at");
                    }
                }
            }

        } catch (Exception e) {
            // The caller gets null if serialization itself failed, or the object built so far if a
            // later step threw.
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Take a {@link InspectionReport} object and get a JSONObject from it, this can be used in our bulk_post call<br>
     *
     * @param object
     * @return {@link JSONObject} of the {@link InspectionReport}, parsed with Gson
     */
    public static JSONObject createJSONObject(InspectionReport object) {

        JSONObject json = null;

        try {

            json = new JSONObject(new GsonBuilder().serializeNulls().create().toJson(object));

            if (object.id == 0)
                json.remove("id");

            removeLocalAttributes(json);

            if (!TextUtils.isEmpty(object.driver_signed_at)
                    && !TextUtils.isEmpty(object.driver_signature_filename)
                    && !TextUtils.isEmpty(object.local_driver_signature_url)) {

                JSONArray jsonArray = new JSONArray();
                jsonArray.put(object.driver_signature_filename);

                File file = new File(object.local_driver_signature_url);
                if (!file.exists()) {
                    json.remove("driver_signed_at");

                } else {

                    String data = Util.getBase64Data(new File(object.local_driver_signature_url), Base64.DEFAULT);

                    if (!TextUtils.isEmpty(data)) {

                        jsonArray.put(data);
                        json.put("driver_signature", jsonArray);

                    } else {
                        json.remove("driver_signed_at");
                    }
                }
            }

            // The mechanic signature follows the same rules as the driver's, with
            // mechanic_signed_at removed when the file is missing or empty.
            if (!TextUtils.isEmpty(object.mechanic_signed_at)

                    && !TextUtils.isEmpty(object.mechanic_signature_filename)
                    && !TextUtils.isEmpty(object.local_mechanic_signature_url)) {

                JSONArray jsonArray = new JSONArray();
                jsonArray.put(object.mechanic_signature_filename);

                File file = new File(object.local_mechanic_signature_url);
                if (!file.exists()) {
                    json.remove("mechanic_signed_at");

                } else {

                    String data = Util.getBase64Data(new File(object.local_mechanic_signature_url), Base64.DEFAULT);

                    if (!TextUtils.isEmpty(data)) {

                        jsonArray.put(data);
                        json.put("mechanic_signature", jsonArray);

                    } else {

                        json.remove("mechanic_signed_at");
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Take a {@link BaseModel} object and get a JSONObject from it, this can be used in our bulk_post call<br>
     * These are for all other objects other than {@link Log} and {@link InspectionReport}<br>
     *
     * @param object
     * @return {@link JSONObject} of the {@link BaseModel}, parsed with Gson
     */
    public static JSONObject createJSONObject(BaseModel object) {

        JSONObject json = null;

        try {

            // Plain Gson leaves null fields out of the output.
            json = new JSONObject(new Gson().toJson(object));
            if (object.id == 0)
                json.remove("id");

            removeLocalAttributes(json);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * This method will take a {@link BaseModel} and setup a deletion object
     * to destroy this object on the server side when its used in bulk_post<br>
     *
     * @param object
     * @return {@link JSONObject} of the deletion object for the {@link BaseModel}  that was set as deleted in the local database
     */
    public static JSONObject createDeleteObject(BaseModel object) {
        JSONObject json = new JSONObject();

        try {
            // A deletion object always carries offline_id and _destroy, and carries id only when
            // it is nonzero.
            if (object.id != 0)
                json.put("id", object.id);
            json.put("offline_id", object.offline_id);
            json.put("_destroy", true);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * This will delete any local attributes, as they are not needed on the server side<br>
     *
     * @param json
     */
    public static void removeLocalAttributes(JSONObject json) {
        try {

            // JSONObject.remove on an absent key just returns null, so this one list serves every
            // model type. Nested child lists are dropped here; logs re-add their inspection
            // reports as inspection_reports_attributes.
            json.remove("sync_status");
            json.remove("parent_id");
            json.remove("local_updated_at");
            json.remove("updated_at");
            json.remove("locked_at");

            json.remove("remarks");
            json.remove("violations");
            json.remove("inspection_reports");
            json.remove("defects");

            json.remove("last_x_hours_worked");

            json.remove("utc_start_time_long");
            json.remove("utc_end_time_long");

            json.remove("cycle_days");
            json.remove("cycle_hours");
            json.remove("cycle_start");

            json.remove("hours_worked");

            json.remove("local_driver_signature_url");
            json.remove("local_mechanic_signature_url");

            json.remove("logs_for_hours_worked");

            json.remove("start_x");
            json.remove("end_x");

            json.remove("time_long");
            json.remove("start_time_long");
            json.remove("end_time_long");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the pdf_template_digest file<br>
     *
     * @param context
     */
    public static void updatePdfDigestFile(final Context context) {
    	
        final AppConfig appConfig = GlobalData.getInstance().getAppConfig(context);
        final SharedPreferences sharedPreferences = context.getSharedPreferences("app_prefs", 0);
        final String currentDigest = sharedPreferences.getString("pdf_digest", null);
        String baseURL = context.getFilesDir() + "/valdelia/cache";
        // The bundled fallback is created first, so a usable template exists even if the download
        // below fails.
        prepareInitialDigestFile(context, baseURL);

        if (appConfig != null) {
            // Each template is stored as its digest followed by .html.
            final String filePath = baseURL + "/" + (TextUtils.isEmpty(currentDigest) ? PDF_DIGEST_INITIAL + ".html" : currentDigest + ".html");
            File localFile = new File(filePath);
            
            DebugLog.d(TAG, "pdfDigest: " + appConfig.pdf_template_digest + " vs local: " + currentDigest + "  localFile: " + localFile.toString() + "  " + localFile.length());
            // The template counts as current only when the stored digest matches the config and
            // that file is non-empty.
            if (TextUtils.equals(currentDigest, appConfig.pdf_template_digest) && (localFile.exists()) && (localFile.length() != 0)) {
            	DebugLog.d(TAG, "PDF digest file is up to date");
            	
            } else {
	
	            DebugLog.d(TAG, "UPDATE: downloading pdfDigestFile from URL: " + appConfig.pdf_template_url);
	            // The download goes to the new digest's file name, so the current file stays
	            // untouched while it runs.
	            final String localFileName = baseURL + "/" + appConfig.pdf_template_digest + ".html";
	            new HTTPConnection().downloadFile(appConfig.pdf_template_url, null, null, localFileName, new HTTPConnection.HTTPConnectionListener() {
	                @Override
	                public void downloadProgress(int progress, HTTPResponseObject response) {
	                    if (progress == 100) {
	
	                        DebugLog.d(TAG, "pdfDigestFile downloaded to: " + localFileName);
	
	                        try {
	
	                            File fileDigest = new File(localFileName);
	
	                            DebugLog.d(TAG, "checking pdfDigestFile... " + fileDigest.getAbsolutePath()
	                                    + " size: " + fileDigest.length()
	                                    + " vs contentLength: " + response.contentLength);
	
	                            if (fileDigest.exists() && (fileDigest.length() != 0)) {
	
	                                // The stored digest switches only when the full content length
	                                // arrived. A short or empty download keeps the previous
	                                // template in use and is retried on a later call, since the
	                                // digests still differ.
	                                if (fileDigest.length() == response.contentLength) {
	
	                                    DebugLog.d(TAG, "pdfDigestFile download success!");
	
	                                    SharedPreferences.Editor editor = sharedPreferences.edit();
	                                    editor.putString("pdf_digest", appConfig.pdf_template_digest);
	                                    editor.commit();
	
	                                }
	                            } else {
	                                DebugLog.w(TAG, "pdfDigestFile does not exist or fileSize is 0...");
	                            }
	
	                        } catch (Exception e) {
	                            e.printStackTrace();
	                        }
	                    }
	                }
	            });
            }
            
        }
    }

    /**
     * This will get the pdfDigest file<br>
     *
     * @param context
     * @return {@link File} pdf_template_digest file
     */
    public static File getPdfDigestFile(Context context) {
        String baseURL = context.getFilesDir() + "/valdelia/cache";

        SharedPreferences sharedPreferences = context.getSharedPreferences("app_prefs", 0);
        String currentDigest = sharedPreferences.getString("pdf_digest", null);

        String htmlFile = baseURL + "/" + (TextUtils.isEmpty(currentDigest) ? PDF_DIGEST_INITIAL + ".html" : currentDigest + ".html");

        File fileDigest = new File(htmlFile);
        DebugLog.d(TAG, "getPdfDigestFile: " + fileDigest.getAbsolutePath() + " size: "
                + fileDigest.length());

        // asset was missing, getting it on next sync
        if (!fileDigest.exists() || fileDigest.length() == 0) {
            // Clearing the stored digest makes the next updatePdfDigestFile see a mismatch and
            // download again. Meanwhile the bundled template is returned. putString with null
            // removes the key.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("pdf_digest", null);
            editor.commit();

            prepareInitialDigestFile(context, baseURL);
            fileDigest = new File(baseURL + "/" +PDF_DIGEST_INITIAL + ".html");
        }

        return fileDigest;
    }

    /**
     * create initial html for pdf generation
     *
     * @param context
     * @param baseURL
     */
    public static void prepareInitialDigestFile(final Context context, final String baseURL) {
        File fileInitial = new File(baseURL + "/" + PDF_DIGEST_INITIAL + ".html");
        // An existing non-empty copy is kept. An empty file left by a failed copy is rebuilt on
        // the next call.
        if (!fileInitial.exists() || fileInitial.length() == 0) {
            DebugLog.d(TAG, "creating initial pdfDigestFile: " + PDF_DIGEST_INITIAL + ".html");
            try {

                fileInitial.getParentFile().mkdirs();
                fileInitial.createNewFile();

                FileUtil.copyFile(context.getResources().getAssets().open(PDF_DIGEST_INITIAL + ".html"), fileInitial);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the JSON body for the bulk_post sync call from all dirty local data<br>
     *
     * @param context
     * @param offlineIDs This is a map of {@link BaseModel} as a Map so we can clear the locked_at attributes later
     * @param updateLockedAt If set to true, will set the object's locked_at column to its local_updated_at
     * @param postAll If set to true will send up all data without the 500 row limit
     * @return {@link JSONObject} of all the bulk post data to send up to the server
     */
    public static JSONObject createBulkPostJSON(Context context,
                                                Map<String, BaseModel> offlineIDs,
                                                boolean updateLockedAt,
                                                boolean postAll) {

        DataManager database = DataManager.getInstance(context);

        int logDataDirtyCount = database.getBulkPostTotalDirtyCount(false, true);
        // ELD messages join the bulk post only when 50 or fewer rows counted here are dirty, or
        // when postAll is set. At 51 dirty rows they are left out of this post entirely.
        final boolean postELDMessages = (logDataDirtyCount <= 50) || postAll;

        database.batchStart();

        // Logs / events:
        List<Log> logs = database.getAllLogs("synced");
        List<Event> events = database.getAllEvents("synced");
        List<Remark> remarks = database.getAllRemarks("synced");
        List<Violation> violations = database.getAllViolations("synced");
        List<InspectionReport> inspectionReports = database.getAllInspectionReports("synced");
        List<CycleReset> cycleResets = database.getAllCycleResets("synced");
        List<Defect> defects = database.getAllDefects("synced");
        List<DriverLocation> locations = new ArrayList<DriverLocation>();
		String[] selections = new String[] {"synced", "synced_needs_gps", "pending"};
        // ELD events are selected by three statuses, while the other tables pass only "synced".
        // ELD events and locations have no delete branch, so they are always sent as full objects.
        List<ELDEvent> eldEvents = database.getAllELDEvents(selections);

        LinkedHashMap<String, JSONObject> rawELDMessages = new LinkedHashMap<String, JSONObject>();
        
        List<Document> documents = database.getAllDocuments("synced");

        JSONObject json = new JSONObject();
        JSONArray jsonEvents = new JSONArray();
        JSONArray jsonLogs = new JSONArray();
        JSONArray jsonRemarks = new JSONArray();
        JSONArray jsonViolations = new JSONArray();
        JSONArray jsonCycleResets = new JSONArray();
        JSONArray jsonLocations = new JSONArray();
        JSONArray jsonELDEvents = new JSONArray();
        JSONArray jsonELDMessages = new JSONArray();
        JSONArray jsonDocuments = new JSONArray();

        if (postELDMessages)
            rawELDMessages = database.getAllRawELDMessagesLegacy("synced", postAll ? null : "500"); // limiting to 500 messages unless we are posting everything

        // when there a huge number of locations and ELD messages it may lead to memory problem
        // here, limit can be applied to 500 for all tables with option to override 
        // -- locations data is only added to bulk post if rawELDMessages + logDataDirtyCount < 500
        if (rawELDMessages.size() + logDataDirtyCount < 500)
        	locations = database.getAllLocations("synced", postAll ? null : "500");

        try {

            // EVENTS
            for (Event event : events) {

                if (TextUtils.equals(event.sync_status, "delete"))
                    jsonEvents.put(createDeleteObject(event));
                else
                    jsonEvents.put(createJSONObject(event));

                // Every row sent is recorded by offline_id so clearLockedAtFlags can reset exactly
                // these rows. Rows from different tables that share an offline_id collapse into
                // one map entry.
                if (offlineIDs != null)
                    offlineIDs.put(event.offline_id, event);

                // With updateLockedAt, locked_at is set to the local_updated_at value that is
                // being sent.
                if (updateLockedAt)
                    database.updateColumn(event.offline_id, "locked_at", event.local_updated_at);
            }

            // REMARKS
            for (Remark remark : remarks) {
                if (TextUtils.equals(remark.sync_status, "delete")) {
                    jsonRemarks.put(createDeleteObject(remark));
                } else {
                    jsonRemarks.put(createJSONObject(remark));
                }

                if (offlineIDs != null) {
                    offlineIDs.put(remark.offline_id, remark);
                }

                if (updateLockedAt) {
                    database.updateColumn(remark.offline_id, "locked_at", remark.local_updated_at);
                }
            }

            // VIOLATIONS
            for (Violation violation : violations) {
                if (TextUtils.equals(violation.sync_status, "delete")) {
                    jsonViolations.put(createDeleteObject(violation));
                } else {
                    jsonViolations.put(createJSONObject(violation));
                }

                if (offlineIDs != null) {
                    offlineIDs.put(violation.offline_id, violation);
                }

                if (updateLockedAt) {
                    database.updateColumn(violation.offline_id, "locked_at", violation.local_updated_at);
                }
            }

            // CYCLE RESETS
            for (CycleReset cycleReset : cycleResets) {
                if (TextUtils.equals(cycleReset.sync_status, "delete")) {
                    jsonCycleResets.put(createDeleteObject(cycleReset));
                } else {
                    jsonCycleResets.put(createJSONObject(cycleReset));
                }

                if (offlineIDs != null) {
                    offlineIDs.put(cycleReset.offline_id, cycleReset);
                }

                if (updateLockedAt) {
                    database.updateColumn(cycleReset.offline_id, "locked_at", cycleReset.local_updated_at);
                }
            }

            // LOGS
            for (Log log : logs) {
                // Overloads are chosen by static type. Log and InspectionReport get serializeNulls
                // and signature handling; every other model goes through the BaseModel overload.
                // Logs are never sent as delete objects.
                JSONObject jsonLog = createJSONObject(log);

                if (offlineIDs != null) {
                    offlineIDs.put(log.offline_id, log);
                }

                if (updateLockedAt) {
                    database.updateColumn(log.offline_id, "locked_at", log.local_updated_at);
                }

                JSONArray jsonInspectionReports = new JSONArray();
                // Inspection reports are sent only nested in their parent log, matched by
                // parent_id against the log's offline_id. A report whose log is not in logs is not
                // sent, not recorded and not locked. Defects nest the same way under their
                // inspection report.
                for (InspectionReport inspection : inspectionReports) {
                    if (TextUtils.equals(inspection.parent_id, log.offline_id)) {

                        JSONObject jsonInspectionReport;

                        if (TextUtils.equals(inspection.sync_status, "delete")) {
                            jsonInspectionReport = createDeleteObject(inspection);
                        } else {
                            jsonInspectionReport = createJSONObject(inspection);
                        }

                        JSONArray jsonDefects = new JSONArray();
                        for (Defect defect : defects) {
                            if (TextUtils.equals(defect.parent_id, inspection.offline_id)) {

                                if (TextUtils.equals(defect.sync_status, "delete")) {
                                    jsonDefects.put(createDeleteObject(defect));
                                } else {
                                    jsonDefects.put(createJSONObject(defect));
                                }

                                if (offlineIDs != null) {
                                    offlineIDs.put(defect.offline_id, defect);
                                }

                                if (updateLockedAt) {
                                    database.updateColumn(defect.offline_id, "locked_at", defect.local_updated_at);
                                }
                            }
                        }

                        if (jsonDefects.length() > 0) {
                            jsonInspectionReport.put("defects_attributes", jsonDefects);
                        }

                        if (jsonInspectionReport.length() > 0) {
                            jsonInspectionReports.put(jsonInspectionReport);
                        }

                        if (offlineIDs != null) {
                            offlineIDs.put(inspection.offline_id, inspection);
                        }

                        if (updateLockedAt) {
                            database.updateColumn(inspection.offline_id, "locked_at", inspection.local_updated_at);
                        }
                    }
                }

                if (jsonInspectionReports.length() > 0) {
                    jsonLog.put("inspection_reports_attributes", jsonInspectionReports);
                }

                jsonLogs.put(jsonLog);
            }

            // LOCATIONS
            if (locations.size() > 0) {
                for (DriverLocation location : locations) {
                    jsonLocations.put(createJSONObject(location));

                    if (offlineIDs != null) {
                        offlineIDs.put(location.offline_id, location);
                    }

                    if (updateLockedAt) {
                        database.updateColumn(location.offline_id, "locked_at", location.local_updated_at);
                    }
                }
            }

            // ELD EVENTS
            for (ELDEvent eldEvent : eldEvents) {
                jsonELDEvents.put(createJSONObject(eldEvent));

                if (offlineIDs != null) {
                    offlineIDs.put(eldEvent.offline_id, eldEvent);
                }

                if (updateLockedAt) {
                    database.updateColumn(eldEvent.offline_id, "locked_at", eldEvent.local_updated_at);
                }
            }

            // ELD MESSAGES
            if (postELDMessages) {
                for (String offlineID : rawELDMessages.keySet()) {
                    jsonELDMessages.put(rawELDMessages.get(offlineID));

                    // A bare ELDMessage holding only offline_id and type stands in for each raw
                    // message in offlineIDs. If the JSON has no "type", type stays unset and the
                    // message is still sent.
                    ELDMessage eldMessage = new ELDMessage();
                    eldMessage.offline_id = offlineID;

                    try {
                        eldMessage.type = rawELDMessages.get(offlineID).getString("type");
                    } catch (Exception e) {
                    }

                    if (offlineIDs != null) {
                        offlineIDs.put(offlineID, eldMessage);
                    }
                }
            }
            
            // DOCUMENTS
            for (Document doc : documents) {
				// Each document has its own try, so one failure does not stop the others. The
				// offlineIDs and locked_at updates sit outside the try and run even when
				// conversion fails.
				try {
					if (TextUtils.equals(doc.sync_status, "delete")) 
						jsonDocuments.put(createDeleteObject(doc));
					else {
	            
						File file = new File(doc.local_url);
						
						// doc_data is read from the local file just before serialization. Empty
						// data is still sent; only a remote log records it.
						doc.doc_data = Util.getBase64Data(file, Base64.DEFAULT);
	
						if (TextUtils.isEmpty(doc.doc_data)) 
							RemoteLogUtil.sendRemoteLog(context, "No document data found for: " + doc.toString() 
									+ "  file: " + file.getAbsolutePath() + " exists: " + file.exists() + " length: " + file.length());
						
						jsonDocuments.put(APIDataParser.getJsonObjectFromDocument(doc));
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (offlineIDs != null)
					offlineIDs.put(doc.offline_id, doc);
				
				if (updateLockedAt)
					database.updateColumn(doc.offline_id, "locked_at", doc.local_updated_at);
                
			}

            database.batchEnd();

            // Keys are added only after every loop finishes. An exception in any loop therefore
            // returns an empty object, never a partial body.
            json.put("events", jsonEvents);
            json.put("logs", jsonLogs);
            json.put("remarks", jsonRemarks);
            json.put("violations", jsonViolations);
            json.put("cycle_resets", jsonCycleResets);
            json.put("driver_locations", jsonLocations);
            json.put("eld_events", jsonELDEvents);
            json.put("eld_messages", jsonELDMessages);
            json.put("docs", jsonDocuments);


        } catch (Exception e) {
            e.printStackTrace();

            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);

                List<String> remoteLogs = new ArrayList<String>();
                remoteLogs.add("logs.size: " + logs.size());
                remoteLogs.add("events.size: " + events.size());
                remoteLogs.add("remarks.size: " + remarks.size());
                remoteLogs.add("violations.size: " + violations.size());
                remoteLogs.add("inspectionReports.size: " + inspectionReports.size());
                remoteLogs.add("cycleResets.size: " + cycleResets.size());
                remoteLogs.add("defects.size: " + defects.size());
                remoteLogs.add("locations.size: " + locations.size());
                remoteLogs.add("eldEvents.size: " + eldEvents.size());
                remoteLogs.add("eldMessages.size: " + rawELDMessages.size());
                remoteLogs.add("logDataDirtyCount: " + logDataDirtyCount);
                remoteLogs.add("documentDirtyCount: " + documents.size());
                // The stack trace goes up together with each list's size. Any failure while
                // sending it is only printed.
                RemoteLogUtil.sendRemoteLog(context, "create bulk post json exception: " + sw.toString(), remoteLogs, true);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return json;
    }

    /**
     * Builds the JSON body for syncing the raw ELD message data
     *
     * @param context
     * @param offlineIDs This is a list that gets filled with the offlineIDs of the messages added to the JSON
     * @param postAll If set to true will send up all messages without the 500 row limit
     * @return {@link JSONObject} to send to the server for syncing the ELD message data
     */
    public static JSONObject createELDMessageDataJSON(Context context,
                                                      List<String> offlineIDs,
                                                      boolean postAll) {

        DataManager database = DataManager.getInstance(context);

        JSONObject json = new JSONObject();
        JSONArray jsonELDMessages = new JSONArray();

        // Messages come back keyed by offline_id in the map's insertion order. A null limit means
        // no limit; otherwise at most 500 are returned. offlineIDs receives the keys in the same
        // order as the JSON array.
        LinkedHashMap<String, JSONObject> rawELDMessages = database.getAllRawELDMessages(postAll ? null : "500");

        try {

            for (String offlineID : rawELDMessages.keySet()) {
                jsonELDMessages.put(rawELDMessages.get(offlineID));

                ELDMessage eldMessage = new ELDMessage();
                eldMessage.offline_id = offlineID;

                try {
                    eldMessage.type = rawELDMessages.get(offlineID).getString("type");
                } catch (Exception e) {
                }

                DebugLog.v(TAG, "preparing eld message: " + eldMessage.type + "    " + eldMessage.offline_id);

                if (offlineIDs != null) {
                    offlineIDs.add(offlineID);
                }
            }

            json.put("eld_messages", jsonELDMessages);

        } catch (Exception e) {
            e.printStackTrace();

            // sending the exception up
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);

                List<String> remoteLogs = new ArrayList<String>();
                remoteLogs.add("eldMessages.size: " + rawELDMessages.size());
                RemoteLogUtil.sendRemoteLog(context, "create eld message data json exception: " + sw.toString(), remoteLogs, true);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return json;
    }

    /**
     * Removes an auto saved email from the stored values in the user's prefs<br>
     *
     * @param context
     * @param email
     */
    public static void removeAutoCompleteEmail(Context context, String email) {

        ArrayList<String> emailList = getAutoCompleteEmail(context);
        User user = GlobalData.getInstance().getUser(context);

        if (emailList.contains(email)) {
            emailList.remove(email);
            Util.setStringArrayPref(context, "user_prefs_" + user.id, "auto_complete_emails", emailList);
        }
    }

    /**
     * Removes an auto saved phone number from the stored values in the user's prefs
     *
     * @param context
     * @param phone
     */
    public static void removeAutoCompletePhone(Context context, String phone) {

        ArrayList<String> phoneList = getAutoCompletePhone(context);
        User user = GlobalData.getInstance().getUser(context);

        if (phoneList.contains(phone)) {
            phoneList.remove(phone);
            Util.setStringArrayPref(context, "user_prefs_" + user.id, "auto_complete_phones", phoneList);
        }
    }

    /**
     * Saves an email to the autocomplete directory, so we can use this value on other screens in the app for faster entry<br>
     *
     * @param context
     * @param email
     */
    public static void saveAutoCompleteEmail(Context context, String email) {

        ArrayList<String> emailList = getAutoCompleteEmail(context);
        User user = GlobalData.getInstance().getUser(context);

        // The contains check keeps entries unique; new ones are appended in insertion order.
        if (!emailList.contains(email)) {
            emailList.add(email);
            Util.setStringArrayPref(context, "user_prefs_" + user.id, "auto_complete_emails", emailList);
        }
    }

    /**
     * Saves a phone number to the autocomplete directory, so we can use this value on other screens in the app for faster entry<br>
     *
     * @param context
     * @param phone
     */
    public static void saveAutoCompletePhone(Context context, String phone) {

        ArrayList<String> phoneList = getAutoCompletePhone(context);
        User user = GlobalData.getInstance().getUser(context);

        if (!phoneList.contains(phone)) {
            phoneList.add(phone);
            Util.setStringArrayPref(context, "user_prefs_" + user.id, "auto_complete_phones", phoneList);
        }
    }

    /**
     * Getting a list of emails from the autocomplete directory, we can save down multiple and pull out many email addresses<br>
     *
     * @param context
     * @return List of emails
     */
    public static ArrayList<String> getAutoCompleteEmail(Context context) {

        // Autocomplete lists live in a preference file named after the user id, so each user keeps
        // separate entries. A null user throws NullPointerException here and in the save and
        // remove methods.
        User user = GlobalData.getInstance().getUser(context);
        return Util.getStringArrayPref(context, "user_prefs_" + user.id, "auto_complete_emails");
    }

    /**
     * Getting a list of phone numbers from the autocomplete directory, so we can use this value on other screens in the app for faster data entry
     *
     * @param context
     * @return List of phone numbers
     */
    public static ArrayList<String> getAutoCompletePhone(Context context) {

        User user = GlobalData.getInstance().getUser(context);
        return Util.getStringArrayPref(context, "user_prefs_" + user.id, "auto_complete_phones");
    }

    /**
     * Saves a vehicle ID as one of the last 3 most recent vehicle IDs that the driver used in the app<br>
     *
     * @param context
     * @param id
     */
    public static void saveRecentVehicleID(Context context, int id) {

        ArrayList<String> vehicleIDs = getRecentVehicleIDs(context);
        String vehicleID = String.valueOf(id);

        DebugLog.i(TAG, "saveRecentVehicleID: " + id + "    current: " + vehicleIDs.toString());

        if (vehicleIDs.contains(vehicleID)) {
            vehicleIDs.remove(vehicleID);
        }

        vehicleIDs.add(0, vehicleID);

        // remove(3) with an int picks the index overload and drops everything past the third
        // entry. remove(vehicleID) above uses the String overload. For example, [5, 7, 9] saving 7
        // gives [7, 5, 9], and then saving 3 gives [3, 7, 5].
        while (vehicleIDs.size() > 3) { // keep at most 3 vehicle IDs
            vehicleIDs.remove(3);
        }

        // The list is kept in the shared app_prefs file rather than a per-user file, so every user
        // on the device shares it.
        Util.setStringArrayPref(context, "app_prefs", "recent_vehicles", vehicleIDs);
    }

    /**
     * Gets a list of the last 3 recent vehicle IDs that the driver used in the app<br>
     *
     * @param context
     * @return List of the recent vehicle IDs used in the app
     */
    public static ArrayList<String> getRecentVehicleIDs(Context context) {
        return Util.getStringArrayPref(context, "app_prefs", "recent_vehicles");
    }

    /**
     * Shows the app update screen when the app config has a force upgrade date: as an optional prompt
     * (at most once a day) before that date, and as a required update from that date on<br>
     *
     * @param activity
     * @param appConfig
     */
    public static void checkForAppUpdate(final Activity activity,
                                         final AppConfig appConfig) {

        if (appConfig != null) {

            final String today = DateUtil.getDate();

            DebugLog.i(TAG, "checkForAppUpdate activity: " + ((activity == null) ? null : activity.getClass().getSimpleName()) +
                    "    force_upgrade_on: " + appConfig.force_upgrade_on + "    today: " + today);

            if (!TextUtils.isEmpty(appConfig.force_upgrade_on)) {

                Intent intent = new Intent(activity, AppUpdateActivity.class);

                // isDestroyed() exists only from API 17 (JELLY_BEAN_MR1), so older devices check
                // isFinishing() alone. No activity is started from a null, finishing or destroyed
                // one.
                if ((activity != null)

                        && !activity.isFinishing()
                        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed())) {

                    // This is a string comparison, so it matches date order only when both values
                    // share the same year-first, zero-padded format. Before the force date the
                    // update is optional; on or after it the update is required.
                    if (today.compareTo(appConfig.force_upgrade_on) < 0) {

                        // A missing timestamp reads as 0, so the first check always passes. After
                        // that, the prompt shows only once more than DAY_IN_MILLIS has passed
                        // since the stored time.
                        long timeShown = activity.getSharedPreferences("app_prefs", 0).getLong("tutorial_app_upgrade_prompt_shown_time", 0);
                        if ((System.currentTimeMillis() - timeShown) > DateUtils.DAY_IN_MILLIS) {

                            intent.putExtra("extra_app_upgrade_date", appConfig.force_upgrade_on);
                            intent.putExtra("extra_app_upgrade_required", false);
                            activity.startActivity(intent);

                        }

                    } else {

                        // The required update screen is not limited to once a day; it opens on
                        // every call from the force date on.
                        intent.putExtra("extra_app_upgrade_required", true);
                        activity.startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * This schedules the local notifications for when the driver is in violation, it will remind them when they are approaching<br>
     *
     * @param context
     * @param events
     */
    public static void scheduleViolationAlerts(Context context,
                                               List<Event> events) {

        User user = GlobalData.getInstance().getUser(context);

        // Cancel previous alerts
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Both PendingIntents target the same service and action and differ only by request code,
        // 2 or 3. Intent extras are not part of PendingIntent matching, so these bare intents
        // still cancel alarms that were set with title and message extras.
        Intent intentWarning = new Intent(context, ViolationAlertService.class);
        intentWarning.setAction("com.valdelia.android");
        PendingIntent pendingIntentWarning = PendingIntent.getService(context, 2, intentWarning, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentViolation = new Intent(context, ViolationAlertService.class);
        intentViolation.setAction("com.valdelia.android");
        PendingIntent pendingIntentViolation = PendingIntent.getService(context, 3, intentViolation, PendingIntent.FLAG_UPDATE_CURRENT);

        // Cancelling happens before the early returns below, so no earlier alarm survives when
        // nothing new is scheduled.
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntentWarning);
            alarmManager.cancel(pendingIntentViolation);
        }

        if ((events == null) || (events.size() == 0) || (user == null))
            return;

        HOSAvailabilityTimes availability = LogsController.getInstance().getAvailabilityTimesForActiveCycle();
        // The last event in the list is taken as the driver's current status.
        Event currentEvent = events.get(events.size() - 1);

        // Don't schedule an alarm if alerts are set to never, if the driver is not driving or if already in violation.
        if (TextUtils.equals(user.violation_alerts, "never")
                || !TextUtils.equals(currentEvent.type, "driving")
                || availability.is_driver_in_violation())
            return;

        // get_nearest_violation_time is treated as seconds and scaled to milliseconds.
        // selectedHour is the user's alert lead time in minutes, also turned into milliseconds.
        // For example, 7,200 s left and a 60 minute setting give 7,200,000 and 3,600,000 ms. The
        // warning then fires after 3,600,000 ms and the violation alarm after 7,200,000 ms.
        int remainingTimeInMiliseconds = availability.get_nearest_violation_time(user.cycle) * 1000;
        int selectedHour = user.get_violation_alert_time() * 60 * 1000;
        int alertBeforePolicyTimeWindow = Math.max(remainingTimeInMiliseconds - selectedHour, 0);

        int bufferWindowTime = 500;
        // The 500 ms buffer still schedules the warning when the time left is just short of the
        // lead time. Math.max then clamps the delay to 0, so the warning fires at once. For
        // example, 3,599,700 ms left with a 3,600,000 ms setting passes this check and fires
        // immediately. A setting of 0 schedules no warning at all.
        if (selectedHour > 0 && (remainingTimeInMiliseconds + bufferWindowTime) > selectedHour) {

            // Intent should be set for each alarm since it contains different message.
            intentWarning.putExtra("title", context.getResources().getString(R.string.violation_alert));
            // A setting of exactly one hour uses the singular hour string. Any other setting
            // prints whole minutes, so 1,800,000 / 60,000 gives "30 minutes".
            intentWarning.putExtra("message", context.getResources().getString(R.string.hos_violation_approaching) +
                    " " + (selectedHour == DateUtils.HOUR_IN_MILLIS ? context.getResources().getString(R.string.hour) : selectedHour / DateUtils.MINUTE_IN_MILLIS + " " + context.getResources().getString(R.string.minutes))
                    + ".");

            pendingIntentWarning = PendingIntent.getService(context, 2, intentWarning, PendingIntent.FLAG_UPDATE_CURRENT);
            // ELAPSED_REALTIME_WAKEUP counts from boot, so a wall clock change does not move the
            // alarm, and the alarm wakes the device.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alertBeforePolicyTimeWindow, pendingIntentWarning);
        }

        // alert for actual violation
        intentViolation.putExtra("title", context.getResources().getString(R.string.violation_alert));
        intentViolation.putExtra("message", context.getResources().getString(R.string.warning_you_are_in_violation));

        pendingIntentViolation = PendingIntent.getService(context, 3, intentViolation, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + remainingTimeInMiliseconds, pendingIntentViolation);
    }

    /**
     * This clears any scheduled alerts related to being in violation<br>
     *
     * @param context
     */
    public static void clearViolationAlerts(Context context) {

        // Cancel previous alerts
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intentWarning = new Intent(context, ViolationAlertService.class);
        intentWarning.setAction("com.valdelia.android");
        PendingIntent pendingIntentWarning = PendingIntent.getService(context, 2, intentWarning, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentViolation = new Intent(context, ViolationAlertService.class);
        intentViolation.setAction("com.valdelia.android");
        PendingIntent pendingIntentViolation = PendingIntent.getService(context, 3, intentViolation, PendingIntent.FLAG_UPDATE_CURRENT);

        if (alarmManager != null) {
            alarmManager.cancel(pendingIntentWarning);
            alarmManager.cancel(pendingIntentViolation);
        }
    }
}
