/*
 * Pairs a violation type string with the id of its description.
 */
package com.valdelia.android.model;

public class ViolationMetaData {
    public String type;
    public int description_id;

    public ViolationMetaData(String type, int description_id) {
        this.type = type;
        this.description_id = description_id;
    }
}
