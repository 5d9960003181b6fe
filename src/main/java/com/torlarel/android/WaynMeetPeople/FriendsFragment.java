/*
 * Shows the member's friends and friend requests as two tabs, each drawn as a list or a grid,
 * paged from the server as the user scrolls, with a friend search and actions to accept, ignore or
 * remove. All tab data lives in a RetainedDataObject that is handed to setSaveObject on first
 * creation and read back with saved() afterwards, so lists and running tasks outlive the
 * fragment's views. A tab change goes through switchToTab and setCurrentTab to load, download and
 * DownloadAsyncTask, whose onPostExecute appends the page and calls back through refreshViews and
 * the adapter helpers. Typing in the action bar search field goes through TitleTextWatcher and
 * searchFriendWithDelay to SearchLauncher, which after one second starts GetSearchedAsyncTask to
 * fill the friends tab's secondary list. Async callbacks take the retained lock and check
 * isActive() before touching the fragment.
 */
package com.torlarel.android.WaynMeetPeople;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.torlarel.android.WaynMeetPeople.ExploreFragment.RightDrawableClickListener;
import com.torlarel.android.WaynMeetPeople.FriendsFragment.TabContent.InternalViewTag;
import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity.FragmentType;
import com.torlarel.android.WaynMeetPeople.lib.ContactList;
import com.torlarel.android.WaynMeetPeople.lib.Member;
import com.torlarel.android.WaynMeetPeople.lib.MembersList;
import com.torlarel.android.WaynMeetPeople.lib.MembersList.ListType;
import com.torlarel.android.WaynMeetPeople.lib.OpenApiReader;
import com.torlarel.android.WaynMeetPeople.lib.Person;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.Stats.EventAction;
import com.torlarel.android.WaynMeetPeople.lib.Stats.EventCategory;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WCommon.FragmentSwitcher.RetainDataException;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;

/**
 * Acts as the TabContentFactory for both tabs: createTabContent builds each tab's view from the
 * matching TabContent.
 */
public class FriendsFragment extends WaynFragment implements TabContentFactory {

	/**
	 * Option menu item ids, counted up from Menu.FIRST so each differs; onOptionsItemSelected
	 * switches on them.
	 */
	public static final int	MENU_ITEM_LIST = Menu.FIRST;
	public static final int	MENU_ITEM_GRID = Menu.FIRST + 1;
	public static final int	MENU_ITEM_INVITE = Menu.FIRST + 2;
	public static final int	MENU_ITEM_ACCEPT_ALL = Menu.FIRST + 3;
	public static final int	MENU_ITEM_SEARCH = Menu.FIRST + 4;
	
	/**
	 * Rows asked for per page. A page returning fewer rows than this stops the scroll listeners
	 * from asking for more, while a full page of 30 lets the next scroll to the end fetch another.
	 */
	public static final int PAGE_SIZE = 30;
	/**
	 * Wait before a typed search is sent; SearchLauncher runs the search only if the text did not
	 * change during the wait.
	 */
	public static final long SEARCH_CONNECTION_DELAY_MS = 1000;
	
	/**
	 * Search field inside the action bar's custom view; set only in SEARCH state and reset to null
	 * when the title bar comes back.
	 */
	private EditText editText;
	
	/**
	 * One adapter per tab, replaced by getAdapterForTab(tab, true) whenever the tab's active list
	 * or view mode may have changed.
	 */
	FriendItemAdapter friendsAdapter;
	FriendItemAdapter requestsAdapter;
	
	TabHost mTabHost;
	/**
	 * Bound to the activity here and recycled onto each row in getView to load profile photos.
	 */
	AQuery listAq;
	
	/**
	 * Serves as both the retained fragment tag and the key for saving data to the activity.
	 */
	private static final String retainedFragmentTag = "FriendsFragmentRetainedTag";
	
	/**
	 * Null until onActivityCreated creates or restores it, which is why onCreateOptionsMenu checks
	 * it.
	 */
	private RetainedDataObject retained;
	
	@Override
	public String getFragmentTitle() {
		return getResources().getString(R.string.friends_title);
	}
	
	@Override
	public String getRetainedFragmentTag() {
		return retainedFragmentTag;
	}
	
    @Override
    public String getDataSaveTag() {
    	return retainedFragmentTag;
    }
    
	/**
	 * Saves only the current tab's data plus the request statuses; the other tab is downloaded
	 * again when the fragment comes back.
	 */
	@Override
    public Bundle generateSaveState() {
		return retained.generateBundleFromTab(retained.getCurrentTab());
    }

	/**
	 * Back is consumed only while searching: it returns to the full friends list and the title
	 * bar. Otherwise false lets the caller handle it.
	 */
	@Override
	public boolean backPressed() {
		if (retained.getFriendsState() == FriendsListState.SEARCH) {
			retained.setFriendsState(FriendsListState.NORMAL);
			invalidateActionBar();
			refreshViews(retained.getCurrentTab(), true);
			return true;
		}
		return false;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // On first creation build fresh data; otherwise reuse the object from saved() so
        // downloaded lists, scroll position and running tasks carry over.
        if (isDataFragmentJustCreated()) {
    		retained = new RetainedDataObject();
    		setSaveObject(retained);
    		
    		retained.setupData();
    		
    		boolean tabFromBundle = false;
    		
            Bundle extras = getArguments();
            if (extras != null) {
            	// A show_requests argument opens the Requests tab. It is removed so the same
            	// arguments do not force that tab again when the fragment is rebuilt.
            	boolean showUnread = extras.getBoolean("show_requests", false);
            	if (showUnread) {
            		tabFromBundle = true;
            		retained.activeTab = retained.requests.tab;
            		extras.remove("show_requests");
            	}
            }

            if (!tabFromBundle) {
                try {
                    // Otherwise restore the tab saved by saveTabAndContentType before going to a
                    // profile or import screen; with nothing saved, or if loading fails, Friends
                    // is shown.
                    Bundle savedTab = loadDataFromActivityAndRemove();
                    
                    if (savedTab != null) {
            			retained.setupTabFromBundle(savedTab);
                    }
                    else {
                    	retained.activeTab = retained.friends.tab;
                    }
                }
                catch (RetainDataException e) {
                	retained.activeTab = retained.friends.tab;
                }
            }
        }
		else {
			retained = (RetainedDataObject)saved();
		}

        // Tabs are added here rather than in onCreateView because createTabContent reads retained,
        // which only now exists.
        setupMTabHost();
        
        // If the tab host already shows the wanted index, setCurrentTab would not fire the change
        // listener, so switchToTab is called directly; otherwise the listener calls it.
        int indexToSet = retained.getCurrentTab().tabIndex;
        if (mTabHost.getCurrentTab() == indexToSet) {
        	switchToTab(retained.getCurrentTab().tabId);
        }
        else {
        	mTabHost.setCurrentTab(indexToSet);
        }
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
	    listAq = new AQuery(context);
        View view = inflater.inflate(R.layout.friends_fragment, container, false);

    	
	  	mTabHost = (TabHost)view.findViewById(android.R.id.tabhost);

        // Required before adding tabs when the TabHost is found by id instead of hosted by a
        // TabActivity.
        mTabHost.setup();
        return view;
    }
    
