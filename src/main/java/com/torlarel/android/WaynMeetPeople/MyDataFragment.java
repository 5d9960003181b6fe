/*
 * Shows a paged, endlessly scrolling list of the member's own tips or questions, choosing between
 * them by a Type read from a bundle. All list data, paging counters and the display State live in
 * RetainedDataObject, which is kept across fragment recreation and drives the fragment's views
 * through refreshViews and setupAdapter. Data is fetched page by page by an AsyncTask calling
 * Explore.getMyData; scrolling to the bottom asks for the next page. Opening an item's details or
 * comments first saves the whole state to the activity, so that the next onActivityCreated
 * restores the list and applies any like or comment count changes reported back.
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.torlarel.android.WaynMeetPeople.lib.DestinationItem;
import com.torlarel.android.WaynMeetPeople.lib.Explore;
import com.torlarel.android.WaynMeetPeople.lib.Photo;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.ui.TopCropImageView;
import com.torlarel.android.ui.WallWidget;
import com.torlarel.android.ui.WallWidgetActionButton;

import java.util.ArrayList;

/**
 * The list, progress bar and empty panels are re-bound on each onCreateView/onStart, while the
 * data in retained outlives them; views must exist before retained.refreshViews is called.
 */
public class MyDataFragment extends WaynFragment {

	/**
	 * Key for the mandatory Type entry; initializeFromBundle throws InvalidDataInBundleException
	 * when it is missing, so callers must put a Type here in the arguments.
	 */
	public static final String TYPE_BUNDLE_KEY = "my_data_fragment_type_key";
	/**
	 * Item id for the single Add action added in onCreateOptionsMenu.
	 */
	public static final int MENU_ADD = Menu.FIRST;
	public static final String MEMBER_KEY_BUNDLE_KEY = "my_data_fragment_member_key_key";

	/**
	 * Used both as the retained fragment tag and as the data save tag, so saved list state and the
	 * retained object share one name.
	 */
	private static final String retainedFragmentTag = "MyDataFragmentRetainedTag";
	/**
	 * Null until onActivityCreated runs; getFragmentTitle guards against that, but
	 * generateSaveState and refreshViews do not.
	 */
	private RetainedDataObject retained;
	private ItemListener itemListener;

	/**
	 * LOADING shows only the progress bar, CONTENT and ADDING show the list, and EMPTY shows the
	 * tips or questions empty panel depending on Type.
	 */
	public enum State {
		LOADING,
		CONTENT,
		EMPTY, 
		ADDING
	}

	/**
	 * Selects the data type requested from Explore, the title, the empty panel and the type passed
	 * to the add screen.
	 */
	public enum Type {
		TIP,
		QUESTION
	}

	@Override
	public String getFragmentTitle() {
		// Falls back to a generic title when the fragment is asked before onActivityCreated has
		// created retained.
		return retained != null ? retained.getFragmentTitle() : "My Data"; 
	}

	// MANDATORY
	@Override
	public String getRetainedFragmentTag() {
		return retainedFragmentTag;
	}

	// MANDATORY
	@Override
	public String getDataSaveTag() {
		return retainedFragmentTag;
	}

