// Stand-in for Google Maps Android API v2: the part of the map the view shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		// Only the bounds; the Maps VisibleRegion also holds four corner points.
		this.latLngBounds = latLngBounds;
	}
}
