/*
 * Represents one logged duty or device event and builds it from three sources: a device ELDMessage
 * (createELDEventWithTypeCode), a user-edited Event (createELDEventFromEvent), or an Event applied
 * over a copy of an earlier ELDEvent (createELDEventFromEventAndELDEvent). A two-digit type-code
 * is split into type (tens digit) and code (units digit), so the ELDType_Code constants map onto
 * ELDType. The time string and the time_long seconds cache are kept in step by set_time, or filled
 * later by time_long(). Location comes from the event's own coordinates through reverse geocoding,
 * or from a DriverLocation no more than STALE_LOCATION_TIME seconds from the event time. A
 * location string that equals the computed default text is stored as null, so event_location
 * rebuilds it from city, state, distance and bearing.
 */
package com.valdelia.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.ReverseGeocode;
import com.valdelia.android.util.time.TimeUtil;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ELDEvent extends BaseModel implements Serializable {
    private static final String TAG = ELDEvent.class.getSimpleName();

    public ELDEvent() {}

    /**
     * Copies every field, including the cached time_long, so the copy needs no recompute;
     * createELDEventFromEventAndELDEvent relies on this to carry odometer, engine hours,
     * coordinates and IDs from an earlier event.
     */
    public ELDEvent(ELDEvent e) {
        time = e.time;
        type = e.type;
        code = e.code;
        origin = e.origin;
        status = e.status;

        kilometers_since_last_coordinates = e.kilometers_since_last_coordinates;
        data_diagnostic_status = e.data_diagnostic_status;
        malfunction_status = e.malfunction_status;

        total_kilometers = e.total_kilometers;
        accumulated_kilometers = e.accumulated_kilometers;
        total_engine_hours = e.total_engine_hours;
        elapsed_engine_hours = e.elapsed_engine_hours;

        lat = e.lat;
        lon = e.lon;
        city =e.city;
        state = e.state;
        location = e.location;
        rg_km = e.rg_km;
        rg_brg = e.rg_brg;

        notes = e.notes;

        date_of_certified_record = e.date_of_certified_record;
        driver_id = e.driver_id;
        time_zone = e.time_zone;
        vehicle_id = e.vehicle_id;
        eld_device_id = e.eld_device_id;
        eld_message_offline_id = e.eld_message_offline_id;
        time_long = e.time_long;
    }


    /**
     * The time argument is in seconds and becomes the time string, while time_long stays 0 until
     * time_long() fills it. Integer division gives the split: 13 yields type 1
     * (ChangeOfDutyStatus) and code 3, the Driving entry of ELDType_Code.
     */
    public ELDEvent(long time, int type_code) {
        int type = (int) Math.floor(type_code / 10);
        int code = type_code %10;

        this.type = type;
        this.code = code;
        this.time = TimeUtil.convertSecondsToTime(time);
    }

    /**
     * The message's created_epoch becomes the event time, and its odometer, engine-hour and
     * reverse-geocode fields are copied over. update_attributes reads user.id, so a null user
     * throws NullPointerException.
     */
    public static ELDEvent createELDEventWithTypeCode(ELDMessage m, int code_type, int origin, int status, User user, Integer vehicle_id, Integer eld_device_id) {
        ELDEvent e = new ELDEvent(m.created_epoch, code_type);
        e.update_attributes(user, vehicle_id, eld_device_id, m.offline_id);

        e.origin = origin;
        e.status = status;

        e.total_kilometers = m.veh_odo;
        e.accumulated_kilometers = m.lbb_accumulated_odo;
        e.total_engine_hours = m.veh_eng_hrs;
        e.elapsed_engine_hours = m.lbb_elapsed_hrs;

        // A negative gps_accuracy marks a reading with no usable fix, so the coordinates stay
        // null; set_location_if_acceptable then falls back to the driver location.
        e.lat = m.gps_accuracy < 0.0 ? null : m.gps_lat;
        e.lon = m.gps_accuracy < 0.0 ? null : m.gps_lon;
        e.city = m.lbb_rg_city;
        e.state = m.lbb_rg_state;
        // A null or negative distance or bearing is stored as null rather than kept as a value.
        e.rg_km = m.lbb_rg_km == null || m.lbb_rg_km < 0.0 ? null : m.lbb_rg_km;
        e.rg_brg = m.lbb_rg_brg == null || m.lbb_rg_brg < 0.0 ? null : m.lbb_rg_brg;

        DebugLog.d(TAG, "createELDEventWithCodeType: " + e.toString() + " vehicle_id: " + vehicle_id + " eld_device_id: " + eld_device_id +
                   "    from ELDMessage: " + m.toString());
        return e;
    }

    public static ELDEvent createELDEventFromEvent(Event event, User user, Integer vehicle_id, Integer eld_device_id, String eld_message_offline_id) {
        // returns a shiny new fully-formed ELDEvent object based on the Event passed in

        ELDEvent e = createELDEventFromEventAndELDEvent(event, null);
        e.update_attributes(user, vehicle_id, eld_device_id, eld_message_offline_id);
        DebugLog.d(TAG, "createELDEventWithEvent: " + e.toString() + " vehicle_id: " + vehicle_id + " eld_device_id: " + eld_device_id);
        return e;
    }

    /**
     * With a null second argument the fields start empty. Otherwise they start as a copy of that
     * event, and time, type, code, origin, status and location are then overwritten from the
     * Event.
     */
    public static ELDEvent createELDEventFromEventAndELDEvent(Event event, ELDEvent deactivated_eld_event) {
        // returns a shiny new fully-formed ELDEvent object based on the Event passed in
        ELDEvent e;
        if(deactivated_eld_event == null)
            e = new ELDEvent();
        else
            e = new ELDEvent(deactivated_eld_event);

        // A time mismatch is only logged, and the Event's time wins on the next line.
        if(deactivated_eld_event != null && !TextUtils.equals(event.time, deactivated_eld_event.time)) {
            DebugLog.e(TAG, "createELDEvent times do not match: " + event.toString() + "    " + deactivated_eld_event.toString());
        }
        // set_time refreshes time_long along with the string, so a copied event does not keep the
        // old cached seconds.
        e.set_time(event.time);
        e.set_type_code(event.type);

        e.origin = ELDOrigin.EditedOrEnteredByDriver;
        e.status = ELDStatus.Active;

        // This runs last because set_location compares against the default text built from city,
        // state, rg_km and rg_brg, which come from the copied event.
        e.set_location(event.location);

        DebugLog.d(TAG, "createELDEventFromEventAndELDEvent: " + e.toString() + "    from Event: " + event.toString() +
                    "    and ELDEvent: " + (deactivated_eld_event == null ? null : deactivated_eld_event.toString()));
        return e;
    }

    public void set_location(String new_location) {
        // records the location string if it is not the default location
        String default_location_km = default_location(true);
        String default_location_miles = default_location(false);

        // When no default text can be built, any value is kept. Otherwise a value equal to either
        // the metric or the non-metric default becomes null, so a copied default does not
        // overwrite a later geocode.
        location = TextUtils.isEmpty(default_location_km) || !TextUtils.equals(new_location, default_location_km) && !TextUtils.equals(new_location, default_location_miles) ? new_location : null;
        DebugLog.v(TAG, "set_location: [" + new_location + "] --> [" + location + "]  default: [" + default_location_km + "]");
    }

    /**
     * Unknown strings return 0, which is ELDType_Code.Undefined. A null string throws
     * NullPointerException, because a Java switch on a String dereferences it.
     */
    public static int get_code_type(String new_type) {
        int code_type = 0;

        switch (new_type) {
            case "off_duty":
                code_type = ELDType_Code.ChangeOfDutyStatus_OffDuty;
                break;
            case "sleeper":
                code_type = ELDType_Code.ChangeOfDutyStatus_SleeperBerth;
                break;
            case "driving":
                code_type = ELDType_Code.ChangeOfDutyStatus_Driving;
                break;
            case "on_duty":
                code_type = ELDType_Code.ChangeOfDutyStatus_OnDuty;
                break;
            case "waiting":
                code_type = ELDType_Code.ChangeOfDutyStatus_Waiting;
                break;
        }
        return code_type;
    }

    /**
     * Uses the same mapping as get_code_type, so an unknown string sets type 0 and code 0.
     */
    public void set_type_code(String new_type) {
        int code_type = 0;

        switch (new_type) {
            case "off_duty":
                code_type = ELDType_Code.ChangeOfDutyStatus_OffDuty;
                break;
            case "sleeper":
                code_type = ELDType_Code.ChangeOfDutyStatus_SleeperBerth;
                break;
            case "driving":
                code_type = ELDType_Code.ChangeOfDutyStatus_Driving;
                break;
            case "on_duty":
                code_type = ELDType_Code.ChangeOfDutyStatus_OnDuty;
                break;
            case "waiting":
                code_type = ELDType_Code.ChangeOfDutyStatus_Waiting;
                break;
        }
        set_type_code_helper(code_type);
    }

    /**
     * Splits code_type into its tens and units digits, for example 32 into type 3 and code 2
     * (YardMoves).
     */
    public void set_type_code_helper(int code_type) {
        int type = (int) Math.floor(code_type / 10);
        int code = code_type %10;
        this.type = type;
        this.code = code;
    }

    /**
     * Own coordinates win, and are reverse geocoded only when city or state is missing. Otherwise
     * a driver location is used only when the event time is within STALE_LOCATION_TIME of now.
     * Returns false, leaving fields unchanged, when neither source applies.
     */
    public boolean set_location_if_acceptable(Context context, DriverLocation newest_location) {
        // returns true if the location was set
        boolean success = false;

        if(this.lat != null && this.lon != null) {
            // Reverse geocode the location if the city or state are empty
            if (TextUtils.isEmpty(this.city) || TextUtils.isEmpty(this.state)) {
                // found the location - reverse geocode it
                ReverseGeocode rg = new ReverseGeocode();
                ReverseGeocode.ReverseGeocodeLocation rg_loc = rg.reverse_geocode(context, this.lat, this.lon);
                this.reverse_geocode(rg_loc);
            }
            success = true;
        }
        // or grab the location info from the driver_location if it has not expired
        else if(newest_location != null && Math.abs(System.currentTimeMillis() / 1000 - this.time_long()) <= STALE_LOCATION_TIME) {
            this.reverse_geocode(newest_location);
            success = true;

            // reset the location if its just defaulting back to the default location string (so it won't get saved and keep the default text)
            if(TextUtils.equals(this.location, this.default_location(false)) || TextUtils.equals(this.location, this.default_location(true))) {
                DebugLog.v(TAG, "location is default location so setting it to null");
                this.location = null;
            }
        }
        return success;
    }

    /**
     * Copies coordinates as well as the geocode fields, replacing whatever the event held.
     */
    private void reverse_geocode(DriverLocation loc) {
        this.lat = loc.lat;
        this.lon = loc.lon;
        this.city = loc.city;
        this.state = loc.state;
        this.rg_km = loc.rg_km;
        this.rg_brg = loc.rg_brg;
    }

    /**
     * Leaves lat and lon unchanged, and maps the geocoder's jurisdiction into state.
     */
    private void reverse_geocode(ReverseGeocode.ReverseGeocodeLocation rg_loc) {
        this.city = rg_loc.city;
        this.state = rg_loc.jurisdiction;
        this.rg_km = rg_loc.distance;
        this.rg_brg = rg_loc.bearing;
    }

    /**
     * Uses the same window test as set_location_if_acceptable, inverted.
     */
    public boolean is_too_old_for_gps_update() {
        return Math.abs(System.currentTimeMillis() / 1000 - this.time_long()) > STALE_LOCATION_TIME;
    }

    /**
     * Copies the driver id and time zone from user, so user must be non-null.
     */
    public void update_attributes(User user, Integer vehicle_id, Integer eld_device_id, String eld_message_offline_id) {
        driver_id = user.id;
        this.time_zone = user.time_zone;
        this.vehicle_id = vehicle_id;
        this.eld_device_id = eld_device_id;
        this.eld_message_offline_id = eld_message_offline_id;
    }

    public void set_time(String time) {
        this.time = time;
        time_long = TimeUtil.convertTimeToSeconds(time);
    }

    /**
     * Treats 0 as "not yet computed", so a time that converts to exactly 0 seconds is converted
     * again on every call.
     */
    public long time_long() {
        // lazily computes the seconds value of time
        if (time_long == 0L) {
            time_long = TimeUtil.convertTimeToSeconds(time);
        }
        return time_long;
    }

    /**
     * set_location passes true for the value it names km and false for the one it names miles.
     */
    public String default_location(boolean displayMetric) {
        return ReverseGeocode.displayLocation(city, state, rg_km, rg_brg, displayMetric);
    }

    /**
     * A non-null location is returned even when it is an empty string. Only the computed default
     * is turned into "" when empty or null.
     */
    public String event_location(boolean displayMetric) {
        // prefers the explicit location, otherwise the reverse geocoded one, otherwise empty
        String default_location = default_location(displayMetric);
        if (location != null) {
            default_location = location;
        } else if (TextUtils.isEmpty(default_location)) {
            default_location = "";
        }
        return default_location;
    }

    public static final int TYPE_NONE = 0;
    public static final int TYPE_PERSONAL_CONVEYANCE = 1;
    public static final int TYPE_YARD_MOVE = 2;

    /**
     * Window, in seconds, that both set_location_if_acceptable and is_too_old_for_gps_update test
     * against.
     */
    public static final int STALE_LOCATION_TIME = 300 ;  // 5 minutes in seconds

    public int type;
    public int code;
    public String time;
    public int origin;
    public int status;
    public int kilometers_since_last_coordinates; // TODO integrate this? Would need a calculation

    public boolean data_diagnostic_status; // TODO integrate this
    public boolean malfunction_status; // TODO integrate this

    public Double total_kilometers;
    public Double accumulated_kilometers;

    public Double total_engine_hours;
    public Double elapsed_engine_hours;

    public Double lat;
    public Double lon;
    public String city;
    public String state;
    public String location;
    public Double rg_km;
    public Double rg_brg;

    public String notes;


    public String date_of_certified_record;
    public int driver_id;
    public String time_zone;
    public Integer vehicle_id;
    public Integer eld_device_id;
    public String eld_message_offline_id;
    public long time_long; // cached seconds value of time

    public class ELDType {
        public final static int Undefined = 0;
        public final static int ChangeOfDutyStatus = 1;
        public final static int IntermediateRecording = 2;
        public final static int ChangeInSpecialDrivingCategory = 3;
        public final static int CertificationOfDriverDailyRecord = 4;
        public final static int LogInOrOut = 5;
        public final static int EnginePowerUpOrShutDown = 6;
        public final static int MalfunctionOrDataDiagnosticEvent = 7;
    }

    /**
     * The tens digit of each value equals the ELDType constant it belongs to, which the
     * constructor and set_type_code_helper rely on when splitting.
     */
    public class ELDType_Code {
        public final static int Undefined = 0;
        public final static int ChangeOfDutyStatus_OffDuty = 11;
        public final static int ChangeOfDutyStatus_SleeperBerth = 12;
        public final static int ChangeOfDutyStatus_Driving = 13;
        public final static int ChangeOfDutyStatus_OnDuty = 14;
        public final static int ChangeOfDutyStatus_Waiting = 15;
        public final static int IntermediateRecording_ConventionalLocationPrecision = 21;
        public final static int IntermediateRecording_ReducedLocationPrecision = 22;
        public final static int ChangeInSpecialDrivingCategory_PC_YM_WT_Cleared = 30;
        public final static int ChangeInSpecialDrivingCategory_AuthorizedPersonalUseOfCMV = 31; // the "PC" status
        public final static int ChangeInSpecialDrivingCategory_YardMoves = 32;                 // the "YM" status
        public final static int LogInOrOut_LogIn = 51;
        public final static int LogInOrOut_LogOut = 52;
        public final static int EnginePowerUpOrShutDown_PowerUpWithConventionalLocationPrecision = 61;
        public final static int EnginePowerUpOrShutDown_PowerUpWithReducedLocationPrecision = 62;
        public final static int EnginePowerUpOrShutDown_ShutDownWithConventionalLocationPrecision = 63;
        public final static int EnginePowerUpOrShutDown_ShutDownWithReducedLocationPrecision = 64;
        public final static int MalfunctionOrDataDiagnosticEvent_MalfunctionLogged = 71;
        public final static int MalfunctionOrDataDiagnosticEvent_MalfunctionCleared = 72;
        public final static int MalfunctionOrDataDiagnosticEvent_DiagnosticLogged = 73;
        public final static int MalfunctionOrDataDiagnosticEvent_DiagnosticCleared = 74;
    }

    public class ELDOrigin {
        public final static int Undefined = 0;
        public final static int AutomaticallyRecordedByELD = 1;
        public final static int EditedOrEnteredByDriver = 2;
        public final static int EditRequestedByAuthenticatedUserOtherThanDriver = 3;
        public final static int AssumedFromUnidentifiedDriverProfile = 4; // used when an event is moved from an unidentified driver profile to an authenticated driver
    }

    public class ELDStatus {
        public final static int Undefined = 0;
        public final static int Active = 1;
        public final static int InactiveChanged = 2;
        public final static int InactiveChangeRequested = 3;
        public final static int InactiveChangeRejected = 4;
    }

    /**
     * Single-line dump used in the DebugLog calls above.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("" + get_object_type() + " type: " + type + "  code: " + code + "  status: " + status + "  origin: " + origin + "  " + time + "  offline_id: " + offline_id + "  eld_message_offline_id: " + eld_message_offline_id + "  driver_id: " + driver_id + "  vehicle_id: " + vehicle_id + "  km: " + total_kilometers + "  [" + lat + "  " + lon + "  " + city + "  " + state + "]  location: " + location + "  " + sync_status);
        return sb.toString();
    }
}
