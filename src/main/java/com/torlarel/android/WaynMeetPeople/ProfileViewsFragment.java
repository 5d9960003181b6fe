/*
 * Shows the profiles returned by MembersList.getProfileViews as a list or a grid, loading them
 * page by page from a background task. A RetainedDataObject holds the paging counters, the display
 * state and the person lists, so they survive fragment re-creation, and it can be rebuilt from a
 * Bundle when the activity was killed. loadPeople clears the views and fetches page one. The
 * scroll listeners call addPeople when the last row shows and the previous page was full. Each
 * finished page is merged under lock(), then the adapter is rebuilt or notified, the state is set
 * and refreshViews toggles the loader, empty, list and grid views.
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.torlarel.android.WaynMeetPeople.lib.MembersList;
import com.torlarel.android.WaynMeetPeople.lib.Person;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynCommon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ProfileViewsFragment extends WaynFragment {
	/* Static */
	private static final String retainedFragmentTag = "ProfileViewsFragmentRetainedTag";
	/**
	 * Menu item ids. Only the one that switches to the other layout is ever added to the menu.
	 */
	public static final int MENU_ITEM_LIST = 1;
	public static final int MENU_ITEM_GRID = 2;
	/**
	 * Each request asks for 30 people. More are loaded only if the last page returned at least 30,
	 * so a page of 12 ends paging.
	 */
	private static final int PAGE_SIZE = 30;
	
	@Override public String getFragmentTitle()   { return "Viewed my profile"; }
	@Override public String getRetainedFragmentTag() { return retainedFragmentTag; }
	@Override public String getDataSaveTag()     { return retainedFragmentTag; }
	/**
	 * Delegates to retained, so it needs onActivityCreated to have run; profileRedirect calls it
	 * before switching fragments.
	 */
	@Override public Bundle generateSaveState()  { return retained.generateSaveBundle(); }

	/* Fields */
	boolean refreshedView = false;
	LinearLayout loader;
	LinearLayout empty;		
	WaynCommon common;	
	SharedPreferences prefs;	
    ListView mListview;    
    AQuery listAq;    
    String tmpAge = null;
    String tmpGender = null;
    GridView mGridview;
    /**
     * A single adapter feeds both the list and the grid, and its rows are inflated for whichever
     * state is current.
     */
    private ViewsItemAdapter adapter;
    /**
     * Null until onActivityCreated runs, which is why the scroll listeners and onCreateOptionsMenu
     * check it first.
     */
    private RetainedDataObject retained;

    
    /************** Fragment lifecycle ******************/
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called and the list/grid toggle would
        // never appear.
        setHasOptionsMenu(true);
    }
    
    @Override public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	/* Retained data */
    	if(isDataFragmentJustCreated()) {
    		retained = new RetainedDataObject();
    		setSaveObject(retained);
    		
    		/* Load from bundle if activity was killed */
    		boolean wasSaved = false;
    		try {
    			// Returns the bundle that profileRedirect stored, or null. A RetainDataException
    			// is swallowed, so the code falls back to a fresh server load.
    			Bundle saved = loadDataFromActivityAndRemove();
    			if(saved != null) {
					retained.initializeFromBundle(saved);
					wasSaved = true;
    			}
    		} catch (WCommon.FragmentSwitcher.RetainDataException e) {}

    		/* Load data */
    		if(wasSaved) {
    			// onCreateView has already run, so the views exist and the adapter can be built
    			// over the restored search list.
    			createNewAdapterAndSetToViews(); // No longer created after activity re-creation, so create it
    			refreshViews();
    		} else {
    			// No saved data: loadPeople starts page one and shows the loader while it waits.
    			retained.loadPeople();
    		}
    		
    	} else {
    		// The existing lists and state are reused; onStart builds a new adapter for the new
    		// views.
    		retained = (RetainedDataObject)saved();
    	}    	
    }
    
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	final Context _context = getActivity();
    	common = new WaynCommon(_context);
		prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		
		/* Setup AQuery lists */
        listAq = new AQuery(_context);
        
        /* Inflate view */
        View v = inflater.inflate(R.layout.profile_views_fragment, container, false);
        
        /* Get Views */
        loader = (LinearLayout) v.findViewById(R.id.profile_views_loader);
        empty = (LinearLayout) v.findViewById(R.id.no_views_content);
        
        /* List */
        mListview = (ListView) v.findViewById(R.id.profile_views_list);
        mListview.setOnScrollListener(new AbsListView.OnScrollListener() {
    	    // Remembers the first position that triggered a load, so repeated onScroll calls at
    	    // the same position don't start duplicate page requests; it stays -1 while the first
    	    // item is 0.
    	    private int priorFirst = -1;
    	    public void onScrollStateChanged(AbsListView view, int scrollState) {}
    	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	    	/* Save position */
    	    	if(retained == null) return; // Do nothing if retained data not available yet
        		// Stored so refreshViews can scroll back to the same item after a state change or
        		// re-creation.
        		if (visibleItemCount != 0) retained.markFirstVisiblePosition(firstVisibleItem);
    	    	
    	    	/* Start loading more list items if we're at the end of the list */
                if(firstVisibleItem < totalItemCount) {
	    	    	// Fires when the last row is visible. For example, first 20, visible 10 and
	    	    	// total 30 gives 30 == 30, so it fires once, and later calls with first still
	    	    	// 20 are skipped.
	    	    	if(firstVisibleItem + visibleItemCount == totalItemCount && firstVisibleItem != priorFirst) {
	    	    		/* Load more list items */
	    	    		if(retained.peopleRecordCount >= PAGE_SIZE) {
	    	    			// peopleRecordCount is the size of the most recent page, so a short
	    	    			// page means the server has no more.
	    	    			retained.addPeople();
	    	    			
	    	    			/* Remember this position */
	    	    			if(firstVisibleItem > 0) priorFirst = firstVisibleItem; 
	    	    			
	    	    			/* Show progress bar */
	                        View item = view.getChildAt(visibleItemCount-1);
	                        // Shows the spinner on the last visible row; getView hides it again
	                        // when that row is next bound.
	                        item.findViewById(R.id.itemLoading).setVisibility(View.VISIBLE);
	    	    		}
	    	    	}
                }
    	    }    	    
    	});
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.PROFILE_VIEWS, Stats.EventAction.CLICK, "list_item_show_profile");
				profileRedirect(position);
			}
		});
        
        /* Grid */
        mGridview = (GridView) v.findViewById(R.id.profile_views_grid);
        // Mirrors the list listener, except that a grid cell also hides its background while
        // loading.
        mGridview.setOnScrollListener(new AbsListView.OnScrollListener() {
    	    private int priorFirst = -1;
    	    public void onScrollStateChanged(AbsListView view, int scrollState) {}
    	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	    	/* Save position */
    	    	if(retained == null) return; // Do nothing if retained data not available yet
        		if (visibleItemCount != 0) retained.markFirstVisiblePosition(firstVisibleItem);
    	    	
    	    	/* Start loading more list items if we're at the end of the list */
    	    	if(firstVisibleItem < totalItemCount) {
	    	    	if(firstVisibleItem + visibleItemCount == totalItemCount && firstVisibleItem != priorFirst) {
	    	    		/* Load more list items */
	    	    		if(retained.peopleRecordCount >= PAGE_SIZE) {
	    	    			retained.addPeople();
	    	    			
	    	    			/* Remember this position */
	    	    			if(firstVisibleItem > 0) priorFirst = firstVisibleItem; 
	    	    			
	    	    			/* Hide background, show progress bar */
	                        View item = view.getChildAt(visibleItemCount-1);
	                        item.findViewById(R.id.background).setVisibility(View.GONE);
	                        item.findViewById(R.id.itemLoading).setVisibility(View.VISIBLE);
	    	    		}
	    	    	}
    	    	}
    	    }    	    
    	});
        mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.PROFILE_VIEWS, Stats.EventAction.CLICK, "grid_item_show_profile");
				profileRedirect(position);
			}
		});       
        
        return v;
    }
    
    @Override public void onStart() {
    	super.onStart();
    	Stats.trackView(getActivity(), "ProfileViews");
        
		// Runs on every start because the views may be new, and it must run before refreshViews so
		// the shown view already has the adapter.
		createNewAdapterAndSetToViews(); // No longer created after activity re-creation, so create it
		refreshViews();
    }
    
    @Override public void onStop() {
    	super.onStop();
    }
       
    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	/* Only add menu items if retained is available, will be called once 
    	 * after onCreateView(), so OK */
    	if(retained != null) {
	        // Only the toggle to the other layout is offered; WAITING and EMPTY add no item.
	        switch(retained.state) {
	        	case LIST:
	        		menu.add(0, MENU_ITEM_GRID, 0, R.string.grid)
	        			.setIcon(R.drawable.top_grid)
	        			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		break;
	        	case GRID:
	        		menu.add(0, MENU_ITEM_LIST, 0, R.string.list)
        				.setIcon(R.drawable.top_list)
        				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		break;
	        	default:
	        }
    	}
    }
    
    /**
     * Need to invalidate options menu so call on state set
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
    	// Holding the retained lock stops the loader's onPostExecute from changing the state
    	// between setState and refreshViews.
    	synchronized(retained.lock()) {
	        switch (item.getItemId()) {
	        case MENU_ITEM_LIST:
	        	Stats.trackEvent(getActivity(), Stats.EventCategory.PROFILE_VIEWS, Stats.EventAction.CLICK, "menu_set_list");
	        	// setState also invalidates the options menu, so the toggle is rebuilt for the new
	        	// layout.
	        	retained.setState(State.LIST); // Set state so we know what to provide to refreshViews() / adapter
	        	refreshViews(); // After setting state
	            return true;
	            
	        case MENU_ITEM_GRID:
	        	Stats.trackEvent(getActivity(), Stats.EventCategory.PROFILE_VIEWS, Stats.EventAction.CLICK, "menu_set_grid");
	        	retained.setState(State.GRID); // Set state so we know what to provide to refreshViews() / adapter
	        	refreshViews(); // After setting state
	            return true;
	        }
        
	        return super.onOptionsItemSelected(item);
    	}
    }
    
    @Override public void onDestroy() {
    	super.onDestroy();
    }

    /***************** DATA AND OUTPUT **********************/
    
    public void refreshViews() {    	
        // Both must exist: retained is set in onActivityCreated, and loader tasks can finish after
        // the view is gone.
        if(retained != null && getView() != null) { // getView will be null when fragment is destroyed
	        switch(retained.state) {
	        	case WAITING:
	        		loader.setVisibility(View.VISIBLE);
	        		empty.setVisibility(View.GONE);
	        		break;
	        	case LIST:
	        		mGridview.setVisibility(View.GONE);
	        		mListview.setVisibility(View.VISIBLE);
	        		loader.setVisibility(View.GONE);
	        		empty.setVisibility(View.GONE);
	        		break;
	        	case GRID:
	        		mListview.setVisibility(View.GONE);
	        		mGridview.setVisibility(View.VISIBLE);
	        		loader.setVisibility(View.GONE);
	        		empty.setVisibility(View.GONE);
	        		break;
	        	case EMPTY:
	        		mGridview.setVisibility(View.GONE);
	        		mListview.setVisibility(View.GONE);
	        		loader.setVisibility(View.GONE);
	        		empty.setVisibility(View.VISIBLE);
	        		break;
	        }

	        // Applied to both views so that whichever one is shown keeps the saved position.
	        mListview.setSelection(retained.firstVisibleItem);
	        mGridview.setSelection(retained.firstVisibleItem);
	        getView().invalidate();
        }
    }
    
    private void profileRedirect(int position) {
    	// Keys are collected in list order, so position indexes the same person in the profile
    	// pager.
    	final ArrayList<Integer> memberKeys = new ArrayList<Integer>();
    	for(int i=0; i<retained.getSearchList().size(); i++) {
    		memberKeys.add(retained.getSearchList().get(i).member_key());
    	}
    	// Saved before switching, so that coming back finds the data through
    	// loadDataFromActivityAndRemove instead of reloading.
    	saveDataToActivity(generateSaveState());
    	fragmentSwitcher.showProfile(position, memberKeys, MembersList.ListType.PROFILE_VIEWS, WaynAndroidActivity.FragmentType.PROFILE_VIEWS);
    }
    
    /****** Adapter to feed list data to view ********/
    
    public void createNewAdapter() {
    	// The ArrayAdapter wraps whatever list getSearchList returns at this moment, so a replaced
    	// list needs a new adapter.
    	adapter = new ViewsItemAdapter(getActivity());
    }
    
    public void notifyAdapterSetChanged() {
    	// Null-safe because a page can finish before any adapter has been created.
    	if(adapter != null) adapter.notifyDataSetChanged();
    }
    
    public void createNewAdapterAndSetToViews() {
    	createNewAdapter();
    	mListview.setAdapter(adapter);
    	mGridview.setAdapter(adapter);
    }
    
    /**
     * Removes the retained data fragment together with this one, so a later instance starts a
     * fresh load; returning null hands back no saved bundle.
     */
    @Override public Bundle fragmentWillBeRemovedFromManager() {
    	/* Drop the retained data fragment along with this one */
    	if(getRetainedFragment() != null) {
    		FragmentManager fm = getFragmentManager();
    		fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
    	}
    	return null;
    }
       
    /**
     * Cached in each row's tag, so recycled rows skip the findViewById lookups.
     */
    public class ViewHolder{
		public Person person;
		public RelativeLayout background;
		public LinearLayout itemLoading;
		public ImageView profilepic;
		public TextView forename;
		public TextView location;
		public TextView date;
		public int position;
	}

    public class ViewsItemAdapter extends ArrayAdapter<Person> {
    	
    	ViewsItemAdapter(Context context) {
    		// The resource id is 0 because getView inflates its own layout for the current state.
    		super(context, 0, ProfileViewsFragment.this.retained.getSearchList());
    	}
    	
    	@Override 
    	public View getView(final int position, View convertView, ViewGroup parent) {			
			Context context = parent.getContext();
    		ViewHolder holder = null;
    		// The layout is picked from the state only when a row is first inflated; a recycled
    		// view keeps the layout it was inflated with.
    		if (convertView==null){    			
	    		holder = new ViewHolder();
	    		
	    		switch(ProfileViewsFragment.this.retained.getState()) {
	    			case LIST:
	    				convertView = LayoutInflater.from(context).inflate(R.layout.item_selection, null);
	    				break;
	    			case GRID:
	    				convertView = LayoutInflater.from(context).inflate(R.layout.whos_around_grid_item, null);
	    				break;
	    			default:
	    				convertView = LayoutInflater.from(context).inflate(R.layout.item_selection, null);
	    		}
	    		
	    		holder.background = (RelativeLayout)convertView.findViewById(R.id.background);
	    		holder.itemLoading = (LinearLayout)convertView.findViewById(R.id.itemLoading);
	    		holder.forename = (TextView)convertView.findViewById(R.id.forename);
	    		WCommon.setVeryLightFont(holder.forename);
	    		holder.location = (TextView)convertView.findViewById(R.id.location);
	    		WCommon.setVeryLightFont(holder.location);
	    		holder.date = (TextView)convertView.findViewById(R.id.date);
	    		WCommon.setVeryLightFont(holder.date);
	    		holder.profilepic = (ImageView)convertView.findViewById(R.id.profilepic);    					    			
	    		
	    		convertView.setTag(holder);
    		} else {
    			holder = (ViewHolder) convertView.getTag();
    		}
    		
    		// Reads straight from the retained list instead of getItem, so it sees the same list
    		// that loads append to.
    		Person person = ProfileViewsFragment.this.retained.getSearchList().get(position);
    		
    		holder.position = position;
    		holder.person = person;
    		
    		holder.forename.setText(person.name()+", "+person.getAge());    		
    		// The member key is tagged on the name view for code that only has the view.
    		holder.forename.setTag(person.member_key());    			
			
			String town = person.town();
    		
    		// An empty town shows only the country, which avoids a leading comma.
    		if(town.length() == 0) {   				
    			holder.location.setText(person.country_name());
    		} else {				
    			holder.location.setText(town+", "+person.country_name());
    		} 
    		
    		// Null when the inflated layout has no R.id.date view.
    		if(holder.date != null) {
    			// params holds the view timestamp; when it parses as dd/MM/yyyy HH:mm:ss only the
    			// date part is shown, and when it doesn't the raw string is shown as is.
    			if(person.params().length() > 0) {
    				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"); //24 h format 
    				Date expiry = null;				
    				String viewDate = person.params();
    				String tempDate = viewDate;
    				try {
    					expiry = formatter.parse(tempDate);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    				if(expiry != null) {
    					viewDate = DateFormat.format("dd/MM/yyyy", expiry).toString();
    				}
    				holder.date.setText(viewDate);
    				holder.date.setVisibility(View.VISIBLE);
    			} else {
    				holder.date.setVisibility(View.GONE);
    			}    			
    		}
    		
    		/* Result view */
    		AQuery aq = listAq.recycle(convertView);
    		
    		String imgUrl = person.profile_photo();
    		
    		int pixels = 45;
    		ImageOptions options = new ImageOptions();    		
    		// List rows get corners rounded by 45. Grid rows instead request a larger image by
    		// replacing the 90c90 token in the URL.
    		if(ProfileViewsFragment.this.retained.getState() == State.LIST) {
    			options.round=pixels;
    		} else {
    			// 100dp in pixels, so on a density of 2.0 the URL token becomes 200c200.
    			int imgWidth = AQUtility.dip2pixel(context, 100);
    			String widthString = String.valueOf(imgWidth);
    		    imgUrl = imgUrl.replace("90c90", widthString+"c"+widthString);
    		}
    		// Shown when the person has no photo or the load fails.
    		options.fallback=R.drawable.pic_nophoto;
    		
    		aq.id(holder.profilepic).image(imgUrl, options);    		
    		
    		holder.background.setTag(holder);

    		// Resets what a scroll listener may have changed on this recycled row, so the spinner
    		// doesn't stay visible.
    		holder.itemLoading.setVisibility(View.GONE);
    		holder.background.setVisibility(View.VISIBLE);

    		return convertView;
    	}
    }      
    
    /************ Retained data object ************/ 
    
    private enum State { IGNORE, WAITING, LIST, GRID, EMPTY }
    /**
     * Lives in the retained fragment and outlives views and fragment instances. Changes to the
     * state, the page count and the lists happen under lock().
     */
    public static class RetainedDataObject extends RetainedObject {
    	// Paging
    	private int PAGE_VIEWS = 0;
    	/**
    	 * Size of the latest page, and the scroll listeners' test for whether to request more.
    	 */
    	public int peopleRecordCount;
    	// Position
        public int firstVisibleItem;
        // Search
        private State state = State.LIST;
    	/**
    	 * tempList holds the latest page, people accumulates all pages, and searchlist aliases
    	 * people after the first non-empty page.
    	 */
    	public ArrayList<Person> tempList;
    	public ArrayList<Person> searchlist;
    	public ArrayList<Person> people;
    	
    	/**
    	 * Keys must match initializeFromBundle; the enum and lists are stored as Serializable.
    	 */
    	public Bundle generateSaveBundle() {
    		Bundle bundle = new Bundle();
    		bundle.putInt("page_views", PAGE_VIEWS);
    		bundle.putInt("people_record_count", peopleRecordCount);
    		bundle.putInt("first_visible_item", firstVisibleItem);
    		bundle.putSerializable("state", state);
    		bundle.putSerializable("search_list", searchlist);
    		bundle.putSerializable("people", people);
    		bundle.putSerializable("temp_list", tempList);
    		return bundle;
    	}
    	
    	@SuppressWarnings("unchecked")
    	public void initializeFromBundle(Bundle bundle) {
    		// A missing key gives 0 for the ints and null for the state and lists.
    		PAGE_VIEWS = bundle.getInt("page_views");
    		peopleRecordCount = bundle.getInt("people_record_count");
    		firstVisibleItem = bundle.getInt("first_visible_item");
    		state = (State) bundle.get("state");
    		searchlist = (ArrayList<Person>) bundle.get("search_list");
    		people = (ArrayList<Person>) bundle.get("people");
    		tempList = (ArrayList<Person>) bundle.get("temp_list");
    	}
    	
    	/* Saves the first visible item */
    	public void markFirstVisiblePosition(int firstVisibleItem) {
    		this.firstVisibleItem = firstVisibleItem;
    	}
    	
    	/* State (ignore during sets, to continue with previously loaded data) */
    	public State getState() {
    		return this.state;
    	}
		/**
		 * The menu is invalidated only while isActive() is true.
		 */
		public void setState(State state) {
			/* When requested, we will just ignore setting the state */
			if(state == State.IGNORE) return;
			
			/* Update the state */	        
        	synchronized(lock()) {
        		this.state = state;
        		
        		if(isActive()) {
        			((SherlockFragment)getTargetFragment()).getSherlockActivity().supportInvalidateOptionsMenu();
        		}
        	}
		}
		
		/* Search */
    	public ArrayList<Person> getSearchList() {
			return searchlist;
		}
    	
    	/******* Load / add people from server **********/
    	
    	public void loadPeople() {
    		// Locked so a task finishing mid-reset can't merge into the lists being replaced.
    		synchronized(lock()) {
    			/* Reset page count */
    			PAGE_VIEWS = 0;
    			
    			/* Remove all existing items from the list */
    			((ProfileViewsFragment)getTargetFragment()).mListview.setAdapter(null);
    			((ProfileViewsFragment)getTargetFragment()).mGridview.setAdapter(null);
    			
    			tempList = new ArrayList<Person>();
    			searchlist = new ArrayList<Person>();
    			people = new ArrayList<Person>();
    			// Must run before setState(WAITING): the task carries the current state back so
    			// the layout returns, for example GRID becomes WAITING and then GRID again.
    			launchPeopleLoader(state); // Current state is restored once loading finishes
    			
	    		setState(State.WAITING);
	    		
	    		if(isActive()) ((ProfileViewsFragment)getTargetFragment()).refreshViews();
    		}
    	}
    	
    	public void addPeople() {
    		synchronized(lock()) {
	    		// Only while the target fragment is active; IGNORE keeps the layout as it is.
	    		if(isActive()) launchPeopleLoader(State.IGNORE);
    		}
    	}
    	
    	private void launchPeopleLoader(State state) {
    		/* Skip when already waiting */
    		if(state == State.WAITING) return;
    		
    		// Each call starts its own task, so several can run at once.
    		new PeopleLoaderAsyncTask().execute(state);
    	}
    	
    	private class PeopleLoaderAsyncTask extends AsyncTask <State, Void, State> {
    		/**
    		 * The application context is captured at construction on the main thread, so
    		 * doInBackground never touches the fragment.
    		 */
    		Context appContext = getTargetFragment().getActivity().getApplicationContext();
    		private int page;
    		private ArrayList<Person> pageList;
    	    @Override
    	    protected State doInBackground(State... stateToSet) {
                	synchronized(lock()) {
                		// The page number is taken under lock, so concurrent tasks request
                		// distinct pages.
                		page = ++PAGE_VIEWS;
                	}
	
                	final MembersList listGetter = new MembersList(appContext);
                	// A blocking server fetch, kept off the main thread.
                	pageList = listGetter.getProfileViews(PAGE_SIZE, page);
                	peopleRecordCount = pageList.size();
                	
                	return stateToSet[0];
    	    }
    	    @Override
    	    protected void onPostExecute(State stateToSet) {
    	    	synchronized(lock()) {
    	    		// A next page asked for before a reload belongs to the list that reload dropped.
    	    		if(stateToSet == State.IGNORE && page > PAGE_VIEWS) return;
    	    		// If a reload reset PAGE_VIEWS to 0 and its own task took 1, a late page-3
    	    		// task has 3 > 1 and is dropped above.
    	    		tempList = pageList;
	    	    	if(tempList.size() > 0) {                			
	                    /* Create the list if missing */
	                    if (people == null) {
	                        people = new ArrayList<Person>();
	                    }

	                    /* Add list */
	                    people.addAll(tempList);
	                    // Aliasing means the adapter built on page 1 sees later addAll calls once
	                    // it is notified.
	                    searchlist = people;
	                    
	                    /* If we've re-created our view on rotate (happens if not saved in 
	                     * onSaveInstanceState() we need to test if the first time we're loading this list
	                     * as we need to re-create the adapter and set it - otherwise don't as simply set already exists)
	                     */	                    
	                    if(isActive()) {
	                    	// Page 1 follows loadPeople's adapter reset, so a new adapter is set;
	                    	// later pages only notify.
	                    	if(page == 1) {
	                    		((ProfileViewsFragment)getTargetFragment()).createNewAdapterAndSetToViews();
	                    	} else {
	                    		/* Notify adapter set changed */
	                    		((ProfileViewsFragment)getTargetFragment()).notifyAdapterSetChanged();
	                    	}	                    	
	                    }
	                    
	                    
	    	    	} else {
	    	    		/* Only update UI if the fragment is active */
	    	    		if(isActive()) {		
	    	    			// An empty first page switches to EMPTY. This happens only when
	    	    			// active, otherwise the carried state is set.
	    	    			if(page == 1) {
			                   	
			                    Stats.trackEvent(getTargetFragment().getActivity(), Stats.EventCategory.PROFILE_VIEWS, Stats.EventAction.CONNECTION, "no_data_from_server");
			                    
			                    /* Nothing loaded on the first page, so show the empty view */
			                    if(tempList.size() <= 0) stateToSet = State.EMPTY;
			                    
		                    } else {
		                    	((ProfileViewsFragment)getTargetFragment()).notifyAdapterSetChanged();
		                    }
	    	    		}                                        			
	    	    	}
	        		
	        		// Restores the carried state, or keeps the current one when it is IGNORE.
	        		setState(stateToSet);
	        		
	        		if(isActive()) ((ProfileViewsFragment)getTargetFragment()).refreshViews();
    	    	}
    	    }
    	}
    }
}
