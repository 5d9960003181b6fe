/*
 * Helpers shared by the people screens' tests. They create members with a profile photo, move a
 * member's home, load the logged member into the app, and drive lists, context menus, dialogs and
 * pagers. They work through the app's own Photos, WaynConnector and WCommon against the test
 * server, reading the logged member's key and token from preferences. A member must therefore be
 * logged in before they are called.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torlarel.android.WaynMeetPeople.lib.Photos;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

/** Members with profile photos, and the logged member made known to the app as the splash does. */
abstract class PeopleTestBase extends AppTestBase {


	/** Registers and logs in a member who then uploads a profile photo through the app's Photos class. */
	static int memberWithPhoto(String forename, String sex) throws Exception {
		int key = loginNewMember(forename, sex);
		File file = File.createTempFile("profile", ".jpg");
		Files.write(file.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		// A tiny temporary file is enough for the upload call. A null result fails the test.
		assertNotNull(new Photos(key, new WaynConnector(prefs(), "test").api).upload(file, key, 0, "", true, null));
		return key;
	}

	/** The logged member's session; running the result logs that member in again through the app's connector. */
	static Runnable keepSession() {
		// Key and token are captured now, so running the result restores this session even after
		// another member has logged in.
		int key = prefs().getInt("uid", 0);
		String token = prefs().getString("token", "");
		return () -> new WaynConnector(prefs(), "test").setPrefs(key, token);
	}

	/** Moves the logged member's home to the town, through the app's profile edit call. */
	static void moveHome(String town) {
		WaynConnector wayn = new WaynConnector(prefs(), "test");
		int townKey;
		synchronized (server.store) {
			townKey = server.store.townByName(town, null).key;
		}
		// Sends the town's name and store key with every other field empty. A null answer fails
		// the test.
		assertNotNull(wayn.api.editProfile(wayn.member_key(), "", "", "", "", town, "", String.valueOf(townKey)));
	}

	/** Loads the logged member's data into the app, as SplashActivity does before the main activity starts. */
	static void loadLoggedMember() {
		WCommon.loadMemberFromServer(new WaynConnector(prefs(), "test"));
	}

	/** Long-presses the shown row at that position and picks the context menu entry with that title. */
	static void contextMenu(AbsListView list, int position, String title) {
		// position is an adapter position. Subtracting the first visible one gives the child
		// index, so the row must be on screen.
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		// The context menu shows as an alert dialog. The first entry whose text equals the title
		// is clicked.
		for (int i = 0; i < items.getCount(); i++)
			if (title.equals(String.valueOf(items.getItem(i)))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		throw new AssertionError("no context menu item " + title);
	}

	/** Clicks the positive button of the latest dialog. */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the click posted before the caller continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page of a pager whose view tagged with its position is the given one. */
	static View page(ViewPager pager, int position) {
		// Children are matched by the view tagged with their position rather than by child index.
		// Null is returned when that page has not been built.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewWithTag(position) != null)
				return pager.getChildAt(i);
		return null;
	}

	/** The list of a tab of Friends or Selections ("Friends", "Requests", "MySelections", ...), once it has loaded. */
	static ListView loadedList(Fragment screen, String tab) throws Exception {
		View loader = screen.getView().findViewWithTag("loader" + tab);
		// Each tab's views are tagged "loader" or "list" plus the tab name. The list is returned
		// once the loader is GONE.
		waitUntil(() -> loader.getVisibility() == View.GONE);
		return (ListView) screen.getView().findViewWithTag("list" + tab);
	}
}
