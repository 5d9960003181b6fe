/*
 * Drives the My Account screen against the in-process server store, covering notification
 * settings, feedback and the About screen. openMyAccount opens the main activity on the profile
 * fragment through the FRAGMENT_TO_SET_KEY extra and returns only once the profile content is
 * visible. Server rows are read and written only inside synchronized (server.store), and each test
 * logs in a fresh member so its rows can be told apart by key.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;

import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity.FragmentType;

import server.Store;

public class SettingsTest extends AppTestBase {

	private static ProfileFragment openMyAccount() throws Exception {
		Intent intent = new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, FragmentType.MY_PROFILE);
		final ProfileFragment profile = startMain(intent, ProfileFragment.class);
		waitUntil(() -> profile.getView().findViewById(R.id.profile_content).getVisibility() == View.VISIBLE);
		return profile;
	}

	/**
	 * Casts without a check, so the id must name a CheckBox under root or the test fails with a
	 * ClassCastException.
	 */
	private static boolean checked(View root, int id) {
		return ((CheckBox) root.findViewById(id)).isChecked();
	}

	@Test
	public void notificationSettingsAreReadAndSavedBack() throws Exception {
		int key = loginNewMember("Lena", "F");
		// Meets is turned off on the server before the screen opens, so an unchecked meets box
		// proves the screen reads the member's row; messages and friend keep the values
		// registration gave them.
		synchronized (server.store) {
			server.store.members.get(key).notifyMeets = false;
		}
		ProfileFragment profile = openMyAccount();
		profile.getView().findViewById(R.id.profile_notifications_container).performClick();
		final NotificationsSettingsFragment settings = waitForScreen(profile.getActivity(), NotificationsSettingsFragment.class);
		final View root = settings.getView();
		waitUntil(() -> root.findViewById(R.id.notifications_screen).getVisibility() == View.VISIBLE);
		assertTrue(checked(root, R.id.ns_messages_check));
		assertFalse(checked(root, R.id.ns_meets_check));
		assertTrue(checked(root, R.id.ns_friend_check));

		// Tapping a row toggles its checkbox: messages goes from on to off and meets from off to
		// on. Friend is left alone, so the save must also keep a value the member never touched.
		root.findViewById(R.id.notifications_messages_row).performClick();
		root.findViewById(R.id.notifications_meets_row).performClick();
		root.findViewById(R.id.ns_submit).performClick();
		waitForScreen(profile.getActivity(), ProfileFragment.class);
		synchronized (server.store) {
			Store.Member m = server.store.members.get(key);
			assertFalse(m.notifyMessages);
			assertTrue(m.notifyMeets);
			assertTrue(m.notifyFriend);
		}
	}

	@Test
	public void feedbackReachesSupportAndAnEmptyOneIsRefused() throws Exception {
		int key = loginNewMember("Mila", "F");
		ProfileFragment profile = openMyAccount();
		shadowOf(profile.getActivity()).clickMenuItem(ProfileFragment.MENU_FEEDBACK);
		FeedbackFragment feedback = waitForScreen(profile.getActivity(), FeedbackFragment.class);
		View root = feedback.getView();

		// An empty body is refused with a dialog, and the count of exactly 1 below shows that this
		// refused send added no feedback row.
		root.findViewById(R.id.btn_send).performClick();
		assertEquals("Message body is empty", latestDialogMessage());

		((EditText) root.findViewById(R.id.message)).setText("The map is great, thanks!");
		root.findViewById(R.id.btn_send).performClick();
		waitForScreen(profile.getActivity(), ProfileFragment.class);
		synchronized (server.store) {
			// Filtering by member key keeps feedback from other members out of the count.
			assertEquals(1, server.store.feedback.stream().filter(f -> f.member == key).count());
			assertTrue(server.store.feedback.stream().anyMatch(f -> f.member == key && f.body.equals("The map is great, thanks!")));
		}
	}

	@Test
	public void feedbackLeftWhileSendingStaysOnMyAccount() throws Exception {
		loginNewMember("Mila", "F");
		FragmentActivity main = openMyAccount().getActivity();
		shadowOf(main).clickMenuItem(ProfileFragment.MENU_FEEDBACK);
		FeedbackFragment feedback = waitForScreen(main, FeedbackFragment.class);
		((EditText) feedback.getView().findViewById(R.id.message)).setText("Thanks!");
		synchronized (server.store) {	// the send waits on the server until the screen is left
			feedback.getView().findViewById(R.id.btn_send).performClick();
			main.onBackPressed();
			waitForScreen(main, ProfileFragment.class);
		}
		// Only once the lock is released can the held send finish; finishTasks runs what is left,
		// and the check shows its late reply did not move the activity off the profile screen.
		finishTasks();
		assertEquals(ProfileFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).getClass());
	}

	@Test
	public void aboutShowsTheVersionAndTheLicences() throws Exception {
		loginNewMember("Nora", "F");
		WaynAndroidActivity main = (WaynAndroidActivity) openMyAccount().getActivity();
		// the main menu, as the activity builds it
		MenuWrapper menu = new MenuWrapper(new RoboMenu(main));
		main.onCreateOptionsMenu(menu);
		// The About entry is found by its title, so the test needs no item id for it; every item
		// with that title is clicked.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals("About")) {
				shadowOf(main).clickMenuItem(menu.getItem(i).getItemId());
			}
		}
		AboutFragment about = waitForScreen(main, AboutFragment.class);
		assertEquals("Version 1.0", ((TextView) about.getView().findViewById(R.id.about_version)).getText().toString());

		about.getView().findViewById(R.id.about_licences_button).performClick();
		final SoftwareLicencesFragment licences = waitForScreen(main, SoftwareLicencesFragment.class);
		final TextView text = (TextView) licences.getView().findViewById(R.id.sl_licence_text);
		// The licence text becomes visible only once it is loaded, so the test waits for that
		// before reading it, and compares only its opening.
		waitUntil(() -> text.getVisibility() == View.VISIBLE);
		assertTrue(text.getText().toString().startsWith("This app uses these open-source libraries, each under the Apache License 2.0:\n\nActionBarSherlock: "));
	}
}
