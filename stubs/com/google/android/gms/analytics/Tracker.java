// Stand-in for Google Analytics' Tracker: each hit it would send is logged and kept in `hits`.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";
    public static final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private final String trackingId;
    private boolean advertisingIdCollection;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    /**
     * Keeps the map as given, while the library's send also adds the tracker's own fields, such as
     * &tid.
     */
    public void send(Map<String, String> params) {
        hits.add(params);
        Log.i(TAG, trackingId + " " + params);
    }
}
