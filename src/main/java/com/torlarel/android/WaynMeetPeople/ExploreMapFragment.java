/*
 * Shows a Google map of places. onCreateView inflates the MapView, builds a RetainedDataObject
 * from the fragment arguments and obtains the map; setUpMap then animates to the stored position
 * and listens for camera moves. Each move at a whole zoom level above 9 starts a
 * PlacesLoaderAsyncTask for the visible bounds, and its results become markers with category icons
 * and a custom info contents view. At level 9 or below the map is cleared instead. pointsAdded
 * records the coordinates already drawn so overlapping requests add no duplicate markers. Each
 * lifecycle call is forwarded to the MapView, as the Maps API requires.
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torlarel.android.WaynMeetPeople.lib.Places;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

import java.util.ArrayList;

public class ExploreMapFragment extends WaynMapFragment  {
	private static final String retainedFragmentTag = "ExploreMapFragmentRetainedTag";
	private MapView mMapView;
	/**
	 * Holds the map together with the starting latitude, longitude and zoom; a new one is created
	 * in every onCreateView.
	 */
	private RetainedDataObject retained;
	/**
	 * Keys built by joining each marker's latitude and longitude strings, used to skip places
	 * already on the map; emptied together with the map in clearMap.
	 */
	private ArrayList<String> pointsAdded = new ArrayList<String>();
	
	@Override
	public String getFragmentTitle() { return "Map"; }
	
	@Override
	public String getRetainedFragmentTag() { return retainedFragmentTag; }
	
	@Override
	public String getDataSaveTag() { return retainedFragmentTag; }

	/**
	 * Delegates to the retained object, which writes lat, lon and zoom into a new bundle.
	 */
	@Override
	public Bundle generateSaveState() { return retained.generateSaveState(); }
	
	@Override
	public void onDestroy() {
		// The MapView is torn down before the fragment itself. In onPause below it is paused
		// first, and in onResume it is resumed only after the fragment.
		mMapView.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}

	@Override
	public void onPause() {
		mMapView.onPause();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
		// Retries getting the map here in case getMap returned null during onCreateView.
		setUpMapIfNeeded();
	}

	/**
	 * Obtains the map from the map view if it has not already been obtained, and sets it up
	 * once it is available. Called from both {@link #onCreateView} and {@link #onResume()}.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
	    if (retained.mMap == null) {
	        // getMap can return null when the map is not ready; mMap then stays null and the next
	        // call tries again.
	        retained.mMap = mMapView.getMap();
	        // Check if we were successful in obtaining the map.
	        if (retained.mMap != null) {
	            setUpMap();
	        }
	    }
	}

	/**
	 * Sets the custom info window adapter, moves the camera to the retained position and
	 * adds the camera change listener.
	 */
	private void setUpMap() {
		
		retained.mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		// Moves the camera over 3000 ms to the position and zoom read from the arguments; both
		// callbacks are empty, so no work waits on the animation.
		retained.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(retained.lat,retained.lon), retained.zoom), 3000, new GoogleMap.CancelableCallback(){
			@Override
			public void onCancel() { }
			@Override
			public void onFinish() { }});	
		
		//set the onCameraChange for when the user moves the map
		retained.mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
		    @Override
		    public void onCameraChange(CameraPosition currCameraPosition) {
		        setPointsForCurrentView();
		    }

		});
		
	}
	
	/**
	 * Determines all points that should be shown for the current view.
	 */
	private void setPointsForCurrentView() {
		//get the zoom level to determine what we're doing
		int zoomLevel = (int)retained.mMap.getCameraPosition().zoom;

		//only show when we're zoomed in deeper than level 9
		if(zoomLevel > 9) {
			// The southwest and northeast corners of the visible region give the minimum and
			// maximum latitude and longitude for the request.
			LatLngBounds bounds = retained.mMap.getProjection().getVisibleRegion().latLngBounds;
			double latMin = bounds.southwest.latitude;
			double lonMin = bounds.southwest.longitude;
			double latMax = bounds.northeast.latitude;
			double lonMax = bounds.northeast.longitude;
			
			// A new task starts on every qualifying camera move, so several can run at once.
			// pointsAdded keeps their results from duplicating markers.
			new PlacesLoaderAsyncTask(latMin, lonMin, latMax, lonMax, zoomLevel).execute();
		}
		else {
			clearMap();
		}
	}
	
	/**
	 * Clears all points from the map.
	 */
	private void clearMap() {
		// Both are cleared together. If pointsAdded kept its keys after the map was cleared, those
		// places would not be drawn again.
		retained.mMap.clear();
		pointsAdded.clear();
	}
	
	//abstract class implementations
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the MapView store its own state, which it receives back through
		// onCreate(savedInstanceState) in onCreateView.
		mMapView.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);

		View view = inflater.inflate(R.layout.explore_map_fragment, null);
		mMapView = (MapView) view.findViewById(R.id.map);
		mMapView.onCreate(savedInstanceState);
				
		//initialize the retained data from the arguments
		retained = new RetainedDataObject();
		// getDouble and getInt return 0 for any key missing from the arguments bundle.
		Bundle extras = getArguments();
		if(extras != null) {
			retained.initializeFromBundle(extras);
		}
		
		// The retained object must exist before this call, because setUpMapIfNeeded reads and
		// writes retained.mMap.
		setUpMapIfNeeded();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	public void refreshViews() {
		getView();
	}
	
	/**************************************** OPTIONS MENU ********************************************/
	private void setupActionBar() { }

	@Override
	public void onStart() {
		super.onStart();
		setupActionBar();
		Stats.trackView(getActivity(), "ExploreMap");
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public Bundle fragmentWillBeRemovedFromManager() { 
		if(getRetainedFragment() != null) {
			FragmentManager fm = getFragmentManager();
	    	fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
		}
		return null; 
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Items are added only once onCreateView has created the retained object; ids 1 and 2 are
		// matched in onOptionsItemSelected.
		if(retained != null) {
			MenuItem satelliteItem = menu.add(0, 1, 0, "Satellite");
			MenuItem mapItem = menu.add(0, 2, 0, "Map");
			satelliteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			mapItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(retained != null) {
			switch (item.getItemId()) {
				// Satellite sets the hybrid type and reports the item handled. Map sets the normal
				// type and then returns whatever the superclass returns.
				case 1 : retained.mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID); return true;
				case 2 : retained.mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL); break;
			};
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**************************************** ASYNCTASKS ********************************************/
	private class PlacesLoaderAsyncTask extends AsyncTask<Void, Void, ArrayList<Places.PlaceItem>> {
		double latMin, lonMin, latMax, lonMax;
		int zoomLevel;
		/**
		 * Taken from the view when the task is built on the UI thread, so doInBackground can read
		 * preferences without touching the view.
		 */
		Context appContext = mMapView.getContext().getApplicationContext();
		public PlacesLoaderAsyncTask(double latMin, double lonMin, double latMax, double lonMax, int zoomLevel) { 
			this.latMin = latMin;
			this.lonMin = lonMin;
			this.latMax = latMax;
			this.lonMax = lonMax;				
			this.zoomLevel = zoomLevel;	
		}
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	
		@Override
		protected ArrayList<Places.PlaceItem> doInBackground(Void... params) {	
			// Starts empty, so a failed request returns an empty list, which onPostExecute
			// ignores.
			ArrayList<Places.PlaceItem> list = new ArrayList<Places.PlaceItem>();
			SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(appContext);
			WaynConnector wayn = new WaynConnector(prefs, "map");
			Places placesObject = new Places(wayn.api);
			try {
				list = placesObject.getPlacesList(latMin, lonMin, latMax, lonMax, zoomLevel);
			} catch (Exception e) {
				Log.e("ExploreMap", "list load error");
			}
	
			return list;
		}
	
		@Override
		protected void onPostExecute(ArrayList<Places.PlaceItem> result) {			
			// The zoom is checked again because the user may have zoomed out to level 9 or below
			// while the request ran; in that case the result is dropped.
			if(result.size() > 0 && (int)retained.mMap.getCameraPosition().zoom > 9) {
				for(int i = 0; i < result.size(); i++) {
					Places.PlaceItem item = result.get(i);
					
					//check if point has already been added before adding
					String pointString = String.valueOf(item.placeLat()) + String.valueOf(item.placeLon());
					if(!pointsAdded.contains(pointString)) {
						pointsAdded.add(pointString);
						
						//determine the icon for the marker
						BitmapDescriptor markerImage;
						// Categories 0 and 3 share marker3, and any key outside 0 to 5 falls back
						// to marker2, the icon of category 2.
						switch(item.categoryKey()) {
							case 0 : markerImage = BitmapDescriptorFactory.fromResource(R.drawable.marker3); break;
							case 1 : markerImage = BitmapDescriptorFactory.fromResource(R.drawable.marker1); break;
							case 2 : markerImage = BitmapDescriptorFactory.fromResource(R.drawable.marker2); break;
							case 3 : markerImage = BitmapDescriptorFactory.fromResource(R.drawable.marker3); break;
							case 4 : markerImage = BitmapDescriptorFactory.fromResource(R.drawable.marker4); break;
							case 5 : markerImage = BitmapDescriptorFactory.fromResource(R.drawable.marker5); break;
							default : markerImage = BitmapDescriptorFactory.fromResource(R.drawable.marker2); break;
						}
						
						LatLng position = new LatLng(item.placeLat(), item.placeLon());
						// The title and snippet carry the place name and category name, which
						// render later shows in the info contents.
						MarkerOptions markerOptions = new MarkerOptions().position(position).title(item.placeName()).snippet(item.placeCategoryName()).icon(markerImage);
						retained.mMap.addMarker(markerOptions);
					}
				}
			}
		}
	}
	
	/**************************************** INFOWINDOW OVERRIDE ********************************************/
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	    private final View mWindow;
	    private final View mContents;

	    CustomInfoWindowAdapter() {
	        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        mWindow = inflater.inflate(R.layout.custom_map_info_window, null);
	        mContents = inflater.inflate(R.layout.custom_map_info_contents, null);
	    }

	    @Override
	    public View getInfoWindow(Marker marker) {
	        // Returning null keeps the default window frame, so the Maps API asks getInfoContents
	        // for the inner view.
	        return null;
	    }

	    @Override
	    public View getInfoContents(Marker marker) {
	        // One mContents view is reused for every marker, so render overwrites both text fields
	        // each time; a null becomes an empty string so no earlier marker's text remains.
	        render(marker, mContents);
	        return mContents;
	    }

	    private void render(Marker marker, View view) {
	        String title = marker.getTitle();
	        TextView titleUi = (TextView) view.findViewById(R.id.title);
	        WCommon.setMediumFont(titleUi);
	        if (title != null) titleUi.setText(title);
	        else titleUi.setText("");

	        String snippet = marker.getSnippet();
	        TextView snippetUi = (TextView) view.findViewById(R.id.snippet);
	        WCommon.setLightFont(snippetUi);
	        if (snippet != null) snippetUi.setText(snippet);
	        else snippetUi.setText("");
	    }
	}
	
	/**************************************** RETAINED DATA OBJECT ********************************************/
	public final static class RetainedDataObject extends RetainedObject {
		public GoogleMap mMap;
		public Double lat, lon;
		public int zoom;
		public void initializeFromBundle(Bundle save) {
			this.lat = save.getDouble("lat");
			this.lon = save.getDouble("lon");
			this.zoom = save.getInt("zoom");
		}
		public Bundle generateSaveState() {
			Bundle save = new Bundle();
			// Writes under the same keys that initializeFromBundle reads; mMap is not saved.
			save.putDouble("lat", this.lat);
			save.putDouble("lon", this.lon);
			save.putInt("zoom", this.zoom);
			return save;
		}
	}
}
