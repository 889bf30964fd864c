/*
 * Supplies the identifiers stamped on analytics events. The device id and the launch time read the
 * context stored by OmgApplication.onCreate, so that must have run first, while the user id comes
 * from native code.
 */
package com.raldatix.omgfortune.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldatix.omgfortune.OmgApplication;
import com.raldatix.omgfortune.OmgFortune;

import java.util.UUID;

/**
 * The ids that tag the app's analytics: the device id, the game's user id and this run's session.
 */
public class OmgIdentifiers {
	private static final String LFG_DEVICE_ID = "lfg_device_id";

	/**
	 * Starts at 0 with the process. Synchronized access keeps two threads from getting the same
	 * number.
	 */
	private static int sessionCoolaEventNumber = 0;

	/**
	 * Made once on the first call and kept in the app's preferences.
	 */
	public static String getLFGDeviceID() {
		SharedPreferences prefs = OmgApplication.getContext().getSharedPreferences(OmgFortune.PREFS_NAME, Context.MODE_PRIVATE);
		String deviceId = prefs.getString(LFG_DEVICE_ID, null);
		if (deviceId == null) {
			// A random UUID's text, 36 characters. apply writes in the background, but the value
			// is returned at once.
			deviceId = UUID.randomUUID().toString();
			prefs.edit().putString(LFG_DEVICE_ID, deviceId).apply();
		}
		return deviceId;
	}

	public static String getUserIDString() {
		return String.valueOf(NativeCodeReader.getUserID());
	}

	/**
	 * In seconds.
	 */
	public static double getSessionClientLaunchTimeStamp() {
		// appLaunchTime is in milliseconds, so 1500 becomes 1.5.
		return ((OmgApplication) OmgApplication.getContext()).appLaunchTime / 1000.0;
	}

	/**
	 * 1 for the first event of this run, then one more for each.
	 */
	public static synchronized int getSessionCoolaEventNumber() {
		return ++sessionCoolaEventNumber;
	}
}
