/*
 * Jackson-mapped action the server asks for, with its type, status, lifecycle timestamps and a
 * payload string.
 */
package com.valdelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerRequestedAction extends BaseModel implements Serializable {
    /**
     * Vehicle compares a device action's status against this to detect a pending action.
     */
    public static String STATUS_PENDING = "pending";

    public String type;
    public String status;
    public String cancelled_at;
    public String received_at;
    public String completed_at;
    String eld_message_offline_id;
    public String payload;

    @Override
    public String toString() {
        return "sra  " +
                type + "  " +
                status + "  " +
                payload;
    }
}
