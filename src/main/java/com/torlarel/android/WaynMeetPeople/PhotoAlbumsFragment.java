/*
 * Shows a paged list of a member's photo albums. The owner can also create, rename and delete
 * albums, and can open one album or the latest or most popular photos. All screen state lives in
 * RetainedDataObject, which outlives the fragment's views. Its async tasks fetch pages of
 * PAGE_SIZE albums through PhotoTools, append them to the shared albums list, and call back into
 * the fragment through getTargetFragment() to rebuild or notify the adapter and to switch the
 * visible panel by State. Scrolling to the last row asks for the next page, and any folder change
 * resets the list and reloads it from page one. State reaches a new instance either through the
 * retained object or through the Bundle that generateSaveState builds and onActivityCreated reads
 * back, and open dialogs are recorded in alertsState so refreshViews can reopen them.
 */
package com.torlarel.android.WaynMeetPeople;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.torlarel.android.WaynMeetPeople.lib.FragmentTabUpdateListener;
import com.torlarel.android.WaynMeetPeople.lib.PhotoTools;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Photo albums screen fragment */
public class PhotoAlbumsFragment extends WaynFragment implements FragmentTabUpdateListener {
	/**
	 * Number of albums asked for per request. The scroll listener also uses it as a threshold: it
	 * only asks for another page while the last response reported at least this many records.
	 */
	public static final int PAGE_SIZE = 10;
	/**
	 * Returned by getRetainedFragmentTag. onActivityCreated uses the same literal as the fallback
	 * for saveTag.
	 */
	private static final String retainedFragmentTag = "PhotoAlbumsFragmentRetainedTag";
	/**
	 * Item ids for the two action bar entries that onCreateOptionsMenu adds and
	 * onOptionsItemSelected handles.
	 */
	public static final int MENU_ADD_ALBUM = 101;
	public static final int MENU_ADD_PHOTO = 102;
	
	/**
	 * Holds all state that must survive view recreation. onActivityCreated either builds it new or
	 * takes it back from saved(), and every view method reads from it.
	 */
	private RetainedDataObject retained;
	/**
	 * Comes from the "tag_to_save" argument and falls back to the retained tag string;
	 * getDataSaveTag returns it.
	 */
	public String saveTag = null;
	/**
	 * Replaced by each refreshAdapter call; notifyAdapter does nothing while this is still null.
	 */
	SearchAdapter albumsAdapter;
	/**
	 * The last create or rename dialog built. onStop and updateAlerts check isShowing() on it, and
	 * saveAlbumNameInPopup reads the name field from it.
	 */
	AlertDialog alert = null; 
	/**
	 * Set in onCreateView; addListHeader adds the header row to it.
	 */
	ListView listView;
	
	/** Fragment state value object */
	public static class RetainedDataObject extends RetainedObject {
		/**
		 * A list position counting the header row when one is present. The scroll listener and
		 * onStop update it, and refreshViews scrolls back to it when updatePosition is true.
		 */
		public int firstVisibleItem;
		/**
		 * Key of the signed-in member, read from WaynConnector.member_key() when the state object
		 * is first built.
		 */
		public int memberKey;
		/**
		 * Key of the member whose albums are listed; it is sent with every PhotoTools call.
		 */
		public int ownerKey;
		public String nameToSave;
		public String tagToSave;
		/**
		 * True only when ownerKey equals memberKey. It chooses between the two empty panels and
		 * gates the add album and add photo menu entries.
		 */
		public boolean myAlbums;
		/**
		 * Set by the tab visibility callbacks; onCreateOptionsMenu adds its items only while this
		 * is true.
		 */
		public boolean isFragmentVisible = true;
		/**
		 * Drives which panel refreshViews shows. Starting at LOADING makes the first refresh show
		 * the full-screen loader.
		 */
		public State state = State.LOADING;
		/**
		 * Records which dialog is open, so that updateAlerts can rebuild it after the view is
		 * recreated.
		 */
		public AlertsState alertsState = AlertsState.NO_ALERT;
	        // albums
		private int PAGE_ALBUMS = 0;	
		/**
		 * The SearchAdapter wraps this exact list instance. Appending to it plus
		 * notifyDataSetChanged is enough, but replacing it needs a new adapter.
		 */
		public ArrayList<Album> albums = new ArrayList<Album>();
	    /**
	     * The record count reported by the most recent response, overwritten on every successful
	     * page; the scroll listener compares it with PAGE_SIZE.
	     */
	    public int albumsRecordCount = 0;
	    // views display
		public String tempString = null;
		/**
		 * Album being renamed, used by updateAlerts to reopen the rename dialog; -1 when no rename
		 * is pending.
		 */
		public int tempAlbumKey = -1;
	    
