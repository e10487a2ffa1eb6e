package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics v2's GoogleAnalytics, which no registry serves: it hands out
 * {@link Tracker}s that log their hits instead of sending them. Only the members the app calls.
 */
public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
	private Tracker defaultTracker;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	/** The first tracker asked for becomes the default one, as in v2. */
	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = trackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(trackingId);
			trackers.put(trackingId, tracker);
		}
		if (defaultTracker == null)
			defaultTracker = tracker;
		return tracker;
	}

	public synchronized Tracker getDefaultTracker() {
		return defaultTracker;
	}
}
