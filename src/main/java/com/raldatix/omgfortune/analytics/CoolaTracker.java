/*
 * Sends analytics events to CoolaData through one shared instance. setupTracker hands the token to
 * CoolaDataTracker, and trackEvent flattens a JSON object into the property map that
 * CoolaDataTracker takes.
 */
package com.raldatix.omgfortune.analytics;

import android.content.Context;

import com.cooladata.android.CoolaDataTracker;
import com.raldatix.omgfortune.utils.JsonUtils;
import com.velvitec.utils.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CoolaTracker {
	private static final Logger logger = Logger.getLogger(CoolaTracker.class);
	private static CoolaTracker instance = null;

	private CoolaTracker() {
	}

	public static CoolaTracker getInstance() {
		if (instance == null) {
			instance = new CoolaTracker();
		}
		return instance;
	}

	public void setupTracker(Context context, String token) {
		CoolaDataTracker.setup(context, token);
	}

	public void trackEvent(String name, String userId, JSONObject params) {
		// A JSONException from flattening drops the event with an error log that names it, instead
		// of reaching the caller.
		try {
			Map<String, Object> eventProperties = JsonUtils.toMap(params);
			CoolaDataTracker.trackEvent(name, userId, eventProperties);
		} catch (JSONException e) {
			logger.error("Event not tracked: " + name + " " + e);
		}
	}
}
