/*
 * Keeps process-wide state: the application context for static lookups, the launch time, the time
 * Crashlytics finished starting, and the friends picked in the friends picker.
 */
package com.raldatix.omgfortune;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;

public class OmgApplication extends Application {
	/**
	 * Set in onCreate, so a static caller that runs before it gets null.
	 */
	private static Context context;

	public long appLaunchTime;
	public long crashlyticsInitTimestamp;
	public long appsflyerInitTimestamp;
	public long gaInitTimestamp;

	/**
	 * Set while the friends picker runs; FacebookManager reads and resets it with the picked users.
	 */
	public boolean friendsPermisisonsWereGranted;
	private JSONArray selectedUsers;

	@Override
	public void onCreate() {
		super.onCreate();
		// Taken before Crashlytics starts, so crashlyticsInitTimestamp minus appLaunchTime is the
		// start-up time up to that point.
		appLaunchTime = System.currentTimeMillis();
		context = getApplicationContext();

		Crashlytics.start(this);
		crashlyticsInitTimestamp = System.currentTimeMillis();
	}

	public static Context getContext() {
		return context;
	}

	public JSONArray getSelectedUsers() {
		return selectedUsers;
	}

	public void setSelectedUsers(JSONArray selectedUsers) {
		this.selectedUsers = selectedUsers;
	}
}
