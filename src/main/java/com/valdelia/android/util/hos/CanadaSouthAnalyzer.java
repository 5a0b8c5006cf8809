/*
 * Checks a driver's duty-status events against daily, shift, cycle and break limits and produces
 * the violations and cycle resets it finds. initialize fixes the time window, trims the events to
 * it, decides whether the first rest period follows an already claimed reset, and then runs
 * analyze once. analyze walks the events in time order, keeping running counters since the last
 * shift reset and maps keyed by calendar date, and records resets and violations as each rest or
 * driving run ends. The getters only read the results, so they are meaningful only after
 * initialize has run.
 */
package com.valdelia.android.util.hos;

import android.text.TextUtils;

import com.valdelia.android.model.CycleReset;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.HOSAvailabilityTimes;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Violation;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.BenchmarkUtil;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.time.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CanadaSouthAnalyzer extends CycleAnalyzer implements CycleAnalyzerInterface {

	private static final String TAG = "CanadaSouthAnalyzer";

	/**
	 * Date key to on-duty seconds for the whole cycle window ending on that date, because each
	 * on-duty second is also added to the following cycle days.
	 */
	Map<String,Integer> cycle_durations;
	Map<String,Integer> shift_durations;
	Map<String,Integer> drive_durations;
	/**
	 * Date key to off-duty seconds, counting only rest runs of at least 30 minutes and only their
	 * per-day pieces of at least 30 minutes.
	 */
	Map<String,Integer> break_durations;
	/**
	 * Date key to the part of that date's break that is charged to an 8-hour shift reset by
	 * allocate_shift_reset_durations.
	 */
	Map<String,Integer> shift_reset_durations;
	/**
	 * Each entry is {start seconds, length seconds} of a rest run of at least 8 hours.
	 */
	List<long[]> shift_reset_periods;
	String reset_type;
	int reset_hours;
	long start_time;
	long end_time;
	long cutoff;
	long now;
	long epoch;
	/**
	 * Elapsed seconds of every status since the last shift reset or split sleeper, which is
	 * checked against the 16-hour limit.
	 */
	int total_duration;
	int shift_duration;
	int drive_duration;
	/**
	 * Set by a newly claimed reset on the 120_14 cycle and cleared by any 24-hour rest; while set,
	 * driving past 70 cycle hours is flagged.
	 */
	boolean cycle_break_required;
	/**
	 * True when the first event's rest period continues a claimed reset with no work in between,
	 * so that rest must not create a second reset.
	 */
	boolean skip_first_break_period;
	boolean first_break_period;

	List<Event> events;
	List<CycleReset> resets;
	User driver;
	String cycle;
	String time_zone;
	int hos_check_interval;
	int split_min;
	int split_total;

	List<CycleReset> cycle_resets = new ArrayList<CycleReset>();
	List<Violation> violations = new ArrayList<Violation>();

	@Override
	public void initialize( User driver, Log log, int days, List<Event> all_events, List<CycleReset> resets ) {
		// The window runs from the start of the day 14 days before the requested days up to the
		// cutoff, so 24-hour-break and cycle totals see enough history; violations are only kept
		// after the cutoff.
		BenchmarkUtil.start( "CanadaSouthAnalyzer_initialize" );

		this.resets = new ArrayList<CycleReset>();
		this.resets.addAll( resets );
		this.driver = driver;
		this.cycle = log.cycle;
		this.time_zone = log.time_zone;
		this.reset_type = log.reset_type();
		// Any reset type other than 36_hour needs 72 hours of rest.
		this.reset_hours = TextUtils.equals( reset_type, "36_hour" ) ? 36 : 72;
		// With a co-driver, split sleeper pieces must be at least 4 hours and sum to 8 hours;
		// otherwise at least 2 hours and sum to 10.
		this.split_min = log.has_co_driver() ? 4 : 2;
		this.split_total = log.has_co_driver() ? 8 : 10;

		this.now = System.currentTimeMillis() / 1000;
		this.epoch = 0;
		// Subtracting one second keeps a log that ends exactly at midnight on its own day.
		this.end_time = Math.min( log.utc_end_time_long(), now );

		this.start_time = new TimeHolder( end_time - 1, time_zone ).beginning_of_day( -( days + 14 ) ).time;
		this.cutoff = new TimeHolder( end_time - 1, time_zone ).beginning_of_day( -days ).time;

		this.events = LogsController.getInstance().getEventsBetweenTimes( all_events, start_time, end_time );
		this.hos_check_interval = log.get_hos_availability_check_seconds_interval( driver );

		this.skip_first_break_period = false;
		first_break_period = true;

		// Expects at least one event in the window. The backward scan takes the claimed reset of
		// the same type, ending at or before the first event, that is nearest the end of the list.
		Event first_event = events.get( 0 );
		CycleReset first_reset = null;
		for( int i = resets.size() - 1; i >= 0; i-- ) {
			CycleReset reset = resets.get( i );
			if( reset.end_time_long() <= first_event.time_long() && TextUtils.equals( reset.type, reset_type ) && TextUtils.equals( reset.status, "claimed" ) ) {
				first_reset = reset;
				break;
			}
		}
		if( first_reset != null && ( //
		TextUtils.equals( first_event.type, "off_duty" ) || TextUtils.equals( first_event.type, "sleeper" ) || TextUtils.equals( first_event.type, "waiting" )//
		) ) {
			skip_first_break_period = !LogsController.getInstance().anyWorkingEvents( all_events, first_reset.end_time_long(), first_event.time_long() );
		}
		DebugLog.v( TAG, "initialize    log: " + log.date + "    " + log.cycle + "    " + log.time_zone + "    extra_days: " + days + "    reset: " + reset_type + "    events: " + events.size() );
		analyze();

		BenchmarkUtil.stop( "CanadaSouthAnalyzer_initialize" );
	}

	@Override
	public HOSAvailabilityTimes get_hos_availability_times() {
		// Remaining times use the running counters since the last shift reset and the per-date
		// totals of the day containing end_time, taking the tighter of each.
		String key = new TimeHolder( end_time, time_zone ).get_date();
		int cycle_remaining = Math.max( CYCLE_HOURS.get( cycle ) * 3600 - ( cycle_durations.get( key ) != null ? cycle_durations.get( key ) : 0 ), 0 );
		// 57600, 50400 and 46800 seconds are 16, 14 and 13 hours. Drive time is then capped by
		// shift time, and every value is floored at zero.
		int shift_remaining = Math.min( Math.min( 57600 - total_duration, 50400 - shift_duration ), 50400 - ( shift_durations.get( key ) != null ? shift_durations.get( key ) : 0 ) );
		shift_remaining = Math.max( shift_remaining, 0 );

		int drive_remaining = Math.min( 46800 - drive_duration, 46800 - ( drive_durations.get( key ) != null ? drive_durations.get( key ) : 0 ) );
		drive_remaining = Math.max( drive_remaining, 0 );
		if( drive_remaining > shift_remaining ) {
			drive_remaining = shift_remaining;
		}

		HOSAvailabilityTimes hos_times = new HOSAvailabilityTimes();
		hos_times.cycle_time_remaining = cycle_remaining;
		hos_times.shift_time_remaining = shift_remaining;
		hos_times.drive_time_remaining = drive_remaining;
		hos_times.checked_at = System.currentTimeMillis() / 1000;
		// Rounds now up to the next multiple of the interval; for example, now 1000 with interval
		// 300 gives 1200.
		hos_times.next_hos_availability_check_at = now - ( now % hos_check_interval ) + hos_check_interval;

		return hos_times;
	}

	@Override
	public List<CycleReset> get_cycle_resets() {
		return cycle_resets != null ? cycle_resets : new ArrayList<CycleReset>();
	}

	@Override
	public List<Violation> get_violations() {
		return violations != null ? violations : new ArrayList<Violation>();
	}

	@Override
	public long get_cutoff() {
		return cutoff;
	}

	private void analyze() {
		BenchmarkUtil.start( "CanadaSouthAnalyzer_analyze" );

		this.cycle_durations = new HashMap<String,Integer>();
		this.shift_durations = new HashMap<String,Integer>();
		this.drive_durations = new HashMap<String,Integer>();
		this.break_durations = new HashMap<String,Integer>();

		shift_duration = 0;
		drive_duration = 0;
		total_duration = 0;
		cycle_break_required = false;

		shift_reset_periods = new ArrayList<long[]>();
		shift_reset_durations = new HashMap<String,Integer>();

		int drive_block = 0;
		int off_duty_block = 0;
		int on_duty_block = 0;

		int split_sleeper_block = 0;
		int split_total_seconds = 0;
		int split_shift = 0;
		int split_drive = 0;

		long last_break_24_hour_end = epoch;

		for( int e = 0; e < events.size(); e++ ) {
			Event event = events.get( e );
			Event next_event = null;

			if( e + 1 < events.size() ) {
				next_event = events.get( e + 1 );
			}

			// Each event lasts until the next one starts; the last event runs until end_time.
			event.duration = (int)( ( next_event != null ? next_event.time_long() : end_time ) - event.time_long() );
			event.end_time_long = event.time_long() + event.duration;

			total_duration += event.duration;

			// While a split sleeper candidate exists, time after it is tallied separately so the
			// counters can restart from the end of that candidate if a second piece completes the
			// pair.
			if( split_sleeper_block > 0 ) {
				split_total_seconds += event.duration;
			}

			if( TextUtils.equals( event.type, "driving" ) || TextUtils.equals( event.type, "on_duty" ) ) {
				increment_durations( event );
				shift_duration += event.duration;

				if( split_sleeper_block > 0 ) {
					split_shift += event.duration;
				}
			}
			if( TextUtils.equals( event.type, "driving" ) ) {
				drive_duration += event.duration;
				drive_block += event.duration;

				if( split_sleeper_block > 0 ) {
					split_drive += event.duration;
				}
			}

			if( TextUtils.equals( event.type, "sleeper" ) ) {
				off_duty_block += event.duration;
			}
			// Despite its name, off_duty_block only sums consecutive sleeper events, and the run
			// is judged once the next event is not sleeper.
			if( off_duty_block > 0 && ( next_event == null || !TextUtils.equals( next_event.type, "sleeper" ) ) ) {
				// Sleeper period long enough to count towards a split sleeper, but short of a full reset
				if( off_duty_block >= split_min * 3600 && off_duty_block < 28800 ) {

					// For example, without a co-driver, an earlier 4-hour piece plus this 6-hour
					// piece reaches 10 hours, so the counters restart from the end of the earlier
					// piece.
					boolean split_sleeper = split_sleeper_block + off_duty_block >= split_total * 3600;

					if( split_sleeper ) {
						total_duration = split_total_seconds;
						shift_duration = split_shift;
						drive_duration = split_drive;
					}

					// A shorter piece that does not complete a pair leaves the earlier candidate
					// in place. Otherwise pending 16-hour checks are settled, with the earlier
					// piece's length deducted only when it pairs, and this piece becomes the new
					// candidate.
					if( split_sleeper_block == 0 || split_sleeper || off_duty_block > split_sleeper_block ) {

						if( !split_sleeper ) {
							split_sleeper_block = 0;
						}

						process_potential_16_hour_violations( split_sleeper_block );
						split_sleeper_block = off_duty_block;

						split_total_seconds = 0;
						split_shift = 0;
						split_drive = 0;
					}
				}

				off_duty_block = 0;
			}

			// Despite its name, on_duty_block sums consecutive rest statuses: sleeper, off duty
			// and waiting.
			if( TextUtils.equals( event.type, "sleeper" ) || TextUtils.equals( event.type, "off_duty" ) || TextUtils.equals( event.type, "waiting" ) ) {
				on_duty_block += event.duration;
			}
			if( on_duty_block > 0 && ( next_event == null || !( //
			TextUtils.equals( next_event.type, "sleeper" ) || TextUtils.equals( next_event.type, "off_duty" ) || TextUtils.equals( next_event.type, "waiting" )//
			) ) ) {
				if( on_duty_block >= 1800 ) {
					increment_break_durations( event.end_time_long() - on_duty_block, on_duty_block );
				}

				// Eight hours of rest resets the shift counters, drops any split candidate and
				// settles pending 16-hour checks with nothing deducted.
				if( on_duty_block >= 28800 ) {
					total_duration = 0;
					shift_duration = 0;
					drive_duration = 0;

					split_sleeper_block = 0;
					split_total_seconds = 0;
					split_shift = 0;
					split_drive = 0;

					process_potential_16_hour_violations();
				}

				if( on_duty_block >= 86400 ) {
					last_break_24_hour_end = event.end_time_long();
					cycle_break_required = false;
				}

				// The reset begins where the rest run began, and first_break_period is cleared
				// only after this, so the skip applies to the first rest run alone.
				if( on_duty_block >= reset_hours * 3600 ) {
					add_cycle_reset( event.end_time_long() - on_duty_block );
				}

				first_break_period = false;
				on_duty_block = 0;
			}

			// Limits are checked when a driving run ends. Runs ending before the cutoff are not
			// reported.
			if( drive_block > 0 && ( next_event == null || !TextUtils.equals( next_event.type, "driving" ) ) ) {
				if( event.end_time_long() < cutoff ) {
					drive_block = 0;
					continue;
				}

				if( drive_duration > 46800 ) {
					// The violation covers only the excess, bounded by the start of this run; for
					// example, 13h15m of driving with a 2-hour run ending at T starts at T-900.
					add_violation( "canada_driving_13", Math.max( event.end_time_long() - drive_block, event.end_time_long() - ( drive_duration - 46800 ) ), event.end_time_long() );
				}
				if( shift_duration > 50400 ) {
					add_violation( "canada_duty_14", Math.max( event.end_time_long() - drive_block, event.end_time_long() - ( shift_duration - 50400 ) ), event.end_time_long() );
				}
				if( total_duration > 57600 ) {
					// Deferred, because a later split sleeper piece can still shorten the 16-hour
					// span.
					add_potential_16_hour_violation( total_duration, drive_block, event.end_time_long() );
				}

				TimeHolder e_time = new TimeHolder( event.end_time_long(), time_zone );
				// Splits the driving run at each local midnight and checks the per-date totals of
				// each day it touches.
				for( TimeHolder s_time = new TimeHolder( event.end_time_long() - drive_block, time_zone ); s_time.time < e_time.time; s_time = s_time.tomorrow_beginning_of_day() ) {
					String key = s_time.get_date();

					TimeHolder next_s_time = s_time.tomorrow_beginning_of_day();
					long cycle_duration = cycle_durations.get( key ) != null ? cycle_durations.get( key ) : 0;
					if( cycle_duration > CYCLE_HOURS.get( cycle ) * 3600 ) {
						long drive_start = Math.max( event.end_time_long() - drive_block, s_time.time );
						long drive_end = Math.min( next_s_time.time, event.end_time_long() );
						long violation_start_time = Math.max( drive_start, drive_end - ( cycle_duration - CYCLE_HOURS.get( cycle ) * 3600 ) );
						add_violation( "canada_cycle_" + CYCLE_HOURS.get( cycle ), violation_start_time, drive_end );
					}

					long driving_duration = drive_durations.get( key ) != null ? drive_durations.get( key ) : 0;
					if( driving_duration > 46800 ) {
						long drive_start = Math.max( event.end_time_long() - drive_block, s_time.time );
						long drive_end = Math.min( next_s_time.time, event.end_time_long() );
						add_violation( "canada_daily_driving_13", Math.max( drive_start, drive_end - ( driving_duration - 46800 ) ), drive_end );
					}

					long duration_duration = shift_durations.get( key ) != null ? shift_durations.get( key ) : 0;
					if( duration_duration > 50400 ) {
						long drive_start = Math.max( event.end_time_long() - drive_block, s_time.time );
						long drive_end = Math.min( next_s_time.time, event.end_time_long() );
						add_violation( "canada_daily_duty_14", Math.max( drive_start, drive_end - ( duration_duration - 50400 ) ), drive_end );
					}

					TimeHolder start_of_day_14_ago = s_time.beginning_of_day( -14 );
					// Flags driving on a day unless a 24-hour rest began within 14 days before it.
					// Since last_break_24_hour_end starts at epoch, driving with no such rest in
					// the window is flagged.
					if( last_break_24_hour_end - 86400 < start_of_day_14_ago.time ) {
						long drive_start = Math.max( event.end_time_long() - drive_block, s_time.time );
						long drive_end = Math.min( next_s_time.time, event.end_time_long() );
						add_violation( "canada_break_24", drive_start, drive_end );
					}
					// 252000 seconds is 70 hours.
					if( cycle_break_required && cycle_duration > 252000 ) {
						long drive_start = Math.max( event.end_time_long() - drive_block, s_time.time );
						long drive_end = Math.min( next_s_time.time, event.end_time_long() );
						add_violation( "canada_break_24_70", Math.max( drive_start, drive_end - ( cycle_duration - 252000 ) ), drive_end );
					}
				}

				drive_block = 0;
			}
		}
		process_potential_16_hour_violations();

		allocate_shift_reset_durations();

		// Runs whole days from the cutoff up to the start of end_time's day, so the day still in
		// progress is not judged.
		TimeHolder s_time = new TimeHolder( cutoff, time_zone );
		TimeHolder e_time = new TimeHolder( end_time, time_zone ).beginning_of_day();
		while( s_time.time < e_time.time ) {
			TimeHolder next_s_time = s_time.tomorrow_beginning_of_day();
			String key = s_time.get_date();

			int break_duration = break_durations.get( key ) != null ? break_durations.get( key ) : 0;
			int reset_duration = shift_reset_durations.get( key ) != null ? shift_reset_durations.get( key ) : 0;
			// A day needs 10 hours of break, and at least 2 hours of it must lie outside any
			// 8-hour shift reset.
			if( break_duration < 36000 || break_duration - reset_duration < 7200 ) {
				add_violation( "canada_daily_break_10", s_time.time, next_s_time.time );
			}

			s_time = next_s_time;
		}

		BenchmarkUtil.stop( "CanadaSouthAnalyzer_analyze" );
	}

	private void add_cycle_reset( Long start_time ) {
		if( first_break_period && skip_first_break_period ) {
			return;
		}

		if( cycle_resets == null ) {
			cycle_resets = new ArrayList<CycleReset>();
		}
		// Resets that end at or before the window start are ignored.
		Long end_time = start_time + reset_hours * 3600;

		if( end_time <= this.start_time ) {
			return;
		}

		CycleReset reset = null;
		// A reset the caller already marked rejected, with the same start, end and type, is
		// reported as it is and does not zero the cycle totals.
		for( CycleReset r : resets ) {
			if( r.start_time_long() == start_time && r.end_time_long() == end_time && TextUtils.equals( r.type, reset_type ) && TextUtils.equals( r.status, "rejected" ) ) {
				reset = r;
				break;
			}
		}

		if( reset != null ) {
			cycle_resets.add( reset );
		} else {
			cycle_resets.add( new CycleReset( TimeUtil.convertSecondsToTime( start_time ), TimeUtil.convertSecondsToTime( end_time ), reset_type, "claimed" ) );

			cycle_break_required = TextUtils.equals( cycle, "120_14" );
			TimeHolder s_time = new TimeHolder( start_time, time_zone );
			// Zeroes the cycle totals for the reset's start day and the following cycle days;
			// later on-duty time adds onto these zeros.
			for( int i = 0; i < CYCLE_DAYS.get( cycle ); i++ ) {
				String key = s_time.add_days( i ).get_date();
				cycle_durations.put( key, 0 );
			}
		}
	}

	private void add_violation( String type, Long start_time, Long end_time ) {
		if( violations == null ) {
			violations = new ArrayList<Violation>();
		}

		// Violations still running at the current time stay open-ended
		Long actual_end_time = null;
		if( end_time != now || TextUtils.equals( type, "canada_daily_break_10" ) ) {
			actual_end_time = end_time;
		}

		// Only violations that are open-ended or end after the cutoff are kept.
		if( actual_end_time == null || actual_end_time > cutoff ) {
			violations.add( new Violation( type, TimeUtil.convertSecondsToTime( start_time ), actual_end_time != null ? TimeUtil.convertSecondsToTime( actual_end_time ) : null ) );
		}
	}

	List<PotentialViolation> potential_16_hour_violations;

	private void add_potential_16_hour_violation( int duration, int drive, long end_time ) {
		if( potential_16_hour_violations == null ) {
			potential_16_hour_violations = new ArrayList<PotentialViolation>();
		}

		potential_16_hour_violations.add( new PotentialViolation( duration, drive, end_time ) );
	}

	private void process_potential_16_hour_violations() {
		process_potential_16_hour_violations( 0 );
	}

	/**
	 * reset_seconds is the earlier split sleeper piece, deducted because it does not count toward
	 * the 16-hour span. The list is set to null afterwards and created again on the next add.
	 */
	private void process_potential_16_hour_violations( int reset_seconds ) {
		if( potential_16_hour_violations == null ) {
			potential_16_hour_violations = new ArrayList<PotentialViolation>();
		}

		for( PotentialViolation v : potential_16_hour_violations ) {
			long duration = v.duration - reset_seconds;
			if( duration > 57600 ) {
				add_violation( "canada_duty_16", Math.max( v.end_time - v.drive, v.end_time - ( duration - 57600 ) ), v.end_time );
			}
		}

		potential_16_hour_violations = null;
	}

	private void allocate_shift_reset_durations() {
		for( long[] p : shift_reset_periods ) {
			// Charges 8 hours of each long rest to days, taking from each day only the break
			// beyond its first 2 hours, up to that day's share of the rest.
			long remainder = 28800;

			TimeHolder s_time = new TimeHolder( p[ 0 ], time_zone );
			TimeHolder e_time = new TimeHolder( s_time.time + p[ 1 ], time_zone );
			while( s_time.time < e_time.time && remainder > 0 ) {
				TimeHolder next_s_time = s_time.tomorrow_beginning_of_day();
				int duration = (int)Math.min( e_time.time - s_time.time, next_s_time.time - s_time.time );
				String key = s_time.get_date();
				int break_duration = break_durations.get( key ) != null ? break_durations.get( key ) : 0;
				int reset_duration = shift_reset_durations.get( key ) != null ? shift_reset_durations.get( key ) : 0;

				// For example, a 10-hour rest with 6 hours today and 4 tomorrow, and no other
				// breaks, charges 4 hours today. Tomorrow it charges 2 hours and then the
				// remaining 2, for 4 in all.
				int allocated = (int)Math.min( Math.min( Math.max( break_duration - reset_duration - 3600 * 2, 0 ), duration ), remainder );
				remainder -= allocated;
				reset_duration += allocated;

				if( remainder > 0 ) {

					// Check if break state ended on this day
					if( e_time.time <= next_s_time.time ) {

						// Fill in the rest
						reset_duration += remainder;

					} else {

						// Portion of the break that falls on the next day
						long leftover_duration = Math.min( e_time.time - next_s_time.time, next_s_time.tomorrow_beginning_of_day().time - next_s_time.time );

						// Pulls onto this day whatever the next day's share of the rest could not
						// hold.
						long amount = remainder - leftover_duration;

						if( amount > 0 ) {
							remainder -= amount;
							reset_duration += amount;
						}

					}
				}

				shift_reset_durations.put( key, reset_duration );
				s_time = next_s_time;
			}
		}
	}

	private void increment_durations( Event event ) {
		TimeHolder s_time = new TimeHolder( event.time_long(), time_zone );
		TimeHolder e_time = new TimeHolder( s_time.time + event.duration, time_zone );

		while( s_time.time < e_time.time ) {
			TimeHolder next_s_time = s_time.tomorrow_beginning_of_day();
			int duration = (int)Math.min( e_time.time - s_time.time, next_s_time.time - s_time.time );
			// On-duty time goes to each day's own shift and drive totals, and into cycle totals
			// for that day and the following cycle days. For example, with 7 cycle days, Monday's
			// hour counts toward Monday through Sunday.
			for( int i = 0; i < CYCLE_DAYS.get( cycle ); i++ ) {
				String key = s_time.add_days( i ).get_date();

				if( cycle_durations.get( key ) == null ) {
					cycle_durations.put( key, 0 );
				}
				cycle_durations.put( key, cycle_durations.get( key ) + duration );

				if( i == 0 ) {
					if( shift_durations.get( key ) == null ) {
						shift_durations.put( key, 0 );
					}
					shift_durations.put( key, shift_durations.get( key ) + duration );

					if( TextUtils.equals( event.type, "driving" ) ) {
						if( drive_durations.get( key ) == null ) {
							drive_durations.put( key, 0 );
						}
						drive_durations.put( key, drive_durations.get( key ) + duration );
					}
				}
			}
			s_time = next_s_time;
		}
	}

	private void increment_break_durations( long start_time, int duration ) {
		if( duration >= 28800 ) {
			shift_reset_periods.add( new long[] { start_time, duration } );
		}

		TimeHolder s_time = new TimeHolder( start_time, time_zone );
		TimeHolder e_time = new TimeHolder( s_time.time + duration, time_zone );

		while( s_time.time < e_time.time ) {
			TimeHolder next_s_time = s_time.tomorrow_beginning_of_day();
			int d = (int)Math.min( e_time.time - s_time.time, next_s_time.time - s_time.time );
			if( d >= 1800 ) {
				String key = s_time.get_date();

				if( break_durations.get( key ) == null ) {
					break_durations.put( key, 0 );
				}
				break_durations.put( key, break_durations.get( key ) + d );
			}
			s_time = next_s_time;
		}
	}

	/**
	 * A span past 16 hours that is held until the next split sleeper piece or shift reset decides
	 * how much of it counts.
	 */
	class PotentialViolation {
		long duration;
		long drive;
		long end_time;

		public PotentialViolation( long duration, long drive, long end_time ) {
			this.duration = duration;
			this.drive = drive;
			this.end_time = end_time;
		}
	}

}
