/*
 * Joins address parts into one display string, skipping empty parts and putting ", " only between
 * parts that are present; one overload can break the line after the street.
 */
package com.valdelia.android.util;

import android.text.TextUtils;

public class PrettyFormat {

    public static String getPrettyAddress(String street, String city, String state, String zip) {
        return getPrettyAddress(street, city, state, zip, false);
    }

    public static String getPrettyAddress(String street, String city, String state, String zip, boolean newLine) {

        String address = "";

        address += Util.safeGetString(street) + (newLine ? (TextUtils.isEmpty(street) ? "" : "\n") : "");
        // In newLine mode the city never takes a comma, because it starts the second line; street,
        // city and state give street, line break, city, ", ", state.
        address += TextUtils.isEmpty(city) ? "" : ((newLine ? "" : TextUtils.isEmpty(address) ? "" : ", ") + Util.safeGetString(city));
        // Each later part checks the text built so far, so an empty leading part never leaves a
        // stray comma.
        address += TextUtils.isEmpty(state) ? "" : ((TextUtils.isEmpty(address) ? "" : ", ") + Util.safeGetString(state));
        address += TextUtils.isEmpty(zip) ? "" : ((TextUtils.isEmpty(address) ? "" : ", ") + Util.safeGetString(zip));

        return address;
    }

    public static String getPrettyAddress(String city, String state, String zip) {

        String address = "";

        address = TextUtils.isEmpty(city) ? "" : Util.safeGetString(city);
        // With an empty city, a state and a zip give state, ", ", zip; if all three are empty, the
        // result is an empty string.
        address += TextUtils.isEmpty(state) ? "" : ((TextUtils.isEmpty(address) ? "" : ", ") + Util.safeGetString(state));
        address += TextUtils.isEmpty(zip) ? "" : ((TextUtils.isEmpty(address) ? "" : ", ") + Util.safeGetString(zip));

        return address;
    }
}
