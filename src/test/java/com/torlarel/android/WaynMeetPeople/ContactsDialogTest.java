/*
 * Drives the message compose screen's contacts dialog for a member with eleven friends. One helper
 * builds the friendships, and a second opens the dialog and scrolls until the second page has
 * arrived. The tests then type into the filter and count the rows the list adapter holds. Both
 * tests depend on calling the helpers in that order, because the dialog first shows a page of ten
 * rows and the eleventh loads only on scrolling.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity.FragmentType;

public class ContactsDialogTest extends PeopleTestBase {

	/** Logs in a member with eleven friends, one more than a contacts page, befriended in turn; the one at position is named name. */
	void loginWithElevenFriends(String member, String name, int position) throws Exception {
		// keepSession is captured while this member is logged in. Each loginNewMember in the loop
		// switches the session to a new member, and asMe.run() later returns to this one.
		int me = loginNewMember(member, "F");
		Runnable asMe = keepSession();
		int[] friends = new int[11];
		for (int i = 0; i < friends.length; i++) {
			// 'Pal' plus a letter from 'a' gives eleven distinct names. None of them contains the
			// "cl" or "ol" the tests type, so the filter leaves exactly the one custom-named
			// friend.
			friends[i] = loginNewMember(i == position ? name : "Pal" + (char) ('a' + i), "M");
			// This runs while the new friend is the logged-in member, so each request goes from
			// that friend to this member.
			FriendsTest.askFriend(me);
		}
		// Back in this member's own session, each friend is asked in turn, in the same order the
		// friends were created.
		asMe.run();
		for (int friend : friends)
			FriendsTest.askFriend(friend);
	}

	/** Opens compose's contacts dialog and scrolls it until both pages of contacts are loaded. */
	static Dialog contactsWithBothPages(MessageComposeFragment compose) throws Exception {
		waitUntil(() -> compose.getView().findViewById(R.id.message_compose_content).getVisibility() == View.VISIBLE);
		compose.getView().findViewById(R.id.compose_show_contacts_button).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_contacts_list) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.dialog_contacts_list);
		// The first page holds ten contacts. Selecting row 9, the last one, is what makes the list
		// fetch the second page, and the count is then awaited at 11.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		list.setSelection(9);
		waitUntil(() -> list.getAdapter().getCount() == 11);
		return dialog;
	}

	@Test
	public void pagesThroughMyContactsFiltersByTypingAndAddsThePickedOneAsRecipient() throws Exception {
		loginWithElevenFriends("Mona", "Cleo", 10); // Cleo last, so the newest friend

		MessageComposeFragment compose = startMain(new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, FragmentType.MESSAGE_COMPOSE),
				MessageComposeFragment.class);
		Dialog dialog = contactsWithBothPages(compose);
		ListView list = (ListView) dialog.findViewById(R.id.dialog_contacts_list);

		((TextView) dialog.findViewById(R.id.contacts_list_filter)).setText("cl");
		waitUntil(() -> list.getAdapter().getCount() == 1);
		// After filtering, the single match is the only child, so position 0 picks it.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(!dialog.isShowing());
		assertEquals("Cleo Tester, ", ((TextView) compose.getView().findViewById(R.id.recipients)).getText().toString());
	}

	@Test
	public void theFilterSearchesEveryLoadedPageAndClearingItShowsThemAll() throws Exception {
		loginWithElevenFriends("Nina", "Olga", 0); // Olga the oldest friend, on page 2

		MessageComposeFragment compose = startMain(new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, FragmentType.MESSAGE_COMPOSE),
				MessageComposeFragment.class);
		Dialog dialog = contactsWithBothPages(compose);
		ListView list = (ListView) dialog.findViewById(R.id.dialog_contacts_list);

		TextView filter = (TextView) dialog.findViewById(R.id.contacts_list_filter);
		filter.setText("ol");
		waitUntil(() -> list.getAdapter().getCount() == 1);
		filter.setText("");
		// An empty filter restores all 11 rows, which shows the filter worked over both loaded
		// pages and not just the first.
		waitUntil(() -> list.getAdapter().getCount() == 11);
	}
}
