/*
 * Carries a duty cycle name and five exception flags between a User, which holds a primary and a
 * secondary set, and a Log. A setting is built from either source and written onto a Log by
 * updateLog. validate_cycle_settings then prunes the log so it keeps only the exceptions its cycle
 * offers. That pruning also ties the log's short_haul flag to the short-haul exception.
 */
package com.valdelia.android.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdelia.android.util.DebugLog;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CycleSetting implements Serializable {

	private static final String TAG = "CycleSetting";

	public String cycle;
	
	public boolean exception_24_hour_restart;
	public boolean exception_ca_farm_school_bus;
	public boolean exception_wait_time;
	public boolean exception_8_hour_break;
	public boolean exception_short_haul;
	public boolean short_haul;
	
	public CycleSetting(final Log log) {
		this.cycle = log.cycle;
		this.exception_24_hour_restart = log.exception_24_hour_restart;
		this.exception_8_hour_break = log.exception_8_hour_break;
		this.exception_wait_time = log.exception_wait_time;
		this.exception_short_haul = log.exception_short_haul;
		this.exception_ca_farm_school_bus = log.exception_ca_farm_school_bus;
	}
	
	public CycleSetting(final User user, final boolean primary_cycle) {
		super();
		// A null user leaves the cycle null and every exception false.
		if (user == null)
			return;
		
		// Asking for the secondary set when the user has none logs an error and keeps those
		// defaults instead of reading cycle2 and the flags ending in 2.
		if (!user.secondary_cycle() && !primary_cycle) {
			DebugLog.e(TAG, "error -- no secondary cycle");
			return;
		}
		
		// True picks the unsuffixed user fields; false picks the fields ending in 2, for the cycle
		// and each exception alike.
		this.cycle = (primary_cycle ? user.cycle : user.cycle2);
		
		this.exception_24_hour_restart = (primary_cycle ? user.exception_24_hour_restart : user.exception_24_hour_restart2);
		this.exception_8_hour_break = (primary_cycle ? user.exception_8_hour_break : user.exception_8_hour_break2);
		this.exception_wait_time = (primary_cycle ? user.exception_wait_time : user.exception_wait_time2);
		this.exception_short_haul = (primary_cycle ? user.exception_short_haul : user.exception_short_haul2);
		this.exception_ca_farm_school_bus = (primary_cycle ? user.exception_ca_farm_school_bus : user.exception_ca_farm_school_bus2);
	}

	public static void updateLogFromUser(Log log, User user, Boolean primary_cycle){
		// A null user or a null primary_cycle leaves the log untouched, and the Boolean is unboxed
		// only after this check.
		if(user == null || primary_cycle == null)
			return;
		CycleSetting cycle_setting = new CycleSetting(user, primary_cycle);
		cycle_setting.updateLog(log);
	}

	/**
	 * After the copy, validation resets to false any flag the new cycle does not allow.
	 */
	public void updateLog(Log log){
		log.cycle = cycle;
		log.exception_24_hour_restart = exception_24_hour_restart;
		log.exception_8_hour_break = exception_8_hour_break;
		log.exception_wait_time = exception_wait_time;
		log.exception_short_haul = exception_short_haul;
		log.exception_ca_farm_school_bus = exception_ca_farm_school_bus;

		validate_cycle_settings(log);
	}

	public static void validate_cycle_settings(Log log){
		// clear exceptions that the log's cycle does not offer
		String this_cycle = log.cycle;

		// Each check asks Cycle whether the cycle offers that option, and forces the matching flag
		// off if not. Example: a cycle without short-haul options clears exception_short_haul, and
		// the final step then clears short_haul too.
		if (!Cycle.reset_options(this_cycle)) {
			log.exception_24_hour_restart = false;
		}
		if (!Cycle.rest_break_options(this_cycle)) {
			log.exception_8_hour_break = false;
		}
		if (!Cycle.well_site_options(this_cycle)) {
			log.exception_wait_time = false;
		}
		if (!Cycle.short_haul_options(this_cycle)) {
			log.exception_short_haul = false;
		}
		if (!Cycle.farm_school_bus_options(this_cycle)) {
			log.exception_ca_farm_school_bus = false;
		}

		// short_haul stays true only if it was already true and the short-haul exception survived
		// the checks above.
		log.short_haul = (log.short_haul && log.exception_short_haul);
	}

	public boolean equals(Object o) {
		if (! (o instanceof CycleSetting))
			return false;
		
		CycleSetting c = (CycleSetting)o;
		// TextUtils.equals treats two null cycles as equal, and short_haul takes no part in the
		// comparison.
		return
			TextUtils.equals(cycle, c.cycle) &&
			exception_24_hour_restart == c.exception_24_hour_restart &&
			exception_8_hour_break == c.exception_8_hour_break &&
			exception_wait_time == c.exception_wait_time &&
			exception_short_haul == c.exception_short_haul &&
			exception_ca_farm_school_bus == c.exception_ca_farm_school_bus;
	}

	public String toString() {
		String str = "";
		str += "cycle_setting: " + cycle;
		str += "    exception_24_hour_restart: " + exception_24_hour_restart;
		str += "    exception_8_hour_break: " + exception_8_hour_break;
		str += "    exception_wait_time: " + exception_wait_time;
		str += "    exception_short_haul: " + exception_short_haul;
		str += "    exception_ca_farm_school_bus: " + exception_ca_farm_school_bus;
		return str;
	}
}
