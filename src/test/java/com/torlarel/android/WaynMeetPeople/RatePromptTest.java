/*
 * Tests when the rate-the-app dialog appears on the main activity. Every decision comes from the
 * values in the "rate_preferences_name" preferences. usedFor overwrites the stored counters.
 * logInAgain goes through SplashActivity, which adds one to launches_number. reopen starts the
 * main activity on the About screen and, as the second test shows, adds no launch. "No thanks"
 * with the remind box ticked holds the prompt back for a while, and refusing with it unticked or
 * rating sets force_not_display for good.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity.FragmentType;
import com.torlarel.android.ui.RateDialog;

public class RatePromptTest extends AppTestBase {

	/**
	 * days * DAY is computed as a long; an int product would overflow from 25 days on.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	private static SharedPreferences ratePrefs() {
		return context().getSharedPreferences("rate_preferences_name", 0);
	}

	/** A member who first logged in the given days ago and has logged in the given times since. */
	private static void usedFor(int days, int logins) {
		// Every counter is rewritten, so the prompts and refusals of an earlier call or test don't
		// carry over.
		ratePrefs().edit().putBoolean("first_run", false).putInt("launches_number", logins)
				.putLong("first_run_time", System.currentTimeMillis() - days * DAY).putLong("last_display_time", -1)
				.putInt("displays_number", 0).putBoolean("force_not_display", false).commit();
	}

	/** Logs in again through the splash and opens the main activity it starts. */
	private static FragmentActivity logInAgain() throws Exception {
		final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash starts the main activity only after its own work finishes, so this polls for
		// the started intent.
		waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		return startMain(next, HomeFragment.class).getActivity();
	}

	/** Opens the main activity again, on a screen that needs no server. */
	private static RateDialog reopen() throws Exception {
		Intent intent = new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, FragmentType.ABOUT);
		return prompt(startMain(intent, AboutFragment.class).getActivity());
	}

	private static RateDialog prompt(FragmentActivity main) {
		// Returns null when the prompt was not shown.
		return (RateDialog) main.getSupportFragmentManager().findFragmentByTag("rate_dialog");
	}

	private static void tap(RateDialog dialog, int id) {
		dialog.getView().findViewById(id).performClick();
		// Idling runs the work posted by the click before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void promptAfterFifteenLoginsOverFiveDaysAndRemindLater() throws Exception {
		loginNewMember("Olga", "F");
		usedFor(6, 14);
		FragmentActivity main = logInAgain();
		// The 14 stored logins plus this one give 15, over six days, and that is enough to show
		// the prompt.
		assertEquals(15, ratePrefs().getInt("launches_number", 0));
		RateDialog dialog = prompt(main);
		assertNotNull(dialog);

		// "No thanks" with "remind me" ticked: asked again only after three days
		tap(dialog, R.id.rate_no_thanks);
		assertNull(prompt(main));
		assertFalse(ratePrefs().getBoolean("force_not_display", true));
		// last_display_time was just set, so reopening straight away shows nothing.
		assertNull(reopen());
		// Pushing the last display four days back clears the three-day wait, and the prompt
		// returns.
		ratePrefs().edit().putLong("last_display_time", System.currentTimeMillis() - 4 * DAY).commit();
		dialog = reopen();
		assertNotNull(dialog);

		// unticked: never again
		tap(dialog, R.id.rate_remind_container);
		assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.rate_checkbox_unchecked).getVisibility());
		tap(dialog, R.id.rate_no_thanks);
		assertTrue(ratePrefs().getBoolean("force_not_display", false));
		ratePrefs().edit().putLong("last_display_time", System.currentTimeMillis() - 4 * DAY).commit();
		// Even after the wait has passed, force_not_display keeps the prompt away.
		assertNull(reopen());
	}

	@Test
	public void notBeforeFiveDaysAndRatingOpensTheMarket() throws Exception {
		loginNewMember("Pia", "F");
		usedFor(4, 20);
		// 20 logins do not help at four days, and at six days 14 logins is one short. This also
		// shows reopen adds no launch.
		assertNull(reopen());
		usedFor(6, 14);
		assertNull(reopen());

		usedFor(6, 15);
		RateDialog dialog = reopen();
		FragmentActivity main = dialog.getActivity();
		tap(dialog, R.id.rate_rate_button);
		// Rating opens the store page for this package and sets force_not_display.
		assertEquals("market://details?id=com.torlarel.android.WaynMeetPeople",
				shadowOf(main).getNextStartedActivity().getData().toString());
		assertTrue(ratePrefs().getBoolean("force_not_display", false));
		ratePrefs().edit().putLong("last_display_time", System.currentTimeMillis() - 4 * DAY).commit();
		assertNull(reopen());
	}
}
