/*
 * Shows the detail screen for one explore item, which is either a question or a tip, and lets the
 * user like or follow it, report it, open its author's profile, or open its comments. All item
 * data lives in a RetainedDataObject that is kept through the base class's save mechanism.
 * onActivityCreated fills that object from data saved to the activity or from the fragment
 * arguments, and onStart then calls refreshViews to bind it to the layout. A like click updates
 * the retained flag and counter locally, sends the change on a background task and redraws the
 * screen. When the fragment is removed, it returns an update bundle with the like and comment
 * state for the previous screen.
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.torlarel.android.WaynMeetPeople.lib.Explore;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;

public class ExploreTQFragment extends WaynFragment {
	/**
	 * Serves both as the tag of the retained data fragment and as the key under which state is
	 * saved to the activity, through the two getters below.
	 */
	private static final String retainedFragmentTag = "ExploreTQFragmentRetainedTag";
	
	/**
	 * Holds every value the screen shows; it is only set in onActivityCreated, so the getters and
	 * refreshViews must not run before that.
	 */
	private RetainedDataObject retained;

	
	//-------------------------------------------------------------
	//Life cycle methods
	@Override
	public String getFragmentTitle() {
		String title;
		// Any type other than QUESTION, compared without case, counts as a tip; type must be
		// non-null, since equalsIgnoreCase is called on it.
		if (retained.type.equalsIgnoreCase("QUESTION")) {
			title = "Question";
		} else {
			title = "Tip";
		}
		return title;
	}
	
	@Override
	public String getRetainedFragmentTag() {
		return retainedFragmentTag;
	}

	@Override
	public String getDataSaveTag() {
		return retainedFragmentTag;
	}
	
	@Override
	public Bundle generateSaveState() {
		// Delegates to the retained object, so the saved bundle uses the same keys that
		// initializeFromBundle reads back.
		return retained.generateSaveState();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	  
		// Inflate the layout for this fragment	  
		View view = inflater.inflate(R.layout.explore_tq_details_fragment, null);    
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Only a freshly created data object is filled from bundles; otherwise the kept object is
		// reused as it is, so local like changes survive recreation.
		if (isDataFragmentJustCreated()) {
			retained = new RetainedDataObject();
			setSaveObject(retained);
			
			//Try loading data from activity, if it fails then try extras bundle
			boolean wasSaved;
			try {
				// Data saved to the activity, such as the state showComments saves before
				// switching screens, takes priority over the fragment arguments.
				Bundle saved = loadDataFromActivityAndRemove();
				if (saved != null) {
					retained.initializeFromBundle(saved);			
					wasSaved = true;
				} else {
					wasSaved = false;
				}
			} catch (WCommon.FragmentSwitcher.RetainDataException e) {
				wasSaved = false;
			}
			
			//Activity was unable to load - load from extras
			if (!wasSaved) {
				Bundle extras = getArguments();  		
				// With neither source, the object keeps Java defaults: zero keys and counters,
				// false isLiked and null strings.
				if (extras != null) {
					retained.initializeFromBundle(extras);
				}
			}
		} else {
			// Reuses the object kept from an earlier creation, cast back to its concrete type.
			retained	= (RetainedDataObject) saved();
		}	
		
	}

	public void refreshViews() {
		final View view = getView();
		//Profile photo
		final ImageView photoThumb = (ImageView) view.findViewById(R.id.explore_tq_profile_photo);
		AQuery listAq = new AQuery(getActivity()); 
		// recycle binds the query to this view; the image call asks for memory caching but not
		// file caching.
		AQuery aq = listAq.recycle(view);
		aq.id(photoThumb).image(retained.profilePhotoUrl, true, false);  
		
		//Set location text
		final TextView location = (TextView) view.findViewById(R.id.explore_tq_location);
		location.setText(retained.title);
		WCommon.setLightFont(location);
		
		//Set name
		final TextView name = (TextView) view.findViewById(R.id.explore_tq_name);
		name.setText(Html.fromHtml(retained.name));
		WCommon.setLightFont(name);
		
		//Profile photo and name listeners, only when a member key is set
		if (retained.memberKey > 0) {
			photoThumb.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						((ImageView)v).setColorFilter(Color.parseColor("#F7808080"), PorterDuff.Mode.MULTIPLY);
					} else if((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)){
						((ImageView)v).setColorFilter(null);
					}        		 	      	
					// Returning false leaves the touch unconsumed, so the click listener below
					// still fires; the tint only gives press feedback.
					return false;
				}        	      
			});

			photoThumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE_TQ, Stats.EventAction.CLICK, "profile_photo");
					fragmentSwitcher.showProfile(retained.memberKey);
				}

			});

			name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE_TQ, Stats.EventAction.CLICK, "member_name");
					fragmentSwitcher.showProfile(retained.memberKey);
				}

			});
		}
		
		//Change name of like button for questions, show different panels
		final TextView likeText = (TextView) view.findViewById(R.id.explore_tq_like_text);
		WCommon.setLightFont(likeText);
		TextView commentText = (TextView) view.findViewById(R.id.explore_tq_comment_text);
		WCommon.setLightFont(commentText);
		// Questions show the question header with Follow and Answer labels, while tips show the
		// tip header with Like and Comment labels.
		if (retained.type.equalsIgnoreCase("QUESTION")) {
			LinearLayout topText = (LinearLayout) view.findViewById(R.id.explore_tq_top_question);				
			topText.setVisibility(View.VISIBLE);
			TextView byText = (TextView) view.findViewById(R.id.explore_tq_question_by_text);
			WCommon.setLightFont(byText);
			likeText.setText("Follow");
			commentText.setText("Answer");
		} else {
			LinearLayout topText = (LinearLayout) view.findViewById(R.id.explore_tq_top_tip);				
			topText.setVisibility(View.VISIBLE);
			TextView byText = (TextView) view.findViewById(R.id.explore_tq_tip_by_text);
			WCommon.setLightFont(byText);
			likeText.setText("Like");
			commentText.setText("Comment");
		}
		
		LinearLayout abuse = (LinearLayout) view.findViewById(R.id.explore_tq_abuse_button);			
		abuse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE_TQ, Stats.EventAction.CLICK, "abuse");					
				WCommon.showMessageBox(getActivity(), true, "Report Abuse", "Are you sure?\n\nRemember, just because you don't like the content it doesn't mean it is abusive.", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE_TQ, Stats.EventAction.CLICK, "abuse_confirmed");
						// Runs only from the dialog's confirming listener, and sends the report in
						// the background with the item key.
						retained.reportAbuse(retained.key);
					}
				}, null);
			}        	      
		});
		
		//Tip text
		final TextView text = (TextView) view.findViewById(R.id.explore_tq_text);
		text.setText(Html.fromHtml(retained.text));
		WCommon.setLightFont(text);
		
		//Like section
		RelativeLayout likeBtn = (RelativeLayout) view.findViewById(R.id.explore_tq_like);
		likeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				if (retained.type.equalsIgnoreCase("QUESTION")) {
					Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE_TQ, Stats.EventAction.CLICK, "follow");
				} else {
					Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE_TQ, Stats.EventAction.CLICK, "like");
				}
				
				// The toggle is applied locally before the request, so the screen changes at once.
				// For example, an unliked item with 3 likes becomes liked with 4, and a second tap
				// returns it to unliked with 3.
				retained.isLiked	= !retained.isLiked;        				
				
				if (retained.isLiked) {
					retained.likeCounter++;      	
				} else {
					retained.likeCounter--;
					// The clamp keeps the count from going negative, for example when an item
					// arrived marked liked with a count of 0.
					if (retained.likeCounter < 0) {
						retained.likeCounter = 0;
					}
				}

				//Send request in background
				retained.sendLikeFollowRequest(retained.isLiked, retained.key);

				// Redraws the whole screen from retained state, which also registers every
				// listener again, replacing the earlier ones.
				refreshViews();
			}
		});
		
		//Likes counter
		final TextView likeCounter = (TextView) view.findViewById(R.id.explore_tq_like_counter);		
		WCommon.setLightFont(likeCounter);
		
		// A zero count hides the counter instead of showing it in brackets.
		if (retained.likeCounter > 0) {	
			likeCounter.setText("(" + WCommon.getNumberStringValue(retained.likeCounter) + ")");
			likeCounter.setVisibility(View.VISIBLE);
		} else {
			likeCounter.setVisibility(View.GONE);
		}				

		//Like button and text
		RelativeLayout likedBackground = (RelativeLayout) view.findViewById(R.id.explore_tq_like_green_bkg);		
		ImageView likeImage = (ImageView) view.findViewById(R.id.explore_tq_like_icon);		
		// The liked state shows the filled background with white text and a white icon; the
		// unliked state hides the background and uses blue text, with the icon chosen by type in
		// both cases.
		if (retained.isLiked) {      	
			likedBackground.setVisibility(View.VISIBLE);      		
			likeCounter.setTextColor(Color.parseColor("#FFFFFF"));
			likeText.setTextColor(Color.parseColor("#FFFFFF"));
			if (retained.type.equalsIgnoreCase("QUESTION")) {
				likeImage.setImageResource(R.drawable.icon_follow_white);
			} else {
				likeImage.setImageResource(R.drawable.icon_like_white);
			}
		} else {
			likedBackground.setVisibility(View.GONE);      		
			likeCounter.setTextColor(Color.parseColor("#0a67a7"));
			likeText.setTextColor(Color.parseColor("#0a67a7"));
			if (retained.type.equalsIgnoreCase("QUESTION")) {
				likeImage.setImageResource(R.drawable.feed_button_follow_enabled);
			} else {
				likeImage.setImageResource(R.drawable.icon_like_blue);
			}
		}
		
		//Comment section		
		LinearLayout commentBtn = (LinearLayout) view.findViewById(R.id.explore_tq_comments);
		commentBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView img = (ImageView) v.findViewById(R.id.explore_tq_comments_icon);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					img.setColorFilter(Color.parseColor("#FF808080"), PorterDuff.Mode.MULTIPLY);
				} else if((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)){
					img.setColorFilter(null);
				}        		 	      	
				return false;
			}        	      
		});
		
		commentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				if (retained.type.equalsIgnoreCase("QUESTION")) {
					Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE_TQ, Stats.EventAction.CLICK, "answer");
				} else {
					Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE_TQ, Stats.EventAction.CLICK, "comment");
				}
				showComments();
			}        	      
		});
		
		//Comment counter
		final TextView commentCounter = (TextView) view.findViewById(R.id.explore_tq_comments_counter);		
		WCommon.setLightFont(commentCounter);
		
		if (retained.commentsCounter > 0) {	
			commentCounter.setText("(" + WCommon.getNumberStringValue(retained.commentsCounter) + ")");
			commentCounter.setVisibility(View.VISIBLE);
		} else {
			commentCounter.setVisibility(View.GONE);
		}		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		refreshViews();
		// Tracked on every start, so coming back from the comments screen counts as another view.
		Stats.trackView(getActivity(), "ExploreTQ");
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
											
	//-------------------------------------------------------------
	//Other methods
	
	//Fragment switcher and data passing methods
	
	public void showComments() {
		// Builds the arguments for the comments screen. The item text goes under notes and the
		// title under comments_title, which are not the keys initializeFromBundle reads. Saving
		// state before the switch lets onActivityCreated restore this item from the activity on
		// return.
		Bundle extras = new Bundle();
		extras.putInt("item_index", retained.itemIndex);
		extras.putInt("key", retained.key);
		extras.putString("country_code", "");
		extras.putString("photo_url", retained.photoUrl);
		extras.putString("name", retained.name);
		extras.putString("profile_photo_url", retained.profilePhotoUrl);
		extras.putString("notes", retained.text);
		extras.putString("type", retained.type);
		extras.putString("comments_title", retained.title);
	  
		//Save state to the activity before switching to comments
		saveDataToActivity(generateSaveState());
		fragmentSwitcher.showExploreComments(extras);
	}
	
	@Override
	public Bundle fragmentWillBeRemovedFromManager() {
	   	//Remove nested fragments
		if(getRetainedFragment() != null) {
			FragmentManager fm = getFragmentManager();
			// commitAllowingStateLoss lets the removal go through even after the activity has
			// saved its state.
			fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
		}
		
		//Provide update bundle to previous fragment
		Bundle update = new Bundle();
		// Marks every section as updated whether or not anything changed; index_to_update tells
		// the previous screen which item the new values belong to.
		update.putBoolean("is_update_available", true);
		update.putInt("index_to_update", retained.itemIndex);
		update.putBoolean("is_likes_update_available", true);
		update.putBoolean("update_is_liked", retained.isLiked);
		update.putInt("update_likes_number", retained.likeCounter);
		update.putBoolean("is_comments_update_available", true);
		update.putInt("update_comments_number", retained.commentsCounter);
		return update;
   	}
	
	//Data save object
	public static final class RetainedDataObject extends RetainedObject {	
		//Passed data
		public int itemIndex;
		/**
		 * Zero means there is no member profile to open.
		 */
		public int memberKey;
		/**
		 * Item key sent with like, abuse and comment requests.
		 */
		public int key;
	    public String title;
	    public String photoUrl;
	    public String flagUrl;
	    public String name;
	    public String profilePhotoUrl;
	    public String text;
	    public int likeCounter;
	    public String type;
	    public boolean isLiked;

	    //Comment counter
	    //Stores updated comment counter to pass it back to explore fragment
	  	public int commentsCounter;
		
		//Public methods
		public void initializeFromBundle(Bundle saved) {
			//From bundle
			itemIndex 					= saved.getInt("item_index");
			memberKey 					= saved.getInt("member_key", 0);
			key							= saved.getInt("key");
		    title 						= saved.getString("title");
		    photoUrl 					= saved.getString("photo_url"); 
		    flagUrl 					= saved.getString("flag_url"); 
		    name 						= saved.getString("name");
		    profilePhotoUrl 			= saved.getString("profile_photo_url");
		    text 						= saved.getString("text");
		    likeCounter 				= saved.getInt("like_counter");
		    type 						= saved.getString("type");
		    isLiked						= saved.getBoolean("is_liked");
		    
		    //Check if update is available
		    boolean isUpdateAvailable = saved.getBoolean("is_update_available");
			// An update bundle overrides comments_counter with update_comments_number. For an
			// update without comment data, the field keeps its current value, which is 0 on a new
			// object. Example: is_update_available true, is_comments_update_available true and
			// update_comments_number 7 give 7, whatever comments_counter holds.
			if (isUpdateAvailable) {
				boolean isCommentsUpdateAvailable = saved.getBoolean("is_comments_update_available");
				if (isCommentsUpdateAvailable) {
					commentsCounter = saved.getInt("update_comments_number");
				}
			} else {			
				commentsCounter	= saved.getInt("comments_counter");
			}
		}
	  
		/**
		 * Writes comments_counter and none of the update keys, so a bundle made here reloads
		 * through the else branch of initializeFromBundle.
		 */
		public Bundle generateSaveState() {
			Bundle save = new Bundle();
			save.putInt("item_index", itemIndex);
			save.putInt("member_key", memberKey);
			save.putInt("key", key);
		    save.putString("title", title);
		    save.putString("photo_url", photoUrl); 
		    save.putString("flag_url", flagUrl); 
		    save.putString("name", name);
		    save.putString("profile_photo_url", profilePhotoUrl);
		    save.putString("text", text);
		    save.putInt("like_counter", likeCounter);
			save.putInt("comments_counter", commentsCounter);
			save.putString("type", type);
			save.putBoolean("is_liked", isLiked);
			return save;
		}
		
		//Multithreading methods
		public void sendLikeFollowRequest(boolean set, int itemKey) {
			// Explore receives only the application context of the target fragment's activity; the
			// target fragment must be attached to an activity when this is called.
			new LikeFollowAsyncTask(new Explore(getTargetFragment().getActivity().getApplicationContext()), set, itemKey).execute();
		}
		
		public void reportAbuse(int itemKey) {
			new ReportAbuseAsyncTask(new Explore(getTargetFragment().getActivity().getApplicationContext()), itemKey).execute();
		}
		
		/**
		 * Static, so the task holds no reference to the data object or the fragment, only the
		 * three values passed to its constructor. Nothing is returned to the screen, so a failed
		 * request leaves the local toggle in place.
		 */
		private static class LikeFollowAsyncTask extends AsyncTask<Void, Void, Void> {
			private Explore explore;
			private boolean set;
			private int itemKey;
			
			public LikeFollowAsyncTask(Explore explore, boolean set, int itemKey) {
	            this.explore = explore;
	            this.set = set;
	            this.itemKey = itemKey;
	        }
			
			@Override
	        protected Void doInBackground(Void ... params) {
				// set is the new isLiked value: true asks to like or follow, false undoes it.
				explore.setLikeFollow(set, itemKey);				
				return null;
			}
		}
		
		private static class ReportAbuseAsyncTask extends AsyncTask<Void, Void, Void> {
			private Explore explore;
			private int itemKey;
			
			public ReportAbuseAsyncTask(Explore explore, int itemKey) {
	            this.explore = explore;
	            this.itemKey = itemKey;
	        }
			
			@Override
	        protected Void doInBackground(Void ... params) {
				// Sends the abuse report for the item key off the main thread; as with likes, no
				// result reaches the screen.
				explore.reportTipQuestionAbuse(itemKey);				
				return null;
			}
		}
	}
}
