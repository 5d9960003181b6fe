// Stand-in for Google Maps Android API v2: a map that keeps its markers, camera, map type and listeners, and draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface CancelableCallback {
		void onFinish();
		void onCancel();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}

	private final View view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private int mapType = MAP_TYPE_NORMAL;
	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener cameraChangeListener;

	GoogleMap(View view) {
		this.view = view;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	/**
	 * Moves the camera once the animation time has passed on the main thread, then calls the
	 * callback's onFinish and the camera change listener.
	 */
	public void animateCamera(final CameraUpdate update, int durationMs, final CancelableCallback callback) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				camera = new CameraPosition(update.target, update.zoom);
				if (callback != null)
					callback.onFinish();
				if (cameraChangeListener != null)
					cameraChangeListener.onCameraChange(camera);
			}
		}, durationMs);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/** Projects for the view's size, or for a 320x480 view while it is not laid out. */
	public Projection getProjection() {
		boolean measured = view.getWidth() > 0 && view.getHeight() > 0;
		return new Projection(camera, measured ? view.getWidth() : 320, measured ? view.getHeight() : 480);
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/**
	 * The Maps API's GoogleMap has no getMarkers; this read-only list exists only in this stub.
	 */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	public void clear() {
		markers.clear();
	}
}
