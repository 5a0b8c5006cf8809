/*
 * Persists the app's models in one SQLite database over a single shared connection. A generic
 * objects table stores logs, events, ELD events, documents and other records as JSON blobs keyed
 * by offline_id and type. Dedicated tables hold users, vehicles, ELD messages, raw ELD messages,
 * hourly breadcrumbs, log suggestions and driving periods. Writes to objects go through upsert,
 * which validates, stamps local_updated_at, chooses a sync_status, links Events to ELDEvents and
 * marks ancestors dirty. Reads parse the blob with getObjectFromBlob and overlay the row's
 * columns. Sync code counts unsynced rows, then reports results through saveAndSync or
 * deleteAndSync, which compare locked_at with local_updated_at.
 */
package com.valdelia.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdelia.android.api.APIDataParser;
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
import com.valdelia.android.model.Load;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.LogSuggestion;
import com.valdelia.android.model.Remark;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.model.Violation;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.RemoteLogUtil;
import com.valdelia.android.util.time.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Process-wide helper reached only through getInstance. SQLiteOpenHelper creates or upgrades the
 * schema the first time the constructor opens the writable database, so every method below can
 * assume all eight tables exist.
 */
public class DataManager extends SQLiteOpenHelper {

    private static final String TAG = "DataManager";

    public static final String DATABASE_NAME = "keeptrucking_database";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs. A new table
     * therefore needs both a create in onCreate and an oldVersion < N block in onUpgrade, or it
     * will exist only on fresh installs.
     */
    public static final int DATABASE_VERSION = 117;

    /**
     * Generic store for most synced models: data holds the model as JSON, and type says which
     * parser reads it back. offline_id is the client key and remote_id the server id. parent_id
     * links children such as defects to their owner. time is the sortable value chosen by getTime.
     * local_updated_at and locked_at let saveAndSync detect edits made after a row was locked.
     */
    private static final String CREATE_OBJECTS_TABLE =
            "CREATE table if not exists objects (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "offline_id TEXT, " +
                    "remote_id INTEGER, " +
                    "parent_id TEXT, " +
                    "type TEXT, " +
                    "data BLOB, " +
                    "updated_at TEXT, " +
                    "local_updated_at TEXT, " +
                    "locked_at TEXT, " +
                    "sync_status INTEGER, " +
                    "time TEXT);";

    /**
     * id is the server's vehicle id and the primary key, so replace in updateVehicle overwrites
     * the row for that vehicle instead of adding one.
     */
    private static final String CREATE_VEHICLES_TABLE =
            "CREATE table if not exists vehicles (" +
                    "id INTEGER PRIMARY KEY, " +
                    "number TEXT, " +
                    "company_id INTEGER, " +
                    "status TEXT, " +
                    "data BLOB, " +
                    "updated_at TEXT)";

    /**
     * id is a local autoincrement key and remote_id has no unique constraint. updateUser must
     * therefore delete the previous row itself before inserting.
     */
    private static final String CREATE_USERS_TABLE =
            "CREATE table if not exists users (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "remote_id INTEGER, " +
                    "first_name TEXT, " +
                    "last_name TEXT, " +
                    "type TEXT, " +
                    "company_id INTEGER, " +
                    "status TEXT, " +
                    "data BLOB, " +
                    "updated_at TEXT)";

    /**
     * The scalar columns mirror ELDMessage fields so they can be queried, while data stores the
     * caller's raw body. persistELDMessage keys rows on offline_id.
     */
    private static final String CREATE_ELD_MESSAGES_TABLE =
            "CREATE table if not exists eld_messages (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "created_epoch INTEGER, " +
                    "driver_id INTEGER, " +
                    "event_id INTEGER, " +
                    "identifier TEXT, " +
                    "model TEXT, " +
                    "offline_id TEXT, " +
                    "sent_epoch INTEGER, " +
                    "type TEXT, " +
                    "vin TEXT, " +
                    "data BLOB, " +
                    "updated_at TEXT)";

    /**
     * Holds only offline_id and the raw body. Rows are inserted once by upsertRawELDMessage and
     * removed one at a time by deleteRawELDMessage.
     */
    private static final String CREATE_RAW_ELD_MESSAGES_TABLE =
            "CREATE table if not exists raw_eld_messages (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "offline_id TEXT, " +
                    "data BLOB)";

    /**
     * hour keeps the text form used for ordering. hour_epoch holds the numeric form from
     * hour_epoch(), which getHourlyBreadcrumb matches exactly. sync_status here is TEXT, unlike
     * the INTEGER column in objects.
     */
    private static final String CREATE_HOURLY_BREADCRUMBS_TABLE =
            "CREATE table if not exists hourly_breadcrumbs (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "offline_id TEXT, " +
                    "vehicle_id INTEGER, " +
                    "hour TEXT, " +
                    "hour_epoch INTEGER, " +
                    "veh_odo REAL, " +
                    "sync_status TEXT)";


    /**
     * id is the server suggestion id and the primary key, so upsertLogSuggestion's replace keeps
     * one row per suggestion.
     */
    private static final String CREATE_LOG_SUGGESTIONS_TABLE =
            "CREATE table if not exists log_suggestions (" +
                    "id INTEGER PRIMARY KEY, " +
                    "status TEXT, " +
                    "data BLOB)";

    /**
     * remote_id holds either the server id or, for a period not yet on the server, a hash of its
     * start and end ELD event offline ids. time is the period's start_time.
     */
    private static final String CREATE_DRIVING_PERIODS_TABLE =
            "CREATE table if not exists driving_periods (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "remote_id INTEGER, " +
                    "vehicle_id INTEGER, " +
                    "time TEXT, " +
                    "data BLOB)";

    /**
     * These are the values written to sync_status. create, update and delete mark a row still to
     * be posted, and synced means the server copy is current. The two needs_gps values are the
     * ones updateAllELDEventsWithLocation revisits. pending is used by hourly breadcrumbs and
     * excluded from some ELD event counts.
     */
    public static final String STATUS_CREATE = "create";
    public static final String STATUS_UPDATE = "update";
    public static final String STATUS_DELETE = "delete";
    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_SYNCED = "synced";
    public static final String STATUS_SYNCED_NEEDS_GPS = "synced_needs_gps";
    public static final String STATUS_UPDATE_NEEDS_GPS = "update_needs_gps";

    public static final String[] OBJECT_TYPES = new String[] {
        "log",
        "event",
        "remark",
        "violation",
        "cycle_reset",
        "inspection_report",
        "location"
    };

    // object types removed by pruneDatabase()
    public static final String[] OBJECT_TYPES_WITHOUT_LOCATION_AND_ELD_MESSAGE = new String[] {
        "log",
        "event",
        "remark",
        "violation",
        "cycle_reset",
        "inspection_report",
        "defect",
        "eld_event"
    };

    /**
     * Set once by getInstance and not reset anywhere in this class.
     */
    private static DataManager instance;
    /**
     * Application context, used for remote logging, the current-user lookup and ELD controller
     * calls.
     */
    private Context context;
    /**
     * The one writable connection every method here uses and getDatabase exposes. Statements from
     * the thread that called batchStart therefore join its transaction.
     */
    SQLiteDatabase database;
    /**
     * Shared Jackson mapper that serializes models into data columns. Reads parse with org.json
     * and APIDataParser instead.
     */
    static ObjectMapper mapper = new ObjectMapper();

    final boolean DEBUG_DATA_MANAGER = false;

    /**
     * Synchronized so two threads cannot both see null and build two helpers. The application
     * context is stored so the singleton does not keep the caller's context alive.
     */
    public static synchronized DataManager getInstance(Context context) {

        if (instance == null) {
            instance = new DataManager(context.getApplicationContext());
        }

        return instance;
    }