    /**
     * Each tab spec is keyed by its ActiveTab text, which fromText maps back, and every tab change
     * is forwarded to switchToTab.
     */
    private void setupMTabHost() {
    	mTabHost.addTab(newTab(ActiveTab.FRIENDS.getText()));
    	mTabHost.addTab(newTab(ActiveTab.REQUESTS.getText()));
    	
    	mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
	        @Override
	        public void onTabChanged(String tabId) {
	           switchToTab(tabId);
	        }
	    });
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
        Stats.trackView(getActivity(), "Friends");
    	// Rebuilds the action bar for the current search state, which may have been set while the
    	// fragment was away.
    	invalidateActionBar();
    	
    	// A tab rebuilt while the screen was stopped loads now.
    	if (!retained.getCurrentTab().wasDownloaded)
    		retained.setCurrentTab(retained.activeTab);
    	// Shows whatever state the current tab is in and scrolls back to its saved first position.
    	refreshViews(retained.getCurrentTab(), true);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
    
	/**
	 * List and grid of one tab share a single new adapter, found by tag in this fragment's view.
	 * The adapter keeps the active list and view mode it was built with, so it must be rebuilt
	 * after either changes.
	 */
	public void setupAdapterForTab(TabContent tab) {
		View view = getView();
		ListView lv = (ListView)view.findViewWithTag(tab.listView.tag);
		GridView gv = (GridView)view.findViewWithTag(tab.gridView.tag);
		
		FriendItemAdapter adapter = getAdapterForTab(tab, true);
		lv.setAdapter(adapter);
		gv.setAdapter(adapter);
	}
	
	/**
	 * Only for pages appended to the same list object; if the list reference was replaced, use
	 * setupAdapterForTab.
	 */
	public void notifyAdapterForTab(TabContent tab) {
		FriendItemAdapter adapter = getAdapterForTab(tab, false);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * With recreateAdapter true, the tab's adapter field is replaced by a new one over the tab's
	 * current active list; with false the stored one is returned as is.
	 */
	private FriendItemAdapter getAdapterForTab(TabContent tab, boolean recreateAdapter) {
		FriendItemAdapter adapter;
		
		switch (tab.tab) {
			case FRIENDS:
				if (recreateAdapter) {
					friendsAdapter = new FriendItemAdapter(tab, false);
				}
				adapter = friendsAdapter;
				break;
			case REQUESTS:
				if (recreateAdapter) {
					requestsAdapter = new FriendItemAdapter(tab, true);
				}
				adapter = requestsAdapter;
				break;
			default:
				adapter = friendsAdapter;
		}
		
		return adapter;
	}
	
	/**
	 * Both tabs inflate the same layout with the same ids, so views are found by the per-tab tags
	 * set in createTabView. Exactly one of list, grid, loader and empty view is shown;
	 * SILENT_LOADING keeps content visible because the next page's spinner sits inside the last
	 * row.
	 */
	public void refreshViews(TabContent content, boolean updateSelection) {
		View parent = getView();
		ListView list = (ListView)parent.findViewWithTag(content.listView.tag);
		GridView grid = (GridView)parent.findViewWithTag(content.gridView.tag);
		LinearLayout loader = (LinearLayout)parent.findViewWithTag(content.loaderView.tag);
		LinearLayout empty = (LinearLayout)parent.findViewWithTag(content.emptyView.tag);
		
		switch(content.state) {
			case LOADING:
				list.setVisibility(View.GONE);
				grid.setVisibility(View.GONE);
				loader.setVisibility(View.VISIBLE);
				empty.setVisibility(View.GONE);
				break;
			case SILENT_LOADING:
			case CONTENT:
				switch (content.contentView) {
					case LIST:
						list.setVisibility(View.VISIBLE);
						grid.setVisibility(View.GONE);
						loader.setVisibility(View.GONE);
						empty.setVisibility(View.GONE);
						list.invalidate();
						break;
					case GRID:
						list.setVisibility(View.GONE);
						grid.setVisibility(View.VISIBLE);
						loader.setVisibility(View.GONE);
						empty.setVisibility(View.GONE);
						break;
	    		}
				// firstPosition is kept current by the scroll listeners; paging passes false so
				// the list does not jump while rows are appended.
				if (updateSelection) {
	    			list.setSelection(content.firstPosition);
	    			grid.setSelection(content.firstPosition);
	    		}
	    		break;
			case EMPTY:
				list.setVisibility(View.GONE);
				grid.setVisibility(View.GONE);
				loader.setVisibility(View.GONE);
				empty.setVisibility(View.VISIBLE);
				break;
		}
		
		// The option items depend on the tab and its data, e.g. Accept all only shows on a
		// non-empty Requests tab.
		invalidateActionBarCommands();
	}
	
	public void invalidateActionBarCommands() {
		getSherlockActivity().supportInvalidateOptionsMenu();
	}
	
    /**
     * Swaps the action bar custom view: a search field in SEARCH state, otherwise the title.
     * Leaving search also clears the stored search text and hides the keyboard.
     */
    public void invalidateActionBar() {
    	invalidateActionBarCommands();
    	
		if (retained.getFriendsState() == FriendsListState.SEARCH) {
			getSherlockActivity().getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
			getSherlockActivity().getSupportActionBar().setCustomView(R.layout.explore_search_title);
			
			editText = (EditText)getSherlockActivity().getSupportActionBar().getCustomView().findViewById(R.id.explore_search_edit_text);
			editText.setHint("Friend name");
			editText.setOnTouchListener(new RightDrawableClickListener() {
				@Override
				public boolean onDrawableTouch() {
			        Stats.trackEvent(getActivity(), EventCategory.FRIENDS, EventAction.CLICK, "search_clear_text_drawable");
					editText.setText("");
					return false;
				}
			});
			editText.addTextChangedListener(new TitleTextWatcher(editText));
			
			// Refills the field with the stored text, passing it through TitleTextWatcher as if
			// typed.
			editText.setText(retained.actionBarSearchString);
		}
		else {
	    	getSherlockActivity().getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
	    	getSherlockActivity().getSupportActionBar().setCustomView(R.layout.action_bar);
	        TextView titleView = (TextView)getSherlockActivity().getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
	    	titleView.setText(getFragmentTitle());
			WCommon.setBoldFont(titleView);
	    	
			// Cleared so the next search starts from an empty field.
			retained.actionBarSearchString = "";
	    	editText = null;
	    	hideKeyboard();
		}
	}
	
	/**
	 * The title is both the tab tag and the indicator text; this fragment supplies the content
	 * through createTabContent.
	 */
	private TabSpec newTab(String title) {
		View tabview = createTabView(mTabHost.getContext(), title);

        TabSpec tabSpec = mTabHost.newTabSpec(title);
        tabSpec.setIndicator(tabview);
        tabSpec.setContent(this);
        return tabSpec;
    }

	private View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.messages_tab, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }
	
	/**
	 * TabHost passes the tab spec tag, which is the ActiveTab text, so fromText picks the matching
	 * TabContent.
	 */
	@Override
	public View createTabContent(String tag) {
	    return createTabView(tabContentFor(ActiveTab.fromText(tag)));
	}
	
	private TabContent tabContentFor(ActiveTab which) {
		return which == ActiveTab.REQUESTS ? retained.requests : retained.friends;
	}
	
	/**
	 * Inflates one copy of the tab layout per tab and stamps each child with that tab's tag so
	 * refreshViews can find it. The loader starts visible and the empty view hidden until the
	 * first download decides.
	 */
	private View createTabView(final TabContent content) {
	    View view = LayoutInflater.from(getActivity()).inflate(R.layout.friends_tab_content, null);

	    LinearLayout loader = (LinearLayout)view.findViewById(content.loaderView.resourceId);
	    loader.setTag(content.loaderView.tag);
	    loader.setVisibility(View.VISIBLE);
	    
	    LinearLayout empty = (LinearLayout)view.findViewById(content.emptyView.resourceId);
	    empty.setTag(content.emptyView.tag);
	    TextView emptyText = (TextView)empty.findViewById(R.id.no_friends_text);
		WCommon.setMediumFont(emptyText);
	    emptyText.setText(content.noResultsTextResId);
	    empty.setVisibility(View.INVISIBLE);

	    ListView list = (ListView)view.findViewById(R.id.friends_list);
	    list.setTag(content.listView.tag);
	    // Kept final so the scroll listeners update this tab's TabContent even when called while
	    // the other tab is current.
	    final ActiveTab tabKind = content.tab;
	    list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click branches on the current tab; Friends opens the profile pager over the
				// shown list.
				TabContent tab = retained.getCurrentTab();
				switch (tab.tab) {
				case FRIENDS:
			        Stats.trackEvent(getActivity(), EventCategory.FRIENDS, EventAction.CLICK, "friends_list_item");
					profileRedirect(position, ListType.FRIENDS);
					break;
				case REQUESTS:
					Stats.trackEvent(getActivity(), EventCategory.FRIENDS, EventAction.CLICK, "friend_requests_list_item");
					// Saved before navigating so onActivityCreated can restore this tab, its list
					// and scroll position on return.
					saveTabAndContentType();
					
					ListType listType = ListType.FRIEND_REQUESTS;
			        // A covered row is an already answered request, so it opens the plain profile
			        // by member key rather than the requests pager.
			        ViewHolder vh = (ViewHolder)view.getTag();
			        if (vh != null && vh.isCovered) {
			        	listType = ListType.FRIENDS;
			        }
			        
			        switch (listType) {
			        case FRIENDS:
			        	fragmentSwitcher.showProfile(retained.requests.list.get(position).member_key());
			        	break;
			        case FRIEND_REQUESTS:
						fragmentSwitcher.showProfileWithPeopleList(position, tab.getActiveList(), listType, FragmentType.FRIENDS);
						break;
			        default:
						fragmentSwitcher.showProfileWithPeopleList(position, tab.getActiveList(), ListType.FRIEND_REQUESTS, FragmentType.FRIENDS);
						break;	        
			        }
					break;
				}
			}
		});
	    // Records the first visible row for later restore, and when the last row comes into view
	    // asks for the next page. Skipped while the current tab shows search results, which are
	    // not paged.
	    list.setOnScrollListener(new OnScrollListener() {
	    	// The last firstVisibleItem that triggered a page. onScroll fires repeatedly at the
	    	// same spot, and this stops a second request there; it stays -1 while row 0 is first,
	    	// leaving add's isBeingDownloaded check to guard.
	    	private int priorFirst = -1;
	    	
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				TabContent content = tabContentFor(tabKind);
				if (!retained.getCurrentTab().useSecondaryList) {
		    		if (visibleItemCount != 0) {
		    			// visibleItemCount is 0 during layout, and skipping keeps the last good
		    			// position.
		    			content.firstPosition = firstVisibleItem;
		    		}
		    		// we need some magic to prevent downloading twice upon scroll
		    		if (firstVisibleItem < totalItemCount) {
		    			// The end is reached when first plus visible equals total, e.g. 24 + 6 ==
		    			// 30 with 30 rows.
		    			if (firstVisibleItem + visibleItemCount == totalItemCount) {
			    			if (firstVisibleItem != priorFirst) {
				    			// recordCount is the size of the last page only, e.g. a last page
				    			// of 12 rows stops paging, while 30 lets it go on.
				    			if (content.recordCount >= PAGE_SIZE) {
				    				retained.add(content);
				    				
				    	    		if (firstVisibleItem > 0) {
				    	    			priorFirst = firstVisibleItem;
				    	    		}
				    	    		
				    	    		// Shows the spinner in the last visible row; getView hides it
				    	    		// again when that row is rebound.
				    	    		view.getChildAt(visibleItemCount - 1).findViewById(R.id.itemLoading).setVisibility(View.VISIBLE);
				    			}
			    			}
		    			}
		    		}
				}
			}
		});

	    GridView grid = (GridView)view.findViewById(content.gridView.resourceId);
	    grid.setTag(content.gridView.tag);
	    grid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TabContent tab = retained.getCurrentTab();
				switch (tab.tab) {
				case FRIENDS:
			        Stats.trackEvent(getActivity(), EventCategory.FRIENDS, EventAction.CLICK, "friends_grid_item");
					profileRedirect(position, ListType.FRIENDS);
					break;
				case REQUESTS:
					Stats.trackEvent(getActivity(), EventCategory.FRIENDS, EventAction.CLICK, "friend_requests_grid_item");
					
					saveTabAndContentType();
					
					ListType listType = ListType.FRIEND_REQUESTS;
			        ViewHolder vh = (ViewHolder)view.getTag();
			        if (vh != null && vh.isCovered) {
			        	listType = ListType.FRIENDS;
			        }
			        
			        switch (listType) {
			        case FRIENDS:
			        	fragmentSwitcher.showProfile(retained.requests.list.get(position).member_key());
			        	break;
			        case FRIEND_REQUESTS:
						fragmentSwitcher.showProfileWithPeopleList(position, tab.getActiveList(), listType, FragmentType.FRIENDS);
						break;
			        default:
						fragmentSwitcher.showProfileWithPeopleList(position, tab.getActiveList(), ListType.FRIEND_REQUESTS, FragmentType.FRIENDS);
						break;	        
			        }
					break;
				}
			}
		});
	    // Same paging rule as the list listener, with its own priorFirst.
	    grid.setOnScrollListener(new OnScrollListener() {
	    	private int priorFirst = -1;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				TabContent content = tabContentFor(tabKind);
				if (!retained.getCurrentTab().useSecondaryList) {
		    		if (visibleItemCount != 0) {
		    			content.firstPosition = firstVisibleItem;
		    		}
		    		// we need some magic to prevent downloading twice upon scroll
		    		if (firstVisibleItem < totalItemCount) {
		    			if (firstVisibleItem + visibleItemCount == totalItemCount) {
			    			if (firstVisibleItem != priorFirst) {
				    			if (content.recordCount >= PAGE_SIZE) {
				    				retained.add(content);
				    				
				    	    		if (firstVisibleItem > 0) {
				    	    			priorFirst = firstVisibleItem;
				    	    		}
				    	    		
				    	    		View item = view.getChildAt(visibleItemCount - 1);
				    				// The cell's content is hidden while its spinner shows;
				    				// getView makes the background visible again on rebind.
				    				item.findViewById(R.id.background).setVisibility(View.GONE);
				    				item.findViewById(R.id.itemLoading).setVisibility(View.VISIBLE);
				    			}
			    			}
		    			}
		    		}
				}
			}
		});
	    
	    // Binds the tab's active list as it is when the tab view is built.
	    FriendItemAdapter adapter = getAdapterForTab(content, true);
	    list.setAdapter(adapter);
	    grid.setAdapter(adapter);
		
		// Long press on rows of either view opens onCreateContextMenu.
		registerForContextMenu(list);
		registerForContextMenu(grid);
		
	    return view;
	}
	
	/**
	 * Logs an impression and makes the tab current; setCurrentTab either starts the first download
	 * or rebinds data already held, and leaving Friends ends any search.
	 */
	public void switchToTab(String tabTag) {
		ActiveTab tab = ActiveTab.fromText(tabTag);
        Stats.trackEvent(getActivity(), EventCategory.FRIENDS, EventAction.IMPRESSION, tab.getStatsName());
        
    	retained.setCurrentTab(ActiveTab.fromText(tabTag));
    	invalidateActionBar();
	}
	
	/**
	 * In search state no items are added, leaving the bar to the search field. Search appears only
	 * on Friends and Accept all only on a non-empty Requests tab.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (retained != null && retained.getFriendsState() == FriendsListState.NORMAL) {
			if (retained.activeTab == ActiveTab.FRIENDS) {
				menu.add(Menu.NONE, MENU_ITEM_SEARCH, 0, "Search").setIcon(R.drawable.ico_explore_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			menu.add(Menu.NONE, MENU_ITEM_INVITE, 0, "Invite").setIcon(R.drawable.top_find_friends).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (retained.activeTab == ActiveTab.REQUESTS && !retained.requests.isEmpty()) {
				menu.add(Menu.NONE, MENU_ITEM_ACCEPT_ALL, 0, "Accept all").setIcon(R.drawable.ico_select_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Holds the retained lock so async callbacks cannot change tab data in the middle of this
		// update.
		synchronized(retained.lock()) {
			boolean consumed = false;
			// LIST, GRID and SEARCH fall through to the shared block below; viewToSet stays LIST
			// for SEARCH, so starting a search also shows the list view.
			TabContentView viewToSet = TabContentView.LIST;
			
			switch (item.getItemId()) {
			case MENU_ITEM_LIST:
		        Stats.trackEvent(getActivity(), EventCategory.FRIENDS, EventAction.CLICK, "menu_list");
				consumed = true;
				viewToSet = TabContentView.LIST;
				break;
			case MENU_ITEM_GRID:
		        Stats.trackEvent(getActivity(), EventCategory.FRIENDS, EventAction.CLICK, "menu_grid");
				consumed = true;
				viewToSet = TabContentView.GRID;
				break;
			case MENU_ITEM_INVITE:
		        Stats.trackEvent(getActivity(), EventCategory.FRIENDS, EventAction.CLICK, "menu_invite");
				Bundle extras = new Bundle();
				extras.putBoolean("device_import", true);
				extras.putString("service_name", "mobile_device_android");
				extras.putBoolean("find_device_contacts", true);
				
				// Saved so this tab is restored when coming back from the import screen.
				saveTabAndContentType();
				
				fragmentSwitcher.showImportResults(extras);
				return true;
			
			case MENU_ITEM_ACCEPT_ALL:
		        Stats.trackEvent(getActivity(), EventCategory.FRIENDS, EventAction.CLICK, "menu_accept_all");
				// Shows the loader on the Requests tab and starts AcceptAllAsyncTask.
				retained.acceptAll();
				return true;
			case MENU_ITEM_SEARCH:
		        Stats.trackEvent(getActivity(), EventCategory.FRIENDS, EventAction.CLICK, "menu_search");
				retained.setFriendsState(FriendsListState.SEARCH);
				consumed = true;
				
				invalidateActionBar();
				// Called after invalidateActionBar because editText only exists once the search
				// bar is built.
				showKeyboard();
				break;
			}
			
			if (consumed) {
				// Both tabs share one view mode, so switching tabs keeps list or grid.
				retained.friends.contentView = viewToSet;
				retained.requests.contentView = viewToSet;

				// The adapter reads its view mode once at construction and inflates a different
				// row layout for grid, so it must be rebuilt here.
				setupAdapterForTab(retained.getCurrentTab());
				refreshViews(retained.getCurrentTab(), true);
			}
			else {
				return super.onOptionsItemSelected(item);
			}
			
	    	return true;
		}
	}
	

	/**
	 * Item ids for the long-press menu, all added with group Menu.NONE, which
	 * onContextItemSelected checks.
	 */
	private static final int MENU_ITEM_GO_TO_PROFILE = 1;
	private static final int MENU_ITEM_REMOVE_FROM_FRIENDS = 2;
	private static final int MENU_ITEM_ACCEPT_FRIEND_REQUEST = 3;
	private static final int MENU_ITEM_IGNORE_FRIEND_REQUEST = 4;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
        // getView sets each row's ViewHolder as its tag, carrying position, person and whether the
        // row is a request.
        ViewHolder holder = (ViewHolder)info.targetView.getTag();
        
        if (!holder.is_request) {
		    menu.setHeaderTitle("Friend");
			menu.add(Menu.NONE, MENU_ITEM_GO_TO_PROFILE, 0, "Go to member profile");
			menu.add(Menu.NONE, MENU_ITEM_REMOVE_FROM_FRIENDS, 0, "Remove from friends list");
        }
        else {
        	menu.setHeaderTitle("Friend request");
			menu.add(Menu.NONE, MENU_ITEM_GO_TO_PROFILE, 0, "Go to member profile");
			// An answered request only offers the profile.
			if (!holder.isCovered) {
				menu.add(Menu.NONE, MENU_ITEM_ACCEPT_FRIEND_REQUEST, 0, "Accept");
				menu.add(Menu.NONE, MENU_ITEM_IGNORE_FRIEND_REQUEST, 0, "Ignore");
			}
        }
	}
	
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
    	if (item.getGroupId() == Menu.NONE) { 
            AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
            ViewHolder holder = (ViewHolder)info.targetView.getTag();
            
            switch (item.getItemId()) {
            case MENU_ITEM_GO_TO_PROFILE:
            	TabContent tab = retained.getCurrentTab();
				switch (tab.tab) {
				case FRIENDS:
			        Stats.trackEvent(getActivity(), EventCategory.FRIENDS, EventAction.CLICK, "friends_item_context_menu");
					profileRedirect(holder.position, ListType.FRIENDS);
					break;
				case REQUESTS:
			        Stats.trackEvent(getActivity(), EventCategory.FRIENDS, EventAction.CLICK, "friend_requests_item_context_menu");
					saveTabAndContentType();

					ListType listType = ListType.FRIEND_REQUESTS;
					if (holder.isCovered) {
						listType = ListType.FRIENDS;
					}

					switch (listType) {
					case FRIENDS:
						// Answered request: open the plain profile by member key rather than the
						// requests pager.
						fragmentSwitcher.showProfile(retained.requests.list.get(holder.position).member_key());
						break;
					case FRIEND_REQUESTS:
						fragmentSwitcher.showProfileWithPeopleList(holder.position, tab.getActiveList(), listType, FragmentType.FRIENDS);
						break;
					default:
						fragmentSwitcher.showProfileWithPeopleList(holder.position, tab.getActiveList(), ListType.FRIEND_REQUESTS, FragmentType.FRIENDS);
						break;	        
					}
					break;
				}

		        
            	break;
            case MENU_ITEM_REMOVE_FROM_FRIENDS:
            	// The removal and its event run from the dialog's click listener, not when the
            	// menu item is picked.
            	WCommon.showMessageBox(getActivity(), true, "", "Are you sure you want to remove " + holder.person.forename() + " from your friends?", new DialogInterface.OnClickListener() {
        	        @Override
        	        public void onClick(DialogInterface dialog, int which) {
        		        Stats.trackEvent(getActivity(), EventCategory.FRIENDS, EventAction.CLICK, "remove_friend_context_menu");
        		        // deleteFriend shows the loader, and after the delete rebuilds and reloads
        		        // all tab data.
        		        retained.deleteFriend(holder.person.member_key());
        	        }
        	    }, null);
            	break;
            case MENU_ITEM_ACCEPT_FRIEND_REQUEST:
		        Stats.trackEvent(getActivity(), EventCategory.FRIENDS, EventAction.CLICK, "friend_request_accept_context_menu");
            	// setupListItemView records the action in requstsStatus, which requestAnswer then
            	// reads to decide what to send, so this order matters.
            	setupListItemView(holder, FriendRequestAction.ACCEPT);
            	retained.requestAnswer(holder.position);
            	
            	break;
            case MENU_ITEM_IGNORE_FRIEND_REQUEST:
		        Stats.trackEvent(getActivity(), EventCategory.FRIENDS, EventAction.CLICK, "friend_request_ignore_context_menu");
            	setupListItemView(holder, FriendRequestAction.IGNORE);
            	retained.requestAnswer(holder.position);
            	
            	break;
            }
    	}
    	
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the action in requstsStatus at the holder's position and shows the matching cover:
     * NONE shows the accept and ignore buttons, ACCEPT or IGNORE hide them behind a badge and mark
     * the row covered.
     */
    private void setupListItemView(ViewHolder holder, FriendRequestAction action) {
    	// list item views are recycled and while scrolling
    	// some of them can have uninitialized cover fields
    	if (holder.cover != null & holder.requestButtons != null) {
			// DownloadAsyncTask appends one PersonStatus per downloaded person to this list.
			PersonStatus ps = retained.requstsStatus.get(holder.position);
			ps.status = action;
			
			switch (action) {
			case NONE:
				holder.cover.setVisibility(View.GONE);
				holder.requestButtons.setVisibility(View.VISIBLE);
				holder.isCovered = false;
				break;
			case ACCEPT:
				holder.cover.setVisibility(View.VISIBLE);
				holder.coverAcceptedBadge.setVisibility(View.VISIBLE);
				holder.coverIgnoredBadge.setVisibility(View.GONE);
				holder.requestButtons.setVisibility(View.GONE);
				holder.isCovered = true;
				break;
			case IGNORE:
				holder.cover.setVisibility(View.VISIBLE);
				holder.coverAcceptedBadge.setVisibility(View.GONE);
				holder.coverIgnoredBadge.setVisibility(View.VISIBLE);
				holder.requestButtons.setVisibility(View.GONE);
				holder.isCovered = true;
				break;
			}
    	}
    }
    
	/**
	 * Collects the member keys of the chosen tab's active list and opens the profile pager at
	 * position among them, e.g. a click on row 2 of search results opens the third result with all
	 * result keys passed along. An unknown list type falls back to friends.
	 */
	private void profileRedirect(int position, ListType listType) {
		ArrayList<Integer> memberKeys = new ArrayList<Integer>();
		ArrayList<Person> searchlist;
		
		switch (listType) {
		case FRIENDS:
			searchlist = retained.friends.getActiveList();
			break;
		case FRIEND_REQUESTS:
			searchlist = retained.requests.getActiveList();
			break;
		default:
			searchlist = retained.friends.getActiveList();
			listType = ListType.FRIENDS;
			break;
		}

		for (int i=0; i<searchlist.size(); i++) {
			memberKeys.add(searchlist.get(i).member_key());
		}
		
		saveTabAndContentType();
		fragmentSwitcher.showProfile(position, memberKeys, listType, FragmentType.FRIENDS);
	}
	
    /**
     * Writes the current tab's bundle to the activity; onActivityCreated reads it back with
     * loadDataFromActivityAndRemove.
     */
    private void saveTabAndContentType() {
    	saveDataToActivity(generateSaveState());
    }
    
    private void showKeyboard() {
    	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Targets editText, so it is only called once invalidateActionBar has built the search
    	// field.
    	imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
    
	private void hideKeyboard() {
    	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Uses the fragment view's window token, which hides the keyboard whichever field had it.
    	imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
	
	/**
	 * Leaves search so the action bar is restored, then removes the retained fragment with
	 * commitAllowingStateLoss so removal still works after state has been saved. Returns null:
	 * nothing is handed back.
	 */
	@Override
	public Bundle fragmentWillBeRemovedFromManager() {
		retained.setFriendsState(FriendsListState.NORMAL);
		invalidateActionBar();

        if (getRetainedFragment() != null) {
        	FragmentManager fm = getFragmentManager();
            fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
        }
        
		return null;
	}
	
    // This is the Adapter being used to display the list's data
	public class FriendItemAdapter extends ArrayAdapter<Person> {
		/**
		 * True for the Requests adapter, whose rows take accept and ignore buttons and a cover
		 * from requstsStatus.
		 */
		boolean requests;

		boolean isGridView;
		/**
		 * The same reference ArrayAdapter was given, so pages added to it show after
		 * notifyDataSetChanged.
		 */
		ArrayList<Person> searchList;
		
		FriendItemAdapter(TabContent tab, boolean is_requests_adapter) {
			super(getActivity(), 0, tab.getActiveList());	// if arraylist is recereated we need to get new reference
			searchList = tab.getActiveList();
			requests = is_requests_adapter;
			isGridView = (tab.contentView == TabContentView.GRID);
        }

    	/**
    	 * Inflates a grid cell or a list row by isGridView and caches its child views in a
    	 * ViewHolder tag that recycled views reuse. Since views are recycled, every shown value is
    	 * reset on each bind: position, text, photo, icons, spinner, listeners and cover.
    	 */
    	@Override
        public View getView(int position, View convertView, ViewGroup parent) {
    	    View v = convertView;
    	    ViewHolder holder = null;

    	    if (v == null) {
    	    	if (isGridView) {
        			v = LayoutInflater.from(getActivity()).inflate(R.layout.whos_around_grid_item, null);
    	    	}
    	    	else {
    	    		v = LayoutInflater.from(getActivity()).inflate(R.layout.item_friend, null);
    	    	}
    	        
    	        holder = new ViewHolder();
    	        
    	        holder.background = (RelativeLayout)v.findViewById(R.id.background);
    	        holder.itemLoading = (LinearLayout)v.findViewById(R.id.itemLoading);
    	        
    	        holder.forename = (TextView)v.findViewById(R.id.forename);
    			WCommon.setVeryLightFont(holder.forename);
    	        holder.location = (TextView)v.findViewById(R.id.location);
    			WCommon.setVeryLightFont(holder.location);
    	        holder.profilepic = (ImageView)v.findViewById(R.id.profilepic);
    	        holder.vf_ico = (ImageView)v.findViewById(R.id.friends_virtual_ico);
    	        
    	        holder.requestButtons = (LinearLayout)v.findViewById(R.id.request_buttons);
    	        holder.acceptButton = (RelativeLayout)v.findViewById(R.id.accept_button);
    	        holder.acceptButtonImage = (ImageView)v.findViewById(R.id.button_accept);
    	        holder.acceptButtonImagePressed = (ImageView)v.findViewById(R.id.button_accept_pressed);
    	        
    	        holder.ignoreButton = (RelativeLayout)v.findViewById(R.id.ignore_button);
    	        holder.ignoreButtonImage = (ImageView)v.findViewById(R.id.button_ignore);
    	        holder.ignoreButtonImagePressed = (ImageView)v.findViewById(R.id.button_ignore_pressed);
    	        
    	        holder.cover = (RelativeLayout)v.findViewById(R.id.cover);
    	        holder.coverAcceptedBadge = (ImageView)v.findViewById(R.id.cover_badge_accepted);
    	        holder.coverIgnoredBadge = (ImageView)v.findViewById(R.id.cover_badge_ignored);
    	        holder.isCovered = false;
    	        
    	        v.setTag(holder);
    	    }
    	    else {
    	    	holder = (ViewHolder)v.getTag();
    	    }
    	    
        	Person person = searchList.get(position);
    	    
    	    holder.position = position;
    	    holder.person = person;
    	    
    	    holder.forename.setText(person.name());
    	    // The forename view carries the member key as its tag.
    	    holder.forename.setTag(Integer.valueOf(person.member_key()));
    	    
    	    // Location is town and country, or the country alone when town is empty, e.g. town
    	    // Leeds and country UK gives "Leeds, UK".
    	    String town = person.town();
		    if (town.length() == 0) {
		    	holder.location.setText(person.country_name());
		    }
		    else {
		    	holder.location.setText(town + ", " + person.country_name());
		    }
		    
	        // recycle ties the AQuery to this row so the photo load targets this row's image view.
	        AQuery aq = listAq.recycle(v);
	        String imgUrl = person.profile_photo();
	        // Round corners of 45 pixels and a placeholder image if the photo cannot be loaded.
	        int pixels = 45;
	        ImageOptions options = new ImageOptions();
	        options.round = pixels;
	        options.fallback = R.drawable.pic_nophoto;
	        aq.id(holder.profilepic).image(imgUrl, options);
	        
	        // A negative contact key shows the extra icon; it is hidden otherwise because the row
	        // may have shown it for another person.
	        if (person.contact_key() < 0) {
	        	holder.vf_ico.setVisibility(View.VISIBLE);
	        }
	        else {
	        	holder.vf_ico.setVisibility(View.GONE);
	        }

	        holder.background.setTag(holder);

	        // Clears the paging spinner a scroll listener may have set on this recycled row.
	        holder.itemLoading.setVisibility(View.GONE);
	        holder.background.setVisibility(View.VISIBLE);
	        
	        // A final copy for the listeners, which are set again on every bind so they act on
	        // this row's current position.
	        final ViewHolder itemHolder = holder;
	        
	        // findViewById returns null when the inflated layout lacks the button, so listeners
	        // are set only where it exists.
	        if (holder.acceptButton != null) {
		        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
				        Stats.trackEvent(getActivity(), EventCategory.FRIENDS, EventAction.CLICK, "friend_request_accept_inline");
		            	setupListItemView(itemHolder, FriendRequestAction.ACCEPT);
		            	retained.requestAnswer(itemHolder.position);
					}
				});
		        holder.acceptButton.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Swaps to the pressed image on down and back on up or cancel; returning
						// false lets the click listener still receive the click.
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:	// down
				            itemHolder.acceptButtonImage.setVisibility(View.INVISIBLE);
				            itemHolder.acceptButtonImagePressed.setVisibility(View.VISIBLE);
							break;
						
						case MotionEvent.ACTION_UP:	// up
						case MotionEvent.ACTION_CANCEL:	// cancel
				            itemHolder.acceptButtonImage.setVisibility(View.VISIBLE);
				            itemHolder.acceptButtonImagePressed.setVisibility(View.INVISIBLE);
							break;
						}
						return false;
					}
				});
	        }
	        
	        if (holder.ignoreButton != null) {
		        holder.ignoreButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
				        Stats.trackEvent(getActivity(), EventCategory.FRIENDS, EventAction.CLICK, "friend_request_ignore_inline");
		            	setupListItemView(itemHolder, FriendRequestAction.IGNORE);
		            	retained.requestAnswer(itemHolder.position);
					}
				});
		        holder.ignoreButton.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Same pressed-image swap as the accept button.
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:	// down
							itemHolder.ignoreButtonImage.setVisibility(View.INVISIBLE);
							itemHolder.ignoreButtonImagePressed.setVisibility(View.VISIBLE);
							break;
						
						case MotionEvent.ACTION_UP:	// up
						case MotionEvent.ACTION_CANCEL:	// cancel
							itemHolder.ignoreButtonImage.setVisibility(View.VISIBLE);
							itemHolder.ignoreButtonImagePressed.setVisibility(View.INVISIBLE);
							break;
						}
						return false;
					}
				});
	        }
	        
	        // Request rows take their cover from the stored status, so an answered request stays
	        // covered after scrolling; friend rows hide the buttons and cover left from a recycled
	        // request row.
	        if (requests) {
	        	holder.is_request = true;
	        	PersonStatus ps = retained.requstsStatus.get(position);
	        	setupListItemView(holder, ps.status);
	        }
	        else {
	        	holder.is_request = false;

	        	if (holder.requestButtons != null) {
		        	holder.requestButtons.setVisibility(View.GONE);
	        	}
	        	if (holder.cover != null) {
		        	holder.cover.setVisibility(View.GONE);
	        	}
	        	holder.isCovered = false;
	        }
	        
	        return v;
	    }
	}
    
	/**
	 * Cached child views and binding of one row; fields whose view is absent from the inflated
	 * layout stay null.
	 */
	public class ViewHolder {
		public Person person;
		public int position;
		
		public boolean is_request;
		
	    public TextView forename;
	    public TextView location;
		public RelativeLayout background;
	    public ImageView profilepic;
	    public LinearLayout itemLoading;
	    
	    public LinearLayout requestButtons;
	    public RelativeLayout acceptButton;
	    public ImageView acceptButtonImage;
	    public ImageView acceptButtonImagePressed;
	    public RelativeLayout ignoreButton;
	    public ImageView ignoreButtonImage;
	    public ImageView ignoreButtonImagePressed;

	    public ImageView vf_ico;
	    
	    public RelativeLayout cover;
	    /**
	     * True once a request is answered; routes clicks to the plain profile and limits the
	     * context menu.
	     */
	    public boolean isCovered;
	    public ImageView coverAcceptedBadge;
	    public ImageView coverIgnoredBadge;
	}
	
	/**
	 * text is both the tab label and the tab spec tag; statsName labels the tab's impression
	 * event.
	 */
	public enum ActiveTab {
	    FRIENDS("My friends", "friends_tab"),
	    REQUESTS("Friend requests", "friend_requests_tab");
	    
	    private final String text;
	    private final String statsName;
	    
	    private ActiveTab(String text, String statsName) {
	        this.text = text;
	        this.statsName = statsName;
	    }
	    
	    public String getText() {
	    	return text;
	    }
	    
	    public String getStatsName() {
	    	return statsName;
	    }
	    
	    /**
	     * Any text other than the two labels falls back to FRIENDS.
	     */
	    public static ActiveTab fromText(String name) {
	    	if (name.equals(FRIENDS.text)) {
	    		return FRIENDS;
	    	}
	    	else if (name.equals(REQUESTS.text)) {
	    		return REQUESTS;
	    	}
	    	
	    	return FRIENDS;
	    }
	}
	
	/**
	 * SEARCH means the friends tab shows search results from secondaryList.
	 */
	private enum FriendsListState {
		NORMAL,
		SEARCH
	}
	
	/**
	 * How the user answered one request; NONE means not yet.
	 */
	private enum FriendRequestAction {
		NONE,
		ACCEPT,
		IGNORE
	}
	
	private static class PersonStatus {
		FriendRequestAction status = FriendRequestAction.NONE;
	}
	
	/**
	 * All data and view state of one tab: the paged list, search results, view mode, loading
	 * state, scroll position, paging counters and the tags of its four views.
	 */
	public static class TabContent {
		public ActiveTab tab;
		public String tabId;
		public int tabIndex;
		
		public ArrayList<Person> list = new ArrayList<Person>();
		/**
		 * Search results, filled only for the friends tab by GetSearchedAsyncTask.
		 */
		public ArrayList<Person> secondaryList = new ArrayList<Person>();
		
		public TabContentView contentView = TabContentView.LIST;
		public TabState state = TabState.LOADING;
		/**
		 * First visible row, kept by the scroll listeners and used to restore the selection.
		 */
		public int firstPosition;

		/**
		 * Pages fetched so far; DownloadAsyncTask increments it before each request, so the first
		 * request asks for page 1.
		 */
		public int currentPage = 0;
		/**
		 * Number of rows in the last page, compared with PAGE_SIZE to decide if more pages exist.
		 */
		public int recordCount;
		
		/**
		 * isBeingDownloaded stops overlapping requests for this tab; wasDownloaded is set before
		 * the first load starts so it happens once.
		 */
		public boolean isBeingDownloaded = false;
		public boolean wasDownloaded = false;
		public boolean useSecondaryList = false;
		
		public InternalViewTag listView;
		public InternalViewTag gridView;
		public InternalViewTag loaderView;
		public InternalViewTag emptyView;

		public int noResultsTextResId;
		
		public TabContent(ActiveTab tab, String tabId, int tabIndex) {
			this.tab = tab;
			this.tabId = tabId;
			this.tabIndex = tabIndex;
		}
		
		public boolean isEmpty() {
			if (useSecondaryList) {
				return secondaryList.isEmpty();
			}
			else {
				return list.isEmpty();
			}
		}
		
		public ArrayList<Person> getActiveList() {
			if (useSecondaryList) {
				return secondaryList;
			}
			else {
				return list;
			}
		}
		
		/**
		 * Leaving search discards the results, so a new search starts empty.
		 */
		public void setListActive() {
			useSecondaryList = false;
			secondaryList.clear();
		}
		
		public void setSecondaryListActive() {
			useSecondaryList = true;
		}
		
		/**
		 * State and flags are not saved; setupTabFromBundle derives state from whether the list is
		 * empty.
		 */
		public Bundle generateBundle() {
        	Bundle bundle = new Bundle();
        	bundle.putSerializable("list", list);
        	bundle.putSerializable("sec_list", secondaryList);
        	bundle.putSerializable("content_view", contentView);
        	bundle.putInt("current_page", currentPage);
        	bundle.putInt("record_count", recordCount);
        	bundle.putInt("first_position", firstPosition);
        	
        	return bundle;
		}
		
		@SuppressWarnings("unchecked")
		public void initializeFromBundle(Bundle bundle) {
			list = (ArrayList<Person>)bundle.get("list");
			secondaryList = (ArrayList<Person>)bundle.get("sec_list");
			if (secondaryList == null) {
				secondaryList = new ArrayList<Person>();
			}
			contentView = (TabContentView)bundle.get("content_view");
			currentPage = bundle.getInt("current_page");
			recordCount = bundle.getInt("record_count");
			firstPosition = bundle.getInt("first_position");
		}
		
		/**
		 * A view's resource id in the tab layout and the unique tag stamped on it for lookup.
		 */
		public static class InternalViewTag {
			public int resourceId;
			public String tag;
			
			public InternalViewTag(int resourceId, String tag) {
				this.resourceId = resourceId;
				this.tag = tag;
			}
		}
	}
	
	/**
	 * Holds both tabs and runs all network work, reaching the fragment only through
	 * getTargetFragment; async callbacks take lock() and check isActive() before touching it.
	 */
	public static class RetainedDataObject extends WaynFragment.RetainedObject {
		public  ActiveTab activeTab = ActiveTab.FRIENDS;
		
		private TabContent friends;
		private TabContent requests;
		
		/**
		 * Request statuses by row position; replaced whenever the requests tab is rebuilt.
		 */
		private ArrayList<PersonStatus> requstsStatus = new ArrayList<PersonStatus>();
		private FriendsListState friendsState = FriendsListState.NORMAL;
		
		/**
		 * The last search started, cancelled before a newer one runs.
		 */
		private GetSearchedAsyncTask searchedAsyncTask;
		/**
		 * Latest search text asked for; SearchLauncher compares its own text with it.
		 */
		private String searchLetters = "";
		
		/**
		 * Text in the search field, kept so a rebuilt action bar can refill it.
		 */
		public String actionBarSearchString = "";
		
		/**
		 * Builds both tabs anew, discarding their lists and download flags, and ends any search.
		 */
		public void setupData() {
			setupFriendsData();
			friends.setListActive();
			
			setupRequestsData();
		}
		
		public void setupFriendsData() {
			// Tab index 0 matches the order tabs are added in setupMTabHost.
			friends = new TabContent(ActiveTab.FRIENDS, ActiveTab.FRIENDS.getText(), 0);
			friends.listView = new InternalViewTag(R.id.friends_list, "listFriends");
			friends.gridView = new InternalViewTag(R.id.friends_grid, "gridFriends");
			friends.loaderView = new InternalViewTag(R.id.friends_loader, "loaderFriends");
			friends.emptyView = new InternalViewTag(R.id.no_friends_content, "emptyFriends");
			friends.noResultsTextResId = R.string.friends_no_results_text;
			
			friendsState = FriendsListState.NORMAL;
		}
		
		public void setupRequestsData() {
			// Tab index 1, the second tab added in setupMTabHost; shares layout ids with friends
			// but not tags.
			requests = new TabContent(ActiveTab.REQUESTS, ActiveTab.REQUESTS.getText(), 1);
			requests.listView = new TabContent.InternalViewTag(R.id.friends_list, "listRequests");
			requests.gridView = new TabContent.InternalViewTag(R.id.friends_grid, "gridRequests");
			requests.loaderView = new InternalViewTag(R.id.friends_loader, "loaderRequests");
			requests.emptyView = new InternalViewTag(R.id.no_friends_content, "emptyRequests");
			requests.noResultsTextResId = R.string.friends_no_results_text_requests;
			requstsStatus = new ArrayList<PersonStatus>();
		}
		
		public TabContent getCurrentTab() {
			TabContent tabContent;
			
			switch (activeTab) {
				case FRIENDS:
			        tabContent = friends;
			        break;
				case REQUESTS:
			        tabContent = requests;
			        break;
				default:
			        tabContent = friends;
			        break;
			}
		    return tabContent;
		}
		
		/**
		 * Leaving Friends ends any search. The first visit to a tab marks it downloaded and loads
		 * page 1; later visits rebind the adapter and refresh views if the fragment is active.
		 */
		public void setCurrentTab(ActiveTab tab) {
			this.activeTab = tab;
			TabContent active = getCurrentTab();
			
			if (activeTab != ActiveTab.FRIENDS) {
				friends.setListActive();
				friendsState = FriendsListState.NORMAL;
			}
			
			if (!active.wasDownloaded) {
				active.wasDownloaded = true;
				load(active);
			}
			else {
				synchronized(lock()) {
					if (isActive()) {
						resetTargetAdapter(active);
						refreshTargetViews(active, true);
					}
				}
			}
		}

		/**
		 * Switches the friends tab between its full list and search results, then rebinds the
		 * current tab's adapter so the right list shows.
		 */
		public void setFriendsState(FriendsListState state) {
			friendsState = state;
			switch (state) {
				case NORMAL:
					friends.setListActive();
					break;
				case SEARCH:
					friends.setSecondaryListActive();
					break;
			}
			resetTargetAdapter(getCurrentTab());
		}
		
		public FriendsListState getFriendsState() {
			return friendsState;
		}
		
		/**
		 * Sets one view mode for both tabs and rebuilds the action bar if the fragment is active.
		 */
		public void setContentView(TabContentView contentView) {
			friends.contentView = contentView;
			requests.contentView = contentView;
			
			synchronized(lock()) {
				if (isActive()) {
					((FriendsFragment)getTargetFragment()).invalidateActionBar();
				}
			}
		}
		
		/**
		 * need_to_refresh is always false here, so setupTabFromBundle restores the data; request
		 * statuses are saved with every tab.
		 */
		public Bundle generateBundleFromTab(TabContent tab) {
        	Bundle bundle = tab.generateBundle();
        	bundle.putSerializable("active_tab", tab.tab);
        	bundle.putBoolean("need_to_refresh", false);
        	
        	bundle.putSerializable("requests_status", requstsStatus);
        	
        	return bundle;
		}
		
		@SuppressWarnings({ "unchecked" })
		public void setupTabFromBundle(Bundle savedTab) {
			ActiveTab activeTabValue = (ActiveTab)savedTab.get("active_tab");
			boolean needToRefresh = savedTab.getBoolean("need_to_refresh");
			TabContent tab = null;
			
			if (activeTabValue == null) {
				tab = friends;
			}
			else {
				switch (activeTabValue) {
				case FRIENDS:
					tab = friends;
					break;
				case REQUESTS:
					tab = requests;
					break;
				default:
					break;
				}
			}
			
			if (!needToRefresh && tab != null) {
				tab.initializeFromBundle(savedTab);
				tab.wasDownloaded = true;
				if (tab.getActiveList().isEmpty()) {
					tab.state = TabState.EMPTY;
				}
				else {
					tab.state = TabState.CONTENT;
				}
				setContentView(tab.contentView);
				setCurrentTab(tab.tab);
			}
			
			requstsStatus = (ArrayList<PersonStatus>)savedTab.getSerializable("requests_status");
		}
		
		public void refreshTargetViews(TabContent tab, boolean updateSelection) {
			((FriendsFragment)getTargetFragment()).refreshViews(tab, updateSelection);
		}
		
		public void resetTargetAdapter(TabContent tab) {
			((FriendsFragment)getTargetFragment()).setupAdapterForTab(tab);
		}
		
		public void notifyTargetAdapter(TabContent tab) {
			((FriendsFragment)getTargetFragment()).notifyAdapterForTab(tab);
		}
		
		/**
		 * Sends the stored action for the request at position: ACCEPT passes the contact key,
		 * IGNORE its negation, NONE sends nothing, e.g. contact key 17 sends 17 to accept or -17
		 * to ignore. The request stays in the list, shown covered.
		 */
		public void requestAnswer(int position) {
        	Context c = getTargetFragment().getActivity().getApplicationContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        	WaynConnector connector = new WaynConnector(sp, "Friends");
        	
        	Person p = requests.getActiveList().get(position);
        	PersonStatus ps = requstsStatus.get(position);
        	
        	int memberKey = p.member_key();
        	String contactName = p.forename();
        	int notificationKey = 0;
        	boolean connect = false;
        	
			switch (ps.status) {
				case NONE:
					connect = false;
					break;
				case ACCEPT:
			        notificationKey = p.contact_key();
					connect = true;
					break;
				case IGNORE:
					notificationKey = -p.contact_key();
					connect = true;
					break;
			}
			refreshTargetViews(getCurrentTab(), false);

		    if (connect) {
		        new FriendRequestAsyncTask(connector, memberKey, notificationKey, contactName).execute();
		    }
		}
		
		/**
		 * Shows the loader for the current tab, then DeleteFriendAsyncTask removes the friend and
		 * rebuilds all data.
		 */
		public void deleteFriend(int exFriendMemberKey) {
        	Context c = getTargetFragment().getActivity().getApplicationContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        	WaynConnector connector = new WaynConnector(sp, "Friends");

        	getCurrentTab().state = TabState.LOADING;
			refreshTargetViews(getCurrentTab(), false);
		    new DeleteFriendAsyncTask(connector, exFriendMemberKey).execute();
		}
		
		public class DeleteFriendAsyncTask extends AsyncTask<Void, Void, Void> {
			
			private WaynConnector connector;
			private int selectedMemberKey;
			
			public DeleteFriendAsyncTask(WaynConnector connector, int selectedMemberKey) {
				this.connector = connector;
				this.selectedMemberKey = selectedMemberKey;
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				Member myMember = new Member(connector.member_key(), connector.api, false);
				myMember.deleteFriend(selectedMemberKey);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				synchronized(lock()) {
					// setupData drops both tabs' data, so setCurrentTab downloads the current
					// tab's first page again; when inactive, onStart starts that load later
					// because wasDownloaded is false.
					setupData();
					if (isActive()) {
						setCurrentTab(activeTab);
					}
				}
			}
		};
		
		/**
		 * load shows the full loader and restores selection; add keeps content visible while the
		 * next page arrives. Both do nothing while a download for the tab is running.
		 */
		public void load(TabContent content) {
			if (!content.isBeingDownloaded) {
				content.isBeingDownloaded = true;
				content.state = TabState.LOADING;
				download(content, true);
			}
		}
		
		public void add(TabContent content) {
			if (!content.isBeingDownloaded) {
				content.isBeingDownloaded = true;
				content.state = TabState.SILENT_LOADING;
				download(content, false);
			}
		}
		
		/**
		 * Refreshes views first so the loader or silent state shows, then starts the task.
		 */
		private void download(TabContent content, boolean updateSelection) {
			refreshTargetViews(content, updateSelection);
			
			MembersList listGetter = new MembersList(getTargetFragment().getActivity().getApplicationContext());
    		new DownloadAsyncTask(content, listGetter, updateSelection).execute();
		}
		
		public class DownloadAsyncTask extends AsyncTask<Void, Void, ArrayList<Person>> {
			
			private TabContent content;
			private MembersList membersList;
			private boolean updateSelection;
			
			public DownloadAsyncTask(TabContent content, MembersList membersList, boolean updateSelection) {
				this.content = content;
				this.membersList = membersList;
				this.updateSelection = updateSelection;
			}

			@Override
			protected ArrayList<Person> doInBackground(Void... arg0) {
				content.currentPage++;
				ArrayList<Person> list;
				
				switch (content.tab) {
					case FRIENDS:
						list = membersList.getFriends(PAGE_SIZE, content.currentPage);
						break;
					case REQUESTS:
						list = membersList.getFriendRequests(PAGE_SIZE, content.currentPage);
						break;
					default:
						list = membersList.getFriends(PAGE_SIZE, content.currentPage);
						break;
				}

				content.recordCount = list.size();
				
				return list;
			}
			
			@Override
			protected void onPostExecute(ArrayList<Person> result) {
				// Always appends to content.list, not the search list, and updates data even when
				// inactive so it is there when the fragment returns. Page 1 with rows rebinds the
				// adapter, later pages only notify; an empty page 1 logs and shows EMPTY, an empty
				// later page keeps CONTENT.
				synchronized(lock()) {
					if (result.size() > 0) {
						content.list.addAll(result);
						for (int i=0; i<result.size(); i++) {
							requstsStatus.add(new PersonStatus());
						}

						if (content.currentPage == 1) {
							if (isActive()) {
								resetTargetAdapter(content);
							}
							content.state = TabState.CONTENT;
						}
						else {
							if (isActive()) {
								notifyTargetAdapter(content);
							}
							content.state = TabState.CONTENT;
						}
					}
					else {
						if (content.currentPage == 1) {
							String tabName = "unknown_tab";
							switch (content.tab) {
								case FRIENDS:
									tabName = "tab_friends";
									break;
								case REQUESTS:
									tabName = "tab_requests";
									break;
							}
							
							Activity a = getTargetFragment().getActivity();
							if (a != null) {
								Stats.trackEvent(a, EventCategory.ERROR_LOG, EventAction.CONNECTION, "friends_no_content_" + tabName);
							}
			
							content.state = TabState.EMPTY;
						}
						else {
							if (isActive()) {
								notifyTargetAdapter(content);
							}
							content.state = TabState.CONTENT;
						}
					}
					
					if (isActive()) {
						refreshTargetViews(content, updateSelection);
					}
			
					// Cleared last so the next scroll to the end can fetch again.
					content.isBeingDownloaded = false;
				}
			}
		}
		
		/**
		 * Shows the loader on the current tab, then asks the server to accept all requests at
		 * once.
		 */
		public void acceptAll() {
        	Context c = getTargetFragment().getActivity().getApplicationContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        	WaynConnector connector = new WaynConnector(sp, "Friends");

        	getCurrentTab().state = TabState.LOADING;
			refreshTargetViews(getCurrentTab(), false);
		    new AcceptAllAsyncTask(connector).execute();
		}
		
		public class AcceptAllAsyncTask extends AsyncTask<Void, Void, Boolean> {
			
			private WaynConnector connector;
			
			public AcceptAllAsyncTask(WaynConnector connector) {
				this.connector = connector;
			}

			/**
			 * Returns false both for a reported failure and for a response that cannot be parsed.
			 */
			@Override
			protected Boolean doInBackground(Void... arg0) {
				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("member_key", String.valueOf(connector.member_key()));

				String resp = connector.api.createSnapshot("FriendsAcceptAllRequests", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
				
				Boolean respOk = false;
				try {
					respOk = connector.api.isJSONResponseOK(resp);
				} catch (JSONException e) { }
				
				return respOk;
			}
			
			@Override
			protected void onPostExecute(Boolean requestSent) {
				synchronized(lock()) {
					if (isActive()) {
						if (!requestSent) {
							getCurrentTab().state = TabState.CONTENT;
							refreshTargetViews(getCurrentTab(), false);

							Stats.trackEvent(getTargetFragment().getActivity(), EventCategory.ERROR_LOG, EventAction.CONNECTION, "friends_accept_all_error");
							Toast.makeText(getTargetFragment().getActivity(), "Problem with accepting requests, please try again...", Toast.LENGTH_LONG).show();
						}
						else {
					    	setupRequestsData();
							((FriendsFragment)getTargetFragment()).mTabHost.setCurrentTab(friends.tabIndex);
						}
					}
					else {
				    	setupRequestsData();
						activeTab = ActiveTab.FRIENDS;
					}
				}
			}
		};

		/**
		 * Sends one request answer; the toast shows only for a positive key, which requestAnswer
		 * passes for ACCEPT.
		 */
		public class FriendRequestAsyncTask extends AsyncTask<Void, Void, Void> {
			
			private WaynConnector connector;
			private int toMemberKey;
			private int notificationKey;
			private String contactName;
			
			public FriendRequestAsyncTask(WaynConnector connector, int toMemberKey, int notificationKey, String contactName) {
				this.connector = connector;
				this.toMemberKey = toMemberKey;
				this.notificationKey = notificationKey;
				this.contactName = contactName;
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				Member myMember = new Member(connector.member_key(), connector.api, false);
				myMember.addFriend(toMemberKey, notificationKey);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				synchronized(lock()) {
					if (isActive()) {
						Context c = getTargetFragment().getActivity();

						if (notificationKey > 0) {
							Toast.makeText(c, contactName + " has been added to your friends list", Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		};
		
    	/**
    	 * Records the latest text and schedules a SearchLauncher for it after the delay, e.g.
    	 * typing a, an, ann within a second posts three launchers but only the ann one searches.
    	 */
    	private void searchFriendWithDelay(String letters) {
    		synchronized(lock()) {
    			this.searchLetters = letters;

        		new Handler().postDelayed(new SearchLauncher(letters), SEARCH_CONNECTION_DELAY_MS);
    		}
    	}
    	
    	private class GetSearchedAsyncTask extends AsyncTask<Void, Void, ArrayList<Person>> {
    		
    		private WaynConnector connector;
    		private String letters;
    		
    		public GetSearchedAsyncTask(WaynConnector connector, String letters) {
    			this.connector = connector;
    			this.letters = letters;
    		}
    		
			@Override
			protected ArrayList<Person> doInBackground(Void... params) {
				Hashtable<String, String> prms = new Hashtable<String, String>();
				prms.put("member_key", String.valueOf(connector.member_key()));
				prms.put("name", letters);
				
				String results = connector.api.createSnapshot("FriendsSearch", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, prms, null);
				ContactList cl = new ContactList(connector.member_key(), connector.api);
				return cl.parsePerson2(results);
			}
    		
    		@Override
    		protected void onPostExecute(ArrayList<Person> result) {
    			synchronized(lock()) {
    				// Replacing the list reference is why the adapter is rebuilt rather than
    				// notified; results are shown only if Friends is still searching on an active
    				// fragment.
    				friends.secondaryList = result;
    				if (!this.isCancelled() &&
    					activeTab == ActiveTab.FRIENDS &&
    					friendsState == FriendsListState.SEARCH &&
    					isActive())
    				{
						friends.state = TabState.CONTENT;
    					resetTargetAdapter(getCurrentTab());
    					refreshTargetViews(getCurrentTab(), true);
    				}
    			}
    		}
    	}
    	
    	private class SearchLauncher implements Runnable {
    		
    		private String letters;
    		
    		public SearchLauncher(String letters) {
    			this.letters = letters;
    		}
    		
			@Override
    		public void run() {
				// Only the launcher for the latest text acts: it cancels a running search, shows
				// the friends loader and starts a new search task.
				synchronized(lock()) {
					if (searchLetters.equals(letters)) {
						if (searchedAsyncTask != null && searchedAsyncTask.getStatus() != Status.FINISHED) {
							searchedAsyncTask.cancel(true);
						}
						
		    			if (isActive() && activeTab == ActiveTab.FRIENDS && getFriendsState() == FriendsListState.SEARCH) {
		    				refreshTargetViews(getCurrentTab(), true);
		    				
		    				Context c = getTargetFragment().getActivity().getApplicationContext();
		    				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		    				WaynConnector connector = new WaynConnector(sp, "Friends");
		    					
							friends.state = TabState.LOADING;
							refreshTargetViews(friends, false);
							
		    				searchedAsyncTask = new GetSearchedAsyncTask(connector, letters);
		    				searchedAsyncTask.execute();
		    			}
					}
				}
    		}
    	}
	}
	
	/**
	 * View mode shared by both tabs; GRID makes the adapter inflate grid cells.
	 */
	public enum TabContentView {
		LIST,
		GRID
	}
	
	/**
	 * LOADING shows the full loader, SILENT_LOADING keeps content while the next page loads,
	 * CONTENT shows the list or grid, EMPTY shows the no results view.
	 */
	public enum TabState {
		LOADING,
		SILENT_LOADING,
		CONTENT,
		EMPTY
	}
	    
	/**
	 * Drives the search from the action bar field: empty text shows the full list at once, any
	 * other text shows results and starts a delayed search.
	 */
	public class TitleTextWatcher implements TextWatcher {
		
		private EditText editText;
		
		public TitleTextWatcher(EditText editText) {
			this.editText = editText;
		}
		
		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Kept so invalidateActionBar can refill the field after the bar is rebuilt.
			retained.actionBarSearchString = s.toString();
			
			if (s.length() == 0) {
				retained.friends.setListActive();
				// The search icon on the left while empty; with text the right-hand delete icon
				// takes its place, which RightDrawableClickListener uses to clear the field.
				editText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_explore_search, 0, 0, 0);

				retained.resetTargetAdapter(retained.getCurrentTab());
				refreshViews(retained.getCurrentTab(), true);
			}
			else {
				if (!retained.friends.useSecondaryList) {
					// The secondary list is made active at once, so the old results or an empty
					// list show until the delayed search returns.
					retained.friends.setSecondaryListActive();
				}
				editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_explore_search_delete, 0);

				retained.searchFriendWithDelay(s.toString());
			}
		}
	}
}
