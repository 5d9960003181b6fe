/*
 * Shows one member photo at a time for the user to rate yes, maybe or no, with that member's name
 * and location laid over it. onStart and each rating button call getPhoto, which hides the image
 * and panels and starts a fetch owned by RetainedDataObject. That object outlives view re-creation
 * and keeps the current photo URL, keys and display text. Its task's onPostExecute loads the
 * image, refreshes the text and reveals the panels, but only while the fragment still has a view.
 * A rating clears the stored URL, which makes the next fetch ask the server for a new photo.
 */
package com.torlarel.android.WaynMeetPeople;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.torlarel.android.WaynMeetPeople.lib.PhotoTools;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoRatesFragment extends WaynFragment{
	
	private static final String retainedFragmentTag = "PhotoRatesFragmentRetainedTag";
    /**
     * Set in onActivityCreated from the "tag_to_save" argument, falling back to
     * retainedFragmentTag when the argument or the bundle is absent.
     */
    private String saveTag;
    private RetainedDataObject retained;		// Retained data of the Fragment
	
	ImageView rateImage;
	Button btnSend;
	TextView txtMessage;
	WaynConnector wayn;	
	
    /**
     * Screen size in pixels, read in onCreateView; handlerGetPhoto may overwrite deviceWidth with
     * the height.
     */
    int deviceWidth;
    int deviceHeight;
    SharedPreferences prefs;

	@Override
	public String getFragmentTitle()
	{
    	return getResources().getString(R.string.photo_rates_title);
	}
	
    @Override
    public String getRetainedFragmentTag() { return retainedFragmentTag; }

    @Override
    public String getDataSaveTag() { return saveTag; }

    @Override
    public Bundle generateSaveState()
    {
    	// Only nameToSave goes into the bundle; the photo, keys and texts stay in the retained
    	// object.
    	Bundle data = new Bundle();
    	data.putString("name_to_save", retained.nameToSave);

    	return data;
    }
	
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	Bundle extras = getArguments();	// get the extra parameters
    	if (extras != null)
    		saveTag = extras.getString("tag_to_save");	// save tag passed in argument
    	if (saveTag == null)
    		saveTag = retainedFragmentTag;
    	
		// saveTag is resolved before the superclass runs, so getDataSaveTag already returns its
		// final value during that call.
		super.onActivityCreated(savedInstanceState);

		// First creation builds an empty RetainedDataObject, so url is null and the first fetch
		// asks the server; later creations reuse the stored object and its photo.
		if (isDataFragmentJustCreated())
        {
            // Just create the Object that stores the data to be retained
            retained = new RetainedDataObject();

            // Set object instance so that it can be saved later
            setSaveObject(retained);

            if (extras != null) {
            	retained.nameToSave = extras.getString("name_to_save");
            }
        }
        else
        {
            // Restore previous state
        	retained = (RetainedDataObject) saved();
        }
        
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{            
		Context context = getActivity();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Built again on every view creation; the fetch and rate calls use its api and member_key.
		wayn = new WaynConnector(prefs, "photo_rates");
        
		View returnedView = null;
		returnedView = inflater.inflate(R.layout.photo_rates_fragment, container, false);
		
		// get size of screen
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        deviceWidth = display.getWidth();
        deviceHeight = display.getHeight();
		
	    LinearLayout memberData = (LinearLayout) returnedView.findViewById(R.id.rate_member_data_cloud);
	    memberData.setOnClickListener(new OnClickListener() {
			  public void onClick(View v) {
				  Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_RATES, Stats.EventAction.CLICK, "show_profile");
				  
				  // The key stays 0 until a fetch succeeds, so taps before the first photo loads
				  // do nothing.
				  if (retained.currentMemberKey > 0)
				  {
					  // State is handed to the activity before switching, so this screen can be
					  // rebuilt with the same saved name.
					  saveDataToActivity(generateSaveState());
					  fragmentSwitcher.showProfile(retained.currentMemberKey);
				  }
			  }
		});
	    memberData.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				TextView name = (TextView)v.findViewById(R.id.rate_member_name);
				TextView location = (TextView)v.findViewById(R.id.rate_location);
				// Dims the texts while a finger is down and restores white on release or cancel.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					name.setTextColor(Color.parseColor("#FF808080"));
					location.setTextColor(Color.parseColor("#FF808080"));
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
				{
					name.setTextColor(Color.parseColor("#FFFFFFFF"));
					location.setTextColor(Color.parseColor("#FFFFFFFF"));
				}
				// Returning false leaves the event unconsumed, so the click listener still fires.
				return false;
			}
	    });
	    
	    LinearLayout abuseContainer = (LinearLayout) returnedView.findViewById(R.id.abuse_container);
	    abuseContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView abuseImage = (ImageView)v.findViewById(R.id.abuse_image);
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					abuseImage.setColorFilter(Color.parseColor("#FF808080"));					
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
				{
					abuseImage.setColorFilter(null);
				}
				return false;
			}
	    });
	    abuseContainer.setOnClickListener(new OnClickListener() {
			  public void onClick(View v) {
				  Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_RATES, Stats.EventAction.CLICK, "report_abuse");

				  // The photo key is 0 until a photo has loaded, so no abuse report can be sent
				  // for nothing.
				  if (retained.currentPhotoKey != 0)
				  {
					  WCommon.showMessageBox(getActivity(), true, "Report Abuse",
							  "Are you sure?\n\nRemember, just because you don't like the photo it doesn't mean it is abusive.",
							  new DialogInterface.OnClickListener() {
								  public void onClick(DialogInterface dialog, int whichButton) {
									  Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_RATES, Stats.EventAction.CLICK, "report_abuse_confirm");
									  // Runs only from the confirm button; the negative handler is
									  // null, so cancelling just closes the dialog.
									  PhotoTools.reportAbuse(getActivity(), wayn.member_key(), retained.currentPhotoKey);
								  }
							  },
							  null);
					  
				  }
				  
			  }
		});

		
	    // Handle buttons click events
	    rateImage = (ImageView) returnedView.findViewById(R.id.rate_image);
	    rateImage.setOnClickListener(new OnClickListener() {
			  public void onClick(View v) {
				  Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_RATES, Stats.EventAction.CLICK, "toggle_info");

			      toggleInfo();
			  }
		});
	    
	    ImageButton buttonYes = (ImageButton)returnedView.findViewById(R.id.rate_button_yes);
	    buttonYes.setOnClickListener(new OnClickListener() {
			  public void onClick(View v) {
				  Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_RATES, Stats.EventAction.CLICK, "rate_yes");

			      // The buttons send 5 for yes, 4 for maybe and 3 for no, each for the photo
			      // currently shown.
			      doRate(retained.currentPhotoKey, 5);
			  }
		});

	    ImageButton buttonMaybe = (ImageButton)returnedView.findViewById(R.id.rate_button_maybe);
	    buttonMaybe.setOnClickListener(new OnClickListener() {
			  public void onClick(View v) {
				  Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_RATES, Stats.EventAction.CLICK, "rate_maybe");
			      doRate(retained.currentPhotoKey, 4);
			  }
		});
    
	    ImageButton buttonNo = (ImageButton)returnedView.findViewById(R.id.rate_button_no);
	    buttonNo.setOnClickListener(new OnClickListener() {
			  public void onClick(View v) {
				  Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_RATES, Stats.EventAction.CLICK, "rate_no");

			      doRate(retained.currentPhotoKey, 3);
			  }
		});
        
	    return returnedView;
	}

	@Override
	public void onStart() {
		super.onStart();
    	Stats.trackView(getActivity(), "PhotoRates");
		refreshInfo();
		// A photo key of 0 sends no rating and keeps the stored url, so after re-creation the same
		// photo is shown again without a new server request.
		doRate(0,0);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	
    public void doRate(int photo_key, int rate)
    {
    	// Only a real photo key is rated; clearing url makes the task fetch a fresh photo instead
    	// of redisplaying the old one.
    	if (photo_key > 0)
    	{
    		retained.url = null;
			  // The rating call runs on AsyncTask's serial executor, so it reaches the server
			  // before the fetch started by getPhoto(). The rating result is never read.
			  AsyncTask.execute(new SetRate(photo_key, rate));
    	}

		  getPhoto();
	}
    
    public void getPhoto()
    {
		// The old image is hidden at once so it isn't seen while the next one loads.
		rateImage.setVisibility(View.INVISIBLE);
		ProgressBar throbber = (ProgressBar)getView().findViewById(R.id.rate_image_throbber);
		// The throbber shows until the image load takes it over.
		throbber.setVisibility(View.VISIBLE);

		// Puts all three panels into the hidden state, which the toggleInfo call in onPostExecute
		// then flips once the photo is ready.
		hideInfo();

		// The task belongs to the retained object, so its result can still be stored if the view
		// is destroyed during the request.
		retained.startGetPhotoToRateTask(wayn);
    }
		    
    /**
     * Copies the stored texts into the views; needed after re-creation, when no fetch fills them.
     */
    public void refreshInfo()
    {
    	TextView memberName = (TextView) getView().findViewById(R.id.rate_member_name);
		memberName.setText(retained.memberNameData);
		TextView location = (TextView) getView().findViewById(R.id.rate_location);
		location.setText(retained.memberLocationData);
    }
    
	/**
	 * Flips the abuse, button and member panels together, with 500 passed to each toggle.
	 */
	public void toggleInfo()
	{
		View view = getView();
		
		LinearLayout memberData = (LinearLayout) view.findViewById(R.id.rate_member_data_container);
		LinearLayout buttonsBox = (LinearLayout) view.findViewById(R.id.rate_buttons_container);
	    LinearLayout abuseContainer = (LinearLayout) view.findViewById(R.id.abuse_container);
	    
	    WCommon.toggleElement(getActivity(), abuseContainer, 500);
		WCommon.toggleElement(getActivity(), buttonsBox, 500);
		WCommon.toggleElement(getActivity(), memberData, 500);
	}
	
	public void hideInfo()
	{
		View view = getView();
		
		LinearLayout memberData = (LinearLayout) view.findViewById(R.id.rate_member_data_container);
		LinearLayout buttonsBox = (LinearLayout) view.findViewById(R.id.rate_buttons_container);
		LinearLayout abuseContainer = (LinearLayout) view.findViewById(R.id.abuse_container);

	    WCommon.hideElement(getActivity(), abuseContainer, 500);
		WCommon.hideElement(getActivity(), buttonsBox, 500);
		WCommon.hideElement(getActivity(), memberData, 500);
	}
	
	
	/**
	 * Fetches a photo on whatever thread runs it, then hands the result to handlerGetPhoto, which
	 * updates the view.
	 */
	class GetPhotoToRate implements Runnable {
		
		JSONObject jPhotoRate;
	
		public void run() {
			jPhotoRate = null;
		    jPhotoRate = wayn.api.getPhotoToRate(wayn.member_key());
		    handlerGetPhoto.sendEmptyMessage(0);
		}
		
		/**
		 * The Handler is created when GetPhotoToRate is constructed and binds to that thread's
		 * looper, so construction must happen on a thread with a looper, normally the UI thread.
		 */
		private Handler handlerGetPhoto = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
				View view = getView();
	        	
	            // A missing response or a fragment without a view shows an error dialog whose
	            // button returns to WaynAndroidActivity, clearing the activities above it.
	            if (jPhotoRate == null || view == null) {
		        	try {
		                WCommon.showMessageBox(getActivity(), false, "", "Sorry, there was error processing your request. Please try again.",
		                		new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											  Activity activity = getActivity();
										        
										    	Stats.trackEvent(activity, Stats.EventCategory.PHOTO_RATES, Stats.EventAction.CLICK, "processing_request_dismiss");
													
												Intent homeIntent = new Intent(activity, WaynAndroidActivity.class);
												homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												activity.startActivity(homeIntent);
												activity.finish();	
										}
		                	},
		                	null);
		        	} catch (Exception e) {
		        		
		        	}
	            }
	            else
	            {
					// Parsing runs only when no URL is stored; with a stored URL the handler just
					// shows that image again.
					if (retained.url == null) {
						try {
							retained.currentMemberKey=jPhotoRate.getInt("member_key");
							String member_forename=jPhotoRate.getString("member_forename");	
							String member_surname=jPhotoRate.getString("member_surname");
							String member_age=jPhotoRate.getString("member_age");
							// Builds the texts as "forename surname, age" and "town, country", for
							// example "A B, 30" and "T, C".
							retained.memberNameData = member_forename + " " + member_surname + ", " + member_age;
							TextView memberName = (TextView) view.findViewById(R.id.rate_member_name);
							if (memberName != null)
								memberName.setText(retained.memberNameData);

							String member_country_name=jPhotoRate.getString("member_country_name");
							String member_town=jPhotoRate.getString("member_town");
							retained.memberLocationData = member_town + ", " + member_country_name;
							TextView location = (TextView) view.findViewById(R.id.rate_location);
							if (location != null)
								location .setText(retained.memberLocationData);
									
							JSONArray jRSArray = null;
							jRSArray=jPhotoRate.getJSONArray("photos");
							// Only the first entry of "photos" is used; an empty array throws
							// JSONException, which leaves url null.
							String imgUrl=jRSArray.getJSONObject(0).getString("url");
							retained.currentPhotoKey=jRSArray.getJSONObject(0).getInt("file_key");

							// For a 720x1280 screen the width becomes 1280, which exceeds 640, so
							// a "640x" URL is requested as "800x"; on a 320x480 screen the larger
							// side is 480 and the URL is kept.
							if (imgUrl.contains("640x")){
								if(deviceHeight>deviceWidth) deviceWidth=deviceHeight; // use the larger screen dimension
								if (deviceWidth>640) imgUrl=imgUrl.replace("640x", "800x"); // use a larger picture on wide screens
							}
							
							retained.url = imgUrl;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					AQuery listAq = new AQuery(view.getContext());
					// The image is cached in memory but not on file, and the throbber is tied to
					// the load.
					listAq.recycle(view).id(R.id.rate_image).progress(R.id.rate_image_throbber).image(retained.url, true, false, 0, 0, null, -1);
			        
					toggleInfo();
	            }
	        }
	    };
	};
	
	/**
	 * Sends one rating on the thread that runs it; the server's reply is not passed to
	 * handlerSetRate.
	 */
	class SetRate implements Runnable {
		int photoKey;
		int rateValue;
		
		public SetRate(int photo_key, int rate)
		{
			photoKey = photo_key;
			rateValue = rate;
		}
		
	    public void run() {
	    	wayn.api.ratePhoto(wayn.member_key(),photoKey,rateValue);
	        handlerSetRate.sendEmptyMessage(0);
	    }
	    
	    private Handler handlerSetRate = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        }
	    };
	};
	
	/**
	 * Removes the retained data fragment when this fragment leaves the manager, so its photo state
	 * is discarded; commitAllowingStateLoss lets this run after the activity has saved its state.
	 */
	@Override
	public Bundle fragmentWillBeRemovedFromManager() 
	{ 
		if (getRetainedFragment() != null)
		{
			// Remove now useless Retained Data Fragment
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
		}
		
		return null;
	}
	
    /**
     * Holds the fragment's photo state across view re-creation; lock() and isActive() guard any
     * access to the fragment it is attached to.
     */
    public static class RetainedDataObject extends RetainedObject
    {
    	/**
    	 * Null means "fetch a new photo"; doRate clears it and doInBackground sets it after a
    	 * fully parsed response.
    	 */
    	public String url = null;
    	public int currentPhotoKey = 0;
    	public int currentMemberKey = 0;
		public String memberNameData = null;
		public String memberLocationData = null;
		public String nameToSave;
		
	    public void startGetPhotoToRateTask(WaynConnector wayn)
	    { 
	        (new GetPhotoAsyncTask(wayn)).execute(); 
	    }
		
		/**
		 * Fetches the next photo on a background thread, keeping parsed values in its own fields
		 * until onPostExecute copies them under lock().
		 */
		public class GetPhotoAsyncTask extends AsyncTask<Void, Void, Boolean>
		{
			private WaynConnector wayn;
			/**
			 * Staging fields keep the retained values intact when parsing fails partway.
			 */
			int currentMemberKeyTask;
			int currentPhotoKeyTask;
			String memberNameDataTask;
			String memberLocationDataTask;
			
			// Constructor
			public GetPhotoAsyncTask(WaynConnector wayn)
			{
				this.wayn = wayn;
			}
					
			@Override
			protected Boolean doInBackground(Void... params)
			{
				boolean updateValues = false;
				
				// With a stored URL the task does no network call and returns false, so
				// onPostExecute only redisplays the current photo.
				if (url == null)
				{
					// Get the next photo to rate
					JSONObject jPhotoRate = wayn.api.getPhotoToRate(wayn.member_key());
					
					if (jPhotoRate != null)
					{
						try
						{
		    				currentMemberKeyTask=jPhotoRate.getInt("member_key");
		    				String member_forename=jPhotoRate.getString("member_forename");	
		    				String member_surname=jPhotoRate.getString("member_surname");
		    				String member_age=jPhotoRate.getString("member_age");
		    				memberNameDataTask = member_forename + " " + member_surname + ", " + member_age;

		    				String member_country_name=jPhotoRate.getString("member_country_name");
		    				String member_town=jPhotoRate.getString("member_town");
		    				memberLocationDataTask = member_town + ", " + member_country_name;
		    							    				
		    				JSONArray jRSArray = null;
		    				jRSArray=jPhotoRate.getJSONArray("photos");
		    				String imgUrl=jRSArray.getJSONObject(0).getString("url");
		    				currentPhotoKeyTask = jRSArray.getJSONObject(0).getInt("file_key");
		    					
		    				// Assigned last in the try block, so url is set only after every field
		    				// parsed.
		    				url = imgUrl;
		    				
		    				updateValues = true;
						}
						catch (JSONException e)
						{
							synchronized (lock())
		    				{
								// Only if the task is still attached to its fragment
		    					if (isActive())
		    						Stats.trackException(getTargetFragment().getActivity(), e, "photo_rates_JSONException", false);
		    				}
	    					e.printStackTrace();	    					
						}
					}
					else
					{
						// Any exception here, for example with no target fragment, is caught and
						// ignored, and the task still returns false.
						try
	        			{
	        				synchronized (lock())
		    				{
								// Only if the task is still attached to its fragment
		    					if (isActive())
		    						Stats.trackEvent(getTargetFragment().getActivity(), Stats.EventCategory.ERROR_LOG, Stats.EventAction.CONNECTION, "photo_rates_rate_error");
		    				}
							
	        				// The dialog is built on the UI thread, not on this task's thread
	        				final Activity host = getTargetFragment().getActivity();
	        				// The error dialog's button sends the user back to
	        				// WaynAndroidActivity.
	        				host.runOnUiThread(new Runnable() { public void run() {
	        				WCommon.showMessageBox(host, false, "", "Sorry, there was error processing your request. Please try again.",
			                		new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												  Activity activity = getTargetFragment().getActivity();
											        
											    	Stats.trackEvent(activity, Stats.EventCategory.PHOTO_RATES, Stats.EventAction.CLICK, "processing_request_dismiss");
														
													Intent homeIntent = new Intent(activity, WaynAndroidActivity.class);
													homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													activity.startActivity(homeIntent);
													activity.finish();	
											}
			                	},
			                	null);
	        				}});
	        			} catch (Exception e) {
	        			}
					}
				}
				
				// True only when a new photo was parsed.
				return updateValues;
			}
			
			@Override
			protected void onPostExecute(Boolean update)
			{
				// The copy and the view update share one lock() block, so reading the target
				// fragment and its view happens together.
				synchronized (lock())
				{
					// Copy the fetched values if new data was loaded
					if (update)
					{
						currentMemberKey = currentMemberKeyTask;
						currentPhotoKey = currentPhotoKeyTask;
						memberNameData = memberNameDataTask;
						memberLocationData = memberLocationDataTask;
					}
						
					// When the fragment is detached, the copied values wait in this object for the
					// next refreshInfo and fetch.
					if (isActive())
					{
						View view =  getTargetFragment().getView();
						
						// Check if fragment has a view because it could have been removed
						if (view != null)
						{
							AQuery listAq = new AQuery(view.getContext());
							// Same image call as handlerGetPhoto, but the URL is used unchanged,
							// without the 640x to 800x swap.
							listAq.recycle(view).id(R.id.rate_image).progress(R.id.rate_image_throbber).image(url, true, false, 0, 0, null, -1);
					    	
					    	((PhotoRatesFragment)getTargetFragment()).refreshInfo();
					    	((PhotoRatesFragment)getTargetFragment()).toggleInfo();
						}
					}
				}
			}
		}
    }
}
