package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;

import server.Store;

import com.torlarel.android.WaynMeetPeople.lib.Messages;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

public class MessagesTest extends AppTestBase {

	/** Logs in as a member whose password is known; returns its key. */
	static int loginSeeded(String email, String password) {
		WaynConnector wayn = new WaynConnector(prefs(), "test");
		assertEquals("", wayn.login(email, password));
		return wayn.member_key();
	}

	/** Logs in again as a member made by loginNewMember. */
	static void loginAs(int key) {
		String email;
		synchronized (server.store) {
			email = server.store.member(key).email;
		}
		loginSeeded(email, "secret1");
	}

	/** Sends a message from the logged member through the app's Messages. */
	static void sendAs(int from, int to, String subject, String body) {
		new Messages(from, new WaynConnector(prefs(), "test").api).SendMessage(String.valueOf(to), subject, body, Messages.MESSAGE_ACTION.NEW, 0);
	}

	/** Marks the member's oldest inbox message read. */
	static void markFirstRead(int member) {
		synchronized (server.store) {
			for (Store.Message m : server.store.messages)
				if (m.owner == member && m.folder.equals("I")) {
					m.read = true;
					return;
				}
		}
	}
}
