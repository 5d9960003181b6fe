/*
 * Tests the screen listing who viewed the member's profile. Viewers are made by logging in other
 * members and calling the same snapshot API that the profile screen uses. The test then restores
 * the first member's session and checks the rows of the list. Tapping a row opens the member
 * profile pager on the matching page.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity.FragmentType;
import com.torlarel.android.WaynMeetPeople.lib.OpenApiReader;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

public class ProfileViewsTest extends PeopleTestBase {

	static ProfileViewsFragment openProfileViews() throws Exception {
		ProfileViewsFragment views = startMain(new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, FragmentType.PROFILE_VIEWS),
				ProfileViewsFragment.class);
		// The list is read only after the loader is gone, so its rows reflect the finished
		// request.
		waitUntil(() -> views.getView().findViewById(R.id.profile_views_loader).getVisibility() == View.GONE);
		return views;
	}

	/** The logged member views the owner's profile, with the call the profile screen makes. */
	static void viewProfileOf(int owner) {
		// The viewer is whoever holds the session now, so each call follows the login of that
		// viewer.
		WaynConnector wayn = new WaynConnector(prefs(), "test");
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(wayn.member_key()));
		params.put("owner_key", String.valueOf(owner));
		wayn.api.createSnapshot("MemberAddProfileView", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
	}

	@Test
	public void listsWhoViewedMyProfileAndOpensTheirProfiles() throws Exception {
		int me = loginNewMember("Vera", "F");
		// asMe is run later to act as Vera again after the viewers have logged in.
		Runnable asMe = keepSession();
		assertEquals(View.VISIBLE, openProfileViews().getView().findViewById(R.id.no_views_content).getVisibility());

		loginNewMember("Vic", "M");
		viewProfileOf(me);
		loginNewMember("Val", "M");
		viewProfileOf(me);
		asMe.run();
		ProfileViewsFragment views = openProfileViews();
		ListView list = (ListView) views.getView().findViewById(R.id.profile_views_list);
		// The rows flatten every text in the list: the date header, then a name, then a location,
		// so Val, the latest viewer, comes before Vic.
		List<String> rows = texts(list);
		String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		assertTrue(rows.toString(), rows.get(1).startsWith("Val Tester, ") && rows.get(4).startsWith("Vic Tester, "));
		assertEquals(Arrays.asList(today, "London, United Kingdom"), Arrays.asList(rows.get(0), rows.get(2)));

		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		MemberProfileFragment profile = waitForScreen(views.getActivity(), MemberProfileFragment.class);
		// The opened profile takes its title from the list it came from, and its pager lands on
		// page 1, showing Vic.
		assertEquals("Profile views", profile.getFragmentTitle());
		ViewPager pager = (ViewPager) profile.getView().findViewById(R.id.people_pager);
		waitUntil(() -> page(pager, 1) != null && texts(page(pager, 1)).toString().contains("Vic Tester, "));
		assertEquals(1, pager.getCurrentItem());
	}
}
