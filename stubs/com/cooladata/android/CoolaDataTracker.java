// Stand-in for the CoolaData SDK (a service that can't be had here): events are queued, as
// {"eventName", "userId", "properties"}, until flush, which logs and sends them nowhere.
package com.cooladata.android;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CoolaDataTracker {
    private static final String TAG = "CoolaDataTracker";
    public static String appKey;
    public static final List<JSONObject> queue = new ArrayList<JSONObject>();

    public static void setup(Context context, String key) {
        appKey = key;
    }

    public static void trackEvent(String eventName, String userId, Map<String, Object> eventProperties) {
        try {
            queue.add(new JSONObject().put("eventName", eventName).put("userId", userId)
                    .put("properties", new JSONObject(eventProperties)));
        } catch (JSONException e) {
        }
    }

    public static void flush() {
        for (JSONObject event : queue) {
            Log.i(TAG, appKey + " " + event);
        }
        queue.clear();
    }
}
