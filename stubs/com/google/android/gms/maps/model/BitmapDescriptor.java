// Stand-in for Google Maps Android API v2: a marker image, by drawable resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
