// Stand-in for Google Analytics SDK v2: the activity tracker, recording nothing beyond a log line.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

public class EasyTracker {

	private static EasyTracker instance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance() {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	public void activityStop(Activity activity) {
		Log.i(Tracker.TAG, "activity stop " + activity.getClass().getSimpleName());
	}
}
