// Stand-in for Google Analytics SDK v2: hands out trackers that record nothing beyond a log line.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	/** Nothing is sent, so there is no debug output to switch. */
	public void setDebug(boolean debug) {
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
