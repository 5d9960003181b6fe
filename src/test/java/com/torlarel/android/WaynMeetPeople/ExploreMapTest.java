/*
 * Tests the explore map screen opened from London's wall. One test checks the camera zoom, the
 * place markers and the map-type menu. The other leaves the map at once and checks that no thread
 * crashes when the opening camera move finishes afterwards. openLondonMap is shared by both and
 * waits for the wall to load before clicking the map menu item.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

public class ExploreMapTest extends TravelTestBase {

	static List<String> markers(GoogleMap map) {
		// Each marker becomes "title / snippet", so places can be matched by text and a failed
		// assert prints them all.
		List<String> out = new ArrayList<String>();
		for (Marker m : map.getMarkers())
			out.add(m.getTitle() + " / " + m.getSnippet());
		return out;
	}

	/** A new member opens London's wall and then its map. */
	static ExploreMapFragment openLondonMap() throws Exception {
		logInNew("Mira");
		ExploreFragment explore = ExploreTest.openTown("London", "GB");
		ExploreTest.wall(explore);
		shadowOf(explore.getActivity()).clickMenuItem(ExploreFragment.MENU_ITEM_MAP);
		return waitForScreen(explore.getActivity(), ExploreMapFragment.class);
	}

	@Test
	public void explorePlacesOnTheMapAndSwitchToSatellite() throws Exception {
		ExploreMapFragment mapScreen = openLondonMap();
		FragmentActivity main = mapScreen.getActivity();
		GoogleMap map = ((MapView) mapScreen.getView().findViewById(R.id.map)).getMap();

		// Three seconds of looper time lets the opening camera move finish before the zoom and
		// markers are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(11, (int) map.getCameraPosition().zoom);
		waitUntil(() -> map.getMarkers().size() == 5);
		List<String> shown = markers(map);
		assertTrue(shown.toString(), shown.contains("British Museum / Museum"));
		assertTrue(shown.toString(), shown.contains("Hyde Park / Park"));

		// Menu item 1 switches the map to hybrid and item 2 switches it back to normal.
		shadowOf(main).clickMenuItem(1);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		shadowOf(main).clickMenuItem(2);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
	}

	@Test
	public void leavingTheMapWhileItsOpeningMoveRunsDoesNotCrash() throws Exception {
		FragmentActivity main = openLondonMap().getActivity();
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		// The default handler is swapped for one that records crashes from any thread. It is
		// restored in finally so later tests keep the previous handler.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			back(main);
			waitForScreen(main, ExploreFragment.class);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the move ends and asks for the places in view
			// drainBackgroundTasks runs the places request started by the finished move, so any
			// crash it causes happens while this test is still watching.
			drainBackgroundTasks();
			Thread.sleep(100); // a task's crash reaches the handler just after the task ends
			assertTrue(crashes.toString(), crashes.isEmpty());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
