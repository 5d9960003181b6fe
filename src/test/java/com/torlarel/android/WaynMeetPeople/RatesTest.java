/*
 * Exercises the photo-rating screens against the in-memory server: the rate game under Photos, the
 * list of who rated a photo, and the rate-bars screen reached from the Explore wall or opened
 * directly. The helpers read both sides. shownPhoto gets the photo key from the URL tag the image
 * loader puts on a view, rateOf reads the stored rate, and bars and rowWith read the rendered
 * texts. Loading and server calls finish later, so each action is followed by a waitUntil on the
 * view, the store or both. The assertions show yes stored as 5, maybe as 4 and no as 3.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.util.Constants;

public class RatesTest extends PhotoTestBase {

	/** The key of the photo an image view was last asked to show (its URL ends in "/img/<key>_<size>.jpg"). */
	static int shownPhoto(View image) {
		// The loader's URL tag holds the last URL asked for. Before any load it is null and the
		// method gives 0, so callers wait for a value above 0.
		Object url = image.getTag(Constants.TAG_URL);
		if (url == null)
			return 0;
		// For ".../img/42_100.jpg", name is "42_100.jpg" and the key parsed before the underscore
		// is 42. A name with no underscore makes substring throw.
		String name = url.toString().substring(url.toString().lastIndexOf('/') + 1);
		return Integer.parseInt(name.substring(0, name.indexOf('_')));
	}

	static int rateOf(int photo, int member) {
		synchronized (server.store) {
			// Both lookups run under the same lock, so they see the same rate; a missing rate
			// reads as 0.
			return server.store.rate(photo, member) == null ? 0 : server.store.rate(photo, member).value;
		}
	}

	@Test
	public void rateGameSendsYesMaybeNoAndShowsTheNextPhoto() throws Exception {
		final int me = loginNewMember("Rita", "F");
		PhotosFragment photos = startMain(screen(WaynAndroidActivity.FragmentType.PHOTOS), PhotosFragment.class);
		SherlockFragmentActivity main = photos.getSherlockActivity();
		// Navigation item 2 is the game, as the "Rate photos" child fetched next shows.
		main.getSupportActionBar().setSelectedNavigationItem(2);
		PhotoRatesFragment game = PhotosBrowseTest.child(main, "Rate photos", PhotoRatesFragment.class);
		final View view = game.getView();
		final View image = view.findViewById(R.id.rate_image);

		int[] buttons = { R.id.rate_button_yes, R.id.rate_button_maybe, R.id.rate_button_no };
		// The button order matches 5 - i, so i = 0 (yes) expects 5, i = 1 (maybe) 4 and i = 2 (no)
		// 3.
		for (int i = 0; i < 3; i++) {
			waitUntil(() -> shownPhoto(image) > 0);
			final int photo = shownPhoto(image);
			view.findViewById(buttons[i]).performClick();
			final int expected = 5 - i;
			// The test waits for both the stored rate and a different photo, which proves the game
			// advanced after each answer.
			waitUntil(() -> rateOf(photo, me) == expected && shownPhoto(image) > 0 && shownPhoto(image) != photo);
		}

		final int reported = shownPhoto(image);
		// The report needs a confirmation. The toast appears at once, but the store is updated
		// later, hence the wait.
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
		// The member cloud opens the profile of the photo's owner, checked through the member_key
		// argument.
		view.findViewById(R.id.rate_member_data_cloud).performClick();
		MemberProfileFragment profile = waitForScreen(main, MemberProfileFragment.class);
		assertEquals(owner, profile.getArguments().getInt("member_key"));
	}

	@Test
	public void whoRatedMyPhotoListsYesAndMaybeAndTheOwnerDeletesARate() throws Exception {
		int me = loginNewMember("Olive", "F");
		int album = ownAlbum(me, "Garden");
		int photo = PhotoAlbumsTest.addPhotos(me, album, "Roses")[0];
		// Amy, Bob and Cid rate 5, 4 and 3, but only the two higher rates are listed.
		newRater("Amy", photo, 5);
		final int bob = newRater("Bob", photo, 4);
		newRater("Cid", photo, 3);
		loginAs(me);

		PhotoPreviewFragment preview = PhotoPreviewTest.openPhoto(me, album, 1, 0);
		preview.getView().findViewById(R.id.photo_button_rates).performClick();
		RatesFragment rates = waitForScreen(preview.getActivity(), RatesFragment.class);
		final ListView list = (ListView) rates.getView().findViewById(R.id.rates_list);
		waitUntil(() -> list.isShown() && list.getAdapter().getCount() == 2);
		// The names are expected at indices 1 and 3 of the texts, one per row, with Bob before
		// Amy.
		assertEquals(Arrays.asList("Bob", "Amy"), Arrays.asList(texts(list).get(1), texts(list).get(3)));

		// Deleting row 0, Bob's, removes his rate from the store as well as from the list.
		contextMenu(list, 0, "Delete");
		waitUntil(() -> list.isShown() && list.getAdapter().getCount() == 1);
		assertEquals(0, rateOf(photo, bob));
		assertEquals("Amy", texts(list).get(1));
	}

	static String bars(View view) {
		// The three count texts are joined with spaces, giving strings such as "[1 rate] [0 rates]
		// [1 rate]", since each texts list prints in brackets.
		return texts(view.findViewById(R.id.rate_yes_text)) + " " + texts(view.findViewById(R.id.rate_maybe_text)) + " "
				+ texts(view.findViewById(R.id.rate_no_text));
	}

	/** The row of a list (built by its adapter if off screen) whose texts contain that text. */
	static View rowWith(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows on screen are reused children at offset i - first. For example, with first = 3
			// and four children, i = 5 is child 2, while i = 8 is built fresh from the adapter.
			// The method returns null when no row matches.
			View row = i >= list.getFirstVisiblePosition() && i - list.getFirstVisiblePosition() < list.getChildCount()
					? list.getChildAt(i - list.getFirstVisiblePosition()) : list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text))
				return row;
		}
		return null;
	}

	@Test
	public void rateBarsOfMyPhotoOnTheWallRefuseMyRateAndTheTotalsGoBack() throws Exception {
		final int me = loginNewMember("Vera", "F");
		int photo;
		synchronized (server.store) {
			server.store.member(me).upgradeDate = System.currentTimeMillis() + 86400000L;
			// The photo is placed in Nice, FR, the town the Explore screen is opened on below, so
			// it shows on that wall.
			photo = server.store.addPhoto(server.store.member(me), 0, "Harbour lights", new byte[] { 1 }, false,
					server.store.townByName("Nice", "FR").key, 0, "").key;
		}
		newRater("Amy", photo, 5);
		final int bob = newRater("Bob", photo, 4);
		newRater("Cid", photo, 3);
		loadMember(me);

		ExploreFragment explore = startMain(screen(WaynAndroidActivity.FragmentType.EXPLORE)
				.putExtra("initial_destination_town_key", server.store.townByName("Nice", "FR").key)
				.putExtra("initial_destination_country_code", "FR"), ExploreFragment.class);
		final ListView wall = (ListView) explore.getView().findViewById(R.id.wall_list);
		waitUntil(() -> wall.isShown() && wall.getAdapter() != null && rowWith(wall, "Harbour lights") != null);
		View row = rowWith(wall, "Harbour lights");
		// The middle button counts the yes and maybe rates, 2 here, and drops to 1 once Bob's
		// maybe is deleted.
		assertEquals("[2]", texts(row.findViewById(R.id.button_middle)).toString());
		row.findViewById(R.id.button_middle).performClick();

		final RatesBarsFragment bars = waitForScreen(explore.getActivity(), RatesBarsFragment.class);
		waitUntil(() -> bars(bars.getView()).equals("[1 rate] [1 rate] [1 rate]"));
		// Each bar's maximum is the total number of rates, all three.
		assertEquals(3, ((ProgressBar) bars.getView().findViewById(R.id.rate_yes_progress)).getMax());
		bars.getView().findViewById(R.id.rate_button_yes).performClick();
		// The owner's own rate is refused locally with a toast.
		assertEquals("You can't rate your own photos", ShadowToast.getTextOfLatestToast());
		bars.getView().findViewById(R.id.rate_maybe_text).performClick();
		RatesFragment rates = waitForScreen(explore.getActivity(), RatesFragment.class);
		final ListView list = (ListView) rates.getView().findViewById(R.id.rates_list);
		waitUntil(() -> list.isShown() && list.getAdapter().getCount() == 2);
		contextMenu(list, 0, "Delete");
		waitUntil(() -> list.isShown() && list.getAdapter().getCount() == 1);
		assertEquals(0, rateOf(photo, bob));

		// Going back returns to the bars and then to the wall, and the reloaded totals show the
		// deletion at each level.
		rates.getActivity().onBackPressed();
		final RatesBarsFragment again = waitForScreen(explore.getActivity(), RatesBarsFragment.class);
		waitUntil(() -> again.getView() != null && bars(again.getView()).equals("[1 rate] [0 rates] [1 rate]"));
		again.getActivity().onBackPressed();
		final ExploreFragment back = waitForScreen(explore.getActivity(), ExploreFragment.class);
		waitUntil(() -> back.getView() != null && ((ListView) back.getView().findViewById(R.id.wall_list)).getAdapter() != null);
		ListView restored = (ListView) back.getView().findViewById(R.id.wall_list);
		assertEquals("[1]", texts(rowWith(restored, "Harbour lights").findViewById(R.id.button_middle)).toString());
	}

	static Intent rateBars(int photo, int owner) {
		// Only the photo and owner keys differ between callers; the other extras are fixed.
		return screen(WaynAndroidActivity.FragmentType.RATES_BARS).putExtra("photo_key", photo).putExtra("photo_owner_key", owner)
				.putExtra("owner_name", "Some One").putExtra("photo_note", "");
	}

	@Test
	public void rateBarsRateAnothersPhotoAndDeleteTheRate() throws Exception {
		int owner = loginNewMember("Hana", "F");
		final int photo = PhotoAlbumsTest.addPhotos(owner, 0, "Market")[0];
		final int me = loginNewMember("Kurt", "M");

		final RatesBarsFragment bars = startMain(rateBars(photo, owner), RatesBarsFragment.class);
		final View view = bars.getView();
		waitUntil(() -> bars(view).equals("[0 rates] [0 rates] [0 rates]"));
		view.findViewById(R.id.rate_button_yes).performClick();
		// The wait covers both the count shown on screen and the stored value 5, since they update
		// separately.
		waitUntil(() -> bars(view).equals("[1 rate] [0 rates] [0 rates]") && rateOf(photo, me) == 5);
		assertEquals(View.VISIBLE, view.findViewById(R.id.rate_button_yes_remove).getVisibility());
		view.findViewById(R.id.rate_button_yes_remove).performClick();
		assertEquals("Delete your rate for this photo?", latestDialogMessage());
		confirm();
		waitUntil(() -> bars(view).equals("[0 rates] [0 rates] [0 rates]") && rateOf(photo, me) == 0);

		view.findViewById(R.id.rate_button_maybe).performClick();
		waitUntil(() -> bars(view).equals("[0 rates] [1 rate] [0 rates]") && rateOf(photo, me) == 4);
		view.findViewById(R.id.rate_maybe_text).performClick();
		RatesFragment rates = waitForScreen(bars.getActivity(), RatesFragment.class);
		final ListView list = (ListView) rates.getView().findViewById(R.id.rates_list);
		waitUntil(() -> list.isShown() && list.getAdapter().getCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 of the row menu is the account link. Item 1, clicked next, deletes the rate,
		// which leaves the list empty and the stored rate 0.
		assertEquals("Go to my account", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(1);
		waitUntil(() -> rates.getView().findViewById(R.id.no_rates).isShown());
		assertEquals(0, rateOf(photo, me));

	}

	@Test
	public void rateGameFailureShowsTheMessageAndRestartsTheApp() throws Exception {
		loginNewMember("Gina", "F");
		// A token the server never issued makes the game's first request fail.
		prefs().edit().putString("token", "expired").commit();
		PhotosFragment photos = startMain(screen(WaynAndroidActivity.FragmentType.PHOTOS), PhotosFragment.class);
		final SherlockFragmentActivity main = photos.getSherlockActivity();
		main.getSupportActionBar().setSelectedNavigationItem(2);
		waitUntil(() -> "Sorry, there was error processing your request. Please try again.".equals(latestDialogMessage()));
		confirm();
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(WaynAndroidActivity.class.getName(), restart.getComponent().getClassName());
		// The restart intent carries exactly FLAG_ACTIVITY_CLEAR_TOP and no other flag, and the
		// failing activity finishes.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags());
		assertTrue(main.isFinishing());
	}
}
