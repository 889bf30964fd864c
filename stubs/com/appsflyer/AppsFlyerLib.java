// Stand-in for the AppsFlyer SDK (a service that can't be had here): each event it would send is
// logged and kept in `events`.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static AppsFlyerLib instance;
    public final List<String> events = new ArrayList<String>();
    public String devKey;
    public String customerUserId;

    public static AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public void enableUninstallTracking(String senderId) {
        Log.i(TAG, "uninstall tracking " + senderId);
    }

    /**
     * Only the dev key is kept here; the real SDK also starts session tracking and reporting for
     * the application.
     */
    public void startTracking(Application application, String key) {
        devKey = key;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        String event = eventName + " " + eventValues;
        events.add(event);
        Log.i(TAG, event);
    }
}