	    /**
	     * Resets all three fields together, so updateAlerts stops reopening a dialog and a later
	     * create dialog starts empty.
	     */
	    public void clearAlertsState() {
	    	tempString = null;
	    	tempAlbumKey = -1;
	    	alertsState = AlertsState.NO_ALERT;
	    }
	    /**
	     * The list is replaced rather than cleared, so the adapter is rebuilt here, or on the next
	     * start while the fragment is inactive. The old adapter still points at the previous list
	     * instance.
	     */
	    public void resetAlbumsList() {
			PAGE_ALBUMS = 0;
			albums = new ArrayList<PhotoAlbumsFragment.Album>();
	        albumsRecordCount = 0;
			firstVisibleItem = 0;
			// Uses the same lock() that the loader's callbacks take around isActive(). The adapter
			// is rebuilt only while the fragment is active; otherwise the rebuild in onStart picks
			// up the new list.
			synchronized (lock()) {
				if (isActive()) {
					refreshTargetAdapter();
				}
			}
		}
		/**
		 * Used for a first or full reload. LOADING hides the list behind the loader, and once the
		 * page arrives onPostExecute scrolls back to firstVisibleItem.
		 */
		public void loadAlbums() {
			state = State.LOADING;
			refreshTargetViews(false);
			launchLoading();
		}
		/**
		 * Used for paging from the scroll listener. SILENT_LOADING keeps the list visible, and
		 * onPostExecute does not move the scroll position.
		 */
		public void addAlbums() {
			state = State.SILENT_LOADING;
			refreshTargetViews(false);
			launchLoading();
		}
		/**
		 * Each folder operation switches to the full loader first. Its task then resets the list
		 * and reloads from page one, which needs the target fragment's activity to be attached at
		 * call time to take the application context.
		 */
		public void createFolder(int ownerKey, String albumName) {
			state = State.LOADING;
			refreshTargetViews(false);
			Context context = getTargetFragment().getActivity().getApplicationContext(); 
			new CreateFolderAsyncTask(context, ownerKey, albumName).execute();
		}
		public void renameFolder(int ownerKey, int albumKey, String albumName) {
			state = State.LOADING;
			refreshTargetViews(false);
			Context context = getTargetFragment().getActivity().getApplicationContext();
			new RenameFolderAsyncTask(context, ownerKey, albumKey, albumName).execute();
		}
		public void deleteFolder(int ownerKey, int albumKey) {
			state = State.LOADING;
			refreshTargetViews(false);
			Context context = getTargetFragment().getActivity().getApplicationContext();
			new DeleteFolderAsyncTask(context, ownerKey, albumKey).execute();
		}
	    /**
	     * This overload needs the target fragment to be attached. The folder tasks use the Context
	     * overload instead, with the context they captured when they started.
	     */
	    private void launchLoading() {
        	launchLoading(getTargetFragment().getActivity().getApplicationContext());
	    }
	    private void launchLoading(Context context) {
        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        	// A fresh connector is built for each load; the loader task only uses its api helper
        	// to read the response.
        	WaynConnector connector = new WaynConnector(sp, "photo_albums");
        	new AlbumLoaderAsyncTask( context, connector ).execute();
	    }
		// refresh direct object
		public void refreshTargetViews(boolean updatePosition) {
			((PhotoAlbumsFragment)getTargetFragment()).refreshViews(updatePosition);
		}
		public void refreshTargetAdapter() {
			((PhotoAlbumsFragment)getTargetFragment()).refreshAdapter();
		}
		public void notifyTargetAdapter() {
			((PhotoAlbumsFragment)getTargetFragment()).notifyAdapter();
		}
		// async task
		public class AlbumLoaderAsyncTask extends AsyncTask<Void, Void, ArrayList<Album>> {
			/**
			 * Application context used for the PhotoTools request.
			 */
			private Context context;
			private WaynConnector connector;
			public AlbumLoaderAsyncTask(Context context, WaynConnector connector) {
				this.context = context;
				this.connector = connector;
			}
			/**
			 * Runs off the main thread. PAGE_ALBUMS is incremented before the request, so the
			 * first load after a reset asks for page 1. Stats tracking here goes through
			 * getTargetFragment().getActivity() without the isActive() check used in the error
			 * paths.
			 */
			@Override
			protected ArrayList<Album> doInBackground(Void... params) {
				// loading
				PAGE_ALBUMS++;
				// The event label carries the page number, for example "download_page_3" for the
				// third page.
				Stats.trackEvent(getTargetFragment().getActivity(), Stats.EventCategory.PHOTO_ALBUMS, Stats.EventAction.CONNECTION, "download_page_" + PAGE_ALBUMS);
				String albumsJSON = PhotoTools.getPhotoAlbums(context, ownerKey, PhotoAlbumsFragment.PAGE_SIZE, PAGE_ALBUMS);
				// Stays empty on a failed response, a null array or an early parse error;
				// onPostExecute treats an empty result as no more content.
				ArrayList<Album> retVal = new ArrayList<Album>();
				try {
					if(connector.api.isJSONResponseOK(albumsJSON)) {
						// Only a response that isJSONResponseOK accepts updates the record count,
						// so a failed request keeps the previous value.
						albumsRecordCount = connector.api.getJSONResponseCount(albumsJSON);
						JSONArray jRSArray = connector.api.getJSONArrayFromRS(albumsJSON);
						if (jRSArray!=null) {
							for (int i = 0; i < jRSArray.length(); i++) {
								// Each field is read with getInt or getString, which throw
								// JSONException when a field is missing. That ends the loop, but
								// the albums parsed before the bad entry are still returned.
								JSONObject tmpJSONobject	= jRSArray.getJSONObject(i);
								int albumKey = tmpJSONobject.getInt("folder_key");
								int albumSize = tmpJSONobject.getInt("folder_size");
								String albumName = tmpJSONobject.getString("folder_name");
								String albumType = tmpJSONobject.getString("folder_type");
								String albumPhotoUrl = tmpJSONobject.getString("folder_last_photo_url");
								String albumDate = tmpJSONobject.getString("folder_last_mod");
								retVal.add(new Album(albumKey, albumName, albumType, albumSize, albumPhotoUrl, albumDate));
							}
						} 							
					} else {
						// Errors are only tracked while the fragment is active, because the
						// activity is taken from the target fragment.
						synchronized (lock()) {
							if (isActive()) {
								Stats.trackEvent(getTargetFragment().getActivity(), Stats.EventCategory.ERROR_LOG, Stats.EventAction.CONNECTION, "photo_albums_loading_albums_error");
							}
						}
					} 
				} catch (JSONException e) {
					synchronized (lock()) {
						if (isActive()) {
							Stats.trackException(getTargetFragment().getActivity(), e, "photo_albums_loading_albums_IOException", false);
						}
					}
				}
				return retVal;
			}			

