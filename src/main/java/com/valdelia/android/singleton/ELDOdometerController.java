/*
 * Derives odometer start and end readings for ELD log periods and writes them into the logs.
 * Readings come from two kinds of reference model: an ELDEvent's total_kilometers and an
 * HourlyBreadcrumb's veh_odo. There are three entry points: processHourlyBreadcrumbs for pending
 * breadcrumbs that coincide with a log end, createOdometer for a single ending event, and
 * createOdometerFromDrivingPeriod for every log a driving period spans. Each one resolves a start
 * and an end reference and passes them to the five-argument createOdometer, which converts units,
 * adds the Odometer to the log and upserts it. findOdometerStart chooses the start reference from
 * the last event before the end time and the breadcrumb at the log start.
 */
package com.valdelia.android.singleton;

import android.content.Context;
import android.text.TextUtils;

import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.BaseModel;
import com.valdelia.android.model.ELDEvent;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.HourlyBreadcrumb;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.Odometer;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.DistanceUtil;
import com.valdelia.android.util.time.TimeUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("NumericOverflow")
public class ELDOdometerController {
	
	private static final String TAG = "OdometerManager";
	
	// Singleton instance
	private static ELDOdometerController singleton = null;

	/**
	 * Lazily creates the shared instance on first call; the static odometer methods below do not
	 * use it.
	 */
	public static ELDOdometerController getInstance() {
		if (singleton == null)
			singleton = new ELDOdometerController();
		return singleton;
	}

	
	
	/**
	 * Synchronized on the singleton, so concurrent calls walk the pending breadcrumbs one after
	 * another.
	 */
	public synchronized void processHourlyBreadcrumbs(Context context) {
		DataManager dm = DataManager.getInstance(context);
		List<HourlyBreadcrumb> hHourlyBreadcrumbs = dm.getAllPendingHourlyBreadcrumbs();
		if (hHourlyBreadcrumbs.isEmpty() == false) {
			DebugLog.i(TAG, "processHourlyBreadcrumbs: " + hHourlyBreadcrumbs);
			
			// Get sorted chronologically from latest to earliest (most recent = index 0)
			List<Log> hLogs = LogsController.getInstance().getLogs(context, true);
			
			// A breadcrumb whose hour equals a log's end time closes an odometer period for that
			// log; e.g. a log ending at epoch 3600 is matched by a breadcrumb with hour_epoch
			// 3600.
			for (HourlyBreadcrumb hb: hHourlyBreadcrumbs) {
				for (Log l: hLogs) { // Reverse chron order
					if (l.utc_end_time_long() == hb.hour_epoch()) {
						createOdometer(context, l, hb);
					}
					else if (l.utc_end_time_long() < hb.hour_epoch()) {
						// Logs are newest first, so once a log ends before the breadcrumb hour, no
						// later entry can match.
						break;
					}
				}
				// Marked synced whether or not any log matched or an odometer was written, so each
				// pending breadcrumb is handled once.
				dm.upsertHourlyBreadcrumb(hb, "synced");
			}
		}
	}
	
	
	
	
	
	
	
	
	/**
	 * Handles an event that may end an odometer period. It finds the log containing the event's
	 * time and a start reference via findOdometerStart; nothing is written if either is missing.
	 */
	public static void createOdometer(Context context, ELDEvent eldEventEnd) {
		// Start driving events (type 1, code 3) do not end an odometer period
		int eventNum = (eldEventEnd.type * 10) + eldEventEnd.code;
		// Packed as type*10+code, so type 1 code 3 gives 10+3=13.
		if (eventNum != 13) {
			Log eldLogEnd = LogsController.getInstance().getLogForTime(context, eldEventEnd.time_long());
			if (eldLogEnd == null) {
				DebugLog.w(TAG, "createOdometer no log for event: " + eldEventEnd);
				return;
			}
			BaseModel odometerStartReferenceEvent = findOdometerStart(context, eldLogEnd, eldEventEnd.vehicle_id, eldEventEnd.time_long());
			if (odometerStartReferenceEvent != null) {
				createOdometer(context, eldLogEnd, eldEventEnd.vehicle_id, odometerStartReferenceEvent, eldEventEnd);
			}
		}
	}
	
	/**
	 * The breadcrumb's hour_epoch is the end time used to search for the start reference, and the
	 * breadcrumb itself supplies the end reading.
	 */
	public static void createOdometer(Context context, Log eldLogEnd, HourlyBreadcrumb hourlyBreadcrumbEnd) {
		BaseModel odometerStartReferenceEvent = findOdometerStart(context, eldLogEnd, hourlyBreadcrumbEnd.vehicle_id, hourlyBreadcrumbEnd.hour_epoch());
		if (odometerStartReferenceEvent != null) {
			createOdometer(context, eldLogEnd, hourlyBreadcrumbEnd.vehicle_id, odometerStartReferenceEvent, hourlyBreadcrumbEnd);
		}
	}

