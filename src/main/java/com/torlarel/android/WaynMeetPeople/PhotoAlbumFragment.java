/*
 * Shows one album's photos in a grid, fetched from the server in pages of PAGE_SIZE and appended
 * as the user scrolls to the bottom. Data, paging counters and the background tasks live in
 * RetainedDataObject, which outlasts view recreation and calls back into the fragment only through
 * getTargetFragment under lock() when isActive() holds. The State value chooses whether
 * refreshViews shows the loader, the grid or the empty text. A context menu opens, annotates or
 * deletes a photo. Before switching to the photo preview, the list and scroll position are saved
 * to the activity, and onActivityCreated restores them instead of reloading.
 */
package com.torlarel.android.WaynMeetPeople;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.torlarel.android.WaynMeetPeople.lib.FragmentTabUpdateListener;
import com.torlarel.android.WaynMeetPeople.lib.Photo;
import com.torlarel.android.WaynMeetPeople.lib.PhotoTools;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.Stats.EventAction;
import com.torlarel.android.WaynMeetPeople.lib.Stats.EventCategory;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoAlbumFragment extends WaynFragment implements FragmentTabUpdateListener {

	/**
	 * Argument keys read in onActivityCreated; showPhoto writes the same strings as literals, so
	 * the two must stay equal. ALBUM_TYPE also serves as the postfix of the retained fragment tag.
	 */
	public static final String ALBUM_TYPE = "album_type";
	public static final String ALBUM_KEY = "album_key";
	public static final String ALBUM_NAME = "album_name";
	public static final String ALBUM_SIZE = "album_size";
	public static final String OWNER_KEY = "owner_key";
	
	/**
	 * Keys written by generateSaveState and read back in onActivityCreated; renaming one side
	 * alone makes the restore throw and fall back to a network reload.
	 */
	public static final String SAVED_PHOTOS = "photos";
	public static final String SAVED_TEMP_LIST = "temp_list";
	public static final String SAVED_PAGE_PHOTOS = "page_photos";
	public static final String SAVED_PHOTOS_RECORD_COUNT = "photos_record_count";
	public static final String SAVED_FIRST_VISIBLE_ITEM = "first_visible_item";

	/**
	 * Joined with fragmentTagPostfix in getRetainedFragmentTag, so albums of different types get
	 * different tags; it is also the default saveTag.
	 */
	private static final String retainedFragmentTag = "PhotoAlbumFragmentRetainedTag";
	public String fragmentTagPostfix = "";
	public String saveTag = null;
	
	
	GridView photosContainer;
	SearchAdapter photosAdapter; // Adapter

	private RetainedDataObject retained;

	public static final int MENU_ADD = 201;
	/**
	 * Page length sent with every request, and the threshold in the scroll listener: more pages
	 * are requested only while photosRecordCount is at least 30.
	 */
	public static final int PAGE_SIZE = 30;

	/**
	 * LOADING shows only the loader, CONTENT and SILENT_LOADING show the grid, NO_CONTENT shows
	 * only the empty text.
	 */
	private enum State {
		SILENT_LOADING, LOADING, CONTENT, NO_CONTENT
	}

	public String getFragmentTitle() {
		// The album name may hold HTML markup or entities, which Html.fromHtml turns into plain
		// text; a null or empty name gives "Photos".
		if (retained.albumName != null && retained.albumName.length() > 0) 
			return Html.fromHtml(retained.albumName).toString();
		else 
			return "Photos";
	}

	public String getRetainedFragmentTag() {
		return retainedFragmentTag + fragmentTagPostfix;
	}
	
	public String getDataSaveTag() {
		return saveTag;
	}

	/**
	 * Packs the paging counters, scroll position and both photo lists under the SAVED_ keys;
	 * showPhoto hands this to the activity so the grid can come back unchanged.
	 */
	public Bundle generateSaveState() {
		Bundle bundle = new Bundle();
		bundle.putString("name_to_save", retained.nameToSave);
		bundle.putInt(SAVED_PAGE_PHOTOS, retained.PAGE_PHOTOS);
		bundle.putInt(SAVED_PHOTOS_RECORD_COUNT, retained.photosRecordCount);
		bundle.putInt(SAVED_FIRST_VISIBLE_ITEM, retained.firstVisibleItem);
		bundle.putSerializable(SAVED_PHOTOS, retained.photos);
		bundle.putSerializable(SAVED_TEMP_LIST, retained.tempList);
		return bundle;
	}

	// Lifecycle Callbacks
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// restore parameters
		Bundle argsBundle = this.getArguments();
		
		// Read before the superclass call, so getRetainedFragmentTag and getDataSaveTag already
		// return the per-album values when it runs.
		if (argsBundle != null) {
			fragmentTagPostfix = argsBundle.getString(ALBUM_TYPE);
		    saveTag = argsBundle.getString("tag_to_save");
		}
		// If there are not any, generate defaults
		if (saveTag == null) saveTag = retainedFragmentTag;
		
		super.onActivityCreated(savedInstanceState);
		
		// A new RetainedDataObject is created only when the data holder is new; otherwise the
		// existing one is reused with its lists and any running task.
		if (isDataFragmentJustCreated()) {

			Bundle savedData = null;
			boolean loadFromBundle = false;

			// get data
			retained = new RetainedDataObject();
			// Registered as the save object before any load starts, so later tasks find it through
			// saved().
			setSaveObject(retained);

			// If arguments are presents 
			if (argsBundle != null) {
				// read the arguments
				retained.albumKey = argsBundle.getInt(ALBUM_KEY);
				retained.ownerKey = argsBundle.getInt(OWNER_KEY);
				retained.albumName = argsBundle.getString(ALBUM_NAME);
				retained.albumType = argsBundle.getString(ALBUM_TYPE);
				retained.albumSize = argsBundle.getInt(ALBUM_SIZE);
				retained.nameToSave = argsBundle.getString("name_to_save");

				// try to load data from arguments
				savedData = argsBundle.getBundle("saved_data");
				
				// If data in bundle not present
				if (savedData == null) {
					// try to load retained data
					try { savedData = loadDataFromActivityAndRemove(); } catch (WCommon.FragmentSwitcher.RetainDataException e) {}
				}
				
				// If data are available in bundle
				if (savedData != null) {
					// Any failure here, such as a missing SAVED_PHOTOS entry making photos null so
					// isEmpty throws, counts as invalid data and triggers loadPhotos instead.
					try {
						// try to read details
						retained.PAGE_PHOTOS = savedData.getInt(SAVED_PAGE_PHOTOS);
						retained.photosRecordCount = savedData.getInt(SAVED_PHOTOS_RECORD_COUNT);
						retained.firstVisibleItem = savedData.getInt(SAVED_FIRST_VISIBLE_ITEM);
						retained.photos = (ArrayList<Photo>) savedData.getSerializable(SAVED_PHOTOS);
						retained.tempList = (ArrayList<Photo>) savedData.getSerializable(SAVED_TEMP_LIST); 
	
						if (retained.photos.isEmpty())
							retained.state = State.NO_CONTENT;
						else
							retained.state = State.CONTENT;
	
						loadFromBundle = true;
					} catch (Exception e) {
						// assume that data are not valid
						loadFromBundle = false;
						e.printStackTrace();
					}
				}
			}

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			WaynConnector wc = new WaynConnector(sp, "photo_album");

			// remember member key 
			retained.memberKey = wc.member_key();
			
			// If data are loaded from bundle
			if (loadFromBundle) {
				// create new photos adapter and refresh views 
				createNewAdapterAndSetToViews();
				// Passing true scrolls the grid back to the restored firstVisibleItem.
				refreshViews(true);
			}
			else {
				// load data
				retained.loadPhotos();
			}
		} else {
			retained = (RetainedDataObject) saved();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.photo_album_fragment, null);
		// The root view is tagged with this fragment's string, which createNewAdapterAndSetToViews
		// and refreshViews use to find it again.
		v.setTag(this.toString());
		
		photosContainer = (GridView) v.findViewById(R.id.photo_album_container);
		photosContainer.setOnScrollListener(new OnScrollListener() {
			// Position that last triggered a page load and the list it belongs to; they stop
			// repeated onScroll calls at the same bottom position from asking for the same page
			// twice.
			private int priorFirst = -1;
			private ArrayList<Photo> priorPhotos = null;
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				if (retained != null) {
					// Skipped when nothing is visible, so the last real position is kept for
					// refreshViews(true).
					if (visibleItemCount != 0) retained.firstVisibleItem = firstVisibleItem;
					// A replaced list starts over, so an earlier trigger position no longer applies.
					if (retained.photos != priorPhotos) {
						priorPhotos = retained.photos;
						priorFirst = -1;
					}
					
					// Example: with 30 photos and items 21 to 29 on screen, 21 + 9 equals 30, so
					// the next page is requested if no download runs and photosRecordCount is at
					// least 30; priorFirst becomes 21 and blocks a second trigger there.
					if (firstVisibleItem < totalItemCount && firstVisibleItem + visibleItemCount == totalItemCount && 
							firstVisibleItem != priorFirst && !retained.isDownloading && retained.photosRecordCount >= PAGE_SIZE) {
						retained.addPhotos();
						// Only positions above 0 are remembered, so priorFirst stays -1 when the
						// whole list fits on one screen.
						if (firstVisibleItem > 0) priorFirst = firstVisibleItem;

						// The last visible cell swaps its background for a loading indicator;
						// getView restores both when that cell is bound again.
						View item = view.getChildAt(visibleItemCount - 1);
						item.findViewById(R.id.background).setVisibility(View.GONE);
						item.findViewById(R.id.itemLoading).setVisibility(View.VISIBLE);
					}
				}
			}
		});

		photosContainer.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Stats.trackEvent(getActivity(), EventCategory.PHOTO_ALBUM,	EventAction.CLICK, "show_photo");
				showPhoto(position);
			}
		});

		return v;
	}

	// View helpers
	public void createNewAdapterAndSetToViews() {
		// The adapter is built over the list object getPhotos returns at this moment, so code that
		// replaces photos with a new list calls this again, while pages appended to the same list
		// only need notifyAdapterSetChanged.
		photosAdapter = new SearchAdapter(getActivity());
		final View v = getView().findViewWithTag(this.toString());
		GridView photosContainer = (GridView) v.findViewById(R.id.photo_album_container);
		// Makes long presses on grid cells open onCreateContextMenu.
		registerForContextMenu(photosContainer);
		photosContainer.setAdapter(photosAdapter);
	}

	public void notifyAdapterSetChanged() {
		if (photosAdapter != null) photosAdapter.notifyDataSetChanged();
	}

	/**
	 * Sets visibility from retained.state, optionally restores the scroll position, and rebuilds
	 * the options menu so the Add button reflects the current state.
	 */
	public void refreshViews(boolean updateSelection) {

		View v = getView().findViewWithTag(this.toString());
		LinearLayout loader = (LinearLayout) v.findViewById(R.id.photo_album_loader);
		GridView container = (GridView) v.findViewById(R.id.photo_album_container);
		TextView empty = (TextView) v.findViewById(R.id.photo_album_empty);
		
		switch (retained.state) {
		case LOADING:
			loader.setVisibility(View.VISIBLE);
			container.setVisibility(View.INVISIBLE);
			empty.setVisibility(View.INVISIBLE);
			break;
		case CONTENT:
		// During SILENT_LOADING the grid stays visible while a later page loads; only the last
		// cell shows progress.
		case SILENT_LOADING:
			loader.setVisibility(View.INVISIBLE);
			container.setVisibility(View.VISIBLE);
			empty.setVisibility(View.INVISIBLE);
			break;
		case NO_CONTENT:
			loader.setVisibility(View.INVISIBLE);
			container.setVisibility(View.INVISIBLE);
			empty.setVisibility(View.VISIBLE);
			break;
		}
		
		if (updateSelection) {
			container.setSelection(retained.firstVisibleItem);
		}
		
		getSherlockActivity().supportInvalidateOptionsMenu();
	}

	// Fragment Override
	@Override
	public void onStart() {
		super.onStart();
		Stats.trackView(getActivity(), "PhotoAlbum");
		
		getSherlockActivity().supportInvalidateOptionsMenu();
		// Runs on every start because the view may have been recreated while the retained data
		// survived, and the new grid needs an adapter.
		createNewAdapterAndSetToViews();
		refreshViews(true);
	}

	@Override
	public void onStop() {
		getSherlockActivity().supportInvalidateOptionsMenu();
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent reqIntent) {
		// requestCode is not checked, so any OK result, such as from the upload started with code
		// 1, clears the list and reloads from page 1.
		if (resultCode == Activity.RESULT_OK) {
			retained.resetPhotosList();
			retained.loadPhotos();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		// Add appears only while this tab is visible and the album belongs to the signed-in member
		// and is neither "popular" nor "latest".
		if (retained != null && retained.isFragmentVisible && retained.isMyAlbum()) {
			menu.add(Menu.NONE, MENU_ADD, Menu.NONE, "Add photo")
				.setIcon(R.drawable.top_add_photo)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case MENU_ADD: {
			Stats.trackEvent(getActivity(), EventCategory.PHOTO_ALBUM, EventAction.CLICK, "menu_add");
			
			Intent myIntent = new Intent(getActivity(), PhotoUploadPopUpActivity.class);
			myIntent.putExtra(ALBUM_KEY, retained.albumKey);
			// Request code 1; the result reaches onActivityResult, which reloads the album.
			startActivityForResult(myIntent, 1);
			break;
		}
		default: 
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	// CONTEXT MENU
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Photo");
		// Item ids are 1 open, 3 edit note and 2 delete, all in group 0; onContextItemSelected
		// dispatches on these ids, not on display order.
		menu.add(0, 1, 0, "Open");
		menu.add(0, 3, 0, "Edit note");
		menu.add(0, 2, 0, "Delete");
	}

	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Only group 0 items, the ones added above, are handled here; anything else goes to the
		// superclass.
		if (item.getGroupId() == 0) {
			final Context c = getActivity();

			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// The pressed cell's ViewHolder, set in getView, supplies the photo and its list
			// position.
			final ViewHolder holder = (ViewHolder) info.targetView.getTag();

			switch (item.getItemId()) {
			case 1: {
				Stats.trackEvent(getActivity(), EventCategory.PHOTO_ALBUM, EventAction.CLICK, "context_menu_show_photo");

				showPhoto(holder.position);
				return true;
			}
			case 2: {
				Stats.trackEvent(getActivity(), EventCategory.PHOTO_ALBUM, EventAction.CLICK, "context_menu_delete_photo");

				WCommon.showMessageBox(c, true, "", "Are you sure you want to delete this photo?", 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Stats.trackEvent(getActivity(), EventCategory.PHOTO_ALBUM, EventAction.CLICK, "delete_photo_confirm");
								// Runs only after the user confirms; it passes the album owner's
								// key and the photo's key.
								retained.deletePhoto(retained.ownerKey, holder.photo.photo_key);
							}
						}, 
						null);

				return true;
			}
			case 3: {
				Stats.trackEvent(getActivity(), EventCategory.PHOTO_ALBUM, EventAction.CLICK, "context_menu_edit_note");
				
				// Receives the live photos list and the position, not a copy of the photo.
				PhotoTools.editPhotoNoteDialog(c, holder.photo.photo_key, null, retained.getPhotos(), holder.position);
				return true;
			}
			}
		}
		return super.onContextItemSelected(item);
	}

    // SHOW PHOTO
    private void showPhoto(int postion) {

		Bundle bun = new Bundle();

		bun.putSerializable("photos", retained.getPhotos());
		bun.putInt("position", postion);

		bun.putString("album_name", retained.albumName);
		bun.putInt("album_size", retained.albumSize);
		bun.putString("album_type", retained.albumType);
		bun.putInt("album_key", retained.albumKey);
		bun.putInt("owner_key", retained.ownerKey);

		// State is saved before switching so that onActivityCreated, when this fragment comes
		// back, can load it with loadDataFromActivityAndRemove and skip the network.
		saveDataToActivity(generateSaveState());
		fragmentSwitcher.showPhotoPreview(bun); 
	}
	
    @Override
    public Bundle fragmentWillBeRemovedFromManager() {
    	// remove the retained data fragment
    	if (getRetainedFragment() != null) {
    		FragmentManager fm = getFragmentManager();
    		// commitAllowingStateLoss lets the removal go through even after the activity has
    		// saved its state.
    		fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
    	}
    	return null;
    }
    
    


	@Override
	public void fragmentTabBecomeVisible() {
		if (retained != null) {
			retained.isFragmentVisible = true;
			getSherlockActivity().supportInvalidateOptionsMenu();
			getSherlockActivity().getSupportActionBar().setTitle(getFragmentTitle());
		}
	}


	public void fragmentTabBecomeInvisible() {
		if (retained != null) {
			retained.isFragmentVisible = false;
			getSherlockActivity().supportInvalidateOptionsMenu();
			getSherlockActivity().getSupportActionBar().setTitle("");
		}
	}
	
	
	// CLASSES
	public static class RetainedDataObject extends RetainedObject {

		/**
		 * Set in launchPeopleLoader and cleared in onPostExecute; the scroll listener checks it so
		 * page loads do not overlap.
		 */
		private boolean isDownloading = false;
		private State state = State.LOADING;
		public boolean isFragmentVisible = true;
		
		public String tagToSave;
		public String nameToSave;

		public int albumKey;
		public String albumName;
		public int ownerKey;
		public String albumType;
		public int albumSize;
		public int memberKey;
		public int firstVisibleItem;

		// photos data
		private int PAGE_PHOTOS = 0;
		public int photosRecordCount;
		private ArrayList<Photo> photos;
		/**
		 * Filled by doInBackground and merged into photos in onPostExecute, then cleared.
		 */
		private ArrayList<Photo> tempList;
		
		public RetainedDataObject() {
			super();
		}
		
		public boolean isMyAlbum() {
			// Example: ownerKey 5, memberKey 5 and albumType "Latest" give false, because the type
			// check ignores case.
			return ownerKey == memberKey && !albumType.equalsIgnoreCase("popular") && !albumType.equalsIgnoreCase("latest");
		}
		
		public ArrayList<Photo> getPhotos() {
			synchronized (lock()) {
				return photos;
			}
		}

		public void refreshTargetViews(boolean updateSelection) {
			synchronized (lock()) {
				if (isActive()) ((PhotoAlbumFragment) getTargetFragment()).refreshViews(updateSelection);
			}
		}

		/**
		 * Clears paging and the list and binds a new adapter if the fragment is active; it neither
		 * changes state nor starts a download.
		 */
		public void resetPhotosList() {
			this.PAGE_PHOTOS = 0;
			this.photos = new ArrayList<Photo>();
			this.photosRecordCount = 0;
			this.firstVisibleItem = 0;
 
			synchronized (lock()) {
				if (isActive()) ((PhotoAlbumFragment) getTargetFragment()).createNewAdapterAndSetToViews();
			}
		}
		    
		/**
		 * Starts over from page 1 with the loader visible; the grid's adapter is dropped until the
		 * first page arrives and onPostExecute creates a new one.
		 */
		public void loadPhotos() {
			this.state = State.LOADING;
			this.PAGE_PHOTOS = 0;
			
			((PhotoAlbumFragment) getTargetFragment()).photosContainer.setAdapter(null);
			
			this.tempList = new ArrayList<Photo>();
			this.photos = new ArrayList<Photo>();

			refreshTargetViews(false);
			launchPeopleLoader();
		}


		/**
		 * Keeps the current list and PAGE_PHOTOS, so the next request asks for the following page
		 * and the results are appended.
		 */
		public void addPhotos() {
			// do not show progress bar
			this.state = State.SILENT_LOADING;
			// launch load data
			launchPeopleLoader();
		}
		
		/**
		 * Shows the loader; DeletePhotoAsyncTask then deletes the photo and reloads the album.
		 */
		public void deletePhoto(int ownerKey, int photoKey) {
			this.state = State.LOADING;
			refreshTargetViews(false);
			Context c = getTargetFragment().getActivity().getApplicationContext();
			new DeletePhotoAsyncTask(c, ownerKey, photoKey).execute();
		}

		private void launchPeopleLoader() {
			// Set before the task starts, so the scroll listener sees a download in progress at
			// once.
			isDownloading = true;
			Context c = getTargetFragment().getActivity().getApplicationContext();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
			WaynConnector wc = new WaynConnector(sp, "photo_album");
			new LoadPhotosAsyncTask(c, wc).execute();
		}

		public class LoadPhotosAsyncTask extends AsyncTask<Void, Void, Void> {

			private WaynConnector connector;
			private Context _context;

			public LoadPhotosAsyncTask(Context context, WaynConnector connector) {
				this.connector = connector;
				this._context = context;
			}

			@Override
			protected void onPreExecute() {
				synchronized (lock()) {
					if (isActive()) ((PhotoAlbumFragment) getTargetFragment()).refreshViews(false);
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Example: loadPhotos sets 0 and this asks for page 1; a scroll load asks for 2;
				// if page 2 comes back empty, onPostExecute puts it back to 1.
				PAGE_PHOTOS++;

				Stats.trackEvent(getTargetFragment().getActivity(), EventCategory.PHOTO_ALBUM, EventAction.CONNECTION, "download_page_" + RetainedDataObject.this.PAGE_PHOTOS);

				String photosJSON = 
						PhotoTools.getPhotoList(this._context, RetainedDataObject.this.ownerKey, RetainedDataObject.this.albumKey, RetainedDataObject.this.albumType, PAGE_SIZE,
								RetainedDataObject.this.PAGE_PHOTOS);

				// A fresh buffer for each run; failure paths leave it empty, and onPostExecute
				// treats that as an empty page.
				tempList = new ArrayList<Photo>();

				try {
					if (connector.api.isJSONResponseOK(photosJSON)) {
						// The record count is updated only when the response is OK, so a failed
						// page keeps the previous value.
						photosRecordCount = connector.api.getJSONResponseCount(photosJSON);

						JSONArray jRSArray = connector.api.getJSONArrayFromRS(photosJSON);
						if (jRSArray != null) {
							for (int i = 0; i < jRSArray.length(); i++) {
								JSONObject tmpJSONobject = jRSArray.getJSONObject(i);

								int file_key = tmpJSONobject.getInt("file_key");
								String photo_url = tmpJSONobject.getString("photo_url");
								String thumb_url = tmpJSONobject.getString("thumb_url");

								// Optional fields default to 0 or an empty string. file_key,
								// photo_url, thumb_url, comments_number and rates_number are
								// required: a missing one throws JSONException and ends the page,
								// leaving only the photos parsed before it in tempList.
								int owner_key = 0;
								try {
									owner_key = tmpJSONobject.getInt("owner_key");
								} catch (Exception e) {}

								String owner_forename = "";
								try { 
									owner_forename = tmpJSONobject.getString("owner_forename");
								} catch (Exception e) {}
								
								String owner_surname = "";
								try { 
									owner_surname = tmpJSONobject.getString("owner_surname");
								} catch (Exception e) {}

								String photo_note = "";
								try { 
									photo_note = tmpJSONobject.getString("photo_note");
								} catch (Exception e) {}

								String allow_comments = "";
								try { 
									allow_comments = tmpJSONobject.getString("allow_comments");
								} catch (Exception e) {}

								String allow_rates = "";
								try {
									allow_rates = tmpJSONobject.getString("allow_rates");
								} catch (Exception e) {}

								int comments_number = tmpJSONobject.getInt("comments_number");
								int rates_number = tmpJSONobject.getInt("rates_number");

								boolean is_rated = false;
								// True only when is_rated is present and equals "Y" in any case.
								if (tmpJSONobject.has("is_rated") && tmpJSONobject.getString("is_rated").equalsIgnoreCase("Y"))
									is_rated = true;

								tempList.add(new Photo(file_key, photo_url, thumb_url, owner_key, owner_forename, owner_surname, photo_note, allow_comments, comments_number, rates_number, allow_rates, is_rated));

							}
							return null;
						}
					} else {
						synchronized (lock()) {
							if (isActive()) Stats.trackEvent(getTargetFragment().getActivity(), EventCategory.ERROR_LOG, EventAction.CONNECTION, "photo_album_load_photos_error");
						}
					}
				} catch (JSONException e) {
					synchronized (lock()) {
						if (isActive()) Stats.trackException(getTargetFragment().getActivity(), e, "photo_album_load_photos_IOException", false);
					}
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				// Three outcomes. Photos arrived: append them, with a new adapter on page 1 and a
				// notify otherwise. Page 1 empty: NO_CONTENT. A later page empty: PAGE_PHOTOS goes
				// back one, so the next scroll asks for that page again.
				synchronized (lock()) {
					
					boolean clearFlag = true;
					boolean noContent = false;

					if (tempList.size() > 0) {
						if (photos == null) {
							photos = new ArrayList<Photo>();
						}

						photos.addAll(tempList);
						tempList.clear();
						
						if (PAGE_PHOTOS == 1) {
							if (isActive()) ((PhotoAlbumFragment) getTargetFragment()).createNewAdapterAndSetToViews();
						}
						else {
							if (isActive()) ((PhotoAlbumFragment) getTargetFragment()).notifyAdapterSetChanged();
						}
					} 
					else if (PAGE_PHOTOS == 1) {
						// No results on the first page: mark as NO_CONTENT
						noContent = true;

						if (isActive()) Stats.trackEvent(getTargetFragment().getActivity(), EventCategory.ERROR_LOG, EventAction.CONNECTION, "photo_album_no_photos");
					}
					else {
						// No results on a later page: end of the paging, or a failed page that the next scroll asks again
						PAGE_PHOTOS--;
						if (isActive()) ((PhotoAlbumFragment) getTargetFragment()).notifyAdapterSetChanged(); 
					}

					// Change state of the fragment... 
					if (state == State.SILENT_LOADING) {
						clearFlag = false;
					}

					if (noContent) {
						// only if there are not results in the first call... 
						state = State.NO_CONTENT;
						clearFlag = false;
					}
					else {
						state = State.CONTENT;
					}
					
					// Cleared before the refresh so the next scroll can request another page.
					isDownloading = false;
					refreshTargetViews(clearFlag);
				}
			
			}
		}

		/**
		 * Deletes one photo in the background, then resets the list and loads page 1 again; state
		 * stays LOADING from deletePhoto until that load finishes. The delete call's outcome is
		 * not checked.
		 */
		public class DeletePhotoAsyncTask extends AsyncTask<Void, Void, Void> {

			public Context context;
			public int ownerKey;
			public int photoKey;

			public DeletePhotoAsyncTask(Context context, int ownerKey, int photoKey) {
				this.context = context;
				this.ownerKey = ownerKey;
				this.photoKey = photoKey;
			}

			@Override
			protected Void doInBackground(Void... params) {
				PhotoTools.deletePhoto(context, ownerKey, photoKey);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				resetPhotosList();
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				WaynConnector wc = new WaynConnector(sp, "photo_album");

				// If the deleted photo was the stored profile photo, the stored key is set back to
				// 0.
				if (photoKey == WCommon.getProfilePhotoKey()) {
					WCommon.setProfilePhotoKey(0);
				}

				new LoadPhotosAsyncTask(context.getApplicationContext(), wc).execute();
			}
		}
	}


	// Adapter
	public class SearchAdapter extends ArrayAdapter<Photo> {

		public SearchAdapter(Context context) {
			super(context, 0, retained.getPhotos());
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			// Cells are recycled: a new view gets a ViewHolder stored as its tag, and a reused one
			// returns it.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.photo_grid_item, null);
				
				holder = new ViewHolder();

				holder.background = (RelativeLayout) convertView.findViewById(R.id.background);
				holder.itemLoading = (LinearLayout) convertView.findViewById(R.id.itemLoading);
				holder.mainpic = (ImageView) convertView.findViewById(R.id.photo_grid_image);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.album_image_trobber);				

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Photo photo = retained.getPhotos().get(position);
			
			// Updated on every bind, so a recycled cell's context menu acts on the photo it shows
			// now.
			holder.position = position;
			holder.photo = photo;

			holder.mainpic.setTag(R.id.url_tag, String.valueOf(photo.thumb_url));

			AQuery listAq = new AQuery(getContext());
			AQuery aq = listAq.recycle(convertView);

			// The 110 dp cell width is converted to pixels and written into the thumbnail URL in
			// place of "100c"; a width of 220 px turns "100c" into "220c".
			int imgWidth = 110;
			imgWidth = AQUtility.dip2pixel(getContext(), imgWidth);
			Log.i("imgWidth", String.valueOf(imgWidth));
			String widthString = String.valueOf(imgWidth);

			String imgUrl = photo.thumb_url;
			imgUrl = imgUrl.replace("100c", widthString+"c");

			// Loads with memory and file caching, downsampled to imgWidth, showing pic_nophoto if
			// loading fails.
			aq.id(holder.mainpic).image(imgUrl, true, true, imgWidth, R.drawable.pic_nophoto);

			// Undoes the loading indicator the scroll listener may have put on this recycled cell.
			holder.itemLoading.setVisibility(View.GONE);
			holder.background.setVisibility(View.VISIBLE);
			
			return convertView;
		}

	}

	/**
	 * Per-cell view references plus the photo and position bound by getView; the context menu
	 * reads photo and position from it.
	 */
	public class ViewHolder {
		public RelativeLayout background;
		public LinearLayout itemLoading;
		public ImageView mainpic;
		public Photo photo;
		public TextView album_name;
		public int position;
		public ProgressBar progress;
	}
}
