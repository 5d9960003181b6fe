/*
 * Tests the member's photo albums: the album list with create, rename and delete, one album's grid
 * with note editing, deletion and preview, paging of photos, and opening an album from the Explore
 * wall. Folders and photos are put straight into the test server's store under its lock, and
 * results are read back the same way. UI steps use the shared menu, context menu and dialog
 * helpers, then wait for the adapters to settle.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import server.Store;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;

public class PhotoAlbumsTest extends PhotoTestBase {

	/**
	 * Counts folders the member owns in the store. A new member has 0, since General is not among
	 * them.
	 */
	static int albumCount(int owner) {
		synchronized (server.store) {
			int n = 0;
			for (Store.Folder f : server.store.folders.values())
				if (f.owner == owner) n++;
			return n;
		}
	}

	@Test
	public void ownAlbumsAreCreatedRenamedDeletedAndOpened() throws Exception {
		int me = loginNewMember("Alba", "F");
		// a new member with only the General album reaches it from the main menu
		WaynAndroidActivity main = (WaynAndroidActivity) startMain(new Intent(), HomeFragment.class).getActivity();
		selectMenuItem(main, "My photos");
		final PhotoAlbumsFragment albums = waitForScreen(main, PhotoAlbumsFragment.class);
		final ListView list = (ListView) albums.getView().findViewById(R.id.albums_list);
		// With only General, the adapter holds two rows.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("General", texts(list).get(2));

		selectMenuItem((WaynAndroidActivity) albums.getActivity(), "Add album");
		// Confirming with no name shows a prompt instead of creating an album.
		confirm();
		assertEquals("Please enter album name", latestDialogMessage());
		selectMenuItem((WaynAndroidActivity) albums.getActivity(), "Add album");
		AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) create.findViewById(R.id.new_album_name)).setText("Trips");
		ok(create);
		// One more row, and the store now holds one folder owned by the member.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals(1, albumCount(me));
		assertEquals("Trips", texts(list).get(5));

		// The created album is at position 2.
		contextMenu(list, 2, "Rename");
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.new_album_name)).setText("Road trips");
		ok(rename);
		waitUntil(() -> texts(list).contains("Road trips"));

		contextMenu(list, 2, "Delete");
		assertEquals("Are you sure you want to delete this album?\n(Your photos won't be deleted)", latestDialogMessage());
		confirm();
		// The folder leaves the store and the list returns to two rows.
		waitUntil(() -> albumCount(me) == 0 && list.getAdapter().getCount() == 2);

		// Position 1 is General, which opens under its own title.
		list.performItemClick(list.getChildAt(1), 1, 0);
		PhotoAlbumFragment general = waitForScreen(albums.getActivity(), PhotoAlbumFragment.class);
		assertEquals("General", general.getFragmentTitle());
	}

	@Test
	public void leavingWhileAnAlbumIsCreatedDoesNotCrash() throws Exception {
		int me = loginNewMember("Liv", "F");
		WaynAndroidActivity main = (WaynAndroidActivity) startMain(new Intent(), HomeFragment.class).getActivity();
		selectMenuItem(main, "My photos");
		PhotoAlbumsFragment albums = waitForScreen(main, PhotoAlbumsFragment.class);
		final ListView list = (ListView) albums.getView().findViewById(R.id.albums_list);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		selectMenuItem(main, "Add album");
		AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) create.findViewById(R.id.new_album_name)).setText("Trips");
		// The server answers the creation only once the member has gone back.
		synchronized (server.store) {
			ok(create);
			main.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Once the lock is released, finishTasks lets the late answer complete. The album exists
		// on the server, and the app is back on Home without crashing.
		finishTasks();
		assertEquals(1, albumCount(me));
		waitForScreen(main, HomeFragment.class);
	}

	/** Adds photos to the member's album on the server, oldest first; returns their keys. */
	static int[] addPhotos(int owner, int album, String... notes) {
		// Each photo gets a one-byte image and no town. Keys follow the order of notes, so keys[0]
		// is the oldest.
		synchronized (server.store) {
			int[] keys = new int[notes.length];
			for (int i = 0; i < notes.length; i++)
				keys[i] = server.store.addPhoto(server.store.member(owner), album, notes[i], new byte[] { 1 }, false, 0, 0, "").key;
			return keys;
		}
	}

	static Intent album(int owner, int album, String name) {
		// Main-activity intent showing one user album, type "U", of the given owner under the
		// given name.
		return screen(WaynAndroidActivity.FragmentType.PHOTO_ALBUM).putExtra("album_key", album).putExtra("owner_key", owner)
				.putExtra("album_name", name).putExtra("album_type", "U");
	}

	@Test
	public void albumGridOpensEditsTheNoteOfAndDeletesPhotos() throws Exception {
		int me = loginNewMember("Greta", "F");
		int folder = ownAlbum(me, "Lakes");
		final int[] keys = addPhotos(me, folder, "Old note", "Second");
		final PhotoAlbumFragment grid = startMain(album(me, folder, "Lakes"), PhotoAlbumFragment.class);
		final GridView photos = (GridView) grid.getView().findViewById(R.id.photo_album_container);
		// The grid shows newest first: keys[1], then keys[0].
		assertEquals(Arrays.asList(keys[1], keys[0]), PhotosBrowseTest.shownKeys(grid));

		// Position 1 is the older photo, the one noted "Old note".
		contextMenu(photos, 1, "Edit note");
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Old note", ((EditText) edit.findViewById(R.id.photo_note)).getText().toString());
		((EditText) edit.findViewById(R.id.photo_note)).setText("Lake Como");
		ok(edit);
		waitUntil(() -> {
			synchronized (server.store) {
				return server.store.photos.get(keys[0]).note.equals("Lake Como");
			}
		});

		// Position 0 is the newer photo, which is deleted.
		contextMenu(photos, 0, "Delete");
		assertEquals("Are you sure you want to delete this photo?", latestDialogMessage());
		confirm();
		waitUntil(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 1);
		synchronized (server.store) {
			assertNull(server.store.photos.get(keys[1]));
		}

		// The only photo left opens in preview showing its new note.
		photos.performItemClick(photos.getChildAt(0), 0, 0);
		PhotoPreviewFragment preview = waitForScreen(grid.getActivity(), PhotoPreviewFragment.class);
		assertTrue(texts(preview.getView()).contains("Lake Como"));
	}

	@Test
	public void aFailedLaterPageOfPhotosIsAskedForAgainAndTheGridStays() throws Exception {
		int me = loginNewMember("Paula", "F");
		int folder = ownAlbum(me, "Many");
		// 31 photos, one more than the first page of 30.
		String[] notes = new String[31];
		Arrays.fill(notes, "Note");
		addPhotos(me, folder, notes);
		final PhotoAlbumFragment grid = startMain(album(me, folder, "Many"), PhotoAlbumFragment.class);
		final GridView photos = (GridView) grid.getView().findViewById(R.id.photo_album_container);
		assertEquals(30, PhotosBrowseTest.shownKeys(grid).size());

		String token = prefs().getString("token", "");
		// The refused token makes the request for the next page fail.
		prefs().edit().putString("token", "expired").commit();
		// Selecting the last shown item asks for the next page. After the failure, the grid stays
		// shown with its 30.
		photos.setSelection(29);
		shadowOf(Looper.getMainLooper()).idle();
		finishTasks();
		assertTrue(photos.isShown());
		assertEquals(30, photos.getAdapter().getCount());

		prefs().edit().putString("token", token).commit();
		// With the token back, scrolling to the top and to the end again asks for the page once
		// more, and the 31st photo arrives.
		photos.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		photos.setSelection(29);
		shadowOf(Looper.getMainLooper()).idle();
		finishTasks();
		assertEquals(31, photos.getAdapter().getCount());
	}

	@Test
	public void albumOnTheExploreWallOpensUnderItsName() throws Exception {
		int owner = loginNewMember("Nora", "F");
		int folder;
		synchronized (server.store) {
			// A folder and six photos in Nice go straight into the store, so the album appears on
			// Nice's Explore wall.
			folder = server.store.addFolder(server.store.member(owner), "Riviera").key;
			for (int i = 0; i < 6; i++)
				server.store.addPhoto(server.store.member(owner), folder, "Bay " + i, new byte[] { 1 }, false,
						server.store.townByName("Nice", "FR").key, 0, "");
		}
		// A second member views the wall.
		loginNewMember("Ivan", "M");
		ExploreFragment explore = startMain(screen(WaynAndroidActivity.FragmentType.EXPLORE)
				.putExtra("initial_destination_town_key", server.store.townByName("Nice", "FR").key)
				.putExtra("initial_destination_country_code", "FR"), ExploreFragment.class);
		final ListView wall = (ListView) explore.getView().findViewById(R.id.wall_list);
		waitUntil(() -> wall.isShown() && wall.getAdapter() != null && RatesTest.rowWith(wall, "Photo album: \"Riviera\"") != null);
		Gallery gallery = (Gallery) RatesTest.rowWith(wall, "Photo album: \"Riviera\"").findViewById(R.id.gallery_view);
		// Clicking one gallery item, here the fifth, opens the whole album under its name with all
		// six photos.
		gallery.performItemClick(null, 4, 0);
		PhotoAlbumFragment album = waitForScreen(explore.getActivity(), PhotoAlbumFragment.class);
		assertEquals("Riviera", album.getFragmentTitle());
		assertEquals(6, PhotosBrowseTest.shownKeys(album).size());
	}
}
