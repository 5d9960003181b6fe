/*
 * Tests of messaging: composing new messages and replies, the priority option, reading, marking
 * and deleting, and paging the sent folder. Each test checks both the screens and the messages in
 * the server's store. The static helpers are shared with other test classes. They seed data by
 * logging in as another member and sending through the app's Messages class, then log the member
 * under test back in, because a WaynConnector built from prefs acts for whoever logged in last.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import server.Store;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.CompletionInfo;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.lib.Messages;
import com.torlarel.android.WaynMeetPeople.lib.MessagesTools;
import com.torlarel.android.WaynMeetPeople.lib.SpannedMultiAutoCompleteTextView;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

public class MessagesTest extends AppTestBase {

	@Test
	public void newMessageToChosenContactsReachesTheirInboxes() throws Exception {
		int me = loginNewMember("Nina", "F");
		int anna = befriend(me, "annalee"), tom = befriend(me, "tomhart"), claire = befriend(me, "claire");
		PeopleTestBase.loadLoggedMember();
		MessageComposeFragment compose = openCompose(Messages.MESSAGE_ACTION.NEW, 0, 0, "", "");
		View v = compose.getView();

		SpannedMultiAutoCompleteTextView recipients = (SpannedMultiAutoCompleteTextView) v.findViewById(R.id.recipients);
		recipients.requestFocus();
		// Typing "to" should match only Tom Hart among the three friends. Committing completion 0
		// turns him into a chip, so he is listed first.
		recipients.setText("to");
		recipients.setSelection(2);
		recipients.refreshAutoCompleteResults();
		waitUntil(() -> recipients.getAdapter().getCount() == 1);
		recipients.showDropDown();
		recipients.onCommitCompletion(new CompletionInfo(0, 0, null));

		// names picked one after another in the contacts dialog stay apart, as a typed pick does
		for (String name : new String[] { "Anna Lee", "Claire Martin" }) {
			v.findViewById(R.id.compose_show_contacts_button).performClick();
			// A progress dialog shows first; the contacts dialog shows once its first page has come
			waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
					&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_contacts_list) != null);
			ListView contacts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_contacts_list);
			// The position of the name in the list's texts is used as the row position, which
			// holds while each contact row shows a single text.
			int row = texts(contacts).indexOf(name);
			contacts.performItemClick(contacts.getChildAt(row), row, row);
		}
		// Tom comes from the typed pick and the other two from the dialog, each ending with ", ".
		assertEquals("Tom Hart, Anna Lee, Claire Martin, ", recipients.getText().toString());

		((TextView) v.findViewById(R.id.subject)).setText("Lunch");
		((TextView) v.findViewById(R.id.message)).setText("Friday?\nAt noon");
		v.findViewById(R.id.btn_send).performClick();
		waitForScreen(compose.getActivity(), HomeFragment.class);

		for (int to : new int[] { tom, anna, claire }) {
			Store.Message got = inboxOf(to).get(0);
			assertEquals(me, got.from);
			assertEquals("Lunch", got.subject);
			// The newline in the body is stored as "<br>".
			assertEquals("Friday?<br>At noon", got.body);
			// Nina is not VIP, so priority stays off unless it is chosen.
			assertFalse(got.priority);
		}
	}

	@Test
	public void composeFromAProfileChecksItsFieldsThenSendsAndGoesBack() throws Exception {
		int me = loginNewMember("Otto", "M");
		int tom = befriend(me, "tomhart");
		PeopleTestBase.loadLoggedMember();
		WaynAndroidActivity main = (WaynAndroidActivity) startMain(new Intent(), HomeFragment.class).getActivity();
		main.showProfile(tom);
		MemberProfileFragment profile = waitForScreen(main, MemberProfileFragment.class);
		// The message button gets its listener only once the profile has loaded, so clicking
		// earlier could do nothing.
		waitUntil(() -> profile.getView().findViewById(R.id.member_message_btn_container) != null
				&& profile.getView().findViewById(R.id.member_message_btn_container).hasOnClickListeners());
		profile.getView().findViewById(R.id.member_message_btn_container).performClick();
		View v = composeShown(main).getView();
		TextView recipients = (TextView) v.findViewById(R.id.recipients);
		// The chip's CharSequence is kept with its spans so it can be restored later. Plain text
		// "Tom Hart" without the chip counts as no recipients.
		CharSequence chip = recipients.getText();
		assertEquals("Tom, ", chip.toString());

		int before = inboxOf(tom).size();
		v.findViewById(R.id.btn_send).performClick();
		// Validation runs in a fixed order: subject, then body, then recipients. Each failure
		// blocks the send, as the unchanged inbox size shows.
		assertEquals("Subject is empty", latestDialogMessage());
		((TextView) v.findViewById(R.id.subject)).setText("Hi");
		v.findViewById(R.id.btn_send).performClick();
		assertEquals("Message body is empty", latestDialogMessage());
		((TextView) v.findViewById(R.id.message)).setText("Hello Tom");
		recipients.setText("Tom Hart");
		v.findViewById(R.id.btn_send).performClick();
		assertEquals("Recipients list is empty", latestDialogMessage());
		assertEquals(before, inboxOf(tom).size());

		recipients.setText(chip);
		v.findViewById(R.id.btn_send).performClick();
		// A message composed from a profile returns to that profile after sending.
		waitForScreen(main, MemberProfileFragment.class);
		assertEquals("Hello Tom", inboxOf(tom).get(0).body);
	}

	@Test
	public void replyRefusesPriorityForNonVipAndStaysAReplyAfterTheDetour() throws Exception {
		int me = loginNewMember("Pia", "F");
		int anna = mailFromAnna(me, "Lunch");
		MessagesFragment list = openList(null);
		ListView rows = rows(list);
		waitUntil(() -> rows.getChildCount() > 0);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		WaynAndroidActivity main = (WaynAndroidActivity) list.getActivity();
		waitForScreen(main, MessageReadFragment.class).getView().findViewById(R.id.messages_read_reply).performClick();
		MessageComposeFragment compose = composeShown(main);
		assertEquals("RE: Lunch", ((TextView) compose.getView().findViewById(R.id.subject)).getText().toString());
		assertEquals("Anna Lee, ", ((TextView) compose.getView().findViewById(R.id.recipients)).getText().toString());

		// A member who is not VIP is offered the upgrade; the form comes back as it was
		CheckBox priority = (CheckBox) compose.getView().findViewById(R.id.priority_checkbox);
		assertFalse(priority.isChecked());
		// The click is undone, so the box stays unchecked for a non-VIP member and the upgrade
		// dialog is shown instead.
		priority.performClick();
		assertFalse(priority.isChecked());
		assertEquals("Upgrade your account to send priority messages", latestDialogMessage());
		pressOk();
		waitForScreen(main, VipBenefitsFragment.class);
		main.onBackPressed();
		// Back from the VIP page restores the compose form with its reply subject still set.
		MessageComposeFragment back = composeShown(main);
		assertEquals("RE: Lunch", ((TextView) back.getView().findViewById(R.id.subject)).getText().toString());

		((TextView) back.getView().findViewById(R.id.message)).setText("Yes");
		back.getView().findViewById(R.id.btn_send).performClick();
		waitForScreen(main, MessageReadFragment.class);
		Store.Message reply = inboxOf(anna).get(0), original = inboxOf(me).get(0);
		assertEquals("RE: Lunch", reply.subject);
		// inboxOf is newest first, so index 0 is Anna's received reply and Pia's original from
		// Anna. The reply must carry the original's thread.
		assertEquals(original.thread, reply.thread);
		assertFalse(reply.priority);
	}

	@Test
	public void vipSendsAsPriorityByDefault() throws Exception {
		int me = loginNewMember("Vera", "F");
		int tom = befriend(me, "tomhart");
		synchronized (server.store) {
			// This sets the upgrade date 30 days ahead: 86400000 ms per day times 30 is
			// 2,592,000,000 ms. That is beyond int range, which is why the L suffix keeps the
			// product long.
			server.store.member(me).upgradeDate = System.currentTimeMillis() + 86400000L * 30;
		}
		PeopleTestBase.loadLoggedMember();
		MessageComposeFragment compose = openCompose(Messages.MESSAGE_ACTION.NEW, 0, tom, "Tom Hart", "");
		View v = compose.getView();
		assertTrue(((CheckBox) v.findViewById(R.id.priority_checkbox)).isChecked());
		((TextView) v.findViewById(R.id.subject)).setText("Urgent");
		((TextView) v.findViewById(R.id.message)).setText("Call me");
		v.findViewById(R.id.btn_send).performClick();
		waitForScreen(compose.getActivity(), HomeFragment.class);
		assertTrue(inboxOf(tom).get(0).priority);
	}

	@Test
	public void readingMarksTheMessageReadAndDeleteRemovesIt() throws Exception {
		int me = loginNewMember("Rita", "F");
		mailFromAnna(me, "Museum", "Dinner");
		MessagesFragment list = openList(null);
		WaynAndroidActivity main = (WaynAndroidActivity) list.getActivity();
		ListView rows = rows(list);
		waitUntil(() -> rows.getChildCount() == 2);
		assertEquals("Inbox", texts(list.getView()).get(0));
		// Rows are newest first and show the subject as their third text, so "Dinner", sent last,
		// heads the list.
		assertEquals("Dinner", texts(rows.getChildAt(0)).get(2));

		// Row 1 is the older "Museum", which is index 1 in inboxOf's newest-first list.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		MessageReadFragment read = waitForScreen(main, MessageReadFragment.class);
		assertTrue(texts(read.getView()).containsAll(Arrays.asList("From: Anna Lee", "Museum", "About Museum")));
		waitUntil(() -> inboxOf(me).get(1).read);
		main.onBackPressed();
		MessagesFragment back = waitForScreen(main, MessagesFragment.class);
		waitUntil(() -> back.getView() != null && rows(back).getChildCount() == 2);
		// Only the opened message is marked read; "Dinner" stays unread.
		assertFalse(inboxOf(me).get(0).read);

		ListView again = rows(back);
		// "Dinner" is opened and deleted, so only "Museum" should remain, both on screen and in
		// the store.
		again.performItemClick(again.getChildAt(0), 0, 0);
		waitForScreen(main, MessageReadFragment.class).getView().findViewById(R.id.messages_read_delete).performClick();
		assertEquals("Delete this message?", latestDialogMessage());
		pressOk();
		MessagesFragment last = waitForScreen(main, MessagesFragment.class);
		waitUntil(() -> last.getView() != null && rows(last).getChildCount() == 1);
		assertEquals("Museum", texts(rows(last).getChildAt(0)).get(2));
		assertEquals(1, inboxOf(me).size());
	}

	@Test
	public void sentFolderLoadsPageByPage() throws Exception {
		int me = loginNewMember("Sid", "M");
		int tom = befriend(me, "tomhart");
		// Twenty-one messages make one more than the first page of twenty shows.
		for (int i = 1; i <= 21; i++)
			sendAs(me, tom, "Note " + i, "Text " + i);
		PeopleTestBase.loadLoggedMember();
		MessagesFragment list = openList(null);
		ListView rows = rows(list);
		// the action bar's list switches from the inbox to the sent folder
		((WaynAndroidActivity) list.getActivity()).getSupportActionBar().setSelectedNavigationItem(2);
		waitUntil(() -> rows.getCount() == 20);
		assertEquals("Sent", texts(list.getView()).get(0));
		List<String> newest = texts(rows.getChildAt(0));
		// A sent row shows the recipient as its first text and the subject as its third.
		assertEquals("Tom Hart", newest.get(0));
		assertEquals("Note 21", newest.get(2));
		// Scrolling to the last loaded row, index 19, fetches the next page, which brings the
		// count to 21.
		rows.setSelection(19);
		waitUntil(() -> rows.getCount() == 21);
	}

	/** The member's inbox on the server, newest first. */
	static List<Store.Message> inboxOf(int member) {
		// Inserting each match at index 0 reverses the store's order, so the newest message comes
		// first. For example, stored messages A then B give [B, A]. Only the member's inbox ("I")
		// messages that are not deleted are kept.
		List<Store.Message> in = new ArrayList<Store.Message>();
		synchronized (server.store) {
			for (Store.Message m : server.store.messages)
				if (m.owner == member && m.folder.equals("I") && !m.deleted)
					in.add(0, m);
		}
		return in;
	}

	static MessageComposeFragment openCompose(Messages.MESSAGE_ACTION action, int key, int to, String name, String subject) throws Exception {
		// The intent selects the compose fragment and carries the bundle MessagesTools builds from
		// the action, key, recipient, name and subject. The method returns only once the form is
		// visible.
		Intent intent = new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, WaynAndroidActivity.FragmentType.MESSAGE_COMPOSE)
				.putExtras(MessagesTools.getMessageComposeBundle(action, key, to, name, subject));
		return composeShown(startMain(intent, MessageComposeFragment.class).getActivity());
	}

	/** Waits for the compose screen with its form shown. */
	static MessageComposeFragment composeShown(FragmentActivity main) throws Exception {
		final MessageComposeFragment compose = waitForScreen(main, MessageComposeFragment.class);
		// The compose content becomes visible only once the form is ready, so callers can use its
		// fields right after this returns.
		waitUntil(() -> compose.getView() != null
				&& compose.getView().findViewById(R.id.message_compose_content).getVisibility() == View.VISIBLE);
		return compose;
	}

	/** Opens the messages list as a notification or link does, with the given flag (or none). */
	static MessagesFragment openList(String flag) throws Exception {
		Intent intent = new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, WaynAndroidActivity.FragmentType.MESSAGES);
		// The flag is added as a boolean extra, such as "show_unread"; passing null opens the
		// default inbox.
		if (flag != null)
			intent.putExtra(flag, true);
		return startMain(intent, MessagesFragment.class);
	}

	static ListView rows(MessagesFragment list) {
		return (ListView) list.getView().findViewById(R.id.messages_list);
	}

	/**
	 * Assumes the latest dialog is an AlertDialog and clicks its positive button.
	 */
	static void pressOk() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Anna sends the member a message per subject, then the member is logged in again; returns Anna's key. */
	static int mailFromAnna(int member, String... subjects) {
		// Logging in as Anna replaces the current session. Her messages are sent as her, then the
		// member is logged in again and reloaded, so later screens show the member's own data.
		int anna = loginSeeded("anna@example.com", "anna1234");
		for (String subject : subjects)
			sendAs(anna, member, subject, "About " + subject);
		loginAs(member);
		PeopleTestBase.loadLoggedMember();
		return anna;
	}

	/** Makes the seeded member a friend of the given member; returns the friend's key. */
	static int befriend(int member, String sitename) {
		synchronized (server.store) {
			int friend = server.store.memberBySitename(sitename).key;
			server.store.befriend(member, friend);
			return friend;
		}
	}

	/** Logs in as a member whose password is known; returns its key. */
	static int loginSeeded(String email, String password) {
		WaynConnector wayn = new WaynConnector(prefs(), "test");
		// An empty string from login means success; anything else fails the assertion.
		assertEquals("", wayn.login(email, password));
		return wayn.member_key();
	}

	/** Logs in again as a member made by loginNewMember. */
	static void loginAs(int key) {
		String email;
		synchronized (server.store) {
			email = server.store.member(key).email;
		}
		// Members made by loginNewMember all use the password "secret1", so their email is enough
		// to log in again.
		loginSeeded(email, "secret1");
	}

	/** Sends a message from the logged member through the app's Messages. */
	static void sendAs(int from, int to, String subject, String body) {
		// The connector uses the session stored in prefs, so callers log in as from first, as
		// mailFromAnna does.
		new Messages(from, new WaynConnector(prefs(), "test").api).SendMessage(String.valueOf(to), subject, body, Messages.MESSAGE_ACTION.NEW, 0);
	}

	/** Marks the member's oldest inbox message read. */
	static void markFirstRead(int member) {
		// The store keeps messages oldest first, so the first inbox match is the oldest one. Only
		// that message is marked read, and nothing changes if the member has no inbox messages.
		synchronized (server.store) {
			for (Store.Message m : server.store.messages)
				if (m.owner == member && m.folder.equals("I")) {
					m.read = true;
					return;
				}
		}
	}
}