	/**
	 * Writes one Odometer into eldLogEnd from the readings of the two reference models. A model
	 * that is neither an ELDEvent nor an HourlyBreadcrumb leaves its reading null. Errors are
	 * logged, not thrown.
	 */
	public static void createOdometer(Context context, Log eldLogEnd, int vehicleID, BaseModel odometerStartReferenceEvent, BaseModel odometerEndReferenceEvent) {
		String error = null;
		DataManager dm = DataManager.getInstance(context);
		
		Double odometerStart = null;
		Double odometerEnd = null;		

 		// With either reference null, only the error is logged and the log is left untouched.
 		if (odometerStartReferenceEvent == null || odometerEndReferenceEvent == null) {
 			error = "cannot createOdometer -- invalid start: " + odometerStartReferenceEvent + "  or invalid end: " + odometerEndReferenceEvent;
 			DebugLog.e(TAG, error);
 		}
 		else {
			if (odometerStartReferenceEvent instanceof ELDEvent) {
				odometerStart = ((ELDEvent) odometerStartReferenceEvent).total_kilometers;
			}
			else if (odometerStartReferenceEvent instanceof HourlyBreadcrumb) {
				odometerStart = ((HourlyBreadcrumb) odometerStartReferenceEvent).veh_odo;
			}
			if (odometerEndReferenceEvent instanceof ELDEvent) {
				odometerEnd = ((ELDEvent) odometerEndReferenceEvent).total_kilometers;
			}
			else if (odometerEndReferenceEvent instanceof HourlyBreadcrumb) {
				odometerEnd = ((HourlyBreadcrumb) odometerEndReferenceEvent).veh_odo;
			}
			
			DebugLog.i(TAG, "++++++++++++++++++++++++++++++++++++++++");
			DebugLog.i(TAG, "createOdometer");
			DebugLog.i(TAG, "start: " + odometerStartReferenceEvent);
			DebugLog.i(TAG, "end: " + odometerEndReferenceEvent);
			DebugLog.i(TAG, "odometerStart: " + odometerStart + "  odometerEnd: " + odometerEnd);
			
			// GlobalData returns null unless the stored user has vehicles enabled and a company
			// id; in that case nothing is saved.
			Vehicle vehicle = GlobalData.getInstance().getVehicle(context, vehicleID);
			
			DebugLog.i(TAG, "log: " + eldLogEnd + "  vehicle: " + vehicle);

			if (vehicle == null) {
				error = "invalid vehicle (null)";
			}
			else {
				
				// Readings are held in kilometres; for non-metric vehicles both ends are converted
				// to miles before the Odometer is built.
				if (vehicle.metric_units == false) {
					odometerStart = DistanceUtil.toMiles(odometerStart);
					odometerEnd = DistanceUtil.toMiles(odometerEnd);
				}
				Odometer o = new Odometer(odometerStart, odometerEnd, vehicle.metric_units);
				try {
					// The vehicle id is added and the log upserted even when automatic odometer
					// entry is prevented; only the Odometer and the distance recalculation are
					// skipped.
					eldLogEnd.add_vehicle_id(vehicleID);
					if (vehicle.prevent_auto_odometer_entry) {
						DebugLog.w(TAG, "prevent_auto_odometer_entry for vehicle: " + vehicle.toString());
					}
					else {
						eldLogEnd.addOdometer(o, vehicle.number);
						// Total distance is recomputed after the odometer is added so that it
						// includes the new entry.
						eldLogEnd.recalculateTotalDistance();
					}
					
					dm.upsert(eldLogEnd);
				}
				catch (IllegalArgumentException e) {
					error = "Failed to add odometer: " + o.toString() +  "  " + e.toString();
					e.printStackTrace();
				}
			}
			
			if (TextUtils.isEmpty(error) == false) {
				DebugLog.e(TAG, error);
			}
			
			DebugLog.i(TAG, "++++++++++++++++++++++++++++++++++++++++");
 		}
	}
	

	
	
