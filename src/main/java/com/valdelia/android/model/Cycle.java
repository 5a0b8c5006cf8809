/*
 * Registry of cycle definitions keyed by type string, filled once by the static initializer into
 * CYCLE_TYPES. Each Cycle holds hour and day limits, a metric flag, a map from exception key to
 * its default, reset type strings, string resource ids for display names, and a cargo type. The
 * static helpers look a type up in the registry and answer whether an option applies. The Context
 * overloads first turn a displayed name_list string plus a cargo type back into a type through
 * type(), which resolves resource strings at call time. Several cycles share one name_list
 * resource and differ only by cargo type, which multiple_cargo_options detects.
 */
package com.valdelia.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.valdelia.android.R;
import com.valdelia.android.util.DebugLog;

import java.util.HashMap;
import java.util.Map;

public class Cycle {
    private static final String TAG = "Cycle";

	/**
	 * CARGO_TYPE_NONE equals the literal -1 that the Canada, Texas and Other entries pass as their
	 * cargo type, and that multiple_cargo_options() compares against.
	 */
	public static final int CARGO_TYPE_PROPERTY = 0;
	public static final int CARGO_TYPE_PASSENGER = 1;
	public static final int CARGO_TYPE_OIL_AND_GAS = 2;
	public static final int CARGO_TYPE_NONE = -1;

    /**
     * Each type constant is a CYCLE_TYPES key and is also stored in that entry's type field.
     */
    public static final String CYCLE_60_7 = "60_7";
    public static final String CYCLE_70_8 = "70_8";

    public static final String CYCLE_70_7 = "70_7";
    public static final String CYCLE_80_7 = "80_7";
    public static final String CYCLE_120_14 = "120_14";
    public static final String CYCLE_120_14_NORTH= "120_14_north";

    public static final String CYCLE_TX_70_7 = "tx_70_7";
    public static final String CYCLE_AK_70_7 = "ak_70_7";
    public static final String CYCLE_AK_80_8 = "ak_80_8";
    public static final String CYCLE_OTHER = "Other";

    /**
     * The _p and _o variants carry the passenger and oil-and-gas cargo types and reuse the base
     * cycle's name_list resource, so type() tells them apart only by cargo type.
     */
    public static final String CYCLE_AK_70_7_P = "ak_70_7_p";
    public static final String CYCLE_AK_80_8_P = "ak_80_8_p";
    public static final String CYCLE_AK_70_7_O = "ak_70_7_o";
    public static final String CYCLE_AK_80_8_O = "ak_80_8_o";
    public static final String CYCLE_60_7_P = "60_7_p";
    public static final String CYCLE_70_8_P = "70_8_p";
    public static final String CYCLE_80_8_P = "80_8_p";
    public static final String CYCLE_60_7_O = "60_7_o";
    public static final String CYCLE_70_8_O = "70_8_o";
    public static final String CYCLE_80_8_O = "80_8_o";

    public static final String CYCLE_80_8 = "80_8";

    public static final String CYCLE_CANADA_OIL = "canada_oil";

    // exception keys
    public static final String RESET = "reset";
    /**
     * Exception keys in the exceptions map: the *_options helpers test only whether a key is
     * present, while exception_default() also reads its Boolean.
     */
    public static final String REST_BREAK = "rest_break";
    public static final String SHORT_HAUL = "short_haul";
    public static final String WAIT_TIME = "wait_time";
    public static final String FARM_SCHOOL_BUS = "farm_school_bus";

    /**
     * Instance methods look up the registered Cycle for this type instead of reading their own
     * fields, so a type that is not in CYCLE_TYPES makes them throw NullPointerException.
     */
    public String type;

    /**
     * True only for the five Canada entries, the same set that is_canada_cycle() lists.
     */
    public boolean metric;

    /**
     * For example, 60_7 registers hours 60, days 7 and inspection_days 8; canada_oil and Other
     * register hours 0.
     */
    public int hours;
    public int days;
    public int inspection_days;

    /**
     * A present key means the option is offered and its value is the default; the argument
     * constructor always creates this map, but the no-arg constructor leaves it null, hence the
     * null checks in the helpers.
     */
    public Map<String, Boolean> exceptions;
    /**
     * Index 0 is the normal reset and index 1 the 24-hour-restart reset; Canada entries have a
     * single entry, and the passenger, canada_oil, 80_8_p and Other entries have null.
     */
    public String[] reset_types;

    /**
     * String resource ids, resolved through a Context by name() and name_list().
     */
    private int name;
    private int name_list;

    /**
     * Read through shift_hours(Log), which can override it.
     */
    private int shift_hours;
    public int drive_hours;

