/*
 * Reads the stored Facebook user id from the default shared preferences, giving null when none has
 * been stored.
 */
package com.velvitec.social.util;

import android.app.Activity;
import android.preference.PreferenceManager;

public class SharedPrefsUtils {

    /**
     * Kept beside the token, in the default preferences.
     */
    public static String getFacebookUserId(Activity activity) {
        return PreferenceManager
                .getDefaultSharedPreferences(activity)
                .getString("facebook_user_id", null);
    }
}
