/*
 * Lets a member edit their name, birth date, gender and home town, check those values and send
 * them to the server. The fragment builds the form views and copies their contents into a
 * RetainedDataObject. That object keeps the form values, the screen state and the town-search
 * hints across view recreation. It runs the delayed town search and the save as AsyncTasks, then
 * calls refreshViews on the target fragment to redraw. Values go from the arguments into the temp
 * fields in onActivityCreated, from the views into the temp fields in saveFormData, and back into
 * the views when refreshViews draws NORMAL. Shared retained state is touched inside the retained
 * object's lock(), and the target fragment is only touched when isActive() holds.
 */
package com.torlarel.android.WaynMeetPeople;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.lib.Destination;
import com.torlarel.android.WaynMeetPeople.lib.Explore;
import com.torlarel.android.WaynMeetPeople.lib.LocationDialog;
import com.torlarel.android.WaynMeetPeople.lib.Member;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;
import com.torlarel.android.ui.DatePickerDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;

public class EditProfileFragment extends WaynFragment {
	
	/**
	 * Carries one FormError so the background save can return a single enum value, which
	 * onPostExecute maps to a message string id.
	 */
	public static class FormException extends Exception {
		private FormError error;
		public FormException(FormError error) {
			super();
			this.error = error;
		}
		public FormError getError() {
			return error;
		}
	}
	
	/**
	 * Holds the values passed to editProfile. locationTag is a picked hint's town key as a string,
	 * or null when no hint was picked since the arguments were loaded.
	 */
	public static class MemberData {
		public String forename;
		public String surname;
		public String birthday;
		public String sex;
		public String town;
		public String country;
		public Object locationTag;
	}
	
	/**
	 * Chooses which panel refreshViews shows: the loader for LOADING, the form for NORMAL, and the
	 * search panel for the three SEARCH_ states, each with different hint list contents.
	 */
	public enum State {
		LOADING,
		NORMAL,
		SEARCH_PROGRESS,
		SEARCH_LIST,
		SEARCH_EMPTY
	}
	
	/**
	 * Holds one value for each check in parseFormData, plus SERVER_ERROR for a response that
	 * isJSONResponseOK rejects with a JSONException.
	 */
	public enum FormError {
		NO_FULL_NAME,
		FORENAME_TOO_SHORT,
		FORENAME_TOO_LONG,
		SURNAME_TOO_SHORT,
		SURNAME_TOO_LONG,
		NO_BIRTH_DATE,
		BIRTH_DATE_ERROR,
		BIRTH_DATE_TOO_YOUNG,
		NO_GENDER,
		SERVER_ERROR
	}
	
	/**
	 * The temp fields hold the current form and the initial fields hold what came from the
	 * arguments; the initial fields are read only by generateStatsString. The dialogs report to
	 * this object as listener, so their results land here even if the fragment instance is
	 * replaced.
	 */
	public static class RetainedDataObject extends WaynFragment.RetainedObject implements DatePickerDialog.OnDateSetListener, LocationDialog.LocationDialogListener {
		public State state = State.NORMAL;
		/**
		 * Set when a successful save ends while the target is inactive; onStart clears it and goes
		 * back.
		 */
		public boolean goBackPending = false;
		public String tempNameString;
		/**
		 * A tempYear of 0 means no date is set. tempMonth is zero-based like Calendar.MONTH, so 0
		 * is January.
		 */
		public int tempYear;
		public int tempMonth;
		public int tempDay;
		public String tempLocationString;
		public Object tempLocationTag;
		public boolean maleChecked;
		public boolean femaleChecked;
		
		public String initialNameString;
		public int initialYear;
		public int initialMonth;
		public int initialDay;
		public String initialLocation;
		public boolean initialMaleChecked;
		public boolean initialFemaleChacked;
		
		/**
		 * Mirrors the search box on every change, including changes that are told to start no
		 * search.
		 */
		private String locationString = "";
		/**
		 * Latest text that should start a search. SearchLauncher compares against it to drop stale
		 * launches; a hint pick clears it to "".
		 */
		private String searchLetters;
		public ArrayList<Destination> hintList = new ArrayList<Destination>();
		public ArrayList<String> hintAdapterList = new ArrayList<String>();
		
