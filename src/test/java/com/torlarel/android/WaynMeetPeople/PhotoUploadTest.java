package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import server.Store;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ProgressBar;


public class PhotoUploadTest extends PhotoTestBase {

	@Test
	public void galleryPhotoIsResizedRotatedAndUploadedAsProfilePhoto() throws Exception {
		int me = loginNewMember("Paula", "F");
		ProfileFragment profile = startMain(new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY,
				WaynAndroidActivity.FragmentType.MY_PROFILE), ProfileFragment.class);
		profile.getView().findViewById(R.id.profile_picture).performClick();
		Intent start = shadowOf(profile.getActivity()).getNextStartedActivity();
		final Activity upload = Robolectric.buildActivity(PhotoUploadActivity.class, start).setup().get();

		upload.findViewById(R.id.photo_gallery_button).performClick();
		answer(upload, new Intent().setData(Uri.fromFile(jpeg("pick.jpg", 1200, 900, ExifInterface.ORIENTATION_ROTATE_90))));
		waitUntil(() -> upload.isFinishing());

		synchronized (server.store) {
			Store.Photo photo = server.store.photosOf(me).get(0);
			assertEquals(photo.key, server.store.member(me).profilePhotoKey);
			BitmapFactory.Options sent = size(photo.bytes);
			assertEquals(800, sent.outWidth);
			assertEquals(1066, sent.outHeight);
		}
	}

	@Test
	public void popupAddsAGalleryPhotoToTheAlbumAndTheAlbumReloads() throws Exception {
		int me = loginNewMember("Olga", "F");
		int album;
		synchronized (server.store) {
			album = server.store.addFolder(server.store.member(me), "Holidays").key;
		}
		final PhotoAlbumFragment grid = startMain(new Intent().putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, WaynAndroidActivity.FragmentType.PHOTO_ALBUM)
				.putExtra("album_key", album).putExtra("owner_key", me).putExtra("album_name", "Holidays").putExtra("album_type", "U"), PhotoAlbumFragment.class);
		final GridView photos = (GridView) grid.getView().findViewById(R.id.photo_album_container);
		waitUntil(() -> grid.getView().findViewById(R.id.photo_album_empty).getVisibility() == View.VISIBLE);

		WaynAndroidActivity main = (WaynAndroidActivity) grid.getActivity();
		selectMenuItem(main, "Add photo");
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		final Activity popup = Robolectric.buildActivity(PhotoUploadPopUpActivity.class, request.intent).setup().get();
		popup.findViewById(R.id.photo_gallery_button).performClick();
		answer(popup, new Intent().setData(Uri.fromFile(jpeg("album.jpg", 1000, 700, 0))));
		waitUntil(() -> popup.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());

		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
		waitUntil(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 1);
		synchronized (server.store) {
			Store.Photo photo = server.store.photosOf(me).get(0);
			assertEquals(album, photo.folder);
			assertEquals(800, size(photo.bytes).outWidth);
			assertEquals(0, server.store.member(me).profilePhotoKey);
		}
	}

	@Test
	public void sharedImagesAreEachUploadedWithProgressAndCounted() throws Exception {
		int me = loginNewMember("Sara", "F");
		Uri shared = Uri.parse("content://media.example/images/7");
		shadowOf(context().getContentResolver()).registerInputStream(shared,
				new FileInputStream(jpeg("shared.jpg", 1600, 1200, ExifInterface.ORIENTATION_ROTATE_270)));
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(shared);
		uris.add(Uri.fromFile(jpeg("second.jpg", 900, 600, 0)));
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		final Activity share = Robolectric.buildActivity(SendReceivedImageContentActivity.class, send).setup().get();
		waitUntil(() -> share.isFinishing());

		assertEquals("Photos sent: 2", ShadowToast.getTextOfLatestToast());
		assertEquals(100, ((ProgressBar) share.findViewById(R.id.currentUploadProgressBar)).getProgress());
		synchronized (server.store) {
			List<Store.Photo> photos = server.store.photosOf(me);
			assertEquals(2, photos.size());
			assertEquals(800, size(photos.get(1).bytes).outWidth);
			assertEquals(1066, size(photos.get(1).bytes).outHeight);
			assertEquals(533, size(photos.get(0).bytes).outHeight);
			assertEquals(0, server.store.member(me).profilePhotoKey);
		}
	}
}
