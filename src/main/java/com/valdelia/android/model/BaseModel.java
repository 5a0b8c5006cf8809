package com.valdelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Locale;
import java.util.UUID;

/**
 * Fields every synced model shares. offline_id is made on the device and identifies the object in
 * the objects table and on the server before it has a server id; id is the server id, 0 until the
 * server assigns one. sync_status holds one of DataManager's STATUS_* strings and parent_id the
 * offline_id of the object this one belongs to (a Log for an InspectionReport, an InspectionReport
 * for a Defect).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseModel implements Serializable {

    public String offline_id;
    public int id;
    public String sync_status;
    public String updated_at;
    public String local_updated_at;
    public String parent_id;

    /**
     * A new object gets a fresh lower-case UUID as its offline_id. Jackson also builds through
     * here and then overwrites the fields the JSON holds.
     */
    public BaseModel() {
        offline_id = UUID.randomUUID().toString().toLowerCase(Locale.US);
    }

    /**
     * Copies the shared fields, offline_id included, so the copy is the same object for the
     * database.
     */
    public BaseModel(BaseModel model) {
        offline_id = model.offline_id;
        id = model.id;
        sync_status = model.sync_status;
        updated_at = model.updated_at;
        local_updated_at = model.local_updated_at;
        parent_id = model.parent_id;
    }

    /**
     * A new child of the object whose offline_id is given.
     */
    public BaseModel(String parent_id) {
        this();
        this.parent_id = parent_id;
    }

    /**
     * The type name under which DataManager stores the object ("type" column) and reads it back
     * in getObjectFromBlob.
     */
    @JsonIgnore
    public String get_object_type() {
        if (this instanceof Log) return "log";
        if (this instanceof Event) return "event";
        if (this instanceof Remark) return "remark";
        if (this instanceof Violation) return "violation";
        if (this instanceof CycleReset) return "cycle_reset";
        if (this instanceof InspectionReport) return "inspection_report";
        if (this instanceof Defect) return "defect";
        if (this instanceof Document) return "document";
        if (this instanceof DriverLocation) return "location";
        if (this instanceof Vehicle) return "vehicle";
        if (this instanceof ELDEvent) return "eld_event";
        if (this instanceof ELDMessage) return "eld_message";
        if (this instanceof Load) return "load";
        if (this instanceof User) return "user";
        return "base_model";
    }

    @Override
    public String toString() {
        return get_object_type() + "  " + offline_id + "  " + id + "  " + sync_status;
    }
}
