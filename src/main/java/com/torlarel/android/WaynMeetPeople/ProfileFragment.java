/*
 * Shows the signed-in member's account screen: name, location, gender, age, photo, VIP days, an
 * anonymous-browsing toggle, and rows that open other screens through fragmentSwitcher. All loaded
 * data and the screen state live in a RetainedDataObject that outlives fragment recreation;
 * onActivityCreated creates or recovers it, and its needsReload flag decides, there and in
 * onStart, whether DataLoaderAsyncTask runs again. The loader fetches the Member and, for VIP
 * members, the privacy setting, then sets the state to PROFILE_NORMAL or PROFILE_VIP and calls
 * refreshScreen through refreshTargetView. Logout runs LogoutAsyncTask, which holds the
 * LOGGING_OUT state (blocking back presses) and on success replaces the activity with
 * SplashActivity. When the fragment is removed, a known anonymous-browsing value is sent back to
 * the server on its own thread.
 */
package com.torlarel.android.WaynMeetPeople;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.torlarel.android.WaynMeetPeople.lib.Logger;
import com.torlarel.android.WaynMeetPeople.lib.Member;
import com.torlarel.android.WaynMeetPeople.lib.MyLogger;
import com.torlarel.android.WaynMeetPeople.lib.OpenApiReader;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends WaynFragment {

	/**
	 * Serves as both the retained-fragment tag and the data-save tag, so both lookups find the
	 * same retained fragment.
	 */
	private static final String retainedFragmentTag = "ProfileFragmentRetainedTag";
	
	/**
	 * Item ids that onOptionsItemSelected matches against the ids given to menu.add.
	 */
	public static final int MENU_FEEDBACK		= 1;
	public static final int MENU_LOGOUT			= 2;

	Logger logger = new MyLogger("my_account");
	
	/**
	 * Stays null until onActivityCreated runs, which is why onStart, refreshScreen,
	 * onOptionsItemSelected and backPressed test it for null.
	 */
	private RetainedDataObject retained;
	
	/**
	 * refreshScreen shows the loader for LOADING and LOGGING_OUT and the profile for the two
	 * PROFILE states; menu actions are handled only in the PROFILE states.
	 */
	public static enum State {
		/**
		 * Profile loading
		 */
		LOADING, 
		/**
		 * Logging out for profile
		 */
		LOGGING_OUT,
		/**
		 * Profile shown for normal user
		 */
		PROFILE_NORMAL,
		/**
		 * Profile show for VIP user.
		 */
		PROFILE_VIP
	}
	
	@Override
	public String getFragmentTitle() {
		return "My Account";
	}

	@Override
	public String getRetainedFragmentTag() {
		return retainedFragmentTag;
	}

	@Override
	public String getDataSaveTag() {
		return retainedFragmentTag;
	}

	/**
	 * Returns null because everything worth keeping is held in the retained object instead of a
	 * Bundle.
	 */
	@Override
	public Bundle generateSaveState() {
		// Nothing to do here...
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag onCreateOptionsMenu would not be called and the Feedback and Log out
		// items would not appear.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A fresh data fragment gets a new retained object registered with it; otherwise the
		// existing object and its loaded data are reused, so a rotation does not refetch.
		if (isDataFragmentJustCreated()) {
			retained = new RetainedDataObject();
			setSaveObject(retained);
		} else {
			retained = (RetainedDataObject)saved();
		}
		
		// If main data not loaded, start loading
		if (retained.needsReload) {
			// Cleared before the load starts so the onStart that follows does not launch a second
			// loader task.
			retained.needsReload = false;
			retained.startDataLoaderTask();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Create view
		View rootView = inflater.inflate(R.layout.profile_fragment_new, null);
		
		// Touch listener for rows
		View.OnTouchListener rowsTouchListener = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				switch (ev.getAction()) {
					case MotionEvent.ACTION_DOWN :
						v.setBackgroundColor(Color.parseColor("#e5e5e5"));
						break;
					case MotionEvent.ACTION_CANCEL :
					case MotionEvent.ACTION_UP :
						v.setBackgroundColor(Color.parseColor("#FFFFFF"));
						break;
				}
				return false;
			}
		};

		
		LinearLayout browseRow = (LinearLayout)rootView.findViewById(R.id.profile_anonymous_container);
		// VIP members toggle the checkbox and only the retained anonEnabled value changes here; it
		// is sent to the server later, when the fragment is removed. Other members see an upgrade
		// dialog instead.
		browseRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// If VIP display checkbox
				if (retained.member.isVIP()) {
					CheckBox checkbox = (CheckBox)v.findViewById(R.id.profile_anonymous_checkbox);
					checkbox.toggle();
					retained.anonEnabled = checkbox.isChecked();
					Stats.trackEvent(getActivity(), Stats.EventCategory.PROFILE, Stats.EventAction.CLICK, "anonymous_browsing_checkbox:" + retained.anonEnabled);
				} else {
					// Show VIP upgrade dialog
					Stats.trackEvent(getActivity(), Stats.EventCategory.PROFILE, Stats.EventAction.IMPRESSION, "anonymous_browsing_go_to_vip_popup");
					WCommon.showMessageBox(getActivity(), true, "WAYN VIP", "Upgrade your account to get access to this setting", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Stats.trackEvent(getActivity(), Stats.EventCategory.PROFILE, Stats.EventAction.CLICK, "anonymous_browsing_go_to_vip");
							// Flagged so that coming back from the VIP screen reloads the profile
							// in onStart, picking up any change in VIP status.
							retained.needsReload = true;
							fragmentSwitcher.showVipBenefits();
						}
					}, 
					null);
				}
			}
		});
		browseRow.setOnTouchListener(rowsTouchListener);
		
		// Notifications
		LinearLayout notificationsRow = (LinearLayout)rootView.findViewById(R.id.profile_notifications_container);
		notificationsRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.PROFILE, Stats.EventAction.CLICK, "open_notification_settings");
				fragmentSwitcher.showNotificationSettings();
			}
		});
		notificationsRow.setOnTouchListener(rowsTouchListener);
		
		// My tips
		LinearLayout tipsRow = (LinearLayout)rootView.findViewById(R.id.profile_mytips_container);
		tipsRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.PROFILE, Stats.EventAction.CLICK, "open_my_tips");
				Bundle args = new Bundle();
				args.putSerializable("my_data_fragment_type_key", MyDataFragment.Type.TIP);
				fragmentSwitcher.showMyData(args);
			}
		});
		tipsRow.setOnTouchListener(rowsTouchListener);
		
		// My questions
		LinearLayout questionsRow = (LinearLayout)rootView.findViewById(R.id.profile_myquestions_container);
		questionsRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.PROFILE, Stats.EventAction.CLICK, "open_my_questions");
				Bundle args = new Bundle();
				args.putSerializable("my_data_fragment_type_key", MyDataFragment.Type.QUESTION);
				fragmentSwitcher.showMyData(args);
			}
		});
		questionsRow.setOnTouchListener(rowsTouchListener);
		
		// Set profile photo handler
		final ImageView photoThumb = (ImageView)rootView.findViewById(R.id.profile_picture);
		photoThumb.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {

				    photoThumb.setColorFilter(Color.parseColor("#FF808080"), PorterDuff.Mode.MULTIPLY);
				 
				    photoThumb.setColorFilter(null);
				}
				// Returning false lets the photo's click listener still run.
				return false;
			}
		});

		photoThumb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.PROFILE, Stats.EventAction.CLICK, "add_photo");
				// Delete is offered only when the member has a photo; getPhotoKey returns 0 both
				// for no photo and for a member not yet loaded.
				boolean delete_allowed = false;
				if (retained.getPhotoKey() != 0) {
					delete_allowed = true;
				}
				// Marks the data stale so a new or deleted photo shows once onStart runs again.
				retained.needsReload = true;
				WCommon.showPhotoUpload(getActivity(), null, true, delete_allowed);
			}
		});
		
		// Add listener to upgrade button
		LinearLayout upgradeButton = (LinearLayout)rootView.findViewById(R.id.profile_vip_button);
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.PROFILE, Stats.EventAction.CLICK, "upgrade_to_vip");
				retained.needsReload = true;
				fragmentSwitcher.showVipBenefits();
			}
		});
		// Same press highlighting as the rows, but darker green on press and the normal green on
		// release or cancel.
		upgradeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                switch (ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundColor(Color.parseColor("#669500"));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundColor(Color.parseColor("#86c300"));
                        break;
                }
                return false;
            }
        });
		
		// Click listener for profile edit
		final View.OnClickListener editProfileClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.PROFILE, Stats.EventAction.CLICK, "open_profile_edit");
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			
		    	Bundle args = new Bundle();
		    	args.putString("member_forename", retained.member.getForename());
		    	args.putString("member_surname", retained.member.getSurname());
		    	args.putString("dob", dateFormat.format(retained.member.getDob()));
		    	args.putString("member_sex", retained.member.getSex());
		    	args.putString("member_town", retained.member.getTown());
		    	args.putString("member_country_name", retained.member.getCountryName());
		    	
		    	fragmentSwitcher.showEditProfile(args);
			}
		};
		

		// Touch listener for edit text and icon
		View.OnTouchListener editTouchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				View profile_edit_icon = v.getRootView().findViewById(R.id.profile_edit_icon);
				View profile_edit_container = v.getRootView().findViewById(R.id.profile_edit_text);
				switch (ev.getAction()) {
					case MotionEvent.ACTION_DOWN :
						profile_edit_icon.setBackgroundColor(Color.parseColor("#585858"));
						profile_edit_container.setBackgroundColor(Color.parseColor("#585858"));
						break;
					case MotionEvent.ACTION_CANCEL :
					case MotionEvent.ACTION_UP :
						profile_edit_icon.setBackgroundColor(Color.parseColor("#ffffff"));
						profile_edit_container.setBackgroundColor(Color.parseColor("#ffffff"));
						break;
				}
				return false;
			}
		};

		ImageView profileEditIcon = (ImageView)rootView.findViewById(R.id.profile_edit_icon);
		profileEditIcon.setOnClickListener(editProfileClickListener);
		profileEditIcon.setOnTouchListener(editTouchListener);
		
		TextView profileEdit = (TextView)rootView.findViewById(R.id.profile_edit_text);
		profileEdit.setOnClickListener(editProfileClickListener);
		profileEdit.setOnTouchListener(editTouchListener);
		WCommon.setVeryLightFont(profileEdit);
		WCommon.setUnderline(profileEdit);
		
		// Set proper typeface
		TextView name = (TextView)rootView.findViewById(R.id.profile_name);
		WCommon.setBoldFont(name);

		TextView location = (TextView)rootView.findViewById(R.id.profile_location);
		WCommon.setVeryLightFont(location);
		
		TextView age = (TextView)rootView.findViewById(R.id.profile_age);
		WCommon.setVeryLightFont(age);
		
		TextView upgradeVip = (TextView)rootView.findViewById(R.id.profile_vip_button_text);
		WCommon.setLightFont(upgradeVip);
		
		TextView vipDays = (TextView)rootView.findViewById(R.id.profile_vip_info_days);
		WCommon.setLightFont(vipDays);
		
		TextView anonymousText = (TextView)rootView.findViewById(R.id.profile_anonymous_text);
		WCommon.setLightFont(anonymousText);
		
		TextView notificationsText = (TextView)rootView.findViewById(R.id.profile_notification_text);
		WCommon.setLightFont(notificationsText);
		
		TextView mytipsText = (TextView)rootView.findViewById(R.id.profile_mytips_text);
		WCommon.setLightFont(mytipsText);

		TextView myquestionsText = (TextView)rootView.findViewById(R.id.profile_myquestion_text);
		WCommon.setLightFont(myquestionsText);

		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Stats.trackView(getActivity(), "MyAccount");
		
		// A child screen may have set needsReload before this fragment came back to the
		// foreground; the reload then shows the loader until the new data arrives.
		if (retained != null && retained.needsReload) {
			retained.needsReload = false;
			retained.startDataLoaderTask();
		}

		// Draws whatever state is current now, so a pending load shows its loader straight away.
		refreshScreen();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Picks which of the four areas are visible from retained.state, and fills in profile text,
	 * checkbox, photo and, for VIP, the days counter only in the loaded states. A null retained
	 * object is treated like LOADING.
	 */
	public void refreshScreen() {

		View rootView = getView();
		
		LinearLayout loader = (LinearLayout)rootView.findViewById(R.id.profile_loader);
		ScrollView content = (ScrollView)rootView.findViewById(R.id.profile_content);
		LinearLayout upgradeButton = (LinearLayout)rootView.findViewById(R.id.profile_vip_button);
		LinearLayout vipInfo = (LinearLayout)rootView.findViewById(R.id.profile_vip_info);
		
		if (retained != null) {
			
			// Do change in state
			switch (retained.state) {
				case LOADING :
					// Wait for data, show loader
					
					loader.setVisibility(View.VISIBLE);
					content.setVisibility(View.INVISIBLE);
					upgradeButton.setVisibility(View.INVISIBLE);
					vipInfo.setVisibility(View.INVISIBLE);
					
					break;
				case LOGGING_OUT :
					// Show loader while logging out
					
					loader.setVisibility(View.VISIBLE);
					content.setVisibility(View.INVISIBLE);
					upgradeButton.setVisibility(View.INVISIBLE);
					vipInfo.setVisibility(View.INVISIBLE);
					
					break;
				case PROFILE_NORMAL :
					// Show loaded profile with upgrade button
					
					loader.setVisibility(View.INVISIBLE);
					content.setVisibility(View.VISIBLE);
					upgradeButton.setVisibility(View.VISIBLE);
					vipInfo.setVisibility(View.INVISIBLE);
					
					// The profile fillers read retained.member and the strings set by
					// DataLoaderAsyncTask, which the loader sets before it moves the state to a
					// PROFILE value.
					setProfileText(rootView);
					setAnonCheckboxProperState(rootView);
					setProfilePhoto(rootView);
					break;
				case PROFILE_VIP :
					// Show loaded profile with vip info
					
					loader.setVisibility(View.INVISIBLE);
					content.setVisibility(View.VISIBLE);
					upgradeButton.setVisibility(View.INVISIBLE);
					vipInfo.setVisibility(View.VISIBLE);
					
					setProfileText(rootView);
					setAnonCheckboxProperState(rootView);
					setProfilePhoto(rootView);
					// Only VIP members get the remaining-days text; it is empty when there is no
					// future expiry date.
					setVipDaysCounter(rootView);
					break;
			}
		} else {
			// Loader do showing
			loader.setVisibility(View.VISIBLE);
			content.setVisibility(View.INVISIBLE);
			upgradeButton.setVisibility(View.INVISIBLE);
			vipInfo.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Feedback is always on the action bar; Log out goes to the overflow menu when there is no
		// room.
		menu.add(0, MENU_FEEDBACK, 0, "Feedback").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, MENU_LOGOUT, 0, "Log out").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Before the retained object exists, every item goes to the default handler.
		if (retained == null) {
			return super.onOptionsItemSelected(item);
		}
	    // While loading or logging out, items go to the default handler, so a second logout cannot
	    // start. In the PROFILE states an id that the inner switch does not match falls through
	    // into default, because there is no break.
	    switch (retained.state) 
	    {
		   	case PROFILE_NORMAL :
		   	case PROFILE_VIP :
		   	    switch (item.getItemId()) 
		   		{
		   			case MENU_FEEDBACK :
		   				Stats.trackEvent(getActivity(), Stats.EventCategory.PROFILE, Stats.EventAction.CLICK, "menu_feedback");
		   				fragmentSwitcher.showFeedbackFragment();
		   				return true;
		   				
		   			case MENU_LOGOUT : 
		   				Stats.trackEvent(getActivity(), Stats.EventCategory.PROFILE, Stats.EventAction.CLICK, "menu_logout");
						WCommon.showMessageBox(getActivity(), true, "", "Are you sure, you want to log off?", new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								Stats.trackEvent(getActivity(), Stats.EventCategory.PROFILE, Stats.EventAction.CLICK, "logout_confirmed");
								// The logout runs only after the user confirms; cancelling the
								// dialog leaves the state unchanged.
								retained.startLogoutThread();
							}
						}, 
						null);
		   				
		   			    return true;
		   		}
	    	
	    	default :
	   			// Deliver data to default handler
				return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Fills name, location, gender icon and age from the retained data. A sex value other than M
	 * or F leaves both icons as the layout defines them.
	 */
	private void setProfileText(View rootView) {
		
		TextView name = (TextView)rootView.findViewById(R.id.profile_name);
		name.setText(retained.name);
		
		TextView location = (TextView)rootView.findViewById(R.id.profile_location);
		location.setText(retained.location);
		
		ImageView iconMale = (ImageView)rootView.findViewById(R.id.profile_gender_male);
		ImageView iconFemale = (ImageView)rootView.findViewById(R.id.profile_gender_female);
		
		String gender = retained.member.getSex();
		
		if (gender.equalsIgnoreCase("M")) {
			iconMale.setVisibility(View.VISIBLE);
			iconFemale.setVisibility(View.GONE);
		} else if (gender.equalsIgnoreCase("F")) {
			iconMale.setVisibility(View.GONE);
			iconFemale.setVisibility(View.VISIBLE);			
		}
		
		TextView age = (TextView)rootView.findViewById(R.id.profile_age);
		// The age is converted to a string so setText shows the number rather than treating it as
		// a resource id.
		age.setText(String.valueOf(retained.member.getAge()));
		
		
	}
	
	private void setAnonCheckboxProperState(View rootView) {
		CheckBox anonymous = (CheckBox)rootView.findViewById(R.id.profile_anonymous_checkbox);
		anonymous.setChecked(retained.anonEnabled);
	}
	
	private void setVipDaysCounter(View rootView) {
		TextView vipDays = (TextView)rootView.findViewById(R.id.profile_vip_info_days);
		vipDays.setText(retained.vipDays);
	}
	
	/**
	 * If the member has a photo key, the thumbnail URL is loaded through AQuery with rounded
	 * corners and pic_nophoto as the fallback; otherwise the local no-photo icon is shown.
	 */
	private void setProfilePhoto(View rootView) {

		ImageView photoThumb = (ImageView)rootView.findViewById(R.id.profile_picture);

		if (retained.getPhotoKey() != 0) {

			// Init AQuery for given view
			AQuery listAq = new AQuery(getActivity());
			// recycle binds the AQuery instance to this root view so that aq.id can find
			// photoThumb inside it.
			AQuery aq = listAq.recycle(rootView);

            String photoURL = retained.getPhotoUrl();

			int pixels = 45;
			ImageOptions options = new ImageOptions();
			options.round = pixels;
			options.fallback = R.drawable.pic_nophoto;
			
			aq.id(photoThumb).image(photoURL, options);
				
		} else {
			// Member has no photos set
			photoThumb.setImageResource(R.drawable.ico_no_photo);
		}
	}

	
	@Override
	public Bundle fragmentWillBeRemovedFromManager() {

		// Save browse setting (do not block the UI thread)
		if (getRetainedFragment() != null) {
        	if (retained.anonLoaded) {
        		Thread privSave = new Thread(new PrivacySave(
        				getActivity().getApplicationContext(), 
        				retained.anonEnabled));
        		privSave.start();
        	}
        	FragmentManager fm = getFragmentManager();
        	fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
        }
		
		return null;
	}
	
	@Override
	public boolean backPressed() {
		// Do not change fragment while we log out from WAYN
		if (retained != null && retained.state == State.LOGGING_OUT) {
			return true;
		}
		return false;
	}
	
	/**
	 * Our data object that is retained between all fragment lifecycles and is a keeper of all shared data.
	 */
	public static class RetainedDataObject extends WaynFragment.RetainedObject
	{
		/**
		 * State of the fragment. Retained!
		 */
		public State state = State.LOADING;
		
		/**
		 * Whether data should be (re)loaded.
		 */
		public boolean needsReload = true;
		
		/**
		 * Is anonymous browsing enabled or disabled.
		 */
		public boolean anonEnabled = false;
		
		/**
		 * Whether anonEnabled holds a value read from the server.
		 */
		public boolean anonLoaded = false;
		
		/**
		 * Text that shows remaining user days from VIP accounts.
		 */
		public String vipDays = "";
		
		/**
		 * User name with surname.
		 */
		public String name;
		
		/**
		 * User location.
		 */
		public String location;
		
		/**
		 * Member that handle user related data.
		 */
		Member member;
		
		/**
		 * Holded previous state.
		 */
		private State previousState;
		
		/**
		 * Needs the target fragment to be attached to an activity, because the connector is built
		 * from the app's default shared preferences.
		 */
		public void startDataLoaderTask() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
					getTargetFragment().getActivity().getApplicationContext());
			WaynConnector connector_data = new WaynConnector(prefs, "profile");
			new DataLoaderAsyncTask(connector_data).execute();
		}
		
		public void startLogoutThread() {
			new LogoutAsyncTask(getTargetFragment().getActivity().getApplicationContext()).execute();
		}
		
		
		public String getPhotoUrl() {
			return (member != null) ? member.getProfilePhotoThumb() : null;
		}
		
		public int getPhotoKey() {
			return (member != null) ? member.getProfilePhotoKey() : 0;
		}
		
		/**
		 * Refreshes the screen under the retained object's lock, and only while isActive() is
		 * true, so a task finishing with no attached fragment does not touch a view.
		 */
		public void refreshTargetView() { 
			
			synchronized (lock()) {
				if (isActive()) {
					((ProfileFragment)getTargetFragment()).refreshScreen();
				}
			}
		}

		
		/**
		 * Holds the application context so its toasts and the logoff call still have a usable
		 * context.
		 */
		public class LogoutAsyncTask extends AsyncTask<Void, Void, Boolean>  
		{
			
			private Context context;
			
			public LogoutAsyncTask(Context context) {
				this.context = context;
			}
			
			@Override
			protected void onPreExecute() {
				// Change state to logging off and store previous state
				previousState = state;
				state = State.LOGGING_OUT;
				refreshTargetView();
			}
		
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean success = false;
				// Both network exceptions are swallowed and reported only as a false result, which
				// leads to the retry toast.
				try {
					WCommon.logoff(context);
					success = true;
				} catch (MalformedURLException e) {
				} catch (IOException e) {
				}
				return success;
			}
		
			/**
			 * If logoff success Show message and go to new activity. 
			 * If error is occured store previous state. 
			 */
			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					Toast.makeText(context, "Logout successful", Toast.LENGTH_SHORT).show();
					// On success the splash activity is started and the current one finished,
					// which leaves the profile screen behind.
					Activity currentActivity = getTargetFragment().getActivity();
					Intent splash = new Intent(currentActivity, SplashActivity.class);
					currentActivity.startActivity(splash);
					currentActivity.finish();
				} else {
					// If error reset state to previous
					if (previousState != null) {
						state = previousState;
					}
					refreshTargetView();
					Toast.makeText(context, "Log out error... Please try again...", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		public class DataLoaderAsyncTask extends AsyncTask<Void, Void, LoadedMemberData>  
		{

			private WaynConnector connector;
			
			
			public DataLoaderAsyncTask(WaynConnector connector) {
				this.connector = connector;
			}
			
			
			@Override
			protected void onPreExecute() {
				// Moves to LOADING before the background work starts, so the loader shows for the
				// whole fetch.
				state = State.LOADING;
				refreshTargetView();
			}

			@Override
			protected LoadedMemberData doInBackground(Void... v) {
				
				LoadedMemberData memberData = null;
				Member member = new Member(connector.member_key(), connector.api, true);
				
				if (member != null) {
					
					memberData = new LoadedMemberData();
					memberData.memberData = member;
					// A member who is not VIP has anonymous browsing off, a known value to save.
					memberData.anonLoaded = !member.isVIP();
					
					if (member.isVIP()) {
					
						// Start API call for reading 'MemberGetPrivacySettings'
						Hashtable<String, String> snapshotParams = new Hashtable<String, String>();
						snapshotParams.put("member_key", String.valueOf(connector.member_key()));

						String getPrivacyResponseJSON = connector.api.createSnapshot("MemberGetPrivacySettings", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, snapshotParams, null);
						boolean anonEnabled = false;

						try {
							anonEnabled = isAnonEnabled(getPrivacyResponseJSON);
							memberData.anonEnabled = anonEnabled;
							// anonLoaded becomes true only when the response is OK. If parsing
							// throws, it stays false, so fragmentWillBeRemovedFromManager will not
							// save an unknown value.
							memberData.anonLoaded = connector.api.isJSONResponseOK(getPrivacyResponseJSON);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
				}
			

				return memberData;
				
			}

			@Override
			protected void onPostExecute(LoadedMemberData memberData) {
			 
				if (memberData != null) { 
					 
					  // Copied on the UI thread, where the screen code reads these fields.
					  anonEnabled = memberData.anonEnabled;
					  anonLoaded = memberData.anonLoaded;
					  member = memberData.memberData;
					  // Builds display strings as "forename surname" and "town, country".
					  name = member.getForename() + " " + member.getSurname();
					  location = member.getTown() + ", " + member.getCountryName();
					  vipDays = composeUpgradeDaysLeftMessage(memberData.memberData);
					  // The VIP flag alone decides which loaded state the screen shows.
					  if (memberData.memberData.isVIP()) {
						  state = State.PROFILE_VIP;
					  } else {
						  state = State.PROFILE_NORMAL;
					  }
					  
					  refreshTargetView(); 
				}
				
			}
			
			
			
			
			/**
			 * Scans the RS array for an entry whose name is dont_show_me and whose value is Y,
			 * both compared without case; any match gives true. A response that is not OK, a null
			 * array or no match gives false. A missing name or value key throws JSONException.
			 */
			private boolean isAnonEnabled(String response) throws JSONException {
				boolean result = false;
				
				if (connector.api.isJSONResponseOK(response)) {
					JSONArray jRSArray = connector.api.getJSONArrayFromRS(response);
					if (jRSArray != null) {
						JSONObject tmpJSONobject = null;
						for (int i = 0; i < jRSArray.length(); i++) {
							tmpJSONobject = jRSArray.getJSONObject(i);
							if (tmpJSONobject.getString("name").equalsIgnoreCase("dont_show_me")) {
								if (tmpJSONobject.getString("value").equalsIgnoreCase("Y")) {
									result = true;
								}
							}
						}
					} 
				}
			
				return result;
			}
			
		
		} 
		
		/**
		 * Carries the background results to onPostExecute on the UI thread, since doInBackground
		 * must not write the retained fields that the screen reads.
		 */
		public static class LoadedMemberData {
			public Member memberData;
			public boolean anonEnabled;
			public boolean anonLoaded;
		}
		
		/**
		 * Returns a remaining-days text, or an empty string when the expiry date is null or not in
		 * the future. The whole-day count is plus one: 36 hours left gives 1 + 1 = 2 days, 5 hours
		 * gives 0 + 1 = 1 day, and exactly 48 hours gives 3 days.
		 */
		public String composeUpgradeDaysLeftMessage(Member member) {
			String result = "";
			Date expDate = member.getUpgradeDate();
			if (expDate != null) {
				long dateNow = new Date().getTime();
				long dateDiff = expDate.getTime() - dateNow;
				
				
				if (dateDiff > 0) {
					// 86,400,000 ms per day, which still fits in the int arithmetic before it is
					// widened to long.
					long day = 1000 * 60 * 60 * 24;
					long dateDiffDays = (dateDiff / day) + 1;

					StringBuffer expString = new StringBuffer(String.valueOf(dateDiffDays));
					expString.append(" ");
					// The singular "day" is used only for a count of exactly 1.
					if (dateDiffDays == 1) {
						expString.append("day");
					} else {
						expString.append("days");
					}

					result = expString.toString();
				}
			}
			return result;
		}
	}
	
	/**
	 * Runs on its own thread. It builds a connector from the default preferences and sends
	 * {"dont_show_me":"Y"} or {"dont_show_me":"N"} as the settings parameter of
	 * MemberSetPrivacySettings; the response is ignored.
	 */
	private static class PrivacySave implements Runnable {
		 Context context;
		 boolean browseSettingValue;
		 
		 public PrivacySave(Context context, boolean browse_setting_value) {
			 this.browseSettingValue = browse_setting_value;
			 this.context = context;
		 }
		 
		 @Override
		public void run() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			WaynConnector connector = new WaynConnector(prefs, "profile");
			Hashtable<String, String> snapshotParams = new Hashtable<String, String>();
			snapshotParams.put("member_key", String.valueOf(connector.member_key()));
			JSONObject settingsJSON = new JSONObject();


			try {
				if (browseSettingValue) {
					settingsJSON.put("dont_show_me", "Y");
				} else {
					settingsJSON.put("dont_show_me", "N");
				}

				snapshotParams.put("settings", settingsJSON.toString());

				// The call's return value is discarded, so a failed save goes unreported.
				connector.api.createSnapshot("MemberSetPrivacySettings", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, snapshotParams, null);
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		 }
	 }

}
