/*
 * Holds app-wide data for the signed-in user: the user record and app config stored as JSON in
 * shared preferences, vehicles and documents read through DataManager, and driver and dispatcher
 * lookup maps. Vehicle lookups are scoped to the stored user's company and return nothing unless
 * that user has vehicles enabled. Selecting a vehicle keeps three places in step: the QVS
 * selection in preferences, the user's current_vehicle_id (saved locally and sent to the server)
 * and the vehicle list on today's log. A cached last location is also stored and read back here.
 */
package com.valdelia.android.singleton;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.api.APIDataParser;
import com.valdelia.android.api.APIHelper;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.AppConfig;
import com.valdelia.android.model.Document;
import com.valdelia.android.model.DriverLocation;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.HTTPResponseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GlobalData {

	private static final String TAG = "GlobalData";
	
	private List<Document> documents;
	
	private Map<Integer, User> dispatchersMap = new HashMap<Integer, User>();
	private Map<Integer, User> driversMap = new HashMap<Integer, User>();

	// Singleton instance
	private static GlobalData singleton = null;

	public static GlobalData getInstance() {
		if (singleton == null)
			singleton = new GlobalData();
		return singleton;
	}

	/**
	 * Empties and drops the document list, then clears the singleton so the next getInstance
	 * builds a fresh one with empty maps. Lists earlier returned by getDocuments are emptied as
	 * well.
	 */
	public void clear() {
		
		try {
		
		if (documents != null) {
			documents.clear();
			documents = null;
		}
		
		singleton = null;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parsed from preferences on every call; a missing entry passes an empty string to the parser.
	 */
	public AppConfig getAppConfig(Context context) {
		SharedPreferences sp = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
		String appConfigJSON = sp.getString("app_config", "");
		return APIDataParser.getAppConfig(appConfigJSON);
	}
	

	/**
	 * Returns the same internal list on every call, reloaded in place from the database, so a list
	 * a caller holds changes on the next call.
	 */
	public List<Document> getDocuments(Context context) {
		if (documents == null) {
			documents = new ArrayList<Document>();
		}

		DataManager dm = DataManager.getInstance(context);

		documents.clear();
		documents.addAll(dm.getAllDocuments("delete"));

		return documents;
	}
	
	
	public synchronized List<User> getCompanyDispatchers(Context context) {
		List<User> users = new ArrayList<User>();
		DataManager dm = DataManager.getInstance(context);
		users.addAll(dm.getUsers("dispatcher"));
		
		for (User u: users) {
			// Entries are added or overwritten by id and never removed, so the map keeps every
			// user seen so far.
			dispatchersMap.put(u.id, u);
		}
		return users;
	}
	
	public synchronized List<User> getCompanyDrivers(Context context) {
		List<User> users = new ArrayList<User>();
		DataManager dm = DataManager.getInstance(context);
		users.addAll(dm.getUsers("driver"));
		
		for (User u: users) {
			driversMap.put(u.id, u);
		}
		return users;
	}
	
	public User getDriver(Context context, Integer id) {
		// Refreshes driversMap from the database before the lookup; a null id returns null.
		getCompanyDrivers(context);
		return id == null ? null : driversMap.get(id);
	}
	
	public synchronized List<Vehicle> getVehicles(Context context) {
		List<Vehicle> vehicles = new ArrayList<Vehicle>();
		User user = GlobalData.getInstance().getUser(context);
		if (user != null && user.vehicles_enabled()) {
			DataManager dm = DataManager.getInstance(context);
			vehicles.addAll(dm.getAllVehiclesForCompanyID(String.valueOf(user.company_id())));
		}
		
		return vehicles;
	}
	
	public Vehicle getVehicle(Context context, Integer vehicleID) {
		User user = GlobalData.getInstance().getUser(context);
		Vehicle result = null;
		// Returns null unless there is an id and a stored user with vehicles enabled and a company
		// id; the query is scoped to that company.
		if (vehicleID != null && user != null && user.vehicles_enabled() && user.company_id() != null) {
			DataManager dm = DataManager.getInstance(context);
			result = dm.getVehicle(vehicleID, String.valueOf(user.company_id()));
		}
		return result;
	}
	

	public User getUser(Context context) {
		SharedPreferences sp = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);

		User user = null;
		
		try {
			String userJSON = sp.getString("user", "");
			// Any parse failure, including a missing entry, yields null through the catch.
			user = APIDataParser.getUser(userJSON);
		}
		catch (Exception e) {
			// missing or unparsable user: return null
		}
		
		return user;
	}
	
	
	/**
	 * Wraps the Gson JSON under a "user" key so that saveUser, which reads that key, can store it;
	 * auth tokens are left alone. The dirty flag is only set here, never cleared.
	 */
	public void saveUserAndFlagAsDirty(Context context, User user, boolean flagAsDirty) {
		
		Gson gson = new Gson();
		String cachedUser = gson.toJson(user);
		JSONObject jsonUser = new JSONObject();
		
		
		try {
			jsonUser.put("user", new JSONObject(cachedUser));			
			
			saveUser(context, jsonUser.toString(2), false);
			
			SharedPreferences sp = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			
			if (flagAsDirty) {
				editor.putBoolean("user_is_dirty", true);
			}
			
			editor.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void saveUserFromResponse(Context context, String responseString, boolean setAuthTokens) {
		
		// The local current_vehicle_id wins over the server's: if they differ, the old value is
		// written back and pushed again. E.g. old 5 with response 7 restores 5, and old null with
		// response 7 sets null. With no prior user, the response value is kept.
		User oldUser = GlobalData.getInstance().getUser(context);
		saveUser(context, responseString, setAuthTokens);
		User newUser = GlobalData.getInstance().getUser(context);
		
		if (oldUser != null) {
			if ((oldUser.current_vehicle_id == null && newUser.current_vehicle_id != null) || (oldUser.current_vehicle_id != null && oldUser.current_vehicle_id.equals(newUser.current_vehicle_id) == false)) {
				DebugLog.w(TAG, "local current_vehicle_id: " + oldUser.current_vehicle_id + " does not match User.current_vehicle_id: " + newUser.current_vehicle_id);
				setUserCurrentVehicleID(context, oldUser.current_vehicle_id);
			}
		}
	}
	
	public void saveUser(Context context, String responseString, boolean setAuthTokens) {
		try {
			// A response without a user object, or without the token when one is requested, throws
			// before any preference write is committed. A later failure, such as a missing id,
			// leaves APIClient updated while preferences are not.
			JSONObject userJSON = new JSONObject(responseString).getJSONObject("user");

			SharedPreferences sp = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = sp.edit();
			
			if (setAuthTokens) {
				String token = userJSON.getString("authentication_token");
				prefsEditor.putString("authentication_token", token);
				APIClient.getInstance(context).setToken(token);
				APIClient.getInstance(context).setEldMessageAuthToken(context, token);
			}

			String userID = String.valueOf(userJSON.getInt("id"));
			if (!TextUtils.isEmpty(userID)) {
				APIClient.getInstance(context).setUserID(userID);
			}
			
			DebugLog.v(TAG, "saveUser: " + userID);
			
			// The last email and username go to a separate preferences file, with JSON null stored
			// as an empty string.
			SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit();
			e.putString("last_user_email", userJSON.isNull("email") ? "" : userJSON.getString("email"));
			e.putString("last_username", userJSON.isNull("username") ? "" : userJSON.getString("username"));
			e.commit();
			
			// The whole response is stored under "user", the same wrapped shape
			// saveUserAndFlagAsDirty produces.
			prefsEditor.putString("user", responseString);
			prefsEditor.commit();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public Vehicle getQvsSelectedVehicle(Context context) {
		return getVehicle(context, getQvsSelectedVehicleID(context));
	}
	
	/**
	 * Stored as a string; an absent entry means no vehicle is selected and returns null.
	 */
	public Integer getQvsSelectedVehicleID(Context context) {
		Integer vID = null;
		SharedPreferences sp = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
		String vIDStr = sp.getString("qvs_selected_vehicle_id", null);
		if (vIDStr != null) {
			vID = Integer.parseInt(vIDStr);
		}
		return vID;
	}
	
	public void setQvsSelectedVehicleID(Context context, Integer vID) {
		Integer oldVID = getQvsSelectedVehicleID(context);
		
		DebugLog.i(TAG, "setQvsSelectedVehicleID: " + vID + " old: " + oldVID);
		// Two nulls count as equal, so selecting the same vehicle again, or none again, does
		// nothing.
		boolean idsEqual = (vID == null && oldVID == null) || (vID != null && vID.equals(oldVID));
		if (!idsEqual) {
			// Changing the vehicle makes the next sync refetch log data.
			LogDataController.getInstance().forceGetLogDataOnNextSync(context);
			
			SharedPreferences sp = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			// Writing null removes the key, which getQvsSelectedVehicleID then reads back as null.
			editor.putString("qvs_selected_vehicle_id", vID == null ? null : String.valueOf(vID));
			editor.commit();
			
			Vehicle vSelected = getVehicle(context, vID);
			
			Log log = LogsController.getInstance().getLogForToday(context);
			if (log != null && vSelected != null) {
				// On today's log, the vehicle's number entry in tractor_nums is replaced by its
				// vehicle id.
				if (log.tractor_nums.contains(vSelected.number)) {
					log.tractor_nums.remove(vSelected.number);
				}
				log.add_vehicle_id(vSelected.id);
				DataManager dm = DataManager.getInstance(context);
				dm.upsert(log);
			}
		}
	}
	

	/**
	 * Promotes the QVS-selected vehicle to the user's current vehicle once a connection is
	 * reported.
	 */
	public void confirmUserConnectedToVehicle(Context context) {
		Vehicle v = getQvsSelectedVehicle(context);
		if (v == null) {
			DebugLog.e(TAG, "QVS selected vehicle not set but socket_connected occurred ???");
		}
		else {
			setUserCurrentVehicleID(context, v.id);
		}
	}
	
	public void setUserCurrentVehicleID(Context context, Integer vehicleID) {
		User user = GlobalData.getInstance().getUser(context);
		// Requires a stored user.
		DebugLog.i(TAG, "setUserCurrentVehicleID: " + vehicleID + " old: " + user.current_vehicle_id);
		user.current_vehicle_id = vehicleID;
		
		// Saved locally without the dirty flag; the change is sent to the server directly below.
		GlobalData.getInstance().saveUserAndFlagAsDirty(context, user, false);
		
		setQvsSelectedVehicleID(context, vehicleID);
		
		APIClient tc = APIClient.getInstance(context);		
		APICallback callback = new APICallback() {
			
			@Override
			public void callback(HTTPResponseObject response) {
				
			}
		};
		// The callback is empty, so the server's response is not acted on.
		tc.updateCurrentVehicleID(context, user.current_vehicle_id, callback);
	}
	
	public void setLastAccurateLocation(Context context, DriverLocation driverLocation) {
		String cachedLocationString = null;
		
		
		if (driverLocation != null) {
			// A non-cacheable location leaves the previous cache as it is. A null location or a
			// failed serialization stores null, which clears it.
			if (driverLocation.is_cacheable() == false) {
				return;
			}
			
			try {
				JSONObject o = APIHelper.createJSONObject(driverLocation);
				cachedLocationString = o.toString(2);
			} catch (Exception e) {
			}
		}
		
		SharedPreferences sp = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("cached_location", cachedLocationString);
		editor.commit();
	}
	
	public DriverLocation getLastAccurateLocation(Context context) {
		DriverLocation result = null; 
		SharedPreferences sp = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);		
		String cachedLocationString = sp.getString("cached_location", null);
		if (cachedLocationString != null) {
			try {
				// An unparsable cached value yields null.
				result = APIDataParser.getDriverLocationFromJSON(new JSONObject(cachedLocationString));
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	
	
}
