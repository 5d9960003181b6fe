package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.support.v4.app.FragmentActivity;

import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity.FragmentType;
import android.view.View;
import android.widget.ListView;

public class TipsQuestionsTest extends TravelTestBase {

	static final String TIP = "Skip the queue at the Science and Industry museum by booking a morning slot.";

	/** A tip about Manchester by another member; leaves a new member logged in; returns the tip key. */
	static int tipByAnother(String me) throws Exception {
		logInNew("Cleo");
		int tip = addEntry("T", townKey("Manchester"), "GB", TIP);
		logInNew(me);
		return tip;
	}

	/** Opens the tip from the Manchester wall, as a tap on its picture does. */
	static ExploreTQFragment openTipFromWall(FragmentActivity[] main) throws Exception {
		ExploreFragment explore = ExploreTest.openTown("Manchester", "GB");
		ListView wall = ExploreTest.wall(explore);
		main[0] = explore.getActivity();
		row(wall, find(wall, TIP)).findViewById(R.id.mainpic).performClick();
		ExploreTQFragment tq = waitForScreen(main[0], ExploreTQFragment.class);
		waitUntil(() -> tq.getView() != null && tq.isResumed());
		return tq;
	}

	@Test
	public void likeATipAndTheCountComesBackToTheWall() throws Exception {
		int tip = tipByAnother("Lena");
		int me = new com.torlarel.android.WaynMeetPeople.lib.WaynConnector(prefs(), "t").member_key();
		FragmentActivity[] main = new FragmentActivity[1];
		ExploreTQFragment tq = openTipFromWall(main);
		assertTrue(texts(tq.getView()).contains(TIP));

		tq.getView().findViewById(R.id.explore_tq_like).performClick();
		assertTrue(texts(tq.getView()).contains("(1)"));
		waitUntil(() -> {
			synchronized (server.store) {
				return server.store.entries.get(tip).likers.contains(me);
			}
		});

		back(main[0]);
		ExploreFragment explore = waitForScreen(main[0], ExploreFragment.class);
		ListView wall = ExploreTest.wall(explore);
		View row = row(wall, find(wall, TIP));
		assertEquals("[1]", texts(row.findViewById(R.id.button_middle)).toString());
	}

	@Test
	public void myTipsListsTheMembersOwnTips() throws Exception {
		logInNew("Tara");
		addEntry("T", townKey("Rome"), "IT", "The Colosseum ticket also covers the Forum, keep it for the afternoon.");
		addEntry("T", townKey("Nice"), "FR", "Walk up Castle Hill early for the view over the bay.");
		addEntry("Q", townKey("Rome"), "IT", "Where is the best gelato near the Pantheon?");
		ProfileFragment profile = open(FragmentType.MY_PROFILE, null, ProfileFragment.class);
		waitUntil(() -> profile.getView().findViewById(R.id.profile_content).getVisibility() == View.VISIBLE);
		profile.getView().findViewById(R.id.profile_mytips_container).performClick();
		MyDataFragment mine = waitForScreen(profile.getActivity(), MyDataFragment.class);

		ListView list = (ListView) mine.getView().findViewById(R.id.list);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertTrue(find(list, "Walk up Castle Hill early for the view over the bay.") >= 0);
		assertTrue(find(list, "The Colosseum ticket also covers the Forum, keep it for the afternoon.") >= 0);
		assertEquals("My Tips", ExploreTest.title(mine.getActivity()));
	}
}
