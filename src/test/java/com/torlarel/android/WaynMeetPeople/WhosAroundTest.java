/*
 * Tests the Who's Around screen with a faked device position in Nice and members placed in one
 * home town. Members are created through the app's connector or directly in the server's store.
 * The screen is opened through an intent extra, and each test waits until its loader is gone. The
 * first test checks the gender filter, the switch between list and grid, and opening a profile at
 * the tapped position. The second test holds the store's lock to keep page 2 pending on the server
 * while the filter is changed, then checks that only the new filter's people remain.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;

import org.junit.Test;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity.FragmentType;
import com.torlarel.android.WaynMeetPeople.lib.Person;

public class WhosAroundTest extends PeopleTestBase {

	/** The device's last known position is in Nice. */
	static void deviceInNice() {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(43.70);
		here.setLongitude(7.26);
		// Only the network provider's last known location is set. Any provider the app reads
		// besides this one returns nothing from the shadow.
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
	}

	static WhosAroundFragment openWhosAround() throws Exception {
		WhosAroundFragment around = startMain(new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, FragmentType.WHOS_AROUND),
				WhosAroundFragment.class);
		waitUntil(() -> around.getView().findViewById(R.id.whos_around_loader).getVisibility() == View.GONE);
		return around;
	}

	@Test
	public void listsNearbyMembersByTheFilterAndOpensTheirProfiles() throws Exception {
		loginNewMember("Walt", "M");
		moveHome("Nice");
		loginNewMember("Wanda", "F");
		moveHome("Nice");
		loginNewMember("Wendy", "F");
		// Wendy, the last one registered, is the logged member, and the list is expected to show
		// only men.
		loadLoggedMember();
		deviceInNice();

		WhosAroundFragment around = openWhosAround();
		ListView list = (ListView) around.getView().findViewById(R.id.whos_around_list);
		assertEquals("M", prefs().getString("AroundGender", ""));
		// The latitude 43.70 is stored as a double, so its string form is "43.7".
		assertEquals("43.7", prefs().getString("AroundLat", ""));
		String rows = texts(list).toString();
		assertTrue(rows, rows.contains("Walt Tester, "));
		// Wanda lives in Nice too, but she is female and the filter is "M", so she must not be
		// listed.
		assertFalse(rows, rows.contains("Wanda") || rows.contains("Tom Hart"));

		shadowOf(around.getActivity()).clickMenuItem(WhosAroundFragment.MENU_ITEM_GRID);
		// The menu click only posts the switch, so the looper is idled before the views are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		View grid = around.getView().findViewById(R.id.whos_around_grid);
		assertEquals(View.GONE, list.getVisibility());
		assertTrue(grid.getVisibility() == View.VISIBLE && texts(grid).toString().contains("Walt Tester, "));
		shadowOf(around.getActivity()).clickMenuItem(WhosAroundFragment.MENU_ITEM_LIST);
		shadowOf(Looper.getMainLooper()).idle();

		// The list position is taken as Walt's index among the list's texts.
		int walt = texts(list).indexOf(texts(list).stream().filter(t -> t.startsWith("Walt")).findFirst().get());
		list.performItemClick(list.getChildAt(walt), walt, list.getItemIdAtPosition(walt));
		MemberProfileFragment profile = waitForScreen(around.getActivity(), MemberProfileFragment.class);
		assertEquals("Who's Around", profile.getFragmentTitle());
		ViewPager pager = (ViewPager) profile.getView().findViewById(R.id.people_pager);
		// The profile pager opens on the same position as the tapped row.
		assertEquals(walt, pager.getCurrentItem());
		// The pager builds and fills its pages after it is shown, so the test polls for Walt's
		// text.
		waitUntil(() -> page(pager, walt) != null && texts(page(pager, walt)).toString().contains("Walt Tester, "));
	}

	@Test
	public void closingTheFilterWhileTheNextPageLoadsShowsOnlyTheNewFilter() throws Exception {
		loginNewMember("Wendy", "F");
		moveHome("Madrid");
		synchronized (server.store) {
			// The loop runs from 0 to 30 inclusive, which makes 31 men. That is one more than the
			// first page of 30, so a second page is needed.
			for (int i = 0; i <= 30; i++)
				server.store.addMember(newEmail(), "secret1", "Wilbur", "Tester", "M", LocalDate.of(1985, 6, 15), "ES", "Madrid");
			server.store.addMember(newEmail(), "secret1", "Winifred", "Tester", "F", LocalDate.of(1985, 6, 15), "ES", "Madrid");
		}
		loadLoggedMember();
		WhosAroundFragment around = openWhosAround();
		ListView list = (ListView) around.getView().findViewById(R.id.whos_around_list);
		// Men are listed by default for a female member, so the first page holds 30 of the 31
		// Wilburs.
		assertEquals(30, list.getAdapter().getCount());

		synchronized (server.store) {	// page 2 of the men waits on the server until the filter is closed
			list.setSelection(29);
			waitForSecondPageRequest();
			DialogFragment filter = PeopleFilterTest.openFilter(around, WhosAroundFragment.MENU_ITEM_FILTER);
			filter.getView().findViewById(R.id.meet_filter_gender_row).performClick();
			PeopleFilterTest.choose(0, 1); // Males off, Females on
			filter.getView().findViewById(R.id.meet_filter_button).performClick();
		}
		// finishTasks lets the stalled page 2 and the new filter's load both finish.
		finishTasks();
		int winifred = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Person person = (Person) list.getAdapter().getItem(i);
			assertFalse(person.forename(), person.forename().equals("Wilbur"));
			winifred += person.forename().equals("Winifred") ? 1 : 0;
		}
		// Exactly one Winifred shows that the new list was neither mixed with the old men's page
		// nor duplicated.
		assertEquals(1, winifred);
	}
}
