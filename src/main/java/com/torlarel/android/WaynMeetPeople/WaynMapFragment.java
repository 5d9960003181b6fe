package com.torlarel.android.WaynMeetPeople;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockMapFragment;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynFragmentInterface;

/**
 * Map screens use the same retained-data scheme as WaynFragment. The nested RetainedDataFragment
 * and RetainedObject here are separate types from WaynFragment's.
 */
public abstract class WaynMapFragment extends SherlockMapFragment implements WaynFragmentInterface  {		
	
	/*
	 * This is the bundle key for the integer that will be passed to this fragment upon construction.
	 * This argument will be the number or identifier for a particular fragment on the backstack.
	 * example:
	 * Profile frament on backstack with arguments that specify a user id. The fragmentBackStackIDKey
	 * will be the identifier if there is more than one ProfileFragment on the backstack.
	 * */
	public static final String fragmentBackStackIDKey = "id_key";
	
	/*
	 * The fragmentSwitcher interface is for communications between Fragments and their activity
	 * This contains a reference to the interface so it is accessible by all framgent's without any 
	 * trouble.
	 * */
	protected WCommon.FragmentSwitcher fragmentSwitcher;	
	
	/*
	 * Set this to true if this fragment does not have a title
	 * */
	private boolean noTitle;
	
	/**
	 * The host activity must implement FragmentSwitcher. Any other activity fails to attach with a
	 * ClassCastException naming it.
	 */
	public void onAttach(Activity activity) {			
		super.onAttach(activity);
		try {
			fragmentSwitcher = (WCommon.FragmentSwitcher) activity;
		}
		catch(ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implements FragmentSwitcher!");
		}
	}
	
	public void onActivityCreated(Bundle savedInstanceState) { 				
		super.onActivityCreated(savedInstanceState);			
		
		// Nothing here is caught. A failure in the lookup, the cast or getArguments reaches the
		// caller. A fragment of another type under this tag, including WaynFragment's own data
		// fragment, throws at the cast.
		FragmentManager fm = getFragmentManager();
		//Try to get the data fragment via its tag
		dataFragment = (RetainedDataFragment) fm.findFragmentByTag(getRetainedFragmentTag());
		
		//if the data Fragment wasn't retrieved in the line above, its possible this is a new(empty) fragmentManager. Create the dataFragment
		if (dataFragment == null) {
			dataFragment = new RetainedDataFragment();
			dataFragment.setJustCreated(true);
			dataFragment.setTargetFragment(this, 0);
			// commit() runs later, so a lookup by this tag before the transaction executes still
			// finds nothing.
			fm.beginTransaction().add(dataFragment, getRetainedFragmentTag()).commit();
			
			//set save tag
			int backStackKey = getArguments().getInt(fragmentBackStackIDKey, -1);
			// Needs arguments to be set. A save tag of "Map" with id 2 becomes "Map2". A missing
			// or negative id keeps the plain tag, so such instances share one entry.
			String saveTag = null;
			if (backStackKey < 0)
				saveTag = getDataSaveTag();
			else
				saveTag = getDataSaveTag() + backStackKey;
			dataFragment.setSaveTagId(saveTag);

			//Let dataFragment know whether this fragment has a title
			dataFragment.noTitle = this.noTitle;
		}
		//Otherwise the dataFragment was successfully restored from movement and rotation
		else {
			//New fragment(maybe after rotation) so update target fragment and let this fragment know its not just created
			if(dataFragment.getTargetFragment() != this) dataFragment.setTargetFragment(this, 0);
			// Reached when the retained fragment survived rotation or recreation. It is pointed at
			// this new instance and marked as restored.
			dataFragment.setJustCreated(false);
		}		
	}
	
