/*
 * Tests the news screen against the in-JVM server. Each test first builds members, content and
 * friendships through server calls, then opens the news screen, waits for its rows, clicks row
 * buttons and checks the screen or the server's store. The store is shared with the server's
 * threads, so every read or write of it here holds its lock. The paging tests also hold that lock
 * on purpose to keep the server from answering a page-2 request until the app has been made to
 * drop it.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity.FragmentType;

public class NewsTest extends TravelTestBase {

	/** A member, and a friend of theirs who added a photo, a tip and a trip; leaves the member logged in. */
	static int[] memberWithBusyFriend() throws Exception {
		// The friend must be logged in to add the photo, tip and trip. The friendship is then
		// requested by the member and accepted by the friend, so the session switches three times.
		String friend = register("Bea"), me = register("Ann");
		int friendKey = logIn(friend);
		assertTrue(api().photoUploadFromURL(friendKey, server.apiUrl() + "img/x.jpg", "pier.jpg", false));
		int tip = addEntry("T", townKey("Brighton"), "GB", "Walk the whole pier at sunset and get chips at the end.");
		call("ExploreBeenOrWantToGoAdd", "action", "BEEN", "town_key", String.valueOf(townKey("Paris")), "city_key", "0",
				"country_code", "FR", "place_key", "0");
		int meKey = logIn(me);
		call("FriendsAddContact", "contact_member_key", String.valueOf(friendKey));
		logIn(friend);
		call("FriendsAcceptAllRequests");
		logIn(me);
		// The array holds the member's key at index 0, the friend's key at 1 and the tip's entry
		// key at 2. The tests look these up by index.
		return new int[] { meKey, friendKey, tip };
	}

	static ListView newsList(NewsFragment news, int atLeast) throws Exception {
		ListView list = (ListView) news.getView().findViewById(R.id.news_list);
		// The list fills from a background load, so the adapter may be missing or short until the
		// server answers.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= atLeast);
		return list;
	}

	@Test
	public void showsFriendsActivityAndLikesAPhoto() throws Exception {
		int[] keys = memberWithBusyFriend();
		NewsFragment news = open(FragmentType.NEWS, null, NewsFragment.class);
		ListView list = newsList(news, 4);

		assertTrue(find(list, "has added 1 photo") >= 0);
		assertTrue(find(list, "added a tip about Brighton, United Kingdom") >= 0);
		assertTrue(find(list, "has been to Paris, France") >= 0);
		// These are four separate rows: the photo, the tip, the trip and the new friendship. That
		// is why the list was awaited with at least 4.
		assertTrue(find(list, "to her friends list") >= 0);

		View photoRow = row(list, find(list, "has added 1 photo"));
		photoRow.findViewById(R.id.news_rate_button).performClick();
		// The counter changes on the click itself, before the server has stored anything. texts
		// renders the button's single text as "[1]".
		assertEquals("[1]", texts(photoRow.findViewById(R.id.news_rate_button)).toString());
		// The rate request runs in the background, so the test polls until the store holds a rate
		// of 5 from the member (keys[0]).
		waitUntil(() -> {
			synchronized (server.store) {
				return server.store.rates.stream().anyMatch(r -> r.member == keys[0] && r.value == 5);
			}
		});
	}

	@Test
	public void ownPhotoLikesNeedVip() throws Exception {
		String email = register("Vera");
		int me = logIn(email);
		assertTrue(api().photoUploadFromURL(me, server.apiUrl() + "img/y.jpg", "me.jpg", false));
		NewsFragment news = open(FragmentType.NEWS, null, NewsFragment.class);
		ListView list = newsList(news, 1);
		row(list, find(list, "has added 1 photo")).findViewById(R.id.news_rate_button).performClick();
		assertEquals("Upgrade your account to see who has rated your photos", latestDialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForScreen(news.getActivity(), VipBenefitsFragment.class);

		synchronized (server.store) {
			// 86400000 ms is one day, so this gives 2,592,000,000 ms, 30 days ahead. The L suffix
			// is needed because that product exceeds Integer.MAX_VALUE (2,147,483,647) and would
			// overflow as an int.
			server.store.members.get(me).upgradeDate = System.currentTimeMillis() + 86400000L * 30;
		}
		// The upgrade was written straight into the store, so the member logs in again and news is
		// reopened before the VIP path is tried.
		logIn(email);
		news = open(FragmentType.NEWS, null, NewsFragment.class);
		list = newsList(news, 1);
		row(list, find(list, "has added 1 photo")).findViewById(R.id.news_rate_button).performClick();
		RatesBarsFragment bars = waitForScreen(news.getActivity(), RatesBarsFragment.class);
		assertEquals(me, bars.getArguments().getInt("photo_owner_key"));
	}

	@Test
	public void tripAndTipButtonsReachTheServer() throws Exception {
		int[] keys = memberWithBusyFriend();
		NewsFragment news = open(FragmentType.NEWS, null, NewsFragment.class);
		ListView list = newsList(news, 4);
		View trip = row(list, find(list, "has been to Paris, France"));
		trip.findViewById(R.id.news_rate_button).performClick();
		trip.findViewById(R.id.news_comment_button).performClick();
		row(list, find(list, "added a tip about Brighton")).findViewById(R.id.news_rate_button).performClick();
		waitUntil(() -> {
			synchronized (server.store) {
				// The test expects two Been records for the member in Paris, one from the trip's
				// rate button and one from its comment button. It also expects the tip's like to
				// add the member to that entry's likers.
				return server.store.beenWant.stream().filter(b -> b.member == keys[0] && b.townKey == townKey("Paris")).count() == 2
						&& server.store.entries.get(keys[2]).likers.contains(keys[0]);
			}
		});
	}

	/** Logs in a member whose friend added eleven tips: thirteen news items, more than a page of ten. */
	static void logInWithAFriendsElevenTips() throws Exception {
		String friend = register("Pia"), me = register("Max");
		int friendKey = logIn(friend);
		for (int i = 1; i <= 11; i++)
			addEntry("T", townKey("Rome"), "IT", "Tip number " + i + " about Rome, for the news pages.");
		logIn(me);
		call("FriendsAddContact", "contact_member_key", String.valueOf(friendKey));
		logIn(friend);
		call("FriendsAcceptAllRequests");
		logIn(me);
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		logInWithAFriendsElevenTips();

		// Thirteen items with pages of ten leave exactly ten rows at first.
		ListView list = newsList(open(FragmentType.NEWS, null, NewsFragment.class), 10);
		assertEquals(10, list.getAdapter().getCount());
		list.setSelection(9);
		// Selecting row 9, the last one, scrolls to the end and triggers page 2. That adds the
		// remaining three items (13 − 10).
		waitUntil(() -> list.getAdapter().getCount() == 13);
		// Tip 1 was added first, so it is among the three items that arrive on page 2, at index 10
		// or later.
		assertTrue(find(list, "Tip number 1 about Rome") >= 10);
	}

	@Test
	public void refreshWhileTheNextPageLoadsShowsOnlyTheFreshList() throws Exception {
		logInWithAFriendsElevenTips();

		NewsFragment news = open(FragmentType.NEWS, null, NewsFragment.class);
		ListView list = newsList(news, 10);
		synchronized (server.store) {	// page 2 waits on the server until Refresh is tapped
			list.setSelection(9);
			waitForSecondPageRequest();
			// Refresh must be clicked while the lock is still held, so the page-2 request is still
			// pending on the server when the list reloads.
			shadowOf(news.getActivity()).clickMenuItem(1);	// Refresh
		}
		finishTasks();
		// Ten rows means the stale page 2 released by finishTasks was not appended to the fresh
		// first page.
		assertEquals(10, list.getAdapter().getCount());
	}
}
