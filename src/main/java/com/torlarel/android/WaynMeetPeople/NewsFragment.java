/*
 * Shows a paged feed of member news items (photos, friend additions, tips and questions, trips) in
 * a list, backed by a retained object that is kept across new NewsFragment instances.
 * RetainedDataObject owns the load state, the page counter and the item lists. Its
 * NewsLoaderAsyncTask fetches one page of PAGE_SIZE items in the background, then on the UI thread
 * appends it and either builds a new NewsItemAdapter for page 1 or notifies the existing one. The
 * list's scroll listener asks for the next page when the last row shows, and refreshViews switches
 * between the list and the loader according to the state. NewsItemAdapter builds each row by news
 * type and wires its buttons either to local updates followed by background requests through
 * Explore, or to screens opened through fragmentSwitcher. loadNews, setState, the loader's page
 * counter and its merge step all run under the retained object's lock().
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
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
import com.androidquery.callback.ImageOptions;
import com.torlarel.android.WaynMeetPeople.lib.CustomTypefaceColorSpan;
import com.torlarel.android.WaynMeetPeople.lib.Explore;
import com.torlarel.android.WaynMeetPeople.lib.News;
import com.torlarel.android.WaynMeetPeople.lib.News.NewsItem;
import com.torlarel.android.WaynMeetPeople.lib.News.NewsMember;
import com.torlarel.android.WaynMeetPeople.lib.Photo;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WCommon.FragmentSwitcher;
import com.torlarel.android.WaynMeetPeople.lib.WaynCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;
import com.torlarel.android.ui.TopCropImageView;
import com.torlarel.android.ui.WallWidget;
import com.torlarel.android.ui.WallWidgetActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NewsFragment extends WaynFragment {
	/**
	 * Menu item ids, passed to menu.add in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_ITEM_REFRESH = 1;
	private static final int MENU_ITEM_ADD = 2;
	/**
	 * Items requested per page; also the threshold newsRecordCount must reach before the scroll
	 * listener asks for another page.
	 */
	private static final int PAGE_SIZE = 10;
	
	/**
	 * Assigned in onCreateView; the retained object's loadNews reaches it through the target
	 * fragment to detach the adapter before a reload.
	 */
	ListView mListview;
	LinearLayout loader;
	boolean refreshedView = false;
	
	/**
	 * Rebuilt by createNewAdapter whenever page 1 arrives and on every onStart;
	 * notifyAdapterSetChanged does nothing while it is null.
	 */
	private NewsItemAdapter adapter;
	WaynCommon common;
	SharedPreferences prefs;
	/**
	 * Shared AQuery that getView and the gallery adapter recycle for each row or thumbnail; it is
	 * created in onCreateView, so rows can only be bound after that.
	 */
	AQuery listAq;
	
	/**
	 * Both tags hold the same string, so getRetainedFragmentTag and getDataSaveTag return equal
	 * values.
	 */
	private final static String retainedFragmentTag = "NewsFragmentRetainedTag";
	private static final String dataSaveTag = "NewsFragmentRetainedTag";
	/**
	 * Set in onActivityCreated, either new or recovered with saved(); onCreateView runs before
	 * that in the fragment lifecycle, which is why the menu, the scroll listener and refreshViews
	 * check it for null.
	 */
	private RetainedDataObject retained;
	
	/**
	 * IGNORE is never stored, because setState drops it, so a task carrying IGNORE leaves the
	 * current state as it is; refreshViews shows the loader for WAITING and the list for LIST.
	 */
	private enum State {
		IGNORE, WAITING, LIST,
	};
	
	/**
	 * Handed to setSaveObject and read back with saved(), so the lists, page counter and state
	 * carry over to a recreated NewsFragment; it reaches the current fragment through
	 * getTargetFragment().
	 */
	public static class RetainedDataObject extends WaynFragment.RetainedObject {
		/* state */
		private State state = State.LIST;
		/**
		 * Number of the last page requested; reset to 0 by loadNews and pre-incremented by each
		 * loader task, so requests go 1, 2, 3 and so on. It is read and written under lock().
		 */
		private int PAGE_NEWS = 0;
		
		/**
		 * First visible list row, recorded by the scroll listener and restored by
		 * refreshViews(true) in onStart.
		 */
		public int firstVisibleItem;
		
		/**
		 * The list the adapter displays; after the first non-empty page it is the same object as
		 * news, so appending to news also changes the adapter's data.
		 */
		public ArrayList<NewsItem> searchlist;
		/**
		 * Holds the page just downloaded, before it is appended to news.
		 */
		public ArrayList<NewsItem> tempList;
		public ArrayList<NewsItem> news;
		
		/**
		 * Copied from the News object after each download and compared with PAGE_SIZE by the
		 * scroll listener to decide whether another page may be requested.
		 */
		public int newsRecordCount;
		
		public void markFirstVisiblePosition(int firstVisibleItem) {
			this.firstVisibleItem = firstVisibleItem;
		}
		
		
		
		public State getState() {
			return state;
		}
		
		/**
		 * Stores the state under lock() and asks the activity to rebuild its options menu; IGNORE
		 * is dropped without effect. If the target fragment has no activity, the exception is
		 * swallowed, leaving the state updated but the menu as it was.
		 */
		public void setState(State state) {
			if (state != State.IGNORE) {
				synchronized (lock()) {
					this.state = state;
					try {
						this.getTargetFragment().getActivity().supportInvalidateOptionsMenu();
					}
					catch (Exception ignored) {}
				}
			}
		}
		
		public ArrayList<NewsItem> getSearchList() {
			return this.searchlist;
		}
		
		/**
		 * Starts a reload from page 1: the page counter and all three lists are reset and the
		 * list's adapter removed, so rows from the old list stop showing. The loader carries the
		 * current state, to be restored when it finishes, and then the state becomes WAITING so
		 * the loader view shows. If the state is already WAITING, launchNewsLoader starts nothing;
		 * the refresh menu item checks for this before calling.
		 */
		public void loadNews() {
			synchronized (lock()) {
				PAGE_NEWS = 0;
				((NewsFragment)getTargetFragment()).mListview.setAdapter(null);
				tempList = new ArrayList<News.NewsItem>();
				searchlist = new ArrayList<News.NewsItem>();
				news = new ArrayList<News.NewsItem>();
				// Must come before setState(WAITING): it receives the previous state, and WAITING
				// here would launch no task.
				launchNewsLoader(state);
				setState(State.WAITING);
				if (isActive())
					((NewsFragment)getTargetFragment()).refreshViews(false);
			}
			
		}
		
		/**
		 * Requests the next page with IGNORE, so the state and the loader's visibility stay
		 * unchanged while the page loads; nothing is launched when the fragment is not active.
		 */
		public void addNews() {
			synchronized (lock()) {
				if (isActive())
					launchNewsLoader(State.IGNORE);
			}
		}
		
		/**
		 * Sends the like or follow change in a background task; nothing is done with the outcome,
		 * because the row was already updated locally.
		 */
		public void sendLikeFollow(boolean set, int itemKey) {
			new LikeFollowAsyncTask(new Explore(this.getTargetFragment().getActivity().getApplicationContext()), set, itemKey).execute();
		}
		/**
		 * Sends a been or want-to-go change for the given town, place and country in the
		 * background; the row buttons pass BEEN or WANT as the action.
		 */
		public void sendBeenWant(String action, boolean set, int townKey, int placeKey, String countryCode) {
			new BeenWantAsyncTask(new Explore(this.getTargetFragment().getActivity().getApplicationContext()), action, set, townKey, placeKey, countryCode).execute();
		}
		/**
		 * Sends the rating change for one photo in the background; like the other two senders it
		 * needs the target fragment's activity for an application context.
		 */
		public void ratePhoto(boolean set, int photoKey) {
			new RatePhotoAsyncTask(new Explore(this.getTargetFragment().getActivity().getApplicationContext()), set, photoKey).execute();
		}
		
		/**
		 * Starts one page download carrying stateToSet, which onPostExecute applies afterwards.
		 * WAITING is refused, so no finished task ever sets the state to WAITING; a new
		 * WaynConnector is built from the default preferences for each page.
		 */
		private void launchNewsLoader(State stateToSet) {
			if (stateToSet != State.WAITING) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getTargetFragment().getActivity());
				WaynConnector wayn = new WaynConnector(prefs, "news");
				new NewsLoaderAsyncTask(wayn).execute(stateToSet);
			}
		}
		// /////////////////////////////////////////////////////////////////////////////////////
		private class NewsLoaderAsyncTask extends AsyncTask<State, Void, State> {
			/**
			 * Built per task from the connector's member key and api, so concurrent tasks don't
			 * share a News object.
			 */
			private News newsObject;
			/**
			 * The page this task fetched; onPostExecute uses it to tell a first page from a later
			 * one and to spot results made outdated by a reload.
			 */
			private int page;
			private ArrayList<NewsItem> pageList;
			
			public NewsLoaderAsyncTask(WaynConnector connector) {
				newsObject = new News(connector.member_key(), connector.api);
			}
			
			
			@Override
			protected State doInBackground(State... params) {
				// PAGE_NEWS is 0 after loadNews, so the first request asks for page 1.
				// onPostExecute treats page 1 as a fresh list.
				synchronized (RetainedDataObject.this.lock()) {
					page = ++PAGE_NEWS;
				}
				Stats.trackEvent(getTargetFragment().getActivity(), Stats.EventCategory.NEWS, Stats.EventAction.CONNECTION, "download_page_"+page);
				// The request runs outside the lock, so a reload may reset PAGE_NEWS while it is
				// in flight; onPostExecute checks for that.
				pageList = newsObject.getNewsList(PAGE_SIZE, page);
				// Overwritten on every page, so the scroll listener always compares against the
				// count from the latest response.
				newsRecordCount = newsObject.TotalRecordCount;
				return params[0];
			}
			
			
			@Override
			protected void onPostExecute(State stateToSet) {
				// Example: pages 1 and 2 are shown and PAGE_NEWS is 2; scrolling starts a page-3
				// task and PAGE_NEWS becomes 3; a refresh resets it to 0 and its own task takes
				// page 1. When the page-3 result arrives, 3 > 1 (or 3 > 0 if the reload has not
				// started yet), so it is dropped instead of being appended to the new list.
				synchronized (RetainedDataObject.this.lock()) {
					// A next page asked for before a reload belongs to the list that reload dropped.
					if (stateToSet == State.IGNORE && page > PAGE_NEWS)
						return;
					// Only IGNORE tasks are ever dropped, so a reload's first page is always
					// merged.
					tempList = pageList;
					// Avoid adapter notifying after fragment is inactive.
					if (tempList.size() > 0) {
						if (news == null)
							news = new ArrayList<News.NewsItem>();
						news.addAll(tempList);
						searchlist = news;
						
						// Page 1 needs a new adapter because loadNews removed the old one; later
						// pages only notify the adapter already holding this list. When the
						// fragment is inactive the data is still merged, and onStart builds the
						// adapter later.
						if (isActive()) {
							if (page == 1)
								((NewsFragment)getTargetFragment()).createNewAdapterAndSetToViews();
							else
								((NewsFragment)getTargetFragment()).notifyAdapterSetChanged();
						}
					}
					else if (isActive()) {
						//tempList.size()==0
						if (page == 1) {
							// An empty first page sets no adapter and only records a stats event,
							// so the list shows no rows once the state returns to LIST; an empty
							// later page only notifies the adapter.
							if (tempList.size() <= 0) {
								Stats.trackEvent(getTargetFragment().getActivity(), Stats.EventCategory.NEWS, Stats.EventAction.CONNECTION, "empty_news_list_returned");
							} else {
								
								((NewsFragment)getTargetFragment()).createNewAdapterAndSetToViews();
							}
						}
						else
							((NewsFragment)getTargetFragment()).notifyAdapterSetChanged();
							
					}
					// Applied after the merge, so refreshViews below switches from the loader to
					// the list with the rows already in place; IGNORE leaves the state untouched.
					setState(stateToSet);
					if (isActive()) 
						((NewsFragment)getTargetFragment()).refreshViews(false);
				}
			}
		}

		// //////////////////////////////////////////////////////////////////////////////////////////////////////////////
		private static class LikeFollowAsyncTask extends
				AsyncTask<Void, Void, Void> {
			private Explore explore;
			private boolean set;
			private int itemKey;
			
			public LikeFollowAsyncTask(Explore explore, boolean set, int itemKey) {
				this.explore = explore;
				this.set = set;
				this.itemKey = itemKey;
			}
			
			/**
			 * Runs the Explore request on a background thread; there is no onPostExecute, so
			 * nothing acts on the result.
			 */
			@Override
			protected Void doInBackground(Void... params) {
				explore.setLikeFollow(set, itemKey);
				
				return null;
			}
		}
		// //////////////////////////////////////////////////////////////////////////////////////////////////////////////
		private static class BeenWantAsyncTask extends
				AsyncTask<Void, Void, Void> {
			private Explore explore;
			private boolean set;
			private int townKey;
			private int placeKey;
			private String countryCode;
			private String action;
			
			public BeenWantAsyncTask(Explore explore, String action, boolean set, int townKey, int placeKey, String countryCode) {
				this.explore = explore;
				this.set = set;
				this.townKey = townKey;
				this.placeKey = placeKey;
				this.countryCode = countryCode;
				this.action = action;
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				// The argument order differs from the constructor: set, action, town key, country
				// code, then place key.
				explore.sendBeenWantRequest(set, action, townKey, countryCode,
						placeKey);
				
				return null;
			}
		}
		
		// //////////////////////////////////////////////////////////////////////////////////////////////////////////////
		private static class RatePhotoAsyncTask extends
				AsyncTask<Void, Void, Void> {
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
				// Same pattern as the other two senders: one request per task and no handling of
				// the result.
				explore.setPhotoRate(set, photoKey);
				
				return null;
			}
		}
		
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	public class NewsItemAdapter extends ArrayAdapter<NewsItem> {
		
		/**
		 * Button icons, each wrapping a drawable whose bounds are set in the constructor; getView
		 * hands the wrapped drawable (getDrawable()) to the buttons, so every row shares these
		 * same Drawable instances.
		 */
		final ScaleDrawable scaledCommentsDrawable;
		final ScaleDrawable scaledRatesDrawable;
		final ScaleDrawable scaledRatesEnabledDrawable;
		final ScaleDrawable scaledFollowDrawable;
		final ScaleDrawable scaledFollowEnabledDrawable;
		final ScaleDrawable scaledBeenDrawable;
		final ScaleDrawable scaledBeenEnabledDrawable;
		final ScaleDrawable scaledWantDrawable;
		final ScaleDrawable scaledWantEnabledDrawable;
		
		/**
		 * Backed by retained.getSearchList(), the list the loader appends to, so
		 * notifyDataSetChanged alone is enough to show new pages. Each icon's bounds are set to
		 * three quarters of its intrinsic size; for example a 40x40 icon gets bounds 0,0,30,30,
		 * and the int cast truncates, so 45 becomes 33.
		 */
		NewsItemAdapter(Context context) {
			super(context, 0, retained.getSearchList());
			
			Drawable drawable = getResources().getDrawable(R.drawable.feed_button_comment);
			drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth()*0.75), (int) (drawable.getIntrinsicHeight()*0.75));
			this.scaledCommentsDrawable = new ScaleDrawable(drawable, 0, 5, 5);
			
			Drawable drawableRates = getResources().getDrawable(R.drawable.feed_button_like_normal);
			drawableRates.setBounds(0, 0, (int) (drawableRates.getIntrinsicWidth()*0.75), (int) (drawableRates.getIntrinsicHeight()*0.75));
			this.scaledRatesDrawable = new ScaleDrawable(drawableRates, 0, 5, 5);
			
			Drawable drawableRatesEnabled = getResources().getDrawable(R.drawable.feed_button_like_enabled);
			drawableRatesEnabled.setBounds(0, 0, (int) (drawableRatesEnabled.getIntrinsicWidth()*0.75), (int) (drawableRatesEnabled.getIntrinsicHeight()*0.75));
			this.scaledRatesEnabledDrawable = new ScaleDrawable(drawableRatesEnabled, 0, 5, 5);
			
			Drawable follow = getResources().getDrawable(R.drawable.feed_button_follow_normal);
			follow.setBounds(0, 0, (int) (follow.getIntrinsicWidth()*0.75), (int) (follow.getIntrinsicHeight()*0.75));
			this.scaledFollowDrawable = new ScaleDrawable(follow, 0, 5, 5);
			
			Drawable followEnabled = getResources().getDrawable(R.drawable.feed_button_follow_enabled);
			followEnabled.setBounds(0, 0, (int) (followEnabled.getIntrinsicWidth()*0.75), (int) (followEnabled.getIntrinsicHeight()*0.75));
			this.scaledFollowEnabledDrawable = new ScaleDrawable(followEnabled, 0, 5, 5);
			
			Drawable been = getResources().getDrawable(R.drawable.feed_button_been_normal);
			been.setBounds(0, 0, (int) (been.getIntrinsicWidth()*0.75), (int) (been.getIntrinsicHeight()*0.75));
			this.scaledBeenDrawable = new ScaleDrawable(been, 0, 5, 5);
			
			Drawable beenEnabled = getResources().getDrawable(R.drawable.feed_button_been_enabled);
			beenEnabled.setBounds(0, 0, (int) (beenEnabled.getIntrinsicWidth()*0.75), (int) (beenEnabled.getIntrinsicHeight()*0.75));
			this.scaledBeenEnabledDrawable = new ScaleDrawable(beenEnabled, 0, 5, 5);
			
			Drawable want = getResources().getDrawable(R.drawable.feed_button_want_normal);
			want.setBounds(0, 0, (int) (want.getIntrinsicWidth()*0.75), (int) (want.getIntrinsicHeight()*0.75));
			this.scaledWantDrawable = new ScaleDrawable(want, 0, 5, 5);
			
			Drawable wantEnabled = getResources().getDrawable(R.drawable.feed_button_want_enabled);
			wantEnabled.setBounds(0, 0, (int) (wantEnabled.getIntrinsicWidth()*0.75), (int) (wantEnabled.getIntrinsicHeight()*0.75));
			this.scaledWantEnabledDrawable = new ScaleDrawable(wantEnabled, 0, 5, 5);
		}
		
		/**
		 * True as soon as one photo allows rating (rate true) or commenting (rate false); false
		 * for an empty list.
		 */
		private boolean anyPhotoAllows(ArrayList<Photo> photos, boolean rate) {
			for (Photo p : photos)
				if (rate ? p.allow_rate : p.allow_comment)
					return true;
			return false;
		}
		
        /**
         * Binds one news row. A recycled row keeps the widgets, listeners and tags of whatever
         * item it showed before, so the view is first reset (buttons hidden, extended text
         * cleared, gallery emptied) before the branch for the item's news type fills it. The
         * listeners capture the item and the holder, so clicks act on the item last bound to that
         * row.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	final Context context = parent.getContext();
        	ViewHolder holder;

        	if (convertView == null) {
    			holder = new ViewHolder();
    			// Both branches inflate the same layout, so the state has no effect on the row's
    			// look.
    			switch (retained.getState()) {
					case LIST:
						convertView = LayoutInflater.from(context).inflate(R.layout.item_news, null);
						break;
					default:
						convertView = LayoutInflater.from(context).inflate(R.layout.item_news, null);
						break;
				}
				holder.background = (RelativeLayout)convertView.findViewById(R.id.background);
				holder.itemLoading = (LinearLayout)convertView.findViewById(R.id.itemLoading);
				
				holder.profilepic = (ImageView)convertView.findViewById(R.id.profilepic);
				
				holder.mainpic = (TopCropImageView)convertView.findViewById(R.id.mainpic);
				holder.gallery = (Gallery)convertView.findViewById(R.id.news_gallery);
				
				holder.member_name = (TextView)convertView.findViewById(R.id.member_name);
				holder.news_description = (TextView)convertView.findViewById(R.id.news_description);
				holder.news_extended_description_container = (LinearLayout)convertView.findViewById(R.id.news_extended_description_container);
				holder.news_top_text = (TextView)convertView.findViewById(R.id.news_top_text);
				holder.news_top_text_icon = (ImageView)convertView.findViewById(R.id.news_top_text_icon);
				holder.news_top_text_container = (RelativeLayout)convertView.findViewById(R.id.news_top_text_container);
				holder.news_date = (TextView)convertView.findViewById(R.id.news_date);
				holder.commentsButton = (WallWidgetActionButton)convertView.findViewById(R.id.news_comment_button);
				holder.ratesButton = (WallWidgetActionButton)convertView.findViewById(R.id.news_rate_button);

				WCommon.setMediumFont(holder.member_name);
				WCommon.setMediumFont(holder.news_top_text);
				WCommon.setLightFont(holder.news_date);
        		// The holder is stored on the view so a recycled convertView skips the
        		// findViewById lookups.
        		convertView.setTag(holder);
        	} else {
    			holder = (ViewHolder)convertView.getTag();
    		}

        	// Every row starts with top cropping; MEMBER_ENTRIES and TRIPS rows turn it off for
        	// their location images.
        	holder.mainpic.setCropTop(true);
        	// Both buttons are reset to hidden with the default comment and like icons, because a
        	// recycled row may still carry the been, want or follow icons of another news type.
        	holder.commentsButton.setVisibility(View.GONE);
        	holder.commentsButton.setIconDrawable(this.scaledCommentsDrawable.getDrawable());
        	holder.commentsButton.setIconEnabledDrawable(this.scaledCommentsDrawable.getDrawable());
        	holder.ratesButton.setVisibility(View.GONE);
        	holder.ratesButton.setIconDrawable(this.scaledRatesDrawable.getDrawable());
        	holder.ratesButton.setIconEnabledDrawable(this.scaledRatesEnabledDrawable.getDrawable());
        	// Names added for a FRIENDS row are removed here so they don't pile up when the view
        	// is reused.
        	holder.news_extended_description_container.removeAllViews();
        	holder.news_extended_description_container.setVisibility(View.GONE);
        	holder.news_description.setVisibility(View.VISIBLE);
        	final ArrayList<NewsItem> searchList = retained.getSearchList();
        	
			// With no list nothing is bound, and the inflated or recycled view is returned as is.
			if (searchList != null) {

				final News.NewsItem news = searchList.get(position);
				
				// Kept for the click handlers that pass item_index to other screens.
				holder.position = position;
				holder.news = news;
				
				holder.member_name.setText(news.getMember().fullName());

				// Reuses listAq with this row view as its root for the row's image loads.
				final AQuery aq = listAq.recycle(convertView);
				String imgUrl = "";
				String description = "";

				final ImageOptions mainOptions = new ImageOptions();
				mainOptions.fileCache = true;
				mainOptions.memCache = true;
				mainOptions.fallback = R.drawable.pic_nophoto;// used when no image exists
				
				// Top text and gallery are used only by some news types, so they are cleared and
				// hidden for every row.
				holder.news_top_text.setText("");
				holder.news_top_text_container.setVisibility(View.GONE);
				holder.gallery.setAdapter(null);
				holder.gallery.setVisibility(View.GONE);
				
				// Pronoun for the descriptions; any sex value other than F gives his.
				String sexDesc = "his";
				if (news.getMember().sex().equalsIgnoreCase("F"))
					sexDesc = "her";

				// Each news type below fills the main picture, the description and the two action
				// buttons; a type matching none of the four branches gets only the member name,
				// date and profile picture set.
				if (news.getData().newsType().equalsIgnoreCase("PHOTOS")) {
					ArrayList<Photo> photoList = new ArrayList<Photo>();
					photoList = news.getData().photosList();
					
					if (photoList != null) {
						if (photoList.size() > 0) {
							if (photoList.size() > 1) { // gallery
								
								// The middle photo is shown first and selected in the gallery: 3
								// photos give index 1 and 5 give 2, while 2 photos give 0 because
								// the division is skipped.
								int middlePosition = 0;
								if (photoList.size() > 2)
									middlePosition = photoList.size() / 2;
								// Set up whenever any photo can be rated, since the gallery can
								// move the selection to it.
								if (anyPhotoAllows(photoList, true)) {
									// Visibility follows the middle photo, while the listener
									// below serves the whole gallery.
									holder.ratesButton.setVisibility(photoList.get(middlePosition).allow_rate ? View.VISIBLE : View.GONE);
									holder.ratesButton.setIconDrawable(this.scaledRatesDrawable.getDrawable());
									holder.ratesButton.setIconEnabledDrawable(this.scaledRatesEnabledDrawable.getDrawable());
									holder.ratesButton.setButtonEnabled(photoList.get(middlePosition).isRated);
									// The tag carries the index of the photo the button acts on;
									// onItemSelected updates it as the gallery selection moves.
									holder.ratesButton.setTag(middlePosition);
									holder.ratesButton.setText(WCommon.getNumberStringValue(photoList.get(middlePosition).rates_number));
									holder.ratesButton.setOnClickListener(new OnClickListener() {

									// Toggles the rating of the photo at the tag's index for any
									// member other than its owner, changing the count locally
									// (never below 0) before the request is sent; for example a
									// rated photo with 4 rates becomes unrated with 3. For the
									// owner the button instead opens the rates screen, or a VIP
									// dialog for members who are not VIP.
									public void onClick(View v) {
										Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.CLICK, "photo_rate");
										int position = (Integer)v.getTag();

										Photo currentPhoto = news.getData().photosList().get(position);

										// Owner check by member key: the logged member's own
										// photos are not rated from here.
										if (WCommon.getLoggedMemberKey() != currentPhoto.owner_key) {
											boolean nextRated = false;
											if (currentPhoto.isRated)
												nextRated = false;
											else
												nextRated = true;

											currentPhoto.isRated = nextRated;

											if (nextRated)
												currentPhoto.rates_number++;
											else {
												currentPhoto.rates_number--;
												if (currentPhoto.rates_number < 0)
													currentPhoto.rates_number = 0;
											}
											
											holder.ratesButton.setButtonEnabled(nextRated);
											holder.ratesButton.setText(WCommon.getNumberStringValue(currentPhoto.rates_number));

											
											// The request follows the local change; the row keeps
											// the new value whatever the request returns.
											retained.ratePhoto(nextRated, currentPhoto.photo_key);

											
											v.invalidate();
										} else {
											
											if (WCommon.isLoggedMemberVIP()) {
												Bundle bundle = new Bundle();
												bundle.putInt("photo_key", currentPhoto.photo_key);
												bundle.putInt("photo_owner_key", currentPhoto.owner_key);
												bundle.putString("photo_url", currentPhoto.photo_url);
												bundle.putString("owner_name", currentPhoto.owner_forename+" "+currentPhoto.owner_surname);
												bundle.putString("photo_note", currentPhoto.note);
												fragmentSwitcher.showRatesBars(bundle);
											} else {
												WCommon.showMessageBox(NewsFragment.this.getActivity(), true, "WAYN VIP", "Upgrade your account to see who has rated your photos", 
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface arg0,
																	int arg1) {
																Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.CLICK, "vip_popup");
						
																fragmentSwitcher.showVipBenefits();
														}}, null);
											}
										}
											
									}});
								} else
									holder.ratesButton.setVisibility(View.GONE);
								
								
								// Same pattern as rating: visibility from the middle photo,
								// listener for every photo.
								if (anyPhotoAllows(photoList, false)) {
									holder.commentsButton.setVisibility(photoList.get(middlePosition).allow_comment ? View.VISIBLE : View.GONE);
									holder.commentsButton.setTag(middlePosition);
									holder.commentsButton.setText(WCommon.getNumberStringValue(photoList.get(middlePosition).comments_number));
									holder.commentsButton.setOnClickListener(new OnClickListener() {
	
									// Opens comments for the photo whose index the button's tag
									// holds, which onItemSelected keeps in step with the gallery.
									public void onClick(View v) {
										int position = (Integer)v.getTag();
	
										Bundle bundle = new Bundle();
										bundle.putInt("photo_key", news.getData().photosList().get(position).photo_key);
										bundle.putString("photo_url", news.getData().photosList().get(position).photo_url);
										bundle.putString("owner_name", news.getData().photosList().get(position).owner_forename+" "+news.getData().photosList().get(position).owner_surname);
										bundle.putString("photo_note", news.getData().photosList().get(position).note);

										Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.CLICK, "photo_comments");
	
										fragmentSwitcher.showComments(bundle);
									}});
								} else
									holder.commentsButton.setVisibility(View.GONE);
								
								
								
								// The main picture starts on the middle photo, matching the
								// gallery selection set below.
								imgUrl = photoList.get(middlePosition).photo_url;
								
								aq.id(holder.mainpic).image(imgUrl, mainOptions);
								
								// This index is what the main picture's click handler uses to open
								// the preview at that photo.
								holder.mainpic.setTag(middlePosition);
								ImageAdapter galleryAdapter = new ImageAdapter(
										context, photoList);
	
								galleryAdapter.notifyDataSetChanged();
								holder.gallery.setAdapter(galleryAdapter);
								// Selecting the middle item keeps the gallery in line with the
								// main picture and the button tags set above.
								holder.gallery.setSelection(middlePosition);
								holder.gallery.setVisibility(View.VISIBLE);
								holder.gallery.setOnItemSelectedListener(new OnItemSelectedListener() {
	
									// Runs when the gallery selection changes and switches the
									// main picture, its tag and both buttons to the newly selected
									// photo. Only visibility, text, tag and rated state change;
									// the click listeners set earlier read the tag, so they then
									// act on this photo.
									public void onItemSelected(AdapterView<?> arg0,View view, int position, long arg3) {
	
										Photo currentPhoto = news.getData().photosList().get(position);
	
										final AQuery aq = listAq.recycle(view);
										
										final ImageOptions imageOptions = new ImageOptions();
										imageOptions.fileCache = true;
										imageOptions.memCache = true;
										imageOptions.fallback = R.drawable.pic_nophoto;
										
										aq.id(holder.mainpic).image(currentPhoto.photo_url,imageOptions);
										
										holder.mainpic.setTag(position);
	
										if (currentPhoto.allow_rate) {
											holder.ratesButton.setVisibility(View.VISIBLE);
											holder.ratesButton.setText(WCommon.getNumberStringValue(currentPhoto.rates_number));
											holder.ratesButton.setTag(position);
											holder.ratesButton.setButtonEnabled(currentPhoto.isRated);
										} else {
											holder.ratesButton.setVisibility(View.GONE);
										}
	
										if (currentPhoto.allow_comment) {
											holder.commentsButton.setVisibility(View.VISIBLE);
											holder.commentsButton.setText(WCommon.getNumberStringValue(currentPhoto.comments_number));
											holder.commentsButton.setTag(position);
										} else {
											holder.commentsButton.setVisibility(View.GONE);
										}
									}
	
									public void onNothingSelected(AdapterView<?> arg0) {
	
									}});
	
							} else {
								// only one photo
								imgUrl = photoList.get(0).photo_url;
								// A single photo gets no gallery, so every index used below is 0.
								aq.id(holder.mainpic).image(imgUrl, mainOptions);
								holder.mainpic.setTag(0);
								
								// The single photo's own flags decide the buttons, as no gallery
								// can change them later.
								if (news.getData().photosList().get(0).allow_rate) {
									holder.ratesButton.setVisibility(View.VISIBLE);
									holder.ratesButton.setIconDrawable(this.scaledRatesDrawable.getDrawable());
									holder.ratesButton.setIconEnabledDrawable(this.scaledRatesEnabledDrawable.getDrawable());
									holder.ratesButton.setButtonEnabled(photoList.get(0).isRated);
									holder.ratesButton.setTag(0);
									holder.ratesButton.setText(WCommon.getNumberStringValue(news.getData().photosList().get(0).rates_number));
	
									holder.ratesButton.setOnClickListener(new OnClickListener() {
	
										// Same toggle as in the gallery case, with the tag always
										// 0.
										public void onClick(View v) {
											Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.CLICK, "photo_rate");
											int position = (Integer)v.getTag();
		
											Photo currentPhoto = news.getData().photosList().get(position);
		
											if (WCommon.getLoggedMemberKey() != currentPhoto.owner_key) {
												boolean nextRated = false;
												if (currentPhoto.isRated)
													nextRated = false;
												else
													nextRated = true;
		
												currentPhoto.isRated = nextRated;
												if (nextRated)
													currentPhoto.rates_number++;
												else {
													currentPhoto.rates_number--;
													if (currentPhoto.rates_number < 0)
														currentPhoto.rates_number = 0;
												}
												
												holder.ratesButton.setButtonEnabled(nextRated);
												holder.ratesButton.setText(WCommon.getNumberStringValue(currentPhoto.rates_number));
		
												retained.ratePhoto(nextRated, currentPhoto.photo_key);
		
												
												v.invalidate();
											} else {
												if (WCommon.isLoggedMemberVIP()) {
													Bundle bundle = new Bundle();
													bundle.putInt("photo_key", currentPhoto.photo_key);
													bundle.putInt("photo_owner_key", currentPhoto.owner_key);
													bundle.putString("photo_url", currentPhoto.photo_url);
													bundle.putString("owner_name", currentPhoto.owner_forename+" "+currentPhoto.owner_surname);
													bundle.putString("photo_note", currentPhoto.note);
													fragmentSwitcher.showRatesBars(bundle);
												} else {
													WCommon.showMessageBox(NewsFragment.this.getActivity(), true, "WAYN VIP", "Upgrade your account to see who has rated your photos", 
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface arg0,
																		int arg1) {																	
																fragmentSwitcher.showVipBenefits();															
														}}, null);
												}
											}
												
										}
	
									});
								} else
									holder.ratesButton.setVisibility(View.GONE);
	
								if (news.getData().photosList().get(0).allow_comment) {
									holder.commentsButton.setVisibility(View.VISIBLE);
									holder.commentsButton.setTag(0);
									holder.commentsButton.setText(WCommon.getNumberStringValue(news.getData().photosList().get(0).comments_number));
									holder.commentsButton.setOnClickListener(new OnClickListener() {
	
									public void onClick(View v) {
										int position = (Integer)v.getTag();
	
										Bundle bundle = new Bundle();
										bundle.putInt("photo_key", news.getData().photosList().get(position).photo_key);
										bundle.putString("photo_url", news.getData().photosList().get(position).photo_url);
										bundle.putString("owner_name", news.getData().photosList().get(position).owner_forename+" "+news.getData().photosList().get(position).owner_surname);
										bundle.putString("photo_note", news.getData().photosList().get(position).note);
										Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.CLICK, "photo_comments");
	
										fragmentSwitcher.showComments(bundle);
									}});
								} else
									holder.commentsButton.setVisibility(View.GONE);
	
							}
						}

						// Album subtypes open the album; any other photo item opens a preview of
						// the whole photo list at the index held in the main picture's tag, which
						// the gallery listener updates.
						holder.mainpic.setOnClickListener(new OnClickListener() {
								public void onClick(View arg0) {
									if (holder.news.getData().newsSubType().equalsIgnoreCase("new album") || holder.news.getData().newsSubType().equalsIgnoreCase("edit album notes")) {
										Bundle bundle = new Bundle();
										bundle.putInt("album_key", holder.news.getData().albumKey());
										bundle.putInt("owner_key", holder.news.getMember().member_key());
										bundle.putString("album_name", holder.news.getData().newsInfo());
										bundle.putString("album_type", "");
										Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.CLICK, "main_pic_album");
										fragmentSwitcher.showPhotoAlbum(bundle);
									}
									else {
										// Reads the index set at binding or by the gallery
										// listener; setTag boxed the int as an Integer.
										int position = (Integer)holder.mainpic.getTag();
										
										Bundle b = new Bundle();
										b.putSerializable("photos", holder.news.getData().photosList());
										b.putInt("position", position);
										b.putString("album_name", "");
										b.putInt("album_size", holder.news.getData().photosList().size());
										b.putString("album_type", "news");
										b.putInt("album_key", 0);
										b.putInt("owner_key", holder.news.getData().photosList().get(position).owner_key);
										b.putInt("in_gallery_index", position);
										b.putInt("item_index", holder.position);
										
										Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.CLICK, "main_pic_photo");
										fragmentSwitcher.showPhotoPreview(b);
									}
								}});
					}
		
					// Description chosen by subtype; only the comment-and-rating forms and general
					// photo add a plural s, when there is more than one photo. Example: general
					// photo with 3 photos gives has added 3 photos; a subtype matching none of
					// these leaves the description empty.
					if (news.getData().newsSubType().equalsIgnoreCase("added comment & rating")) {
						Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.IMPRESSION, "widget_photo_added_comment_rating");
						description = "has added rating or comment for photo";
						if (photoList!=null && photoList.size() > 1)
							description += "s";
					} else if (news.getData().newsSubType().equalsIgnoreCase("received comment & rating") || news.getData().newsSubType().equalsIgnoreCase("profile comment")) {
						Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.IMPRESSION, "widget_photo_received_comment_rating");
						description = "has received a new rating or comment for "+sexDesc+" photo";
						if (photoList!=null && photoList.size() > 1)
							description +="s";
						
					} else if (news.getData().newsSubType().equalsIgnoreCase("general photo")) {
						Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.IMPRESSION, "widget_photo_added");
						description = "has added "+String.valueOf(photoList != null ? photoList.size() : 0)+" photo";
						if (photoList!=null && photoList.size() > 1)
							description +="s";
					} else if (news.getData().newsSubType().equalsIgnoreCase("new album")) {
						Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.IMPRESSION, "widget_new_album");
						description = "has created a new album \""+news.getData().newsInfo()+"\"";
					} else if (news.getData().newsSubType().equalsIgnoreCase("edit album notes")) {
						Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.IMPRESSION, "widget_edit_album_notes");
						description = "has changed the description of \""+news.getData().newsInfo()+"\" photo album";
					} else if (news.getData().newsSubType().equalsIgnoreCase("edit notes")) {
						Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.IMPRESSION, "widget_photo_note_edit");
						description = "has modified notes to "+sexDesc+" photo";
					} else if (news.getData().newsSubType().equalsIgnoreCase("most popular")) {
						Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.IMPRESSION, "widget_most_popular_photo");
						description = "has most popular photo";
					} else if (news.getData().newsSubType().equalsIgnoreCase("latest")) {
						Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.IMPRESSION, "widget_latest_photo");
						description = "has added photo";
						
					} 
					
					holder.news_description.setText(description);
				} else if (news.getData().newsType().equalsIgnoreCase("FRIENDS")) {

						Stats.trackEvent(NewsFragment.this.getActivity()
								.getApplicationContext(),
								Stats.EventCategory.NEWS,
								Stats.EventAction.IMPRESSION,
								"widget_friends_added");

						// FRIENDS rows use the extended container instead of news_description: has
						// added, then one link per added member, then the closing text.
						TextView tmpTextView = new TextView(context);
						tmpTextView.setTextSize(14);
						tmpTextView.setText("has added");
						WCommon.setLightFont(tmpTextView);
						holder.news_extended_description_container.addView(tmpTextView);

						ArrayList<NewsMember> actionMembersList = new ArrayList<News.NewsMember>();
						actionMembersList = news.getActionMembers();

						// With no added members only the fixed texts are shown, and the main
						// picture gets no new image or click handler.
						if (actionMembersList != null&& actionMembersList.size() > 0) {

							if (actionMembersList.size() > 1) { // gallery

								// Same middle choice as for photos: 4 members give index 2.
								int middlePosition = 0;
								if (actionMembersList.size() > 2)
									middlePosition = actionMembersList.size() / 2;

								imgUrl = actionMembersList.get(middlePosition).profilePhotoUrl();

								aq.id(holder.mainpic).image(imgUrl, mainOptions);
								holder.mainpic.setTag(middlePosition);

								// The gallery reuses ImageAdapter by building a Photo from each
								// member's profile photo URL and member key.
								ArrayList<Photo> photoList = new ArrayList<Photo>();
								for (int i = 0; i < actionMembersList.size(); i++) {
									photoList.add(new Photo(0, actionMembersList.get(i).profilePhotoUrl(), actionMembersList.get(i).profilePhotoUrl(), actionMembersList.get(i).member_key(), "", "","", "", 0, 0, "", false));
									TextView tmpTextView2 = (TextView) LayoutInflater.from(context).inflate(R.layout.black_link_template, null);
									tmpTextView2.setText(actionMembersList.get(i).forename() + " " + actionMembersList.get(i).surname());
									WCommon.setMediumItalicFont(tmpTextView2);
									// The member key on the tag is what the click handler opens; a
									// key of 0 is ignored.
									tmpTextView2.setTag(actionMembersList.get(i).member_key());
									tmpTextView2.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											int memberKey = (Integer) v.getTag();
											if (memberKey!=0) {
												Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.CLICK, "member_name_on_friends_added_list");
												fragmentSwitcher.showProfile(memberKey);
											}
										}

									});
									holder.news_extended_description_container.addView(tmpTextView2);
								}
								
								if (photoList.size() > 0) {
									ImageAdapter galleryAdapter = new ImageAdapter(context, photoList);
									
									galleryAdapter.notifyDataSetChanged();
									holder.gallery.setAdapter(galleryAdapter);
									holder.gallery.setSelection(middlePosition);
									holder.gallery.setVisibility(View.VISIBLE);
									holder.gallery
											.setOnItemSelectedListener(new OnItemSelectedListener() {
	
												public void onItemSelected(
														AdapterView<?> arg0,
														View view, int position,
														long arg3) {
	
													AQuery aq = listAq.recycle(view);
	
													ImageOptions imageOptions = new ImageOptions();
													imageOptions.fileCache = true;
													imageOptions.memCache = true;
													imageOptions.fallback = R.drawable.pic_nophoto;
													
													// The selected member's photo URL has 90c90 replaced
													// with 800x before it is loaded into the main
													// picture.
													String imgUrl = news.getActionMembers()
															.get(position)
															.profilePhotoUrl().replace("90c90", "800x");
													aq.id(holder.mainpic).image(imgUrl,
															imageOptions);
	
													holder.mainpic.setTag(position);
												}
	
												public void onNothingSelected(
														AdapterView<?> arg0) {
	
												}
	
											});
								}

							} else {
								// only one photo
								imgUrl = actionMembersList.get(0).profilePhotoUrl();
								// The single member's URL gets the same replacement as in the
								// gallery listener.
								imgUrl = imgUrl.replace("90c90", "800x");
								aq.id(holder.mainpic).image(imgUrl, mainOptions);
								holder.mainpic.setTag(0);

								TextView tmpTextView2 = (TextView) LayoutInflater.from(context).inflate(R.layout.black_link_template, null);
								tmpTextView2.setText(actionMembersList.get(0).forename() + " "+ actionMembersList.get(0).surname());
								WCommon.setMediumFont(tmpTextView2);
								tmpTextView2.setTag(actionMembersList.get(0).member_key());
								tmpTextView2.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										int memberKey = (Integer) v.getTag();
										if (memberKey!=0) {
											Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.CLICK, "member_name_on_friends_added_list");
											fragmentSwitcher.showProfile(memberKey);
										}
									}

								});
								holder.news_extended_description_container.addView(tmpTextView2);
							}

							// Opens the profile of the member at the main picture's tag index,
							// falling back to the first member if the tag cannot be cast to an
							// Integer.
							holder.mainpic.setOnClickListener(new OnClickListener() {

								public void onClick(View arg0) {
										Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.CLICK, "main_pic_friend");
										
										int position = 0;
										try {
											position = (Integer) holder.mainpic.getTag();
										} catch (Exception ex) {
											position = 0;
										}
										fragmentSwitcher.showProfile(news.getActionMembers().get(position).member_key());
									}
							});
						}

						// Added after the names whether or not any member was listed.
						TextView tmpTextView2 = new TextView(context);
						tmpTextView2.setTextSize(14);
						tmpTextView2.setText("to "+sexDesc+" friends list");
						WCommon.setLightFont(tmpTextView2);
						holder.news_extended_description_container.addView(tmpTextView2);

						// The two description views are swapped; the reset at the top of getView
						// switches them back for other types.
						holder.news_description.setVisibility(View.GONE);
						holder.news_extended_description_container.setVisibility(View.VISIBLE);
									
					} else if (news.getData().newsType().equalsIgnoreCase("MEMBER_ENTRIES")) {
						
						// Subtype Q is a question shown with follow icons, T a tip with like
						// icons; any other subtype keeps an empty description and null icons,
						// which the null check further down relies on.
						Drawable icon = null;
						Drawable iconEnabled = null;
						String tipOrQuestion = "";
						
						if (news.getData().newsSubType().equalsIgnoreCase("Q")) {
							description = "asked a question about ";
							icon = scaledFollowDrawable.getDrawable();
							iconEnabled = scaledFollowEnabledDrawable.getDrawable();
							tipOrQuestion = "question";
							
						} else if (news.getData().newsSubType().equalsIgnoreCase("T")) {
							description = "added a tip about ";
							icon = scaledRatesDrawable.getDrawable();
							iconEnabled = scaledRatesEnabledDrawable.getDrawable();
							tipOrQuestion = "tip";
						}
						
						// The location text uses the most specific parts present: place in town,
						// country; place in country; town, country; or country alone. Example:
						// place Old Hall, town Riverton, country Norland gives Old Hall in
						// Riverton, Norland. The branch taken is also recorded as a stats event.
						StringBuffer locationBuffer = new StringBuffer();
						
						if (news.getLocation().placeName().length() > 0) {
							Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.IMPRESSION, "widget_"+tipOrQuestion+"_place");
							
							locationBuffer.append(news.getLocation().placeName());
							
							if (news.getLocation().townName().length() > 0) {
								locationBuffer.append(" in ");
								locationBuffer.append(news.getLocation().townName());
								if (news.getLocation().countryName().length() > 0) {
								locationBuffer.append(", ");
								locationBuffer.append(news.getLocation().countryName());
								}
								
							} else if (news.getLocation().countryName().length() > 0) {
								locationBuffer.append(" in ");
								locationBuffer.append(news.getLocation().countryName());
							}
							
						} else if (news.getLocation().townName().length() > 0) {
							Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.IMPRESSION, "widget_"+tipOrQuestion+"_town");
							locationBuffer.append(news.getLocation().townName());
							if (news.getLocation().countryName().length() > 0) {
								locationBuffer.append(", ");
								locationBuffer.append(news.getLocation().countryName());
								}
							
						} else if (news.getLocation().countryName().length() > 0) {
							Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.IMPRESSION, "widget_"+tipOrQuestion+"_country");
							locationBuffer.append(news.getLocation().countryName());
						}
						
						String location = locationBuffer.toString();
						// Set bold font for the location
						Spannable s = new SpannableString(description+location);
						
						// The description span runs from 0 to its length in light black, and the
						// location span covers the rest in bold blue. Example: asked a question
						// about with its trailing space is 23 characters, so the location starts
						// at 23.
						s.setSpan(new CustomTypefaceColorSpan("sans-serif", WCommon.getLightFont(NewsFragment.this.getActivity()), Color.parseColor("#000000")), 0, description.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						s.setSpan(new CustomTypefaceColorSpan("sans-serif", WCommon.getBoldFont(NewsFragment.this.getActivity()), Color.parseColor("#01599c")), description.length(), description.length()+location.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						
					    // Makes the location tappable for stats only; the empty updateDrawState
					    // keeps ClickableSpan from applying its default underline and link colour,
					    // so the custom span's colour shows.
					    s.setSpan(new ClickableSpan() {
	
					      @Override
					      public void onClick(View widget) {
		    				Stats.trackEvent(NewsFragment.this.getActivity(), Stats.EventCategory.NEWS, Stats.EventAction.CLICK, "tip_question_location_name_clicked");
					      }

						@Override
						public void updateDrawState(TextPaint ds) {
						}}, description.length(), description.length()+location.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						
						holder.news_description.setText(s);
						// LinkMovementMethod is needed for the ClickableSpan to receive taps.
						holder.news_description.setMovementMethod(LinkMovementMethod.getInstance());
						
						
						imgUrl = news.getLocation().imageUrl();
						aq.id(holder.mainpic).image(imgUrl, mainOptions);
						

						Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
						WallWidget.FlowTextHelper.tryFlowText(news.getData().newsCustomText(), holder.news_top_text_icon, holder.news_top_text, display, 10);

						holder.news_top_text_container.setVisibility(View.VISIBLE);
						
						// Here the item itself goes on the tag, unlike the index used by photo and
						// friend rows; the click handler casts it back.
						holder.mainpic.setTag(news);
						holder.mainpic.setCropTop(false);
						
						holder.mainpic.setOnClickListener(new OnClickListener() {
							
							// Opens the tip or question screen with a title built from place, town
							// and country code, or place and country when there is no town; for
							// example place P, town T, code C gives P, T, C. Any subtype other
							// than Q is sent as TIP.
							public void onClick(View arg0) {
	
								News.NewsItem news = (News.NewsItem)arg0.getTag();
								
								if (news != null) {
									
									String title = "";
									if (news.getLocation().placeName().length() > 0) 
										title = news.getLocation().placeName();
									
									if (news.getLocation().townName().length() > 0) {
										if (title.length() > 0)
											title += ", "+news.getLocation().townName();
										else
											title = news.getLocation().townName();
										if (news.getLocation().countryCode().length() > 0)
											title += ", "+news.getLocation().countryCode();
										
									} else if (news.getLocation().countryName().length() > 0) {
										if (title.length() > 0)
											title += ", "+news.getLocation().countryName();
										else	
										title = news.getLocation().countryName();
									}
									int likes_number = news.getData().likesNumber();
									int comments_number = news.getData().commentsNumber();
									boolean is_liked = news.getData().isLiked();
									
									Bundle bundle = new Bundle();
									bundle.putInt("item_index", holder.position);
									bundle.putInt("member_key", news.getMember().member_key());
									bundle.putInt("key", news.getData().newsKey());
									bundle.putString("title", title);
									bundle.putString("photo_url", news.getLocation().imageUrl());
									bundle.putString("flag_url", "");
									bundle.putString("name",news.getMember().fullName());
									bundle.putString("profile_photo_url", news.getMember().profilePhotoUrl());
									bundle.putString("text", news.getData().newsCustomText());
									bundle.putInt("like_counter", likes_number);
									bundle.putInt("comments_counter", comments_number);

									
									if (news.getData().newsSubType().equalsIgnoreCase("Q")) {
										Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.CLICK, "main_pic_question");
										bundle.putString("type", "QUESTION");
									} 
									else { // T
										Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.CLICK, "main_pic_tip");
										bundle.putString("type", "TIP");
									}
									
									bundle.putBoolean("is_liked", is_liked);
									
									fragmentSwitcher.showExploreTipsQuestions(bundle);
								
								}
	
	
						}});

						holder.commentsButton.setVisibility(View.VISIBLE);
						holder.commentsButton.setText(WCommon.getNumberStringValue(news.getData().commentsNumber()));
						holder.commentsButton.setOnClickListener(new OnClickListener() {
							
						// The comments title prefers town with country code, then country, then
						// place, an order that differs from the main picture's title.
						public void onClick(View v) {
				
							String title = "";
							if (news.getLocation().townName().length() > 0) {
								title = news.getLocation().townName();
								if (news.getLocation().countryCode().length() > 0)
									title += ", "+news.getLocation().countryCode();
								
							} else if (news.getLocation().countryName().length() > 0)
								title = news.getLocation().countryName();
							else if (news.getLocation().placeName().length() > 0)
								title = news.getLocation().placeName();
							
							Bundle bundle = new Bundle();
							bundle.putInt("item_index", holder.position);
							bundle.putInt("key", news.getData().newsKey());
							bundle.putString("country_code", "");
							bundle.putString("photo_url", news.getLocation().imageUrl());
							bundle.putString("name", news.getMember().fullName());
							bundle.putString("profile_photo_url", news.getMember().profilePhotoUrl());
							bundle.putString("notes", news.getData().newsCustomText());
							if (news.getData().newsSubType().equalsIgnoreCase("Q")) {
								bundle.putString("type", "QUESTION");
								Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.CLICK, "comment_question");
								
							}
							else {
								bundle.putString("type", "TIP");
								Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.CLICK, "comment_tip");
								
							}
							
							bundle.putString("comments_title", title);
							fragmentSwitcher.showExploreComments(bundle);
											
						}});
						
						// The rates button doubles as like or follow here, taking the subtype's
						// icons when one was chosen.
						holder.ratesButton.setVisibility(View.VISIBLE);
						holder.ratesButton.setText(WCommon.getNumberStringValue(news.getData().likesNumber()));
						holder.ratesButton.setButtonEnabled(news.getData().isLiked());
						if (icon != null && iconEnabled != null) {
							holder.ratesButton.setIconDrawable(icon);
							holder.ratesButton.setIconEnabledDrawable(iconEnabled);
						}
						
						holder.ratesButton.setOnClickListener(new OnClickListener() {
							
							// Toggles like or follow locally, changing the count through the
							// item's increment and decrement, then sends the new value with the
							// news key.
							public void onClick(View v) {
								Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.CLICK, "like_follow_tip_question");
						
								// Item clicked
								boolean nextLiked = false;
								if (news.getData().isLiked())
									nextLiked = false;
								else
									nextLiked = true;
								news.getData().setLiked(nextLiked);	
								
								if (nextLiked)
									news.getData().incrementLikesNumber();
								else
									news.getData().decrementLikesNumber();
	
								holder.ratesButton.setButtonEnabled(nextLiked);
								holder.ratesButton.setText(WCommon.getNumberStringValue(news.getData().likesNumber()));
	
								retained.sendLikeFollow(nextLiked, news.getData().newsKey());
								
								v.invalidate();
							}});
						
						
					} else if (news.getData().newsType().equalsIgnoreCase("TRIPS")) {
						
						// For trips the rates button becomes been there and the comments button
						// want to go, both without counts.
						Drawable iconBeen = scaledBeenDrawable.getDrawable();
						Drawable iconBeenEnabled = scaledBeenEnabledDrawable.getDrawable();
						Drawable iconWant = scaledWantDrawable.getDrawable();
						Drawable iconWantEnabled = scaledWantEnabledDrawable.getDrawable();

						holder.ratesButton.setVisibility(View.VISIBLE);
						holder.ratesButton.setText("");
						holder.ratesButton.setButtonEnabled(news.getLocation().hasBeen());
						if (iconBeen != null && iconBeenEnabled != null) {
							holder.ratesButton.setIconDrawable(iconBeen);
							holder.ratesButton.setIconEnabledDrawable(iconBeenEnabled);
						}
						holder.ratesButton.setOnClickListener(new OnClickListener() {
							
							// Flips the been flag on the location, updates the button and sends
							// BEEN with the town key, place key and country code.
							public void onClick(View v) {
								Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.CLICK, "been");
								// Item clicked
								boolean nextBeen = false;
								if (news.getLocation().hasBeen())
									nextBeen = false;
								else
									nextBeen = true;
								news.getLocation().setBeen(nextBeen);	
								
								holder.ratesButton.setButtonEnabled(nextBeen);
								
								retained.sendBeenWant("BEEN", nextBeen, news.getLocation().townKey(),news.getLocation().placeKey(),news.getLocation().countryCode());
								
								v.invalidate();
							}
						});
						
						holder.commentsButton.setVisibility(View.VISIBLE);
						holder.commentsButton.setText("");
						holder.commentsButton.setButtonEnabled(news.getLocation().wantToGo());
						if (iconWant != null && iconWantEnabled != null) {
							holder.commentsButton.setIconDrawable(iconWant);
							holder.commentsButton.setIconEnabledDrawable(iconWantEnabled);
						}
						holder.commentsButton.setOnClickListener(new OnClickListener() {
							
						// Same as the been toggle, for want to go, sending WANT.
						public void onClick(View v) {
							Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.CLICK, "want_to_go");
							// Item clicked
							boolean nextWant = false;
							if (news.getLocation().wantToGo())
								nextWant = false;
							else
								nextWant = true;
							
							news.getLocation().setWantToGo(nextWant);	

							holder.commentsButton.setButtonEnabled(nextWant);

							retained.sendBeenWant("WANT", nextWant, news.getLocation().townKey(),news.getLocation().placeKey(),news.getLocation().countryCode());
							
							
							v.invalidate();
						}});
						
						// The description is built like the MEMBER_ENTRIES location text, after a
						// prefix chosen by subtype; for a subtype matching none of the three, the
						// prefix is empty and the stats labels start with widget__.
						String tripWidgetDesc = "";
						if (news.getData().newsSubType().equalsIgnoreCase("been there")) {
							tripWidgetDesc = "has_been_to";
							description = "has been to ";
						} else if (news.getData().newsSubType().equalsIgnoreCase("is now")) {
							tripWidgetDesc = "is_now_in";
							description = "is now in ";
						} else if (news.getData().newsSubType().equalsIgnoreCase("want go there")) {
							tripWidgetDesc = "want_to_go";
							description = "would love to go to ";
						}
						if (news.getLocation().placeName().length() > 0) {
							Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.IMPRESSION, "widget_"+tripWidgetDesc+"_place");
							description +=news.getLocation().placeName();
							if (news.getLocation().townName().length() > 0) {
								description +=" in "+news.getLocation().townName();
								if (news.getLocation().countryName().length() > 0)
									description +=", "+news.getLocation().countryName();
							} else if (news.getLocation().countryName().length() > 0)
								description +=" in "+news.getLocation().countryName();
						} else if (news.getLocation().townName().length() > 0) {
							Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.IMPRESSION, "widget_"+tripWidgetDesc+"_town");
							description +=news.getLocation().townName();
							if (news.getLocation().countryName().length() > 0)
								description +=", "+news.getLocation().countryName();
						} else if (news.getLocation().countryName().length() > 0) {
							Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.IMPRESSION, "widget_"+tripWidgetDesc+"_country");
							description +=news.getLocation().countryName();
						}
						
						holder.news_description.setText(description);
						

						imgUrl = news.getLocation().imageUrl();
						aq.id(holder.mainpic).image(imgUrl, mainOptions);
						

						holder.mainpic.setTag(news);
						holder.mainpic.setCropTop(false);
						
						// A location with no place key (0 or less) opens Explore for its town and
						// country; a place opens its comments screen, titled town with country
						// code, else country, else place name.
						holder.mainpic.setOnClickListener(new OnClickListener() {@Override
							public void onClick(View v) {
								Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.CLICK, "main_pic_trips");
								// Item clicked
								News.NewsItem news = (News.NewsItem)v.getTag();
	
								if (news!=null) {
									if (news.getLocation().placeKey() <= 0) {
										Bundle data = new Bundle();
										data.putInt("initial_destination_town_key", news.getLocation().townKey());
										data.putString("initial_destination_country_code", news.getLocation().countryCode());
										fragmentSwitcher.showExplore(data);

									} else if (news!=null) {
										String name = "";
										if (news.getLocation().placeName().length() > 0) 
											name = news.getLocation().placeName();
									
										String title = "";
										if (news.getLocation().townName().length() > 0) {
											title = news.getLocation().townName();
											if (news.getLocation().countryCode().length() > 0)
												title += ", "+news.getLocation().countryCode();
											
										} else if (news.getLocation().countryName().length() > 0)
											title = news.getLocation().countryName();
										else if (news.getLocation().placeName().length() > 0)
											title = news.getLocation().placeName();
										
										Bundle bundle = new Bundle();
										bundle.putInt("item_index", holder.position);
										bundle.putInt("key", news.getLocation().placeKey());
										bundle.putString("country_code", "");
										bundle.putString("photo_url", news.getLocation().imageUrl());
										bundle.putString("name", name);
										bundle.putString("profile_photo_url", news.getMember().profilePhotoUrl());
										bundle.putString("notes", "");
										bundle.putString("type", "PLACE");
										bundle.putString("comments_title", title);
										fragmentSwitcher.showExploreComments(bundle);
										
									}
								}
							}});
						
					}


					// The raw date is shown first and replaced by a relative form when it parses.
					holder.news_date.setText(news.getData().newsDate());

					// Dates must match dd/MM/yyyy HH:mm:ss; any parse failure or other exception
					// leaves the raw text. A date from today becomes a relative span such as 5
					// minutes ago, an older one a relative date and time, and both are
					// upper-cased.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					try {
						String dateString = news.getData().newsDate();
						Date d = simpleDateFormat.parse(dateString);
						if (DateUtils.isToday(d.getTime()))
							dateString = DateUtils.getRelativeTimeSpanString(context, d.getTime(), true).toString();
					   	else
					   		dateString = DateUtils.getRelativeDateTimeString(context, d.getTime(), DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();
					   	
						holder.news_date.setText(dateString.toUpperCase());
						
					} catch (Exception ignored) {
						holder.news_date.setText(news.getData().newsDate());
					}
					
					// The profile picture is loaded with a rounding of 45 and the no-photo
					// fallback, without the caching flags used for the main picture.
					final int pixels = 45;
					final ImageOptions options = new ImageOptions();
					options.round = pixels;
					options.fallback = R.drawable.pic_nophoto;
					aq.id(holder.profilepic).image(news.getMember().profilePhotoUrl(), options);

					holder.profilepic.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.CLICK, "profile_picture");
							
							fragmentSwitcher.showProfile(news.getMember().member_key());
						}
					});
					holder.profilepic.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {

							// Tints the picture while pressed and clears it on release or cancel;
							// returning false lets the click listener still fire.
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								holder.profilepic.setColorFilter(Color
										.parseColor("#F7808080"),
										PorterDuff.Mode.MULTIPLY);
							} else if (event.getAction() == MotionEvent.ACTION_CANCEL
									|| event.getAction() == MotionEvent.ACTION_UP) {
								holder.profilepic.setColorFilter(null);
							}
							return false;
						}
					});

					holder.member_name.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Stats.trackEvent(NewsFragment.this.getActivity().getApplicationContext(), Stats.EventCategory.NEWS, Stats.EventAction.CLICK, "member_name");
							fragmentSwitcher.showProfile(news.getMember().member_key());
							
						}
					});

					holder.background.setTag(holder);
					// Hides the per-row loading view, which the scroll listener may have shown on
					// the last row, and shows the row content.
					holder.itemLoading.setVisibility(View.GONE);
					holder.background.setVisibility(View.VISIBLE);
				
				} // if news
				
            return convertView;
        }
	}
	


	///////////////////////////////////////////////////////////////////////////////////
	public class ViewHolder {
		public Gallery gallery;
		public RelativeLayout background;
		public LinearLayout itemLoading;
		public ImageView profilepic;
		public TopCropImageView mainpic;
		public ProgressBar progress;
		public TextView member_name;
		public TextView news_description;
		public LinearLayout news_extended_description_container;
		public TextView news_top_text;
		public ImageView news_top_text_icon;
		public RelativeLayout news_top_text_container;
		public TextView news_date;
		public WallWidgetActionButton commentsButton;
		public WallWidgetActionButton ratesButton;
		
		/**
		 * The item and list position last bound, read by click handlers to open screens and pass
		 * item_index.
		 */
		public NewsItem news;
		public int position;
	}
	///////////////////////////////////////////////////////////////////////////////////
	public class ImageAdapter extends BaseAdapter {
		/**
		 * Replaced by the list passed to the constructor; the gallery shows one thumbnail per
		 * entry.
		 */
		ArrayList<Photo> photos = new ArrayList<Photo>();
		int imageBackground;
		
		Context _context;
		
		/**
		 * Reads the theme's gallery item background resource into imageBackground, with 1 as the
		 * default when the attribute is missing; the TypedArray is recycled right after.
		 */
		public ImageAdapter(Context context, ArrayList<Photo> photoList) {
			
			photos = photoList;
			_context = context;
			
			TypedArray ta = getActivity().obtainStyledAttributes(R.styleable.Gallery1);
			imageBackground = ta.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 1);
			ta.recycle();
		}
		
		
		public int getCount() {
			return photos.size();
		}
		
		/**
		 * Returns the position rather than the Photo; getView reads photos directly.
		 */
		public Object getItem(int position) {
			return position;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Builds a bordered thumbnail view on first use and reuses it through GalleryHolder, then
		 * loads the photo's thumb_url with the no-photo fallback.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			GalleryHolder holder;
			
			if (convertView == null) {
				holder = new GalleryHolder();
				
				ImageView i = new ImageView(_context);
				
				// 80x60 dp thumbnail
				final float scale = getResources().getDisplayMetrics().density;
				// Dp are converted to pixels rounded to the nearest: at density 1.5, 80 dp gives
				// 120 px and 60 dp gives 90 px.
				int pixels_width = (int) (80 * scale + 0.5f);
				int pixels_height = (int) (60 * scale + 0.5f);
				int pixels_border = (int) (4 * scale + 0.5f);
				i.setLayoutParams(new Gallery.LayoutParams(pixels_width, pixels_height));
				i.setScaleType(ImageView.ScaleType.CENTER);
				i.setAdjustViewBounds(true);
				
				i.setDrawingCacheEnabled(true);
				
				holder.image = i;
				
				RelativeLayout borderImg = new RelativeLayout(_context);
				// The image is wrapped in a RelativeLayout with the gallery_selector background,
				// and that layout becomes the view the gallery recycles.
				borderImg.setBackgroundResource(R.drawable.gallery_selector);
				
				borderImg.addView(holder.image);
				
				convertView = borderImg;
				
				// The holder goes on the tag so a reused view finds its ImageView.
				convertView.setTag(holder);
			} else {
				holder = (GalleryHolder)convertView.getTag();
			}
			
			holder.photo=photos.get(position);
			
			final ImageOptions options = new ImageOptions();
			options.fallback = R.drawable.pic_nophoto;
			AQuery aq = listAq.recycle(holder.image);
			aq.id(holder.image).image(holder.photo.thumb_url, options);
			
			return convertView;
		}
		public class GalleryHolder {
			
			public ImageView image;
			public Photo photo;
			public int position;
		}
	}


	// /////////////////////// NORMAL FRAGMENTT PART ////////////////////////////////////////
	@Override
	public String getFragmentTitle() {
		return "Home";
	}

	
	@Override
	public String getRetainedFragmentTag() {
		return retainedFragmentTag;
	}

	
	@Override
	public String getDataSaveTag() {
		return dataSaveTag;
	}

	@Override
	public Bundle generateSaveState() {
		return null;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Required for onCreateOptionsMenu to be called, which adds the Add and Refresh items.
		setHasOptionsMenu(true);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A newly created data fragment gets a new RetainedDataObject that starts loading page 1;
		// otherwise the existing object and its lists are reused and no reload starts.
		if (isDataFragmentJustCreated()) {
			retained = new RetainedDataObject();
			setSaveObject(retained);
			retained.loadNews();
		}
		else {
			retained = (RetainedDataObject)saved();

			// apply like and comment counter updates passed back by another screen
			try {
				// Each group of values is applied only when its own flag is set; index_to_update
				// must be a valid position in the current list, or get throws.
				Bundle data = loadDataFromActivityAndRemove();
				if (data != null) {

					boolean isUpdateAvailable = data.getBoolean("is_update_available");

					if (isUpdateAvailable) {

						int indexToUpdate = data.getInt("index_to_update");
						NewsItem item = retained.getSearchList().get(indexToUpdate);

						// likes rate
						boolean isLikesUpdateAvailable = data.getBoolean("is_likes_update_available");

						if (isLikesUpdateAvailable) {
							boolean isLiked = data.getBoolean("update_is_liked");
							int likesNumber = data.getInt("update_likes_number");

							item.getData().setLiked(isLiked);
							item.getData().setLikesNumber(likesNumber);
						}
							
						// comments rate
						boolean isCommentsUpdateAvailable = data.getBoolean("is_comments_update_available");

						if (isCommentsUpdateAvailable) {
							int commentsNumber = data.getInt("update_comments_number");
							item.getData().setCommentsNumber(commentsNumber);
						}
						
					}
				}
				
			}
			catch (FragmentSwitcher.RetainDataException ignored) {}
		}
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The helpers the adapters use (common, prefs, listAq) are created here, before any row is
		// built.
		Context _context = getActivity();
		common = new WaynCommon(_context);
		prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		listAq = new AQuery(_context);
		
		// set UI building
		View v = inflater.inflate(R.layout.news_fragment, container, false);
		
		loader = (LinearLayout)v.findViewById(R.id.news_loader);
		mListview = (ListView)v.findViewById(R.id.news_list);
		// Pages on demand: when the last row is visible and the first visible position differs
		// from the one that last triggered, the next page is requested if newsRecordCount is at
		// least PAGE_SIZE, and the loading view in the last row is shown.
		mListview.setOnScrollListener(new OnScrollListener() {
			private int priorFirst = -1;
			private ArrayList<NewsItem> priorList = null;
			
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {

			}
			@Override
			public void onScroll(AbsListView listview, int first, int visible, int total) {
				if (retained != null) {
					// A replaced list starts over, so an earlier trigger position no longer applies.
					if (retained.getSearchList() != priorList) {
						priorList = retained.getSearchList();
						priorFirst = -1;
					}
					// Skipped when no row is visible, so an empty layout pass does not overwrite
					// the saved position.
					if (visible != 0)
						retained.markFirstVisiblePosition(first);
					if (first < total) {
						// Example: 10 rows with 4 visible from row 6 gives 6 + 4 = 10, so a page
						// is requested and priorFirst becomes 6, which stops later callbacks at
						// row 6 from requesting again. When first is 0, priorFirst stays -1, so a
						// list whose rows all fit can trigger on each callback.
						if (first + visible == total) {
							if (first != priorFirst) {
								if (retained.newsRecordCount >= PAGE_SIZE) {
									retained.addNews();
									if (first > 0)
										priorFirst = first;
									// The last visible child is the bottom row; its itemLoading
									// view stays visible until getView binds that row again. A
									// missing child or view is ignored.
									View lastView = listview.getChildAt(visible - 1);
									try {
										LinearLayout loading = (LinearLayout)lastView.findViewById(R.id.itemLoading);
										loading.setVisibility(View.VISIBLE);
									}
									catch (Exception ignored) {}
								}
							}
						}
					}
				}
			}
			
		});
		mListview.setOnItemClickListener( new OnItemClickListener() {
			
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            }
		});
		
		return v;
			
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// No items are added until the retained object exists; setState later rebuilds the menu
		// through supportInvalidateOptionsMenu.
		if (retained != null) {
			menu.add(Menu.NONE, MENU_ITEM_ADD, Menu.NONE, "Add").setIcon(R.drawable.ico_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
			menu.add(Menu.NONE, MENU_ITEM_REFRESH, Menu.NONE, "Refresh").setIcon(R.drawable.top_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		// Handle item selection
		switch (item.getItemId()) {
			case MENU_ITEM_REFRESH:
				// Refresh is ignored while a reload is pending, which also keeps loadNews from
				// being called in WAITING.
				if (retained.state != State.WAITING) {
					Stats.trackEvent(getActivity(), Stats.EventCategory.NEWS, Stats.EventAction.CLICK, "refresh");
					retained.loadNews();
				}
				break;
			case MENU_ITEM_ADD:
				Bundle b = new Bundle();
				// Opens the add tip or question screen with a redirect flag in its bundle.
				b.putBoolean("atq_extras_redirecttodestination", true);
				fragmentSwitcher.showAddTipQuestion(b);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	
	@Override
	public void onStart() {
		super.onStart();

		// Each start builds a new adapter on the retained list and restores the saved first
		// visible row.
		createNewAdapterAndSetToViews();
		refreshViews(true);
		
		Stats.trackView(getActivity().getApplicationContext(), "News");
	}


	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	
	// DATA
	public void refreshViews(boolean updateSelection) {
		// Does nothing until both the retained object and the view exist, so the loader task can
		// call it at any point.
		if (retained == null || getView() == null)
			return;
		// Only LIST and WAITING reach this switch, since setState never stores IGNORE.
		switch (retained.state) {
			case LIST:
				mListview.setVisibility(View.VISIBLE);
				loader.setVisibility(View.GONE);
				break;
			case WAITING:
				mListview.setVisibility(View.GONE);
				loader.setVisibility(View.VISIBLE);
				break;
		}
		if (updateSelection)
			mListview.setSelection(retained.firstVisibleItem);
		getView().invalidate();
	}
	
	
	/**
	 * The adapter reads retained.getSearchList() when it is built, so the retained object must
	 * already exist.
	 */
	public void createNewAdapter() {
		adapter = new NewsItemAdapter(getActivity());
	}
	
	
	public void notifyAdapterSetChanged() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Looks the list up through the activity rather than using mListview, so the fragment must be
	 * attached with its view in the activity's hierarchy.
	 */
	public void createNewAdapterAndSetToViews() {
		createNewAdapter();
		ListView list = (ListView)getActivity().findViewById(R.id.news_list);
		list.setAdapter(adapter);
	}
	
	/**
	 * commitAllowingStateLoss lets the removal commit even after the activity has saved its state;
	 * no bundle is returned.
	 */
	@Override
	public Bundle fragmentWillBeRemovedFromManager() {
		// remove the retained data fragment on fragment replacing
		if (getRetainedFragment() != null) {
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
		}
		return null;
	}
}
