/*
 * Drives an explore screen with two modes: a wall showing a paged feed of items for one current
 * destination, and a destinations panel listing featured destinations or search hints typed into
 * the action bar. All data and network work lives in a RetainedDataObject kept across fragment
 * instances. Its AsyncTasks change shared state under lock() and then, if the object is active,
 * call back into the fragment through getTargetFragment to refill adapters, rebuild the action bar
 * and switch views. The fragment's listeners forward scrolls, taps, menu items and text changes to
 * that object, and refreshViews picks what is visible from its state enums. Before leaving for
 * another screen the state is serialised into a Bundle for the activity, and onActivityCreated
 * restores from it when one is found.
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.torlarel.android.WaynMeetPeople.lib.Destination;
import com.torlarel.android.WaynMeetPeople.lib.DestinationItem;
import com.torlarel.android.WaynMeetPeople.lib.Explore;
import com.torlarel.android.WaynMeetPeople.lib.Locations;
import com.torlarel.android.WaynMeetPeople.lib.Photo;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.ui.ExploreWallFilterDialog;
import com.torlarel.android.ui.TopCropImageView;
import com.torlarel.android.ui.WallMainButton;
import com.torlarel.android.ui.WallWidget;
import com.torlarel.android.ui.WallWidgetActionButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Acts as the listener of ExploreWallFilterDialog, so closing that dialog with a changed filter
 * lands in filterUpdated and reloads the wall.
 */
public class ExploreFragment extends WaynFragment implements ExploreWallFilterDialog.ExploreWallFilterDialogListener {
	/**
	 * One tag serves as both the retained-fragment tag and the data-save tag, so saved data and
	 * the retained object are looked up under the same key.
	 */
	private static final String retainedFragmentTag = "ExploreFragmentRetainedTag";

	public static final String INITIAL_DESTINATION_TOWN_KEY = "initial_destination_town_key";
	public static final String INITIAL_DESTIONATION_COUNTRY_CODE = "initial_destination_country_code";

	/**
	 * These two codes are the type argument of every been/want request sent from this screen, for
	 * the top buttons and for the widget callbacks alike.
	 */
	public static final String CODE_WANT = "WANT";
	public static final String CODE_BEEN = "BEEN";

	/**
	 * Item ids for the wall-mode action bar, matched again in onOptionsItemSelected; the
	 * destinations mode adds no items.
	 */
	public static final int MENU_ITEM_MAP = 1;
	public static final int MENU_ITEM_SEARCH = 2;
	public static final int MENU_ITEM_ADD = 3;
	public static final int MENU_ITEM_REFRESH = 4;
	public static final int MENU_ITEM_FILTER = 5;

	/**
	 * Debounce for search: a query goes out only if the typed letters stay unchanged for this many
	 * milliseconds.
	 */
	public static final long SEARCH_CONNECTION_DELAY_MS = 1000;

	/*
	 * Local variables
	 */
	private RetainedDataObject retained;
	/**
	 * Handed to every wall row in WallAdapter.getView, so each widget action comes back here as
	 * tracking plus navigation or a network request.
	 */
	public ExploreListener exploreListener = new ExploreListener();

	private EditText destinationsTitleEditText;
	private TextView destinationsTopBar;
	private LinearLayout topButtons;
	private View topUnder;
	/**
	 * Built once in onCreate; its animations are loaded a single time and reused for every show or
	 * hide call.
	 */
	private AnimationManager animationManager;
	private DestinationsAdapter destinationsAdapter;
	private WallAdapter wallAdapter;
	/**
	 * Shared by all wall rows; each bind calls recycle with the row's view, so one instance loads
	 * images for whichever row is being drawn.
	 */
	private AQuery listQuery;


	@Override
	public String getFragmentTitle() {
		// Takes the current wall destination's title when the retained object exists, and falls
		// back to "Explore" when there is none or it is empty.
		String title = null;
		if (retained != null) {
			Destination currentDestination = retained.wall.current;
			if (currentDestination != null)
				title = currentDestination.getTitleString();
		}
		if (title == null || title.length() <= 0)
			title = "Explore";
		return title;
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
		return retained.generateSaveState();
	}


