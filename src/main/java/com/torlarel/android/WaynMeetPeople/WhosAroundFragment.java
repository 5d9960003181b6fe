/*
 * Shows nearby members as a scrollable list or grid that pages in more people as the user reaches
 * the end. The fragment owns the views, menu and filter preferences, while the static
 * RetainedDataObject holds the loaded people, page counter and display state so they survive view
 * recreation and can be bundled when leaving for a profile. A reload resets the lists, shows the
 * loader (WAITING) and starts a background task for page 1. Each finished page is appended to the
 * shared list, the adapter is rebuilt or notified, and the saved display state is restored.
 * Scrolling to the last row asks for the next page only while the previous page came back full.
 */
package com.torlarel.android.WaynMeetPeople;

import android.app.Activity;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.torlarel.android.WaynMeetPeople.lib.Locations;
import com.torlarel.android.WaynMeetPeople.lib.MembersList;
import com.torlarel.android.WaynMeetPeople.lib.Person;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynCommon;
import com.torlarel.android.ui.FilterDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class WhosAroundFragment extends WaynFragment {

	/**
	 * Action bar item ids, matched in onOptionsItemSelected; list and grid replace each other
	 * depending on the current state.
	 */
	public static final int MENU_ITEM_LIST = 1;
	public static final int MENU_ITEM_GRID = 2;
	public static final int MENU_ITEM_FILTER = 3;
	
	GridView mGridview;
	WaynCommon common;
	ListView mListview;
	/**
	 * Members requested per page; a page shorter than this is taken as the end of the results, so
	 * scrolling stops asking for more.
	 */
	private static final int PAGE_SIZE = 30;

	AQuery listAq;

	LinearLayout loader;

	SharedPreferences prefs;

	boolean refreshedView = false;

	private AroundItemAdapter adapter;	
	/**
	 * Used both as the retained fragment tag and as the key for the bundle handed to the activity.
	 */
	private static final String retainedFragmentTag = "WhosAroundFragmentRetainedTag";
	private RetainedDataObject retained;
	
	@Override
	public String getFragmentTitle()
	{
		return "Who's Around";
	}
	
	@Override
	public String getRetainedFragmentTag()
	{
		return retainedFragmentTag;
	}
	
	@Override
	public String getDataSaveTag()
	{
		return retainedFragmentTag;
	}
	
	@Override
	public Bundle generateSaveState()
	{
		// Delegates to the retained object, so this needs onActivityCreated to have run first.
		return retained.generateSaveBundle();
	}
	
	public WhosAroundFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A new retained object either restores the bundle left in the activity by
		// profileRedirect, redrawing from it without downloading, or starts a fresh load;
		// otherwise the existing retained object is reused with its lists intact.
		if (isDataFragmentJustCreated()) {
    		retained = new RetainedDataObject();
    		setSaveObject(retained);
    		
    		boolean wasSaved = false;
    		
    		try {
   				Bundle save = loadDataFromActivityAndRemove();
   				if (save != null) {
   					retained.initializeFromSaveBundle(save);
   					wasSaved = true;
   				} else {
   					wasSaved = false;
   				}
   			} catch (WCommon.FragmentSwitcher.RetainDataException e) {}
    		
    		if (wasSaved) {
    			createNewAdapterAndSetToViews();
    			refreshViews(true);
    		} else {
    			retained.loadPeople();
    		}
    	} else {
    		retained = (RetainedDataObject)saved();
    	}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		
		Context _context = getActivity();
		common = new WaynCommon(_context);
		prefs = PreferenceManager.getDefaultSharedPreferences(_context);		
		
		listAq = new AQuery(_context);
		
		View v = inflater.inflate(R.layout.whos_around_fragment, parent, false);

		loader = (LinearLayout) v.findViewById(R.id.whos_around_loader);
		
		mListview = (ListView) v.findViewById(R.id.whos_around_list);

		mListview.setOnScrollListener(new AbsListView.OnScrollListener() {

			// Position that last triggered a page request, so repeated scroll callbacks at the
			// same spot don't request the same page again.
			private int priorFirst = -1;
			private ArrayList<Person> priorList = null;
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				if (retained == null) {
					return;
				}
				// A replaced list starts over, so an earlier trigger position no longer applies.
				if (retained.getSearchList() != priorList) {
					priorList = retained.getSearchList();
					priorFirst = -1;
				}
				
				// Zero visible items happen before layout, and recording that would overwrite the
				// saved scroll position.
				if (visibleItemCount != 0) {
					retained.markFirstVisiblePosition(firstVisibleItem);
				}
				// Fires when the last visible row is the last item, e.g. 30 items with first
				// visible 25 and 5 visible gives 25+5 == 30.
				if (firstVisibleItem < totalItemCount && firstVisibleItem+visibleItemCount == totalItemCount && firstVisibleItem != priorFirst)
				{
					if (retained.isDownloading()) {
						return;
					}
					Log.v("AROUND record count",String.valueOf(retained.peopleRecordCount));
					// peopleRecordCount is the size of the latest page, so a short page means no
					// next page exists.
					if (retained.peopleRecordCount >= PAGE_SIZE) {
						retained.addPeople();
						
						// At position 0 all items fit on screen and the position isn't recorded,
						// so only the isDownloading check stops a repeat request.
						if (firstVisibleItem > 0) {
							priorFirst = firstVisibleItem;
						}
						
						// The last visible child shows a spinner until the new page arrives;
						// getView hides it again when the row is rebound.
						View last = view.getChildAt(visibleItemCount - 1);
						last.findViewById(R.id.itemLoading).setVisibility(View.VISIBLE);
						
					}
				}
			}
		});	
		
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				Stats.trackEvent(getActivity(), Stats.EventCategory.WHOS_AROUND, Stats.EventAction.CLICK, "profile_on_list");
				profileRedirect(position);
			}
		});
		
		// refresh the stored location from the device while "nearby" is selected
		if (isAroundNearbySet()) {
			// When "nearby" is on, the device position is written into the same preference keys
			// the filter dialog uses.
			new Hashtable<String, String>();
			Hashtable<String, String> actualLoactionParams = Locations.getDeviceLocation(_context);
			saveAroundLocation(true, "Nearby", 0, actualLoactionParams.get("country_code"), actualLoactionParams.get("town_name"), actualLoactionParams.get("lat"), actualLoactionParams.get("lon") );
		}

		// set default gender values only if they haven't been set yet
		String genderValue = prefs.getString("AroundGender", "");
		if (genderValue.length() == 0) {
			// Defaults to the opposite gender of the logged-in member: "M" saves "Females", stored
			// as "F"; anything else saves "Males".
			if ( WCommon.getLoggedMemberGender().equalsIgnoreCase("M")) {
				saveAroundGender("Females");
			} else {
				saveAroundGender("Males");
			}
		}
				
		mGridview = (GridView) v.findViewById(R.id.whos_around_grid);

		// Same paging logic as the list listener, with its own trigger position; grid cells also
		// hide their content while loading.
		mGridview.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			private int priorFirst = -1;
			private ArrayList<Person> priorList = null;
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				if (retained == null) {
					return;
				}
				// A replaced list starts over, so an earlier trigger position no longer applies.
				if (retained.getSearchList() != priorList) {
					priorList = retained.getSearchList();
					priorFirst = -1;
				}
				
				if (visibleItemCount != 0) {
					retained.markFirstVisiblePosition(firstVisibleItem);
				}
				if (firstVisibleItem < totalItemCount && firstVisibleItem+visibleItemCount == totalItemCount && firstVisibleItem != priorFirst)
				{
					if (retained.isDownloading()) {
						return;
					}
					if (retained.peopleRecordCount >= PAGE_SIZE) {
						retained.addPeople();

						if (firstVisibleItem > 0) {
							priorFirst = firstVisibleItem;
						}
						View last = view.getChildAt(visibleItemCount - 1);
						last.findViewById(R.id.background).setVisibility(View.GONE);
						last.findViewById(R.id.itemLoading).setVisibility(View.VISIBLE);
					}
				}
			}
		});	
		
		mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.WHOS_AROUND, Stats.EventAction.CLICK, "profile_on_grid");
				profileRedirect(position);
			}
		});
		
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The adapter is rebuilt on every start because it captures the current search list
		// reference when constructed.
		createNewAdapterAndSetToViews();
		refreshViews(true);
		
		Stats.trackView(getActivity(), "Whos Around");
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		// retained is null until onActivityCreated runs, and then no items are added.
		if (retained != null) {
			switch (retained.state) {
				case LIST: menu.add(0, MENU_ITEM_GRID, 0, R.string.grid).setIcon(R.drawable.top_grid).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); break;
				case GRID: menu.add(0, MENU_ITEM_LIST, 0, R.string.list).setIcon(R.drawable.top_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); break;
			}
			
			// The filter is hidden while a page-1 load is running.
			if (retained.state != State.WAITING) {
				menu.add(0, MENU_ITEM_FILTER, 0, R.string.filter).setIcon(R.drawable.ico_filter).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = true;
		
		// Holding the retained lock keeps a state change from interleaving with a page result
		// being applied in onPostExecute.
		synchronized (retained.lock()) {

			switch (item.getItemId()) {
				case MENU_ITEM_LIST:
					Stats.trackEvent(getActivity(), Stats.EventCategory.WHOS_AROUND, Stats.EventAction.CLICK, "list_in_action_bar");
					// setState also invalidates the menu, so the toggle swaps to the other mode.
					retained.setState(State.LIST);
					refreshViews(true);
				break;
				case MENU_ITEM_GRID:
					Stats.trackEvent(getActivity(), Stats.EventCategory.WHOS_AROUND, Stats.EventAction.CLICK, "grid_in_action_bar");
					retained.setState(State.GRID);
					refreshViews(true);
				break;
				case MENU_ITEM_FILTER:
					Stats.trackEvent(getActivity(), Stats.EventCategory.WHOS_AROUND, Stats.EventAction.CLICK, "filter_in_action_bar");
					showFilter();
				break;
				default:
					handled = super.onOptionsItemSelected(item);
			}
			
			return handled;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Shows the view for the current state; WAITING only reveals the loader over whatever is
	 * visible. With updateSelection both views jump to the saved first visible position, so
	 * switching list and grid keeps the user's place.
	 */
	public void refreshViews(boolean updateSelection) {
		if (retained == null || getView() == null) {
			return;
		}
		
		switch (retained.state) {
			case WAITING: loader.setVisibility(View.VISIBLE);   break;
			case LIST: mGridview.setVisibility(View.GONE); mListview.setVisibility(View.VISIBLE); loader.setVisibility(View.GONE);              break;
			case GRID: mListview.setVisibility(View.GONE); mGridview.setVisibility(View.VISIBLE);  loader.setVisibility(View.GONE);             break;
		}

		if (updateSelection) {
			mListview.setSelection(retained.firstVisibleItem);
			mGridview.setSelection(retained.firstVisibleItem);
		}
		
		getView().invalidate();
	}
	
	private void profileRedirect(int position) {
		// The member keys are collected in list order so that position indexes the same member in
		// the profile pager.
		ArrayList<Integer> memberKeys = new ArrayList<Integer>();
		for (int i=0; i<retained.getSearchList().size(); ++i) {
			memberKeys.add(retained.getSearchList().get(i).member_key());
		}
				
		// Leaves the retained state in the activity so that coming back restores the list and page
		// counter instead of reloading.
		saveDataToActivity(generateSaveState());
		fragmentSwitcher.showProfile(position, memberKeys, MembersList.ListType.WHOS_AROUND, WaynAndroidActivity.FragmentType.WHOS_AROUND);
	}

	public void createNewAdapter() {
		adapter = new AroundItemAdapter(getActivity());
	}

	public void notifyAdapterSetChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Looks the views up through the activity, so the fragment's view must already be attached.
	 */
	public void createNewAdapterAndSetToViews() {
		createNewAdapter();

		Activity targetActivity = getActivity();
		
		ListView listView =  (ListView) targetActivity.findViewById(R.id.whos_around_list);
		listView.setAdapter(adapter);

		GridView gridView = (GridView) targetActivity.findViewById(R.id.whos_around_grid);
		gridView.setAdapter(adapter);
	}

	/**
	 * Location filter is stored as strings, with "1"/"0" for nearby and the town key as text,
	 * under the keys listed in provideNameValues.
	 */
	public void saveAroundLocation(boolean isNearby, String hint, int townKey, String countryCode, String townName, String latitude, String longitude) {
		
		SharedPreferences.Editor edit = prefs.edit();
		if (isNearby) {
			edit.putString("AroundIsNearby", "1");
		} else {
			edit.putString("AroundIsNearby", "0");
		}
		edit.putString("AroundHint", hint);
		edit.putString("AroundTownKey", String.valueOf(townKey));
		edit.putString("AroundCountryCode", countryCode);
		edit.putString("AroundTownName", townName);
		edit.putString("AroundLat", latitude);
		edit.putString("AroundLon", longitude);
		edit.commit();
	}
	
	public boolean isAroundNearbySet() {
		// Nearby counts as on when it has never been saved.
		return prefs.getString("AroundIsNearby", "1").equals("1");
	}
	
	/**
	 * Turns the dialog labels into the one-letter codes stored in preferences; other values are
	 * stored unchanged and must be a String for the cast.
	 */
	public void saveAroundGender(CharSequence gender) {
		
		if (gender.equals("All")) {
			gender = "A";
		} else if (gender.equals("Females")) {
			gender = "F";
		} else if (gender.equals("Males")) {
			gender = "M";
		}
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("AroundGender", (String) gender);
		edit.commit();
	}
	
	public void saveAroundAge(String ageFrom, String ageTo) {
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("AroundAgeFrom", ageFrom);
		edit.putString("AroundAgeTo", ageTo);
		edit.commit();
	}

	public class AroundItemAdapter extends ArrayAdapter<Person> {

		AroundItemAdapter(Context context) {
			// Backed by the retained search list itself, so appending to that list and notifying
			// is enough to show a new page.
			super(context, 0, retained.getSearchList());
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			final Context context = parent.getContext();
			ViewHolder holder;
			
			// The layout is picked from the state when a row is first inflated; reused rows keep
			// theirs.
			if (convertView == null) {
				holder = new ViewHolder();
				
				switch (retained.getState()) {
					case LIST: convertView = LayoutInflater.from(context).inflate(R.layout.item_selection, null); break;
					case GRID: convertView = LayoutInflater.from(context).inflate(R.layout.whos_around_grid_item, null); break;
					default    : convertView = LayoutInflater.from(context).inflate(R.layout.item_selection, null); break;
				}

				holder.background		= (RelativeLayout) convertView.findViewById(R.id.background);
				holder.itemLoading		= (LinearLayout) convertView.findViewById(R.id.itemLoading);
				holder.profilepic		= (ImageView) convertView.findViewById(R.id.profilepic);
				holder.forename			= (TextView) convertView.findViewById(R.id.forename);
				WCommon.setVeryLightFont(holder.forename);
				holder.location			= (TextView) convertView.findViewById(R.id.location);
				holder.progressGrid		= (ProgressBar) convertView.findViewById(R.id.around_image_trobber);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Person person = retained.getSearchList().get(position);
			
			holder.position = position;
			holder.person = person;
			
			holder.forename.setText(person.name() + ", " + person.getAge());
			holder.forename.setTag(person.member_key());
			
			// The location line is always cleared and hidden on this screen.
			holder.location.setText("");
			holder.location.setVisibility(View.GONE);
			
			holder.profilepic.setTag(R.id.url_tag, String.valueOf(person.profile_photo()));
			
			// recycle binds AQuery to this row so a reused view's pending image request is tied to
			// its new person.
			AQuery aq						= listAq.recycle(convertView);

			String photourl					= person.profile_photo();

			int pixels = 45;
			
			ImageOptions options = new ImageOptions();

			// List thumbnails are rounded at 45; grid cells request a bigger image sized to 100dp,
			// e.g. 150 pixels at 1.5 density turns "90c90" into "150c150".
			if (retained.getState() == State.LIST) {
				options.round			= pixels;
			} else {
				// request a larger photo for the grid cell
				pixels					= AQUtility.dip2pixel(context, 100.0F);
				String pixelsFinal		= String.valueOf(pixels);
				photourl				= photourl.replace("90c90", pixelsFinal+"c"+pixelsFinal);				
			}

			// Shown when the photo can't be loaded.
			options.fallback			= R.drawable.pic_nophoto;

			aq.id(holder.profilepic).image(photourl, options);

			holder.background.setTag(holder);
			// Undoes the loading spinner the scroll listener may have put on this recycled row.
			holder.itemLoading.setVisibility(View.GONE);
			holder.background.setVisibility(View.VISIBLE);
			
			return convertView;
		}
	}

	public class ViewHolder {
		public RelativeLayout background;
		public int position;
		public ImageView profilepic;
		public Person person;
		public TextView forename;
		public TextView location;
		public ProgressBar progress;
		public ProgressBar progressGrid;
		public LinearLayout itemLoading;
	}
	
	/**
	 * Kept in the retained fragment across view recreation; all list and page changes happen under
	 * lock(), and calls back to the fragment run only while isActive().
	 */
	public static class RetainedDataObject extends RetainedObject implements FilterDialog.FilterDialogListener {

		/**
		 * True from the start of a page download until its result is applied; the scroll listeners
		 * skip new requests while it is set.
		 */
		private boolean isDownloading				= false;

		/**
		 * Highest page number handed out; reset to 0 by loadPeople, so the next download is page
		 * 1.
		 */
		private int PAGE_AROUND						= 0;
		public int peopleRecordCount;
		public int firstVisibleItem;
	
		/**
		 * Display mode the views follow; WAITING while page 1 loads.
		 */
		private State state							= State.LIST;
		/**
		 * List the adapter shows; after the first non-empty page it is the same object as people.
		 */
		public ArrayList<Person> searchlist;
		public ArrayList<Person> people;
		public ArrayList<Person> tempList;
		
		public Bundle generateSaveBundle() {
			Bundle save = new Bundle();
			
			save.putInt("page_around", PAGE_AROUND);
			save.putInt("people_record_count", peopleRecordCount);
			save.putInt("first_visible_item", firstVisibleItem);
			
			save.putSerializable("state", state);
			save.putSerializable("search_list", searchlist);
			save.putSerializable("people", people);
			save.putSerializable("temp_list", tempList);
			
			return save;
		}
	
		@SuppressWarnings("unchecked")
		public void initializeFromSaveBundle(Bundle saved) {
			PAGE_AROUND = saved.getInt("page_around");
			peopleRecordCount = saved.getInt("people_record_count");
			firstVisibleItem = saved.getInt("first_visible_item");
			
			state = (State)saved.get("state");
			searchlist = (ArrayList<Person>)saved.get("search_list");
			people = (ArrayList<Person>)saved.get("people");
			tempList = (ArrayList<Person>)saved.get("temp_list");
		}
		
		public boolean isDownloading() {
			return isDownloading;
		}
		
		public void markFirstVisiblePosition(int position) {
			firstVisibleItem = position;
		}

		public State getState()	{
			return state;
		}
		
		public void setState(State state) {
			
			// IGNORE means leave the mode unchanged, which is how next-page loads keep the current
			// list or grid.
			if (state != State.IGNORE) {
				synchronized (lock())
				{
					this.state = state;
					
					if (isActive()) {
						((SherlockFragment)getTargetFragment()).getSherlockActivity().supportInvalidateOptionsMenu();
					}
				}
			}
		}
		
		public ArrayList<Person> getSearchList() {
			return searchlist;
		}
		
		/**
		 * Starts over from page 1 with empty lists, e.g. after the filter dialog closes.
		 */
		public void loadPeople() {

			synchronized (lock()) {

				PAGE_AROUND							= 0;

				((WhosAroundFragment)getTargetFragment()).mListview.setAdapter(null);
				((WhosAroundFragment)getTargetFragment()).mGridview.setAdapter(null);
				tempList					= new ArrayList<Person>();
				searchlist					= new ArrayList<Person>();
				people						= new ArrayList<Person>();
				// The task gets the current mode before WAITING is set, so the finished load
				// restores list or grid; when the mode is already WAITING no task starts.
				launchPeopleLoader(state);
				setState(State.WAITING);
				
				if (isActive()) {
					((WhosAroundFragment)getTargetFragment()).refreshViews(false);
				}
			}
		}

		public void addPeople() {
			
			synchronized (lock()) {
				if (isActive()) {
					// IGNORE tells the finished task not to change the mode.
					launchPeopleLoader(State.IGNORE);
				}
			}
		}

		private void launchPeopleLoader(State stateToSet) {
			if (stateToSet != State.WAITING) {
				isDownloading = true;
				new PeopleLoaderAsyncTask(getTargetFragment().getActivity().getApplicationContext()).execute(stateToSet);
			}
		}

		private class PeopleLoaderAsyncTask extends AsyncTask<State, Void, State> {

			Context _context;
			private int page;
			private ArrayList<Person> pageList;
			
			public PeopleLoaderAsyncTask(Context context) {
				this._context = context;
			}
			
			@Override
			protected State doInBackground(State... params) {

				synchronized (lock()) {
					// Page numbers are taken under the lock so concurrent tasks get distinct
					// pages.
					page = ++PAGE_AROUND;
				}
				
				Stats.trackEvent(getTargetFragment().getActivity(), Stats.EventCategory.WHOS_AROUND, Stats.EventAction.CONNECTION, "download_page_"+page);
				MembersList listGetter		= new MembersList(_context);
				pageList = listGetter.getWhosAround(PAGE_SIZE, page);
				peopleRecordCount			= pageList.size();
				
				// The requested state is passed through unchanged for onPostExecute to apply.
				return params[0];
			}

			@Override
			protected void onPostExecute(State stateToSet) {
				
				synchronized (lock()) {
					// A next page asked for before a reload belongs to the list that reload dropped.
					if (stateToSet == State.IGNORE && page > PAGE_AROUND)
						return;
					tempList = pageList;
					if (tempList.size() > 0) {
						
						if (people == null) {
							people = new ArrayList<Person>();
						}
						
						// New people are appended to the accumulated list, so later pages extend
						// what the adapter already shows.
						people.addAll(tempList);
						searchlist = people;

						if (isActive()) {
							// Page 1 follows a reload that cleared the adapters, so a new adapter
							// over the new list is needed; later pages only notify.
							if (page == 1) {
								((WhosAroundFragment)getTargetFragment()).createNewAdapterAndSetToViews();
							} else {
								((WhosAroundFragment)getTargetFragment()).notifyAdapterSetChanged();
							}
						}
					} else {
						if (isActive()) {
							if (page == 1) {
								if (tempList.size() <= 0) {
									
									// An empty first page tells the user there are no members and
									// leaves the views empty.
									Stats.trackEvent(getTargetFragment().getActivity(), Stats.EventCategory.WHOS_AROUND, Stats.EventAction.CONNECTION, "empty_list_returned");
									((WhosAroundFragment)getTargetFragment()).common.MsgBox("There are no members to show. ", null);
								} else {
									((WhosAroundFragment)getTargetFragment()).createNewAdapterAndSetToViews();
								}
							} else {
								((WhosAroundFragment)getTargetFragment()).notifyAdapterSetChanged();
							}
						}
					}
					
					// Restores list or grid after a reload, or does nothing for IGNORE.
					setState(stateToSet);
					
					if (isActive()) {
						((WhosAroundFragment)getTargetFragment()).refreshViews(false);
					}
					
					// Cleared last, after the result is applied, so scrolling can request the next
					// page.
					isDownloading = false;
				}
			}
		}

		/**
		 * The filter dialog's choices are written straight to preferences; the download reads
		 * them, and dialogDismiss triggers it.
		 */
		@Override
		public void selectedGender(CharSequence gender) {
			((WhosAroundFragment)getTargetFragment()).saveAroundGender(gender);
		}

		@Override
		public void selectedAge(String ageFrom, String ageTo) {
			((WhosAroundFragment)getTargetFragment()).saveAroundAge(ageFrom, ageTo);
		}

		@Override
		public void selectedLocation(boolean isNearby, String hint, int townKey, String countryCode, String townName, String latitude, String longitude) {
			((WhosAroundFragment)getTargetFragment()).saveAroundLocation(isNearby, hint, townKey, countryCode, townName, latitude, longitude);
		}

		@Override
		public void provideNameValues(HashMap<String, String> dataToFill) {
			
			dataToFill.put(FilterDialog.GENDER, "AroundGender");
			dataToFill.put(FilterDialog.AGE_FROM, "AroundAgeFrom");
			dataToFill.put(FilterDialog.AGE_TO, "AroundAgeTo");
			dataToFill.put(FilterDialog.HINT, "AroundHint");
			dataToFill.put(FilterDialog.IS_NEARBY, "AroundIsNearby");
			dataToFill.put(FilterDialog.TOWN_KEY, "AroundTownKey");
		}
		
		@Override
		public void dialogDismiss() {
			
			// Closing the filter always reloads from page 1 with the saved filters.
			loadPeople();
		}
	}
	
	@SuppressWarnings("unused")
	private enum State {
		/**
		 * IGNORE leaves the mode unchanged, WAITING shows the loader, LIST and GRID choose the
		 * view.
		 */
		IGNORE, WAITING, LIST, GRID
	}
	
	private void showFilter() {
		
	    FilterDialog filterD = new FilterDialog();
	    filterD.setStyle(android.R.style.Animation_Dialog, android.R.style.Theme_Translucent_NoTitleBar);
	    // The dialog reaches this fragment as its target and sends selections to the retained
	    // object, which outlives view recreation.
	    filterD.setTargetFragment(this, 0);
	    filterD.setListener(retained);
	    filterD.show(getFragmentManager(), "dialog");	    
	}
	
	@Override
	public Bundle fragmentWillBeRemovedFromManager() {
		
		// Removes the retained data fragment, so a later visit starts fresh unless a bundle was
		// left in the activity.
		if (getRetainedFragment() != null) {
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
		}
		
		return null;
	}
}
