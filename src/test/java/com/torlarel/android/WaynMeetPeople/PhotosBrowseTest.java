/*
 * Tests the photos screen, whose action bar list switches between child fragments found by tag:
 * most popular, latest, and rate photos. Helpers wait for a tagged child of the right type and for
 * its grid to load, then read the photo keys in order. The order is checked against the store:
 * latest first is the last photo in the store, and popular first has the most likes. Opening a
 * photo and going back must keep the selected tab.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import server.Store;
import android.support.v4.app.Fragment;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.torlarel.android.WaynMeetPeople.lib.Photo;

public class PhotosBrowseTest extends PhotoTestBase {

	/** The photo keys a loaded grid shows, in order. */
	static List<Integer> shownKeys(final Fragment album) throws Exception {
		final GridView grid = (GridView) album.getView().findViewById(R.id.photo_album_container);
		// Waits for a non-empty adapter, so an empty grid makes the wait time out instead of
		// returning an empty list.
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		List<Integer> keys = new ArrayList<Integer>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			keys.add(((Photo) grid.getAdapter().getItem(i)).photo_key);
		return keys;
	}

	static <T extends Fragment> T child(final SherlockFragmentActivity main, String tag, Class<T> type) throws Exception {
		// The tag may be taken by nothing yet, or by another fragment type, so the wait checks the
		// type before casting.
		waitUntil(() -> type.isInstance(main.getSupportFragmentManager().findFragmentByTag(tag)));
		return type.cast(main.getSupportFragmentManager().findFragmentByTag(tag));
	}

	@Test
	public void actionBarListSwitchesBetweenPopularLatestAndRatePhotos() throws Exception {
		int liked;
		synchronized (server.store) {
			// The store must already hold a photo, since next() throws on an empty set; it gets
			// the only rate, so it is the most liked.
			liked = server.store.photos.keySet().iterator().next();
		}
		newRater("Lars", liked, 5);
		// Logging in after the rating makes Bella the session member who browses.
		loginNewMember("Bella", "F");
		PhotosFragment photos = startMain(screen(WaynAndroidActivity.FragmentType.PHOTOS), PhotosFragment.class);
		SherlockFragmentActivity main = photos.getSherlockActivity();

		List<Integer> popular = shownKeys(child(main, "Most popular", PhotoAlbumFragment.class));
		main.getSupportActionBar().setSelectedNavigationItem(1);
		List<Integer> latest = shownKeys(child(main, "Latest", PhotoAlbumFragment.class));
		synchronized (server.store) {
			List<Store.Photo> all = new ArrayList<Store.Photo>(server.store.photos.values());
			// The latest grid starts with the photo that comes last in the store's values.
			assertEquals(all.get(all.size() - 1).key, (int) latest.get(0));
			int best = 0;
			for (Store.Photo p : all)
				best = Math.max(best, server.store.likes(p.key));
			assertTrue(best > 0);
			assertEquals(best, server.store.likes(popular.get(0)));
		}
		GridView grid = (GridView) child(main, "Latest", PhotoAlbumFragment.class).getView().findViewById(R.id.photo_album_container);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitForScreen(main, PhotoPreviewFragment.class);
		// Back from the preview must restore tab 1 and the same first photo.
		main.onBackPressed();
		waitForScreen(main, PhotosFragment.class);
		assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(latest.get(0), shownKeys(child(main, "Latest", PhotoAlbumFragment.class)).get(0));

		main.getSupportActionBar().setSelectedNavigationItem(2);
		child(main, "Rate photos", PhotoRatesFragment.class);
	}
}
