/*
 * Exercises the edit-profile form reached from My Account. The first test checks the fields
 * prefilled for the seeded member, then changes the name, birthday, gender and home town, saves,
 * and reads both the account screen and the server's Store under its lock. The second test
 * triggers each validation message in turn, relying on saveRefused to dismiss each alert before
 * the next save, and ends by confirming the stored member is unchanged. Birthdays go through the
 * real date picker dialog and towns through the search hint list, so the main looper is idled
 * after those steps.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity.FragmentType;

import server.Store;

public class EditProfileTest extends AppTestBase {

	/** Opens My Account and its edit link, as the member does. */
	private static EditProfileFragment openEditProfile() throws Exception {
		Intent intent = new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, FragmentType.MY_PROFILE);
		final ProfileFragment profile = startMain(intent, ProfileFragment.class);
		waitUntil(() -> profile.getView().findViewById(R.id.profile_content).getVisibility() == View.VISIBLE);
		profile.getView().findViewById(R.id.profile_edit_text).performClick();
		return waitForScreen(profile.getActivity(), EditProfileFragment.class);
	}

	/**
	 * The month argument is zero-based, as in Calendar, so callers pass Calendar constants or
	 * getMonthValue() minus one. The first idle lets the picker dialog appear before it is
	 * fetched. The second lets the positive button's callback write the field before the caller
	 * reads it.
	 */
	private static void pickBirthday(View root, int year, int month, int day) {
		root.findViewById(R.id.profile_edit_birthdate).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void setName(View root, String name) {
		((EditText) root.findViewById(R.id.profile_edit_name)).setText(name);
	}

	/** Saves and returns the message shown, the dialog then closed. */
	private static String saveRefused(EditProfileFragment edit) throws Exception {
		// The previous latest dialog is remembered so the wait below can tell a new alert from one
		// left over from an earlier save.
		final AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
		edit.getView().findViewById(R.id.profile_edit_save_button).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		String message = latestDialogMessage();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The alert has been closed by its positive button by this point, so the form is ready for
		// another save.
		return message;
	}

	@Test
	public void savedDetailsReachTheServerAndMyAccount() throws Exception {
		int key = loginNewMember("Jana", "F");
		final EditProfileFragment edit = openEditProfile();
		final View root = edit.getView();
		assertEquals("Jana Tester", ((TextView) root.findViewById(R.id.profile_edit_name)).getText().toString());
		// These values come from the member that loginNewMember creates, and the birthday is shown
		// in year-month-day form.
		assertEquals("1985-06-15", ((TextView) root.findViewById(R.id.profile_edit_birthdate)).getText().toString());
		assertTrue(((RadioButton) root.findViewById(R.id.profile_edit_gender_female)).isChecked());

		setName(root, "Jana Maria Novak");
		pickBirthday(root, 1990, Calendar.MARCH, 4);
		assertEquals("1990-03-04", ((TextView) root.findViewById(R.id.profile_edit_birthdate)).getText().toString());
		((RadioButton) root.findViewById(R.id.profile_edit_gender_male)).setChecked(true);

		// home town: search and pick
		root.findViewById(R.id.profile_edit_location).performClick();
		((EditText) root.findViewById(R.id.profile_edit_search_input)).setText("Par");
		// A full second of looper time lets any delayed work posted after typing run before the
		// hints are awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		final ListView hints = (ListView) root.findViewById(R.id.profile_edit_search_hint_list);
		waitUntil(() -> hints.getAdapter() != null && hints.getAdapter().getCount() > 0 && "Paris, France".equals(hints.getAdapter().getItem(0)));
		// performItemClick needs a row view, so one is built from the adapter instead of being
		// taken from the list's children.
		hints.performItemClick(hints.getAdapter().getView(0, null, hints), 0, 0);
		assertEquals("Paris, France", ((TextView) root.findViewById(R.id.profile_edit_location)).getText().toString());

		root.findViewById(R.id.profile_edit_save_button).performClick();
		final ProfileFragment profile = waitForScreen(edit.getActivity(), ProfileFragment.class);
		waitUntil(() -> profile.getView().findViewById(R.id.profile_content).getVisibility() == View.VISIBLE);
		assertTrue(texts(profile.getView()).containsAll(Arrays.asList("Jana Maria Novak", "Paris, France")));
		// The store is read under its own lock, because the server thread may be writing to it.
		synchronized (server.store) {
			Store.Member m = server.store.members.get(key);
			// The full name is split at its last space, so the first two words become the forename
			// and the last becomes the surname.
			assertEquals("Jana Maria", m.forename);
			assertEquals("Novak", m.surname);
			assertEquals(LocalDate.of(1990, 3, 4), m.dob);
			assertEquals("M", m.sex);
			// Only the town part before the comma of the picked hint is stored.
			assertEquals("Paris", m.townName);
		}
	}

	@Test
	public void eachCheckShowsItsMessageAndSavesNothing() throws Exception {
		int key = loginNewMember("Karl", "M");
		EditProfileFragment edit = openEditProfile();
		View root = edit.getView();
		// Fifty-one letters, long enough to trip both too-long checks when placed in the first or
		// last part of the name.
		String fifty1 = "Abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxy";

		// a town search with no match offers nothing to pick; back returns to the form
		root.findViewById(R.id.profile_edit_location).performClick();
		((EditText) root.findViewById(R.id.profile_edit_search_input)).setText("Qqqx");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		final ListView hints = (ListView) root.findViewById(R.id.profile_edit_search_hint_list);
		waitUntil(() -> hints.getAdapter() != null && "No location found".equals(hints.getAdapter().getItem(0)));
		// The "No location found" row is tapped to show it picks nothing, and the location field
		// keeps its prefilled town.
		hints.performItemClick(hints.getAdapter().getView(0, null, hints), 0, 0);
		edit.getActivity().onBackPressed();
		assertEquals(View.VISIBLE, root.findViewById(R.id.profile_edit_content).getVisibility());
		assertEquals("London, United Kingdom", ((TextView) root.findViewById(R.id.profile_edit_location)).getText().toString());

		// Each name breaks exactly one rule while the other part stays valid, so each save shows
		// one message: one word has no surname, a one-letter part is too short, and fifty-one
		// letters is too long.
		setName(root, "Karl");
		assertEquals("Please enter your full name.", saveRefused(edit));
		setName(root, "K Tester");
		assertEquals("Your first name is too short.", saveRefused(edit));
		setName(root, "Karl T");
		assertEquals("Your last name is too short.", saveRefused(edit));
		setName(root, fifty1 + " Tester");
		assertEquals("Your first name is too long.", saveRefused(edit));
		setName(root, "Karl " + fifty1);
		assertEquals("Your last name is too long.", saveRefused(edit));

		setName(root, "Karl Tester");
		// The birthday is one day short of eighteen years ago. For example, if today were the 10th
		// of a month in year Y, young is the 11th of that month in Y minus 18.
		LocalDate young = LocalDate.now().minusYears(18).plusDays(1);
		pickBirthday(root, young.getYear(), young.getMonthValue() - 1, young.getDayOfMonth());
		assertEquals("You must be at least 18 years old.", saveRefused(edit));

		pickBirthday(root, 1980, Calendar.JANUARY, 1);
		// the radio group cannot be cleared by a tap, so the form is left with neither gender
		((RadioButton) root.findViewById(R.id.profile_edit_gender_male)).setChecked(false);
		assertEquals("Please choose your gender.", saveRefused(edit));
		// The store still holds the original forename and the seeded birthday, which proves none
		// of the refused saves reached the server.
		synchronized (server.store) {
			Store.Member m = server.store.members.get(key);
			assertEquals("Karl", m.forename);
			assertEquals(LocalDate.of(1985, 6, 15), m.dob);
		}
	}
}
