/*
 * Jackson-mapped record of a suggested edit to driver logs; unknown JSON fields are ignored. It
 * tracks which drivers must approve the edit and which already have. The status field holds one of
 * the three string constants, and the approval helpers read the driver id lists.
 */
package com.valdelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LogSuggestion extends BaseModel implements Serializable {

    /**
     * Values compared against status; the field itself is a free string, so it can also hold other
     * values.
     */
    public static final String SUGGESTED = "suggested";

    public static final String APPROVED = "approved";

    public static final String REJECTED = "rejected";

    public int num_editors;

    public String status;

    public String suggested_at;

    public Creator creator;

    /**
     * The id lists start empty, so size and contains calls work even when the JSON omits them.
     */
    public List<Integer> log_ids = new ArrayList<>();

    public List<Integer> driver_ids = new ArrayList<>();

    public List<Integer> approved_driver_ids = new ArrayList<>();

    public List<Driver> drivers = new ArrayList<>();

    public List<String> log_dates = new ArrayList<>();

    /**
     * True only with two or more driver ids; a single driver or an empty list needs no
     * multi-driver approval.
     */
    public boolean requires_multidriver_approval() {
        return driver_ids.size() > 1;
    }

    /**
     * The int is boxed to Integer, so this is a membership test and not an index lookup.
     */
    public boolean has_driver_approval(int id) {
        return approved_driver_ids.contains(id);
    }

    @Override
    public String toString() {
        return "log_suggestion  " +
                "id: " + id + "  " +
                status + "  " +
                "log_dates: " + log_dates + "  " +
                "driver_ids: " + driver_ids.toString() + " " +
                "approved: " + approved_driver_ids.toString();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public class Creator implements Serializable {

        public int id;
        public String full_name;
        public String role;

        @Override
        public String toString() {
            return "creator " +
                    id + "  " +
                    full_name + "  " +
                    role;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Driver implements Serializable {
        public int id;
        public String full_name;
        public String role;

        @Override
        public String toString() {
            return "driver  " +
                    id + "  " +
                    full_name + "  " +
                    role;
        }
    }

}
