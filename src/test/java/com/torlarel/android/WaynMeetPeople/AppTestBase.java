package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

/**
 * Runs each test against the replacement server, started once in this JVM on free ports, with the app's settings
 * pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static ApiServer server;
	private static final AtomicInteger counter = new AtomicInteger();

	@Before
	public void pointAtServer() throws Exception {
		synchronized (AppTestBase.class) {
			if (server == null) {
				server = ApiServer.start(0, 0, "stubs/server/data.json");
			}
		}
		prefs().edit().putString(WaynConnector.PREF_API_URL, server.apiUrl())
				.putString(WaynConnector.PREF_SAFE_API_URL, server.safeApiUrl())
				.putString(WaynConnector.PREF_WEATHER_URL, server.weatherUrl())
				.putString(WaynConnector.PREF_CONTACTS_FEED_URL, server.contactsFeedUrl()).commit();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context());
	}

	/** A unique e-mail for a new member. */
	protected static String newEmail() {
		return "member" + System.nanoTime() + "_" + counter.incrementAndGet() + "@mail.test";
	}

	/** Runs the main looper until the condition holds (background tasks run on their own threads meanwhile). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** The texts of the shown text views under a view, in order. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
