package com.torlarel.android.WaynMeetPeople;

import android.content.Context;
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
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.androidquery.AQuery;
import com.torlarel.android.WaynMeetPeople.lib.Destination;
import com.torlarel.android.WaynMeetPeople.lib.Explore;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;

import java.util.ArrayList;

/**
 * Explore screen: a search field in the action bar switches the list between featured destinations
 * and debounced search results. All list data lives in RetainedDataObject so it survives the
 * fragment being recreated.
 */
public class ExploreSearchFragment extends WaynFragment {
	/**
	 * Static Constants
	 */
	private static final String retainedFragmentTag = "ExploreSearchFragmentRetainedTag";
	
	/**
	 * Debounce window. A search only starts if the typed letters are unchanged this long after the
	 * last keystroke.
	 */
	public static final long SEARCH_CONNECTION_DELAY_MS = 1000;
	
	/**
	 * Private Members
	 */
	private DestinationsAdapter adapter;
	private EditText titleText;
	private TextView topBar;
	
	private RetainedDataObject retained;
	
	/*
	 * (non-Javadoc)
	 * @see com.torlarel.android.WaynMeetPeople.WaynFragment#getFragmentTitle()
	 */
	@Override
	public String getFragmentTitle() {
		return "Explore";
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.torlarel.android.WaynMeetPeople.WaynFragment#getRetainedFragmentTag()
	 */
	@Override
	public String getRetainedFragmentTag() {
		return retainedFragmentTag;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.torlarel.android.WaynMeetPeople.WaynFragment#getDataSaveTag()
	 */
	@Override
	public String getDataSaveTag() {
		return retainedFragmentTag;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.torlarel.android.WaynMeetPeople.WaynFragment#generateSaveState()
	 */
	@Override
	public Bundle generateSaveState() {
		// Nothing goes in the Bundle, because lists, state and search text are kept in the
		// retained object instead.
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Build the lists and start the featured load only once. Later creations reuse the same
		// object, so loads already running are not repeated.
		if (isDataFragmentJustCreated()) {
			retained = new RetainedDataObject();
			setSaveObject(retained);
			// The lists must exist before loadFeaturedDestinations reads featured.state.
			retained.setupData();
			
			retained.loadFeaturedDestinations();
		} else {
			retained = (RetainedDataObject) saved();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.explore_search_fragment, null);
		
		return v;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		Stats.trackView(getActivity(), "ExploreSearchFragment");
		
		getSherlockActivity().getSupportActionBar().setDisplayOptions(
	            ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
	                                                | ActionBar.DISPLAY_HOME_AS_UP);

		getSherlockActivity().getSupportActionBar().setCustomView(R.layout.explore_search_title);
		
		// Set the custom action bar view's search text view
		titleText = (EditText) getSherlockActivity().getSupportActionBar().getCustomView().findViewById(R.id.explore_search_edit_text);
		
		// Returning false lets the EditText still handle the touch normally after the text is
		// cleared.
		titleText.setOnTouchListener(new RightDrawableClickListener() {
			@Override
			public boolean onDrawableTouch() {
				titleText.setText("");
				return false;
			}
		});
		// The watcher is attached before the saved text is restored, so restoring three or more
		// letters schedules a search again.
		titleText.addTextChangedListener(new TitleTextWatcher());
		
		// This fires the watcher before adapter and topBar are set below. Both paths are
		// null-checked, and the adapter is filled from currentList right after.
		titleText.setText(retained.getSavedSearchString());
		
		adapter = new DestinationsAdapter(getActivity());
		setupDestinationsAdapter(retained.currentList.list);
		
		View view = getView();

		ListView list = (ListView) view.findViewById(R.id.explore_search_list);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Ignored
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// onScroll also reports zero visible items while the list is hidden or empty.
				// Skipping those keeps the stored position from being reset to 0.
				if (visibleItemCount != 0)
					retained.currentList.listPosition = firstVisibleItem;
			}
		});
		list.setAdapter(adapter);
		
		topBar = (TextView) view.findViewById(R.id.explore_search_top_bar);
		
		refreshViews(true);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onStop()
	 */
	@Override
	public void onStop() {
		// Put back the plain title that onStart replaced with the custom search view.
		getSherlockActivity().getSupportActionBar().setDisplayOptions(
	            ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		
		// Save the String for the next time this is created
		retained.saveSearchString(titleText.getText().toString());
		
		super.onStop();
	}
	
	/*
	 * Method: setupDestinationsAdapter()
	 * Use: Clears the list and adds the new entries into the list
	 * Pre: accepts newList which is an ArrayList containing the new list
	 * See also: N/A
	 */
	public void setupDestinationsAdapter(ArrayList<Destination> newList) {
		// As long as adapter has been initialized (sanity check)
		if (adapter != null) {
			// Then empty out the adapter
			adapter.clear();
			// And re-add the newList map
			adapter.addAll(newList);
			
			// And tell the adapter to notify its attached view about its data change
			adapter.notifyDataSetChanged();
		}
	}
	
	/*
	 * Method: refreshViews()
	 * Use: Handles transitioning the Views to the correct visibility depending on the current
	 * list's State
	 * Pre: N/A
	 * See also: N/A
	 */
	public void refreshViews(boolean fixPosition) {
		View view = getView();
		
		ListView list = (ListView) view.findViewById(R.id.explore_search_list);
		ProgressBar progress = (ProgressBar) view.findViewById(R.id.explore_search_loader);
		TextView empty = (TextView) view.findViewById(R.id.explore_search_empty);
		
		DestinationList currentList = retained.currentList;
		// Next we deal with naievely switching between each of the states
		switch (currentList.state) {
		// Loading state
		case LOADING:
			// Hide the content
			list.setVisibility(View.GONE);
			// Show the loader
			progress.setVisibility(View.VISIBLE);
			
			// Hide the empty container
			empty.setVisibility(View.GONE);
			break;
		// Content state
		case CONTENT:
			// Show the content
			list.setVisibility(View.VISIBLE);
			// Hide the loader
			progress.setVisibility(View.GONE);
			
			// Hide the empty container
			empty.setVisibility(View.GONE);
			
			// Only onStart passes true. Async refreshes pass false so results arriving later do
			// not jump the scroll.
			if (fixPosition)
				list.setSelection(currentList.listPosition);
			
			break;
		// No Content state
		case NO_CONTENT:
			// Hide the content
			list.setVisibility(View.GONE);
			// Hide the loader
			progress.setVisibility(View.GONE);
			// Show the empty container
			empty.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/*
	 * Method: setTopBarText()
	 * Use: Sets the resource to the value contained in textResId
	 * Pre: textResId is a resource which TextView can display
	 * See also: N/A
	 */
	public void setTopBarText(int textResId) {
		if (topBar != null)
			topBar.setText(textResId);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.torlarel.android.WaynMeetPeople.WaynFragment#fragmentWillBeRemovedFromManager()
	 */
	@Override
	public Bundle fragmentWillBeRemovedFromManager() {
		// Leaving the screen discards the retained lists, so the next visit starts with a fresh
		// load.
		if (getRetainedFragment() != null) {
			// First we get the FragmentManager, which we need to fulfill the Fragment lifecycle
			FragmentManager fm = getFragmentManager();
			
			// Then we remove the retained fragment
			fm.beginTransaction()
				.remove(getRetainedFragment())
				.commitAllowingStateLoss();
		}
		
		return null;
	}
	
	public class DestinationsAdapter extends ArrayAdapter<Destination> {
		public DestinationsAdapter(Context context) {
			// Resource id 0 is never used, because getView inflates its own row layout.
			super(context, 0, new ArrayList<Destination>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			if (convertView == null) {
				// We inflate our layout file
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				convertView = inflater.inflate(R.layout.item_explore_search, null);
				
				holder = new ViewHolder();
				holder.icon =(ImageView) convertView.findViewById(R.id.explore_search_list_item_icon);
				holder.destination = (TextView) convertView.findViewById(R.id.explore_search_list_item_destination);
				WCommon.setMediumFont(holder.destination);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Destination dest = getItem(position);
			
			holder.destination.setText(dest.getDestinationString());

			AQuery aq = new AQuery(getActivity()).recycle(convertView);
			
			// On a freshly inflated row this is 0, because the view has not been laid out yet.
			int imgWidth = holder.icon.getWidth();
			String imgUrl = dest.getIconUrl();
			
			aq.id(holder.icon).image(imgUrl, true, true, imgWidth, R.drawable.pic_nophoto);
			
			return convertView;
		}
		
	}
	
	public static class ViewHolder {
		public ImageView icon;
		public TextView destination;
	}
	
	public class TitleTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// Pass
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Pass
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Start with the drawables
			if (s.length() == 0) {
				titleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_explore_search, 0, 0, 0);
			} else {
				titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_explore_search_delete, 0);
			}
			
			// Next we handle changing the lists
			if (s.length() > 2) {
				setTopBarText(R.string.search_results);
				
				retained.setList(Content.SEARCH, s.toString());
			} else {
				setTopBarText(R.string.featured_destinations);
				
				retained.setList(Content.FEATURED, null);
			}
		}
		
	}
	
	/**
	 * Survives fragment recreation. Every read and write of the lists, states and tasks happens
	 * under lock(), shared with the launcher and task callbacks.
	 */
	public static class RetainedDataObject extends RetainedObject {
		// Current
		private DestinationList currentList;
		
		// Featured
		private DestinationList featured;
		
		// Search
		private DestinationList search;
		
		private GetSearchedAsyncTask searchedAsyncTask;
		
		private String searchString = "";
		
		private String currentLetters = "";
		
		public RetainedDataObject() {
			// Pass
		}
		
		/*
		 * Method: setupData()
		 * Use: Called by onActivityCreated in order to initialize the featured and search lists,
		 * starting on the featured list.
		 * Pre: N/A
		 * See also: N/A
		 */
		public void setupData() {
			featured = new DestinationList(Content.FEATURED);
			search = new DestinationList(Content.SEARCH);
			
			currentList = featured;
		}
		
		/*
		 * Method: saveSearchString()
		 * Use: Saves the string for the next time the fragment is created/re-created
		 * Pre: Takes in the string
		 * See also: N/A
		 */
		public void saveSearchString(String string) {
			searchString = string;
		}
		
		/*
		 * Method: getSavedSearchString()
		 * Use: Gets the saved string from this object
		 * Pre: N/A
		 * See also: saveSearchString()
		 */
		public String getSavedSearchString() {
			return searchString;
		}
		
		/*
		 * Method: refreshTargetViews()
		 * Use: Refreshes the target fragment's Views without restoring the list position
		 * Pre: N/A
		 * See also: N/A
		 */
		public void refreshTargetViews() {
			((ExploreSearchFragment) getTargetFragment()).refreshViews(false);
		}
		
		public void setupDestinationsAdapter(ArrayList<Destination> newList) {
			((ExploreSearchFragment) getTargetFragment()).setupDestinationsAdapter(newList);
		}
		
		/*
		 * Method: setList()
		 * Use: Handles switching between the different list types and whether or not they should
		 * be loading or not
		 * Pre: letters is null if list is FEATURED is not null if List is SEARCH
		 * See also: N/A
		 */
		public void setList(Content list, String letters) {
			synchronized (lock()) {
				switch (list) {
				case FEATURED:
					// Already on featured: short edits (0 to 2 characters) change nothing and do
					// not reload.
					if (currentList != featured) {
						// Check to see if we require loading
						if (featured.state == State.NO_CONTENT) {
							// Now we launch the loading task
							loadFeaturedDestinations();
							
							currentList = featured;
						} else {
							// Update to the lastestList
							currentList = featured;
						}
						
						setupDestinationsAdapter(featured.list);
					}
					break;
				case SEARCH:
					loadSearchedDestinationsWithDelay(letters);
					break;
				}
				
				refreshTargetViews();
			}
		}
		
		/*
		 * Method: loadFeaturedDestinations()
		 * Use: Preps the featured destinations list to load
		 * Pre: N/A
		 * See also: N/A
		 */
		private void loadFeaturedDestinations() {
			// Prevents a second featured request while one is in flight.
			if (featured.state != State.LOADING) {
				featured.state = State.LOADING;
				
				// Now we launch the loading task
				new GetFeaturedAsyncTask(new Explore(getTargetFragment().getActivity().getApplicationContext())).execute();
			}
		}
		
		/*
		 * Method: loadSearchedDestinationsWithDelay()
		 * Use: Preps the searched destinations list to load. After a certain time delay - if another
		 * lookup has not been called - then this will commit to a String search.
		 * Pre: letters is not null
		 * See also: N/A
		 */
		private void loadSearchedDestinationsWithDelay(String letters) {
			synchronized (lock()) {
				// Only the switch into search shows the loader at once. Further keystrokes keep
				// the current results until the launcher fires.
				if (currentList != search) {
					currentList = search;
					
					search.state = State.LOADING;
				}
				
				// The newest letters are recorded before posting, so every earlier pending
				// launcher sees a mismatch and does nothing.
				currentLetters = letters;
				
				// The Handler binds to the calling thread's Looper. Calls come from the text
				// watcher, so launchers run on the UI thread.
				Handler handler = new Handler();
				handler.postDelayed(new SearchLauncher(letters), ExploreSearchFragment.SEARCH_CONNECTION_DELAY_MS);
			}
		}
		
		private class SearchLauncher implements Runnable {
			private String letters;
			
			public SearchLauncher(String letters) {
				this.letters = letters;
			}
			
			@Override
			public void run() {
				// Here we check if we're still the most recently called Search then launch our loading events
				synchronized (lock()) {
					// If the text changed back to the same letters within the window, both
					// launchers match. The second then cancels the first's task.
					if (currentLetters.equals(letters)) {
						// We check if a search thread is currently going
						if (searchedAsyncTask != null && searchedAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
							searchedAsyncTask.cancel(true);
						}
						
						// Set even when the task is not launched below. A later switch into search
						// resets it to LOADING anyway.
						search.state = State.LOADING;
						
						// First we check for whether or not we're actually responsible for this
						if (currentList == search && isActive()) {
							refreshTargetViews();
							
							// Now we launch the loading task
							searchedAsyncTask = new GetSearchedAsyncTask(new Explore(getTargetFragment().getActivity().getApplicationContext()), letters);
							searchedAsyncTask.execute();
						}
					}
				}
			}
		}
		
		private class GetFeaturedAsyncTask extends AsyncTask<Void, Void, ArrayList<Destination>> {
			private Explore exlpore;
			
			public GetFeaturedAsyncTask(Explore explore) {
				exlpore = explore;
			}
			
			@Override
			protected ArrayList<Destination> doInBackground(Void... params) {
				return exlpore.getFeaturedLocations(0);
			}
			
			@Override
			protected void onPostExecute(ArrayList<Destination> result) {
				synchronized (lock()) {
					featured.list = result;
					
					// An empty result becomes NO_CONTENT, which makes a later setList(FEATURED)
					// try the load again.
					if (result.size() > 0) {
						featured.state = State.CONTENT;
					} else {
						featured.state = State.NO_CONTENT;
					}
					
					// Results still land in featured, but the adapter and views change only if
					// featured is the visible list.
					if (isActive() && currentList == featured) {
						setupDestinationsAdapter(featured.list);
						
						// And now we refresh this fragment's Views depending on whether or not its visible anyways
						refreshTargetViews();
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
				return explore.getHint(letters);
			}
			
			@Override
			protected void onPostExecute(ArrayList<Destination> result) {
				synchronized (lock()) {
					// First we check if we're responsible for this anymore
					if (!isCancelled() && currentList == search) {
						// Now we need to update the search list
						search.list = result;
						
						// Here we handle what size we are to see whether or not we have content
						if (result.size() > 0) {
							search.state = State.CONTENT;
						} else {
							search.state = State.NO_CONTENT;
						}
						
						if (isActive()) {
							setupDestinationsAdapter(search.list);
							
							// And now we refresh this fragment's Views (given that all criteria have been met)
							refreshTargetViews();
						}
					}
				}
			}
			
		}
	}
	
	/**
	 * Public Static Inner Class
	 */
	public static abstract class RightDrawableClickListener implements View.OnTouchListener {
	    /**
	     * Slack in pixels around the delete icon, so touches just outside it still count.
	     */
	    private int offset = 10;
	 
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	    	Drawable drawableRight = null;
	    	
	    	if (v instanceof TextView) {
	            TextView tv = (TextView) v;
	            Drawable[] drawables = tv.getCompoundDrawables();
	            // Compound drawables come as left, top, right, bottom; index 2 is the right one.
	            if (drawables != null && drawables.length == 4)
	                drawableRight = drawables[2];
	        }
	    	
	        // Only the initial press is tested, so the clear action fires once per touch.
	        if(event.getAction() == MotionEvent.ACTION_DOWN 
	                && drawableRight != null){
	             
	            // getX() is relative to the view. Adding getLeft() puts it in parent coordinates,
	            // the same as getRight(). E.g. right 420, icon width 40, right padding 8: x from
	            // 370 to 422 hits.
	            final int x = (int) event.getX() + v.getLeft();
	            final int y = (int) event.getY() + v.getTop();
	            final Rect bounds = drawableRight.getBounds();
	 
	            if(x >= (v.getRight() - bounds.width() - offset) &&
	                    x <= (v.getRight() - v.getPaddingRight() + offset)){
	                 
	            	if((y >= (v.getPaddingTop() - offset) &&
                        y <= ((v.getHeight() - v.getPaddingBottom()) + offset))){
               
	            		return onDrawableTouch();
	            	}
	            }
	        }
	        
	        return false;
	    }
	 
	    public abstract boolean onDrawableTouch();
	}
	
	public static enum State {
		/**
		 * Enums
		 */
		LOADING,
		
		CONTENT,
		
		NO_CONTENT;
	}
	
	public static enum Content {
		/**
		 * Enums
		 */
		FEATURED,
		
		SEARCH;
	}
	
	/**
	 * Starts as NO_CONTENT with an empty list. listPosition is the first visible row, restored
	 * when the fragment starts again.
	 */
	private static class DestinationList {
		public int listPosition;
		public State state = State.NO_CONTENT;
		public ArrayList<Destination> list = new ArrayList<Destination>();
		public Content content;
		
		public DestinationList(Content content) {
			this.content = content;
		}
	}
}
