/*
 * Shows three paged lists of members in tabs: the user's own selections, members who selected the
 * user, and matches. Each tab can be shown as a list or a grid. Each tab's data and state live in
 * a TabContent held by a RetainedDataObject; the fragment builds the views and adapters from that
 * state. On activity creation the retained object is built or restored and the three tabs are
 * added. Selecting a tab calls setCurrentTab, which either starts the first-page download or
 * rebinds the existing data. Scrolling to the end fetches further pages, and each task writes its
 * result into the tab under lock(), touching the fragment only when isActive().
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.torlarel.android.WaynMeetPeople.lib.MembersList;
import com.torlarel.android.WaynMeetPeople.lib.Selections;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

import java.util.ArrayList;

/**
 * Acts as its own TabHost.TabContentFactory, so every tab's content is built by createTabContent
 * from the tab's tag text.
 */
public class SelectionsFragment extends WaynFragment implements TabHost.TabContentFactory {
    
    /**
     * Options menu ids; onCreateOptionsMenu adds only the one for the mode that is not currently
     * shown, so the action bar toggles between list and grid.
     */
    public static final int MENU_ITEM_LIST = 1;
    public static final int MENU_ITEM_GRID = 2;

    /** Number of records to download per page */
    public static final int PAGE_SIZE = 30;

    /**
     * Each display text also serves as the TabHost tag and the TabContent tabId, so fromText can
     * turn a tag from the TabHost back into the enum.
     */
    public static enum ActiveTab {
        MY_SELECTIONS("My selections"),
        SELECTED_ME("Selected me"),
        MATCHES("Matches");

        private final String text;

        private ActiveTab(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        /**
         * Any text that matches none of the three falls back to MY_SELECTIONS; for example "Inbox"
         * yields MY_SELECTIONS. A null text throws at the first equals call.
         */
        public static ActiveTab fromText(String text) {
            return (text.equals(MY_SELECTIONS.text) ? MY_SELECTIONS :
                (text.equals(SELECTED_ME.text) ? SELECTED_ME :
                    (text.equals(MATCHES.text) ? MATCHES : MY_SELECTIONS))); 
        }
    }

    public static enum TabContentView {
        LIST,
        GRID
    }

    /**
     * LOADING shows only the loader and EMPTY only the empty layout. SILENT_LOADING is set while a
     * further page is fetched, and refreshViews treats it like CONTENT so the rows already loaded
     * stay visible.
     */
    public static enum TabState {
        LOADING,
        SILENT_LOADING,
        CONTENT,
        EMPTY
    }

    TabHost mTabHost;

    /**
     * One adapter per tab. Each is replaced whenever its tab's views are rebuilt or the view mode
     * changes, and each is backed directly by that tab's list.
     */
    SelectionItemAdapter mySelectionsAdapter;
    SelectionItemAdapter selectedMeAdapter;
    SelectionItemAdapter matchesAdapter;

    /**
     * Shared AQuery instance; getView recycles it per row to load profile pictures asynchronously.
     */
    AQuery listAq;

    private static final String retainedFragmentTag = "SelectionsFragmentRetainedTag";

    /**
     * Holds every tab's data and is assigned only in onActivityCreated. Until then it is null,
     * which is why onCreateOptionsMenu checks it.
     */
    private RetainedDataObject retained;

    @Override
    public String getRetainedFragmentTag() {
        return retainedFragmentTag;
    }

    @Override
    public String getFragmentTitle() {
        return getResources().getString(R.string.selections_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);        
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // First creation: the retained object is registered with setSaveObject and its three tabs
        // are built before any restore, because setupTabFromBundle fills one of those tabs.
        if (isDataFragmentJustCreated()) {
            // Create new retained data object
            retained = new RetainedDataObject();
            setSaveObject(retained);
            
            // Set up data structures
            retained.setupData();

            boolean initializedFromSaveData = false;

            // try to check saved bundle data

            try {
                // A bundle is present when generateSaveState was stored before leaving for a
                // profile or the meet-people screen. Restoring it also makes that tab current.
                Bundle savedTab = loadDataFromActivityAndRemove();
                if (savedTab != null) {
                    initializedFromSaveData = true;
                    retained.setupTabFromBundle(savedTab);
                }
            } catch (WCommon.FragmentSwitcher.RetainDataException e) {
                // ignore exception, no saved data is available
            }

            // With no saved bundle, the "show_selected" argument picks SELECTED_ME as the first
            // tab. The flag is removed after use, so a later recreation from the same arguments
            // falls back to MY_SELECTIONS.
            if (!initializedFromSaveData) {
                // Set default active tab
                Bundle fragmentArgs = getArguments();
                if (fragmentArgs != null) {
                    boolean showSelected = fragmentArgs.getBoolean("show_selected", false);
                    if (showSelected) {
                        retained.activeTab = retained.selectedMe.tab;
                        fragmentArgs.remove("show_selected");
                    } else {
                        retained.activeTab = retained.mySelections.tab;
                    }
                } else {
                    retained.activeTab = retained.mySelections.tab;
                }                    
            }
        } else {
            // Restore retained data objects
            retained = (RetainedDataObject)saved();
        }

        // Now setup controls
        setupMTabHost();

        // TabHost does not report a change when asked for the tab it already shows. For example,
        // index 0 is current right after the tabs are added, so switchToTab is called directly;
        // for any other index setCurrentTab fires onTabChanged, which calls switchToTab.
        int indexToSet = retained.getCurrentTab().tabIndex;

        if (mTabHost.getCurrentTab() == indexToSet) {
            switchToTab(retained.getCurrentTab().tabId);
        } else {
            mTabHost.setCurrentTab(indexToSet);
        }
    }

