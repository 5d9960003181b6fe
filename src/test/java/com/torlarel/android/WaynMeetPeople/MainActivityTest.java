/*
 * Robolectric tests of the main activity's routing. One checks that an intent flag opens the
 * messages list on its unread folder. The other checks that every options-menu entry opens its own
 * screen and that back then returns home. Both tests seed data through MessagesTest and
 * AppTestBase helpers and poll with waitUntil or waitForScreen, because screens load
 * asynchronously.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

public class MainActivityTest extends AppTestBase {


	@Test
	public void unreadIntentOpensTheUnreadList() throws Exception {
		int me = loginNewMember("Ula", "F");
		// Anna sends "Hello" and then "Again", and markFirstRead marks the oldest one read, so
		// only "Again" should be listed as unread.
		MessagesTest.mailFromAnna(me, "Hello", "Again");
		MessagesTest.markFirstRead(me);

		MessagesFragment list = MessagesTest.openList("show_unread");
		waitUntil(() -> MessagesTest.rows(list).getCount() > 0);
		List<String> shown = texts(list.getView());
		assertEquals("Unread", shown.get(0));
		assertTrue(shown.contains("Again"));
		assertFalse(shown.contains("Hello"));
	}

	/**
	 * Index i must be the screen opened by menu item i, because the loop looks up the expected
	 * fragment by the item's position.
	 */
	private static final Class<?>[] MENU_SCREENS = { HomeFragment.class, NewsFragment.class, ExploreFragment.class,
			PhotosFragment.class, PhotoAlbumsFragment.class, MessagesFragment.class, FriendsFragment.class, SelectionsFragment.class,
			MeetPeopleFragment.class, WhosAroundFragment.class, ProfileViewsFragment.class, ProfileFragment.class,
			AboutFragment.class };

	@Test
	public void eachMenuItemOpensItsScreenAndBackGoesHome() throws Exception {
		loginNewMember("Mia", "F");
		final WaynAndroidActivity main = Robolectric.buildActivity(WaynAndroidActivity.class, new Intent()).setup().get();
		waitForScreen(main, HomeFragment.class);
		Menu menu = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Walking the menu from last to first leaves item 0 (home) for the end. Back on home
		// finishes the activity, and no later item could be tested after that.
		for (int i = menu.size() - 1; i >= 0; i--) {
			MenuItem item = menu.getItem(i);
			main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			waitForScreen(main, MENU_SCREENS[i].asSubclass(Fragment.class));
			main.onBackPressed();
			// Menu screens start a new stack: back goes home, and back on home closes the app
			if (i == 0)
				assertTrue(main.isFinishing());
			else
				waitForScreen(main, HomeFragment.class);
		}
	}
}
