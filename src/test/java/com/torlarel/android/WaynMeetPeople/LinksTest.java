/*
 * Checks how message links are handled. URLViewActivity receives each link, starts a screen or
 * refuses it, and then finishes, and open returns whatever it started. The tests then start the
 * main activity with that intent and check which messages screen or folder appears. Links are
 * honoured only with a stored session, and only for reading messages, inbox folders and new
 * messages.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.Store;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.lib.Messages;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

public class LinksTest extends AppTestBase {

	/**
	 * The value after wci= selects the action, and the parameters that follow it select the
	 * message or folder.
	 */
	private static final String PAGE = "http://www.site.example/waynmessages.html?wci=";

	/** Opens the link as the system does and returns the activity the app starts next, after it closed. */
	private static Intent open(String url) throws Exception {
		final Activity view = Robolectric.buildActivity(URLViewActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)))
				.setup().get();
		waitUntil(() -> view.isFinishing());
		// This is null when the link was refused and nothing was started.
		return shadowOf(view).getNextStartedActivity();
	}

	/** The folder a messages screen opened from the intent shows. */
	private static String folderShown(Intent intent) throws Exception {
		MessagesFragment messages = startMain(intent, MessagesFragment.class);
		return ((TextView) messages.getView().findViewById(R.id.messages_folder)).getText().toString();
	}

	@Test
	public void aReadMessageLinkOpensThatMessage() throws Exception {
		int adam = loginNewMember("Adam", "M");
		String adamEmail;
		synchronized (server.store) {
			adamEmail = server.store.member(adam).email;
		}
		int bea = loginNewMember("Bea", "F");
		new Messages(bea, new WaynConnector(prefs(), "test").api).SendMessage(String.valueOf(adam), "Lunch", "At noon?",
				Messages.MESSAGE_ACTION.NEW, 0);
		int key = 0;
		synchronized (server.store) {
			// Sending stores a copy for each side. Adam's copy is the one in folder "I", and the
			// last match wins.
			for (Store.Message m : server.store.messages)
				if (m.owner == adam && m.folder.equals("I")) key = m.key;
		}
		// An empty string is how the connector reports a successful login, which makes Adam the
		// logged member again.
		assertEquals("", new WaynConnector(prefs(), "test").login(adamEmail, "secret1"));

		MessageReadFragment read = startMain(open(PAGE + "readmessage&message_key=" + key + "&f_n=I"), MessageReadFragment.class);
		assertTrue(texts(read.getView()).contains("Lunch"));
		assertTrue(texts(read.getView()).contains("From: Bea Tester"));
		synchronized (server.store) {
			for (Store.Message m : server.store.messages)
				if (m.key == key) assertTrue(m.read);
		}
	}

	@Test
	public void inboxAndNewMessageLinksOpenTheirScreens() throws Exception {
		loginNewMember("Cleo", "F");
		// f_n picks the folder: U gives Unread and S gives Sent. With no f_n the link opens Inbox.
		assertEquals("Unread", folderShown(open(PAGE + "inbox&f_n=U")));
		assertEquals("Sent", folderShown(open(PAGE + "inbox&m_t=M&f_n=S")));
		assertEquals("Inbox", folderShown(open(PAGE + "inbox")));

		MessageComposeFragment compose = startMain(open(PAGE + "newmessage"), MessageComposeFragment.class);
		assertEquals("", ((TextView) compose.getView().findViewById(R.id.subject)).getText().toString());
	}

	@Test
	public void otherLinksAreRefused() throws Exception {
		Intent next = open(PAGE + "inbox");
		// Without a session every link leads to the splash screen, whatever it asks for.
		assertEquals("logged out", SplashActivity.class.getName(), next.getComponent().getClassName());

		loginNewMember("Dora", "F");
		String[] unsupported = { "http://www.site.example/profile.html?id=3", PAGE + "inbox&m_t=F", PAGE + "search" };
		for (String url : unsupported) {
			ShadowToast.reset();
			// A refused link starts nothing and shows the unsupported toast. The toast is reset
			// each time so an earlier one cannot satisfy the check.
			assertEquals(url, null, open(url));
			assertEquals("This WAYN functionality is not supported in application.", ShadowToast.getTextOfLatestToast());
		}

		// An unknown message key falls back to the inbox and shows a toast.
		assertEquals("Inbox", folderShown(open(PAGE + "readmessage&message_key=999999")));
		assertEquals("Message not found", ShadowToast.getTextOfLatestToast());
	}
}
