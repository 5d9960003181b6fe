/*
 * Shared helpers that register and log in through the app's own WaynConnector, so the session
 * lands in the prefs the activities read, and that call server functions through its OpenApiReader
 * as the logged member. Each helper builds a new connector from prefs, so the member key follows
 * the latest login. The list helpers build rows through the adapter, so rows off screen are
 * searched too.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;
import java.util.Hashtable;

import org.json.JSONObject;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.torlarel.android.WaynMeetPeople.lib.OpenApiReader;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

/** Helpers shared by the home, news and explore tests. */
public abstract class TravelTestBase extends AppTestBase {

	/** Registers a member through the app's connector and returns its e-mail (password "secret1"). */
	@SuppressWarnings("deprecation")
	static String register(String forename) throws Exception {
		String email = newEmail();
		// This deprecated Date constructor counts years from 1900 and months from 0, and its
		// deprecation warning is what the annotation silences.
		Hashtable<String, String> reg = new WaynConnector(prefs(), "test").MemberRegister(forename, "Tester", email,
				"secret1", new Date(85, 5, 15), "F", "GB", "London", "London", context());
		assertTrue("registered", reg != null && reg.containsKey("uid"));
		return email;
	}

	/** Logs in as the splash screen leaves it: the session in prefs and the member data loaded. */
	static int logIn(String email) throws Exception {
		WaynConnector wayn = new WaynConnector(prefs(), "test");
		// An empty string from login means success. A second connector is then built so that it
		// starts from the session just stored in prefs before the member data is loaded.
		assertEquals("", wayn.login(email, "secret1"));
		wayn = new WaynConnector(prefs(), "test");
		WCommon.loadMemberFromServer(wayn);
		return wayn.member_key();
	}

	static int logInNew(String forename) throws Exception {
		return logIn(register(forename));
	}

	static int memberKey() {
		return new WaynConnector(prefs(), "test").member_key();
	}

	static OpenApiReader api() {
		return new WaynConnector(prefs(), "test").api;
	}

	/** Calls a server function as the logged member, through the app's API client; returns the first row. */
	static JSONObject call(String func, String... keyValues) throws Exception {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(new WaynConnector(prefs(), "test").member_key()));
		// keyValues are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on
		// the last key. member_key is put first, so a caller's pair with the same key replaces it.
		for (int i = 0; i < keyValues.length; i += 2)
			params.put(keyValues[i], keyValues[i + 1]);
		OpenApiReader api = api();
		String json = api.createSnapshot(func, OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
		assertTrue(json, api.isJSONResponseOK(json));
		// A response with no rows gives null, so a caller that reads a field, as addEntry does,
		// then fails with a NullPointerException.
		return api.getJSONArrayFromRS(json) != null && api.getJSONArrayFromRS(json).length() > 0
				? api.getJSONArrayFromRS(json).getJSONObject(0) : null;
	}

	/** Adds a tip ("T") or question ("Q") about a town as the logged member; returns its key. */
	static int addEntry(String type, int townKey, String countryCode, String text) throws Exception {
		return call("ExploreTipQuestionAdd", "type", type, "place_key", "0", "town_key", String.valueOf(townKey),
				"country_code", countryCode, "entry_text", text).getInt("entry_key");
	}

	static int townKey(String name) {
		synchronized (server.store) {
			for (server.Store.Town t : server.store.towns.values())
				if (t.name.equals(name))
					return t.key;
		}
		// When no town has the name, the test fails with that name rather than going on with a
		// wrong key.
		throw new AssertionError(name);
	}

	/** Puts the device at a position, through Robolectric's location manager. */
	static void setDeviceLocation(double lat, double lon) {
		// Both location permissions are granted and the GPS provider is enabled before its
		// last-known fix is set, so code that checks either permission or the provider finds the
		// position.
		shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** Starts the main activity on a screen, as a menu entry or a notification does. */
	static <T extends Fragment> T open(WaynAndroidActivity.FragmentType type, Bundle args, Class<T> screen) throws Exception {
		Intent intent = new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, type);
		if (args != null)
			intent.putExtras(args);
		return startMain(intent, screen);
	}

	/** The current screen of the main activity. */
	static Fragment screen(FragmentActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
	}

	static void back(FragmentActivity main) {
		main.onBackPressed();
		// Idling the main looper runs the fragment transaction the back press queued, so screen()
		// sees the previous fragment right away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row for an adapter position (headers included), as the list's adapter builds it. */
	static View row(ListView list, int position) {
		// A null convertView makes the adapter inflate a new row on each call, so the row is not
		// one of the list's children and positions count headers as the adapter does.
		return list.getAdapter().getView(position, null, list);
	}

	/** The first adapter position whose row shows all the texts, or -1. */
	static int find(ListView list, String... text) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// The row's texts are joined with |, so each wanted text may come from any view of the
			// row and is matched as a substring, which find(wall, "Which market has the best food
			// stalls") relies on.
			String shown = String.join("|", texts(row(list, i)));
			boolean all = true;
			for (String t : text)
				all &= shown.contains(t);
			if (all)
				return i;
		}
		return -1;
	}

	/** The texts of every row of a list, built by its adapter. */
	static java.util.List<String> rowTexts(ListView list) {
		java.util.List<String> out = new java.util.ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			out.addAll(texts(row(list, i)));
		return out;
	}
}
