package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.util.Constants;

public class RatesTest extends PhotoTestBase {

	/** The key of the photo an image view was last asked to show (its URL ends in "/img/<key>_<size>.jpg"). */
	static int shownPhoto(View image) {
		Object url = image.getTag(Constants.TAG_URL);
		if (url == null)
			return 0;
		String name = url.toString().substring(url.toString().lastIndexOf('/') + 1);
		return Integer.parseInt(name.substring(0, name.indexOf('_')));
	}

	static int rateOf(int photo, int member) {
		synchronized (server.store) {
			return server.store.rate(photo, member) == null ? 0 : server.store.rate(photo, member).value;
		}
	}

	@Test
	public void rateGameSendsYesMaybeNoAndShowsTheNextPhoto() throws Exception {
		final int me = loginNewMember("Rita", "F");
		PhotosFragment photos = startMain(screen(WaynAndroidActivity.FragmentType.PHOTOS), PhotosFragment.class);
		SherlockFragmentActivity main = photos.getSherlockActivity();
		main.getSupportActionBar().setSelectedNavigationItem(2);
		PhotoRatesFragment game = PhotosBrowseTest.child(main, "Rate photos", PhotoRatesFragment.class);
		final View view = game.getView();
		final View image = view.findViewById(R.id.rate_image);

		int[] buttons = { R.id.rate_button_yes, R.id.rate_button_maybe, R.id.rate_button_no };
		for (int i = 0; i < 3; i++) {
			waitUntil(() -> shownPhoto(image) > 0);
			final int photo = shownPhoto(image);
			view.findViewById(buttons[i]).performClick();
			final int expected = 5 - i;
			waitUntil(() -> rateOf(photo, me) == expected && shownPhoto(image) > 0 && shownPhoto(image) != photo);
		}

		final int reported = shownPhoto(image);
		view.findViewById(R.id.abuse_container).performClick();
		confirm();
		assertEquals("Report has been sent", ShadowToast.getTextOfLatestToast());
		waitUntil(() -> {
			synchronized (server.store) {
				return server.store.photos.get(reported).reportedBy.contains(me);
			}
		});

		int owner;
		synchronized (server.store) {
			owner = server.store.photos.get(reported).owner;
		}
		view.findViewById(R.id.rate_member_data_cloud).performClick();
		MemberProfileFragment profile = waitForScreen(main, MemberProfileFragment.class);
		assertEquals(owner, profile.getArguments().getInt("member_key"));
	}

	@Test
	public void whoRatedMyPhotoListsYesAndMaybeAndTheOwnerDeletesARate() throws Exception {
		int me = loginNewMember("Olive", "F");
		int album = PhotoPreviewTest.ownAlbum(me, "Garden");
		int photo = PhotoAlbumsTest.addPhotos(me, album, "Roses")[0];
		newRater("Amy", photo, 5);
		final int bob = newRater("Bob", photo, 4);
		newRater("Cid", photo, 3);
		loginAs(me);

		PhotoPreviewFragment preview = PhotoPreviewTest.openPhoto(me, album, 1, 0);
		preview.getView().findViewById(R.id.photo_button_rates).performClick();
		RatesFragment rates = waitForScreen(preview.getActivity(), RatesFragment.class);
		final ListView list = (ListView) rates.getView().findViewById(R.id.rates_list);
		waitUntil(() -> list.isShown() && list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Bob", "Amy"), Arrays.asList(texts(list).get(1), texts(list).get(3)));

		contextMenu(list, 0, "Delete");
		waitUntil(() -> list.isShown() && list.getAdapter().getCount() == 1);
		assertEquals(0, rateOf(photo, bob));
		assertEquals("Amy", texts(list).get(1));
	}
}
