/*
 * Tests the Selections screen's three tabs, MySelections, SelectedMe and Matches, against answers
 * written through the API. meet always acts for the member logged in at that moment. The setup
 * therefore logs Sid and Sam in to answer Sara, and then restores Sara's session with the Runnable
 * from keepSession. Each tab's list is fetched by name through loadedList and compared by its
 * rendered texts. The last test posts a tab switch between a removal's confirm and its reply, to
 * check that the screen keeps the tab being shown.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity.FragmentType;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

import server.Store;

public class SelectionsTest extends PeopleTestBase {

	static SelectionsFragment openSelections(boolean showSelected) throws Exception {
		Intent intent = new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, FragmentType.SELECTIONS);
		// With show_selected the screen opens on tab 1, the one asserted as SelectedMe below.
		if (showSelected)
			intent.putExtra("show_selected", true);
		return startMain(intent, SelectionsFragment.class);
	}


	/** The logged member answers as meet people does. */
	static void meet(int other, String answer) {
		WaynConnector wayn = new WaynConnector(prefs(), "test");
		// The vote is written directly through the API, with no screen involved.
		wayn.api.setMeet(wayn.member_key(), other, answer);
	}

	/** Sara, logged in, says yes to Sid, who said yes to her, and answers Sam. */
	void saraSelectsSidAndSam(String answerToSam) throws Exception {
		int me = loginNewMember("Sara", "F");
		// Later logins replace the session, so this keeps a way back to Sara's.
		Runnable asMe = keepSession();
		int sid = loginNewMember("Sid", "M");
		// Sid answers Sara before she answers him, so Sara ends up both in Sid's votes and in
		// Sid's match.
		meet(me, "Y");
		int sam = loginNewMember("Sam", "M");
		asMe.run();
		meet(sid, "Y");
		meet(sam, answerToSam);
	}

	@Test
	public void showsMySelectionsWhoSelectedMeAndMatches() throws Exception {
		saraSelectsSidAndSam("M");

		SelectionsFragment selections = openSelections(true);
		TabHost tabs = (TabHost) selections.getView().findViewById(android.R.id.tabhost);
		assertEquals(1, tabs.getCurrentTab());
		// Only Sid chose Sara, while both Sam and Sid appear among her own choices, and only Sid
		// is in Matches.
		assertEquals("[Sid Tester, London, United Kingdom]", texts(loadedList(selections, "SelectedMe")).toString());
		tabs.setCurrentTab(0);
		assertEquals("[Sam Tester, London, United Kingdom, Sid Tester, London, United Kingdom]",
				texts(loadedList(selections, "MySelections")).toString());
		tabs.setCurrentTab(2);
		ListView matches = loadedList(selections, "Matches");
		assertEquals("[Sid Tester, London, United Kingdom]", texts(matches).toString());

		matches.performItemClick(matches.getChildAt(0), 0, 0);
		MemberProfileFragment profile = waitForScreen(selections.getActivity(), MemberProfileFragment.class);
		// A profile opened from Matches carries that tab's title.
		assertEquals("Matches", profile.getFragmentTitle());
		ViewPager pager = (ViewPager) profile.getView().findViewById(R.id.people_pager);
		// The pager fills its first page later, so this waits for Sid's name there.
		waitUntil(() -> page(pager, 0) != null && texts(page(pager, 0)).toString().contains("Sid Tester, "));
	}

	@Test
	public void removingTheLastSelectionLeavesThePlayButton() throws Exception {
		int sid = loginNewMember("Sid", "M");
		int me = memberWithPhoto("Sara", "F");
		// Reloads the logged member after memberWithPhoto so the screens see Sara, who then votes
		// for Sid.
		loadLoggedMember();
		meet(sid, "Y");

		SelectionsFragment selections = openSelections(false);
		contextMenu(loadedList(selections, "MySelections"), 0, "Remove from my selections");
		assertEquals("Are you sure you want to remove Sid from your selection?", latestDialogMessage());
		confirm();
		// The tab shows this tagged view when its list is empty.
		View empty = selections.getView().findViewWithTag("emptyMySelections");
		waitUntil(() -> empty.getVisibility() == View.VISIBLE);
		// After the removal, no vote from Sara is left in the store.
		synchronized (server.store) {
			for (Store.Vote v : server.store.votes)
				assertTrue(v.from != me);
		}

		empty.findViewById(R.id.no_selections_play_button).performClick();
		// The play button on the empty view leads to MeetPeopleFragment.
		waitForScreen(selections.getActivity(), MeetPeopleFragment.class);
	}

	@Test
	public void switchingTabWhileARemovalRunsKeepsTheShownTab() throws Exception {
		saraSelectsSidAndSam("Y");

		SelectionsFragment selections = openSelections(false);
		TabHost tabs = (TabHost) selections.getView().findViewById(android.R.id.tabhost);
		contextMenu(loadedList(selections, "MySelections"), 0, "Remove from my selections");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The switch is queued so it runs after the confirm's click work but before the removal's
		// reply arrives.
		new Handler(Looper.getMainLooper()).post(() -> tabs.setCurrentTab(2)); // right after the confirm, before the reply
		shadowOf(Looper.getMainLooper()).idle();
		finishTasks(); // the removal has its reply
		ListView matches = loadedList(selections, "Matches");
		// Opening a row still gives a profile titled Matches, so the late reply did not switch
		// back to MySelections.
		matches.performItemClick(matches.getChildAt(0), 0, 0);
		MemberProfileFragment profile = waitForScreen(selections.getActivity(), MemberProfileFragment.class);
		assertEquals("Matches", profile.getFragmentTitle());
	}
}
