/*
 * Shared constants: the Facebook permission list, the external cache folder, and a helper that
 * turns a prefix and an index into a JPEG path inside that folder.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.os.Environment;

import java.io.File;

public class Constants {

	/**
	 * Facebook permissions: the profile fields the app reads (e-mail, birthday, home town and
	 * current location) and publishing, for the member's shared tips and questions.
	 */
	public static final String[] FBPerms = { "email", "user_birthday", "user_hometown", "user_location", "publish_stream" };

	/**
	 * Under the external storage directory.
	 */
	public static final String WAYN_FILE_CACHE_DIR = "/wayncache/";

	/**
	 * A path in the cache directory, which is created if missing. The same prefix and index give
	 * the same path, for example "PUPUA" and 0 give ".../wayncache/PUPUA0.jpg".
	 */
	public static String getTmpImageFileName(String prefix, int index) {
		// The storage root is joined to WAYN_FILE_CACHE_DIR by string concatenation, so the
		// constant supplies the separating slashes.
		File cacheDir = new File(Environment.getExternalStorageDirectory() + WAYN_FILE_CACHE_DIR);
		// mkdirs returns false both when the folder already exists and when it cannot be made. The
		// result is ignored, so a failure only shows when the returned path is written.
		cacheDir.mkdirs();
		return new File(cacheDir, prefix + index + ".jpg").getAbsolutePath();
	}
}
