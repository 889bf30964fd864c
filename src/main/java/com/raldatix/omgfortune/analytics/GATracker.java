/*
 * Sends Google Analytics event and timing hits through one lazily created Tracker held by a single
 * shared GATracker. setContext must supply the Context before the first hit, because getOmgTracker
 * builds the Tracker from that Context on first use and keeps it afterwards.
 */
package com.raldatix.omgfortune.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.raldatix.omgfortune.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GATracker {
	private static GATracker instance = null;
	private Context context;
	private Tracker mTracker;
	
	private GATracker()
	{
		
	}
	
	public static GATracker getInstance()
	{
		if (instance == null) {
			instance = new GATracker();
		}
		return instance;
	}
	
	public void trackEvent(String category, String action, String label) {
		trackEvent(category, action, label, null, null);
	}
	
	public void trackEvent(String category, String action, String label,
			Long value, JSONObject data) {
		HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
		event.setCategory(category);
		event.setAction(action);
		event.setLabel(label);
		// A null value is sent as 0, not left unset. The timing builder below does the same.
		event.setValue(value != null ? value : 0);

		// Each JSON entry becomes a custom hit parameter whose value is turned into text by
		// String.valueOf. If converting the object throws JSONException, the event is still sent,
		// just without these extras.
		if (data != null) {
			try {
				Map<String, Object> dataMap = JsonUtils.jsonToMap(data);
				Map<String, String> stringsMap = new HashMap<String, String>();

				for (Map.Entry<String, Object> en : dataMap.entrySet()) {
					try {
						stringsMap.put(en.getKey(), String.valueOf(en.getValue()));
					} catch (ClassCastException e) {
					}
				}
				
				event.setAll(stringsMap);
			} catch (JSONException e) {
			}
		}

		getOmgTracker().send(event.build());
	}
	
	public void trackTimingEvent(String category, Long value, String variable,
			String label) {
		
		HitBuilders.TimingBuilder timingBuilder = new HitBuilders.TimingBuilder();
		timingBuilder.setCategory(category);
		timingBuilder.setValue(value != null ? value : 0);
		timingBuilder.setVariable(variable);
		timingBuilder.setLabel(label);

		getOmgTracker().send(timingBuilder.build());
	}
	
	/**
	 * Synchronized so that concurrent first calls create a single Tracker. Later calls return that
	 * same instance.
	 */
	public synchronized Tracker getOmgTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
			mTracker = analytics.newTracker("UA-33939832-3");
			mTracker.enableAdvertisingIdCollection(true);
		}

		return mTracker;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

}
