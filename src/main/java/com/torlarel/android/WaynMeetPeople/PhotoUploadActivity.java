/*
 * Lets a member add a photo from the camera, the gallery or their Facebook profile picture,
 * uploads it to their account, then either closes or, during registration, moves on to device
 * contact import. onCreate reads the launch extras, prepares an external-storage cache folder and
 * wires each button to startActivityForResult or the Facebook authorize flow. onActivityResult
 * sends camera results to runUpload, which fixes EXIF rotation on the UI thread and hands off to
 * the PhotoUploader thread, and sends gallery results to PhotoUploaderAsyncTask; both end in
 * doRedirect. The Facebook listener reads the profile picture URL, asks the server to import it
 * and then links the accounts. The fileToUpload holder and the static TMP_PHOTO_PATH are shared by
 * these steps, and TMP_PHOTO_PATH is first set in onCreate.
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
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.androidquery.AQuery;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.analytics.tracking.android.EasyTracker;
import com.torlarel.android.WaynMeetPeople.lib.Constants;
import com.torlarel.android.WaynMeetPeople.lib.CustomExceptionHandler;
import com.torlarel.android.WaynMeetPeople.lib.MyLogger;
import com.torlarel.android.WaynMeetPeople.lib.PhotoTools;
import com.torlarel.android.WaynMeetPeople.lib.Photos;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;
import com.torlarel.android.WaynMeetPeople.util.ImageTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUploadActivity extends SherlockActivity {

	/**
	 * Both point to this activity: mActivity is handed to facebook.authorize, while _context
	 * starts intents and feeds AQuery.
	 */
	Activity mActivity;
	Context _context;
	SharedPreferences prefs;
	WaynConnector wayn;
	WaynCommon common;
	/**
	 * Taken from the "redirect" extra and only forwarded, unchanged, to WaynAndroidActivity by
	 * onBackPressed and showFindFriends.
	 */
	Intent redirect;
	File mTempFile;
	/**
	 * True when launched with "is_registration"; back, cancel and a finished upload then lead to
	 * contact import instead of just finishing.
	 */
	boolean isInRegistration;
	/**
	 * Sent as the profile flag with every upload; on success the new photo key is also stored
	 * through WCommon.setProfilePhotoKey.
	 */
	boolean isProfileUpload;
	/**
	 * Only looked up when the member already has a profile photo; MemberLoader's handler loads the
	 * current thumbnail into it.
	 */
	ImageView profileImg;

	/**
	 * Distinguish results in onActivityResult; the Facebook code is also passed to
	 * facebook.authorize so its login result comes back there.
	 */
	protected static final int ACTIVITY_REQUEST_CAMERA = 1;
	protected static final int ACTIVITY_REQUEST_GALLERY = 2;
	protected static final int ACTIVITY_REQUEST_FB = 3;

	/**
	 * Target size in pixels: runUpload resizes toward it and PhotoUploaderAsyncTask scales one
	 * dimension to it.
	 */
	protected static final int UPLOADED_PHOTO_SIZE = 800;
	/**
	 * Static, so every instance shares these paths; both are rebuilt in onCreate and again before
	 * each camera capture.
	 */
	protected static String WAYN_FILE_CACHE_DIR = "/wayncache/";
	protected static String WAYN_FILE_CACHE = null;
	protected static String TMP_PHOTO_PATH;

	/**
	 * Holds either a file path (camera, or a re-encoded temp file) or a gallery Uri;
	 * onActivityResult tests filePath first, so gallery results clear it.
	 */
	protected ImageTool.ImageFileData fileToUpload = new ImageTool.ImageFileData();

	MyLogger logger = new MyLogger("photo_upload");

	@Override
	public void onBackPressed() {
		// Back during registration does not return to the previous screen; it opens the import
		// results with the same extras as showFindFriends except "is_registration", clearing
		// activities above the target.
		if (isInRegistration){
			Intent myIntent = new Intent(_context, WaynAndroidActivity.class);
			myIntent.putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, WaynAndroidActivity.FragmentType.IMPORT_RESULTS);
			myIntent.putExtra("device_import", true);
			myIntent.putExtra("service_name", "mobile_device_android");
			myIntent.putExtra("redirect", redirect);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent.putExtra("find_device_contacts", true);
			_context.startActivity(myIntent);
			finish();
		} else {
			super.onBackPressed();
		}
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs a process-wide default handler for uncaught exceptions each time this activity
        // is created.
        CustomExceptionHandler customExceptionHandler = new CustomExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(customExceptionHandler);
        setContentView(R.layout.photo_upload);
        _context = PhotoUploadActivity.this;
        mActivity = PhotoUploadActivity.this;
        common = new WaynCommon(PhotoUploadActivity.this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        wayn = new WaynConnector(prefs, "photo_upload");

        Bundle extras = getIntent().getExtras();
        // Without extras there is no redirect and the screen behaves as a plain picker that
        // finishes after upload.
        if(extras != null){
        	redirect = (Intent) extras.get("redirect");
        	isInRegistration = extras.getBoolean("is_registration", false);
        }else{
        	redirect = null;
        	isInRegistration = false;
        }

        boolean hasProfilePhoto = extras != null && extras.getBoolean("has_profile_photo", false);
        // Read through toString and Boolean.parseBoolean, so either a Boolean true or the string
        // "true" in any case selects profile mode.
        isProfileUpload = extras != null && Boolean.parseBoolean(extras.get("is_profile").toString());

        // The cache folder sits under external storage; on first creation a ".nomedia" file is
        // added, and if that fails here it is only logged.
        WAYN_FILE_CACHE = Environment.getExternalStorageDirectory() + WAYN_FILE_CACHE_DIR;
        TMP_PHOTO_PATH = WAYN_FILE_CACHE + "wayntmp.jpg";
        File waynCache = new File(WAYN_FILE_CACHE);
        Log.d("UPLOAD create dir", waynCache.getPath());
        if(!waynCache.exists()) {
        	waynCache.mkdirs();
            // adding this to stop gallery from indexing the folder.
            File nomedia = new File(WAYN_FILE_CACHE +".nomedia");
            try {
				nomedia.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
				Log.e("UPLOAD", "tmp file not created");
			}
        }
        // Profile mode: with no photo yet the extra subtext is shown; with one, the camera art is
        // swapped for the current photo, which MemberLoader fetches off the UI thread.
        if (isProfileUpload){
        	TextView mainText = (TextView)findViewById(R.id.photo_upload_text);
        	WCommon.setMediumFont(mainText);
        	if (!hasProfilePhoto){
                TextView subText = (TextView) findViewById(R.id.photo_upload_subtext);
                WCommon.setLightFont(subText);
                subText.setVisibility(View.VISIBLE);
        	} else {
        		mainText.setText("CHANGE YOUR PROFILE PHOTO");
        		ImageView cameraIm = (ImageView)findViewById(R.id.camera_image_id);
        		profileImg = (ImageView)findViewById(R.id.profile_image_id);
        		cameraIm.setVisibility(View.GONE);
        		profileImg.setVisibility(View.VISIBLE);
        		RelativeLayout picContainer = (RelativeLayout)findViewById(R.id.profilepic_container);
        		picContainer.setVisibility(View.VISIBLE);
        		new Thread(new MemberLoader()).start();
        	}
        }
        Button takeNewButton = (Button) findViewById(R.id.photo_new_button);
        // The camera button appears only when PhotoTools.hasCamera reports a camera; otherwise it
        // is hidden.
        if(PhotoTools.hasCamera(_context)){//Open the camera from the app
    		WCommon.setMediumFont(takeNewButton);
        	takeNewButton.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			Stats.trackEvent(getApplicationContext(), Stats.EventCategory.PHOTO_UPLOAD,
        							Stats.EventAction.CLICK, "camera_image_capture");
        			// define the file-name to save photo taken by Camera activity
        			WAYN_FILE_CACHE = Environment.getExternalStorageDirectory() + WAYN_FILE_CACHE_DIR;
        			TMP_PHOTO_PATH = WAYN_FILE_CACHE + "wayntmp.jpg";
        			File waynCache = new File(WAYN_FILE_CACHE);
        			Log.d("UPLOAD create dir", waynCache.getPath());
        			if(!waynCache.exists()) {
        				waynCache.mkdirs();
        				// adding this to stop gallery from indexing the folder.
        				File nomedia = new File(WAYN_FILE_CACHE +".nomedia");
        				try {
        					nomedia.createNewFile();
        				} catch (IOException e) {
        					e.printStackTrace();
        					Log.e("UPLOAD", "tmp file not created");
        					common.MsgBox("There was a problem with photo upload. Please try again. ", null);
        					return;
        				}
        			}

        		    // The camera writes the full image to this file through EXTRA_OUTPUT, so
        		    // onActivityResult reads TMP_PHOTO_PATH rather than the returned intent's
        		    // data.
        		    Uri outputFileUri = Uri.fromFile(new File(TMP_PHOTO_PATH));

        			Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        			startActivityForResult(cameraIntent, ACTIVITY_REQUEST_CAMERA);
        		}
        	});
        }
        else{//hide camera button
        	takeNewButton.setVisibility(View.GONE);
        }

        Button galleryButton = (Button) findViewById(R.id.photo_gallery_button);
        WCommon.setMediumFont(galleryButton);
        galleryButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Stats.trackEvent(getApplicationContext(), Stats.EventCategory.PHOTO_UPLOAD,
        						Stats.EventAction.CLICK, "gallery_image_selection");
        		Intent intent = new Intent();
        		//restricts the selection to images
        		intent.setType("image/*");
        		//allows to select data and return it
        		intent.setAction(Intent.ACTION_GET_CONTENT);
        		//starts new activity to select file and return data
        		startActivityForResult(Intent.createChooser(intent,"Select Picture"), ACTIVITY_REQUEST_GALLERY);
        	}
        });

        Button fbButton = (Button) findViewById(R.id.photo_fb_button);
        WCommon.setMediumFont(fbButton);
        fbButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Stats.trackEvent(getApplicationContext(), Stats.EventCategory.PHOTO_UPLOAD, Stats.EventAction.CLICK, "facebook");
        		// The login result first reaches onActivityResult as ACTIVITY_REQUEST_FB;
        		// authorizeCallback there then drives FBdialog.
        		facebook.authorize(mActivity, Constants.FBPerms, ACTIVITY_REQUEST_FB, FBdialog);
        	}
        });
        // Registration mode adds a cancel button that skips the upload via showFindFriends, hides
        // the camera art and gives the subtext a 10-pixel bottom margin.
        if (isInRegistration){
        	Button cancelButton = (Button) findViewById(R.id.photo_cancel_button);
            WCommon.setMediumFont(cancelButton);
            ImageView cameraIm = (ImageView)findViewById(R.id.camera_image_id);
    		cameraIm.setVisibility(View.GONE);
    		TextView addText = (TextView)findViewById(R.id.photo_upload_subtext);
    		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          	llp.setMargins(0, 0, 0, 10);
            addText.setLayoutParams(llp);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		Stats.trackEvent(getApplicationContext(), Stats.EventCategory.PHOTO_UPLOAD, Stats.EventAction.CLICK, "cancel");
	        		showFindFriends();
	        	}
	        });
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	    super.onActivityResult(requestCode, resultCode, data);
	    Log.d("UPLOAD from camera", "start activity result");
	    // Only RESULT_OK is handled, so a cancelled camera or picker does nothing; unknown request
	    // codes return before any upload starts.
	    if(resultCode == RESULT_OK){
	    	if(requestCode == ACTIVITY_REQUEST_CAMERA) {
	    		// camera
	    		fileToUpload.filePath = TMP_PHOTO_PATH;
	    		Log.d("UPLOAD from camera", fileToUpload.filePath);
	    	} else if(requestCode == ACTIVITY_REQUEST_GALLERY) {
	    		// Clearing filePath makes the dispatch below take the Uri route even if an earlier
	    		// camera upload left a path behind.
	    		Uri selectedImageUri = data.getData();
	    		fileToUpload.optionalUri = selectedImageUri;
	    		fileToUpload.filePath = null;
	    	} else if(requestCode == ACTIVITY_REQUEST_FB) {
    			// No local upload starts for Facebook; the SDK hands the result to FBdialog, which
    			// does the import itself.
    			facebook.authorizeCallback(requestCode, resultCode, data);
    			fileToUpload.filePath = null;
    		} else {
	    		return;
	    	}
            // A file path goes through runUpload and a PhotoUploader thread; a content Uri goes
            // through PhotoUploaderAsyncTask, which resolves it to a file first.
            if (requestCode != ACTIVITY_REQUEST_FB){
	            if (fileToUpload.filePath != null) {
	            	runUpload();
	            } else if (fileToUpload.optionalUri != null) {
	            	Log.d("UPLOAD runUpload", "start");
	            	common.progressShow("Uploading");
	            	new PhotoUploaderAsyncTask(getApplicationContext(), fileToUpload.optionalUri).execute();
	            }
            }
	    }
	}

    @Override
	public void onStart() {
		super.onStart();
		Stats.trackView(this, "PhotoUpload");
		// During registration the home-as-up option is left out; both modes use the custom action
		// bar titled "Photos".
		if(isInRegistration) {
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
		} else {
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
		}
	    getSupportActionBar().setCustomView(R.layout.action_bar);
	    TextView titleView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
	    titleView.setText("Photos");
	    WCommon.setBoldFont(titleView);
	    System.gc();
	}

    @Override
	public void onStop() {
		super.onStop();
		// Ends the EasyTracker session for this activity as it leaves the screen.
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Runs on the UI thread: checks that filePath names an existing file whose extension maps to
	 * an image MIME type other than "db", re-encodes it if EXIF says it is rotated, then starts
	 * PhotoUploader. Each failed check dismisses the progress dialog and shows the same message;
	 * the runUpload2 to runUpload5 log tags tell which check failed.
	 */
	protected void runUpload(){
        Log.d("UPLOAD runUpload", "start");
		common.progressShow("Uploading");
		if(fileToUpload.filePath != null){
			Log.d("UPLOAD runUpload", "file is not null");
			File file = new File(fileToUpload.filePath);
			if(file.exists()){
				Log.d("UPLOAD runUpload", "file exists");
				Uri fileUri = Uri.fromFile(file);
				// The type comes from the extension alone, not the content: "wayntmp.jpg" gives
				// "jpg" and then "image/jpeg".
				String extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				if(mimeType != null){
					if (mimeType.startsWith("image/") && !extension.equalsIgnoreCase("db")) {
						// it is an image
						try {
							String filePath = file.getPath();
						    ExifInterface exif = new ExifInterface(filePath);
						    // Only the 90, 180 and 270 rotate tags lead to re-encoding; any other
						    // value, including the -1 default for a missing tag, uploads the file
						    // as it is.
						    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
						    int rotationAngle = 0;
						    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
						    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
						    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
						    if (rotationAngle > 0){
								BitmapFactory.Options bmoptions = new BitmapFactory.Options();
								// Reads only the dimensions without allocating pixels, so the size
								// checks below cost no memory for the image.
								bmoptions.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(file.getPath(), bmoptions);
								Bitmap bm;

								int bitmapWidth = bmoptions.outWidth;
								int bitmapHeight = bmoptions.outHeight;

								// Three cases: a .jpg of at most 800 on both sides decodes as is;
								// up to 1600 on both sides decodes fully then resizes; anything
								// larger decodes subsampled then resizes. A 700x500 PNG skips the
								// first case and is resized.
								if(bitmapWidth <= UPLOADED_PHOTO_SIZE && bitmapHeight <= UPLOADED_PHOTO_SIZE && fileToUpload.filePath.toLowerCase().endsWith(".jpg")){
									bm = BitmapFactory.decodeFile(file.getPath());
								} else {
									if (bitmapWidth <= 1600 && bitmapHeight <= 1600) {
										bm = BitmapFactory.decodeFile(file.getPath());
									} else {
										// large image: decode with a reduced sample size first
										int scaleToUse;
										if(bitmapWidth > bitmapHeight) {
											// Integer division truncates: 3264x2448 gives 3264 /
											// 800 = 4, so the decoder reads about 816x612 before
											// resizeBitmap; 1700x900 gives 2.
											scaleToUse = bitmapWidth / UPLOADED_PHOTO_SIZE;
										} else {
											scaleToUse =bitmapHeight/UPLOADED_PHOTO_SIZE;
										}

										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inSampleSize = scaleToUse;
										bm = BitmapFactory.decodeFile(file.getPath(), options);
									}

									if(bm != null) {
										bm = PhotoTools.resizeBitmap(bm,UPLOADED_PHOTO_SIZE);
									}
								}

								if (bm != null){
									// Rotation uses postRotate with filtering; a 90 degree turn
									// swaps width and height, so the width check below applies to
									// the image as it will be shown.
									Matrix matrix = new Matrix();
									matrix.postRotate(rotationAngle);
									bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
									// The source is removed only when it is the shared temp file;
									// the rotated result is written back to that same path below.
									if (fileToUpload.filePath.equals(TMP_PHOTO_PATH)) file.delete();
									if(bm == null){
										common.progressDismiss();
										logger.writeError("runUpload21: problem with selecting image file.");
										common.MsgBox("Sorry, there was problem with selecting image file.", null);
										return;
									}
									// Images narrower than 350 pixels after resize and rotation
									// are refused, for example a 300x500 portrait.
									if (bm.getWidth() < 350){
										common.progressDismiss();
										common.MsgBox("Image is below the minimum width required of 350 pixels.", null);
										return;
									}
									// Saves the rotated bitmap as JPEG quality 80 at
									// TMP_PHOTO_PATH and repoints fileToUpload there, so
									// PhotoUploader deletes it after uploading.
									file = new File(TMP_PHOTO_PATH);
								    FileOutputStream filestream = new FileOutputStream(file);
								    bm.compress(Bitmap.CompressFormat.JPEG, 80, filestream);
								    filestream.flush();
								    filestream.close();
								    fileToUpload.filePath = TMP_PHOTO_PATH;
								}
						    }
						    Log.d("UPLOAD runUpload", "before uploader thread");
						    // The network upload runs on a plain thread; the progress dialog stays
						    // up until PhotoUploadHandler dismisses it.
						    new Thread(new PhotoUploader()).start();
						} catch (FileNotFoundException e) {
							common.progressDismiss();
							e.printStackTrace();
							return;
						} catch (IOException e1) {
							common.progressDismiss();
							return;
						}
				    } else {
				    	common.progressDismiss();
						logger.writeError("runUpload2: problem with selecting image file.");
						common.MsgBox("Sorry, there was problem with selecting image file.", null);
				    }
				}else{
					common.progressDismiss();
					logger.writeError("runUpload3: problem with selecting image file.");
					common.MsgBox("Sorry, there was problem with selecting image file.", null);
				}
			}else{
				common.progressDismiss();
				logger.writeError("runUpload4: problem with selecting image file.");
				common.MsgBox("Sorry, there was problem with selecting image file.", null);
			}
		}else{
			common.progressDismiss();
			logger.writeError("runUpload5: problem with selecting image file.");
			common.MsgBox("Sorry, there was problem with selecting image file.", null);
		}

	}

	/**
	 * Runs off the UI thread: optionally re-encodes a PNG, uploads the file and posts a Message
	 * whose obj is the uploaded photo, or null when the file was missing or the upload returned
	 * nothing.
	 */
	protected class PhotoUploader implements Runnable {

		@Override
		public void run() {
			Log.d("UPLOAD PhotoUploader", "start");
			Message msg = new Message();
	    	File file = new File(fileToUpload.filePath);
	    	if(file.exists()){
	    		Log.d("UPLOAD PhotoUploader", "file exists");
	    		Uri fileUri = Uri.fromFile(file);
	    		String fileExtension;
	    		fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
	    		// A PNG is re-encoded as JPEG quality 90 at TMP_PHOTO_PATH; filePath is repointed
	    		// first so the temp-file cleanup below removes it.
	    		if(fileExtension.equalsIgnoreCase("png")){
	    			Bitmap bmpOriginal  = BitmapFactory.decodeFile(fileToUpload.filePath);
	    		    try {
	    		    	//re-encode the PNG as JPEG
	    		    	fileToUpload.filePath = TMP_PHOTO_PATH;
	    		    	file = new File(fileToUpload.filePath);
	    		    	FileOutputStream filestream = new FileOutputStream(file);
	    				bmpOriginal.compress(Bitmap.CompressFormat.JPEG, 90, filestream);
					    bmpOriginal.recycle();
					    filestream.flush();
					    filestream.close();
					} catch (FileNotFoundException e) {
						Stats.trackException(getApplicationContext(), e, "photo_upload_FileNotFoundException", false);
						e.printStackTrace();
					} catch (IOException e) {
						Stats.trackException(getApplicationContext(), e, "photo_upload_IOException", false);
						e.printStackTrace();
					}
	    		}
	    	    Photos photos = new Photos(wayn.member_key(), wayn.api);
	    	    Log.d("UPLOAD PhotoUploader", "before upload");
	    	    Photos.Photo photo = photos.upload(file, wayn.member_key(), 0, "", isProfileUpload, null);
	    	    Log.d("UPLOAD PhotoUploader", "after upload");
	    	    // Only the shared temp file is deleted, so a user's own file is left alone.
	    	    if (fileToUpload.filePath.equals(TMP_PHOTO_PATH)){
		    		//delete temp file
	    	    	try{
		    			file.delete();
		    		}catch (Exception ex) {
		    			Stats.trackException(getApplicationContext(), ex, "photo_upload_file_delete", false);
		    			logger.writeError("onActivityResult: file delete error.");
		    		}
	    		}
	    	    if(photo != null){
	    	    	msg.obj = photo;
	    	    }
	    	}else{
	    		logger.writeError("onActivityResult: file does not exist.");
	    	}

	    	// Posted on every outcome so the handler always dismisses the progress dialog.
	    	PhotoUploadHandler.sendMessage(msg);
		}

		/**
		 * Created as a field when PhotoUploader is built in runUpload on the UI thread, so the
		 * no-argument Handler binds to the main looper and handleMessage runs there.
		 */
		private Handler PhotoUploadHandler = new Handler() {
            public void handleMessage(Message msg) {
            	common.progressDismiss();
        		if (msg.obj != null){
        			// For profile uploads the new photo key is stored; any exception here is
        			// swallowed so navigation still proceeds.
        			if (isProfileUpload){
        				try {
	        				Photos.Photo photo = (Photos.Photo)msg.obj;
	        				if (photo != null)WCommon.setProfilePhotoKey(photo.key());
        				} catch (Exception e) {
						}
        			}
        			msg.obj = null;
        			System.gc();
        			doRedirect();
        		}else{
        			common.MsgBox("There was a problem with photo upload. Please try again. ", null);
        		}
            }
        };
	}
	
	/**
	 * Gallery path: resolves the Uri to a file with ImageTool, scales one side to 800 and rotates
	 * by the EXIF angle, saves to a temp file, uploads and deletes it. Returns true only when the
	 * server returned a photo; every caught exception yields false.
	 */
	private class PhotoUploaderAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private Context context;
		private Uri uri;

		public PhotoUploaderAsyncTask(Context context, Uri uri) {
			this.context = context;
			this.uri = uri;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean success = false;
			ImageTool.ImageFileData data = ImageTool.getImageFileDataFromUri(context, uri);
			try {
				int imageRotation = ImageTool.getImageRotation(data.filePath);
				String filePath = Constants.getTmpImageFileName("PUPUA", 0);
				Bitmap bitmap;
				
				// For 90 and 270 the HEIGHT is passed to the resize because the rotation below
				// swaps the axes; 0, 180 and any other value use WIDTH.
				switch (imageRotation){
				case 90:
				case 270:
					bitmap = ImageTool.resizeImageByOneDimension(data.filePath, UPLOADED_PHOTO_SIZE, ImageTool.Dimension.HEIGHT);
					break;
				case 0:
				case 180: 
					bitmap = ImageTool.resizeImageByOneDimension(data.filePath, UPLOADED_PHOTO_SIZE, ImageTool.Dimension.WIDTH);
					break;
				default:
					bitmap = ImageTool.resizeImageByOneDimension(data.filePath, UPLOADED_PHOTO_SIZE, ImageTool.Dimension.WIDTH);
					break;
				}
				if (imageRotation > 0) {
					bitmap = ImageTool.rotateBitmap(bitmap, imageRotation);
				}
				

				ImageTool.saveBitmapToFile(bitmap, filePath);
				File file = new File(filePath);

				// remove the temporary copy of the source image
				if (data.isTemporaryFile) {
					File oldFile = new File(data.filePath);
					oldFile.delete();
				}

				Photos photos = new Photos(wayn.member_key(), wayn.api);
				Photos.Photo photo = photos.upload(file, wayn.member_key(), 0, "", isProfileUpload, null);

				// Unlike PhotoUploader, the profile key is stored here on the background thread
				// before the result reaches the UI.
				if (photo != null) {
					if (isProfileUpload) {
						WCommon.setProfilePhotoKey(photo.key());
					}
				}

				// The scaled file is removed once upload returns, whatever its result.
				file.delete();
				success = photo != null;
			} catch (FileNotFoundException e) {
				Stats.trackException(getApplicationContext(), e, "photo_upload_FileNotFoundException", false);
			} catch (ImageTool.InvalidImageFormatException e) {
				Stats.trackException(getApplicationContext(), e, "photo_upload_InvalidImageFormatException", false);
			} catch (IOException e) {
				Stats.trackException(getApplicationContext(), e, "photo_upload_IOException", false);
			} catch (IllegalArgumentException e) {
				Stats.trackException(getApplicationContext(), e, "photo_upload_IllegalArgumentExcetion", false);
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			// Runs on the UI thread: dismisses the dialog, then leaves through doRedirect or shows
			// the retry message.
			common.progressDismiss();
			if (isSuccess) {
				System.gc();
				doRedirect();
			} else {
				common.MsgBox("There was a problem with photo upload. Please try again. ", null);
			}
		}
	}

	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	/**
	 * Receives the outcome of facebook.authorize, started by the Facebook button.
	 */
	Facebook.DialogListener FBdialog = new Facebook.DialogListener() {
		@Override
		public void onComplete(Bundle values) {
			common.progressShow("Uploading");
			new AsyncTask<Void, Void, String>() {
				String fb_uid, access_token;
				long acces_expiration;

			    @Override
			    protected String doInBackground(Void... voids) {
			    	String errorText = null;
			    	SharedPreferences.Editor saved_values = prefs.edit();
			    	try {
			    	    Bundle params = new Bundle();
			    	    params.putString("method", "fql.query");
			    	    params.putString("query", "SELECT uid, pic_big FROM user WHERE uid=me()");
			    	    String response = facebook.request(params);
			    	    
			    	    // The FQL reply is a bare JSON array; wrapping it as {"data": ...} lets
			    	    // JSONObject parse it, and the first row is taken.
			    	    response = "{\"data\":"+response+"}";
			    	    JSONObject jresultObject = new JSONObject(response);
			    	    JSONArray jresults = jresultObject.getJSONArray("data");
			    	    jresultObject = jresults.getJSONObject(0);

			    	    fb_uid = jresultObject.getString("uid");
			    	    String photo_url = jresultObject.getString("pic_big");

			    	    access_token = facebook.getAccessToken();
			    	    // getAccessExpires is in milliseconds and is stored in seconds, so
			    	    // 3,600,000 becomes 3,600.
			    	    acces_expiration = facebook.getAccessExpires()/1000;
			    	    saved_values.putString("access_token", access_token);
			    	    saved_values.putLong("access_expires", acces_expiration);
			    	    saved_values.commit();
			    	    // A pic_big URL containing ".gif" is treated as having no profile photo
			    	    // and nothing is imported.
			    	    if (photo_url.contains(".gif")){
			    	    	errorText = "You have no profile photo on Facebook";
			    	    } else {
			    	    	// Runs on this background thread and calls doRedirect itself when the
			    	    	// server accepts the import.
			    	    	boolean result = photoFromUrlSynchronized(photo_url);
				    	    if(!result){
				    	    	errorText = "There was a problem with photo upload. Please try again. ";
				    	    }
			    	    }
			    	    facebook.logout(_context);
	    	    	} catch (MalformedURLException e) {
	    	    		 logger.writeError("FBphoto: login - "+logger.stackTraceToString(e));
	    	    		 e.printStackTrace();
	    	    		 errorText = "There was a problem with photo upload. Please try again. ";
	    			} catch (JSONException e) {
	    				logger.writeError("FBphoto: login - "+logger.stackTraceToString(e));
	    				e.printStackTrace();
	    				errorText = "There was a problem with photo upload. Please try again. ";
	    			}catch (IOException e) {
	    				logger.writeError("FBphoto: login - "+logger.stackTraceToString(e));
				   		e.printStackTrace();
	    				errorText = "There was a problem with photo upload. Please try again. ";				   
	    	    	}
			    	return errorText;
			    }

			    @Override
			    protected void onPostExecute(String errorText) {
			    	common.progressDismiss();
			    	// Linking runs only when the Facebook id and token were read.
			    	if (fb_uid != null && access_token != null) {
			    		// Linking needs only the uid and token, so it also runs when the photo
			    		// import failed; the expiry is passed as a string.
			    		Thread fbthread = new Thread(new LinkAccountsThread( wayn.member_key(),fb_uid,access_token,String.valueOf(acces_expiration)));
						fbthread.start();
			    	}
			    	if(errorText != null){
			    		// Facebook failures appear as a Toast, while the other paths use MsgBox.
			    		Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_LONG).show();
			    	}
			    }
			}.execute();

		}
		@Override
		public void onFacebookError(FacebookError error) {
			logger.writeError("FBphoto: login - "+error.getErrorType());
			common.MsgBox("There was a problem with photo upload. Please try again. ", null);
		}
		@Override
		public void onError(DialogError e) {
			logger.writeError("FBphoto: url failed - "+logger.stackTraceToString(e));
			common.MsgBox("There was a problem with photo upload. Please try again. ", null);
			
		}
		@Override
		public void onCancel() {
			Stats.trackEvent(getApplicationContext(), Stats.EventCategory.PHOTO_UPLOAD, Stats.EventAction.OTHER, "FBphoto_canceled");
		}
	};

	/**
	 * Calls linkFBAccount on its own thread, then posts an empty message to a handler that does
	 * nothing with it.
	 */
	private class LinkAccountsThread implements Runnable {
		int memberKey;
		String facebookKey;
		String facebookToken;
		String acces_expiration;
		public LinkAccountsThread(int member_key, String facebook_key,
				String facebook_token, String facebook_token_expire_time) {
			super();
			this.memberKey = member_key;
			this.facebookKey = facebook_key;
			this.facebookToken = facebook_token;
			this.acces_expiration = facebook_token_expire_time;
		}
		public void run() {
			wayn.api.linkFBAccount( memberKey, facebookKey,
				 facebookToken,  acces_expiration);
			LinkAccountsHandler.sendEmptyMessage(0);
		}
		private Handler LinkAccountsHandler = new Handler() {
            public void handleMessage(Message msg) {
            }
        };
	}
	/**
	 * Fetches the member JSON on a worker thread into m; the handler, bound to the UI thread
	 * because this runnable is built in onCreate, reads m after the message arrives.
	 */
	private class MemberLoader implements Runnable {

		@Override
		public void run() {
			m = wayn.api.getMember(wayn.member_key());
			MemberHandler.sendEmptyMessage(0);
		}
		JSONObject m;
		private Handler MemberHandler = new Handler() {
	            public void handleMessage(Message msg) {
	            	if (m != null){
	            		try{
	            			// "profile_photo_thumb" is loaded into profileImg with AQuery; a
	            			// missing key or any other error is only logged.
	            			String profilePhotoURL = m.getString("profile_photo_thumb");
	            			AQuery aq = new AQuery(_context);
	                    	aq.id(profileImg).image(profilePhotoURL, false, false,0,0,null, -1);
	                    } catch (Exception e) {
	                    	logger.writeError("Cant load member data - " + logger.stackTraceToString(e));
	            		}
	            	} else {
	            		logger.writeError("Cant load member data");
	            	}
	            }
	        	
	        };
	}
	/**
	 * Asynchronous form of the Facebook import: shows the progress dialog and runs
	 * PhotoFromUrlThread, whose handler dismisses it.
	 */
	private void getPhotoFromFB (String photoURL){
		common.progressShow("Uploading");
		Thread thread =  new Thread(new PhotoFromUrlThread(photoURL));
		thread.start();
	}
	private class PhotoFromUrlThread implements Runnable {
		String photoURL;
		boolean responseOK;

		public PhotoFromUrlThread(String  photo_url) {
			super();
			this.photoURL = photo_url;
		}
		/**
		 * The last path segment becomes the file name, so ".../abc/photo_n.jpg" gives
		 * "photo_n.jpg"; a URL of only slashes such as "/" splits to an empty array and keeps
		 * "androidfbphoto.jpg".
		 */
		public void run() {
			String possibleName = "androidfbphoto.jpg";
			String [] separated = photoURL.split("/");
			int arrSize = separated.length;
			if(arrSize > 0){
				possibleName = separated[arrSize-1];
			}
			// Asks the server to fetch the picture by URL; the boolean result is read by the
			// handler once the empty message arrives on the UI thread.
			responseOK = wayn.api.photoUploadFromURL(wayn.member_key(), photoURL, possibleName, true);
			PhotoFromUrlHandler.sendEmptyMessage(0);
		}
		private Handler PhotoFromUrlHandler = new Handler() {
            public void handleMessage(Message msg) {
            	common.progressDismiss();
            	if(responseOK){
            		doRedirect();
            	}else{
        			common.MsgBox("There was a problem with photo upload. Please try again. ", null);
        		}

            }
        };
	}
	/**
	 * Blocking form of the same import, called from FBdialog's background task: same file-name
	 * rule, doRedirect on success, and the result returned so the caller picks the error text.
	 */
	private boolean photoFromUrlSynchronized(String photoURL){
		String [] separated = photoURL.split("/");
		String possibleName = "androidfbphoto.jpg";
		int arrSize = separated.length;
		if(arrSize > 0){
			possibleName = separated[arrSize-1];
		}
		boolean responseOK = wayn.api.photoUploadFromURL(wayn.member_key(), photoURL, possibleName, true);
		if(responseOK){
        		doRedirect();
		}
		return responseOK;
	}
	/**
	 * Common exit after a successful upload: contact import during registration, otherwise simply
	 * close this screen.
	 */
	private void doRedirect(){
		if(isInRegistration){
			showFindFriends();
		}else{
			finish();
		}
	}
	private void showFindFriends() {
		// Opens the import-results screen with device-contact extras and "is_registration" true,
		// forwarding redirect, clearing activities above it and finishing this one.
		Intent myIntent = new Intent(_context, WaynAndroidActivity.class);
		myIntent.putExtra(WaynAndroidActivity.FRAGMENT_TO_SET_KEY, WaynAndroidActivity.FragmentType.IMPORT_RESULTS);
		myIntent.putExtra("device_import", true);
		myIntent.putExtra("is_registration", true);
		myIntent.putExtra("service_name", "mobile_device_android");
		myIntent.putExtra("redirect", redirect);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.putExtra("find_device_contacts", true);
		_context.startActivity(myIntent);
		finish();
	}
}
