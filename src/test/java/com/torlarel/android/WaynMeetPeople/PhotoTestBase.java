/*
 * Shared helpers for the photo tests, all static, built on the app test base and its fake server.
 * They make real JPEG files on external storage, answer activity requests, drive options and
 * context menus, press dialog buttons, and set up members, sessions and albums. Several helpers
 * read or change the logged-in session, so tests call them in the order they need the session to
 * be in.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

/** Helpers shared by the photo tests: real JPEG files, activity results, menus and dialogs. */
public abstract class PhotoTestBase extends AppTestBase {

	/**
	 * An intent that makes the main activity open the given fragment type first.
	 */
	static Intent screen(WaynAndroidActivity.FragmentType type) {
		return new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, type);
	}

	/** A real JPEG of that size, with the EXIF orientation given (0 = none). */
	static File jpeg(String name, int width, int height, int orientation) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		// A solid-colour bitmap is enough, since the tests check only the sizes the app sends.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff336699);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The JPEG from compress carries no EXIF, so the orientation tag is written afterwards;
		// with 0 no tag is written at all.
		if (orientation != 0) {
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
		}
		return file;
	}

	static BitmapFactory.Options size(byte[] bytes) {
		// Decodes bounds only: outWidth and outHeight are filled in and no pixels are allocated.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		return options;
	}

	/** Answers the activity's last request for another activity with that result. */
	static void answer(Activity activity, Intent data) {
		// Takes the next result request from the shadow's queue, so each answer must follow
		// exactly one request from the activity.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
	}

	/** Builds the main activity's options menu and selects the item with that title. */
	static void selectMenuItem(WaynAndroidActivity main, String title) {
		Menu menu = new RoboMenu(main);
		// The menu is created and then prepared, the same order the platform uses, so items
		// changed during prepare are present; the first item whose title matches is selected.
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Long-presses the list item at that adapter position and picks the context menu entry with that title. */
	static void contextMenu(AbsListView list, int position, String title) {
		// A fixed measure and layout make the list create its children, so getChildAt finds the
		// row; the adapter position is turned into a child index by subtracting the first visible
		// position.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		AdapterView.OnItemLongClickListener longClick = list.getOnItemLongClickListener();
		// If a long-click listener consumes the press, no context menu would appear, so the test
		// fails here instead.
		if (longClick != null && longClick.onItemLongClick(list, child, position, list.getAdapter().getItemId(position)))
			throw new AssertionError("the long press was taken by the list");
		list.showContextMenuForChild(child);
		// Under Robolectric the context menu appears as the latest AlertDialog, and its entries
		// are matched by their text.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(String.valueOf(items.getItem(i)))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no context menu item " + title);
	}

	/** Clicks the positive button of the latest dialog. */
	static void confirm() {
		ok((AlertDialog) ShadowDialog.getLatestDialog());
	}

	/** Clicks the positive button of the dialog, and lets it act. */
	static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the click, so callers can assert its effects right away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in again as a member made by loginNewMember. */
	static void loginAs(int member) {
		String email;
		synchronized (server.store) {
			email = server.store.member(member).email;
		}
		// An empty result from login means success and leaves the session in prefs.
		assertEquals("", new WaynConnector(prefs(), "test").login(email, "secret1"));
	}

	/** A new member who rates the photo with that value through the app's API; returns the member. */
	static int newRater(String forename, int photo, int value) throws Exception {
		int rater = loginNewMember(forename, "M");
		// The rate is sent while the new rater is the session member, so afterwards the session
		// belongs to the rater until another member logs in.
		new WaynConnector(prefs(), "test").api.ratePhoto(rater, photo, value);
		return rater;
	}

	/** Logs in as a member the way the splash screen does: the session in prefs and the member data loaded. */
	static void loadMember(int member) throws Exception {
		loginAs(member);
		WCommon.loadMemberFromServer(new WaynConnector(prefs(), "test"));
	}

	/** A new album of the member, made on the server. */
	static int ownAlbum(int owner, String name) {
		synchronized (server.store) {
			// Made directly in the store, not through the app, and returns the new folder's key.
			return server.store.addFolder(server.store.member(owner), name).key;
		}
	}
}
