/*
 * Shows one suggested member at a time, with their photos in a swipeable pager, and sends the
 * user's Yes, Maybe or No answer to the server, which returns the next member. The request runs in
 * an AsyncTask owned by a retained object that also keeps the loaded member, the LOADING or
 * SHOWING state and the current photo page across orientation changes. Filter values (gender, age
 * range, location) are kept in default SharedPreferences under the "Meet…" keys. The filter dialog
 * writes them through the retained object, and doSetMeetMember reads them for each request.
 * onCreateView must run before doSetMeetMember, because the request needs prefs, the connector and
 * the view.
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.viewpagerindicator.CirclePageIndicator;
import com.torlarel.android.WaynMeetPeople.lib.Locations;
import com.torlarel.android.WaynMeetPeople.lib.PhotoTools;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;
import com.torlarel.android.ui.FilterDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member being shown and the request in flight live in RetainedDataObject, while filter
 * choices live in preferences, so neither is rebuilt from a Bundle.
 */
public class MeetPeopleFragment extends WaynFragment {
	/*
	 * The data in this fragment is being saved in Shared preferences
	 */

	private static final String retainedFragmentTag = "MeetPeopleFragmentRetainedTag";
	@Override
	public String getFragmentTitle(){
		return this.getResources().getString(R.string.meet_people_title);
	}

    ViewPager meetPager;
    CirclePageIndicator pageIndicator;
    RelativeLayout pageContainer;
    SharedPreferences prefs;
    /**
     * Shared with the retained fragment through setSaveObject or saved(), so a rotation reuses the
     * same member and the same running task.
     */
    RetainedDataObject retained;
    /**
     * Set from the display in onCreateView; setBitmapOnPage may overwrite it with the larger
     * screen dimension.
     */
    int deviceWidth;
    int deviceHeight;
    ArrayList<ImageView> imagesObjects=null;
    String meet_Answer="";
    int profilePhotoKey=-1;
    WaynConnector wayn;
    AQuery listAq;
    LinearLayout meetInfoContainter;
    ImageView imageObject=null;

    /**
     * Photo key of the page being shown; 0 means no photo, and then the abuse button does nothing.
     */
    int currentPhotoKey=0;

    /**
     * When non-null, these override the stored preferences in getMeetAgeLabel and
     * getMeetGenderLabel.
     */
    String tmpAge=null;
    String tmpGender=null;

    AnimationDrawable loadAnimation;



	@Override
	public String getRetainedFragmentTag() {
		return retainedFragmentTag;
	}

	@Override
	public String getDataSaveTag(){
		return retainedFragmentTag;
	}

