/*
 * Builds a home screen for the town around the device: a header photo with a blurred copy that
 * fades in on scroll, the town name, current weather, nearby places, best tips and latest photos.
 * A town lookup runs first in the background and writes its result into a static TownObject that
 * every instance shares. Only when that lookup succeeds does it start four more background loads,
 * which read the town key and coordinates from that shared object and each fill one section of the
 * inflated layout. Every task registers with the fragment's running-task counter when it is built
 * and unregisters in onPostExecute, so the action bar progress spinner stays on until the last
 * load ends. Taps on the sections put values into bundles and pass them to fragmentSwitcher to
 * open the map, explore, tip or photo screens.
 */
package com.torlarel.android.WaynMeetPeople;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.torlarel.android.WaynMeetPeople.lib.LoadingTasksListener;
import com.torlarel.android.WaynMeetPeople.lib.Locations;
import com.torlarel.android.WaynMeetPeople.lib.OpenApiReader;
import com.torlarel.android.WaynMeetPeople.lib.Photo;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;
import com.torlarel.android.WaynMeetPeople.util.ImageTool;
import com.torlarel.android.WaynMeetPeople.util.WaynScrollView;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own LoadingTasksListener: it is passed as `this` to the first task and handed on to
 * every later one, so all of them drive the same progress spinner.
 */
public class HomeFragment extends WaynFragment implements LoadingTasksListener {

	// Handles data saving among Fragment lifecycle
	private static final String retainedFragmentTag = "HomeFragmentRetainedTag";
	/**
	 * Holds the same string as retainedFragmentTag, so lookups under either tag use one key.
	 */
	private static final String dataSaveTag = "HomeFragmentRetainedTag";
	private RetainedDataObject retained;
	
	/**
	 * Static, so the count of in-flight loads is shared by every HomeFragment instance and
	 * outlives recreation of the fragment; addTask and removeTask keep it and switch the spinner
	 * on and off from it.
	 */
	private static int runningTasksNumber=0;
	
	@Override
	public String getFragmentTitle(){
		return "Home";
	}	
	
	@Override
	public String getRetainedFragmentTag(){
		return retainedFragmentTag;
	}
	
	@Override
	public String getDataSaveTag(){
		return dataSaveTag;
	}
		
	/*
	 * Inner class for fragment data
	 */	
	public static class RetainedDataObject extends RetainedObject{
		/**
		 * A static field belongs to the class, not to the retained instance, so the town data
		 * outlives fragment recreation. A nonzero townKey here makes later TownDataLoadTask runs
		 * skip the network lookup.
		 */
		public static TownObject town = new TownObject();
	}
	