			/**
			 * Runs on the main thread once the page request has finished. Every change to albums
			 * and state happens under lock().
			 */
			@Override
			protected void onPostExecute(final ArrayList<Album> result) {
				// Only a full LOADING reload restores the saved scroll position. A SILENT_LOADING
				// page leaves the list where the user is.
				boolean updatePosition = false;
				// set that operation has done
				if (state == State.LOADING) {
					updatePosition = true;
				}
				synchronized (lock()) {
					if (result.size()>0) {
						state = State.CONTENT;
						// Guards against a list that came back as null, for example from a
						// restored Bundle.
						if (albums==null) {
							albums = new ArrayList<Album>();
						}
						albums.addAll(result);
						// Page 1 follows a reset that replaced the list, so a new adapter must
						// wrap it. Later pages were appended to the list the current adapter
						// already wraps, so notifying it is enough.
						if (isActive()) { // render only if fragment is active
							// link with adapter
							if (PAGE_ALBUMS == 1) {
								refreshTargetAdapter();
							} else {
								notifyTargetAdapter();
							}
							refreshTargetViews(updatePosition);
						}
					} else {
						// An empty first page means the member has no albums; myAlbums picks which
						// empty panel is shown.
						if (PAGE_ALBUMS == 1) {
							if (myAlbums) {
								state = State.NO_CONTENT_ME;
							} else {
								state = State.NO_CONTENT_OTHERS;
							}
							if (isActive()) { // render only if fragment is active
								refreshTargetViews(false);
							}
						} else {
							// A failed later page is asked for again on the next scroll.
							PAGE_ALBUMS--;
							// Returning to CONTENT takes the list out of SILENT_LOADING, and
							// notifying the adapter rebinds the rows, which hides the row loader
							// the scroll listener showed.
							state = State.CONTENT;
							if (isActive()) { // render only if fragment is active
								notifyTargetAdapter();
								refreshTargetViews(updatePosition);
							}
						}						
					}
				}
			}
		}
		public class CreateFolderAsyncTask extends AsyncTask<Void, Void, Void> {
			private Context context;
			private int ownerKey;
			private String albumName;
			public CreateFolderAsyncTask(Context context, int ownerKey, String albumName) {
				this.context = context;
				this.ownerKey = ownerKey;
				this.albumName = albumName;
			}
			/**
			 * The list is reloaded afterwards whatever createFolder did.
			 */
			@Override
			protected Void doInBackground(Void... params) {
				PhotoTools.createFolder(context, ownerKey, albumName);
				return null;
			}			
			@Override
			protected void onPostExecute(final Void result) {
				// Resetting sets PAGE_ALBUMS back to 0, so the reload asks for page 1. state is
				// still LOADING from createFolder, so the loader stays up and the first page
				// restores the scroll position.
				resetAlbumsList();
				launchLoading(context);
			}
		
		}		
		public class DeleteFolderAsyncTask extends AsyncTask<Void, Void, Void> {
			private Context context;
			private int ownerKey;
			private int albumKey;
			public DeleteFolderAsyncTask(Context context, int ownerKey, int albumKey) {
				this.context = context;
				this.ownerKey = ownerKey;
				this.albumKey = albumKey;
			}
			@Override
			protected Void doInBackground(Void... params) {
				// Deletes the folder for this owner; onPostExecute then reloads from page one in
				// the same way as after a create.
				PhotoTools.deleteFolder(context, ownerKey, albumKey);
				return null;
			}			
			@Override
			protected void onPostExecute(final Void result) {
				resetAlbumsList();
				launchLoading(context);
			}
		
		}		
		public class RenameFolderAsyncTask extends AsyncTask<Void, Void, Void> {
			private Context context;
			private int ownerKey;
			private int albumKey;
			private String albumName;
			public RenameFolderAsyncTask(Context context, int ownerKey, int albumKey, String albumName) {
				this.context = context;
				this.ownerKey = ownerKey;
				this.albumKey = albumKey;
				this.albumName = albumName;
			}
			@Override
			protected Void doInBackground(Void... params) {
				// Renames the folder on the server side; onPostExecute then replaces the whole
				// list and reloads it instead of editing a single row.
				PhotoTools.renameFolder(context, ownerKey, albumKey, albumName);
				return null;
			}			
			@Override
			protected void onPostExecute(final Void result) {
				resetAlbumsList();
				launchLoading(context);
			}
		
		}		
	}
	
	@Override
	public String getFragmentTitle() {
		return getResources().getString(R.string.photos);
	}
	
	@Override
	public String getRetainedFragmentTag() {
		return retainedFragmentTag;
	}
	
	@Override
	public String getDataSaveTag() {
		return saveTag;
	}
	
	/**
	 * The keys here match the ones onActivityCreated reads from a restore Bundle, except
	 * "name_to_save", which onActivityCreated takes from the arguments instead.
	 */
	@Override
	public Bundle generateSaveState() {
		Bundle save = new Bundle();
		save.putString("name_to_save", retained.nameToSave);
		save.putInt("page_albums", retained.PAGE_ALBUMS);
		save.putInt("albums_record_count", retained.albumsRecordCount);
		save.putInt("first_visible_item", retained.firstVisibleItem);
		// The whole album list goes in as one Serializable value and is cast back to
		// ArrayList<Album> on restore.
		save.putSerializable("albums", retained.albums);
		return save;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
	}
    
