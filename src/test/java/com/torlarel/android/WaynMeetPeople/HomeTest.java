package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

public class HomeTest extends TravelTestBase {

	/** The home town is kept in a static field once loaded: forget it, as a fresh process would. */
	@Before
	public void forgetTown() throws Exception {
		Object town = HomeFragment.RetainedDataObject.class.getField("town").get(null);
		Field key = town.getClass().getField("townKey");
		key.setAccessible(true);
		key.setInt(town, 0);
	}

	private static HomeFragment openHome() throws Exception {
		final HomeFragment home = startMain(new Intent(), HomeFragment.class);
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
		assertEquals(3, items(home, R.id.home_nearby_places_container).getChildCount() - 1);
		assertTrue(shown.contains("British Museum"));
		assertTrue(shown.contains("1.862 km"));
		ViewGroup tips = items(home, R.id.tips_items_container);
		assertEquals(2, tips.getChildCount());
		assertTrue(texts(tips).toString(), texts(tips.getChildAt(0)).contains("Take the river bus from the Eye, it beats the tube on sunny days."));
		assertTrue(items(home, R.id.photos_items_container).getChildCount() >= 2);

		tips.getChildAt(0).performClick();
		ExploreTQFragment tq = waitForScreen(home.getActivity(), ExploreTQFragment.class);
		waitUntil(() -> tq.getView() != null);
		assertTrue(texts(tq.getView()).contains("Take the river bus from the Eye, it beats the tube on sunny days."));
		assertTrue(texts(tq.getView()).contains("(1)"));
	}
}
