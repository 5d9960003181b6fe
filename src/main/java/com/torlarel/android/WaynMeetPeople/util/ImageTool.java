/*
 * A picked URI becomes a readable path through getImageFileData, which copies content it cannot
 * read directly into the wayncache folder. That path then feeds getImageRotation,
 * resizeImageByOneDimension, rotateBitmap and saveBitmapToFile, each passing its bitmap to the
 * next. The resize and rotate steps recycle the bitmap they were given, so the caller keeps only
 * the returned one. fastBlur leaves its input alone, and the class keeps no state between calls.
 */
package com.torlarel.android.WaynMeetPeople.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import com.torlarel.android.WaynMeetPeople.lib.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Static helpers for preparing images for upload: resolving picked or shared URIs to files,
 * reading the EXIF rotation, resizing, rotating, saving and blurring.
 */
public class ImageTool {

	/**
	 * A picked or shared image as a readable file. isTemporaryFile is set when the file is a copy
	 * made here, which the caller deletes when done.
	 */
	public static class ImageFileData {
		public String filePath;
		public String fileName;
		/**
		 * The URI the data came from, kept next to the resolved path.
		 */
		public Uri optionalUri;
		public boolean isTemporaryFile;
	}

	/**
	 * Thrown when a file does not decode as an image.
	 */
	public static class InvalidImageFormatException extends Exception {
		private static final long serialVersionUID = 1L;

		public InvalidImageFormatException(String path) {
			super("Not a decodable image: " + path);
		}
	}

	/**
	 * Which side of the image resizeImageByOneDimension fixes.
	 */
	public enum Dimension { WIDTH, HEIGHT }

	/**
	 * Never returns null. A copy that fails leaves a missing or short temporary file, which the
	 * caller's first read reports as an IOException.
	 */
	public static ImageFileData getImageFileDataFromUri(Context context, Uri uri) {
		return getImageFileData(context, uri, 0);
	}

	public static ArrayList<ImageFileData> getImageFileDataFromUris(Context context, ArrayList<Uri> uris) {
		ArrayList<ImageFileData> list = new ArrayList<ImageFileData>(uris.size());
		for (int i = 0; i < uris.size(); i++) {
			// The list position doubles as the temporary file index, so each URI in one batch
			// copies to its own file.
			list.add(getImageFileData(context, uris.get(i), i));
		}
		return list;
	}

