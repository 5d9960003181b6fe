/*
 * Shows the people filter as a retained dialog fragment with three rows, gender, age and location,
 * and each row opens its own picker. A label comes first from a pending pick held in genderTemp,
 * ageTemp or locationTemp, and otherwise from SharedPreferences, under key names that the listener
 * puts into valuesNames when setListener is called. Each picker writes its result into its row's
 * text and tag. The filter button reads only the tags, turns them into gender, age bounds and
 * location values for the listener, and dismisses. Nothing here writes preferences, and the filter
 * button throws unless setListener was called first.
 */
package com.torlarel.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.R;
import com.torlarel.android.WaynMeetPeople.lib.LocationDialog;
import com.torlarel.android.WaynMeetPeople.lib.Locations;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;

import java.util.HashMap;
import java.util.Hashtable;

public class FilterDialog extends DialogFragment implements LocationDialog.LocationDialogListener{

	/**
	 * Logical keys into valuesNames; the preference key names themselves are whatever the listener
	 * stores under them.
	 */
	public static String GENDER = "gender"; 
	public static String AGE_FROM = "ageFrom"; 
	public static String AGE_TO = "ageTo"; 
	public static String HINT = "hint"; 
	public static String IS_NEARBY = "isNearby"; 
	public static String TOWN_KEY = "townKey"; 

    private FilterDialogListener listener;

	TextView genderEdit;
	TextView ageEdit;
	TextView locationEdit;
	SharedPreferences fdPrefs;
	boolean[] genderSelectedList;
	
	/**
	 * Pending choices made in the pickers but not yet applied; when not null they win over stored
	 * preferences as labels are built, and the retained instance keeps them for a rebuilt view.
	 */
	private String genderTemp, ageTemp, locationTemp;
	/**
	 * Tag from the last locationSelected call, put back on a rebuilt location row.
	 */
	private Object locationTagTemp;
	