	/**
	 * saveTag is resolved before super.onActivityCreated, so getDataSaveTag already returns it
	 * during that call. The rest runs only when a new data fragment was created; otherwise the
	 * existing state object is reused.
	 */
	@Override
	public void onActivityCreated(Bundle savedArgs) {
		// get parameters of fragment
    	Bundle extras = getArguments();
    	if (extras != null) {
        	saveTag = extras.getString("tag_to_save");
    	}
    	if (saveTag==null) {
    		saveTag = ("PhotoAlbumsFragmentRetainedTag");
    	}
    	
		super.onActivityCreated(savedArgs);
		
		// When false, a retained state object already exists and the albums are not loaded again.
		if (isDataFragmentJustCreated()) {
			boolean saveDataAvailable = false;
			
			// Create that retained state objects
			retained = new RetainedDataObject();
			// Registers the new object so that saved() returns it the next time the fragment is
			// recreated.
			setSaveObject(retained);

        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    		WaynConnector connector = new WaynConnector(sp, "photo_album");
    		retained.memberKey = connector.member_key();
    		
			if (extras != null) {
	    		// target
	    		int ownerKey = extras.getInt("owner_key", 0);
	    		// An owner_key of 0 or an absent one means the signed-in member. For example, with
	    		// memberKey 42 and no owner_key, ownerKey becomes 42 and myAlbums becomes true.
	    		// Without any arguments at all, ownerKey stays 0 and myAlbums stays false.
	    		if (ownerKey == 0) {
	    			retained.ownerKey = retained.memberKey;
	    		} else {
	    			retained.ownerKey = ownerKey;
	    		}
	    		if (retained.ownerKey == retained.memberKey) {
	    			retained.myAlbums = true;
	    		} else {
	    			retained.myAlbums = false;
	    		}
	    		
	    		retained.nameToSave = extras.getString("name_to_save");
	        	
	    		// check save data
				Bundle extraSaved = extras.getBundle("saved_data");
				// Without a "saved_data" argument, the bundle the activity may be holding is tried
				// instead. A RetainDataException just means there is nothing to restore, and the
				// albums are loaded fresh.
				if (extraSaved==null) {
					try {
						extraSaved = loadDataFromActivityAndRemove();
					} catch (WCommon.FragmentSwitcher.RetainDataException e) {
						// no data - just skip
					}
				}
				// A restored empty list goes straight to an empty panel, with no new request.
				if (extraSaved!=null) {	// stored data - renew
					retained.PAGE_ALBUMS = extraSaved.getInt("page_albums");
					retained.albumsRecordCount = extraSaved.getInt("albums_record_count");
					retained.firstVisibleItem = extraSaved.getInt("first_visible_item");
					retained.albums = (ArrayList<Album>) extraSaved.get("albums");
					// set state from data
					if (retained.albums.isEmpty()) { // data not available
						if (retained.myAlbums) {
							retained.state = State.NO_CONTENT_ME;
						} else {
							retained.state = State.NO_CONTENT_OTHERS;
						}
					} else {
						retained.state = State.CONTENT;
					}
					// check that we have all data to reuse from saved state
					saveDataAvailable = true;
				}
			}
			
			// The header is added before refreshAdapter sets the adapter, both in this branch and
			// in onStart.
			addListHeader();
			
			// Restored data is shown at once and scrolled to firstVisibleItem; otherwise the first
			// page is requested.
			if (saveDataAvailable) { // restore data and view
				refreshAdapter();
				refreshViews(true);
			} else { // load albums
				retained.loadAlbums();
			}
			
		} else {
	    	// The state object is reused, but the view is new, so the header has to be added
	    	// again.
	    	retained = (RetainedDataObject) saved();
	    	addListHeader();
		}
	}

