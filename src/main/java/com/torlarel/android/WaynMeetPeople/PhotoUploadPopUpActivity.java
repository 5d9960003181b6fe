/*
 * Lets the user pick a photo from the camera or the gallery, prepares it, uploads it to the
 * member's album through the Photos API, and finishes with RESULT_OK when the upload returns a
 * photo. onCreate wires the three buttons, and the activity result picks the route. A camera shot
 * is a file path, handled by runUpload and then the PhotoUploader thread. A gallery pick is a
 * content URI, handled by PhotoUploaderAsyncTask. Both routes share fileToUpload, the temporary
 * JPEG path, albumKey and isProfileUpload. The progress dialog opened before either route is
 * dismissed by whichever step ends it.
 */
package com.torlarel.android.WaynMeetPeople;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TableRow;

import com.torlarel.android.WaynMeetPeople.lib.Constants;
import com.torlarel.android.WaynMeetPeople.lib.CustomExceptionHandler;
import com.torlarel.android.WaynMeetPeople.lib.MyLogger;
import com.torlarel.android.WaynMeetPeople.lib.PhotoTools;
import com.torlarel.android.WaynMeetPeople.lib.Photos;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WaynCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;
import com.torlarel.android.WaynMeetPeople.util.ImageTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Callers see RESULT_OK only after a successful upload; cancelling or pressing back finishes
 * without setting a result, so the caller gets the activity default.
 */
public class PhotoUploadPopUpActivity extends Activity {

    WaynCommon      common;
    SharedPreferences prefs;
    Activity            mActivity;
    Intent redirect;
    Context _context;
    ImageView profileImg;
    protected static final int ACTIVITY_REQUEST_CAMERA = 1;
    protected static final int ACTIVITY_REQUEST_GALLERY = 2;
    /**
     * Target size in pixels for prepared photos; runUpload also treats images larger than twice
     * this as needing subsampled decoding.
     */
    protected static final int UPLOADED_PHOTO_SIZE = 800;
    protected static final int ACTIVITY_REQUEST_FB = 3;
    /**
     * The cache paths are static but only assigned in onCreate, so the click listeners and
     * uploaders rely on onCreate having run first.
     */
    protected static String WAYN_FILE_CACHE_DIR = "/wayncache/";
    protected static String WAYN_FILE_CACHE;
    protected static String TMP_PHOTO_PATH;
    /**
     * Carries the chosen image between onActivityResult, runUpload and PhotoUploader; its filePath
     * is rewritten to TMP_PHOTO_PATH whenever a re-encoded copy replaces the original.
     */
    protected ImageTool.ImageFileData fileToUpload = new ImageTool.ImageFileData();
    MyLogger logger = new MyLogger("photo_upload");
    boolean isInRegistration;
    boolean isProfileUpload;
    /**
     * Album sent with the upload; stays 0 when the intent has no extras or no album_key.
     */
    int albumKey = 0;

