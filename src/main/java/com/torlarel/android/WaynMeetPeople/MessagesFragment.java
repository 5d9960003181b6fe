package com.torlarel.android.WaynMeetPeople;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.torlarel.android.WaynMeetPeople.lib.Messages;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Messages list: the inbox, or the unread or sent folder, loaded a page at a time as the list is
 * scrolled to its end. A tap opens the message.
 */
public class MessagesFragment extends WaynFragment {

	private static final String retainedFragmentTag = "MessagesFragmentRetainedTag";
	private static final int PAGE_SIZE = 20;
	// The folders the action bar's list offers
	private static final Messages.BOX_TYPE[] FOLDERS = { Messages.BOX_TYPE.INBOX, Messages.BOX_TYPE.UNREAD, Messages.BOX_TYPE.SENT };

	private RetainedDataObject retained;
	private MessagesAdapter adapter;
	private ListView list;

	@Override
	public String getFragmentTitle() { return "Messages"; }

	@Override
	public String getRetainedFragmentTag() { return retainedFragmentTag; }

	@Override
	public String getDataSaveTag() { return retainedFragmentTag; }

	@Override
	public Bundle generateSaveState() { return retained.generateSaveState(); }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.messages_list, container, false);
		WCommon.setMediumFont((TextView) v.findViewById(R.id.messages_folder));
		WCommon.setLightFont((TextView) v.findViewById(R.id.messages_empty));

		list = (ListView) v.findViewById(R.id.messages_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showMessage(position);
			}
		});
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (retained == null) return;
				retained.firstVisible = firstVisibleItem;
				// The next page is asked for when the last row shows and the last page was full
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount
						&& !retained.loading && retained.more)
					retained.load(getActivity(), retained.page + 1);
			}
		});

		// The action bar's list switches the folder, as the photos screen switches its lists
		ArrayAdapter<String> folders = new ArrayAdapter<String>(getSherlockActivity().getSupportActionBar().getThemedContext(),
				R.layout.sherlock_spinner_item, new String[] { FOLDERS[0].getName(), FOLDERS[1].getName(), FOLDERS[2].getName() });
		folders.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSherlockActivity().getSupportActionBar().setListNavigationCallbacks(folders, new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				if (retained != null && retained.folder != FOLDERS[itemPosition]) {
					retained.folder = FOLDERS[itemPosition];
					retained.load(getActivity(), 1);
				}
				return true;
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

			// The list saved before a message was opened comes back, with what was done to it
			Bundle saved = null;
			try {
				saved = loadDataFromActivityAndRemove();
			} catch (WCommon.FragmentSwitcher.RetainDataException e) {}

			if (saved != null) {
				retained.initializeFromBundle(saved);
			} else {
				Bundle extras = getArguments();
				if (extras.getBoolean("show_unread"))
					retained.folder = Messages.BOX_TYPE.UNREAD;
				else if (extras.getBoolean("show_sent"))
					retained.folder = Messages.BOX_TYPE.SENT;
				retained.load(getActivity(), 1);
			}
		} else {
			retained = (RetainedDataObject) saved();
		}

		adapter = new MessagesAdapter(getActivity(), retained.messages);
		list.setAdapter(adapter);
		list.setSelection(retained.firstVisible);
	}

	@Override
	public void onStart() {
		super.onStart();
		Stats.trackView(getActivity(), "Messages");
		getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(Arrays.asList(FOLDERS).indexOf(retained.folder));
		refreshViews();
	}

	@Override
	public void onStop() {
		// The list navigation belongs to this screen only
		getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		super.onStop();
	}

	private void showMessage(int position) {
		Stats.trackEvent(getActivity(), Stats.EventCategory.MESSAGES, Stats.EventAction.CLICK, "read_message");

		Bundle extras = new Bundle();
		extras.putString("folder", retained.folder.getType());
		extras.putSerializable("messages", new ArrayList<Messages.MessageItem>(retained.messages));
		extras.putInt("position", position);
		extras.putInt("return_position", list.getFirstVisiblePosition());
		extras.putInt("page_size", PAGE_SIZE);
		extras.putInt("page_index", retained.page);
		extras.putInt("record_count", retained.recordCount);

		saveDataToActivity(generateSaveState());
		fragmentSwitcher.showMessageRead(extras);
	}

	public void refreshViews() {
		View v = getView();
		((TextView) v.findViewById(R.id.messages_folder)).setText(retained.folder.getName());

		boolean empty = retained.messages.isEmpty();
		v.findViewById(R.id.messages_loader).setVisibility(empty && retained.loading ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.messages_empty).setVisibility(empty && !retained.loading ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	@Override
	public Bundle fragmentWillBeRemovedFromManager() {
		if (getRetainedFragment() != null) {
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
		}
		return null;
	}

	/**
	 * One row per message: the other party, the date, the subject and the start of the text.
	 * Unread messages have their name in bold.
	 */
	private static class MessagesAdapter extends ArrayAdapter<Messages.MessageItem> {

		private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

		MessagesAdapter(Context context, ArrayList<Messages.MessageItem> messages) {
			super(context, 0, messages);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null)
				row = LayoutInflater.from(getContext()).inflate(R.layout.messages_item, parent, false);

			Messages.MessageItem message = getItem(position);

			TextView name = (TextView) row.findViewById(R.id.messages_item_name);
			name.setText(message.getContextFixedFromName());
			if (message.read())
				WCommon.setLightFont(name);
			else
				WCommon.setBoldFont(name);

			TextView date = (TextView) row.findViewById(R.id.messages_item_date);
			date.setText(message.date_sent() == null ? "" : dateFormat.format(message.date_sent()));
			WCommon.setLightFont(date);

			TextView subject = (TextView) row.findViewById(R.id.messages_item_subject);
			subject.setText(message.subject());
			WCommon.setMediumFont(subject);

			TextView text = (TextView) row.findViewById(R.id.messages_item_text);
			text.setText(message.message_truncated());
			WCommon.setLightFont(text);

			return row;
		}
	}

	public static class RetainedDataObject extends RetainedObject {
		public Messages.BOX_TYPE folder = Messages.BOX_TYPE.INBOX;
		public ArrayList<Messages.MessageItem> messages = new ArrayList<Messages.MessageItem>();
		public int page = 0;
		public int recordCount = 0;
		public boolean more = false;
		public boolean loading = false;
		public int firstVisible = 0;

		public Bundle generateSaveState() {
			Bundle save = new Bundle();
			save.putString("folder", folder.getType());
			save.putSerializable("messages", messages);
			save.putInt("page_index", page);
			save.putInt("record_count", recordCount);
			save.putBoolean("more", more);
			save.putInt("return_position", firstVisible);
			return save;
		}

		@SuppressWarnings("unchecked")
		public void initializeFromBundle(Bundle saved) {
			folder = Messages.BOX_TYPE.fromType(saved.getString("folder"));
			messages = (ArrayList<Messages.MessageItem>) saved.getSerializable("messages");
			page = saved.getInt("page_index");
			recordCount = saved.getInt("record_count");
			more = saved.getBoolean("more");
			firstVisible = saved.getInt("return_position");

			// Left by the message screen: the message it showed was read, or deleted
			if (saved.containsKey("updated_message_key")) {
				int key = saved.getInt("updated_message_key");
				for (int i = 0; i < messages.size(); i++) {
					if (messages.get(i).message_key() == key) {
						if (saved.getBoolean("updated_message_deleted"))
							messages.remove(i);
						else
							messages.get(i)._read = true;
						break;
					}
				}
			}
		}

		public void refreshTargetViews() {
			synchronized (lock()) {
				if (isActive())
					((MessagesFragment) getTargetFragment()).refreshViews();
			}
		}

		/**
		 * Loads a page of the current folder; page 1 replaces the list, later pages add to it.
		 */
		public void load(Context context, final int pageToLoad) {
			loading = true;
			refreshTargetViews();

			WaynConnector connector = new WaynConnector(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()), "messages");
			final Messages box = new Messages(connector.member_key(), connector.api);

			new AsyncTask<Void, Void, ArrayList<Messages.MessageItem>>() {
				@Override
				protected ArrayList<Messages.MessageItem> doInBackground(Void... params) {
					return box.getMessageBox(folder, PAGE_SIZE, pageToLoad, true);
				}

				@Override
				protected void onPostExecute(ArrayList<Messages.MessageItem> result) {
					if (pageToLoad == 1) messages.clear();
					messages.addAll(result);
					page = pageToLoad;
					recordCount = box.TotalRecordCount;
					more = result.size() >= PAGE_SIZE;
					loading = false;
					refreshTargetViews();
				}
			}.execute();
		}
	}
}
