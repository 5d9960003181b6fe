/*
 * Tests the push receiver, C2DMReceiver, by handing it registration and receive intents and
 * checking what it stores, posts and opens. A registration id lands in preferences and then,
 * asynchronously, in the in-memory server store as an android device. When another member sends a
 * message, the store records a push payload, which the test replays through receive. Each check
 * reads the notification at id 0 and starts its content intent as the main activity. Every read of
 * server.store holds the store's lock.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import server.Store;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import com.torlarel.android.WaynMeetPeople.lib.Messages;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

public class PushTest extends AppTestBase {


	private static NotificationManager notifications() {
		// Robolectric's shadow of this manager records the notifications the receiver posts, keyed
		// by id.
		return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static void receive(String payload) {
		// The RECEIVE action, unlike the REGISTRATION action used below, carries the message text
		// in the payload extra.
		new C2DMReceiver().onReceive(context(), new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", payload));
	}

	/** The intent the posted notification opens. */
	private static Intent tapped() {
		// Use this only after a notification was posted under id 0; otherwise n is null and the
		// next line throws.
		Notification n = shadowOf(notifications()).getNotification(0);
		// contentIntent is a PendingIntent, and its shadow gives back the Intent it wraps, so a
		// tap is simulated by starting that Intent directly.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void aMessagePushOpensTheUnreadMessages() throws Exception {
		final int bea = loginNewMember("Bea", "F");
		String beaEmail;
		synchronized (server.store) {
			beaEmail = server.store.member(bea).email;
		}
		new C2DMReceiver().onReceive(context(),
				new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "push-bea"));
		assertEquals("push-bea", prefs().getString("C2DM_ID", null));
		// The device reaches the server after the receiver returns, so this polls until the store
		// lists Bea's id with type "android".
		waitUntil(() -> {
			synchronized (server.store) {
				for (Store.Device d : server.store.devices)
					if (d.member == bea && "push-bea".equals(d.pushId) && "android".equals(d.type)) return true;
			}
			return false;
		});

		// Adam writes to Bea; the server pushes to her device
		int adam = loginNewMember("Adam", "M");
		WaynConnector wayn = new WaynConnector(prefs(), "test");
		// The message goes straight through the API as Adam, with no screen involved.
		new Messages(adam, wayn.api).SendMessage(String.valueOf(bea), "Dinner", "Free on Friday?", Messages.MESSAGE_ACTION.NEW, 0);
		String payload = null;
		// There is no wait after the send; if several pushes were sent to push-bea, the last one
		// in the list wins.
		synchronized (server.store) {
			for (Store.Push p : server.store.pushes)
				if ("push-bea".equals(p.pushId)) payload = p.payload;
		}
		assertEquals("Adam sent you a message", payload);

		// Adam's login replaced Bea's session. She logs back in here (login returns an empty
		// string on success) because the second test shows nothing is posted while logged out.
		assertEquals("", new WaynConnector(prefs(), "test").login(beaEmail, "secret1"));
		receive(payload);
		Notification n = shadowOf(notifications()).getNotification(0);
		assertEquals("WAYN", shadowOf(n).getContentTitle().toString());
		assertEquals(payload, shadowOf(n).getContentText().toString());
		// Auto-cancel removes the notification once it is tapped.
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);

		MessagesFragment messages = startMain(tapped(), MessagesFragment.class);
		waitUntil(() -> texts(messages.getView()).contains("Dinner"));
		assertTrue(texts(messages.getView()).contains(Messages.BOX_TYPE.UNREAD.getName()));
	}

	@Test
	public void meetAndFriendPushesOpenTheirTabsOthersPostNothing() throws Exception {
		receive("Adam wants to meet you");
		// No member is logged in yet, so even a known payload posts nothing.
		assertNull("logged out: no notification", shadowOf(notifications()).getNotification(0));

		loginNewMember("Bea", "F");
		// A payload of neither the meet nor the friend kind posts nothing, even when logged in.
		receive("Your photo was rated");
		assertNull(shadowOf(notifications()).getNotification(0));

		receive("Adam wants to meet you");
		SelectionsFragment selections = startMain(tapped(), SelectionsFragment.class);
		waitUntil(() -> "Selected me".equals(((TabHost) selections.getView().findViewById(android.R.id.tabhost)).getCurrentTabTag()));

		// tapped() reads id 0 again and now finds the friend request, so each new push replaces
		// the previous one under the same id.
		receive("Adam wants to add you as a friend");
		FriendsFragment friends = startMain(tapped(), FriendsFragment.class);
		waitUntil(() -> "Friend requests".equals(((TabHost) friends.getView().findViewById(android.R.id.tabhost)).getCurrentTabTag()));
	}

	@Test
	public void aRegistrationErrorKeepsTheStoredPushId() throws Exception {
		// A pre-existing id checks that a REGISTRATION intent carrying only an error leaves it
		// untouched.
		prefs().edit().putString("C2DM_ID", "push-old").commit();
		new C2DMReceiver().onReceive(context(),
				new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals("push-old", prefs().getString("C2DM_ID", null));
	}
}
