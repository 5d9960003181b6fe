package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowViewGroup;

import server.ApiServer;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

/**
 * Runs each test against the replacement server, started once in this JVM on free ports, with the app's settings
 * pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** Robolectric's own TabHost shadow never builds tab contents: these let the platform's TabHost run (robolectric.properties). */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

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
		// As a fresh process: no logged member data and no home town loaded (both are static in the app).
		WCommon.setMember(null);
		forgetTown();
	}

	static void forgetTown() throws Exception {
		Object town = HomeFragment.RetainedDataObject.class.getField("town").get(null);
		Field key = town.getClass().getField("townKey");
		key.setAccessible(true);
		key.setInt(town, 0);
	}

	/** The background tasks a test started end before the next test resets the app's static state. */
	@After
	public void drainBackgroundTasks() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(30, TimeUnit.SECONDS);
	}

	/** Lets the app's background tasks end and their results reach the screen, with the few tasks those results start. */
	protected void finishTasks() throws Exception {
		for (int round = 0; round < 3; round++) {
			drainBackgroundTasks();
			shadowOf(Looper.getMainLooper()).idle();
		}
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

	/**
	 * Registers a new member through the app's connector and logs in as the app does, leaving the session in the
	 * default prefs; returns the member key.
	 */
	@SuppressWarnings("deprecation")
	protected static int loginNewMember(String forename, String sex) throws Exception {
		String email = newEmail();
		Hashtable<String, String> reg = new WaynConnector(prefs(), "test").MemberRegister(forename, "Tester", email,
				"secret1", new Date(85, 5, 15), sex, "GB", "London", "London", context());
		assertTrue("registered", reg != null && reg.containsKey("uid"));
		WaynConnector wayn = new WaynConnector(prefs(), "test");
		assertEquals("", wayn.login(email, "secret1"));
		return wayn.member_key();
	}

	/** Starts the main activity with the intent's extras and waits until it shows a screen of the given class. */
	protected static <T extends Fragment> T startMain(Intent intent, Class<T> screen) throws Exception {
		intent.setClass(context(), WaynAndroidActivity.class);
		final WaynAndroidActivity main = Robolectric.buildActivity(WaynAndroidActivity.class, intent).setup().get();
		return waitForScreen(main, screen);
	}

	/** Waits until the main activity shows a screen of the given class, and returns it. */
	protected static <T extends Fragment> T waitForScreen(final FragmentActivity main, Class<T> screen) throws Exception {
		waitUntil(() -> screen.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container)));
		return screen.cast(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container));
	}

	/** The message of the latest dialog shown, or null. */
	protected static String latestDialogMessage() {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		if (!(dialog instanceof android.app.AlertDialog)) {
			return null;
		}
		CharSequence message = shadowOf((android.app.AlertDialog) dialog).getMessage();
		return message == null ? null : message.toString();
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

	/** Waits until a paged screen has tracked the download of its page 2, which it does just before asking the server for it. */
	protected static void waitForSecondPageRequest() throws Exception {
		waitUntil(() -> ShadowLog.getLogsForTag("GAV2").stream().anyMatch(item -> item.msg.endsWith("/download_page_2/1")));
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