		/**
		 * Called by the save button after saveFormData, so parseFormData in the task sees the
		 * current view contents.
		 */
		public void saveData() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getTargetFragment().getActivity().getApplicationContext());
	        WaynConnector wayn = new WaynConnector(prefs, "edit_profile");
	        new SaveAsyncTask(wayn).execute();
		}
		
		private DestinationTextWatcher textWatcher;
		/**
		 * The returned watcher is attached to the search box in onActivityCreated.
		 */
		public DestinationTextWatcher createTextWatcher() {
			textWatcher = null;
			textWatcher = new DestinationTextWatcher();
			return textWatcher;
		}
		
		public class DestinationTextWatcher implements TextWatcher {
			/**
			 * One-shot flag: the next change still updates locationString but posts no search, and
			 * the flag then resets.
			 */
			private boolean ignoreChange = false;
			
			public void setIgnoreChange(boolean ignore) {
				synchronized (lock()) {
					ignoreChange = ignore;
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Delays the search: each non-empty change records searchLetters and posts a
				// SearchLauncher that runs 1000 ms later. Typing "Par" quickly posts three
				// launchers, but only the one holding "Par" matches when it runs, so one search
				// starts. Empty text posts nothing.
				synchronized (lock()) {
					if (isActive()) {
						locationString = s.toString();
						if (ignoreChange) {
							ignoreChange = false;
						}
						else {
							searchLetters = s.toString();
							if (searchLetters.length() > 0)
								new Handler().postDelayed(new SearchLauncher(s.toString()), 1000);
						}
					}
				}
			}
		}
		
		private GetSearchedAsyncTask searchedAsyncTask;
		private class SearchLauncher implements Runnable {
			
			private String letters;
			
			public SearchLauncher(String letters) {
				this.letters = letters;
			}
			
			@Override
			public void run() {
				synchronized (lock()) {
					// A launcher whose letters were overtaken by later typing, or by a hint pick,
					// does nothing.
					if (isActive() && searchLetters.equals(letters)) {
						// Cancels a search still in flight, so an older result cannot land after
						// the newer one.
						if (searchedAsyncTask != null && searchedAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
							searchedAsyncTask.cancel(true);
						}
						
						// Redraws only on entering SEARCH_PROGRESS, so back-to-back searches don't
						// rebuild the "Searching..." adapter each time.
						if (state != State.SEARCH_PROGRESS) {
							state = State.SEARCH_PROGRESS;
							refreshTargetView();
						}
						
						searchedAsyncTask = new GetSearchedAsyncTask(new Explore(getTargetFragment().getActivity().getApplicationContext()), letters);
						searchedAsyncTask.execute();
					}
				}
			}
		}
		
		private class GetSearchedAsyncTask extends AsyncTask<Void, Void, ArrayList<Destination>> {
			
			private String letters;
			private Explore explore;
			public GetSearchedAsyncTask(Explore explore, String letters) {
				this.explore = explore;
				this.letters = letters;
			}
			
			@Override
			// run in background thread
			protected ArrayList<Destination> doInBackground(Void... params) {
				// Runs on the background thread; the list it returns is read in onPostExecute on
				// the UI thread.
				ArrayList<Destination> list = explore.getHint(letters, true);
				return list;
			}
			
			@Override
			// run in UI thread
			protected void onPostExecute(ArrayList<Destination> result) {
				// A cancelled search leaves the state and the hint lists as they were.
				if (!isCancelled()) {
					synchronized (lock()) {
						state = State.SEARCH_LIST;
						// The hint lists are filled in the same order, so an adapter position
						// picks the matching Destination in onItemClick.
						hintList = result;
						hintAdapterList.clear();
						if (hintList.size() > 0) {
							for (int i=0; i<hintList.size(); i++) {
								hintAdapterList.add(hintList.get(i).getDestinationString());
							}
						}
						else {
							// Placeholder row; onItemClick ignores taps while hintList is empty,
							// so picking it selects nothing.
							hintAdapterList.add("No location found");
						}
						
						// State and lists are updated even when inactive, so refreshViews in the
						// next onStart shows them.
						if (isActive())
							refreshTargetView();
					}
				}
			}
		}
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			tempYear = year;
			tempMonth = monthOfYear;
			tempDay = dayOfMonth;
			refreshTargetView();
		}
		
		@Override
		public void locationSelected(CharSequence location, Object tagForView) {
			tempLocationString = location.toString();
			tempLocationTag = tagForView;
			refreshTargetView();
		}
		
		public void cancelSearch() {
			if (searchedAsyncTask != null && searchedAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
				searchedAsyncTask.cancel(true);
		}
		
		/**
		 * UI updates from the async callbacks go through here, so an inactive target fragment is
		 * never touched.
		 */
		public void refreshTargetView() {
			synchronized (lock()) {
				if (isActive())
					((EditProfileFragment)getTargetFragment()).refreshViews();
			}
		}
		
		/**
		 * If the target is stopped, the return is deferred to onStart through goBackPending.
		 */
		public void goBack() {
			synchronized (lock()) {
				if (isActive())
					((EditProfileFragment)getTargetFragment()).fragmentSwitcher.setPreviousFragment();
				else
					goBackPending = true;
			}
		}
		
		/**
		 * Builds the date string, adding 1 to the month because tempMonth is zero-based: year
		 * 1990, month 0, day 5 gives "1990-01-05". Returns "" while tempYear is 0, which is also
		 * what a failed getBirthdayData leaves.
		 */
		public String getTempDateString() {
			if (tempYear==0)
				return "";
			return new StringBuilder().append(tempYear).append("-").append(String.format("%02d", tempMonth+1)).append("-").append(String.format("%02d", tempDay)).toString();
		}
		/**
		 * The order of the checks decides which error is reported when several fail. Name comes
		 * first, then birth date, then gender.
		 */
		public MemberData parseFormData() throws FormException {
			MemberData md = new MemberData();
			md.forename = "";
			md.surname = "";
			String fullName = tempNameString;
			fullName = fullName.trim();
			// After trim, a name without a space is rejected: "Anna" gives -1 and NO_FULL_NAME.
			if (fullName.indexOf(" ")<=0)
				throw new FormException(FormError.NO_FULL_NAME);
			// The last space-separated word becomes the surname and the rest the forename: "Jean
			// Paul Sartre" gives forename "Jean Paul" and surname "Sartre". Repeated spaces yield
			// empty parts that are joined in as extra spaces.
			String[] nameArray = fullName.split(" ");
			
			for (int i=0; i<nameArray.length; i++) {
				if (i!=nameArray.length-1) {	//not last entry
					if (md.forename.equals(""))
						md.forename = nameArray[i];
					else
						md.forename = new StringBuilder().append(md.forename).append(" ").append(nameArray[i]).toString();
				}
				else
					md.surname = nameArray[i];
			}
			
			// Both names must be 2 to 50 characters inclusive.
			if (md.forename.length()<2)
				throw new FormException(FormError.FORENAME_TOO_SHORT);
			if (md.surname.length()<2)
				throw new FormException(FormError.SURNAME_TOO_SHORT);
			if (md.forename.length()>50)
				throw new FormException(FormError.FORENAME_TOO_LONG);
			if (md.surname.length()>50)
				throw new FormException(FormError.SURNAME_TOO_LONG);
			
			String birthdayString = getTempDateString();
			if (birthdayString.equals(""))
				throw new FormException(FormError.NO_BIRTH_DATE);
			// Parses the string just built, so BIRTH_DATE_ERROR covers only a string this format
			// cannot read.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date date;
			try {
				date = format.parse(birthdayString);
			}
			catch (ParseException e) {
				throw new FormException(FormError.BIRTH_DATE_ERROR);
			}
			// Member.getAge must report at least 18 for the date to pass.
			if (Member.getAge(date)<18)
				throw new FormException(FormError.BIRTH_DATE_TOO_YOUNG);
			md.birthday = birthdayString;
			
			if (!femaleChecked && !maleChecked)
				throw new FormException(FormError.NO_GENDER);
			// If both boxes are checked, male wins.
			md.sex = maleChecked ? "M" : "F";
			
			// Splits on comma plus space: "Paris, France" gives town "Paris" and country "France".
			// Text with no ", " gives country "", and any third part is ignored.
			String[] locationArray = tempLocationString.split(", ");
			if (locationArray!=null && locationArray.length>0) {
				md.town = locationArray[0].toString();
				md.country = locationArray.length>1 ? locationArray[1].toString() : "";
			}
			md.locationTag = tempLocationTag;
			
			return md;
		}
		
		/**
		 * Records which fields changed since loading. A changed name alone gives
		 * "edit_profile_save_name:true_year:false_location:false". Gender is not included.
		 */
		public String generateStatsString() {
			StringBuffer stats = new StringBuffer("edit_profile_save");
			stats.append("_name:");
			if (initialNameString.equals(tempNameString))
				stats.append("false");
			else
				stats.append("true");
			stats.append("_year:");
			if (initialYear==tempYear && initialMonth==tempMonth && initialDay==tempDay)
				stats.append("false");
			else
				stats.append("true");
			stats.append("_location:");
			if (initialLocation.equals(tempLocationString))
				stats.append("false");
			else
				stats.append("true");
			
			return stats.toString();
		}
		
		public class SaveAsyncTask extends AsyncTask<Void, Void, FormError> {
			
			private WaynConnector connector;
			public SaveAsyncTask(WaynConnector connector) {
				this.connector = connector;
			}
			
			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before any checks, so the loader shows even if the form
				// then fails.
				state = State.LOADING;
				refreshTargetView();
			}
			
			@Override
			// run in background thread
			protected FormError doInBackground(Void... params) {
				FormException exc = null;
				try {
					MemberData md = parseFormData();
					// A tag of null is sent as "", so a location typed by hand goes out without a
					// town key.
					String response = connector.api.editProfile(connector.member_key(), md.forename, md.surname, md.birthday, md.sex, md.town, md.country, md.locationTag==null ? "" : md.locationTag.toString());
					try {
						// Only the JSONException matters here; the return value is not read.
						connector.api.isJSONResponseOK(response);
					}
					catch (JSONException e) {
						exc = new FormException(FormError.SERVER_ERROR);
					}
				}
				catch (FormException e) {
					exc = e;
				}
				// null means success, and any other value names the first failure.
				return exc==null ? null : exc.getError();
			}
			
			@Override
			// run in UI thread
			protected void onPostExecute(FormError result) {
				// State goes back to NORMAL in both cases. Success leaves the screen, and failure
				// redraws the form with the temp values kept.
				state = State.NORMAL;
				if (result==null) {
					Stats.trackEvent(getTargetFragment().getActivity(), Stats.EventCategory.EDIT_PROFILE, Stats.EventAction.CLICK, generateStatsString());
					goBack();
				}
				else {
					int errorMessageId;
					switch (result) {
					case NO_FULL_NAME: errorMessageId = R.string.error_no_full_name; break;
					case FORENAME_TOO_SHORT: errorMessageId = R.string.error_forename_too_short; break;
					case FORENAME_TOO_LONG: errorMessageId = R.string.error_forename_too_long; break;
					case SURNAME_TOO_SHORT: errorMessageId = R.string.error_surname_too_short; break;
					case SURNAME_TOO_LONG: errorMessageId = R.string.error_surname_too_long; break;
					case NO_BIRTH_DATE: errorMessageId = R.string.error_no_birth_date; break;
					case BIRTH_DATE_ERROR: errorMessageId = R.string.error_birth_date_error; break;
					case BIRTH_DATE_TOO_YOUNG: errorMessageId = R.string.error_birth_date_too_young; break;
					case NO_GENDER: errorMessageId = R.string.error_no_gender; break;
					case SERVER_ERROR: errorMessageId = R.string.error_server_error; break;
					default: errorMessageId = R.string.error_server_error; break;
					}
					// The message shows only while active. An error that arrives while stopped is
					// not shown, but the form still returns in NORMAL state.
					synchronized (lock()) {
						if (isActive()) {
							String msg = getTargetFragment().getString(errorMessageId);
							WCommon.showMessageBox(getTargetFragment().getActivity(), false, "", msg, null, null);
						}
					}
					refreshTargetView();
				}
			}
		}
	}
	
	/**
	 * The same tag names both the retained fragment and the saved data.
	 */
	private static final String retainedFragmentTag = "EditProfileFragmentRetainedTag";
	private RetainedDataObject retained;
	/**
	 * Kept as a field because onActivityCreated attaches the watcher to it and refreshViews
	 * focuses it.
	 */
	private EditText searchDestination;
	
	public EditProfileFragment() {
		super();
	}
	
	@Override
	public String getFragmentTitle() {
		return getResources().getString(R.string.edit_profile_title);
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
		return null;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A fresh retained object is seeded from the arguments; otherwise the surviving one is
		// reused with its edits intact. With no arguments the temp fields stay null or zero.
		if (isDataFragmentJustCreated()) {
			retained = new RetainedDataObject();
			setSaveObject(retained);
			
			Bundle extras = getArguments();
			if (extras!=null) {
				retained.tempNameString = new StringBuilder().append(extras.getString("member_forename")).append(" ").append(extras.getString("member_surname")).toString();
				retained.initialNameString = new String(retained.tempNameString);
				// The arguments carry dob as dd/MM/yyyy, while the form shows yyyy-MM-dd.
				int[] yearMonthDay = getBirthdayData(extras.getString("dob"), "dd/MM/yyyy");
				retained.tempYear = yearMonthDay[0];
				retained.tempMonth = yearMonthDay[1];
				retained.tempDay = yearMonthDay[2];
				retained.initialYear = retained.tempYear;
				retained.initialMonth = retained.tempMonth;
				retained.initialDay = retained.tempDay;
				// Any sex value other than "M", ignoring case, is loaded as female.
				if (extras.getString("member_sex").equalsIgnoreCase("M")) {
					retained.maleChecked = true;
					retained.initialMaleChecked = true;
					retained.femaleChecked = false;
					retained.initialFemaleChacked = false;
				}
				else {
					retained.maleChecked = false;
					retained.initialMaleChecked = false;
					retained.femaleChecked = true;
					retained.initialFemaleChacked = true;
				}
				// Joined as "town, country" so parseFormData's split on ", " recovers both parts.
				retained.tempLocationString = new StringBuilder().append(extras.getString("member_town")).append(", ").append(extras.getString("member_country_name")).toString();
				retained.initialLocation = new String(retained.tempLocationString);
			}
		}
		else {
			retained = (RetainedDataObject)saved();
		}
		searchDestination.addTextChangedListener(retained.createTextWatcher());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// Only wires views and listeners here; the field values are filled in by refreshViews from
		// onStart.
		View view = inflater.inflate(R.layout.profile_edit_fragment, null);
		
		final EditText fullname = (EditText) view.findViewById(R.id.profile_edit_name);
		fullname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter hides the keyboard. Returning false leaves the default editor action in
				// place.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(fullname.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
				return false;
			}
		});
		WCommon.setBoldFont(fullname);
		
		TextView birthday = (TextView) view.findViewById(R.id.profile_edit_birthdate);
		birthday.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Copies the views first because onDateSet redraws every field from the temp
				// values, which would wipe any unsaved typing.
				saveFormData();
				showDateDialog();
			}
		});
		// Only sets the pressed colour; returning false lets the click still fire.
		birthday.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.parseColor("#e5e5e5"));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.parseColor("#ffffff"));
					break;
				}
				
				return false;
			}
		});
		WCommon.setLightFont(birthday);
		
		TextView location = (TextView) view.findViewById(R.id.profile_edit_location);
		location.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveFormData();
				// Opens the search panel with the hint list as it stands; no query runs until the
				// user types.
				retained.state = State.SEARCH_LIST;
				refreshViews();
			}
		});
		location.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.parseColor("#e5e5e5"));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.parseColor("#ffffff"));
					break;
				}
				
				return false;
			}
		});
		WCommon.setLightFont(location);
		
		TextView save = (TextView) view.findViewById(R.id.profile_edit_save_button);
		WCommon.setMediumFont(save);
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveFormData();
				retained.saveData();
			}
		});
		save.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.parseColor("#bababa"));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.parseColor("#eaeaea"));
					break;
				}
				
				return false;
			}
		});
		
		searchDestination = (EditText) view.findViewById(R.id.profile_edit_search_input);
		ListView hintList = (ListView) view.findViewById(R.id.profile_edit_search_hint_list);
		hintList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Uses the same lock as the search callbacks that replace hintList.
				synchronized (retained.lock()) {
					if (retained.hintList.size()>0) {
						retained.cancelSearch();
						
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				        
						// Clearing searchLetters makes any pending SearchLauncher mismatch, so no
						// search starts after the pick.
						retained.searchLetters = "";
						Destination loc =  retained.hintList.get(position);
						retained.locationSelected(loc.getDestinationString(), loc.getTownKey() + "");
						
						retained.state = State.NORMAL;
						refreshViews();
					}
				}
			}
		});
		WCommon.setLightFont(searchDestination);
		
		RadioButton maleButton = (RadioButton) view.findViewById(R.id.profile_edit_gender_male);
		WCommon.setLightFont(maleButton);
		
		RadioButton femaleButton = (RadioButton) view.findViewById(R.id.profile_edit_gender_female);
		WCommon.setLightFont(femaleButton);
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Redraws the current state first, so a screen that returns mid-search or mid-save shows
		// the right panel.
		Stats.trackView(getActivity(), "EditProfile");
		
		refreshViews();
		// A save that ended while the screen was stopped goes back now.
		if (retained.goBackPending) {
			retained.goBackPending = false;
			fragmentSwitcher.setPreviousFragment();
		}
	}
	
	@Override
	public void onStop() {
		// Copies the view contents into the retained object before the view can be destroyed.
		saveFormData();
		retained.textWatcher = null;
		super.onStop();
	}
	
	public void refreshViews() {
		// retained is null until onActivityCreated, so earlier calls do nothing.
		if (retained!=null) {
			View view = getView();
			ScrollView screen = (ScrollView) view.findViewById(R.id.profile_edit_content);
			LinearLayout loader = (LinearLayout) view.findViewById(R.id.profile_edit_loader);
			LinearLayout search = (LinearLayout) view.findViewById(R.id.profile_edit_search);
			ListView hintList = (ListView) view.findViewById(R.id.profile_edit_search_hint_list);
			
			switch (retained.state) {
			case LOADING:
				screen.setVisibility(View.GONE);
				search.setVisibility(View.GONE);
				loader.setVisibility(View.VISIBLE);
				break;
			
			case NORMAL:
				screen.setVisibility(View.VISIBLE);
				search.setVisibility(View.GONE);
				loader.setVisibility(View.GONE);
				
				final EditText fullname = (EditText) view.findViewById(R.id.profile_edit_name);
				// NORMAL rewrites every field from the temp values, so callers must run
				// saveFormData first or lose edits in the views.
				fullname.setText(retained.tempNameString);
				fullname.setSelection(retained.tempNameString.length());
				
				TextView birthday = (TextView) view.findViewById(R.id.profile_edit_birthdate);
				birthday.setText(retained.getTempDateString());
				
				TextView location = (TextView) view.findViewById(R.id.profile_edit_location);
				location.setText(retained.tempLocationString);
				
				RadioButton male = (RadioButton) view.findViewById(R.id.profile_edit_gender_male);
				male.setChecked(retained.maleChecked);
				
				RadioButton female = (RadioButton) view.findViewById(R.id.profile_edit_gender_female);
				female.setChecked(retained.femaleChecked);
				
				// Posted so focus and the keyboard request run after the view is attached and laid
				// out.
				fullname.post(new Runnable() {
                    @Override
                    public void run() {
                        fullname.requestFocus();
                        fullname.setSelection(fullname.getText().length());

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(fullname, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
				break;
				
			case SEARCH_PROGRESS:
				screen.setVisibility(View.GONE);
				search.setVisibility(View.VISIBLE);
				loader.setVisibility(View.GONE);
				
				//hintList bits
				ArrayAdapter<String> progressAdapter = new ArrayAdapter<String>(getActivity(), R.layout.add_tip_question_hint_item, new String[] {"Searching..."});
				hintList.setAdapter(progressAdapter);
				progressAdapter.notifyDataSetChanged();
				break;
				
			case SEARCH_LIST:
				screen.setVisibility(View.GONE);
				search.setVisibility(View.VISIBLE);
				loader.setVisibility(View.GONE);
				
				//hintList bits
				ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.add_tip_question_hint_item, retained.hintAdapterList);
				hintList.setAdapter(listAdapter);
				listAdapter.notifyDataSetChanged();
				searchDestination.post(new Runnable() {
                    @Override
                    public void run() {
                        searchDestination.requestFocus();
                        searchDestination.setSelection(searchDestination.getText().length());

                        InputMethodManager imm2 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm2.showSoftInput(searchDestination, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
				break;
			
			case SEARCH_EMPTY:
				screen.setVisibility(View.GONE);
				search.setVisibility(View.VISIBLE);
				loader.setVisibility(View.GONE);
				
				//hintList bits
				ArrayAdapter<String> emptyAdapter = new ArrayAdapter<String>(getActivity(), R.layout.add_tip_question_hint_item, new String[] {"No results found..."});
				hintList.setAdapter(emptyAdapter);
				emptyAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * Reverse of the NORMAL branch of refreshViews: copies each view into its temp field.
	 */
	private void saveFormData() {
		View view = getView();
		
		final EditText fullname = (EditText) view.findViewById(R.id.profile_edit_name);
		String name = fullname.getText().toString();
		retained.tempNameString = name;
		
		TextView birthday = (TextView) view.findViewById(R.id.profile_edit_birthdate);
		// An empty or unreadable birthday text gives zeros, which means "no date".
		int[] yearMonthDay = getBirthdayData(birthday.getText().toString(), "yyyy-MM-dd");
		retained.tempYear = yearMonthDay[0];
		retained.tempMonth = yearMonthDay[1];
		retained.tempDay = yearMonthDay[2];
		
		TextView location = (TextView) view.findViewById(R.id.profile_edit_location);
		retained.tempLocationString = location.getText().toString();
		
		RadioButton male = (RadioButton) view.findViewById(R.id.profile_edit_gender_male);
		retained.maleChecked = male.isChecked();
		
		RadioButton female = (RadioButton) view.findViewById(R.id.profile_edit_gender_female);
		retained.femaleChecked = female.isChecked();
	}
	
	/**
	 * Returns {year, zero-based month, day}: "05/01/1990" with dd/MM/yyyy gives {1990, 0, 5}. If
	 * parsing fails, all three values stay 0.
	 */
	public int[] getBirthdayData(String birthDateString, String dateFormat) {
		int[] yearMonthDay = new int[3];
		SimpleDateFormat format = new SimpleDateFormat(dateFormat);
		try {
			Date birthDate = format.parse(birthDateString);
			if (birthDate!=null) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(birthDate);
				yearMonthDay[0] = cal.get(Calendar.YEAR);
				yearMonthDay[1] = cal.get(Calendar.MONTH);
				yearMonthDay[2] = cal.get(Calendar.DATE);
			}
			
		}
		catch (ParseException e) {
			//do nothing
		}
		
		return yearMonthDay;
	}
	
	void showDateDialog() {
		Bundle b = new Bundle();
		// Passes the current temp date, including zeros when no date is set.
		b.putInt("Year", retained.tempYear);
		b.putInt("Month", retained.tempMonth);
		b.putInt("Day", retained.tempDay);
		
		DatePickerDialogFragment dpdf = new DatePickerDialogFragment();
		// The retained object receives the result, so it lands even if this fragment is recreated
		// while the dialog is open.
		dpdf.setListener(retained);
		dpdf.setArguments(b);
		dpdf.show(getFragmentManager(), "dpdf");
	}
	
	@Override
	public boolean backPressed() {
		boolean handled;
		// Back from any search panel returns to the form instead of leaving the screen.
		switch (retained.state) {
		case SEARCH_PROGRESS:
		case SEARCH_LIST:
		case SEARCH_EMPTY:
			retained.state = State.NORMAL;
			refreshViews();
			handled = true;
			break;
		default:
			handled = super.backPressed();
		}
		
		return handled;
	}
	
	@Override
	public Bundle fragmentWillBeRemovedFromManager() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        
        //remove save object
    	if (getRetainedFragment()!=null) {
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
		}
		return null;
	}
	
	/**
	 * Unlike parseFormData, this skips empty parts: "  Jean  Paul Sartre " gives {"Jean Paul",
	 * "Sartre"}. A single word gives {word, ""}, and an empty string gives {"", ""}.
	 */
	public String[] getForenameAndSurname(String forenameSurenameString) {
		String[] forenameAndSurname = {"", ""};
		forenameSurenameString = forenameSurenameString.trim();
		String[] parts = forenameSurenameString.split(" ");
		if (parts.length > 1) {
			StringBuffer forename = new StringBuffer("");
			for (int i=0; i<parts.length - 1; i++) {
				if (parts[i].length() > 0) {
					forename.append(" ");
					forename.append(parts[i]);
				}
			}
			forenameAndSurname[0] = forename.toString().trim();
			forenameAndSurname[1] = parts[parts.length - 1];
		}
		else if (parts.length == 1)
			forenameAndSurname[0] = parts[parts.length - 1];
		return forenameAndSurname;
	}
	
	
}
