// Stand-in for Google Maps Android API v2: the visible region, computed in Web Mercator from the camera and the view size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	private final CameraPosition camera;
	private final int width, height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	/**
	 * The world is a 256-pixel tile scaled by 2^zoom; the view's pixels around the camera target
	 * give the bounds. Longitudes wrap, so across the 180th meridian west is greater than east.
	 */
	public VisibleRegion getVisibleRegion() {
		double world = 256 * Math.pow(2, camera.zoom);
		double x = (camera.target.longitude + 180) / 360 * world;
		double sin = Math.sin(Math.toRadians(camera.target.latitude));
		double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
		double west = -180, east = 180;
		if (width < world) {
			west = wrap((x - width / 2.0) / world * 360 - 180);
			east = wrap((x + width / 2.0) / world * 360 - 180);
		}
		LatLng southwest = new LatLng(latitude(y + height / 2.0, world), west);
		LatLng northeast = new LatLng(latitude(y - height / 2.0, world), east);
		return new VisibleRegion(new LatLngBounds(southwest, northeast));
	}

	private static double latitude(double y, double world) {
		double n = Math.PI * (1 - 2 * Math.max(0, Math.min(world, y)) / world);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	private static double wrap(double longitude) {
		return ((longitude + 180) % 360 + 360) % 360 - 180;
	}
}