	/*
	 * Builds the key data to store for later; nothing is stored for this fragment
	 */
	@Override
	public Bundle generateSaveState(){
	    // Returning null means showMap hands nothing to saveDataToActivity; the town data is kept
	    // through the static town field instead.
	    return null;
	}	
	
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		
	    // On first creation a fresh retained object is registered with setSaveObject; on
	    // recreation the earlier one is fetched back with saved(), so retained is set on both
	    // paths.
	    if (isDataFragmentJustCreated()){
	    	retained = new RetainedDataObject();
	    	setSaveObject(retained);
	    }
	    else{
	    	retained = (RetainedDataObject)saved();
	    }	    
	}	
	
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
	    
	    View view = inflater.inflate(R.layout.home_fragment, container, false);
	    
		// Start time/geo data loading task
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	    // One connector is built from the default shared preferences and handed to every task
	    // started from here; each task reaches the API through its api field.
	    WaynConnector wayn = new WaynConnector(prefs, "home");		    
		// The view is passed in because the task writes into it from onPostExecute. A load starts
		// on every view creation, but it returns at once without network access when the town is
		// already known.
		TownDataLoadTask townDataTask = new TownDataLoadTask(getActivity(), view, wayn, this);
		townDataTask.execute();
	    
	    return view;	    
	    
	}	
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on each start, so returning to the fragment is counted again.
		Stats.trackView(getActivity(), "Home");
	}
	
	/**
	 * Loads the town data for the current location
	 *
	 */
	private class TownDataLoadTask extends AsyncTask<Void, Void, Boolean>{
	    
		private Context context;	
		private View view;
		private WaynConnector connector;	    
	    /**
	     * Filled in the constructor on the calling thread, so doInBackground works only with the
	     * location snapshot taken when the task was built.
	     */
	    Hashtable<String,String> locationTable;
	    LoadingTasksListener taskListener;

	    public TownDataLoadTask(Context activityContext, View fragmentView, WaynConnector wayn, LoadingTasksListener listenerObject){
	        this.context=activityContext;
	        this.view=fragmentView;
	        this.connector=wayn;	        
	        this.locationTable= Locations.getDeviceLocation(activityContext, true);
	        
	        this.taskListener=listenerObject;
	        // Registering before execute() turns the spinner on as soon as the task exists;
	        // onPostExecute makes the matching removeTask call.
	        if (taskListener!=null)
	        	taskListener.addTask();	        
	    }
	    
	    @SuppressLint("NewApi")
		@Override
	    protected Boolean doInBackground(Void... params){
	    
	    	// A townKey of 0 means no town has been loaded yet. Any other value skips straight to
	    	// true, so the cached town is drawn again and the dependent loads run again.
	    	if (RetainedDataObject.town.townKey == 0){
	    		String  wayn_resp;
		    	
		    	// Empty strings are sent when no location is available, so the request carries no
		    	// coordinates.
		    	String lat="";
		    	String lon="";
		    	
		    	// Check if the passed location is valid
		    	if (locationTable!=null && locationTable.size()>0){
			    	lat=locationTable.get("lat");
			    	lon=locationTable.get("lon");
			    	
			    	// The device position goes into myLat and myLon, kept apart from the town
			    	// center that is stored later in lat and lon.
			    	RetainedDataObject.town.myLat = Double.parseDouble(lat);
			    	RetainedDataObject.town.myLon = Double.parseDouble(lon);
		    	}
		    	
		    	// A blocking network call, made from the background thread; the response string is
		    	// then checked and parsed through connector.api helpers.
		    	wayn_resp = connector.api.homeGetTown(connector.member_key(), lat, lon);
		    	
		    	try {
			    	if (connector.api.isJSONResponseOK(wayn_resp)){
			    		JSONObject jo=connector.api.getJSONObjectFromRS(wayn_resp);
			    		if (jo!=null){
			    			
							RetainedDataObject.town.townName = jo.optString("town_name", "");
							RetainedDataObject.town.countryCode = jo.optString("country_code", "");							
							// A missing town_key leaves 0, so the next run does not use the cache
							// and all four follow-up tasks return without loading.
							RetainedDataObject.town.townKey=jo.optInt("town_key", 0);
							
							// Only the value 1 marks a town chosen from the given position.
							// resultByPosition later decides whether nearby places are measured
							// from the device or from the town center.
							int resultFromGivenLocation = jo.optInt("result_from_given_location", 0);
							
							if (resultFromGivenLocation==1)
								RetainedDataObject.town.resultByPosition = true;
							else
								RetainedDataObject.town.resultByPosition = false;
							
							// Town photo
							String photourl=jo.optString("image_url", "");
							
							// PHOTO URL MODIFY FOR MAX WIDTH <= 1024
							if (photourl.length()>0){
								
								// The screen size is read so the requested header photo is no
								// larger than the display needs.
								WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
								Display display = wm.getDefaultDisplay();
								// Only height gets an initial value; width is assigned in both
								// branches below.
								int width, height = 0;    
								    
								// Check version number and use correct method... 
								int currentapiVersion = android.os.Build.VERSION.SDK_INT;
								
								// Display.getSize is available from API 13; older versions fall
								// back to getWidth and getHeight.
								if (currentapiVersion >= 13){
									Point size = new Point();
									display.getSize(size);
									width = size.x;
									height = size.y;
								}
								else{
									width = display.getWidth();
									height = display.getHeight();
								}
								
								// If either path reports a zero size, the URL is left untouched.
								if (width>0 && height>0){				
									
									int max_dimention;
									if (width>height)
										max_dimention = width;
									else
										max_dimention=height;						
									
									// The URL changes only if it contains "1024x". On a 480x800
									// display the larger side is 800, so "1024x" becomes "800x". A
									// display whose larger side is 1024 or more keeps the URL as
									// it is.
									if (max_dimention<1024)
										photourl = photourl.replace("1024x", String.valueOf(max_dimention)+"x");
								}
							}
					    	// Stored even when empty; updateTownDataViews then passes the empty
					    	// URL to AQuery.
					    	RetainedDataObject.town.photoUrl = photourl;
					    	
					    	// Town center from the response, 0 when absent. WeatherLoadTask always
					    	// uses these values; NearbyLoadTask uses them as its fallback.
					    	RetainedDataObject.town.lat = jo.optDouble("lat", 0);
					    	RetainedDataObject.town.lon = jo.optDouble("lon", 0);
			    			
			    			// Reached only after every town field has been written, which is what
			    			// the follow-up tasks rely on.
			    			return true;
			    		}			    		
			    	}
			    	else {
			    		// townKey stays 0 on this path, so a tap on the reload button queries the
			    		// server again.
			    		Log.e("TownDataLoadTask", "response error - "+connector.api.getErrorDescFromJSONResponse(wayn_resp));
			        	return false;
			    	}
		    	
		    	}
		        catch (JSONException e) {
		        	Log.e("TownDataLoadTask", "broken response");
					e.printStackTrace();
		        	return false;
		        }
		    	
		    	// Reached when the response was OK but no JSON object came out of it; the
		    	// no-results panel is shown just as for an error.
		    	return false;
	    	}
	    	else
	    		return true;
	    	
	        
	    }

	    @Override
	    protected void onPostExecute(final Boolean result){
	    	
	    	// onPostExecute runs on the UI thread, so the view hierarchy can be changed here.
	    	View contentContaner = view.findViewById(R.id.home_content_container);
	    	View noResultsContainer = view.findViewById(R.id.home_no_results_container);
	    	
	    	if (result){
	    		
	    		contentContaner.setVisibility(View.VISIBLE);
	    		noResultsContainer.setVisibility(View.GONE);
	    		
	    		// Update views
	    		updateTownDataViews(context, view);
	    		
	    		// Weather data load
	    		WeatherLoadTask weatherLoadTask = new WeatherLoadTask(context, view, connector, taskListener);
	    		weatherLoadTask.execute();
	    		
	    		// Nearby data load
	    		NearbyLoadTask nearbyTask = new NearbyLoadTask(context, view, connector, taskListener);
	    		nearbyTask.execute();	    		

	    		// Best Tips data load
	    		BestTipsLoadTask bestTipsTask = new BestTipsLoadTask(context, view, connector, taskListener);
	    		bestTipsTask.execute();
	    		
	    		// Latest Photos data load
	    		LatestPhotosLoadTask latestPhotosTask = new LatestPhotosLoadTask(context, view, connector, taskListener);
	    		latestPhotosTask.execute();
	    	}
	    	else{
	    		
	    		contentContaner.setVisibility(View.GONE);
	    		noResultsContainer.setVisibility(View.VISIBLE);
	    		
	        	// The failure path styles the message and the retry button each time it runs.
	        	TextView noResultsText = (TextView)noResultsContainer.findViewById(R.id.no_results_text);
	        	WCommon.setVeryLightFont(noResultsText);

	        	Button reloadButton = (Button)noResultsContainer.findViewById(R.id.home_reload_button);
	        	WCommon.setBoldFont(reloadButton);
	        	// The click listener is set again on every failure, replacing any earlier one.
	        	reloadButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// The retry reuses the same connector and listener. getActivity() is read
						// at click time, not when the failure happened.
						TownDataLoadTask townDataTask = new TownDataLoadTask(getActivity(), view, connector, taskListener);
						townDataTask.execute();						
					}
					
				});
	    	}
	    	
	        // Runs after either branch, pairing with the addTask call in the constructor.
	        if (taskListener!=null)
	        	taskListener.removeTask();
	        
	        super.onPostExecute(result);
	    }
	}
	
	/**
	 * Sets update views
	 * @param context
	 * @param view
	 */
    private void updateTownDataViews(Context context, View view){

    	if (context==null || view==null)
    		return;
    	
    	// Nothing is drawn until a town with a nonempty name has been loaded.
    	if (RetainedDataObject.town==null || RetainedDataObject.town.townName.length()<=0)
    		return;
    	
    	AQuery aq = new AQuery(context);
		
		final ImageView image = (ImageView)view.findViewById(R.id.image_view);
		final ImageView blurredImage = (ImageView)view.findViewById(R.id.image_view_blured);
		
		// On API 16 and up the header photo loads through a callback that also makes the blurred
		// copy. Below that, the blurred view is hidden and the scroll listener only logs.
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			
			BitmapAjaxCallback bitmapCallback = new BitmapAjaxCallback(){
				
				@Override
				protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {					
					
					// super.callback lets AQuery put the loaded bitmap into the main image first;
					// then a blurred copy with radius 20 goes into the second ImageView.
					super.callback(url, iv, bm, status);
					
					Bitmap bitmap = ImageTool.fastBlur(bm, 20);
					blurredImage.setImageBitmap(bitmap);
				}};
					
			// The two true flags turn on AQuery's memory and file caching for the header photo.
			aq.id(image).image(RetainedDataObject.town.photoUrl, true, true, 0, 0, bitmapCallback);	
		}
		else{
			
			// Hide blured image
			blurredImage.setVisibility(View.GONE);
			
			aq.id(image).image(RetainedDataObject.town.photoUrl, true, true);
		}
		
		// Define scroll behavior
		WaynScrollView.OnScrollViewListener scrollListener = new WaynScrollView.OnScrollViewListener(){

			@SuppressLint("NewApi")
			@Override
			public void onScrollChanged(WaynScrollView v, int l, int t, int oldl, int oldt) {
			    
				// Integer division comes first: t=57 gives 57/10=5, then 0.5. Opacity rises in
				// steps of 0.1 for every 10 pixels scrolled and reaches 1.0 at t=100.
				float alpha = (float) ((t/10) * 0.1);
				
				if (android.os.Build.VERSION.SDK_INT >= 16){
					
					blurredImage.setAlpha(alpha);
					Log.v("alpha1", String.valueOf(alpha));
				}
				else
					Log.v("alpha2", String.valueOf(alpha));
			}
		};		
		
		// WaynScrollView reports scroll offsets through this listener; t is the vertical offset
		// used above.
		WaynScrollView scroll = (WaynScrollView)view.findViewById(R.id.home_scroll);
		scroll.setOnScrollViewListener(scrollListener);
		
    	TextView homeTownNameView = (TextView)view.findViewById(R.id.home_town_name);
    	WCommon.setVeryLightFont(homeTownNameView);
    	
    	String townName = RetainedDataObject.town.townName;
    	// Set last, after the photo loads and the scroll listener are in place.
    	homeTownNameView.setText(townName);
    }    
    
	/**
	 * Loads weather data for the town
	 *
	 */
    private class WeatherLoadTask extends AsyncTask<Void, Void, WeatherObject>{

    	private Context context;	
		private View view;
		private WaynConnector connector;
		LoadingTasksListener taskListener;

        public WeatherLoadTask(Context activityContext, View fragmentView, WaynConnector wayn, LoadingTasksListener listenerObject){
    	        this.context=activityContext;
    	        this.view=fragmentView;
    	        this.connector=wayn;
    	        
    	        this.taskListener=listenerObject;
    	        if (taskListener!=null)
    	        	taskListener.addTask();
    	    }

    	    @Override
    	    protected WeatherObject doInBackground(Void... voids){
    	    
        		// Needs a loaded town. With townKey 0 or below it returns null and the weather
        		// container is left as laid out.
        		if (RetainedDataObject.town.townKey>0 ){
    				
    				// Uses the town center, never the device position.
    				String latString = String.valueOf(RetainedDataObject.town.lat);
    				String lonString = String.valueOf(RetainedDataObject.town.lon);
    				String weatherString = OpenApiReader.getWeather(latString, lonString);
    				try {
    					JSONObject jsonObject = new JSONObject(weatherString);
    					if (jsonObject!=null){
    						
    						JSONObject mainJsonObject = jsonObject.optJSONObject("main");						
    						if (mainJsonObject!=null){
    						
    							// 999 marks a missing "temp". The cast truncates toward zero, so
    							// 12.7 becomes 12 and -3.6 becomes -3.
    							int temperature = (int)mainJsonObject.optDouble("temp", 999);
    							if (temperature!=999){
    								// Stays empty when "weather" is absent, and updateWeatherViews
    								// then hides the image.
    								String weatherIcon = "";
    								JSONArray weatherJsonArray = jsonObject.optJSONArray("weather");
    								if (weatherJsonArray!=null){
    									// getJSONObject(0) throws on an empty array; the catch
    									// below handles it and the method returns null.
    									JSONObject weatherJsonObject = weatherJsonArray.getJSONObject(0);
    									if (weatherJsonObject!=null)
    										weatherIcon = weatherJsonObject.optString("icon", "");
    								}
    								
    								WeatherObject object = new WeatherObject();
    								object.temperature = temperature;
    								object.weatherIcon = weatherIcon;

    								return object; 
    							}
    							else
    								return null;
    						}
    						else
    							return null;
    						
    					}
    				}
    				catch (JSONException e) {
    					// A parse failure falls through to the shared return null.
    					Log.e("WeatherLoadTask", "broken response");
    					e.printStackTrace();
    				}		        	
        		}
        		
        		return null;
    	    }

    	    @Override
    	    protected void onPostExecute(final WeatherObject result){
    	    	
    	        // Only a non-null reading updates the views; the task is unregistered either way.
    	        if (result!=null)
    	        	updateWeatherViews(context, view, result);				    
    	        
    	        if (taskListener!=null)
    	        	taskListener.removeTask();
    	        
    	        super.onPostExecute(result);
    	    }
	}
    
    /**
     * Carries the parsed reading from the background thread to the UI thread.
     */
    private class WeatherObject {
    	public int temperature = 0;
    	public String weatherIcon = "";
    }
    
    /**
     * Fills the weather section and makes its container visible. The icon code picks a drawable,
     * and several codes share one drawable.
     */
    public void updateWeatherViews(Context context, View view, WeatherObject weatherObject){
    	
    	if (context==null || view==null || weatherObject==null)
    		return;
    	
    	// Temperature
    	TextView homeTemperatureView = (TextView)view.findViewById(R.id.home_temperature);
    	WCommon.setVeryLightFont(homeTemperatureView);
    	homeTemperatureView.setText(String.valueOf(weatherObject.temperature));
    	
    	// Temperature degrees text 
    	TextView homeDegreesView = (TextView)view.findViewById(R.id.home_degrees_text);
    	WCommon.setVeryLightFont(homeDegreesView);
    	
    	// Image representing the weather type
    	ImageView weatherImageView = (ImageView)view.findViewById(R.id.home_weather_image);
    	
    	// Comparisons ignore case. Any code not listed here hides the image, while the temperature
    	// still shows.
    	if (weatherObject.weatherIcon.equalsIgnoreCase("01d")){
    		weatherImageView.setImageResource(R.drawable.clear_day);
    	}
    	else if (weatherObject.weatherIcon.equalsIgnoreCase("01n")){
    		weatherImageView.setImageResource(R.drawable.clear_night);
    	}
    	else if (weatherObject.weatherIcon.equalsIgnoreCase("02d")){
    		weatherImageView.setImageResource(R.drawable.few_clouds_day);
    	}
    	else if (weatherObject.weatherIcon.equalsIgnoreCase("02n")){
    		weatherImageView.setImageResource(R.drawable.few_clouds_night);
    	}
    	else if (weatherObject.weatherIcon.equalsIgnoreCase("03d")){
    		weatherImageView.setImageResource(R.drawable.scattered_clouds);
    	}
    	else if (weatherObject.weatherIcon.equalsIgnoreCase("03n")){
    		weatherImageView.setImageResource(R.drawable.scattered_clouds);
    	}
    	else if (weatherObject.weatherIcon.equalsIgnoreCase("04d")){
    		weatherImageView.setImageResource(R.drawable.broken_clouds);
    	}
    	else if (weatherObject.weatherIcon.equalsIgnoreCase("04n")){
    		weatherImageView.setImageResource(R.drawable.broken_clouds);
    	}
    	else if (weatherObject.weatherIcon.equalsIgnoreCase("09d")){
    		weatherImageView.setImageResource(R.drawable.showers);
    	}
    	else if (weatherObject.weatherIcon.equalsIgnoreCase("09n")){
    		weatherImageView.setImageResource(R.drawable.showers);
    	}
    	else if (weatherObject.weatherIcon.equalsIgnoreCase("10d")){
    		weatherImageView.setImageResource(R.drawable.rain_day);
    	}
    	else if (weatherObject.weatherIcon.equalsIgnoreCase("10n")){
    		weatherImageView.setImageResource(R.drawable.rain_night);
    	}
    	else if (weatherObject.weatherIcon.equalsIgnoreCase("11d")){
    		weatherImageView.setImageResource(R.drawable.thunderstorm);
    	}
    	else if (weatherObject.weatherIcon.equalsIgnoreCase("11n")){
    		weatherImageView.setImageResource(R.drawable.thunderstorm);
    	}
    	else if (weatherObject.weatherIcon.equalsIgnoreCase("13d")){
    		weatherImageView.setImageResource(R.drawable.snow);
    	}
    	else if (weatherObject.weatherIcon.equalsIgnoreCase("13n")){
    		weatherImageView.setImageResource(R.drawable.snow);
    	}
    	else if (weatherObject.weatherIcon.equalsIgnoreCase("50d")){
    		weatherImageView.setImageResource(R.drawable.mist);
    	}
    	else if (weatherObject.weatherIcon.equalsIgnoreCase("50n")){
    		weatherImageView.setImageResource(R.drawable.mist);
    	}
    	else{
    		weatherImageView.setVisibility(View.GONE);
    	}
    	
    	RelativeLayout weatherContainer = (RelativeLayout)view.findViewById(R.id.home_weather_container);
    	weatherContainer.setVisibility(View.VISIBLE);
    	
    }    
    
    
    /** 
     * Loads information about nearby places
     *
     */
    private class NearbyLoadTask extends AsyncTask<Void, Void, ArrayList<PlaceObject>>{

    	private Context context;	
		private View view;
		private WaynConnector connector;
		LoadingTasksListener taskListener;

        public NearbyLoadTask(Context activityContext, View fragmentView, WaynConnector wayn, LoadingTasksListener listenerObject){
    	        this.context=activityContext;
    	        this.view=fragmentView;
    	        this.connector=wayn;
    	        
    	        this.taskListener=listenerObject;
    	        if (taskListener!=null)
    	        	taskListener.addTask();
    	    }

    	    @Override
    	    protected ArrayList<PlaceObject> doInBackground(Void... voids){
    	    
        		// Runs only with a loaded town; otherwise it returns null and the nearby section
        		// stays hidden.
        		if (RetainedDataObject.town.townKey>0 ){
    				double lat = RetainedDataObject.town.myLat;
    				double lon = RetainedDataObject.town.myLon;
    				
    				// The device position is used only when the town came from that position and a
    				// fix was taken. Otherwise, for example with myLat and myLon both 0, the
    				// search centers on the town. updateNearbyViews repeats the same rule.
    				if (!RetainedDataObject.town.resultByPosition || (lat == 0 && lon == 0)){
    					lat = RetainedDataObject.town.lat;
    					lon = RetainedDataObject.town.lon;
    				}
    				
    				
    				String api_resp = connector.api.getNearPlaces(lat, lon, 3);
    				try {
    					if (connector.api.isJSONResponseOK(api_resp)){
    						ArrayList<PlaceObject> list=new ArrayList<PlaceObject>();
    						JSONArray jArray=connector.api.getJSONArrayFromRS(api_resp);

    			    		if (jArray!=null){

    			    			// Each element becomes a PlaceObject; only entries with a positive
    			    			// place_key are kept.
    			    			for (int i=0; i < jArray.length(); i++){
    			    				
    			    				JSONObject jo = jArray.getJSONObject(i);
    		    		    		
    				    			if (jo!=null){
    				    				PlaceObject tmpObj=new PlaceObject();
    				    				// Throws if an element has no "location" object; the
    				    				// exception leaves the loop and the whole task returns
    				    				// null.
    				    				tmpObj.initializeFromJSONObject(jo);
    				    		    	
    				    		    	if (tmpObj!=null && tmpObj.placeKey>0)
    				    		    		list.add(tmpObj);
    		    		    		}		    		    		
    		    		    	}	    		    		
    			    		}
    						
    						// An empty list becomes null, so onPostExecute leaves the section
    						// hidden.
    						if (list.size()>0)
    		    	        	return list;
    		    	        else
    		    	        	return null;
    					}
    					else {
    			    		Log.e("NearbyLoadTask", "response error - "+connector.api.getErrorDescFromJSONResponse(api_resp));
    						return null;
    			    	}			    	
    				}
    				catch (JSONException e) {
    					Log.e("NearbyLoadTask", "broken response");
    					e.printStackTrace();
    				}
        		}
        		
        		return null;
    	    }

    	    @Override
    	    protected void onPostExecute(final ArrayList<PlaceObject> result){
    	    	
    	        if (result!=null && result.size()>0)
    	        	updateNearbyViews(context, view, result);				    
    	        
    	        if (taskListener!=null)
    	        	taskListener.removeTask();
    	        
    	        super.onPostExecute(result);
    	    }
	}
    
    /**
     * One nearby place, filled from a response element on the background thread and read when its
     * row is built.
     */
    private class PlaceObject{
    	int placeKey = 0;
		String placeName = "";
		int distanceMeters = 0;
		int timeMinutes = 0;
		double lat = 0;
		double lon = 0;
		int categoryId = 0;
		
		protected void initializeFromJSONObject(JSONObject data) throws JSONException{
			
			// Place fields come from the nested "location" object; distance and category come from
			// the outer object.
			JSONObject locationObject = data.getJSONObject("location");
			placeKey = locationObject.optInt("place_key", 0);
			placeName = locationObject.optString("place_name", "");
			distanceMeters = data.optInt("distance_meters", 0);
			lat = locationObject.optDouble("place_lat", 0);
			lon = locationObject.optDouble("place_lon", 0);

			//time in minute is calculated on 50 meter/minute speed normal walk
			timeMinutes = distanceMeters/50;

			// Selects the row icon in updateNearbyViews; 0 when "cat" is missing.
			categoryId = data.optInt("cat", 0);
		}			
    }

	/**
	 * Inflates one row per place, adds each row to the nearby container and then shows the
	 * container.
	 */
	public void updateNearbyViews(Context context, View view, ArrayList<PlaceObject> list){
    	
    	if (context==null || view==null || list==null || list.size()<=0)
    		return;
    	
    	LinearLayout placesContainer = (LinearLayout)view.findViewById(R.id.home_nearby_places_container);
    	
    	TextView nearbyheaderView = (TextView)placesContainer.findViewById(R.id.home_nearby_places_header_text);
    	WCommon.setBoldFont(nearbyheaderView);
    	
    	Button nearbyMoreButton = (Button)placesContainer.findViewById(R.id.home_nearby_places_more_button);
    	WCommon.setBoldFont(nearbyMoreButton);
    	// The More button opens the explore map at zoom 16, at the same point the search used.
    	nearbyMoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				double lat = RetainedDataObject.town.myLat;
				double lon = RetainedDataObject.town.myLon;
				
				if (!RetainedDataObject.town.resultByPosition || (lat == 0 && lon == 0)){
					lat = RetainedDataObject.town.lat;
					lon = RetainedDataObject.town.lon;
				}
				
				showMap(lat, lon, 16);
			}
		});

    	for (final PlaceObject placeObject : list){
    		
    		View placeContainer = View.inflate(context, R.layout.item_home_nearby_place, null);
    		
    		TextView nearbyListHeaderView = (TextView)placeContainer.findViewById(R.id.home_nearby_places_list_item_header_text);
    		WCommon.setVeryLightFont(nearbyListHeaderView);
    		nearbyListHeaderView.setText(placeObject.placeName);
    		
			ImageView poiImage = (ImageView)placeContainer.findViewById(R.id.home_nearby_places_list_item_image_view);
			
			// Category numbers map to poi drawables; any other value, including 0, falls back to
			// the icon used for category 2.
			switch (placeObject.categoryId){
				
			case 1:
				poiImage.setImageResource(R.drawable.poi4);
				break;
					
			case 2:
				poiImage.setImageResource(R.drawable.poi1);
				break;
				
			case 3:
				poiImage.setImageResource(R.drawable.poi2);
				break;
				
			case 4:
				poiImage.setImageResource(R.drawable.poi3);
				break;
				
			case 5:
				poiImage.setImageResource(R.drawable.poi5);
				break;
				
			default:
				poiImage.setImageResource(R.drawable.poi1);
				break;				
			}			    		
    		
    		TextView nearbyListDistanceTextView = (TextView)placeContainer.findViewById(R.id.home_nearby_places_distance_text);
    		WCommon.setVeryLightFont(nearbyListDistanceTextView);
    		
    		// Below 1000 the meters are cut to an integer, so 926 gives "926 m". From 1000 up the
    		// value is divided as a float, so 2400 gives "2.4 km" and 1234 gives "1.234 km".
    		String distanseText=""; // 926 m / 2.4 km
    		float distance = placeObject.distanceMeters;
    		if (distance>=1000){
    			distance = distance/1000;
    			distanseText=String.valueOf(String.valueOf(distance))+" km";
    		}
    		else
    			distanseText=String.valueOf(String.valueOf((int)distance))+" m";
    		
    		// Same condition as the choice of search center, so the label says when distances were
    		// measured from the town center.
    		if (!RetainedDataObject.town.resultByPosition || (RetainedDataObject.town.myLat == 0 && RetainedDataObject.town.myLon == 0))
    			distanseText+=" from town center";
    			
    		nearbyListDistanceTextView.setText(distanseText);
    		
    		TextView nearbyListTimeTextView = (TextView)placeContainer.findViewById(R.id.home_nearby_places_time_text);
    		WCommon.setVeryLightFont(nearbyListTimeTextView);
    		
    		String timeText=""; // 5 min / 1 h
    		int time = placeObject.timeMinutes;
    		// Only times over 60 switch to hours, with integer division: 80 minutes gives "1 h",
    		// while exactly 60 stays "60 min".
    		if (time>60){
    			time = time/60;
    			timeText=String.valueOf(String.valueOf(time))+" h";
    		}
    		else
    			timeText=String.valueOf(String.valueOf(time))+" min";
    		
    		nearbyListTimeTextView.setText(timeText);
    		
    		// The tag holds the place key; the click handler uses the captured placeObject
    		// instead.
    		placeContainer.setTag(placeObject.placeKey);
    		placeContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Zoom 18 for a single place, against 16 for the whole area.
					showMap(placeObject.lat, placeObject.lon, 18);
				}
			});
    		
    		placesContainer.addView(placeContainer);
    	}
    	
    	placesContainer.setVisibility(View.VISIBLE);
    }
	
    /**
     * Saves data needed to maintain the local state and send control to target fragment
     * @param lat Latitude of the map center
     * @param lon Longitude of the map center
     * @param zoom Map zoom level
     */
    private void showMap(double lat, double lon, int zoom){
    	// Packs the map center and zoom. saveDataToActivity gets generateSaveState(), which is
    	// null here, before control passes to fragmentSwitcher.
    	Bundle extras = new Bundle();
    	extras.putDouble("lat", lat);
    	extras.putDouble("lon", lon);
    	extras.putInt("zoom", zoom);
    	saveDataToActivity(generateSaveState());
    	fragmentSwitcher.showExploreMap(extras);
    }
    
    /**
     * Shows the tip details
     * @param tip
     */
    private void showTip(TipObject tip){
		
    	// Copies every tip field into the bundle, joins forename and surname with a space, and
    	// marks the entry type as TIP.
    	Bundle extras = new Bundle();
    	extras.putInt("member_key", tip.memberKey);
    	extras.putInt("key", tip.tipKey);
    	extras.putString("name", tip.memberForename+" "+tip.memberSurname);
    	extras.putString("profile_photo_url", tip.profilePhotoUrl);
    	extras.putString("text", tip.tipText);
    	extras.putInt("like_counter", tip.likesNumber);
    	extras.putInt("comments_counter", tip.commentsNumber);
    	extras.putString("type", "TIP");
    	extras.putBoolean("is_liked", tip.isLiked);    	
    	fragmentSwitcher.showExploreTipsQuestions(extras);    	
    	
    }
    
    /**
     * One tip, parsed from a response element; any missing key falls back to the default shown
     * here.
     */
    private class TipObject {
    	int tipKey = 0;
		String tipText = "";
		String profilePhotoUrl = "";		
		String memberForename = "";
		String memberSurname = "";
		int memberKey = 0;
		int likesNumber = 0;
		int commentsNumber = 0;		
		boolean isLiked = false;
		
		protected void initializeFromJSONObject(JSONObject data) throws JSONException{
			
			// Throws if "tip" is absent, which aborts the loop in BestTipsLoadTask so that it
			// returns null.
			JSONObject tipObject = data.getJSONObject("tip");
			
			tipKey = tipObject.optInt("entry_key", 0);
			tipText = tipObject.optString("entry_text", "");
			profilePhotoUrl = tipObject.optString("member_profile_photo", "");
			memberForename = tipObject.optString("member_forename", "");
			memberSurname = tipObject.optString("member_surname", "");
			memberKey = tipObject.optInt("member_key", 0);
			likesNumber = tipObject.optInt("likes_number", 0);
			commentsNumber = tipObject.optInt("comments_number", 0);			
			isLiked = tipObject.optBoolean("is_liked", false);
		}
	}
	
    /** 
     * Loads the best tips of the town
     *
     */
    private class BestTipsLoadTask extends AsyncTask<Void, Void, ArrayList<TipObject>>{

    	private Context context;	
		private View view;
		private WaynConnector connector;
		LoadingTasksListener taskListener;

        public BestTipsLoadTask(Context activityContext, View fragmentView, WaynConnector wayn, LoadingTasksListener listenerObject){
    	        this.context=activityContext;
    	        this.view=fragmentView;
    	        this.connector=wayn;
    	        
    	        this.taskListener=listenerObject;
    	        if (taskListener!=null)
    	        	taskListener.addTask();
    	    }

    	    @Override
    	    protected ArrayList<TipObject> doInBackground(Void... voids){
    	    
        		if (RetainedDataObject.town.townKey>0 ){
    				
	                // Asks for the best tips of the loaded town for the current member; the other
	                // arguments are passed as they are.
	                String api_resp=connector.api.getBestTips(connector.member_key(), RetainedDataObject.town.townKey, 0, "", 2);
	    	    	
	    	    	try {
	    		    	if (connector.api.isJSONResponseOK(api_resp)){
	    		    		
	    		    		ArrayList<TipObject> list=new ArrayList<TipObject>();
	    		    		JSONArray jArray=connector.api.getJSONArrayFromRS(api_resp);
	    		    		
	    		    		if (jArray!=null){
	    		    	    	
	    		    			for (int i=0; i < jArray.length(); i++) {
	    		    		    	JSONObject jo = jArray.getJSONObject(i);
	    		    		    	
	    		    		    	if (jo!=null){
	    		    		    		TipObject tmpObj=new TipObject();
	    		    		    		tmpObj.initializeFromJSONObject(jo);
	    		    		    	
	    		    		    		// Only tips with a positive entry_key are kept.
	    		    		    		if (tmpObj!=null && tmpObj.tipKey>0)
	    		    		    			list.add(tmpObj);
	    		    		    	}
	    		    		    }
	    		    		}

	    		    		// An empty list becomes null, so onPostExecute leaves the tips section
	    		    		// hidden.
	    		    		if (list.size()>0)
	    		    			return list;
	    		    		else
	    		    			return null;		        
	    		    	}
	    		    	else {
		    		    	Log.e("BestTipsLoadTask", "response error - "+connector.api.getErrorDescFromJSONResponse(api_resp));
	    		    		return null;
	    		    	}		    		
	    		    }	    		    
	    	        catch (JSONException e) {
	    	            Log.e("BestTipsLoadTask", "broken response");
	    	            
	    	            e.printStackTrace();
	    	        }
        		}
        		
        		return null;
    	    }

    	    @Override
    	    protected void onPostExecute(final ArrayList<TipObject> result){
    	    	
    	        if (result!=null && result.size()>0)
    	        	updateBestTipsViews(context, view, result);				    
    	        
    	        if (taskListener!=null)
    	        	taskListener.removeTask();
    	        
    	        super.onPostExecute(result);
    	    }
	} 
    
    /**
     * Inflates one card per tip into tips_items_container, wires the header's More button and then
     * shows the section.
     */
    public void updateBestTipsViews(Context context, View view, ArrayList<TipObject> list){
    	
    	if (context==null || view==null || list==null || list.size()<=0)
    		return;
    	
    	LinearLayout tipsContainer = (LinearLayout)view.findViewById(R.id.home_tips_container);
    	
    	TextView tipsHeaderView = (TextView)tipsContainer.findViewById(R.id.home_tips_header_text);
    	WCommon.setBoldFont(tipsHeaderView);
    	
    	Button tipsMoreButton = (Button)tipsContainer.findViewById(R.id.home_tips_more_button);
    	WCommon.setBoldFont(tipsMoreButton);
    	// Opens explore for this town and country, with the flag that asks fragmentSwitcher to
    	// clear its stack.
    	tipsMoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Bundle extras = new Bundle();
				extras.putInt("initial_destination_town_key", RetainedDataObject.town.townKey);
				extras.putString("initial_destination_country_code", RetainedDataObject.town.countryCode);
				extras.putBoolean("fragment_switcher_clear_stack", true);
				fragmentSwitcher.showExplore(extras);			
			}
		});
    	
    	LinearLayout tipsItemsContainer = (LinearLayout)view.findViewById(R.id.tips_items_container);    	

    	for (final TipObject tipObject : list){
    		
    		View tipContainer = View.inflate(context, R.layout.item_home_tip, null);
    		
    		final TextView tipTextView = (TextView)tipContainer.findViewById(R.id.home_tip_text);
    		WCommon.setVeryLightFont(tipTextView);    	
    		// Html.fromHtml followed by toString drops the markup and keeps plain text.
    		tipTextView.setText(Html.fromHtml(tipObject.tipText).toString());
    		
			ViewTreeObserver vto = tipTextView.getViewTreeObserver();
			// The line count is known only after layout, so truncation waits for the first global
			// layout pass.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressLint("NewApi")
				public void onGlobalLayout() {
					ViewTreeObserver obs = tipTextView.getViewTreeObserver();
					// The listener removes itself so it runs once. The removal method has a new
					// name from API 16 on, so the older name is used below that.
					if (android.os.Build.VERSION.SDK_INT >= 16){
						obs.removeOnGlobalLayoutListener(this);
					}
					else{
						obs.removeGlobalOnLayoutListener(this);
					}
					
				    if (tipTextView.getLineCount() > 6) {
				    	// Show at most 6 lines of text
				    	int lineEndIndex = tipTextView.getLayout().getLineEnd(5);
				        String text = tipTextView.getText().subSequence(0, lineEndIndex - 3) + "...";
				        tipTextView.setText(text);
				    }				    
				}
		    });
    		
    		AQuery aq=new AQuery(context);
    		// round=45 gives the profile picture rounded corners of 45 pixels; pic_nophoto is
    		// shown if the image cannot be loaded.
    		int pixels = 45;
    		ImageOptions options=new ImageOptions();
    		options.round=pixels;
    		options.fallback=R.drawable.pic_nophoto;
    		
    		ImageView profilePic = (ImageView)tipContainer.findViewById(R.id.profilepic);
    		aq.id(profilePic).image(tipObject.profilePhotoUrl, options);
    		
    		TextView memberNameView = (TextView)tipContainer.findViewById(R.id.home_tip_member_name);
    		// Only the forename is shown on the card; showTip passes the full name.
    		memberNameView.setText(tipObject.memberForename);
    		WCommon.setVeryLightFont(memberNameView);

    		tipContainer.setTag(tipObject.tipKey);
    		tipContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showTip(tipObject);
				}
			});
    		
    		// Gives every card the same weight of 1 inside tipsItemsContainer.
    		TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1f);
    		tipContainer.setLayoutParams(layoutParams);
    		
    		tipsItemsContainer.addView(tipContainer);
    	}
    	
    	tipsContainer.setVisibility(View.VISIBLE);
    }
    
    /** 
     * Loads the latest photos of the town
     *
     */
    private class LatestPhotosLoadTask extends AsyncTask<Void, Void, ArrayList<Photo>>{

    	private Context context;	
		private View view;
		private WaynConnector connector;
		LoadingTasksListener taskListener;

        public LatestPhotosLoadTask(Context activityContext, View fragmentView, WaynConnector wayn, LoadingTasksListener listenerObject){
    	        this.context=activityContext;
    	        this.view=fragmentView;
    	        this.connector=wayn;
    	        
    	        this.taskListener=listenerObject;
    	        if (taskListener!=null)
    	        	taskListener.addTask();
    	    }

    	    @Override
    	    protected ArrayList<Photo> doInBackground(Void... voids){
    	    
        		// Runs only with a loaded town; 15 is passed through as given.
        		if (RetainedDataObject.town.townKey>0 ){
    				
    				String response = connector.api.getLatestTownPhotos(connector.member_key(), RetainedDataObject.town.townKey, 15);
    				
    				// The list is created outside the try, so a parse error returns the photos
    				// parsed before it rather than nothing.
    				ArrayList<Photo> list=new ArrayList<Photo>();
    				try {
        		    	if (connector.api.isJSONResponseOK(response)){
        		    		
        		    		JSONArray jRSArray = connector.api.getJSONArrayFromRS(response);
        		    		if (jRSArray!=null){
        		    	    	
        		    			for (int i=0; i < jRSArray.length(); i++) {
        		    		    	
        		    				boolean is_rated=false;
        		    				
        		    		    	JSONObject tmpJSONobject = jRSArray.getJSONObject(i);
        		    		    	
        		    		    	// file_key, photo_url, thumb_url and the two counters below
        		    		    	// are required. If any is missing, getInt or getString throws
        		    		    	// JSONException and parsing stops at that element.
        		    		    	int photoKey = tmpJSONobject.getInt("file_key");
        		                	String photoUrl = tmpJSONobject.getString("photo_url");
        		                	String thumbUrl = tmpJSONobject.getString("thumb_url");
        		                	
        		                	// Each optional field has its own try block and falls back to
        		                	// 0 or an empty string.
        		                	int owner_key;
        		    		        try{
        		    		            owner_key=tmpJSONobject.getInt("owner_key");
        		    		        }
        		    		        catch (Exception e) {
        		    		        	owner_key=0;
        		    				}
        		                	
        		                	String owner_forename;
        		    		        try{
        		    		        	owner_forename=tmpJSONobject.getString("owner_forename");
        		    		        }
        		    		        catch (Exception e) {
        		    		            owner_forename="";
        		    				}        		                	
        		                	
        		    		        String owner_surname;
        		    		        try{
        		    		        	owner_surname=tmpJSONobject.getString("owner_surname");
        		    		        }
        		    		        catch (Exception e) {
        		    		            owner_surname="";
        		    				}        		    		        
        		                	
        		    		        String photo_note;
        		    		        try{
        		    		            photo_note=tmpJSONobject.getString("photo_note");
        		    		        }
        		    		        catch (Exception e) {
        		    		            photo_note="";
        		    				}        		                	
        		                	
        		    		        String allow_comment;
        		    		        try{
        		    		            allow_comment=tmpJSONobject.getString("allow_comments");
        		    		        }
        		    		        catch (Exception e) {
        		    		            allow_comment="";
        		    				}        		                	
        		                	
        		    		        String allow_rate;
        		    		        try{
        		    		            allow_rate=tmpJSONobject.getString("allow_rates");
        		    		        }
        		    		        catch (Exception e) {
        		    		        	allow_rate="";
        		    				}        		                	
        		                	
        		    		        int comments_number=tmpJSONobject.getInt("comments_number");
        		    		        int rates_number=tmpJSONobject.getInt("rates_number");
        		    		        
        		    		        // is_rated becomes true only for "Y" in any case; if it is
        		    		        // absent or holds another value it stays false.
        		    		        if (tmpJSONobject.has("is_rated")){
        		    		        	if (tmpJSONobject.getString("is_rated").equalsIgnoreCase("Y")){
        		    		        		is_rated=true;
        		    		        	}
        		    		        }
        		    		        
        		    		        list.add(new Photo(photoKey, photoUrl, thumbUrl, owner_key, owner_forename,
        		    		        					owner_surname, photo_note, allow_comment, comments_number, 
        		    		        					rates_number, allow_rate, is_rated));
        		    			}
        		    			
        		    			// Returned once every element has been parsed, even if the array
        		    			// was empty.
        		    			return list;
        		    		}
        		    			
        		    	}
        		    }
        	        catch (JSONException e) {
        	        	e.printStackTrace();
        	        } 
    				
    				// Reached after a non-OK response, giving an empty list, or after a
    				// JSONException, giving a partial one. onPostExecute ignores an empty list.
    				return list;
        		}
    	    	
    	    	// null is returned only when no town is loaded.
    	    	return null;
    	    }

    	    @Override
    	    protected void onPostExecute(final ArrayList<Photo> result){
    	    	
    	        if (result!=null && result.size()>0)
    	        	updateLatestPhotosViews(context, view, result);				    
    	        
    	        if (taskListener!=null)
    	        	taskListener.removeTask();
    	        
    	        super.onPostExecute(result);
    	    }
	}
    
    public void updateLatestPhotosViews(Context context, View view, final ArrayList<Photo> list){
    	
    	if (context==null || view==null || list==null || list.size()<=0)
    		return;
    	
    	// Builds one thumbnail cell per photo, wires the header's More button and then shows the
    	// section.
    	LinearLayout photosContainer = (LinearLayout)view.findViewById(R.id.home_photos_container);
    	
    	TextView photosHeaderView = (TextView)photosContainer.findViewById(R.id.home_photos_header_text);
    	WCommon.setBoldFont(photosHeaderView);
    	
    	Button photosMoreButton = (Button)photosContainer.findViewById(R.id.home_photos_more_button);
    	WCommon.setBoldFont(photosMoreButton);
    	photosMoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Bundle extras = new Bundle();
				extras.putInt("initial_destination_town_key", RetainedDataObject.town.townKey);
				extras.putString("initial_destination_country_code", RetainedDataObject.town.countryCode);
				extras.putBoolean("fragment_switcher_clear_stack", true);
				fragmentSwitcher.showExplore(extras);				
				
			}
		});
    	
    	LinearLayout photosItemsContainer = (LinearLayout)photosContainer.findViewById(R.id.photos_items_container);
    	
    	// The running index is stored as each cell's tag, so the shared click handler knows which
    	// photo was tapped.
    	int position=0;
    	for (Photo photoObject : list){
    		
    		View photoContainer = View.inflate(context, R.layout.item_home_photo, null);
    		ImageView photoView = (ImageView)photoContainer.findViewById(R.id.photo);

    		AQuery aq=new AQuery(context);    		
    		String theUrl = photoObject.thumb_url;
    		// Loads the thumbnail URL, not the full photo, with memory and file caching and
    		// pic_nophoto as fallback.
    		aq.id(photoView).image(theUrl, true, true, 0, R.drawable.pic_nophoto);
    		
    		photoContainer.setTag(position);
    		
    		photoContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// The index read back from the tag serves as position, gallery index and item
					// index, and picks owner_key from the list.
					int objectPosition = (Integer) v.getTag();
					
					Bundle extras = new Bundle();
					// The whole list goes into the bundle together with the tapped index and the
					// list size.
					extras.putSerializable("photos", list);
					extras.putInt("position", objectPosition);
					extras.putString("album_name", "");
					extras.putInt("album_size", list.size());
					extras.putString("album_type", "news");
					extras.putInt("album_key", 0);
					extras.putInt("owner_key", list.get(objectPosition).owner_key);
					extras.putInt("in_gallery_index", objectPosition);
					extras.putInt("item_index", objectPosition);
					
					fragmentSwitcher.showPhotoPreview(extras);
				}
			});			
    		
    		photosItemsContainer.addView(photoContainer);
    		
    		position++;
    	}
    	
    	photosContainer.setVisibility(View.VISIBLE);
    }

	@Override
	public void addTask() {
        // The spinner is switched on only when the count goes from 0 to 1.
        if (runningTasksNumber==0){
        	getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
        }
        
    	runningTasksNumber++;	
	}

	@Override
	public void removeTask() {
        // The count never drops below 0, so an extra removeTask leaves it at 0. The spinner is
        // switched off when the count reaches 0.
        if (runningTasksNumber>0){
        	runningTasksNumber--;
        }
        if (runningTasksNumber==0)
        	try{
        		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);        		
        	}
        	catch (Exception e) {
        		e.printStackTrace();
			}
	}

	@Override
	public Bundle fragmentWillBeRemovedFromManager() {
		
		// Remove the retained fragment if it exists
		if (getRetainedFragment()!=null){
			// commitAllowingStateLoss lets the removal go through even after the activity has
			// saved its state.
			FragmentManager fm=getFragmentManager();
			fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();			
		}
			
		return null;
	}
	
	/**
	 * The single shared town record: written by TownDataLoadTask, then read by the follow-up tasks
	 * and the click handlers.
	 */
	private static class TownObject {
		public String townName = "";
		public double lat = 0;
		public double lon = 0;
		public String photoUrl = "";
		/**
		 * 0 means no town is loaded; the loaders treat any positive value as ready.
		 */
		public int townKey = 0;
		/**
		 * Device position at lookup time; both stay 0 when no fix was available, which switches
		 * nearby results to the town center.
		 */
		public double myLat = 0;
		public double myLon = 0;
		public String countryCode = "";
		/**
		 * True only when the server answered with result_from_given_location equal to 1.
		 */
		public boolean resultByPosition = false;
	}
}