	/**
	 * Creates one odometer per log that overlaps a driving period, covering logs that end between
	 * the period start and the end log's end.
	 */
	public static void createOdometerFromDrivingPeriod(Context context, ELDEvent drivingPeriodStartEvent, ELDEvent drivingPeriodEndEvent) {
		
		List<Log> logs;
		// a copy of the cached list, taken under its lock: other threads reload that list in place
		synchronized (LogsController.getInstance()) {
			logs = new ArrayList<Log>(LogsController.getInstance().getLogs(context, true));
		}
		
		int vehicleID = drivingPeriodStartEvent.vehicle_id;
		// The end log is the one containing the driving end time; without it nothing is written.
		Log endLog = LogsController.getInstance().getLogForTime(context, drivingPeriodEndEvent.time_long());
		DebugLog.i(TAG, "createOdometerFromDrivingPeriod endLog: " + endLog);
		if (endLog != null) {

			DataManager dm = DataManager.getInstance(context);
			
			for (Log log : logs) {
				// Logs run newest first: a log ending before driving starts ends the scan, and
				// logs ending after endLog fall through both branches and are skipped.
				if (log.utc_end_time_long() < drivingPeriodStartEvent.time_long()) {
					break;
				}
				else if (log.utc_end_time_long() <= endLog.utc_end_time_long()) {
					BaseModel logEndOdometerRefEvent = null;
					// End reference: the driving end event if it falls before the log ends,
					// otherwise the breadcrumb at the log end. E.g. for a log S..E, driving that
					// stops before E uses the event, and driving that continues past E uses the
					// breadcrumb at E.
					if (drivingPeriodEndEvent.time_long() < log.utc_end_time_long()) {
						logEndOdometerRefEvent = drivingPeriodEndEvent;
					}
					else {
						logEndOdometerRefEvent = dm.getHourlyBreadcrumb(vehicleID, log.utc_end_time_long());
					}
					
					BaseModel logStartOdometerRefEvent = null;
					// The start reference mirrors the end: the driving start event when it lies
					// after the log start, otherwise the breadcrumb recorded at the log start.
					if (drivingPeriodStartEvent.time_long() > log.utc_start_time_long()) {
						logStartOdometerRefEvent = drivingPeriodStartEvent;
					}
					else {
						logStartOdometerRefEvent = dm.getHourlyBreadcrumb(vehicleID, log.utc_start_time_long());
					}
					
					// A log that needs a breadcrumb which is not stored gets no odometer.
					if (logStartOdometerRefEvent != null && logEndOdometerRefEvent != null) {
						createOdometer(context, log, vehicleID, logStartOdometerRefEvent, logEndOdometerRefEvent);
					}
				}
			}
		}
		
	}
	
	
	

	/**
	 * Returns the model whose reading starts the odometer period ending at odometerEndEventTime
	 * within eldLog, or null when no usable start exists. convertSecondsToTime treats the time as
	 * seconds.
	 */
	public static BaseModel findOdometerStart(Context context, Log eldLog, int vehicleID, long odometerEndEventTime) {
		BaseModel odometerStartReferenceEvent = null;
		
		DataManager dm = DataManager.getInstance(context);
		
		// Get the last event prior to the odometer end time
		Event eventBeforeTime = dm.getEventBeforeTime(TimeUtil.convertSecondsToTime(odometerEndEventTime));
		
		// Only an ELD-enabled driving or SDS event can open a period.
		if (eventBeforeTime != null && eventBeforeTime.eld_enabled() && LogsController.getInstance().isEventDrivingOrSDS(eventBeforeTime)) {
			
			// Is it an ELDEvent with the correct vehicle ID
			ELDEvent previousELDEvent = dm.getELDEventWithOfflineId(eventBeforeTime.eld_event_offline_id);
			if (previousELDEvent != null && previousELDEvent.vehicle_id == vehicleID) {
				odometerStartReferenceEvent = previousELDEvent;
				
				// When the ELD event is no later than the log-start breadcrumb, the breadcrumb is
				// used. E.g. an event at T0-600 with a breadcrumb at T0 gives the breadcrumb,
				// while an event at T0+600 keeps the event, which lies inside the log.
				HourlyBreadcrumb hourlyBreadcrumb = dm.getHourlyBreadcrumb(vehicleID, eldLog.utc_start_time_long());

				if (hourlyBreadcrumb == null) {
					// Without an HB value at the log start, an ELDEvent from before the log period can't be used
					if (previousELDEvent.time_long() <= eldLog.utc_start_time_long()) {
						odometerStartReferenceEvent = null;
					}
				}
				else if (previousELDEvent.time_long() <= hourlyBreadcrumb.hour_epoch()) {
					odometerStartReferenceEvent = hourlyBreadcrumb;
				}
			}
			else {
				DebugLog.w(TAG, "previousELDEvent vehicle_id does not match(" + vehicleID + "): " + previousELDEvent);
			}
		}
		else {
			DebugLog.w(TAG, "previousEvent not a potential odometer start: " + eventBeforeTime);
		}
		
		// Null tells every caller to write no odometer.
		return odometerStartReferenceEvent;
	}
	
	
	
	
}
