/*
 * Shows three notification switches (new messages, meets, friend requests), loads their current
 * values in the background, writes them back on save and then returns to the previous screen. The
 * values and a LOADING/NORMAL state live in RetainedDataObject, which outlives recreation of the
 * fragment's view, and refreshScreen redraws the view from that object. On first creation,
 * onActivityCreated starts a load task, which calls refreshTargetView when it starts and ends. Row
 * clicks copy each checkbox into the retained object, and the save button runs the save task,
 * whose goBack either switches screens at once or sets goBackPending for onStart to handle.
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynSettings;

public class NotificationsSettingsFragment extends WaynFragment {
	/**
	 * One tag is returned both as the retained fragment tag and as the data save tag.
	 */
	private static final String retainedFragmentTag = "NotificationsSettingsFragmentRetainedTag";
	private RetainedDataObject retained;
	
	public String getFragmentTitle() {
		return getResources().getString(R.string.notifications_settings_title);
	}

	@Override
	public String getRetainedFragmentTag () {
		return retainedFragmentTag;
	}
	
	@Override
	public String getDataSaveTag() {
		return retainedFragmentTag;
	}

	@Override
	public Bundle generateSaveState() {
		// No Bundle state is produced, since the checkbox values and load state are kept in the
		// retained object.
		return null;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        		
		// Settings load only on first creation; a recreated fragment takes back the existing
		// object through saved(), so values already loaded or edited are kept.
		if (isDataFragmentJustCreated()) {
			retained = new RetainedDataObject();  // First time we created this fragment
			setSaveObject(retained);
			retained.getMember();
		} 
		else {
			retained = (RetainedDataObject)saved();
		}
    }
    

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notifications_settings_fragment, null);
		
		TextView text = (TextView)view.findViewById(R.id.notifications_text);
		WCommon.setLightFont(text);

		TableRow messagesRow = (TableRow)view.findViewById(R.id.notifications_messages_row);
		// v is the clicked row, so the lookup finds the row's own checkbox and a tap anywhere on
		// the row toggles it. For example, an unchecked box becomes true, is copied into the
		// retained object so refreshScreen can restore it, and is logged as
		// "new_messages_checkbox:true".
		messagesRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox messagesCheck = (CheckBox)v.findViewById(R.id.ns_messages_check);
				messagesCheck.toggle();
				retained.newMessagesChecked = messagesCheck.isChecked();
				Stats.trackEvent(getActivity(), Stats.EventCategory.NOTIFICATION_SETTINGS, Stats.EventAction.CLICK, "new_messages_checkbox:" + retained.newMessagesChecked);
			}
		});

		TableRow meetsRow = (TableRow)view.findViewById(R.id.notifications_meets_row);
		meetsRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox meetsCheck = (CheckBox)v.findViewById(R.id.ns_meets_check);
				meetsCheck.toggle();
				retained.meetsChecked = meetsCheck.isChecked();
				Stats.trackEvent(getActivity(), Stats.EventCategory.NOTIFICATION_SETTINGS, Stats.EventAction.CLICK, "meets_checkbox:" + retained.meetsChecked);
			}
		});

		TableRow friendRow = (TableRow)view.findViewById(R.id.notifications_friend_row);
		friendRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox friendCheck = (CheckBox)v.findViewById(R.id.ns_friend_check);
				friendCheck.toggle();
				retained.friendRequestsChecked = friendCheck.isChecked();
				Stats.trackEvent(getActivity(), Stats.EventCategory.NOTIFICATION_SETTINGS, Stats.EventAction.CLICK, "friend_requests_checkbox:" + retained.friendRequestsChecked);
			}
		});
		
		Button save = (Button)view.findViewById(R.id.ns_submit);
		WCommon.setMediumFont(save);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Logs all three values in one label, for example
				// "save_settings__messages:true_meets:false_friendrequests:true", before the save
				// task starts.
				Stats.trackEvent(getActivity(), Stats.EventCategory.NOTIFICATION_SETTINGS, Stats.EventAction.CLICK, "save_settings__messages:" + retained.newMessagesChecked + "_meets:" + retained.meetsChecked + "_friendrequests:" + retained.friendRequestsChecked);
				retained.saveSettingsAndBack();
			}
		});

		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Stats.trackView(getActivity(), "NotificationSettings");
		// Redraws from the retained object each time the fragment starts, since a task may have
		// changed its state while no view was shown.
		refreshScreen();
		// A save that ended while the screen was stopped goes back now.
		if (retained.goBackPending) {
			// The flag is cleared before switching, so the deferred return happens once.
			retained.goBackPending = false;
			fragmentSwitcher.setPreviousFragment();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * LOADING shows the loader panel, and NORMAL shows the checkboxes with their values.
	 */
	public enum State {
		LOADING,
		NORMAL
	};
	
    public static class RetainedDataObject extends RetainedObject {
    	public State state;
    	public boolean newMessagesChecked;
    	public boolean meetsChecked;
    	public boolean friendRequestsChecked;
    	/**
    	 * Set by goBack when a save finishes while the target fragment is not active, and read in
    	 * onStart.
    	 */
    	public boolean goBackPending = false;
    	
		public RetainedDataObject() {
			// Starts in LOADING, so the loader stays up until the first load finishes.
			state = State.LOADING;
		}
		        
		public void refreshTargetView() {
			// The active check and the cast to the target fragment happen under lock(), so the
			// fragment is only touched while it is active.
			synchronized (lock()) {
				if (isActive()) {
					((NotificationsSettingsFragment)getTargetFragment()).refreshScreen();
				}
			}
		}

        public void goBack() {
			synchronized (lock()) {
				if (isActive()) {
					((NotificationsSettingsFragment)getTargetFragment()).fragmentSwitcher.setPreviousFragment();
				} else {
					goBackPending = true;
				}
			}
        }
		

		/**
		 * doInBackground writes the three fields off the UI thread, and onPostExecute then sets
		 * NORMAL and redraws on the UI thread.
		 */
		public class GetMemberSettingsAsyncTask extends AsyncTask<Void, Void, Void> {
        	private Context context;
        
        	public GetMemberSettingsAsyncTask(Context context) {
        		this.context = context;
        	}
            
			protected void onPreExecute() {
				state = State.LOADING;
	    		refreshTargetView();
			}
        	
			protected Void doInBackground(Void... params) {
				WaynSettings settings = new WaynSettings(context, true);
				newMessagesChecked = settings.isSettingOn(WaynSettings.SETTING_TYPE.MESSAGES);
				meetsChecked = settings.isSettingOn(WaynSettings.SETTING_TYPE.MEETS);
				friendRequestsChecked = settings.isSettingOn(WaynSettings.SETTING_TYPE.FRIEND);
				return null;
			}
			
			protected void onPostExecute(Void result) {
				state = State.NORMAL;
				refreshTargetView();
			}
		}
        
        public void getMember() {
			// The task keeps the application context, not the activity.
			new GetMemberSettingsAsyncTask(getTargetFragment().getActivity().getApplicationContext()).execute();
		}

        
		public class SaveSettingsAsyncTask extends AsyncTask<Void, Void, Void> {
        	private Context context;
        
        	public SaveSettingsAsyncTask(Context context) {
        		this.context = context;
        	}
            
			/**
			 * Showing the loader during the save hides the checkboxes, so they cannot be changed
			 * while values are written.
			 */
			protected void onPreExecute() {
				state = State.LOADING;
				refreshTargetView();
			}
        	
			protected Void doInBackground(Void... params) {
				WaynSettings settings = new WaynSettings(context);
				// Writes the three fields as they stand when the background step runs.
				settings.saveSettings(newMessagesChecked, meetsChecked, friendRequestsChecked);
				return null;
			}
			
			protected void onPostExecute(Void result) {
				// The state is left at LOADING, so the loader stays up until the screen is left.
				goBack();
			}
		}
        
        public void saveSettingsAndBack() {
			new SaveSettingsAsyncTask(getTargetFragment().getActivity().getApplicationContext()).execute();
		}

    }
    
    
    /**
     * With no retained object yet, the loader is shown, as in the LOADING case.
     */
    public void refreshScreen() {
    	View view = getView();
		LinearLayout loader = (LinearLayout)view.findViewById(R.id.notifications_loader);
		ScrollView screen = (ScrollView)view.findViewById(R.id.notifications_screen);
    	
		if (retained != null) {
			switch (retained.state) {
				case LOADING:
					loader.setVisibility(View.VISIBLE);
					// INVISIBLE rather than GONE keeps the settings panel's space in the layout
					// while it is hidden.
					screen.setVisibility(View.INVISIBLE);
					break;
					
				case NORMAL:
					CheckBox messagesCheck = (CheckBox)view.findViewById(R.id.ns_messages_check);
					messagesCheck.setChecked(retained.newMessagesChecked);
					CheckBox meetsCheck = (CheckBox)view.findViewById(R.id.ns_meets_check);
					meetsCheck.setChecked(retained.meetsChecked);
					CheckBox friendCheck = (CheckBox)view.findViewById(R.id.ns_friend_check);
					friendCheck.setChecked(retained.friendRequestsChecked);
					
					loader.setVisibility(View.INVISIBLE);
					screen.setVisibility(View.VISIBLE);
					break;
			}
		}
		else {
			loader.setVisibility(View.VISIBLE);
			screen.setVisibility(View.INVISIBLE);
		}
    }

	@Override
	public Bundle fragmentWillBeRemovedFromManager() {
		// Removes the retained fragment when this fragment leaves, so its settings are not reused;
		// commitAllowingStateLoss lets this commit run even after the activity's state has been
		// saved.
		if (getRetainedFragment() != null) {  // Remove the retained object
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
		}
		
		return null;
	}
}
