/*
 * Lets a member pick a destination through a typed search and post a tip or question about it. All
 * screen state lives in a RetainedDataObject, which onActivityCreated either creates or gets back
 * from saved(). Typing in the destination field goes to DestinationTextWatcher, which schedules a
 * delayed SearchLauncher. That launcher starts GetSearchedAsyncTask, and its results become the
 * hint list that updateViews renders. Sending validates the form and then either asks for tip or
 * question (SELECTION) or uploads at once through UploadContentAsyncTask. Background results are
 * written into the retained object under its lock and passed to the fragment only while isActive()
 * holds; otherwise onActivityCreated delivers the stored outcome later.
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlarel.android.WaynMeetPeople.lib.Destination;
import com.torlarel.android.WaynMeetPeople.lib.Explore;
import com.torlarel.android.WaynMeetPeople.lib.OpenApiReader;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.Stats.EventAction;
import com.torlarel.android.WaynMeetPeople.lib.Stats.EventCategory;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;

/**
 * Every screen change is made by setting retained.state and then calling updateViews. The
 * listeners built in onCreateView read the retained field, which is assigned only in
 * onActivityCreated, so they depend on that lifecycle order.
 */
public class AddTipQuestionFragment extends WaynFragment {

	/**
	 * Argument key for a boolean read by initializeFromBundle; when true, a successful upload
	 * opens Explore on the chosen destination instead of going back.
	 */
	public final static String EXTRAS_REDIRECT_TO_DESTINATION_KEY = "atq_extras_redirecttodestination";

	/**
	 * Argument key for a Destination that preselects the place, so the member can skip the search.
	 */
	public final static String EXTRAS_CONTENT_KEY = "atq_extras_content";
	
	/**
	 * Argument key for a serializable Type; when present, the send button uploads that type
	 * without showing the tip/question choice.
	 */
	public static final String EXTRAS_TYPE_KEY = "atq_extras_type";
	
	/**
	 * Minimum note length in chars, checked by checkForm and quoted in its toast. Whitespace is
	 * counted, because the note is not trimmed.
	 */
	public final static int NOTE_MIN_SIZE = 20;

	/**
	 * Screen modes that updateViews switches on: the editing form, the three hint-list variants,
	 * the tip/question chooser, and the upload progress screen.
	 */
	public static enum State {
		CONTENT,
		SEARCH_LIST,
		SEARCH_PROGRESS,
		SEARCH_EMPTY,
		SELECTION,
		UPLOAD
	}
	
	/**
	 * Facebook sharing choice; NOT_AVAILABLE means the member has no Facebook connection, and
	 * toggleFB leaves it unchanged.
	 */
	private static enum FBStatus {
		NOT_AVAILABLE,
		ON,
		OFF
	}

	/**
	 * Result of checkForm, reported in the order the checks run: the destination first, then an
	 * empty note, then a short note.
	 */
	private static enum FormStatus {
		OK,
		NO_DESTINATION,
		NO_NOTE,
		NOTE_TOO_SHORT
	}
	
	/**
	 * The connection code is sent as the "type" request parameter, and the display string is built
	 * into upload error messages.
	 */
	public static enum Type {
		TIP ("T", "tip"),
		QUESTION("Q", "question");
		
		private final String connectionCode;
		private final String displayString;
		
		private Type(String code, String display) {
			connectionCode = code;
			displayString = display;
		}
		
		public String getConnectionCode() {
			return connectionCode;
		}
		
		public String getDisplayString() {
			return displayString;
		}
	}

	/**
	 * Wraps the four preloaded animations. Each method returns early when the view already has the
	 * target visibility, so repeated updateViews calls do not replay an animation; for example,
	 * hiding an already GONE selection panel does nothing.
	 */
	public static class AnimationManager {

		private Animation fadeIn;
		private Animation fadeOut;
		private Animation bottomSlideIn;
		private Animation bottomSlideOut;

		public AnimationManager(Context context) {
			fadeIn = AnimationUtils.loadAnimation(context, R.anim.explore_search_fade_in);
			fadeOut = AnimationUtils.loadAnimation(context, R.anim.explore_search_fade_out);
			bottomSlideIn = AnimationUtils.loadAnimation(context, R.anim.bottom_slide_in);
			bottomSlideOut = AnimationUtils.loadAnimation(context, R.anim.bottom_slide_out);
		}

		/**
		 * Starts the animation before making the view visible, so the fade runs on the newly shown
		 * view.
		 */
		public void show_searchFadeIn(View view) {
			if (view.getVisibility() != View.VISIBLE) {
				view.startAnimation(fadeIn);
				view.setVisibility(View.VISIBLE);
			}
		}

