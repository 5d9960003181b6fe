/*
 * Covers signing in, signing up and linking through Facebook, using a stubbed account that each
 * test sets and the @After method clears. connect starts the connect activity and waits for it to
 * finish, and the test then reads which activity it started next. An unknown account leads to
 * registration, a login or cancel leads to the splash screen, and nothing starts when the intent
 * asks only to close. Results are checked in the server's store under its lock and in the member
 * key the local connector holds.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import com.facebook.android.Facebook;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

public class FacebookTest extends AppTestBase {

	@After
	public void signOutOfFacebook() {
		// Clearing the stubbed account keeps one test's Facebook user from carrying into the next
		// test.
		Facebook.setAccount(null, null, null);
	}

	private static String newFacebookUid() {
		// nanoTime gives each test its own uid, so no uid is already linked from an earlier test.
		return "fb" + System.nanoTime();
	}

	/** Opens the Facebook screen as its callers do, and waits until it has closed. */
	private static Activity connect(Intent intent) throws Exception {
		// setup() runs the activity through its start, so the Facebook flow begins at once.
		// Waiting on isFinishing covers flows that end only after background work.
		final Activity fb = Robolectric.buildActivity(FBconnectActivity.class, intent.setClass(context(), FBconnectActivity.class))
				.setup().get();
		waitUntil(() -> fb.isFinishing());
		return fb;
	}

	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the button's handler run before the caller checks the activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anUnknownAccountSignsUpPrefilledFromItsProfile() throws Exception {
		String uid = newFacebookUid(), email = newEmail();
		Facebook.setAccount(uid, "token-" + uid, new JSONObject().put("first_name", "Fiona").put("last_name", "Reed")
				.put("email", email).put("birthday_date", "07/23/1991").put("sex", "female"));

		Activity fb = connect(new Intent());
		Intent next = shadowOf(fb).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
		// The Facebook token is already stored in preferences before any member exists.
		assertEquals("token-" + uid, prefs().getString("access_token", null));

		// The started intent is reused to build the registration screen, and its extras are what
		// prefill the form.
		final Activity reg = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
		assertEquals("Fiona Reed", ((EditText) reg.findViewById(R.id.reg_fullname)).getText().toString());
		assertEquals(email, ((EditText) reg.findViewById(R.id.reg_email)).getText().toString());
		// The month/day/year Facebook birthday appears on the form in year-month-day order.
		assertEquals("1991-07-23", ((EditText) reg.findViewById(R.id.reg_birthday)).getText().toString());
		assertTrue(((RadioButton) reg.findViewById(R.id.gender_female)).isChecked());
		((EditText) reg.findViewById(R.id.reg_password)).setText("secret1");
		reg.findViewById(R.id.reg_submit).performClick();

		waitUntil(() -> shadowOf(reg).peekNextStartedActivity() != null);
		assertEquals(PhotoUploadActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		synchronized (server.store) {
			Store.Member m = server.store.memberByEmail(email);
			assertEquals(uid, m.fbKey);
			assertEquals("token-" + uid, m.fbToken);
			assertEquals(1, m.fbConnected);
			assertEquals("Fiona", m.forename);
			// The connector's member key matches the new member, so completing sign-up also logged
			// the member in.
			assertEquals(m.key, new WaynConnector(prefs(), "test").member_key());
		}
	}

	@Test
	public void aLinkedAccountLogsIn() throws Exception {
		int key = loginNewMember("Gus", "M");
		String uid = newFacebookUid();
		Facebook.setAccount(uid, "token-" + uid, new JSONObject());

		// A member is logged in and just_close_on_finish is set, so the activity links the
		// account, shows a toast and only closes.
		Activity link = connect(new Intent().putExtra("just_close_on_finish", true));
		assertEquals("Your Facebook account has been connected", ShadowToast.getTextOfLatestToast());
		assertNull("link mode only closes", shadowOf(link).getNextStartedActivity());
		synchronized (server.store) {
			assertEquals(uid, server.store.member(key).fbKey);
		}

		// After logging off, connecting again with the same uid but a new token logs in as the
		// linked member.
		new WaynConnector(prefs(), "test").logoff();
		// A push id is stored before login, and the wait below checks that login registers it as a
		// device for the member.
		prefs().edit().putString("C2DM_ID", "push-gus").commit();
		Facebook.setAccount(uid, "token2-" + uid, new JSONObject());
		Activity login = connect(new Intent());
		assertEquals(SplashActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(key, new WaynConnector(prefs(), "test").member_key());
		waitUntil(() -> {
			synchronized (server.store) {
				for (Store.Device d : server.store.devices)
					if (d.member == key && "push-gus".equals(d.pushId)) return true;
			}
			return false;
		});
	}

	@Test
	public void cancelClosesAndAFailedLinkSaysSo() throws Exception {
		// With no stubbed account set, connect acts as a cancel: plain mode goes to the splash
		// screen and link mode starts nothing.
		Activity fb = connect(new Intent());
		assertEquals(SplashActivity.class.getName(), shadowOf(fb).getNextStartedActivity().getComponent().getClassName());
		fb = connect(new Intent().putExtra("just_close_on_finish", true));
		assertNull(shadowOf(fb).getNextStartedActivity());

		// an account already linked to someone else cannot be linked again
		int other = loginNewMember("Hal", "M");
		String uid = newFacebookUid();
		Facebook.setAccount(uid, "token-" + uid, new JSONObject());
		// This links the uid to the first member logged in above.
		connect(new Intent().putExtra("just_close_on_finish", true));
		loginNewMember("Ida", "F");
		// The activity is built directly instead of through connect, because this run stops on an
		// alert and finishes only after OK.
		final Activity failed = Robolectric.buildActivity(FBconnectActivity.class,
				new Intent(context(), FBconnectActivity.class).putExtra("just_close_on_finish", true)).setup().get();
		waitUntil(() -> "Sorry, there was problem with connecting your Facebook account".equals(latestDialogMessage()));
		ok();
		assertTrue(failed.isFinishing());
		synchronized (server.store) {
			assertEquals(uid, server.store.member(other).fbKey);
		}
	}

	@Test
	@SuppressWarnings("deprecation")
	public void aFacebookSignUpTheServerRefusesGoesHome() throws Exception {
		String uid = newFacebookUid();
		// Registering the uid through the connector first makes the sign-up below clash on that
		// uid.
		new WaynConnector(prefs(), "test").MemberRegisterWithFB("Jo", "Lake", newEmail(), "secret1", new Date(85, 1, 1), "F", "GB",
				"London", "0", uid, "token-" + uid, "0", context());

		// A fresh email is used, so only the Facebook uid conflicts with the existing member.
		Intent intent = new Intent(context(), RegistrationActivity.class).putExtra("forename", "Jo").putExtra("surname", "Lake")
				.putExtra("email", newEmail()).putExtra("dob", "1985-02-01").putExtra("sex", "F").putExtra("facebook_key", uid)
				.putExtra("facebook_token", "token-" + uid).putExtra("facebook_token_expiration", "0");
		final Activity reg = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
		((EditText) reg.findViewById(R.id.reg_password)).setText("secret1");
		reg.findViewById(R.id.reg_submit).performClick();
		waitUntil(() -> "This Facebook account already has a member".equals(latestDialogMessage()));
		ok();
		// After OK, the screen sends the member to the main activity instead of staying on
		// registration.
		assertEquals(WaynAndroidActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aHiddenBirthdaySignsUpWithTheBirthdayLeftEmpty() throws Exception {
		String uid = newFacebookUid();
		Facebook.setAccount(uid, "token-" + uid, new JSONObject().put("first_name", "Nora").put("last_name", "Quinn")
				.put("email", newEmail()).put("sex", "female")); // no birthday_date

		Activity fb = connect(new Intent());
		Intent next = shadowOf(fb).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
		final Activity reg = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
		assertEquals("Nora Quinn", ((EditText) reg.findViewById(R.id.reg_fullname)).getText().toString());
		// With no birthday_date in the profile, the field is left empty and the screen still
		// opens.
		assertEquals("", ((EditText) reg.findViewById(R.id.reg_birthday)).getText().toString());
	}
}
