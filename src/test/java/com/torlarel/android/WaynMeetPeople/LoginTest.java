/*
 * Checks the login screen against the in-process server: login by e-mail or site name, server
 * errors, empty fields, and switching away from another member's session. registerMember creates
 * members through the app's connector without logging in, and submit fills in and sends the form.
 * Each test then checks which activity was started next and which member key was stored in prefs.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

import server.Store;
import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torlarel.android.WaynMeetPeople.lib.Messages;
import com.torlarel.android.WaynMeetPeople.lib.MessagesTools;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

public class LoginTest extends AppTestBase {

	/** Registers a member on the server through the app's connector, without logging in; returns its key. */
	@SuppressWarnings("deprecation")
	private static int registerMember(String email, String town) throws Exception {
		// Date(88, 2, 3) is 3 March 1988, because the year counts from 1900 and the month from 0.
		// The server's reply map carries the new key under "uid".
		return Integer.parseInt(new WaynConnector(prefs(), "test").MemberRegister("Lena", "Marsh", email, "secret1",
				new Date(88, 2, 3), "F", "FR", town, "0", context()).get("uid"));
	}

	private static Activity submit(String user, String password) throws Exception {
		// Returns as soon as the button is clicked. Callers wait for the result themselves.
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_username_input_id)).setText(user);
		((EditText) login.findViewById(R.id.login_password_input_id)).setText(password);
		login.findViewById(R.id.login_button_id).performClick();
		return login;
	}

	@Test
	public void emailAndPasswordOpenTheMemberHome() throws Exception {
		String email = newEmail();
		final int key = registerMember(email, "Paris");
		// The push id is stored before logging in, so the wait below can check that login
		// registered it with the server for this member.
		prefs().edit().putString("C2DM_ID", "push-login").commit();

		final Activity login = submit(email, "secret1");
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(key, new WaynConnector(prefs(), "test").member_key());
		HomeFragment home = startMain(next, HomeFragment.class);
		waitUntil(() -> texts(home.getView()).contains("Paris"));
		waitUntil(() -> {
			synchronized (server.store) {
				for (Store.Device d : server.store.devices)
					if (d.member == key && "push-login".equals(d.pushId)) return true;
			}
			return false;
		});
	}

	@Test
	public void siteNameWithAWrongPasswordShowsTheServerErrorThenTheRightOneLogsIn() throws Exception {
		int key = registerMember(newEmail(), "London");
		String sitename;
		synchronized (server.store) {
			sitename = server.store.member(key).sitename;
		}

		final Activity login = submit(sitename, "wrong12");
		waitUntil(() -> "Wrong e-mail, site name or password".equals(latestDialogMessage()));
		// After a failed login the password field is cleared and no activity is started, so the
		// right password has to be typed again.
		assertEquals("", ((EditText) login.findViewById(R.id.login_password_input_id)).getText().toString());
		assertNull(shadowOf(login).peekNextStartedActivity());

		((EditText) login.findViewById(R.id.login_password_input_id)).setText("secret1");
		login.findViewById(R.id.login_button_id).performClick();
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(WaynAndroidActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(key, new WaynConnector(prefs(), "test").member_key());
	}

	@Test
	public void anEmptyNameOrPasswordIsAskedFor() throws Exception {
		// The username is checked before the password, and neither check logs anyone in.
		Activity login = submit("", "secret1");
		assertEquals("Please, enter your username", latestDialogMessage());
		((EditText) login.findViewById(R.id.login_username_input_id)).setText("annalee");
		((EditText) login.findViewById(R.id.login_password_input_id)).setText("");
		login.findViewById(R.id.login_button_id).performClick();
		assertEquals("Please, enter your password", latestDialogMessage());
		assertTrue(new WaynConnector(prefs(), "test").member_key() == 0);
	}

	@Test
	public void whoLogsInAfterAVipLoggedOffWorksWithOwnData() throws Exception {
		int me = PeopleTestBase.memberWithPhoto("Lina", "F");
		int vip = loginNewMember("Vera", "F");
		String sitename;
		synchronized (server.store) {
			// 86400000L * 30 is 2,592,000,000 ms, or 30 days. Without the L the product would
			// overflow an int.
			server.store.member(vip).upgradeDate = System.currentTimeMillis() + 86400000L * 30;
			sitename = server.store.member(me).sitename;
		}
		// Vera's data is loaded into the app as the logged member before logoff, so the next login
		// must not keep any of it.
		PeopleTestBase.loadLoggedMember();
		WCommon.logoff(context());

		final Activity login = submit(sitename, "secret1");
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		HomeFragment home = startMain(shadowOf(login).getNextStartedActivity(), HomeFragment.class);
		WaynAndroidActivity main = (WaynAndroidActivity) home.getActivity();
		main.showMeetPeople();
		MeetPeopleFragment meet = waitForScreen(main, MeetPeopleFragment.class);
		waitUntil(() -> MeetPeopleTest.shown(meet) != null);
		meet.getView().findViewById(R.id.meet_button_yes).performClick();
		// The answer is recorded under Lina, the member who logged in last, not under Vera.
		waitUntil(() -> MeetPeopleTest.answers(me).toString().endsWith(":Y]"));

		main.showMessageCompose(MessagesTools.getMessageComposeBundle(Messages.MESSAGE_ACTION.NEW, 0, 0, "", ""));
		MessageComposeFragment compose = MessagesTest.composeShown(main);
		// The priority box starts unchecked for Lina, so Vera's upgrade does not carry over.
		assertFalse(((CheckBox) compose.getView().findViewById(R.id.priority_checkbox)).isChecked());
	}
}
