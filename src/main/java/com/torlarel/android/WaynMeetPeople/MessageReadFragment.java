package com.torlarel.android.WaynMeetPeople;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torlarel.android.WaynMeetPeople.lib.Messages;
import com.torlarel.android.WaynMeetPeople.lib.MessagesTools;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Shows the message at "position" of the "messages" argument and marks it read. Reply opens the
 * compose screen; delete removes the message and goes back. The list beneath is told, through the
 * bundle handed back on removal, which message was read or deleted.
 */
public class MessageReadFragment extends WaynFragment {

	private static final String retainedFragmentTag = "MessageReadFragmentRetainedTag";

	private RetainedDataObject retained;

	@Override
	public String getFragmentTitle() { return "Message"; }

	@Override
	public String getRetainedFragmentTag() { return retainedFragmentTag; }

	@Override
	public String getDataSaveTag() { return retainedFragmentTag; }

	@Override
	public Bundle generateSaveState() {
		// Everything shown comes from the arguments.
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.messages_read, container, false);

		Button reply = (Button) v.findViewById(R.id.messages_read_reply);
		WCommon.setMediumFont(reply);
		reply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.MESSAGES_READ_PAGE, Stats.EventAction.CLICK, "reply");
				Messages.MessageItem message = retained.message;
				fragmentSwitcher.showMessageCompose(MessagesTools.getMessageComposeBundle(Messages.MESSAGE_ACTION.REPLY,
						message.message_key(), message.getContextFixedFromKey(), message.getContextFixedFromName(), message.subject()));
			}
		});

		Button delete = (Button) v.findViewById(R.id.messages_read_delete);
		WCommon.setMediumFont(delete);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Stats.trackEvent(getActivity(), Stats.EventCategory.MESSAGES_READ_PAGE, Stats.EventAction.CLICK, "delete");
				final Context context = getActivity().getApplicationContext();
				WCommon.showMessageBox(getActivity(), true, "", "Delete this message?", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						retained.delete(context);
					}
				}, null);
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (isDataFragmentJustCreated()) {
			retained = new RetainedDataObject();
			setSaveObject(retained);

			Bundle extras = getArguments();
			@SuppressWarnings("unchecked")
			ArrayList<Messages.MessageItem> messages = (ArrayList<Messages.MessageItem>) extras.getSerializable("messages");
			retained.message = messages.get(extras.getInt("position"));
			retained.folder = Messages.BOX_TYPE.fromType(extras.getString("folder"));
			retained.returnPosition = extras.getInt("return_position");

			// A sent message's read flag is the recipient's
			if (!retained.message.read() && retained.folder != Messages.BOX_TYPE.SENT)
				retained.markRead(getActivity().getApplicationContext());
		} else {
			retained = (RetainedDataObject) saved();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Stats.trackView(getActivity(), "Message read");
		refreshViews();
	}

	public void refreshViews() {
		View v = getView();
		Messages.MessageItem message = retained.message;

		TextView name = (TextView) v.findViewById(R.id.messages_read_name);
		name.setText((retained.folder == Messages.BOX_TYPE.SENT ? "To: " : "From: ") + message.getContextFixedFromName());
		WCommon.setMediumFont(name);

		TextView date = (TextView) v.findViewById(R.id.messages_read_date);
		date.setText(message.date_sent() == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm").format(message.date_sent()));
		WCommon.setLightFont(date);

		TextView subject = (TextView) v.findViewById(R.id.messages_read_subject);
		subject.setText(message.subject());
		WCommon.setBoldFont(subject);

		// The body is HTML whose <br> became newlines when it was read
		TextView text = (TextView) v.findViewById(R.id.messages_read_text);
		text.setText(Html.fromHtml(Messages.replaceWaynTags(message).replace("\n", "<br>")));
		WCommon.setLightFont(text);

		v.findViewById(R.id.messages_read_reply).setEnabled(!retained.deleting);
		v.findViewById(R.id.messages_read_delete).setEnabled(!retained.deleting);
	}

	@Override
	public Bundle fragmentWillBeRemovedFromManager() {
		if (getRetainedFragment() != null) {
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
		}

		Bundle update = new Bundle();
		update.putInt("updated_message_key", retained.message.message_key());
		update.putBoolean("updated_message_deleted", retained.deleted);
		update.putInt("return_position", retained.returnPosition);
		return update;
	}

	public static class RetainedDataObject extends RetainedObject {
		public Messages.MessageItem message;
		public Messages.BOX_TYPE folder;
		public int returnPosition;
		public boolean deleting = false;
		public boolean deleted = false;

		private Messages createMessages(Context context) {
			WaynConnector connector = new WaynConnector(PreferenceManager.getDefaultSharedPreferences(context), "message_read");
			return new Messages(connector.member_key(), connector.api);
		}

		public void refreshTargetViews() {
			synchronized (lock()) {
				if (isActive())
					((MessageReadFragment) getTargetFragment()).refreshViews();
			}
		}

		public void markRead(Context context) {
			final Messages messages = createMessages(context);
			final int key = message.message_key();
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					messages.MarkRead(key);
					return null;
				}
			}.execute();
		}

		public void delete(Context context) {
			deleting = true;
			refreshTargetViews();
			final Messages messages = createMessages(context);
			final int key = message.message_key();
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					messages.DeleteMessage(key);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					deleted = true;
					// Goes back only from the screen still showing; the list beneath is told on removal
					synchronized (lock()) {
						if (isActive())
							((MessageReadFragment) getTargetFragment()).fragmentSwitcher.setPreviousFragment();
					}
				}
			}.execute();
		}
	}
}