	/**
	 * Filled by the listener through provideNameValues, mapping GENDER, AGE_FROM, AGE_TO, HINT,
	 * IS_NEARBY and TOWN_KEY to preference keys; every label getter reads through it.
	 */
	public HashMap<String, String> valuesNames = new HashMap<String, String>(); 
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps pending picks and the listener across configuration
        // changes; onDestroyView pairs with this.
        setRetainInstance(true);
        ageTemp = genderTemp = locationTemp = null;
        fdPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

    }    

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

		View filterView = inflater.inflate(R.layout.meet_people_filter, null);

		// Text and tag start equal, so pressing the filter button without opening a picker still
		// sends the current label, for example "All".
		String gender = getGenderLabel();
		genderEdit = ((TextView) filterView.findViewById(R.id.meet_filer_gender));
		genderEdit.setText(gender);
		genderEdit.setTag(gender);
		TableRow genderRow = ((TableRow) filterView.findViewById(R.id.meet_filter_gender_row));
		genderRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				showGenderDialog();
				
			}
		});
		ageEdit = ((TextView) filterView.findViewById(R.id.meet_filer_age));
		ageEdit.setText(getAgeLabel());
		ageEdit.setTag(getAgeLabel());
		TableRow ageRow = ((TableRow) filterView.findViewById(R.id.meet_filter_age_row));
		ageRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				showAgeDialog();
				
			}
		});
		locationEdit = ((TextView) filterView.findViewById(R.id.meet_filer_location));
		// The location tag comes from locationSelected and is kept for rebuilt views whose label
		// shows the pending town, which is only while the stored filter is nearby. While the tag
		// is null, the filter button sends no location.
		locationEdit.setText(getLocationLabel());
		if (isNearbySet()) locationEdit.setTag(locationTagTemp);
		TableRow locationRow = ((TableRow) filterView.findViewById(R.id.meet_filter_location_row));
		locationRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Stats.trackEvent(getActivity(), Stats.EventCategory.FILTER_DIALOG, Stats.EventAction.CLICK, "location");
				// Removes any earlier location picker before showing a new one, so only one is
				// held under that tag, and the back stack entry lets Back close it; the picker
				// reports back through locationSelected.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
			    Fragment prev = getFragmentManager().findFragmentByTag("locationDialog");
				if (prev != null)
			    {
					ft.remove(prev);
			    }
	            ft.addToBackStack(null);
			    LocationDialog.newInstance(FilterDialog.this, locationEdit, 0).show(ft, "locationDialog");
				
			}
		});
		
		Button filterButton = ((Button) filterView.findViewById(R.id.meet_filter_button));
		WCommon.setMediumFont(filterButton);
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Stats.trackEvent(getActivity(), Stats.EventCategory.FILTER_DIALOG, Stats.EventAction.CLICK, "button_filter");
				
				// Without a listener there is nowhere to send the choices, so this fails loudly
				// instead of dismissing silently.
				if(listener == null
						){
					throw new RuntimeException("No listener attached to FilterDialog. Use setListener!");
				}
				
				String gender = (String) genderEdit.getTag();
				if(gender != null
						){
					listener.selectedGender(gender);
				}
				
				String ageCategory = (String) ageEdit.getTag();
				if(ageCategory != null
						){

					// Turns the age label back into bounds, with "0" meaning no bound: "25-34"
					// gives 25 and 34, "55+" gives 55 and 0, and "All" falls through to 0 and 0.
					String ageFrom = "0";
					String ageTo = "0";
					
				    if(ageCategory.contains("-")){
				    	String[] splitted = ageCategory.split("-");
				    	ageFrom = splitted[0];
				    	ageTo = splitted[1];
				    }else if(ageCategory.contains("+")){
				    	ageFrom = "55";
				    	ageTo = "0";
				    }
					
					listener.selectedAge(ageFrom, ageTo);
				}
				
				// A tag of "0" means nearby: the device location supplies town, country code and
				// coordinates, and the hint is fixed to "Nearby". Any other tag is a town key, and
				// the row's shown text becomes the hint; in both cases the tag must parse as an
				// int.
				String town_key = (String) locationEdit.getTag();
				if(town_key != null
						){

					String townName = "";
					String countryCode = "";
					String lon = "";
					String lat = "";
					
					boolean is_near = false;
					
					String hint;
					int townKey;
					if(town_key.equals("0")){
						is_near = true;
						Hashtable<String, String> actualLoactionParams = new Hashtable<String, String>();
						actualLoactionParams = Locations.getDeviceLocation(getActivity());
						hint = "Nearby";
						townName = actualLoactionParams.get("town_name");
						countryCode = actualLoactionParams.get("country_code");
						lat = actualLoactionParams.get("lat");
						lon = actualLoactionParams.get("lon");	
					}else{
						hint = (String) locationEdit.getText();		
					}
					
					
					townKey = Integer.parseInt(town_key);
					
					listener.selectedLocation(is_near, hint, townKey, countryCode, townName, lat, lon);
				}

				// Dismisses first and then tells the listener; hideFilter swallows any exception
				// from dismiss.
				hideFilter();
				listener.dialogDismiss();
				
			}
		});
		// Hidden and then shown with a 500 ms fade-in, so the form appears gradually.
		filterView.setVisibility(View.GONE);
		Animation myanim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
    	myanim.setDuration(500);
    	filterView.startAnimation(myanim);		     		
    	filterView.setVisibility(View.VISIBLE);
		return filterView;
	}
	
    @Override
    public void onStart()
    {
      super.onStart();

      Stats.trackView(getActivity(), "Filter Dialog");
    }
	@Override
	public void onDestroyView()
	{
		// With a retained instance the dialog is torn down along with the view on rotation;
		// clearing its dismiss message stops that teardown from reporting a dismissal that would
		// remove the fragment.
		if (getDialog() != null && getRetainInstance())
	    {
	    	getDialog().setDismissMessage(null);
	    }
	    super.onDestroyView();
	}
	
	/**
	 * Receives the applied filter: a selected call arrives only for a row whose tag is not null,
	 * and dialogDismiss follows.
	 */
	public static interface FilterDialogListener {
	    public void provideNameValues(HashMap<String, String> nameValues);
	    public void selectedLocation(boolean isNearby, String hint, int townKey, String countryCode, String townName, String lat, String lon);
	    public void selectedAge(String ageFrom, String ageTo);
	    public void selectedGender(CharSequence genderText);
	    public void dialogDismiss();
	}

	/**
	 * Besides storing the listener, hands it valuesNames so it can fill in the preference key
	 * names that the label getters read.
	 */
	public void setListener(FilterDialogListener _l) {
		listener = _l;
		listener.provideNameValues(valuesNames);		
	}

	private void hideFilter(){
		if(this != null){
			try{
				((FilterDialog) this).dismiss();
			}catch(Exception err){
				// can ignore this
			}
		}	
	}
	
	private void showGenderDialog(){
		
		Stats.trackEvent(getActivity(), Stats.EventCategory.FILTER_DIALOG, Stats.EventAction.IMPRESSION, "gender_dialog");
		
		AlertDialog.Builder builder =  new  AlertDialog.Builder(getActivity());
		builder.setTitle("I'm interested in...");

		final CharSequence[] choiceList = new CharSequence[]{ "Males", "Females"};
		
		// Rebuilt each time the picker opens and handed to the dialog, which flips entries as
		// boxes change; the OK handler reads it back.
		genderSelectedList = new boolean[choiceList.length];
		
		String gender = getGenderLabel();
		
		// A stored or pending "All" checks both boxes; otherwise only the box whose text equals
		// the label is checked.
		for (int i = 0; i < choiceList.length; i++) {  
			if(gender.equalsIgnoreCase("All") 
					|| choiceList[i].equals(gender)
					) genderSelectedList[i] = true;
		}

		// the dialog updates genderSelectedList itself
		builder.setMultiChoiceItems(choiceList, genderSelectedList,     
				new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			}
		});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.FILTER_DIALOG, Stats.EventAction.CLICK, "gender_dialog_ok");
				
				// None checked and both checked each mean no restriction: two checks give a
				// counter of 2 and "All", while one check gives that box's text.
				int selectedCounter = 0;
				CharSequence genderText = "All";
				
				int listLen = genderSelectedList.length;
				for (int i = 0; i < listLen; i++){
					if(genderSelectedList[i]){
						selectedCounter++;	
						genderText = choiceList[i];
					}
				}			
				if(selectedCounter == 0 || selectedCounter > 1){
					genderText = "All";
				}
				genderEdit.setText(genderText);
				genderEdit.setTag(genderText);

				genderTemp = genderText.toString(); //there is gap between our temporary memory and SharedPrefs - final decision is made only when filer button in clicked				
				dialog.dismiss();
			}
				
		});
		AlertDialog alert = builder.create();
		alert.show();
		
	}

	private void showAgeDialog(){
		
		Stats.trackEvent(getActivity(), Stats.EventCategory.FILTER_DIALOG, Stats.EventAction.IMPRESSION, "age_dialog");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("In age of...");
		
		final CharSequence[] choiceList = new CharSequence[]{ "All", "18-24", "25-34", "35-44", "45-54", "55+" };
		// Stays -1 when the label matches no choice, which leaves no item checked.
		int selected = -1;
		String label = getAgeLabel();
		
		for (int i = 0; i < choiceList.length; i++) {  
			if(label.equalsIgnoreCase(choiceList[i].toString()))
				selected = i;
		}
		
		// Picking an item applies it at once and closes the list; there is no OK step.
		builder.setSingleChoiceItems(choiceList, selected, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				final String ageCategory = choiceList[which].toString();
				
				Stats.trackEvent(getActivity(), Stats.EventCategory.FILTER_DIALOG, Stats.EventAction.CLICK, "age_dialog_" + ageCategory);
				
				ageEdit.setText(ageCategory);
				ageEdit.setTag(ageCategory);
	
				ageTemp = ageCategory;

				dialog.dismiss();
				
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	/**
	 * A pending pick wins; otherwise a stored "M" or "F", compared ignoring case, maps to its
	 * label, and anything else, including a missing value, maps to "All".
	 */
	public String getGenderLabel(){
		String gender;
		if(genderTemp != null){
			gender = genderTemp;
		}else{
			gender = fdPrefs.getString(valuesNames.get(GENDER), "");
			if(gender.equalsIgnoreCase("M")){
				gender = "Males";
			}else if(gender.equalsIgnoreCase("F")){
				gender = "Females";
			}else{
				gender = "All";
			}
		}
		return gender;
	}
	
	/**
	 * Builds the label from bounds where "0" means unbounded: a from of 0 gives "All", 55 and 0
	 * give "55+", and 25 and 34 give "25-34". A pending label is first split into bounds the same
	 * way the filter button splits it.
	 */
	public String getAgeLabel(){
		
		Hashtable<String, String> ageFilterValues = new Hashtable<String, String>();
		String ageFrom, ageTo, ageLabel;
		
		if(ageTemp != null){
			
		    if(ageTemp.contains("-")){
		    	String[] splitted = ageTemp.split("-");
		    	ageFrom = splitted[0];
		    	ageTo = splitted[1];
		    }else if(ageTemp.contains("+")){
		    	ageFrom = "55";
		    	ageTo = "0";
		    }else{
		    	ageFrom = "0";
		    	ageTo = "0";
		    }
			
		}else{
		
			ageFilterValues = getAge();
			ageFrom = ageFilterValues.get("ageFrom");
			ageTo = ageFilterValues.get("ageTo");
			
		}
		
		ageLabel = "All";

		if(!ageFrom.equals("0")){
			if(ageTo.equals("0")){
				ageLabel = ageFrom + "+";
			}else{
				ageLabel = ageFrom + "-" + ageTo;
			}
		}
		return ageLabel;
	}
	
	/**
	 * Returns the bounds under the fixed keys "ageFrom" and "ageTo", each "0" when unset.
	 */
	public Hashtable<String, String> getAge(){
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("ageFrom", fdPrefs.getString(valuesNames.get(AGE_FROM), "0"));
		params.put("ageTo", fdPrefs.getString(valuesNames.get(AGE_TO), "0"));
		return params;
	}
	
	/**
	 * A pending town name, or "Nearby" when none was picked, is shown only while the stored filter
	 * is nearby; otherwise the stored hint is shown, whatever was picked.
	 */
	public String getLocationLabel(){
		String locationLabel;
		
		locationLabel = locationTemp;
    	if(locationLabel == null) 
	    		locationLabel = "Nearby";
		
		if(!isNearbySet()){
			Hashtable<String, String> locationFilterValues = new Hashtable<String, String>();
			locationFilterValues = getLocation();
			locationLabel = locationFilterValues.get(valuesNames.get(HINT));
		}
		
		return locationLabel;
		
	}

	/**
	 * Called back by the location picker; keeps the pick in the temp fields so a rebuilt view can
	 * restore it, and updates the row now.
	 */
	@Override
	public void locationSelected(CharSequence location, Object tagForView) {
		
    	locationTemp = location.toString();
    	locationTagTemp = tagForView;
		
		locationEdit.setText(location);
		locationEdit.setTag(tagForView);		
	}
	
	/**
	 * Unlike getAge, the returned table is keyed by the preference names themselves; the defaults
	 * are nearby "1", an empty hint and town key "0".
	 */
	public Hashtable<String, String> getLocation(){
		Hashtable<String, String> params = new Hashtable<String, String>();

		params.put(valuesNames.get(IS_NEARBY), fdPrefs.getString(valuesNames.get(IS_NEARBY), "1"));
		params.put(valuesNames.get(HINT), fdPrefs.getString(valuesNames.get(HINT), ""));		
		params.put(valuesNames.get(TOWN_KEY), fdPrefs.getString(valuesNames.get(TOWN_KEY), "0"));
	
		return params;
	}
	

	/**
	 * An unset value counts as nearby because the default is "1".
	 */
	public boolean isNearbySet(){
		return fdPrefs.getString(valuesNames.get(IS_NEARBY), "1").equals("1");
	}
	
}
