/*
 * Turns server JSON responses into model objects and builds outgoing JSON for ELD messages and
 * documents. Each response method parses the text with org.json and picks out a named object or
 * array. It then re-serializes each object with toString and hands it to a matching Jackson
 * ObjectReader, all built once from one shared ObjectMapper. List responses expect each array
 * element wrapped in a single-key object such as {"vehicle": {...}}; the remark, inspection report
 * and defect helpers also accept the bare object. The String-taking getters for app config, user,
 * ELD version, geo location and document return null on failure, the per-object FromJSON helpers
 * return a default-constructed instance, and every list method returns a list that may be empty
 * but is never null.
 */
package com.valdelia.android.api;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.valdelia.android.model.AppConfig;
import com.valdelia.android.model.Carrier;
import com.valdelia.android.model.CompaniesAndCarriers;
import com.valdelia.android.model.Company;
import com.valdelia.android.model.CycleReset;
import com.valdelia.android.model.Defect;
import com.valdelia.android.model.Document;
import com.valdelia.android.model.DocumentJsonFields;
import com.valdelia.android.model.DriverLocation;
import com.valdelia.android.model.DrivingPeriod;
import com.valdelia.android.model.ELDDevice;
import com.valdelia.android.model.ELDEvent;
import com.valdelia.android.model.ELDMessage;
import com.valdelia.android.model.ELDVersion;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.GeoLocation;
import com.valdelia.android.model.HourlyBreadcrumb;
import com.valdelia.android.model.InspectionReport;
import com.valdelia.android.model.LocationSetting;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.LogData;
import com.valdelia.android.model.LogSuggestion;
import com.valdelia.android.model.MessageAuth;
import com.valdelia.android.model.Odometer;
import com.valdelia.android.model.Remark;
import com.valdelia.android.model.ServerRequestedAction;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.model.Violation;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIDataParser {
	/**
	 * Tag passed to every DebugLog call in this class.
	 */
	private final static String TAG = APIDataParser.class.getSimpleName();
	
	/**
	 * Each reader below is bound to one model type and created from this mapper when the class
	 * loads, capturing its configuration at that moment; the parse methods reuse these readers
	 * instead of building one per call.
	 */
	static ObjectMapper mapper = new ObjectMapper();
	
	static ObjectReader appConfigReader = mapper.reader(AppConfig.class);
	
	static ObjectReader userReader = mapper.reader(User.class);
	static ObjectReader companyReader = mapper.reader(Company.class);
	
	static ObjectReader vehicleReader = mapper.reader(Vehicle.class);
	static ObjectReader eldDeviceReader = mapper.reader(ELDDevice.class);
	static ObjectReader eldVersionReader = mapper.reader(ELDVersion.class);
	static ObjectReader serverRequestedActionReader = mapper.reader(ServerRequestedAction.class);
	static ObjectReader carrierReader = mapper.reader(Carrier.class);
	
	
	static ObjectReader geoLocationReader = mapper.reader(GeoLocation.class);

	static ObjectReader logReader = mapper.reader(Log.class);
	static ObjectReader eventReader = mapper.reader(Event.class);
	static ObjectReader remarkReader = mapper.reader(Remark.class);
	static ObjectReader violationReader = mapper.reader(Violation.class);
	static ObjectReader cycleResetReader = mapper.reader(CycleReset.class);
	static ObjectReader inspectionReportReader = mapper.reader(InspectionReport.class);
	static ObjectReader defectReader = mapper.reader(Defect.class);
	static ObjectReader odometerReader = mapper.reader(Odometer.class);
	
	static ObjectReader documentReader = mapper.reader(Document.class);
	static ObjectReader documentJsonFieldsReader = mapper.reader(DocumentJsonFields.class);
	static ObjectReader logSuggestionReader = mapper.reader(LogSuggestion.class);
	
	static ObjectReader drivingPeriodReader = mapper.reader(DrivingPeriod.class);
	static ObjectReader hourlyBreadcrumbReader = mapper.reader(HourlyBreadcrumb.class);
	/**
	 * Reads the nested LogSuggestion.Driver type, used by getDriverFromJSON for entries of a
	 * suggestion's drivers array.
	 */
	static ObjectReader driverReader = mapper.reader(LogSuggestion.Driver.class);
	
	static ObjectReader messageAuthReader = mapper.reader(MessageAuth.class);
	/**
	 * Reader for DriverLocation, used only by getDriverLocationFromJSON.
	 */
	static ObjectReader locationReader = mapper.reader(DriverLocation.class);
	static ObjectReader eldEventReader = mapper.reader(ELDEvent.class);
	static ObjectReader eldMessageReader = mapper.reader(ELDMessage.class);
	
	// APP CONFIG
		
	public static AppConfig getAppConfig(String data){
		// Null or empty input skips parsing. A missing app_config key or a Jackson failure is
		// logged and also yields null.
		if(!TextUtils.isEmpty(data)){
			try {
				JSONObject json = new JSONObject(data);
				JSONObject dataObject = json.getJSONObject("app_config");
				return appConfigReader.readValue(dataObject.toString());
			} catch (Exception e) {
				DebugLog.e(TAG, "getAppConfig error: " + e.toString());
				e.printStackTrace();
			}
		}
		return null;
	}
	
	// USER

	public static User getUser(String data){
		if(!TextUtils.isEmpty(data)){
			try {
				JSONObject json = new JSONObject(data);
				// The user sits under a top-level user key. getUserFromJSON swallows its own
				// errors, so a user that fails to map comes back as a blank User. Null here
				// therefore means only empty input, bad JSON or a missing key.
				JSONObject dataObject = json.getJSONObject("user");
				return getUserFromJSON(dataObject);
			} catch (Exception e) {
				DebugLog.e(TAG, "getUser error: " + e.toString());
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static List<User> getUsersList(String data) {
		List<User> users = new ArrayList<User>();
		if(!TextUtils.isEmpty(data)){
			try {
				JSONObject json = new JSONObject(data);
				JSONArray jsonArray = json.getJSONArray("users");
				// Each element is expected as {"user": {...}}. An element without that wrapper is
				// logged with its index and skipped, so the list can be shorter than the array:
				// three elements with the second malformed give a two-item list.
				for (int i = 0; i < jsonArray.length(); i++) {
					try{
						JSONObject userNode = jsonArray.getJSONObject(i);
						JSONObject user = userNode.getJSONObject("user");
						users.add(getUserFromJSON(user));
					} catch (Exception e) {
						DebugLog.e(TAG, "getUsersList error retrieving user at index: " + i);
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				DebugLog.e(TAG, "getUsersList error: " + e.toString());
				e.printStackTrace();
			}

		}
		return users;
	}

	public static User getUserFromJSON(JSONObject data) {
		// Default instance returned when data is null or mapping fails, so callers never receive
		// null from this helper.
		User user = new User();
		try {
			user = userReader.readValue(data.toString());
		} catch (Exception e) {
			DebugLog.e(TAG, "getUserFromJSON error: " + e.toString());
			e.printStackTrace();
		}
		return user;
	}

	// COMPANY & CARRIER

	public static CompaniesAndCarriers getCompaniesAndCarriers(String data) {
		// Both lists are created up front, so the result and its lists are non-null even for empty
		// or unparsable input.
		CompaniesAndCarriers companiesAndCarriers = new CompaniesAndCarriers();
		companiesAndCarriers.companies = new ArrayList<Company>();
		companiesAndCarriers.carriers = new ArrayList<Carrier>();
		if(!TextUtils.isEmpty(data)){
			try {
				JSONObject json = new JSONObject(data);
				// Companies are read before carriers. A missing companies key throws before
				// carriers are reached and leaves both lists empty. A missing carriers key keeps
				// whatever companies were already added.
				JSONArray jsonArray1 = json.getJSONArray("companies");
				if(jsonArray1.length() > 0){
					for (int i = 0; i < jsonArray1.length(); i++) {
						try {
							JSONObject companyNode = jsonArray1.getJSONObject(i);
							JSONObject company = companyNode.getJSONObject("company");
							// Entries without a company wrapper are skipped with only a stack
							// trace, so one bad entry does not stop the rest.
							companiesAndCarriers.companies.add(getCompanyFromJSON(company));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				JSONArray jsonArray2 = json.getJSONArray("carriers");
				if(jsonArray2.length() > 0){
					for (int i = 0; i < jsonArray2.length(); i++) {
						try {
							JSONObject carrierNode = jsonArray2.getJSONObject(i);
							JSONObject carrier = carrierNode.getJSONObject("carrier");
							companiesAndCarriers.carriers.add(getCarrierFromJSON(carrier));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				DebugLog.e(TAG, "getCarrier error: " + e.toString());
				e.printStackTrace();
			}
		}
		return companiesAndCarriers;
	}

	private static Company getCompanyFromJSON(JSONObject data) {
		Company company = new Company();
		try {
			company = companyReader.readValue(data.toString());
		} catch (Exception e) {
			DebugLog.e(TAG, "getCompanyFromJSON error: " + e.toString());
			e.printStackTrace();
		}
		return company;
	}
	
	// VEHICLES

	public static List<Vehicle> getVehicles(String data) {
		List<Vehicle> vehiclesList = new ArrayList<Vehicle>();
		if(!TextUtils.isEmpty(data)){
			try {
				JSONObject json = new JSONObject(data);
				// Same wrapper convention as users, here {"vehicle": {...}}; failures are only
				// printed, not sent to DebugLog.
				JSONArray jsonArray = json.getJSONArray("vehicles");
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject vehicleNode = jsonArray.getJSONObject(i);
						JSONObject vehicle = vehicleNode.getJSONObject("vehicle");
						vehiclesList.add(getVehicleFromJSON(vehicle));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return vehiclesList;
	}
	
	public static Vehicle getVehicleFromJSON(JSONObject data) {
		Vehicle vehicle = new Vehicle();
		try {
			// When the base mapping fails, the default Vehicle is returned at once and the device
			// lookup below is skipped.
			vehicle = vehicleReader.readValue(data.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return vehicle;
		}
		
		// the ELD device is optional
		try{
			// A missing eld_device key throws and is ignored, leaving vehicle.eld_device
			// untouched. When the key is present, the dedicated parser replaces the field so the
			// device's nested version and server action get parsed too.
			JSONObject eldDeviceNode = data.getJSONObject("eld_device");
			vehicle.eld_device = getELDDeviceFromJSON(eldDeviceNode);
		}catch (Exception e) {}
			
		return vehicle;
	}
	
	public static ELDDevice getELDDeviceFromJSON(JSONObject data) {
		ELDDevice eldDevice = new ELDDevice();
		try {
			eldDevice = eldDeviceReader.readValue(data.toString());
			// Unlike the action below, eld_version is required. If it is missing, the catch
			// returns the device Jackson already mapped on the previous line, with eld_version not
			// replaced and server_requested_action never looked up. If the mapping itself failed,
			// the blank default is returned.
			JSONObject eldVersionNode = data.getJSONObject("eld_version");
			eldDevice.eld_version = getELDVersionFromJSON(eldVersionNode);
		} catch (Exception e) {
			DebugLog.e(TAG, "getELDDeviceFromJSON error: " + e.toString());
			e.printStackTrace();
			return eldDevice;
		}
		
		// the server requested action is optional
		try{
			// A missing server_requested_action is normal and silently ignored.
			JSONObject eldRequest = data.getJSONObject("server_requested_action");
			eldDevice.server_requested_action = getServerRequestActionFromJSON(eldRequest);
		}catch (Exception e) {}
		
		return eldDevice;
	}
	
	public static ELDVersion getELDVersionFromJSON(JSONObject data) {
		ELDVersion eldVersion = new ELDVersion();
		try {
			eldVersion = eldVersionReader.readValue(data.toString());
		} catch (Exception e) {
			DebugLog.e(TAG, "getELDVersionFromJSON error: " + e.toString());
			e.printStackTrace();
		}
		return eldVersion;
	}
	
	public static ELDVersion getELDVersion(String data){
		if(!TextUtils.isEmpty(data)){
			try {
				JSONObject json = new JSONObject(data);
				// Reads a top-level eld_version object. Since getELDVersionFromJSON never throws,
				// null comes only from empty input, bad JSON or a missing key.
				JSONObject dataObject = json.getJSONObject("eld_version");
				return getELDVersionFromJSON(dataObject);
			} catch (Exception e) {
				DebugLog.e(TAG, "getELDVersion error: " + e.toString());
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static ServerRequestedAction getServerRequestActionFromJSON(JSONObject data) {
		ServerRequestedAction serverRequestedAction = new ServerRequestedAction();
		try {
			serverRequestedAction = serverRequestedActionReader.readValue(data.toString());
		} catch (Exception e) {
			DebugLog.e(TAG, "getServerRequestActionFromJSON error: " + e.toString());
			e.printStackTrace();
		}
		return serverRequestedAction;
	}
	
	public static ELDEvent getELDEventFromJSON(JSONObject data) {
		ELDEvent eldEvent = new ELDEvent();
		try {
			// Used for each eld_event entry in getLogData. A mapping failure is printed, not
			// logged, and the blank ELDEvent is returned.
			eldEvent = eldEventReader.readValue(data.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return eldEvent;
	}
	
	public static ELDMessage getELDMessageFromJSON(JSONObject data) {
		ELDMessage eldMessage = new ELDMessage();
		try {
			// On failure the blank ELDMessage is returned, so callers always get an instance.
			eldMessage = eldMessageReader.readValue(data.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return eldMessage;
	}
	
	public static String getJsonBlobFromELDMessage(ELDMessage eldMessage) {
		JSONObject jsonParams = new JSONObject();
		String blob = null;
		try {
			// Builds the outgoing body key by key instead of through Jackson, so only these twelve
			// keys are sent. A field holding null is left out, since org.json's put removes the
			// key for a null value.
			jsonParams.put("created_epoch", eldMessage.created_epoch);
			jsonParams.put("driver_id", eldMessage.driver_id);
			jsonParams.put("event_id", eldMessage.event_id);
			jsonParams.put("gps_accuracy", eldMessage.gps_accuracy);
			jsonParams.put("gps_lat", eldMessage.gps_lat);
			jsonParams.put("gps_lon", eldMessage.gps_lon);
			jsonParams.put("identifier", eldMessage.identifier);
			jsonParams.put("model", eldMessage.model);
			jsonParams.put("offline_id", eldMessage.offline_id);
			jsonParams.put("reason", eldMessage.reason);
			jsonParams.put("type", eldMessage.type);
			jsonParams.put("lbb_diag_value", eldMessage.lbb_diag_value);
			
			// Pretty-prints with a two-space indent. Any exception while building leaves blob
			// null, and that null is what the caller receives.
			blob = jsonParams.toString(2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return blob;
	}
	
	// CARRIERS
	
	private static Carrier getCarrierFromJSON(JSONObject data) {
		Carrier carrier = new Carrier();
		try {
			// Used only by getCompaniesAndCarriers; a failed mapping yields a blank Carrier that
			// is still added to the list.
			carrier = carrierReader.readValue(data.toString());
		} catch (Exception e) {
			DebugLog.e(TAG, "getCarrierFromJSON error: " + e.toString());
			e.printStackTrace();
		}
		return carrier;
	}
	
	// GEOLOCATIONS

	public static List<GeoLocation> getGeoLocations(String data) {
		List<GeoLocation> geoLocationsList = new ArrayList<GeoLocation>();
		if(!TextUtils.isEmpty(data)){
			try {
				JSONObject json = new JSONObject(data);
				JSONArray jsonArray = json.getJSONArray("geo_locations");
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject geoLocationNode = jsonArray.getJSONObject(i);
						// Each entry is wrapped as {"geo_location": {...}}; entries without the
						// wrapper are skipped.
						JSONObject geoLocation = geoLocationNode.getJSONObject("geo_location");
						geoLocationsList.add(getGeoLocationFromJSON(geoLocation));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return geoLocationsList;
	}

	public static GeoLocation getGeoLocation(String data) {
		if(!TextUtils.isEmpty(data)){
			try {
				JSONObject json = new JSONObject(data);
				// Reads a top-level geo_location object. The helper never throws, so null means
				// empty input, bad JSON or a missing key.
				JSONObject dataObject = json.getJSONObject("geo_location");
				return getGeoLocationFromJSON(dataObject);
			} catch (Exception e) {
				DebugLog.e(TAG, "getGeoLocation error: " + e.toString());
				e.printStackTrace();
			}
		}
		return null;
	}
	
	private static GeoLocation getGeoLocationFromJSON(JSONObject data) {
		GeoLocation geoLocation = new GeoLocation();
		try {
			geoLocation = geoLocationReader.readValue(data.toString());
		} catch (Exception e) {
			DebugLog.e(TAG, "getGeoLocationFromJSON error: " + e.toString());
			e.printStackTrace();
		}
		return geoLocation;
	}
	
	// LOGS

	public static LogData getLogData(String data){
		// Every list is created before parsing, so each field of the result is non-null even when
		// the response is empty or broken.
		LogData logData = new LogData();
		logData.logs = new ArrayList<Log>();
		logData.events = new ArrayList<Event>();
		logData.remarks = new ArrayList<Remark>();
		logData.violations = new ArrayList<Violation>();
		logData.cycleResets = new ArrayList<CycleReset>();
		logData.eldEvents = new ArrayList<ELDEvent>();
		logData.drivingPeriods = new ArrayList<DrivingPeriod>();
		logData.hourlyBreadcrumbs = new ArrayList<HourlyBreadcrumb>();
		// Only null is checked here, not empty. An empty string makes the JSONObject constructor
		// throw, and the outer catch turns that into a LogData with every list empty.
		if(data != null){
			try {
				JSONObject json = new JSONObject(data);
				// All eight arrays are fetched before any loop runs. If any one key is missing,
				// the whole response is dropped and every list stays empty, not just the list for
				// that key.
				JSONArray logsJSONArray = json.getJSONArray("logs");
				JSONArray eventsJSONArray = json.getJSONArray("events");
				JSONArray remarksJSONArray = json.getJSONArray("remarks");
				JSONArray violationsJSONArray = json.getJSONArray("violations");
				JSONArray cycleResetsJSONArray = json.getJSONArray("cycle_resets");
				JSONArray eldEventsJSONArray = json.getJSONArray("eld_events");
				JSONArray drivingPeriodsJSONArray = json.getJSONArray("driving_periods");
				JSONArray hourlyBreadcrumbsJSONArray = json.getJSONArray("hourly_breadcrumbs");
				
				if(logsJSONArray.length() > 0){
					for (int i = 0; i < logsJSONArray.length(); i++) {
						try {
							JSONObject logNode = logsJSONArray.getJSONObject(i);
							// Each entry must be wrapped under its singular key (log, event,
							// remark and so on). An entry without it is skipped, while the other
							// entries and arrays still load.
							JSONObject log = logNode.getJSONObject("log");
							logData.logs.add(getLogFromJSON(log));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				if(eventsJSONArray.length() > 0){
					for (int i = 0; i < eventsJSONArray.length(); i++) {
						try {
							JSONObject eventNode = eventsJSONArray.getJSONObject(i);
							JSONObject event = eventNode.getJSONObject("event");
							logData.events.add(getEventFromJSON(event));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				if(remarksJSONArray.length() > 0){
					for (int i = 0; i < remarksJSONArray.length(); i++) {
						try {
							JSONObject remarkNode = remarksJSONArray.getJSONObject(i);
							JSONObject remark = remarkNode.getJSONObject("remark");
							logData.remarks.add(getRemarkFromJSON(remark));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				if(violationsJSONArray.length() > 0){
					for (int i = 0; i < violationsJSONArray.length(); i++) {
						try {		
							JSONObject violationNode = violationsJSONArray.getJSONObject(i);
							JSONObject violation = violationNode.getJSONObject("violation");
							logData.violations.add(getViolationFromJSON(violation));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if(cycleResetsJSONArray.length() > 0){
					for (int i = 0; i < cycleResetsJSONArray.length(); i++) {
						try {
							JSONObject cycleResetNode = cycleResetsJSONArray.getJSONObject(i);
							JSONObject cycleReset = cycleResetNode.getJSONObject("cycle_reset");
							logData.cycleResets.add(getCycleResetFromJSON(cycleReset));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if(eldEventsJSONArray.length() > 0){
					for (int i = 0; i < eldEventsJSONArray.length(); i++) {
						try {
							JSONObject eldEventNode = eldEventsJSONArray.getJSONObject(i);
							JSONObject eldEvent = eldEventNode.getJSONObject("eld_event");
							logData.eldEvents.add(getELDEventFromJSON(eldEvent));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if(drivingPeriodsJSONArray.length() > 0){
					for (int i = 0; i < drivingPeriodsJSONArray.length(); i++) {
						try {
							JSONObject drivingPeriodNode = drivingPeriodsJSONArray.getJSONObject(i);
							// Driving periods are wrapped under driving_period here, unlike the
							// bare objects that getDrivingPeriodsList expects.
							JSONObject drivingPeriod = drivingPeriodNode.getJSONObject("driving_period");
							logData.drivingPeriods.add(getDrivingPeriodFromJSON(drivingPeriod));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if(hourlyBreadcrumbsJSONArray.length() > 0){
					for (int i = 0; i < hourlyBreadcrumbsJSONArray.length(); i++) {
						try {
							JSONObject hourlyBreadcrumbNode = hourlyBreadcrumbsJSONArray.getJSONObject(i);
							JSONObject hourlyBreadcrumb = hourlyBreadcrumbNode.getJSONObject("hourly_breadcrumb");
							logData.hourlyBreadcrumbs.add(getHourlyBreadcrumbFromJSON(hourlyBreadcrumb));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return logData;
	}

	public static Event getEventFromJSON(JSONObject data) {
		Event event = new Event();
		try {
			event = eventReader.readValue(data.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return event;
	}
	
	public static Log getLogFromJSON(JSONObject data) {
		Log log = new Log();
		try {
			// Inspection reports are optional. When the key is missing, a warning is logged and
			// log.inspection_reports keeps whatever Jackson mapped. When present, the reports are
			// rebuilt by getInspectionReportsList, so wrapped and bare entries both work.
			log = logReader.readValue(data.toString());
			try{
				JSONArray inspectionReports = data.getJSONArray("inspection_reports");
				log.inspection_reports = getInspectionReportsList(inspectionReports);
			}catch (Exception e) {
				DebugLog.w(TAG, "no inspection_reports");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return log;
	}
	
	public static List<Remark> getRemarksList(JSONArray remarksJSONArray) {
		List<Remark> remarksList = new ArrayList<Remark>();
		// Null or empty input gives an empty list.
		if(remarksJSONArray != null && remarksJSONArray.length() > 0){
			for (int i = 0; i < remarksJSONArray.length(); i++) {
				try {
					JSONObject remarkNode = remarksJSONArray.getJSONObject(i);
					// Entries may be wrapped as {"remark": {...}} or be the bare remark. A missing
					// wrapper makes getJSONObject throw JSONException, and the catch retries with
					// the element itself. For [{"remark":{...}}, {...}] both entries are parsed.
					// An element that is not an object fails both tries and is skipped with two
					// stack traces.
					JSONObject remark = remarkNode.getJSONObject("remark");
					remarksList.add(getRemarkFromJSON(remark));
				} catch (JSONException e) {
					try {
						JSONObject remark = remarksJSONArray.getJSONObject(i);
						remarksList.add(getRemarkFromJSON(remark));
					} catch (Exception ex) {
						e.printStackTrace();
						ex.printStackTrace();
					}
				}
			}
		}
		return remarksList;
	}

	public static Remark getRemarkFromJSON(JSONObject data) {
		Remark remark = new Remark();
		try {
			// Mapping failures return the blank Remark, so the fallback above never sees an
			// exception from this call.
			remark = remarkReader.readValue(data.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return remark;
	}
	
	public static Violation getViolationFromJSON(JSONObject data) {
		Violation violation = new Violation();
		try {
			violation = violationReader.readValue(data.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return violation;
	}

	public static CycleReset getCycleResetFromJSON(JSONObject data) {
		CycleReset cycleReset = new CycleReset();
		try {
			cycleReset = cycleResetReader.readValue(data.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cycleReset;
	}
	
	public static List<InspectionReport> getInspectionReportsList(JSONArray inspectionReportsJSONArray) {
		List<InspectionReport> inspectionReportsList = new ArrayList<InspectionReport>();
		if(inspectionReportsJSONArray != null && inspectionReportsJSONArray.length() > 0){
			for (int i = 0; i < inspectionReportsJSONArray.length(); i++) {
				try {		
					JSONObject inspectionReportNode = inspectionReportsJSONArray.getJSONObject(i);
					// Same wrapped-or-bare fallback as getRemarksList, with inspection_report as
					// the wrapper key.
					JSONObject inspectionReport = inspectionReportNode.getJSONObject("inspection_report");
					inspectionReportsList.add(getInspectionReportFromJSON(inspectionReport));
				} catch (JSONException e) {
					try {
						JSONObject inspectionReport = inspectionReportsJSONArray.getJSONObject(i);
						inspectionReportsList.add(getInspectionReportFromJSON(inspectionReport));
					}catch (Exception ex) {
						e.printStackTrace();
						ex.printStackTrace();
					}
				}
			}
		}
		return inspectionReportsList;
	}
	
	public static InspectionReport getInspectionReportFromJSON(JSONObject data) {
		// The default is built with an empty string and is returned if mapping fails.
		InspectionReport inspectionReport = new InspectionReport("");
		try {
			inspectionReport = inspectionReportReader.readValue(data.toString());
			try{
				// Defects are optional like inspection reports: a missing key logs a warning, and
				// a present one is rebuilt through getDefectsList.
				JSONArray defects = data.getJSONArray("defects");
				inspectionReport.defects = getDefectsList(defects);
			}catch (Exception e) {
				DebugLog.w(TAG, "no defects");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inspectionReport;
	}
	
	public static List<Defect> getDefectsList(JSONArray defectsJSONArray) {
		List<Defect> defectsList = new ArrayList<Defect>();
		if(defectsJSONArray != null && defectsJSONArray.length() > 0){
			for (int i = 0; i < defectsJSONArray.length(); i++) {
				try {
					JSONObject defectNode = defectsJSONArray.getJSONObject(i);
					// Same wrapped-or-bare fallback as getRemarksList, with defect as the wrapper
					// key.
					JSONObject defect = defectNode.getJSONObject("defect");
					defectsList.add(getDefectFromJSON(defect));
				} catch (JSONException e) {
					try {
						JSONObject defect = defectsJSONArray.getJSONObject(i);
						defectsList.add(getDefectFromJSON(defect));
					} catch (Exception ex) {
						e.printStackTrace();
						ex.printStackTrace();
					}
				}
			}
		}
		return defectsList;
	}
	
	// DEFECTS

	public static Defect getDefectFromJSON(JSONObject data) {
		// Default built with an empty string, returned when mapping fails.
		Defect defect = new Defect("");
		try {
			defect = defectReader.readValue(data.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defect;
	}
	
	// ODOMETERS
	
	public static List<Odometer> getOdometersList(JSONArray jsonArray) {
		List<Odometer> odometers = new ArrayList<Odometer>();
		try {		
			// Elements are bare odometer objects with no wrapper. The single try spans the whole
			// loop, so a non-object element ends parsing there: earlier odometers are kept and
			// later ones are dropped. A null array throws at length() and gives an empty list.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject odometerNode = jsonArray.getJSONObject(i);
				odometers.add(getOdometerFromJSON(odometerNode));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return odometers;
	}
	
	public static Odometer getOdometerFromJSON(JSONObject data) {
		Odometer odometer = new Odometer();
		try {
			odometer = odometerReader.readValue(data.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return odometer;
	}
	
	// DOCS
	
	public static List<Document> getDocumentsList(String data){
		List<Document> documentsList = new ArrayList<Document>();
		// As in getLogData, only null is checked; an empty string fails in the constructor and
		// yields an empty list.
		if(data != null){
			try {
				JSONObject json = new JSONObject(data);
				JSONArray docsJSONArray = json.getJSONArray("docs");
				for (int i = 0; i < docsJSONArray.length(); i++) {
					try{
						JSONObject docNode = docsJSONArray.getJSONObject(i);
						// Each entry is wrapped as {"doc": {...}}; bad entries are skipped.
						JSONObject doc = docNode.getJSONObject("doc");
						documentsList.add(getDocumentFromJSON(doc));
					}catch (Exception e) {
						e.printStackTrace();			
					}
				}
			} catch (Exception e) {
				e.printStackTrace();			
			}
		}
		return documentsList;
	}
	
	public static Document getDocument(String data){
		if(!TextUtils.isEmpty(data)){
			try {
				JSONObject json = new JSONObject(data);
				JSONObject dataObject = json.getJSONObject("doc");
				return getDocumentFromJSON(dataObject);
			} catch (Exception e) {
				DebugLog.e(TAG, "getDocument error: " + e.toString());
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static Document getDocumentFromJSON(JSONObject data){
		Document doc = new Document();
		try{
			doc = documentReader.readValue(data.toString());
			try{
				// The field is reset to an empty instance first, so after a successful mapping
				// doc_json_fields is never null.
				doc.doc_json_fields = new DocumentJsonFields();
				// The condition holds whenever the key exists, because isNull is also true for a
				// missing key. If the value is JSON null, getJSONObject throws and the empty
				// instance set above is kept, with a warning.
				if(data.has("doc_json_fields") || !data.isNull("doc_json_fields")){
					doc.doc_json_fields = getDocumentJsonFields(data.getJSONObject("doc_json_fields"));
				}
			}catch (Exception e) {
				DebugLog.w(TAG, "no doc_json_fields");
			}
		}catch (Exception e) {
			DebugLog.e(TAG, "getDocumentFromJSON error: " + e.toString());
			e.printStackTrace();			
		}
		return doc;
	}
	
	public static JSONObject getJsonObjectFromDocument(Document doc){
		JSONObject data = new JSONObject();
		try{
			// The file is sent as a two-element array [filename, data], and only when doc_data is
			// non-empty, so a document without data sends no document key.
			if(!TextUtils.isEmpty(doc.doc_data)){
				JSONArray documentJSONArray = new JSONArray();
				documentJSONArray.put(doc.doc_filename);
				documentJSONArray.put(doc.doc_data);
				data.put("document", documentJSONArray);
			}
			
			// Optional fields are added only when set, so unset values are absent from the payload
			// instead of sent as null.
			if(doc.offline_id != null)
				data.put("offline_id", doc.offline_id);
			
			if(doc.category != null)
				data.put("category", doc.category);
			
			if(doc.ref_no != null)
				data.put("ref_no", doc.ref_no);
			
			if(doc.notes != null)
				data.put("notes", doc.notes);
			
			if(doc.doc_date != null)
				data.put("doc_date", doc.doc_date);
			
			// doc_json_fields is sent as an object whenever it is non-null, even if all three
			// inner values are null and the object ends up empty. Documents from
			// getDocumentFromJSON always have it set.
			if(doc.doc_json_fields != null){
				JSONObject docJsonFields = new JSONObject();
				if(doc.doc_json_fields.fuel_cost != null)
					docJsonFields.put("fuel_cost", doc.doc_json_fields.fuel_cost);
				if(doc.doc_json_fields.fuel_volume != null)
					docJsonFields.put("fuel_volume", doc.doc_json_fields.fuel_volume);
				if(doc.doc_json_fields.state != null)
					docJsonFields.put("state", doc.doc_json_fields.state);
			
				data.put("doc_json_fields", docJsonFields);
			}
		}catch (Exception e) {
			// A null doc throws on its first access and an empty object is returned; a failure
			// midway returns the keys added so far.
			e.printStackTrace();			
		}
		return data;
	}
	
	public static DocumentJsonFields getDocumentJsonFields(JSONObject data){
		DocumentJsonFields docJsonFields = new DocumentJsonFields();
		try{
			docJsonFields = documentJsonFieldsReader.readValue(data.toString());
		}catch (Exception e) {
			e.printStackTrace();			
		}
		return docJsonFields;
	}
	
	// MESSAGES
	
	public static MessageAuth getMessageAuthFromJSON(String data){
		MessageAuth messageAuth = new MessageAuth();
		try {
			// The whole string is the MessageAuth object, with no wrapper key. It is parsed by
			// org.json and re-serialized before Jackson reads it. Any failure yields a blank
			// MessageAuth, never null.
			JSONObject json = new JSONObject(data);
			
			messageAuth = messageAuthReader.readValue(json.toString());
		} catch (Exception e) {
			DebugLog.e(TAG, "getMessageFromJSON error: " + e.toString());
			e.printStackTrace();
		}
		return messageAuth;
	}
	

	// LOG SUGGESTIONS
	
	public static List<LogSuggestion> getLogSuggestionsList(String data) {
		List<LogSuggestion> logSuggestionsList = new ArrayList<LogSuggestion>();
		if(!TextUtils.isEmpty(data)){
			try {
				JSONObject json = new JSONObject(data);
				JSONArray logSuggestionsJSONArray = json.getJSONArray("log_suggestions");
				// Unlike most list parsers here there is no per-entry try. The first entry lacking
				// the log_suggestion wrapper ends the loop, keeping only the suggestions before
				// it.
				for (int i = 0; i < logSuggestionsJSONArray.length(); i++) {
					JSONObject logSuggestionNode = logSuggestionsJSONArray.getJSONObject(i);
					JSONObject logSuggestion = logSuggestionNode.getJSONObject("log_suggestion");
					logSuggestionsList.add(getLogSuggestionFromJSON(logSuggestion));
				}
			} catch (Exception e) {
				DebugLog.e(TAG, "getLogSuggestionsList error: " + e.toString());
				e.printStackTrace();
			}
		}
		return logSuggestionsList;
	}

	public static LogSuggestion getLogSuggestionFromJSON(JSONObject data) {
		LogSuggestion logSuggestion = new LogSuggestion();
		try {
			logSuggestion = logSuggestionReader.readValue(data.toString());
			try{
				// Drivers are optional. When present, they replace whatever Jackson mapped with
				// the result of getDriverList, which unwraps each entry.
				JSONArray drivers = data.getJSONArray("drivers");
				logSuggestion.drivers = getDriverList(drivers);
			}catch (Exception e) {
				DebugLog.w(TAG, "no drivers");
			}
		} catch (Exception e) {
			DebugLog.e(TAG, "getLogSuggestionFromJSON error: " + e.toString());
			e.printStackTrace();
		}
		return logSuggestion;
	}
	
	public static List<LogSuggestion.Driver> getDriverList(JSONArray driversJSONArray) {
		List<LogSuggestion.Driver> driversList = new ArrayList<LogSuggestion.Driver>();
		if(driversJSONArray != null && driversJSONArray.length() > 0){
			for (int i = 0; i < driversJSONArray.length(); i++) {
				try {
					JSONObject driverNode = driversJSONArray.getJSONObject(i);
					// Driver entries must be wrapped as {"driver": {...}}. Unlike remarks there is
					// no bare-object fallback, so unwrapped entries are skipped.
					JSONObject driver = driverNode.getJSONObject("driver");
					driversList.add(getDriverFromJSON(driver));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return driversList;
	}
	
	public static LogSuggestion.Driver getDriverFromJSON(JSONObject data) {
		LogSuggestion.Driver driver = new LogSuggestion.Driver();
		try {
			driver = driverReader.readValue(data.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return driver;
	}

	// DRIVING PERIODS
	
	public static List<DrivingPeriod> getDrivingPeriodsList(String data) {
		List<DrivingPeriod> drivingPeriodsList = new ArrayList<DrivingPeriod>();
		if(!TextUtils.isEmpty(data)){
			try {
				JSONObject json = new JSONObject(data);
				JSONArray drivingPeriodsJSONArray = json.getJSONArray("driving_periods");
				// Elements here are bare driving period objects. The first non-object element ends
				// the loop, keeping the periods already read.
				for (int i = 0; i < drivingPeriodsJSONArray.length(); i++) {
					drivingPeriodsList.add(getDrivingPeriodFromJSON(drivingPeriodsJSONArray.getJSONObject(i)));
				}
			} catch (Exception e) {
				DebugLog.e(TAG, "getDrivingPeriodsList error: " + e.toString());
				e.printStackTrace();
			}
		}
		return drivingPeriodsList;
	}

	public static DrivingPeriod getDrivingPeriodFromJSON(JSONObject data) {
		DrivingPeriod drivingPeriod = new DrivingPeriod();
		try {
			drivingPeriod = drivingPeriodReader.readValue(data.toString());
		} catch (Exception e) {
			DebugLog.e(TAG, "getDrivingPeriodFromJSON error: " + e.toString());
			e.printStackTrace();
		}
		return drivingPeriod;
	}

	// HOURLY BREADCRUMBS
	
	public static HourlyBreadcrumb getHourlyBreadcrumbFromJSON(JSONObject data) {
		HourlyBreadcrumb hourlyBreadcrumb = new HourlyBreadcrumb();
		try {
			// A mapping failure is logged and the blank HourlyBreadcrumb is returned, which
			// getLogData still adds to its list.
			hourlyBreadcrumb = hourlyBreadcrumbReader.readValue(data.toString());
		} catch (Exception e) {
			DebugLog.e(TAG, "getHourlyBreadcrumbFromJSON error: " + e.toString());
			e.printStackTrace();
		}
		return hourlyBreadcrumb;
	}
	
	public static DriverLocation getDriverLocationFromJSON(JSONObject data) {
		DriverLocation driverLocation = new DriverLocation();
		try {
			// A failed mapping is logged and the default DriverLocation is returned.
			driverLocation = locationReader.readValue(data.toString());
		} catch (Exception e) {
			DebugLog.e(TAG, "getLocationFromJSON error: " + e.toString());
			e.printStackTrace();
		}
		return driverLocation;
	}
	
	public static LocationSetting getDriverLocationSettings(String data){
		LocationSetting driverLocationSettings = new LocationSetting();
		if(!TextUtils.isEmpty(data)){
			try{
				JSONObject json = new JSONObject(data);
				// meters and milliseconds are read from the top level through JSONUtil's safe
				// getters, and meters is narrowed from double to float. Empty input or bad JSON
				// returns the default LocationSetting.
				driverLocationSettings.meters = (float) JSONUtil.safeGetDouble(json, "meters");
				driverLocationSettings.milliseconds = JSONUtil.safeGetInt(json, "milliseconds");
			} catch (Exception e){
				DebugLog.e(TAG, "getDriverLocationSettings error: " + e.toString());
				e.printStackTrace();
			}
		}
		return driverLocationSettings;
	}
}