    public int cargo_type;

    /**
     * Leaves exceptions and reset_types null and all numeric fields at zero.
     */
    public Cycle() {
    }

    /**
     * Note the argument order: drive_hours comes before shift_hours. Each pair must be {String,
     * Boolean} or the cast throws ClassCastException; a duplicate key keeps the last value, and
     * null pairs gives an empty map rather than null.
     */
    public Cycle(String type, boolean metric, int hours, int days, int inspection_days, Object [][] pairs,
                 String[] reset_types, int name, int name_list, int drive_hours, int shift_hours, int cargo_type) {
        this.type = type;
        this.metric = metric;
        this.hours = hours;
        this.days = days;
        this.inspection_days = inspection_days;
        this.reset_types = reset_types;
        this.name = name;
        this.name_list = name_list;
        this.drive_hours = drive_hours;
        this.shift_hours = shift_hours;
        this.cargo_type = cargo_type;

        exceptions = new HashMap<String, Boolean> ();
        if (pairs != null) {
            for (Object [] pair : pairs) {
                exceptions.put((String)pair[0], (Boolean)pair[1]);
            }
        }
    }

    /**
     * A null log falls through to the configured value; for 60_7 that is 14, or 16 when the log
     * has short_haul set.
     */
    public int shift_hours (Log log) {
        if (log != null && (log.short_haul || log.exception_ca_farm_school_bus)) {
            return 16;
        }
        return shift_hours;
    }
	/**
	 * A null or unknown type yields false, because the map lookup returns null.
	 */
	public static boolean metric (String type) {
        Cycle cycle = CYCLE_TYPES.get(type);
		return cycle != null && CYCLE_TYPES.get(type).metric;
	}

    /**
     * Also false when type() finds no matching cycle.
     */
    public static boolean metric (Context context, String name_list, int cargo_type) {
        return metric (type(context, name_list, cargo_type));
    }

	/**
	 * An unknown type throws NullPointerException on the lookup. For 60_7, false gives "34_hour"
	 * and true gives "24_hour"; for 70_7, true logs an error and returns null because only
	 * "36_hour" exists.
	 */
	public static String reset_type (String type, boolean exception_24_hour_restart) {
        String [] reset_types = CYCLE_TYPES.get(type).reset_types;
        if (reset_types == null) {
            return null;
        }
        if (exception_24_hour_restart && reset_types.length == 1) {
            DebugLog.e(TAG, "cycle " + type + " only has 1 reset_type and does not support exception_24_hour_restart");
            return null;
        }
		return reset_types [exception_24_hour_restart ? 1 : 0];
	}

    /**
     * Uses the registered entry's resource, which matches this.name only for instances taken from
     * the registry.
     */
    public String name (Context context) {
        return context.getResources().getString(CYCLE_TYPES.get(type).name);
    }

    public String name_list (Context context) {
        return context.getResources().getString(CYCLE_TYPES.get(type).name_list);
    }
    
