/*
 * Tests of the Meet People screen. Answering yes, maybe or no to the shown member records a vote
 * in the server's store and loads the next candidate. Yes and maybe are refused while the logged
 * member has no profile photo. The helper shown reads the UI and returns null until a member is
 * loaded. The helper answers reads the votes back from server.store under its lock.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity.FragmentType;

import server.Store;

public class MeetPeopleTest extends PeopleTestBase {

	static MeetPeopleFragment openMeetPeople() throws Exception {
		MeetPeopleFragment meet = startMain(new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, FragmentType.MEET_PEOPLE),
				MeetPeopleFragment.class);
		// A non-null name means the buttons are visible, so the first candidate has loaded.
		waitUntil(() -> shown(meet) != null);
		return meet;
	}

	/** The name shown once a member has loaded, or null while loading. */
	static String shown(MeetPeopleFragment meet) {
		View view = meet.getView();
		// The buttons container only becomes visible once a member is loaded, so it serves as the
		// loaded signal; until then the name field is not read.
		if (view.findViewById(R.id.meet_buttons_container).getVisibility() != View.VISIBLE)
			return null;
		return ((TextView) view.findViewById(R.id.meet_member_name)).getText().toString();
	}

	/** My answers in the server's store, as "Forename Surname:answer". */
	static List<String> answers(int me) {
		List<String> out = new ArrayList<String>();
		// Reads the store under its monitor, as every helper here does, while the votes list is
		// walked.
		synchronized (server.store) {
			for (Store.Vote v : server.store.votes)
				if (v.from == me)
					out.add(server.store.member(v.to).forename + " " + server.store.member(v.to).surname + ":" + v.answer);
		}
		return out;
	}

	@Test
	public void answersGoToTheServerAndTheNextMemberShows() throws Exception {
		memberWithPhoto("Ben", "M");
		int me = memberWithPhoto("Mia", "F");
		loadLoggedMember();
		MeetPeopleFragment meet = openMeetPeople();
		String first = shown(meet);

		meet.getView().findViewById(R.id.meet_button_yes).performClick();
		waitUntil(() -> shown(meet) != null && !shown(meet).equals(first));
		String second = shown(meet);
		meet.getView().findViewById(R.id.meet_button_maybe).performClick();
		waitUntil(() -> shown(meet) != null && !shown(meet).equals(second));
		// Names are shown as "Name, rest", so the text before the first comma is used. For
		// example, "Ben Tester, London" gives "Ben Tester", which matches the "Forename Surname"
		// form that answers produces.
		String firstName = first.substring(0, first.indexOf(',')), secondName = second.substring(0, second.indexOf(','));
		assertEquals("[" + firstName + ":Y, " + secondName + ":M]", answers(me).toString());

		String selections = texts(loadedList(SelectionsTest.openSelections(false), "MySelections")).toString();
		// My Selections lists the maybe answer before the yes answer, and each name is followed by
		// one more text such as a location; the regex pins that order.
		assertTrue(selections, selections.matches("\\[" + secondName + ", .*, " + firstName + ", .*\\]"));
	}

	@Test
	public void yesAndMaybeNeedAnOwnPhotoNoDoesNotAndNoMoreMembersGoesBack() throws Exception {
		int me = loginNewMember("Ola", "F");
		loadLoggedMember();
		// Switching Meet People from nearby to the Barcelona town key limits the candidates, so
		// the only member offered is Marcos Ruiz, as asserted below.
		prefs().edit().putString("MeetIsNearby", "0").putString("MeetTownKey", String.valueOf(PeopleFilterTest.townKey("Barcelona"))).commit();
		HomeFragment home = startMain(new Intent(), HomeFragment.class);
		((WaynAndroidActivity) home.getActivity()).showMeetPeople();
		MeetPeopleFragment meet = waitForScreen(home.getActivity(), MeetPeopleFragment.class);
		waitUntil(() -> shown(meet) != null);
		assertTrue(shown(meet), shown(meet).startsWith("Marcos Ruiz, "));

		// Ola was made by loginNewMember, not memberWithPhoto, so both yes and maybe must stop at
		// the photo dialog without sending a vote.
		for (int button : new int[] { R.id.meet_button_yes, R.id.meet_button_maybe }) {
			meet.getView().findViewById(button).performClick();
			assertEquals("You must add a profile photo before you can use the Meet People service", latestDialogMessage());
		}
		meet.getView().findViewById(R.id.meet_button_no).performClick();
		// No is accepted without a photo and is recorded. With no further candidate the error
		// dialog appears, and confirming it returns to Home.
		waitUntil(() -> "Sorry, there was error processing your request. Please try again.".equals(latestDialogMessage()));
		assertEquals("[Marcos Ruiz:N]", answers(me).toString());
		confirm();
		waitForScreen(home.getActivity(), HomeFragment.class);
	}
}
