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

	@Test
	public void pagesThroughMyContactsFiltersByTypingAndAddsThePickedOneAsRecipient() throws Exception {
		int me = loginNewMember("Mona", "F");
		Runnable asMe = keepSession();
		int[] friends = new int[11];
		for (int i = 0; i < friends.length; i++) {
			friends[i] = loginNewMember(i == 10 ? "Cleo" : "Pal" + (char) ('a' + i), "M");
			FriendsTest.askFriend(me);
		}
		asMe.run();
		for (int friend : friends)
			FriendsTest.askFriend(friend); // Cleo last, so the newest friend

		MessageComposeFragment compose = startMain(new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, FragmentType.MESSAGE_COMPOSE),
				MessageComposeFragment.class);
		waitUntil(() -> compose.getView().findViewById(R.id.message_compose_content).getVisibility() == View.VISIBLE);
		compose.getView().findViewById(R.id.compose_show_contacts_button).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_contacts_list) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.dialog_contacts_list);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		list.setSelection(9);
		waitUntil(() -> list.getAdapter().getCount() == 11);

		((TextView) dialog.findViewById(R.id.contacts_list_filter)).setText("cl");
		waitUntil(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(!dialog.isShowing());
		assertEquals("Cleo Tester, ", ((TextView) compose.getView().findViewById(R.id.recipients)).getText().toString());
	}

	@Test
	public void theFilterSearchesEveryLoadedPageAndClearingItShowsThemAll() throws Exception {
		int me = loginNewMember("Nina", "F");
		Runnable asMe = keepSession();
		for (int i = 0; i < 11; i++) {
			int friend = loginNewMember(i == 0 ? "Olga" : "Pal" + (char) ('a' + i), "M"); // Olga the oldest friend, on page 2
			FriendsTest.askFriend(me);
			asMe.run();
			FriendsTest.askFriend(friend);
		}

		MessageComposeFragment compose = startMain(new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, FragmentType.MESSAGE_COMPOSE),
				MessageComposeFragment.class);
		waitUntil(() -> compose.getView().findViewById(R.id.message_compose_content).getVisibility() == View.VISIBLE);
		compose.getView().findViewById(R.id.compose_show_contacts_button).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_contacts_list) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.dialog_contacts_list);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		list.setSelection(9);
		waitUntil(() -> list.getAdapter().getCount() == 11);

		TextView filter = (TextView) dialog.findViewById(R.id.contacts_list_filter);
		filter.setText("ol");
		waitUntil(() -> list.getAdapter().getCount() == 1);
		filter.setText("");
		waitUntil(() -> list.getAdapter().getCount() == 11);
	}
}