	@Override
	public void onStart() {
	
		super.onStart(); 
		
		// Marks the data active before the title work. This depends on onActivityCreated having
		// set dataFragment.
		dataFragment.targetOnStart();							
		
		//If the current fragment does not have a title in the dataFragment don't get one from child classes either
		String title = null;
		// noTitle comes from the retained fragment so it survives recreation of this fragment.
		if (!dataFragment.noTitle)
			title = getFragmentTitle();
		
		// A null title also shows the bar, with empty text. Only a title equal to "Photo Preview",
		// ignoring case, hides it.
		if (title == null || !title.equalsIgnoreCase("Photo Preview")) {
			
			//Display the Title
			getSherlockActivity().getSupportActionBar().show();
			getSherlockActivity().getSupportActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM | android.app.ActionBar.DISPLAY_HOME_AS_UP | android.app.ActionBar.DISPLAY_SHOW_HOME);
			getSherlockActivity().getSupportActionBar().setCustomView(R.layout.action_bar);
			TextView titleTV = (TextView)getSherlockActivity().getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
			titleTV.setText(title);
			WCommon.setBoldFont((TextView)getSherlockActivity().getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title));
		}
		//dont show action bar for photo preview
		else
			getSherlockActivity().getSupportActionBar().hide();
	}
	
	@Override
	public void onStop() {							
		// Marked inactive before super.onStop, the reverse order of onStart.
		dataFragment.targetOnStop();
		//set title empty to get rid of any lingering animations for phones that set title's with animations
		getSherlockActivity().getSupportActionBar().setTitle("");
		
		super.onStop();	
	}
			
	/*
	 * Saves data to the respective activity
	 * */
	public void saveDataToActivity(Bundle objectToSave) {
		
		// Keyed by the data fragment's save tag, so each back-stack instance keeps its own entry.
		fragmentSwitcher.retainData(dataFragment.saveTagId(), objectToSave);
		
	}
	
	/*
	 * Retrieves the data from the respective activity and removes it form the activity
	 * */
	public Bundle loadDataFromActivityAndRemove() throws WCommon.FragmentSwitcher.RetainDataException {
		
		return fragmentSwitcher.getRetainedDataAndRemove(dataFragment.saveTagId());
		
	}

	
	/* Override this if your fragment needs to process back button presses. Make sure to flip to true
	 * if the back button was processed below. Else make sure to return false. That will allow the activity
	 * see if it needs to process the back button
	 * 
	 * Also for clarification. This does not need to be overriden if your fragment does not need to process
	 * back button presses. This is only needed if a behavior other than switching fragment(popBackStack) needs
	 * to occur.*/
	public boolean backPressed() {
		
		return false;
		
	}
	
	
	/* The following ensures data persistence across rotation and activity movement
	 * 
	 * */
	/*
	 * The following is the subclass of the Fragment that will hold the data for the target fragment being managed.
	 * */
	public static class RetainedDataFragment extends Fragment{
		
		public String saveTagId;
		public RetainedObject saved;				
		//Use this mutext lock when multiple threads need to work with this data object
		public Object lock = new Object();
		private boolean isActive = false;
		private boolean isJustCreated = true;
		public boolean noTitle = false;
		
		
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Keeps this instance, and with it saved, saveTagId and noTitle, across configuration
			// changes.
			setRetainInstance(true);
		}
		
		public void targetOnStart() {						
						
			synchronized(lock) {
				isActive = true;
			}
		}
		
		public void targetOnStop() {

			synchronized(lock) {
				isActive = false;
			}
		}
		
		public Object lock() {
			
			return lock;
		}
		
		public boolean isActive() {
			
			return isActive;
		}	
		
		public void setSaved(RetainedObject saved) {			
			this.saved = saved;
			// saved must not be null. The object gets a back-reference to this fragment.
			this.saved.setRetainedDataFragment(this);
		}

		public RetainedObject saved() {
			
			return saved;
		}
		
		public void setJustCreated(boolean justCreated) {
			
			isJustCreated = justCreated;
		}
		
		public boolean isJustCreated() {
			
			return isJustCreated;
		}
		
		public void setSaveTagId(String saveTagId) {
			
			this.saveTagId = saveTagId;
		}
		
		public String saveTagId() {
			
			return saveTagId;
		}
		
	}
	
	/*
	 * Base Class that will recieve stuff from the fragments
	 * */
	public static class RetainedObject {				
		
		/**
		 * Stays null until setSaved. Every accessor below throws NullPointerException before then.
		 */
		private RetainedDataFragment fragment = null;
	
		public void setRetainedDataFragment(RetainedDataFragment fragment) {
			
			this.fragment = fragment;
		}
		
		public Object lock() {
			
			return fragment.lock();
		}
		
		public boolean isActive() {
			
			return fragment.isActive();
		}		
		
		public Fragment getTargetFragment() {
			
			return fragment.getTargetFragment();
		}
		
		public String saveTagId() {
			
			return fragment.saveTagId();
		}
	}
	
	private RetainedDataFragment dataFragment;
	public void setSaveObject(RetainedObject saveObject) {

		dataFragment.setSaved(saveObject);		
	}
	
	public RetainedObject saved() {
		
		return dataFragment.saved();
	}
	
	public boolean isDataFragmentJustCreated() {
		
		// With nothing saved yet this reports true even after recreation, so callers load afresh.
		if (dataFragment.saved() == null) return true;
		else return dataFragment.isJustCreated();
	}		
	
	public Fragment getRetainedFragment() {
		
		return dataFragment;
	}
	
	public String getSaveToActivityTag() {
		
		return dataFragment.saveTagId();
	}
	
	
	/*
	 * Pass in true if this fragment does not have a title, else pass fals
	 * One use case is Image fullscreen viewer
	 * */
	public void setNoTitle(boolean noTitle) {
		
		// Before onActivityCreated only the local field is set. It is copied only into a newly
		// created data fragment.
		this.noTitle = noTitle;
		if (dataFragment != null)
			this.dataFragment.noTitle = noTitle;
	}
}
