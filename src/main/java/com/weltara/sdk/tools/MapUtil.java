/*
 * Reads typed values from a Map<String, Object>, such as the output of JsonUtil.jsonToHashMap,
 * without throwing: a null map, a missing key or a bad value gives an empty string or 0.
 */
package com.weltara.sdk.tools;

import android.util.Log;

import java.util.Map;

public class MapUtil {
    public static String getStringValue(Map<String, Object> map, String param) {
        String str = "";
        try {
            if (map != null) {
                // A missing key makes get return null, so toString throws and the empty default is
                // kept.
                str =  map.get(param).toString();
            }
        }
        catch (Throwable e) {
            Log.w("MapUtil", "getStringValue, Throwable: " + e.toString());
        }

        if (str == null)
            return "";
        return str;
    }

    public static int getIntValue(Map<String, Object> map, String param) {
        int value = 0;
        try {
            if (map != null) {
                // Parses through toString, so both Integer values and numeric Strings work;
                // "12.5", or a Double such as 3.0, fails to parse and gives 0.
                value = Integer.parseInt(map.get(param).toString());
            }
        }
        catch (Throwable e) {
            Log.w("MapUtil", "getIntValue, Throwable: " + e.toString());
        }
        return value;
    }
}
