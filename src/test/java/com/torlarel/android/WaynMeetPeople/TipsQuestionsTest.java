/*
 * Tests tips and questions end to end. Entries are created on the server through the member API,
 * then opened from a town's wall, liked, reported, answered and added from the member's own lists,
 * with each change checked both on screen and in server.store. tipByAnother and openTipFromWall
 * set up the common case of a Manchester tip written by someone else, so the logged member is not
 * its author. Server writes that follow a tap are awaited by polling the store under its lock
 * rather than asserted at once.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity.FragmentType;

public class TipsQuestionsTest extends TravelTestBase {

	static final String TIP = "Skip the queue at the Science and Industry museum by booking a morning slot.";

	/** A tip about Manchester by another member; leaves a new member logged in; returns the tip key. */
	static int tipByAnother(String me) throws Exception {
		// Cleo writes the tip; the second login then replaces her session in prefs, so every later
		// call acts as the member named by me.
		logInNew("Cleo");
		int tip = addEntry("T", townKey("Manchester"), "GB", TIP);
		logInNew(me);
		return tip;
	}

	/** Opens the tip from the Manchester wall, as a tap on its picture does. */
	static ExploreTQFragment openTipFromWall(FragmentActivity[] main) throws Exception {
		ExploreFragment explore = ExploreTest.openTown("Manchester", "GB");
		ListView wall = ExploreTest.wall(explore);
		// The one-element array hands the activity back to the caller alongside the returned
		// fragment.
		main[0] = explore.getActivity();
		row(wall, find(wall, TIP)).findViewById(R.id.mainpic).performClick();
		ExploreTQFragment tq = waitForScreen(main[0], ExploreTQFragment.class);
		// Both a view and the resumed state are awaited, so the taps that follow reach a screen
		// that has finished starting.
		waitUntil(() -> tq.getView() != null && tq.isResumed());
		return tq;
	}

	@Test
	public void likeATipAndTheCountComesBackToTheWall() throws Exception {
		int tip = tipByAnother("Lena");
		int me = memberKey();
		FragmentActivity[] main = new FragmentActivity[1];
		ExploreTQFragment tq = openTipFromWall(main);
		assertTrue(texts(tq.getView()).contains(TIP));

		tq.getView().findViewById(R.id.explore_tq_like).performClick();
		// The count on screen is checked at once, while the server write is awaited separately
		// below, so the shown (1) does not depend on the server having answered yet.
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
		// After going back, the adapter rebuilds the wall row; the middle button shows the like
		// count as its only text, so the list prints as [1].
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
		// Two tips and one question were added, so a count of exactly 2 shows the list holds only
		// the member's tips and leaves out the Rome question.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertTrue(rowTexts(list).toString(), find(list, "Walk up Castle Hill early for the view over the bay.") >= 0);
		assertTrue(rowTexts(list).toString(), find(list, "The Colosseum ticket also covers the Forum, keep it for the afternoon.") >= 0);
		assertEquals("My Tips", ExploreTest.title(mine.getActivity()));
	}

	@Test
	public void reportAbuseOnlyOnceConfirmed() throws Exception {
		int tip = tipByAnother("Kim");
		int me = memberKey();
		FragmentActivity[] main = new FragmentActivity[1];
		ExploreTQFragment tq = openTipFromWall(main);
		tq.getView().findViewById(R.id.explore_tq_abuse_button).performClick();
		// The first tap is cancelled with the negative button. The single abuse row for me checked
		// at the end shows the cancel sent nothing and the confirmed tap sent one report.
		assertEquals("Are you sure?\n\nRemember, just because you don't like the content it doesn't mean it is abusive.", latestDialogMessage());
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		tq.getView().findViewById(R.id.explore_tq_abuse_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> {
			synchronized (server.store) {
				return server.store.entries.get(tip).reportedBy.contains(me);
			}
		});
		synchronized (server.store) {
			assertEquals(1, server.store.abuse.stream().filter(r -> r.member == me).count());
		}
	}

	@Test
	public void answerCountComesBackThroughTheQuestionToTheWall() throws Exception {
		logInNew("Omar");
		addEntry("Q", townKey("Manchester"), "GB", "Which market has the best food stalls on a Sunday?");
		logInNew("Nell");
		ExploreFragment explore = ExploreTest.openTown("Manchester", "GB");
		FragmentActivity main = explore.getActivity();
		ListView wall = ExploreTest.wall(explore);
		row(wall, find(wall, "Which market has the best food stalls")).findViewById(R.id.mainpic).performClick();
		ExploreTQFragment tq = waitForScreen(main, ExploreTQFragment.class);
		waitUntil(() -> tq.isResumed());
		assertTrue(texts(tq.getView()).containsAll(java.util.Arrays.asList("Follow", "Answer")));

		tq.getView().findViewById(R.id.explore_tq_comments).performClick();
		ExploreCommentsFragment answers = waitForScreen(main, ExploreCommentsFragment.class);
		CommentsTest.send(answers, "Try the one by the cathedral.");
		CommentsTest.comments(answers, 2);
		back(main);
		ExploreTQFragment again = waitForScreen(main, ExploreTQFragment.class);
		waitUntil(() -> again.isResumed());
		// The answer count is checked one screen at a time: the question screen shows (1), and the
		// wall row shows [1] on its right button, while likes used the middle one.
		assertTrue(texts(again.getView()).contains("(1)"));
		back(main);
		wall = ExploreTest.wall(waitForScreen(main, ExploreFragment.class));
		assertEquals("[1]", texts(row(wall, find(wall, "Which market has the best food stalls")).findViewById(R.id.button_right)).toString());
	}

	@Test
	public void addFromMyQuestionsSendsAQuestion() throws Exception {
		int me = logInNew("Yuki");
		ProfileFragment profile = open(FragmentType.MY_PROFILE, null, ProfileFragment.class);
		FragmentActivity main = profile.getActivity();
		waitUntil(() -> profile.getView().findViewById(R.id.profile_content).getVisibility() == View.VISIBLE);
		profile.getView().findViewById(R.id.profile_myquestions_container).performClick();
		MyDataFragment mine = waitForScreen(main, MyDataFragment.class);
		// A new member has no questions, so the empty-state button is the way into the add screen.
		waitUntil(() -> mine.getView().findViewById(R.id.empty_questions).getVisibility() == View.VISIBLE);
		mine.getView().findViewById(R.id.empty_questions_button).performClick();

		AddTipQuestionFragment add = waitForScreen(main, AddTipQuestionFragment.class);
		AddTipQuestionTest.pickDestination(add, "Nic", "Nice");
		AddTipQuestionTest.write(add, "Which beach in Nice has the fewest pebbles?");
		MyDataFragment back = waitForScreen(main, MyDataFragment.class);
		assertEquals("Question added", ShadowToast.getTextOfLatestToast());
		synchronized (server.store) {
			// The question is matched by member, type Q and country FR rather than by its text; FR
			// follows from picking Nice after typing Nic.
			assertTrue(server.store.entries.values().stream().anyMatch(e -> e.member == me && e.type.equals("Q") && e.countryCode.equals("FR")));
		}
		ListView list = (ListView) back.getView().findViewById(R.id.list);
		waitUntil(() -> list.getAdapter() != null && find(list, "Which beach in Nice has the fewest pebbles?") >= 0);
	}
}
