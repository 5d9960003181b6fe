/*
 * Launches the app at SplashActivity against a separately running server and prints the visible
 * view tree of the splash screen and, if it starts another activity, of that one too. The server
 * addresses are written to the default shared preferences under the connector's keys before the
 * activity is built. start polls the main looper until the splash shows its buttons or starts
 * another activity, then the print overloads walk each window's decor view depth first.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

/**
 * Starts the app at its launcher, SplashActivity, under Robolectric, pointed at a running replacement server
 * (-Dapi.url, -Dsafe.api.url; defaults are the server's), and prints what each screen it reaches shows.
 * Run it with the README's start command; the test suite does not include it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(WaynConnector.PREF_API_URL, System.getProperty("api.url", "http://localhost:8080/api/"))
				.putString(WaynConnector.PREF_SAFE_API_URL, System.getProperty("safe.api.url", "https://localhost:8443/api/"))
				.commit();
		Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = null;
		// Polls at most 500 times with a 20 ms sleep, about 10 s plus idle time, and stops early
		// once an activity has been started or the splash buttons container is visible.
		for (int i = 0; i < 500 && next == null && !buttonsShown(activity); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(activity).peekNextStartedActivity();
			Thread.sleep(20);
		}
		print(activity);
		if (next != null) {
			// Robolectric only records the started intent, so the next activity is built by hand
			// from the intent's class name and given about 3 s (150 idle passes of 20 ms) to load.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
			for (int i = 0; i < 150; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			print(controller.get());
		}
	}

	private static boolean buttonsShown(Activity activity) {
		View buttons = activity.findViewById(R.id.splash_buttons_container);
		return buttons != null && buttons.getVisibility() == View.VISIBLE;
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName()
				+ (activity.getTitle() != null ? ": " + activity.getTitle() : ""));
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		// A view that is not visible is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids whose top byte is 0x7f, the package byte of an app's own resources, get a name,
		// so views with no id or with framework ids never reach getResourceEntryName.
		String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
				? view.getResources().getResourceEntryName(view.getId()) : null;
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		if (name != null || (text != null && text.length() > 0)) {
			System.out.println(indent + view.getClass().getSimpleName() + (name != null ? " #" + name : "")
					+ (text != null && text.length() > 0 ? " \"" + text + "\"" : ""));
		}
		if (view instanceof ViewGroup) {
			List<View> children = new java.util.ArrayList<View>();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				children.add(((ViewGroup) view).getChildAt(i));
			}
			for (View child : children) {
				print(child, indent + "  ");
			}
		}
	}
}
