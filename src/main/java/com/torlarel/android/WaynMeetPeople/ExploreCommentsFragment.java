/*
 * Shows the comments on one explored item (a place, tip, question, town or country) below a header
 * with its photo, name and notes, and lets the member post a new comment. A retained data object
 * holds the item keys, the comment list, the scroll position and a three-way display state. It
 * starts background tasks that call the remote API to fetch or add comments and parse the JSON
 * recordset into Comment objects, then refreshes the adapter and views of the fragment it targets.
 * The lifecycle feeds this object: onActivityCreated builds or recovers it, onStart redraws from
 * it, and onStop writes the scroll position and draft text back into it.
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.torlarel.android.WaynMeetPeople.lib.Comment;
import com.torlarel.android.WaynMeetPeople.lib.OpenApiReader;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExploreCommentsFragment extends WaynFragment {

	/**
	 * Serves both as the retained-fragment tag and as the key for data saved to the activity, so
	 * both lookups resolve to the same entry.
	 */
	private static final String retainedFragmentTag = "ExploreCommentsFragmentRetainedTag";
	
	private CommentsItemAdapter commentsAdapter;
	private RetainedDataObject retained;

	/**
	 * The id is what is sent as the API's type parameter; TIP and QUESTION share one id, so the
	 * server sees the same type for both while the client still tells them apart, as saveComment
	 * does for the question-answered stat.
	 */
	public enum Type {
		UNKNOWN(""), PLACE("PLACE"), TIP("TQ"), QUESTION("TQ"), TOWN("TOWN"), COUNTRY("COUNTRY");
		
		private String id;
		
		private Type(String id) {
			this.id = id;
		}
		
		public String getId() {
			return id;
		}
	}
	
	@Override
	public String getFragmentTitle() {
		// Falls back to a fixed title until onActivityCreated has set up the retained object.
		return retained != null ? retained.commentsTitle : "Comments";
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
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Only a newly created data holder needs building; otherwise the existing object already
		// carries the list, state and position across the recreation.
		if (isDataFragmentJustCreated()) {
			retained = new RetainedDataObject();
			setSaveObject(retained);
			// Read once here and compared against each comment's owner in the row click listener
			// to decide between opening a profile and showing the context menu.
			retained.memberKey = new WaynConnector(PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()), "explore_comments").member_key();
			
			boolean wasSaved = false;
			try {
				// Data saved to the activity before a profile was opened takes precedence over the
				// fragment arguments, and is removed so it is restored only once.
				Bundle savedData = loadDataFromActivityAndRemove();
				if (savedData != null) {
					retained.initializeFromBundle(savedData);
					wasSaved = true;
				} else {
					wasSaved = false;
				}
			} catch (WCommon.FragmentSwitcher.RetainDataException e) {
				//we do nothing here since we don't have save object
			}
			
			if (!wasSaved) {
				// read arguments
				Bundle args = getArguments();
				if (args != null) {
					retained.initializeFromBundle(args);
				}
				// A fresh start always fetches from the server, while the restore path keeps the
				// saved list and only adjusts the keyboard to its size.
				retained.loadComments(false);
			} else {
				showOrHideKeyboardByCommentsNumber();
			}
		} else {
			// Get our data from the recreated worker fragment
			retained = (RetainedDataObject) saved();
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// One AQuery for this view; each list row and the header photo take a recycled instance
		// bound to their own view.
		listAq = new AQuery(getActivity());

		View view = inflater.inflate(R.layout.explore_comments_fragment, null);

		Button sendButton = (Button) view.findViewById(R.id.comments_button_send);
		WCommon.setMediumFont(sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE_COMMENTS, Stats.EventAction.CLICK, "send_comment");
				EditText commentText = (EditText) getView().findViewById(R.id.new_comment_text);
				sendComment(commentText.getText().toString());
			}
		});

		EditText commentEdit = (EditText) view.findViewById(R.id.new_comment_text);
		commentEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		commentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returns true to consume the enter key. Text of 1 to 3 characters returns false,
				// yet sendComment still runs and shows the too-short message; empty text is
				// consumed without sending anything.
				boolean handled = true;

				// only the enter key is handled here
				if (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER) return false;

				String commentString = v.getText().toString();

				if (commentString.length() > 0) {
					if (commentString.length() >= 4) {
						handled = true;
						sendComment(commentString);

					} else {
						handled = false;
						sendComment(commentString);
					}
				}

				return handled;
			}
		});
		
		// The keyboard starts hidden; showOrHideKeyboardByCommentsNumber later opens it when there
		// is nothing to read.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		return view;
	}

	/**
	 * Maps retained.state to which of the loader, the empty-state panel and the list is visible.
	 * It is called from onStart and by the retained object after every state change, and it needs
	 * the view to exist because it calls getView directly.
	 */
	public void refreshViews() {
		View view = getView();
		
		LinearLayout loader = (LinearLayout) view.findViewById(R.id.loader);
		LinearLayout noComments = (LinearLayout) view.findViewById(R.id.no_comments);
		TextView noCommentsText = (TextView) view.findViewById(R.id.no_comments_text);
		WCommon.setMediumFont(noCommentsText);
		ListView comments = (ListView) view.findViewById(R.id.comments_list);
		
		switch(retained.state) {
		case COMMENTS:
			loader.setVisibility(View.INVISIBLE);
			noComments.setVisibility(View.INVISIBLE);
			comments.setVisibility(View.VISIBLE);
			// Restores the first visible row recorded in onStop.
			comments.setSelection(retained.commentsListPosition);
			break;
		case LOADING_COMMENTS:
			loader.setVisibility(View.VISIBLE);
			noComments.setVisibility(View.INVISIBLE);
			comments.setVisibility(View.INVISIBLE);
			break;
		case NO_COMMENTS:
			loader.setVisibility(View.INVISIBLE);
			noComments.setVisibility(View.VISIBLE);
			// The empty panel gets its own copy of the header, since the list and its header are
			// hidden in this state; clearing the container first keeps repeated refreshes from
			// stacking copies.
			LinearLayout noCommentsPhotoContainer = (LinearLayout) noComments.findViewById(R.id.no_comments_photo_container);
			View photoContainer = preparePhotoContainer();
			noCommentsPhotoContainer.removeAllViews();
			noCommentsPhotoContainer.addView(photoContainer);
			comments.setVisibility(View.INVISIBLE);
			break;
		default:
			// do nothing
			break;
		}
		
		// The header is added once per list view and marked not selectable, so later refreshes
		// leave it alone.
		if (comments.getHeaderViewsCount() == 0) {
			View photoContainer = preparePhotoContainer();
			comments.addHeaderView(photoContainer, null, false);
		}
	}
	
	/**
	 * Reads rows straight from retained.commentsList. The loaders replace that field with a new
	 * list instance, and an ArrayAdapter keeps the list it was constructed with, which is why
	 * refreshListAdapter builds a fresh adapter after every load.
	 */
	public class CommentsItemAdapter extends ArrayAdapter<Comment> {
		CommentsItemAdapter(Context context) {
			super(context, 0, retained.commentsList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final Context context = parent.getContext();
			Comment comment = retained.commentsList.get(position);
			ViewHolder holder;
			// A new row is inflated and its fonts are applied only once; a reused row takes its
			// holder back from the tag.
			if(convertView == null){
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.item_comment, null);
				holder = new ViewHolder();
				holder.background = ((RelativeLayout) convertView.findViewById(R.id.background));
				holder.itemLoading = ((LinearLayout) convertView.findViewById(R.id.itemLoading));
				holder.forename = ((TextView) convertView.findViewById(R.id.forename));
				WCommon.setVeryLightFont(holder.forename);
				holder.date = ((TextView) convertView.findViewById(R.id.comment_date));
				WCommon.setVeryLightFont(holder.date);
				holder.comment_text = ((TextView) convertView.findViewById(R.id.comment_text));
				WCommon.setLightFont(holder.comment_text);
				holder.profilepic = ((ImageView) convertView.findViewById(R.id.profilepic));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.position = position;
			holder.comment = comment;
			
			holder.forename.setText(Html.fromHtml(comment.member_forename));
			// A date in the pattern day/month/year with time is shown as day and month only; if it
			// can't be parsed the raw server string is shown unchanged.
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			Date expiry = null;
			try {
				String tempDate = comment.comment_date;
				expiry = (Date) formatter.parse(tempDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String commentDate = comment.comment_date;
			if (expiry != null) {
				commentDate = DateFormat.format("dd/MM", expiry).toString();
			}
			holder.date.setText(commentDate);
			holder.comment_text.setText(Html.fromHtml(comment.comment_text));

			//load comment owner picture
			AQuery aq = listAq.recycle(convertView);
			// The 45 is passed as the corner rounding of the profile picture, and the fallback
			// drawable appears when that picture can't be loaded.
			int pixels = 45;
			ImageOptions options = new ImageOptions();
			options.round = pixels;
			options.fallback = R.drawable.pic_nophoto;
			
			aq.id(holder.profilepic).image(comment.member_profile_photo, options);
			holder.background.setTag(holder);
			// Hides the per-row loading placeholder and reveals the filled row.
			holder.itemLoading.setVisibility(View.GONE);
			holder.background.setVisibility(View.VISIBLE);
			
			// Clicking another member's comment saves the full state to the activity, so that
			// coming back restores this list in onActivityCreated instead of refetching it, then
			// opens that member's profile; clicking one's own comment opens the context menu
			// registered below.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					if (holder.comment.member_key != retained.memberKey) {
						Stats.trackEvent(getActivity(), Stats.EventCategory.EXPLORE_COMMENTS, Stats.EventAction.CLICK,
								"list_item_show_profile");
						
						//save data to activity
						saveDataToActivity(generateSaveState());
						
						fragmentSwitcher.showProfile(holder.comment.member_key);
					} else {
						v.showContextMenu();
					}
				}
			});
			
			// Each bound row is registered for the context menu, including rows that are reused.
			ExploreCommentsFragment.this.registerForContextMenu(convertView);
			
			
			return convertView;
		}
	}
	
	AQuery listAq;
	/**
	 * Caches a row's subviews together with the bound comment and position; it is stored as the
	 * row's tag and read back by the click listener.
	 */
	public class ViewHolder{
		public RelativeLayout background;
		public LinearLayout itemLoading;
		public TextView forename;
		public TextView date;
		public TextView comment_text;
		public ImageView profilepic;
		public Comment comment;
		public int position;
	}

	/**
	 * Rebuilds the adapter against the current commentsList instance and reapplies the saved
	 * scroll position.
	 */
	public void refreshListAdapter() {
		// create item adapter and load data into it
		View view = getView();
		commentsAdapter = new CommentsItemAdapter(getActivity());
		ListView list = (ListView) view.findViewById(R.id.comments_list);
		list.setAdapter(commentsAdapter);
		list.setSelection(retained.commentsListPosition);
	}
	
	
	/**
	 * Builds a separate header view on each call because a view can have only one parent, and both
	 * the list header and the empty panel need one.
	 */
	private View preparePhotoContainer(){

		View photoContainer = View.inflate(getActivity(), R.layout.explore_comments_photo_list_header, null);
		
		ImageView photoObject = (ImageView) photoContainer.findViewById(R.id.comments_photo);
		if (retained.photoUrl!=null){
			WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int deviceWidth = display.getWidth();
			int deviceHeight = display.getHeight();
			
			//use the larger of the two screen dimensions as the requested photo width
			if (deviceHeight>deviceWidth) deviceWidth = deviceHeight;
			
			try {
				// Any failure while starting the load leaves the header without a photo; the name
				// and notes below are still filled in.
				photoLoad(retained.photoUrl, photoObject, 0, deviceWidth);
			} catch (Exception e){
				//do nothing, photo wont show
			}
		}
		
		TextView onwerNameObject = (TextView) photoContainer.findViewById(R.id.photo_name);
		// Name and notes pass through Html.fromHtml, so markup and entities in them render as
		// formatted text.
		onwerNameObject.setText( Html.fromHtml(retained.name) );
		
		TextView noteObject = (TextView) photoContainer.findViewById(R.id.photo_note);
		noteObject.setText( Html.fromHtml(retained.notes) );
		
		return photoContainer;
	}
	
	/**
	 * Hides the keyboard when there are comments to read and shows it on the input field when the
	 * list is empty; it returns early if the retained object is not set yet.
	 */
	private void showOrHideKeyboardByCommentsNumber() {
		if (retained==null) return;
		
		if (retained.commentsList.size() > 0) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		} else {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(getView().findViewById(R.id.new_comment_text), InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Stats.trackView(getActivity(), "ExploreComments");
		// refreshViews adds the list header before the adapter is set here, the order ListView
		// documents for header views.
		refreshViews();
		refreshListAdapter();
		EditText commentText = (EditText) getView().findViewById(R.id.new_comment_text);
		// Puts back the draft that onStop stored.
		commentText.setText(retained.tempCommentText);
	}

	@Override
	public void onStop() {
		// Position and draft are captured before the view goes away so that onStart can restore
		// them.
		ListView list = (ListView) getView().findViewById(R.id.comments_list);
		retained.commentsListPosition = list.getFirstVisiblePosition();

		EditText commentText = (EditText) getView().findViewById(R.id.new_comment_text);
		retained.tempCommentText = commentText.getText().toString();

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		super.onStop();
	}

	/**
	 * Loads the header photo with retries: counter values 0 and 1 retry at the same width, giving
	 * three attempts, after which the width is halved and any "<width>x" in the url is rewritten
	 * to the new width. For example, starting at 1280, three tries each at 1280, 640, 320 and 160
	 * follow; 80 is below 100, so loading stops with the image hidden.
	 */
	public void photoLoad(final String url, final ImageView imageView, final int counter, final int width) {

		final AQuery aq = listAq.recycle(imageView);

		// Memory and file caches are off for this request, and the bitmap is decoded toward the
		// requested width.
		aq.id(imageView).image(url, false, false, width, 0, new BitmapAjaxCallback() {
			@Override
			protected void callback(String url, ImageView iv, Bitmap bitmap, AjaxStatus status) {

				super.callback(url, iv, bitmap, status);
				if (bitmap != null) {
					iv.setImageBitmap(bitmap);
					iv.setVisibility(View.VISIBLE);

				} else {
					// The image stays hidden while retries run and after the last one fails.
					iv.setVisibility(View.GONE);
					System.gc();
					aq.recycle(iv);
					Log.e("photo load faled", String.valueOf(iv.getTag()));

					if (counter <= 1) {
						photoLoad(url, imageView, counter + 1, width);
					} else {
						String url_new = url;
						String widthString = String.valueOf(width);
						int width_new = width / 2;

						if (url.contains(widthString + "x")) {
							// If the url has no "<width>x" part, the same url is requested again
							// with only the decode width halved.
							url_new = url.replace(widthString + "x", String.valueOf(width_new) + "x");
						}
						Log.e("URL_button", url_new);
						//after the retries at this width, halve the width as long as it stays at least 100
						if (width_new >= 100) {
							System.gc();
							photoLoad(url_new, imageView, 0, width_new);
						}
					}
				}
			}
		});
	}

	/**
	 * Both the send button and the enter key end up here, and the keyboard is hidden first in
	 * either case. Text of at least four characters is sent and the field cleared; three
	 * characters, for example, only shows the too-short message and leaves the text for editing.
	 */
	private void sendComment(String commentValue) {
		EditText commentText = (EditText) getView().findViewById(R.id.new_comment_text);
		InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(commentText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		if (commentValue.length() >= 4) {
			
			// saveComment switches to the loading state right away and reloads the list from the
			// server's reply.
			retained.saveComment(commentValue);
			commentText.setText("");
		} else {
			
			WCommon.showMessageBox(getActivity(), false, "", "Comment should consist of minimum 4 characters.\nYour comment is too short.", null, null);
		}
	}

	@Override
	public Bundle fragmentWillBeRemovedFromManager() {
		if (getRetainedFragment() != null) {
			FragmentManager fm = getFragmentManager();
			// Allows state loss because removal may happen after the activity has saved its state.
			fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
		}
		Bundle update = new Bundle();
		update.putBoolean("is_update_available", true);
		update.putInt("index_to_update", retained.itemIndex);
		update.putBoolean("is_comments_update_available", true);
		update.putInt("update_comments_number", retained.totalCommentsNumber);
		return update;
	}

	/**
	 * Display states read by refreshViews; loading is the starting value in the retained object
	 * and the fallback when a bundle has none.
	 */
	public enum State {
		COMMENTS,
		LOADING_COMMENTS,
		NO_COMMENTS;
	}
	
	/**
	 * Holds all screen data in the retained fragment so it outlives view recreation, and converts
	 * to and from a bundle for saving to the activity.
	 */
	public static class RetainedDataObject extends RetainedObject {

		public int itemIndex;
		public int page;
		public int key;
		public int memberKey;
		public String commentsTitle;
		public String countryCode;
		public String name;
		public String notes;
		public String photoUrl;
		public int commentsListPosition;
		/**
		 * The unsent draft, kept only in this object; generateSaveState does not write it.
		 */
		public CharSequence tempCommentText;
		public State state = State.LOADING_COMMENTS;
		public ArrayList<Comment> commentsList = new ArrayList<Comment>();
		public Type type;
		/**
		 * The count reported by the last OK response, or the value passed in, and handed back in
		 * fragmentWillBeRemovedFromManager.
		 */
		public int totalCommentsNumber;
		
		/**
		 * Reads both caller arguments and bundles from generateSaveState, which use the same keys
		 * except for the type: arguments carry a "type" string mapped by findType, while saved
		 * bundles carry the enum under "comment_type". Missing ints read as 0, a missing list
		 * becomes empty and a missing state becomes LOADING_COMMENTS.
		 */
		public void initializeFromBundle(Bundle args) {
			
			// read arguments
			itemIndex = args.getInt("item_index");
			totalCommentsNumber = args.getInt("total_comments_number");
			key = args.getInt("key");
			commentsTitle = args.getString("comments_title");
			countryCode = args.getString("country_code");
			name = args.getString("name");
			notes = args.getString("notes");
			photoUrl = args.getString("photo_url");
			String exploreType = args.getString("type");
			if (exploreType != null) {
				type = findType(exploreType, countryCode);
			} else {
				type = (Type) args.getSerializable("comment_type");
			}
			page = args.getInt("page");
			commentsList = (ArrayList<Comment>) args.getSerializable("comments_list");
			if (commentsList == null) {
				commentsList = new ArrayList<Comment>();
			}
			commentsListPosition = args.getInt("comments_list_position");
			state = (State) args.getSerializable("state");
			if (state == null) {
				state = State.LOADING_COMMENTS;
			}
		}
		
		public Bundle generateSaveState() {
			Bundle save = new Bundle();
			
			save.putInt("item_index", itemIndex);
			save.putInt("total_comments_number", totalCommentsNumber);
			save.putSerializable("comment_type", type);
			save.putInt("page", page);
			save.putSerializable("comments_list", commentsList);
			save.putInt("comments_list_position", commentsListPosition);
			save.putInt("key", key);
			save.putString("comments_title", commentsTitle);
			save.putString("country_code", countryCode);
			save.putString("name", name);
			save.putString("notes", notes);
			save.putString("photo_url", photoUrl);
			save.putSerializable("state", state);
			
			return save;
		}
		
		/**
		 * Matching ignores case. DESTINATION becomes TOWN when a non-empty country code is present
		 * and COUNTRY otherwise; any unrecognised string gives UNKNOWN.
		 */
		private Type findType(String exploreDestinationItemType, String countryCode) {
			Type t;
			if (exploreDestinationItemType.equalsIgnoreCase("DESTINATION")) {
				if (countryCode != null && countryCode.length() > 0) {
					t = Type.TOWN;
				} else {
					t = Type.COUNTRY;
				}
			} else if (exploreDestinationItemType.equalsIgnoreCase("PLACE")) {
				t = Type.PLACE;
			} else if (exploreDestinationItemType.equalsIgnoreCase("QUESTION")) {
				t = Type.QUESTION;
			} else if (exploreDestinationItemType.equalsIgnoreCase("TIP")) {
				t = Type.TIP;
			} else {
				t = Type.UNKNOWN;
			}
			
			
			return t;
		}

		/**
		 * Casts the target fragment, so these refresh calls require that it is an
		 * ExploreCommentsFragment with a live view.
		 */
		public void refreshTargetViews() {
			((ExploreCommentsFragment) getTargetFragment()).refreshViews();
		}
		
		public void refreshTargetAdapter() {
			((ExploreCommentsFragment) getTargetFragment()).refreshListAdapter();
		}
		
		/**
		 * Builds a new connector for each request from the target fragment's activity, which
		 * therefore has to be attached when a load or save starts.
		 */
		private WaynConnector getConnectorInApplicationContext() {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getTargetFragment().getActivity().getApplicationContext());
			return new WaynConnector(sp, "explore_comments");
		}
		
		/**
		 * Always restarts at page 1 and shows the loader before the background fetch begins.
		 */
		public void loadComments(boolean scrollToBottom) {
			page = 1;
			state = State.LOADING_COMMENTS;
			refreshTargetViews();
			WaynConnector connector = getConnectorInApplicationContext();
			new CommentsLoaderAsyncTask(connector, page, key, type).execute();
		}
		
		public void addComments() {
			
		}
		
		public void saveComment(String comment) {
			state = State.LOADING_COMMENTS;
			refreshTargetViews();
			WaynConnector connector = getConnectorInApplicationContext();
			new CommentsSaverAsyncTask(connector, comment, key, type, countryCode).execute();
			// The question-answered event is sent when the request starts, not when the server
			// confirms it.
			if (type == Type.QUESTION) {
				Stats.trackEvent(getTargetFragment().getActivity(), Stats.EventCategory.OPINIONS_GENERAL, Stats.EventAction.QUESTION_ANSWERED, 
						"ExploreCommentsFragment");
			}
		}
		
		public void deleteComment(int commentKey) {
			
		}
		
		public void markAbuse(int commentKey) {
			
		}
		
		/**
		 * Runs on the background thread. When the response is OK it stores the reported count in
		 * totalCommentsNumber before parsing; a JSONException stops the loop and returns the
		 * entries parsed before the failing one, and a response that is not OK or has no recordset
		 * yields an empty list.
		 */
		private ArrayList<Comment> parseCommentsResponseJSON(String json, WaynConnector connector) {

			ArrayList<Comment> commentsList = new ArrayList<Comment>();
			try {
				if (connector.api.isJSONResponseOK(json)) {
					int count = connector.api.getJSONResponseCount(json);
					totalCommentsNumber = count;

					//get recordset json array
					JSONArray jRSArray = connector.api.getJSONArrayFromRS(json);
					if (jRSArray != null) {
						int owner_key, comment_key;
						String owner_forename, profile_photo, comment_text, comment_date;
						for (int i = 0; i < jRSArray.length(); i++) {
							
							JSONObject tmpJSONobject = jRSArray.getJSONObject(i);
							owner_key = tmpJSONobject.getInt("member_key");
							comment_key = tmpJSONobject.getInt("comment_key");
							owner_forename = tmpJSONobject.getString("member_forename");
							profile_photo = tmpJSONobject.getString("profile_photo_url");
							comment_date = tmpJSONobject.getString("comment_date");
							comment_text = tmpJSONobject.getString("comment_text");
							commentsList.add(new Comment(owner_key, comment_key, owner_forename, profile_photo, comment_date, comment_text));
						}
					}
				}
			} catch (JSONException e) {
				

			}

			return commentsList;
			
		}

		/**
		 * Posts the new comment with return_comments set, so the reply carries the updated list
		 * and is parsed just like a fetch.
		 */
		public class CommentsSaverAsyncTask extends AsyncTask<Void, Void, ArrayList<Comment>> {
			
			private WaynConnector connector;
			private String comment;
			private int key;
			private int memberKey;
			private Type type;
			private String countryCode;

			public CommentsSaverAsyncTask(WaynConnector connector, String comment, int key, Type type, String countryCode) {
				super();
				this.connector = connector;
				this.comment = comment;
				this.key = key;
				this.type = type;
				this.countryCode = countryCode;
				// The member key comes from the connector when the task is built and is sent as
				// member_key.
				memberKey = connector.member_key();
			}

			@Override
			protected ArrayList<Comment> doInBackground(Void... args) {
				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("member_key", String.valueOf(memberKey));
				params.put("item_key", String.valueOf(key));
				params.put("comment", comment);
				params.put("type", type.getId());
				params.put("return_comments", "1");
				// The country code is sent only when it is non-empty.
				if (countryCode != null && countryCode.length() > 0) {
					params.put("country_code", countryCode);
				}
				String json = connector.api.createSnapshot("ExploreCommentAdd", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);

				ArrayList<Comment> results = RetainedDataObject.this.parseCommentsResponseJSON(json, connector);

				return results;
			}

			
			@Override
			protected void onPostExecute(ArrayList<Comment> results) {
				// Runs on the main thread; the list and state change under the retained object's
				// lock, and the views are refreshed only when isActive() reports true.
				synchronized (RetainedDataObject.this.lock()) {
					// An empty result, including a failed or unparsable response, leaves the
					// previous list in place and shows it, or NO_COMMENTS when it is empty.
					if(results.size() > 0) {
						
						// A new list instance is created here, which is why refreshTargetAdapter
						// must rebuild the adapter.
						RetainedDataObject.this.commentsList = new ArrayList<Comment>();
						RetainedDataObject.this.commentsList.addAll(results);
						RetainedDataObject.this.state = State.COMMENTS;
					} else {
						RetainedDataObject.this.state = RetainedDataObject.this.commentsList.size() > 0 ? State.COMMENTS : State.NO_COMMENTS;
					}
				
					if(RetainedDataObject.this.isActive()) {
						//refresh listview adapter and views
						RetainedDataObject.this.refreshTargetAdapter();
						RetainedDataObject.this.refreshTargetViews();
					}
				}

			}
		}

		/**
		 * Fetches the comments for the item. Unlike the saver, an empty or failed result always
		 * switches to NO_COMMENTS even if a list was shown before.
		 */
		public class CommentsLoaderAsyncTask extends AsyncTask<Void, Void, ArrayList<Comment>> {
			
			private WaynConnector connector;
			private int key;
			private Type type;

			public CommentsLoaderAsyncTask(WaynConnector connector, int page, int key, Type type) {
				super();
				this.connector = connector;
				this.key = key;
				this.type = type;
			}
			

			@Override
			protected ArrayList<Comment> doInBackground(Void... args) {
				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("item_key", String.valueOf(key));
				params.put("type", type.getId());
				params.put("member_key", String.valueOf(connector.member_key()));
				String json = connector.api.createSnapshot("ExploreGetComments", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);

				ArrayList<Comment> results = RetainedDataObject.this.parseCommentsResponseJSON(json, connector);

				return results;
			}

			
			@Override
			protected void onPostExecute(ArrayList<Comment> results) {
				synchronized (RetainedDataObject.this.lock()) {

					if(results.size() > 0) {
						
						RetainedDataObject.this.commentsList = new ArrayList<Comment>();
						RetainedDataObject.this.commentsList.addAll(results);
						RetainedDataObject.this.state = State.COMMENTS;
					} else {
						RetainedDataObject.this.state = State.NO_COMMENTS;
					}
				
					// After a fetch the keyboard is also adjusted, opening it when there are no
					// comments yet.
					if(RetainedDataObject.this.isActive()) {
						//refresh listview adapter and views
						RetainedDataObject.this.refreshTargetAdapter();
						RetainedDataObject.this.refreshTargetViews();
						((ExploreCommentsFragment)RetainedDataObject.this.getTargetFragment()).showOrHideKeyboardByCommentsNumber();
					}
				}

			}
		}
	}

}
