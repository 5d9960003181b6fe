/*
 * Fills in RegistrationActivity's form through its views and checks the validation messages, the
 * server call and the screen that follows. The class-level Config installs PlaceGeocoder in place
 * of Geocoder, so any geocoder the activity creates answers with the single Address set by
 * deviceInParis. Together with a faked network location, this gives the new member's town and
 * country. The helpers idle the main looper after clicks so that dialogs and posted work are in
 * place before the next read. The validation test shows the order of the checks and that a failing
 * check keeps the form away from the server.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDialog;

import server.Store;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

@Config(shadows = RegistrationTest.PlaceGeocoder.class)
public class RegistrationTest extends AppTestBase {

	/** A geocoder that knows one address, for whichever Geocoder the app makes. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		/**
		 * This field is static, so it is shared by every shadowed Geocoder. The Resetter clears it
		 * between tests, so a test that skips deviceInParis gets an empty list.
		 */
		static Address address;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// The coordinates and maxResults are ignored, and the one address, if set, is always
			// the answer.
			return address == null ? Collections.<Address> emptyList() : Collections.singletonList(address);
		}

		@Resetter
		public static void reset() {
			address = null;
		}
	}

	/** The device is in Paris: network position and its address. */
	static void deviceInParis() {
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(48.857);
		here.setLongitude(2.352);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The shadow LocationManager reports this fix as the network provider's last known
		// location.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		Address address = new Address(Locale.ENGLISH);
		address.setCountryCode("FR");
		address.setCountryName("France");
		address.setLocality("Paris");
		PlaceGeocoder.address = address;
	}

	static void type(Activity reg, int id, String text) {
		((EditText) reg.findViewById(id)).setText(text);
	}

	/** Taps the birthday field and sets the date in the picker it opens (month 1-12). */
	static void pickBirthday(Activity reg, int year, int month, int day) {
		reg.findViewById(R.id.reg_birthday).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months count from 0, so month 3 becomes 2, which is March.
		picker.updateDate(year, month - 1, day);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String submit(Activity reg) {
		reg.findViewById(R.id.reg_submit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog's message is the validation or server message the click produced.
		return latestDialogMessage();
	}

	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void signingUpCreatesTheAccountAndAsksForAProfilePhoto() throws Exception {
		deviceInParis();
		String email = newEmail();
		// A Google account on the device pre-fills the email field, as the next assertion checks.
		shadowOf(AccountManager.get(context())).addAccount(new Account(email, "com.google"));

		final Activity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		assertEquals(email, ((EditText) reg.findViewById(R.id.reg_email)).getText().toString());
		// Three words split as forename "Nina Maria" and surname "Rossi": the last word is the
		// surname.
		type(reg, R.id.reg_fullname, "Nina Maria Rossi");
		type(reg, R.id.reg_password, "secret1");
		pickBirthday(reg, 1990, 3, 5);
		assertEquals("1990-03-05", ((EditText) reg.findViewById(R.id.reg_birthday)).getText().toString());
		((RadioButton) reg.findViewById(R.id.gender_female)).setChecked(true);
		reg.findViewById(R.id.reg_submit).performClick();

		// Submitting calls the server off the main thread, so this polls for the started activity.
		waitUntil(() -> shadowOf(reg).peekNextStartedActivity() != null);
		Intent next = shadowOf(reg).getNextStartedActivity();
		assertEquals(PhotoUploadActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("is_registration", false));
		assertTrue(next.getBooleanExtra("is_profile", false));
		assertEquals(false, next.getBooleanExtra("has_profile_photo", true));

		// After success, the stored member_key identifies the new member in the store.
		int key = new WaynConnector(prefs(), "test").member_key();
		synchronized (server.store) {
			Store.Member m = server.store.member(key);
			assertEquals(email, m.email);
			assertEquals("Nina Maria", m.forename);
			assertEquals("Rossi", m.surname);
			assertEquals("F", m.sex);
			assertEquals("1990-03-05", m.dob.toString());
			assertEquals("Paris", m.townName);
			assertEquals("FR", m.countryCode);
			// The store keeps the MD5 of the password, not the plain text.
			assertEquals(Store.md5("secret1"), m.password);
		}
	}

	@Test
	public void eachCheckGivesItsMessageInOrder() throws Exception {
		Activity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		String email = newEmail();
		// Each field is checked only after the earlier ones pass: name, email, password, birthday,
		// age, then gender.
		assertEquals("Please enter your full name", submit(reg));
		type(reg, R.id.reg_fullname, "Nina");
		// A single word counts as no full name.
		assertEquals("Please enter your full name", submit(reg));
		type(reg, R.id.reg_fullname, "N Rossi");
		// A one-letter forename fails the minimum of 2, and next a 51-letter surname fails the
		// maximum of 50.
		assertEquals("Minimum length for forename and surname is 2 characters", submit(reg));
		type(reg, R.id.reg_fullname, "Nina " + String.join("", Collections.nCopies(51, "r")));
		assertEquals("Maximum length for forname and surname is 50 characters.", submit(reg));
		type(reg, R.id.reg_fullname, "Nina Rossi");
		type(reg, R.id.reg_email, "nina@");
		assertEquals("Enter valid email address.", submit(reg));
		type(reg, R.id.reg_email, email);
		type(reg, R.id.reg_password, "12345");
		// 5 and 31 characters both fail, so the accepted range is 6 to 30.
		assertEquals("Password must be between 6 and 30 characters long.", submit(reg));
		type(reg, R.id.reg_password, String.join("", Collections.nCopies(31, "p")));
		assertEquals("Password must be between 6 and 30 characters long.", submit(reg));
		type(reg, R.id.reg_password, "secret1");
		assertEquals("Enter your date of birth.", submit(reg));
		// Confirming the missing-birthday message opens the date picker, which is dismissed so
		// later dialogs are found.
		ok();
		assertTrue("OK opens the date picker", ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		ShadowDialog.getLatestDialog().dismiss();

		Calendar seventeen = Calendar.getInstance();
		seventeen.add(Calendar.YEAR, -17);
		// Exactly 17 years before today is refused, and confirming that message sends the user to
		// WaynAndroidActivity.
		pickBirthday(reg, seventeen.get(Calendar.YEAR), 1 + seventeen.get(Calendar.MONTH), seventeen.get(Calendar.DAY_OF_MONTH));
		assertEquals("Thank you for your interest in our application but we are unable to accept your registration at this time.",
				submit(reg));
		ok();
		assertEquals(WaynAndroidActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());

		pickBirthday(reg, 1990, 3, 5);
		assertEquals("Please select your gender.", submit(reg));
		synchronized (server.store) {
			// No member exists for the email, so no failed submit reached the server.
			assertNull("nothing reached the server", server.store.memberByEmail(email));
		}
	}

	@Test
	public void anEmailInUseGivesTheServerMessage() throws Exception {
		final Activity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		type(reg, R.id.reg_fullname, "Anna Other");
		// The expected server message shows the store already holds a member with this address.
		type(reg, R.id.reg_email, "anna@example.com");
		type(reg, R.id.reg_password, "secret1");
		pickBirthday(reg, 1985, 6, 1);
		((RadioButton) reg.findViewById(R.id.gender_female)).setChecked(true);
		reg.findViewById(R.id.reg_submit).performClick();
		waitUntil(() -> "This e-mail address is already in use".equals(latestDialogMessage()));
		assertTrue(reg.findViewById(R.id.reg_email).hasFocus());
		assertNull(shadowOf(reg).peekNextStartedActivity());
		// Nothing was saved, so member_key reads 0.
		assertEquals(0, new WaynConnector(prefs(), "test").member_key());
	}
}
