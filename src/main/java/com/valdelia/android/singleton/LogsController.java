/*
 * Caches a driver's logs, duty-status events, remarks, violations, cycle resets and driving
 * periods loaded through DataManager, and edits duty status against that cache. The getters reload
 * a list from the database when asked to or when it is empty, and later readers such as
 * getEventsForLog, getRemarksForLog, generateRecap and the preview builders read those same cached
 * lists. updateData refreshes every cache and then runs the HOS analysis that replaces violations,
 * cycle resets and availability times. setCurrentDutyStatus and saveEvent write events through
 * DataManager; saveEvent first queues creates, deletes and undeletes in eventsToProcess and then
 * applies them in order. generateLogs adds missing log days, and the preview methods turn logs and
 * their records into JSON and HTML.
 */
package com.valdelia.android.singleton;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valdelia.android.R;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.api.APIHelper;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.BaseModel;
import com.valdelia.android.model.Cycle;
import com.valdelia.android.model.CycleReset;
import com.valdelia.android.model.Defect;
import com.valdelia.android.model.DrivingPeriod;
import com.valdelia.android.model.ELDEvent;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.HOSAvailabilityTimes;
import com.valdelia.android.model.InspectionReport;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.LogSuggestion;
import com.valdelia.android.model.Recap;
import com.valdelia.android.model.Remark;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.model.Violation;
import com.valdelia.android.util.BenchmarkUtil;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.DeviceUtil;
import com.valdelia.android.util.FileUtil;
import com.valdelia.android.util.RemoteLogUtil;
import com.valdelia.android.util.Util;
import com.valdelia.android.util.hos.CycleAnalyzerFactory;
import com.valdelia.android.util.hos.HOSAnalyzer;
import com.valdelia.android.util.time.DateUtil;
import com.valdelia.android.util.time.TimeUtil;
import com.valdelia.android.util.time.TimeZoneUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton. Code in this class treats the cached logs as newest first, with index 0
 * as today's log, and the cached events as oldest first. The early loop exits and the backward
 * scans below depend on that order.
 */
public class LogsController
{
	private static final String TAG = "LogsController";
	
	/**
	 * Created lazily by getInstance and set back to null by clear, so the next getInstance call
	 * builds a fresh instance with empty lists.
	 */
	private static LogsController    singleton = null;
	
	/**
	 * Filled by getLogs. getLogForToday and generateLogs treat index 0 as the current day, and
	 * getLogForTime and isNonELDEnabledPeriod stop early because later indexes are older days.
	 */
	private List<Log>                logs = new ArrayList<Log>();
	/**
	 * Filled by getEvents in time order, oldest first. getEventsBetweenTimes stops at the first
	 * event past its range, and the backward scans in setCurrentDutyStatus rely on this order.
	 */
	private List<Event>              events = new ArrayList<Event>();
	/**
	 * Unlike logs and events, a reload replaces this list object instead of refilling it, and
	 * getRemarks only ever hands out copies.
	 */
	private List<Remark>             remarks = new ArrayList<Remark>();
	/**
	 * Replaced by the analyzer's list in updateData, so a list returned earlier by getViolations
	 * is no longer updated after an HOS check.
	 */
	private List<Violation>          violations = new ArrayList<Violation>();
	/**
	 * Like remarks, this list is replaced on reload and by updateData, and callers only receive
	 * copies.
	 */
	private List<CycleReset>         cycleResets = new ArrayList<CycleReset>();
	/**
	 * Holds only suggestions whose status is "suggested" after setLogEditSuggestions. clear nulls
	 * it and nothing here recreates it.
	 */
	private List<LogSuggestion>      logEditSuggestions = new ArrayList<LogSuggestion>();
	/**
	 * Replaced wholesale from the database on every getDrivingPeriods call. clear leaves it
	 * untouched.
	 */
	private List<DrivingPeriod>		 drivingPeriods = new ArrayList<DrivingPeriod>();
	
	/**
	 * Set by updateData, either from the full HOSAnalyzer run or from the lighter cycle analysis.
	 * generateLogPreviewJSON passes it to the recap.
	 */
	private HOSAvailabilityTimes     availabilityTimes;
	/**
	 * Only changed through setAvailabilityTimesForNonActiveCycle and cleared by clear.
	 */
	private HOSAvailabilityTimes     availabilityTimesNonActiveCycle;
	
	/**
	 * Lazily creates the shared instance. After clear() the next call starts over with empty
	 * caches.
	 */
	public static LogsController getInstance()
	{
		if( singleton == null )
		{
			singleton = new LogsController();
		}
		
		return singleton;
	}
	
