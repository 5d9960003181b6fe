/*
 * Robolectric tests of the photo preview screen, reached by opening an album grid in the main
 * activity and tapping one photo. Each test clicks views on the UI thread, then polls the shared
 * fake server store under its lock until the background request has landed. A screen is always
 * waited for before its view is read, and a view is read again after navigating back because the
 * preview is rebuilt.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

public class PhotoPreviewTest extends PhotoTestBase {

	/**
	 * Returns the label's text only while it is visible, so a hidden label and a blank one both
	 * compare as empty in the assertions.
	 */
	static String shown(View preview, int id) {
		TextView view = (TextView) preview.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/** Opens the member's album in the main activity and taps the photo at that grid position. */
	static PhotoPreviewFragment openPhoto(int owner, int album, int size, int position) throws Exception {
		PhotoAlbumFragment grid = startMain(PhotoAlbumsTest.album(owner, album, "Beach").putExtra("album_size", size), PhotoAlbumFragment.class);
		// Waits until the grid's adapter holds photos; without it the grid has no children yet and
		// the click below would hit nothing.
		PhotosBrowseTest.shownKeys(grid);
		GridView photos = (GridView) grid.getView().findViewById(R.id.photo_album_container);
		photos.performItemClick(photos.getChildAt(position), position, 0);
		return waitForScreen(grid.getActivity(), PhotoPreviewFragment.class);
	}

	@Test
	public void swipeLikeCommentAndReportAnotherMembersPhoto() throws Exception {
		int owner = loginNewMember("Tina", "F");
		int album = ownAlbum(owner, "Beach");
		final int[] keys = PhotoAlbumsTest.addPhotos(owner, album, "Sand", "Waves", "Sunset");
		final int me = loginNewMember("Victor", "M");

		// Position 1 of 3 shows "Waves" with counter 2/3, and page 2 shows "Sand", the first photo
		// added, so the album lists newest first; that is why the rating and report are checked on
		// keys[0].
		PhotoPreviewFragment preview = openPhoto(owner, album, 3, 1);
		View view = preview.getView();
		assertEquals("2/3", shown(view, R.id.photos_counter));
		assertEquals("Waves", shown(view, R.id.photo_note));
		((ViewPager) view.findViewById(R.id.photos_pager)).setCurrentItem(2);
		assertEquals("3/3", shown(view, R.id.photos_counter));
		assertEquals("Sand", shown(view, R.id.photo_note));
		assertEquals("Tina Tester", shown(view, R.id.photo_member_name));

		view.findViewById(R.id.photo_button_rates).performClick();
		assertEquals("1", shown(view, R.id.photo_rates_counter));
		// The server writes the store on another thread, so every read of it is made inside its
		// lock and repeated until the request has arrived.
		waitUntil(() -> {
			synchronized (server.store) {
				return server.store.rate(keys[0], me) != null && server.store.rate(keys[0], me).value == 5;
			}
		});

		// Reporting asks for confirmation first; confirm presses the positive button and runs the
		// main looper so the toast is already shown.
		view.findViewById(R.id.abuse_image).performClick();
		confirm();
		assertEquals("Report has been sent", ShadowToast.getTextOfLatestToast());
		waitUntil(() -> {
			synchronized (server.store) {
				return server.store.photos.get(keys[0]).reportedBy.contains(me);
			}
		});

		view.findViewById(R.id.photo_button_comments).performClick();
		final CommentsFragment comments = waitForScreen(preview.getActivity(), CommentsFragment.class);
		((EditText) comments.getView().findViewById(R.id.new_comment_text)).setText("Lovely colours");
		comments.getView().findViewById(R.id.comments_button_send).performClick();
		waitUntil(() -> texts(comments.getView()).contains("Lovely colours"));
		// Going back rebuilds the preview, so its view is fetched again; the counter still reads
		// 3/3, showing the page is kept, and the comment count now includes the posted comment.
		comments.getActivity().onBackPressed();
		final PhotoPreviewFragment back = waitForScreen(comments.getActivity(), PhotoPreviewFragment.class);
		waitUntil(() -> back.getView() != null);
		view = back.getView();
		assertEquals("3/3", shown(view, R.id.photos_counter));
		assertEquals("1", shown(view, R.id.photo_comments_counter));
	}

	@Test
	public void ownPhotoShowsWhoRatedItAndItsNoteIsEdited() throws Exception {
		int me = loginNewMember("Wanda", "F");
		int album = ownAlbum(me, "Beach");
		final int photo = PhotoAlbumsTest.addPhotos(me, album, "Pier")[0];
		PhotoPreviewFragment preview = openPhoto(me, album, 1, 0);
		View view = preview.getView();

		// On the member's own photo, tapping the member data opens a dialog to edit the note
		// instead of showing the owner.
		view.findViewById(R.id.photo_member_data_container).performClick();
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.photo_note)).setText("Brighton pier");
		ok(edit);
		assertEquals("Brighton pier", shown(view, R.id.photo_note));
		waitUntil(() -> {
			synchronized (server.store) {
				return server.store.photos.get(photo).note.equals("Brighton pier");
			}
		});

		// On an own photo the rates button opens the list of raters for that photo rather than
		// rating it, so no rate by the owner is stored.
		view.findViewById(R.id.photo_button_rates).performClick();
		RatesFragment rates = waitForScreen(preview.getActivity(), RatesFragment.class);
		assertEquals(photo, rates.getArguments().getInt("photo_key"));
		synchronized (server.store) {
			assertNull(server.store.rate(photo, me));
		}
	}
}
