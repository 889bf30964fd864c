// Stand-in for the Facebook SDK's AppEventsLogger: each event it would send is logged and kept in
// `events`, by name.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    public static final Map<String, Bundle> events = new LinkedHashMap<String, Bundle>();
    private static String pushNotificationsRegistrationId;

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Only stores the id, while the SDK passes it on to Facebook so the device can get its pushes.
     */
    public static void setPushNotificationsRegistrationId(String registrationId) {
        pushNotificationsRegistrationId = registrationId;
    }

    public void logEvent(String eventName, Bundle parameters) {
        events.put(eventName, parameters);
        Log.i(TAG, eventName + " " + parameters);
    }

    public void logPushNotificationOpen(Bundle payload, String action) {
        logEvent("push_notification_open", payload);
    }
}
