/*
 * Converts between org.json trees and plain Java collections. jsonToHashMap and jsonToList call
 * each other recursively, so nested objects become HashMaps and nested arrays become Lists.
 * Strings, numbers and booleans pass through unchanged. MapToJson works the other way for a flat
 * string map, URL-encoding the values into a JSON object string. A failure on a single entry is
 * logged and that entry is skipped, and the conversion carries on.
 */
package com.weltara.sdk.tools;

import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {
    public static HashMap<String, Object> jsonToHashMap(JSONObject jsonObject) {
        if (jsonObject == JSONObject.NULL) {
            return null;
        }
        HashMap<String, Object> map = new HashMap<>();
        // Key order follows the JSONObject's iterator and is not kept by the HashMap.
        Iterator<String> keysItr = jsonObject.keys();
        while (keysItr.hasNext()) {
            Object converted;
            String key = keysItr.next();
            try {
                Object value = jsonObject.get(key);
                if (value instanceof JSONArray) {
                    converted = jsonToList((JSONArray) value);
                } else if (value instanceof JSONObject) {
                    converted = jsonToHashMap((JSONObject) value);
                } else {
                    // Scalars, including the JSONObject.NULL sentinel, are stored as get returned
                    // them.
                    converted = value;
                }
                // A null result from a nested conversion drops the key instead of storing null.
                if (converted != null) {
                    map.put(key, converted);
                }
            } catch (Throwable th) {
                Log.e("JsonUtil", "jsonToHashMap, Throwable: " + th.toString());
            }
        }
        return map;
    }

    public static List<Object> jsonToList(JSONArray jsonArray) {
        if (jsonArray == JSONObject.NULL) {
            return null;
        }
        List<Object> list = new ArrayList<>();
        int i = 0;
        while (i < jsonArray.length()) {
            Object converted;
            try {
                // Elements that fail to convert are skipped, so the list can be shorter than the
                // array and later elements shift to lower indices.
                Object value = jsonArray.get(i);
                if (value instanceof JSONArray) {
                    converted = jsonToList((JSONArray) value);
                } else if (value instanceof JSONObject) {
                    converted = jsonToHashMap((JSONObject) value);
                } else {
                    converted = value;
                }
                if (converted != null) {
                    list.add(converted);
                }
            } catch (Throwable th) {
                Log.e("JsonUtil", "jsonToList, Throwable: " + th.toString());
            }
            i++;
        }
        return list;
    }

    /**
     * Returns an empty string for a null or empty map.
     */
    public static String MapToJson(HashMap<String, String> map_param) {
        String result = "";
        String jsonString = "";

        try {
            if ((map_param != null) && (!map_param.isEmpty())) {
                JSONObject json = new JSONObject();
                Iterator iter = map_param.keySet().iterator();

                while(iter.hasNext()) {
                    try {
                        String key = String.valueOf(iter.next());
                        // A null value becomes the four-character string "null".
                        String val = String.valueOf(map_param.get(key));
                        String str;
                        // Every value except the one under the key rank is URL-encoded, and + is
                        // then replaced with %20; for example "a b&c" becomes "a+b%26c" and then
                        // "a%20b%26c".
                        if (!key.contentEquals("rank")) {
                            str = URLEncoder.encode(val);
                            if (str != null) {
                                val = str.replace("+", "%20");
                            }
                        }

                        json.put(key, val);
                    }
                    catch (Throwable e) {
                        Log.e("JsonUtil", "MapToJson, JSONString  Throwable: " + e.toString());
                    }
                }
                jsonString =json.toString();
            }
        }
        catch (Throwable e) {
            Log.e("JsonUtil", "MapToJson, Throwable: " + e.toString());
        }

        if (jsonString != null) {
            result = jsonString;
        }
        return result;
    }
}