    private DataManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the writable database here runs onCreate on a fresh install, or onUpgrade when
        // DATABASE_VERSION rose, before any query method can run.
        database = this.getWritableDatabase();
        this.context = context;
    }

    /**
     * Exposes the shared connection for callers that run their own statements.
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds all eight tables on a fresh install. onUpgrade is not called then, so every table
        // added later must also appear in this list.
        db.execSQL(CREATE_OBJECTS_TABLE);
        db.execSQL(CREATE_VEHICLES_TABLE);
        db.execSQL(CREATE_USERS_TABLE);
        db.execSQL(CREATE_ELD_MESSAGES_TABLE);
        db.execSQL(CREATE_RAW_ELD_MESSAGES_TABLE);
        db.execSQL(CREATE_HOURLY_BREADCRUMBS_TABLE);
        db.execSQL(CREATE_LOG_SUGGESTIONS_TABLE);
        db.execSQL(CREATE_DRIVING_PERIODS_TABLE);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The blocks are independent and cumulative: each runs when the old version is below its
        // number. Upgrading from 114, for example, creates hourly_breadcrumbs, raw_eld_messages
        // and driving_periods in one pass. Every create uses IF NOT EXISTS, so running one where
        // the table already exists changes nothing. No block here alters or drops an existing
        // table.
        DebugLog.v(TAG, "onUpgrade oldVersion: " + oldVersion + "    newVersion: " + newVersion);

        /** version 117 **/
        if (oldVersion < 117) {
            db.execSQL(CREATE_HOURLY_BREADCRUMBS_TABLE);
        }

        /** version 116 **/
        if (oldVersion < 116) {
            db.execSQL(CREATE_RAW_ELD_MESSAGES_TABLE);
        }

        /** version 115 **/
        if (oldVersion < 115) {
            db.execSQL(CREATE_DRIVING_PERIODS_TABLE);
        }

        /** version 114 **/
        if (oldVersion < 114) {
            db.execSQL(CREATE_LOG_SUGGESTIONS_TABLE);
        }

        /** version 113 **/
        if (oldVersion < 113) {
            db.execSQL(CREATE_ELD_MESSAGES_TABLE);
        }

        /** version 112 **/
        if (oldVersion < 112) {
            db.execSQL(CREATE_USERS_TABLE);
        }

        /** version 111 **/
        if (oldVersion < 111) {
            db.execSQL(CREATE_VEHICLES_TABLE);
        }

    }

    public void clearDatabase() {
        // Empties five tables and leaves vehicles, raw_eld_messages and log_suggestions as they
        // are. Only rows are deleted, so the schema stays in place.
        database.delete("objects", null, null);
        database.delete("users", null, null);
        database.delete("eld_messages", null, null);
        database.delete("driving_periods", null, null);
        database.delete("hourly_breadcrumbs", null, null);
    }

    /**
     * prune log data objects, driving periods and hourly breadcrumbs.
     */
    public void pruneDatabase() {
        DebugLog.i(TAG, "****************************************");
        DebugLog.i(TAG, "PRUNE DATABASE");

        // The eight placeholders pair one to one with the eight entries of
        // OBJECT_TYPES_WITHOUT_LOCATION_AND_ELD_MESSAGE; a mismatch in count makes the statement
        // fail. Adding a type to that array needs another "OR type = ?" here and in
        // getLastUpdatedForLogData. Rows of type location, eld_message and document are kept.
        database.delete(
                "objects",
                "type = ? OR type = ? OR type = ? OR type = ? OR type = ? OR type = ? OR type = ? OR type = ?",
                OBJECT_TYPES_WITHOUT_LOCATION_AND_ELD_MESSAGE
        );

        // Driving periods and hourly breadcrumbs are wiped completely, whatever their vehicle or
        // status.
        database.delete("driving_periods", null, null);

        database.delete("hourly_breadcrumbs", null, null);
    }


    // ---------------------------------------------------------------------
    // Batch
    // ---------------------------------------------------------------------


    public void batchStart() {
        // Opens a transaction on the shared connection. Each call must be matched by batchEnd on
        // the same thread, because Android transactions belong to the thread that began them.
        database.beginTransaction();
    }

    public void batchEnd() {
        try {
            // If marking the transaction successful throws, the failure goes to the remote log.
            // endTransaction in finally still runs and then rolls the batch back, since the
            // transaction was never marked successful.
            database.setTransactionSuccessful();
        }

        catch (Exception ex) {
            ex.printStackTrace();
            String body = "database setTransactionSuccessful exception: " + ex.toString();
            sendRemoteLog(body);
        }

        finally {
            database.endTransaction();
        }
    }

    // ---------------------------------------------------------------------
    // User
    // ---------------------------------------------------------------------


    public String getLastUpdatedAtUserForType(String type) {
        // Finds the newest updated_at among users of this type. updated_at is TEXT, so DESC
        // ordering is lexical; it matches time order while every value uses the same layout as the
        // fallback below.
        String lastUpdatedAtRemoteServer = null;
        if (type != null) {
            Cursor cursor = database.query(
                    "users",
                    null,
                    "type = ?",
                    new String[] { type },
                    null,
                    null,
                    "updated_at DESC",
                    "1"
            );

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                lastUpdatedAtRemoteServer = cursor.getString(cursor.getColumnIndex("updated_at"));
            }

            cursor.close();
        }

        // A null type, no rows or an empty stored value all fall back to the start of the Unix
        // epoch, so the caller never receives null or an empty string.
        if (TextUtils.isEmpty(lastUpdatedAtRemoteServer)) {
            lastUpdatedAtRemoteServer = "1970-01-01T00:00:00Z";
        }
        return lastUpdatedAtRemoteServer;
    }

    /**
     * With prune set, every user of this type is removed before parsing, so users missing from the
     * response disappear. An empty response with prune set leaves no users of that type. Users of
     * other types are untouched.
     */
    public void upsertUsersFromResponse(String response, String type, boolean prune) {
        // delete all users of this type first when pruning.
        if (prune) {
            database.delete("users", "type = ?", new String[] { type });
        }

        List<User> userList = new ArrayList<>();

        if (!TextUtils.isEmpty(response)) {
            // Each parsed user goes through updateUser, which skips entries with id 0.
            userList.addAll(APIDataParser.getUsersList(response));
            for (User user: userList) {
                updateUser(user, type);
            }
        }
    }

    /**
     * Stores one user under the given type. Users with id 0 are ignored, and serialization or
     * database errors are only printed.
     */
    public void updateUser(User user, String type) {
        if (user.id != 0) {
            try {
                DebugLog.v(TAG, "updateUser id: " + user.id + "    name: " + user.full_name() +
                        "    type: " + type + "    status: " + user.status + "    updated_at: " + user.updated_at);

                ContentValues values = new ContentValues();
                values.put("remote_id", user.id);
                values.put("first_name", user.first_name);
                values.put("last_name", user.last_name);
                values.put("status", user.status);
                values.put("type", type);
                values.put("data", mapper.writeValueAsString(user));
                values.put("updated_at", user.updated_at);


                // The table has only an autoincrement key, so replace alone would add a second row
                // for the same remote_id. Deleting the old row for this remote_id and type first
                // keeps one row per pair. The same user stored under two types keeps two rows.
                database.delete("users", "remote_id = ? AND type = ?", new String[] { String.valueOf(user.id), type });
                // replace returns -1 on failure instead of throwing, hence the explicit check.
                long result = database.replace("users", null, values);

                if (result == -1) {
                    DebugLog.e(TAG, "error during updateUser id: " + user.id);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Rows come back ordered by first_name through getOrderBy. A row whose blob fails to parse is
     * skipped, and the rest are still returned.
     */
    public List<User> getUsers(String type) {
        List<User> userList = new ArrayList<>();
        Cursor cursor = database.query("users", null, "type = ?", new String[] { type }, null, null,
                getOrderBy("user")
        );

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                try {
                    JSONObject data = new JSONObject(cursor.getString(cursor.getColumnIndex("data")));
                    BaseModel object = getObjectFromBlob(data, "user");
                    userList.add((User) object);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return userList;
    }


    // ---------------------------------------------------------------------
    // Vehicles
    // ---------------------------------------------------------------------


    public String getLastUpdatedAtVehicleForCompanyID(Integer companyID) {
        // Follows the same fallback rule as getLastUpdatedAtUserForType: a null company id or no
        // rows yields the epoch-start string.
        String lastUpdatedAtRemoteServer = null;
        if (companyID != null) {
            Cursor cursor = database.query(
                    "vehicles",
                    null,
                    "company_id = ?",
                    new String[] { String.valueOf(companyID) },
                    null,
                    null,
                    "updated_at DESC",
                    "1"
            );

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                lastUpdatedAtRemoteServer = cursor.getString(cursor.getColumnIndex("updated_at"));
            }

            cursor.close();
        }

        if (TextUtils.isEmpty(lastUpdatedAtRemoteServer)) {
            lastUpdatedAtRemoteServer = "1970-01-01T00:00:00Z";
        }
        return lastUpdatedAtRemoteServer;
    }

    /**
     * With prune set, the whole vehicles table is cleared before the response is stored, including
     * other companies' rows.
     */
    public void upsertVehiclesFromResponse(String response, boolean prune) {
        // delete all vehicles first when pruning.
        if (prune) {
            database.delete("vehicles", null, null);
        }

        List<Vehicle> vehicleList = new ArrayList<>();

        if (!TextUtils.isEmpty(response)) {
            vehicleList.addAll(APIDataParser.getVehicles(response));
            for (Vehicle vehicle: vehicleList) {
                updateVehicle(vehicle);
            }
        }
    }

    public void updateVehicle(Vehicle vehicle) {
        // A vehicle lacking an id, company_id, status or updated_at is dropped without a log line.
        // It then never reaches the table or the updated_at query above.
        if (
                vehicle.id != 0 &&
                vehicle.company_id != null &&
                !TextUtils.isEmpty(vehicle.status) &&
                !TextUtils.isEmpty(vehicle.updated_at)
        ) {
            try {
                DebugLog.v(TAG, "updateVehicle id: " + vehicle.id + "    company_id: " + vehicle.company_id +
                        "    updated_at: " + vehicle.updated_at + " " + vehicle.toString());


                ContentValues values = new ContentValues();
                values.put("id", vehicle.id);
                values.put("number", vehicle.number);
                values.put("company_id", vehicle.company_id);
                values.put("status", vehicle.status);
                values.put("data", mapper.writeValueAsString(vehicle));
                values.put("updated_at", vehicle.updated_at);

                // id is the primary key, so replace overwrites the stored row for this vehicle.
                long result = database.replace("vehicles", null, values);

                if (result == -1) {
                    DebugLog.e(TAG, "error during updateVehicle id: " + vehicle.id);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Results are sorted by the number column as text, so "10" sorts before "9".
     */
    public List<Vehicle> getAllVehiclesForCompanyID(String companyID) {
        List<Vehicle> objectList = new ArrayList<>();

        Cursor cursor = database.query("vehicles", null, "company_id = ?", new String[] { companyID }, null, null,
                getOrderBy("vehicle")
        );

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                try {
                    JSONObject data = new JSONObject(cursor.getString(cursor.getColumnIndex("data")));
                    BaseModel object = getObjectFromBlob(data, "vehicle");
                    objectList.add((Vehicle) object);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return objectList;
    }

    /**
     * Looks up one vehicle by id within a company. Because id is the primary key, at most one row
     * matches. null is returned when none matches or its blob fails to parse.
     */
    public Vehicle getVehicle(Integer vehicleID, String companyID) {
        Vehicle vehicle = null;

        Cursor cursor = database.query(
                "vehicles",
                null,
                "id = ? AND company_id = ?",
                new String[] { String.valueOf(vehicleID), companyID },
                null,
                null,
                getOrderBy("vehicle")
        );

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                try {
                    JSONObject data = new JSONObject(cursor.getString(cursor.getColumnIndex("data")));
                    vehicle = (Vehicle) getObjectFromBlob(data, "vehicle");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return vehicle;
    }

    // ---------------------------------------------------------------------
    // Log Suggestions
    // ---------------------------------------------------------------------

    public void upsertLogSuggestion(LogSuggestion logSuggestion) {
        // A null suggestion or one with id 0 is ignored.
        if (logSuggestion != null && logSuggestion.id != 0) {
            try {
                DebugLog.v(TAG, "upsertLogSuggestion: " + logSuggestion.toString());
                // Only suggestions naming more than one driver are stored; a single-driver one is
                // logged and dropped.
                if (logSuggestion.driver_ids.size() <= 1) {
                    DebugLog.w(TAG, "log suggestion is not multi-driver");
                }
                else {

                    ContentValues values = new ContentValues();
                    values.put("id", logSuggestion.id);
                    values.put("status", logSuggestion.status);
                    values.put("data", mapper.writeValueAsString(logSuggestion));

                    // id is the primary key, so replace overwrites the stored status and blob for
                    // this suggestion.
                    long result = database.replace("log_suggestions", null, values);

                    if (result == -1) {
                        DebugLog.e(TAG, "error during upsertLogSuggestion id: " + logSuggestion.toString());
                    }

                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Deletes every suggestion with the given status. Errors are only printed.
     */
    public void clearLogSuggestion(String status) {

        try {
            DebugLog.v(TAG, "clearLogSuggestion: " + status);
            database.delete("log_suggestions", "status = ?", new String[] { status });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null status drops the WHERE clause and returns every suggestion. Otherwise only that
     * status is returned, lowest id first.
     */
    public List<LogSuggestion> getLogSuggestions(String status) {
        List<LogSuggestion> logSuggestions = new ArrayList<>();

        Cursor cursor = database.query(
                "log_suggestions",
                null,
                status != null ? "status = ?" : null,
                status != null ? new String[] { status } : null,
                null,
                null,
                "id ASC"
        );

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                try {
                    JSONObject data = new JSONObject(cursor.getString(cursor.getColumnIndex("data")));
                    logSuggestions.add(APIDataParser.getLogSuggestionFromJSON(data));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        DebugLog.v(TAG, "getLogSuggestions: " + status + " size: " + logSuggestions.size());
        return logSuggestions;
    }

    // ---------------------------------------------------------------------
    // Driving Periods
    // ---------------------------------------------------------------------

    public void upsertDrivingPeriod(DrivingPeriod drivingPeriod) {
        // Upserts one driving period under a key that stays stable before and after the server
        // assigns it an id.
        try {
            DebugLog.v(TAG, "upsertDrivingPeriod: " + drivingPeriod.toString());

            // match either the remote id or the id hashed from the offline ids of the start and end ELD events.
            String[] remoteIdArgs = new String[] {
                String.valueOf(drivingPeriod.id),
                String.valueOf((drivingPeriod.start_eld_event_offline_id + drivingPeriod.end_eld_event_offline_id).hashCode())
            };
            // Both candidate keys are tried, so a period first stored offline under its hash is
            // found again once the server id arrives. Example: start and end offline ids "a" and
            // "b" hash "ab"; the first save stores that hash. A later save with id 42 matches the
            // hash row and rewrites its remote_id to 42.
            Cursor cursor = database.query("driving_periods", null, "remote_id = ? OR remote_id = ?", remoteIdArgs, null, null, null);


            // an offline driving_period has no remote_id, so one is created from the hashcode.
            int remote_id = drivingPeriod.id == 0 ? (drivingPeriod.start_eld_event_offline_id + drivingPeriod.end_eld_event_offline_id).hashCode() : drivingPeriod.id;

            ContentValues values = new ContentValues();
            values.put("vehicle_id", drivingPeriod.vehicle_id);
            values.put("remote_id", remote_id);
            values.put("time", drivingPeriod.start_time);
            values.put("data", mapper.writeValueAsString(drivingPeriod));

            // The update uses the same two-key filter, so if rows exist under both keys, all of
            // them are rewritten with identical values.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                DebugLog.v(TAG, "upsertDrivingPeriod update: " + drivingPeriod.toString());
                database.update("driving_periods", values, "remote_id = ? OR remote_id = ?", remoteIdArgs);
            }

            else {
                DebugLog.v(TAG, "upsertDrivingPeriod insert: " + drivingPeriod.toString());
                database.insert("driving_periods", null, values);
            }

            cursor.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Removes rows by start time rather than id, so every stored period that began at the same
     * time string is deleted.
     */
    public void clearDrivingPeriod(DrivingPeriod drivingPeriod) {

        try {
            DebugLog.v(TAG, "clearDrivingPeriod: " + drivingPeriod.toString());
            database.delete("driving_periods", "time = ?", new String[] { drivingPeriod.start_time });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public List<DrivingPeriod> getDrivingPeriods() {
        List<DrivingPeriod> drivingPeriods = new ArrayList<>();

        Cursor cursor = database.query(
                "driving_periods",
                null,
                null,
                null,
                null,
                null,
                "time DESC"
        );

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                try {
                    JSONObject data = new JSONObject(cursor.getString(cursor.getColumnIndex("data")));
                    drivingPeriods.add(APIDataParser.getDrivingPeriodFromJSON(data));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        // currentTime is in seconds, so end_time_long() is compared as seconds; 604800 is 7 × 24 ×
        // 3600. Example: now 1,000,000 and end 390,000 differ by 610,000, which exceeds 604,800,
        // so that period is dropped. Only the returned list is filtered; expired rows stay in the
        // table.
        long currentTime = System.currentTimeMillis() / 1000;
        long sevendays = 604800;

        Iterator<DrivingPeriod> iter = drivingPeriods.iterator();
        while (iter.hasNext()) {
            DrivingPeriod period = iter.next();

            long endTime = period.end_time_long();

            // remove all periods that ended > 7 days from current time.

            if (currentTime - endTime > sevendays) {
                iter.remove();
            }
        }

        return drivingPeriods;
    }


    // ---------------------------------------------------------------------
    // ELD Messages
    // ---------------------------------------------------------------------


    public void persistELDMessage(ELDMessage eldMessage, String body) {
        // Rows are keyed on offline_id: an existing row is overwritten with the new columns and
        // body, and otherwise one is inserted. Failures are reported remotely.
        DebugLog.i(TAG, "persistELDMessage: " + eldMessage.toString());
        try {
            Cursor cursor = database.query("eld_messages", null, "offline_id = ?", new String[] { eldMessage.offline_id }, null, null, null);
            ContentValues values = new ContentValues();
            values.put("created_epoch", eldMessage.created_epoch);
            values.put("driver_id", eldMessage.driver_id);
            values.put("event_id", eldMessage.event_id);
            values.put("identifier", eldMessage.identifier);
            values.put("model", eldMessage.model);
            values.put("offline_id", eldMessage.offline_id);
            values.put("sent_epoch", eldMessage.sent_epoch);
            values.put("type", eldMessage.type);
            values.put("vin", eldMessage.vin);
            values.put("data", body);

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                DebugLog.w(TAG, "eld_message already exists: " + eldMessage.toString());
                database.update("eld_messages", values, "offline_id = ?", new String[] { eldMessage.offline_id });
            }
            else {
                database.insert("eld_messages", null, values);
            }

            cursor.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            String body2 = "persistELDMessage exception " + eldMessage.toString() + "  " + ex.toString();
            sendRemoteLog(body2);
        }
    }

    /**
     * Returns messages in insertion order, via the autoincrement id. A row whose body fails to
     * parse is reported remotely and skipped.
     */
    public List<ELDMessage> getAllPersistentELDMessages() {

        List<ELDMessage> eldMessages = new ArrayList<>();

        Cursor cursor = database.query("eld_messages", null, null, null, null, null, "id ASC");

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                try {
                    JSONObject data = new JSONObject(cursor.getString(cursor.getColumnIndex("data")));
                    ELDMessage message = APIDataParser.getELDMessageFromJSON(data);
                    eldMessages.add(message);

                    DebugLog.v(TAG, "getAllPersistentELDMessages " + message.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    String body = "getAllPersistentELDMessages exception " + e.toString() + " " + e.toString();
                    sendRemoteLog(body);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return eldMessages;
    }

    /**
     * Empties eld_messages only. Rows of type eld_message in objects are not affected.
     */
    public void clearPersistentELDMessages() {
        database.delete("eld_messages", null, null);
    }


    // ---------------------------------------------------------------------
    // ELD Events
    // ---------------------------------------------------------------------


    public ELDEvent getELDEventWithOfflineId(String offlineID) {
        // An empty id returns null without querying. If several eld_event rows share the
        // offline_id, the one with the newest updated_at is used.
        ELDEvent eldEvent = null;
        if (!TextUtils.isEmpty(offlineID)) {

            Cursor cursor = database.query(
                    "objects",
                    null,
                    "type = ? and offline_id = ?" ,
                    new String[]{"eld_event", offlineID},
                    null,
                    null,
                    "updated_at DESC",
                    "1"
            );

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                try {
                    JSONObject data = new JSONObject(cursor.getString(cursor.getColumnIndex("data")));
                    eldEvent = (ELDEvent) getObjectFromBlob(data, "eld_event");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                DebugLog.e(TAG, "ELDEvent not found: " + offlineID);
            }

            cursor.close();
        }

        DebugLog.v(TAG, "getELDEventWithOfflineId: " + offlineID + " " + (eldEvent != null ? eldEvent.toString() : null));
        return eldEvent;
    }

    // Sets the location on every ELDEvent whose sync_status is none of the excluded ones.
    public void updateAllELDEventsWithLocation(DriverLocation driverLocation) {

        // Five status constants are excluded, so the loop sees only rows whose status is none of
        // them, such as synced_needs_gps or update_needs_gps.
        List<ELDEvent> eldEvents = getAllELDEvents(new String[] {
            STATUS_SYNCED,
            STATUS_UPDATE,
            STATUS_DELETE,
            STATUS_CREATE,
            STATUS_PENDING
        });

        DebugLog.v(TAG, "updateAllELDEventsWithLocation eldEvents.size: " + eldEvents.size());
        if (eldEvents.size() != 0) {
            for (ELDEvent eldEvent: eldEvents) {

                // set_location_if_acceptable changes the event in memory. When it accepts, upsert
                // re-serializes the event, and since the row exists its status defaults to update.
                // When it refuses, only sync_status becomes update and the stored blob is
                // unchanged. Either way the row leaves the needs_gps statuses, so this method does
                // not visit it again.
                boolean success = eldEvent.set_location_if_acceptable(context, driverLocation);
                if (success) {
                    DebugLog.v(TAG, "set location for eldEvent: " + eldEvent.toString());
                    upsert(eldEvent);
                }
                else {
                    updateColumn(eldEvent.offline_id, "sync_status", DataManager.STATUS_UPDATE);
                }
            }

        }
    }


    // ---------------------------------------------------------------------
    // Raw ELD Messages
    // ---------------------------------------------------------------------


    public void upsertRawELDMessage(ELDMessage eldMessage, String body) {
        // This is insert-only. When a row with this offline_id exists, neither the row nor its
        // body changes, so a repeated delivery of the same message is stored once.
        try {
            eldMessage.local_updated_at = TimeUtil.createCurrentTimeUTC();
            Cursor cursor = database.query("raw_eld_messages", null, "offline_id = ?", new String[] { eldMessage.offline_id }, null, null, null);

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                DebugLog.w(TAG, "row already exists in database...");
            }

            else {
                ContentValues values = new ContentValues();
                values.put("offline_id", eldMessage.offline_id);
                values.put("data", body);

                database.insert("raw_eld_messages", null, values);
            }

            cursor.close();

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the row for one message; an unknown id deletes nothing.
     */
    public void deleteRawELDMessage(String offlineID) {
        database.delete("raw_eld_messages", "offline_id = ?", new String[] { offlineID });
    }

    /**
     * limit is passed as the SQL LIMIT text, for example "50", and null returns every row. No
     * ORDER BY is given, so rows arrive in whatever order SQLite yields. The LinkedHashMap keeps
     * that order, keyed by offline_id.
     */
    public LinkedHashMap<String, JSONObject> getAllRawELDMessages(String limit) {

        LinkedHashMap<String, JSONObject> eldMessages = new LinkedHashMap<>();

        Cursor cursor = database.query(
                "raw_eld_messages",
                null,
                null,
                null,
                null,
                null,
                null,
                limit
        );

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                try {
                    String offlineID = cursor.getString(cursor.getColumnIndex("offline_id"));
                    JSONObject data = new JSONObject(cursor.getString(cursor.getColumnIndex("data")));

                    eldMessages.put(offlineID, data);

                } catch (Exception e) {
                    e.printStackTrace();
                    String body = "getAllRawELDMessages exception exception: " + e.toString();
                    sendRemoteLog(body);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return eldMessages;
    }

    /**
     * Every raw message row counts, because this table has no status column.
     */
    public int getRawELDMessagesDataDirtyCount() {

        int count;

        Cursor cursor = database.query(
                "raw_eld_messages",
                null,
                null,
                null,
                null,
                null,
                null
        );

        count = cursor.getCount();
        cursor.close();

        return count;
    }


    // ---------------------------------------------------------------------
    // Hourly Breadcrumbs
    // ---------------------------------------------------------------------


    public void upsertHourlyBreadcrumb(HourlyBreadcrumb hourlyBreadcrumb, String status) {
        // Rows are keyed on offline_id: the matching row is updated, or a new one inserted. Either
        // way the caller's status replaces whatever was stored.
        try {
            DebugLog.v(TAG, "upsertHourlyBreadcrumb: " + hourlyBreadcrumb);

            Cursor cursor = database.query("hourly_breadcrumbs", null, "offline_id = ?", new String[] { hourlyBreadcrumb.offline_id }, null, null, null);
            ContentValues values = new ContentValues();
            values.put("offline_id", hourlyBreadcrumb.offline_id);
            values.put("vehicle_id", hourlyBreadcrumb.vehicle_id);
            values.put("hour", hourlyBreadcrumb.hour);
            values.put("hour_epoch", hourlyBreadcrumb.hour_epoch());
            values.put("veh_odo", hourlyBreadcrumb.veh_odo);
            values.put("sync_status", status);

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                DebugLog.v(TAG, "upsertHourlyBreadcrumb update: " + hourlyBreadcrumb);
                database.update("hourly_breadcrumbs", values, "offline_id = ?", new String[] { hourlyBreadcrumb.offline_id });
            }
            else {
                DebugLog.v(TAG, "upsertHourlyBreadcrumb insert: " + hourlyBreadcrumb);
                database.insert("hourly_breadcrumbs", null, values);
            }

            cursor.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns breadcrumbs with status pending, earliest hour first by text order. Only offline_id,
     * vehicle_id, hour and veh_odo are read back; hour_epoch and sync_status are not copied onto
     * the returned objects.
     */
    public List<HourlyBreadcrumb> getAllPendingHourlyBreadcrumbs() {

        List<HourlyBreadcrumb> hourlyBreadcrumbList = new ArrayList<>();

        Cursor cursor = database.query("hourly_breadcrumbs", null, "sync_status = ?", new String[] { DataManager.STATUS_PENDING }, null, null, "hour ASC");

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                HourlyBreadcrumb hourlyBreadcrumb = new HourlyBreadcrumb();
                hourlyBreadcrumb.offline_id = cursor.getString(cursor.getColumnIndex("offline_id"));
                hourlyBreadcrumb.vehicle_id = cursor.getInt(cursor.getColumnIndex("vehicle_id"));
                hourlyBreadcrumb.hour = cursor.getString(cursor.getColumnIndex("hour"));
                hourlyBreadcrumb.veh_odo = cursor.getDouble(cursor.getColumnIndex("veh_odo"));

                hourlyBreadcrumbList.add(hourlyBreadcrumb);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return hourlyBreadcrumbList;
    }


    /**
     * Matches the vehicle and the exact numeric hour_epoch written by upsertHourlyBreadcrumb, so
     * the caller must pass the value hour_epoch() produced. Returns null when nothing matches, and
     * the first row when several do.
     */
    public HourlyBreadcrumb getHourlyBreadcrumb(int vehicleID, long hour_epoch) {
        HourlyBreadcrumb hourlyBreadcrumb = null;

        Cursor cursor = database.query(
                "hourly_breadcrumbs",
                null,
                "vehicle_id = ? AND hour_epoch = ?",
                new String[] { String.valueOf(vehicleID), String.valueOf(hour_epoch) },
                null,
                null,
                null
        );

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {

            hourlyBreadcrumb = new HourlyBreadcrumb();
            hourlyBreadcrumb.offline_id = cursor.getString(cursor.getColumnIndex("offline_id"));
            hourlyBreadcrumb.vehicle_id = cursor.getInt(cursor.getColumnIndex("vehicle_id"));
            hourlyBreadcrumb.hour = cursor.getString(cursor.getColumnIndex("hour"));
            hourlyBreadcrumb.veh_odo = cursor.getDouble(cursor.getColumnIndex("veh_odo"));
        }

        cursor.close();
        return hourlyBreadcrumb;
    }

    // ---------------------------------------------------------------------
    // query methods single objects
    // ---------------------------------------------------------------------


    public String getLastUpdatedForLogData() {
        // Finds the newest updated_at across the eight log-data types, by text order. Unlike the
        // user and vehicle variants there is no epoch fallback: null is returned when no such row
        // exists.
        String lastUpdatedAtRemoteServer = null;

        Cursor cursor = database.query(
                "objects",
                null,
                "type = ? OR type = ? OR type = ? OR type = ? OR type = ? OR type = ? OR type = ? OR type = ?",
                OBJECT_TYPES_WITHOUT_LOCATION_AND_ELD_MESSAGE,
                null,
                null,
                "updated_at DESC",
                "1"
        );

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            lastUpdatedAtRemoteServer = cursor.getString(cursor.getColumnIndex("updated_at"));
        }

        cursor.close();

        DebugLog.i(TAG, "lastUpdatedAt: " + lastUpdatedAtRemoteServer);
        return lastUpdatedAtRemoteServer;
    }


    /**
     * Builds a text dump of the objects table. The first entry is the row count, then a header of
     * column names, then one line per row, all leaving out the data column.
     */
    public List<String> getAllRows() {
        List<String> result = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT * FROM objects", null);
        result.add("rows: " + cursor.getCount());
        if (cursor.moveToFirst()) {
            String[] columns = cursor.getColumnNames();
            String row_string = "";
            for (String column: columns) {
                // skip the data blob; only the other fields like sync_status, locked_at, etc. are listed.
                if (!TextUtils.equals(column, "data")) {
                    row_string += column + "    ";
                }
            }

            result.add(row_string);

            do {
                row_string = "";

                for (String column: columns) {
                    if (!TextUtils.equals(column, "data")) {
                        // getString turns numeric columns into text and returns null for NULL
                        // cells, which the concatenation prints as "null".
                        row_string += cursor.getString(cursor.getColumnIndex(column)) + "  ";
                    }
                }

                result.add(row_string);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;
    }

    /**
     * Returns the event with the latest time that is not marked for deletion. time is TEXT, so
     * "latest" means the highest string.
     */
    public Event getLastEvent() {
        Event event = null;
        Cursor cursor = database.query(
                "objects",
                null,
                "type = ? and sync_status != ?" ,
                new String[] { "event", STATUS_DELETE },
                null,
                null,
                "time DESC",
                "1"
        );

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            try {
                JSONObject data = new JSONObject(cursor.getString(cursor.getColumnIndex("data")));
                event = (Event)getObjectFromBlob(data, "event");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        cursor.close();
        return event;
    }

    /**
     * This one-argument form ignores sync_status, so an event marked delete at that time is still
     * returned.
     */
    public Event getEventAtTime(String time) {
        return getEventAtTime(time, true);
    }

    public Event getEventAtTime(String time, boolean ignoreDeleteStatus) {
        Event event = null;

        if (!TextUtils.isEmpty(time)) {
            // When deleted rows are excluded, the extra condition and its argument are added
            // together, which keeps placeholders and arguments in step. Among several matches, the
            // newest updated_at wins.
            String selection = "type = ? and time = ?" + (ignoreDeleteStatus ? "" : " and sync_status != ?");
            String[] selectionArgs = ignoreDeleteStatus ? new String[]{"event", time} : new String[]{"event", time, STATUS_DELETE};
            Cursor cursor = database.query(
                    "objects",
                    null,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    "updated_at DESC",
                    "1"
            );

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                try {
                    JSONObject data = new JSONObject(cursor.getString(cursor.getColumnIndex("data")));
                    event = (Event) getObjectFromBlob(data, "event");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            cursor.close();
        }

        return event;
    }

    /**
     * Returns the closest event strictly earlier than time, skipping deleted events; an event
     * exactly at time is not returned. An empty time returns null.
     */
    public Event getEventBeforeTime(String time) {
        Event event = null;
        if (!TextUtils.isEmpty(time)) {

            String selection = "type = ? and time < ? and sync_status != ?";
            String[] selectionArgs = { "event", time, STATUS_DELETE };

            Cursor cursor = database.query(
                    "objects",
                    null,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    "time DESC",
                    "1"
            );

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                try {
                    JSONObject data = new JSONObject(cursor.getString(cursor.getColumnIndex("data")));
                    event = (Event) getObjectFromBlob(data, "event");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            cursor.close();
        }

        DebugLog.i(TAG, "eventBeforeTime: " + time + "    " + event);
        return event;
    }

    /**
     * date is matched against the time column because getTime stores a Log's date there. Deleted
     * logs are skipped, and null comes back when none matches.
     */
    public Log getLog(String date) {
        Log log = null;

        Cursor cursor = database.query(
                "objects",
                null,
                "type = ? and sync_status != ? and time = ?",
                new String[]{"log", STATUS_DELETE, date},
                null,
                null,
                null,
                "1"
        );

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            try {
                JSONObject data = new JSONObject(cursor.getString(cursor.getColumnIndex("data")));
                log = (Log) getObjectFromBlob(data, "log");

            } catch (Exception e) {
                DebugLog.e(TAG, e.toString());
                e.printStackTrace();
            }
        }

        cursor.close();


        DebugLog.d(TAG, "getLog log: " + log + " date: " + date);
        return log;
    }

    // ---------------------------------------------------------------------
    // query methods list objects
    // ---------------------------------------------------------------------

    public List<Document> getAllDocuments(String excludeStatus) {
        // Like the other typed lists below, each entry from getAll is cast to the concrete class.
        // Rows that failed to parse were already dropped inside getAll.
        List<Document> baseModelList = new ArrayList<>();
        List<Object> list = getAll("document", excludeStatus);
        for (Object object: list) {
            baseModelList.add((Document)object);
        }

        return baseModelList;
    }

    public List<DriverLocation> getAllLocations(String excludeStatus, String limit) {

        List<DriverLocation> baseModelList = new ArrayList<>();
        // An empty parentID adds no parent filter. limit caps the row count, with the newest
        // location first as set by getOrderBy.
        List<Object> list = getAll("location", "", new String[] { excludeStatus }, limit);
        for (Object object: list) {
            baseModelList.add((DriverLocation)object);
        }

        return baseModelList;
    }

    public List<Log> getAllLogs(String excludeStatus) {

        List<Log> baseModelList = new ArrayList<>();
        List<Object> list = getAll("log", excludeStatus);
        for (Object object: list) {
            baseModelList.add((Log)object);
        }

        return baseModelList;
    }

    public List<Event> getAllEvents(String excludeStatus) {
        List<Event> baseModelList = new ArrayList<>();
        List<Object> list = getAll("event", excludeStatus);
        for (Object object: list) {
            baseModelList.add((Event)object);
        }

        return baseModelList;
    }

    public List<Remark> getAllRemarks(String excludeStatus) {
        List<Remark> baseModelList = new ArrayList<>();
        List<Object> list = getAll("remark", excludeStatus);
        for (Object object: list) {
            baseModelList.add((Remark)object);
        }

        return baseModelList;
    }

    public List<Violation> getAllViolations(String excludeStatus) {
        List<Violation> baseModelList = new ArrayList<>();
        List<Object> list = getAll("violation", excludeStatus);
        for (Object object: list) {
            baseModelList.add((Violation)object);
        }

        return baseModelList;
    }

    public List<CycleReset> getAllCycleResets(String excludeStatus) {
        List<CycleReset> baseModelList = new ArrayList<>();
        List<Object> list = getAll("cycle_reset", excludeStatus);
        for (Object object: list) {
            baseModelList.add((CycleReset) object);
        }

        return baseModelList;
    }

    public List<InspectionReport> getAllInspectionReports(String excludeStatus) {
        // An empty parentID means no parent filter, so reports of every parent are returned.
        return getAllInspectionReports("", excludeStatus);
    }

    public List<InspectionReport> getAllInspectionReports(String parentID, String excludeStatus) {
        List<InspectionReport> baseModelList = new ArrayList<>();
        // excludeStatus becomes a one-element exclusion list. With a parentID, only children of
        // that parent are returned.
        List<Object> list = getAll("inspection_report", parentID, new String[] { excludeStatus });

        for (Object object: list) {
            baseModelList.add((InspectionReport) object);
        }

        return baseModelList;
    }

    public List<Defect> getAllDefects(String excludeStatus) {
        // An empty parentID returns defects of every parent.
        return getAllDefects("", excludeStatus);
    }

    public List<Defect> getAllDefects(String parentID, String excludeStatus) {
        List<Defect> baseModelList = new ArrayList<>();
        List<Object> list = getAll("defect", parentID, new String[] { excludeStatus });

        for (Object object: list) {
            baseModelList.add((Defect) object);
        }

        return baseModelList;
    }

    public List<ELDEvent> getAllELDEvents(String[] excludedStatus) {
        List<ELDEvent> ELDEventList = new ArrayList<>();
        // getAll treats a null parentID as empty, so no parent filter applies. Every status in
        // excludedStatus is excluded, joined with AND.
        List<Object> list = getAll("eld_event", null, excludedStatus);
        for (Object object: list) {
            ELDEventList.add((ELDEvent) object);
        }

        return ELDEventList;
    }

    /**
     * Reads ELD messages stored as rows of type eld_message in objects, oldest id first, skipping
     * excludeStatus. Results are keyed by offline_id in cursor order; limit works as in
     * getAllRawELDMessages.
     */
    public LinkedHashMap<String, JSONObject> getAllRawELDMessagesLegacy(String excludeStatus, String limit) {

        String type = "eld_message";
        LinkedHashMap<String, JSONObject> eldMessages = new LinkedHashMap<>();

        Cursor cursor = database.query(
                "objects",
                null,
                "type = ? AND sync_status != ?",
                new String[] { type, excludeStatus },
                null,
                null,
                getOrderBy(type),
                limit
        );

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                try {
                    String offlineID = cursor.getString(cursor.getColumnIndex("offline_id"));
                    JSONObject data = new JSONObject(cursor.getString(cursor.getColumnIndex("data")));

                    eldMessages.put(offlineID, data);

                } catch (Exception e) {
                    e.printStackTrace();
                    String body = "getAllRawELDMessages exception exception: " + e.toString();
                    sendRemoteLog(body);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return eldMessages;
    }

    // ---------------------------------------------------------------------
    // dirty counts
    // ---------------------------------------------------------------------

    public int getDirtyCount(String type) {
        // A row counts as dirty when its sync_status is anything but synced.
        return getDirtyCount(type, new String[] { STATUS_SYNCED });
    }

    public int getDirtyCount(String type, String[] excludedSyncStatus) {
        // Adds one "AND sync_status != ?" per excluded status after the type test. Example: type
        // eld_event with {synced, synced_needs_gps, pending} gives four placeholders with
        // arguments [eld_event, synced, synced_needs_gps, pending]. A row whose sync_status is
        // NULL fails every != test and is not counted.
        int sqlArrayLength = excludedSyncStatus.length + 1;
        String selection = "type = ?";
        String[] selectionArgs = new String[sqlArrayLength];
        selectionArgs[0] = type;

        for (int i = 0; i < excludedSyncStatus.length; i++) {
            selection += " AND sync_status != ?";
            selectionArgs[i + 1] = excludedSyncStatus[i];
        }
        Cursor cursor = database.query("objects", null, selection, selectionArgs, null, null, getOrderBy(type));

        int dirtyCount = cursor.getCount();

        DebugLog.v(TAG, "getDirtyCount: " + type + "  result: " + dirtyCount);

        cursor.close();
        return dirtyCount;
    }

    /**
     * Counts unsynced rows of log, event, remark, violation, cycle_reset and document, optionally
     * adding eld_message and location. It then adds ELD events that are neither synced,
     * synced_needs_gps nor pending. Inspection reports and defects are not part of this count.
     */
    public int getBulkPostTotalDirtyCount(boolean includeELDMessages, boolean includeLocations) {
        String[] objectTypes;
        if (includeELDMessages) {
            if (includeLocations) {
                objectTypes = new String[] { "eld_message", "log", "event", "remark", "violation", "cycle_reset", "document", "location"};

            }

            else {
                objectTypes = new String[] { "eld_message", "log", "event", "remark", "violation", "cycle_reset", "document"};

            }
        }

        else {
            if (includeLocations) {
                objectTypes = new String[] { "log", "event", "remark", "violation", "cycle_reset", "document", "location"};
            }

            else {
                objectTypes = new String[] { "log", "event", "remark", "violation", "cycle_reset", "document" };
            }
        }

        // The array has one slot per type plus one for the status. Example: six types give seven
        // slots. The loop fills indices 1 to 5 and ends with i = 6, which the status assignment
        // below then uses.
        int sqlArrayLength = objectTypes.length + 1;
        String selection = "(type = ?";
        String[] selectionArgs = new String[sqlArrayLength];
        selectionArgs[0] = objectTypes[0];

        int i;
        for (i = 1; i < objectTypes.length; i++) {
            selection += " OR type = ?";
            selectionArgs[i] = objectTypes[i];
        }

        selection += ") AND sync_status != ?";
        selectionArgs[i] = STATUS_SYNCED;

        Cursor cursor = database.query("objects", null, selection, selectionArgs, null, null, null);

        int dirtyCount = cursor.getCount();

        // ELD events are counted by a separate query because they exclude three statuses rather
        // than one. ELD events that are synced_needs_gps or pending therefore do not add to this
        // total.
        dirtyCount += getDirtyCount("eld_event", new String[] { STATUS_SYNCED, STATUS_SYNCED_NEEDS_GPS, STATUS_PENDING });

        cursor.close();
        return dirtyCount;

    }

    /**
     * Unlike the bulk-post count, eld_event sits in the same OR list here. Any ELD event not
     * synced counts, including synced_needs_gps and pending ones.
     */
    public int getTotalDirtyCount(boolean includeLocations) {
        String[] objectTypes;
        if (includeLocations) {
            objectTypes = new String[] {
                    "location", "eld_message", "eld_event", "log", "event", "remark", "violation", "cycle_reset", "document"
            };
        }

        else {
            objectTypes = new String[] {
                    "eld_message", "eld_event", "log", "event", "remark", "violation", "cycle_reset", "document"
            };
        }

        int sqlArrayLength = objectTypes.length + 1;
        String selection = "(type = ?";
        String[] selectionArgs = new String[sqlArrayLength];
        selectionArgs[0] = objectTypes[0];

        int i;
        for (i = 1; i < objectTypes.length; i++) {
            selection += " OR type = ?";
            selectionArgs[i] = objectTypes[i];
        }

        selection += ") AND sync_status != ?";
        selectionArgs[i] = STATUS_SYNCED;


        Cursor cursor = database.query("objects", null, selection, selectionArgs, null, null, null);
        int dirtyCount = cursor.getCount();
        cursor.close();

        return dirtyCount;
    }


    // ---------------------------------------------------------------------
    // upsert
    // ---------------------------------------------------------------------

    public void upsert(BaseModel object) {
        // Events are refused here with only an error log and nothing is written; Events go through
        // upsertEvent, which lets the caller request ELD-event pairing. Every other model goes to
        // the full upsert with no forced status.
        if (object instanceof Event) {
            DebugLog.e(TAG, "use upsertEvent for Events");
        }
        else {
            upsert(object, "", null, false);
        }
    }

    /**
     * Events are refused in the same way. An empty forcedSyncStatus lets upsert pick create or
     * update from whether the row exists.
     */
    public void upsert(BaseModel object, String forcedSyncStatus) {

        if (object instanceof Event) {
            DebugLog.e(TAG, "use upsertEvent for Events");
        }
        else {
            upsert(object, forcedSyncStatus, null, false);
        }
    }

    // batch upsert of Events and ELDEvents with one INSERT and one UPDATE statement.
    public void upsertEventAndELDEventList(List<BaseModel> eventAndELDEventList) {
        // Unlike upsert, this path skips validate, pairELDEvent and the parent walk. Each object's
        // status is settled from whether its row exists. All new rows then go into one multi-row
        // INSERT, and all existing rows into one UPDATE built from CASE expressions. A failure in
        // either statement is reported remotely and not rethrown.
        DebugLog.i(TAG, "upsertEventAndELDEventList: " + eventAndELDEventList.toString(), true);
        try {
            String insert_objects_sql_statement = "";
            String update_objects_sql_statement = "";

            List<String> insert_objects_sql_arguments = new ArrayList<>();
            List<String> update_objects_sql_arguments = new ArrayList<>();

            List<BaseModel> objectsInsertList = new ArrayList<>();
            List<BaseModel> objectsUpdateList = new ArrayList<>();

            for (BaseModel object: eventAndELDEventList) {

                // Each object is stamped with the current UTC time and a token of this write
                // before its status is decided. That value is written to local_updated_at by
                // whichever statement the object ends up in.
                object.local_updated_at = TimeUtil.createCurrentTimeUTC() + " " + UUID.randomUUID();

                Cursor cursor = database.query("objects", null, "offline_id = ? and type = ?", new String[]{object.offline_id, object.get_object_type() }, null, null, null);
                // exists is true when a row with this offline_id and type is already stored.
                boolean exists = cursor.getCount() > 0 && cursor.moveToFirst();

                // A create status on a row that already exists becomes update, so the object goes
                // into the UPDATE instead of inserting a duplicate row.
                if (exists && TextUtils.equals(object.sync_status, STATUS_CREATE)) {
                    object.sync_status = STATUS_UPDATE;
                }
                else if (TextUtils.isEmpty(object.sync_status)) {
                    // a row that does not exist is new (CREATE), otherwise it's an existing row (UPDATE).
                    object.sync_status = exists ? STATUS_UPDATE : STATUS_CREATE;
                }

                cursor.close();

                // Routing by status: create goes to INSERT, while update and delete go to UPDATE
                // unchanged. synced becomes update and synced_needs_gps becomes update_needs_gps,
                // so re-saving a synced object marks it dirty. update_needs_gps goes to UPDATE or
                // INSERT depending on exists. A status matching no case, such as pending, puts the
                // object in neither list, so it is not written.
                switch (object.sync_status) {
                    case STATUS_CREATE: {
                        objectsInsertList.add(object);
                    }
                    break;

                    case STATUS_UPDATE:
                    case STATUS_DELETE: {
                        objectsUpdateList.add(object);
                    }
                    break;

                    case STATUS_SYNCED: {
                        object.sync_status = STATUS_UPDATE;
                        objectsUpdateList.add(object);
                    }
                    break;

                    case STATUS_SYNCED_NEEDS_GPS: {
                        object.sync_status = STATUS_UPDATE_NEEDS_GPS;
                        objectsUpdateList.add(object);
                    }
                    break;

                    case STATUS_UPDATE_NEEDS_GPS: {
                        if (exists) {
                            objectsUpdateList.add(object);
                        }
                        else {
                            objectsInsertList.add(object);
                        }
                    }
                    break;
                }

                DebugLog.i(TAG, object.sync_status + "  exists: " + exists + "  " + object.toString(), true);
            }

            // build the INSERT INTO statement
            if (objectsInsertList.size() > 0) {
                // Each object adds a group of nine placeholders, comma-separated except after the
                // last. Its arguments are added in the same column order. parent_id is written as
                // an empty string and remote_id as the text of the model id. Example: two objects
                // give two groups and eighteen arguments.
                insert_objects_sql_statement +=
                        "INSERT INTO objects (offline_id, type, data, updated_at, local_updated_at, parent_id, remote_id, sync_status, time)" +
                                " VALUES";

                for (int i = 0; i < objectsInsertList.size(); i++) {
                    BaseModel object = objectsInsertList.get(i);
                    insert_objects_sql_statement += " (?, ?, ?, ?, ?, ?, ?, ?, ?)" + (i + 1 < objectsInsertList.size() ? "," : "");

                    insert_objects_sql_arguments.add(object.offline_id);
                    insert_objects_sql_arguments.add(object.get_object_type());
                    insert_objects_sql_arguments.add(mapper.writeValueAsString(object));
                    insert_objects_sql_arguments.add(object.updated_at);
                    insert_objects_sql_arguments.add(object.local_updated_at);
                    insert_objects_sql_arguments.add("");
                    insert_objects_sql_arguments.add(String.valueOf(object.id));
                    insert_objects_sql_arguments.add(object.sync_status);
                    insert_objects_sql_arguments.add(getTime(object));
                }
            }

            if (objectsUpdateList.size() > 0) {

                // Each column gets its own "CASE offline_id WHEN ? THEN ? … END", so one statement
                // sets a different value per row. Arguments are added pairwise in exactly the
                // order their placeholders appear. Example: for A and B, the data CASE takes [A,
                // dataA, B, dataB], then updated_at takes [A, updA, B, updB]. Reordering a block
                // without moving its arguments assigns values to the wrong rows.
                update_objects_sql_statement += "UPDATE objects SET data = CASE offline_id ";
                for (BaseModel object: objectsUpdateList) {
                    update_objects_sql_statement += "WHEN ? THEN ? ";
                    update_objects_sql_arguments.add(object.offline_id);
                    update_objects_sql_arguments.add(mapper.writeValueAsString(object));
                }

                update_objects_sql_statement += " END, updated_at = CASE offline_id ";
                for (BaseModel object: objectsUpdateList) {
                    update_objects_sql_statement += "WHEN ? THEN ? ";
                    update_objects_sql_arguments.add(object.offline_id);
                    update_objects_sql_arguments.add(object.updated_at);
                }

                update_objects_sql_statement += " END, local_updated_at = CASE offline_id ";
                for (BaseModel object: objectsUpdateList) {
                    update_objects_sql_statement += "WHEN ? THEN ? ";
                    update_objects_sql_arguments.add(object.offline_id);
                    update_objects_sql_arguments.add(object.local_updated_at);
                }

                update_objects_sql_statement += " END, parent_id = CASE offline_id ";
                for (BaseModel object: objectsUpdateList) {
                    update_objects_sql_statement += "WHEN ? THEN ? ";
                    update_objects_sql_arguments.add(object.offline_id);
                    update_objects_sql_arguments.add("");
                }

                update_objects_sql_statement += " END, remote_id = CASE offline_id ";
                for (BaseModel object: objectsUpdateList) {
                    update_objects_sql_statement += "WHEN ? THEN ? ";
                    update_objects_sql_arguments.add(object.offline_id);
                    update_objects_sql_arguments.add(String.valueOf(object.id));
                }

                update_objects_sql_statement += " END, sync_status = CASE offline_id ";
                for (BaseModel object: objectsUpdateList) {
                    update_objects_sql_statement += "WHEN ? THEN ? ";
                    update_objects_sql_arguments.add(object.offline_id);
                    update_objects_sql_arguments.add(object.sync_status);
                }

                update_objects_sql_statement += " END, time = CASE offline_id ";
                for (BaseModel object: objectsUpdateList) {
                    update_objects_sql_statement += "WHEN ? THEN ? ";
                    update_objects_sql_arguments.add(object.offline_id);
                    update_objects_sql_arguments.add(getTime(object));
                }

                // The IN list limits the update to these offline_ids. A row not listed would match
                // no WHEN, and a CASE without ELSE would set its columns to NULL.
                update_objects_sql_statement += " END WHERE offline_id IN (";
                for (int i = 0; i < objectsUpdateList.size(); i++) {
                    BaseModel object = objectsUpdateList.get(i);
                    update_objects_sql_statement += "?" + (i + 1 < objectsUpdateList.size() ? "," : "");
                    update_objects_sql_arguments.add(object.offline_id);
                }

                update_objects_sql_statement += ")";
            }


            DebugLog.v(TAG, "insertQuery: " + insert_objects_sql_statement);
            DebugLog.v(TAG, "insertArguments: " + insert_objects_sql_arguments.toString());

            DebugLog.v(TAG, "updateQuery: " + update_objects_sql_statement);
            DebugLog.v(TAG, "updateArguments: " + update_objects_sql_arguments.toString());

            DebugLog.i(TAG, "-----");
            long startTime = System.currentTimeMillis();

            DebugLog.i(TAG, "running SQL statement...");
            // The INSERT runs before the UPDATE. The two statements cover disjoint objects, split
            // by exists above.
            if (!TextUtils.isEmpty(insert_objects_sql_statement)) {
                database.execSQL(insert_objects_sql_statement, insert_objects_sql_arguments.toArray(new String[0]));
            }

            if (!TextUtils.isEmpty(update_objects_sql_statement)) {
                database.execSQL(update_objects_sql_statement, update_objects_sql_arguments.toArray(new String[0]));
            }

            long endTime = System.currentTimeMillis();
            DebugLog.i(TAG, "DONE! -- took " + (endTime - startTime) + " ms");
            DebugLog.i(TAG, "-----");
        }

        catch (Exception ex) {
            sendRemoteLog("upsertEventAndELDEvent exception: " + ex.toString() + "  " + eventAndELDEventList.toString());
            ex.printStackTrace();
        }
    }


    /**
     * This is the entry point that passes Events to the full upsert.
     * generateELDEventAndLinkTogether decides whether pairELDEvent creates or deactivates linked
     * ELD events.
     */
    public void upsertEvent(Event event, String forcedSyncStatus, boolean generateELDEventAndLinkTogether) {
        DebugLog.v(TAG, "upsertEvent: " + event.toString() + " status: " + forcedSyncStatus + " eldEnabled: " + generateELDEventAndLinkTogether);
        upsert(event, forcedSyncStatus, null, generateELDEventAndLinkTogether);

    }

    public void upsert(BaseModel object, String forcedSyncStatus, String body, boolean generateELDEventAndLinkTogether) {
        // Writes one model into objects. The steps run in this order: stamp local_updated_at, look
        // up the row by offline_id and type, and validate, which may copy the row's remote_id onto
        // the object. Then the row is updated or inserted, and ancestors are marked dirty. Errors
        // are reported remotely and not rethrown, so the caller cannot tell a write failed.
        String type = object.get_object_type();
        String sync_status = forcedSyncStatus;
        // time is taken from the model for the sortable time column.
        String time = getTime(object);
        Cursor cursor = null;

        try {
            // the time and a token of this write: a sync that posted the row tells an edit made
            // since it locked it (locked_at) even within the same second
            object.local_updated_at = TimeUtil.createCurrentTimeUTC() + " " + UUID.randomUUID();

            cursor = database.query("objects", null, "offline_id = ? and type = ?", new String[]{object.offline_id, type }, null, null, null);

            // invalid objects do not get past here.

            boolean allow_continue = validate(object, forcedSyncStatus, cursor);
            // A failed validation writes nothing and skips the parent walk; the reason has already
            // gone to the remote log.
            if (!allow_continue) {
                DebugLog.e(TAG, "VALIDATE FAILED -- CANCEL UPSERT");
            }

            else {

                if (cursor.getCount() > 0 && cursor.moveToFirst()) {

                    // an existing row without a forced sync_status is an update.
                    if (TextUtils.isEmpty(sync_status)) {
                        sync_status = STATUS_UPDATE;
                    }

                    // The status is set and pairELDEvent runs before the blob is built, so the
                    // serialized data carries the final sync_status and any eld_event_offline_id
                    // the pairing assigned.
                    object.sync_status = sync_status;

                    // links the Event to an ELDEvent if needed.
                    pairELDEvent(object, generateELDEventAndLinkTogether);

                    ContentValues values = new ContentValues();
                    // A non-empty body is stored verbatim instead of the serialized model; the
                    // other columns still come from the model.
                    values.put("data", TextUtils.isEmpty(body) ? mapper.writeValueAsString(object) : body);
                    values.put("updated_at", object.updated_at);
                    values.put("local_updated_at", object.local_updated_at);
                    values.put("parent_id", object.parent_id);
                    values.put("remote_id", object.id);
                    values.put("sync_status", sync_status);
                    values.put("time", time);

                    database.update("objects", values, "offline_id = ?", new String[] { object.offline_id });
                }
                else {
                    // a new row for an object that already has a remote_id is expected to be synced.
                    if (object.id != 0 && !TextUtils.equals(sync_status, STATUS_SYNCED)) {
                        // This is only logged; the row is still inserted with the chosen status.
                        DebugLog.e(TAG, "upsert existing server model into new row with NON-SYNCED STATUS");
                    }

                    if (TextUtils.isEmpty(sync_status)) {
                        // A new row without a forced status is a create.
                        sync_status = STATUS_CREATE;
                    }

                    object.sync_status = sync_status;

                    // links the Event to an ELDEvent if needed.
                    pairELDEvent(object, generateELDEventAndLinkTogether);

                    ContentValues values = new ContentValues();
                    values.put("offline_id", object.offline_id);
                    values.put("remote_id", object.id);
                    values.put("parent_id", object.parent_id);
                    values.put("type", type);
                    values.put("data", TextUtils.isEmpty(body) ? mapper.writeValueAsString(object) : body);
                    values.put("updated_at", object.updated_at);
                    values.put("local_updated_at", object.local_updated_at);
                    values.put("sync_status", sync_status);
                    values.put("time", time);

                    database.insert("objects", null, values);
                }

                // The cursor is closed here, and finally skips it because it is already closed.
                if (cursor != null) {
                    cursor.close();
                }

                // mark every ancestor as updated when a child is added/updated/deleted.

                boolean checkForNestedDirtyChildren = !TextUtils.equals(sync_status, DataManager.STATUS_SYNCED);
                // Walks up the parent_id chain, setting each ancestor's sync_status to update.
                // Example: saving a defect whose parent is an inspection report, whose parent is a
                // log, marks the report and then the log. selectParentID on the log returns an
                // empty or null parent, and the loop ends. A write with status synced leaves
                // ancestors alone.
                if (checkForNestedDirtyChildren) {
                    String parend_id = object.parent_id;

                    while (!TextUtils.isEmpty(parend_id)) {
                        updateColumn(parend_id, "sync_status", STATUS_UPDATE);
                        parend_id = selectParentID(parend_id);
                    }
                }
            }
        }

        catch (Exception ex) {
            ex.printStackTrace();
            String body2 = "upsert exception " + object.get_object_type() + " " + object.offline_id + " sync_status: " + forcedSyncStatus + " exception: " + ex.toString();
            sendRemoteLog(body2);
        }

        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Writes a new row marked synced with no lookup, validation or pairing. Calling it for an
     * offline_id that is already stored adds a second row with that id. local_updated_at here
     * carries no random token.
     */
    public void insert(BaseModel object) {
        try {
            ContentValues values = new ContentValues();
            values.put("offline_id", object.offline_id);
            values.put("remote_id", object.id);
            values.put("parent_id", object.parent_id);
            values.put("type", object.get_object_type());
            values.put("data", mapper.writeValueAsString(object));
            values.put("updated_at", object.updated_at);
            values.put("local_updated_at", TimeUtil.createCurrentTimeUTC());
            values.put("sync_status", DataManager.STATUS_SYNCED);
            values.put("time", getTime(object));

            database.insert("objects", null, values);

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Does nothing unless pairing was requested and the model is an Event. For a delete, it
     * deactivates each ELD event the Event references. Otherwise it deactivates the Event's
     * current ELD event, obtains a replacement and stores the replacement's offline id on the
     * Event.
     */
    private void pairELDEvent(BaseModel object, boolean generateELDEventAndLinkTogether) {

        if (generateELDEventAndLinkTogether && object instanceof Event) {
            Event event = (Event)object;
            User currentUser = GlobalData.getInstance().getUser(context);

            DebugLog.d(TAG, "--------------------" );
            DebugLog.d(TAG, "pairELDEvent: " + event.toString());

            if (TextUtils.equals(object.sync_status, DataManager.STATUS_DELETE)) {
                if (!TextUtils.isEmpty(event.eld_event_offline_id)) {
                    ELDController.getInstance().deactivateELDEventWithOfflineId(context, event.eld_event_offline_id);
                }

                if (!TextUtils.isEmpty(event.start_sds_eld_event_offline_id)) {
                    ELDController.getInstance().deactivateELDEventWithOfflineId(context, event.start_sds_eld_event_offline_id);
                }

                if (!TextUtils.isEmpty(event.end_sds_eld_event_offline_id)) {
                    ELDController.getInstance().deactivateELDEventWithOfflineId(context, event.end_sds_eld_event_offline_id);
                }
            }

            else {

                // The stored Event at this time is looked up regardless of delete status, and it
                // can be this same Event's earlier version. Its ELD event, when found, serves as
                // the template for the replacement.
                Event eventAtSameTime = getEventAtTime(event.time);
                ELDEvent eldEventAtTime = null;
                if (eventAtSameTime != null) {
                    DebugLog.d(TAG, "found event at same time: " +  eventAtSameTime.toString());
                    if (!TextUtils.isEmpty(eventAtSameTime.eld_event_offline_id)) {
                        eldEventAtTime = getELDEventWithOfflineId(eventAtSameTime.eld_event_offline_id);
                    }
                }

                // The ELD event the Event currently points to is deactivated before the new link
                // replaces it.
                if (!TextUtils.isEmpty(event.eld_event_offline_id)) {
                    ELDController.getInstance().deactivateELDEventWithOfflineId(context, event.eld_event_offline_id);
                }

                ELDEvent eldEvent;
                if (eldEventAtTime != null) {
                    // With a template, the new ELD event is built from the Event plus that ELD
                    // event and stored through the non-Event upsert. Otherwise the controller
                    // creates it from the Event alone.
                    eldEvent = ELDEvent.createELDEventFromEventAndELDEvent(event, eldEventAtTime);
                    upsert(eldEvent);
                }

                else {
                    eldEvent = ELDController.getInstance().createELDEventFromEvent(
                            context,
                            event, // event we're generating it from
                            currentUser,
                            null,
                            null,
                            null,
                            true
                    );
                }

                // The link is written onto the Event object, which upsert serializes right after
                // this returns.
                event.eld_event_offline_id = eldEvent.offline_id;

                DebugLog.i(TAG, "Event: " + event.toString());
                DebugLog.i(TAG, "ELDEvent: " + eldEvent.toString());
            }

            DebugLog.d(TAG, "--------------------" );
        }
    }


    /**
     * Applies a server result for one model. A row rewritten since it was locked keeps its local
     * data and only takes the server id, and a row marked delete is removed. Every other row has
     * locked_at cleared and is re-saved as synced. A model with no stored row is inserted as
     * synced.
     */
    public void saveAndSync(BaseModel object) {
        String type = object.get_object_type();

        try {

            Cursor cursor = database.query("objects", null, "offline_id = ? and type = ?", new String[]{object.offline_id, type }, null, null, null);
            // row exists
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {

                // upsert gives local_updated_at a new UUID token on every write, so a non-empty
                // locked_at that differs from it means the row changed after being locked.
                // Overwriting it with the server copy would lose that edit, so only remote_id is
                // copied and the row stays dirty.
                String local_updated_at = cursor.getString(cursor.getColumnIndex("local_updated_at"));
                String locked_at = cursor.getString(cursor.getColumnIndex("locked_at"));

                // if the row was modified after it was locked, only the id is updated so the local changes are kept.

                if (!TextUtils.isEmpty(locked_at) && !TextUtils.equals(local_updated_at, locked_at)) {
                    DebugLog.w(TAG, "updating remote_id only -- local_updated_at does not match locked_at:");
                    DebugLog.w(TAG, "local_updated_at: " + local_updated_at);
                    DebugLog.w(TAG, "vs");
                    DebugLog.w(TAG, "locked_at:        " + locked_at);

                    updateColumn(object.offline_id, "remote_id", String.valueOf(object.id));
                }

                else {
                    String sync_status = cursor.getString(cursor.getColumnIndex("sync_status"));

                    if (TextUtils.equals(sync_status, STATUS_DELETE)) {
                        DebugLog.v(TAG, "** DELETE **");
                        // A row marked delete is removed outright instead of being re-saved.
                        database.delete("objects", "offline_id = ?", new String[] { object.offline_id });

                        if (TextUtils.equals("log", cursor.getString(cursor.getColumnIndex("type")))) {
                            String body2 = "trying to saveAndSync (STATUS_DELETE) Log object " + cursor.getString(cursor.getColumnIndex("offline_id")) + "    remote_id: " + cursor.getInt(cursor.getColumnIndex("remote_id")) + "    type: " + cursor.getString(cursor.getColumnIndex("type")) + "    time: " + cursor.getString(cursor.getColumnIndex("time")) + "    sync_status: " + cursor.getString(cursor.getColumnIndex("sync_status"));
                            sendRemoteLog(body2);
                        }
                    }
                    else {
                        // locked_at is cleared before the re-save, and upsert then gives the row a
                        // fresh local_updated_at.
                        updateColumn(object.offline_id, "locked_at", "");

                        // A row that was update_needs_gps becomes synced_needs_gps, which keeps it
                        // in the set updateAllELDEventsWithLocation revisits. Every other status
                        // becomes synced.
                        String syncStatusToForce =  TextUtils.equals(sync_status, DataManager.STATUS_UPDATE_NEEDS_GPS) ? DataManager.STATUS_SYNCED_NEEDS_GPS : STATUS_SYNCED;
                        upsert(object, syncStatusToForce, null, false);
                    }
                }

            }
            // row does NOT exist
            else {
                // With no stored row, the server copy is inserted as synced, and upsert still
                // validates it.
                upsert(object, STATUS_SYNCED, null, false);
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        catch (Exception ex) {
            ex.printStackTrace();
            String body = "saveAndSync exception " + object.get_object_type() + " " + object.offline_id + " exception: " + ex.toString();
            sendRemoteLog(body);
        }

    }

    /**
     * Finishes a sync for one offline_id, looked up without regard to type. Rows marked delete,
     * and rows of type location or eld_message whatever their status, are deleted. Any other row
     * is left in place with an error log.
     */
    public void deleteAndSync(String offlineID) {
        try {

            Cursor cursor = database.query("objects", null, "offline_id = ?", new String[]{offlineID }, null, null, null);
            // row exists
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {

                String local_updated_at = cursor.getString(cursor.getColumnIndex("local_updated_at"));
                String locked_at = cursor.getString(cursor.getColumnIndex("locked_at"));

                // Any attempt to remove a Log row this way is reported remotely before anything
                // else happens.
                if (TextUtils.equals("log", cursor.getString(cursor.getColumnIndex("type")))) {
                    String body2 = "trying to deleteAndSync Log object " + cursor.getString(cursor.getColumnIndex("offline_id")) + "    type: " + cursor.getString(cursor.getColumnIndex("type")) + "    remote_id: " + cursor.getInt(cursor.getColumnIndex("remote_id")) + "    time: " + cursor.getString(cursor.getColumnIndex("time")) + "    sync_status: " + cursor.getString(cursor.getColumnIndex("sync_status"));
                    sendRemoteLog(body2);
                }

                // This is the same locked_at test as saveAndSync; a row changed after being locked
                // is left in place.
                if (!TextUtils.isEmpty(locked_at) && !TextUtils.equals(local_updated_at, locked_at)) {
                    DebugLog.e(TAG, "should never happen");
                }

                else {
                    String sync_status = cursor.getString(cursor.getColumnIndex("sync_status"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));

                    // A row marked delete goes, as do location and eld_message rows whatever their
                    // status. Any other status only logs an error and keeps the row.
                    if (TextUtils.equals(sync_status, STATUS_DELETE)) {
                        DebugLog.v(TAG, "** DELETE **");
                        database.delete("objects", "offline_id = ?", new String[] { offlineID });
                    }
                    else if (TextUtils.equals(type, "location") || TextUtils.equals(type, "eld_message")) {
                        DebugLog.v(TAG, "** DELETE " + type + " **");
                        database.delete("objects", "offline_id = ?", new String[] { offlineID });
                    }

                    else {
                        DebugLog.e(TAG, "should not have a non DELETE sync_staus");
                    }
                }

            }
            // row does NOT exist
            else {
                DebugLog.e(TAG, "deleteAndSync row doesn't exist -- offline_id: " + offlineID);
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        catch (Exception ex) {
            ex.printStackTrace();
            String body = "deleteAndSync exception " + offlineID + " exception: " + ex.toString();
            sendRemoteLog(body);
        }
    }

    /**
     * Returns null when no row matches or parsing fails. The row's remote_id, offline_id,
     * parent_id and sync_status overwrite whatever the blob holds.
     */
    public Object getObject(String type, String offlineId) {
        BaseModel object = null;
        try {

            Cursor cursor = database.query("objects", null, "offline_id = ? and type = ?", new String[]{offlineId, type }, null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                JSONObject data = new JSONObject(cursor.getString(cursor.getColumnIndex("data")));
                object = getObjectFromBlob(data, type);
                object.id = cursor.getInt(cursor.getColumnIndex("remote_id"));
                object.offline_id = cursor.getString(cursor.getColumnIndex("offline_id"));
                object.parent_id = cursor.getString(cursor.getColumnIndex("parent_id"));
                object.sync_status = cursor.getString(cursor.getColumnIndex("sync_status"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        catch (Exception ex) {
            ex.printStackTrace();
            String body = "getObject exception " + type + " " + offlineId + " exception: " + ex.toString();
            sendRemoteLog(body);
        }

        return object;
    }


    /**
     * Excludes one status and applies no parent filter.
     */
    public List<Object> getAll(String type, String excludedSyncStatus) {

        return getAll(type, "", new String[]{ excludedSyncStatus });
    }

    public List<Object> getAll(String type, String parentID, String[] excludedSyncStatus) {
        return getAll(type, parentID, excludedSyncStatus, null);
    }

    public List<Object> getAll(String type, String parentID, String[] excludedSyncStatus, String limit) {
        List<Object> baseModelList = new ArrayList<>();

        // The array size is one slot for type, one per excluded status, and one more when parentID
        // is non-empty, which takes the last slot. Example: type defect, excluded {delete} and
        // parentID "P" give "type = ? AND sync_status != ? AND parent_id = ?" with [defect,
        // delete, P].
        int sqlArrayLength = excludedSyncStatus.length + 1 + (TextUtils.isEmpty(parentID) ? 0 : 1);
        String selection = "type = ?";
        String[] selectionArgs = new String[sqlArrayLength];
        selectionArgs[0] = type;

        for (int i = 0; i < excludedSyncStatus.length; i++) {
            selection += " AND sync_status != ?";
            selectionArgs[i + 1] = excludedSyncStatus[i];
        }

        if (!TextUtils.isEmpty(parentID)) {
            selection += " AND parent_id = ?";
            selectionArgs[selectionArgs.length - 1] = parentID;
        }

        // A null limit means no LIMIT clause. Ordering comes from getOrderBy, which returns null
        // for types it does not know.
        Cursor cursor = database.query("objects", null, selection, selectionArgs, null, null, getOrderBy(type), limit);

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                try {
                    JSONObject data = new JSONObject(cursor.getString(cursor.getColumnIndex("data")));
                    BaseModel object = getObjectFromBlob(data, type);

                    // A blob whose offline_id differs from its row's column is reported remotely,
                    // and the column value then replaces it below.
                    if (!TextUtils.equals(object.offline_id, cursor.getString(cursor.getColumnIndex("offline_id")))) {
                        String body = "offline_ids do not match for object type: " + cursor.getString(cursor.getColumnIndex("type")) + "    time: " + cursor.getString(cursor.getColumnIndex("time")) + "    object.offline_id: " + object.offline_id + "    offline_id: " + cursor.getString(cursor.getColumnIndex("offline_id"));
                        sendRemoteLog(body);
                    }

                    object.id = cursor.getInt(cursor.getColumnIndex("remote_id"));
                    object.offline_id = cursor.getString(cursor.getColumnIndex("offline_id"));
                    object.parent_id = cursor.getString(cursor.getColumnIndex("parent_id"));
                    object.sync_status = cursor.getString(cursor.getColumnIndex("sync_status"));

                    baseModelList.add(object);


                } catch (Exception e) {
                    e.printStackTrace();
                    String body = "getAll exception " + type + " parent_id: " + parentID + " exclude_status: " + excludedSyncStatus + " exception: " + e.toString();
                    sendRemoteLog(body);
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return baseModelList;
    }

    /**
     * Checks the required fields of each model type before upsert writes it. Every failed check
     * overwrites errorMessage, so when several fail, only the last one is reported. Besides
     * checking, it copies a stored remote_id onto an object whose id is 0 and turns a null
     * updated_at into an empty string.
     */
    private boolean validate(BaseModel object, String forcedSyncStatus, Cursor cursor) {
        boolean passed = true;
        String errorMessage = null;

        // keep the row's remote_id when the object has none.

        boolean exists = cursor.getCount() > 0 && cursor.moveToFirst();
        // This keeps a remote id learned earlier when the caller's copy has id 0; a non-zero
        // object id is not replaced.
        if (exists) {
            int remote_id = cursor.getInt(cursor.getColumnIndex("remote_id"));
            if (remote_id != 0 && object.id == 0) {
                DebugLog.w(TAG, "object has no remote_id but database row does: " + remote_id);
                DebugLog.w(TAG, "setting object's remote_id to: " + remote_id);
                object.id = remote_id;
            }
        }

        if (TextUtils.isEmpty(object.offline_id)) {
            errorMessage = "object has no offline_id";
            passed = false;
        }

        // An empty string replaces null, so the updated_at column and the batch SQL arguments
        // receive text.
        if (object.updated_at == null) {
            object.updated_at = "";
        }

        if (object instanceof Log) {
            // A Log conflicts with any other log row of the same date, including rows marked
            // delete, because this query has no status filter.
            Cursor findLogDateConflictCursor = database.query(
                    "objects", null, "offline_id != ? and time = ? and type = ?",
                    new String[] { object.offline_id, ((Log)object).date,  "log"},
                    null, null, null
            );

            if (findLogDateConflictCursor.getCount() > 0 && findLogDateConflictCursor.moveToFirst()) {

                errorMessage = "Log " + object.offline_id + " has same date " + ((Log)object).date + " as existing row: " +  findLogDateConflictCursor.getString(findLogDateConflictCursor.getColumnIndex("offline_id")) + "    row_count: " + findLogDateConflictCursor.getCount();
                passed = false;
            }

            if (TextUtils.isEmpty(((Log)object).date)) {
                errorMessage = "Log " + object.offline_id  + " has no date";
                passed = false;
            }

            if (TextUtils.isEmpty(((Log)object).time_zone)) {
                errorMessage = "Log " + object.offline_id + " has no time_zone";
                passed = false;
            }

            if (TextUtils.isEmpty(((Log)object).cycle)) {
                errorMessage = "Log " + object.offline_id + " has no cycle";
                passed = false;
            }

            if (findLogDateConflictCursor != null) {
                findLogDateConflictCursor.close();
            }
        }

        else if (object instanceof Event) {
            Cursor findEventTimeConflictCursor = database.query(
                    "objects", null, "offline_id != ? and time = ? and type = ? and sync_status != ?",
                    new String[] { object.offline_id, ((Event)object).time,  "event", STATUS_DELETE},
                    null, null, null
            );

            // Time clashes ignore events marked delete. They are not checked at all when this
            // write itself marks the Event deleted, so a deletion passes even if another event
            // shares its time.
            if (!TextUtils.equals(forcedSyncStatus, STATUS_DELETE) && findEventTimeConflictCursor.getCount() > 0 && findEventTimeConflictCursor.moveToFirst()) {

                errorMessage = "Event " + object.offline_id + " " + ((Event)object).type + "(" + forcedSyncStatus + ") has same time " + ((Event)object).time + " as existing row: " + findEventTimeConflictCursor.getString(findEventTimeConflictCursor.getColumnIndex("offline_id"));
                passed = false;
            }

            if (TextUtils.isEmpty(((Event)object).type)) {
                errorMessage = "Event " + object.offline_id + " has no type";
                passed = false;
            }

            if (TextUtils.isEmpty(((Event)object).time)) {
                errorMessage = "Event " + object.offline_id + " has no time";
                passed = false;
            }

            if (findEventTimeConflictCursor != null) {
                findEventTimeConflictCursor.close();
            }
        }

        else if (object instanceof Document) {

            if (TextUtils.isEmpty(((Document)object).doc_date)) {
                errorMessage = "Document " + object.offline_id + " has no doc_date";
                passed = false;
            }

            if (TextUtils.isEmpty(((Document)object).category)) {
                errorMessage = "Document " + object.offline_id + " has no category";
                passed = false;
            }

            if (TextUtils.isEmpty(((Document)object).doc_filename)) {
                errorMessage = "Document " + object.offline_id + " has no doc_filename";
                passed = false;
            }
        }

        else if (object instanceof Remark) {
            if (TextUtils.isEmpty(((Remark)object).time)) {
                errorMessage = "Remark " + object.offline_id + " has no time";
                passed = false;
            }
        }

        else if (object instanceof Violation) {
            if (TextUtils.isEmpty(((Violation)object).type)) {
                errorMessage = "Violation " + object.offline_id + " has no type";
                passed = false;
            }

            if (TextUtils.isEmpty(((Violation)object).start_time)) {
                errorMessage = "Violation " + object.offline_id + " has no start_time";
                passed = false;
            }
        }

        else if (object instanceof CycleReset) {
            if (TextUtils.isEmpty(((CycleReset)object).status)) {
                errorMessage = "Cycle Reset " + object.offline_id + " has no status";
                passed = false;
            }

            if (TextUtils.isEmpty(((CycleReset)object).start_time)) {
                errorMessage = "Cycle Reset " + object.offline_id + " has no start_time";
                passed = false;
            }

            if (TextUtils.isEmpty(((CycleReset)object).end_time)) {
                errorMessage = "Cycle Reset " + object.offline_id + " has no end_time";
                passed = false;
            }
        }


        else if (object instanceof InspectionReport) {

            // Inspection reports and defects must name a parent, which upsert's parent walk and
            // getAll's parent filter both use.
            if (TextUtils.isEmpty(object.parent_id)) {
                errorMessage = "InspectionReport " + object.offline_id + " has no parent_id";
                passed = false;
            }

            if (TextUtils.isEmpty(((InspectionReport)object).time)) {
                errorMessage = "InspectionReport " + object.offline_id + " has no time";
                passed = false;
            }
        }

        else if (object instanceof Defect) {

            if (TextUtils.isEmpty(object.parent_id)) {
                errorMessage = "Defect " + object.offline_id + " has no parent_id";
                passed = false;
            }

            if (TextUtils.isEmpty(((Defect)object).area)) {
                errorMessage = "Defect " + object.offline_id + " has no area";
                passed = false;
            }

            if (TextUtils.isEmpty(((Defect)object).category)) {
                errorMessage = "Defect " + object.offline_id + " has no category";
                passed = false;
            }
        }

        else if (
            !(object instanceof Load)
            && !(object instanceof DriverLocation)
            && !(object instanceof ELDEvent)
            && !(object instanceof ELDMessage)) {
            // Load, DriverLocation, ELDEvent and ELDMessage pass with no field checks. A model
            // class not named anywhere in this chain fails.
            errorMessage = "UNDEFINED object type";
            passed = false;
        }

        if (!passed) {
            String body = "upsert validation error: " + errorMessage;
            sendRemoteLog(body);
        }

        return passed;
    }


    // ---------------------------------------------------------------------
    // utilities
    // ---------------------------------------------------------------------


    public void updateColumn(String offlineId, String columnName, String columnValue) {

        // Sets one column on the row with this offline_id; columnName must be a column of objects.
        // A missing row is logged locally and remotely, and nothing is written.
        Cursor cursor = database.query("objects", null, "offline_id = ?", new String[] { offlineId }, null, null, null);

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put(columnName, columnValue);
            database.update("objects", values, "offline_id = ?", new String[] { offlineId });
        }

        else {
            DebugLog.e(TAG, "updateColumn for non-existent column offline_id: " + offlineId + " column_name: " + columnName + " value: " + columnValue);
            String body = "updateColumn for non-existent column offline_id: " + offlineId + " column_name: " + columnName + " value: " + columnValue;
            sendRemoteLog(body);
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Returns the row's parent_id, or an empty string when the row is missing or the query fails.
     * getString yields null for a NULL column, and the parent walk in upsert treats that as the
     * end too.
     */
    private String selectParentID(String offline_id) {
        String parent_id = "";
        try {
            Cursor cursor = database.rawQuery("SELECT parent_id FROM objects where offline_id = ?", new String[] { offline_id });
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                parent_id = cursor.getString(cursor.getColumnIndex("parent_id"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return parent_id;
    }


    // ---------------------------------------------------------------------
    // parsers
    // ---------------------------------------------------------------------


    public BaseModel getObjectFromBlob(JSONObject data, String type) {
        // Maps a type string to its parser. An unknown type logs an error and returns a new
        // BaseModel with no fields parsed.
        BaseModel object = new BaseModel();

        switch (type) {

            case "log":
                object = APIDataParser.getLogFromJSON(data);
                break;

            case "event":
                object = APIDataParser.getEventFromJSON(data);
                break;

            case "document":
                object = APIDataParser.getDocumentFromJSON(data);
                break;

            case "remark":
                object = APIDataParser.getRemarkFromJSON(data);
                break;

            case "violation":
                object = APIDataParser.getViolationFromJSON(data);
                break;

            case "cycle_reset":
                object = APIDataParser.getCycleResetFromJSON(data);
                break;

            case "inspection_report":
                object = APIDataParser.getInspectionReportFromJSON(data);
                break;

            case "defect":
                object = APIDataParser.getDefectFromJSON(data);
                break;

            case "location":
                object = APIDataParser.getDriverLocationFromJSON(data);
                break;

            case "vehicle":
                object = APIDataParser.getVehicleFromJSON(data);
                break;


            case "eld_event":
                object = APIDataParser.getELDEventFromJSON(data);
                break;


            case "user":
                object = APIDataParser.getUserFromJSON(data);
                break;

            default:
                DebugLog.e(TAG, "getAll: undefined object type");

        }

        return object;
    }


    /**
     * Chooses the value stored in the time column, which drives ordering and the same-time
     * lookups. Defects get null. A Load uses its first stop's scheduled start, or null with no
     * stops. An ELDMessage uses created_epoch as decimal text, so 42 becomes "42". An unknown type
     * gets an empty string.
     */
    public String getTime(BaseModel object) {
        String time = "";

        if (object instanceof Log) {
            time = ((Log)object).date;
        }

        else if (object instanceof Event) {
            time = ((Event)object).time;
        }

        else if (object instanceof Document) {
            time = ((Document)object).doc_date;
        }

        else if (object instanceof Remark) {
            time = ((Remark)object).time;
        }

        else if (object instanceof Violation) {
            time = ((Violation)object).start_time;
        }

        else if (object instanceof CycleReset) {
            time = ((CycleReset)object).start_time;
        }

        else if (object instanceof InspectionReport) {
            time = ((InspectionReport)object).time;
        }

        else if (object instanceof Defect) {
            time = null;
        }

        else if (object instanceof Load) {
            // the scheduled start of the first stop, if any.
            Load load = (Load) object;

            if (load.load_stops != null && load.load_stops.size() > 0) {
                time = load.load_stops.get(0).scheduled_start_time;
            }

            else {
                time = null;
            }
        }

        else if (object instanceof DriverLocation) {
            time = ((DriverLocation)object).located_at;
        }

        else if (object instanceof ELDEvent) {
            time = ((ELDEvent)object).time;
        }

        else if (object instanceof ELDMessage) {
            time = "" + ((ELDMessage)object).created_epoch;
        }

        else {
            DebugLog.e(TAG, "getTime undefined object type: " + object.toString());
        }

        return time;
    }

    /**
     * Returns the ORDER BY text per type for the objects, vehicles and users tables. An unknown
     * type logs an error and returns null, which the queries treat as no ordering. eld_message
     * orders by the autoincrement id, which is insertion order.
     */
    public String getOrderBy(String type) {
        String orderBy = null;

        switch (type) {

            case "log":
                orderBy = "time DESC";
                break;

            case "event":
                orderBy = "time ASC";
                break;

            case "document":
                orderBy = "time DESC";
                break;

            case "message":
                orderBy = "remote_id ASC";
                break;

            case "remark":
                orderBy = "time ASC";
                break;

            case "violation":
                orderBy = "time ASC";
                break;

            case "cycle_reset":
                orderBy = "time ASC";
                break;

            case "inspection_report":
                orderBy = "time ASC";
                break;

            case "defect":
                orderBy = "time DESC";
                break;

            case "load":
                orderBy = "time DESC";
                break;

            case "location":
                orderBy = "time DESC";
                break;


            case "vehicle":
                orderBy = "number ASC";
                break;

            case "eld_event":
                orderBy = "time ASC";
                break;

            case "eld_message":
                orderBy = "id ASC";
                break;

            case "user":
                orderBy = "first_name ASC";
                break;

            default:
                DebugLog.e(TAG, "getOrderBy undefined object type: " + type);
                break;

        }

        return orderBy;
    }

    /**
     * Every remote report from this class carries the tag database_manager.
     */
    private void sendRemoteLog(String body) {
        Map<String, String> params = new HashMap<>();
        params.put("tag", "database_manager");

        RemoteLogUtil.sendRemoteLog(context, body, params);
    }
}
