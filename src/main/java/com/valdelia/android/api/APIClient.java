/*
 * Wraps the backend's REST calls. Public methods build a query map or JSONObject body and pass it
 * to send, which runs request on the cached thread pool. A wrapping callback then writes a 200 or
 * 201 answer into GlobalData, DataManager, LogsController or the session preferences before
 * deliver hands it to the caller's callback on that same pool thread. request builds the URL from
 * getHostURL plus the path, percent-encodes query values, and builds headers from the given token
 * and the shared userID. The token, userID and ELD message token live both in this single instance
 * and in the private preferences file, so logOut resets them together. Log data goes out through
 * postBulkLogData, and syncLogData takes its offline id map to store the answer and release the
 * posted rows' locks.
 */
package com.valdelia.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.layer.LayerManager;
import com.valdelia.android.model.BaseModel;
import com.valdelia.android.model.CycleReset;
import com.valdelia.android.model.Defect;
import com.valdelia.android.model.Document;
import com.valdelia.android.model.DriverLocation;
import com.valdelia.android.model.DrivingPeriod;
import com.valdelia.android.model.ELDEvent;
import com.valdelia.android.model.ELDMessage;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.HourlyBreadcrumb;
import com.valdelia.android.model.InspectionReport;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.LogData;
import com.valdelia.android.model.LogSuggestion;
import com.valdelia.android.model.Remark;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Violation;
import com.valdelia.android.singleton.ELDMessageDataController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogDataController;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.HTTPConnection;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.register.SignInActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's client of the carrier's REST backend. Each call runs its request on a background
 * thread and hands the response to its callback on that same thread, so callers post view work to
 * the UI thread themselves. Responses that carry the signed-in user or synced data are stored
 * (GlobalData, DataManager) before the callback runs.
 *
 * The host comes from one setting, the system property {@link #HOST_PROPERTY}, which defaults to
 * {@link APIConstants#PRODUCTION_HOST_URL}; runs and tests point it at a server on this machine.
 */
public class APIClient {

    /**
     * Tag passed to DebugLog for every line this class logs.
     */
    private static final String TAG = "APIClient";

    /** System property naming the API host, e.g. http://127.0.0.1:8080/api (no trailing "/"). */
    public static final String HOST_PROPERTY = "valdelia.api.host";

    /**
     * Private preferences file for the session: the auth tokens, the stored user, the dirty and
     * invalid-token flags, the bulk post sequence number and the app config; a clearData logout
     * wipes every key in it.
     */
    private static final String PREFS = "keep_truckin_prefs";

    /**
     * The one client, created lazily under the class lock by getInstance.
     */
    private static APIClient instance;

    /**
     * Always the application context, taken in getInstance, so holding the singleton does not keep
     * an activity alive.
     */
    private final Context context;
    /**
     * A cached pool gives each call its own thread, reusing idle ones. Requests therefore run in
     * parallel, and their callbacks can come back in a different order from the calls.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Session state read by headers on the pool threads. The constructor loads it, the setters
     * change it and logOut clears it.
     */
    private String token;
    private String userID;
    private String eldMessageAuthToken;

    /**
     * The first call builds the client from the application context of whatever context it is
     * given; later calls ignore their argument and return the same instance.
     */
    public static synchronized APIClient getInstance(Context context) {
        if (instance == null) {
            instance = new APIClient(context.getApplicationContext());
        }
        return instance;
    }

    private APIClient(Context context) {
        this.context = context;
        // A process that starts signed in picks up its token and user id from the stored session.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A null token here means signed out, and headers then sends no auth header until setToken
        // or a sign-in supplies one.
        token = prefs.getString("authentication_token", null);
        eldMessageAuthToken = prefs.getString("eld_message_auth_token", null);
        User user = GlobalData.getInstance().getUser(context);
        // An id of 0 counts as no user, so userID stays null and requests carry no user-id header.
        if (user != null && user.id != 0) {
            userID = String.valueOf(user.id);
        }
    }

    public static String getHostURL() {
        String host = System.getProperty(HOST_PROPERTY);
        return TextUtils.isEmpty(host) ? APIConstants.PRODUCTION_HOST_URL : host;
    }

    // =====================================================================
    // Token and session state
    // =====================================================================

    public void setToken(String token) {
        // Changes only the in-memory token that later requests use; nothing is written to
        // preferences here.
        this.token = token;
    }

    public void setUserID(String userID) {
        // In-memory only, like setToken; it feeds the user-id header of every later request.
        this.userID = userID;
    }

    /** The token the ELD message posts use; a 401 on them clears it with null. */
    public void setEldMessageAuthToken(Context context, String token) {
        eldMessageAuthToken = token;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putString("eld_message_auth_token", token);
        // commit writes synchronously, so the token is on disk before the method returns. A null
        // token takes the key away, and the next constructor reads it back as null.
        editor.commit();
    }

    public String getELDMessageAuthToken() {
        return eldMessageAuthToken;
    }

    /** True once the server refused the stored token, until the next successful sign-in. */
    public boolean invalidAuthenticationToken(Context context) {
        // Reads the flag from preferences on each call, so it survives a restart. signedIn sets it
        // back to false, and logOut removes it.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("invalid_authentication_token", false);
    }

    public void flagInvalidAuthenticationToken(Context context) {
        // Only raises the flag; the token itself stays in place until logOut runs.
        DebugLog.w(TAG, "flagInvalidAuthenticationToken", true);
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putBoolean("invalid_authentication_token", true);
        editor.commit();
    }

    /**
     * Signs out. destroySession also ends the session on the server; clearData drops the signed-in
     * user's local data (database rows, session prefs, cached controllers). The token is always
     * dropped, which is what SplashActivity reads as signed out.
     */
    public void logOut(Context context, boolean destroySession, boolean clearData) {
        DebugLog.i(TAG, "logOut destroySession: " + destroySession + " clearData: " + clearData, true);
        // The token is copied before the field is cleared below. The background DELETE can then
        // still authenticate with the old session, even though token is null by the time the
        // runnable runs.
        final String oldToken = token;
        if (destroySession && !TextUtils.isEmpty(oldToken)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Goes through request rather than send because send reads the token field,
                    // which is already null here. The server's answer is dropped.
                    request(HTTPConnection.TYPE_DELETE, APIConstants.DESTROY_SESSION_API, null, null, oldToken);
                }
            });
        }

        // Cleared in memory before the preferences, so any request started from here on carries no
        // auth or user-id header.
        token = null;
        userID = null;
        eldMessageAuthToken = null;
        LayerManager.getInstance(context).deauthenticate();

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // With clearData every key of the session file goes, including the app config and the bulk
        // post sequence number; otherwise only the sign-in keys are removed and the rest stay.
        if (clearData) {
            editor.clear();
        } else {
            editor.remove("authentication_token");
            editor.remove("eld_message_auth_token");
            editor.remove("user");
            editor.remove("user_is_dirty");
            editor.remove("invalid_authentication_token");
        }
        editor.commit();

        if (clearData) {
            // The controllers' background threads are stopped before their data and the database
            // are cleared, so they are not running while the store is being emptied.
            LogDataController.getInstance().stopLogDataThread();
            LogDataController.getInstance().clear();
            ELDMessageDataController.getInstance().stopELDMessageDataThread();
            DataManager.getInstance(context).clearDatabase();
            APIHelper.clearViolationAlerts(context);
            LogsController.getInstance().clear();
            GlobalData.getInstance().clear();
        }
    }

    /** Signs out at once (the server refused the session or the data is unusable) and opens sign-in. */
    public void forceUserLogOut(Context context) {
        // Both flags are true, so the server session ends and all local data goes. NEW_TASK lets a
        // context that is not an activity start the sign-in screen, and CLEAR_TASK drops the
        // existing back stack so Back cannot return to signed-in screens.
        logOut(context, true, true);
        Intent intent = new Intent(context, SignInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Stores the identifier sent as "idfa" with sign-in and registration. Without Google Play's
     * advertising service, the device's ANDROID_ID stands for it.
     */
    public void refreshAdvertiserID(Context context) {
        // Written to app_prefs rather than the session file, so logOut never removes it, and
        // putDevice reads it on every later sign-in or registration.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences.Editor editor = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit();
        editor.putString("advertiser_id", id);
        editor.commit();
    }

    // =====================================================================
    // Sessions and users
    // =====================================================================

    /** POST /v5/sessions; a 200/201 stores the user and its tokens. */
    public void authenticate(final Context context, final String email, final String password, final boolean force, final APICallback callback) {
        final JSONObject body = new JSONObject();
        try {
            body.put(email != null && email.contains("@") ? APIConstants.PARAM_EMAIL : APIConstants.PARAM_USERNAME, email);
            body.put(APIConstants.PARAM_PASSWORD, password);
            body.put(APIConstants.PARAM_FORCE, force);
            // Device type, model and idfa go at the top level of the body here, whereas
            // registerNewUser puts them inside the user object.
            putDevice(context, body);
        } catch (Exception e) {
            // A failed put is only printed, and the request still goes out with whatever fields
            // were set.
            e.printStackTrace();
        }
        // Sent through send, so the headers carry whatever token and userID are held when the
        // runnable runs.
        send(HTTPConnection.TYPE_POST, APIConstants.AUTHENTICATE_API, null, body, new APICallback() {
            @Override
            public void callback(HTTPResponseObject response) {
                if (isSuccess(response)) {
                    // The session is stored before the caller's callback runs, so the callback can
                    // already read the new user from GlobalData.
                    signedIn(context, response.response);
                }
                deliver(callback, response);
            }
        });
    }

    /** POST /v2/sessions/forgot_password with the account's email. */
    public void forgotPassword(String email, APICallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(APIConstants.PARAM_EMAIL, email);
        } catch (Exception e) {
            e.printStackTrace();
        }
        send(HTTPConnection.TYPE_POST, APIConstants.FORGOT_PASSWORD_API, null, body, callback);
    }

    /** POST /v3/users with the new user; a 200/201 signs the user in. */
    public void registerNewUser(final Context context, User user, final APICallback callback) {
        JSONObject body = new JSONObject();
        try {
            // Gson turns the User's fields into JSON, which is re-parsed so that putDevice can add
            // the device fields inside the user object.
            JSONObject jsonUser = new JSONObject(new Gson().toJson(user));
            putDevice(context, jsonUser);
            body.put(APIConstants.PARAM_USER, jsonUser);
        } catch (Exception e) {
            e.printStackTrace();
        }
        send(HTTPConnection.TYPE_POST, APIConstants.REGISTER_NEW_USER_API, null, body, new APICallback() {
            @Override
            public void callback(HTTPResponseObject response) {
                if (isSuccess(response)) {
                    // Registration answers are handled exactly like a sign-in, so a new user is
                    // signed in with no separate authenticate call.
                    signedIn(context, response.response);
                }
                deliver(callback, response);
            }
        });
    }

    public void updateUser(Context context, User user, APICallback callback) {
        // Same PUT with no extra top-level params.
        updateUser(context, user, null, callback);
    }

    /**
     * PUT /v2/users/{id} with the user's fields, plus params (e.g. company_id) beside them. A
     * 200/201 stores the returned user and clears the local dirty flag.
     */
    public void updateUser(final Context context, User user, Map<String, String> params, final APICallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(APIConstants.PARAM_USER, new JSONObject(new Gson().toJson(user)));
            // Extra params sit beside "user" at the top level, and a key that is already present
            // is overwritten. For example, {"company_id": "12"} gives {"user": {...},
            // "company_id": "12"}.
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    body.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Prefers the given user's id. A null user or an id of 0 falls back to the held userID.
        String id = user != null && user.id != 0 ? String.valueOf(user.id) : userID;
        send(HTTPConnection.TYPE_PUT, APIConstants.USERS_API + "/" + id, null, body, new APICallback() {
            @Override
            public void callback(HTTPResponseObject response) {
                if (isSuccess(response)) {
                    // userSaved clears user_is_dirty, so the next refreshUser stops re-sending the
                    // local copy.
                    userSaved(context, response.response);
                }
                deliver(callback, response);
            }
        });
    }

    /**
     * PUT /v2/users/{id} with the user's fields (when a user is given) and the email, username
     * and/or password to change; the server checks currentPassword. Empty values are left out.
     */
    public void updateUserEmailPassword(final Context context, User user, String email, String username, String password, String currentPassword, final APICallback callback) {
        JSONObject body = new JSONObject();
        try {
            // With no user, an empty object is used. The user's own email, username and password
            // are removed first, so only the explicit arguments can change them.
            JSONObject jsonUser = user == null ? new JSONObject() : new JSONObject(new Gson().toJson(user));
            jsonUser.remove(APIConstants.PARAM_EMAIL);
            jsonUser.remove(APIConstants.PARAM_USERNAME);
            jsonUser.remove(APIConstants.PARAM_PASSWORD);
            // Empty arguments are left out. For example, email "" and password "x" send only the
            // password inside the user.
            if (!TextUtils.isEmpty(email)) jsonUser.put(APIConstants.PARAM_EMAIL, email);
            if (!TextUtils.isEmpty(username)) jsonUser.put(APIConstants.PARAM_USERNAME, username);
            if (!TextUtils.isEmpty(password)) jsonUser.put(APIConstants.PARAM_PASSWORD, password);
            body.put(APIConstants.PARAM_USER, jsonUser);
            // currentPassword sits at the top level beside "user". In org.json a null value
            // removes the key rather than sending null.
            body.put(APIConstants.PARAM_CURRENT_PASSWORD, currentPassword);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String id = user != null && user.id != 0 ? String.valueOf(user.id) : userID;
        send(HTTPConnection.TYPE_PUT, APIConstants.USERS_API + "/" + id, null, body, new APICallback() {
            @Override
            public void callback(HTTPResponseObject response) {
                if (isSuccess(response)) {
                    userSaved(context, response.response);
                }
                deliver(callback, response);
            }
        });
    }

    /**
     * Brings the stored user and the server's together: a user changed locally (user_is_dirty) is
     * sent up; otherwise, with fetchFromServer, the server's copy is fetched and stored.
     */
    public void refreshUser(final Context context, boolean fetchFromServer, final APICallback callback) {
        User user = GlobalData.getInstance().getUser(context);
        boolean dirty = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("user_is_dirty", false);
        // A dirty local user wins over fetchFromServer: the PUT sends it up and the server's
        // answer is stored. With neither a dirty user nor fetchFromServer, no request is made and
        // the callback is never called.
        if (user != null && dirty) {
            updateUser(context, user, callback);
        } else if (fetchFromServer) {
            // Uses the held userID, not the id of the stored user read above.
            send(HTTPConnection.TYPE_GET, APIConstants.USERS_API + "/" + userID, null, null, new APICallback() {
                @Override
                public void callback(HTTPResponseObject response) {
                    if (isSuccess(response)) {
                        GlobalData.getInstance().saveUserFromResponse(context, response.response, false);
                    }
                    deliver(callback, response);
                }
            });
        }
    }

    /** GET /v2/users/{id}; nothing is stored. */
    public void getUserByID(int id, APICallback callback) {
        // The response goes to the callback as it is, on the pool thread.
        send(HTTPConnection.TYPE_GET, APIConstants.USERS_API + "/" + id, null, null, callback);
    }

    /** PUT /v2/users/current_vehicle; a null vehicleID clears it. */
    public void updateCurrentVehicleID(Context context, Integer vehicleID, APICallback callback) {
        JSONObject body = new JSONObject();
        try {
            // JSONObject.NULL sends an explicit JSON null; putting a plain Java null would remove
            // the key from the body instead.
            body.put(APIConstants.PARAM_CURRENT_VEHICLE_ID, vehicleID == null ? JSONObject.NULL : vehicleID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        send(HTTPConnection.TYPE_PUT, APIConstants.UPDATE_CURRENT_VEHICLE_API, null, body, callback);
    }

    /** POST /v2/users/invite: asks someone (e.g. the fleet manager, role "dispatcher") to join. */
    public void inviteUser(String email, String role, APICallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(APIConstants.PARAM_EMAIL, email);
            body.put(APIConstants.PARAM_ROLE, role);
        } catch (Exception e) {
            e.printStackTrace();
        }
        send(HTTPConnection.TYPE_POST, APIConstants.INVITE_USER_API, null, body, callback);
    }

    // =====================================================================
    // Companies and vehicles
    // =====================================================================

    /** GET /v2/companies?term= : companies and carriers by name or DOT number. */
    public void getCompanies(String term, APICallback callback) {
        Map<String, String> query = new HashMap<>();
        // request percent-encodes the term, so "A&B Freight" goes out as A%26B%20Freight and
        // cannot split the query.
        query.put(APIConstants.PARAM_TERM, term);
        send(HTTPConnection.TYPE_GET, APIConstants.COMPANIES_API, query, null, callback);
    }

    public void getCompanyDrivers(Context context, int companyID, String updatedAfter, APICallback callback) {
        // Passes the driver role along, so the users stored from this answer are tagged as
        // drivers.
        getCompanyUsers(context, companyID, APIConstants.COMPANIES_DRIVERS_API_PATH, APIConstants.ROLE_DRIVER, updatedAfter, callback);
    }

    public void getCompanyDispatchers(Context context, int companyID, String updatedAfter, APICallback callback) {
        // Same as getCompanyDrivers, but with the dispatcher path and role.
        getCompanyUsers(context, companyID, APIConstants.COMPANIES_DISPATCHERS_API_PATH, APIConstants.ROLE_DISPATCHER, updatedAfter, callback);
    }

    /**
     * GET /v2/companies/{id}/drivers or /dispatchers. With updatedAfter, only changed users come
     * and are merged; without it, the whole list replaces the stored one.
     */
    private void getCompanyUsers(final Context context, int companyID, String path, final String type, final String updatedAfter, final APICallback callback) {
        Map<String, String> query = new HashMap<>();
        // Without updatedAfter the query is empty and the server sends every user of that role.
        if (updatedAfter != null) {
            query.put(APIConstants.PARAM_UPDATED_AFTER, updatedAfter);
        }
        send(HTTPConnection.TYPE_GET, APIConstants.COMPANIES_API + "/" + companyID + "/" + path, query, null, new APICallback() {
            @Override
            public void callback(HTTPResponseObject response) {
                if (isSuccess(response)) {
                    // updatedAfter == null is passed as the replace flag: a full fetch replaces
                    // the stored users of this type, while a delta fetch merges only the changed
                    // ones.
                    DataManager.getInstance(context).upsertUsersFromResponse(response.response, type, updatedAfter == null);
                }
                deliver(callback, response);
            }
        });
    }

    /** DELETE /v2/companies/{id}/connections: drops (or cancels) the user's company connection. */
    public void deleteCompany(final Context context, int companyID, final APICallback callback) {
        // The company connection is removed on the server by its id, with no body.
        send(HTTPConnection.TYPE_DELETE, APIConstants.COMPANIES_API + "/" + companyID + "/" + APIConstants.COMPANIES_DELETE__API_PATH, null, null, new APICallback() {
            @Override
            public void callback(HTTPResponseObject response) {
                if (isSuccess(response)) {
                    // The answer is stored as the user with saveUserFromResponse, the same way
                    // refreshUser stores a fetched user.
                    GlobalData.getInstance().saveUserFromResponse(context, response.response, false);
                }
                deliver(callback, response);
            }
        });
    }

    /** GET /v2/vehicles of the user's company changed since the newest one stored, merged into the store. */
    public void getVehicles(final Context context, final APICallback callback) {
        User user = GlobalData.getInstance().getUser(context);
        Map<String, String> query = new HashMap<>();
        // With no signed-in user the company id passed is null. Whatever DataManager returns goes
        // in as updated_after, and a null stays null through request's encoding.
        query.put(APIConstants.PARAM_UPDATED_AFTER, DataManager.getInstance(context).getLastUpdatedAtVehicleForCompanyID(user == null ? null : user.company_id()));
        send(HTTPConnection.TYPE_GET, APIConstants.VEHICLES_API, query, null, new APICallback() {
            @Override
            public void callback(HTTPResponseObject response) {
                if (isSuccess(response)) {
                    DataManager.getInstance(context).upsertVehiclesFromResponse(response.response, false);
                }
                deliver(callback, response);
            }
        });
    }

    // =====================================================================
    // Log data
    // =====================================================================

    /**
     * GET /v3/log_data; a null updatedAfter asks for everything. With the log data the carrier's
     * open edit suggestions are fetched too (getLogSuggestions), before the callback, so that the
     * logs list that the callback refreshes shows them.
     */
    public void getLogData(final Context context, String updatedAfter, final APICallback callback) {
        Map<String, String> query = new HashMap<>();
        if (updatedAfter != null) {
            query.put(APIConstants.PARAM_UPDATED_AFTER, updatedAfter);
        }
        send(HTTPConnection.TYPE_GET, APIConstants.GET_LOG_DATA_API, query, null, new APICallback() {
            @Override
            public void callback(final HTTPResponseObject response) {
                // A failed log data fetch goes straight to the caller. Nothing in this method
                // writes the log data itself; syncLogData is the method that applies such a
                // response.
                if (!isSuccess(response)) {
                    deliver(callback, response);
                    return;
                }
                // On success the caller waits for getLogSuggestions. The suggestions' own result
                // is ignored, so a failed suggestions call still delivers the log data response.
                getLogSuggestions(context, new APICallback() {
                    @Override
                    public void callback(HTTPResponseObject suggestions) {
                        deliver(callback, response);
                    }
                });
            }
        });
    }

    /**
     * POST /v3/log_data with every dirty row (APIHelper.createBulkPostJSON, which locks the rows
     * it sends). The callback gets those rows keyed by offline_id, for syncLogData or for
     * clearing their locks.
     */
    public void postBulkLogData(final Context context, final APIPostLogDataCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A LinkedHashMap keeps the posted rows in the order createBulkPostJSON added
                // them, and syncLogData later walks them in that order.
                Map<String, BaseModel> offlineIDs = new LinkedHashMap<>();
                JSONObject json = APIHelper.createBulkPostJSON(context, offlineIDs, true, false);

                SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                // The number is read and bumped before the post and is never rolled back, so every
                // attempt, even a failed one, gets a new number. It is 0 on the first post after
                // install or after a clearData logout, then 1, 2 and so on.
                int sequenceNumber = prefs.getInt("post_log_data_sequence_number", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("post_log_data_sequence_number", sequenceNumber + 1);
                editor.commit();

                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put(APIConstants.HEADER_X_BULK_POST_SEQ_NUM, String.valueOf(sequenceNumber));
                // Uses the token field as it is when this runnable runs, and adds the sequence
                // header through extraHeaders.
                HTTPResponseObject response = request(HTTPConnection.TYPE_POST, APIConstants.POST_LOG_DATA_API, null, json, token, extraHeaders);
                // The callback gets the map even when the post failed, so it can still clear locks
                // on rows the server never took.
                if (callback != null) {
                    callback.callback(offlineIDs, response);
                }
            }
        });
    }

    /**
     * Applies a /v3/log_data response (GET or POST) to the local store. Every object the server
     * sent is stored as synced (DataManager.saveAndSync keeps rows edited since they were posted);
     * posted deletions, locations and ELD messages that the server took are removed; the posted
     * rows' locks are cleared. pruneDatabase first drops the local log data, for a full fetch. A
     * response that is not log data (an error body) changes nothing.
     *
     * @return true when the server sent any object
     */
    public boolean syncLogData(Context context, String timestamp, Map<String, BaseModel> offlineIDs, String response, boolean pruneDatabase) {
        boolean hasDocuments;
        try {
            // An empty response is parsed as {} and fails the check below. A non-log-data body
            // returns false without touching the store or the locks.
            JSONObject json = TextUtils.isEmpty(response) ? new JSONObject() : new JSONObject(response);
            if (!json.has(APIConstants.PARAM_LOGS)) {
                DebugLog.w(TAG, "syncLogData " + timestamp + ": response is not log data");
                return false;
            }
            // a bulk post's answer also carries the documents it took
            hasDocuments = json.has(APIConstants.PARAM_DOCS);
        } catch (Exception e) {
            return false;
        }

        // The body is parsed again by APIDataParser; the parse above only checked which keys it
        // has.
        LogData logData = APIDataParser.getLogData(response);
        List<Document> documents = hasDocuments ? APIDataParser.getDocumentsList(response) : new ArrayList<Document>();
        List<BaseModel> received = new ArrayList<>();

        DataManager database = DataManager.getInstance(context);
        // Every write below sits between batchStart and batchEnd, and finally makes sure batchEnd
        // runs even when a save throws.
        database.batchStart();
        try {
            if (pruneDatabase) {
                // Pruning runs inside the same batch and before any fresh row is saved, so a full
                // fetch replaces the log data rather than mixing with old rows.
                database.pruneDatabase();
            }

            for (Log log : logData.logs) {
                database.saveAndSync(log);
                received.add(log);
                if (log.inspection_reports != null) {
                    for (InspectionReport report : log.inspection_reports) {
                        // Children get their parent's offline_id as parent_id before they are
                        // saved, linking reports to their log and defects to their report. They
                        // are not added to received, so they do not count toward the return value.
                        report.parent_id = log.offline_id;
                        database.saveAndSync(report);
                        if (report.defects != null) {
                            for (Defect defect : report.defects) {
                                defect.parent_id = report.offline_id;
                                database.saveAndSync(defect);
                            }
                        }
                    }
                }
            }
            for (Event event : logData.events) {
                database.saveAndSync(event);
                received.add(event);
            }
            for (Remark remark : logData.remarks) {
                database.saveAndSync(remark);
                received.add(remark);
            }
            for (Violation violation : logData.violations) {
                database.saveAndSync(violation);
                received.add(violation);
            }
            for (CycleReset cycleReset : logData.cycleResets) {
                database.saveAndSync(cycleReset);
                received.add(cycleReset);
            }
            for (ELDEvent eldEvent : logData.eldEvents) {
                database.saveAndSync(eldEvent);
                received.add(eldEvent);
            }
            for (DrivingPeriod drivingPeriod : logData.drivingPeriods) {
                // Driving periods and hourly breadcrumbs use upserts instead of saveAndSync;
                // breadcrumbs are marked STATUS_SYNCED explicitly.
                database.upsertDrivingPeriod(drivingPeriod);
                received.add(drivingPeriod);
            }
            for (HourlyBreadcrumb hourlyBreadcrumb : logData.hourlyBreadcrumbs) {
                database.upsertHourlyBreadcrumb(hourlyBreadcrumb, DataManager.STATUS_SYNCED);
                received.add(hourlyBreadcrumb);
            }
            for (Document document : documents) {
                database.saveAndSync(document);
                received.add(document);
            }

            // What was posted and taken by the server without coming back.
            if (offlineIDs != null) {
                for (Map.Entry<String, BaseModel> entry : offlineIDs.entrySet()) {
                    BaseModel posted = entry.getValue();
                    // A posted row is removed locally when it was a deletion, a DriverLocation or
                    // an ELDMessage, whatever the response held about it. Other posted rows stay
                    // and only lose their locks below. For example, a row posted with sync_status
                    // STATUS_DELETE is removed by its offline_id key.
                    if (TextUtils.equals(posted.sync_status, DataManager.STATUS_DELETE)
                            || posted instanceof DriverLocation
                            || posted instanceof ELDMessage) {
                        database.deleteAndSync(entry.getKey());
                    }
                }
            }
        } finally {
            database.batchEnd();
        }

        if (offlineIDs != null) {
            // Reached only when the writes above finished without throwing; the locks of the
            // posted rows are then cleared.
            APIHelper.clearLockedAtFlags(context, offlineIDs);
        }

        DebugLog.i(TAG, "syncLogData " + timestamp + " prune: " + pruneDatabase + " received: " + received.size(), true);
        // For example, a response with 2 logs and 1 event gives received 3 and returns true. A
        // response holding nothing, or only children of skipped parents, returns false.
        return received.size() > 0;
    }

    /**
     * POST /v2/eld_messages with the raw ELD messages (APIHelper.createELDMessageDataJSON), using
     * the ELD message token. The callback gets the offline ids sent.
     */
    public void postELDMessageData(final Context context, final APIPostELDMessageDataCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Filled by createELDMessageDataJSON with the offline ids it put in the body.
                List<String> offlineIDs = new ArrayList<>();
                JSONObject json = APIHelper.createELDMessageDataJSON(context, offlineIDs, false);
                // Authenticates with eldMessageAuthToken rather than the session token, while the
                // user-id header still comes from the shared userID.
                HTTPResponseObject response = request(HTTPConnection.TYPE_POST, APIConstants.POST_ELD_MESSAGE_DATA_API, null, json, eldMessageAuthToken);
                if (callback != null) {
                    // Like postBulkLogData, the ids are handed over whatever the status, so the
                    // caller decides what a failure means for them.
                    callback.callback(offlineIDs, response);
                }
            }
        });
    }

    // =====================================================================
    // Documents, print and share
    // =====================================================================

    /** GET /v2/docs; each document the server has is stored as synced. */
    public void getDocuments(final Context context, final APICallback callback) {
        send(HTTPConnection.TYPE_GET, APIConstants.DOCS_API, null, null, new APICallback() {
            @Override
            public void callback(HTTPResponseObject response) {
                if (isSuccess(response)) {
                    // Each document is saved as synced on the pool thread. Documents the server no
                    // longer lists are not removed here.
                    for (Document document : APIDataParser.getDocumentsList(response.response)) {
                        DataManager.getInstance(context).saveAndSync(document);
                    }
                }
                deliver(callback, response);
            }
        });
    }

    /** POST /v2/docs/shares: sends documents (server ids) by type ("email") to a recipient. */
    public void shareDocuments(int[] docIDs, String type, String recipient, APICallback callback) {
        // Takes server ids, not offline ids, as the share body is built from plain ints.
        send(HTTPConnection.TYPE_POST, APIConstants.SHARE_DOCS_API, null, shareBody(docIDs, type, recipient), callback);
    }

    /** POST /v2/logs/share: sends logs (server ids) by type ("email" or "fax") to a recipient. */
    public void shareLog(int[] logIDs, String type, String recipient, APICallback callback) {
        send(HTTPConnection.TYPE_POST, APIConstants.SHARE_LOG_API, null, shareBody(logIDs, type, recipient), callback);
    }

    /**
     * Builds the {ids, type, recipient} body that both share calls use. For example, ids {4, 9}
     * become the JSON array [4,9].
     */
    private JSONObject shareBody(int[] ids, String type, String recipient) {
        JSONObject body = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (int id : ids) {
                array.put(id);
            }
            body.put(APIConstants.PARAM_IDS, array);
            body.put(APIConstants.PARAM_TYPE, type);
            body.put(APIConstants.PARAM_RECIPIENT, recipient);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }

    /** GET /v2/logs/pdf?ids= : downloads the logs' PDF to filePath, reporting progress. */
    public void printLog(final int[] logIDs, final String filePath, final HTTPConnection.HTTPConnectionListener listener, final APICallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder ids = new StringBuilder();
                for (int id : logIDs) {
                    // Ids are joined with commas and no spaces, so {4, 9} becomes "4,9", and an
                    // empty array gives "".
                    ids.append(ids.length() > 0 ? "," : "").append(id);
                }
                Map<String, String> query = new HashMap<>();
                query.put(APIConstants.PARAM_IDS, ids.toString());
                // Bypasses request, so the query goes to downloadFile without request's encoding,
                // and only the headers from headers(token) are sent. The file is written to
                // filePath, and progress reaches listener from downloadFile.
                HTTPResponseObject response = new HTTPConnection().downloadFile(getHostURL() + APIConstants.PRINT_LOG_API, query, headers(token), filePath, listener);
                // Delivered on the pool thread whatever the status; callers check the response
                // before opening the file.
                deliver(callback, response);
            }
        });
    }

    // =====================================================================
    // Log suggestions
    // =====================================================================

    /** GET /v2/log_suggestions: the open suggestions go to LogsController and the store. */
    public void getLogSuggestions(final Context context, final APICallback callback) {
        send(HTTPConnection.TYPE_GET, APIConstants.GET_LOG_SUGGESTIONS, null, null, new APICallback() {
            @Override
            public void callback(HTTPResponseObject response) {
                if (isSuccess(response)) {
                    // Each suggestion is upserted on its own, then the whole list goes to
                    // LogsController. Stored suggestions missing from the answer are not deleted
                    // here.
                    List<LogSuggestion> suggestions = APIDataParser.getLogSuggestionsList(response.response);
                    for (LogSuggestion suggestion : suggestions) {
                        DataManager.getInstance(context).upsertLogSuggestion(suggestion);
                    }
                    LogsController.getInstance().setLogEditSuggestions(suggestions);
                }
                deliver(callback, response);
            }
        });
    }

    public void getLogSuggestion(int id, APICallback callback) {
        // Fetches one suggestion by id and stores nothing.
        send(HTTPConnection.TYPE_GET, APIConstants.GET_LOG_SUGGESTIONS + "/" + id, null, null, callback);
    }

    public void approveLogSuggestion(int id, APICallback callback) {
        // Both decisions share decideLogSuggestion and differ only in the last path segment.
        decideLogSuggestion(id, APIConstants.LOG_SUGGESTIONS_APPROVE_PATH, callback);
    }

    public void rejectLogSuggestion(int id, APICallback callback) {
        decideLogSuggestion(id, APIConstants.LOG_SUGGESTIONS_REJECT_PATH, callback);
    }

    /** PUT /v2/log_suggestions/{id}/approve or /reject; the returned suggestion is stored. */
    private void decideLogSuggestion(int id, String decision, final APICallback callback) {
        // An empty JSON body is sent so the PUT carries a JSON Content-Type; with null, request
        // would send no body at all.
        send(HTTPConnection.TYPE_PUT, APIConstants.GET_LOG_SUGGESTIONS + "/" + id + "/" + decision, null, new JSONObject(), new APICallback() {
            @Override
            public void callback(HTTPResponseObject response) {
                if (isSuccess(response)) {
                    try {
                        // context here is the client's application context field, since this
                        // method takes none. A missing key or a parse failure is only printed, and
                        // the caller still gets the response.
                        JSONObject json = new JSONObject(response.response).getJSONObject(APIConstants.PARAM_LOG_SUGGESTION);
                        DataManager.getInstance(context).upsertLogSuggestion(APIDataParser.getLogSuggestionFromJSON(json));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                deliver(callback, response);
            }
        });
    }

    // =====================================================================
    // Messages, app config, locations, remote logs
    // =====================================================================

    /** POST /v2/messages/identity_token with the messaging service's nonce (see APIDataParser.getMessageAuthFromJSON). */
    public void getMessagesIdentityToken(String nonce, APICallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(APIConstants.PARAM_USER_NONCE, nonce);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Nothing is stored; the caller reads the identity token out of the response.
        send(HTTPConnection.TYPE_POST, APIConstants.MESSAGES_IDENTIFY_USER_API, null, body, callback);
    }

    /** GET /v4/app_config; a 200 is stored (GlobalData.getAppConfig reads it) and the PDF template refreshed. */
    public void getAppConfig(final Context context, final APICallback callback) {
        send(HTTPConnection.TYPE_GET, APIConstants.APP_CONFIG_API, null, null, new APICallback() {
            @Override
            public void callback(HTTPResponseObject response) {
                // The config is stored only on exactly 200 and only with a body that APIDataParser
                // can parse, so a 201 or an unparsable body keeps the previous config. The raw
                // body string is stored, and updatePdfDigestFile runs after the commit, when the
                // new config is already on disk.
                if (response.statusCode == 200 && APIDataParser.getAppConfig(response.response) != null) {
                    SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
                    editor.putString(APIConstants.PARAM_APP_CONFIG, response.response);
                    editor.commit();
                    APIHelper.updatePdfDigestFile(context);
                }
                deliver(callback, response);
            }
        });
    }

    /** POST /v2/driver_locations; the answer holds the server's location settings. */
    public void updateDriverLocation(DriverLocation driverLocation, APICallback callback) {
        // The body comes from APIHelper.createJSONObject, and the answer is passed through unread.
        send(HTTPConnection.TYPE_POST, APIConstants.DRIVER_LOCATION_API, null, APIHelper.createJSONObject(driverLocation), callback);
    }

    /** GET /v2/geo_locations?term= : places whose "city, state" starts with term. */
    public void getGeoLocations(String term, APICallback callback) {
        Map<String, String> query = new HashMap<>();
        query.put(APIConstants.PARAM_TERM, term);
        // Encoded by request like every query value, e.g. "St. Louis, MO" has its space and comma
        // escaped.
        send(HTTPConnection.TYPE_GET, APIConstants.GEO_LOCATIONS_API, query, null, callback);
    }

    /** POST /v2/remote_logs with the given fields. */
    public void remoteLog(Map<String, String> params, APICallback callback) {
        JSONObject body = new JSONObject();
        try {
            // Each value is put as a string, and null params send {}.
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    body.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        send(HTTPConnection.TYPE_POST, APIConstants.REMOTE_LOGS_API, null, body, callback);
    }

    // =====================================================================
    // Requests
    // =====================================================================

    private static boolean isSuccess(HTTPResponseObject response) {
        // Only 200 and 201 count as success, so a 204 or any other status leaves the local store
        // unchanged.
        return response.statusCode == 200 || response.statusCode == 201;
    }

    private static void deliver(APICallback callback, HTTPResponseObject response) {
        // A null callback means fire and forget: the request still runs and any storing still
        // happens.
        if (callback != null) {
            callback.callback(response);
        }
    }

    /** A session answer: the user with its token, stored as the signed-in user. */
    private void signedIn(Context context, String response) {
        // Stores the session answer through GlobalData; the true flag here is the one difference
        // from userSaved's call.
        GlobalData.getInstance().saveUser(context, response, true);
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        // Resetting the invalid-token flag makes invalidAuthenticationToken false again. The dirty
        // flag is reset too, because the stored user now matches the server's answer.
        editor.putBoolean("invalid_authentication_token", false);
        editor.putBoolean("user_is_dirty", false);
        editor.commit();
    }

    private void userSaved(Context context, String response) {
        // Shared by both user PUTs; only the dirty flag is reset, and the invalid-token flag stays
        // as it was.
        GlobalData.getInstance().saveUserFromResponse(context, response, false);
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putBoolean("user_is_dirty", false);
        editor.commit();
    }

    /**
     * Throws from the JSON puts, which is why every caller wraps it in its try. idfa is left out
     * rather than sent as null until refreshAdvertiserID has stored an id.
     */
    private void putDevice(Context context, JSONObject json) throws Exception {
        json.put(APIConstants.PARAM_DEVICE_TYPE, APIConstants.DEVICE_TYPE_ANDROID);
        json.put(APIConstants.PARAM_MODEL, Build.MODEL);
        String idfa = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("advertiser_id", null);
        if (idfa != null) {
            json.put(APIConstants.PARAM_IDFA, idfa);
        }
    }

    /**
     * The token field is read when the runnable runs, not when send is called, so a token set in
     * between is the one used.
     */
    private void send(final int type, final String path, final Map<String, String> query, final JSONObject body, final APICallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Always uses the session token; only the ELD message post and the logout DELETE
                // pass another one through request directly.
                HTTPResponseObject response = request(type, path, query, body, token);
                deliver(callback, response);
            }
        });
    }

    private HTTPResponseObject request(int type, String path, Map<String, String> query, JSONObject body, String authToken) {
        return request(type, path, query, body, authToken, null);
    }

    private HTTPResponseObject request(int type, String path, Map<String, String> query, JSONObject body, String authToken, Map<String, String> extraHeaders) {
        // extraHeaders are added after the defaults and override any header with the same name.
        Map<String, String> headers = headers(authToken);
        if (extraHeaders != null) {
            headers.putAll(extraHeaders);
        }
        // HTTPConnection joins query values unencoded, so they are encoded here.
        Map<String, String> encoded = new LinkedHashMap<>();
        if (query != null) {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                // Each value is percent-encoded once, and a null value stays null. For example, "a
                // b" becomes "a%20b".
                encoded.put(entry.getKey(), entry.getValue() == null ? null : Uri.encode(entry.getValue()));
            }
        }
        // getHostURL is read per request, and the path is appended as it is, so paths must start
        // with "/".
        String url = getHostURL() + path;
        if (body != null) {
            // Content-Type is set only when there is a body, so a GET or a bodiless DELETE goes
            // without it.
            headers.put("Content-Type", "application/json; charset=utf-8");
            return new HTTPConnection().connect(url, encoded, headers, null, body.toString(), type);
        }
        return new HTTPConnection().connect(url, encoded, headers, type);
    }

    private Map<String, String> headers(String authToken) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put(APIConstants.HEADER_X_DEVICE_PLATFORM, APIConstants.DEVICE_TYPE_ANDROID);
        headers.put(APIConstants.HEADER_X_DEVICE_MODEL, String.valueOf(Build.MODEL));
        headers.put(APIConstants.HEADER_X_OS_VERSION, String.valueOf(Build.VERSION.RELEASE));
        headers.put(APIConstants.HEADER_X_APP_VERSION, appVersion());
        // Device time in whole seconds by integer division, e.g. 1234567 ms becomes 1234.
        headers.put(APIConstants.HEADER_X_DEVICE_TIME, String.valueOf(System.currentTimeMillis() / 1000));
        // An empty or null userID or token leaves its header out, rather than sending an empty
        // value.
        if (!TextUtils.isEmpty(userID)) {
            headers.put(APIConstants.HEADER_X_USER_ID, userID);
        }
        if (!TextUtils.isEmpty(authToken)) {
            headers.put(APIConstants.HEADER_X_USER_AUTH, authToken);
        }
        return headers;
    }

    /**
     * Looked up on every request. Any failure gives an empty version header, and a null
     * versionName becomes "null" through String.valueOf.
     */
    private String appVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(info.versionName);
        } catch (Exception e) {
            return "";
        }
    }
}
