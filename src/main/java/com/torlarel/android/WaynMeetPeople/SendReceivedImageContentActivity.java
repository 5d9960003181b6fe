/*
 * Takes images shared to the app through single or multiple send intents, shrinks and rotates each
 * one into a temporary file, uploads them one at a time with progress on screen, then shows how
 * many were sent and closes. The activity collects the image URIs and adds a UIFragment once. That
 * fragment adds a retained WorkerFragment under a tag, with itself as target. The worker checks
 * the login and starts an ImageUploadAsyncTask, whose published progress is drawn by updateScreen
 * only while views are attached. The cancel button sets a flag that both task loops check, and
 * that the upload call can see through isConnectionCancelled.
 */
package com.torlarel.android.WaynMeetPeople;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlarel.android.WaynMeetPeople.lib.Constants;
import com.torlarel.android.WaynMeetPeople.lib.OpenApiReader;
import com.torlarel.android.WaynMeetPeople.lib.Photos;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;
import com.torlarel.android.WaynMeetPeople.util.ImageTool;
import com.torlarel.android.ui.TextProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/*
 * Handles images shared to the app with ACTION_SEND / ACTION_SEND_MULTIPLE intents
 * ("Share via" menu or other applications sending their own images) and uploads them.
 */
public class SendReceivedImageContentActivity extends FragmentActivity {
	
	/**
	 * Tag used to find an existing worker after the activity is recreated, so a second upload task
	 * is not started.
	 */
	private static final String WORKER_TAG = "worker";
	
	/**
	 * Pixel limit passed to the resize call; it is applied to width or height depending on the
	 * image rotation.
	 */
	public static final int UPLOAD_PHOTO_MAX_WIDTH = 800;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		
		Intent intent = getIntent();
		String action = intent.getAction();
		// Stays null for other actions, or when a single send has no stream; the task then returns
		// 0 and the summary toast reports no images.
		ArrayList<Uri> imagesToSend = null;
		if (Intent.ACTION_SEND.equals(action)) {
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (uri != null) {
				imagesToSend = new ArrayList<Uri>();
				imagesToSend.add(uri);
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			imagesToSend = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		}
		
		// On recreation the fragment manager restores the UIFragment through its no-argument
		// constructor, so its list is lost; the retained worker found by tag still holds the task
		// and its list.
		if (savedInstanceState == null) {
			 getSupportFragmentManager().beginTransaction() 
			 	.add(android.R.id.content, new UIFragment(imagesToSend)) 
			 	.commit(); 
		}
	}
	
	
	@Override
	protected void onStart() {		
		super.onStart();
		Stats.trackView(this, "SendReceivedImageContentActivity");
	}

	@Override
	protected void onStop() {		
		super.onStop();	
	}

	/*
	 * This fragment is responsible only for the screen.
	 */
	@SuppressLint("ValidFragment")
	public static class UIFragment extends Fragment {
		
		private ArrayList<Uri> imagesToSend;
		private WorkerFragment worker;
		
		public UIFragment() {
		}
		
		/**
		 * Keeps the URIs only until the worker is created in onActivityCreated.
		 */
		public UIFragment(ArrayList<Uri> imagesToSend) {
			this.imagesToSend = imagesToSend;
		}
		
		@Override 
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
			View rootView = inflater.inflate(R.layout.send_received_image_content_fragment, container, false);
			