    /**
     * No two entries share both a name_list resource and a cargo type, so type() does not depend
     * on HashMap iteration order.
     */
    public static Map<String, Cycle> CYCLE_TYPES = new HashMap<String, Cycle> ();
    /**
     * Cargo type -1 has no entry, so cargo_type() returns null for such cycles.
     */
    public static Map<Integer, Integer> CARGO_TYPE_STRINGS = new HashMap<Integer,Integer> ();
    static {
    	// US cycles
        CYCLE_TYPES.put(CYCLE_60_7, new Cycle(CYCLE_60_7, false, 60, 7, 8, new Object [][] {
        		{ RESET, false },
        		{ REST_BREAK, false },
                { SHORT_HAUL, false }
        }, new String [] {
        	"34_hour",
        	"24_hour"
        }, R.string.cycle_60_7_name, R.string.cycle_60_7_name_list, 11, 14, CARGO_TYPE_PROPERTY));

        // Null pairs and reset types give an empty exceptions map, so has_options() is false and
        // reset_type() returns null.
        CYCLE_TYPES.put(CYCLE_60_7_P, new Cycle(CYCLE_60_7_P, false, 60, 7, 8, null, null, R.string.cycle_60_7_p_name, R.string.cycle_60_7_name_list, 10, 15, CARGO_TYPE_PASSENGER));

        // The oil-and-gas variants default both reset and wait_time to on.
        CYCLE_TYPES.put(CYCLE_60_7_O, new Cycle(CYCLE_60_7_O, false, 60, 7, 8, new Object [][] {
                { RESET, true },
                { REST_BREAK, false },
                { WAIT_TIME, true },
                { SHORT_HAUL, false }
        }, new String [] {
                "34_hour",
                "24_hour"
        }, R.string.cycle_60_7_o_name, R.string.cycle_60_7_name_list, 11, 14, CARGO_TYPE_OIL_AND_GAS));

        CYCLE_TYPES.put(CYCLE_70_8, new Cycle(CYCLE_70_8, false, 70, 8, 8, new Object [][] {
                { RESET, false },
                { REST_BREAK, false },
                { SHORT_HAUL, false }
        }, new String [] {
                "34_hour",
                "24_hour"
        }, R.string.cycle_70_8_name, R.string.cycle_70_8_name_list, 11, 14, CARGO_TYPE_PROPERTY));

        CYCLE_TYPES.put(CYCLE_70_8_P, new Cycle(CYCLE_70_8_P, false, 70, 8, 8, null, null, R.string.cycle_70_8_p_name, R.string.cycle_70_8_name_list, 10, 15, CARGO_TYPE_PASSENGER));

        CYCLE_TYPES.put(CYCLE_70_8_O, new Cycle(CYCLE_70_8_O, false, 70, 8, 8, new Object [][] {
                { RESET, true },
                { REST_BREAK, false },
                { WAIT_TIME, true },
                { SHORT_HAUL, false }
        }, new String [] {
                "34_hour",
                "24_hour"
        }, R.string.cycle_70_8_o_name, R.string.cycle_70_8_name_list, 11, 14, CARGO_TYPE_OIL_AND_GAS));

        // Canada cycles
        CYCLE_TYPES.put(CYCLE_70_7, new Cycle(CYCLE_70_7, true, 70, 7, 15, null, new String [] {
        	"36_hour"
        }, R.string.cycle_70_7_name, R.string.cycle_70_7_name_list, 13, 14, -1));
        // Canada entries are metric, have no exceptions and have a single reset type, so
        // reset_type() with the 24-hour restart returns null.
        CYCLE_TYPES.put(CYCLE_120_14, new Cycle(CYCLE_120_14, true, 120, 14, 15, null, new String [] {
        	"72_hour"
        }, R.string.cycle_120_14_name, R.string.cycle_120_14_name_list, 13, 14, -1));
        CYCLE_TYPES.put(CYCLE_80_7, new Cycle(CYCLE_80_7, true, 80, 7, 15, null, new String [] {
        	"36_hour"
        }, R.string.cycle_80_7_name, R.string.cycle_80_7_name_list, 15, 18, -1));
        CYCLE_TYPES.put(CYCLE_120_14_NORTH, new Cycle(CYCLE_120_14_NORTH, true, 120, 14, 15, null, new String [] {
        	"72_hour"
        }, R.string.cycle_120_14_north_name, R.string.cycle_120_14_north_name_list, 15, 18, -1));
        // Hours 0 over 24 days, no reset types, and a wait_time option that is off by default.
        CYCLE_TYPES.put(CYCLE_CANADA_OIL, new Cycle(CYCLE_CANADA_OIL, true, 0, 24, 24, new Object [][] {
            { WAIT_TIME, false }
        }, null, R.string.cycle_ca_oil_name, R.string.cycle_ca_oil_name_list, 13, 14, -1));

        // Texas Only cycles
        CYCLE_TYPES.put(CYCLE_TX_70_7, new Cycle(CYCLE_TX_70_7, false, 70, 7, 8, new Object [][] {
                { RESET, false },
        }, new String [] {
            "tx_34_hour",
            "tx_24_hour"
        }, R.string.cycle_tx_70_7_name, R.string.cycle_tx_70_7_name_list, 12, 15, -1));

        // Uses its own ca_ reset strings; drive 12, shift 16.
        CYCLE_TYPES.put(CYCLE_80_8, new Cycle(CYCLE_80_8, false, 80, 8, 8, new Object [][] {
                { RESET, false },
        }, new String [] {
                "ca_34_hour",
                "ca_24_hour"
        }, R.string.cycle_80_8_name, R.string.cycle_80_8_name_list, 12, 16, CARGO_TYPE_PROPERTY));

        // The only entry with FARM_SCHOOL_BUS, so farm_school_bus_options() is true for this type
        // alone.
        CYCLE_TYPES.put(CYCLE_80_8_P, new Cycle(CYCLE_80_8_P, false, 80, 8, 8, new Object [][] {
                { FARM_SCHOOL_BUS, false }
        }, null, R.string.cycle_80_8_p_name, R.string.cycle_80_8_name_list, 10, 15, CARGO_TYPE_PASSENGER));

        CYCLE_TYPES.put(CYCLE_80_8_O, new Cycle(CYCLE_80_8_O, false, 80, 8, 8, new Object [][] {
                { RESET, true },
                { WAIT_TIME, true }
        }, new String [] {
                "ca_34_hour",
                "ca_24_hour"
        }, R.string.cycle_80_8_o_name, R.string.cycle_80_8_name_list, 12, 16, CARGO_TYPE_OIL_AND_GAS));

        // Alaska Only cycles
        CYCLE_TYPES.put(CYCLE_AK_70_7, new Cycle(CYCLE_AK_70_7, false, 70, 7, 8, new Object [][] {
                { RESET, false },
        }, new String [] {
                "ak_34_hour",
                "ak_24_hour"
        }, R.string.cycle_ak_70_7_name, R.string.cycle_ak_70_7_name_list, 15, 20, CARGO_TYPE_PROPERTY));

        // All six Alaska entries allow drive 15 and shift 20; this passenger one has no options.
        CYCLE_TYPES.put(CYCLE_AK_70_7_P, new Cycle(CYCLE_AK_70_7_P, false, 70, 7, 8, null, null, R.string.cycle_ak_70_7_p_name, R.string.cycle_ak_70_7_name_list, 15, 20, CARGO_TYPE_PASSENGER));

        CYCLE_TYPES.put(CYCLE_AK_70_7_O, new Cycle(CYCLE_AK_70_7_O, false, 70, 7, 8, new Object [][] {
                { RESET, true },
                { WAIT_TIME, true }
        }, new String [] {
                "ak_34_hour",
                "ak_24_hour"
        }, R.string.cycle_ak_70_7_o_name, R.string.cycle_ak_70_7_name_list, 15, 20, CARGO_TYPE_OIL_AND_GAS));

        CYCLE_TYPES.put(CYCLE_AK_80_8, new Cycle(CYCLE_AK_80_8, false, 80, 8, 8, new Object [][] {
                { RESET, false }
        }, new String [] {
                "ak_34_hour",
                "ak_24_hour"
        }, R.string.cycle_ak_80_8_name, R.string.cycle_ak_80_8_name_list, 15, 20, CARGO_TYPE_PROPERTY));

        CYCLE_TYPES.put(CYCLE_AK_80_8_P, new Cycle(CYCLE_AK_80_8_P, false, 80, 8, 8, null, null, R.string.cycle_ak_80_8_p_name, R.string.cycle_ak_80_8_name_list, 15, 20, CARGO_TYPE_PASSENGER));

        CYCLE_TYPES.put(CYCLE_AK_80_8_O, new Cycle(CYCLE_AK_80_8_O, false, 80, 8, 8, new Object [][] {
                { RESET, true },
                { WAIT_TIME, true }
        }, new String [] {
                "ak_34_hour",
                "ak_24_hour"
        }, R.string.cycle_ak_80_8_o_name, R.string.cycle_ak_80_8_name_list, 15, 20, CARGO_TYPE_OIL_AND_GAS));

        // Hours, drive and shift are 0, with no exceptions or resets and cargo type -1.
        CYCLE_TYPES.put(CYCLE_OTHER, new Cycle(CYCLE_OTHER, false, 0, 14, 15, null, null, R.string.cycle_other_name, R.string.cycle_other_name_list, 0, 0, -1));

        CARGO_TYPE_STRINGS.put(CARGO_TYPE_PROPERTY, R.string.property);
        CARGO_TYPE_STRINGS.put(CARGO_TYPE_PASSENGER, R.string.passenger);
        CARGO_TYPE_STRINGS.put(CARGO_TYPE_OIL_AND_GAS, R.string.oil_and_gas);
	};