		public void hide_searchFadeOut(View view) {
			if (view.getVisibility() != View.GONE) {
				view.startAnimation(fadeOut);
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
	 * Snapshot of everything the upload needs, taken under the lock in launchUpload so the
	 * background thread never reads the retained fields directly.
	 */
	private static class UploadData {
		public WaynConnector connection;
		public Destination destination;
		public String note;
		public Type type;
		public FBStatus fbStatus;
	}

	/**
	 * Shared state for the screen. Background tasks and the text watcher modify it only inside
	 * synchronized(lock()), and they reach the fragment only through getTargetFragment() when
	 * isActive() is true.
	 */
	public static class RetainedDataObject extends RetainedObject {

		public State state = State.CONTENT;
		public FBStatus fbStatus = FBStatus.NOT_AVAILABLE;
		public boolean isFacebookSelected;
		/**
		 * Text shown in the destination field. It can hold partial typed text, while
		 * selectedDestination holds the last place actually chosen.
		 */
		public String destinationString = "";
		public String note = "";

		public Destination selectedDestination;
		/**
		 * hintList and hintAdapterList are parallel: adapter row i shows hintList item i, which
		 * onItemClick relies on when it uses the row position. When there are no results, the
		 * adapter holds one placeholder row and hintList is empty.
		 */
		public ArrayList<Destination> hintList = new ArrayList<Destination>();
		public ArrayList<String> hintAdapterList = new ArrayList<String>();

		private DestinationTextWatcher textWatcher;

		/**
		 * Latest non-ignored text typed in the destination field; SearchLauncher compares against
		 * it to drop stale delayed searches.
		 */
		private String searchLetters;
		private GetSearchedAsyncTask searchedAsyncTask;

		private String uploadErrorMessage;
		/**
		 * Upload outcome kept for the case where the task finishes while the fragment is not
		 * active; onActivityCreated reads jobHereIsDone, doneType and uploadErrorMessage and acts
		 * on them.
		 */
		private boolean jobHereIsDone =  false;
		private Type doneType;
		private boolean redirectToDestination = false;
		private Type presetType;

		/**
		 * A missing redirect flag reads as false (Bundle.getBoolean default), and a missing type
		 * leaves presetType null, which later means the chooser is shown. A preset destination
		 * also sets destinationString, so the field starts filled in.
		 */
		public void initializeFromBundle(Bundle bundle) {
			if (bundle != null) {
				if (bundle.containsKey(EXTRAS_CONTENT_KEY)) {
					selectedDestination = (Destination) bundle.get(EXTRAS_CONTENT_KEY);
					resetDestinationString();
				}

				redirectToDestination = bundle.getBoolean(EXTRAS_REDIRECT_TO_DESTINATION_KEY);
				presetType = (Type) bundle.getSerializable(EXTRAS_TYPE_KEY);
			}
		}

		/**
		 * Called on each onActivityCreated, so every new destination EditText gets a fresh watcher
		 * whose ignoreChange flag starts false.
		 */
		public void createTextWatcher() {
			textWatcher = null;
			textWatcher = new DestinationTextWatcher();
		}

		/**
		 * Turns edits of the destination field into debounced searches and clears the field when
		 * the member deletes one char from a chosen destination.
		 */
		public class DestinationTextWatcher implements TextWatcher {

			/**
			 * One-shot flag: set before a programmatic setText, it makes the next onTextChanged
			 * update destinationString without starting a search, and then it clears itself.
			 */
			private boolean ignoreChange = false;

			public void setIgnoreChange(boolean ignore) {
				synchronized(RetainedDataObject.this.lock()) {
					ignoreChange = ignore;
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {

				synchronized (RetainedDataObject.this.lock()) {

					if (RetainedDataObject.this.isActive()) {
	
						RetainedDataObject.this.destinationString = s.toString();
	
						if (ignoreChange) {
							ignoreChange = false;
						}
						else {

							RetainedDataObject.this.searchLetters = s.toString();
	
							if (RetainedDataObject.this.searchLetters.length() > 0) {
								// The Handler is bound to the thread that calls the watcher, so
								// the launcher runs back on that same thread.
								new Handler().postDelayed(new SearchLauncher(s.toString()), 1000);
							}
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

			@Override
			public void afterTextChanged(Editable s) {

				if (selectedDestination != null) {
					String destString = selectedDestination.getDestinationString();
					if (destString != null && destString.length() > 0) {

						String shortDest = destString.substring(0, destString.length() - 1);

						if (shortDest.equals(s.toString())) {
							if (RetainedDataObject.this.isActive()) {
								ignoreChange = true;
								AddTipQuestionFragment containFragment =
										(AddTipQuestionFragment) RetainedDataObject.this.getTargetFragment();
								containFragment.destination.setText("");
							}
						}
					}
				}
			}
		}

		public void setSelectedDestination(Destination dest) {
			selectedDestination = dest;
		}

		/**
		 * Reverts the field text to the chosen destination, or to empty when none is chosen,
		 * discarding any partial search text.
		 */
		public void resetDestinationString() {
			if (selectedDestination != null) {
				destinationString = selectedDestination.getDestinationString();
			}
			else {
				destinationString = "";
			}
		}

		/**
		 * Flips only between ON and OFF; NOT_AVAILABLE falls through the switch unchanged.
		 */
		public void toggleFB() {
			switch (fbStatus) {
			case ON: fbStatus = FBStatus.OFF; break;
			case OFF: fbStatus = FBStatus.ON; break;
			}
		}

		/**
		 * Delegates to the target fragment. Callers check isActive() before calling it, except
		 * launchUpload, which is already inside that check.
		 */
		public void updateViews() {
			AddTipQuestionFragment containFragment =
					(AddTipQuestionFragment) RetainedDataObject.this.getTargetFragment();
			containFragment.updateViews();
		}
		
		/**
		 * Getters and clearer take the lock because UploadContentAsyncTask writes these fields
		 * under the same lock.
		 */
		public boolean isJobHereIsDone() {
			synchronized(lock()) {
				return jobHereIsDone;
			}
		}
		
		public String getUploadErrorMessage() {
			synchronized(lock()) {
				return uploadErrorMessage;
			}
		}
		
		public void clearErrorMessage() {
			synchronized(lock()) {
				uploadErrorMessage = null;
			}
		}

		/**
		 * Cancels only a search that exists and has not finished. Callers also clear or reset
		 * state, so a late result cannot reopen the list.
		 */
		public void cancelSearch() {
			if (searchedAsyncTask != null && searchedAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
				searchedAsyncTask.cancel(true);
			}
		}

		/**
		 * Does nothing unless the retained object is active. Otherwise it switches to UPLOAD,
		 * builds a WaynConnector from the default shared preferences, copies the current
		 * destination and note into UploadData, and starts the background task. Only tips send the
		 * TIP_ADDED stats event; questions are tracked by their button handler.
		 */
		public void launchUpload(Type type, FBStatus fbStatus) {

			synchronized (lock()) {

				if (isActive()) {
					state = State.UPLOAD;
	
					AddTipQuestionFragment containFragment =
							(AddTipQuestionFragment) RetainedDataObject.this.getTargetFragment();
	
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
							containFragment.getActivity());
	
					WaynConnector connector = new WaynConnector(sp, "add_tip_question");
	
					UploadData data = new UploadData();
	
					data.connection = connector;
					data.destination = selectedDestination;
					data.note = note;
					data.type = type;
					data.fbStatus = fbStatus;
	
					UploadContentAsyncTask uploadAsyncTask = new UploadContentAsyncTask(data);
	
					uploadAsyncTask.execute();
					
					if (type == Type.TIP) {
						Stats.trackEvent(
								getTargetFragment().getActivity(),
								EventCategory.OPINIONS_GENERAL,
								EventAction.TIP_ADDED,
								"AddTipQuestionFragment");
					}
	
					updateViews();
				}
			}
		}

		/**
		 * Returns null on success or a user-facing error message on failure, and onPostExecute
		 * branches on that.
		 */
		private class UploadContentAsyncTask extends AsyncTask<Void, Void, String> {

			private UploadData data;

			public UploadContentAsyncTask(UploadData data) {
				this.data = data;
			}

			/**
			 * Only the town key and country code come from the destination; place, town part and
			 * city keys are sent as "0". fb_share maps NOT_AVAILABLE, ON and OFF to "", "1" and
			 * "0".
			 */
			private Hashtable<String,String> generateParams(UploadData data) {

				Hashtable<String,String> params = new Hashtable<String,String>();

				params.put("member_key", String.valueOf(data.connection.member_key()));
				params.put("type", data.type.getConnectionCode());
				params.put("place_key", "0");
				params.put("town_key", String.valueOf(data.destination.getTownKey()));
				params.put("town_part_key", "0");
				params.put("city_key", "0");
				params.put("country_code", data.destination.getCountryCode());
				params.put("entry_text", data.note);
				
				String shareValue = "";
				
				switch (data.fbStatus) {
				case NOT_AVAILABLE: shareValue = ""; break;
				case ON: shareValue = "1"; break;
				case OFF: shareValue = "0"; break;
				}
				
				params.put("fb_share", shareValue);

				return params;
			}

			@Override
			protected String doInBackground(Void... arg0) {

				String result = null;

				Hashtable<String,String> requestParams = generateParams(data);
				
				String response = data.connection.api.createSnapshot(
						"ExploreTipQuestionAdd",
						OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER,
						requestParams, null);

				try {
					if (data.connection.api.isJSONResponseOK(response) == false) {
						result = "Error adding " + data.type.getDisplayString() + ". Please try again...";
					}
				}
				catch (JSONException e) {
					result = "Error adding " + data.type.getDisplayString() + ". Please try again...";
				}
				
				return result;
			}

			@Override
			protected void onPostExecute(String result) {

				synchronized (RetainedDataObject.this.lock()) {

					if (isCancelled()) {
						return;
					}

					if (result == null) {
						RetainedDataObject.this.jobHereIsDone =  true;
						RetainedDataObject.this.doneType = data.type;
						
						if (RetainedDataObject.this.isActive()) {
							AddTipQuestionFragment containFragment =
									(AddTipQuestionFragment) RetainedDataObject.this.getTargetFragment();
							containFragment.displaySuccessToastAndFinish(RetainedDataObject.this.doneType);
						}
					}
					else {
						RetainedDataObject.this.state = State.CONTENT;

						if (RetainedDataObject.this.isActive()) {
							AddTipQuestionFragment containFragment =
									(AddTipQuestionFragment) RetainedDataObject.this.getTargetFragment();
							containFragment.displayErrorToast(result);
							RetainedDataObject.this.updateViews();
						}
						else {
							RetainedDataObject.this.uploadErrorMessage =  result;
						}
					}
				}
			}
		}

		/**
		 * Fetches destination hints for one search string off the UI thread.
		 */
		private class GetSearchedAsyncTask extends AsyncTask<Void, Void, ArrayList<Destination>> {

			private Explore explore;
			private String letters;

			public GetSearchedAsyncTask(Explore explore, String letters) {
				this.explore = explore;
				this.letters = letters;
			}

			@Override
			protected ArrayList<Destination> doInBackground(Void... params) {
				ArrayList<Destination> list = explore.getHint(letters);
				return list;
			}

			@Override
			protected void onPostExecute(ArrayList<Destination> result) {

				if (isCancelled()) {
					// Task is canceled
					return;
				}

				synchronized (RetainedDataObject.this.lock()) {

					RetainedDataObject.this.state = State.SEARCH_LIST;
					RetainedDataObject.this.hintList = result;

					RetainedDataObject.this.hintAdapterList.clear();

					if (RetainedDataObject.this.hintList.size() > 0) {
						for (int i = 0; i < RetainedDataObject.this.hintList.size(); i++) {
							RetainedDataObject.this.hintAdapterList.add(RetainedDataObject.this.hintList.get(i).getDestinationString());
						}
					}
					else {
						RetainedDataObject.this.hintAdapterList.add("No location found");
					}

					if (RetainedDataObject.this.isActive()) {
						RetainedDataObject.this.updateViews();
					}
				}
			}
		}

		/**
		 * Delayed search step posted by the text watcher; it carries the text typed at the moment
		 * it was posted.
		 */
		private class SearchLauncher implements Runnable {

			private String letters;

			public SearchLauncher(String letters) {
				this.letters = letters;
			}

			@Override
			public void run() {

				synchronized (RetainedDataObject.this.lock()) {

					// Runs only if no newer text has been typed since this launcher was posted;
					// onItemClick sets searchLetters to "" so a launcher that is still pending
					// becomes stale.
					if (RetainedDataObject.this.isActive() && RetainedDataObject.this.searchLetters.equals(letters)) {

						AddTipQuestionFragment containFragment =
								(AddTipQuestionFragment) RetainedDataObject.this.getTargetFragment();

						if (RetainedDataObject.this.searchedAsyncTask != null
								&& RetainedDataObject.this.searchedAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
							RetainedDataObject.this.searchedAsyncTask.cancel(true);
						}

						// The note is saved before leaving CONTENT, because returning to CONTENT
						// rewrites contentNote from retained.note. SEARCH_PROGRESS is entered only
						// once, so consecutive searches do not redraw the placeholder.
						if (RetainedDataObject.this.state != State.SEARCH_PROGRESS) {
							RetainedDataObject.this.note = containFragment.contentNote.getText().toString();
							RetainedDataObject.this.state = State.SEARCH_PROGRESS;
							RetainedDataObject.this.updateViews();
						}

						RetainedDataObject.this.searchedAsyncTask = new GetSearchedAsyncTask(
								new Explore(containFragment.getActivity().getApplicationContext()), letters);

						RetainedDataObject.this.searchedAsyncTask.execute();
					}
				}
			}
		}
	}

	/**
	 * Used both as the retained fragment tag and as the data save tag.
	 */
	private static final String retainedFragmentTag = "AddTipQuestionFragmentRetainedTag";

	public AnimationManager animationManager;

	public RetainedDataObject retained;
	public EditText destination;
	public EditText contentNote;
	public ListView hintList;

	public ImageView fbIconChecked;
	public ImageView fbIconUnchecked;

	@Override
	public Bundle fragmentWillBeRemovedFromManager() {

		if (getRetainedFragment() != null) {
			// Remove retained data fragment
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
		}

		return null;
	}

	@Override
	public String getFragmentTitle() {
		return "Add tip or question";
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
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		animationManager = new AnimationManager(getActivity());

		View view = inflater.inflate(R.layout.add_tip_question_fragment, container, false);

		destination = (EditText) view.findViewById(R.id.tq_destination);
		contentNote = (EditText) view.findViewById(R.id.tq_content);
		hintList = (ListView) view.findViewById(R.id.tq_main_hint_list);

		fbIconChecked = (ImageView) view.findViewById(R.id.tq_facebook_checkbox_icon_checked);
		fbIconUnchecked = (ImageView) view.findViewById(R.id.tq_facebook_checkbox_icon_unchecked);

		hintList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
				// Only a click on a real result does anything. It cancels the running search,
				// hides the keyboard, clears searchLetters so pending launchers are dropped,
				// stores the chosen place, and returns to CONTENT, whose setText of the place name
				// is ignored by the watcher.
				synchronized (retained.lock()) {
	
					if (retained.hintList.size() > 0) {

						Stats.trackEvent(
								getActivity(),
								EventCategory.ADD_TQ,
								EventAction.CLICK,
								"addtq_selected_destination_from_list");

						retained.cancelSearch();
						
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							    Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
						
						retained.searchLetters = "";
	
						retained.setSelectedDestination(retained.hintList.get(position));
						retained.resetDestinationString();
						retained.state = State.CONTENT;
	
						updateViews();
					}
				}
			}
		});

		WCommon.setLightFont(destination);
		WCommon.setLightFont(contentNote);

		TextView fbCheckboxText = (TextView) view.findViewById(R.id.tq_facebook_checkbox_text);
		WCommon.setLightFont(fbCheckboxText);

		TextView send = (TextView) view.findViewById(R.id.tq_send);
		WCommon.setLightFont(send);

		TextView selectionTitle = (TextView) view.findViewById(R.id.tq_selection_title);
		WCommon.setLightFont(selectionTitle);

		TextView selectionTipText = (TextView) view.findViewById(R.id.tq_selection_tip_text);
		WCommon.setLightFont(selectionTipText);

		TextView selectionQuestionText = (TextView) view.findViewById(R.id.tq_selection_question_text);
		WCommon.setLightFont(selectionQuestionText);

		send.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: v.setBackgroundColor(Color.parseColor("#B6B6B6")); break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:	v.setBackgroundColor(Color.parseColor("#FFFFFF")); break;
				}

				return false;
			}
		});
		
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The field text is reverted to the chosen place before validation, so leftover
				// search text never counts as a destination.
				retained.resetDestinationString();
				retained.note = contentNote.getText().toString();

				FormStatus formStatus = checkForm();

				switch (formStatus) {
				case OK:
					Stats.trackEvent(
							getActivity(),
							EventCategory.ADD_TQ,
							EventAction.CLICK,
							"try_send_no_type");
					
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						    Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
					// A screen opened for one type sends it without asking tip or question.
					if (retained.presetType != null) {
						retained.launchUpload(retained.presetType, retained.fbStatus);
						break;
					}
					// Without a preset type, the chooser panel decides between tip and question.
					retained.state = State.SELECTION;
					updateViews();
					break;
				case NO_DESTINATION:
					Stats.trackEvent(
							getActivity(),
							EventCategory.ADD_TQ,
							EventAction.CLICK,
							"try_send_no_destination");
					Toast.makeText(getActivity(), "Please select destination", Toast.LENGTH_LONG).show();
					break;
				case NO_NOTE:
					Stats.trackEvent(
							getActivity(),
							EventCategory.ADD_TQ,
							EventAction.CLICK,
							"try_send_no_note");
					Toast.makeText(getActivity(), "Please write a tip or question", Toast.LENGTH_LONG).show();
					break;
				case NOTE_TOO_SHORT:
					Stats.trackEvent(
							getActivity(),
							EventCategory.ADD_TQ,
							EventAction.CLICK,
							"try_send_note_too_short");
					Toast.makeText(getActivity(), "Note must have at least " + NOTE_MIN_SIZE + " characters", Toast.LENGTH_LONG).show();
					break;
				}
			}
		});

		RelativeLayout facebookCheckbox = (RelativeLayout) view.findViewById(R.id.tq_facebook_checkbox);
		
		facebookCheckbox.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: v.setBackgroundColor(Color.parseColor("#B6B6B6")); break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:	v.setBackgroundColor(Color.parseColor("#FFFFFF")); break;
				}
				
				return false;
			}
		});

		facebookCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				retained.note = contentNote.getText().toString();

				if (retained.fbStatus == FBStatus.NOT_AVAILABLE) {
					Stats.trackEvent(
							getActivity(),
							EventCategory.ADD_TQ,
							EventAction.IMPRESSION,
							"fb_connect_popup");
					
					WCommon.showMessageBox(getActivity(), true, "Facebook",
							"Your WAYN account is not connect with Facebook. Would you like to connect now?",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									
									Stats.trackEvent(
											getActivity(),
											EventCategory.ADD_TQ,
											EventAction.CLICK,
											"ok_on_fb_connect_popup");
									
									InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									
		                            in.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
									
									Intent FBConnectIntent = new Intent(getActivity(),FBconnectActivity.class);
									// The extra asks the connect activity to just close when done,
									// which returns the member to this screen.
									FBConnectIntent.putExtra("just_close_on_finish", true);
									
									getActivity().startActivity(FBConnectIntent);
								}
							},
							null);
				}
				else {
					retained.toggleFB();
					updateViews();
				}
			}
		});

		LinearLayout selectionTip = (LinearLayout) view.findViewById(R.id.tq_selection_tip);
		selectionTip.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: v.setBackgroundColor(Color.parseColor("#B6B6B6")); break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:	v.setBackgroundColor(Color.parseColor("#FFFFFF")); break;
				}
				
				return false;
			}
		});
		selectionTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String fbStatus = "";
				
				switch (retained.fbStatus) {
				case NOT_AVAILABLE: fbStatus = "NA"; break;
				case ON: fbStatus = "ON"; break;
				case OFF: fbStatus = "OFF"; break;
				}
				
				Stats.trackEvent(
						getActivity(),
						EventCategory.ADD_TQ,
						EventAction.CLICK,
						"send_tip_facebook_" + fbStatus);
				
				retained.launchUpload(Type.TIP, retained.fbStatus);
			}
		});

		LinearLayout selectionQuestion = (LinearLayout) view.findViewById(R.id.tq_selection_question);
		selectionQuestion.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: v.setBackgroundColor(Color.parseColor("#B6B6B6")); break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:	v.setBackgroundColor(Color.parseColor("#FFFFFF")); break;
				}
				
				return false;
			}
		});
		selectionQuestion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String fbStatus = "";
				
				switch (retained.fbStatus) {
				case NOT_AVAILABLE: fbStatus = "NA"; break;
				case ON: fbStatus = "ON"; break;
				case OFF: fbStatus = "OFF"; break;
				}
				
				Stats.trackEvent(
						getActivity(),
						EventCategory.ADD_TQ,
						EventAction.CLICK,
						"send_question_facebook_" + fbStatus);
				
				retained.launchUpload(Type.QUESTION, retained.fbStatus);
			}
		});
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		if (isDataFragmentJustCreated()) {
			retained = new RetainedDataObject();
			setSaveObject(retained);

			Bundle extras = getArguments();
			if (extras != null) {
				retained.initializeFromBundle(extras);
			}

			// Initializes Facebook status.
			if (WCommon.isLoggedMemberFBConnected()) {
				if (WCommon.getLoggedMemberAllowShareTQonFB()) {
					retained.fbStatus = FBStatus.ON;
				}
				else {
					retained.fbStatus = FBStatus.OFF;
				}
			}
			else {
				retained.fbStatus = FBStatus.NOT_AVAILABLE;
			}
		}
		else {
			retained = (RetainedDataObject) saved();
		}

		retained.createTextWatcher();
		destination.addTextChangedListener(retained.textWatcher);

		// A finished upload closes the screen immediately, even though the view was just rebuilt.
		if (retained.isJobHereIsDone()) {
			displaySuccessToastAndFinish(retained.doneType);
		}

		if (retained.getUploadErrorMessage() != null) {
			displayErrorToast(retained.getUploadErrorMessage());
			retained.clearErrorMessage();
		}
	}

	/**
	 * Renders retained.state. It does nothing when the fragment has no view yet, and onStart calls
	 * it again once the view exists.
	 */
	public void updateViews() {

		View view = getView();

		if (view != null) {

			LinearLayout main = (LinearLayout) view.findViewById(R.id.tq_main);
			ScrollView mainContent =
					(ScrollView) view.findViewById(R.id.tq_main_content);
			LinearLayout tqSelection =
					(LinearLayout) view.findViewById(R.id.tq_selection);
			LinearLayout tqSelectionBackground =
					(LinearLayout) view.findViewById(R.id.tq_selection_background);
			RelativeLayout progress = (RelativeLayout) view.findViewById(R.id.tq_progress);
			RelativeLayout fbCheckbox = (RelativeLayout) view.findViewById(R.id.tq_facebook_checkbox);

			switch (retained.state) {

			case CONTENT:
				main.setVisibility(View.VISIBLE);
				mainContent.setVisibility(View.VISIBLE);
				hintList.setVisibility(View.GONE);
				animationManager.hide_bottomSlideOut(tqSelection);
				animationManager.hide_searchFadeOut(tqSelectionBackground);
				progress.setVisibility(View.GONE);

				// Set before the setText calls so that restoring the destination text does not
				// start a new search.
				retained.textWatcher.setIgnoreChange(true);
				destination.setText(retained.destinationString);
				contentNote.setText(retained.note);
				
				// Refreshes the share state from the member's Facebook settings, in case a
				// connection was made in FBconnectActivity.
				if (retained.fbStatus == FBStatus.NOT_AVAILABLE) {
					if (WCommon.isLoggedMemberFBConnected()) {
						if (WCommon.getLoggedMemberAllowShareTQonFB()) {
							retained.fbStatus = FBStatus.ON;
						}
						else {
							retained.fbStatus = FBStatus.OFF;
						}
					}
					else {
						retained.fbStatus = FBStatus.NOT_AVAILABLE;
					}
				}
				
				// Facebook sharing is currently disabled.
				retained.fbStatus = FBStatus.NOT_AVAILABLE;
				fbCheckbox.setVisibility(View.GONE);

				// Focus goes to the note when a place is chosen, and to the destination field
				// otherwise. The step is posted so it runs after the view is laid out, with the
				// cursor at the end and the keyboard requested.
				if (retained.selectedDestination != null) {
					contentNote.post(new Runnable(){
						@Override
						public void run() {
			    			contentNote.requestFocus();
			    			contentNote.setSelection(contentNote.getText().length());
			    			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			    		    imm.showSoftInput(contentNote, InputMethodManager.SHOW_IMPLICIT);
						}});
				}
				else {	
		    		destination.post(new Runnable(){
						@Override
						public void run() {
			    			destination.requestFocus();
			    			destination.setSelection(destination.getText().length());
			    			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			    		    imm.showSoftInput(destination, InputMethodManager.SHOW_IMPLICIT);
						}});
				}

				break;

			case SEARCH_LIST:
				main.setVisibility(View.VISIBLE);
				mainContent.setVisibility(View.GONE);
				hintList.setVisibility(View.VISIBLE);
				// A new adapter is built over hintAdapterList each time, so the list shows
				// whatever the last search stored.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						getActivity(),
						R.layout.add_tip_question_hint_item,
						retained.hintAdapterList);
				hintList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				animationManager.hide_bottomSlideOut(tqSelection);
				animationManager.hide_searchFadeOut(tqSelectionBackground);
				progress.setVisibility(View.GONE);
				// Keeps the cursor at the end of the typed text while the list changes under it.
				destination.setSelection(destination.getText().length());
				break;

			case SEARCH_PROGRESS:
				main.setVisibility(View.VISIBLE);
				mainContent.setVisibility(View.GONE);
				hintList.setVisibility(View.VISIBLE);
				// A single "Searching..." row stands in for results while the task runs.
				ArrayAdapter<String> adapterP = new ArrayAdapter<String>(
						getActivity(),
						R.layout.add_tip_question_hint_item,
						new String[] { "Searching..." });
				hintList.setAdapter(adapterP);
				adapterP.notifyDataSetChanged();
				animationManager.hide_bottomSlideOut(tqSelection);
				animationManager.hide_searchFadeOut(tqSelectionBackground);
				progress.setVisibility(View.GONE);
				destination.setSelection(destination.getText().length());
				break;

			case SEARCH_EMPTY:
				main.setVisibility(View.VISIBLE);
				mainContent.setVisibility(View.GONE);
				hintList.setVisibility(View.VISIBLE);
				ArrayAdapter<String> adapterE = new ArrayAdapter<String>(
						getActivity(),
						R.layout.add_tip_question_hint_item,
						new String[] { "No results found..." });
				hintList.setAdapter(adapterE);
				adapterE.notifyDataSetChanged();
				animationManager.hide_bottomSlideOut(tqSelection);
				animationManager.hide_searchFadeOut(tqSelectionBackground);
				progress.setVisibility(View.GONE);
				destination.setSelection(destination.getText().length());
				break;

			case SELECTION:
				main.setVisibility(View.VISIBLE);
				// Slides the chooser panel in over the form and fades in its background; the form
				// itself stays visible underneath.
				animationManager.show_bottomSlideIn(tqSelection);
				animationManager.show_searchFadeIn(tqSelectionBackground);
				progress.setVisibility(View.GONE);
				break;

			case UPLOAD:
				main.setVisibility(View.GONE);
				animationManager.hide_bottomSlideOut(tqSelection);
				animationManager.hide_searchFadeOut(tqSelectionBackground);
				progress.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		updateViews();

		Stats.trackView(getActivity(), "AddTipQuestion");
	}

	@Override
	public void onStop() {
		// Saves the typed note so it is restored when the view is rebuilt.
		retained.note = contentNote.getText().toString();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Drops the watcher reference; onActivityCreated creates a new one for the next view.
		retained.textWatcher = null;
		super.onDestroy();
	}

	@Override
	public boolean backPressed() {
		boolean returnBack = false;

		switch (retained.state) {
		case SELECTION:
			Stats.trackEvent(
					getActivity(),
					EventCategory.ADD_TQ,
					EventAction.CLICK,
					"back_from_tip_question_selection");

		case SEARCH_LIST:
		case SEARCH_PROGRESS:
		case SEARCH_EMPTY:
			retained.cancelSearch();
			retained.resetDestinationString();
			retained.state = State.CONTENT;
			updateViews();
			returnBack = true;
			break;

		default:
			returnBack = super.backPressed();
		}
		return returnBack;
	}

	public FormStatus checkForm() {

		FormStatus status;

		if (retained.selectedDestination == null) {
			status = FormStatus.NO_DESTINATION;
		}
		else if (retained.note == null) {
			status = FormStatus.NO_NOTE;
		}
		else if (retained.note.length() == 0) {
			status = FormStatus.NO_NOTE;
		}
		else if (retained.note.length() < NOTE_MIN_SIZE) {
			status = FormStatus.NOTE_TOO_SHORT;
		}
		else {
			status = FormStatus.OK;
		}

		return status;
	}

	public void displaySuccessToastAndFinish(Type type) {
		// Does nothing when the fragment has no activity; the retained done flag lets
		// onActivityCreated repeat this later. With redirectToDestination set, it opens Explore on
		// the chosen town and clears the stack; otherwise it returns to the previous fragment.
		if (getActivity() != null) {
			String tq;

			switch (type) {
			case TIP: tq = "Tip"; break;
			case QUESTION: tq = "Question"; break;
			default: tq = "Content";
			}

			Toast.makeText(getActivity().getApplicationContext(), tq + " added", Toast.LENGTH_LONG).show();

			if (retained.redirectToDestination) {
				Bundle extras = new Bundle();

				extras.putInt("initial_destination_town_key",
						retained.selectedDestination.getTownKey());

				extras.putString("initial_destination_country_code",
						retained.selectedDestination.getCountryCode());

				extras.putBoolean("fragment_switcher_clear_stack", true);

				fragmentSwitcher.showExplore(extras);
			}
			else {
				fragmentSwitcher.setPreviousFragment();
			}
		}
	}

	public void displayErrorToast(String message) {

		if (getActivity() != null) {
			Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
		}
	}
}
