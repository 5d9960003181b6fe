package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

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
		String email = newEmail();
		WaynConnector wayn = new WaynConnector(prefs(), "test");
		assertNotNull(wayn.MemberRegister("Anna", "Berg", email, "secret1", new Date(80, 0, 1), "F", "GB", "London", "London", context()));
		assertEquals("", new WaynConnector(prefs(), "test").login(email, "secret1"));

		final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(WaynAndroidActivity.class.getName(), next.getComponent().getClassName());
		WaynAndroidActivity main = Robolectric.buildActivity(WaynAndroidActivity.class, next).setup().get();
		waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof HomeFragment);
	}
}
