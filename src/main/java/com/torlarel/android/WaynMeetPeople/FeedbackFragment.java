/*
 * Screen for writing and sending a feedback message to the server. The typed text and cursor
 * selection live in a RetainedDataObject that is created once and handed back by saved() when the
 * fragment is recreated: onStop copies them in and onStart puts them back. Sending runs
 * SendAsyncTask from that object, which switches the state to LOADING and redraws, submits the
 * message in the background, and then sets NORMAL and returns to the previous fragment. When the
 * send finishes while isActive() is false, goBackPending records the step and the next onStart
 * carries it out.
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torlarel.android.WaynMeetPeople.lib.Messages;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

public class FeedbackFragment extends WaynFragment {

	/**
	 * One value serves both as the retained fragment tag and as the data save tag.
	 */
	private static final String retainedFragmentTag = "FeedbackFragmentRetainedTag";
	EditText txtMessage;
	private RetainedDataObject retained;

	@Override
	public String getFragmentTitle() {
		return this.getResources().getString(R.string.profile_feedback_label);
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
		// No Bundle state is kept: everything that must survive recreation lives in the retained
		// object.
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A fresh data fragment gets a new retained object; otherwise the one saved earlier is
		// reused, which keeps the draft across recreation.
		if (isDataFragmentJustCreated()) {
			retained = new RetainedDataObject();
			setSaveObject(retained);
		} else {
			retained = (RetainedDataObject) saved();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.feedback_fragment, container, false);

		txtMessage = (EditText) v.findViewById(R.id.message);

		Button btnSend = (Button) v.findViewById(R.id.btn_send);
		WCommon.setMediumFont(btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				retained.message = txtMessage.getText().toString();

				// Only exactly empty text is rejected; text made only of spaces is sent.
				if (retained.message.equals("")) {
					WCommon.showMessageBox(getActivity(), false, "", "Message body is empty", null, null);
				} else {

					Stats.trackEvent(getActivity(), Stats.EventCategory.FEEDBACK, Stats.EventAction.CLICK, "send");
					// The application context is enough here, because send only reads shared
					// preferences from it.
					retained.send(getActivity().getApplicationContext());
				}
			}

		});

		Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
		WCommon.setMediumFont(btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.FEEDBACK, Stats.EventAction.CLICK, "cancel");
				fragmentSwitcher.setPreviousFragment();
			}

		});

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

		Stats.trackView(getActivity(), "Feedback");

		// On first start the message is null and both selection ends are 0.
		txtMessage.setText(retained.message);
		txtMessage.setSelection(retained.selectionStart, retained.selectionEnd);

		txtMessage.requestFocus();

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(txtMessage, InputMethodManager.SHOW_IMPLICIT);

		// A send that ended while the screen was stopped goes back now.
		if (retained.goBackPending) {
			retained.goBackPending = false;
			fragmentSwitcher.setPreviousFragment();
		}
	}

	@Override
	public void onStop() {
		// Saved before super.onStop so the draft survives while the view is gone.
		retained.targetOnStop(txtMessage.getText(), txtMessage.getSelectionStart(), txtMessage.getSelectionEnd());

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtMessage.getWindowToken(), 0);

		super.onStop();
	}

	public void refreshScreen() {

		View view = getView();

		LinearLayout screen = (LinearLayout) view.findViewById(R.id.feedback_screen);
		LinearLayout loader = (LinearLayout) view.findViewById(R.id.feedback_loader);

		switch (retained.state) {
		case LOADING: {
			// INVISIBLE keeps the form's layout space while the loader shows.
			screen.setVisibility(View.INVISIBLE);
			loader.setVisibility(View.VISIBLE);
		}
			break;
		case NORMAL: {
			screen.setVisibility(View.VISIBLE);
			loader.setVisibility(View.INVISIBLE);
		}
			break;
		}
	}

	@Override
	public Bundle fragmentWillBeRemovedFromManager() {
		// Drops the retained data fragment so the next visit starts with a new retained object;
		// commitAllowingStateLoss lets this run even after the state has been saved.
		if (this.getRetainedFragment() != null) {
			FragmentManager fm = this.getFragmentManager();
			fm.beginTransaction().remove(this.getRetainedFragment()).commitAllowingStateLoss();
		}

		if (txtMessage != null) {
			txtMessage.setText("");
		}

		return null;
	}

	public enum State {
		LOADING, NORMAL
	}

	/**
	 * Holds what outlives the fragment view: the send state, the draft and its selection, and a
	 * deferred back step.
	 */
	public static class RetainedDataObject extends RetainedObject {
		public State state = State.NORMAL;
		public CharSequence message;
		public int selectionStart;
		public int selectionEnd;
		public boolean goBackPending = false;

		public void targetOnStop(CharSequence message, int selectionStart, int selectionEnd) {
			// Takes the same lock as refreshTargetView and goBack, so field writes and target
			// checks do not interleave.
			synchronized (this.lock()) {
				this.message = message;
				this.selectionStart = selectionStart;
				this.selectionEnd = selectionEnd;
			}
		}

		public void send(Context context) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			WaynConnector connector = new WaynConnector(prefs, "feedback");
			// The message becomes a String when the task is built, so later edits do not change
			// what is sent.
			new SendAsyncTask(connector, message.toString()).execute();
		}

		public void refreshTargetView() {
			synchronized (this.lock()) {
				// When the target is not active the redraw is skipped.
				if (isActive()) {
					((FeedbackFragment) this.getTargetFragment()).refreshScreen();
				}
			}
		}

		public void goBack() {
			synchronized (this.lock()) {
				if (isActive()) {
					((FeedbackFragment) this.getTargetFragment()).fragmentSwitcher.setPreviousFragment();
				} else {
					// Deferred until onStart, which clears the flag and goes back.
					goBackPending = true;
				}
			}
		}

		public class SendAsyncTask extends AsyncTask<Void, Void, Void> {
			private String message;
			private WaynConnector connector;

			public SendAsyncTask(WaynConnector connector, String message) {
				this.connector = connector;
				this.message = message;
			}

			@Override
			protected void onPreExecute() {
				// Runs on the main thread before the background send, so the loader shows at once.
				state = State.LOADING;
				refreshTargetView();
			}

			@Override
			protected Void doInBackground(Void... params) {
				Messages messages = new Messages(connector.member_key(), connector.api);
				messages.SendFeedback(message);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The state returns to NORMAL without a redraw here; goBack then leaves the screen
				// or defers that step.
				state = State.NORMAL;
				goBack();
			}
		}
	}
}