	/**
	 * Adds the latest and most popular links above the albums, but only for the member's own
	 * albums and only once the view exists. The header takes list position 0, which pushes album
	 * rows down by one.
	 */
	private void addListHeader() {
		// UI elements initialisation
		View view = getView();
		if (view != null) {
			if (retained.ownerKey == retained.memberKey) { // do this only for current member's albums (else don't have sense)
				View listHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.photo_albums_list_header, null);
				TextView	popularText = (TextView) listHeaderView.findViewById(R.id.most_popular_text);
				WCommon.setLightFont(popularText);
				TextView	latestText = (TextView) listHeaderView.findViewById(R.id.latest_text);
				WCommon.setLightFont(latestText);
				LinearLayout mostPopularLink = (LinearLayout) listHeaderView.findViewById(R.id.most_popular_container);
				mostPopularLink.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showMostPopularPhotos();
					}
				});
				LinearLayout latestLink = (LinearLayout) listHeaderView.findViewById(R.id.latest_container);
				latestLink.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showLatestPhotos();
					}
				});
				// isSelectable is false, so the header row does not take item clicks; its own
				// containers handle the taps.
				listView.addHeaderView(listHeaderView, null , false);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Listeners are set up here once per view, and the adapter is attached later by
		// refreshAdapter.
		View view = inflater.inflate(R.layout.photo_albums_fragment, null);
		
		listView = (ListView) view.findViewById(R.id.albums_list);
		listView.setOnScrollListener( new AbsListView.OnScrollListener() {
			// priorFirst stops the same last-row position from asking again on every scroll event,
			// and priorAlbums detects when the list has been replaced.
			private int priorFirst = -1;
			private ArrayList<Album> priorAlbums = null;
			public void onScrollStateChanged( AbsListView view, int scrollState ) { }
			public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
				// onScroll can fire before any rows are laid out with 0 visible items. Those
				// events are skipped so they do not reset the saved position.
				if (visibleItemCount != 0) { // ignore events with no visible items
					retained.firstVisibleItem = firstVisibleItem;
				}
				// A replaced list starts over, so an earlier trigger position no longer applies.
				if (retained != null && retained.albums != priorAlbums) {
					priorAlbums = retained.albums;
					priorFirst = -1;
				}
				// Fires when the last row is on screen at a new position and the last response
				// reported a full page. For example, with a header and 10 albums, totalItemCount
				// is 11, and first 7 with 4 visible gives 11, which asks for the next page.
				if ( ( firstVisibleItem < totalItemCount )
						&& ( firstVisibleItem + visibleItemCount == totalItemCount )
						&& (firstVisibleItem != priorFirst ) 
						&& (retained.albumsRecordCount >= PhotoAlbumsFragment.PAGE_SIZE) ) { // last item reached

					retained.addAlbums();
					// Position 0 is not remembered, so a list that fits on screen can trigger
					// again from the top.
					if (firstVisibleItem > 0) {
						priorFirst = firstVisibleItem;
					}
					// show loading
					View lastView = view.getChildAt(visibleItemCount - 1);
			    	View itemLoading = lastView.findViewById(R.id.itemLoading);
			    	itemLoading.setVisibility(View.VISIBLE);					
				} 
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_ALBUMS, Stats.EventAction.CLICK, "list_item_click");
				// Only album rows carry a ViewHolder tag. Anything else, such as the header, comes
				// back null and is ignored.
				ViewHolder holder = (ViewHolder) v.getTag();
				if (holder!=null) {
					showAlbum(holder.album);
				}
			}
		});
		// Returning false lets the long press fall through to the context menu that refreshAdapter
		// registered on the list.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(final AdapterView<?> arg0, final View v, final int arg2, final long arg3) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_ALBUMS, Stats.EventAction.CLICK, "list_item_long_click");
				ViewHolder holder = (ViewHolder) v.getTag();
				if (holder==null) {
					return false;
				}
				// An album with key 0 opens directly on a long press instead of showing the rename
				// and delete context menu.
				if (holder.album.album_key == 0) {
					Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_ALBUMS, Stats.EventAction.CLICK, "");
					showAlbum(holder.album);
					return true;
				} else {
					return false;
				}
			}
		});
		
		TextView noAlbumsText = (TextView) view.findViewById(R.id.no_albums_text);
		WCommon.setMediumFont(noAlbumsText);
		
		Button addAlbumButton = (Button) view.findViewById(R.id.albums_add_album_button);
		WCommon.setMediumFont(addAlbumButton);
		addAlbumButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_ALBUMS, Stats.EventAction.CLICK, "add_album");
				addAlbumDialog();
		    }
		});
		// Opens the upload screen with album key 0 and request code 1. A RESULT_OK coming back
		// reloads the list in onActivityResult.
		Button addPhotoButton = (Button) view.findViewById(R.id.albums_add_photo_button);
		addPhotoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_ALBUMS, Stats.EventAction.CLICK, "add_photo");
				Intent myIntent = new Intent(getActivity(), PhotoUploadPopUpActivity.class);
				myIntent.putExtra("album_key", 0);
				startActivityForResult(myIntent, 1);
		    }
		});
		WCommon.setMediumFont(addPhotoButton);
		
		return view;
	}

	/**
	 * Always builds a new adapter on the current retained.albums instance. This is required after
	 * resetAlbumsList, because the old adapter still wraps the previous list. The list is looked
	 * up from getView() rather than the listView field.
	 */
	public void refreshAdapter() {
        albumsAdapter = new SearchAdapter();
        ListView listView = (ListView) getView().findViewById(R.id.albums_list);
        listView.setAdapter(albumsAdapter);
        registerForContextMenu(listView);	
	}
	
	/**
	 * Used when pages were appended to the list the adapter already wraps.
	 */
	public void notifyAdapter() {
        if (albumsAdapter!=null) {
        	albumsAdapter.notifyDataSetChanged();
        }
	}
	
	/**
	 * Shows exactly one of the four panels for the current state. SILENT_LOADING counts as
	 * CONTENT, so the list stays on screen while the next page loads.
	 */
	public void refreshViews(boolean updatePosition) {
		View view = getView();
		RelativeLayout	content = (RelativeLayout) view.findViewById(R.id.albums_list_container);
		LinearLayout	loader = (LinearLayout) view.findViewById(R.id.photo_album_loader);
		LinearLayout	no_content_me = (LinearLayout) view.findViewById(R.id.no_albums_content);
		LinearLayout	no_content_others = (LinearLayout) view.findViewById(R.id.no_albums_others_text);
		
		switch (retained.state) {
		case SILENT_LOADING:
		case CONTENT:
			content.setVisibility(View.VISIBLE);
			loader.setVisibility(View.INVISIBLE);
			no_content_me.setVisibility(View.INVISIBLE);
			no_content_others.setVisibility(View.INVISIBLE);
			
			// setSelection takes a list position, so the saved index includes the header row when
			// there is one.
			if (updatePosition) { // scroll to current location
				ListView albumsList = (ListView) getView().findViewById(R.id.albums_list);
				albumsList.setSelection(retained.firstVisibleItem);
			}
			break;
		case LOADING:
			content.setVisibility(View.INVISIBLE);
			loader.setVisibility(View.VISIBLE);
			no_content_me.setVisibility(View.INVISIBLE);
			no_content_others.setVisibility(View.INVISIBLE);
			break;
		case NO_CONTENT_ME:
			content.setVisibility(View.INVISIBLE);
			loader.setVisibility(View.INVISIBLE);
			no_content_me.setVisibility(View.VISIBLE);
			no_content_others.setVisibility(View.INVISIBLE);
			break;
		case NO_CONTENT_OTHERS:
			content.setVisibility(View.INVISIBLE);
			loader.setVisibility(View.INVISIBLE);
			no_content_me.setVisibility(View.INVISIBLE);
			no_content_others.setVisibility(View.VISIBLE);
			break;
		}
		// Runs on every refresh, including onStart. A dialog whose alertsState was not cleared and
		// that is not showing is reopened here, with the text kept in tempString.
		updateAlerts();
	}
	
	/**
	 * Skips when a dialog is already on screen, so repeated refreshes do not stack dialogs.
	 */
	public void updateAlerts() {
		if (alert != null && alert.isShowing()) {
			return;
		}
		switch (retained.alertsState) {
		// Rebuilds the rename dialog with the saved key and text. That text is the name typed
		// before onStop, or the original name when the dialog was reopened without a stop.
		case RENAME:
			renameAlbumDialog(retained.tempAlbumKey, retained.tempString);
			break;
		// addAlbumDialog fills in tempString itself when it is set.
		case CREATE:
			addAlbumDialog();
			break;
		case NO_ALERT:
			break;
		}
	}
	
	/* Fragment lifecycle */
    @Override
    public void onStart() {
    	// Each start rebuilds the adapter and restores the scroll position. That covers a new view
    	// and a list that was replaced while the fragment was inactive.
    	super.onStart();
    	// tracking
		Stats.trackView(getActivity(), "PhotoAlbums");
		// Asks for the action bar menu to be rebuilt so its items follow myAlbums and
		// isFragmentVisible.
		getSherlockActivity().supportInvalidateOptionsMenu();
		// refresh adapter
		refreshAdapter();
		refreshViews(true);
    }
    
    @Override
    public void onStop() {
    	// retained is null when onActivityCreated has not finished setting it up.
    	if (retained != null) {
	    	// close dialog so popup doesn't produce exceptions
			if (alert!=null && alert.isShowing()) {
				// The typed name is kept before dismissing. alertsState is left as it is, so
				// updateAlerts reopens the same dialog with this text on the next start.
				TextView albumNameEdit = (TextView) alert.findViewById(R.id.new_album_name);
				retained.tempString = albumNameEdit.getText().toString();
				alert.dismiss();
			}
			// change menu
			getSherlockActivity().supportInvalidateOptionsMenu();
			// store first visible position of this fragment
			ListView albumsList = (ListView) getView().findViewById(R.id.albums_list);
			// The actual scroll position is stored so that the onStart refresh returns to it.
			retained.firstVisibleItem = albumsList.getFirstVisiblePosition();
	    }
    	super.onStop();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// Both items appear only for the member's own albums while this tab is visible.
    	if (retained!=null && retained.isFragmentVisible && retained.myAlbums) {
	        menu.add(0, MENU_ADD_ALBUM, 0, "Add album").setIcon(R.drawable.top_add_album)
	        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        menu.add(0, MENU_ADD_PHOTO, 0, "Add photo").setIcon(R.drawable.top_add_photo)
	        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case MENU_ADD_ALBUM:
				Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_ALBUMS, Stats.EventAction.CLICK, "menu_add_album");
				addAlbumDialog();
	            return true;	 
	        case MENU_ADD_PHOTO:
				Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_ALBUMS, Stats.EventAction.CLICK, "menu_add_photo");
				Intent myIntent = new Intent(getActivity(), PhotoUploadPopUpActivity.class);
				myIntent.putExtra("album_key", 0);
				// Uses the same upload request as the add photo button, so onActivityResult
				// handles both the same way.
				startActivityForResult(myIntent, 1);
	            return true;	 
        }
		return super.onOptionsItemSelected(item);	
	}
    
	/**
	 * The list state is handed to the activity before switching. That way, when this screen is
	 * created again without "saved_data", onActivityCreated can restore it instead of loading
	 * again.
	 */
	private void showAlbum(Album album) {
		Bundle extras = new Bundle();
		extras.putInt("album_key", album.album_key);
		extras.putInt("owner_key", retained.ownerKey);
		extras.putString("album_name", album.name);
		extras.putString("album_type", album.album_type);
		extras.putInt("album_size", album.album_size);
		
    	saveDataToActivity(generateSaveState());
		fragmentSwitcher.showPhotoAlbum(extras);
	}

	/**
	 * Uses album key 0 with the type "latest" and always the signed-in member's key, whatever
	 * ownerKey is.
	 */
	private void showLatestPhotos() {
		Bundle extras = new Bundle();
		extras.putInt("album_key", 0);
		extras.putInt("owner_key", retained.memberKey);
		extras.putString("album_name", "Latest");
		extras.putString("album_type", "latest");
		saveDataToActivity(generateSaveState());
		fragmentSwitcher.showPhotoAlbum(extras);
	}

	/**
	 * Same as showLatestPhotos, but with the type "popular".
	 */
	private void showMostPopularPhotos() {
		Bundle extras = new Bundle();
		extras.putInt("album_key", 0);
		extras.putInt("owner_key", retained.memberKey);
		extras.putString("album_name", "Most popular");
		extras.putString("album_type", "popular");
		saveDataToActivity(generateSaveState());
		fragmentSwitcher.showPhotoAlbum(extras);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any successful result, whatever the request code, replaces the list and reloads it from
		// page one behind the full loader.
		if (resultCode == Activity.RESULT_OK) {
			// refresh data
			retained.resetAlbumsList();
			retained.loadAlbums();
		}
	}

	/**
	 * A key above 0 renames that album; 0 creates a new one. An empty name shows a message and
	 * leaves alertsState untouched, so the next refreshViews reopens the dialog.
	 */
	private void saveAlbumNameInPopup(int albumKey) {
		TextView albumNameEdit = (TextView) alert.findViewById(R.id.new_album_name);
		String albumName = albumNameEdit.getText().toString();
		if (albumName.length()>0) {
			// clean temp variables
			retained.clearAlertsState();
			// State is cleared before the request starts, so no refresh reopens the dialog while
			// the list reloads.
			if (albumKey>0) { // save new album name
				retained.renameFolder(retained.ownerKey, albumKey, albumName);
			} else { // create new folder
				retained.createFolder(retained.ownerKey, albumName);
			}
		} else {
			WCommon.showMessageBox(getActivity(), false, "", "Please enter album name", null, null);
		}		
	}
	
	/**
	 * Marks CREATE before showing, so the dialog can be rebuilt after a restart. Any text kept in
	 * tempString, for example from onStop, is put back into the field.
	 */
	private void addAlbumDialog() {
		retained.alertsState = AlertsState.CREATE;
		View addAlbumView = LayoutInflater.from(getActivity()).inflate(R.layout.create_album_dialog, null);
		TextView albumNameEdit = (TextView) addAlbumView.findViewById(R.id.new_album_name);
		// insert temp data
		if (retained.tempString != null) {
			albumNameEdit.setText(retained.tempString);
		}
		albumNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only a hardware or IME Enter key press going down saves. Editor actions that
				// come with a null event fall through and return false.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_ALBUMS, Stats.EventAction.CLICK, "album_add_save_enter_key");
					saveAlbumNameInPopup(0);
					// The dialog is dismissed here because the Enter path bypasses the buttons,
					// which close it on their own.
					alert.dismiss();
					return true;
		        }
				return false;
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Create photo album");
	    builder.setView(addAlbumView);
	    builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_ALBUMS, Stats.EventAction.CLICK, "album_add_save");
	        	saveAlbumNameInPopup(0);
	        }
	    });
	    // Cancelling with back or an outside tap clears the state just as the Cancel button does,
	    // so the dialog is not reopened.
	    builder.setCancelable(true);
	    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        public void onCancel(DialogInterface dialog) {
	        	retained.clearAlertsState();
	        }
	    });
	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_ALBUMS, Stats.EventAction.CLICK, "album_add_cancel");
	        	retained.clearAlertsState();
            }
	    });
	    
	    // The field is kept so that onStop, updateAlerts and saveAlbumNameInPopup can reach the
	    // dialog. The soft keyboard is forced open for the name field.
	    alert = builder.create();
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    alert.show();
	}

	/**
	 * Key and name are stored first so updateAlerts can rebuild this dialog. The field starts with
	 * the given name, either the current album name or the text kept from before a restart.
	 */
	private void renameAlbumDialog(final int albumKey, String albumName) {
		retained.alertsState = AlertsState.RENAME;
		retained.tempAlbumKey = albumKey;
		retained.tempString = albumName;
		View addAlbumView = LayoutInflater.from(getActivity()).inflate(R.layout.create_album_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Rename photo album");
		TextView albumNameEdit = (TextView) addAlbumView.findViewById(R.id.new_album_name);
		albumNameEdit.setText(albumName);
		albumNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
						Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_ALBUMS, Stats.EventAction.CLICK, "album_rename_save_enter_key");
						saveAlbumNameInPopup(albumKey);
						alert.dismiss();
						return true;
			        }
				return false;
			}
		});
	    builder.setView(addAlbumView);
	    builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_ALBUMS, Stats.EventAction.CLICK, "album_rename_save");
				saveAlbumNameInPopup(albumKey);
			}
	    });
	    builder.setCancelable(true);
	    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        public void onCancel(DialogInterface dialog) {
	        	retained.clearAlertsState();
	        }
	    });
	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_ALBUMS, Stats.EventAction.CLICK, "album_rename_cancel");
				retained.clearAlertsState();
            }
	    });
	    
	    alert = builder.create();
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    alert.show();
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Takes the album from the long-pressed row's ViewHolder to use its name as the menu
		// title.
		ViewHolder holder = (ViewHolder) info.targetView.getTag();
		menu.setHeaderTitle(holder.album.name);
		// Group 1 with ids 1 to 3 is what onContextItemSelected matches on.
		menu.add(1, 1, 0, "Open");
		menu.add(1, 2, 0, "Rename");
		menu.add(1, 3, 0, "Delete");
	}	
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Other groups are passed on to the base class unchanged.
		if (item.getGroupId() == 1) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			final ViewHolder holder = (ViewHolder) info.targetView.getTag();
			switch (item.getItemId()) {
			case 1:
				Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_ALBUMS, Stats.EventAction.CLICK, "context_menu_show_album");
				showAlbum(holder.album);
				return true;
			case 2:
				Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_ALBUMS, Stats.EventAction.CLICK, "context_menu_rename_album");
				renameAlbumDialog(holder.album.album_key, holder.album.name);
				return true;
			case 3:
				Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_ALBUMS, Stats.EventAction.CLICK, "context_menu_delete_album");
				// The folder is only deleted after confirmation; a null negative listener just
				// closes the box.
				WCommon.showMessageBox(getActivity(), true, "", "Are you sure you want to delete this album?\n(Your photos won't be deleted)", new DialogInterface.OnClickListener() {					
					public void onClick(DialogInterface dialog, int which) {
						Stats.trackEvent(getActivity(), Stats.EventCategory.PHOTO_ALBUMS, Stats.EventAction.CLICK, "delete_note_confirmation");
						retained.deleteFolder(retained.ownerKey, holder.album.album_key);
					}
				}, null);
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Removes the retained fragment, so that the next creation starts with a new state object and
	 * loads afresh. commitAllowingStateLoss lets this run after the state has already been saved.
	 * Returns no bundle.
	 */
	@Override
	public Bundle fragmentWillBeRemovedFromManager() {
		// remove object on next create
		if (getRetainedFragment() != null) {
			FragmentManager fm = getFragmentManager(); 
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(getRetainedFragment()).commitAllowingStateLoss();
		}
		return null;
	}

	/**
	 * Marks the tab visible again, which brings back the menu items, and sets the action bar
	 * title.
	 */
	@Override
	public void fragmentTabBecomeVisible() {
		if (retained!=null) {
			retained.isFragmentVisible = true;
	    	getSherlockActivity().supportInvalidateOptionsMenu();
	    	getSherlockActivity().getSupportActionBar().setTitle(getFragmentTitle());
		}
    }
	/**
	 * Hides this tab's menu items and clears the action bar title.
	 */
	@Override
	public void fragmentTabBecomeInvisible() {
		if (retained!=null) {
			retained.isFragmentVisible = false;
	    	getSherlockActivity().supportInvalidateOptionsMenu();
			getSherlockActivity().getSupportActionBar().setTitle("");
		}
	}
	
	/**
	 * Which dialog, if any, updateAlerts should reopen.
	 */
	private enum AlertsState { 
		NO_ALERT,
		RENAME,
		CREATE
    };
    /**
     * Screen states that refreshViews maps onto its panels; the two NO_CONTENT values differ only
     * in which empty panel is shown.
     */
    private enum State {
    	SILENT_LOADING,
    	LOADING, 
    	CONTENT,
    	NO_CONTENT_ME,
    	NO_CONTENT_OTHERS
    };
    
	/** Album info value object */
	public static class Album {
		/**
		 * Value of "folder_key". An album with key 0 opens on a long press instead of showing the
		 * context menu.
		 */
		int album_key;
		String name;
		String photo_url;
		String album_type;
		int album_size;
		/**
		 * Kept as the raw "folder_last_mod" text; getView parses it with the pattern "dd/MM/yyyy
		 * HH:mm:ss".
		 */
		String album_date;
		
		public Album(int album_key, String album_name, String album_type, int album_size, String main_photo_url, String album_date) {
			this.album_key = album_key;
			name = album_name;
			photo_url = main_photo_url;
			this.album_type = album_type;
			this.album_size = album_size;
			this.album_date = album_date;
		}
	}

	/**
	 * Cached child views of one album row. It is stored as the row view's tag, and the click, long
	 * click and context menu handlers read it back from there.
	 */
	public class ViewHolder {
		public Album album;
		public LinearLayout background;
		public TextView album_name;
		public TextView album_size;
		public TextView album_date;
		public ImageView mainpic;
		public int position;
		public LinearLayout itemLoading;
	}
    /**
     * An adapter over retained.albums, captured when it is built. getView reads rows from
     * retained.albums directly, so it must wrap the same instance.
     */
    public class SearchAdapter extends  ArrayAdapter<Album>{
    	SearchAdapter() { 
			// Resource id 0 is passed because getView inflates the row layout itself.
			super(getActivity(),0,retained.albums); // init adapter - set message list 
    	}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// recycle existing view if passed as parameter
	    	if (convertView == null) {
	    		// inflate new view
	    		convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_photo_album, null);
	    		// cache view fields into the holder
	    		holder = new ViewHolder();
	    		holder.background = (LinearLayout) convertView.findViewById(R.id.background);
	    		holder.itemLoading = (LinearLayout) convertView.findViewById(R.id.itemLoading);
	    		holder.album_name = (TextView) convertView.findViewById(R.id.album_name);
	    		holder.album_size = (TextView) convertView.findViewById(R.id.album_size);
	    		holder.album_date = (TextView) convertView.findViewById(R.id.album_date);
	    		holder.mainpic = (ImageView) convertView.findViewById(R.id.mainpic);
	    		// customize
	    		WCommon.setLightFont(holder.album_name);
	    		WCommon.setLightFont(holder.album_size);
	    		WCommon.setLightFont(holder.album_date);
	    		// cache associations
	    		convertView.setTag(holder);
	    	} else {
	    		// view
	    		holder = (ViewHolder) convertView.getTag();
	    	}
	    	// Each bind sets the holder's album, so a recycled view never keeps a stale album for
	    	// clicks.
	    	Album album = retained.albums.get(position);
	    	holder.position = position;
	    	holder.album = album;
	    	holder.album_name.setText(album.name);
	    	holder.album_name.setTag(album.album_key);
	    	// One photo gives "1 PHOTO | " and three photos give "3 PHOTOS | "; any count other
	    	// than 1, including 0, takes the plural.
	    	String sizeString = String.valueOf(album.album_size) + " PHOTO";
	    	if (album.album_size != 1) { sizeString += "S | "; } else { sizeString += " | "; }
	    	holder.album_size.setText(sizeString);
			// Parses the server text with seconds and shows it to the minute. Text that does not
			// parse shows an empty date.
			SimpleDateFormat preformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			Date lastPhotoDate = null;
			try {
				lastPhotoDate = preformat.parse(album.album_date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			SimpleDateFormat postformat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			holder.album_date.setText(lastPhotoDate != null ? postformat.format(lastPhotoDate) : "");
	    	// The placeholder is set first, so a recycled row does not show the previous album's
	    	// picture while a new one loads or when there is no URL.
	    	holder.mainpic.setImageResource(R.drawable.img_album);
	    	if (album.photo_url.length()>0) {
	    		AQuery listAq = new AQuery(getActivity());
	    		// recycle binds AQuery to this row view, and image loads the URL with both memory
	    		// and file caching on.
	    		AQuery aq = listAq.recycle(convertView);
	    		aq.id(holder.mainpic).image(album.photo_url, true, true);
	    	}
			holder.background.setTag(holder); 
	    	// Hides any row loader the scroll listener showed on this recycled view.
	    	holder.itemLoading.setVisibility(View.GONE);
	    	holder.background.setVisibility(View.VISIBLE);
	    	return convertView;
		}

    }

}
