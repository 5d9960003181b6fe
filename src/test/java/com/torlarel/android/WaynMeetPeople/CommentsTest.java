/*
 * Robolectric tests of the two comment screens: ExploreCommentsFragment, reached from a wall row's
 * right button, and CommentsFragment, reached from a news row's comment button. Each test prepares
 * its data through the server API before opening the screen. Results are checked both in the list
 * and in server.store under its lock. The tests cover posting, the short-comment dialog, deleting
 * and reporting through the context menu, and the count shown back on the news row. They also
 * cover the screen's state after the app stops and returns, and after the server refuses a
 * comment.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

public class CommentsTest extends TravelTestBase {

	/**
	 * atLeast counts adapter rows rather than shown views, so callers can wait for a load or a
	 * reload after sending.
	 */
	static ListView comments(Fragment screen, int atLeast) throws Exception {
		ListView list = (ListView) screen.getView().findViewById(R.id.comments_list);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= atLeast);
		return list;
	}

	static void send(Fragment screen, String text) {
		((EditText) screen.getView().findViewById(R.id.new_comment_text)).setText(text);
		// The app checks the length before sending, and a refusal shows as a dialog read through
		// latestDialogMessage.
		screen.getView().findViewById(R.id.comments_button_send).performClick();
	}

	@Test
	public void commentOnATipFromTheWall() throws Exception {
		logInNew("Cleo");
		// The first member posts the tip and a comment through the API. The second member, logged
		// in afterwards, comments in the screen.
		int tip = addEntry("T", townKey("Manchester"), "GB", TipsQuestionsTest.TIP);
		call("ExploreCommentAdd", "item_key", String.valueOf(tip), "comment", "Booked it, worked well.", "type", "TQ");
		int me = logInNew("Rita");
		ExploreFragment explore = ExploreTest.openTown("Manchester", "GB");
		ListView wall = ExploreTest.wall(explore);
		row(wall, find(wall, TipsQuestionsTest.TIP)).findViewById(R.id.button_right).performClick();
		ExploreCommentsFragment screen = waitForScreen(explore.getActivity(), ExploreCommentsFragment.class);
		assertTrue(rowTexts(comments(screen, 2)).contains("Booked it, worked well."));
		send(screen, "Ok!");
		// "Ok!" has 3 characters, one under the 4 the app asks for.
		assertEquals("Comment should consist of minimum 4 characters.\nYour comment is too short.", latestDialogMessage());

		send(screen, "Go before ten, it gets busy.");
		// Waits for one more row, which is the reload after the send.
		ListView list = comments(screen, 3);
		assertTrue(rowTexts(list).contains("Go before ten, it gets busy."));
		synchronized (server.store) {
			// Exactly one comment from this member means the refused short one never reached the
			// server.
			assertEquals(1, server.store.exploreComments.stream().filter(c -> c.member == me).count());
			assertTrue(server.store.exploreComments.stream().anyMatch(c -> c.member == me && c.item == tip && c.type.equals("TQ")
					&& c.text.equals("Go before ten, it gets busy.")));
		}
	}

	@Test
	public void commentOnAFriendsPhotoFromTheNews() throws Exception {
		// Element 0 is taken as this member's key, as the store check below uses it.
		int me = NewsTest.memberWithBusyFriend()[0];
		NewsFragment news = open(WaynAndroidActivity.FragmentType.NEWS, null, NewsFragment.class);
		FragmentActivity main = news.getActivity();
		ListView list = NewsTest.newsList(news, 4);
		row(list, find(list, "has added 1 photo")).findViewById(R.id.news_comment_button).performClick();
		CommentsFragment screen = waitForScreen(main, CommentsFragment.class);
		// The photo has no comments yet, so the empty-state view shows before the first one is
		// sent.
		waitUntil(() -> screen.getView().findViewById(R.id.no_comments).getVisibility() == View.VISIBLE);

		send(screen, "Lovely light on the pier.");
		assertTrue(rowTexts(comments(screen, 2)).contains("Lovely light on the pier."));
		synchronized (server.store) {
			assertTrue(server.store.photoComments.stream().anyMatch(c -> c.member == me && c.text.equals("Lovely light on the pier.")));
		}

		back(main);
		ListView again = NewsTest.newsList(waitForScreen(main, NewsFragment.class), 4);
		// Back on the news, the row's comment button shows the new count, 1.
		assertEquals("[1]", texts(row(again, find(again, "has added 1 photo")).findViewById(R.id.news_comment_button)).toString());
	}

	/** Long-presses the shown comment row with the text and picks an item of its context menu. */
	static void contextMenu(ListView list, String text, String item) throws Exception {
		// Polls the shown rows rather than the adapter, because a long click needs a view on
		// screen.
		waitUntil(() -> {
			for (int i = 0; i < list.getChildCount(); i++)
				if (texts(list.getChildAt(i)).contains(text))
					return true;
			return false;
		});
		// Every shown row holding the text gets the long click, not only the first.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text))
				list.getChildAt(i).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The context menu is read as an AlertDialog list, and its items are matched by their
		// text.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(item))
				shadowOf(menu).clickOnItem(i);
	}

	@Test
	public void deleteOwnCommentReportAnothersAndRefuseShortOnes() throws Exception {
		int[] keys = NewsTest.memberWithBusyFriend();
		int photo;
		synchronized (server.store) {
			// The friend's first photo is the one the comments go on.
			photo = server.store.photosOf(keys[1]).get(0).key;
		}
		// The friend comments on their own photo through the API, and then the first member logs
		// back in to view it.
		logIn(server.store.members.get(keys[1]).email);
		call("PhotosAddComment", "photo_key", String.valueOf(photo), "comment_text", "Taken on my phone.", "rate", "0");
		logIn(server.store.members.get(keys[0]).email);
		NewsFragment news = open(WaynAndroidActivity.FragmentType.NEWS, null, NewsFragment.class);
		ListView rows = NewsTest.newsList(news, 4);
		// The row is matched by both the friend's name and the phrase.
		row(rows, find(rows, "Bea Tester", "has added 1 photo")).findViewById(R.id.news_comment_button).performClick();
		CommentsFragment screen = waitForScreen(news.getActivity(), CommentsFragment.class);
		ListView list = comments(screen, 2);

		send(screen, "Wow");
		assertEquals("Comment should consist of minimum 4 characters.\nYour comment is too short.", latestDialogMessage());
		// A refused comment stays in the box for editing.
		assertEquals("Wow", ((EditText) screen.getView().findViewById(R.id.new_comment_text)).getText().toString());

		send(screen, "Mine, to be deleted.");
		comments(screen, 3);
		// Delete is picked on the member's own comment, and Report abuse on the friend's.
		contextMenu(list, "Mine, to be deleted.", "Delete");
		contextMenu(list, "Taken on my phone.", "Report abuse");
		// Both requests finish in the background, so the store is polled until the deleted comment
		// is gone and this member's COMMENT abuse report is there.
		waitUntil(() -> {
			synchronized (server.store) {
				return server.store.photoComments.stream().noneMatch(c -> c.text.equals("Mine, to be deleted."))
						&& server.store.abuse.stream().anyMatch(r -> r.member == keys[0] && r.kind.equals("COMMENT"));
			}
		});
	}

	@Test
	public void anUncommentedTipShowsItsPhotoHeaderOnceAfterTheAppComesBack() throws Exception {
		logInNew("Tess");
		String tip = "Take the free bus that loops the city centre.";
		addEntry("T", townKey("Manchester"), "GB", tip);
		// Built here rather than through startMain so the test keeps the controller and can cycle
		// its lifecycle.
		Intent intent = new Intent(context(), WaynAndroidActivity.class).putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, WaynAndroidActivity.FragmentType.EXPLORE)
				.putExtra("initial_destination_town_key", townKey("Manchester")).putExtra("initial_destination_country_code", "GB");
		ActivityController<WaynAndroidActivity> app = Robolectric.buildActivity(WaynAndroidActivity.class, intent).setup();
		ListView wall = ExploreTest.wall(waitForScreen(app.get(), ExploreFragment.class));
		row(wall, find(wall, tip)).findViewById(R.id.button_right).performClick();
		ExploreCommentsFragment screen = waitForScreen(app.get(), ExploreCommentsFragment.class);
		View noComments = screen.getView().findViewById(R.id.no_comments);
		waitUntil(() -> noComments.getVisibility() == View.VISIBLE);

		// Pause, stop, restart, start and resume, as when the app comes back from the background.
		app.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// After the app comes back, the photo container holds one child, not a second copy of the
		// header.
		assertEquals(1, ((ViewGroup) noComments.findViewById(R.id.no_comments_photo_container)).getChildCount());
	}

	@Test
	public void aRefusedCommentLeavesTheCommentsShown() throws Exception {
		logInNew("Cleo");
		String tip = "The canal towpath is the quickest walk to Castlefield.";
		int key = addEntry("T", townKey("Manchester"), "GB", tip);
		call("ExploreCommentAdd", "item_key", String.valueOf(key), "comment", "Walked it twice, lovely.", "type", "TQ");
		logInNew("Rita");
		ExploreFragment explore = ExploreTest.openTown("Manchester", "GB");
		ListView wall = ExploreTest.wall(explore);
		row(wall, find(wall, tip)).findViewById(R.id.button_right).performClick();
		ExploreCommentsFragment screen = waitForScreen(explore.getActivity(), ExploreCommentsFragment.class);
		ListView list = comments(screen, 2);

		send(screen, "     "); // long enough for the app, empty for the server
		// The loader hiding marks the end of the refused request.
		waitUntil(() -> screen.getView().findViewById(R.id.loader).getVisibility() != View.VISIBLE);
		// After the refusal the list is still shown with the earlier comment.
		assertEquals(View.VISIBLE, list.getVisibility());
		assertTrue(rowTexts(list).contains("Walked it twice, lovely."));
	}
}
