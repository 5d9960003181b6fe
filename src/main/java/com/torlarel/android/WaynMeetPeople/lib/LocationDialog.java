package com.torlarel.android.WaynMeetPeople.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.R;
import com.torlarel.android.ui.FilterDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches location hints as the user types and returns the picked town name and key through
 * resultView, the listener, or both.
 */
public class LocationDialog extends DialogFragment {
	ListView defaultList;
	EditText input;
	private LocationDialogListener listener;//used for callbacks when the user has selected a hint from the list.
	View locationDialogView;
	TextView resultView=null;//this is a prettier way to return the location to the calling activity
	
	//these constants select the context the dialog is shown in (header text and default list).
	public static final int MEET_FILTER = 0;
	public static final int EDIT_PROFILE = 1;
	/**
	 * Static, so every instance shares it: each newInstance call sets it, and onCreateView and
	 * onPostExecute read whatever was set last.
	 */
	static int selectedType;
	
    public static LocationDialog newInstance(TextView resultObj, int type) {
    	selectedType=type;
    	
    	LocationDialog f = new LocationDialog();
        f.setResultObject(resultObj);
        f.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent);
        return f;
    }
	
    public static LocationDialog newInstance(LocationDialogListener listener, TextView resultObj, int type) {
    	LocationDialog f = newInstance(resultObj, type);
        f.setListener(listener);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Make sure that we don't delete this fragment, even if the associated activity is recreated
      // (i.e. because of orientation changes).
      setRetainInstance(true);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for the dialog
		new WaynCommon(getActivity());
		locationDialogView = inflater.inflate(R.layout.location_dialog, null);
		
		//set the text of the header
		TextView headerText = (TextView) locationDialogView.findViewById(R.id.location_header_text);
		
		switch(selectedType){
			case MEET_FILTER:
				headerText.setText("In location...");
				break;
			case EDIT_PROFILE:
				headerText.setText("Your home location");
				break;
			default:
				headerText.setText("Location");
				break;
		}
		
		//format the header text
		WCommon.setMediumFont(headerText);
		
	    defaultList = (ListView) locationDialogView.findViewById(R.id.location_default_list);
	    
	    //load up an adapter for the listview and populate with R.id.default_hint_container
		MyCustomAdapter adapter = new MyCustomAdapter();
		//we show the constant "Nearby" at the top of the list but only in the MEET_FILTER context. 
		if(selectedType==MEET_FILTER){
			LinearLayout defaultHintContainer=(LinearLayout) locationDialogView.findViewById(R.id.default_hint_container);
			defaultHintContainer.setVisibility(View.VISIBLE);
			
			//add "Nearby" as the first row in our listview
			adapter.addItem("0", "Nearby");
			
			//load the previous location saved by the member (which probably only occurs when MEET_FILTER selected).
			Hashtable<String, String> savedLocation = getMeetLocation();
	
			//place in listview if the previously used location was a specific one (not nearby)
			if(savedLocation.get("MeetIsNearby").equals("0")) {
				adapter.addItem(savedLocation.get("MeetTownKey"), savedLocation.get("MeetHint"));
			}
	
			// In other contexts defaultList gets no adapter and no click handler.
			defaultList.setAdapter(adapter);
	
			//handle a click on one of the listview's items
			defaultList.setOnItemClickListener(new MyItemClick());
		}
		input = (EditText) locationDialogView.findViewById(R.id.location_input);
		input.addTextChangedListener(new LocationTextWatcher()); //add a listener to the search input text field so when the text changed a request can do made to the Wayn Open API for location hints
		input.requestFocus();
	    return locationDialogView;
	}
    
	@Override
	public void onStart() {
	    super.onStart();
	    Stats.trackView(getActivity(), "Location Dialog");
	}
    
    /* called when user clicks on the location to return a value back to the calling activity. */
    public void setResultObject(TextView vObj){
    	resultView=vObj;
    }
    
    // set our listener, to call back when the user has selected a location
    public void setListener(LocationDialogListener listener) {
    	this.listener = listener;
    }
  
    /**
     * Clears the listener before dismissing, so no later click can call back.
     */
    private void hideDialog(){
    	this.listener = null;
    	this.dismiss();
    }

    public class LocationTextWatcher implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Starts a new task on every keystroke. Each finishing task rebuilds the hint list
			// from its own result.
			new LocationHintTask(getActivity()).execute(new String[] {s.toString()});
		}
    	
    }
    
    private class LocationHintTask extends AsyncTask<String, Void, JSONArray> {
	    Context _context;
	    public LocationHintTask(Context context){
	    	_context=context;
	    }
	    protected JSONArray doInBackground(String... srting) {
	    	JSONArray jsonArrayHints = null;
	    	String searchText=srting[0];
	    	// Queries only from three characters up. Shorter text returns null, which
	    	// onPostExecute treats as no hints.
	    	if(searchText.length()>2){
	    		WaynLocationHint waynHint=new WaynLocationHint(_context, searchText);
				jsonArrayHints=waynHint.getJSONArrayHints();
	    	}
			return jsonArrayHints;
	    }
	
	    protected void onPostExecute(JSONArray result) {
	      super.onPostExecute(result);
	      //post the hints to the listview; if no hints are returned then show the default list instead.
	      	ListView hintList= (ListView) locationDialogView.findViewById(R.id.location_hint_list);
	      	LinearLayout mainContainer = (LinearLayout) locationDialogView.findViewById(R.id.main_hint_container);
	      	LinearLayout defaultContainer = (LinearLayout) locationDialogView.findViewById(R.id.default_hint_container);
	      	
	      	// When hintList is null, every container stays as it was.
	      	if(hintList!=null){
		      	MyCustomAdapter adapter = new MyCustomAdapter();
		    	
		    	if(result!=null){
			    	// A malformed row stops parsing, but rows added before it are still shown.
			    	try {
						for(int i = 0; i < result.length(); i++) {
							JSONObject jResultObject = result.getJSONObject(i);
							adapter.addItem(String.valueOf(jResultObject.getInt("town_key")), jResultObject.getString("hint"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    	}
		    	//populate the listview
				if(adapter.getCount()>0){
					// Hints replace the default list while there are any.
					defaultContainer.setVisibility(View.GONE);
					hintList.setAdapter(adapter);
					// handle a click on one of the listview's items
					hintList.setOnItemClickListener(new MyItemClick());
					mainContainer.setVisibility(View.VISIBLE);
				} else {
					//when MEET_FILTER is the selected type then we never hide the "Nearby" constant
					if(selectedType==MEET_FILTER)
						defaultContainer.setVisibility(View.VISIBLE);
					mainContainer.setVisibility(View.GONE);
				}
	      	}
	    }
    }
    
	//callback for when the user has selected a location.
	public interface LocationDialogListener {
		void locationSelected(CharSequence location, Object townKeyObj);
	}

	private class MyCustomAdapter extends BaseAdapter {
		ArrayList<locationObject> mData = new ArrayList<locationObject>();

		public MyCustomAdapter() {
			
		}

		public void addItem(String townKey, String hint) {
			locationObject item = new locationObject(townKey, hint);
			mData.add(item);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the row position; the town key travels in the TextView tag instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				// This a new view we inflate the new layout
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.location_dialog_item, null);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String hint = mData.get(position).hint;
			String townKey = mData.get(position).townKey;
			holder.textView.setText(hint);
			// The tag holds the town key as a String. MyItemClick passes it on as townKeyObj, e.g.
			// "0" for Nearby.
			holder.textView.setTag(townKey);
			return convertView;
		}
		
		//a single hint with its town key
		private class locationObject{
			String townKey;
			String hint;
			public locationObject(String town_key, String hint_value){
				townKey=town_key;
				hint=hint_value;
			}
		}
		
	}

	public class ViewHolder {
		public TextView textView;
	}
	
	private class MyItemClick implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?>  parentView, View childView, int position, long id) {
			Stats.trackEvent(getActivity(), Stats.EventCategory.LOCATION_DIALOG, Stats.EventAction.CLICK, "selected_location");
			
			// Reads text and key from the clicked row's view rather than from the adapter, so the
			// same handler serves both the default list and the hint list.
			TextView item=((TextView) childView.findViewById(R.id.text));
			if(resultView!=null){
				resultView.setText(item.getText());
				resultView.setTag(item.getTag());
			}
			if(listener!=null)
				listener.locationSelected(item.getText(), item.getTag());
			hideDialog();
		}
	}
	
	/**
	 * Every key is always present. With nothing saved, it gives nearby "1", an empty hint and town
	 * key "0".
	 */
	public Hashtable<String, String> getMeetLocation() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		HashMap<String, String> keys = ((FilterDialog) listener).valuesNames; // the opening filter's keys, Meet* or Around*
		Hashtable<String, String> params = new Hashtable<String, String>();
		
		params.put("MeetIsNearby", prefs.getString(keys.get(FilterDialog.IS_NEARBY), "1"));
		params.put("MeetHint", prefs.getString(keys.get(FilterDialog.HINT), ""));
		params.put("MeetTownKey", prefs.getString(keys.get(FilterDialog.TOWN_KEY), "0"));
		
		return	 params;
	}
	
	//keep the retained dialog from being dismissed when its view is destroyed (e.g. on orientation change)
	@Override
	public void onDestroyView() {
	    if (getDialog() != null && getRetainInstance())
	        getDialog().setDismissMessage(null);
	    super.onDestroyView();
	}
}
