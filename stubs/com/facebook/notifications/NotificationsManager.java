// Stand-in for Facebook's NotificationsManager, which shows pushes sent through Facebook. Each push
// handed to it is logged and kept in `presented`.
package com.facebook.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NotificationsManager {
    private static final String TAG = "NotificationsManager";
    public static final List<Bundle> presented = new ArrayList<Bundle>();

    /**
     * Always returns true, while the real one returns false for a push not sent by Facebook.
     */
    public static boolean presentNotification(Context context, Bundle notificationBundle, Intent launcherIntent) {
        presented.add(notificationBundle);
        Log.i(TAG, "push: " + notificationBundle);
        return true;
    }

    /** A card is shown only for a push that Facebook sent; none reaches this stand-in's screen. */
    public static boolean presentCardFromNotification(Activity activity) {
        return false;
    }
}
