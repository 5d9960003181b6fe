/*
 * Checks where the splash screen leads: to login when no session is stored, and to the main
 * activity's home screen when loginNewMember has stored one.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public class LaunchTest extends AppTestBase {

	@Test
	public void notLoggedInShowsTheStartButtons() throws Exception {
		final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitUntil(() -> splash.findViewById(R.id.splash_buttons_container).getVisibility() == View.VISIBLE);
		splash.findViewById(R.id.splash_button_login).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void storedSessionOpensTheMainActivityOnHome() throws Exception {
		loginNewMember("Anna", "F");

		final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(WaynAndroidActivity.class.getName(), next.getComponent().getClassName());
		// startMain with the splash screen's own intent proves that the intent lands on the home
		// screen.
		startMain(next, HomeFragment.class);
	}
}
