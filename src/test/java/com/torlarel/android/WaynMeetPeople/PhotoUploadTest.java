/*
 * Robolectric tests of every way a photo reaches the server: the profile photo screen, the album
 * add-photo popup, images shared from other apps, and a Facebook picture. Each test builds the
 * started activity from the captured intent, answers its gallery or camera request with a real
 * JPEG, and waits for it to finish or show a message. It then checks the bytes stored on the
 * server, which show the rotation and the 800-pixel target width, and whether the member's profile
 * photo changed. Failure cases expect the error dialog and a screen that stays open.
 */
package com.torlarel.android.WaynMeetPeople;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.json.JSONObject;

import server.Store;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.facebook.android.Facebook;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;

public class PhotoUploadTest extends PhotoTestBase {

	@Test
	public void galleryPhotoIsResizedRotatedAndUploadedAsProfilePhoto() throws Exception {
		int me = loginNewMember("Paula", "F");
		ProfileFragment profile = startMain(screen(WaynAndroidActivity.FragmentType.MY_PROFILE), ProfileFragment.class);
		profile.getView().findViewById(R.id.profile_picture).performClick();
		// Robolectric records the started intent but does not launch it, so the upload activity is
		// built from that intent.
		Intent start = shadowOf(profile.getActivity()).getNextStartedActivity();
		final Activity upload = Robolectric.buildActivity(PhotoUploadActivity.class, start).setup().get();

		upload.findViewById(R.id.photo_gallery_button).performClick();
		// 1200x900 turned by 90 degrees is 900x1200; scaled to width 800 its height becomes
		// 1200*800/900 = 1066.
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
		int album = ownAlbum(me, "Holidays");
		final PhotoAlbumFragment grid = startMain(PhotoAlbumsTest.album(me, album, "Holidays"), PhotoAlbumFragment.class);
		final GridView photos = (GridView) grid.getView().findViewById(R.id.photo_album_container);
		// The empty-album marker means the first load has ended, so the reload after the upload
		// can be told apart.
		waitUntil(() -> grid.getView().findViewById(R.id.photo_album_empty).getVisibility() == View.VISIBLE);

		WaynAndroidActivity main = (WaynAndroidActivity) grid.getActivity();
		selectMenuItem(main, "Add photo");
		// Add photo starts the popup for a result, and the popup is built from that request.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		final Activity popup = Robolectric.buildActivity(PhotoUploadPopUpActivity.class, request.intent).setup().get();
		popup.findViewById(R.id.photo_gallery_button).performClick();
		answer(popup, new Intent().setData(Uri.fromFile(jpeg("album.jpg", 1000, 700, 0))));
		waitUntil(() -> popup.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());

		// Results are not passed between activities built by hand, so the popup's result is given
		// to the main activity here, which then reloads the grid to one photo.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
		waitUntil(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 1);
		synchronized (server.store) {
			Store.Photo photo = server.store.photosOf(me).get(0);
			assertEquals(album, photo.folder);
			// The 1000x700 picture has no rotation and is scaled to width 800.
			assertEquals(800, size(photo.bytes).outWidth);
			// A profile photo key of 0 shows that an album upload leaves the profile photo
			// unchanged.
			assertEquals(0, server.store.member(me).profilePhotoKey);
		}
	}

