/*
 * Models an inspection report with its odometer, status, signatures, defects and the tractor and
 * trailers it covers, mapped from JSON and serializable. A tractor is stored either as a known
 * vehicle_id resolved through GlobalData or as a typed tractor_num for free-form vehicles;
 * set_vehicle and get_vehicle convert between a Vehicle and that pair. A separate temporary
 * selection of several vehicles is kept as an id list plus a comma-joined number string, written
 * by save_temp_vehicles and read back by get_temp_vehicles. The display, violation and
 * unknown-status checks read the status through status(), which forces satisfactory when there are
 * no defects.
 */
package com.valdelia.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdelia.android.R;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.time.TimeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InspectionReport extends BaseModel implements Serializable {

    private static final String TAG = "InspectionReport";

    /**
     * Accepted values of status; status_string_id maps each to a string resource and any other
     * value to the unknown label.
     */
    public static final String STATUS_SATISFACTORY = "satisfactory";
    public static final String STATUS_CORRECTED = "corrected";
    public static final String STATUS_HARMLESS = "harmless";

    public String time;
    public Integer odometer;
    public String status; // satisfactory|corrected|harmless
    public String driver_signed_at;
    public String driver_signature_url; // Uploaded signature
    public String driver_signature_filename;
    public String mechanic_signed_at;
    public String mechanic_signature_url; // Uploaded signature
    public String mechanic_signature_filename;
    public String carrier_name;
    public String tractor_num;  // Used for manually-entered values
    public String location;
    public Integer vehicle_id;
    public List<Defect> defects;
    /**
     * Insertion-ordered set, so duplicate trailer numbers collapse and the display string keeps
     * entry order.
     */
    public LinkedHashSet<String> trailer_nums = new LinkedHashSet<>();
    @Deprecated
    public String trailer_1_num;
    @Deprecated
    public String trailer_2_num;

    /**
     * Cached epoch seconds of time; zero means not yet computed, see time_long().
     */
    private long time_long;
    public String local_driver_signature_url;       // Used for local display only
    public String local_mechanic_signature_url;     // Used for local display only

    /**
     * Comma-joined numbers of the free-form vehicles in the temporary selection; the known
     * vehicles of that selection live in temp_vehicle_ids.
     */
    private String temp_tractor_num;
    private List<Integer> temp_vehicle_ids = new ArrayList<>();

    // Constructors

    public InspectionReport() {
        // Default constructor required for POJO deserialization
    }

    /**
     * The new report shares the defects list, trailer set and temp id list with the source,
     * because copy_attributes assigns references.
     */
    public InspectionReport(InspectionReport i) {
        copy_attributes(i);
    }

    public InspectionReport(String offline_id) {
        super(offline_id);
    }

    /**
     * Assigns each instance field declared in this class from i, including the cached time and the
     * temporary selection; collections are shared, not duplicated, so a change to one report's
     * lists shows in both.
     */
    public void copy_attributes(InspectionReport i) {
        time = i.time;
        odometer = i.odometer;
        status = i.status;
        driver_signed_at = i.driver_signed_at;
        driver_signature_url = i.driver_signature_url;
        driver_signature_filename = i.driver_signature_filename;
        mechanic_signed_at = i.mechanic_signed_at;
        mechanic_signature_url = i.mechanic_signature_url;
        mechanic_signature_filename = i.mechanic_signature_filename;
        carrier_name = i.carrier_name;
        tractor_num = i.tractor_num;
        location = i.location;
        vehicle_id = i.vehicle_id;
        defects = i.defects;
        trailer_nums = i.trailer_nums;

        time_long = i.time_long;
        local_driver_signature_url = i.local_driver_signature_url;
        local_mechanic_signature_url = i.local_mechanic_signature_url;

        temp_tractor_num = i.temp_tractor_num;
        temp_vehicle_ids = i.temp_vehicle_ids;

        trailer_1_num = i.trailer_1_num;
        trailer_2_num = i.trailer_2_num;
    }

    // Setters

    public synchronized void set_vehicle(Vehicle vehicle) {
        // Afterwards only one of the pair carries the vehicle: a known vehicle sets vehicle_id and
        // blanks tractor_num, a free-form one clears vehicle_id and keeps its typed number, and
        // null clears both.
        if (vehicle != null) {
            vehicle_id = vehicle.free_form() ? null : Integer.valueOf(vehicle.id);
            tractor_num = vehicle.free_form() ? vehicle.number : "";
        }
        else {
            vehicle_id = null;
            tractor_num = "";
        }
        DebugLog.d(TAG, "set_vehicle: " + (vehicle != null ? vehicle.toString() : null) + "  vehicle_id: " + vehicle_id + "  tractor_num: " + tractor_num);
    }

    // Getters

    public String get_vehicle_number_display(Context context) {
        Vehicle vehicle = get_vehicle(context);
        if (vehicle == null) return "";
        return vehicle.number;
    }

    /**
     * Prefers vehicle_id looked up through GlobalData and only then builds a free-form Vehicle
     * from tractor_num; returns null when neither is set.
     */
    public Vehicle get_vehicle(Context context) {
        Vehicle vehicle = null;
        if (vehicle_id != null) {
            vehicle = GlobalData.getInstance().getVehicle(context, vehicle_id);
        }
        else if (!TextUtils.isEmpty(tractor_num)) {
            vehicle = new Vehicle(tractor_num);
        }
        DebugLog.d(TAG, "get_vehicle: " + vehicle_id + "  " + (vehicle == null ? null : vehicle.toString()));
        return vehicle;
    }

    public synchronized void add_temp_vehicle_id(Integer vehicle_id) {
        // Null and already-present ids are skipped, so each id appears at most once.
        if (!temp_vehicle_ids.contains(vehicle_id) && vehicle_id != null) {
            temp_vehicle_ids.add(vehicle_id);
        }
    }

    /**
     * Known ids are resolved first, so known vehicles come before free-form ones; ids whose lookup
     * returns null are dropped.
     */
    public List<Vehicle> get_temp_vehicles(Context context) {
        List<Vehicle> vehicles = new ArrayList<>();
        if (temp_vehicle_ids != null && temp_vehicle_ids.size() > 0) {
            for (int id : temp_vehicle_ids) {
                Vehicle vehicle = GlobalData.getInstance().getVehicle(context, id);
                if (vehicle != null) {
                    vehicles.add(vehicle);
                }
            }
        }

        if (!TextUtils.isEmpty(temp_tractor_num)) {
            // Splits the string built by save_temp_vehicles back into one free-form Vehicle per
            // number; e.g. "A1,B2" yields two vehicles.
            String[] temp_tractor_nums = temp_tractor_num.split(",");
            for (String num : temp_tractor_nums) {
                vehicles.add(new Vehicle(num));
            }
        }

        return vehicles;
    }

    public void save_temp_vehicles(List<Vehicle> vehicles) {
        // Replaces the previous selection instead of merging into it.
        temp_vehicle_ids.clear();
        temp_tractor_num = "";
        for (Vehicle vehicle : vehicles) {
            if (vehicle.free_form()) {
                // The comma goes in only after the first number, so free-form vehicles A1 then B2
                // give "A1,B2".
                temp_tractor_num += (TextUtils.isEmpty(temp_tractor_num) ? "" : ",") + vehicle.number;
            }
            else {
                add_temp_vehicle_id(vehicle.id);
            }
        }
        // Trims only the ends of the joined string; spaces next to inner commas stay.
        temp_tractor_num = temp_tractor_num.trim();
    }

    /**
     * Joins the non-empty trailer numbers with ", " in set order; e.g. {"T1", "", "T2"} gives "T1,
     * T2", and a null or empty set gives "".
     */
    public String get_trailer_numbers_display(Context context) {
        String trailer_numbers = "";

        if (trailer_nums != null && trailer_nums.size() > 0) {
            for (String num : trailer_nums) {
                GlobalData.getInstance().getVehicle(context, id);
                if (!TextUtils.isEmpty(num)) {
                    trailer_numbers = TextUtils.isEmpty(trailer_numbers) ? num : trailer_numbers + ", " + num;
                }
            }
        }
        DebugLog.d(TAG, "trailer_numbers: " + trailer_numbers + "  " + "trailer_nums: " + (trailer_nums == null ? null : trailer_nums.toString()));
        return trailer_numbers;
    }

    /**
     * Keeps defects whose area is tractor; trailer_defects does the same for trailer, so a defect
     * with any other area appears in neither list.
     */
    public List<Defect> vehicle_defects() {
        List<Defect> list = new ArrayList<>();
        for (Defect defect : defects) {
            if (TextUtils.equals(defect.area, "tractor")) {
                list.add(defect);
            }
        }
        return list;
    }

    public List<Defect> trailer_defects() {
        List<Defect> list = new ArrayList<>();
        for (Defect defect : defects) {
            if (TextUtils.equals(defect.area, "trailer")) {
                list.add(defect);
            }
        }
        return list;
    }

    /**
     * The derived value is written back to the field, so once every defect is removed the stored
     * status becomes satisfactory whatever it held before.
     */
    public String status() {
        // A report without defects is always satisfactory
        if (defects.size() == 0) {
            status = STATUS_SATISFACTORY;
        }
        return status;
    }

    public int status_string_id() {
        int identifier;
        // A null status becomes "" because a switch on a null String throws; it then falls through
        // to the unknown label.
        switch (status() == null ? "" : status()) {
            case STATUS_SATISFACTORY:
                identifier = R.string.vehicle_condition_satisfactory;
                break;

            case STATUS_CORRECTED:
                identifier = R.string.defects_corrected;
                break;

            case STATUS_HARMLESS:
                identifier = R.string.defects_need_not_be_corrected;
                break;

            default:
                identifier = R.string.defect_status_unknown;
        }
        return identifier;
    }

    /**
     * True when no tractor resolves or more than one vehicle is in the temporary selection.
     */
    public boolean has_vehicle_violation(Context context) {
        return get_vehicle(context) == null || get_temp_vehicles(context).size() > 1;
    }

    /**
     * A missing driver signature is the only check, so the result is 0 or 1.
     */
    public int get_violation_count() {
        int violations = 0;
        if (TextUtils.isEmpty(driver_signed_at)) { violations++; }
        return violations;
    }

    /**
     * Since status() runs only when defects exist, this check never resets the status to
     * satisfactory.
     */
    public boolean defect_status_unknown() {
        return defects.size() > 0 && !TextUtils.equals(status(), STATUS_HARMLESS) && !TextUtils.equals(status(), STATUS_CORRECTED);
    }

    // Setters

    public void set_time(String time) {
        // Keeps time and its cached seconds in step; assigning time directly leaves the cache
        // stale, because time_long() recomputes only when it is zero.
        this.time = time;
        this.time_long = TimeUtil.convertTimeToSeconds(time);
    }

    // Getters

    public long time_long() {
        if (time_long == 0) {
            time_long = TimeUtil.convertTimeToSeconds(time);
        }
        return time_long;
    }

    // Misc Methods

    @Override
    public String toString() {
        return get_object_type() + "  " + time + "  " + status + "  " + offline_id + "  " + id + "  " + sync_status;
    }

    public String toStringVerbose() {
        return toString() + "  vehicle_id: " + vehicle_id + "  tractor_num: " + tractor_num + (defects != null ? defects.toString() : "") + "  temp [" + temp_tractor_num + "]  [" + temp_vehicle_ids.toString() + "]";
    }
}