			return rootView; 
		}
		
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            FragmentManager fm = getFragmentManager();
            worker = (WorkerFragment) fm.findFragmentByTag(WORKER_TAG);
            // if the worker fragment is null, we can make it new 
            // and start worker task. Here we use instance retaining.
            if (worker == null) {
                worker = new WorkerFragment(imagesToSend);
                // The worker reaches this fragment's views and activity through getTargetFragment,
                // so the target must be set before the add is committed.
                worker.setTargetFragment(this, 0);
                fm.beginTransaction().add(worker, WORKER_TAG).commit();
            }
            
        }
        
	}
	
	/*
	 * This fragment is responsible for doing all sending work.
	 * This fragment is able of persisting state across device configuration changes.
	 */
	@SuppressLint("ValidFragment")
	public static class WorkerFragment extends Fragment {
		
		/**
		 * Guards isActivityAvailable and the view references, which are set on attach, cleared on
		 * detach or destroy, and read by updateScreen.
		 */
		public Object lock = new Object();
		/**
		 * True only between onActivityCreated and onDetach or onDestroy; updateScreen skips all
		 * drawing while it is false.
		 */
		private boolean isActivityAvailable = false;
		//synchronize operations on this fields on "lock" variable because they are updated in separate thread
		ImageView currentImageView;
		private TextProgressBar uploadProgressBar;
		private TextProgressBar totalProgressBar;
		
		/**
		 * Set only by the cancel button; it is read before each image in both loops and returned
		 * by isConnectionCancelled.
		 */
		boolean connectionCancelled = false;
		
		private WaynConnector wayn;
				
		/**
		 * Chooses the title text shown when the views are attached again.
		 */
		private enum Stage {
			PREPARING,
			UPLOADING,
			CANCELLING
		}
		private Stage stage;
		
		private ImageUploadAsyncTask uploader;
		
		private Animation fadeIn; 
		private Animation fadeOut;
		
		public WorkerFragment() {		
			this(null);
		}
		
		/**
		 * Both animations' listeners change currentImageView, which updateScreen only animates
		 * while views are attached.
		 */
		public WorkerFragment(ArrayList<Uri> imagesToSend) {
			stage = Stage.PREPARING;
			
			// Created here but executed in onCreate, and only when a member is logged in.
			uploader = new ImageUploadAsyncTask(imagesToSend);
			
			fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
			fadeIn.setDuration(250);
			fadeIn.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {					
				}

				@Override
				public void onAnimationRepeat(Animation animation) {					
				}

				@Override
				public void onAnimationStart(Animation animation) {
					currentImageView.setVisibility(View.VISIBLE);					
				}
				
			});
			
			fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());
			fadeOut.setDuration(250);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {					
					currentImageView.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {					
				}

				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
			});
		}
				
		@Override 
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Retaining the instance keeps the running task and its state across configuration
			// changes, so onCreate, and with it execute, runs once per worker.
			this.setRetainInstance(true);
			
			// Depends on the target fragment set by UIFragment before this fragment was added.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getTargetFragment().getActivity());
			wayn = new WaynConnector(prefs, "photo_upload");
			
			// A member key of 0 shows the login dialog instead of uploading; the task never runs
			// and the dialog's buttons finish the activity.
			if (wayn.member_key() == 0) {
				new LoginWarningDialog().show(getFragmentManager(), "login_warning_dialog");
			} else {	
				uploader.execute();
			}
		}
		
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            synchronized (lock) {
            	isActivityAvailable = true;            	
            	// The views belong to the target UI fragment, not to this fragment, which has no
            	// layout.
            	View v = getTargetFragment().getView();
            	            	
            	currentImageView = (ImageView) v.findViewById(R.id.imageCurrentView);
            	// Restores the image that was showing before the views were recreated.
            	if (uploader.getCurrentImageBitmap() != null) {
            		currentImageView.setImageBitmap(uploader.getCurrentImageBitmap());
            	}
            	
            	uploadProgressBar = (TextProgressBar) v.findViewById(R.id.currentUploadProgressBar);
            	uploadProgressBar.setText(uploader.getCurrentFileName());
            	
            	totalProgressBar = (TextProgressBar) v.findViewById(R.id.totalUploadProgressBar);
            	// Total progress is recomputed from the stored per-file progress, so the bar
            	// matches the state reached before the reattach.
            	totalProgressBar.setProgressAndGeneratePercantageText(uploader.countTotalProgress(uploader.currentProgress));
            	
            	Button cancelButton = (Button) v.findViewById(R.id.cancelButton);
            	cancelButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Stats.trackEvent(getTargetFragment().getActivity(), Stats.EventCategory.PHOTO_UPLOAD_EXTERNAL, Stats.EventAction.CLICK, "cancel");
						// Only a flag: the loops stop before the next image, and the image already
						// being uploaded is handed the flag through isConnectionCancelled.
						connectionCancelled = true;
						TextView title = (TextView) v.getRootView().findViewById(R.id.uploadImagesTitle);
						title.setText(R.string.connection_cancelling);
					}
				});
            	
            	//update stage
            	TextView title = (TextView) v.findViewById(R.id.uploadImagesTitle);
            	// The title follows the stored stage, so it survives a reattach.
            	switch (stage) {
            	case PREPARING:
            		title.setText(R.string.connection_preparing);
            		break;
            	case UPLOADING:
            		title.setText(R.string.connection_uploading);
            		break;
            	case CANCELLING:
            		title.setText(R.string.connection_cancelling);
            		break;            		
            	}          	
            }
            
        }
        
        
        @Override
        public void onDetach() {
        	// Clearing these stops updateScreen from touching views of a detached activity.
        	synchronized (lock) {
        		isActivityAvailable = false;        		
        		currentImageView = null;
        		uploadProgressBar = null;
        		totalProgressBar = null;
        	}
        	super.onDetach();
        }
        
        @Override
        public void onDestroy() {
        	synchronized (lock) {
        		isActivityAvailable = false;        		
        		currentImageView = null;
        		uploadProgressBar = null;
        		totalProgressBar = null;
        		//destroy state
        		uploader.cancel(true);
        		uploader = null;
        	}
        	super.onDestroy();
        }
        
           	
    	/**
    	 * Runs preparation and upload off the main thread, reports through publishProgress, and is
    	 * also the listener handed to each upload for progress and cancellation.
    	 */
    	public class ImageUploadAsyncTask extends AsyncTask<Void, Integer, Integer> implements OpenApiReader.ConnectionListener {
    		
    		/**
    		 * Codes sent as the first published value; updateScreen uses them to choose the image
    		 * animation.
    		 */
    		private static final int IMAGE_ANIMATION_IGNORE = 0;
    		private static final int IMAGE_ANIMATION_FADE_IN = 1;
    		private static final int IMAGE_ANIMATION_FADE_OUT = 2;
    		
    		/**
    		 * Index into tmpFiles of the image being uploaded; countTotalProgress counts all
    		 * entries before it as complete.
    		 */
    		private int currentPosition;
    		private Bitmap currentImageBitmap;
    		private String currentFileName;
    		/**
    		 * Progress of the current file, treated as 0 to 100 by countTotalProgress.
    		 */
    		private int currentProgress;
    				
    		private ArrayList<Uri> imagesToSend;
    		ArrayList<TemporaryImageData> tmpFiles;
    		
    		public ImageUploadAsyncTask(ArrayList<Uri> imagesToSend) {
    			this.imagesToSend = imagesToSend;
    			
    		}
		    
			public String getCurrentFileName() {
				return currentFileName;
			}

			public Bitmap getCurrentImageBitmap() {
				return currentImageBitmap;
			}
			
			@Override
			protected void onPreExecute() {
				stage = Stage.PREPARING; 
				currentFileName = getString(R.string.preparing);
				// Progress -1 keeps currentProgress unchanged and only refreshes the name and
				// bars.
				updateScreen(IMAGE_ANIMATION_IGNORE, -1);
			}
			
			@Override
			protected Integer doInBackground(Void... dummy) {				
				if (imagesToSend == null) {
					return 0;
				}
				Stats.trackEvent(getTargetFragment().getActivity(), Stats.EventCategory.PHOTO_UPLOAD_EXTERNAL, Stats.EventAction.SUBMIT, "upload_photos_from_external:" + imagesToSend.size());
				int totalImagesSent = 0;
				// A null list skips all work and returns 0 images sent.
				ArrayList<ImageTool.ImageFileData> list = ImageTool.getImageFileDataFromUris(getActivity(), imagesToSend);
				if (list != null) {
					//generate temporary files
					tmpFiles = new ArrayList<TemporaryImageData>(list.size());
					long totalImagesSize = 0; //for counting percentages
					currentPosition = 0;
					currentImageBitmap = null;
					int tempNumber = 0;
					for (ImageTool.ImageFileData data : list) {
						if (connectionCancelled) {
							break;
						}
						// Refreshes the screen so the "preparing" text stays visible while each
						// file is processed.
						publishProgress(IMAGE_ANIMATION_IGNORE, 0);
						tempNumber++;
						String tmpFileName;
						try {
							int rotation = ImageTool.getImageRotation(data.filePath);
							Bitmap bitmap;
							tmpFileName = Constants.getTmpImageFileName("SRICA", tempNumber);
							//resize and rotate
							switch (rotation) {
							case 0:
							case 180:
								bitmap = ImageTool.resizeImageByOneDimension(data.filePath, UPLOAD_PHOTO_MAX_WIDTH, ImageTool.Dimension.WIDTH);
								break;
							case 90:
							case 270:
								bitmap = ImageTool.resizeImageByOneDimension(data.filePath, UPLOAD_PHOTO_MAX_WIDTH, ImageTool.Dimension.HEIGHT);
								break;
							default: //unexpected rotation, resize by width
								bitmap = ImageTool.resizeImageByOneDimension(data.filePath, UPLOAD_PHOTO_MAX_WIDTH, ImageTool.Dimension.WIDTH);
							}
							// Only positive angles are rotated; 0 and any negative value leave the
							// bitmap as resized.
							if (rotation > 0) { //no necessary to rotate if 0 degree
								bitmap = ImageTool.rotateBitmap(bitmap, rotation);
							}
						
							//save to temporary images
							ImageTool.saveBitmapToFile(bitmap, tmpFileName);							
							File file = new File(tmpFileName);			
							TemporaryImageData tid = new TemporaryImageData();
							tid.path = tmpFileName;
							tid.name = data.fileName;
							tid.size = file.length();
							totalImagesSize += tid.size;
							tmpFiles.add(tid);
							//delete temporary source file
							if (data.isTemporaryFile) {
								new File(data.filePath).delete();
							}
						} catch (FileNotFoundException e) {
							Stats.trackException(getTargetFragment().getActivity(), e, "send_receive_image_content_FileNotFoundException", false);
						} catch (ImageTool.InvalidImageFormatException e) {
							Stats.trackException(getTargetFragment().getActivity(), e, "send_receive_image_content_InvalidImageFormatException", false);
						} catch (IOException e) {
							Stats.trackException(getTargetFragment().getActivity(), e, "send_receive_image_content_IOException", false);
						} catch (IllegalArgumentException e) {
							Stats.trackException(getTargetFragment().getActivity(), e, "send_receive_image_content_IllegalArgumentException", false);
						}
					}
					//calculate percentages
					for (TemporaryImageData tid : tmpFiles) {
						tid.totalSizeShare = ((double)tid.size / (double)totalImagesSize);
					}
					//upload files
					stage = Stage.UPLOADING;
					for (int i=0;i<tmpFiles.size();i++) {
						currentPosition = i;
						TemporaryImageData data = tmpFiles.get(i);
						if (connectionCancelled) {
							break;
						}
						currentFileName = data.name;
						
						publishProgress(IMAGE_ANIMATION_IGNORE, 0);
						File file = new File(data.path);
						// Decoded only for the preview; the file itself is what gets uploaded.
						currentImageBitmap = BitmapFactory.decodeFile(data.path);
						publishProgress(IMAGE_ANIMATION_FADE_IN, 0);
						
						Photos photos = new Photos(wayn.member_key(), wayn.api);
						// An upload counts as sent only when the call returns a non-null result;
						// progress comes back through connectionProgress.
						if (photos.upload(file, wayn.member_key(), 0, "", false, this) != null) {
							totalImagesSent++;
						}
						// The temporary file is deleted whether or not the upload worked.
						if (file.exists()) {
							file.delete();
						}
						currentImageBitmap = null;
						// Progress -1 keeps the last value while the preview fades out.
						publishProgress(IMAGE_ANIMATION_FADE_OUT, -1);
					}
				}		
				return totalImagesSent;
			}			
			
			@Override
			protected void onProgressUpdate(Integer... values) {	
				// values[0] is the animation code and values[1] the progress, matching each
				// publishProgress call.
				updateScreen(values[0].intValue(), values[1].intValue());			
			}
			
			@Override
			protected void onCancelled() {				
				super.onCancelled();
				
			}
			
			@Override
			protected void onPostExecute(Integer result) {				
				// Also runs after a cancel click, because the loops just break and return the
				// count so far.
				Toast toast = Toast.makeText(getActivity(), getString(R.string.sent_images_summary, result), Toast.LENGTH_LONG);
				toast.show();
				getActivity().finish();				
			}
			
			private void updateScreen(int imageAnimation, int progress) {
				synchronized (lock) {
            		if (isActivityAvailable) {
            			// Negative values mean "keep the last progress".
            			if (progress >= 0) {
            				currentProgress = progress;
            			}
            			uploadProgressBar.setProgress(currentProgress);
            			uploadProgressBar.setText(currentFileName);
            			totalProgressBar.setProgressAndGeneratePercantageText(countTotalProgress(currentProgress));
            			
            			switch (imageAnimation) {
            			case IMAGE_ANIMATION_FADE_IN:
            				// The bitmap is set before the fade starts, so it appears as the view
            				// turns visible.
            				currentImageView.setImageBitmap(currentImageBitmap);
            				currentImageView.clearAnimation();
            				currentImageView.startAnimation(fadeIn);
            				break;
            			case IMAGE_ANIMATION_FADE_OUT:
            				currentImageView.clearAnimation();
            				currentImageView.startAnimation(fadeOut);
            				break;            			
            			}
            		}
				}
			}
			
			/**
			 * Completed files add share times 100, and the current file adds share times its
			 * progress: shares 0.25 and 0.75 at position 1 with progress 40 give 25 + 30 = 55.
			 */
			public int countTotalProgress(int thisPhotoProgress) {
				// Before any file is prepared the list is null or empty, so the bar shows 0.
				if ((tmpFiles != null) && (tmpFiles.size() > 0)) {
					double totalProgress = 0;
					for (int i=0;i<currentPosition;i++) {
						TemporaryImageData tmp = tmpFiles.get(i);
						totalProgress = totalProgress + tmp.totalSizeShare * 100;
					}
					// During preparation currentPosition is 0 and shares are still 0, so the
					// result stays 0 until the shares are calculated.
					TemporaryImageData tmp = tmpFiles.get(currentPosition);
					return (int) (totalProgress + tmp.totalSizeShare * thisPhotoProgress);
				} else {
					return 0;
				}
			}

			@Override
			public boolean isConnectionCancelled() {
				return connectionCancelled;
			}

			@Override
			public void connectionProgress(int progress) {
				// Published so that the upload's progress is drawn on the main thread through
				// onProgressUpdate.
				publishProgress(IMAGE_ANIMATION_IGNORE, progress);
			}
    		
      	}
        
    	/**
    	 * One prepared file: its temporary path, the original name shown while uploading, its byte
    	 * size, and its share of the total size.
    	 */
    	public class TemporaryImageData {
    		public String name;
    		public String path;
    		public long size;
    		public double totalSizeShare;
    		@Override
    		public String toString() {
    			return "" + name + ", size: " + size + ", share: " + totalSizeShare;
    		}
    	}
        
	}
	
	
	
	public static class LoginWarningDialog extends DialogFragment {		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Shown by the worker when no member is logged in; both buttons end the share
			// activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle(getString(R.string.not_logged_in_dialog_title));
	        builder.setMessage(R.string.not_logged_in_dialog_message);
	        
	        builder.setPositiveButton("Go to WAYN app", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens the app's splash screen so the user can log in; the shared images are
					// not kept.
					Intent appIntent = new Intent(getActivity(), SplashActivity.class);					
	            	getActivity().startActivity(appIntent);
	            	getActivity().finish();
				}
			});
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			});
	      
	        return builder.create();
		}
		
	}
		
}
