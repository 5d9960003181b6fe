package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import server.Store;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

public class PhotoAlbumsTest extends PhotoTestBase {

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
		final PhotoAlbumsFragment albums = startMain(screen(WaynAndroidActivity.FragmentType.PHOTO_ALBUMS), PhotoAlbumsFragment.class);
		final ListView list = (ListView) albums.getView().findViewById(R.id.albums_list);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("General", texts(list).get(2));

		selectMenuItem((WaynAndroidActivity) albums.getActivity(), "Add album");
		AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) create.findViewById(R.id.new_album_name)).setText("Trips");
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals(1, albumCount(me));
		assertEquals("Trips", texts(list).get(5));

		contextMenu(list, 2, "Rename");
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.new_album_name)).setText("Road trips");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> texts(list).contains("Road trips"));

		contextMenu(list, 2, "Delete");
		assertEquals("Are you sure you want to delete this album?\n(Your photos won't be deleted)", latestDialogMessage());
		confirm();
		waitUntil(() -> albumCount(me) == 0 && list.getAdapter().getCount() == 2);

		list.performItemClick(list.getChildAt(1), 1, 0);
		PhotoAlbumFragment general = waitForScreen(albums.getActivity(), PhotoAlbumFragment.class);
		assertEquals("General", general.getFragmentTitle());
	}
}
