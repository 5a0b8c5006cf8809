/*
 * Holds one message reported by the logging device, read by Jackson with unknown JSON fields
 * ignored. The type string is meant to match one of the string constants below.
 * ELDEvent.createELDEventWithTypeCode reads created_epoch, the odometer and engine-hour fields,
 * the gps_ fields and the lbb_rg_ fields to build an event. Messages are matched by offline_id
 * plus created_epoch.
 */
package com.valdelia.android.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ELDMessage extends BaseModel implements Serializable {

    /**
     * offline_id starts as null, while parent_id and updated_at start as empty strings.
     */
    public ELDMessage() {
        offline_id = null;
        parent_id = "";
        updated_at = "";
    }

    public static final String BOOTUP = "bootup";
    public static final String SRA_RECEIVED = "sra_received";
    public static final String SRA_COMPLETED = "sra_completed";
    public static final String ENGINE_START = "engine_start";
    public static final String ENGINE_STOP = "engine_stop";

    public static final String HOURLY_BREADCRUMB = "hourly_breadcrumb";
    public static final String BREADCRUMB = "breadcrumb";
    public static final String INTERMEDIATE_DRIVING = "intermediate_driving";
    public static final String VEHICLE_MOVING = "vehicle_moving";
    public static final String VEHICLE_STOPPED = "vehicle_stopped";

    public static final String ECU_IDENTIFIED = "ecu_identified";
    public static final String SEND_OTA_UPGRADE = "send_ota_upgrade";
    public static final String BAD_CLOCK = "bad_clock";
    public static final String BATCH = "batch";
    public static final String MOBILE_DISCONNECTED = "mobile_disconnected";
    public static final String PROCESS_RESTARTED = "process_restarted";
    public static final String REBOOT = "reboot";
    public static final String UNEXPECTED_DRIVER = "unexpected_driver";

    public static final String AUTH_FAILED = "auth_failed";
    public static final String AUTH = "auth";
    public static final String SOCKET_CONNECTED = "socket_connected";
    public static final String SOCKET_BUSY = "socket_busy";

    public static final String HEARTBEAT = "heartbeat";
    public static final String OTA_UPGRADE_RECEIVED = "ota_upgrade_received";

    /**
     * Each constant is a distinct power of two, so several can be held together in one int such as
     * reason.
     */
    public class Reason {
        public static final int UNKNOWN = 0x0001;
        public static final int TIMED = 0x0002;
        public static final int EXCEPTION = 0x0004;
        public static final int REQUESTED = 0x0008;
        public static final int HOURLY = 0x0010;
        public static final int DAILY = 0x0020;
        public static final int VIN_CHG = 0x0040;
        public static final int ELD_EVENT = 0x0080;
        public static final int ACTIVE_DTC = 0x0100;
        public static final int INTERMITTENT_DTC = 0x0200;
        public static final int OPERATING_SYS = 0x0400;
        public static final int NETWORK = 0x0800;
        public static final int APPLICATION = 0x1000;
        public static final int ALTERNATE = 0x2000;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(get_object_type() + "  " + type + "  created: " + created_epoch + "  sent: " + sent_epoch + "  veh_odo: " + veh_odo + "  driver_id_was: " + driver_id_was + " driver_id: " + driver_id + "  [" + gps_lat + ", " + gps_lon + " gps_accuracy: " + gps_accuracy + "]  " + offline_id + " event_id: " + event_id + " num_events: " + num_events);
        return sb.toString();
    }

    /**
     * Two messages whose offline_id values are both null count as equal when their epochs match.
     * Because the parameter type is ELDMessage, this method is picked only when the argument's
     * static type is ELDMessage.
     */
    public boolean equals(ELDMessage other) {
        return other != null && TextUtils.equals(offline_id, other.offline_id) && this.created_epoch == other.created_epoch;
    }

    public String model;

    public long sent_epoch;
    /**
     * Read as seconds by ELDEvent, which converts it into the event's time string.
     */
    public long created_epoch;
    public Integer driver_id_was;
    public Integer driver_id;
    public String identifier;
    /**
     * Copied into ELDEvent.accumulated_kilometers, while lbb_elapsed_hrs goes to
     * elapsed_engine_hours.
     */
    public double lbb_accumulated_odo;
    public double lbb_elapsed_hrs;
    public int sw_pkg_version;
    public String type;
    public String hour;
    public int event_id;
    public boolean broke_out;
    public int num_events;     // the number of events included in this ELDMessage

    // Vehicle Info
    public boolean forcible;
    public boolean forced;
    /**
     * Copied into ELDEvent.total_kilometers, while veh_eng_hrs goes to total_engine_hours.
     */
    public double veh_odo;
    public double veh_eng_hrs;
    public String vin;

    // GPS Data
    public double gps_accuracy;
    public double gps_lat;
    public double gps_lon;
    public int    gps_num_sv;
    public double gps_spd;
    public int    gps_fix_type;

    // Reverse Geocode
    public String  lbb_rg_city;
    public String  lbb_rg_state;
    /**
     * Null or negative distance and bearing are stored as null on the ELDEvent built from this
     * message.
     */
    public Double  lbb_rg_km;
    public Double  lbb_rg_brg;

    public String   lbb_diag_type;
    public String   lbb_diag_value;

    public int reason;

    public boolean checksum_valid;

    public boolean success;
    /**
     * The server requested action this message reports on (sra_received / sra_completed).
     */
    public int sra_id;

    public String nonce;

}
