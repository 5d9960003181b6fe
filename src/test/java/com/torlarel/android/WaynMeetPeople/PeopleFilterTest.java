package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import server.Store;

public class PeopleFilterTest extends PeopleTestBase {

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
		for (int item : items)
			list.performItemClick(list.getChildAt(item), item, list.getItemIdAtPosition(item));
		if (dialog.isShowing())
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void meetFilterSavesGenderAndAgeAndTheNextMemberMatches() throws Exception {
		memberWithPhoto("Mia", "F");
		loadLoggedMember();
		MeetPeopleFragment meet = MeetPeopleTest.openMeetPeople();
		assertEquals("M", prefs().getString("MeetGender", ""));

		DialogFragment filter = openFilter(meet, MeetPeopleFragment.MENU_ITEM_FILTER);
		assertEquals("Males", ((TextView) filter.getView().findViewById(R.id.meet_filer_gender)).getText().toString());
		filter.getView().findViewById(R.id.meet_filter_gender_row).performClick();
		choose(0, 1); // Males off, Females on
		filter.getView().findViewById(R.id.meet_filter_age_row).performClick();
		choose(2); // 25-34
		assertEquals("25-34", ((TextView) filter.getView().findViewById(R.id.meet_filer_age)).getText().toString());
		filter.getView().findViewById(R.id.meet_filter_button).performClick();

		assertEquals("F", prefs().getString("MeetGender", ""));
		assertEquals("25", prefs().getString("MeetAgeFrom", ""));
		assertEquals("34", prefs().getString("MeetAgeTo", ""));
		waitUntil(() -> MeetPeopleTest.shown(meet) != null);
		String shown = MeetPeopleTest.shown(meet);
		int age = Integer.parseInt(shown.substring(shown.indexOf(", ") + 2));
		assertTrue(shown, age >= 25 && age <= 34);
		synchronized (server.store) {
			for (Store.Member m : server.store.members.values())
				if (shown.startsWith(m.forename + " " + m.surname + ","))
					assertEquals("F", m.sex);
		}
	}
}
