/*
 * Tests the people filter dialog shared by Meet People and Who's Around: the gender and age
 * pickers, the location dialog with typed hints and remembered choices, and what the filter button
 * saves. Helpers open the filter from the screen's menu and drive its alert dialogs. They idle the
 * main looper after each step so that posted fragment and dialog work has run before the next
 * lookup. Tests then check the saved preference keys, that the next member shown matches, and that
 * each screen keeps its own keys. One test recreates the activity with a town picked, to check the
 * pick survives.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import server.Store;

public class PeopleFilterTest extends PeopleTestBase {

	/**
	 * Without idling the main looper, the fragment transaction would not have committed and the
	 * lookup by the tag "dialog" would find nothing.
	 */
	static DialogFragment openFilter(Fragment screen, int menuItem) {
		shadowOf(screen.getActivity()).clickMenuItem(menuItem);
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment) screen.getFragmentManager().findFragmentByTag("dialog");
	}

	/** Clicks the list items of the latest alert dialog, then its OK button if it has one. */
	static void choose(int... items) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		// Each position is clicked in turn, so a multi-choice list toggles every one given.
		// getChildAt works only while the item is laid out.
		for (int item : items)
			list.performItemClick(list.getChildAt(item), item, list.getItemIdAtPosition(item));
		// A single-choice list may close its dialog on the click, so OK is pressed only when the
		// dialog is still showing.
		if (dialog.isShowing())
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void meetFilterSavesGenderAndAgeAndTheNextMemberMatches() throws Exception {
		memberWithPhoto("Mia", "F");
		loadLoggedMember();
		MeetPeopleFragment meet = MeetPeopleTest.openMeetPeople();
		// For this female member, the default saved on opening is males.
		assertEquals("M", prefs().getString("MeetGender", ""));

		DialogFragment filter = openFilter(meet, MeetPeopleFragment.MENU_ITEM_FILTER);
		assertEquals("Males", ((TextView) filter.getView().findViewById(R.id.meet_filer_gender)).getText().toString());
		filter.getView().findViewById(R.id.meet_filter_gender_row).performClick();
		choose(0, 1); // Males off, Females on
		filter.getView().findViewById(R.id.meet_filter_age_row).performClick();
		choose(2); // 25-34
		assertEquals("25-34", ((TextView) filter.getView().findViewById(R.id.meet_filer_age)).getText().toString());
		filter.getView().findViewById(R.id.meet_filter_button).performClick();

		// All three are saved as strings: the gender letter and the range bounds 25 and 34.
		assertEquals("F", prefs().getString("MeetGender", ""));
		assertEquals("25", prefs().getString("MeetAgeFrom", ""));
		assertEquals("34", prefs().getString("MeetAgeTo", ""));
		waitUntil(() -> MeetPeopleTest.shown(meet) != null);
		String shown = MeetPeopleTest.shown(meet);
		// The shown text has the form "Name Surname, 30". The number after ", " is parsed, giving
		// 30 in that example.
		int age = Integer.parseInt(shown.substring(shown.indexOf(", ") + 2));
		assertTrue(shown, age >= 25 && age <= 34);
		// The shown member is matched to a store member by the leading name, and that member's sex
		// must be F.
		synchronized (server.store) {
			for (Store.Member m : server.store.members.values())
				if (shown.startsWith(m.forename + " " + m.surname + ","))
					assertEquals("F", m.sex);
		}
	}

	/**
	 * Reads the town's key from the test server's store under its lock.
	 */
	static int townKey(String name) {
		synchronized (server.store) {
			return server.store.townByName(name, null).key;
		}
	}

	/**
	 * Taps the location row and returns the dialog tagged "locationDialog", idling first so it has
	 * been added.
	 */
	static DialogFragment openLocationDialog(DialogFragment filter) {
		filter.getView().findViewById(R.id.meet_filter_location_row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment) filter.getFragmentManager().findFragmentByTag("locationDialog");
	}

	/** Clicks the shown row with the text, as a tap does. */
	static void clickRow(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text)) {
				// The child index i is passed as the adapter position. The two agree only while
				// the list is scrolled to its top.
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		// The failure lists the shown texts so a missing row is easy to see.
		throw new AssertionError(text + " not in " + texts(list));
	}

	@Test
	public void locationByTypingFromThreeLettersThenOfferedAgainBesideNearby() throws Exception {
		memberWithPhoto("Max", "M");
		loadLoggedMember();
		MeetPeopleFragment meet = MeetPeopleTest.openMeetPeople();
		DialogFragment filter = openFilter(meet, MeetPeopleFragment.MENU_ITEM_FILTER);
		DialogFragment location = openLocationDialog(filter);
		// Before any pick, only the two defaults are offered.
		assertEquals("[In location..., Nearby]", texts(location.getView()).toString());

		TextView input = (TextView) location.getView().findViewById(R.id.location_input);
		// Three letters start a search, and the town hints replace the defaults.
		input.setText("Par");
		waitUntil(() -> texts(location.getView()).contains("Paris, France"));
		assertEquals(View.GONE, location.getView().findViewById(R.id.default_hint_container).getVisibility());
		// With two letters no search runs: the hint list hides and the typed text itself is
		// offered as a row.
		input.setText("Pa");
		waitUntil(() -> location.getView().findViewById(R.id.main_hint_container).getVisibility() == View.GONE);
		assertEquals("[In location..., Pa, Nearby]", texts(location.getView()).toString());
		input.setText("Pari");
		waitUntil(() -> texts(location.getView()).contains("Paris, France"));
		clickRow((ListView) location.getView().findViewById(R.id.location_hint_list), "Paris, France");

		assertEquals("Paris, France", ((TextView) filter.getView().findViewById(R.id.meet_filer_location)).getText().toString());
		filter.getView().findViewById(R.id.meet_filter_button).performClick();
		// A picked town turns nearby off, "0", and stores that town's key.
		assertEquals("0", prefs().getString("MeetIsNearby", ""));
		assertEquals(String.valueOf(townKey("Paris")), prefs().getString("MeetTownKey", ""));
		waitUntil(() -> MeetPeopleTest.shown(meet) != null);
		assertTrue(MeetPeopleTest.shown(meet), MeetPeopleTest.shown(meet).startsWith("Claire Martin"));

		DialogFragment filterAgain = openFilter(meet, MeetPeopleFragment.MENU_ITEM_FILTER);
		DialogFragment again = openLocationDialog(filterAgain);
		// Reopened, the dialog offers the last picked town after Nearby.
		assertEquals("[In location..., Nearby, Paris, France]", texts(again.getView()).toString());
		clickRow((ListView) again.getView().findViewById(R.id.location_default_list), "Nearby");
		filterAgain.getView().findViewById(R.id.meet_filter_button).performClick();
		// Choosing Nearby sets the flag to "1" and resets the town key to "0".
		assertEquals("1", prefs().getString("MeetIsNearby", ""));
		assertEquals("0", prefs().getString("MeetTownKey", ""));
	}

	@Test
	public void whosAroundFilterKeepsItsOwnKeysAndAnEmptyResultSaysSo() throws Exception {
		loginNewMember("Walt", "M");
		moveHome("Nice");
		// moveHome acts on whoever is logged in, so the first member lives in Nice. The second
		// member is the one the test runs as.
		loginNewMember("Wendy", "F");
		loadLoggedMember();
		WhosAroundTest.deviceInNice();
		// Meet People's keys are preset to Paris, to show that Who's Around neither uses them nor
		// changes them.
		prefs().edit().putString("MeetIsNearby", "0").putString("MeetHint", "Paris, France")
				.putString("MeetTownKey", String.valueOf(townKey("Paris"))).commit();
		WhosAroundFragment around = WhosAroundTest.openWhosAround();

		DialogFragment filter = openFilter(around, WhosAroundFragment.MENU_ITEM_FILTER);
		DialogFragment location = openLocationDialog(filter);
		// Despite the Meet preset, Who's Around's location dialog starts with only the defaults.
		assertEquals("[In location..., Nearby]", texts(location.getView()).toString());
		((TextView) location.getView().findViewById(R.id.location_input)).setText("Nic");
		waitUntil(() -> texts(location.getView()).contains("Nice, France"));
		clickRow((ListView) location.getView().findViewById(R.id.location_hint_list), "Nice, France");
		filter.getView().findViewById(R.id.meet_filter_age_row).performClick();
		choose(1); // 18-24
		filter.getView().findViewById(R.id.meet_filter_button).performClick();

		// Who's Around writes Around-prefixed keys. The Meet keys keep Paris, and MeetAgeFrom
		// stays unset.
		assertEquals(String.valueOf(townKey("Nice")), prefs().getString("AroundTownKey", ""));
		assertEquals("18", prefs().getString("AroundAgeFrom", ""));
		assertEquals(String.valueOf(townKey("Paris")), prefs().getString("MeetTownKey", ""));
		assertEquals(null, prefs().getString("MeetAgeFrom", null));
		// The empty result is reported in a dialog, which may appear only after the search
		// returns.
		waitUntil(() -> latestDialogMessage() != null && latestDialogMessage().startsWith("There are no members to show."));

		confirm();
		DialogFragment again = openLocationDialog(openFilter(around, WhosAroundFragment.MENU_ITEM_FILTER));
		// After that dialog is dismissed, the reopened location dialog remembers Nice beside
		// Nearby.
		assertEquals("[In location..., Nearby, Nice, France]", texts(again.getView()).toString());
	}

	@Test
	public void aTownPickedBeforeRotationIsSent() throws Exception {
		memberWithPhoto("Max", "M");
		loadLoggedMember();
		Intent intent = new Intent(context(), WaynAndroidActivity.class).putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, WaynAndroidActivity.FragmentType.MEET_PEOPLE);
		// Built through a controller, unlike the other tests, so the activity can be recreated as
		// on rotation.
		ActivityController<WaynAndroidActivity> app = Robolectric.buildActivity(WaynAndroidActivity.class, intent).setup();
		MeetPeopleFragment meet = waitForScreen(app.get(), MeetPeopleFragment.class);
		waitUntil(() -> MeetPeopleTest.shown(meet) != null);
		DialogFragment location = openLocationDialog(openFilter(meet, MeetPeopleFragment.MENU_ITEM_FILTER));
		((TextView) location.getView().findViewById(R.id.location_input)).setText("Pari");
		waitUntil(() -> texts(location.getView()).contains("Paris, France"));
		clickRow((ListView) location.getView().findViewById(R.id.location_hint_list), "Paris, France");

		// Recreation destroys and rebuilds the activity. The filter dialog is found again by its
		// tag and must still hold Paris, and saving it must store Paris's key.
		app.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment filter = (DialogFragment) app.get().getSupportFragmentManager().findFragmentByTag("dialog");
		assertEquals("Paris, France", ((TextView) filter.getView().findViewById(R.id.meet_filer_location)).getText().toString());
		filter.getView().findViewById(R.id.meet_filter_button).performClick();
		assertEquals(String.valueOf(townKey("Paris")), prefs().getString("MeetTownKey", ""));
	}
}
