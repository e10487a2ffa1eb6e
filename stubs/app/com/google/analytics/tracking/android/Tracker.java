package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Stand-in for Google Analytics v2's Tracker, which no registry serves: screen views and events
 * are written to the log, and nothing is sent.
 */
public class Tracker {
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void sendView(String screen) {
		Log.v("Analytics", trackingId + " view: " + screen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.v("Analytics", trackingId + " event: " + category + "/" + action + "/" + label + "/" + value);
	}
}