	/**
	 * Drops all cached state and the singleton reference. drivingPeriods is the exception and is
	 * kept. getLogs, getEvents, getRemarks, getViolations and getCycleResets recreate a null list,
	 * so an instance still held by a caller keeps working and reloads from the database on its
	 * next read.
	 */
	public void clear()
	{
		try
		{
			// Each list is emptied before being nulled. Any caller holding the live list returned
			// by getLogs, getEvents or getViolations therefore sees it empty, not stale.
			if( logs != null )
			{
				logs.clear();
				logs = null;
			}
			if( events != null )
			{
				events.clear();
				events = null;
			}
			if( remarks != null )
			{
				remarks.clear();
				remarks = null;
			}
			if( violations != null )
			{
				violations.clear();
				violations = null;
			}
			if( cycleResets != null )
			{
				cycleResets.clear();
				cycleResets = null;
			}
			if( logEditSuggestions != null )
			{
				logEditSuggestions.clear();
				logEditSuggestions = null;
			}
			
			availabilityTimes = null;
			availabilityTimesNonActiveCycle = null;
			
			singleton = null;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the live cached list, with no deep copy.
	 */
	public synchronized List<Log> getLogs( Context context, boolean updateFromDatabase )
	{
		return getLogs( context, updateFromDatabase, false );
	}
	
	/**
	 * Reloads when updateFromDatabase is set or the cache is empty. Each loaded log is given its
	 * inspection reports, and each report its defects, from the database. With deepCopy the caller
	 * gets a new list of Log objects built with the Log copy constructor. Otherwise the caller
	 * gets the cached list itself, which later reloads empty and refill in place.
	 */
	public synchronized List<Log> getLogs( Context context, boolean updateFromDatabase, boolean deepCopy )
	{
		BenchmarkUtil.start( "getLogs: " + updateFromDatabase + ", deepCopy: " + deepCopy );

		if( logs == null )
		{
			logs = new ArrayList<Log>();
		}
		
		List<Log> refmodels = new ArrayList<Log>();
		
		// An empty cache always triggers a query, so when the database holds no logs every call
		// queries again.
		if( updateFromDatabase || logs.size() == 0 )
		{
			DataManager db = DataManager.getInstance( context );
			List<Log> dbModels = db.getAllLogs( "delete" );

			if( dbModels.size() > 0 )
			{
				for( Log log : dbModels )
				{
					log.inspection_reports.clear();
					
					log.inspection_reports = db.getAllInspectionReports( log.offline_id, "delete" );
					
					for( InspectionReport report : log.inspection_reports )
					{
						report.defects.clear();
						
						report.defects.addAll( db.getAllDefects( report.offline_id, "delete" ) );
					}
				}
			}
			// The list is refilled rather than replaced, so references handed out earlier see the
			// reloaded contents.
			logs.clear();
			logs.addAll( dbModels );
		}

		// refmodels stays empty and unused unless deepCopy is set.
		if( deepCopy )
		{
			for( Log log : logs )
			{
				refmodels.add( new Log( log ) );
			}
		}

		BenchmarkUtil.stop( "getLogs: " + updateFromDatabase + ", deepCopy: " + deepCopy );
		
		return deepCopy ? refmodels : logs;
	}
	
	/**
	 * Loads the cache without forcing a reload when it is empty. Returns index 0, which this class
	 * treats as today's log, or null when there are no logs at all.
	 */
	public synchronized Log getLogForToday( Context context )
	{
		if( logs == null || logs.size() == 0 )
		{
			getLogs( context, false );
		}

		return ( logs != null && logs.size() > 0 ? logs.get( 0 ) : null );
	}
	
	/**
	 * Forces a database reload when the cache is empty. A log matches when its start is before
	 * time and its end is at or after time: the start is exclusive and the end inclusive. Because
	 * logs run newest first, a log that starts before time but does not contain it means no older
	 * log can contain it either. Example: if time equals today's start, today's log neither
	 * matches nor breaks the loop, and yesterday's log matches because its end equals that time.
	 */
	public synchronized Log getLogForTime( Context context, long time )
	{
		if( logs == null || logs.size() == 0 )
		{
			getLogs( context, true );
		}
		
		for( Log log : logs )
		{
			if( time > log.utc_start_time_long() && time <= log.utc_end_time_long() )
			{
				return log;
			}
			
			if( log.utc_start_time_long() < time )
			{
				break;
			}
		}
		
		return null;
	}
	
	/**
	 * Reports whether any log without ELD overlaps the range. Logs are scanned newest first, and
	 * the scan stops at the first log that ends before startTimeLong. Example with range 100–200:
	 * a non-ELD log 150–180 matches by the third clause. A log 50–100 matches none of the clauses,
	 * so touching only at the range start does not count.
	 */
	public boolean isNonELDEnabledPeriod( Context context, long startTimeLong, long endTimeLong )
	{
		boolean result = false;
		
		getLogs( context, false );
		
		for( Log log : logs )
		{
			if( log.utc_end_time_long() < startTimeLong )
			{
				break;
			}
			
			// non-ELD period rule:
			if( !log.eld_enabled() && (
					(log.utc_start_time_long() <= startTimeLong && log.utc_end_time_long() > startTimeLong) || // log non-eld starts before, ends after or at start time of conflicting entity
					(log.utc_start_time_long() <= endTimeLong && log.utc_end_time_long() > endTimeLong) || //log non-eld starts before, ends after or at end time of conflicting entity
					(log.utc_start_time_long() > startTimeLong && log.utc_end_time_long() < endTimeLong) // log non-eld starts after and ends before the conflicting entity time range
					) )
			{
				result = true;
				break;
			}
		}

		return result;
	}
	
	/**
	 * False when there is no log for today.
	 */
	public boolean eldEnabled( Context context )
	{
		boolean eldEnabled = false;
		
		Log todayLog = getLogForToday( context );
		
		if( todayLog != null && todayLog.eld_enabled() )
		{
			eldEnabled = true;
		}
		
		return eldEnabled;
	}
	
	/**
	 * A log counts as locked when a stored suggestion covers its date, this user has already
	 * approved it, and fewer drivers have approved than are listed. Example: two drivers and only
	 * this user approved gives locked; once both approve it is unlocked. Suggestions are read from
	 * the database on each call, not from logEditSuggestions.
	 */
	public boolean isLogLocked( Context context, Log log )
	{
		boolean result = false;
		
		User user = GlobalData.getInstance().getUser( context );
		DataManager db = DataManager.getInstance( context );

		List<LogSuggestion> suggestions = db.getLogSuggestions( null );
		for( LogSuggestion suggestion : suggestions )
		{
			if( suggestion.log_dates.contains( log.date ) && suggestion.has_driver_approval( user.id ) && suggestion.approved_driver_ids.size() < suggestion.driver_ids.size() )
			{
				result = true;
				break;
			}
		}

		return result;
	}
	
	/**
	 * Returns the first suggestion, in DataManager order, whose dates include the log's date, or
	 * null.
	 */
	public LogSuggestion getLogSuggestionForLog(Context context, Log log)
	{
		DataManager db = DataManager.getInstance( context );
		
		List<LogSuggestion> suggestions = db.getLogSuggestions( null );
		for( LogSuggestion suggestion : suggestions )
		{
			if( suggestion.log_dates.contains( log.date ) )
			{
				return suggestion;
			}
		}

		return null;
	}
	
	/**
	 * Reads straight from the database, bypassing the events cache, so it reflects writes not yet
	 * reloaded into the cache.
	 */
	public Event getLastEvent( Context context )
	{
		DataManager db = DataManager.getInstance( context );
		
		return db.getLastEvent();
	}
	
	/**
	 * Null-safe. True for driving events and for the events that isEventSDS accepts.
	 */
	public boolean isEventDrivingOrSDS( Event event )
	{
		if( event != null && (TextUtils.equals( event.type, "driving" ) || isEventSDS( event )) )
		{
			return true;
		}

		return false;
	}

	/**
	 * An event counts as SDS only when it is on_duty or off_duty and also carries a start SDS ELD
	 * event id. A driving event never counts, even with that id set.
	 */
	public boolean isEventSDS( Event event )
	{
		if( event != null && !TextUtils.isEmpty( event.start_sds_eld_event_offline_id ) && (TextUtils.equals( event.type, "on_duty" ) || TextUtils.equals( event.type, "off_duty" )) )
		{
			return true;
		}
		
		return false;
	}

	public boolean isLastEventDrivingOrSDS( Context context )
	{
		Event lastEvent = getLastEvent( context );
		
		return isEventDrivingOrSDS( lastEvent );
	}
	
	/**
	 * Same reload rule as getLogs: a forced or empty cache reloads in place. Returns the live
	 * cached list, not copies.
	 */
	public synchronized List<Event> getEvents( Context context, boolean updateFromDatabase )
	{		
		BenchmarkUtil.start( "getEvents: " + updateFromDatabase );

		if( events == null )
		{
			events = new ArrayList<Event>();
		}
		
		if( updateFromDatabase || events.size() == 0 )
		{
			List<Event> dbModels = DataManager.getInstance( context ).getAllEvents( "delete" );
			
			events.clear();
			events.addAll( dbModels );
		}
		
		BenchmarkUtil.stop( "getEvents: " + updateFromDatabase );
		
		return events;
	}
	
	/**
	 * Returns copies of the events in the log's window. The status already running at the window
	 * start is included, as described at getEventsBetweenTimes.
	 */
	public List<Event> getEventsForLog( Context context, Log log )
	{
		return getEventsBetweenTimes( getEvents( context, false ), log.utc_start_time_long(), log.utc_end_time_long() );
	}
	
	/**
	 * With the flag set, this also adds copies of the cached events just before the first and just
	 * after the last same-day event, found by equals against the cached list. It expects the log
	 * to yield at least one event, because get(0) on an empty list throws. The loop reads the
	 * events field, which the getEventsForLog call above has already loaded.
	 */
	public List<Event> getEventsForLog( Context context, Log log, boolean includeEventsBeforeDayAndAfterDay )
	{
		List<Event> sameDayEvents = getEventsForLog( context, log );
		
		Event beforePrevDayEvent = sameDayEvents.get( 0 );
		Event afterNextDayEvent = sameDayEvents.get( sameDayEvents.size() - 1 );
		
		if( includeEventsBeforeDayAndAfterDay )
		{
			for( int i = 0; i < events.size(); i++ )
			{
				Event currdbEvent = events.get( i );
				
				Event nextdbEvent = null;
				Event prevdbEvent = null;
				
				if( (i + 1) < events.size() )
				{
					nextdbEvent = events.get( i + 1 );
				}
				if( (i - 1) >= 0 )
				{
					prevdbEvent = events.get( i - 1 );
				}
				
				// When the cached event at i+1 is the current first same-day event, event i is the
				// one before it, so it is prepended.
				if( nextdbEvent != null && nextdbEvent.equals( beforePrevDayEvent ) )
				{
					sameDayEvents.add( 0, new Event( currdbEvent ) );
				}
				// When the cached event at i-1 is the last same-day event, event i follows it, so
				// it is appended.
				if( prevdbEvent != null && prevdbEvent.equals( afterNextDayEvent ) )
				{
					sameDayEvents.add( sameDayEvents.size(), new Event( currdbEvent ) );
				}
			}
		}
		
		return sameDayEvents;
	}
	
	/**
	 * Selects events whose time is in [startTime, endTime) and returns copies. When the first
	 * selected event is not exactly at startTime and has a predecessor, that predecessor is
	 * prepended so the status in effect at startTime is included. Example with events at 50, 120
	 * and 300: range 100–200 gives [50, 120]; range 130–200 has no events inside, so it returns
	 * only the last earlier event, [120]. An event exactly at endTime is neither selected nor ends
	 * the loop.
	 */
	public List<Event> getEventsBetweenTimes( List<Event> events, long startTime, long endTime )
	{
		List<Event> sameDayEvents = new ArrayList<Event>();
		
		Event beforePrevDayEvent = null;
		
		for( int i = 0; i < events.size(); i++ )
		{
			Event eldDBEvent = events.get( i );
			if( (eldDBEvent.time_long() >= startTime) && (eldDBEvent.time_long() < endTime) )
			{
				if( eldDBEvent.time_long() != startTime && sameDayEvents.isEmpty() && i > 0 )
				{
					sameDayEvents.add( new Event( events.get( i-1 ) ) );
				}

				sameDayEvents.add( new Event( eldDBEvent ) );
			}
			else if( eldDBEvent.time_long() < startTime ) 
			{
				// Keeps overwriting, so after the loop it holds the latest event before startTime.
				beforePrevDayEvent = new Event( eldDBEvent );
			}
			else if( eldDBEvent.time_long() > endTime )
			{
				break;
			}
		}

		if( sameDayEvents.isEmpty() && beforePrevDayEvent != null )
		{
			sameDayEvents.add( beforePrevDayEvent );
		}
		
		return sameDayEvents;
	}
	
	/**
	 * Reloads on request or when the cache is empty, replacing the list object. Always returns
	 * fresh copies, so callers can change them without affecting the cache.
	 */
	public synchronized List<Remark> getRemarks( Context context, boolean updateFromDatabase )
	{
		if( remarks == null )
		{
			remarks = new ArrayList<Remark>();
		}
		
		if( updateFromDatabase || remarks.size() == 0 )
		{
			remarks = DataManager.getInstance( context ).getAllRemarks( "delete" );
		}
		
		List<Remark> refmodels = new ArrayList<Remark>();
		for( Remark remark : remarks )
		{
			refmodels.add( new Remark( remark ) );
		}
		
		return refmodels;
	}
	
	/**
	 * Uses the same [start, end) window as events. The remarks are already copies from getRemarks,
	 * so no copies are made here.
	 */
	public List<Remark> getRemarksForLog( Context context, Log log )
	{
		List<Remark> sameDayRemarks = new ArrayList<Remark>();
		
		List<Remark> remarks = getRemarks( context, false );
		for( int i = 0; i < remarks.size(); i++ )
		{
			Remark remark = remarks.get( i );
			if( (remark.time_long() >= log.utc_start_time_long()) && (remark.time_long() < log.utc_end_time_long()) )
			{
				sameDayRemarks.add( remark );
			}
		}
		
		return sameDayRemarks;
	}
	
	/**
	 * Same reload rule as getEvents. Returns the live list, which updateData may later replace.
	 */
	public synchronized List<Violation> getViolations( Context context, boolean updateFromDatabase )
	{
		if( violations == null )
		{
			violations = new ArrayList<Violation>();
		}
		
		if( updateFromDatabase || violations.size() == 0 )
		{
			List<Violation> dbModels = DataManager.getInstance( context ).getAllViolations( "delete" );
			
			violations.clear();
			violations.addAll( dbModels );
		}
		
		return violations;
	}
	
	/**
	 * Collects copies of the violations that overlap the log. The overlap test is end after log
	 * start and start before log end, so a violation only touching a log boundary is excluded. A
	 * violation with no end is treated as running until the current time, rounded by TimeUtil.
	 * Results are grouped by type in a TreeMap, so keys iterate in string order, and each group is
	 * sorted by start, then end.
	 */
	public Map<String, List<Violation>> getViolationsByTypeForLog( Context context, Log log )
	{
		Map<String, List<Violation>> sameDayViolationsByType = new TreeMap<String, List<Violation>>();
		
		List<Violation> violations = getViolations( context, false );
		for( int i = 0; i < violations.size(); i++ )
		{
			Violation violation = violations.get( i );
			long end_time_long = (violation.end_time_long() != null ? violation.end_time_long() : TimeUtil.currentTimeNearestInterval( 1, true ));
			if( (end_time_long > log.utc_start_time_long()) && (violation.start_time_long() < log.utc_end_time_long()) )
			{
				Violation refviolation = new Violation( violation );
				
				// Appends to an existing group for the type; otherwise a new single-element group
				// is created.
				if( sameDayViolationsByType.get( violation.type ) != null && sameDayViolationsByType.get( violation.type ).size() > 0 )
				{
					sameDayViolationsByType.get( violation.type ).add( refviolation );
				}
				else
				{
					List<Violation> tempViolations = new ArrayList<Violation>();
					tempViolations.add( refviolation );
					
					sameDayViolationsByType.put( violation.type, tempViolations );
				}
			}
		}

		for( String key : sameDayViolationsByType.keySet() )
		{
			List<Violation> dayViolations = sameDayViolationsByType.get( key );

			Collections.sort( dayViolations, new Comparator< Violation >()
			{
				@Override
				public int compare( Violation violation1, Violation violation2 )
				{
					int result = 0;

					// An open-ended violation sorts with the current server-formatted time as its
					// end.
					String end_time_1 = violation1.end_time != null ? violation1.end_time : TimeUtil.createServerFormattedCurrentTime( 1, true );
					String end_time_2 = violation2.end_time != null ? violation2.end_time : TimeUtil.createServerFormattedCurrentTime( 1, true );
					
					if( violation1.start_time != null && end_time_1 != null && violation2.start_time != null && end_time_2 != null )
					{
						// Compares the server-formatted strings case-insensitively. The order is
						// chronological only as far as that format sorts lexically. Pairs with a
						// missing start compare as equal.
						int temp_result = violation1.start_time.compareToIgnoreCase( violation2.start_time );
						if(temp_result != 0)
						{
							result = temp_result;
						}
						else
						{
							result = end_time_1.compareToIgnoreCase( end_time_2 );
						}
					}

					return result;
				}
			} );
		}
		
		return sameDayViolationsByType;
	}
	
	/**
	 * Same reload rule as getRemarks: a reload replaces the cached list, and callers always get
	 * copies.
	 */
	public synchronized List<CycleReset> getCycleResets( Context context, boolean updateFromDatabase )
	{
		if( cycleResets == null )
		{
			cycleResets = new ArrayList<CycleReset>();
		}
		
		if( updateFromDatabase || cycleResets.size() == 0 )
		{
			cycleResets = DataManager.getInstance( context ).getAllCycleResets( "delete" );
		}
		
		List<CycleReset> refmodels = new ArrayList<CycleReset>();
		for( CycleReset cycleReset : cycleResets )
		{
			refmodels.add( new CycleReset( cycleReset ) );
		}
		
		return refmodels;
	}
	
	/**
	 * A reset belongs to the day in which its end time falls, using the window [log start, log
	 * end).
	 */
	public List<CycleReset> getCycleResetsForLog( Context context, Log log )
	{
		List<CycleReset> sameDayCycleResets = new ArrayList<CycleReset>();
		
		List<CycleReset> cycleResets = getCycleResets( context, false );
		for( int i = 0; i < cycleResets.size(); i++ )
		{
			CycleReset cycleReset = cycleResets.get( i );
			if( (cycleReset.end_time_long() >= log.utc_start_time_long()) && (cycleReset.end_time_long() < log.utc_end_time_long()) )
			{
				sameDayCycleResets.add( cycleReset );
			}
		}
		
		return sameDayCycleResets;
	}
	
	
	/**
	 * Scans from the newest event backwards. It returns true at the first driving or on_duty event
	 * in [startTime, endTime), and false at the first event before startTime. Because result
	 * starts as true, an empty list, or one whose events all lie at or after endTime, also returns
	 * true.
	 */
	public boolean anyWorkingEvents( List<Event> events, long startTime, long endTime )
	{
		boolean result = true;
		
		for( int i = events.size() - 1; i >= 0; i-- )
		{
			Event eldDBEvent = events.get( i );
			if( (eldDBEvent.time_long() >= startTime) && (eldDBEvent.time_long() < endTime) )
			{
				if( TextUtils.equals( eldDBEvent.type, "driving" ) || TextUtils.equals( eldDBEvent.type, "on_duty" ) )
				{
					return result;
				}
			}
			else if( eldDBEvent.time_long() <= startTime )
			{
				return false;
			}
		}
		
		return result;
	}
	
	/**
	 * Scans newest to oldest, holding in prevEventTime the start of the next later event, which is
	 * the end of the current one. A driving or SDS event conflicts when it starts inside the
	 * range, ends inside it, or starts at or before startTime while ending after it. Example:
	 * on_duty at 10, driving at 50, off_duty at 90, range 60–80. Event 90 starts after 80 and is
	 * skipped; event 50 ends at 90, which is outside the range, but starts at or before 60, so the
	 * result is true.
	 */
	public boolean hasConflictingDrivingEventBetweenTime( long startTime, long endTime, List<Event> events, boolean allowDrivingAtEnd )
	{
		boolean result = false;
		
		long prevEventTime = -1;
		
		for( int i = events.size() - 1; i >= 0; i-- )
		{
			Event eldDBEvent = events.get( i );
			if( prevEventTime < 0 )
			{
				// The latest event has no successor, so it is still running; if it is driving or
				// SDS and started by endTime (before it, with allowDrivingAtEnd), it overlaps the range.
				if( (allowDrivingAtEnd ? eldDBEvent.time_long() < endTime : eldDBEvent.time_long() <= endTime) && LogsController.getInstance().isEventDrivingOrSDS( eldDBEvent ) )
				{
					result = true;
					break;
				}
				else
				{
					prevEventTime = eldDBEvent.time_long();
				}
			}
			else
			{
				// The current event ends at or before startTime, so it and every older event lie
				// before the range.
				if( prevEventTime <= startTime )
				{
					break;
				}
				else
				{
					// With allowDrivingAtEnd, an event starting exactly at endTime is not counted
					// as starting within the range.
					boolean eventStartsWithinTime = (allowDrivingAtEnd ? eldDBEvent.time_long() < endTime : eldDBEvent.time_long() <= endTime) && eldDBEvent.time_long() >= startTime;
					
					if( LogsController.getInstance().isEventDrivingOrSDS( eldDBEvent ) && (eventStartsWithinTime || (prevEventTime <= endTime && prevEventTime >= startTime) || eldDBEvent.time_long() <= startTime) )
					{
						result = true;
						break;
					}
					else if(eldDBEvent.time_long() < startTime) 
					{
						break;
					}

					prevEventTime = eldDBEvent.time_long();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Null-safe type match. False when either the list or the type array is empty.
	 */
	public boolean anyEventTypes( List<Event> events, String[] eventTypes )
	{
		boolean result = false;

		for( Event eldDBEvent : events )
		{
			for(String eventType : eventTypes) 
			{
				if(TextUtils.equals(eldDBEvent.type, eventType) ) 
				{
					return true;
				}
			}
		}

		return result;
	}
	
	/**
	 * Null until updateData has run an analysis, and again after clear.
	 */
	public HOSAvailabilityTimes getAvailabilityTimesForActiveCycle()
	{
		return availabilityTimes;
	}
	
	/**
	 * Only set through setAvailabilityTimesForNonActiveCycle.
	 */
	public HOSAvailabilityTimes getAvailabilityTimesNonActiveCycle()
	{
		return availabilityTimesNonActiveCycle;
	}
	
	public void setAvailabilityTimesForNonActiveCycle( HOSAvailabilityTimes hosAvailabilityTimes )
	{
		availabilityTimesNonActiveCycle = hosAvailabilityTimes;
	}
	
	/**
	 * Formats the current time with TimeUtil, rounded to the log's event interval for this user.
	 */
	public String roundDate( Log log, User user )
	{
		int roundSeconds = log.get_event_seconds_interval( user );

		return TimeUtil.createServerFormattedCurrentTime( roundSeconds, false );
	}
	
	/**
	 * Records a status change at the current rounded time. It needs a context, at least one stored
	 * event, a user and today's log. The previous event is the latest one strictly before the new
	 * time. An event already at that exact time is either updated, or deleted so the previous
	 * event runs on. Otherwise a new event is created, together with an ELD event when today's log
	 * is ELD-enabled. Afterwards every event later than the new time is deleted.
	 */
	public void setCurrentDutyStatus( Context context, String status, String location, String notes )
	{
		DebugLog.i(TAG, "********************");
		if( context != null )
		{
			// Forced reload, so the backward scans below see the database state.
			getEvents( context, true );

			// With no stored events nothing is recorded, so a first status cannot be set through
			// this method.
			if( events == null || events.size() == 0 )
			{
				return;
			}
			
			User user = GlobalData.getInstance().getUser( context );
			
			Log todayLog = getLogForToday( context );
			boolean eldEnabled = getInstance().eldEnabled( context );
			
			if( user != null && todayLog != null )
			{
				String createdDate = roundDate( todayLog, user );
				
				DataManager db = DataManager.getInstance( context );
				
				Event newEvent = new Event( createdDate, status, location, notes );
				
				// Fallback is the oldest event, used when no event precedes the new time.
				Event mostRecentEvent = events.get(0);
				Event newEventSameTime = db.getEventAtTime(createdDate, false);
					
				// Events are oldest first, so the backward scan stops at the latest event strictly
				// before the new time. An event exactly at that time is handled as
				// newEventSameTime instead.
				for( int i = events.size() - 1; i >= 0; i-- )
				{
					Event eldDBEvent = events.get( i );
					
					if(eldDBEvent.time_long() < newEvent.time_long()) 
					{
						mostRecentEvent = eldDBEvent;
						break;
					}
				}
				
				DebugLog.i( TAG, "setCurrentDutyStatus status: " + status + "  eventSameTime: " + newEventSameTime + "  previousEvent: " + mostRecentEvent, true );
				DebugLog.i(TAG, "currentTime: " + TimeUtil.createCurrentTimeUTC() + "  eventTime: " + createdDate, true );
				DebugLog.i(TAG, "-");
				/*** CASE 1: an event is already present at the same time ***/
				if(newEventSameTime != null) 
				{
					// Same status -- only update its location/notes
					if(Event.is_event_status_equal(newEvent, newEventSameTime) ) 
					{
						DebugLog.i(TAG, "Event at same time is the same status -- updating its location/notes...", true);

						newEventSameTime.location = location;
						newEventSameTime.notes = notes;
						
						db.upsertEvent( newEventSameTime, "", eldEnabled );
					}
					// Same status as previous event -- delete the event at same time and update the previous event's location/notes
					else if(Event.is_event_status_equal(newEvent, mostRecentEvent) ) 
					{
						DebugLog.i(TAG, "Previous Event is the same status -- delete Event at same time to extend Previous Event time to now, and update Previous Event's location/notes...", true);

						db.upsertEvent( newEventSameTime, "delete", eldEnabled );
						mostRecentEvent.location = location;
						mostRecentEvent.notes = notes;
						
						db.upsertEvent( mostRecentEvent, "", eldEnabled );
					}
					// Different status from both -- just update the event at same time with the new status
					else
					{
						DebugLog.i(TAG, "Updating Event at same time type/location/notes...", true);
						
						newEventSameTime.type = status;
						newEventSameTime.location = location;
						newEventSameTime.notes = notes;

						db.upsertEvent( newEventSameTime, "", eldEnabled );
					}
				}
				/*** CASE 2: no event is present at the same time ***/
				else
				{
					// Same status as previous event -- only update the previous event's location/notes
					if(Event.is_event_status_equal(newEvent, mostRecentEvent) ) 
					{
						mostRecentEvent.location = location;
						mostRecentEvent.notes = notes;

						db.upsertEvent( mostRecentEvent, "", eldEnabled );
					}
					// Event is different status from most recent event -- create it
					else 
					{
						DebugLog.i(TAG, "Creating a new event...");
						
						ELDEvent eldEvent = null;

						List<BaseModel> dbObjects = new ArrayList<BaseModel>();

						// The vehicle and its ELD device are optional. When either is missing its
						// id stays null in the created ELD event.
						if( eldEnabled )
						{
							Integer vehicle_id = null;
							Integer eld_device_id = null;
							Vehicle currVehicle = ELDController.getInstance().getVehicleForELDEvent( context, null );
							if( currVehicle != null )
							{
								vehicle_id = currVehicle.id;
								
								if( currVehicle.eld_device != null )
								{
									eld_device_id = currVehicle.eld_device.id;
								}
							}
							
							eldEvent = ELDController.getInstance().createELDEventFromEvent( context, newEvent, user, vehicle_id, eld_device_id, null, false );
							
							// Links the new event to its ELD event before both are written.
							newEvent.eld_event_offline_id = eldEvent.offline_id;
							
							dbObjects.add( eldEvent );
						}
	
						DebugLog.i(TAG, "New event: " + newEvent, true);
						
						dbObjects.add( newEvent );
						// The ELD event is added to the list first and both are written in one
						// DataManager call.
						db.upsertEventAndELDEventList( dbObjects );
						
						if(eldEnabled ) 
						{
							// Re-reads the event stored at the new time. If that event is not the
							// one just created, the ELD event created here is deactivated.
							Event newEventAtTime = db.getEventAtTime( newEvent.time );

							if( !newEventAtTime.equals( newEvent ) )
							{
								ELDController.getInstance().deactivateELDEventWithOfflineId( context, eldEvent.offline_id );
							}
						}
					}
				}
				
				/** Remove events that come after new event **/
				long newEventTime = newEvent.time_long();
				DebugLog.i(TAG, "deleting events between time: " + newEventTime + " and now...");
				// The cached events come from the reload at the start, so the event just created
				// is not among them. Scanning from the newest, each event later than newEventTime
				// is deleted; an event at exactly that time is kept and stops the scan.
				for( int i = events.size() - 1; i >= 0; i-- )
				{
					Event eldDBEvent = events.get( i );
					
					if( eldDBEvent.time_long() > newEventTime )
					{
						DebugLog.i(TAG, "delete event (after time " + newEventTime + "): " + eldDBEvent.toString(), true);
						
						db.upsertEvent( eldDBEvent, "delete", eldEnabled );
					}
					else 
					{
						break;
					}
				}
				
				/** End duty status change **/
				DebugLog.i(TAG, "********************");
				DebugLog.i(TAG, "*");
			}
		}
	}
	
	/**
	 * Insertion-ordered queue from model to sync status. saveEvent resets it on each call,
	 * queueEventProcess merges repeated entries, and the processing loop applies them in insertion
	 * order. Entries match by the models' equals and hashCode.
	 */
	private LinkedHashMap<BaseModel, String> eventsToProcess = new LinkedHashMap<BaseModel, String>();
	
	/**
	 * Saves an edited or new event within a log. An ELD-linked driving or SDS original takes a
	 * short path: its ELD data is kept, only type, location and notes change, its SDS start and
	 * end ELD events are rebuilt, and the method returns. Every other case deletes the events
	 * inside the edited range, fixes the boundary events at its end and start, and then applies
	 * the queue. sameDayEventsWithBuffer should hold the day's events plus their neighbours; their
	 * durations are recalculated in place.
	 */
	public synchronized void saveEvent( Context context, Event savingEvent, Event originalEvent, Log log, List<Event> sameDayEventsWithBuffer, long startTime, long endTime, ELDEvent newOnDutyEvent, boolean isEditingCurrentTime )
	{
		DebugLog.i(TAG, "================================================================================");
		DebugLog.i(TAG, "saveEvent" );
		DebugLog.i(TAG, "================================================================================");
		BenchmarkUtil.start( "saveEvent" );

		BenchmarkUtil.start( "saveEvent_logic" );
		
		User user = GlobalData.getInstance().getUser( context );
		eventsToProcess = new LinkedHashMap<BaseModel, String>();
		
		DataManager db = DataManager.getInstance( context );
		
		DebugLog.i(TAG, "--------------------", true );
		DebugLog.i(TAG, "saveEvent: " + savingEvent.toString() + "  originalEvent: " + (originalEvent == null ? null : originalEvent.toString()), true );
		DebugLog.i(TAG, "startTime: " + startTime + " " + TimeUtil.convertSecondsToTime( startTime ) + "  endTime: " + endTime + " " + TimeUtil.convertSecondsToTime( endTime ), true );
		DebugLog.i(TAG, "log: " + (log == null ? null : log.toString()) + "  onDutyEvent: " + (newOnDutyEvent == null ? null : newOnDutyEvent.toString()), true );
		DebugLog.i(TAG, "log odometers: " + (log == null ? null : log.odometers.toString()) );
		DebugLog.i(TAG, "--------------------", true );
		
		if( originalEvent != null )
		{
			DebugLog.v(TAG, "originalEvent: " + originalEvent.toString() );
			
			/** For ELD-Enabled Driving Events -- preserve ELD data, only update the status/location/notes **/
			if( !TextUtils.isEmpty( originalEvent.eld_event_offline_id ) && LogsController.getInstance().isEventDrivingOrSDS( originalEvent ) )
			{
				// Works on a copy so originalEvent stays unchanged for the equals lookups below.
				Event eldEnabledEvent = new Event(originalEvent);
				eldEnabledEvent.location = savingEvent.location;
				eldEnabledEvent.notes = savingEvent.notes;
				eldEnabledEvent.type = savingEvent.type;
				
				// Fresh reload so the event after the original can be found by equals.
				List<Event> eventsList = getEvents( context, true );
				Event eventAfterEldEnabledEvent = null;
				
				ELDEvent start_sds_eld_event = null;
				ELDEvent end_sds_eld_event = null;
				
				ELDEvent db_eld_event = db.getELDEventWithOfflineId( eldEnabledEvent.eld_event_offline_id );
				for( int i = eventsList.size() - 1; i >= 0; i-- )
				{
					Event eldDBEvent = eventsList.get( i );
					if( eldDBEvent.equals( originalEvent ) )
					{
						if( i + 1 < eventsList.size() )
						{
							eventAfterEldEnabledEvent = eventsList.get( i + 1 );
						}
						break;
					}
				}
				
				// The following event supplies the end of the SDS range, so without one the edit
				// is abandoned after a remote log.
				if( eventAfterEldEnabledEvent == null )
				{
					DebugLog.e( TAG, "nextEvent is null -- should not occur", true );
					RemoteLogUtil.sendRemoteLog( context, "editing SDS and nextEvent is null" );
					return;
				}
				
				ELDEvent db_eld_event_end = db.getELDEventWithOfflineId( eventAfterEldEnabledEvent.eld_event_offline_id );
				
				// Original Event is SDS
				if( originalEvent.is_special_driving_status() )
				{
					DebugLog.i( TAG, "deactivating sds eld events...", true );

					// Read before deactivation so they can serve as templates for the rebuilt ELD
					// events.
					start_sds_eld_event = db.getELDEventWithOfflineId( eldEnabledEvent.start_sds_eld_event_offline_id );
					end_sds_eld_event = db.getELDEventWithOfflineId( eldEnabledEvent.end_sds_eld_event_offline_id );
					
					/** Deactivate original Event's SDS start/end and remove references **/
					ELDController.getInstance().deactivateELDEventWithOfflineId( context, eldEnabledEvent.start_sds_eld_event_offline_id );
					ELDController.getInstance().deactivateELDEventWithOfflineId( context, eldEnabledEvent.end_sds_eld_event_offline_id );

					eldEnabledEvent.start_sds_eld_event_offline_id = null;
					eldEnabledEvent.end_sds_eld_event_offline_id = null;
				}
				
				// New Status is not driving -- create new SDS start/end
				if( !TextUtils.equals( eldEnabledEvent.type, "driving" ) )
				{
					DebugLog.i( TAG, "** -> pc / ym -- creating new sds eld events", true );

					// on_duty uses code 32 and any other non-driving type uses 31. The end ELD
					// event below uses 30.
					int new_sds_event_code = TextUtils.equals( eldEnabledEvent.type, "on_duty" ) ? 32 : 31;
					// When the original was not SDS, the event's own ELD event is the template for
					// the start.
					if( start_sds_eld_event == null )
					{
						start_sds_eld_event = db_eld_event;
					}
					
					ELDEvent new_sds_eld_event_start = ELDEvent.createELDEventFromEventAndELDEvent( eldEnabledEvent, start_sds_eld_event );
					new_sds_eld_event_start.set_type_code_helper( new_sds_event_code );
					new_sds_eld_event_start.notes = eldEnabledEvent.notes;
					
					if( end_sds_eld_event == null )
					{
						// Prefer the ELDEvent of the following Event for the SDS end
						if( db_eld_event_end != null )
						{
							end_sds_eld_event = db_eld_event_end;
						}
						else 
						{
							end_sds_eld_event = db_eld_event;
						}
					}
					
					// Built from the following event, so the SDS end lands where the edited status
					// stops.
					ELDEvent new_sds_eld_event_end = ELDEvent.createELDEventFromEventAndELDEvent( eventAfterEldEnabledEvent, end_sds_eld_event );
					new_sds_eld_event_end.set_type_code_helper( 30 );
					
					DebugLog.i( TAG, "** start_sds: " + new_sds_eld_event_start.toString(), true );
					DebugLog.i( TAG, "** end_sds: " + new_sds_eld_event_end.toString(), true );

					db.upsert( new_sds_eld_event_start );
					db.upsert( new_sds_eld_event_end );
					
					eldEnabledEvent.start_sds_eld_event_offline_id = new_sds_eld_event_start.offline_id;
					eldEnabledEvent.end_sds_eld_event_offline_id = new_sds_eld_event_end.offline_id;
				}

				DebugLog.v(TAG, "* Editing eld-enabled driving event: " + eldEnabledEvent.toString(), true );
				
				db.upsertEvent(eldEnabledEvent, "", true);
				
				DebugLog.i( TAG, "================================================================================" );
				DebugLog.i(TAG, "================================================================================");
				return;
			}
		}
		
		/** For non-Eld-Enabled driving Events -- have to chop out hours and re-generate into start/end **/
		DebugLog.v(TAG, "savingEvent: " + savingEvent.toString() );
		
		// The general path: every event inside [deleteStartTime, deleteEndTime] is removed, and
		// the boundary events are rebuilt.
		long deleteStartTime = startTime;
		long deleteEndTime = endTime;

		// Widen the delete range to cover the original event's span within this log's day
		if(originalEvent != null && log != null ) 
		{						
			// The original's start is clamped to the log start, and its duration is added to that
			// clamped value. Example: log start 1000, original at 900 with duration 600 gives
			// eventStart 1000 and eventEnd 1600. Both values then widen the delete range.
			long originalEventTime = originalEvent.time_long() < log.utc_start_time_long() ? log.utc_start_time_long() : originalEvent.time_long();
			long eventStart = Math.max( originalEvent.time_long(), log.utc_start_time_long() );
			long eventEnd = Math.min( originalEventTime + originalEvent.duration, log.utc_end_time_long() );
			deleteStartTime = Math.min( deleteStartTime, eventStart );
			deleteEndTime = Math.max( deleteEndTime, eventEnd );
			
			DebugLog.v(TAG, "originalEvent.duration: " + originalEvent.duration, true );
		}

		// Re-Evaluate Event times
		getInstance().calculateEventDurations( log == null ? 1 : log.get_event_seconds_interval( user ), sameDayEventsWithBuffer );
		
		if( log != null ) 
		{
			DebugLog.v(TAG, "startTime: " + ((startTime-log.utc_start_time_long())/60f) + "    endTime: " + ((endTime-log.utc_start_time_long())/60f), true );
		}
		
		DebugLog.v(TAG, "deleteStartTime: " + deleteStartTime + "  " + TimeUtil.convertSecondsToTime( deleteStartTime ), true );
		DebugLog.v(TAG, "deleteEndTime: " + deleteEndTime + "  " + TimeUtil.convertSecondsToTime( deleteEndTime ), true );

		// Calculate which events to remove -- remove events between start/end times
		for( Event event : sameDayEventsWithBuffer )
		{
			// Remove Events that exist on this day
			if( event.time_long() >= deleteStartTime && event.time_long() <= deleteEndTime )
			{
				DebugLog.v(TAG, "- event within start/end: DELETE: " + event.id + " offline_id: " + event.offline_id + " type: " + event.type + " time: " + event.time, true );
				
				queueEventProcess( event, "delete" );
			}
		}
		
		// Dealing with the savingEvent
		if( originalEvent != null ) 
		{							
			// The saving event takes over the original's ids so it is written as that record.
			savingEvent.offline_id = originalEvent.offline_id;
			savingEvent.eld_event_offline_id = originalEvent.eld_event_offline_id;
			savingEvent.id = originalEvent.id;
		}
		
		DebugLog.v(TAG, "savingEvent: " + savingEvent.toString() );
		
		////////////////////////////////////////
		//  Either Create Two new Events, or Un-delete and/or Re-Save two Existing Events  
		DebugLog.v(TAG, "----------", true );
		
		// Find out if there are events at the "End" and "Beginning" points that need to be adjusted
		// If there aren't any, create them.
		DebugLog.v(TAG, "Finding bisect event at END", true );
		
		// Scanning newest first, the latest event whose [start, start + duration] contains
		// deleteEndTime wins. An event ending exactly there and one starting there both match, and
		// the later one is chosen.
		Event bisectedEventAtEnd = getBisectedEventAtInclusiveTime( deleteEndTime, sameDayEventsWithBuffer ); // NOTE: must be inclusive, incase the endTime is equal to an Event
		if( bisectedEventAtEnd != null )
		{
			DebugLog.v(TAG, "bisectedEventAtEnd: " + bisectedEventAtEnd.toString(), true );
			// An ELD driving or SDS event at the end is always kept, even when it fell inside the
			// delete range.
			if( bisectedEventAtEnd.eld_enabled() && (TextUtils.equals(bisectedEventAtEnd.type, "driving") || bisectedEventAtEnd.is_special_driving_status()) ) 
			{
				DebugLog.v( TAG, "ELD Driving Events cannot be modified -- undeleting the Bisected Event: " + bisectedEventAtEnd.toString(), true );

				queueEventProcess( bisectedEventAtEnd, "undelete" );
			}
			else if( originalEvent != null && !bisectedEventAtEnd.equals( originalEvent ) ) 
			{		
				if( log != null && log.is_today() && isEditingCurrentTime ) 
				{
					DebugLog.v( TAG, "Not saving/un-deleting Bisected Event, since the end time is the same as current time", true );
				}
				// Move the bisected Event's start to the end time of the saved Event
				else if( bisectedEventAtEnd.time_long() != endTime && !Event.is_event_status_equal( bisectedEventAtEnd, savingEvent ) )
				{
					bisectedEventAtEnd.set_time( TimeUtil.convertSecondsToTime( endTime ) );

					queueEventProcess( bisectedEventAtEnd, "create" );
					
					DebugLog.v(TAG, "Updating time and re-saving bisectedEventAtEnd: " + bisectedEventAtEnd.toString(), true );
				}
				else if( !Event.is_event_status_equal(bisectedEventAtEnd, savingEvent) || (log != null && bisectedEventAtEnd.eld_enabled() != log.eld_enabled() ) )
				{
					DebugLog.v( TAG, "Undeleting the Bisected Event: " + bisectedEventAtEnd.toString(), true );
					
					queueEventProcess( bisectedEventAtEnd, "undelete" );
				}
			}
			else if( log != null && log.is_today() && isEditingCurrentTime ) 
			{
				DebugLog.v( TAG, "Not creating a continuation Event, since the end time is the same as current time", true );
			}
			else if( (bisectedEventAtEnd.time_long() == endTime && !Event.is_event_status_equal(bisectedEventAtEnd, savingEvent)) || (log != null && bisectedEventAtEnd.eld_enabled() != log.eld_enabled() ) )
			{
				DebugLog.v( TAG, "Undeleting the Bisected Event: " + bisectedEventAtEnd.toString(), true );

				queueEventProcess( bisectedEventAtEnd, "undelete" );
				
				// Relinks the kept event to newOnDutyEvent's ELD event and sets its old ELD event
				// to status 2. A pending GPS sync status on that old ELD event is preserved.
				if( newOnDutyEvent != null && !TextUtils.isEmpty( bisectedEventAtEnd.eld_event_offline_id ) )
				{
					ELDEvent endELDEvent = db.getELDEventWithOfflineId( bisectedEventAtEnd.eld_event_offline_id );

					endELDEvent.status = 2;

					String syncStatus = "update";

					if( TextUtils.equals( endELDEvent.sync_status, "update_needs_gps" ) || TextUtils.equals( endELDEvent.sync_status, "synced_needs_gps" ) ) 
					{
						syncStatus = "update_needs_gps";
					}

					queueEventProcess( endELDEvent, syncStatus );
					DebugLog.i( TAG, "changing ELDEvent.status to inactive: " + endELDEvent.toString(), true );

					bisectedEventAtEnd.eld_event_offline_id = newOnDutyEvent.offline_id;
					// Trace: when this event was queued for delete, the undelete above removed it
					// from the queue and this call adds it fresh as an update. Otherwise the
					// update overwrites the undelete.
					queueEventProcess( bisectedEventAtEnd, "update" );
				}
			}
			else if( !Event.is_event_status_equal(bisectedEventAtEnd, savingEvent) ) 
			{
				// Continuation event at endTime with the overlapped event's type, so the status
				// that was running resumes after the saved range.
				Event endEvent = new Event( TimeUtil.convertSecondsToTime( endTime ), bisectedEventAtEnd.type );
				
				// NOTE: Assume that a newly created Event in between "today" uses the same ELDEvent as the "onDutyStatus"
				if( newOnDutyEvent != null ) 
				{	
					endEvent.eld_event_offline_id = newOnDutyEvent.offline_id;

					DebugLog.i(TAG, "setting continuation Event's ELDEvent to : " + newOnDutyEvent.toString(), true );
				}
				
				queueEventProcess( endEvent, "create" );
				
				DebugLog.v( TAG, "Creating a continuation Event: " + endEvent.toString(), true );
			}
		}
		else 
		{
			DebugLog.e( TAG, "ERROR Saving Event. No bisected end event returned. This should not happen." );
		}
		
		DebugLog.v(TAG, "----------", true );
		
		DebugLog.v(TAG, "Finding bisect event at START", true);
		
		// The lookup time is shifted back by half an interval and uses an exclusive start.
		// Example: interval 60 and deleteStartTime 3600 give a lookup at 3570, so an event
		// starting at 3600 is not matched and the event running just before the range is found.
		// Without a log the shift is 1 second.
		Event bisectedEventAtBeginning = getBisectedEventAtExclusiveTime( deleteStartTime - (log == null ? 1 : log.get_event_seconds_interval(user)/2), sameDayEventsWithBuffer ); // NOTE: subtract half the interval to make sure to not get it incorrectly when rounding up
		if( bisectedEventAtBeginning != null )
		{
			DebugLog.v(TAG, "bisectedEventAtStart: " + bisectedEventAtBeginning.toString(), true);

			// Read as (original exists and is the found event) or (different status, no log, or
			// ELD flag differs from the log). In those cases the saving event is written;
			// otherwise it merges into the found event.
			if( originalEvent != null && bisectedEventAtBeginning.equals( originalEvent ) || 
				(!Event.is_event_status_equal(bisectedEventAtBeginning, savingEvent) || log == null || bisectedEventAtBeginning.eld_enabled() != log.eld_enabled()) ) 
			{
				// The original starts before this log's day and is not deleted here. The saving
				// event therefore gets a new lowercase UUID, id 0 and no ELD link, and becomes its
				// own record.
				if(originalEvent != null && log != null && originalEvent.time_long() < log.utc_start_time_long()) 
				{										
					savingEvent.offline_id = UUID.randomUUID().toString().toLowerCase( Locale.US );
					savingEvent.id = 0;
					savingEvent.eld_event_offline_id = "";
					
					DebugLog.v( TAG, "Edited event is being saved as new event id, due to original event being off of this logs day.", true);
				}
				
				// CASE when original event exists and the old one starts on a previous days.
				// Or
				// Original Event existed and exists on current day, but new event startDate does not match bisectedEventAtBeginning event
				// Or
				// Original Event didn't exist and no event exists exactly at startTime -- create a new Event
				DebugLog.v(TAG, "Saving Event: " + savingEvent.toString(), true);
				
				queueEventProcess( savingEvent, "create" );	
			}
			else 
			{
				// Same status as the bisected Event -- just re-save it with the saved Event's location/notes
				bisectedEventAtBeginning.location = savingEvent.location;
				bisectedEventAtBeginning.notes = savingEvent.notes;
				
				queueEventProcess( bisectedEventAtBeginning, "create" );	

				DebugLog.v(TAG, "Apply meta data and re-saving bisectedEventAtStart: " + bisectedEventAtBeginning.toString(), true);
			}
		}
		else 
		{
			DebugLog.e(TAG, "ERROR Saving Event. No bisected start event returned. This should not happen.");
		}
		
		/**
		 *  PROCESS EVENTS
		 */		
		DebugLog.d( TAG, "----------------------------------------");
		DebugLog.v( TAG, "processing events queue: " + eventsToProcess.toString(), true );
		DebugLog.d( TAG, "----------------------------------------" );
		
		// Applied in queue order. Deletes pass the ELD flag according to whether the event has an
		// ELD link. Other statuses, including undelete, are written as plain upserts, with the
		// flag taken from the log's ELD mode, or, with no log, set when the event has no ELD link.
		// ELD events are upserted directly.
		for( BaseModel baseEvent : eventsToProcess.keySet() ) 
		{
			String syncStatus = eventsToProcess.get( baseEvent );

			DebugLog.d( TAG, "****************************************" );
			DebugLog.i( TAG, "saveEvent processing -- " + syncStatus + " -- " + baseEvent.toString(), true );
			
			if( baseEvent instanceof Event ) 
			{
				Event event = (Event)baseEvent;
				if(TextUtils.equals( syncStatus, "delete" ))
				{
					db.upsertEvent( event, "delete", !TextUtils.isEmpty( event.eld_event_offline_id ) );
				}
				else
				{
					db.upsertEvent( event, "", (log == null && TextUtils.isEmpty( event.eld_event_offline_id )) || (log != null && log.eld_enabled()) );
				}
			}
			else if( baseEvent instanceof ELDEvent )
			{
				db.upsert( baseEvent );
			}	
		}
		
		// Clear a cached SDS mode (1: off duty, 2: on duty) once the last Event no longer matches it
		int currentSDSMode = ELDSDSController.getInstance().getCacheMode( context );
		if( currentSDSMode != 0 ) 
		{
			// Read from the database, so it reflects the writes just made.
			Event lastEvent = LogsController.getInstance().getLastEvent( context );
			
			switch( currentSDSMode ) 
			{
				case 1: 
				{
					if(!TextUtils.equals(lastEvent.type, "off_duty") ) 
					{
						ELDSDSController.getInstance().cacheSDSChange( context, 0, null );
					}

					break;
				}

				case 2: 
				{
					if(!TextUtils.equals(lastEvent.type, "on_duty") ) 
					{
						ELDSDSController.getInstance().cacheSDSChange( context, 0, null );
					}

					break;
				}
			}
		}
		
		DebugLog.i(TAG, "================================================================================");
		BenchmarkUtil.stop( "saveEvent_logic" );
		BenchmarkUtil.stop( "saveEvent" );
		DebugLog.i(TAG, "================================================================================");
		
		DebugLog.i(TAG, "--------------------", true );
	}
	
	/**
	 * Merges repeated entries for one model. A queued delete followed by undelete removes the
	 * entry, leaving the stored event as it was. Any other repeat overwrites the status, and the
	 * LinkedHashMap keeps the entry's original position. An undelete with no earlier entry is
	 * stored as undelete.
	 */
	private void queueEventProcess( BaseModel event, String syncStatus )
	{
		if( eventsToProcess.containsKey( event ) )
		{
			String prevSyncStatus = eventsToProcess.get( event );
			if( TextUtils.equals( prevSyncStatus, "delete" ) && TextUtils.equals( syncStatus, "undelete" ) )
			{
				DebugLog.d(TAG, "queueEventProcess delete -> create -- clear: " + event.toString() );
					
				eventsToProcess.remove( event );
			}
			else
			{
				DebugLog.d(TAG, "queueEventProcess " + prevSyncStatus + " -> " + syncStatus + ": " + event.toString() );
					
				eventsToProcess.put( event, syncStatus );
			}
		}
		else
		{
			DebugLog.d(TAG, "queueEventProcess " + syncStatus + ": " + event.toString() );
				
			eventsToProcess.put( event, syncStatus );
		}
	}

	/**
	 * Requires durations to be set on the events. Both the start and the end are inclusive. The
	 * scan goes newest first, so the latest matching event is returned, or null when none matches.
	 */
	public Event getBisectedEventAtInclusiveTime( long time, List<Event> events )
	{
		Event bisectedEvent = null;
		
		for( int i = events.size() - 1; i >= 0; i-- )
		{
			Event event = events.get( i );
			
			long startTime = event.time_long();
			long endTime = startTime + event.duration;
			
			if( startTime <= time && endTime >= time )
			{
				bisectedEvent = event;
				break;
			}
		}
		
		return bisectedEvent;
	}
	
	/**
	 * Same as the inclusive lookup, except that an event starting exactly at time does not match.
	 */
	public Event getBisectedEventAtExclusiveTime( long time, List<Event> events )
	{
		Event bisectedEvent = null;
		
		for( int i = events.size() - 1; i >= 0; i-- )
		{
			Event event = events.get( i );
			
			long startTime = event.time_long();
			long endTime = startTime + event.duration;
			
			if( startTime < time && endTime >= time )
			{
				bisectedEvent = event;
				break;
			}
		}
		
		return bisectedEvent;
	}
	
	/**
	 * Creates logs for the missing dates from DateUtil.getLastDates with a count of 38, using the
	 * user's current time-zone offset. When only future logs are requested, the dates start from
	 * the newest cached log's date. Each new log is configured from the user, the selected vehicle
	 * and the previous log, and is saved only once the current time has reached its start. It
	 * returns true when at least one log was saved. The cached logs are not reloaded here.
	 */
	public synchronized boolean generateLogs( Context context, boolean onlyGenerateFutureLogs )
	{
		BenchmarkUtil.start( "generateLogs generateForwardLogsOnly: " + onlyGenerateFutureLogs );

		User user = GlobalData.getInstance().getUser( context );
		
		List<Log> logs = getLogs( context, false );
		
		String startDate = null;
		if( onlyGenerateFutureLogs )
		{
			if( logs.size() > 0 )
			{
				startDate = logs.get( 0 ).date;
			}
		}
		
		boolean newDays = false;
		
		if( user != null )
		{		
			DataManager db = DataManager.getInstance( context );
			
			List<String> dates = DateUtil.getLastDates( 38, TimeZoneUtil.getTimeZoneOffset( System.currentTimeMillis() / 1000, user.time_zone ), startDate ); 
			
			if( dates.size() > 0 )
			{
				DebugLog.i(TAG, "generateLogs ? startDate: " + startDate + "  " + dates.toString(), true);
				
				if( logs.size() > 0 )
				{
					DebugLog.i(TAG, "existing logs: " + logs.size() + "    " + logs.get( 0 ).date + " -- " + logs.get( logs.size() - 1 ).date, true);
				}
			}
			
			// Drops the dates that already have a log, leaving only those to generate.
			for( Log log : logs )
			{
				if( dates.contains( log.date ) )
				{
					dates.remove( log.date );
				}
			}
			
			long currentTime = System.currentTimeMillis() / 1000;

			Log prevLog = null;
			if( logs.size() > 0 )
			{
				prevLog = logs.get( 0 );
			}

			if( !dates.isEmpty() )
			{
				DebugLog.i(TAG, "generateLogs currentTime: " + currentTime + "  logs to generate: " + dates.toString(), true);
			}
			
			Integer vehicle_id = GlobalData.getInstance().getQvsSelectedVehicleID( context ); 
			
			/** Report when the stored lastGeneratedLogDate is inconsistent with the logs **/
			SharedPreferences prefs = context.getSharedPreferences( "keep_truckin_prefs", Context.MODE_PRIVATE );
			String lastGeneratedLogDate = prefs.getString( "last_generated_log", null );
			if( lastGeneratedLogDate != null && !dates.isEmpty() ) 
			{
				Log todayLog = LogsController.getInstance().getLogForToday( context );

				DebugLog.i( TAG, "generateLogs -- lastGeneratedLogDate: " + lastGeneratedLogDate + "  vs today: " + (todayLog != null ? todayLog.toString() : null), true );
				
				if( dates.contains( lastGeneratedLogDate ) ) 
				{
					String generateErrorMsg = "generated logs date contains lastGeneratedLogDate " + lastGeneratedLogDate + " !";
					
					DebugLog.saveLog( context, TAG, generateErrorMsg );
					RemoteLogUtil.sendRemoteLog( context, generateErrorMsg );
				}
				
				Log existingLastGeneratedLog = DataManager.getInstance( context ).getLog( lastGeneratedLogDate );
				if( existingLastGeneratedLog == null ) 
				{
					String generateErrorMsg = "lastGeneratedLogDate " + lastGeneratedLogDate + " does not exist in logs !";

					DebugLog.saveLog( context, TAG, generateErrorMsg );
					RemoteLogUtil.sendRemoteLog( context, generateErrorMsg );
				}
			}
			
			for( String day : dates )
			{
				Log log = new Log();
				log.date = day;
				log.update_settings( user, true );
				
				log.eld_mode = user.eld_mode;
				
				log.update_settings(vehicle_id, prevLog);
				
				DebugLog.i(TAG, "log: " + log.date + "  " + log.offline_id + "  time_zone_offset: " + log.time_zone_offset + "  utc_start_time: " + log.utc_start_time + "  utc_end_time: " + log.utc_end_time );
								
				// Detect an ELD-mode change against the previous log (or the last Event when there is no previous log)
				Event lastEvent = getInstance().getLastEvent( context );
				
				boolean differentPrevLogELDEnabledMode = prevLog != null && prevLog.eld_enabled() != log.eld_enabled();

				boolean newLogDifferentLastEventELDEnabledMode = prevLog == null && lastEvent != null && lastEvent.eld_enabled() != log.eld_enabled();
				
				if(differentPrevLogELDEnabledMode) 
				{
					// Clear lastAccurateLocation
					GlobalData.getInstance().setLastAccurateLocation( context, null );
				}
				
				if( (differentPrevLogELDEnabledMode || newLogDifferentLastEventELDEnabledMode) && lastEvent != null ) 
				{			
					// True when switching from non-ELD to ELD. The comparison is against the
					// previous log when its mode differs, otherwise against the last event.
					boolean isELDEnabledLog = (differentPrevLogELDEnabledMode ? !prevLog.eld_enabled() && log.eld_enabled()  : !lastEvent.eld_enabled() && log.eld_enabled());

					DebugLog.i( TAG, "================================================================================" );
					DebugLog.i( TAG, "eld_mode changed previous: " + (prevLog != null ? prevLog.eld_mode : null) + "  current: " + log.eld_mode + "  lastEvent: " + lastEvent.toString() );
					
					// CASE: PaperLog-Mode is becoming ELD-Mode -- create new Event at log start
					if(isELDEnabledLog) 
					{
						// Only applies when the last event has no ELD link.
						if(TextUtils.isEmpty(lastEvent.eld_event_offline_id) ) 
						{
							// An Event exactly at the log start would be a duplicate -- delete it
							if(lastEvent.time_long() == log.utc_start_time_long() ) 
							{
								db.upsertEvent( lastEvent, "delete", false );
							}

							// A running driving status restarts as on_duty at the new log's start.
							String newOnDutyEventType = (TextUtils.equals(lastEvent.type, "driving") ? "on_duty" : lastEvent.type);

							Event newOnDutyEvent = new Event( log.utc_start_time, newOnDutyEventType );

							if( !TextUtils.equals( lastEvent.type, "driving" ) ) 
							{
								// Copy "off duty" location/notes
								newOnDutyEvent.location = lastEvent.location;
								newOnDutyEvent.notes = lastEvent.notes;
							}

							DebugLog.d(TAG, "creating new Event at day start: " + newOnDutyEvent.toString() );

							db.upsertEvent( newOnDutyEvent, "", true );
						}
					}
					// CASE: ELD-Mode is becoming PaperLog-Mode -- start the log with the last non-driving status
					else if( !TextUtils.isEmpty( lastEvent.eld_event_offline_id ) ) 
					{
						Event newCurrentStatusEvent = lastEvent;

						if(TextUtils.equals( lastEvent.type, "driving" ) ) 
						{
							// Forced reload. When every event is driving, the fallback is the last
							// event itself and its type becomes on_duty.
							List<Event> eventsList = getInstance().getEvents( context, true );

							// Find the last non-driving status Event
							for( int i = eventsList.size() - 1; i >= 0; i-- )
							{
								Event eldDBEvent = eventsList.get( i );

								if(!TextUtils.equals(eldDBEvent.type, "driving") ) 
								{
									newCurrentStatusEvent = eldDBEvent;
									break;
								}
							}
						}

						DebugLog.d(TAG, "lastNonDrivingEvent: " + newCurrentStatusEvent.toString());
						
						String newOnDutyEventType = (!TextUtils.equals(newCurrentStatusEvent.type, "driving") ? newCurrentStatusEvent.type : "on_duty");

						Event newOnDutyEvent = new Event( log.utc_start_time, newOnDutyEventType );

						if( !TextUtils.equals( newCurrentStatusEvent.type, "driving" ) )
						{
							// Copy "off duty" location/notes
							newOnDutyEvent.location = newCurrentStatusEvent.location;
							newOnDutyEvent.notes = newCurrentStatusEvent.notes;
						}

						// Unassign the old vehicle
						ELDController.getInstance().unassignLastDrivingELDEvent( context, "ELD Disabled On Day Rollover", true, true, false );

						DebugLog.d(TAG, "creating new Event at day start: " + newOnDutyEvent.toString() );

						db.upsertEvent( newOnDutyEvent, "", false );

						// Reset Log Selected Vehicle
						GlobalData.getInstance().setUserCurrentVehicleID( context, null );
						user.current_vehicle_id = null;
					}
					
					DebugLog.i( TAG, "================================================================================" );
				}

				// A log for a day that has not started is skipped, and prevLog stays on the last
				// saved log.
				if( currentTime >= log.utc_start_time_long() )
				{
					db.upsert( log );
					
					newDays = true;
					
					prevLog = log;

					SharedPreferences.Editor editor = prefs.edit();
					// commit writes synchronously, so the stored date is current before the next
					// iteration.
					editor.putString( "last_generated_log", log.date ).commit();
					DebugLog.e(TAG, "storing lastGeneratedLogDate: " + log.date, true);
				}
			}
		}
		
		
		BenchmarkUtil.stop( "generateLogs generateForwardLogsOnly: " + onlyGenerateFutureLogs );
		
		return newDays;
	}
	
	/**
	 * Runs the light availability update when no full HOS check is requested.
	 */
	public synchronized void updateData( Context context, String fromMethod, User user, boolean forceUpdateLogs, boolean forceUpdateEvents, boolean checkHOSTimes ) 
	{
		updateData( context, fromMethod, user, forceUpdateLogs, forceUpdateEvents, checkHOSTimes, true );
	}
	
	/**
	 * Does nothing when the API client reports an invalid auth token. Otherwise it reloads the
	 * five caches; remarks, violations and cycle resets follow forceUpdateEvents. The HOS step
	 * runs only when the device time is acceptable, there is at least one event and there are at
	 * least 15 logs. A full check replaces violations, resets and availability times. The lighter
	 * path recomputes today's times but keeps the previous resets and checked_at.
	 */
	public synchronized void updateData( Context context, String fromMethod, User user, boolean forceUpdateLogs, boolean forceUpdateEvents, boolean checkHOSTimes, boolean checkHOSAlerts )
	{
		DebugLog.i(TAG, "++++++++++++++++++++++++++++++++++++++++");
		DebugLog.i(TAG, "updateData " + fromMethod + "  logs: " + forceUpdateLogs + "  events: " + forceUpdateEvents + "  violations: " + checkHOSTimes);
		
		BenchmarkUtil.start( "updateData" );
		
		boolean invalidAuthToken = APIClient.getInstance( context ).invalidAuthenticationToken( context );
		
		if( !invalidAuthToken )
		{
			getLogs( context, forceUpdateLogs );
			getEvents( context, forceUpdateEvents );
			getRemarks( context, forceUpdateEvents );
			getViolations( context, forceUpdateEvents );
			getCycleResets( context, forceUpdateEvents );
			
			// for UI update, below only applies when events/logs are present, and device time is valid
			if(!DeviceUtil.isDeviceTimeTooOld(context) && this.events.size() > 0 && this.logs.size() >= 15 ) 
			{				
				if( checkHOSTimes )
				{
					HOSAnalyzer aHOSAnalyzer = new HOSAnalyzer();
					// subList(0,15) is a view of the 15 newest cached logs, not a copy.
					aHOSAnalyzer.initialize( context, user, this.logs.subList(0,15), this.events, this.cycleResets, this.violations );
					this.violations = aHOSAnalyzer.get_violations();
					this.cycleResets = aHOSAnalyzer.get_cycle_resets();
					this.availabilityTimes = aHOSAnalyzer.get_hos_times();
					
					// Violation alerts are scheduled from the cached events after the analysis.
					APIHelper.scheduleViolationAlerts( context, this.events );
				}
				else if( checkHOSAlerts )
				{
					// Update hosTimes
					HOSAvailabilityTimes hosTimes = CycleAnalyzerFactory.init( user, this.logs.get(0), 0, this.events, this.cycleResets ).get_hos_availability_times();

					// NOTE: Must preserve off duty resets -- these only come from HOS Analyzer
					if( this.availabilityTimes != null )
					{
						hosTimes.resets = this.availabilityTimes.resets;
						hosTimes.checked_at = this.availabilityTimes.checked_at;

						this.availabilityTimes = hosTimes;
					}
				}
			}
			
			DebugLog.i(TAG, "update_data: " + fromMethod + " --    logs: " + forceUpdateLogs + "    logs.size: " + (this.logs != null ? this.logs.size() : null) + "    events: " + forceUpdateEvents + "    events.size: " + (this.events != null ? this.events.size() : null), true);
			
			BenchmarkUtil.stop( "updateData" );
			DebugLog.i(TAG, "++++++++++++++++++++++++++++++++++++++++");
		}
	}
	
	/**
	 * Clips durations to the window [startBounds, endBounds]. The end is the current rounded time
	 * when that time lies inside the window, otherwise endBounds. Example: window 0–86400, now
	 * 50000, events at -3600, 3600 and 40000 give durations 3600, 36400 and 10000. A single event
	 * gets the whole clipped window. end_time_long is set only when there are two or more events.
	 */
	public List<Event> calculateEventDurations( int roundSeconds, List<Event> sourceEvents, long startBounds, long endBounds )
	{
		long now = TimeUtil.currentTimeNearestInterval( roundSeconds, true );
		
		long effectiveEndBounds = (now >= startBounds && now <= endBounds ? now : endBounds);
		
		if( sourceEvents.size() == 1 )
		{
			Event eldDBEvent = sourceEvents.get( 0 );
			
			eldDBEvent.duration = (int)(effectiveEndBounds - startBounds);
		}
		else
		{
			for( int i = 0; i < sourceEvents.size(); i++ )
			{
				Event currdbEvent = sourceEvents.get( i );
				
				Event nextdbEvent = null;
				if( (i + 1) < sourceEvents.size() )
				{
					nextdbEvent = sourceEvents.get( i + 1 );
				}
	
				long nextEventTime = (nextdbEvent == null ? now : nextdbEvent.time_long());
				
				if( i == 0 )
				{
					// The first event may start before the window, so only the part inside the
					// window is counted.
					currdbEvent.duration = (int)(nextEventTime - startBounds);
				}
				else if( i == (sourceEvents.size() - 1) )
				{
					currdbEvent.duration = (int)(effectiveEndBounds - currdbEvent.time_long());
				}
				else
				{
					currdbEvent.duration = (int)(nextEventTime - currdbEvent.time_long());
				}
				
				currdbEvent.end_time_long = (currdbEvent.time_long() + currdbEvent.duration);
			}
		}
		
		return sourceEvents;
	}
	
	/**
	 * Gives each event the time up to the next event, and the last event the time up to now
	 * rounded to the interval. Events are changed in place and the same list is returned.
	 */
	public List<Event> calculateEventDurations( int roundSeconds, List<Event> sourceEvents )
	{
		long now = TimeUtil.currentTimeNearestInterval( roundSeconds, true );
		
		for( int i = 0; i < sourceEvents.size(); i++ )
		{
			Event currdbEvent = sourceEvents.get( i );
			
			Event nextdbEvent = null;
			if( (i + 1) < sourceEvents.size() )
			{
				nextdbEvent = sourceEvents.get( i + 1 );
			}

			long nextEventTime = (nextdbEvent == null ? now : nextdbEvent.time_long());
			
			currdbEvent.duration = (int)(nextEventTime - currdbEvent.time_long());
		}
		
		return sourceEvents;
	}
	
	public JSONObject generateRecapJSON( Context context, User user, Log log, HOSAvailabilityTimes times )
	{
		JSONObject obj = null;
		Recap recap = generateRecap( context, user, log, times );
		
		try
		{
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			obj = new JSONObject(gson.toJson(recap));
		} 
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		return obj;
	}
	
	/**
	 * Without cycleTimes it returns an empty Recap. Otherwise it walks back from the given log
	 * over at most get_cycle_days logs, adding up the driving and on_duty hours of each day with
	 * durations clipped to that day. A day counts as a reset when cycleTimes lists the log's reset
	 * type at that day's start. Exceptions are caught and printed, so the recap may be partly
	 * filled.
	 */
	public Recap generateRecap( Context context, User user, Log log, HOSAvailabilityTimes cycleTimes )
	{			
		BenchmarkUtil.start( "generate_recap" );
		
		Recap recap = new Recap();
		
		int resetCount = 0;
		double hoursSinceReset = 0.0;
		double recapDayHours = 0.0;
		
		getEvents( context, false );
		getLogs( context, false );
		
		if( cycleTimes != null ) 
		{			
			try
			{
				recap.recap_days = log.get_cycle_days() - 1;
				
				int cycleHours = log.get_cycle_hours();
				
				recap.hours_available_tomorrow = cycleHours;
				
				// Index of the recap log; logs.size() when it is not found
				int currLogIndex = 0;
				while( currLogIndex < logs.size() && !TextUtils.equals( log.offline_id, logs.get( currLogIndex ).offline_id ) )
				{
					currLogIndex++;
				}
				
				// Runs from the recap log towards older days and stops early when fewer logs
				// remain.
				for( int i = currLogIndex; i < log.get_cycle_days() + currLogIndex && i < logs.size(); i++ )
				{
					Log dbLog = logs.get( i );

					List<Event> userEvents = getEventsForLog( context, dbLog );
					userEvents = getInstance().calculateEventDurations( dbLog.get_event_seconds_interval( user ), userEvents, dbLog.utc_start_time_long(), dbLog.utc_end_time_long() );
					
					Double totalHours = 0.0;
					for( Event event : userEvents )
					{
						double duration = event.duration;
						if( TextUtils.equals( event.type, "driving" ) || TextUtils.equals( event.type, "on_duty" ) )
						{
							totalHours += (duration) / 3600.0;
						}
					}
					
					// Detect Reset
					boolean didReset = false;
					if( cycleTimes.resets != null && cycleTimes.resets.get( dbLog.utc_start_time_long() ) != null )
					{
						for( String resetType : cycleTimes.resets.get( dbLog.utc_start_time_long() ) )
						{
							if( !TextUtils.isEmpty( resetType ) && TextUtils.equals( log.reset_type(), resetType ) )
							{
								didReset = true;
								break;
							}
						}
					}

					if( didReset )
					{
						resetCount++;
						
						if( i == currLogIndex )
						{
							recap.reset_today = true;
						}
						else
						{
							recap.reset_in_cycle = true;
							
							// The walk runs backwards, so only the first reset met, the most
							// recent one before today, adds its day's hours to hoursSinceReset.
							if( resetCount == 1 )
							{
								hoursSinceReset += totalHours;
							}
						}
					}
					
					// Subtract hours for the next day when don't have a reset on this day, OR the day didn't reset, but already had a reset
					if( i < (log.get_cycle_days() + currLogIndex) - 1 )
					{
						// Read as (at most one reset so far and this day reset) or (no reset this
						// day and none earlier in the cycle). Example: 8 cycle days, 70 cycle
						// hours, no resets and 10 hours each day subtract 7 days for 0 hours
						// tomorrow, since the oldest day is skipped.
						if( resetCount <= 1 && didReset || (!didReset && !recap.reset_in_cycle) )
						{
							recap.hours_available_tomorrow -= totalHours;
						}
					}
					
					Recap.Day recapDay = recap.new Day( dbLog.date, totalHours, (didReset ? log.reset_type() : null) );
					
					// Inserted at the front, so the days end up oldest first.
					recap.days.add( 0, recapDay );
					
					if( i == currLogIndex )
					{
						recap.hours_today = totalHours;
					}
					else
					{
						recapDayHours += totalHours;
						
						if( !recap.reset_in_cycle )
						{
							hoursSinceReset += totalHours;
						}
					}
				}
				
				// Report the "hours worked in the last x days" or "hours since reset"
				recap.total_hours = (recap.reset_in_cycle ? hoursSinceReset : recapDayHours);
				// A reset today restores the full cycle. Otherwise the hours already used are
				// subtracted, never going below 0.
				recap.hours_available = (recap.reset_today ? cycleHours : cycleHours - recap.total_hours );
				recap.hours_available = Math.max( recap.hours_available, 0 );
				
				// With a reset today, tomorrow's hours are the full cycle minus today's hours; otherwise never below 0
				recap.hours_available_tomorrow = (recap.reset_today ? log.get_cycle_hours() - recap.hours_today : Math.max( recap.hours_available_tomorrow, 0 ));
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
		
		BenchmarkUtil.stop( "generate_recap" );
		
		return recap;
	}
	
	/**
	 * Fills a template: LOGS_JSON_OBJECT becomes a JSON array of the requested logs in the order
	 * of logOfflineIds, and SETTINGS_JSON_OBJECT becomes three export flags. Logs are found in the
	 * cache without loading it, so getLogs must have run first; unknown ids are skipped. The
	 * result is written to htmlOutput when one is given. Exceptions are printed, and whatever text
	 * was built so far is returned.
	 */
	public String generateLogsPreviewHTML( Context context, File htmlLocalSource, File htmlOutput, String[] logOfflineIds )
	{
		BenchmarkUtil.start( "generate_logs_preview_html" );
		
		DebugLog.i(TAG, "generate logs from local html source: " + (htmlLocalSource == null ? null : htmlLocalSource.getAbsolutePath()) + "    output: " + (htmlOutput == null ? null : htmlOutput.getAbsolutePath()) );

		String interpolatedHTMLContent = null;
		try
		{
			// Read source html template
			interpolatedHTMLContent = new String( FileUtil.readFile( htmlLocalSource ), "UTF-8" );
			
			User user = GlobalData.getInstance().getUser( context );
			
			// Generate logs json array
			JSONArray logsJSONArray = new JSONArray();
			
			for( String logOfflineID : logOfflineIds )
			{
				Log log = null;
				
				for( Log refLog : logs )
				{
					if( TextUtils.equals( logOfflineID, refLog.offline_id ) )
					{
						log = refLog;
						break;
					}
				}
				
				if( log != null )
				{
					JSONObject logPreviewJSON = generateLogPreviewJSON(context, user, log);
					logsJSONArray.put(logPreviewJSON);
				}	
			}
			
			// Indented with 2 spaces and then stripped of newlines, so the JSON fits on one line
			// of the template.
			String logs_json_object = logsJSONArray.toString( 2 );
			logs_json_object = logs_json_object.replaceAll( "\n", "" );
			
			interpolatedHTMLContent = interpolatedHTMLContent.replace( "LOGS_JSON_OBJECT", logs_json_object );
			
			// Generate User settings json object
			String settings_json_object = "{"+
					"  \"export_combined\": " + user.export_combined + ","+
					"  \"export_recap\": " + user.export_recap + ","+
					"  \"export_odometers\": " + user.export_odometers +
					"}";
			interpolatedHTMLContent = interpolatedHTMLContent.replace( "SETTINGS_JSON_OBJECT", settings_json_object );
			
			if( htmlOutput != null )
			{
				// Closed in finally, so the file handle is released even when a write fails.
				OutputStream out = new FileOutputStream( htmlOutput.getAbsolutePath() );
				try
				{
					InputStream in = new ByteArrayInputStream(interpolatedHTMLContent.getBytes("UTF-8"));

					byte[] buf = new byte[ 1024 ];

					int len;
					while ((len = in.read(buf)) != -1){
						out.write(buf, 0, len);
					}
				}
				finally
				{
					out.close();
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		BenchmarkUtil.stop( "generate_logs_preview_html" );
		
		return interpolatedHTMLContent;
	}
	
	/**
	 * Starts from the log's API JSON. Each signature field is removed and, only when it was signed
	 * and has a file name, re-added as a base64 PNG data URI. The method then adds the day's
	 * events, remarks and inspection reports with their defects, plus the cycle name, a recap
	 * based on the active-cycle availability times, the co-drivers and the vehicle numbers. An
	 * exception leaves the fields added up to that point.
	 */
	public JSONObject generateLogPreviewJSON( Context context, User user, Log log )
	{
		BenchmarkUtil.start("generate_logs_preview_json" );
		
		JSONObject logPreviewJSON = APIHelper.createJSONObject( log );
		
		JSONArray events_json_array = new JSONArray();
		JSONArray remarks_json_array = new JSONArray();
		JSONArray reports_json_array = new JSONArray();
		
		// Driver log signatures and inspection-report signatures are read from separate folders
		// under the app's files directory.
		File sigFolderPath = new File( context.getFilesDir(), "sigs/logs" );
		File dvirSignaturePath = new File( context.getFilesDir(), "sigs/dvir" );
		
		try
		{
			String driverSigForLog = sigFolderPath.getAbsolutePath() + "/" + log.driver_signature_filename;
			
			logPreviewJSON.remove( "driver_signature" );
			
			if( !TextUtils.isEmpty( log.driver_signed_at ) && !TextUtils.isEmpty( log.driver_signature_filename ) )
			{
				logPreviewJSON.put( "driver_signature", "data:image/png;base64," + Util.getBase64Data( new File( driverSigForLog ), Base64.NO_WRAP ) );
			}
			
			// Get events for log
			List<Event> events_same_day = getEventsForLog( context, log );
			
			for( Event event : events_same_day )
			{
				events_json_array.put( APIHelper.createJSONObject( event ) );
			}
			logPreviewJSON.put( "events", events_json_array );
			
			// Get remarks for log
			List<Remark> remarks_same_day = getRemarksForLog( context, log );
			
			for( Remark remark : remarks_same_day )
			{
				remarks_json_array.put( APIHelper.createJSONObject( remark ) );
			}
			logPreviewJSON.put( "remarks", remarks_json_array );
			
			// Get inspection_reports objects for log
			for( InspectionReport inspection_report : log.inspection_reports )
			{
				JSONObject inspection_report_json = APIHelper.createJSONObject( inspection_report );
				String driverSigForReport = dvirSignaturePath.getAbsolutePath() + "/" + inspection_report.driver_signature_filename;

				inspection_report_json.remove( "driver_signature" );
				
				if( !TextUtils.isEmpty( inspection_report.driver_signed_at ) && !TextUtils.isEmpty( inspection_report.driver_signature_filename ) )
				{
					inspection_report_json.put( "driver_signature", "data:image/png;base64," + Util.getBase64Data( new File( driverSigForReport ), Base64.NO_WRAP ) );
				}
				
				String mechanicSigForReport = dvirSignaturePath.getAbsolutePath() + "/" + inspection_report.mechanic_signature_filename;
				
				inspection_report_json.remove( "mechanic_signature" );
				
				if( !TextUtils.isEmpty( inspection_report.mechanic_signed_at ) && !TextUtils.isEmpty( inspection_report.mechanic_signature_filename ) )
				{
					inspection_report_json.put( "mechanic_signature", "data:image/png;base64," + Util.getBase64Data( new File( mechanicSigForReport ), Base64.NO_WRAP ) );
				}
				
				
				JSONArray defects_json_array = new JSONArray();
				for( Defect defect : inspection_report.defects )
				{
					defects_json_array.put( APIHelper.createJSONObject( defect ) );
				}
				inspection_report_json.put( "defects", defects_json_array );
				
				inspection_report_json.put( "vehicle_number", inspection_report.get_vehicle_number_display( context ) );
				
				reports_json_array.put( inspection_report_json );
			}
			logPreviewJSON.put( "inspection_reports", reports_json_array );

			Cycle cycleObj = Cycle.CYCLE_TYPES.get(log.cycle);
			String cycleName = cycleObj.name(context);
			
			logPreviewJSON.put( "cycle_name", cycleName );
			
			// When availabilityTimes is still null, generateRecap returns an empty recap.
			JSONObject recapJSON = LogsController.getInstance().generateRecapJSON( context, user, log, availabilityTimes );
			logPreviewJSON.put( "recap", recapJSON );
			logPreviewJSON.put( "co_driver_full_names_with_company_ids", log.get_co_drivers_display( context, true  ) );
			logPreviewJSON.put( "vehicle_numbers", log.get_vehicle_numbers_display( context  ) );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		BenchmarkUtil.stop( "generate_logs_preview_json" );
		
		return logPreviewJSON;
	}
	
	/**
	 * Pure text substitution of the three given strings into the template. Returns null when the
	 * template cannot be read. It shares its benchmark label with generateLogsPreviewHTML.
	 */
	public String generateLogHTML( File htmlLocalSource, String logs_JSON_str, String settings_JSON_str, String suggestions_JSON_str )
	{
		BenchmarkUtil.start( "generate_logs_preview_html" );
		
		DebugLog.i(TAG, "generate logs from local html source: " + (htmlLocalSource == null ? null : htmlLocalSource.getAbsolutePath()) );

		String interpolatedHTMLContent = null;
		try
		{
			// Read source html template
			interpolatedHTMLContent = new String( FileUtil.readFile( htmlLocalSource ), "UTF-8" );			
			interpolatedHTMLContent = interpolatedHTMLContent.replace( "LOGS_JSON_OBJECT", logs_JSON_str );
			
			// Insert User settings and log suggestions json objects
			interpolatedHTMLContent = interpolatedHTMLContent.replace( "SETTINGS_JSON_OBJECT", settings_JSON_str );
			interpolatedHTMLContent = interpolatedHTMLContent.replace( "LOG_SUGGESTIONS_JSON_OBJECT", suggestions_JSON_str );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		BenchmarkUtil.stop( "generate_logs_preview_html" );
		
		return interpolatedHTMLContent;
	}

	public List<LogSuggestion> getLogEditSuggestions()
	{
		// Returns null after clear.
		return logEditSuggestions;
	}

	/**
	 * Keeps the caller's list object and removes every entry whose status is not "suggested" in
	 * place, so the caller's list changes too. The Iterator.remove call allows removal during
	 * iteration.
	 */
	public void setLogEditSuggestions( List<LogSuggestion> logEditSuggestions )
	{
		this.logEditSuggestions = logEditSuggestions;
		
		Iterator<LogSuggestion> It = this.logEditSuggestions.iterator();
		
		while( It.hasNext() )
		{
			LogSuggestion logSuggestion = It.next();
			if( !TextUtils.equals( logSuggestion.status, "suggested" ) )
			{
				It.remove();
			}
		}
	}
	
	/**
	 * Removes the first cached suggestion whose id matches. Does nothing when the cache is null or
	 * nothing matches.
	 */
	public void removeLogEditSuggestion( LogSuggestion logSuggestion )
	{
		if(logEditSuggestions != null ) {
			
			LogSuggestion currSuggestion = null;
			for( LogSuggestion suggestion : logEditSuggestions )
			{
				if( suggestion.id == logSuggestion.id )
				{
					currSuggestion = suggestion;
					break;
				}
			}
			if( currSuggestion != null )
			{
				logEditSuggestions.remove( currSuggestion );
			}
		}
	}
	
	/**
	 * Always reloads driving periods from the database. Only those for the selected vehicle are
	 * returned, and none when no vehicle is selected. Each returned period gets at most one
	 * conflict message; the non-ELD rule is checked first. forceUpdateEvents decides whether
	 * events are reloaded before the conflict check.
	 */
	public List<DrivingPeriod> getDrivingPeriods( Context context, boolean forceUpdateEvents )
	{
		List<DrivingPeriod> drivingPeriods = new ArrayList<DrivingPeriod>();
		
		if( this.drivingPeriods == null )
		{
			this.drivingPeriods = new ArrayList<DrivingPeriod>();
		}
			
		this.drivingPeriods = DataManager.getInstance( context ).getDrivingPeriods();

		Integer vehicle_id = GlobalData.getInstance().getQvsSelectedVehicleID( context );
		if( vehicle_id != null ) 
		{
			List<Event> currEvents = getEvents( context, forceUpdateEvents );

			for( DrivingPeriod drivingPeriod : this.drivingPeriods )
			{
				// Compared as int values against the selected vehicle id.
				if( drivingPeriod.vehicle_id == vehicle_id.intValue() )
				{
					// non-ELD period rule:
					if( LogsController.getInstance().isNonELDEnabledPeriod( context, drivingPeriod.start_time_long(), drivingPeriod.end_time_long() ) )
					{
						drivingPeriod.conflict = context.getResources().getString( R.string.log_not_yet_eld_enabled_on_this_day );
					}
					// conflicting driving event rule:
					else if( LogsController.getInstance().hasConflictingDrivingEventBetweenTime( drivingPeriod.start_time_long(), drivingPeriod.end_time_long(), currEvents, false ) )
					{
						drivingPeriod.conflict = context.getResources().getString( R.string.conflicting_driving_event_on_your_log );
					}

					drivingPeriods.add( drivingPeriod );
				}
			}
		}

		return drivingPeriods;
	}
	
	/**
	 * Removes the period from the cache by equals and clears it in the database.
	 */
	public void removeDrivingPeriod( Context context, DrivingPeriod drivingPeriod )
	{
		drivingPeriods.remove( drivingPeriod );
		DataManager.getInstance( context ).clearDrivingPeriod( drivingPeriod );
	}
}
