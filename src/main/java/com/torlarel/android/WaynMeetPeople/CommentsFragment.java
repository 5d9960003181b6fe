/*
 * Shows the comments on one photo and lets the user add a comment, delete their own or report
 * someone else's, keeping all screen data in a retained object that outlives the fragment's views.
 * On first creation onActivityCreated fills a RetainedDataObject from the arguments and starts a
 * load; on recreation it reuses the saved object. Each action in that object sets
 * LOADING_COMMENTS, refreshes the views and starts an AsyncTask. The save, delete and report tasks
 * then start CommentsLoaderAsyncTask, which rebuilds the list, sets COMMENTS or NO_COMMENTS and
 * refreshes the target fragment. onStart and onStop move the scroll position and draft text
 * between the views and the retained object.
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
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

public class CommentsFragment extends WaynFragment {

    /**
     * One tag serves as both the retained-fragment tag and the data save tag, so both lookups use
     * the same key.
     */
    private static final String retainedFragmentTag = "CommentsFragmentRetainedTag";
    /**
     * Assigned in onActivityCreated; onStart, refreshViews and the adapter read it and rely on
     * that having run first.
     */
    private RetainedDataObject retained;
	private CommentsItemAdapter commentsAdapter;
	/**
	 * Created in onCreateView and shared by photoLoad and the adapter rows, which recycle it per
	 * image view.
	 */
	AQuery listAq;
	
	/**
	 * Kept across fragment recreation through setSaveObject and saved(); it reaches the current
	 * fragment only through getTargetFragment() cast to CommentsFragment.
	 */
	public static class RetainedDataObject extends WaynFragment.RetainedObject {
		
		public int memberKey;
		public int photoKey;
		/**
		 * Sent back as index_to_update when the screen is removed, so the caller knows which item
		 * to update.
		 */
		public int itemIndex;
		
		public String photoUrl;
		public String ownerName;
		public String photoNote;	
		
		/**
		 * Draft of the new comment, saved in onStop and put back into the field in onStart.
		 */
		public CharSequence tempCommentText;
		
		/**
		 * Row passed to setSelection; onStop stores the ListView's first visible position, which
		 * counts the photo header row, and the loader sets it to the last list index after a save.
		 */
		public int commentsListPosition;
		/**
		 * Taken from the response's own count field, not from the list size; returned as
		 * update_comments_number on removal.
		 */
		public int commentsCount;
		
		/**
		 * Starts as LOADING_COMMENTS so the first refreshViews shows the loader until the first
		 * load ends.
		 */
		public State state = State.LOADING_COMMENTS;
		public ArrayList<Comment> commentsList = new ArrayList<Comment>();
		
		public void refreshTargetViews() {
			((CommentsFragment)getTargetFragment()).refreshViews();
		}
		
		public void refreshTargetAdapter() {
			((CommentsFragment)getTargetFragment()).refreshListAdapter();
		}
		
		/**
		 * Each task gets a fresh connector built from the application context's default
		 * preferences.
		 */
		private WaynConnector getConnectorInApplicationContext() {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getTargetFragment().getActivity().getApplicationContext());
			return new WaynConnector(sp, "rates");
		}
		
		/**
		 * scrollToBottom is true only on the chain after a save, so the new comment comes into
		 * view.
		 */
		public void loadComments(boolean scrollToBottom) {
			state = State.LOADING_COMMENTS;
			refreshTargetViews();
			WaynConnector connector = getConnectorInApplicationContext();
			new CommentsLoaderAsyncTask(connector, scrollToBottom).execute();	
		}
				
		/**
		 * Same order as loadComments: show the loader first, then start the network task that ends
		 * by reloading the list.
		 */
		public void saveComment(String comment) {
			state = State.LOADING_COMMENTS;
			refreshTargetViews();
			WaynConnector connector = getConnectorInApplicationContext();
			new CommentsSaverAsyncTask(connector, comment).execute();	
		}

		/**
		 * The delete task reloads the list when it ends, whatever the server answered.
		 */
		public void deleteComment(int commentKey) {
			
			state = State.LOADING_COMMENTS;
			refreshTargetViews();
			WaynConnector connector = getConnectorInApplicationContext();
			new CommentsDeleteAsyncTask(connector, commentKey).execute();				
		}
		
		/**
		 * Reporting also ends with a full reload, so the loader shows until the fresh list
		 * arrives.
		 */
		public void markAbuse(int commentKey) {
			
			state = State.LOADING_COMMENTS;
			refreshTargetViews();
			WaynConnector connector = getConnectorInApplicationContext();
			new CommentsMarkAbuseAsyncTask(connector, commentKey).execute();			
		}		
		
		
		/**
		 * ASYNC TASKS BELOW
		 */
			public class CommentsDeleteAsyncTask extends AsyncTask<Void, Void, Void> {

				private WaynConnector connector;
				private int commentKey;

				public CommentsDeleteAsyncTask(WaynConnector connector, int commentKey) {
					this.connector = connector;
					this.commentKey = commentKey;
				}

				@Override
				protected Void doInBackground(Void... params) {
					
					Hashtable<String, String> _params = new Hashtable<String, String>();
					_params.put("member_key", String.valueOf(connector.member_key()));
					_params.put("photo_key", String.valueOf(photoKey));
					_params.put("comment_key", String.valueOf(commentKey));
					
					// The response is ignored; success or failure is only reflected by the reload
					// that follows.
					connector.api.createSnapshot("PhotosCommentDelete", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, _params, null);
					
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Reloads without scrolling, so the saved scroll position is kept.
					new CommentsLoaderAsyncTask(connector, false).execute();	
				}
				
			}
			
			public class CommentsLoaderAsyncTask extends AsyncTask<Void, Void, ArrayList<Comment>> {

				private WaynConnector connector;
				private boolean scrollToBottom;

				public CommentsLoaderAsyncTask(WaynConnector connector, boolean scrollToBottom) {
					this.connector = connector;
					this.scrollToBottom = scrollToBottom;
				}

				@Override
				protected ArrayList<Comment> doInBackground(Void... params) {
					
					// Returned empty on any failure: a non-OK response, a null array or a
					// JSONException. onPostExecute then treats it as NO_COMMENTS.
					ArrayList<Comment> commentsList = new ArrayList<Comment>();
					
					Hashtable<String, String> _params = new Hashtable<String, String>();
					_params.put("photo_key", String.valueOf(photoKey));
					
					String photosJSON = connector.api.createSnapshot("PhotosGetComments", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, _params, null);

					try {
						
						if (connector.api.isJSONResponseOK(photosJSON)) {
							
							// Set before the array is parsed, so the count stays updated even if
							// parsing later fails.
							commentsCount = connector.api.getJSONResponseCount(photosJSON); 
							JSONArray jRSArray = connector.api.getJSONArrayFromRS(photosJSON);
							if (null != jRSArray) {
								int jRSArrayLength = jRSArray.length();
								JSONObject tmpJSONobject;
								Comment tempComment;
								// Walks the array from its end, so the list comes out in reverse
								// of the response order: [A, B, C] becomes [C, B, A].
								for (int i = jRSArrayLength - 1; i >= 0; i--) {
									tmpJSONobject = jRSArray.getJSONObject(i);
									
									// A missing field throws JSONException and ends the loop. The
									// comments added so far are still returned by the final
									// return.
									int owner_key = tmpJSONobject.getInt("member_key");
									int comment_key = tmpJSONobject.getInt("comment_key");
									String owner_forename = tmpJSONobject.getString("member_forename");
									String profile_photo = tmpJSONobject.getString("member_profile_photo");
									String comment_date = tmpJSONobject.getString("comment_date");
									String comment_text = tmpJSONobject.getString("comment_text");
									
									tempComment = new Comment(owner_key, comment_key, owner_forename, profile_photo, comment_date, comment_text);
									commentsList.add(tempComment);
								}
								return commentsList;
							}
						}
						
					} catch (JSONException e) {
					}
					
					return commentsList;
				}

				@Override
				protected void onPostExecute(ArrayList<Comment> results) {
					// The list swap and state change are done under lock().
					synchronized (lock()) {
						// On an empty result the previous commentsList is left as it was; only the
						// state changes.
						if (results.size() > 0) {
							// A new list object replaces the old one, and the existing adapter
							// still holds the old list. That is why refreshTargetAdapter runs
							// below and builds a new adapter.
							commentsList = new ArrayList<Comment>();
							commentsList.addAll(results);
							if (scrollToBottom) {
								commentsListPosition = commentsList.size() - 1;
							}
							state = State.COMMENTS;
						}
						else {
							state = State.NO_COMMENTS;
						}
						
						// Views are touched only while isActive() holds; otherwise the next
						// onStart redraws from the retained state.
						if (isActive()) {
							refreshTargetAdapter();
							refreshTargetViews();
							((CommentsFragment)getTargetFragment()).showOrHideKeyboardByCommentsNumber();
						}	
					}
				}
			}	
			
			public class CommentsMarkAbuseAsyncTask extends AsyncTask<Void, Void, Void> {

				private WaynConnector connector;
				private int commentKey;

				public CommentsMarkAbuseAsyncTask(WaynConnector connector, int commentKey) {
					this.connector = connector;
					this.commentKey = commentKey;
				}

				@Override
				protected Void doInBackground(Void... params) {
					
					// Unlike delete, the report call sends no photo_key.
					Hashtable<String, String> _params = new Hashtable<String, String>();
					_params.put("member_key", String.valueOf(connector.member_key()));
					_params.put("comment_key", String.valueOf(commentKey));
					
					connector.api.createSnapshot("PhotosCommentReportAbuse", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, _params, null);
					
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					new CommentsLoaderAsyncTask(connector, false).execute();	
				}
				
			}
			
			public class CommentsSaverAsyncTask extends AsyncTask<Void, Void, Void> {

				private WaynConnector connector;
				private String comment;

				public CommentsSaverAsyncTask(WaynConnector connector, String comment) {
					this.connector = connector;
					this.comment = comment;
				}

				@Override
				protected Void doInBackground(Void... params) {
					
					Hashtable<String, String> _params = new Hashtable<String, String>();
					_params.put("member_key", String.valueOf(connector.member_key()));
					_params.put("photo_key", String.valueOf(photoKey));
					_params.put("comment_text", comment);
					// Comments are always sent with rate set to "0".
					_params.put("rate", "0");
					
					connector.api.createSnapshot("PhotosAddComment", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, _params, null);
					
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Reloads with scrollToBottom true, so the position moves to the last list
					// index.
					new CommentsLoaderAsyncTask(connector, true).execute();	
				}
			}
		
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
		// Returns null because all state lives in the retained object rather than a Bundle.
		return null;
	}
	
	@Override
	public String getFragmentTitle() {
		return "Comments";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// On first creation the data is built and loaded. Otherwise the saved object is reused as
		// is and nothing is refetched.
		if (isDataFragmentJustCreated()) {
			
			retained = new RetainedDataObject();			
			setSaveObject(retained);

			// Without arguments the photo fields keep their defaults: 0 for keys and index, null
			// for strings.
			Bundle extras = getArguments();
			if (extras != null) {
				retained.photoKey = extras.getInt("photo_key");
				retained.photoUrl = extras.getString("photo_url");
				retained.ownerName = extras.getString("owner_name");
				retained.photoNote = extras.getString("photo_note");
				retained.itemIndex = extras.getInt("item_index");
			}
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			WaynConnector connector = new WaynConnector(sp, "rates");
		
			// Compared with each comment's member_key to tell own comments from others in clicks
			// and the context menu.
			retained.memberKey = connector.member_key();
			
			retained.loadComments(false);
		}
		else {
			retained = (RetainedDataObject)saved();
			showOrHideKeyboardByCommentsNumber();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		listAq = new AQuery(getActivity());
		
		// Inflated without a parent, so the layout's root params are not applied from a container.
		View view = inflater.inflate(R.layout.comments_fragment, null);
		
		Button send = (Button)view.findViewById(R.id.comments_button_send);
		WCommon.setMediumFont(send);
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				Stats.trackEvent(getActivity(), Stats.EventCategory.COMMENTS, Stats.EventAction.CLICK, "send_comment");
				
				EditText commentText = (EditText)getView().findViewById(R.id.new_comment_text);
				sendComment(commentText.getText().toString());
			}
		});
		
		EditText text = (EditText)view.findViewById(R.id.new_comment_text);
		text.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Handles Enter only when a key event is given; a null event, such as a bare IME action,
		// falls through unconsumed. Text of 4 or more characters is sent and the event consumed.
		// For 1 to 3 characters, such as "ok", sendComment shows the too-short message and false
		// is returned. Empty text does nothing.
		text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean consumed = false;
				if ((null != event) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					consumed = true;
					
					String theText = v.getText().toString();
					if (theText.length() > 0) {
						if (theText.length() >= 4) {
							sendComment(theText);
						}
						else {
							sendComment(theText);
							consumed = false;
						}
					}
				}
				return consumed;
			}	
		});
		
		// The keyboard starts hidden; showOrHideKeyboardByCommentsNumber may show it later when
		// there are no comments.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		return view;
	}
	
	/**
	 * Maps retained.state to which of loader, empty panel and list is visible.
	 */
	public void refreshViews() {
		
		View view = getView();
		
		LinearLayout loader = (LinearLayout)view.findViewById(R.id.loader);
		LinearLayout noComments = (LinearLayout)view.findViewById(R.id.no_comments);
		
		TextView noCommentsText = (TextView)view.findViewById(R.id.no_comments_text);
		WCommon.setMediumFont(noCommentsText);
		
		ListView comments = (ListView)view.findViewById(R.id.comments_list);

		switch (retained.state) {
			case COMMENTS:
				loader.setVisibility(View.INVISIBLE);
				noComments.setVisibility(View.INVISIBLE);
				comments.setVisibility(View.VISIBLE);
				// Restores the stored scroll row once comments are shown.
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
				
				LinearLayout noCommentsPhotoContainer = (LinearLayout)noComments.findViewById(R.id.no_comments_photo_container);
				noCommentsPhotoContainer.removeAllViews();
				// The empty panel gets a freshly built photo header each time, replacing any
				// earlier one.
				noCommentsPhotoContainer.addView(preparePhotoContainer());
				
				comments.setVisibility(View.INVISIBLE);
				break;
	
		default:
			break;
		}
		
		// The header is added only once per ListView, so repeated refreshes don't stack headers.
		// It is added as not selectable.
		if (comments.getHeaderViewsCount() == 0) {
			comments.addHeaderView(preparePhotoContainer(), null, false);
		}
	}
	
	public void refreshListAdapter() {
		
		View view = getView();
		
		// A new adapter on each call binds to whatever list object retained.commentsList holds
		// now.
		commentsAdapter = new CommentsItemAdapter(getActivity());

		ListView list = (ListView)view.findViewById(R.id.comments_list);
		list.setAdapter(commentsAdapter);
		list.setSelection(retained.commentsListPosition);
	}
	
	/**
	 * Decides by list size, not state: with comments it hides the keyboard; with none it shows it
	 * on the comment field to invite a first comment.
	 */
	private void showOrHideKeyboardByCommentsNumber() {
		if (null != retained) {
			if (retained.commentsList.size() > 0) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			}
			else {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.showSoftInput(getView().findViewById(R.id.new_comment_text), InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}

	/**
	 * Builds the photo header: image, owner name and the note rendered as HTML.
	 */
	private View preparePhotoContainer() {
		
		getView();
		
		View photoContainer = View.inflate(getActivity(), R.layout.comments_fragment_list_photo_header, null);
		
		ImageView photoObject = (ImageView)photoContainer.findViewById(R.id.comments_photo);
		if (null != retained.photoUrl) {
			//Load Photo
			Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int deviceWidth = display.getWidth();
			int deviceHeight = display.getHeight();
			
			// Uses the larger screen side as the requested width; a 720 by 1280 display gives
			// 1280.
			int widthToUse = deviceHeight > deviceWidth ? deviceHeight : deviceWidth;

			try {
				// Load errors are swallowed; the header is still returned with name and note.
				photoLoad(retained.photoUrl, photoObject, 0, widthToUse);
			} catch (Exception e) {
			}
		}
		
		TextView onwerNameObject = (TextView)photoContainer.findViewById(R.id.photo_member_name);
		onwerNameObject.setText(retained.ownerName);
		
		TextView noteObject = (TextView)photoContainer.findViewById(R.id.photo_note);
		noteObject.setText(Html.fromHtml(retained.photoNote));
		
		return photoContainer;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Stats.trackView(getActivity(), "Comments");
		// Views are refreshed before a new adapter is set, and then the draft text is restored.
		refreshViews();
		refreshListAdapter();
		EditText commentText = (EditText)getView().findViewById(R.id.new_comment_text);
		commentText.setText(retained.tempCommentText);
	}
	
	@Override
	public void onStop() {		
		ListView list = (ListView)getView().findViewById(R.id.comments_list);
		// Position and draft are captured before super.onStop, while the views are still there.
		retained.commentsListPosition = list.getFirstVisiblePosition();
		
		EditText commentText = (EditText)getView().findViewById(R.id.new_comment_text);
		retained.tempCommentText = commentText.getText().toString();
		
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	    
		super.onStop();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		ViewHolder holder = (ViewHolder)v.getTag();
		
		menu.setHeaderTitle("Comment");
		
		// The group id carries the row's list index and item ids 1 to 4 select the action in
		// onContextItemSelected. Own comments get account and delete; others get profile and
		// report.
		if (holder.comment.member_key == retained.memberKey) {
			menu.add(holder.position, 4, 0, "Go to my account");
			menu.add(holder.position, 3, 0, "Delete");
		}
		else {
			menu.add(holder.position, 1, 0, "Go to member profile");
			menu.add(holder.position, 2, 0, "Report abuse");
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id is used directly as an index into commentsList, matching holder.position
		// set by the adapter.
		if (item.getGroupId() >= 0) {
			int itemId = item.getItemId();
			Comment comment = retained.commentsList.get(item.getGroupId());

			switch (itemId) {
				case 1:
					Stats.trackEvent(getActivity(), Stats.EventCategory.COMMENTS, Stats.EventAction.CLICK, "context_menu_show_profile");
					fragmentSwitcher.showProfile(comment.member_key);
					break;
					
				case 2:
					Stats.trackEvent(getActivity(), Stats.EventCategory.COMMENTS, Stats.EventAction.CLICK, "context_menu_report_abuse");
					retained.markAbuse(comment.comment_key);
					break;
					
				case 3:
					Stats.trackEvent(getActivity(), Stats.EventCategory.COMMENTS, Stats.EventAction.CLICK, "context_menu_delete_comment");
					retained.deleteComment(comment.comment_key);
					break;

				case 4:
					Stats.trackEvent(getActivity(), Stats.EventCategory.COMMENTS, Stats.EventAction.CLICK, "context_menu_show_my_profile");
					fragmentSwitcher.showMyProfile();
					break;
					
				default:
					break;
			}
		}
		
		return super.onContextItemSelected(item);
	}

    //photo load into imageSpace, retried when it fails
    public void photoLoad(final String photoUrl, final ImageView imageSpace, final int counter, final int width) {
		
		// Each attempt recycles listAq on the image view before loading into it.
		final AQuery cachePhoto = listAq.recycle(imageSpace);
		
		// Loads with memory and file caching turned off, at the given target width and with no
		// fallback image.
		cachePhoto.id(imageSpace)
        .image(photoUrl, false, false, width, 0, new BitmapAjaxCallback() {
        	
            @Override
            protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                super.callback(url, iv, bm, status);

                if(bm != null) {
                    iv.setImageBitmap(bm);
                    iv.setVisibility(View.VISIBLE);
                    
                } else {
                	// The view stays hidden while retries run and after the last one fails.
                	iv.setVisibility(View.GONE);
                	
                	System.gc();
                	cachePhoto.recycle(iv);
                	Log.e("photo load faled", String.valueOf(iv.getTag()));
                	
                	// Counters 0 and 1 retry at the same width, so each width gets three attempts
                	// in all.
                	if (counter <= 1) {
                		photoLoad(photoUrl, imageSpace, counter + 1, width);
                	}
                	else {
                		String pathtoSet = photoUrl;
                		String widthString = String.valueOf(width);
            			// After three failures the width is halved and any "<width>x" in the URL
            			// becomes "<half>x", restarting at counter 0. From 1280 it tries 640, 320,
            			// then 160. At 160 the half is 80, below 100, so loading stops.
            			int halfWidth = width / 2;
            			
                		if (photoUrl.contains(widthString + "x")) {
                			pathtoSet = photoUrl.replace(widthString + "x", String.valueOf(halfWidth) + "x");
                		}

                		Log.e("URL_button", pathtoSet);
                		
                		if (halfWidth >= 100) {
                			System.gc();
                			photoLoad(pathtoSet, imageSpace, 0, halfWidth);
                		}
                		
                	}
                }
            }
		});
    }
	
	/**
	 * Always hides the keyboard first. Only text of 4 or more characters is saved, and the field
	 * is cleared only then.
	 */
	private void sendComment(String commentValue) {
		EditText commentText = (EditText)getView().findViewById(R.id.new_comment_text);

		InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(commentText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		if (commentValue.length() >= 4) {
			retained.saveComment(commentValue);
			commentText.setText("");
		}
		else {
			WCommon.showMessageBox(getActivity(), false, "", "Comment should consist of minimum 4 characters.\nYour comment is too short.", null, null);
		}
	}
	
	@Override
	public Bundle fragmentWillBeRemovedFromManager() {
		
		// Removes the retained fragment, so the saved data goes with this screen.
		if (getRetainedFragment() != null) {
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
		}
		
		// Tells the caller to update the item at itemIndex with the latest comment count.
		Bundle update = new Bundle();

		update.putBoolean("is_update_available", true);
		update.putInt("index_to_update", retained.itemIndex);
		update.putBoolean("is_comments_update_available", true);
		update.putInt("update_comments_number", retained.commentsCount);
		
		return update;
	}
	
	// ///////////////////
	//ITEM ADAPTER BELOW
	// ///////////////////
	
	public class CommentsItemAdapter extends ArrayAdapter<Comment> {

		/**
		 * Uses retained.commentsList as its backing list, so replacing that list needs a new
		 * adapter.
		 */
		CommentsItemAdapter(Context context) {
			super(context, 0, retained.commentsList);
		}
		
	    /**
	     * Reuses row views through ViewHolder tags and rebinds every field on each call.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        Context context = parent.getContext();
	        
	        Comment comment = retained.commentsList.get(position);

	        ViewHolder holder;
	        if (null == convertView) {
	            convertView = LayoutInflater.from(context).inflate(R.layout.item_comment, null);
	            
	            holder = new ViewHolder();
	            
	            holder.background = (RelativeLayout)convertView.findViewById(R.id.background);
	            holder.itemLoading = (LinearLayout)convertView.findViewById(R.id.itemLoading);
	            holder.forename = (TextView)convertView.findViewById(R.id.forename);
	            WCommon.setVeryLightFont(holder.forename);
	            holder.date = (TextView)convertView.findViewById(R.id.comment_date);
	            WCommon.setVeryLightFont(holder.date);
	            holder.comment_text = (TextView)convertView.findViewById(R.id.comment_text);
	            WCommon.setLightFont(holder.comment_text);
	            holder.profilepic = (ImageView)convertView.findViewById(R.id.profilepic);
	            
	            convertView.setTag(holder);
	        }
	        else {
	            holder = (ViewHolder)convertView.getTag();
	        }

	        // Updated on every bind, so a recycled row's click and context menu act on its current
	        // comment.
	        holder.position = position;
	        holder.comment = comment;
	        
	        //Process data below
	        
	        holder.forename.setText(Html.fromHtml(comment.member_forename));
	        
	        //prepare date time if we can and put it
	        SimpleDateFormat formatter = new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss");
	        // Parses the "dd/MM/yyyy HH:mm:ss" form. On success only day and month are shown; on
	        // failure the raw string is shown.
	        Date expiry = null;
	        
	        try {
	        	String tempDate = comment.comment_date;
				expiry = formatter.parse(tempDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
	        String commentDate = comment.comment_date;
	        
	        if (null != expiry) {
	        	commentDate = DateFormat.format("dd/MM", expiry).toString();
	        }
	        
	        holder.date.setText(commentDate);
	        holder.comment_text.setText(Html.fromHtml(comment.comment_text));
	        
	        // Profile pictures load with rounded corners and fall back to pic_nophoto.
	        AQuery cachePhoto = listAq.recycle(convertView);
	        ImageOptions options = new ImageOptions();
	        options.round = 45;
	        options.fallback = R.drawable.pic_nophoto;
	        cachePhoto.id(holder.profilepic).image(comment.member_profile_photo, options);
	        
	        //Show ready data
	        
	        holder.background.setTag(holder);
	        
	        holder.itemLoading.setVisibility(View.GONE);
	        holder.background.setVisibility(View.VISIBLE);
	        
	        // Tapping someone else's comment opens their profile; tapping your own opens the
	        // context menu.
	        convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					ViewHolder holder = (ViewHolder)v.getTag();
					
					if (holder.comment.member_key != retained.memberKey) {
						Stats.trackEvent(getActivity(), Stats.EventCategory.COMMENTS, Stats.EventAction.CLICK, "list_item_show_profile");
						fragmentSwitcher.showProfile(holder.comment.member_key);
					}
					else {
						v.showContextMenu();
					}
				}
			});
	        
	        // Registered on every bind; onCreateContextMenu reads the row's ViewHolder from its
	        // tag.
	        registerForContextMenu(convertView);
	        
	        return convertView;
	    }
	}
	
	/**
	 * Caches the row's child views and its current position and comment, for reuse and for menu
	 * handling.
	 */
	public class ViewHolder {
	    public int position;
		public RelativeLayout background;
		public LinearLayout itemLoading;
		public TextView forename;
		public TextView date;
		public ImageView profilepic;
		public Comment comment;
		public TextView comment_text;
	}
	
	/**
	 * Drives which panel refreshViews shows.
	 */
	public enum State {
		COMMENTS,
		LOADING_COMMENTS,
		NO_COMMENTS
	}
}
