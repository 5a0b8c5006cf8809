/*
 * Reads typed values from a JSONObject without throwing: each getter returns a fixed default when
 * the key is missing, null or not convertible, and logs a warning only when a read fails.
 */
package com.valdelia.android.util;

import org.json.JSONObject;

public class JSONUtil {

    private static final String TAG = "JSONUtil";

    public static String safeGet(JSONObject json, String param) {

        String value = "";

        try {
            // isNull is true for both a missing key and a JSON null, so either case keeps the
            // default without logging.
            if (!json.isNull(param)) {
                value = json.getString(param);
            }
        } catch (Exception e) {
            // A null json argument also lands here, through the NullPointerException from isNull.
            DebugLog.w(TAG, "safeGet: no value for " + param);
        }
        return value;
    }

    public static int safeGetInt(JSONObject json, String param) {

        int value = 0;

        try {
            if (!json.isNull(param)) {
                // A value that cannot be read as a number throws, so 0 is returned.
                value = json.getInt(param);
            }
        } catch (Exception e) {
            DebugLog.w(TAG, "safeGetInt: no value for " + param);
        }
        return value;
    }

    public static boolean safeGetBoolean(JSONObject json, String param) {

        boolean value = false;

        try {
            if (!json.isNull(param)) {
                // getBoolean also accepts the strings "true" and "false" in any case; any other
                // value throws and leaves false.
                value = json.getBoolean(param);
            }
        } catch (Exception e) {
            DebugLog.w(TAG, "safeGetBoolean: no value for " + param);
        }
        return value;
    }

    public static double safeGetDouble(JSONObject json, String param) {

        double value = 0;

        try {
            if (!json.isNull(param)) {
                // With a 0 default, callers cannot tell a stored 0 from a missing key.
                value = json.getDouble(param);
            }
        } catch (Exception e) {
            DebugLog.w(TAG, "safeGetBoolean: no value for " + param);
        }
        return value;
    }
}