    WaynConnector           wayn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the framework rejects
        // the request.
        this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        // CustomExceptionHandler exception Catcher
        CustomExceptionHandler customExceptionHandler = new
        CustomExceptionHandler();
        // Replaces the uncaught-exception handler for every thread in the process, including the
        // upload thread started later.
        Thread.setDefaultUncaughtExceptionHandler(customExceptionHandler);
        setContentView(R.layout.photo_upload_popup);
        this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_gallery);
        _context = this;
        mActivity = this;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            redirect = (Intent) extras.get("redirect");
            isInRegistration = extras.getBoolean("is_registration", false);
            isProfileUpload = extras.getBoolean("is_profile", false);
            albumKey = extras.getInt("album_key", 0);
        } else {
            redirect = null;
            isInRegistration = false;
            isProfileUpload = false;
        }

        // With external storage at /sdcard this gives /sdcard/wayncache/ and a temp photo of
        // /sdcard/wayncache/wayntmp.jpg.
        WAYN_FILE_CACHE = Environment.getExternalStorageDirectory() + WAYN_FILE_CACHE_DIR;
        TMP_PHOTO_PATH = WAYN_FILE_CACHE + "wayntmp.jpg";
        File waynFileCache = new File(WAYN_FILE_CACHE);
        if (!waynFileCache.exists()) {
            // The .nomedia marker is only created together with a missing directory; an existing
            // directory is left as it is.
            waynFileCache.mkdirs();
            // adding no media file so the photos wont be shown in the
            // gallery
            File waynNoMediaFile = new File(WAYN_FILE_CACHE + ".nomedia");
            try {
                waynNoMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        common = new WaynCommon(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        wayn = new WaynConnector(prefs, "photo_upload_popup");
        
        // camera.
        TableRow newPic = (TableRow) findViewById(R.id.photo_new_button);
        // Devices without a camera get the row hidden instead of a listener.
        if (PhotoTools.hasCamera(_context)) {
            newPic.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Stats.trackEvent(getApplicationContext(), Stats.EventCategory.PHOTO_UPLOAD_POPUP, Stats.EventAction.CLICK, "camera_image_capture");
                    // EXTRA_OUTPUT makes the camera app write the full image to the temp path,
                    // which is why the result handler reads TMP_PHOTO_PATH instead of the returned
                    // intent.
                    Uri photoUri = Uri.fromFile(new File(TMP_PHOTO_PATH));
                    Intent photoCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    photoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(photoCaptureIntent, ACTIVITY_REQUEST_CAMERA);
                }
            });
        } else {
            newPic.setVisibility(View.GONE);
        }

        // gallery.
        TableRow pickPic = (TableRow) findViewById(R.id.photo_gallery_button);
        pickPic.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
    			Stats.trackEvent(getApplicationContext(), Stats.EventCategory.PHOTO_UPLOAD_POPUP, Stats.EventAction.CLICK, "gallery_image_selection");
            	Intent photoPickerIntent = new Intent();
                photoPickerIntent.setType("image/*");
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                // ACTION_GET_CONTENT returns a content URI that may not map to a file, so the
                // gallery route resolves it later through ImageTool.
                startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), ACTIVITY_REQUEST_GALLERY);
            }
        });

        // cancel.
        TableRow cancelPic = (TableRow) findViewById(R.id.photo_cancel_button);
        cancelPic.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
        		Stats.trackEvent(getApplicationContext(), Stats.EventCategory.PHOTO_UPLOAD_POPUP, Stats.EventAction.CLICK, "cancel");
                // Finishing without setResult leaves the caller with a cancelled result.
                finish();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as the user backing out of the camera or the chooser, ends
        // here with no upload and no message.
        if (resultCode == RESULT_OK) {
            if (requestCode == ACTIVITY_REQUEST_CAMERA) {
                // The camera result carries no data of interest; the image is already at the temp
                // path given in EXTRA_OUTPUT.
                fileToUpload.filePath = TMP_PHOTO_PATH;
            } else if (requestCode == ACTIVITY_REQUEST_GALLERY) {
            	fileToUpload.filePath = null;
                // Clearing filePath forces the URI route below even if an earlier camera pick left
                // a path behind.
                fileToUpload.optionalUri = data.getData();
            } else if (requestCode == ACTIVITY_REQUEST_FB) {
            	fileToUpload.filePath = null;
            } else {
                return;
            }
            // A path wins over a URI: camera results go through runUpload, gallery URIs through
            // the AsyncTask, and the FB code only clears the path.
            if(requestCode != ACTIVITY_REQUEST_FB){
            	if(fileToUpload.filePath != null){
            		runUpload();
            	}else if(fileToUpload.optionalUri != null){
            		common.progressShow("Uploading");
            		// The application context is passed because the task outlives no activity
            		// state it needs beyond resolving the URI.
            		new PhotoUploaderAsyncTask(getApplicationContext(), fileToUpload.optionalUri).execute();
            	}
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
		Stats.trackView(this, "PhotoUploadPopUp");
        System.gc();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Validates the file path, then fixes EXIF rotation by re-encoding into the temp JPEG, then
     * starts the upload thread. Every early exit dismisses the progress dialog opened at the
     * start, and most also show a message box. On the thread path, the dialog is left to
     * PhotoUploader's handler.
     */
    protected void runUpload() {
        common.progressShow("Uploading");
        if (fileToUpload.filePath != null) {

            File f = new File(fileToUpload.filePath);
            if (f.exists()) {
                Uri u = Uri.fromFile(f);
                String ext = MimeTypeMap.getFileExtensionFromUrl(u.toString());
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (type != null) {
                    // The MIME type comes only from the file extension, so a file without a
                    // recognised image extension is rejected before any decoding.
                    if (type.startsWith("image/") && !ext.equalsIgnoreCase("db")) {
                        // CheckExif
                        try {
                            String filePath = f.getPath();
                            ExifInterface exif = new ExifInterface(filePath);
                            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                            int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1);
                            // A missing width tag yields -1 and passes, so only a positive EXIF
                            // width under 350 is rejected here; decoded width is checked again
                            // after rotation.
                            if(width < 350 && width > 0){
                            	common.progressDismiss();
                            	common.MsgBox("Image is below the minimum width required of 350 pixels.", null);
                    			return;
                            }
                            int rotate = 0;
                            // Only the three pure rotation values set rotate; normal, flipped or
                            // absent orientations leave 0, and the file is uploaded without
                            // re-encoding.
                            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
                                rotate = 180;
                            else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
                                rotate = 90;
                            else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
                                rotate = 270;
                            if (rotate > 0) {
                                BitmapFactory.Options bmoptions = new BitmapFactory.Options();
                                bmoptions.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(f.getPath(), bmoptions);

                                Bitmap bm;
                                // Small JPEGs are decoded at full size with no resize, since they
                                // are already within 800 by 800.
                                if (bmoptions.outWidth <= UPLOADED_PHOTO_SIZE && bmoptions.outHeight <= UPLOADED_PHOTO_SIZE
                                        && fileToUpload.filePath.toLowerCase().endsWith(".jpg")) {
                                    bm = BitmapFactory.decodeFile(f.getPath());
                                } else {

                                    if (bmoptions.outWidth > 2 * UPLOADED_PHOTO_SIZE || bmoptions.outHeight > 2 * UPLOADED_PHOTO_SIZE) {

                                        // inSampleSize is the larger side divided by 800 with
                                        // integer division; a 4000x3000 image gives 4000/800 = 5,
                                        // and a 1700x900 image gives 2.
                                        int compressDimm = bmoptions.outWidth > bmoptions.outHeight ? bmoptions.outWidth / UPLOADED_PHOTO_SIZE : bmoptions.outHeight
                                                / UPLOADED_PHOTO_SIZE;
                                        BitmapFactory.Options bmoptions2 = new BitmapFactory.Options();
                                        bmoptions2.inSampleSize = compressDimm;
                                        bm = BitmapFactory.decodeFile(f.getPath(), bmoptions2);
                                    } else {
                                        bm = BitmapFactory.decodeFile(f.getPath());
                                    }

                                    if (bm != null) {
                                        // Both the subsampled and the mid-sized decodes, for
                                        // example 1200x900, are passed through resizeBitmap with
                                        // the same 800 limit before rotating.
                                        bm = PhotoTools.resizeBitmap(bm, UPLOADED_PHOTO_SIZE);
                                    }
                                }

                                if (bm != null) { // CheckExif+convert
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(rotate);
                                    // postRotate by 90 or 270 swaps width and height, so a 600x800
                                    // portrait stored sideways becomes 800x600 here.
                                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                                    // The camera original is deleted before the rotated copy is
                                    // written back to the same temp path below.
                                    if (fileToUpload.filePath.equals(TMP_PHOTO_PATH)) {
                                        f.delete();
                                    }

                                    if (bm == null) {
                                        common.progressDismiss();
                                        logger.writeError("runUpload21: problem with selecting image file.");
                                        common.MsgBox("Sorry, there was problem with selecting image file.", null);
                                        return;
                                    }

                                    // Checked after rotation because a quarter turn can make the
                                    // width fall under 350 even when the stored width passed.
                                    if (bm.getWidth() < 350) {
                                        common.progressDismiss();
                                        common.MsgBox("Image is below the minimum width required of 350 pixels.", null);
                                        return;
                                    }

                                    // resave file in wayntmp.jpg
                                    File file = new File(TMP_PHOTO_PATH);
                                    // Quality 80 JPEG overwrites the temp path, and filePath is
                                    // pointed there so PhotoUploader uploads the rotated copy.
                                    FileOutputStream fostream = new FileOutputStream(file);
                                    bm.compress(Bitmap.CompressFormat.JPEG, 80, fostream);
                                    fostream.flush();
                                    fostream.close();
                                    fileToUpload.filePath = TMP_PHOTO_PATH;
                                }
                            }

                        } catch (FileNotFoundException e1) {
                        	common.progressDismiss();
                            e1.printStackTrace();
                            return;
                        } catch (IOException e) {
                        	common.progressDismiss();
                            return;
                        }
                        
                        // uploadPhoto
                        new Thread(new PhotoUploader()).start();
                    } else {
                    	common.progressDismiss();
                    	logger.writeError("runUpload22: problem with selecting image file.");
                        common.MsgBox("Sorry, there was problem with selecting image file.", null);
                    }
                } else {
                	common.progressDismiss();
                    logger.writeError("runUpload23: problem with selecting image file.");
                    common.MsgBox("Sorry, there was problem with selecting image file.", null);
                }
            } else {
            	common.progressDismiss();
    	        logger.writeError("runUpload24: problem with selecting image file.");
                common.MsgBox("Sorry, there was problem with selecting image file.", null);
            }
        } else {
        	common.progressDismiss();
            logger.writeError("runUpload25: problem with selecting image file.");
            common.MsgBox("Sorry, there was problem with selecting image file.", null);
        }
    }

    /**
     * Inner class for the photoUploader thread.
     *
     */
    // Photo Upload Thread.
    protected class PhotoUploader implements Runnable {

        /**
         * Runs on the worker thread. It converts a PNG to a temp JPEG at quality 90 and uploads
         * the file. It deletes the file when it is the temp path, then always posts exactly one
         * message whose obj is the Photo, or null on any failure.
         */
        @Override
        public void run() {

            Message msg = new Message();

            File f = new File(fileToUpload.filePath);
            if (f.exists()) {
                Uri u = Uri.fromFile(f);
                String ext = MimeTypeMap.getFileExtensionFromUrl(u.toString());
                // The PNG branch also replaces f and filePath with the temp path, so the delete
                // step below removes the converted copy rather than the user's PNG.
                if (ext.equalsIgnoreCase("png")) {
                    Bitmap bm = BitmapFactory.decodeFile(fileToUpload.filePath);
                    try {
                        fileToUpload.filePath = TMP_PHOTO_PATH;
                        f = new File(fileToUpload.filePath);
                        FileOutputStream fostream = new FileOutputStream(f);
                        bm.compress(Bitmap.CompressFormat.JPEG, 90, fostream);
                        bm.recycle();
                        fostream.flush();
                        fostream.close();
                    } catch (FileNotFoundException e) {
                    	Stats.trackException(getApplicationContext(), e, "photo_upload_popup_FileNotFoundException", false);
                        e.printStackTrace();
                    } catch (IOException e) {
                    	Stats.trackException(getApplicationContext(), e, "photo_upload_popup_IOException", false);
                        e.printStackTrace();
                    }
                }
                // The upload is a blocking network call, which is why it happens on this worker
                // thread and not the UI thread.
                Photos photos = new Photos(wayn.member_key(), wayn.api);

                // upload.
                Photos.Photo photo = photos.upload(f, wayn.member_key(), albumKey, "", isProfileUpload, null);

                // delete temporary files.
                if (fileToUpload.filePath.equals(TMP_PHOTO_PATH)) {
                    try {
                        f.delete();
                    } catch (Exception e) {
                    	Stats.trackException(getApplicationContext(), e, "photo_upload_popup_file_delete", false);
                        logger.writeError("onActivityResult: file delete error.");
                    }
                }

                // photo uploaded, send message.
                if (photo != null) {
                    // Leaving obj null, for a missing file or a failed upload, is how the handler
                    // tells failure from success.
                    msg.obj = photo;
                }

            } else {
                // photo not uploaded.
                logger.writeError("onActivityResult: file does not exist.");
            }

            // The message is posted to a Handler created during construction of PhotoUploader on
            // the UI thread, so handleMessage runs on the UI thread even though run does not.
            PhotoUploadHandler.sendMessage(msg);
        }

        // Create the Handler
        private Handler PhotoUploadHandler = new Handler(){
            // Dismisses the dialog first, then either returns RESULT_OK and finishes or shows a
            // retry message while the popup stays open.
            @Override
            public void handleMessage(Message msg) {

                // dismiss Dialog.
                common.progressDismiss();

                // return the result on success, alert failure otherwise.
                if (msg.obj != null) {
                    // The extra is a fixed marker; callers only receive confirmation of success,
                    // not the uploaded photo.
                    msg.obj = null;
                    System.gc();
                    final Intent intent = new Intent();
                    intent.putExtra("someValue", "data");
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    common.MsgBox("There was a problem with photo upload. Please try again. ", null);
                }
            }
        };
    }
    
    /**
     * Gallery route: resolves the URI to a readable file, resizes and rotates it into a separate
     * temp file, uploads, and cleans up. The work runs in doInBackground and the result handling
     * in onPostExecute, which Android runs on the UI thread.
     */
    private class PhotoUploaderAsyncTask extends AsyncTask<Void, Void, Boolean> {
    	
    	private Context context;
    	private Uri uri;
    	
    	public PhotoUploaderAsyncTask(Context context, Uri uri){
    		this.context = context;
    		this.uri = uri;
    	}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			// Stays false unless every step, including the upload call, completes without one of
			// the caught exceptions and upload returns a Photo.
			Boolean success = false;
			
	    	// The resolved data may be a temporary copy of the content, flagged by isTemporaryFile
	    	// and deleted after the resized image is saved.
	    	ImageTool.ImageFileData data = ImageTool.getImageFileDataFromUri(context, uri);

			try {
				int imageRotation = ImageTool.getImageRotation(data.filePath);
				String tempImageSavePath = Constants.getTmpImageFileName("PUPUA", 0);
	            Bitmap finalImage;
				// The side limited to 800 is the one that becomes the width after rotating: width
				// for 0 and 180, height for 90 and 270, so a sideways 3000x4000 photo is limited
				// by its height.
				switch (imageRotation) {
					case 0: // top is at the top.
					case 180: // top is at the bottom.
						finalImage = ImageTool.resizeImageByOneDimension(data.filePath, UPLOADED_PHOTO_SIZE, ImageTool.Dimension.WIDTH);
						break;
					case 90: // top is at the left side.
					case 270: // top is at the right side.
			            finalImage = ImageTool.resizeImageByOneDimension(data.filePath, UPLOADED_PHOTO_SIZE, ImageTool.Dimension.HEIGHT);
						break;
					default:
			            finalImage = ImageTool.resizeImageByOneDimension(data.filePath, UPLOADED_PHOTO_SIZE, ImageTool.Dimension.WIDTH);
						break;
				}
				// Rotation 0 skips the extra bitmap copy; any positive value is applied after
				// resizing so the smaller image is the one rotated.
				if (imageRotation > 0) {
					finalImage = ImageTool.rotateBitmap(finalImage, imageRotation);
				}
    	        ImageTool.saveBitmapToFile(finalImage, tempImageSavePath);

    	        File file = new File(tempImageSavePath);

    	        if(data.isTemporaryFile){
					File fileToDelete = new File(data.filePath);
					fileToDelete.delete();
    	        }

				Photos photos = new Photos(wayn.member_key(), wayn.api);
                Photos.Photo photo = photos.upload(file, wayn.member_key(), albumKey, "", isProfileUpload, null);
    	        
    	        // The resized temp file is removed whether or not the upload returned a photo.
    	        file.delete();
    	        success = photo != null;
			} catch (FileNotFoundException e) {
				Log.e("PhotoUploaderAsyncTask_popup", "FileNotFoundException");
				Stats.trackException(getApplicationContext(), e, "photo_upload_popup_FileNotFoundException", false);
			} catch (ImageTool.InvalidImageFormatException e) {
				Log.e("PhotoUploaderAsyncTask_popup", "InvalidImageFormatException");
				Stats.trackException(getApplicationContext(), e, "photo_upload_popup_InvalidImageFormatException", false);
			} catch (IOException e) {
				Log.e("PhotoUploaderAsyncTask_popup", "IOException");
				Stats.trackException(getApplicationContext(), e, "photo_upload_popup_IOException", false);
			} catch (IllegalArgumentException e) {
				Log.e("PhotoUploaderAsyncTask_popup", "IllegalArgumentException");
				Stats.trackException(getApplicationContext(), e, "photo_upload_popup_IllegalArgumentException", false);
			}
			
			// Exceptions other than the four caught types are not handled here.
			return success;
		}

        @Override
		protected void onPostExecute(Boolean success) {
        	
            // Runs on the UI thread, so dismissing the dialog, setting the result and finishing
            // are allowed here; failure keeps the popup open for another try.
            common.progressDismiss();

            if(success){
	            System.gc();
	            final Intent intent = new Intent();
	            intent.putExtra("someValue", "data");
	            setResult(Activity.RESULT_OK, intent);
	            finish();
            }else{
	            common.MsgBox("There was a problem with photo upload. Please try again. ", null);
            }
		}
    }
    
}
