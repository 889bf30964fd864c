/*
 * Reads and writes the push settings in the app's private preferences, reopening them through the
 * given context on every call. The singleton holds no state of its own, so any context of the app
 * gives the same values.
 */
package com.raldatix.omgfortune.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldatix.omgfortune.OmgFortune;

/**
 * The user's push settings, kept in the app's preferences (OmgFortune.PREFS_NAME).
 */
public class PreferencesManager {
	private static final String PUSH_NOTIFICATIONS_ENABLED = "push_notifications_enabled";
	private static final String PUSH_NOTIFICATIONS_TIME_SHIFT = "push_notifications_time_shift";

	private static PreferencesManager instance = null;

	private PreferencesManager() {
	}

	public static PreferencesManager getInstance() {
		if (instance == null) {
			instance = new PreferencesManager();
		}
		return instance;
	}

	private SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(OmgFortune.PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean isPushNotificationsEnabled(Context context) {
		// Pushes count as on until the user turns them off.
		return getPreferences(context).getBoolean(PUSH_NOTIFICATIONS_ENABLED, true);
	}

	public void setPushNotificationsEnabled(Context context, boolean enabled) {
		// apply returns before the write reaches disk, but a later read in the same process
		// already sees the new value.
		getPreferences(context).edit().putBoolean(PUSH_NOTIFICATIONS_ENABLED, enabled).apply();
	}

	/**
	 * In minutes.
	 */
	public float getPushNotificationsTimeShift(Context context) {
		// 0 when nothing has been stored yet.
		return getPreferences(context).getFloat(PUSH_NOTIFICATIONS_TIME_SHIFT, 0);
	}

	public void setPushNotificationsTimeShift(Context context, float shift) {
		getPreferences(context).edit().putFloat(PUSH_NOTIFICATIONS_TIME_SHIFT, shift).apply();
	}
}
