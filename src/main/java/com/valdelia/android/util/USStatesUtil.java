/*
 * Turns US state and Canadian province or territory names into their postal abbreviations. A
 * static table, keyed by lower-case name, is filled once when the class loads.
 * getStateAbbreviation normalizes its input the same way before the lookup, so case and
 * surrounding spaces don't matter.
 */
package com.valdelia.android.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Postal abbreviations of the US states (with DC) and of the Canadian provinces and territories,
 * which the state pickers and driver locations use.
 */
public class USStatesUtil {

    /**
     * Keys are full names in lower case.
     */
    private static final Map<String, String> abbreviations = new HashMap<String, String>();

    private static void put(String name, String abbreviation) {
        // Locale.US keeps lower-casing independent of the device language; under a Turkish locale,
        // for example, "I" would not become "i".
        abbreviations.put(name.toLowerCase(Locale.US), abbreviation);
    }

    static {
        // There are 51 US entries, DC included.
        put("Alabama", "AL");
        put("Alaska", "AK");
        put("Arizona", "AZ");
        put("Arkansas", "AR");
        put("California", "CA");
        put("Colorado", "CO");
        put("Connecticut", "CT");
        put("Delaware", "DE");
        put("District of Columbia", "DC");
        put("Florida", "FL");
        put("Georgia", "GA");
        put("Hawaii", "HI");
        put("Idaho", "ID");
        put("Illinois", "IL");
        put("Indiana", "IN");
        put("Iowa", "IA");
        put("Kansas", "KS");
        put("Kentucky", "KY");
        put("Louisiana", "LA");
        put("Maine", "ME");
        put("Maryland", "MD");
        put("Massachusetts", "MA");
        put("Michigan", "MI");
        put("Minnesota", "MN");
        put("Mississippi", "MS");
        put("Missouri", "MO");
        put("Montana", "MT");
        put("Nebraska", "NE");
        put("Nevada", "NV");
        put("New Hampshire", "NH");
        put("New Jersey", "NJ");
        put("New Mexico", "NM");
        put("New York", "NY");
        put("North Carolina", "NC");
        put("North Dakota", "ND");
        put("Ohio", "OH");
        put("Oklahoma", "OK");
        put("Oregon", "OR");
        put("Pennsylvania", "PA");
        put("Rhode Island", "RI");
        put("South Carolina", "SC");
        put("South Dakota", "SD");
        put("Tennessee", "TN");
        put("Texas", "TX");
        put("Utah", "UT");
        put("Vermont", "VT");
        put("Virginia", "VA");
        put("Washington", "WA");
        put("West Virginia", "WV");
        put("Wisconsin", "WI");
        put("Wyoming", "WY");

        // There are 13 Canadian provinces and territories.
        put("Alberta", "AB");
        put("British Columbia", "BC");
        put("Manitoba", "MB");
        put("New Brunswick", "NB");
        put("Newfoundland and Labrador", "NL");
        put("Northwest Territories", "NT");
        put("Nova Scotia", "NS");
        put("Nunavut", "NU");
        put("Ontario", "ON");
        put("Prince Edward Island", "PE");
        put("Quebec", "QC");
        put("Saskatchewan", "SK");
        put("Yukon", "YT");
    }

    /**
     * "TX" for "Texas" (any case). A name that is not known, such as one that is already an
     * abbreviation, comes back as it is; null stays null.
     */
    public static String getStateAbbreviation(String state) {
        if (state == null) {
            return null;
        }
        // Trimming and lower-casing here matches the keys, so " texas " gives "TX".
        String abbreviation = abbreviations.get(state.trim().toLowerCase(Locale.US));
        // An unknown name comes back untrimmed, so " TX " keeps its spaces.
        return abbreviation != null ? abbreviation : state;
    }
}
