package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity.FragmentType;

public class ExploreTest extends TravelTestBase {

	static ListView wall(ExploreFragment explore) throws Exception {
		ListView list = (ListView) explore.getView().findViewById(R.id.wall_list);
		waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() > 1);
		return list;
	}

	static String title(FragmentActivity main) {
		return ((TextView) ((WaynAndroidActivity) main).getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title))
				.getText().toString();
	}

	@Test
	public void showsTheWallOfTheDeviceLocationAndMarksWantToGo() throws Exception {
		int me = logInNew("Eva");
		setDeviceLocation(48.8584, 2.2945);
		ExploreFragment explore = open(FragmentType.EXPLORE, null, ExploreFragment.class);
		ListView list = wall(explore);
		assertEquals("Paris, FR", title(explore.getActivity()));
		assertTrue(find(list, "Buy Louvre tickets online and enter by the Carrousel entrance.") > 0);
		assertTrue(find(list, "Jardin du Luxembourg") > 0);

		explore.getView().findViewById(R.id.want_button).performClick();
		waitUntil(() -> {
			synchronized (server.store) {
				return server.store.beenWant.stream().anyMatch(b -> b.member == me && b.action.equals("WANT") && b.townKey == townKey("Paris"));
			}
		});
	}

	static ExploreFragment openTown(String town, String countryCode) throws Exception {
		Bundle args = new Bundle();
		args.putInt("initial_destination_town_key", townKey(town));
		args.putString("initial_destination_country_code", countryCode);
		return open(FragmentType.EXPLORE, args, ExploreFragment.class);
	}

	static void clickRow(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
	}

	@Test
	public void filterKeepsOnlyTheCheckedKindsOnTheWall() throws Exception {
		logInNew("Fay");
		ExploreFragment explore = openTown("London", "GB");
		ListView wall = wall(explore);
		assertTrue(find(wall, "km from center of London") > 0);

		shadowOf(explore.getActivity()).clickMenuItem(ExploreFragment.MENU_ITEM_FILTER);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) explore.getFragmentManager().findFragmentByTag("wall_filter");
		ListView kinds = (ListView) dialog.getView().findViewById(R.id.explore_wall_filter_list);
		for (String kind : new String[] { "People", "Places", "Photos", "Questions" })
			clickRow(kinds, find(kinds, kind));
		dialog.getView().findViewById(R.id.explore_wall_filter_save_button).performClick();

		assertEquals(0, prefs().getInt("explore_filter_people", -1));
		assertEquals(1, prefs().getInt("explore_filter_tips", -1));
		ListView tips = wall(explore);
		waitUntil(() -> find(tips, "km from center of London") < 0);
		for (int i = 1; i < tips.getAdapter().getCount(); i++)
			assertTrue(texts(row(tips, i)).toString(), String.join("|", texts(row(tips, i))).contains("added a tip about"));
	}
}
