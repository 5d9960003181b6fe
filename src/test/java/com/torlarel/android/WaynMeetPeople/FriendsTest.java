/*
 * Exercises the friends screen against the in-process server: its Requests and Friends tabs, empty
 * texts, accept-all, search and removal. Members are created with loginNewMember, and each one
 * asks for friendship with askFriend while logged in. The Runnable from keepSession switches back
 * to the first member before the screen opens. requestStatus and friends read the server store
 * under its monitor, so assertions see the server's own state rather than the screen's.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity.FragmentType;
import com.torlarel.android.WaynMeetPeople.lib.Member;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

import server.Store;

public class FriendsTest extends PeopleTestBase {

	/**
	 * Without show_requests the screen opens on the Friends tab (tab 0). With it, the screen opens
	 * on Requests (tab 1).
	 */
	static FriendsFragment openFriends(boolean showRequests) throws Exception {
		Intent intent = new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, FragmentType.FRIENDS);
		if (showRequests)
			intent.putExtra("show_requests", true);
		return startMain(intent, FriendsFragment.class);
	}


	/** The logged member asks the other to be friends, as the profile screen does; asking back makes them friends. */
	static void askFriend(int other) {
		// The connector reads the member key stored in prefs, so whoever logged in last does the
		// asking.
		WaynConnector wayn = new WaynConnector(prefs(), "test");
		new Member(wayn.member_key(), wayn.api, false).addFriend(other, 0);
	}

	static String requestStatus(int from, int to) {
		// If several requests match, the first one's status is returned. Null means no request
		// exists.
		synchronized (server.store) {
			for (Store.FriendRequest q : server.store.requests)
				if (q.from == from && q.to == to)
					return q.status;
			return null;
		}
	}

	static boolean friends(int a, int b) {
		synchronized (server.store) {
			return server.store.friendship(a, b) != null;
		}
	}

	@Test
	public void requestsTabAcceptsAndIgnoresThenFriendsTabListsFriends() throws Exception {
		int me = loginNewMember("Fay", "F");
		Runnable asMe = keepSession();
		int finn = loginNewMember("Finn", "M");
		askFriend(me);
		int fred = loginNewMember("Fred", "M");
		askFriend(me);
		int felix = loginNewMember("Felix", "M");
		askFriend(me);
		// Fay asking Finn back makes them friends at once, so Finn ends up on the Friends tab and
		// never appears under Requests.
		asMe.run();
		askFriend(finn);

		FriendsFragment friends = openFriends(true);
		TabHost tabs = (TabHost) friends.getView().findViewById(android.R.id.tabhost);
		assertEquals(1, tabs.getCurrentTab());
		ListView requests = loadedList(friends, "Requests");
		// Requests are listed newest first, so Felix is at row 0 and Fred at row 1. Each row's
		// texts start with its two buttons.
		assertEquals("[Accept, Ignore, Felix Tester, London, United Kingdom, Accept, Ignore, Fred Tester, London, United Kingdom]",
				texts(requests).toString());

		requests.getChildAt(0).findViewById(R.id.accept_button).performClick();
		waitUntil(() -> "Felix has been added to your friends list".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(friends(me, felix));
		requests.getChildAt(1).findViewById(R.id.ignore_button).performClick();
		// Ignoring leaves the row in place with status "I" on the server and shows the ignored
		// badge on it.
		waitUntil(() -> "I".equals(requestStatus(fred, me)));
		assertEquals(View.VISIBLE, requests.getChildAt(1).findViewById(R.id.cover_badge_ignored).getVisibility());

		tabs.setCurrentTab(0);
		assertEquals("[Felix Tester, London, United Kingdom, Finn Tester, London, United Kingdom]",
				texts(loadedList(friends, "Friends")).toString());
	}

	static String emptyText(FriendsFragment friends, String tab) throws Exception {
		// Each tab's empty view is found by the tag "empty" plus the tab name, so the name passed
		// must match the tab's label.
		View empty = friends.getView().findViewWithTag("empty" + tab);
		waitUntil(() -> empty.getVisibility() == View.VISIBLE);
		return ((TextView) empty.findViewById(R.id.no_friends_text)).getText().toString();
	}

	@Test
	public void emptyTabsShowTheirOwnTexts() throws Exception {
		loginNewMember("Eve", "F");
		FriendsFragment friends = openFriends(false);
		assertEquals("You have no friends here yet. Invite your friends to join you.", emptyText(friends, "Friends"));
		((TabHost) friends.getView().findViewById(android.R.id.tabhost)).setCurrentTab(1);
		assertEquals("You have no friend requests.", emptyText(friends, "Requests"));
		boolean logged = false;
		// The GAV2 log is where analytics hits end up, so the empty Requests tab must have
		// reported friends_no_content_tab_requests there.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAV2"))
			logged |= item.msg.contains("friends_no_content_tab_requests");
		assertTrue(logged);
	}

	@Test
	public void acceptAllThenSearchAndRemoveAfterConfirming() throws Exception {
		int me = loginNewMember("Gina", "F");
		Runnable asMe = keepSession();
		int gus = loginNewMember("Gus", "M");
		askFriend(me);
		int gwen = loginNewMember("Gwen", "F");
		askFriend(me);
		asMe.run();

		FriendsFragment friends = openFriends(true);
		loadedList(friends, "Requests");
		// Accept-all answers every pending request and switches to the Friends tab, which the next
		// wait relies on.
		shadowOf(friends.getActivity()).clickMenuItem(FriendsFragment.MENU_ITEM_ACCEPT_ALL);
		TabHost tabs = (TabHost) friends.getView().findViewById(android.R.id.tabhost);
		waitUntil(() -> tabs.getCurrentTab() == 0);
		ListView list = loadedList(friends, "Friends");
		assertEquals("[Gwen Tester, London, United Kingdom, Gus Tester, London, United Kingdom]", texts(list).toString());
		assertTrue(friends(me, gus) && friends(me, gwen));

		shadowOf(friends.getActivity()).clickMenuItem(FriendsFragment.MENU_ITEM_SEARCH);
		TextView search = (TextView) friends.getSherlockActivity().getSupportActionBar().getCustomView().findViewById(R.id.explore_search_edit_text);
		search.setText("gw");
		// Search fires only after SEARCH_CONNECTION_DELAY_MS on the main looper, so the clock is
		// advanced by exactly that delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FriendsFragment.SEARCH_CONNECTION_DELAY_MS));
		waitUntil(() -> texts(list).toString().equals("[Gwen Tester, London, United Kingdom]"));
		// Back closes the search and leaves the friends screen in place, with the full list of two
		// friends restored.
		friends.getActivity().onBackPressed();
		assertEquals(FriendsFragment.class, friends.getFragmentManager().findFragmentById(R.id.main_fragment_container).getClass());
		waitUntil(() -> list.getAdapter().getCount() == 2);

		// Row 1 is Gus, because the list shows the newer friend Gwen first.
		contextMenu(list, 1, "Remove from friends list");
		assertEquals("Are you sure you want to remove Gus from your friends?", latestDialogMessage());
		confirm();
		waitUntil(() -> !friends(me, gus));
		assertEquals("[Gwen Tester, London, United Kingdom]", texts(loadedList(friends, "Friends")).toString());
	}

	@Test
	public void leavingWhileAFriendIsRemovedEndsOnHome() throws Exception {
		int me = loginNewMember("Gina", "F");
		Runnable asMe = keepSession();
		int gus = loginNewMember("Gus", "M");
		askFriend(me);
		asMe.run();
		askFriend(gus);
		FriendsFragment friends = openFriends(false);
		FragmentActivity main = friends.getActivity();
		contextMenu(loadedList(friends, "Friends"), 0, "Remove from friends list");
		synchronized (server.store) {	// the removal waits on the server until the screen is left
			confirm();
			main.onBackPressed();
			waitForScreen(main, HomeFragment.class);
		}
		// Once the monitor is released the removal can finish. finishTasks runs before checking,
		// so the removal has completed although the screen that asked for it is gone.
		finishTasks();
		assertFalse(friends(me, gus));
		assertEquals(HomeFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).getClass());
	}

	@Test
	public void requestsLoadedAfterAFriendIsRemovedCanBeAnswered() throws Exception {
		int me = loginNewMember("Fay", "F");
		Runnable asMe = keepSession();
		int felix = loginNewMember("Felix", "M");
		askFriend(me);
		asMe.run();
		FriendsFragment friends = openFriends(true);
		TabHost tabs = (TabHost) friends.getView().findViewById(android.R.id.tabhost);
		loadedList(friends, "Requests").getChildAt(0).findViewById(R.id.accept_button).performClick();
		waitUntil(() -> "Felix has been added to your friends list".equals(ShadowToast.getTextOfLatestToast()));
		tabs.setCurrentTab(0);
		contextMenu(loadedList(friends, "Friends"), 0, "Remove from friends list");
		confirm();
		waitUntil(() -> !friends(me, felix));
		finishTasks();

		// The returned key is not needed, because askFriend uses the session that loginNewMember
		// just stored.
		loginNewMember("Gus", "M");
		askFriend(me);
		asMe.run();
		// Switching tabs reloads the requests, so Gus's request must appear and be answerable
		// after the earlier removal.
		tabs.setCurrentTab(1);
		assertEquals("[Accept, Ignore, Gus Tester, London, United Kingdom]", texts(loadedList(friends, "Requests")).toString());
	}
}
