/*
 * Drives the invite-friends flow against the in-process server, using a device contact list that
 * the test controls. DeviceContacts serves the shared static rows through ContactsContract, and
 * deviceContacts fills those rows and registers the provider. The tests open the import screen,
 * wait for its list with loadedContacts, and check what reached the server's imported contacts
 * through imported. Each test must call deviceContacts before the screen reads contacts. The
 * @After hook clears any Google account a test set.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity.FragmentType;

import server.Store;

public class FindFriendsTest extends PeopleTestBase {

	/** The device's contacts: each row a name and its e-mail addresses, read through ContactsContract. */
	public static class DeviceContacts extends ContentProvider {
		/**
		 * Robolectric creates the provider from its class, so the tests reach it through this
		 * static list. Element 0 of each row is the display name, and every later element is one
		 * e-mail address.
		 */
		static final List<String[]> rows = new ArrayList<String[]>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Contacts get their row index as _ID, so "0" is the first row. The requested order is
			// ignored, so rows come back in insertion order, and any sorting seen on screen
			// happens in the app.
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				MatrixCursor contacts = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.IN_VISIBLE_GROUP });
				for (int i = 0; i < rows.size(); i++)
					contacts.addRow(new Object[] { String.valueOf(i), rows.get(i)[0], 1 });
				return contacts;
			}
			MatrixCursor emails = new MatrixCursor(new String[] { Email.CONTACT_ID, Email.DATA });
			String[] row = rows.get(Integer.parseInt(args[0]));
			for (int i = 1; i < row.length; i++)
				emails.addRow(new Object[] { args[0], row[i] });
			return emails;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static void deviceContacts(String[]... contacts) {
		// Clearing first keeps contacts from an earlier test out of this one. Calling with no
		// arguments leaves the device with no contacts.
		DeviceContacts.rows.clear();
		for (String[] contact : contacts)
			DeviceContacts.rows.add(contact);
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
	}

	@After
	public void forgetGoogleAccount() {
		// The account state is static, so clearing it keeps a Gmail account from reaching the next
		// test.
		GoogleAuthUtil.setAccount(null, false);
	}

	static ListView loadedContacts(ImportResultsFragment find) throws Exception {
		// The results container becoming visible marks the end of loading, so the list holds every
		// contact once this returns.
		waitUntil(() -> find.getView().findViewById(R.id.import_results_container).getVisibility() == View.VISIBLE);
		return (ListView) find.getView().findViewById(R.id.import_list);
	}

	static Store.ImportedContact imported(int owner, String email) {
		// The store's monitor is held during the scan because the server reads and writes the same
		// lists. The first matching entry is returned, or null if none matches.
		synchronized (server.store) {
			for (Store.ImportedContact ic : server.store.imported)
				if (ic.owner == owner && ic.email.equals(email))
					return ic;
			return null;
		}
	}

	@Test
	public void invitesTheSelectedDeviceContactsFromTheFriendsScreen() throws Exception {
		int me = loginNewMember("Ida", "F");
		deviceContacts(new String[] { "Zed Zulu", "zed@example.net" }, new String[] { "Anna Lee", "anna@example.com" },
				new String[] { "Bob Brown", "bob@example.net" });
		FriendsFragment friends = FriendsTest.openFriends(false);
		shadowOf(friends.getActivity()).clickMenuItem(FriendsFragment.MENU_ITEM_INVITE);
		ImportResultsFragment find = waitForScreen(friends.getActivity(), ImportResultsFragment.class);
		ListView contacts = loadedContacts(find);
		// The provider returned Zed first, but the screen lists contacts alphabetically, with each
		// contact as a name and an address.
		assertEquals("[Anna Lee, anna@example.com, Bob Brown, bob@example.net, Zed Zulu, zed@example.net]", texts(contacts).toString());

		find.getView().findViewById(R.id.deselect_contacts_button).performClick();
		find.getView().findViewById(R.id.add_contacts_button).performClick();
		assertEquals("No friends were selected.\nPlease, select some friends.", latestDialogMessage());
		// After sorting, position 0 is Anna and position 2 is Zed, so Bob stays unselected and
		// must not be imported at all.
		contacts.performItemClick(contacts.getChildAt(0), 0, 0);
		contacts.performItemClick(contacts.getChildAt(2), 2, 2);
		find.getView().findViewById(R.id.add_contacts_button).performClick();
		assertEquals("Friends have been invited", ShadowToast.getTextOfLatestToast());
		waitForScreen(friends.getActivity(), FriendsFragment.class);
		waitUntil(() -> imported(me, "zed@example.net") != null && imported(me, "anna@example.com") != null);
		assertTrue(imported(me, "zed@example.net").invited);
		assertEquals(null, imported(me, "bob@example.net"));
		synchronized (server.store) {
			// Anna's address has a member, so choosing her produces a friend request to that
			// member, while Zed gets an invitation.
			assertTrue(server.store.request(me, imported(me, "anna@example.com").member) != null);
		}
	}

	@Test
	public void noDeviceContactsOffersGmailWhoseConsentComesBackThroughTheMainActivity() throws Exception {
		int me = loginNewMember("Ida", "F");
		deviceContacts();
		// The empty device contact list plus a Google account on the device is what makes the
		// screen offer Gmail instead.
		shadowOf(AccountManager.get(context())).addAccount(new Account("tester@gmail.com", "com.google"));
		GoogleAuthUtil.setAccount("tester@gmail.com", true);
		Intent intent = new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, FragmentType.IMPORT_RESULTS)
				.putExtra("device_import", true).putExtra("service_name", "mobile_device_android").putExtra("find_device_contacts", true);
		ImportResultsFragment find = startMain(intent, ImportResultsFragment.class);
		waitUntil(() -> latestDialogMessage() != null);
		assertEquals("No contacts found on your device. Would you like to invite contacts from tester@gmail.com?", latestDialogMessage());
		confirm();

		Activity main = find.getActivity();
		waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
		// The consent screen is started for a result from the main activity, so the result has to
		// come back through that activity rather than the fragment.
		assertEquals(33, consent.requestCode);
		// The account flag is flipped before RESULT_OK is delivered, and the test then expects the
		// contact list to load.
		GoogleAuthUtil.setAccount("tester@gmail.com", false);
		shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
		ListView contacts = loadedContacts(find);
		assertEquals(4, contacts.getAdapter().getCount());
		assertTrue(texts(contacts).toString(), texts(contacts).toString()
				.startsWith("[Anna Lee, anna@example.com, nobody@example.net, nobody@example.net, Sam Green, sam.green@example.com"));

		// Nothing was deselected, so every loaded contact is sent. The wait is on an address
		// beyond the asserted prefix, so the whole list must have reached the server.
		find.getView().findViewById(R.id.add_contacts_button).performClick();
		waitUntil(() -> imported(me, "sam@example.org") != null);
		assertTrue(imported(me, "nobody@example.net").invited);
	}
}