    /**
     * Example: "60_7_o" gives the oil_and_gas string, while "tx_70_7" (cargo type -1) and unknown
     * types give null.
     */
    public static String cargo_type(Context context, String type) {
        Cycle cycle = CYCLE_TYPES.get(type);
        if(cycle != null) {
            Integer res_id = CARGO_TYPE_STRINGS.get(cycle.cargo_type);
            return res_id != null ? context.getResources().getString(res_id) : null;
        }
        return null;
    }

    /**
     * True for the base US and Alaska cycles too, because they register CARGO_TYPE_PROPERTY rather
     * than -1.
     */
    public boolean multiple_cargo_options() {
        return CYCLE_TYPES.get(type).cargo_type != -1;
    }

    /**
     * Counts entries whose name_list resource resolves to the given text and stops at two.
     * Example: the 60_7 list text matches 60_7, 60_7_p and 60_7_o, giving true; the tx_70_7 list
     * text matches once, giving false.
     */
    public static boolean multiple_cargo_options(Context context, String name_list) {
        int this_name_count = 0;
        for(Cycle cycle : CYCLE_TYPES.values()) {
            if (TextUtils.equals(name_list, context.getResources().getString(cycle.name_list))) {
                this_name_count += 1;
            }
            if (this_name_count >= 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Presence of the key is enough, whatever its default; true for 60_7 and 60_7_o, false for
     * 80_8.
     */
    public static boolean short_haul_options(String type) {
        Cycle cycle = CYCLE_TYPES.get(type);
        return cycle != null && cycle.exceptions != null && cycle.exceptions.containsKey(Cycle.SHORT_HAUL);
    }

    public static boolean farm_school_bus_options(String type) {
        Cycle cycle = CYCLE_TYPES.get(type);
        return cycle != null && cycle.exceptions != null && cycle.exceptions.containsKey(Cycle.FARM_SCHOOL_BUS);
    }

	/**
	 * Tests the WAIT_TIME key, which only the oil-and-gas variants and canada_oil register.
	 */
	public static boolean well_site_options (String type) {
		Cycle cycle = CYCLE_TYPES.get(type);
		return cycle != null && cycle.exceptions != null && cycle.exceptions.containsKey (WAIT_TIME);
	}

	/**
	 * True for the US, Texas and Alaska property and oil-and-gas entries; false for passenger,
	 * Canada and Other.
	 */
	public static boolean reset_options (String type) {
		Cycle cycle = CYCLE_TYPES.get (type);
		return cycle != null && cycle.exceptions != null && cycle.exceptions.containsKey (RESET);
	}

    public static boolean reset_options (Context context, String name_list, int cargo_type) { return reset_options (type (context, name_list, cargo_type)); }

    /**
     * Only 60_7, 60_7_o, 70_8 and 70_8_o register REST_BREAK.
     */
    public static boolean rest_break_options (String type) {
        Cycle cycle = CYCLE_TYPES.get (type);
        return cycle != null && cycle.exceptions != null && cycle.exceptions.containsKey (REST_BREAK);
    }

    public static boolean rest_break_options (Context context, String name_list, int cargo_type) { return rest_break_options (type (context, name_list, cargo_type)); }

    /**
     * The containsKey check stops a missing key from unboxing a null Boolean. Example: ("60_7_o",
     * RESET) is true and ("60_7", RESET) is false.
     */
    public static boolean exception_default (String type, String exception) {
        Cycle cycle = CYCLE_TYPES.get (type);
        return cycle != null && cycle.exceptions != null && cycle.exceptions.containsKey (exception) && cycle.exceptions.get(exception);
    }

    public static boolean exception_default (Context context, String name_list, int cargo_type, String exception) { return exception_default (type (context, name_list, cargo_type), exception); }

    /**
     * False for the Canada cycles other than canada_oil, for Other, and for the passenger entries
     * except 80_8_p.
     */
    public static boolean has_options (String type) {
        Cycle cycle = CYCLE_TYPES.get (type);
        return cycle != null && cycle.exceptions != null && cycle.exceptions.size () > 0;
    }

    /**
     * When the list text belongs to just one entry, cargo_type is ignored and that entry wins;
     * when it is shared, the cargo type must match exactly. Example: (60_7 list text, 1) gives
     * "60_7_p", and no match gives null.
     */
    public static String type (Context context, String name_list, int cargo_type) {
        boolean check_cargo_type = Cycle.multiple_cargo_options (context, name_list);

        for(Cycle cycle: CYCLE_TYPES.values()) {
            if(TextUtils.equals(name_list, context.getResources().getString(cycle.name_list))) {
                if(!check_cargo_type || cargo_type == cycle.cargo_type) {
                    return cycle.type;
                }
            }
        }

        return null;
    }

    /**
     * Checks the type against the five Canada constants directly, without a registry lookup.
     */
    public static boolean is_canada_cycle(String type) {
        return type != null && (TextUtils.equals(CYCLE_70_7, type) || TextUtils.equals(CYCLE_120_14, type) ||
                TextUtils.equals(CYCLE_80_7, type) || TextUtils.equals(CYCLE_120_14_NORTH, type) ||
                TextUtils.equals(CYCLE_CANADA_OIL, type) );
    }

    /**
     * An unknown type gives false.
     */
    public static boolean is_passenger_cycle(String type) {
        Cycle cycle = CYCLE_TYPES.get(type);
        return cycle != null && cycle.cargo_type == CARGO_TYPE_PASSENGER;
    }
}
