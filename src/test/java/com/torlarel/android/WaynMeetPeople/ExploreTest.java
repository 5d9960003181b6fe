/*
 * Tests the explore screen's wall of travel items and its menus against the test server. It covers
 * opening by device location or by town arguments, the kind filter dialog and its preferences,
 * tapping each item kind into its own screen and back, the album gallery, destination search and
 * wall paging. The static helpers here are also used by other tests, such as the map test. wall
 * must be called again after every screen change, because it waits until the list is visible with
 * more than one row, and row 0 is never an item.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity.FragmentType;
import com.torlarel.android.WaynMeetPeople.lib.DestinationItem;

public class ExploreTest extends TravelTestBase {

	static ListView wall(ExploreFragment explore) throws Exception {
		ListView list = (ListView) explore.getView().findViewById(R.id.wall_list);
		waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() > 1);
		return list;
	}

	static String title(FragmentActivity main) {
		// Reads the title from the action bar's custom view, which shows the town and country
		// code.
		return ((TextView) ((WaynAndroidActivity) main).getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title))
				.getText().toString();
	}

	@Test
	public void showsTheWallOfTheDeviceLocationAndMarksWantToGo() throws Exception {
		int me = logInNew("Eva");
		// These coordinates make the screen pick Paris, as the title check below confirms.
		setDeviceLocation(48.8584, 2.2945);
		ExploreFragment explore = open(FragmentType.EXPLORE, null, ExploreFragment.class);
		ListView list = wall(explore);
		assertEquals("Paris, FR", title(explore.getActivity()));
		assertTrue(find(list, "Buy Louvre tickets online and enter by the Carrousel entrance.") > 0);
		assertTrue(find(list, "Jardin du Luxembourg") > 0);

		explore.getView().findViewById(R.id.want_button).performClick();
		// The want request completes in the background, so the store is polled under its lock
		// until this member's WANT row for the town appears.
		waitUntil(() -> {
			synchronized (server.store) {
				return server.store.beenWant.stream().anyMatch(b -> b.member == me && b.action.equals("WANT") && b.townKey == townKey("Paris"));
			}
		});
	}

	static ExploreFragment openTown(String town, String countryCode) throws Exception {
		Bundle args = new Bundle();
		// These two argument keys make the screen open at the given town instead of at the device
		// location.
		args.putInt("initial_destination_town_key", townKey(town));
		args.putString("initial_destination_country_code", countryCode);
		return open(FragmentType.EXPLORE, args, ExploreFragment.class);
	}

	static void clickRow(ListView list, int position) {
		// The adapter's item id is passed so the click listener receives the same id a real tap
		// would.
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
		// Each of the four kinds is toggled off, which leaves only Tips checked, as the preference
		// and wall checks below confirm.
		for (String kind : new String[] { "People", "Places", "Photos", "Questions" })
			clickRow(kinds, find(kinds, kind));
		dialog.getView().findViewById(R.id.explore_wall_filter_save_button).performClick();

		// Filter choices are saved as 0 or 1. The -1 default would show that the key was never
		// written.
		assertEquals(0, prefs().getInt("explore_filter_people", -1));
		assertEquals(1, prefs().getInt("explore_filter_tips", -1));
		ListView tips = wall(explore);
		// The distance row disappears only once the wall reloads with the filter, so its absence
		// is awaited.
		waitUntil(() -> find(tips, "km from center of London") < 0);
		for (int i = 1; i < tips.getAdapter().getCount(); i++)
			assertTrue(texts(row(tips, i)).toString(), String.join("|", texts(row(tips, i))).contains("added a tip about"));
	}

	/** The first wall position holding an item of the kind. */
	static int kind(ListView wall, String type) {
		// The loop starts at 1 because row 0 is not an item. Throwing here makes a missing kind
		// fail with its name.
		for (int i = 1; i < wall.getAdapter().getCount(); i++)
			if (((DestinationItem) wall.getAdapter().getItem(i)).getType().equals(type))
				return i;
		throw new AssertionError("no " + type);
	}

	static <T extends Fragment> T tap(ListView wall, String type, int view, Class<T> screen) throws Exception {
		FragmentActivity main = (FragmentActivity) wall.getContext();
		// The tap goes to the given child view of the first row of that kind, not to the row
		// itself.
		row(wall, kind(wall, type)).findViewById(view).performClick();
		return waitForScreen(main, screen);
	}

	static ListView backToWall(FragmentActivity main) throws Exception {
		back(main);
		return wall(waitForScreen(main, ExploreFragment.class));
	}

	@Test
	public void eachItemKindOpensItsScreenAndTheWallSurvivesTheTrip() throws Exception {
		logInNew("Gia");
		ExploreFragment explore = openTown("London", "GB");
		FragmentActivity main = explore.getActivity();
		ListView wall = wall(explore);

		// A place opens the map at zoom 16, while a destination, further below, opens it at zoom
		// 11.
		assertEquals(16, tap(wall, "PLACE", R.id.mainpic, ExploreMapFragment.class).getArguments().getInt("zoom"));
		addEntry("T", townKey("London"), "GB", "Added while the wall was away, so not on it until a refresh.");
		wall = backToWall(main);
		// The entry's absence after coming back shows the wall was restored as it was, not
		// reloaded from the server.
		assertEquals(-1, find(wall, "Added while the wall was away"));

		tap(wall, "PEOPLE", R.id.member_name, MemberProfileFragment.class);
		wall = backToWall(main);
		tap(wall, "PHOTO", R.id.mainpic, PhotoPreviewFragment.class);
		wall = backToWall(main);
		assertEquals("QUESTION", tap(wall, "QUESTION", R.id.button_right, ExploreCommentsFragment.class).getArguments().getString("type"));
		wall = backToWall(main);
		assertEquals(11, tap(wall, "DESTINATION", R.id.mainpic, ExploreMapFragment.class).getArguments().getInt("zoom"));
		wall = backToWall(main);
		assertEquals(-1, find(wall, "Added while the wall was away"));
	}

	@Test
	public void albumOpensUnderItsName() throws Exception {
		logInNew("Noa");
		ListView wall = wall(openTown("Brighton", "GB"));
		// The album row's gallery is clicked at item 0 with a view built from its adapter.
		AdapterView<?> gallery = (AdapterView<?>) row(wall, kind(wall, "ALBUM")).findViewById(R.id.gallery_view);
		gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
		PhotoAlbumFragment album = waitForScreen((FragmentActivity) wall.getContext(), PhotoAlbumFragment.class);
		assertEquals("Seaside weekend", album.getArguments().getString("album_name"));
	}

	@Test
	public void searchShowsFeaturedThenHintsAndPicksADestination() throws Exception {
		logInNew("Ada");
		ExploreFragment explore = openTown("Paris", "FR");
		FragmentActivity main = explore.getActivity();
		wall(explore);
		shadowOf(main).clickMenuItem(ExploreFragment.MENU_ITEM_SEARCH);
		ListView found = (ListView) explore.getView().findViewById(R.id.explore_search_list);
		waitUntil(() -> found.getAdapter() != null && found.getAdapter().getCount() > 3);
		EditText box = (EditText) ((WaynAndroidActivity) main).getSupportActionBar().getCustomView().findViewById(R.id.explore_search_edit_text);

		// Two letters leave Barcelona in the list. After three letters, the test waits until it
		// has been replaced by a single Rome row.
		box.setText("Ro");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(find(found, "Barcelona, Spain") >= 0);
		box.setText("Rom");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitUntil(() -> find(found, "Barcelona, Spain") < 0 && find(found, "Rome, Italy") >= 0);
		assertEquals(1, found.getAdapter().getCount());
		// Picking the row reloads the wall and title for that destination, which are awaited next.
		clickRow(found, 0);
		ListView wall = wall(explore);
		waitUntil(() -> "Rome, IT".equals(title(main)));
		assertTrue(find(wall, "Colosseum") > 0);
	}

	@Test
	public void scrollingToTheEndOfTheWallLoadsTheNextPage() throws Exception {
		logInNew("Ula");
		ListView wall = wall(openTown("London", "GB"));
		// The first page fills 16 rows. Selecting the last one triggers loading the next page.
		assertEquals(16, wall.getAdapter().getCount());
		wall.setSelection(15);
		waitUntil(() -> wall.getAdapter().getCount() > 16);
	}

	@Test
	public void filterRefusesToKeepNothing() throws Exception {
		logInNew("Zoe");
		ExploreFragment explore = openTown("Rome", "IT");
		wall(explore);
		// Preferences are written directly with every kind except Tips off, so unchecking Tips
		// would leave nothing kept.
		prefs().edit().putInt("explore_filter_people", 0).putInt("explore_filter_places", 0).putInt("explore_filter_photos", 0)
				.putInt("explore_filter_questions", 0).commit();
		shadowOf(explore.getActivity()).clickMenuItem(ExploreFragment.MENU_ITEM_FILTER);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) explore.getFragmentManager().findFragmentByTag("wall_filter");
		ListView kinds = (ListView) dialog.getView().findViewById(R.id.explore_wall_filter_list);
		clickRow(kinds, find(kinds, "Tips"));
		assertEquals("You must have at least one option selected to create filter.", ShadowToast.getTextOfLatestToast());
		dialog.getView().findViewById(R.id.explore_wall_filter_save_button).performClick();
		assertEquals("Please select at least one option in filter!", latestDialogMessage());
		// The Tips key is still absent, so the refused save wrote nothing.
		assertTrue(!prefs().contains("explore_filter_tips"));
	}
}