	/*
	 * Fragment lifecycle
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		animationManager = new AnimationManager(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// True only when a new retained fragment was made, so this is the one place a fresh
		// RetainedDataObject is built and either restored or loaded.
		if (isDataFragmentJustCreated()) {
			retained = new RetainedDataObject();
			setSaveObject(retained);

			// check if we are restarting app
			boolean wasSaved = false;
			try {
				// Data handed to the activity before leaving this screen comes back here; it is
				// removed on read, so a later fresh start does not restore it again.
				Bundle saved = loadDataFromActivityAndRemove();
				if (saved != null) {
					retained.initializeFromBundle(saved);
					wasSaved = true;
				}
			} catch (WCommon.FragmentSwitcher.RetainDataException e) {
				wasSaved = false;
			}

			// Restored path: adapters are rebuilt straight from the saved lists and no network
			// load starts. Setting destinationsAdapter to null makes setupDestinationsAdapter
			// create and attach a new one.
			if (wasSaved) {
				setupActionBar();
				setupWallAdapter(true);
				destinationsAdapter = null;
				setupDestinationsAdapter(retained.destinations.list);
			} else {
				// check if we are redirected here, and which destination to show
				boolean isInitialAvailable = false;
				// A specific destination is used only when the arguments hold a town key of 0 or
				// more and a non-empty country code; otherwise the initial destination is chosen
				// from the device location.
				int initialTownKey = -1;
				String initialCountryCode = null;
				Bundle extras = getArguments();
				if (extras != null) {
					initialTownKey = extras.getInt(INITIAL_DESTINATION_TOWN_KEY, -1);
					initialCountryCode = extras.getString(INITIAL_DESTIONATION_COUNTRY_CODE);
					if (initialTownKey >= 0 && initialCountryCode != null && initialCountryCode.length() > 0)
						isInitialAvailable = true;
				}

				// setupData must come first: the loaders below read wall and featured, which it
				// creates.
				retained.setupData();
				if (isInitialAvailable)
					retained.loadSpecificExploreDestination(initialTownKey, initialCountryCode);
				else 
					retained.loadInitialDestination();
				// Featured destinations load in both fresh cases so the panel has content when the
				// user opens search.
				retained.loadFeaturedDestinations();
			}
		} else {
			// The retained object outlived an earlier fragment instance; reusing it keeps all
			// loaded lists and states, and later callbacks reach this instance through
			// getTargetFragment.
			retained = (RetainedDataObject) saved();
		}

		// Null when this fragment instance has no adapter yet, as after the retained object is
		// reused with a new view; the restored path above has already created one, so this block
		// is skipped there.
		if (wallAdapter == null) {
			wallAdapter = new WallAdapter(getActivity());
			setupWallAdapter(false);
			ListView wallList = (ListView) getView().findViewById(R.id.wall_list);
			wallList.setAdapter(wallAdapter);
		}
		if (destinationsAdapter == null) {
			destinationsAdapter = new DestinationsAdapter(getActivity());
			setupDestinationsAdapter(retained.destinations.list);
			ListView list = (ListView) getView().findViewById(R.id.explore_search_list);
			list.setAdapter(destinationsAdapter);
		} 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){  
		View view = inflater.inflate(R.layout.explore_fragment, container, false);

		listQuery = new AQuery(getActivity());

		/*
		 * destinations search list
		 */
		ListView searchList = (ListView)view.findViewById(R.id.explore_search_list);
		searchList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			public void onScroll(AbsListView view, int firstVisibleItem, 
					int visibleItemCount, int totalItemCount) {
				// Records the panel's scroll position in the retained list; callbacks with nothing
				// visible are ignored so an empty list does not overwrite it.
				if (visibleItemCount != 0) {
					retained.destinations.listPosition = firstVisibleItem;
				}
			}
		});
		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// hide keyboard
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// The keyboard opened by the search field is closed before the wall replaces the
				// panel.
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

				// Positions map straight to adapter items because the search list has no header
				// view.
				Destination ed = (Destination) ((ArrayAdapter)parent.getAdapter()).getItem(position);
				retained.setDestinationToWall(ed);
			}
		});

		/*
		 * Wall
		 */
		topButtons = (LinearLayout) view.findViewById(R.id.wall_top_buttons);

		ListView wallList = (ListView) view.findViewById(R.id.wall_list);
		wallList.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Scroll state kept between callbacks: first position and pixel offset of the previous
			// event, whether that event was an upward move, and the first item and total that last
			// started a page load.
			private int previousFirstPosition = 0;
			private int previousOffset = 0;
			private boolean isPreviousShow = false;
			private int priorFirst = -1;
			private int priorTotal = -1;
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			public void onScroll(AbsListView view, int firstVisibleItem, 
					int visibleItemCount, int totalItemCount) {
				if (visibleItemCount != 0) {

					// show/hide top bar with tags
					int currentFirstPosition = firstVisibleItem;
					int currentOffset;

					// The top edge of the first visible child, which goes negative as it scrolls
					// off, lets movement inside one row be detected as well as row changes.
					View v = view.getChildAt(0);
					if (v == null) {
						currentOffset = 0;
					} else {
						currentOffset = v.getTop();
					}

					// Nothing happens when neither the first position nor the offset changed, so
					// layout-only callbacks do not move the buttons.
					if(previousFirstPosition != currentFirstPosition || previousOffset != currentOffset){
						// Upward means a lower first position, or the same position with the
						// offset grown or equal. The buttons animate only when two events in a row
						// go the same way, so a single jitter in the other direction does not flip
						// them.
						if((previousFirstPosition >= currentFirstPosition) 
								&& (previousFirstPosition != currentFirstPosition || previousOffset <= currentOffset)
								){
							// up show
							if(isPreviousShow)
								animationManager.show_topSlideIn(topButtons);
							isPreviousShow = true;
						} else {
							// down hide
							if(!isPreviousShow)
								animationManager.hide_topSlideOut(topButtons);
							isPreviousShow = false;
						}
					}
					previousFirstPosition = currentFirstPosition;
					previousOffset = currentOffset;

					// load data
					if (firstVisibleItem < totalItemCount) {
						// The end is reached when the last visible row is the last item. Example:
						// a header plus 10 rows gives total 11; first 7 with 4 visible makes 11,
						// so page loading starts once. Further callbacks at 7/11 are skipped until
						// rows are appended and the total changes.
						if (firstVisibleItem + visibleItemCount == totalItemCount) {
							// Remember the first item and item count that started a load, so
							// later callbacks at the same scroll position and list size do not
							// request another page.
							if (firstVisibleItem != priorFirst || totalItemCount != priorTotal) {
								// When the server has said there is no more data, reaching the end
								// does nothing.
								if (retained.wall.getCurrentDestination().isMoreDataAvailable()) {
									retained.addExploreDestination();
									priorFirst = firstVisibleItem;
									priorTotal = totalItemCount;
									// The last visible row is switched to its loading look while
									// the next page is fetched; any failure in that is ignored so
									// it cannot stop the load already requested.
									View item = view.getChildAt(visibleItemCount-1);
									try {
										if (item instanceof WallWidget) {
											((WallWidget) item).setLoadingState();
										}
									} catch (Exception e) {}
								}
							}
						}
					}
				}
			}
		});

		// A blank header spacer, not selectable, added before the rows so the first item starts
		// below the top buttons. Being a header, it counts in totalItemCount above.
		topUnder = new View(getActivity());
		wallList.addHeaderView(topUnder, null, false);
		ViewTreeObserver observer = topButtons.getViewTreeObserver();
		// The spacer height follows the buttons' height, which is only known after layout. It is
		// set only when it differs, because setting it asks for another layout pass, and on the
		// params the list gave the spacer, which mark it as a header that is never reused as a row.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int topButtonsHeight = topButtons.getHeight();
				ViewGroup.LayoutParams topUnderParams = topUnder.getLayoutParams();
				if (topUnderParams != null && topUnderParams.height != topButtonsHeight) {
					topUnderParams.height = topButtonsHeight;
					topUnder.setLayoutParams(topUnderParams);
				}
			}
		});

		// Both top buttons toggle a flag on the current destination and send it to the server; see
		// the retained object's click handlers.
		WallMainButton wantButton = (WallMainButton) view.findViewById(R.id.want_button);
		wantButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				retained.currentDestinationWantToGoClicked();
			}
		});

		WallMainButton beenButton = (WallMainButton) view.findViewById(R.id.been_button);
		beenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				retained.currentDestinationHasBeenClicked();
			}
		});

		destinationsTopBar = (TextView)view.findViewById(R.id.explore_search_top_bar);

		// Shown on the empty wall; it starts a fresh location-based choice of destination rather
		// than reloading the current one.
		Button emptyRefreshButton = (Button) view.findViewById(R.id.wall_empty_refresh_button);
		emptyRefreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"refresh_from_empty_screen");

				retained.loadInitialDestination();
			}
		});

		Button emptyFilterButton = (Button) view.findViewById(R.id.wall_empty_filter_button);
		emptyFilterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"show_filter_from_empty_screen");

				ExploreWallFilterDialog filter = new ExploreWallFilterDialog();
				// The same dialog setup is used from the action bar filter item; the fragment
				// itself is the listener that gets filterUpdated.
				filter.setStyle(android.R.style.Animation_Dialog, android.R.style.Theme_Translucent_NoTitleBar);
				filter.setListener(ExploreFragment.this);
				filter.show(getFragmentManager(), "wall_filter");
			}
		});


		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		Stats.trackView(getActivity(), "Explore");
		setupActionBar();
		refreshViews();
	}

	@Override
	public void onStop() {
		// Puts back standard home, up and title options, since both modes replace the title with a
		// custom action bar view that other screens do not use.
		getSherlockActivity().getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		super.onStop();
	}

	@Override 
	public boolean backPressed() {
		boolean handled = false;
		// Back in the destinations panel returns to the wall and is consumed; on the wall it
		// returns false so the caller handles it.
		switch (retained.state) {
		case WALL:
			handled = false;
			break;
		case DESTINATIONS:
			retained.setState(State.WALL);
			handled = true;
			break;
		}
		return handled;
	}

	private void setupActionBar() {
		switch (retained.state) {
		case WALL:
			setupActionBarForWall();
			break;
		case DESTINATIONS:
			setupActionBarForDestinations();
			break;
		}
		// Forces onCreateOptionsMenu to run again, since the menu items depend on the current
		// mode.
		getSherlockActivity().supportInvalidateOptionsMenu();
	}

	private void setupActionBarForWall() {
		// The wall uses a custom title view that shows getFragmentTitle in bold font.
		getSherlockActivity().getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
		getSherlockActivity().getSupportActionBar().setCustomView(R.layout.action_bar);
		TextView titleView = (TextView) 
				getSherlockActivity().getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
		titleView.setText(getFragmentTitle());
		WCommon.setBoldFont(titleView);
	}

	private void setupActionBarForDestinations() {
		getSherlockActivity().getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
		getSherlockActivity().getSupportActionBar().setCustomView(R.layout.explore_search_title);

		destinationsTitleEditText = (EditText)
				getSherlockActivity().getSupportActionBar().getCustomView().findViewById(R.id.explore_search_edit_text);
		// Tapping the right-hand delete icon empties the field; returning false lets the touch
		// also reach the EditText as normal.
		destinationsTitleEditText.setOnTouchListener(new RightDrawableClickListener() {
			public boolean onDrawableTouch() {
				destinationsTitleEditText.setText("");
				return false;
			}
		});
		destinationsTitleEditText.addTextChangedListener(new TitleTextWatcher());
		// The watcher is added before the saved text is set, so this setText fires onTextChanged
		// and picks featured or search results for that text.
		destinationsTitleEditText.setText(retained.getSavedSearchString());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu can be requested before onActivityCreated has set the retained object; nothing
		// is added then.
		if (retained == null) return;

		switch (retained.state) {
		case WALL:
			menu.add(0, MENU_ITEM_SEARCH, 0, "Search")
			.setIcon(R.drawable.ico_explore_search)
			.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, MENU_ITEM_ADD, 0, "Add")
			.setIcon(R.drawable.ico_add)
			.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);	
			menu.add(0, MENU_ITEM_MAP, 0, "Map")
			.setIcon(R.drawable.ico_map)
			.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);	
			menu.add(0, MENU_ITEM_REFRESH, 0, "Refresh")
			.setIcon(R.drawable.top_refresh)
			.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, MENU_ITEM_FILTER, 0, R.string.filter)
			.setIcon(R.drawable.ico_filter)
			.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
			break;
		case DESTINATIONS:
			break;
		}
	}


	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case MENU_ITEM_SEARCH:
			Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
					"show_search_from_action_bar");
			retained.setState(State.DESTINATIONS);
			break;

		case MENU_ITEM_ADD:
			// All wall actions need a loaded current destination, so they run only in CONTENT or
			// SILENT_LOADING and are silently ignored during loading or on the empty screen.
			if (retained.wall.state == WallState.CONTENT ||
			retained.wall.state == WallState.SILENT_LOADING) {
				// State is handed to the activity before switching screens, so on return
				// onActivityCreated restores the wall instead of loading again.
				saveDataToActivity(generateSaveState());
				Bundle bundle = new Bundle();
				// Passes a copy of the current destination without its item list, keeping the
				// extras small, and asks the next screen to come back to this destination.
				bundle.putSerializable("atq_extras_content",
						retained.wall.getCurrentDestination().copyWithoutList());
				bundle.putBoolean("atq_extras_redirecttodestination", true);
				fragmentSwitcher.showAddTipQuestion(bundle);
			}
			break;

		case MENU_ITEM_MAP:
			if (retained.wall.state == WallState.CONTENT ||
			retained.wall.state == WallState.SILENT_LOADING) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"show_map_from_action_bar");
				// Opens the map on the current destination's coordinates at zoom 11; showMap does
				// nothing if either coordinate is null.
				exploreListener.showMap(retained.wall.current.getLat(), retained.wall.current.getLon(), 11);
			}
			break;

		case MENU_ITEM_REFRESH:
			if (retained.wall.state == WallState.CONTENT ||
			retained.wall.state == WallState.SILENT_LOADING) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"refresh_from_action_bar");
				// Refresh goes through filterUpdated, which clears the current list and loads page
				// 1 again.
				filterUpdated();
			}
			break;

		case MENU_ITEM_FILTER:
			if (retained.wall.state == WallState.CONTENT ||
			retained.wall.state == WallState.SILENT_LOADING) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"filter_from_action_bar");
				ExploreWallFilterDialog filter = new ExploreWallFilterDialog();
				filter.setStyle(android.R.style.Animation_Dialog, android.R.style.Theme_Translucent_NoTitleBar);
				filter.setListener(this);
				filter.show(getFragmentManager(), "wall_filter");
			}
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/*
	 * UI functions
	 */

	public void setupWallAdapter(boolean recreate) {
		// With recreate, a new adapter is set on the list, which shows the list from its top; this
		// is how setListOnTop results reach the screen. It needs the view to exist.
		if (recreate) {
			wallAdapter = new WallAdapter(getActivity());
			ListView list = (ListView) getView().findViewById(R.id.wall_list);
			list.setAdapter(wallAdapter);
		}
		if (wallAdapter != null) {
			wallAdapter.clear();
			// The adapter always receives the full list of the current destination, so a page
			// append also redraws the whole list from the retained data.
			for (DestinationItem data : retained.wall.getCurrentDestination().getList()) {
				wallAdapter.add(data);
			}
			wallAdapter.notifyDataSetChanged();
		}
	}

	public void setupDestinationsAdapter(ArrayList<Destination> newList) {
		ListView list = (ListView)getView().findViewById(R.id.explore_search_list);
		if (destinationsAdapter == null) {
			destinationsAdapter = new DestinationsAdapter(getActivity());
			list.setAdapter(destinationsAdapter);
		}
		destinationsAdapter.clear();
		for (Destination data : newList) {
			destinationsAdapter.add(data);
		}
		destinationsAdapter.notifyDataSetChanged();
		// Posted so the jump to the first row and focus clearing run after the list has laid out
		// the new items.
		list.post(new Runnable() {
			public void run() {
				list.setSelection(0);
				list.clearFocus();
			}
		});
	}

	public void refreshViews() {
		refreshViews(true);
	}

	public void refreshViews(boolean updateTopBar) {
		// No view exists before onCreateView or after the view is destroyed; state changes made
		// then are shown on the next onStart.
		View view = getView();
		if (view != null) {
			RelativeLayout wall = (RelativeLayout)view.findViewById(R.id.explore_wall);
			LinearLayout destinations = (LinearLayout)view.findViewById(R.id.explore_search);
			switch (retained.state) {
			case WALL:
				wall.setVisibility(View.VISIBLE);
				animationManager.hide_searchFadeOut(destinations);
				refreshWallViews(view, updateTopBar);
				break;
			case DESTINATIONS:
				// The wall stays visible under the destinations panel, which fades in over it.
				wall.setVisibility(View.VISIBLE);
				animationManager.show_searchFadeIn(destinations);
				refreshDestinationsViews(view);
				break;
			}
		}
	}

	private void refreshWallViews(View view) {
		refreshWallViews(view, true);
	}

	private void refreshWallViews(View view, boolean updateTopBar) {
		ListView list = (ListView) view.findViewById(R.id.wall_list);
		ProgressBar loader = (ProgressBar) view.findViewById(R.id.wall_loader);
		LinearLayout empty = (LinearLayout) view.findViewById(R.id.wall_empty);
		// LOADING shows only the spinner, NO_CONTENT only the empty screen, and the other two show
		// the list and the top buttons. updateTopBar false leaves the buttons as the scroll
		// listener set them.
		switch (retained.wall.state) {
		case LOADING:
			list.setVisibility(View.GONE);
			loader.setVisibility(View.VISIBLE);
			if (updateTopBar)
				animationManager.hide_topSlideOut(topButtons);
			empty.setVisibility(View.GONE);
			break;
		case SILENT_LOADING:
		case CONTENT:
			list.setVisibility(View.VISIBLE);
			loader.setVisibility(View.GONE);
			if (updateTopBar)
				animationManager.show_topSlideIn(topButtons);
			empty.setVisibility(View.GONE);
			// Button state is read from the current destination each refresh, so a toggle is shown
			// by calling refreshViews.
			updateTopButtons(topButtons);
			break;
		case NO_CONTENT:
			list.setVisibility(View.GONE);
			loader.setVisibility(View.GONE);
			if (updateTopBar)
				animationManager.hide_topSlideOut(topButtons);
			empty.setVisibility(View.VISIBLE);
			break;
		}

	}

	private void updateTopButtons(View parent) {
		WallMainButton been = (WallMainButton) parent.findViewById(R.id.been_button);
		WallMainButton want = (WallMainButton) parent.findViewById(R.id.want_button);
		// Each button is enabled and its icon shown exactly when its flag is set on the current
		// destination.
		been.setButtonEnabled(retained.currentDestinationHasBeen());
		if (retained.currentDestinationHasBeen())
			been.icon.setVisibility(View.VISIBLE);
		else
			been.icon.setVisibility(View.INVISIBLE);
		want.setButtonEnabled(retained.currentDestinationWantToGo());
		if (retained.currentDestinationWantToGo())
			want.icon.setVisibility(View.VISIBLE);
		else
			want.icon.setVisibility(View.INVISIBLE);
	}

	private void refreshDestinationsViews(View view) {
		ListView list   = (ListView)view.findViewById(R.id.explore_search_list);
		ProgressBar progress       = (ProgressBar)view.findViewById(R.id.explore_search_loader);
		TextView empty  = (TextView)view.findViewById(R.id.explore_search_empty);
		DestinationList currentList = retained.destinations;
		// Shows whichever list the panel currently points at, featured or search, by its own load
		// state.
		switch (currentList.state) {
		case LOADING:
			list.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			empty.setVisibility(View.GONE);
			break;
		case CONTENT:
			list.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
			empty.setVisibility(View.GONE);
			break;
		case NO_CONTENT:
			list.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * The panel's header text can be set before the view exists; it is skipped while the TextView
	 * is null.
	 */
	public void setTopBarText(int textResId) {
		if (destinationsTopBar != null)
			destinationsTopBar.setText(textResId);
	}

	@Override
	public void filterUpdated() {
		// Clears and reloads the current destination, then refreshes so the loading spinner shows
		// at once.
		retained.resetAndReloadWall();
		refreshViews();
	}

	@Override
	public void dialogCanceled() {
		// not used
	}

	@Override
	public Bundle fragmentWillBeRemovedFromManager() {
		// Removes the retained data fragment when this screen leaves the manager, so its data does
		// not carry over. commitAllowingStateLoss lets this run after the activity state has been
		// saved.
		if (getRetainedFragment() != null) {
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
		}
		return null;
	}

	/*
	 * implementation 
	 */

	private static enum State {
		/**
		 * The two screen modes: the wall feed, or the destinations panel shown over it.
		 */
		WALL,
		DESTINATIONS, };
		/**
		 * Wall load states; refreshWallViews treats SILENT_LOADING the same as CONTENT.
		 */
		private static enum WallState { LOADING, SILENT_LOADING, CONTENT, NO_CONTENT };
		/**
		 * Load state of one destination list, featured or search.
		 */
		private static enum DestinationState { LOADING, CONTENT, NO_CONTENT };
		private static enum Status { NONE, BEEN, WANT };

		/**
		 * Holds all screen data and every network task so they survive new fragment instances. It
		 * reaches the current fragment only through getTargetFragment, and task results are
		 * applied under lock() and shown only when isActive() is true.
		 */
		public static class RetainedDataObject extends RetainedObject {
			/**
			 * Current mode; backPressed, the menu and refreshViews all switch on it.
			 */
			private State state;
			private Wall wall;
			private DestinationList featured;
			private DestinationList search;
			/**
			 * Points at either featured or search and is compared by reference to tell which list
			 * the panel shows.
			 */
			private DestinationList destinations;
			private String destinationsSearchString = "";
			/**
			 * The letters of the most recent search request; a delayed launcher runs only if its
			 * own letters still match this.
			 */
			private String searchLetters = "";

			/**
			 * Kept so a newer search can cancel one still running.
			 */
			private GetSearchedAsyncTask searchedAsyncTask;

			/**
			 * Serialises mode, both lists, the panel pointer and the wall. The panel pointer is
			 * serialised apart from featured and search, so after restore it may no longer be the
			 * same object as either of them.
			 */
			public Bundle generateSaveState() {
				Bundle save = new Bundle();
				save.putSerializable("state", state);
				save.putSerializable("featured", featured);
				save.putSerializable("search", search);
				save.putSerializable("destinations", destinations);
				save.putSerializable("wall", wall);
				return save;
			}

			/**
			 * Restores every field written by generateSaveState. Searched letters, the pending
			 * search task and the saved search text are not in the bundle and start over.
			 */
			public void initializeFromBundle(Bundle save) {
				state             = (State)            save.getSerializable("state");
				featured          = (DestinationList)  save.getSerializable("featured");
				search            = (DestinationList)  save.getSerializable("search");
				destinations      = (DestinationList)  save.getSerializable("destinations");
				wall              = (Wall)             save.getSerializable("wall");

				// generateSaveState never writes these update keys, so on a bundle made only by it
				// this is false and nothing more happens.
				boolean isUpdateAvailable = save.getBoolean("is_update_available");
				if (isUpdateAvailable) {
					// Index of the wall item to patch and, for photo galleries, the photo within
					// it; -1 when no gallery index was given.
					int indexToUpdate = save.getInt("index_to_update");
					int inGalleryIndex = save.getInt("in_gallery_index", -1);
					// Like and comment counts are patched straight into the restored item, so the
					// wall shows the new numbers without a reload.
					DestinationItem item = wall.getDestinationItem(indexToUpdate);
					boolean isLikesUpdateAvailable = save.getBoolean("is_likes_update_available");
					if (isLikesUpdateAvailable) {
						boolean isLiked = save.getBoolean("update_is_liked");
						int likesNumber = save.getInt("update_likes_number");
						Bundle data = new Bundle();
						data.putBoolean("update_item_button_enabled", isLiked);
						data.putInt("update_item_button_value", likesNumber);
						data.putInt("update_item_album_index", inGalleryIndex);
						item.updateItem(DestinationItem.ItemUpdateType.LIKES_BUTTON, data);
					}
					boolean isCommentsUpdateAvailable = save.getBoolean("is_comments_update_available");
					if (isCommentsUpdateAvailable) {
						int commentsNumber = save.getInt("update_comments_number");
						Bundle data = new Bundle();
						data.putInt("update_item_button_value", commentsNumber);
						data.putInt("update_item_album_index", inGalleryIndex);
						item.updateItem(DestinationItem.ItemUpdateType.COMMENTS_BUTTON, data);
					}
				}
			}

			/**
			 * Fresh start: wall mode, an empty wall with the empty destination, and two empty
			 * lists with the panel showing featured.
			 */
			public void setupData() {
				state = State.WALL;
				wall = new Wall();
				featured = new DestinationList(ExploreSearchFragment.Content.FEATURED);
				search = new DestinationList(ExploreSearchFragment.Content.SEARCH);
				destinations = featured;
			}

			public void setState(State state) {
				// Only a real change rebuilds adapters, the action bar and views. Entering the
				// wall recreates its adapter, so the feed shows from the top.
				if (this.state != state) {
					this.state = state;
					switch (state) {
					case WALL:
						setupWallAdapter(true);
						break;
					case DESTINATIONS:
						setupDestinationsAdapter(destinations.list);
						break;
					}
					// The action bar comes before the views because each mode uses its own custom
					// title layout.
					refreshTargetActionBar();
					refreshTargetViews();
				}
			}

			public void setDestinationToWall(Destination destination) {
				// A new Wall drops the old load state. setCurrentDestination also indexes the
				// items and saves the choice as the chosen location.
				wall = new Wall();
				wall.setCurrentDestination(getTargetFragment().getActivity(), destination);
				Stats.trackEvent(((ExploreFragment) getTargetFragment()).getActivity(),
						Stats.EventCategory.EXPLORE, Stats.EventAction.IMPRESSION, destination.getDestinationString());
				// A destination that already has items is shown at once; an empty one loads page 1
				// with the list at the top.
				if (wall.getCurrentDestination().isListEmpty()) {
					wall.state = WallState.LOADING;
					loadExploreDestination(false, true, true);
				} else {
					wall.state = WallState.CONTENT;
				}
				setState(State.WALL);
			}

			public boolean currentDestinationWantToGo() {
				return wall.current.wantToGo();
			}

			public boolean currentDestinationHasBeen() {
				return wall.current.hasBeen();
			}

			/**
			 * The flag is flipped locally and shown at once, then sent; the request's outcome is
			 * not read back, so the screen keeps the new value.
			 */
			public void currentDestinationWantToGoClicked() {
				boolean want;
				if (wall.current.wantToGo()) 
					want = false;
				else 
					want = true;
				wall.current.setWantToGo(want);
				sendBeenWantRequest(CODE_WANT, want, wall.current.getTownKey(),
						wall.current.getCountryCode(), 0);
				// Redraws the top buttons from the new flag.
				refreshTargetViews();
				Stats.trackEvent(((ExploreFragment) getTargetFragment()).getActivity(),
						Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"set_destination_want_from_top_bar:" + want);
			}

			public void currentDestinationHasBeenClicked() {
				boolean been;
				if (wall.current.hasBeen())
					been = false;
				else
					been = true;
				wall.current.setHasBeen(been);
				sendBeenWantRequest(CODE_BEEN, been, wall.current.getTownKey(),
						wall.current.getCountryCode(), 0);
				refreshTargetViews();
				Stats.trackEvent(((ExploreFragment) getTargetFragment()).getActivity(),
						Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"set_destination_been_from_top_bar:" + been);
			}

			public void resetAndReloadWall() {
				// Clearing the list makes setDestinationToWall see an empty destination and
				// request page 1 again.
				wall.getCurrentDestination().clearList();
				setDestinationToWall(wall.getCurrentDestination());
			}

			public void saveSearchString(String searchString) {
				destinationsSearchString = searchString;
			}

			public String getSavedSearchString() {
				return destinationsSearchString;
			}

			/*
			 * implementation UI
			 */

			public void refreshTargetViews() {
				((ExploreFragment) getTargetFragment()).refreshViews();
			}

			public void refreshTargetViews(boolean updateTopBar) {
				((ExploreFragment) getTargetFragment()).refreshViews(updateTopBar);
			}

			public void refreshTargetActionBar() {
				((ExploreFragment) getTargetFragment()).setupActionBar();
			}

			public void setupWallAdapter(boolean recreate) {
				((ExploreFragment) getTargetFragment()).setupWallAdapter(recreate);
			}

			public void setupDestinationsAdapter(ArrayList<Destination> newList) {
				((ExploreFragment) getTargetFragment()).setupDestinationsAdapter(newList);
			}

			/*
			 * implementation with network
			 */

			public void setDestinationsList(ExploreSearchFragment.Content list, String letters) {
				// The same lock as the task callbacks, so a result cannot apply between choosing
				// the list and refreshing.
				synchronized(lock()) {
					switch (list) {
					case FEATURED:
						// Switching back to featured happens only if the panel shows another list;
						// if featured has nothing yet, it is loaded again.
						if (destinations != featured) {
							if (featured.state == DestinationState.NO_CONTENT) {
								loadFeaturedDestinations();
							}
							destinations = featured;
							setupDestinationsAdapter(featured.list);
						}
						break;
					case SEARCH:
						// Search text is handled on every change, even when the panel already
						// shows search; the delay below drops outdated letters.
						loadSearchedDestinationsWithDelay(letters);
						break;
					}
					refreshTargetViews();
				}
			}


			public void loadInitialDestination() {
				// Ignored while a load is already running, so repeated taps do not start parallel
				// location lookups.
				if (wall.state != WallState.LOADING) {
					wall.state = WallState.LOADING;
					refreshTargetViews();
					Context context = getTargetFragment().getActivity().getApplicationContext();
					// The device location goes to the server, which may return a saved
					// destination; onPostExecute of ChooseAndLoadDestination handles both cases.
					Hashtable<String, String> locationParams = Locations.getDeviceLocation(context);
					Explore explore = new Explore(context);
					new ChooseAndLoadDestination(explore, locationParams).execute();
				}
			}

			public void loadExploreDestination(boolean init, boolean setListOnTop, boolean updateTopBarAfter) {
				Context context = getTargetFragment().getActivity().getApplicationContext();
				WCommon.ExploreFilter filter = WCommon.createExploreFilter(context);
				Explore explore = new Explore(context);
				int page = wall.getCurrentDestination().getPage();
				// Loads that put the list on top always fetch page 1, whatever page the current
				// destination reached.
				if (setListOnTop) page = 1;
				new GetWallContentAsyncTask(wall.getCurrentDestination(), explore,
						page, init, filter, setListOnTop, updateTopBarAfter).execute();
			}

			public void loadSpecificExploreDestination(int townKey, String countryCode) {
				// The same LOADING guard as loadInitialDestination; callers that were already
				// loading must change the state first.
				if (wall.state != WallState.LOADING) {
					wall.state = WallState.LOADING;
					refreshTargetViews();
					Context context = getTargetFragment().getActivity().getApplicationContext();
					WCommon.ExploreFilter filter = WCommon.createExploreFilter(context);
					Explore explore = new Explore(context);
					// Requests page 1 for the given key and code, with the list on top and the top
					// bar updated afterwards.
					new GetWallContentAsyncTask(townKey, countryCode, explore,
							1, false, filter, true, true).execute();
				}
			}

			public void addExploreDestination() {
				// The page goes up before the request; if the request fails,
				// GetWallContentAsyncTask steps it back so the same page is asked for again next
				// time.
				wall.getCurrentDestination().incrementPage();
				loadExploreDestination(false, false, false);
			}

			public void sendBeenWantRequest(String type, boolean set, int townKey, String countryCode, int placeKey) {
				new BeenWantAsyncTask(
						new Explore(getTargetFragment().getActivity().getApplicationContext()),
						type, set, townKey, countryCode, placeKey).execute();
			}

			public void sendLikeFollowRequest(boolean set, int itemKey) {
				new LikeFollowAsyncTask(
						new Explore(getTargetFragment().getActivity().getApplicationContext()),
						set, itemKey).execute();
			}

			public void sendPhotoRateRequest(boolean set, int photoKey) {
				new RatePhotoAsyncTask(
						new Explore(getTargetFragment().getActivity().getApplicationContext()),
						set, photoKey).execute();
			}

			private void loadFeaturedDestinations() {
				// Does not start a second request while one is pending. It uses the current wall
				// destination's town key, so call it after the wall exists.
				if (featured.state != DestinationState.LOADING) {
					featured.state = DestinationState.LOADING;
					new GetFeaturedAsyncTask(
							new Explore(getTargetFragment().getActivity().getApplicationContext()),
							wall.getCurrentDestination().getTownKey()).execute();
				}
			}

			private void loadSearchedDestinationsWithDelay(String letters) {
				synchronized(lock()) {
					// On the first search letters the panel switches to the search list and shows
					// loading while the delay runs.
					if (destinations != search) {
						destinations = search;
						search.state = DestinationState.LOADING;
					}
					searchLetters = letters;

					// Each change posts its own launcher on the calling thread. Example: "par"
					// then "pari" typed within one second: the "par" launcher finds searchLetters
					// is "pari" and does nothing, and only "pari" is searched.
					new Handler().postDelayed(new SearchLauncher(letters), SEARCH_CONNECTION_DELAY_MS); 
				}
			}

			/**
			 * Runs one debounced search when its letters are still the latest.
			 */
			private class SearchLauncher implements Runnable {
				private String letters; 
				public SearchLauncher(String letters) {
					this.letters = letters;
				}
				public void run() {
					synchronized(lock()) {
						if (searchLetters.equals(letters)) {
							// An older search still running is cancelled so its result cannot
							// overwrite the newer one; GetSearchedAsyncTask also checks
							// isCancelled.
							if (searchedAsyncTask != null && 
									searchedAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
								searchedAsyncTask.cancel(true);
							}
							search.state = DestinationState.LOADING;
							// The request is sent only if the panel is open on the search list and
							// the object is active; otherwise the letters are dropped until typed
							// again.
							if (destinations == search &&
									isActive() && state == State.DESTINATIONS) {
								refreshTargetViews();
								searchedAsyncTask = new GetSearchedAsyncTask(
										new Explore(getTargetFragment().getActivity().getApplicationContext()),
										letters);
								searchedAsyncTask.execute();
							}
						}
					}
				}
			}


			// Async tasks
			private class ChooseAndLoadDestination extends AsyncTask<Void, Void, Explore.ExploreSavedDestination> {
				private Explore explore;
				private Hashtable<String, String> locationParams;
				public ChooseAndLoadDestination(
						Explore explore, Hashtable<String, String> locationParams) {
					this.explore = explore;
					this.locationParams = locationParams;
				}
				@Override
				protected Explore.ExploreSavedDestination doInBackground(Void... params) {
					// Asks the server to choose a destination from the location parameters
					// gathered in loadInitialDestination.
					return explore.chooseDestinationFromLocation(locationParams);
				}
				@Override
				protected void onPostExecute(Explore.ExploreSavedDestination result) {
					synchronized(lock()) {
						if (isActive()) {
							if (result == null) {
								// No saved destination: loads the wall's current destination as an
								// initial request, list on top.
								loadExploreDestination(true, true, true);
							} else {
								// The state leaves LOADING first so the guard in
								// loadSpecificExploreDestination lets the request through.
								wall.state = WallState.NO_CONTENT;
								loadSpecificExploreDestination(result.townKey, result.countryCode);
							}
						}
					}
				}
			}

			private class GetFeaturedAsyncTask extends AsyncTask<Void, Void, ArrayList<Destination>> {
				private Explore explore;
				private int townKey;
				public GetFeaturedAsyncTask(Explore explore, int townKey) {
					this.explore = explore;
					this.townKey = townKey;
				}
				@Override
				protected ArrayList<Destination> doInBackground(Void... params) {
					// Featured destinations are requested for the current wall destination's town
					// key.
					return explore.getFeaturedLocations(townKey);
				}
				@Override
				protected void onPostExecute(ArrayList<Destination> result) {
					synchronized(lock()) {
						// The list and its state are stored even when inactive, so the next view
						// refresh can show them.
						featured.list = result;
						if (result.size() > 0)
							featured.state = DestinationState.CONTENT;
						else
							featured.state = DestinationState.NO_CONTENT;
						if (isActive()) {
							// The adapter is refilled only if the panel is open and shows
							// featured; otherwise the data waits until setDestinationsList or
							// setState shows it.
							if (state == State.DESTINATIONS &&
									destinations == featured) {
								setupDestinationsAdapter(featured.list);
								refreshTargetViews();
							}
						}
					}
				}
			}

			private class GetSearchedAsyncTask extends AsyncTask<Void, Void, ArrayList<Destination>> {
				private Explore explore;
				private String letters;
				public GetSearchedAsyncTask(Explore explore, String letters) {
					this.explore = explore;
					this.letters = letters;
				}
				@Override
				protected ArrayList<Destination> doInBackground(Void... params) {
					// Search hints for the typed letters.
					return explore.getHint(letters);
				}
				@Override
				protected void onPostExecute(ArrayList<Destination> result) {
					synchronized(lock()) {
						// A cancelled task was replaced by a newer search, so its result is
						// dropped.
						if (!isCancelled()) {
							// If the user went back to featured while the request ran, the search
							// result is dropped.
							if (destinations == search) {
								search.list = result;
								if (result.size() > 0)
									search.state = DestinationState.CONTENT;
								else
									search.state = DestinationState.NO_CONTENT;
								if (isActive()) {
									if (state == State.DESTINATIONS) {
										setupDestinationsAdapter(search.list);
										refreshTargetViews();
									}
								}
							}
						}
					}
				}
			}

			/**
			 * Fetches one page of a destination's wall. The first constructor reads key and code
			 * from a destination object, the second takes them directly; both keep the flags that
			 * choose how the result is shown.
			 */
			private class GetWallContentAsyncTask extends AsyncTask<Void, Void, Destination> {
				private int townKey;
				private String countryCode;
				private Explore explore;
				private int page;
				private boolean init;
				private WCommon.ExploreFilter filter;
				private boolean setListOnTop;
				private boolean updateTopBarAfter;
				public GetWallContentAsyncTask(Destination destination, Explore explore, int page, boolean init, 
						WCommon.ExploreFilter filter, boolean setListOnTop, boolean updateTopBarAfter) {
					this.townKey = destination.getTownKey();
					this.countryCode = destination.getCountryCode();
					this.explore = explore;
					this.page = page;
					this.init = init;
					this.filter = filter;
					this.setListOnTop = setListOnTop;
					this.updateTopBarAfter = updateTopBarAfter;
				}
				public GetWallContentAsyncTask(int townKey, String countryCode, Explore explore, 
						int page, boolean init, WCommon.ExploreFilter filter, boolean setListOnTop, boolean updateTopBarAfter) {
					this.townKey = townKey;
					this.countryCode = countryCode;
					this.explore = explore;
					this.page = page;
					this.init = init;
					this.filter = filter;
					this.setListOnTop = setListOnTop;
					this.updateTopBarAfter = updateTopBarAfter;
				}
				@Override
				protected Destination doInBackground(Void... params) {
					// Calls the server with this task's page, init flag and the filter read when
					// the task was built.
					return explore.getExploreDestinationWithData(townKey, countryCode, page, init, filter);
				}
				@Override
				protected void onPostExecute(Destination destination) {
					synchronized(lock()) {
						// A failure is judged by the wall's current page at completion, not by
						// this task's page field.
						if (destination == null) {
							// On page 1 the wall is empty with no more data. On a later page the
							// items stay: example, a failed page 3 goes back to 2 with more data
							// still marked available, so the next scroll to the end asks for page
							// 3 again.
							if (wall.getCurrentDestination().getPage() == 1) {
								wall.state = WallState.NO_CONTENT;
								wall.getCurrentDestination().setMoreDataAvailable(false);
							} else {
								wall.state = WallState.CONTENT;
								wall.getCurrentDestination().setMoreDataAvailable(true);
								wall.getCurrentDestination().decrementPage();
							}
						} else {
							// Later pages are appended to the current destination and take its
							// more-data flag from the reply; page 1 replaces the whole current
							// destination with the one returned.
							if (wall.getCurrentDestination().getPage() != 1) {
								for (DestinationItem data : destination.getList()) {
									wall.getCurrentDestination().addListItem(data);
								}
								wall.getCurrentDestination().setMoreDataAvailable(destination.isMoreDataAvailable());
							} else {
								wall.setCurrentDestination(getTargetFragment().getActivity(), destination);
							}
							if (!wall.getCurrentDestination().isListEmpty())
								wall.state = WallState.CONTENT;
							else
								wall.state = WallState.NO_CONTENT;
						}
						// State is updated even when inactive; adapters, action bar and views
						// change only when active and in wall mode, since the destinations panel
						// does not show the wall.
						if (isActive()) {
							if (state == State.WALL) {
								setupWallAdapter(setListOnTop);
								refreshTargetActionBar();
								refreshTargetViews(updateTopBarAfter);
							}
						}
					}
				}
			}

			/**
			 * Sends a been/want flag and ignores the result; for a town the place key is 0, for a
			 * place the town key is 0.
			 */
			private static class BeenWantAsyncTask extends AsyncTask<Void, Void, Void> {
				private Explore explore;
				private boolean set;
				private String type;
				private int townKey;
				private String countryCode;
				private int placeKey;
				public BeenWantAsyncTask(Explore explore, String type, boolean set, int townKey, String countryCode, int placeKey) {
					this.explore = explore;
					this.type = type;
					this.set = set;
					this.townKey = townKey;
					this.countryCode = countryCode;
					this.placeKey = placeKey;
				}
				@Override
				protected Void doInBackground(Void... params) {
					explore.sendBeenWantRequest(set, type, townKey, countryCode, placeKey);
					return null;
				}
			}

			/**
			 * Sends a like or follow flag for a wall item and ignores the result.
			 */
			private static class LikeFollowAsyncTask extends AsyncTask<Void, Void, Void> {
				private Explore explore;
				private boolean set;
				private int itemKey;
				public LikeFollowAsyncTask(Explore explore, boolean set, int itemKey) {
					this.explore = explore;
					this.set = set;
					this.itemKey = itemKey;
				}
				@Override
				protected Void doInBackground(Void... params) {
					explore.setLikeFollow(set, itemKey);
					return null;
				}
			}

			/**
			 * Sends a photo rating flag and ignores the result.
			 */
			private static class RatePhotoAsyncTask extends AsyncTask<Void, Void, Void> {
				private Explore explore;
				private boolean set;
				private int photoKey;
				public RatePhotoAsyncTask(Explore explore, boolean set, int photoKey) {
					this.explore = explore;
					this.set = set;
					this.photoKey = photoKey;
				}
				@Override
				protected Void doInBackground(Void... params) {
					explore.setPhotoRate(set, photoKey);
					return null;
				}
			}
		}

		/**
		 * Reacts to search field edits: swaps the search icon for a delete icon once there is
		 * text, and picks which list the panel shows.
		 */
		public class TitleTextWatcher implements TextWatcher {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 0)
					destinationsTitleEditText.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ico_explore_search, 0, 0, 0);
				else 
					destinationsTitleEditText.setCompoundDrawablesWithIntrinsicBounds(
							0, 0, R.drawable.ico_explore_search_delete, 0);

				// More than two characters starts a search. Example: "pa" (2) shows featured,
				// "par" (3) searches "par".
				if (s.length() > 2) {
					setTopBarText(R.string.search_results);
					retained.setDestinationsList(ExploreSearchFragment.Content.SEARCH, s.toString());
				} else {
					setTopBarText(R.string.featured_destinations);
					retained.setDestinationsList(ExploreSearchFragment.Content.FEATURED, null);
				}
			}
		}

		/**
		 * Calls onDrawableTouch when a finger goes down on a TextView's right-hand compound
		 * drawable.
		 */
		public static abstract class RightDrawableClickListener implements View.OnTouchListener {
			/**
			 * Slack in pixels around the drawable so a touch just outside it still counts.
			 */
			private int offset = 10;
			public boolean onTouch(View v, MotionEvent event) {
				Drawable deleteDrawable = null;
				if (v instanceof TextView) {
					Drawable[] drawables = ((TextView)v).getCompoundDrawables();
					// getCompoundDrawables returns left, top, right and bottom, so index 2 is the
					// right-hand drawable; with none set the touch is ignored.
					if (drawables != null && drawables.length == 4)
						deleteDrawable = drawables[2];
				}

				if (event.getAction() == MotionEvent.ACTION_DOWN && deleteDrawable != null) {
					// The touch point is moved into the parent's coordinates by adding the view's
					// left and top edges.
					int x = (int) event.getX() + v.getLeft();
					int y = (int) event.getY() + v.getTop();
					Rect bounds = deleteDrawable.getBounds();

					// Example: right edge 400, drawable width 36, right padding 12: x must lie
					// between 354 and 398. Vertically it must fall in the padded height, widened
					// by 10 on each side.
					if (x >= (v.getRight() - bounds.width() - offset) && 
							x <= (v.getRight() - v.getPaddingRight() + offset) &&
							y >= (v.getPaddingTop() - offset) && y <= ((v.getHeight() - v.getPaddingBottom()) + offset)) {
						return onDrawableTouch();
					}
				}
				return false;
			}
			/**
			 * Its return value becomes onTouch's result, so true consumes the touch.
			 */
			public abstract boolean onDrawableTouch();
		}

		/**
		 * Serialised inside the retained object's bundle; holds the wall load state and the
		 * current destination.
		 */
		private static class Wall implements Serializable {
			public WallState state = WallState.NO_CONTENT;
			public Status status = Status.NONE;
			/**
			 * Starts as an empty destination, so reads of the current destination before any load
			 * do not meet null.
			 */
			private Destination current = Destination.Builder.createEmptyDestination();

			public Destination getCurrentDestination() {
				return current;
			}

			/**
			 * Each assignment also numbers the items and saves the destination as the chosen
			 * location, so calling this has a lasting effect beyond the field.
			 */
			public void setCurrentDestination(Context context, Destination destination) {
				current = destination;
				current.setupListItemIndexes();
				Explore.saveChoosenLocation(context, destination);
			}

			public DestinationItem getDestinationItem(int index) {
				return current.getListItem(index);
			}
		}

		/**
		 * One list of destinations for the panel, with its load state; a new one starts empty in
		 * NO_CONTENT.
		 */
		private static class DestinationList implements Serializable {
			public DestinationState state;
			public ArrayList<Destination> list;
			public ExploreSearchFragment.Content content;
			/**
			 * Written by the search list's scroll listener with the first visible row.
			 */
			public int listPosition;
			public DestinationList(ExploreSearchFragment.Content content) {
				this.state = DestinationState.NO_CONTENT;
				this.list = new ArrayList<Destination>();
				this.content = content;
			}
		}

		/**
		 * Receives actions from wall widgets. Navigation tracks the click, saves state to the
		 * activity and then switches screens; flag actions only track the click and send a
		 * request.
		 */
		private class ExploreListener implements DestinationItem.DestinationItemListener {
			public void refreshView(View view) {
				// Redraws the whole fragment view rather than the given row.
				getView().invalidate();
			}
			public void showProfile(int memberKey) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"show_profile_from_widget");
				// State must be saved before each switch, so returning here restores the wall
				// instead of loading again.
				saveDataToActivity(generateSaveState());
				fragmentSwitcher.showProfile(memberKey);
			}
			public void showAlbum(int ownerKey, int albumKey, String albumName) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"show_album_from_widget");
				Bundle extras = new Bundle();
				extras.putInt("album_key", albumKey);
				extras.putInt("owner_key", ownerKey);
				extras.putString("album_name", albumName);
				// An album opened from the wall has no type or known size, so both are passed
				// empty.
				extras.putString("album_type", "");
				extras.putInt("album_size", 0);
				saveDataToActivity(generateSaveState());
				fragmentSwitcher.showPhotoAlbum(extras);
			}
			public void showDestinationDetails(int key, String countryCode, String photoUrl, String name, String notes, String type, String title) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"show_destination_from_widget");
				Bundle extras = new Bundle();
				extras.putInt("key", key);
				extras.putString("country_code", countryCode);
				extras.putString("photo_url", photoUrl);
				extras.putString("name", name);
				extras.putString("notes", notes);
				extras.putString("type", type);
				extras.putString("comments_title", title);
				saveDataToActivity(generateSaveState());
				fragmentSwitcher.showExploreComments(extras);
			}
			/**
			 * Widget toggles do not change the current destination's flags or refresh the top
			 * buttons; they only send the request.
			 */
			public void setBeenOnDestination(boolean set, int townKey, String countryCode) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"set_destination_been_from_widget:" + set);
				retained.sendBeenWantRequest(CODE_BEEN, set, townKey, countryCode, 0);
			}
			public void setWantToGoOnDestination(boolean set, int townKey, String countryCode) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"set_destination_want_from_widget:" + set);
				retained.sendBeenWantRequest(CODE_WANT, set, townKey, countryCode, 0);
			}
			public void showPlaceDetails(int key, String countryCode, String photoUrl, String name, String notes, String type, String title) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"show_place_details_from_widget");
				Bundle extras = new Bundle();
				extras.putInt("key", key);
				extras.putString("country_code", countryCode);
				extras.putString("photo_url", photoUrl);
				extras.putString("name", name);
				extras.putString("notes", notes);
				extras.putString("type", type);
				extras.putString("comments_title", title);
				saveDataToActivity(generateSaveState());
				fragmentSwitcher.showExploreComments(extras);
			}
			/**
			 * Places are sent with town key 0 and their place key.
			 */
			public void setBeenOnPlace(boolean set, int placeKey, String countryCode) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"set_place_been_from_widget:" + set);
				retained.sendBeenWantRequest(CODE_BEEN, set, 0, countryCode, placeKey);
			}
			public void setWantToGoOnPlace(boolean set, int placeKey, String countryCode) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"set_place_want_from_widget:" + set);
				retained.sendBeenWantRequest(CODE_WANT, set, 0, countryCode, placeKey);
			}
			public void showQuestionDetails(int key, int memberKey, String title, String photoUrl, String name, String profilePhotoUrl, String text, int likeCounter, int commentsCounter, String type, boolean isLiked, int listIndex) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"show_question_from_widget");
				Bundle extras = new Bundle();
				extras.putInt("key", key);
				extras.putInt("member_key", memberKey);
				extras.putString("title", title);
				extras.putString("photo_url", photoUrl);
				// The current destination's title icon goes along with the item's own data.
				extras.putString("flag_url", retained.wall.getCurrentDestination().getTitleIconUrl());
				extras.putString("name", name);
				extras.putString("profile_photo_url", profilePhotoUrl);
				extras.putString("text", text);
				extras.putInt("like_counter", likeCounter);
				extras.putInt("comments_counter", commentsCounter);
				extras.putString("type", type);
				extras.putBoolean("is_liked", isLiked);
				extras.putInt("item_index", listIndex);
				saveDataToActivity(generateSaveState());
				fragmentSwitcher.showExploreTipsQuestions(extras);

			}
			public void setFollowQuestion(boolean set, int itemKey) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"set_follow_question_from_widget:" + set);
				retained.sendLikeFollowRequest(set, itemKey);
			}
			public void showQuestionAnswer(int itemKey, String photoUrl, String name, String notes, String type, int listIndex, String title) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"set_answer_question_from_widget");

				Bundle extras = new Bundle();
				extras.putInt("key", itemKey);
				// Answers and comments opened from an item pass an empty country code.
				extras.putString("country_code", "");
				extras.putString("photo_url", photoUrl);
				extras.putString("name", name);
				extras.putString("notes", notes);
				extras.putString("type", type);
				extras.putInt("item_index", listIndex);
				extras.putString("comments_title", title);
				saveDataToActivity(generateSaveState());
				fragmentSwitcher.showExploreComments(extras);
			}
			public void showTipDetails(int key, int memberKey, String title, String photoUrl, String name, String profilePhotoUrl, String text, int likeCounter, int commentsCounter, String type, boolean isLiked, int listIndex) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"show_tip_from_widget");
				Bundle extras = new Bundle();
				extras.putInt("key", key);
				extras.putInt("member_key", memberKey);
				extras.putString("title", title);
				extras.putString("photo_url", photoUrl);
				extras.putString("flag_url", retained.wall.getCurrentDestination().getTitleIconUrl());
				extras.putString("name", name);
				extras.putString("profile_photo_url", profilePhotoUrl);
				extras.putString("text", text);
				extras.putInt("like_counter", likeCounter);
				extras.putInt("comments_counter", commentsCounter);
				extras.putString("type", type);
				extras.putBoolean("is_liked", isLiked);
				extras.putInt("item_index", listIndex);
				saveDataToActivity(generateSaveState());
				fragmentSwitcher.showExploreTipsQuestions(extras);
			}
			public void setLikeTip(boolean set, int itemKey) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"set_like_tip_from_widget:" + set);
				retained.sendLikeFollowRequest(set, itemKey);
			}
			public void showTipComments(int itemKey, String photoUrl, String name, String notes, String type, int listIndex, String title) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"show_tip_comments_from_widget");

				Bundle extras = new Bundle();
				extras.putInt("key", itemKey);
				extras.putString("country_code", "");
				extras.putString("photo_url", photoUrl);
				extras.putString("name", name);
				extras.putString("notes", notes);
				extras.putString("type", type);
				extras.putInt("item_index", listIndex);
				extras.putString("comments_title", title);
				saveDataToActivity(generateSaveState());
				fragmentSwitcher.showExploreComments(extras);
			}
			public void showPhoto(Photo photo, String albumName, boolean isRated, int itemIndex, int inGalleryIndex) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"show_photo_from_widget");
				// A single photo is opened as a one-photo album at position 0.
				ArrayList<Photo> photos = new ArrayList<Photo>();
				photos.add(photo);
				Bundle extras = new Bundle();
				extras.putSerializable("photos", photos);
				extras.putInt("position", 0);
				extras.putString("album_name", albumName);
				extras.putInt("album_size", 1);
				extras.putString("album_type", "");
				extras.putInt("album_key", 0);
				extras.putInt("owner_key", photo.owner_key);
				extras.putBoolean("is_liked", isRated);
				extras.putInt("item_index", itemIndex);
				extras.putInt("in_gallery_index", inGalleryIndex);
				saveDataToActivity(generateSaveState());
				fragmentSwitcher.showPhotoPreview(extras);
			}
			public void showPhotoComments(Photo photo, int itemIndex) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"show_photo_comments_from_widget");
				Bundle bundle = new Bundle();
				bundle.putInt("photo_key", photo.photo_key);
				bundle.putString("photo_url", photo.photo_url);
				// The owner's full name is built from forename and surname.
				bundle.putString("owner_name", photo.owner_forename + " " + photo.owner_surname);
				bundle.putString("photo_note", photo.note);
				bundle.putInt("item_index", itemIndex);
				saveDataToActivity(generateSaveState());
				fragmentSwitcher.showComments(bundle);
			}
			public void setLikeToPhoto(boolean set, Photo photo) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE, Stats.EventAction.CLICK,
						"set_like_photo_from_widget:" + set);
				retained.sendPhotoRateRequest(set, photo.photo_key);
			}
			public void showMap(Double lat, Double lon, int zoomLevel) {
				// With either coordinate missing, nothing is saved and the map is not opened.
				if (lat != null && lon != null) {
					Bundle extras = new Bundle();
					extras.putDouble("lat", lat);
					extras.putDouble("lon", lon);
					extras.putInt("zoom", zoomLevel);
					saveDataToActivity(generateSaveState());
					fragmentSwitcher.showExploreMap(extras);
				}
			}
			public void displayVIPUpgradeDialog() {
				// Opens VIP benefits only if the user confirms the message box.
				WCommon.showMessageBox(getActivity(), true, "WAYN VIP", "Upgrade your account to see who has rated your photos", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saveDataToActivity(generateSaveState());
						fragmentSwitcher.showVipBenefits();
					}
				}, null);
			}
			@Override
			public void showPhotoRateBars(Bundle data) {
				// The rating data bundle from the widget is passed on as it is.
				saveDataToActivity(generateSaveState());
				fragmentSwitcher.showRatesBars(data);
			}
		}

		/**
		 * Cached views of a destination row, kept as the row's tag.
		 */
		public static class DestinationListItemViewHolder {
			public ImageView icon;
			public TextView destination;
		}

		public static class AnimationManager {
			private Animation topSlideIn;
			private Animation topSlideOut;
			private Animation searchFadeIn;
			private Animation searchFadeOut;
			private Animation bottomSlideIn;
			private Animation bottomSlideOut;

			public AnimationManager(Context context) {
				topSlideIn = AnimationUtils.loadAnimation(context, R.anim.top_slide_in);
				topSlideOut = AnimationUtils.loadAnimation(context, R.anim.top_slide_out);
				searchFadeIn = AnimationUtils.loadAnimation(context, R.anim.explore_search_fade_in);
				searchFadeOut = AnimationUtils.loadAnimation(context, R.anim.explore_search_fade_out);
				bottomSlideIn = AnimationUtils.loadAnimation(context, R.anim.bottom_slide_in);
				bottomSlideOut = AnimationUtils.loadAnimation(context, R.anim.bottom_slide_out);
			}

			/**
			 * Each method animates only when visibility really changes, so the repeated calls from
			 * scroll events and refreshes do not restart an animation.
			 */
			public void show_topSlideIn(View view) {
				if (view.getVisibility() != View.VISIBLE) {
					view.startAnimation(topSlideIn);
					view.setVisibility(View.VISIBLE);
				}
			}

			public void hide_topSlideOut(View view) {
				if (view.getVisibility() != View.GONE) {
					view.startAnimation(topSlideOut);
					view.setVisibility(View.GONE);
				}
			}

			public void show_searchFadeIn(View view) {
				if (view.getVisibility() != View.VISIBLE) {
					view.startAnimation(searchFadeIn);
					view.setVisibility(View.VISIBLE);
				}
			}

			public void hide_searchFadeOut(View view) {
				if (view.getVisibility() != View.GONE) {
					view.startAnimation(searchFadeOut);
					view.setVisibility(View.GONE);
				}
			}

			public void show_bottomSlideIn(View view) {
				if (view.getVisibility() != View.VISIBLE) {
					view.startAnimation(bottomSlideIn);
					view.setVisibility(View.VISIBLE);
				}
			}

			public void hide_bottomSlideOut(View view) {
				if (view.getVisibility() != View.GONE) {
					view.startAnimation(bottomSlideOut);
					view.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Adapter for destinations list view
		 */
		public class DestinationsAdapter extends ArrayAdapter<Destination> {

			/**
			 * Starts with its own empty list; setupDestinationsAdapter fills it.
			 */
			public DestinationsAdapter(Context context) {
				super(context, 0, new ArrayList<Destination>());
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				DestinationListItemViewHolder holder;
				// Rows are inflated once and reused through the holder tag, so lookups and font
				// setup happen only for new rows.
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) 
							getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.item_explore_search, null);

					holder = new DestinationListItemViewHolder();
					holder.icon        = (ImageView) convertView.findViewById(R.id.explore_search_list_item_icon);
					holder.destination = (TextView)  convertView.findViewById(R.id.explore_search_list_item_destination);
					WCommon.setMediumFont(holder.destination);
					convertView.setTag(holder);
				} else {
					holder = (DestinationListItemViewHolder) convertView.getTag();
				}

				Destination dest = getItem(position);
				holder.destination.setText(dest.getDestinationString());
				// The image request is tied to this row's view, and the icon's current width is
				// passed as the target width.
				AQuery aq = new AQuery(getActivity()).recycle(convertView);
				int imgWidth = holder.icon.getWidth();
				String imgUrl = dest.getIconUrl();
				aq.id(holder.icon).image(imgUrl, true, true, imgWidth, R.drawable.pic_nophoto);
				return convertView;
			}
		}

		/**
		 * Adapter for explore wall list view
		 */
		public class WallAdapter extends ArrayAdapter<DestinationItem> {
			/**
			 * Starts empty; setupWallAdapter fills it from the current destination.
			 */
			public WallAdapter(Context context) {
				super(context, 0, new ArrayList<DestinationItem>());
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				WallWidget wallView;
				// A new row is inflated and all its parts gathered into a holder given to the
				// widget; the WallWidget itself becomes the tag, so reused rows get it back from
				// getTag.
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) 
							getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.item_explore_wall, null);

					wallView = (WallWidget) view.findViewById(R.id.wall_item);
					WallWidget.WallWidgetHolder holder = new WallWidget.WallWidgetHolder();
					holder.mainImage = (TopCropImageView) view.findViewById(R.id.mainpic);
					holder.topTextContainer = (RelativeLayout) view.findViewById(R.id.wall_top_text_container);
					holder.topTextText      = (TextView)       view.findViewById(R.id.wall_top_text_text);
					holder.topTextIcon      = (ImageView)      view.findViewById(R.id.wall_top_text_icon);
					holder.profilePicture          = (ImageView)       view.findViewById(R.id.profilepic);
					holder.profilePictureContainer = (RelativeLayout)  view.findViewById(R.id.profilepic_container);
					holder.name                    = (TextView)        view.findViewById(R.id.member_name);
					holder.description             = (TextView)        view.findViewById(R.id.description);
					holder.date                    = (TextView)        view.findViewById(R.id.date);
					holder.buttonLeft   = (WallWidgetActionButton) view.findViewById(R.id.button_left);
					holder.buttonMiddle = (WallWidgetActionButton) view.findViewById(R.id.button_middle);
					holder.buttonRight  = (WallWidgetActionButton) view.findViewById(R.id.button_right);
					holder.loader       = (RelativeLayout)         view.findViewById(R.id.itemLoading);
					holder.gallery      = (Gallery)                view.findViewById(R.id.gallery_view);

					WCommon.setLightFont(holder.topTextText);
					WCommon.setMediumFont(holder.name);
					WCommon.setLightFont (holder.description);
					WCommon.setLightFont (holder.date);
					wallView.setHolder(holder);
					view.setTag(wallView);
				} else {
					wallView = (WallWidget) convertView.getTag();
				}
				// The listener and content are set on every bind because rows are reused for other
				// items.
				wallView.setDestinationItemListener(exploreListener);
				DestinationItem dest = getItem(position);
				wallView.initializeWith(getActivity(), dest,
						listQuery.recycle(wallView));
				return wallView;
			}
		}
}