	// MANDATORY
	@Override
	public Bundle generateSaveState() {
		// Requires retained to be set; the item listener calls this just before leaving the screen
		// so the list can be rebuilt on return.
		return retained.genrateSaveState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called at all, which is where the Add action is
		// added.
		setHasOptionsMenu(true);
		itemListener = new ItemListener();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// New fragments first try state saved to the activity before navigating away, then fall
		// back to arguments; existing ones reuse the retained object as is.
		super.onActivityCreated(savedInstanceState);

		// If this is a new fragment, set it up
		if (isDataFragmentJustCreated()) {

			// Instantiate the object that holds all retained data
			retained = new RetainedDataObject();
			// Registers retained with the base class so a recreated fragment gets the same object
			// back through saved().
			setSaveObject(retained);

			boolean dataRetrieved = false;
			// Retrieving data from previous activity
			try {
				// A non-null bundle here is the state saved by the item listener, with items, page
				// and scroll position, so no reload is started on this path.
				Bundle restored = loadDataFromActivityAndRemove();
				if (restored != null) {
					retained.initializeFromBundle(restored);
					dataRetrieved = true;
				} else {
					dataRetrieved = false;
				}
			} catch (WCommon.FragmentSwitcher.RetainDataException e) {
				dataRetrieved = false;
			}

			// If data was not retrieved form previous activity -> get arguments data
			if (!dataRetrieved) {
				// Arguments must carry TYPE_BUNDLE_KEY or initializeFromBundle throws; without
				// arguments retained.type keeps its default.
				Bundle arguments = getArguments();
				if (arguments != null) {
					retained.initializeFromBundle(arguments);
				} 
				//(We need to load data then, since data from bundle should not trigger loading!) 
				retained.loadData();
			}
		// If this is an already existing fragment, simply restore the data reference
		} else {
			// Cast is sound as long as only RetainedDataObject is ever passed to setSaveObject, as
			// done above.
			retained = (RetainedDataObject) saved();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Instantiate AQuery object for list
		listQuery = new AQuery(getActivity());
		View view = inflater.inflate(R.layout.my_data_fragment, container, false);
		progress = (ProgressBar) view.findViewById(R.id.progress_bar);
		
		emptyQuestions = (LinearLayout) view.findViewById(R.id.empty_questions);
		// Both empty panels open the add screen directly, passing the matching type under the same
		// "atq_extras_type" key the Add menu uses.
		Button emptyQButtton = (Button) view.findViewById(R.id.empty_questions_button);
		emptyQButtton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AddTipQuestionFragment.Type t  = AddTipQuestionFragment.Type.QUESTION;
						Bundle b = new Bundle();
						b.putSerializable("atq_extras_type", t);
						fragmentSwitcher.showAddTipQuestion(b);
					}
				});
		WCommon.setMediumFont(emptyQButtton);
		TextView emptyQText = (TextView) view.findViewById(R.id.empty_info_questions);
		WCommon.setMediumFont(emptyQText);
		
		emptyTips = (LinearLayout) view.findViewById(R.id.empty_tips);
		Button emptyTButtton = (Button) view.findViewById(R.id.empty_tips_button);
		emptyTButtton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AddTipQuestionFragment.Type t  = AddTipQuestionFragment.Type.TIP;
						Bundle b = new Bundle();
						b.putSerializable("atq_extras_type", t);
						fragmentSwitcher.showAddTipQuestion(b);
					}
				});
		WCommon.setMediumFont(emptyTButtton);
		TextView emptyTText = (TextView) view.findViewById(R.id.empty_info_tips);
		WCommon.setMediumFont(emptyTText);

		// The scroll listener implements endless loading: reaching the last row requests the next
		// page through retained.addData.
		list = (ListView) view.findViewById(R.id.list);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Remembers the first visible index of the last trigger so repeated onScroll calls at
			// the same bottom position do not ask again; it starts at -1 so the first trigger
			// always passes.
			public int priorFirst = -1;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view,
					int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Skip empty screen
				if(visibleItemCount == 0)return;
				// Update the view    		
				retained.firstVisibleItem = firstVisibleItem;
				// Check if we have reached the bottom of the list
				if(firstVisibleItem < totalItemCount && firstVisibleItem + visibleItemCount == totalItemCount) {
					// If yes - check if we have already executed 
					// for this set of items (prevent multiple time trigger)
					if(firstVisibleItem != priorFirst) {
						// No - so check if data is available
						if(retained.isMoreDataAvailable) {
							// Yes - proceed
							retained.addData();
							// Example: 20 rows, first visible 15, 5 visible gives 15 + 5 == 20, so
							// addData runs and priorFirst becomes 15. A first index of 0 is not
							// recorded, leaving repeat calls to the isAdding guard in addData.
							if(firstVisibleItem > 0)priorFirst = firstVisibleItem;
							// The last visible row is switched to its loading look while the next
							// page is fetched; any failure doing that is ignored.
							View item = view.getChildAt(visibleItemCount - 1);
							try {
								if(item instanceof WallWidget) ((WallWidget) item).setLoadingState();  
							}catch (Exception e) {
							}           	
						} 
					} 
				} 
			}
		});

		return view;
	}

	private ListView list;
	private ProgressBar progress;
	private LinearLayout emptyQuestions;
	private LinearLayout emptyTips;
	private WallAdapter listAdapter;
	private AQuery listQuery;

	/**
	 * Runs on each start because the list view may be new; the adapter is rebuilt from
	 * retained.items and the saved scroll position is applied.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Track the screen IMPORTANT
		Stats.trackView(getActivity(), "MyData");
		// Must be done OR Activity expects our layouts in onStart method 
		setupAdapter(true);
		// Check the state of views
		refreshViews(true);

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * With recreate false the existing adapter is refilled in place; if none exists yet nothing
	 * happens.
	 */
	public void setupAdapter(boolean recreate) {
		// Create the adapter
		if(recreate) {
			listAdapter = new WallAdapter(getActivity());
			list.setAdapter(listAdapter);
		}
		// If the adapter object has been initialized
		if(listAdapter != null) {
			// Remove previous items if any (can happen when update
			// occurred while this fragment was on back)
			listAdapter.clear();
			// Loop through all items to add them
			// Update also their index value since
			// they change in adapter (used to update them on return)
			for(int i=0;i<retained.items.size();i++) {
				DestinationItem item = retained.items.get(i);
				// Each item's index is set to its adapter position; that index is what later comes
				// back as "index_to_update" when counts change on another screen.
				item.setItemIndex(i);
				listAdapter.add(item);
			}
			// Signal change just in case
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * updatePosition is true only from onStart; load callbacks pass false so the user's scroll
	 * position is not reset mid-scroll.
	 */
	public void refreshViews(boolean updatePosition) {

		switch(retained.state) {
		case LOADING:
			progress.setVisibility(View.VISIBLE);
			emptyQuestions.setVisibility(View.GONE);
			emptyTips.setVisibility(View.GONE);
			list.setVisibility(View.GONE);
			break;
		case CONTENT:
		case ADDING:
			progress.setVisibility(View.GONE);
			emptyQuestions.setVisibility(View.GONE);
			emptyTips.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			if(updatePosition) {
				list.setSelection(retained.firstVisibleItem);
			}
			break;
		case EMPTY:
			progress.setVisibility(View.GONE);
			// Any type other than QUESTION, including a null type, shows the tips empty panel.
			if(retained.type == Type.QUESTION) {
				emptyQuestions.setVisibility(View.VISIBLE);
				emptyTips.setVisibility(View.GONE);
			} else {
				emptyQuestions.setVisibility(View.GONE);
				emptyTips.setVisibility(View.VISIBLE);
			}
			list.setVisibility(View.GONE);
		}   	
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		menu.add(Menu.NONE, MENU_ADD, Menu.NONE, "Add")
		.setIcon(R.drawable.ico_add)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ADD:
			// Starts as TIP so t has a value even if retained.type matches no case; the add screen
			// opens with the list's own type.
			AddTipQuestionFragment.Type t = AddTipQuestionFragment.Type.TIP;
			switch(retained.type){
			case TIP:
				t = AddTipQuestionFragment.Type.TIP;
				break;
			case QUESTION:
				t = AddTipQuestionFragment.Type.QUESTION;
				break;
			}
			Bundle b = new Bundle();
			b.putSerializable("atq_extras_type", t);
			fragmentSwitcher.showAddTipQuestion(b);
			return true;
		default: return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Static so it holds no reference to a fragment instance; it reaches the current fragment
	 * through getTargetFragment, which must be a MyDataFragment.
	 */
	public static class RetainedDataObject extends RetainedObject {


		public Type type;
		public int firstVisibleItem;
		public State state = State.LOADING;

		/**
		 * Last requested page: loadData sets it to 1 and each addData increments it before the
		 * request.
		 */
		private int page = 0;
		private boolean isMoreDataAvailable = true;
		/**
		 * True while a next-page request is in flight; blocks further addData calls until
		 * onPostExecute clears it.
		 */
		private boolean isAdding = false;
		public ArrayList<DestinationItem> items = new ArrayList<DestinationItem>();

		public String getFragmentTitle() {
			String result = "";
			switch(type) {
			case TIP: result = "My Tips"; break;
			case QUESTION: result = "My Questions"; break;
			default: result = "My Data"; break;
			}
			return result;
		}

		/**
		 * Writes the same keys initializeFromBundle reads, so the output can be fed straight back
		 * on return.
		 */
		public Bundle genrateSaveState() {
			Bundle save = new Bundle();

			//Passing current data object
			save.putSerializable(TYPE_BUNDLE_KEY, type);
			save.putSerializable("state", state);
			save.putInt("page", page);
			save.putBoolean("isMoreDataAvailable", isMoreDataAvailable);
			save.putSerializable("items", items);
			save.putInt("firstVisibleItem", firstVisibleItem);


			return save;
		}

		/**
		 * Only the type is required; every other key is optional and leaves the field's current
		 * value when absent.
		 */
		public void initializeFromBundle(Bundle bundle) {

			// Must contain type !!!
			if(!bundle.containsKey(TYPE_BUNDLE_KEY)) {
				throw new InvalidDataInBundleException("Bundle for MyDataFragment MUST contain Type under TYPE_BUNDLE_KEY");
			} 
			type = (Type) bundle.get(TYPE_BUNDLE_KEY);
			if(bundle.containsKey("state")) {
				state = (State) bundle.get("state");
			}
			if(bundle.containsKey("page")) {
				page = bundle.getInt("page");
			}
			if(bundle.containsKey("isMoreDataAvailable")) {
				isMoreDataAvailable = bundle.getBoolean("isMoreDataAvailable");
			}
			if(bundle.containsKey("items")) {
				items = (ArrayList<DestinationItem>) bundle.get("items");
			}
			if(bundle.containsKey("firstVisibleItem")) {
				firstVisibleItem = bundle.getInt("firstVisibleItem");
			}
			// Present when returning from a details or comments screen that changed like or
			// comment counts of one item. An index outside 0..items.size()-1 is ignored; a missing
			// "index_to_update" reads as 0 from Bundle.getInt.
			if(bundle.containsKey("is_update_available")) {

				int indexToUpdate = bundle.getInt("index_to_update");
				// -1 is passed on to the item when no gallery index was sent.
				int inGalleryIndex = bundle.getInt("in_gallery_index",-1);

				if(indexToUpdate >= 0 && indexToUpdate < items.size()) {
					DestinationItem item = items.get(indexToUpdate);

					// Example: update_is_liked true with update_likes_number 5 sets the item's
					// likes button to enabled with value 5.
					boolean isLikesUpdate = bundle.getBoolean("is_likes_update_available");
					if(isLikesUpdate) {
						boolean isLiked = bundle.getBoolean("update_is_liked");
						int likesNumber = bundle.getInt("update_likes_number");
						Bundle data = new Bundle();
						data.putBoolean("update_item_button_enabled",isLiked);
						data.putInt("update_item_button_value",likesNumber);
						data.putInt("update_item_album_index", inGalleryIndex);
						item.updateItem(DestinationItem.ItemUpdateType.LIKES_BUTTON, data);
					}
					
					boolean isCommentsUpdate = bundle.getBoolean("is_comments_update_available");
					if(isCommentsUpdate) {
						int commentsNumber = bundle.getInt("update_comments_number");
						Bundle data = new Bundle();
						data.putInt("update_item_button_value", commentsNumber);
						data.putInt("update_item_album_index", inGalleryIndex);
						item.updateItem(DestinationItem.ItemUpdateType.COMMENTS_BUTTON, data);
					}
				}
			}
		}


		/**
		 * Both delegates require the target fragment to be set and to be a MyDataFragment, or the
		 * cast fails.
		 */
		public void refreshViews(boolean updatePosition) {
			((MyDataFragment) getTargetFragment()).refreshViews(updatePosition);
		}

		public void setupAdapter(boolean recreate){
			((MyDataFragment) getTargetFragment()).setupAdapter(recreate);
		}

		/**
		 * Full reload: state goes to LOADING first so the progress bar shows, and the request is
		 * made with reset true so results replace the current items.
		 */
		public void loadData() {
			state = State.LOADING;
			refreshViews(false);

			page = 1;
			isMoreDataAvailable = true;
			startGettingData(page, true);
		}

		/**
		 * Example: after page 1 loaded, one call moves page to 2 and starts its request; further
		 * calls do nothing until onPostExecute clears isAdding.
		 */
		public void addData() {
			if(isMoreDataAvailable && !isAdding) {
				isAdding = true;
				state = State.ADDING;
				refreshViews(false);

				page++;
				startGettingData(page, false);
			}
		}

		/**
		 * The target fragment must be attached to an activity when this runs; the application
		 * context is what Explore receives.
		 */
		private void startGettingData(int page, boolean resetAdapter) {
			Context context = getTargetFragment().getActivity().getApplicationContext();
			Explore explore = new Explore(context);
			new GetDataAsyncTask(type, explore, page, resetAdapter).execute();
		}

		/**
		 * Type and page are copied at creation, so later changes to the outer fields do not affect
		 * a request already started.
		 */
		private class GetDataAsyncTask extends AsyncTask<Void, Void, ArrayList<DestinationItem>> {

			private Type type;
			private Explore explore;
			private int page;
			private boolean reset;

			public GetDataAsyncTask(Type type, Explore explore, int page, boolean reset) {
				this.type = type;
				this.explore = explore;
				this.page = page;
				this.reset = reset;
			}

			@Override
			protected ArrayList<DestinationItem> doInBackground(Void... p) {
				// TIPS is the default so dt is set even if the switch matches no case.
				Explore.DataType dt = Explore.DataType.TIPS;
				switch (type) {
				case TIP:
					dt = Explore.DataType.TIPS;
					break;
				case QUESTION:
					dt = Explore.DataType.QUESTIONS;
					break;
				}
				// Runs off the main thread; a null result is handled in onPostExecute.
				return explore.getMyData(dt, page);
			}

			@Override
			protected void onPostExecute(ArrayList<DestinationItem> result) {
				// onPostExecute runs on the main thread; the lock is shared through lock() with
				// whatever else the base class guards with it.
				synchronized(lock()) {
					// If there is an error this should at least handle results correctly
					if(result == null) { 
						// A null result counts as an empty page, which stops further paging below.
						result = new ArrayList<DestinationItem>();
					}
					// A reset load replaces the list; a next-page load instead releases the
					// isAdding guard.
					if(reset) items.clear();
					if(!reset) isAdding = false;
					// If result has 0 items
					if(result.size() == 0) { 
						// Disable future loading until something external happens
						isMoreDataAvailable = false; 
						// If here's no data at all
						if(page == 1) {
							state = State.EMPTY;
							items.clear(); //Just to make sure
						} else {
							// If there still is some content
							state = State.CONTENT;
						} 
					} else {
						// If there is data available
						isMoreDataAvailable = true;
						// Set proper state
						state = State.CONTENT;
						// Add all items to list
						for(DestinationItem item : result) {
							// Each fetched item is limited to the comment and answer buttons
							// before it is added.
							ArrayList<DestinationItem.Button> allowedButtons = new ArrayList<DestinationItem.Button>();
							allowedButtons.add(DestinationItem.Button.COMMENT);
							allowedButtons.add(DestinationItem.Button.ANSWER);
							item.setAllowedButtons(allowedButtons );
							items.add(item);
						}
					}
					// If the fragment is active
					if(isActive()) {
						// Update adapter
						setupAdapter(reset);
						// Update views
						refreshViews(false);
					}
				}
			}
		}
	}


	/**
	 * Thrown from initializeFromBundle when the bundle has no Type; it is unchecked and not caught
	 * in onActivityCreated.
	 */
	public static class InvalidDataInBundleException extends RuntimeException {
		private static final long serialVersionUID = -8220960685843574683L;
		public InvalidDataInBundleException(String s) {
			super(s);
		}
	}

	@Override
	public Bundle fragmentWillBeRemovedFromManager() {
		if(getRetainedFragment() != null) {
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
		}
		return null;
	}

	/**
	 * Rows are WallWidget views; the row layout's child views are looked up once and cached in a
	 * holder.
	 */
	public class WallAdapter extends ArrayAdapter<DestinationItem> {
		public WallAdapter(Context context) {
			super(context, 0, new ArrayList<DestinationItem>());
		}
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			WallWidget wallView;
			// A new row gets its child views found and fonts set once; the WallWidget is stored as
			// the tag so recycled rows skip this.
			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.item_explore_wall, null);
				wallView = (WallWidget) convertView.findViewById(R.id.wall_item);
				WallWidget.WallWidgetHolder holder = new WallWidget.WallWidgetHolder();
				holder.mainImage = (TopCropImageView) convertView.findViewById(R.id.mainpic);
				holder.topTextContainer = (RelativeLayout) convertView.findViewById(R.id.wall_top_text_container);
				holder.topTextText = (TextView) convertView.findViewById(R.id.wall_top_text_text);
				holder.topTextIcon = (ImageView) convertView.findViewById(R.id.wall_top_text_icon);
				holder.profilePicture = (ImageView) convertView.findViewById(R.id.profilepic);
				holder.profilePictureContainer = (RelativeLayout) convertView.findViewById(R.id.profilepic_container);
				holder.name = (TextView) convertView.findViewById(R.id.member_name);
				holder.description = (TextView) convertView.findViewById(R.id.description);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.buttonLeft = (WallWidgetActionButton) convertView.findViewById(R.id.button_left);
				holder.buttonMiddle = (WallWidgetActionButton) convertView.findViewById(R.id.button_middle);
				holder.buttonRight = (WallWidgetActionButton) convertView.findViewById(R.id.button_right);
				holder.loader = (RelativeLayout) convertView.findViewById(R.id.itemLoading);
				holder.gallery = (Gallery) convertView.findViewById(R.id.gallery_view);
				
				// Set fonts
				WCommon.setMediumFont(holder.topTextText);
				WCommon.setMediumFont(holder.name);

				WCommon.setLightFont(holder.description);
				WCommon.setLightFont(holder.date);
				
				wallView.setHolder(holder);
				convertView.setTag(wallView);
			} else {
				wallView = (WallWidget) convertView.getTag();
			}
			
			// Set on every bind because a recycled row may have come from another adapter
			// instance.
			wallView.setDestinationItemListener(itemListener);

			DestinationItem dest = getItem(position);
			wallView.initializeWith(
					MyDataFragment.this.getActivity(), dest, listQuery.recycle(wallView));
			return wallView; 
		}
	};

	/**
	 * Four callbacks open the question or tip details and comments screens; all other callbacks
	 * are empty, so those actions do nothing here.
	 */
	private class ItemListener implements DestinationItem.DestinationItemListener {

		@Override
		public void showProfile(int memberKey) {
		}

		@Override
		public void showAlbum(int album_owner_key,
				int album_key, String album_name) {
		}

		@Override
		public void refreshView(View view) {
		}

		@Override
		public void showDestinationDetails(int key, String name_gis, String photo_url,
				String rating, String name, String type, String country_code) {
		}

		@Override
		public void setBeenOnDestination(boolean isChecked, int key, String country_code) {
		}

		@Override
		public void setWantToGoOnDestination(boolean isChecked, int key,
				String country_code) {
		}

		@Override
		public void showPhoto(Photo photo, String photoLocality, boolean isLike,
				int top, int index) {
		}

		@Override
		public void showPhotoComments(Photo photo, int index) {
		}

		@Override
		public void setLikeToPhoto(boolean isChecked, Photo photo) {
		}

		@Override
		public void showPlaceDetails(int key, String name_gis, String photo_url,
				String rating, String name, String subtitle, String category) {
		}

		@Override
		public void setBeenOnPlace(boolean isChecked, int key, String country_code) {
		}

		@Override
		public void setWantToGoOnPlace(boolean isChecked, int key, String country_code) {
		}

		@Override
		public void showQuestionDetails(int key, int member_key, String name_gis,
				String photo_url, String name,
				String profile_photo_url, String text, int like_number,
				int comment_number, String subtitle, boolean isLike, int index) {
			Bundle extras = new Bundle();
			extras.putInt("key", key);
			extras.putInt("member_key", member_key);
			extras.putString("title", name_gis);
			extras.putString("photo_url", photo_url);
			extras.putString("flag_url", "");
			extras.putString("name", name);
			extras.putString("profile_photo_url", profile_photo_url);
			extras.putString("text", text);
			extras.putInt("like_counter", like_number);
			extras.putInt("comments_counter", comment_number);
			extras.putString("type", subtitle);
			extras.putBoolean("is_liked", isLike);
			extras.putInt("item_index", index);
			// State is saved to the activity before switching, so onActivityCreated can restore
			// the list through loadDataFromActivityAndRemove instead of reloading it.
			saveDataToActivity(generateSaveState());
			fragmentSwitcher.showExploreTipsQuestions(extras);
		}

		@Override
		public void setFollowQuestion(boolean active, int itemKey) {
		}

		@Override
		public void showQuestionAnswer(int itemKey, String imageUrl,
				String title, String type, String problem, int index, String subtitle) {
			Bundle extras = new Bundle();
			extras.putInt("key", itemKey);
			// The type argument is stored under "notes" and problem under "type"; "country_code"
			// gets an empty string.
			extras.putString("country_code", "");
			extras.putString("photo_url", imageUrl);
			extras.putString("name", title);
			extras.putString("notes", type);
			extras.putString("type", problem);
			extras.putInt("item_index", index);
			extras.putString("comments_title", subtitle);
			saveDataToActivity(generateSaveState());
			fragmentSwitcher.showExploreComments(extras);
		}

		@Override
		public void showTipDetails(int key, int member_key, String name_gis,
				String photo_url, String name,
				String profile_photo_url, String text, int like_number,
				int comment_number, String subtitle, boolean isLike, int index) {
			Bundle extras = new Bundle();
			extras.putInt("key", key);
			extras.putInt("member_key", member_key);
			extras.putString("title", name_gis);
			extras.putString("photo_url", photo_url);
			extras.putString("flag_url", "");
			extras.putString("name", name);
			extras.putString("profile_photo_url", profile_photo_url);
			extras.putString("text", text);
			extras.putInt("like_counter", like_number);
			extras.putInt("comments_counter", comment_number);
			extras.putString("type", subtitle);
			extras.putBoolean("is_liked", isLike);
			extras.putInt("item_index", index);

			saveDataToActivity(generateSaveState());

			fragmentSwitcher.showExploreTipsQuestions(extras);
		}

		@Override
		public void setLikeTip(boolean active, int itemKey) {
		}

		@Override
		public void showTipComments(int itemKey, String photo_url, String title,
				String notes, String subtitle, int index, String country_code) {
			Bundle extras = new Bundle();
			extras.putInt("key", itemKey);
			// "country_code" gets an empty string, while the country_code argument is stored under
			// "comments_title" below.
			extras.putString("country_code", "");
			extras.putString("photo_url", photo_url);
			extras.putString("name", title);
			extras.putString("notes", notes);
			extras.putString("type", subtitle);
			extras.putInt("item_index", index);
			extras.putString("comments_title", country_code);
			saveDataToActivity(generateSaveState());
			fragmentSwitcher.showExploreComments(extras);

		}

		@Override
		public void showMap(Double lat, Double lon, int mapZoom) {
		}

		@Override
		public void displayVIPUpgradeDialog() {
		}

		@Override
		public void showPhotoRateBars(Bundle data) {
		}

	}

}