    /**
     * Only inflates the layout and prepares the TabHost. Tabs are added later in
     * onActivityCreated, because building tab content reads the retained data, which does not
     * exist yet at this point.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        
        Context context = this.getActivity();

        listAq = new AQuery(context);

        View topView = inflater.inflate(R.layout.selections_fragment, container, false);

        mTabHost = (TabHost)topView.findViewById(android.R.id.tabhost);
        // A TabHost that is not hosted by a TabActivity needs setup() before any addTab call.
        mTabHost.setup();

        return topView;
    }

    /**
     * Tabs are added in enum order, so their TabHost indexes 0, 1 and 2 match the tabIndex values
     * given in RetainedDataObject. Every tab change is logged as an impression and then routed
     * through switchToTab.
     */
    private void setupMTabHost() {
        mTabHost.addTab(newTab(ActiveTab.MY_SELECTIONS.getText()));
        mTabHost.addTab(newTab(ActiveTab.SELECTED_ME.getText()));
        mTabHost.addTab(newTab(ActiveTab.MATCHES.getText()));
        
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                Stats.trackEvent(getActivity(), Stats.EventCategory.SELECTIONS, Stats.EventAction.IMPRESSION, "tab_" + mTabHost.getCurrentTabTag());
                switchToTab(tabId);
            }
        });
    }

    /**
     * Runs after onActivityCreated, so retained is set here.
     */
    @Override
    public void onStart() {
        super.onStart();

        // A tab rebuilt while the screen was stopped loads now.
        if (!retained.getCurrentTab().wasDownloaded)
            retained.setCurrentTab(retained.activeTab);
        // updateSelection is true, so the list and grid scroll back to the tab's saved
        // firstPosition; the view refresh also updates the action-bar toggle.
        refreshViews(retained.getCurrentTab(), true);
        Stats.trackView(getActivity(), "Selections");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * All three tabs inflate the same layout with the same resource ids, so the tab's list and
     * grid are found by the unique tags set in createTabView. A fresh adapter is needed because an
     * adapter fixes its list or grid layout when it is constructed.
     */
    public void setupAdapterForTab(TabContent tab) {
        View topView = getView();

        ListView lv = (ListView)topView.findViewWithTag(tab.listView.tag);
        GridView gv = (GridView)topView.findViewWithTag(tab.gridView.tag);

        SelectionItemAdapter adapter = getAdapterForTab(tab, true);

        lv.setAdapter(adapter);
        gv.setAdapter(adapter);
    }

    /**
     * Reuses the existing adapter. New pages are appended to tab.list, the same list the adapter
     * was built on, so a notify is enough to show them.
     */
    public void notifyAdapterForTab(TabContent tab) {
        SelectionItemAdapter adapter = getAdapterForTab(tab, false);
        adapter.notifyDataSetChanged();
    }

    /**
     * With recreateAdapter false the stored field is returned as is, which is null if that tab's
     * adapter was never built.
     */
    private SelectionItemAdapter getAdapterForTab(TabContent tab, boolean recreateAdapter) {
        SelectionItemAdapter adapter;
        switch (tab.tab) {
            case MY_SELECTIONS:
                if (recreateAdapter) mySelectionsAdapter = new SelectionItemAdapter(tab);
                adapter = mySelectionsAdapter;
                break;
            case SELECTED_ME:
                if (recreateAdapter) selectedMeAdapter = new SelectionItemAdapter(tab);
                adapter = selectedMeAdapter;
                break;
            case MATCHES:
                if (recreateAdapter) matchesAdapter = new SelectionItemAdapter(tab);
                adapter = matchesAdapter;
                break;
            default:
                adapter = mySelectionsAdapter;
        }
        return adapter;
    }

    /**
     * Makes exactly one of loader, list, grid or empty layout visible, based on the tab's state
     * and contentView. For example, SILENT_LOADING in GRID mode shows the grid and hides the other
     * three. The method ends by refreshing the action-bar toggle to match contentView.
     */
    public void refreshViews(TabContent tab, boolean updateSelection) {
        View topView = getView();

        ListView list = (ListView)topView.findViewWithTag(tab.listView.tag);
        GridView grid = (GridView)topView.findViewWithTag(tab.gridView.tag);
        LinearLayout loader = (LinearLayout)topView.findViewWithTag(tab.loaderView.tag);
        LinearLayout empty = (LinearLayout)topView.findViewWithTag(tab.emptyView.tag);

        switch(tab.state) {
        case LOADING:
            list.setVisibility(View.GONE);
            grid.setVisibility(View.GONE);
            loader.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
            break;

        case SILENT_LOADING:
        case CONTENT:
            switch (tab.contentView) {
            case LIST:
                list.setVisibility(View.VISIBLE);
                grid.setVisibility(View.GONE);
                loader.setVisibility(View.GONE);
                empty.setVisibility(View.GONE); 
                break;
            case GRID:
                list.setVisibility(View.GONE);
                grid.setVisibility(View.VISIBLE);
                loader.setVisibility(View.GONE);
                empty.setVisibility(View.GONE);
                break;
            }    

            if (updateSelection) {
                // Both views are positioned, so switching between list and grid later starts at
                // the same item.
                list.setSelection(tab.firstPosition);
                grid.setSelection(tab.firstPosition);
            }

            break;

        case EMPTY:
            list.setVisibility(View.GONE);
            grid.setVisibility(View.GONE);
            loader.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);          
            break;
        }

        invalidateActionBarCommands();
    }

    public void invalidateActionBarCommands() {
        getSherlockActivity().supportInvalidateOptionsMenu();
    }

    /**
     * The tag is the display text, which createTabContent decodes back into an ActiveTab through
     * fromText.
     */
    private TabHost.TabSpec newTab(String tag) { 
        View tabview = createTabView(mTabHost.getContext(), tag);

        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);

        tabSpec.setIndicator(tabview);
        tabSpec.setContent(this);

        return tabSpec;
    }

    /**
     * Builds only the tab indicator: the messages_tab layout with the tab's text in it.
     */
    private View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.messages_tab, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    /**
     * TabHost calls this when it needs a tab's content. Unknown tags map to MY_SELECTIONS through
     * fromText.
     */
    @Override
    public View createTabContent(String tag) {
        return createTabView(tabContentFor(ActiveTab.fromText(tag)));
    }

    /**
     * Each call inflates a fresh copy of the shared tab layout. Because the copies use identical
     * resource ids, every inner view is given the tab-specific tag from TabContent;
     * findViewWithTag on the fragment root can then reach the right tab's view. The loader starts
     * visible and the empty layout hidden until refreshViews applies the real state.
     */
    private View createTabView(TabContent tab) {
        LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        View topView = inflater.inflate(R.layout.selections_tab_content, null);

        // WAIT LAYOUT
        LinearLayout waitLayout = (LinearLayout) topView.findViewById(tab.loaderView.resourceId);
        waitLayout.setTag(tab.loaderView.tag);
        waitLayout.setVisibility(View.VISIBLE);

        // EMPTY LAYOUT
        LinearLayout emptyLayout = (LinearLayout) topView.findViewById(tab.emptyView.resourceId);
        emptyLayout.setTag(tab.emptyView.tag);
        emptyLayout.setVisibility(View.INVISIBLE);

        TextView noSelectionText = (TextView)topView.findViewById(R.id.no_selections_text);
        WCommon.setMediumFont(noSelectionText);

        Button noSelectionButton = (Button)topView.findViewById(R.id.no_selections_play_button);
        WCommon.setMediumFont(noSelectionButton);

        // The current tab's state is saved to the activity before switching screens, so coming
        // back restores it through loadDataFromActivityAndRemove.
        noSelectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDataToActivity(generateSaveState());
                Stats.trackEvent(getActivity(), Stats.EventCategory.SELECTIONS, Stats.EventAction.CLICK, "meet_people_button_on_no_results");
                fragmentSwitcher.showMeetPeople();                
            }
        });

        // LIST LAYOUT
        ListView list = (ListView) topView.findViewById(R.id.selections_list);
        list.setTag(tab.listView.tag);
        // Only the enum is captured. The listeners look up the TabContent on every event, because
        // RemoveSelectionAsyncTask replaces a tab's TabContent with a new instance.
        final ActiveTab tabKind = tab.tab;

        list.setOnItemClickListener (new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> listAdapter, View view, int position, long arg3) {
                Stats.trackEvent(getActivity(), Stats.EventCategory.SELECTIONS, Stats.EventAction.CLICK, "list_item");
                // The position indexes the current tab's list, which this adapter shows.
                profileRedirect(position, retained.getCurrentTab());
            }
        });

        // Requests the next page when the last row comes into view. Example: 30 items loaded, 10
        // visible, firstVisibleItem 20 gives 20 + 10 == 30. priorFirst is -1, so if recordCount is
        // 75 (at least 30), add() fetches the next page and priorFirst becomes 20. Repeated
        // callbacks at that position then request nothing more.
        list.setOnScrollListener (new AbsListView.OnScrollListener() {            
            private int priorFirst = -1;

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                TabContent tab = tabContentFor(tabKind);

                // Keep tab.firstPosition when no items are visible
                if (visibleItemCount != 0) tab.firstPosition = firstVisibleItem;

                // Check if we have reached the end of the visible items
                if (firstVisibleItem < totalItemCount) {
                    // True only when the last loaded item is on screen.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        if (firstVisibleItem != priorFirst) {
                            // The recordCount comes from the last page download; below PAGE_SIZE
                            // no further page is requested.
                            if (tab.recordCount >= PAGE_SIZE) {
                                retained.add(tab);

                                // The position is remembered only when it is above 0.
                                if (firstVisibleItem > 0) {
                                    priorFirst = firstVisibleItem;
                                }

                                // Show loading sign in last row
                                View loadingView = view.getChildAt(visibleItemCount - 1).findViewById(R.id.itemLoading);
                                // The spinner stays until getView rebinds this row, because
                                // getView hides itemLoading on every bind.
                                loadingView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {}
        });

        // GRID LAYOUT
        GridView grid = (GridView)topView.findViewById(tab.gridView.resourceId);
        grid.setTag(tab.gridView.tag);

        grid.setOnItemClickListener (new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> gridAdapter, View view, int position, long arg3) {
                Stats.trackEvent(getActivity(), Stats.EventCategory.SELECTIONS, Stats.EventAction.CLICK, "grid_item");
                profileRedirect(position, retained.getCurrentTab());
            }
        });

        // Same paging rule as the list listener, applied to the grid. Here the last child is the
        // last visible cell.
        grid.setOnScrollListener (new AbsListView.OnScrollListener() {            
            private int priorFirst = -1;

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                TabContent tab = tabContentFor(tabKind);

                // Keep tab.firstPosition when no items are visible
                if (visibleItemCount != 0) tab.firstPosition = firstVisibleItem;

                // Check if we have reached the end of the visible items
                if (firstVisibleItem < totalItemCount) {
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        if (firstVisibleItem != priorFirst) {
                            if (tab.recordCount >= PAGE_SIZE) {
                                retained.add(tab);

                                if (firstVisibleItem > 0) {
                                    priorFirst = firstVisibleItem;
                                }

                                // Show loading sign in last row
                                View cell = view.getChildAt(visibleItemCount - 1);
                                // The cell's content is hidden so only the spinner shows; getView
                                // makes the background visible again on rebind.
                                cell.findViewById(R.id.background).setVisibility(View.GONE);
                                cell.findViewById(R.id.itemLoading).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {}
        });

        // The adapter is bound as soon as the view exists, even while the tab's list is still
        // empty, so data loaded later only needs a notify or a reset.
        SelectionItemAdapter adapter = getAdapterForTab(tab, true);

        list.setAdapter(adapter);
        grid.setAdapter(adapter);

        // Long-pressing a row or cell opens the menu built in onCreateContextMenu.
        registerForContextMenu(list);
        registerForContextMenu(grid);

        return topView;
    }

    /**
     * Converts the TabHost tag to an ActiveTab. setCurrentTab then either starts the first
     * download or rebinds already loaded data.
     */
    public void switchToTab(String tag) {
        retained.setCurrentTab(ActiveTab.fromText(tag));
    }

    /**
     * Unlike getCurrentTab, this selects a tab by kind rather than by the active tab. Any kind
     * other than SELECTED_ME or MATCHES yields mySelections.
     */
    private TabContent tabContentFor(ActiveTab which) {
        switch (which) {
        case SELECTED_ME:
            return retained.selectedMe;
        case MATCHES:
            return retained.matches;
        default:
            return retained.mySelections;
        }
    }

    /* OPTIONS MENU */

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Adds a single always-shown item offering the opposite of the current tab's mode: in LIST
        // mode it offers Grid, and in GRID mode it offers List.
        if (retained != null) {
            TabContent tab = retained.getCurrentTab();
    
            switch (tab.contentView) {
            case LIST:
                menu.add(0, MENU_ITEM_GRID, 0, "Grid").setIcon(R.drawable.top_grid).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                break;
            case GRID:
                menu.add(0, MENU_ITEM_LIST, 0, "List").setIcon(R.drawable.top_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                break;
            }
        }
    }

    /**
     * Runs under the same lock() the loader and tab-change code take. The chosen mode is written
     * to all three tabs, so switching tabs keeps it. The current tab's adapter is then rebuilt,
     * because an adapter's layout choice is fixed when it is constructed.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        
        // Lock during any updates
        synchronized (retained.lock()) {

            // Stays true only for the two toggle ids; any other item goes to the superclass.
            boolean isModified = true;

            TabContentView viewToSet = TabContentView.LIST;

            switch (item.getItemId()) {
            case MENU_ITEM_LIST:
                Stats.trackEvent(getActivity(), Stats.EventCategory.SELECTIONS, Stats.EventAction.CLICK, "list_in_action_bar");
                viewToSet = TabContentView.LIST;
                break;
    
            case MENU_ITEM_GRID:
                Stats.trackEvent(getActivity(), Stats.EventCategory.SELECTIONS, Stats.EventAction.CLICK, "grid_in_action_bar");
                viewToSet = TabContentView.GRID;
                break;

            default:
                isModified = false;
            }
    
            if (isModified) {
                retained.mySelections.contentView = viewToSet;
                retained.selectedMe.contentView = viewToSet;
                retained.matches.contentView = viewToSet;
   
                setupAdapterForTab(retained.getCurrentTab());
                refreshViews(retained.getCurrentTab(), true);

                return true;
            } else {
                return super.onOptionsItemSelected(item);                
            }
        }
    }
    
    /* CONTEXT MENU */

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Items 1 and 2 in group 0 are the ids that onContextItemSelected matches on. Both items
        // are offered on every tab.
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle("Selection");
        menu.add(0, 1, 0, "Go to member profile");
        menu.add(0, 2, 0, "Remove from my selections");
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        if (item.getGroupId() == 0) {
            AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            // The ViewHolder was attached to the row as its tag in getView, and getView refreshes
            // its position and selection on every bind.
            ViewHolder holder = (ViewHolder)contextMenuInfo.targetView.getTag();

            int itemId = item.getItemId();
            switch (itemId) {
                case 1:
                    Stats.trackEvent(getActivity(), Stats.EventCategory.SELECTIONS, Stats.EventAction.CLICK, "show_profile_from_context_menu");
                    profileRedirect(holder.position, retained.getCurrentTab());
                    break;
                case 2:
                    Stats.trackEvent(getActivity(), Stats.EventCategory.SELECTIONS, Stats.EventAction.CLICK, "remove_selection_from_context_menu");
                    // The removal runs only when the confirmation is accepted. It targets
                    // whichever tab is current at that moment and sends the member key held by the
                    // row.
                    DialogInterface.OnClickListener yesNoClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Stats.trackEvent(getActivity(), Stats.EventCategory.SELECTIONS, Stats.EventAction.CLICK, "ok_on_remove_selection_popup");
                            retained.removeSelection(retained.getCurrentTab(), holder.selection.member_key());
                        }
                    };
                    WCommon.showMessageBox(getActivity(), true, "", "Are you sure you want to remove " + holder.selection.member_name() + " from your selection?", yesNoClick, null);
                    break;
            }        
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Collects the member keys of every loaded item, in list order, so the profile screen receives
     * the full loaded list along with the tapped position. The tab kind is mapped to the matching
     * MembersList.ListType. The tab state is saved before switching, so returning reopens this tab
     * with its list and scroll position.
     */
    private void profileRedirect(int position, TabContent tab) {

        // setup data to profile viewing

        ArrayList<Integer> memberKeys = new ArrayList<Integer>();

        MembersList.ListType listType;
        switch (tab.tab) {
        case MY_SELECTIONS:
            listType = MembersList.ListType.MY_SELECTIONS;
            break;
        case SELECTED_ME:
            listType = MembersList.ListType.SELECTED_ME;
            break;
        case MATCHES:
            listType = MembersList.ListType.MATCHES;
            break;
        default:
            listType = MembersList.ListType.MY_SELECTIONS;
        }

        // Only pages already downloaded are included; items not yet fetched are absent.
        for (int i = 0; i < tab.list.size(); i++) {
            memberKeys.add(tab.list.get(i).member_key());
        }

        retained.activeTab = tab.tab;

        saveDataToActivity(generateSaveState());        

        fragmentSwitcher.showProfile(position, memberKeys, listType, WaynAndroidActivity.FragmentType.SELECTIONS);        
    }

    // Import/Export saved state

    @Override
    public String getDataSaveTag() {
        return retainedFragmentTag;
    }

    @Override
    public Bundle generateSaveState() {
        // Only the current tab is exported, so after a restore the other tabs download again when
        // first opened.
        return retained.generateBundleFromTab(retained.getCurrentTab());
    }

    /* Overrides to data cache */

    @Override
    public Bundle fragmentWillBeRemovedFromManager() {

        // Remove the retained fragment from the manager
        if (getRetainedFragment() != null) {
            // Drops the retained fragment, so its cached tab data is not kept once this screen
            // leaves the manager. commitAllowingStateLoss lets the removal go through even after
            // the activity has saved its state.
            FragmentManager fm = this.getFragmentManager();
            fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();            
        }
        
        // Null means no bundle is handed back here; state is passed on only through
        // saveDataToActivity.
        return null;
    }

    /**
     * Owns the three tabs and runs the network tasks. It reaches the fragment only through
     * getTargetFragment(), cast to SelectionsFragment; the task callbacks check isActive() under
     * lock() before doing so.
     */
    public static class RetainedDataObject extends RetainedObject {

        /**
         * Decides which TabContent getCurrentTab returns. profileRedirect and the fragment's tab
         * restore write it directly.
         */
        public ActiveTab activeTab = ActiveTab.MY_SELECTIONS;

        private TabContent mySelections;
        private TabContent selectedMe;
        private TabContent matches;

        /**
         * Must run before any other method here, since every path reads the three TabContent
         * fields.
         */
        public void setupData() {
            setupMySelections();
            setupSelectedMe();
            setupMatches();
        }

        private void setupMySelections() {
            // Index 0 matches the first tab added in setupMTabHost. This method also serves as the
            // reset used after a removal, producing a fresh tab with no data and page 0.
            mySelections = new TabContent(ActiveTab.MY_SELECTIONS, ActiveTab.MY_SELECTIONS.getText(), 0);

            // Set tags for views

            mySelections.listView = new TabContent.InternalViewTag(R.id.selections_list, "listMySelections");            
            // All three tabs share the same resource ids; only the tag strings differ, and that is
            // what keeps each tab's views apart.
            mySelections.gridView = new TabContent.InternalViewTag(R.id.selections_grid, "gridMySelections");
            mySelections.loaderView = new TabContent.InternalViewTag(R.id.selections_loader, "loaderMySelections");
            mySelections.emptyView = new TabContent.InternalViewTag(R.id.no_selections_content, "emptyMySelections");
        }

        private void setupSelectedMe() {
            // Index 1, the second tab added; its tags carry the SelectedMe suffix.
            selectedMe = new TabContent(ActiveTab.SELECTED_ME, ActiveTab.SELECTED_ME.getText(), 1);

            // Set tags for views

            selectedMe.listView = new TabContent.InternalViewTag(R.id.selections_list, "listSelectedMe");            
            selectedMe.gridView = new TabContent.InternalViewTag(R.id.selections_grid, "gridSelectedMe");
            selectedMe.loaderView = new TabContent.InternalViewTag(R.id.selections_loader, "loaderSelectedMe");
            selectedMe.emptyView = new TabContent.InternalViewTag(R.id.no_selections_content, "emptySelectedMe");
        }

        private void setupMatches() {
            // Index 2, the third tab added; its tags carry the Matches suffix.
            matches = new TabContent(ActiveTab.MATCHES, ActiveTab.MATCHES.getText(), 2);

            // Set tags for views

            matches.listView = new TabContent.InternalViewTag(R.id.selections_list, "listMatches");            
            matches.gridView = new TabContent.InternalViewTag(R.id.selections_grid, "gridMatches");
            matches.loaderView = new TabContent.InternalViewTag(R.id.selections_loader, "loaderMatches");
            matches.emptyView = new TabContent.InternalViewTag(R.id.no_selections_content, "emptyMatches");
        }

        public TabContent getCurrentTab() {
            TabContent tab;
            switch (activeTab) {
            case MY_SELECTIONS:
                tab = mySelections;
                break;
            case SELECTED_ME:
                tab = selectedMe;
                break;
            case MATCHES:
                tab = matches;
                break;
            default:
                tab = mySelections;
            }
            return tab;
        }

        /**
         * The first visit sets wasDownloaded before calling load, so a repeated call does not
         * start a second download. Later visits rebind the adapter and refresh the views with the
         * scroll position restored, but only while the fragment is active.
         */
        public void setCurrentTab(ActiveTab tab) {
            activeTab = tab;

            TabContent active = getCurrentTab();

            // Make sure to trigger loading data if it was not yet loaded (first time page opened)
            if (!active.wasDownloaded) {
                active.wasDownloaded = true;
                load(active);
            } else {
                synchronized (lock()) {
                    if (isActive()) {
                        resetTargetAdapter(active);
                        refreshTargetViews(active, true);
                    }
                }
            }
        }

        /**
         * Applies one mode to all tabs and refreshes the action-bar toggle. The adapters are not
         * rebuilt here; setCurrentTab does that.
         */
        public void setContentView(TabContentView contentView) {
            mySelections.contentView = contentView;
            selectedMe.contentView = contentView;
            matches.contentView = contentView;
            synchronized (lock()) {
                if (isActive()) {
                    ((SelectionsFragment)getTargetFragment()).invalidateActionBarCommands();
                }
            }
        }

        /**
         * need_to_refresh is always written as false here; setupTabFromBundle skips the restore
         * only when it is true.
         */
        public Bundle generateBundleFromTab(TabContent tab) {
            Bundle savedState = tab.generateBundle();
            savedState.putSerializable("active_tab", tab.tab);
            savedState.putBoolean("need_to_refresh", false);
            return savedState;
        }

        /**
         * Example: a bundle with active_tab MATCHES and 45 stored items fills matches, marks it
         * downloaded, sets CONTENT and makes it current. setCurrentTab then rebinds instead of
         * downloading. A bundle with an empty stored list sets EMPTY instead.
         */
        public void setupTabFromBundle(Bundle savedTab) {
            ActiveTab activeTab = (ActiveTab)savedTab.get("active_tab");
            boolean needToRefresh = (boolean)savedTab.getBoolean("need_to_refresh");

            TabContent tab = null;

            switch (activeTab) {

            case MY_SELECTIONS:
                tab = mySelections;
                break;

            case SELECTED_ME:
                tab = selectedMe;
                break;

            case MATCHES:
                tab = matches;
                break;
            }

            if (!needToRefresh && tab != null) {
                // This replaces the tab's list instance, so any adapter built on the old list must
                // be rebuilt, which setCurrentTab's rebind does.
                tab.initializeFromBundle(savedTab);     
    
                // Data was restored from the bundle, so no download is needed
                tab.wasDownloaded = true;
    
                // Set state from the restored content
                if (tab.list.isEmpty()) {
                    tab.state = TabState.EMPTY;
                } else {
                    tab.state = TabState.CONTENT;
                }
    
                setContentView(tab.contentView);
    
                setCurrentTab(tab.tab);
            }
        }

        /**
         * The three helpers below forward to the fragment. The task callbacks call them only after
         * checking isActive().
         */
        public void refreshTargetViews(TabContent tab, boolean updateSelection) {
            ((SelectionsFragment)getTargetFragment()).refreshViews(tab, updateSelection);
        }

        public void resetTargetAdapter(TabContent tab) {
            ((SelectionsFragment)getTargetFragment()).setupAdapterForTab(tab);
        }

        public void notifyTargetAdapter(TabContent tab) {
            ((SelectionsFragment)getTargetFragment()).notifyAdapterForTab(tab);
        }

        /**
         * Shows the loader, then downloads the next page with updateSelection true, so the list
         * scrolls to firstPosition when the data arrives. The connector is built from the app's
         * default shared preferences.
         */
        public void load(TabContent tab) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getTargetFragment().getActivity().getApplicationContext());
            WaynConnector connector = new WaynConnector(sp, "Selections");        

            tab.state = TabState.LOADING;
            refreshTargetViews(tab, true);
            new TabContentLoaderAscyncTask(connector, tab, true).execute();        
        }

        /**
         * SILENT_LOADING keeps the loaded rows on screen. updateSelection false leaves the user's
         * scroll position alone when the page arrives.
         */
        public void add(TabContent tab) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getTargetFragment().getActivity().getApplicationContext());
            WaynConnector connector = new WaynConnector(sp, "Selections");        

            tab.state = TabState.SILENT_LOADING;
            refreshTargetViews(tab, false);
            new TabContentLoaderAscyncTask(connector, tab, false).execute();        
        }

        /**
         * Hides the content behind the loader while the server call runs; RemoveSelectionAsyncTask
         * then resets and reloads the tab.
         */
        public void removeSelection(TabContent tab, int selectedMemberKey) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getTargetFragment().getActivity().getApplicationContext());
            WaynConnector connector = new WaynConnector(sp, "Selections");        

            tab.state = TabState.LOADING;
            refreshTargetViews(tab, false);
            new RemoveSelectionAsyncTask(connector, tab, selectedMemberKey).execute();        
        }

        /* Task for loading and adding new content */
        public class TabContentLoaderAscyncTask extends AsyncTask<Void, Void, ArrayList<Selections.SelectionItem> > {
            private TabContent tab;
            private WaynConnector connector;
            private boolean updateSelection = true;

            public TabContentLoaderAscyncTask(WaynConnector connector, TabContent tab, boolean updateSelection) {
                this.connector = connector;
                this.tab = tab;
                this.updateSelection = updateSelection;
            }

            @Override
            protected ArrayList<Selections.SelectionItem> doInBackground(Void... params) {

                Selections selections = new Selections(connector.member_key(), connector.api);
                tab.currentPage++;
                ArrayList<Selections.SelectionItem> results = new ArrayList<Selections.SelectionItem>();

                switch (tab.tab) {
                case MY_SELECTIONS:
                    results = selections.getMySelectionList(PAGE_SIZE, tab.currentPage);
                    break;
                case SELECTED_ME:
                    results = selections.getSelectedMeList(PAGE_SIZE, tab.currentPage);
                    break;
                case MATCHES:
                    results = selections.getMatchesList(PAGE_SIZE, tab.currentPage);
                    break;
                }

                // Stored from the Selections object after the request; the scroll listeners
                // compare it with PAGE_SIZE.
                tab.recordCount = selections.TotalRecordCount;

                return results;
            }

            @Override
            protected void onPostExecute(ArrayList<Selections.SelectionItem> result) {

                // Shares the lock with setCurrentTab, setContentView and the menu toggle, so these
                // state updates do not interleave.
                synchronized (lock()) {
 
                    if (result.size() > 0) {
                        tab.list.addAll(result);
               
                        // The first page resets the adapter, later pages only notify it
                        if (tab.currentPage == 1) {
                            if (isActive()) {
                                resetTargetAdapter(tab);
                            }
                        } else {
                            if (isActive()) {
                                notifyTargetAdapter(tab);
                            }
                        }
                        tab.state = TabState.CONTENT;
                    } else {
                        // An empty first page means there are no selections
                        if (tab.currentPage == 1) {
                            tab.state = TabState.EMPTY;                        
                        } else {
                            // Need to notify about changes (remove loading mark)
                            if (isActive()) {
                                notifyTargetAdapter(tab);
                            }
                            tab.state = TabState.CONTENT;                           
                        }
                    }

                    if (isActive()) {
                        refreshTargetViews(tab, updateSelection);
                    }

                    tab.isBeingDownloaded = false;
                }
            }
        }

        /**
         * Asks the server to remove the member, then resets the affected tab so it downloads again
         * from page 1.
         */
        public class RemoveSelectionAsyncTask extends AsyncTask<Void, Void, Void> {
            private TabContent tab;
            private WaynConnector connector;
            private int selectedMemberKey;

            public RemoveSelectionAsyncTask(WaynConnector connector, TabContent tab, int selectedMemberKey) {
                this.connector = connector;
                this.tab = tab;
                this.selectedMemberKey = selectedMemberKey;
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Passes the user's key, the removed member's key and the literal action code to
                // the API's setMeet call.
                connector.api.setMeet(connector.member_key(), selectedMemberKey, "R");
                return null;
            }

            /**
             * The setup method for the task's tab replaces that tab's TabContent with a fresh one:
             * empty list, page 0, wasDownloaded false. Only the list or grid mode is carried over.
             * The local tab is pointed at the new object so the check below uses it.
             */
            @Override
            protected void onPostExecute(Void result) {
                // Reset the tab, keeping its content view, so it is loaded again
                
                switch (tab.tab) {
                case MY_SELECTIONS:
                {
                    TabContentView currentContentView = mySelections.contentView;
                    setupMySelections();
                    mySelections.contentView = currentContentView;
                    tab = mySelections;
                    break;
                }
                case SELECTED_ME:
                {
                    TabContentView currentContentView = selectedMe.contentView;
                    setupSelectedMe();
                    selectedMe.contentView = currentContentView;
                    tab = selectedMe;
                    break;                    
                }
                case MATCHES:
                {
                    TabContentView currentContentView = matches.contentView;
                    setupMatches();
                    matches.contentView = currentContentView;
                    tab = matches;
                    break;
                }
                }
                
                // The edited tab is reloaded now only if it is still the active one; otherwise it
                // loads when it is next shown.
                if (activeTab == tab.tab && isActive()) {
                    setCurrentTab(tab.tab);
                }
            }
        }

    }

    /* Internal data classes and holders */

    public class SelectionItemAdapter extends ArrayAdapter<Selections.SelectionItem> {
        /**
         * The same list object as the tab's list, so items appended to tab.list appear after
         * notifyDataSetChanged. The folder type is copied into every holder, and isGridView is
         * fixed for the adapter's lifetime.
         */
        ArrayList<Selections.SelectionItem> mItems;
        Selections.SELECTION_TYPE mFolder;
        boolean isGridView;

        public SelectionItemAdapter(TabContent tab) {
            super(getActivity(), 0, tab.list);
            mItems = tab.list;

            switch (tab.tab) {
            case MY_SELECTIONS:
                mFolder = Selections.SELECTION_TYPE.SELECTION;
                break;
            case SELECTED_ME:
                mFolder = Selections.SELECTION_TYPE.SELECTEDME;
                break;
            case MATCHES:
                mFolder = Selections.SELECTION_TYPE.MATCHES;
                break;
            }

            // Because the mode is fixed here, a mode change needs a new adapter, which
            // setupAdapterForTab provides.
            isGridView = tab.contentView == TabContentView.GRID; 
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;

            // Recycled views always match the current layout, since one adapter serves only one
            // mode. The grid reuses the whos_around_grid_item layout, and only the list layout
            // fills itemBackground.
            if (convertView == null) {
                LayoutInflater viewInflater = getLayoutInflater(null);
                holder = new ViewHolder();

                if (isGridView) {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View topView = inflater.inflate(R.layout.whos_around_grid_item, null);
                    convertView = topView;
                } else {
                    convertView = viewInflater.inflate(R.layout.item_selection, parent, false);
                    holder.itemBackground = (LinearLayout) convertView.findViewById(R.id.list_item_container);
                }

                holder.background = (RelativeLayout) convertView.findViewById(R.id.background);
                holder.itemLoading = (LinearLayout) convertView.findViewById(R.id.itemLoading);
                holder.profilepic = (ImageView) convertView.findViewById(R.id.profilepic);
                holder.forename = (TextView) convertView.findViewById(R.id.forename);
                WCommon.setVeryLightFont(holder.forename);
                holder.location = (TextView) convertView.findViewById(R.id.location);
                WCommon.setVeryLightFont(holder.location);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The holder is refreshed on every bind, so the context menu reads the current
            // position and member rather than those of a recycled row.
            Selections.SelectionItem selection = mItems.get(position);

            holder.folder = mFolder;
            holder.position = position;
            holder.selection = selection;

            holder.forename.setText(selection.member_name() + " " + selection.member_surname());
            holder.location.setText(selection.member_town() + ", " + selection.member_country());

            AQuery aq = listAq.recycle(convertView);

            String imgUrl = selection.profile_photo_url();            

            int pixels = 45;

            ImageOptions options = new ImageOptions();
            // List avatars get AQuery's rounded corners. Grid cells swap the URL's "90c90" size
            // segment for 100dp in pixels; for example, at density 2.0 it becomes "200c200".
            if (!isGridView) {
                options.round = pixels;
            } else {
                String imgSize = String.valueOf(AQUtility.dip2pixel(getActivity(), 100));
                imgUrl = imgUrl.replace("90c90", imgSize + "c" + imgSize);
            }
            // Shown when the picture cannot be loaded.
            options.fallback = R.drawable.pic_nophoto;

            aq.id(holder.profilepic).image(imgUrl, options);

            holder.background.setTag(holder);
            // Clears the loading state a scroll listener may have set on this row or cell, so
            // reused views never keep a stale spinner.
            holder.itemLoading.setVisibility(View.GONE);
            holder.background.setVisibility(View.VISIBLE);

            return convertView;
        }

    }    

    /**
     * Plain mutable state for one tab: loaded items, view mode, load state, paging counters and
     * scroll position. It is written by the fragment, its scroll listeners and the retained
     * object's tasks.
     */
    public static class TabContent {

        /**
         * Pairs the layout resource id shared by all tabs with the tag unique to one tab, which is
         * set on the view and later looked up with findViewWithTag.
         */
        public static class InternalViewTag {

            public int resourceId;
            public String tag;

            public InternalViewTag(int resourceId, String tag) {
                this.resourceId = resourceId;
                this.tag = tag;
            }
        }

        /**
         * The kind, the tab id text and the TabHost index. The index must match the order used in
         * setupMTabHost.
         */
        public TabContent(ActiveTab tab, String tabId, int tabIndex) {
            this.tab = tab;
            this.tabId = tabId;
            this.tabIndex = tabIndex;
        }

        public ArrayList<Selections.SelectionItem> list = new ArrayList<Selections.SelectionItem>();
        public TabContentView contentView = TabContentView.LIST;        
        public TabState state = TabState.LOADING;

        public InternalViewTag listView;
        public InternalViewTag gridView;
        public InternalViewTag loaderView;
        public InternalViewTag emptyView;

        public boolean isEmpty() {
            return list.isEmpty();
        }

        /**
         * Last page requested: 0 before any download, incremented at the start of each download. A
         * value of 1 in onPostExecute identifies the first page.
         */
        public int currentPage = 0;
        /**
         * The count reported by the last download, used only as the paging threshold against
         * PAGE_SIZE.
         */
        public int recordCount;

        public int firstPosition;    // Ensure position of list when switching content tab

        public boolean isBeingDownloaded = false;
        /**
         * Set when a download starts, or when data is restored from a bundle; setCurrentTab uses
         * it to choose between downloading and rebinding.
         */
        public boolean wasDownloaded = false;

        public ActiveTab tab;
        public String tabId;
        public int tabIndex;

        /**
         * Stores the list as a Serializable along with the mode, paging counters and scroll
         * position. The load state is not stored; setupTabFromBundle derives it from whether the
         * restored list is empty.
         */
        public Bundle generateBundle() {
            Bundle savedState = new Bundle();

            savedState.putSerializable("list", list);
            savedState.putSerializable("content_view", contentView);
            savedState.putInt("current_page", currentPage);
            savedState.putInt("record_count", recordCount);
            savedState.putInt("first_position", firstPosition);

            return savedState;
        }

        // Import data from saved state
        public void initializeFromBundle(Bundle savedState) {
            // Replaces the list object rather than filling the existing one.
            list = (ArrayList<Selections.SelectionItem>)savedState.get("list");
            contentView = (TabContentView)savedState.get("content_view");
            currentPage = savedState.getInt("current_page");
            recordCount = savedState.getInt("record_count");
            firstPosition = savedState.getInt("first_position");
        }
    }

    /**
     * Cached views of one row or cell, plus the data last bound to it. The context menu reads
     * position and selection from here, and itemBackground is set only in list mode.
     */
    public class ViewHolder {
        public LinearLayout itemBackground;
        public LinearLayout itemLoading;
        public RelativeLayout background;

        public TextView forename;
        public TextView location;

        public ImageView profilepic;

        public Selections.SELECTION_TYPE folder;
        public int position;
        public Selections.SelectionItem selection;
    }
}
