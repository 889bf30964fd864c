// Stand-in for Crashlytics (a service that can't be had here): the log lines and keys it would
// send with a crash report are logged and kept.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    public static final List<String> logs = new ArrayList<String>();
    public static final Map<String, Object> keys = new HashMap<String, Object>();

    /**
     * Only logs here; the real call starts Crashlytics crash reporting for the app.
     */
    public static void start(Context context) {
        Log.i(TAG, "started");
    }

    public static void log(String msg) {
        logs.add(msg);
        Log.i(TAG, msg);
    }

    private static void setKey(String key, Object value) {
        keys.put(key, value);
        Log.i(TAG, key + " = " + value);
    }

    public static void setString(String key, String value) {
        setKey(key, value);
    }

    public static void setBool(String key, boolean value) {
        setKey(key, value);
    }

    public static void setDouble(String key, double value) {
        setKey(key, value);
    }

    public static void setFloat(String key, float value) {
        setKey(key, value);
    }

    public static void setInt(String key, int value) {
        setKey(key, value);
    }
}
