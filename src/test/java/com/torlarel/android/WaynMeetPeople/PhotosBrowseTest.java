package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import server.Store;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.torlarel.android.WaynMeetPeople.lib.Photo;

public class PhotosBrowseTest extends AppTestBase {

	static Intent screen(WaynAndroidActivity.FragmentType type) {
		return new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, type);
	}

	/** The photo keys a loaded grid shows, in order. */
	static List<Integer> shownKeys(final Fragment album) throws Exception {
		final GridView grid = (GridView) album.getView().findViewById(R.id.photo_album_container);
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		List<Integer> keys = new ArrayList<Integer>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			keys.add(((Photo) grid.getAdapter().getItem(i)).photo_key);
		return keys;
	}

	static <T extends Fragment> T child(final SherlockFragmentActivity main, String tag, Class<T> type) throws Exception {
		waitUntil(() -> type.isInstance(main.getSupportFragmentManager().findFragmentByTag(tag)));
		return type.cast(main.getSupportFragmentManager().findFragmentByTag(tag));
	}

	@Test
	public void actionBarListSwitchesBetweenPopularLatestAndRatePhotos() throws Exception {
		loginNewMember("Bella", "F");
		PhotosFragment photos = startMain(screen(WaynAndroidActivity.FragmentType.PHOTOS), PhotosFragment.class);
		SherlockFragmentActivity main = photos.getSherlockActivity();

		List<Integer> popular = shownKeys(child(main, "Most popular", PhotoAlbumFragment.class));
		main.getSupportActionBar().setSelectedNavigationItem(1);
		List<Integer> latest = shownKeys(child(main, "Latest", PhotoAlbumFragment.class));
		synchronized (server.store) {
			List<Store.Photo> all = new ArrayList<Store.Photo>(server.store.photos.values());
			assertEquals(all.get(all.size() - 1).key, (int) latest.get(0));
			int best = 0;
			for (Store.Photo p : all)
				best = Math.max(best, server.store.likes(p.key));
			assertEquals(best, server.store.likes(popular.get(0)));
		}
		main.getSupportActionBar().setSelectedNavigationItem(2);
		child(main, "Rate photos", PhotoRatesFragment.class);
	}
}