	/**
	 * Returns null; nothing is put in a Bundle because state is kept in the retained object and in
	 * preferences.
	 */
	@Override
	public Bundle generateSaveState() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called and the filter item would never
        // appear.
        setHasOptionsMenu(true);
	}

	/**
	 * Runs after onCreateView, so prefs, wayn and getView() are ready when doSetMeetMember uses
	 * them.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Only the first creation builds a new retained object and fires a request; on recreation
		// the saved object is reused, so a rotation does not fetch a different member.
		if (isDataFragmentJustCreated()) {
			retained = new RetainedDataObject();
			setSaveObject(retained);
			//we start now simple with 0 and "" so in multiple orientations we need to make only one request
			//otherwise we get different members by different request in multiple orientations
			doSetMeetMember(0, "");
		}
		else {
			retained = (RetainedDataObject) saved();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = getActivity();
		// The preferences and the connector are rebuilt each time the view is created, and both
		// are read later by doSetMeetMember and the task.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		wayn=new WaynConnector(prefs,"meet_people");
		View view = inflater.inflate(R.layout.meet_people_fragment, container, false);
		
	    listAq = new AQuery(context);
	    
		pageContainer = (RelativeLayout) view.findViewById(R.id.meet_people_container);
	    meetPager=(ViewPager)view.findViewById(R.id.meet_pager);
        // getWidth and getHeight give pixel sizes for the current orientation, so the two values
        // swap when the device rotates.
        Display display= ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        deviceWidth=display.getWidth();
        deviceHeight=display.getHeight();


		LinearLayout memberData = (LinearLayout) view.findViewById(R.id.meet_member_data_cloud);
		memberData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.MEET_PEOPLE, Stats.EventAction.CLICK, "go_to_profile");
				// A profile is opened only after a member has loaded; the key is 0 until then.
				if(retained.meetMemberKey>0)
					fragmentSwitcher.showProfile(retained.meetMemberKey);
			}
		});
		// Greys the name and location on press and restores white on release or cancel; returning
		// false lets the click listener still fire.
		memberData.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				TextView name=(TextView)v.findViewById(R.id.meet_member_name);
				TextView location = (TextView)v.findViewById(R.id.meet_location);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					name.setTextColor(Color.parseColor("#FF808080"));
					location.setTextColor(Color.parseColor("#FF808080"));
				}
				else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					name.setTextColor(Color.parseColor("#FFFFFFFF"));
					location.setTextColor(Color.parseColor("#FFFFFFFF"));
				}				
				return false;
			}
		});		

		
	    LinearLayout abuseContainer = (LinearLayout) view.findViewById(R.id.abuse_container);
	    // Gives the same pressed feedback to the abuse icon by tinting it grey, then clearing the
	    // filter on release.
	    abuseContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView abuseImage=(ImageView)v.findViewById(R.id.abuse_image);
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					abuseImage.setColorFilter(Color.parseColor("#FF808080"));
				else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
					abuseImage.setColorFilter(null);
				return false;
			}
		});		

	    abuseContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.MEET_PEOPLE, Stats.EventAction.CLICK, "report_abuse");
				// A report needs a shown photo; after confirmation it sends the user's own member
				// key with the current photo key.
				if(currentPhotoKey!=0){
					WCommon.showMessageBox(getActivity(), true, "Report Abuse", "Are you sure?\n\nRemember, just because you don't like the photo it doesn't mean it is abusive.", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Stats.trackEvent(getActivity(), Stats.EventCategory.MEET_PEOPLE, Stats.EventAction.CLICK, "report_abuse_confirmation");
							PhotoTools.reportAbuse(getActivity(), wayn.member_key(), currentPhotoKey);
						}
					}, null);
				}
			}
		});

	    Button buttonYes=(Button)view.findViewById(R.id.meet_button_yes);
	    WCommon.setMediumFont(buttonYes);
	    buttonYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Yes is refused without a profile photo and offers the upload screen instead;
				// otherwise answering "Y" for the shown member also loads the next one.
				if (hasProfilePhoto() == false) {
					Stats.trackEvent(getActivity(), Stats.EventCategory.MEET_PEOPLE, Stats.EventAction.IMPRESSION, "yes_photo_upload");
					WCommon.showMessageBox(getActivity(), true, "", "You must add a profile photo before you can use the Meet People service", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Stats.trackEvent(getActivity(), Stats.EventCategory.MEET_PEOPLE, Stats.EventAction.CLICK, "yes_photo_upload");
							WCommon.showPhotoUpload(getActivity(), getActivity().getIntent(), true, false);
						}
					}, null);
				}
				else {
					Stats.trackEvent(getActivity(), Stats.EventCategory.MEET_PEOPLE, Stats.EventAction.CLICK, "yes");
					doSetMeetMember(retained.meetMemberKey, "Y");
				}
			}
		});	    
	    
	    Button buttonMaybe=(Button)view.findViewById(R.id.meet_button_maybe);
	    WCommon.setMediumFont(buttonMaybe);
	    buttonMaybe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Maybe follows the same photo rule as Yes but sends "M".
				if (hasProfilePhoto() == false) {
					Stats.trackEvent(getActivity(), Stats.EventCategory.MEET_PEOPLE, Stats.EventAction.IMPRESSION, "maybe_photo_upload");
					WCommon.showMessageBox(getActivity(), true, "", "You must add a profile photo before you can use the Meet People service", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Stats.trackEvent(getActivity(), Stats.EventCategory.MEET_PEOPLE, Stats.EventAction.CLICK, "maybe_photo_upload");
							WCommon.showPhotoUpload(getActivity(), getActivity().getIntent(), true, false);
						}
					}, null);
				}
				else {
					Stats.trackEvent(getActivity(), Stats.EventCategory.MEET_PEOPLE, Stats.EventAction.CLICK, "maybe");
					doSetMeetMember(retained.meetMemberKey, "M");
				}
			}
		});	    
	    
	    
	    Button buttonNo=(Button)view.findViewById(R.id.meet_button_no);
	    WCommon.setMediumFont(buttonNo);
	    // No has no profile photo check, so the user can skip members without a photo; it sends
	    // "N".
	    buttonNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.MEET_PEOPLE, Stats.EventAction.CLICK, "no");
				doSetMeetMember(retained.meetMemberKey, "N");
			}
		});	
	    
	    // when "Nearby" is selected, store the current device location as the meet location
	    if(this.isMeetNearbySet()){
			Hashtable<String, String> actualLoactionParams=new Hashtable<String, String>();
			// The nearby location is saved with town key 0 and the hint "Nearby", plus the country
			// code and town name from the device lookup.
			actualLoactionParams=Locations.getDeviceLocation(context);
			this.saveMeetLocation(true, "Nearby", 0, actualLoactionParams.get("country_code"), actualLoactionParams.get("town_name"));            			
	    }

		pageIndicator = (CirclePageIndicator) view.findViewById(R.id.meet_indicator);
		// A layout without the indicator gets one built in code, aligned to the bottom and
		// centred. It is given the same id, so setupScreen can find it with findViewById.
		if(pageIndicator==null){
			pageIndicator = new CirclePageIndicator(getActivity());
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			relativeParams.setMargins(0, 0, 0, 10);
			pageIndicator.setId(R.id.meet_indicator);
			pageContainer.addView(pageIndicator, relativeParams);
		}
	    
		return view;
	}

	
	/**
	 * Maps the retained state to the visibility of the throbber and the indicator. It then
	 * invalidates the options menu, so the filter item is rebuilt for the new state. Called from
	 * onStart, doSetMeetMember and the task's onPostExecute.
	 */
	public void setupScreen() {
		View view=getView();
		ProgressBar progress = (ProgressBar) view.findViewById(R.id.meet_people_throbber);
		CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.meet_indicator);
		switch (retained.state) {
		case LOADING:
			progress.setVisibility(View.VISIBLE);
			indicator.setVisibility(View.INVISIBLE);
			break;
		case SHOWING:
			indicator.setVisibility(View.VISIBLE);
			progress.setVisibility(View.INVISIBLE);
			break;
		}
		getSherlockActivity().supportInvalidateOptionsMenu();
		view.invalidate();
	}

    
    public void refreshMemberViews(){
    	View view=getView();
        TextView memberName=(TextView)view.findViewById(R.id.meet_member_name);
        memberName.setText(retained.getFormatedName());
        WCommon.setBoldFont(memberName);
        TextView location = (TextView)view.findViewById(R.id.meet_location);
        location.setText(retained.getFormatedLocation());
        WCommon.setVeryLightFont(location);
	            	
       // A new adapter is made for each member. The pager then returns to currentImagePage, which
       // keeps the page chosen before a rotation.
       meetPagerAdapter pagingAdapter = new meetPagerAdapter(getActivity(), retained.meetMemberData.images);
       imagesObjects = new ArrayList<ImageView>();
   	   meetPager.setAdapter(pagingAdapter);
   	   meetPager.setCurrentItem(retained.currentImagePage);
   	   pageIndicator.setViewPager(meetPager);
   	   pageIndicator.setOnPageChangeListener(new MeetPageChangeListener());
   	   // currentImagePage must index into images. It is 0 for a new member, and a member with no
   	   // images gets photo key 0.
   	   currentPhotoKey=retained.meetMemberData.images.isEmpty() ? 0 : retained.meetMemberData.images.get(retained.currentImagePage).photo_key;

   	   pageIndicator.setVisibility(View.VISIBLE);
   	   pageIndicator.setCurrentItem(retained.currentImagePage);

       ProgressBar progress=(ProgressBar)view.findViewById(R.id.meet_people_throbber);
       progress.setVisibility(View.INVISIBLE);    	
       
       // After hideInfo in doSetMeetMember this shows the buttons and member details again.
       toggleInfo();
    }
	
	@Override
	public void onStart(){
		super.onStart();
		Stats.trackView(getActivity(), "MeetPeople");
		setupScreen();
		if(retained.meetMemberData!=null)
			refreshMemberViews();
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
    public static final int MENU_ITEM_FILTER = 1;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// retained is null before onActivityCreated. The filter item is offered only while a
    	// member is showing.
    	if(retained!=null) {
    		if(retained.state==State.SHOWING) {
    			menu.add(Menu.NONE, MENU_ITEM_FILTER, Menu.NONE, R.string.filter)
    			.setIcon(R.drawable.ico_filter)
    			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		}
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean selectionProcessed;
        switch (item.getItemId()){
            case MENU_ITEM_FILTER:
            	Stats.trackEvent(getActivity(), Stats.EventCategory.MEET_PEOPLE, Stats.EventAction.CLICK, "show_filter");
            	showFilter();
                selectionProcessed = true;
                break;
            default:
                selectionProcessed = super.onOptionsItemSelected(item);
        }
        return selectionProcessed;
    }

    /**
     * Starts the next fetch: it moves to LOADING, resets the page, hides the controls and
     * snapshots the filters from preferences. An empty gender means not yet chosen; "0" means no
     * bound for ages or the town key. For example, tapping No on member 123 sends key 123 with
     * answer "N" and these filters; the first call sends 0 and "".
     */
    public void doSetMeetMember(int meetMemberKey, String meetAnswer) {
    	retained.state=State.LOADING;
        retained.currentImagePage=0;

        hideInfo();

        setupScreen();

    	RetainedDataObject.MeetData data=new RetainedDataObject.MeetData();
    	data.gender=prefs.getString("MeetGender", "");
    	data.ageFrom=prefs.getString("MeetAgeFrom", "0");
    	data.ageTo=prefs.getString("MeetAgeTo", "0");
    	data.townKey=prefs.getString("MeetTownKey", "0");
    	data.townName=prefs.getString("MeetTownName", "");
    	data.countryCode=prefs.getString("MeetCountryCode", "");

        Stats.trackEvent(getActivity(), Stats.EventCategory.MEET_PEOPLE, Stats.EventAction.SHOW, "meet_people_get"+data.generateStatsString());
    	retained.startMeetMemberTask(meetMemberKey, meetAnswer, data, wayn);	
	}
    
   
    /**
     * Loads the photo at the given position into the page's image view. A URL containing "640x" is
     * switched to "800x" when the wider screen side exceeds 640 px. For example, on a 480x800
     * portrait screen deviceWidth becomes 800, so the 800x image is used.
     */
    public void setBitmapOnPage(int position, ImageView i, ProgressBar progress){
	      String url = retained.meetMemberData.images.get(position).url;

	      /*
	       *  Use the 800x version of the image instead of 640x when the display is wide enough.
	       */
	      if(url.contains("640x")){
	    	  //use the larger display dimension as the width
	    	  if(deviceHeight>deviceWidth)
	    		  deviceWidth=deviceHeight;
	    	  
	    	  if(deviceWidth>640)
	    		  url=url.replace("640x", "800x");	    		  
	      }
	      
      	  // Recycles the shared AQuery for this view. The image is loaded with the memory cache on
      	  // and the file cache off, downsampled to deviceWidth, with the page's own progress bar.
      	  AQuery aq = listAq.recycle(i);
	      aq.id(i).progress(progress).image(url, true, false, deviceWidth, 0, null, -1);    
    }
    
    
    
    /**
     * Flips the button bar and member details over 500 ms. It is called when a photo is tapped and
     * after a member has loaded.
     */
    public void toggleInfo(){
    	View view=getView();
	    LinearLayout memberData = (LinearLayout) view.findViewById(R.id.meet_member_data_container);
	    LinearLayout buttonsBox = (LinearLayout) view.findViewById(R.id.meet_buttons_container);
	    LinearLayout layout = (LinearLayout) view.findViewById(R.id.abuse_container);
	    WCommon.toggleElement(getActivity(), buttonsBox, 500);
		WCommon.toggleElement(getActivity(), memberData, 500);
    }

    /**
     * Hides the same two containers as toggleInfo, so the following toggle after loading shows
     * them.
     */
    public void hideInfo(){
    	View view=getView();    	
	    LinearLayout memberData = (LinearLayout) view.findViewById(R.id.meet_member_data_container);
	    LinearLayout buttonsBox = (LinearLayout) view.findViewById(R.id.meet_buttons_container);
	    LinearLayout layout = (LinearLayout) view.findViewById(R.id.abuse_container);
	    WCommon.hideElement(getActivity(), buttonsBox, 500);
		WCommon.hideElement(getActivity(), memberData, 500);
    }
	
    /**
     * Keeps currentPhotoKey and currentImagePage in step with swiping, so an abuse report names
     * the photo on screen and a rotation restores the page.
     */
    private class MeetPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    	@Override
    	public void onPageSelected(int position) {
    		currentPhotoKey=retained.meetMemberData.images.get(position).photo_key;
    		retained.currentImagePage=position;
    	}
    }

    public enum State{LOADING, SHOWING};

	/**
	 * Outlives the fragment's view and acts as the filter dialog's listener. Each callback reaches
	 * the live fragment through getTargetFragment.
	 */
	public static class RetainedDataObject extends RetainedObject implements FilterDialog.FilterDialogListener {
		/**
		 * Filter values copied from preferences on the UI thread in doSetMeetMember before the
		 * task starts.
		 */
		public static class MeetData {
			public String gender;
			public String ageFrom;
			public String ageTo;
			public String townKey;
			public String townName;
			public String countryCode;

			/**
			 * For example, gender "F" with ages "18" and "30" gives
			 * "_gender:F_agefrom:18_ageto:30".
			 */
			public String generateStatsString() {
				return "_gender:"+gender+"_agefrom:"+ageFrom+"_ageto:"+ageTo;
			}
		}

		public class SetMeetMemberAsyncTask extends AsyncTask<Void, Void, JSONObject> {
			private int memberKey;
			private String answer;
			private WaynConnector connector;
			private MeetData meetData;

			public SetMeetMemberAsyncTask(int memberKey, String answer, MeetData meetData, WaynConnector waynConnector) {
				super();
				this.memberKey = memberKey;
				this.answer = answer;
				this.connector = waynConnector;
				this.meetData = meetData;
			}

			@Override
			protected JSONObject doInBackground(Void... params) {
				JSONObject jMeetMember;
				String gender = meetData.gender;
				if (gender.equals("")) {
					try {
						// need to get the opposite gender from this member
						JSONObject m = this.connector.api.getMember(this.connector.member_key());
						if (m != null) {
				            final String genderLabel;
							if (m.getString("member_sex").equals("M")) {
								gender = "F";
								genderLabel = "Females";
							} else {
								gender = "M";
								genderLabel = "Males";
							}
							// Preferences are written from the background thread only under the
							// lock and while the target fragment is active.
							synchronized (lock()) {
								if (isActive()) {
									((MeetPeopleFragment) getTargetFragment()).saveMeetGender(genderLabel);
								}
							}
						}
					} catch (JSONException e) {
						gender = "F";
			            final String genderLabel = "Females";
						synchronized (lock()) {
							if (isActive()) {
								((MeetPeopleFragment) getTargetFragment()).saveMeetGender(genderLabel);
							}
						}
						e.printStackTrace();
					}
				}
				//gender should now be set
				jMeetMember = this.connector.api.getMeetPeople(this.connector.member_key(), memberKey, answer, gender, meetData.ageFrom, meetData.ageTo, meetData.townKey, meetData.townName, meetData.countryCode);
				return jMeetMember;
			}

			@Override
			protected void onPostExecute(JSONObject jMeetMember) {
				boolean error = true;
				if (jMeetMember != null) {
					try {
						meetMemberKey = jMeetMember.getInt("member_key");
						meetMemberData = new MemberData();
						meetMemberData.forename = jMeetMember.getString("member_forename");
						meetMemberData.surname = jMeetMember.getString("member_surname");
						meetMemberData.age = jMeetMember.getString("member_age");
						meetMemberData.countryName = jMeetMember.getString("member_country_name");
						meetMemberData.town = jMeetMember.optString("member_town");
						JSONArray jRSArray = jMeetMember.getJSONArray("photos");
						meetMemberData.images = new ArrayList<ImageData>();
				    	for (int i = 0; i < jRSArray.length(); i++) {
				    		String imgUrl = jRSArray.getJSONObject(i).getString("url");
				    		int photoKey = jRSArray.getJSONObject(i).getInt("file_key");
				    		if(!imgUrl.equals(""))
				    			meetMemberData.images.add(new ImageData(photoKey, imgUrl));
				    	}
						error = false;
					} catch (JSONException e) {
					}
				}
				// On error a message box is shown if the fragment is still added; its button
				// returns to the previous fragment.
				if (error) {
					synchronized (lock()) {
						if (getTargetFragment().isAdded()) {
							WCommon.showMessageBox(getTargetFragment().getActivity(), false, "", "Sorry, there was error processing your request. Please try again.", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//go back to the previous fragment
									((MeetPeopleFragment) getTargetFragment()).fragmentSwitcher.setPreviousFragment();
								}
							}, null);
						}
					}
				} else {
					synchronized (lock()) {
						if (isActive()) {
							((MeetPeopleFragment) getTargetFragment()).refreshMemberViews();
							// The state turns SHOWING only after the views are filled, and
							// setupScreen then shows the indicator and rebuilds the menu with the
							// filter item.
							state=State.SHOWING;
							((MeetPeopleFragment) getTargetFragment()).setupScreen();
						}
					}
				}
			}
		}

		public void startMeetMemberTask(int memberKey, String answer, MeetData meetData, WaynConnector waynConnector) {
			// Each call creates and runs a new task.
			new SetMeetMemberAsyncTask(memberKey, answer, meetData, waynConnector).execute();
		}

		public static class MemberData {
			public String age;
			public String countryName;
			public String forename;
			public ArrayList <ImageData> images;
			public String surname;
			public String town;

			/**
			 * Joins forename and surname with a space, then adds a comma and the age.
			 */
			public String getFormatedName() {
				return (this.forename + " " + this.surname + ", " + this.age);
			}
			
			public String getFormatedLocation() {
				// An empty town leaves just the country, for example "France"; otherwise the
				// result is "Lyon, France".
				String town = (this.town.length()>0)? this.town + ", " : "";
				return town + this.countryName;
			}
		}


		/**
		 * Private, but read directly by the enclosing fragment, which Java allows for nested
		 * classes.
		 */
		private MemberData meetMemberData;
        private int meetMemberKey;
        private State state;

        public int currentImagePage;
        
		/**
		 * Returns "" before any member has loaded.
		 */
		public String getFormatedName(){
			return meetMemberData == null ? "" : meetMemberData.getFormatedName();
		}
		
		public String getFormatedLocation(){
			return meetMemberData == null ? "" : meetMemberData.getFormatedLocation();
		}
		
		/*
		 * FilterDialogListener
		 */
		@Override
		public void selectedGender(CharSequence gender){
			((MeetPeopleFragment)getTargetFragment()).saveMeetGender(gender);
		}

		/**
		 * The age strings are stored exactly as the dialog gives them; "0" means no bound.
		 */
		@Override
		public void selectedAge(String ageFrom, String ageTo){
			((MeetPeopleFragment)getTargetFragment()).saveMeetAge(ageFrom, ageTo);
		}

		/**
		 * Only the location fields are stored; latitude and longitude are not saved.
		 */
		@Override
		public void selectedLocation(boolean isNearby, String hint, int townKey, String countryCode, String townName, String latitude, String longitude){
			((MeetPeopleFragment)getTargetFragment()).saveMeetLocation(isNearby, hint, townKey, countryCode, townName);
		}

		@Override
		public void provideNameValues(HashMap<String, String> dataToFill){
			dataToFill.put(FilterDialog.GENDER, "MeetGender");
			dataToFill.put(FilterDialog.AGE_FROM, "MeetAgeFrom");
			dataToFill.put(FilterDialog.AGE_TO, "MeetAgeTo");
			dataToFill.put(FilterDialog.HINT, "MeetHint");
			dataToFill.put(FilterDialog.IS_NEARBY, "MeetIsNearby");
			dataToFill.put(FilterDialog.TOWN_KEY, "MeetTownKey");
		}

		@Override
		public void dialogDismiss(){
			((MeetPeopleFragment)getTargetFragment()).doSetMeetMember(0, "");
		}
	}
	
	/**
	 * photo_key comes from the server's "file_key" and is used for abuse reports.
	 */
	public static class ImageData{
		int photo_key;
		String url;

        public ImageData(int photoKey, String imageUrl) {
            photo_key=photoKey;
            url = imageUrl;
        }
	}

	/**
	 * One page per ImageData of the shown member.
	 */
	private class meetPagerAdapter extends PagerAdapter{

        private ArrayList<ImageData> imagesData;
 
        public meetPagerAdapter(Context c, ArrayList<ImageData> imagesDataList){
          imagesData=imagesDataList;
        }

        @Override
        public int getCount() {
            return imagesData.size();
        }
 
        @Override
        public Object instantiateItem(View collection, int position) {
          View preview=LayoutInflater.from(getActivity()).inflate(R.layout.item_photo_preview, null);
            
          ImageView photoView=(ImageView)preview.findViewById(R.id.preview_photo);
          ProgressBar progress=(ProgressBar)preview.findViewById(R.id.preview_image_trobber);
          photoView.setDrawingCacheEnabled(true);
          photoView.setTag(position);
          photoView.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v){
				toggleInfo();
			}
		  });
          
          ((ViewPager) collection).addView(preview, 0);
          setBitmapOnPage(position, photoView, progress);
          return preview;
        }


		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {}

		/**
		 * The page object returned by instantiateItem is the view itself.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public void restoreState(Parcelable p, ClassLoader cl) {}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		
	}



    /*
     * Filter Dialog
     */
	
	
	private void showFilter(){
		// The retained object, not the fragment, is the listener, so dialog callbacks still reach
		// the current fragment after a rotation.
		FilterDialog filterD = new FilterDialog();
		filterD.setStyle(android.R.style.Animation_Dialog, android.R.style.Theme_Translucent_NoTitleBar);
		filterD.setListener(retained);
		filterD.show(getFragmentManager(), "dialog");
	}

    /**
     * Turns the dialog labels "All", "Females" and "Males" into "A", "F" and "M"; any other value
     * is stored unchanged.
     */
    public void saveMeetGender(CharSequence gender) {
		//try to convert All | Males | Females to database values
		if (gender.equals("All")) {
			gender = "A";
		} else if (gender.equals("Females")) {
			gender = "F";
		} else if (gender.equals("Males")) {
			gender = "M";
		}

        Editor ed = prefs.edit();
        ed.putString("MeetGender", (String) gender);
        ed.commit();
    }

    /**
     * The reverse mapping: "M" gives "Males" and "F" gives "Females". "A", an empty string or any
     * other value gives "All".
     */
    public String getMeetGenderLabel() {
    	String TMPMEET_GENDER="";

    	if(tmpGender!=null)
    		TMPMEET_GENDER=tmpGender;
    	else{
    		TMPMEET_GENDER=prefs.getString("MeetGender", "");
        	if(TMPMEET_GENDER.equalsIgnoreCase("M"))
        		TMPMEET_GENDER="Males";
        	else if(TMPMEET_GENDER.equalsIgnoreCase("F"))
        		TMPMEET_GENDER="Females";
    		else
    			TMPMEET_GENDER="All";
    	}
        return TMPMEET_GENDER;
    }

    public void saveMeetAge(String ageFrom, String ageTo) {
        Editor ed = prefs.edit();
        ed.putString("MeetAgeFrom", ageFrom);
        ed.putString("MeetAgeTo", ageTo);
        ed.commit();
    }

    /**
     * Missing ages default to "0", meaning no bound.
     */
    public Hashtable<String, String> getMeetAge() {
    	Hashtable<String, String> params=new Hashtable<String, String>();
    	params.put("ageFrom", prefs.getString("MeetAgeFrom", "0"));
    	params.put("ageTo", prefs.getString("MeetAgeTo", "0"));
        return params;
    }

    /**
     * tmpAge "18-30" splits into 18 and 30 and gives "18-30". "55+" gives from 55, to 0, and so
     * "55+". Anything else gives 0 and 0, which is "All". With stored values, a from of "0" gives
     * "All" and a to of "0" gives an open range such as "25+".
     */
    public String getMeetAgeLabel() {
    	Hashtable<String, String> ageFilterValues=new Hashtable<String, String>();
    	String ageFrom="", ageTo="";
    	if(tmpAge!=null){
    		if(tmpAge.contains("-")){
    			String[] splitted = tmpAge.split("-");
    			ageFrom=splitted[0];
    	        ageTo=splitted[1];
    		}
    		else if(tmpAge.contains("+")){
    			ageFrom="55";
    	        ageTo="0";
    		}
    		else{
    			ageFrom="0";
    	        ageTo="0";
    		}
    	}
    	else{
    		ageFilterValues=getMeetAge();
        	ageFrom=ageFilterValues.get("ageFrom");
            ageTo=ageFilterValues.get("ageTo");
    	}

    	String TMPMEET_AGE="All";
        
        if(!ageFrom.equals("0")){
        	if(ageTo.equals("0"))
        		TMPMEET_AGE=ageFrom+"+";
        	else
        		TMPMEET_AGE=ageFrom+"-"+ageTo;
        }
    	
        return TMPMEET_AGE;
    }

    public boolean isMeetNearbySet() {
    	// The default is "1", so nearby is on until the user picks a place.
    	return prefs.getString("MeetIsNearby", "1").equals("1");
    }
    
    /**
     * All values are stored as strings; a nearby search uses town key 0.
     */
    public void saveMeetLocation(boolean isNearby, String hint, int townKey, String countryCode, String townName) {

        Editor ed = prefs.edit();
        if(isNearby)
        	ed.putString("MeetIsNearby", "1");
        else
        	ed.putString("MeetIsNearby", "0");

        ed.putString("MeetHint", hint);
        ed.putString("MeetTownKey", String.valueOf(townKey));
        ed.putString("MeetCountryCode", countryCode);
        ed.putString("MeetTownName", townName);
        ed.commit();
    }

    public Hashtable<String, String> getMeetLocation() {
    	Hashtable<String, String> params=new Hashtable<String, String>();
    	params.put("MeetIsNearby", prefs.getString("MeetIsNearby", "1"));
    	params.put("MeetHint", prefs.getString("MeetHint", ""));
    	params.put("MeetTownKey", prefs.getString("MeetTownKey", "0"));
    	return params;
    }

    /**
     * Shows "Nearby" or the stored hint, which is "" if none was ever saved.
     */
    public String getMeetLocationLabel() {
        String TMPMEET_HINT="Nearby";

    	if(!isMeetNearbySet()){
    		Hashtable<String, String> meetLocation=new Hashtable<String, String>();
    		meetLocation=getMeetLocation();
    		TMPMEET_HINT=meetLocation.get("MeetHint");
    	}
    	return TMPMEET_HINT;
    }

	public boolean hasProfilePhoto(){
		return WCommon.haveProfilePhoto();
	}

	@Override
	public Bundle fragmentWillBeRemovedFromManager() {
		if (this.getRetainedFragment() != null) {
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().remove(this.getRetainedFragment()).commitAllowingStateLoss();
		}
		return null;
	}
}
