package com.valdelia.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdelia.android.R;
import com.valdelia.android.util.time.TimeUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * One duty-status change: from time on, the driver is in status type until the next Event.
 * type is one of off_duty, sleeper, driving, on_duty and waiting. An off_duty or on_duty Event
 * linked to a start SDS ELD event is a special driving status: personal conveyance or yard move.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event extends BaseModel implements Serializable {

    /**
     * The statuses in button order: the duty-status buttons are tagged with these indexes, and the
     * last two are the special driving statuses.
     */
    public static final List<String> STATUSES = Arrays.asList(
            "off_duty",
            "sleeper",
            "driving",
            "on_duty",
            "waiting",
            "personal_conveyance",
            "yard_move"
    );

    public String type;
    public String time;
    public String location;
    public String notes;

    /**
     * Links to the ELD event this Event was made from or paired with, and to the ELD events that
     * start and end its special driving status.
     */
    public String eld_event_offline_id;
    public String start_sds_eld_event_offline_id;
    public String end_sds_eld_event_offline_id;

    /**
     * Worked out by the analyzers and LogsController: seconds until the next Event (or the end of
     * the range), and the time this Event ends.
     */
    public int duration;
    public long end_time_long;

    /**
     * Cached seconds value of time. 0 means it has not been computed yet.
     */
    private long time_long;

    public Event() {}

    /**
     * A copy that keeps offline_id, so it equals the original.
     */
    public Event(Event event) {
        super(event);
        type = event.type;
        time = event.time;
        location = event.location;
        notes = event.notes;
        eld_event_offline_id = event.eld_event_offline_id;
        start_sds_eld_event_offline_id = event.start_sds_eld_event_offline_id;
        end_sds_eld_event_offline_id = event.end_sds_eld_event_offline_id;
        duration = event.duration;
        end_time_long = event.end_time_long;
        time_long = event.time_long;
    }

    /**
     * status may also be a special driving status from STATUSES: personal conveyance is stored as
     * off_duty and a yard move as on_duty.
     */
    public Event(String time, String status) {
        set_time(time);
        type = type_of_status(status);
    }

    public Event(String time, String status, String location, String notes) {
        this(time, status);
        this.location = location;
        this.notes = notes;
    }

    /**
     * A new Event for a duty-status ELD event (type 1, codes 1 to 5), linked to it. The location
     * is the ELD event's own or its reverse-geocoded one in the user's units.
     */
    public Event(ELDEvent eldEvent, User user) {
        set_time(eldEvent.time);
        type = type_of_code(eldEvent.code);
        location = eldEvent.event_location(user != null && user.metric_units);
        notes = eldEvent.notes;
        eld_event_offline_id = eldEvent.offline_id;
    }

    private static String type_of_status(String status) {
        if (TextUtils.equals(status, "personal_conveyance")) {
            return "off_duty";
        }
        if (TextUtils.equals(status, "yard_move")) {
            return "on_duty";
        }
        return status;
    }

    /**
     * Inverse of ELDEvent.get_code_type for a change of duty status: code 1 is off_duty and code 5
     * waiting. Any other code gives null.
     */
    private static String type_of_code(int code) {
        return code >= 1 && code <= 5 ? STATUSES.get(code - 1) : null;
    }

    public void set_time(String time) {
        this.time = time;
        time_long = TimeUtil.convertTimeToSeconds(time);
    }

    public long time_long() {
        // A time that converts to 0 is converted again on every call. Assigning time directly
        // bypasses this cache, while set_time keeps it in step.
        if (time_long == 0)
            time_long = TimeUtil.convertTimeToSeconds(time);

        return time_long;
    }

    public long end_time_long() {
        return end_time_long;
    }

    /**
     * Rest time for the analyzers: off duty, sleeper berth and waiting.
     */
    @JsonIgnore
    public boolean is_break() {
        return TextUtils.equals(type, "off_duty") || TextUtils.equals(type, "sleeper") || TextUtils.equals(type, "waiting");
    }

    /**
     * An Event made by the ELD (or paired with an ELD event).
     */
    public boolean eld_enabled() {
        return !TextUtils.isEmpty(eld_event_offline_id);
    }

    /**
     * Personal conveyance (off_duty) or yard move (on_duty) that has its start SDS ELD event.
     */
    @JsonIgnore
    public boolean is_special_driving_status() {
        return !TextUtils.isEmpty(start_sds_eld_event_offline_id) && (TextUtils.equals(type, "off_duty") || TextUtils.equals(type, "on_duty"));
    }

    /**
     * type, or personal_conveyance / yard_move for a special driving status.
     */
    @JsonIgnore
    public String get_unique_status() {
        if (is_special_driving_status()) {
            return TextUtils.equals(type, "off_duty") ? "personal_conveyance" : "yard_move";
        }
        return type;
    }

    // Statuses

    /**
     * Same status, a special driving status counting apart from its plain type.
     */
    public static boolean is_event_status_equal(Event event1, Event event2) {
        return event1 != null && event2 != null && TextUtils.equals(event1.get_unique_status(), event2.get_unique_status());
    }

    /**
     * -1 for a status not in STATUSES.
     */
    public static int get_status_index(String status) {
        return STATUSES.indexOf(status);
    }

    /**
     * null for an index outside STATUSES, such as -1.
     */
    public static String get_status(int index) {
        return index >= 0 && index < STATUSES.size() ? STATUSES.get(index) : null;
    }

    public static int get_button_index(Event event) {
        return get_status_index(event.get_unique_status());
    }

    public static String get_status_name(Context context, Event event) {
        int name;
        String status = event.get_unique_status();
        switch (status == null ? "" : status) {
            case "off_duty":
                name = R.string.off_duty;
                break;
            case "sleeper":
                name = R.string.sleeper;
                break;
            case "driving":
                name = R.string.driving;
                break;
            case "on_duty":
                name = R.string.on_duty;
                break;
            case "waiting":
                name = R.string.waiting;
                break;
            case "personal_conveyance":
                name = R.string.off_duty_pc;
                break;
            case "yard_move":
                name = R.string.on_duty_ym;
                break;
            default:
                return null;
        }
        return context.getResources().getString(name);
    }

    public static String get_status_name_abbreviation(Context context, String status) {
        int name;
        switch (status == null ? "" : status) {
            case "off_duty":
                name = R.string.off;
                break;
            case "sleeper":
                name = R.string.sb;
                break;
            case "driving":
                name = R.string.d;
                break;
            case "on_duty":
                name = R.string.on;
                break;
            case "waiting":
                name = R.string.wt;
                break;
            case "personal_conveyance":
                name = R.string.pc;
                break;
            case "yard_move":
                name = R.string.ym;
                break;
            default:
                return null;
        }
        return context.getResources().getString(name);
    }

    /**
     * The colour resource of a duty status, 0 for an unknown one.
     */
    public static int get_color(String type) {
        switch (type == null ? "" : type) {
            case "off_duty":
            case "personal_conveyance":
                return R.color.off_duty;
            case "sleeper":
                return R.color.sleeper;
            case "driving":
                return R.color.driving;
            case "on_duty":
            case "yard_move":
                return R.color.on_duty;
            case "waiting":
                return R.color.waiting;
            default:
                return 0;
        }
    }

    /**
     * The round status icon, 0 for an unknown status.
     */
    public static int get_drawable_round(Event event) {
        switch (event.type == null ? "" : event.type) {
            case "off_duty":
                return R.drawable.circle_button_off_duty;
            case "sleeper":
                return R.drawable.circle_button_sleeper;
            case "driving":
                return R.drawable.circle_button_driving;
            case "on_duty":
                return R.drawable.circle_button_on_duty;
            case "waiting":
                return R.drawable.circle_button_waiting;
            default:
                return 0;
        }
    }

    /**
     * Equality rests only on offline_id, so a copy equals its original.
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof Event && TextUtils.equals(offline_id, ((Event) object).offline_id);
    }

    @Override
    public int hashCode() {
        return offline_id == null ? 0 : offline_id.hashCode();
    }

    @Override
    public String toString() {
        return get_object_type() + "  " + type + "  " + time + "  offline_id: " + offline_id + "  id: " + id
                + "  eld_event_offline_id: " + eld_event_offline_id
                + "  sds: [" + start_sds_eld_event_offline_id + "  " + end_sds_eld_event_offline_id + "]"
                + "  location: " + location + "  notes: " + notes + "  " + sync_status;
    }
}
