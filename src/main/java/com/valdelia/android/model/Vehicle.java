/*
 * Jackson-mapped vehicle with its attached ELD device. Its helpers build display names and decide
 * whether the device is shown and whether its software needs an update. The device accessors fall
 * back to -1, an empty string or null when no device is attached. Equality depends on offline_id
 * alone.
 */
package com.valdelia.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Vehicle extends BaseModel implements Serializable {

    public static final String ACTIVE = "active";
    public static final String DEACTIVATED = "deactivated";
    public static final String OUT_OF_SERVICE = "out_of_service";

    public Integer company_id;
    public ELDDevice eld_device;
    public String number;
    public String vin;
    public String license_plate_number;
    public String license_plate_state;
    public String status;
    public String make; 
    public String model;
    public String year;
    public boolean metric_units;
    public boolean ifta;
    public boolean prevent_auto_odometer_entry;

    public Vehicle() {}
    public Vehicle(String number) {
        this.number = number;
    }

    /**
     * Example: year 2019, make Volvo and an empty model give "2019 Volvo"; if all three are empty
     * the result is an empty string.
     */
    public String year_make_model() {
        String ymm = "";
        ymm += TextUtils.isEmpty(year) ? "" : year + " ";

        return (ymm + make_model()).trim();
    }

    /**
     * With both parts the result is "make model"; with only one it is that part alone; with
     * neither it is an empty string.
     */
    public String make_model() {
        return TextUtils.isEmpty(make) || TextUtils.isEmpty(model) ?
                !TextUtils.isEmpty(make) ? make : !TextUtils.isEmpty(model) ? model : "" : make + " " + model;
    }

    public boolean free_form() {
        return id == 0;
    }

    /**
     * Requires an LBB1 or LBB2 device model, active status and a non-empty bt_mac. With no device,
     * the model and MAC accessors return empty strings.
     */
    public boolean isShowable() {
        return (TextUtils.equals(eld_device_model(), ELDDevice.MODEL_LBB1) || TextUtils.equals(eld_device_model(), ELDDevice.MODEL_LBB2)) &&
                TextUtils.equals(status, Vehicle.ACTIVE) && !TextUtils.isEmpty(eld_device_bt_mac());
    }

    @Override
    public boolean equals(Object object) {
        boolean equals = false;

        // Two vehicles whose offline_id is null on both sides compare equal, since
        // TextUtils.equals treats two nulls as equal.
        if (object instanceof Vehicle) {
            Vehicle v = (Vehicle) object;
            equals = TextUtils.equals(offline_id, v.offline_id);
        }

        return equals;
    }

    @Override
    public String toString() {
        return super.toString() + "  " +
                number + "  " +
                status + "  " +
                "  metric: " + metric_units + "  " +
                make_model() + "  " +
                "free_form: " + free_form() + " " +
                "eld_device: " + (eld_device == null ? null : eld_device.toString() + " sra: " + (get_eld_device_sra() == null ? null : get_eld_device_sra().toString()));
    }

    public int eld_device_id() {
        return eld_device != null ? eld_device.id : -1;
    }

    public String eld_device_identifier() {
        return eld_device != null ? eld_device.identifier : "";
    }

    public String eld_device_model() {
        return eld_device != null ? eld_device.model : "";
    }

    public String eld_device_bt_mac() {
        return eld_device != null ? eld_device.bt_mac : "";
    }

    public String eld_device_public_key() {
        return eld_device != null ? eld_device.public_key : null;
    }

    public boolean eld_device_needs_update() {
        // Compares the installed package version against the one in eld_version. The null check
        // guards that field access.
        return isShowable() && eld_device != null &&
                (eld_device.current_sw_pkg_version < eld_device.eld_version.sw_pkg_version);
    }

    public boolean should_download_latest_eld_sw_pkg(Context context) {
        // True when an update is needed but eld_version reports it is not yet ready for update in
        // this context.
        return eld_device_needs_update() && !eld_device.eld_version.is_ready_for_update(context);
    }

    public ServerRequestedAction get_eld_device_sra() {
        return eld_device != null ? eld_device.server_requested_action : null;
    }

    public boolean eld_device_has_pending_sra() {
        ServerRequestedAction sra = get_eld_device_sra();
        // Pending means the status equals STATUS_PENDING; having no action, or a null status,
        // gives false.
        return sra != null && TextUtils.equals(sra.status, ServerRequestedAction.STATUS_PENDING);
    }
}
