/*
 * Checks the home screen, which shows the town resolved from the device location along with its
 * weather, nearby places, tips and photos, and that each item or More button opens the right
 * screen. openHome waits until the photos, tips and weather sections are all visible. backHome
 * returns to home and hands back the new fragment, because the old one's views are gone. Some
 * tests change server store data under its monitor and restore it before they finish, so later
 * tests see the original data.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;


public class HomeTest extends TravelTestBase {

	private static HomeFragment openHome() throws Exception {
		final HomeFragment home = startMain(new Intent(), HomeFragment.class);
		// Each section loads separately, so all three must be visible before any assertion.
		waitUntil(() -> home.getView().findViewById(R.id.home_photos_container).getVisibility() == View.VISIBLE
				&& home.getView().findViewById(R.id.home_tips_container).getVisibility() == View.VISIBLE
				&& home.getView().findViewById(R.id.home_weather_container).getVisibility() == View.VISIBLE);
		return home;
	}

	private static ViewGroup items(HomeFragment home, int id) {
		return (ViewGroup) home.getView().findViewById(id);
	}

	@Test
	public void showsTheTownOfTheDeviceLocationAndOpensATip() throws Exception {
		logInNew("Hana");
		int tip = addEntry("T", townKey("London"), "GB", "Take the river bus from the Eye, it beats the tube on sunny days.");
		call("ExploreLikeTipQuestion", "item_key", String.valueOf(tip));
		setDeviceLocation(51.5033, -0.1196);

		HomeFragment home = openHome();
		List<String> shown = texts(home.getView());
		assertEquals("London", shown.get(0));
		assertEquals("14", ((TextView) home.getView().findViewById(R.id.home_temperature)).getText().toString());
		// The nearby-places container holds one child that is not a place, so 4 children mean 3
		// places. The clicks later start at child 1 for the same reason.
		assertEquals(3, items(home, R.id.home_nearby_places_container).getChildCount() - 1);
		assertTrue(shown.contains("British Museum"));
		assertTrue(shown.contains("1.862 km"));
		ViewGroup tips = items(home, R.id.tips_items_container);
		assertEquals(2, tips.getChildCount());
		// Tip order is not fixed, so the tip added above is located first rather than assumed to
		// be at index 0.
		int mine = texts(tips.getChildAt(0)).contains("Take the river bus from the Eye, it beats the tube on sunny days.") ? 0 : 1;
		assertTrue(texts(tips).toString(), texts(tips.getChildAt(mine)).contains("Take the river bus from the Eye, it beats the tube on sunny days."));
		assertTrue(items(home, R.id.photos_items_container).getChildCount() >= 2);

		tips.getChildAt(mine).performClick();
		ExploreTQFragment tq = waitForScreen(home.getActivity(), ExploreTQFragment.class);
		waitUntil(() -> tq.getView() != null);
		assertTrue(texts(tq.getView()).contains("Take the river bus from the Eye, it beats the tube on sunny days."));
		// "(1)" is the single like added through ExploreLikeTipQuestion.
		assertTrue(texts(tq.getView()).contains("(1)"));
	}

	private static HomeFragment backHome(FragmentActivity main) throws Exception {
		back(main);
		waitForScreen(main, HomeFragment.class);
		// Going back replaces the fragment, so the current screen is looked up again instead of
		// reusing the earlier reference.
		HomeFragment home = (HomeFragment) screen(main);
		waitUntil(() -> home.getView() != null && home.getView().findViewById(R.id.home_photos_container).getVisibility() == View.VISIBLE);
		return home;
	}

	@Test
	public void eachMoreButtonAndItemOpensItsScreen() throws Exception {
		logInNew("Ivo");
		setDeviceLocation(51.5033, -0.1196);
		HomeFragment home = openHome();
		FragmentActivity main = home.getActivity();

		items(home, R.id.home_nearby_places_container).getChildAt(1).performClick();
		ExploreMapFragment map = waitForScreen(main, ExploreMapFragment.class);
		// A place opens the map zoomed to 18 at that place's latitude. The More button opens it at
		// 16, centred on the device's latitude.
		assertEquals(18, map.getArguments().getInt("zoom"));
		assertEquals(51.5194, map.getArguments().getDouble("lat"), 1e-9);

		home = backHome(main);
		home.getView().findViewById(R.id.home_nearby_places_more_button).performClick();
		map = waitForScreen(main, ExploreMapFragment.class);
		assertEquals(16, map.getArguments().getInt("zoom"));
		assertEquals(51.5033, map.getArguments().getDouble("lat"), 1e-9);

		home = backHome(main);
		items(home, R.id.photos_items_container).getChildAt(1).performClick();
		PhotoPreviewFragment preview = waitForScreen(main, PhotoPreviewFragment.class);
		assertEquals(1, preview.getArguments().getInt("position"));
		assertEquals("news", preview.getArguments().getString("album_type"));

		home = backHome(main);
		home.getView().findViewById(R.id.home_tips_more_button).performClick();
		ExploreFragment explore = waitForScreen(main, ExploreFragment.class);
		ExploreTest.wall(explore);
		assertEquals("London, GB", ExploreTest.title(main));
		// Only Explore is on the back stack, because every earlier screen was popped by backHome.
		assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
	}

	private static int weatherIcon(String icon) throws Exception {
		// The readings changed are Brighton's, the town this device location is expected to
		// resolve to.
		synchronized (server.store) {
			for (server.Store.Reading r : server.store.weather)
				if (r.name.equals("Brighton"))
					r.icon = icon;
		}
		forgetTown();
		HomeFragment home = startMain(new Intent(), HomeFragment.class);
		waitUntil(() -> home.getView().findViewById(R.id.home_weather_container).getVisibility() == View.VISIBLE);
		// The drawable's source resource id shows which icon the screen chose for the icon code.
		return shadowOf(((ImageView) home.getView().findViewById(R.id.home_weather_image)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void weatherIconsMatchDayAndNight() throws Exception {
		logInNew("Dora");
		setDeviceLocation(50.8225, -0.1372);
		try {
			assertEquals(R.drawable.few_clouds_day, weatherIcon("02d"));
			assertEquals(R.drawable.few_clouds_night, weatherIcon("02n"));
			assertEquals(R.drawable.rain_day, weatherIcon("10d"));
			assertEquals(R.drawable.rain_night, weatherIcon("10n"));
		} finally {
			// Leaves Brighton's readings at "02d" even when an assertion fails, so later tests see
			// that icon.
			weatherIcon("02d");
		}
	}

	@Test
	public void noTownShowsReloadWhichLoadsItOnceThereIsOne() throws Exception {
		logInNew("Olga");
		java.util.Map<Integer, server.Store.Town> towns;
		synchronized (server.store) {
			// The copy keeps insertion order. The towns are put back in the finally block even if
			// the screen assertions fail, so other tests still have towns.
			towns = new java.util.LinkedHashMap<Integer, server.Store.Town>(server.store.towns);
			server.store.towns.clear();
		}
		HomeFragment home;
		try {
			home = startMain(new Intent(), HomeFragment.class);
			waitUntil(() -> home.getView().findViewById(R.id.home_no_results_container).getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, home.getView().findViewById(R.id.home_content_container).getVisibility());
		} finally {
			synchronized (server.store) {
				server.store.towns.putAll(towns);
			}
		}
		// The towns are restored by now, so reloading must bring up the content.
		home.getView().findViewById(R.id.home_reload_button).performClick();
		waitUntil(() -> home.getView().findViewById(R.id.home_content_container).getVisibility() == View.VISIBLE);
		assertEquals("London", ((TextView) home.getView().findViewById(R.id.home_town_name)).getText().toString());
	}
}
