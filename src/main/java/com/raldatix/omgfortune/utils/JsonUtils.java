/*
 * Small helpers over org.json: lookups that give null instead of throwing, parsing that gives null
 * on bad text, and flattening an object into a map for the trackers.
 */
package com.raldatix.omgfortune.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Null when the key is missing or holds JSON null; any other value is given as its text.
     */
    public static String getString(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        // A number 5 comes back as the text 5, and a nested object as its JSON text.
        return value.toString();
    }

    /**
     * Null when the key is missing or holds something other than an array.
     */
    public static JSONArray getArray(JSONObject json, String key) {
        return json.optJSONArray(key);
    }

    /**
     * Likewise null for a missing key or for a value that is not an object.
     */
    public static JSONObject getObject(JSONObject json, String key) {
        return json.optJSONObject(key);
    }

    /**
     * Null when the text is not a JSON object.
     */
    public static JSONObject createJson(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Gives the same result as toMap.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        return toMap(json);
    }

    /**
     * One level only: nested objects and arrays stay as they are, JSON null becomes null.
     */
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // For the object {a:1, b:null, c:{d:2}}, the map holds a as 1, b as null and c as the
            // JSONObject itself.
            Object value = json.get(key);
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }
}