	@Test
	public void sharedImagesAreEachUploadedWithProgressAndCounted() throws Exception {
		int me = loginNewMember("Sara", "F");
		Uri shared = Uri.parse("content://media.example/images/7");
		// The content URI has no file behind it; the shadow resolver serves this stream when the
		// app opens the URI.
		shadowOf(context().getContentResolver()).registerInputStream(shared,
				new FileInputStream(jpeg("shared.jpg", 1600, 1200, ExifInterface.ORIENTATION_ROTATE_270)));
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(shared);
		// This file does not exist, so it is skipped and only 2 of the 3 images are counted in the
		// toast.
		uris.add(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "missing.jpg")));
		uris.add(Uri.fromFile(jpeg("second.jpg", 900, 600, 0)));
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		final Activity share = Robolectric.buildActivity(SendReceivedImageContentActivity.class, send).setup().get();
		waitUntil(() -> share.isFinishing());

		assertEquals("Photos sent: 2", ShadowToast.getTextOfLatestToast());
		assertEquals(100, ((ProgressBar) share.findViewById(R.id.currentUploadProgressBar)).getProgress());
		synchronized (server.store) {
			List<Store.Photo> photos = server.store.photosOf(me);
			assertEquals(2, photos.size());
			// Index 1 is the shared image, 1600x1200 turned by 270 degrees to 1200x1600 and scaled
			// to 800x1066; index 0 is second.jpg, 900x600 scaled to 800x533.
			assertEquals(800, size(photos.get(1).bytes).outWidth);
			assertEquals(1066, size(photos.get(1).bytes).outHeight);
			assertEquals(533, size(photos.get(0).bytes).outHeight);
			assertEquals(0, server.store.member(me).profilePhotoKey);
		}
	}

	static Activity uploadActivity(Intent start) {
		return Robolectric.buildActivity(PhotoUploadActivity.class, start).setup().get();
	}

	/** The profile photo screen, started as the app's screens start it when the member has no photo yet. */
	static Activity profileUpload() {
		// A plain activity serves as the caller, so the started intent can be taken from its
		// shadow.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		WCommon.showPhotoUpload(caller, null, true, false);
		return uploadActivity(shadowOf(caller).getNextStartedActivity());
	}

	@Test
	public void facebookPictureIsUploadedFromItsUrlUnlessItIsTheDefaultGif() throws Exception {
		int me = loginNewMember("Fiona", "F");
		try {
			// A picture URL ending in the default GIF gives the no-photo toast and uploads
			// nothing, though the Facebook account is still linked to the member.
			Facebook.setAccount("fb4001", "fbtoken4001", new JSONObject().put("pic_big", "http://localhost/fb/default.gif"));
			final Activity first = profileUpload();
			first.findViewById(R.id.photo_fb_button).performClick();
			waitUntil(() -> "You have no profile photo on Facebook".equals(ShadowToast.getTextOfLatestToast()));
			waitUntil(() -> {
				synchronized (server.store) {
					return server.store.member(me).fbKey.equals("fb4001");
				}
			});
			synchronized (server.store) {
				assertTrue(server.store.photosOf(me).isEmpty());
			}

			// With a JPEG URL the server stores the source URL, uses its last path segment as the
			// file name and sets the photo as profile photo.
			Facebook.setAccount("fb4001", "fbtoken4001", new JSONObject().put("pic_big", "http://localhost/fb/me_big.jpg"));
			final Activity upload = profileUpload();
			upload.findViewById(R.id.photo_fb_button).performClick();
			waitUntil(() -> upload.isFinishing());
			synchronized (server.store) {
				Store.Photo photo = server.store.photosOf(me).get(0);
				assertEquals("http://localhost/fb/me_big.jpg", photo.sourceUrl);
				assertEquals("me_big.jpg", photo.fileName);
				assertEquals(photo.key, server.store.member(me).profilePhotoKey);
			}
		} finally {
			// The Facebook account is static, so it is cleared even when the test fails, to keep
			// it from leaking into other tests.
			Facebook.setAccount(null, null, null);
		}
	}

	@Test
	public void narrowOrUnreadablePicturesShowTheMessages() throws Exception {
		loginNewMember("Carla", "F");
		// Set before the screen is built, so the screen sees a camera.
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Activity upload = profileUpload();
		// 600x340 turned by 90 degrees is 340 wide, under the 350-pixel minimum.
		takePicture(upload, jpeg("shot.jpg", 600, 340, ExifInterface.ORIENTATION_ROTATE_90));
		assertEquals("Image is below the minimum width required of 350 pixels.", latestDialogMessage());

		// With no picture the camera output file stays deleted, so reading it fails.
		takePicture(upload, null);
		assertEquals("Sorry, there was problem with selecting image file.", latestDialogMessage());

		upload.findViewById(R.id.photo_gallery_button).performClick();
		// The file does not exist, so the upload fails and the screen must stay open for another
		// try.
		answer(upload, new Intent().setData(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "gone.jpg"))));
		waitUntil(() -> "There was a problem with photo upload. Please try again. ".equals(latestDialogMessage()));
		assertFalse(upload.isFinishing());
	}

	/** Picks the photo from the gallery; the upload fails, its message shows and the screen stays open. */
	static void galleryUploadIsRefusedAndTheScreenStays(Activity screen, File photo) throws Exception {
		screen.findViewById(R.id.photo_gallery_button).performClick();
		answer(screen, new Intent().setData(Uri.fromFile(photo)));
		// Stopping on either outcome makes an unexpected success fail the assertion below instead
		// of timing out.
		waitUntil(() -> screen.isFinishing() || "There was a problem with photo upload. Please try again. ".equals(latestDialogMessage()));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aFailedGalleryUploadShowsTheMessageAndTheScreenStays() throws Exception {
		loginNewMember("Ulla", "F");
		// A token the server rejects makes the upload request fail.
		prefs().edit().putString("token", "expired").commit();
		final Activity upload = profileUpload();
		galleryUploadIsRefusedAndTheScreenStays(upload, jpeg("fail.jpg", 900, 900, 0));
	}

	@Test
	public void inRegistrationTheUploadGoesOnToFindingFriends() throws Exception {
		int me = loginNewMember("Rosa", "F");
		Activity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		// In registration, a finished upload starts the main activity on import results with the
		// registration and device-contacts flags.
		new RegistrationFragment().showPhotoUploadInReg(registration, null);
		final Activity upload = uploadActivity(shadowOf(registration).getNextStartedActivity());
		upload.findViewById(R.id.photo_gallery_button).performClick();
		answer(upload, new Intent().setData(Uri.fromFile(jpeg("reg.jpg", 900, 900, 0))));
		waitUntil(() -> upload.isFinishing());

		Intent next = shadowOf(upload).getNextStartedActivity();
		assertEquals(WaynAndroidActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(WaynAndroidActivity.FragmentType.IMPORT_RESULTS, next.getSerializableExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY));
		assertTrue(next.getBooleanExtra("is_registration", false));
		assertTrue(next.getBooleanExtra("find_device_contacts", false));
		synchronized (server.store) {
			assertEquals(server.store.photosOf(me).get(0).key, server.store.member(me).profilePhotoKey);
		}
	}

	/** Takes a camera picture in the activity: the camera writes the file to the output the activity asked for. */
	static void takePicture(Activity activity, File picture) {
		activity.findViewById(R.id.photo_new_button).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		// The camera is expected to write to the URI the activity passed; any earlier file there
		// is removed first, so a null picture leaves nothing to read.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		new File(output.getPath()).delete();
		if (picture != null)
			assertTrue(picture.renameTo(new File(output.getPath())));
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
	}

	@Test
	public void popupRefusesANarrowCameraPhotoAndStaysOpenWhenTheUploadFails() throws Exception {
		int me = loginNewMember("Petra", "F");
		int gone;
		synchronized (server.store) {
			// The folder is made and then removed, so the popup targets an album that no longer
			// exists and the upload is refused.
			gone = server.store.addFolder(server.store.member(me), "Old").key;
			server.store.folders.remove(gone);
		}
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		final Activity popup = Robolectric.buildActivity(PhotoUploadPopUpActivity.class, new Intent().putExtra("album_key", gone)).setup().get();
		takePicture(popup, jpeg("narrow.jpg", 300, 500, 0));
		assertEquals("Image is below the minimum width required of 350 pixels.", latestDialogMessage());

		// 800 wide passes the width check, so the error now comes from the upload itself.
		takePicture(popup, jpeg("wide.jpg", 800, 500, 0));
		waitUntil(() -> "There was a problem with photo upload. Please try again. ".equals(latestDialogMessage()));
		assertFalse(popup.isFinishing());
		synchronized (server.store) {
			assertTrue(server.store.photosOf(me).isEmpty());
		}
	}

	@Test
	public void popupStaysOpenWhenAGalleryUploadFails() throws Exception {
		int me = loginNewMember("Pia", "F");
		Intent start = new Intent().putExtra("album_key", ownAlbum(me, "Trips"));
		// The token is changed before the popup is built, so the popup uses it from the start.
		prefs().edit().putString("token", "expired").commit();
		final Activity popup = Robolectric.buildActivity(PhotoUploadPopUpActivity.class, start).setup().get();
		galleryUploadIsRefusedAndTheScreenStays(popup, jpeg("wide.jpg", 800, 500, 0));
	}

	@Test
	public void sharingWithNoImageSendsNoneAndCloses() throws Exception {
		loginNewMember("Nora", "F");
		// With no stream extra there is nothing to send, yet the activity still finishes and
		// reports zero.
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/*");
		final Activity share = Robolectric.buildActivity(SendReceivedImageContentActivity.class, send).setup().get();
		waitUntil(() -> share.isFinishing());
		assertEquals("Photos sent: 0", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharingWhileLoggedOutOffersToOpenTheApp() throws Exception {
		// No member is logged in here, so the activity offers to open the app instead of
		// uploading; confirming starts the splash screen and finishes.
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg("one.jpg", 900, 600, 0)));
		Activity share = Robolectric.buildActivity(SendReceivedImageContentActivity.class, send).setup().get();
		assertEquals("Log in to the app first, then share your photos again.", latestDialogMessage());
		confirm();
		assertEquals(SplashActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
		assertTrue(share.isFinishing());
	}
}
