// Stand-in for Google Analytics SDK v2: a tracker that records nothing beyond a log line.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	static final String TAG = "GAV2";

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void trackView(String appScreen) {
		log("view " + appScreen);
	}

	public void trackEvent(String category, String action, String label, Long value) {
		log("event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void trackException(String description, Throwable throwable, boolean fatal) {
		log("exception " + description + " " + throwable + (fatal ? " (fatal)" : ""));
	}

	public void trackException(String description, boolean fatal) {
		log("exception " + description + (fatal ? " (fatal)" : ""));
	}

	public void setReferrer(String referrer) {
		log("referrer " + referrer);
	}

	public void setCampaign(String campaign) {
		log("campaign " + campaign);
	}

	public void trackTiming(String category, long intervalInMilliseconds, String name, String label) {
		log("timing " + category + "/" + name + "/" + label + " " + intervalInMilliseconds + " ms");
	}

	/**
	 * The SDK dispatches hits to Google Analytics; here each is only an info log under GAV2,
	 * prefixed with the tracking id.
	 */
	private void log(String hit) {
		Log.i(TAG, trackingId + ": " + hit);
	}
}