	private static ImageFileData getImageFileData(Context context, Uri uri, int index) {
		ImageFileData data = new ImageFileData();
		data.optionalUri = uri;
		// Only content URIs are queried and possibly copied; file and other URIs are used as paths
		// directly.
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			// Media providers name the file in the DATA column. Other providers only give a name
			// and a stream.
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			// query returns null when the provider cannot answer, and then the copy path below is
			// taken.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (dataColumn >= 0) data.filePath = cursor.getString(dataColumn);
					if (nameColumn >= 0) data.fileName = cursor.getString(nameColumn);
				}
				cursor.close();
			}
			if (data.filePath == null || !new File(data.filePath).canRead()) {
				// The same index always gives the same file; "IT" and 0 give IT0.jpg in wayncache.
				// A later copy with that index overwrites the earlier one.
				data.filePath = Constants.getTmpImageFileName("IT", index);
				data.isTemporaryFile = true;
				copyToFile(context, uri, data.filePath);
			}
		} else {
			data.filePath = uri.getPath();
		}
		// A name from the provider wins; otherwise the URI's last path segment is used.
		if (data.fileName == null) data.fileName = uri.getLastPathSegment();
		return data;
	}

	private static void copyToFile(Context context, Uri uri, String path) {
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			try {
				OutputStream out = new FileOutputStream(path);
				try {
					byte[] buffer = new byte[8192];
					int read;
					// read returns -1 at the end of the stream and, with a non-empty buffer, never
					// 0, so the loop ends only at the end.
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e("ImageTool", "Copy of " + uri + " failed", e);
		}
	}

	/**
	 * Degrees clockwise (0, 90, 180 or 270) from the EXIF orientation. Files without it give 0.
	 */
	public static int getImageRotation(String path) throws IOException {
		// The constructor throws IOException when the file cannot be read, and that reaches the
		// caller.
		ExifInterface exif = new ExifInterface(path);
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90: return 90;
		case ExifInterface.ORIENTATION_ROTATE_180: return 180;
		case ExifInterface.ORIENTATION_ROTATE_270: return 270;
		// Mirrored and transposed orientations also fall through to 0.
		default: return 0;
		}
	}

	/**
	 * Decodes the file and scales it so that the given dimension equals size, keeping the aspect
	 * ratio: 3200x2400 by WIDTH at 800 gives 800x600. The decode is first sampled down by powers
	 * of two while that side stays at least size, to save memory.
	 */
	public static Bitmap resizeImageByOneDimension(String path, int size, Dimension dimension) throws InvalidImageFormatException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds only the size is read and no pixels are allocated. For a file
		// that is not an image, outWidth and outHeight are -1, the loop below does not run, and
		// the real decode then returns null.
		BitmapFactory.decodeFile(path, options);
		int side = dimension == Dimension.WIDTH ? options.outWidth : options.outHeight;
		options.inSampleSize = 1;
		// A 3200-wide image at 800 gives 1600 >= 800, then 800 >= 800, then 400 < 800, so
		// inSampleSize is 4. A 1000-wide image stays at 1 because 500 < 800.
		while (side / (options.inSampleSize * 2) >= size) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) throw new InvalidImageFormatException(path);

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int newWidth, newHeight;
		if (dimension == Dimension.WIDTH) {
			newWidth = size;
			// Integer division truncates: a 1000x750 decode by WIDTH at 800 gives 750 * 800 / 1000
			// = 600. The ratio comes from the decoded bitmap, so sampling changes it only by
			// rounding.
			newHeight = height * size / width;
		} else {
			newHeight = size;
			newWidth = width * size / height;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		// createScaledBitmap hands back the source when the size already matches, and that bitmap
		// must then not be recycled.
		if (scaled != bitmap) bitmap.recycle();
		return scaled;
	}

	/**
	 * Returns a new bitmap turned clockwise by degrees and recycles the source.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// createBitmap can return the source itself, for example at 0 degrees on an immutable
		// bitmap. Recycling it then would destroy the result.
		if (rotated != bitmap) bitmap.recycle();
		return rotated;
	}

	/**
	 * Replaces any file at path. The stream is closed even when compress throws.
	 */
	public static void saveBitmapToFile(Bitmap bitmap, String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Blurred copy of the bitmap: a horizontal and a vertical box blur of the given radius, run
	 * twice, which comes close to a gaussian blur. The source is left as it is.
	 */
	public static Bitmap fastBlur(Bitmap source, int radius) {
		int width = source.getWidth();
		int height = source.getHeight();
		// Two full-size int arrays. Each pass blurs rows from pixels into buffer, then columns
		// from buffer back into pixels, so pixels holds the result after every pass.
		int[] pixels = new int[width * height];
		int[] buffer = new int[width * height];
		source.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int pass = 0; pass < 2; pass++) {
			// Rows: height lines of width pixels, neighbours 1 apart, each line starting width
			// further on.
			boxBlur(pixels, buffer, height, width, 1, width, radius);
			// Columns: width lines of height pixels, neighbours width apart, each line starting 1
			// further on.
			boxBlur(buffer, pixels, width, height, width, 1, radius);
		}
		// The result is always ARGB_8888, whatever the source's config.
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Averages each pixel with radius neighbours on both sides along its line, edges repeated.
	 * A line starts at line * lineStride and its pixels are step apart, so rows and columns use
	 * the same code.
	 */
	private static void boxBlur(int[] in, int[] out, int lines, int length, int step, int lineStride, int radius) {
		// Window size; radius 0 gives 1, which copies the line unchanged.
		int div = radius * 2 + 1;
		for (int line = 0; line < lines; line++) {
			int base = line * lineStride;
			int a = 0, r = 0, g = 0, b = 0;
			// Fills the window for pixel 0. Positions before the start clamp to 0, so with radius
			// 1 the first sum is p0 + p0 + p1.
			for (int i = -radius; i <= radius; i++) {
				int p = in[base + clamp(i, length) * step];
				// Channels are summed separately. >>> keeps alpha unsigned, where >> would carry
				// its top bit into the sign.
				a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
			}
			for (int i = 0; i < length; i++) {
				// Writes the average for i, then slides the window one place: the pixel at i +
				// radius + 1 comes in and the one at i - radius leaves. With radius 1 and length
				// 4, pixel 1 averages p0 + p1 + p2 and the last pixel p2 + p3 + p3.
				out[base + i * step] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
				int add = in[base + clamp(i + radius + 1, length) * step];
				int sub = in[base + clamp(i - radius, length) * step];
				a += (add >>> 24) - (sub >>> 24);
				r += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
				g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
				b += (add & 0xff) - (sub & 0xff);
			}
		}
	}

	private static int clamp(int i, int length) {
		// Repeats the edge pixel for any position outside 0 to length - 1.
		return Math.min(Math.max(i, 0), length - 1);
	}
}
