/*
 * Reads a single last known position when it is built and keeps it. The getters read that stored
 * Location and never ask the system again, so a fresh position needs a new GPSTracker.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known position from GPS or the network. It never waits for a new fix, so it
 * may be built on the UI thread.
 */
public class GPSTracker {

	/**
	 * true when a last known position was found.
	 */
	public boolean canGetLocation;

	private Location location;

	/**
	 * Takes the network position first, GPS when the network has none. forceCurrentFromGPS turns
	 * the order round, for callers that need the more exact position.
	 */
	public GPSTracker(Context context, boolean forceCurrentFromGPS) {
		// Without location permission, getLastKnownLocation throws SecurityException, and this
		// constructor does not catch it.
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String[] providers;
		if (forceCurrentFromGPS) {
			providers = new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		} else {
			providers = new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
		}
		// Stops at the first provider that has a position; the second provider is asked only when
		// the first gives null.
		for (int i = 0; i < providers.length && location == null; i++) {
			// A disabled provider gives null.
			location = locationManager.getLastKnownLocation(providers[i]);
		}
		canGetLocation = location != null;
	}

	/**
	 * 0 when no position was found.
	 */
	public double getLatitude() {
		// 0 is also a real coordinate, so callers check canGetLocation rather than comparing with
		// 0.
		return location == null ? 0 : location.getLatitude();
	}

	public double getLongitude() {
		return location == null ? 0 : location.getLongitude();
	}

	/**
	 * Nothing is registered for updates, so there is nothing to stop.
	 */
	public void stopUsingGPS() {
	}
}
