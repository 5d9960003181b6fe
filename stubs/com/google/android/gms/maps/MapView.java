// Stand-in for Google Maps Android API v2: the map view, holding a GoogleMap that draws nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private GoogleMap map;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Creates the map; getMap answers null before this. */
	public void onCreate(Bundle savedInstanceState) {
		map = new GoogleMap(this);
	}

	public GoogleMap getMap() {
		return map;
	}

	/**
	 * Does nothing, nor do the calls below; a real MapView needs them forwarded.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}
}
