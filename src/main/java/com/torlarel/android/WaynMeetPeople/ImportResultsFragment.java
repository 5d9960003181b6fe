/*
 * Shows a checklist of contacts that the user can invite, and sends the checked ones to the server
 * through WaynConnector. The contacts come from one of three places: the device address book, the
 * contacts feed of the first Google account, or a list passed in the fragment arguments. The list,
 * the scroll position and the LOADING/CONTENT/NO_CONTENT state live in a static RetainedDataObject
 * that outlives the fragment's views. Background AsyncTasks fill that object, then call back into
 * the target fragment under lock(), and only while isActive(), to rebuild the adapter and switch
 * the visible panel. The row clicks and the select/deselect buttons write the selected flag on
 * each ImportedContact, and importContacts later filters on that flag.
 */
package com.torlarel.android.WaynMeetPeople;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.torlarel.android.WaynMeetPeople.lib.ImportedContact;
import com.torlarel.android.WaynMeetPeople.lib.OpenApiReader;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportResultsFragment extends WaynFragment {

	/**
	 * Static, so every instance and the static progress helpers share one data object;
	 * onActivityCreated either creates it or takes it back through saved().
	 */
	private static RetainedDataObject retained;
	private static final String retainedFragmentTag = "ImportResultsFragmentRetainedTag";
	/**
	 * Public and static so that setProgressBarMax, which is static, can reach it from the loader
	 * tasks; it is reassigned on every onCreateView and stays null before the first one.
	 */
	public static ProgressBar progress;
	FriendItemAdapter contactsAdapter;
	/**
	 * One AQuery bound to the activity; getView recycles it per row to load member photos into
	 * that row.
	 */
	AQuery listAq;

	/**
	 * Selects which of the three panels refreshViews shows: the loader, the list container or the
	 * empty container.
	 */
	private enum State {
		LOADING, CONTENT, NO_CONTENT
	}

	@Override
	public String getFragmentTitle() {
		return getResources().getString(R.string.find_friends_title);
	}

	@Override
	public String getRetainedFragmentTag() {
		return retainedFragmentTag;
	}

	@Override
	public String getDataSaveTag() {
		return retainedFragmentTag;
	}

	/**
	 * Nothing goes into a Bundle here; the list and flags are kept on the object passed to
	 * setSaveObject.
	 */
	@Override
	public Bundle generateSaveState() {
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// On first creation the arguments are read into a new data object; on later creations the
		// existing object is reused, so a load already under way keeps writing into the same list.
		if (isDataFragmentJustCreated()) {
			retained = new RetainedDataObject();
			setSaveObject(retained);

			Bundle extras = getArguments();

			if (extras != null) {
				// When the key is absent this defaults to true, which makes
				// ImportContactsAsyncTask use the device-import API call with names and emails
				// rather than contact keys.
				retained.isDeviceImport = extras.getBoolean("device_import",
						true);

				// When true, the contacts are read from the device here; when false, they come
				// from the "contacts" argument.
				retained.getDeviceContactsHere = extras.getBoolean(
						"find_device_contacts", false);

				retained.serviceName = extras.getString("service_name");
				// Normalised to an empty string because ImportContactsAsyncTask puts it into a
				// Hashtable, and Hashtable.put throws NullPointerException on a null value.
				if (retained.serviceName == null) {
					retained.serviceName = "";
				}

				if (extras.containsKey("is_registration")) {
					retained.isRegistration = extras.getBoolean(
							"is_registration", false);
				} else {
					retained.isRegistration = false;
				}

				if (retained.getDeviceContactsHere == false) {
					// The argument is cast without a check to a list of ImportedContact; a missing
					// list is replaced by an empty one.
					retained.contactsList = (ArrayList<ImportedContact>) extras
							.get("contacts");
					if (retained.contactsList == null) {
						retained.contactsList = new ArrayList<ImportedContact>();
					}
				}
			}

			// If there are no arguments at all, getDeviceContactsHere stays false and contactsList
			// stays as its initial empty list, so this goes to the last branch and shows
			// NO_CONTENT.
			if (retained.getDeviceContactsHere) {
				retained.getPhoneContacts();
			} else if (retained.contactsList.size() > 0) {
				retained.state = State.CONTENT;
			} else {
				retained.trackEmptyContactsList();
				retained.state = State.NO_CONTENT;
			}

		} else {
			retained = (RetainedDataObject) saved();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		listAq = new AQuery(getActivity());
		// Inflated without a parent; the view is returned as-is for the fragment to attach.
		View v = inflater.inflate(R.layout.import_results_fragment, null);

		progress = (ProgressBar) v.findViewById(R.id.import_progress);
		TextView progressText = (TextView) v
				.findViewById(R.id.import_loader_text);
		WCommon.setLightFont(progressText);

		ListView lv = (ListView) v.findViewById(R.id.import_list);
		lv.setScrollbarFadingEnabled(false);
		// Multiple-choice mode is set, but checked state is actually kept in
		// ImportedContact.selected and mirrored to each row's CheckBox.
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		Button addButton = (Button) v.findViewById(R.id.add_contacts_button);
		WCommon.setMediumFont(addButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Stats.trackEvent(getActivity(),
						Stats.EventCategory.CONTATCS_IMPORT,
						Stats.EventAction.CLICK, "invtite_button");
				// importContacts returns false only when no contact is selected; in that case
				// nothing is sent and the message box below is shown.
				boolean contectsSelected = retained.importContacts();

				if (contectsSelected == false) {
					Stats.trackEvent(getActivity(),
							Stats.EventCategory.CONTATCS_IMPORT,
							Stats.EventAction.IMPRESSION,
							"invtite_button_no_contacts_selected");
					WCommon.showMessageBox(
							getActivity(),
							false,
							"",
							"No friends were selected.\nPlease, select some friends.",
							null, null);
				}

			}
		});

		TextView infoText = (TextView) v
				.findViewById(R.id.import_results_info);
		WCommon.setLightFont(infoText);

		Button cancelButton = (Button) v
				.findViewById(R.id.cancel_contacts_button);
		WCommon.setMediumFont(cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Stats.trackEvent(getActivity(),
						Stats.EventCategory.CONTATCS_IMPORT,
						Stats.EventAction.CLICK, "cancel_button");
				fragmentSwitcher.setPreviousFragment();
			}
		});

		Button selectButton = (Button) v
				.findViewById(R.id.select_contacts_button);
		WCommon.setMediumFont(selectButton);
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAllListItems(true);
			}
		});
		Button deselectButton = (Button) v
				.findViewById(R.id.deselect_contacts_button);
		WCommon.setMediumFont(deselectButton);
		deselectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkAllListItems(false);
			}
		});
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The adapter is rebuilt on every start because GetPhoneContactsAsyncTask can replace
		// contactsList with a new list, and the adapter must wrap the list that is current.
		resetAdapter();
		refreshViews();

		Stats.trackView(getActivity(), "ImportResults");
	}

	@Override
	public void onStop() {
		ListView lv = (ListView) getView().findViewById(R.id.import_list);
		// Saves the scroll position so that refreshViews can restore it with setSelection in the
		// CONTENT case.
		retained.firstVisiblePosition = lv.getFirstVisiblePosition();
		super.onStop();
	}

	public void resetAdapter() {
		ListView lv = (ListView) getView().findViewById(R.id.import_list);
		contactsAdapter = new FriendItemAdapter();
		lv.setAdapter(contactsAdapter);
		lv.setOnItemClickListener(contactsAdapter);
	}

	public void refreshViews() {
		// Task callbacks can call this while the fragment has no view; any failure, such as a null
		// view, is reported to Stats instead of crashing.
		try {
			View v = getView();
			LinearLayout loader = (LinearLayout) v
					.findViewById(R.id.import_loader);
			LinearLayout container = (LinearLayout) v
					.findViewById(R.id.import_results_container);
			LinearLayout empty = (LinearLayout) v
					.findViewById(R.id.import_no_results_container);

			switch (retained.state) {
			case LOADING:
				loader.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE, so the hidden panels keep their layout space.
				container.setVisibility(View.INVISIBLE);
				empty.setVisibility(View.INVISIBLE);
				break;
			case CONTENT:
				loader.setVisibility(View.INVISIBLE);
				container.setVisibility(View.VISIBLE);
				empty.setVisibility(View.INVISIBLE);
				ListView lv = (ListView) v.findViewById(R.id.import_list);
				// Restores the position saved in onStop; a new data object starts at 0.
				lv.setSelection(retained.firstVisiblePosition);
				break;
			case NO_CONTENT:
				loader.setVisibility(View.INVISIBLE);
				container.setVisibility(View.INVISIBLE);
				empty.setVisibility(View.VISIBLE);
				break;
			}
		} catch (Throwable e) {
			Stats.trackException(getActivity(), e,
					"refreshviews_import_results", true);
		}
	}

	/**
	 * Select or deselect all items in list
	 * 
	 * @param checked
	 */
	private void checkAllListItems(boolean checked) {
		// The selected flag is set on every contact, so rows scrolled off screen bind the right
		// state when getView runs again; the rows that currently exist have their CheckBox updated
		// directly.
		ListView lv = (ListView) getView().findViewById(R.id.import_list);

		for (int i = 0; i < retained.contactsList.size(); i++) {
			retained.contactsList.get(i).selected = checked;

			View listChild;
			listChild = lv.getChildAt(i);

			if (listChild != null) {
				ViewHolder holder = (ViewHolder) listChild.getTag();

				if (holder != null) {
					holder.checkbox.setChecked(checked);
				}
			}
		}
	}

	@Override
	public Bundle fragmentWillBeRemovedFromManager() {
		// Removes the retained data fragment when this fragment leaves the manager;
		// commitAllowingStateLoss lets the removal run even after the activity has saved its
		// state.
		if (getRetainedFragment() != null) {
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction()
					.remove(getRetainedFragment())
					.commitAllowingStateLoss();
		}
		return null;
	}

	public void setProgressBarProgress(int value) {
		// Does nothing until onCreateView has assigned the bar.
		if (progress != null) {
			progress.setProgress(value);
		}
	}

	/**
	 * Static so that the background tasks can set the maximum without holding a fragment
	 * reference.
	 */
	public static void setProgressBarMax(int max) {
		if (progress != null) {
			progress.setMax(max);
		}
	}

	/**
	 * isOnResult set to true marks a retry made after the account permission screen; in that case
	 * getAndUseAuthTokenBlocking records a failure instead of opening the permission screen again.
	 */
	void getGmail(boolean isOnResult) {
		retained.getGmailContacts(isOnResult);
	}

	/**
	 * Adapter for list
	 * 
	 */
	public class FriendItemAdapter extends ArrayAdapter<ImportedContact> implements
			AdapterView.OnItemClickListener {

		/**
		 * Backed directly by retained.contactsList, so flag changes on its items are visible to
		 * the adapter; resource id 0 is passed because getView inflates its own rows.
		 */
		FriendItemAdapter() {
			super(getActivity(), 0, retained.contactsList);
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			View row = convertView;
			ViewHolder holder = null;
			ImportedContact person = null;

			// A new row gets its child views looked up once and cached in a ViewHolder tag; a
			// recycled row reuses that holder.
			if (row == null) {
				row = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_friend_import, null);
				holder = new ViewHolder();
				holder.forename = (TextView) row.findViewById(R.id.forename);
				holder.email = (TextView) row.findViewById(R.id.email);
				holder.checkbox = (CheckBox) row
						.findViewById(R.id.contact_checkbox);
				holder.profilepic = (ImageView) row
						.findViewById(R.id.import_profilepic);
				holder.noprofilepic = (ImageView) row
						.findViewById(R.id.import_noprofilepic);

				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			// Retrieve an item from the list according to the position of the
			// listItem
			person = (ImportedContact) retained.contactsList.get(position);

			holder.position = position;
			holder.person = person;

			// Bind the name and email
			holder.forename.setText(person.name);
			holder.checkbox.setTag(position);
			// A positive memberKey marks someone who is already a member: the row shows their
			// location and photo. Otherwise it shows the email and a placeholder image.
			if (person.memberKey > 0) {
				holder.email.setText(person.registeredLocation);
				holder.noprofilepic.setVisibility(View.GONE);
				// Lazy load images
				holder.profilepic.setVisibility(View.VISIBLE);

				// recycle(row) points the shared AQuery at this row's views before the image call.
				AQuery aq = listAq.recycle(row);

				// get image width
				int imgWidth = AQUtility.dip2pixel(getActivity(), 100);
				Log.i("imgWidth", String.valueOf(imgWidth));
				// replace the 90c90 size in the photo url with the computed size
				String widthString = String.valueOf(imgWidth);
				String imgUrl = person.registeredPhotoUrl;
				// Rewrites the size token in the photo URL to the computed width, so with 200
				// pixels "90c90" becomes "200c200"; URLs without that token are left unchanged.
				imgUrl = imgUrl.replace("90c90", widthString + "c"
						+ widthString);

				// Loads the photo with memory and file caching, a target width of imgWidth, and
				// pic_nophoto as the fallback image.
				aq.id(holder.profilepic).image(imgUrl, true, true, imgWidth,
						R.drawable.pic_nophoto);
			} else {
				holder.email.setText(person.email);
				holder.profilepic.setVisibility(View.GONE);
				holder.noprofilepic.setVisibility(View.VISIBLE);
			}

			// Set in both branches because a recycled row may still show the previous contact's
			// check.
			if (person.selected) {
				holder.checkbox.setChecked(true);
			} else {
				holder.checkbox.setChecked(false);
			}

			return (row);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// v is the row view, so its tag is the ViewHolder; the click toggles both the model
			// flag and the visible CheckBox.
			ViewHolder holder = (ViewHolder) v.getTag();

			if (retained.contactsList.get(position).selected) {
				retained.contactsList.get(position).selected = false;
				holder.checkbox.setChecked(false);
			} else {
				retained.contactsList.get(position).selected = true;
				holder.checkbox.setChecked(true);
			}
		}

	}

	public class ViewHolder {
		public TextView forename;
		public TextView email;
		public CheckBox checkbox;
		public ImageView profilepic;
		public ImageView noprofilepic;
		public int position;
		public ImportedContact person;
	}

	/**
	 * Holds everything the screen needs across fragment recreation; it reaches the fragment that
	 * is currently live only through getTargetFragment.
	 */
	public static class RetainedDataObject extends
			WaynFragment.RetainedObject {

		/**
		 * Scroll position saved in onStop and restored in the CONTENT case of refreshViews.
		 */
		public int firstVisiblePosition;
		/**
		 * Starts as LOADING, so the loader panel shows until a load or the argument list decides
		 * otherwise.
		 */
		public State state = State.LOADING;
		public ArrayList<ImportedContact> contactsList = new ArrayList<ImportedContact>();
		/**
		 * Emails already taken in. The Google task skips any address found here, and the device
		 * task adds its addresses too, so a Google load after a device scan leaves out emails
		 * already listed.
		 */
		ArrayList<String> contactsAdded = new ArrayList<String>();
		public boolean isDeviceImport;
		public boolean getDeviceContactsHere;
		public String serviceName;
		public boolean isRegistration;

		public void resetTargetAdapter() {
			((ImportResultsFragment) getTargetFragment()).resetAdapter();
		}

		public void refreshTargetViews() {
			((ImportResultsFragment) getTargetFragment()).refreshViews();
		}

		public void goToPreviousFragment() {
			((ImportResultsFragment) getTargetFragment()).fragmentSwitcher
					.setPreviousFragment();
		}

		public void trackEmptyContactsList() {
			Stats.trackEvent(getTargetFragment().getActivity(),
					Stats.EventCategory.CONTATCS_IMPORT,
					Stats.EventAction.OTHER, "no_contacts_from_device");
		}

		public void refreshProgressBarProgress(int value) {
			((ImportResultsFragment) getTargetFragment())
					.setProgressBarProgress(value);
		}

		/**
		 * Collects the selected contacts, starts the upload in the background, records a size
		 * bucket, shows a toast and goes back straight away, without waiting for the upload to
		 * finish.
		 */
		public boolean importContacts() {
			boolean started = false;

			Context c = getTargetFragment().getActivity()
					.getApplicationContext();

			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(c);

			WaynConnector connector = new WaynConnector(sp, "import_results");

			ArrayList<ImportedContact> contacts = new ArrayList<ImportedContact>();
			for (ImportedContact ic : contactsList) {
				if (ic.selected) {
					contacts.add(ic);
				}
			}

			if (contacts.size() > 0) {
				// The loader panel is shown before the task starts, even though the screen is left
				// a few lines later.
				state = State.LOADING;
				refreshTargetViews();

				new ImportContactsAsyncTask(connector, contacts).execute();
				
				// Buckets by how many contacts were selected: 42 selected records
				// "import_between_0_and_100", and 250 records "import_between_100_and_500".
				if (contacts.size() > 0 && contacts.size() < 100) {
					Stats.trackEvent(getTargetFragment().getActivity(),
							Stats.EventCategory.CONTATCS_IMPORT,
							Stats.EventAction.OTHER,
							"import_between_0_and_100");
				}

				else if (contacts.size() > 100 && contacts.size() < 500) {
					Stats.trackEvent(getTargetFragment().getActivity(),
							Stats.EventCategory.CONTATCS_IMPORT,
							Stats.EventAction.OTHER,
							"import_between_100_and_500");
				}

				else if (contacts.size() > 500 && contacts.size() < 1000) {
					Stats.trackEvent(getTargetFragment().getActivity(),
							Stats.EventCategory.CONTATCS_IMPORT,
							Stats.EventAction.OTHER,
							"import_between_500_and_1000");
				}

				else {
					Stats.trackEvent(getTargetFragment().getActivity(),
							Stats.EventCategory.CONTATCS_IMPORT,
							Stats.EventAction.OTHER, "import_more_than_1000");
				}

				String addedNumberString = "_between_";
				if (contacts.size() > 0 && contacts.size() < 100) {
					addedNumberString += "0-100";
				}

				else if (contacts.size() > 100 && contacts.size() < 500) {
					addedNumberString += "100-500";
				}

				else if (contacts.size() > 500 && contacts.size() < 1000) {
					addedNumberString += "500-1000";
				}

				else {
					addedNumberString += "1000+";
				}

				Toast toast = Toast.makeText(getTargetFragment().getActivity(),
						"Friends have been invited", Toast.LENGTH_SHORT);
				toast.show();
				// Called right after execute, so the previous screen returns while the request is
				// still running.
				goToPreviousFragment();

				started = true;
			}

			return started;
		}

		/**
		 * Sends the selected contacts in one API snapshot call; the form of the call depends on
		 * isDeviceImport.
		 */
		public class ImportContactsAsyncTask extends
				AsyncTask<Void, Void, Integer> {

			private WaynConnector connector;
			private ArrayList<ImportedContact> contacts;

			public ImportContactsAsyncTask(WaynConnector connector,
					ArrayList<ImportedContact> contacts) {
				this.connector = connector;
				this.contacts = contacts;
			}

			@Override
			protected Integer doInBackground(Void... voids) {

				Hashtable<String, String> params = new Hashtable<String, String>();

				// Contacts that did not come from the device already carry server-side keys, so
				// only those keys are sent, joined by commas; for example, keys 12, 7 and 30
				// become "12,7,30".
				if (isDeviceImport == false) {

					String contactKeys = "";

					for (int i = 0; i < contacts.size(); ++i) {
						// The first key has no leading comma; every later key is prefixed with
						// one.
						if (contactKeys.length() > 0) {
							contactKeys += ","
									+ String.valueOf(contacts.get(i).importedContactKey);
						} else {
							contactKeys += String
									.valueOf(contacts.get(i).importedContactKey);
						}
					}

					params.put("member_key",
							String.valueOf(connector.member_key()));
					params.put("contacts", contactKeys);
					params.put("sendReminders", "1");

					connector.api.createSnapshot(
							"FriendsImportAddContacts",
							OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
				} else {

					// Device contacts have no server keys, so each one is sent as an object with
					// display_name and email inside one JSON array string, tagged with
					// serviceName.
					JSONArray contactsJSONArray = new JSONArray();
					try {

						for (int i = 0; i < contacts.size(); ++i) {
							JSONObject contactsJSON = new JSONObject();
							contactsJSON.put("display_name", contacts.get(i).name);
							contactsJSON.put("email", contacts.get(i).email);
							contactsJSONArray.put(contactsJSON);
						}

						params.put("member_key",
								String.valueOf(connector.member_key()));
						params.put("contacts_json", contactsJSONArray.toString());
						params.put("send_reminders", "1");
						params.put("service", serviceName);

						connector.api.createSnapshot(
								"FriendsImportAddContactsFromDevice",
								OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);

					} catch (JSONException e) {
						Stats.trackException(getTargetFragment().getActivity(),
								e, "import_contacts_json_exception", false);
						e.printStackTrace();
						Log.e("IMPORT", "send to API error", e);
					}
				}

				// Returns how many contacts were passed in; this count does not depend on what the
				// API call returned.
				return contacts.size();
			}

			@Override
			protected void onPostExecute(Integer contactsImported) {

			}
		}

		/**
		 * Asynctask to retrieve the contacts from Gmail.
		 * 
		 */
		public class GetGmailContactsAsyncTask extends
				AsyncTask<Void, Integer, ArrayList<ImportedContact>> {

			private Context context;
			private Activity activity;
			private boolean isOnResult;

			public GetGmailContactsAsyncTask(Context context, Activity activity,
					boolean isOnResult) {
				this.context = context;
				this.activity = activity;
				this.isOnResult = isOnResult;
				// Runs on the thread that creates the task, and resets the progress bar to 0
				// before the fetch begins.
				refreshProgressBarProgress(0);
			}

			@Override
			protected ArrayList<ImportedContact> doInBackground(Void... params) {

				// A blocking network and token call, which is why it runs in doInBackground; it
				// returns null when the fetch or authorisation fails.
				String gmailString = getAndUseAuthTokenBlocking(context
						.getApplicationContext(), activity, isOnResult);

				int numberOfContactsOnGmail = 0;
				int counter = 0;

				JSONArray gmailEntryArray = null;

				ArrayList<ImportedContact> result = new ArrayList<ImportedContact>();

				// A null response skips all parsing and returns an empty list, which onPostExecute
				// turns into NO_CONTENT unless contacts were already listed.
				if (gmailString != null) {

					if (gmailString.length() > 0) {

						try {
							JSONObject gmailJSON = new JSONObject(gmailString);

							if (gmailJSON != null) {

								// The expected shape is feed.entry[i], where title.$t holds the
								// name and gd$email[j].address holds each email; any missing level
								// leaves the entry count at 0.
								JSONObject gmailFeed = gmailJSON
										.optJSONObject("feed");

								if (gmailFeed != null) {

									gmailEntryArray = gmailFeed
											.optJSONArray("entry");

									if (gmailEntryArray != null) {

										numberOfContactsOnGmail = gmailEntryArray
												.length();
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// The bar's maximum is the number of entries, not of emails, and is 0 when
					// parsing failed.
					setProgressBarMax(numberOfContactsOnGmail);
					publishProgress(counter);

					if (gmailEntryArray != null) {

						for (int i = 0; i < gmailEntryArray.length(); ++i) {
							// Progress counts entries, so it finishes at numberOfContactsOnGmail
							// even when entries hold several emails or none.
							++counter;
							publishProgress(counter);
							try {
								String contactName = gmailEntryArray
										.getJSONObject(i)
										.optJSONObject("title").optString("$t",
												"");

								JSONArray gmailContactEmailsArray = gmailEntryArray
										.getJSONObject(i).optJSONArray(
												"gd$email");

								if (gmailContactEmailsArray != null) {

									for (int j = 0; j < gmailContactEmailsArray
											.length(); ++j) {
										String contactEmail = gmailContactEmailsArray
												.optJSONObject(j).optString(
														"address", "");

										if (contactEmail.length() > 0) {

											// An entry without a title takes its first email as
											// its name; later emails in the same entry reuse that
											// name.
											if (contactName.length() == 0) {
												contactName = contactEmail;
											}

											// Deduplication is by exact email string, across
											// entries of this feed and across earlier loads.
											if (contactsAdded
													.contains(contactEmail
															.toString()) == false) {
												result.add(new ImportedContact(
														contactName,
														contactEmail));

												contactsAdded
														.add(contactEmail);
											} else {
												Log.v("CONTACT already added",
														contactEmail);
											}
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
				Log.v("GMAIL contacts found",
						String.valueOf(numberOfContactsOnGmail));
				Log.v("GMAIL contacts added", String.valueOf(result.size()));
				return result;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// lock() and isActive() keep the progress update from reaching a fragment that is
				// not currently active.
				synchronized (lock()) {
					if (isActive()) {
						refreshProgressBarProgress(values[0]);
					}
				}
			}

			protected void onPostExecute(ArrayList<ImportedContact> result) {

				if (result != null) {
					if (result.size() > 0) {

						// Google results are appended to whatever is already listed, and the whole
						// list is then sorted by name ignoring case.
						contactsList.addAll(result);

						if (contactsList.size() > 0) {
							Collections.sort(contactsList,
									new CustomComparator());
						}

						if (result.size() > 0 && result.size() < 100) {
							Stats.trackEvent(
									getTargetFragment().getActivity(),
									Stats.EventCategory.CONTATCS_IMPORT,
									Stats.EventAction.OTHER,
									"gmail_contacts_found_between_0_and_100");
						}

						else if (result.size() > 100 && result.size() < 500) {
							Stats.trackEvent(
									getTargetFragment().getActivity(),
									Stats.EventCategory.CONTATCS_IMPORT,
									Stats.EventAction.OTHER,
									"gmail_contacts_found_between_100_and_500");
						}

						else if (result.size() > 500 && result.size() < 1000) {
							Stats.trackEvent(
									getTargetFragment().getActivity(),
									Stats.EventCategory.CONTATCS_IMPORT,
									Stats.EventAction.OTHER,
									"gmail_contacts_found_between_500_and_1000");
						}

						else {
							Stats.trackEvent(
									getTargetFragment().getActivity(),
									Stats.EventCategory.CONTATCS_IMPORT,
									Stats.EventAction.OTHER,
									"gmail_contacts_found_more_than_1000");
						}
					} else {
						// With no new contacts the panels are refreshed at once; the state below
						// is then set from the full list.
						refreshTargetViews();
					}
				}

				// The state follows the whole list, so contacts already listed keep CONTENT even
				// when the feed adds none.
				if (contactsList.size() > 0) {
					state = State.CONTENT;
				} else {
					state = State.NO_CONTENT;
				}

				// The adapter is rebuilt only while the fragment is active; otherwise onStart
				// rebuilds it later from the same list.
				synchronized (lock()) {
					if (isActive()) {
						resetTargetAdapter();
						refreshTargetViews();
					}
				}

			}

		}

		/**
		 * Orders contacts by name without regard to case.
		 */
		public class CustomComparator implements Comparator<ImportedContact> {
			@Override
			public int compare(ImportedContact o1, ImportedContact o2) {
				return o1.name.compareToIgnoreCase(o2.name);
			}
		}

		/**
		 * Switches to the loading panel and starts the Google fetch; the Stats event records
		 * whether this is the first try or the retry after the permission screen.
		 */
		public void getGmailContacts(boolean isOnResult) {
			state = State.LOADING;

			refreshTargetViews();
			Context c = getTargetFragment().getActivity()
					.getApplicationContext();
			Activity activity = getTargetFragment().getActivity();

			if (isOnResult) {
				Stats.trackEvent(getTargetFragment().getActivity(),
						Stats.EventCategory.CONTATCS_IMPORT,
						Stats.EventAction.IMPRESSION,
						"gmail_import_access_accepted");
			} else {
				Stats.trackEvent(getTargetFragment().getActivity(),
						Stats.EventCategory.CONTATCS_IMPORT,
						Stats.EventAction.IMPRESSION, "gmail_import_started");
			}

			new GetGmailContactsAsyncTask(c, activity, isOnResult).execute();
		}

		/**
		 * Switches to the loading panel and scans the device address book in the background; the
		 * task keeps the activity as its context.
		 */
		public void getPhoneContacts() {
			state = State.LOADING;

			refreshTargetViews();
			Context c = getTargetFragment().getActivity();

			new GetPhoneContactsAsyncTask(c).execute();
		}

		/**
		 * Asynctask to retrieve the contacts from phone.
		 * 
		 */
		public class GetPhoneContactsAsyncTask extends
				AsyncTask<Void, Integer, ArrayList<ImportedContact>> {
			private Context context;

			public GetPhoneContactsAsyncTask(Context context) {
				this.context = context;
			}

			@Override
			protected ArrayList<ImportedContact> doInBackground(Void... params) {

				ArrayList<ImportedContact> result = new ArrayList<ImportedContact>();

				ContentResolver cr = context.getContentResolver();

				// Queries every contact with all columns and no filter or sort order.
				Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
						null, null, null, null);

				int counter = 0;

				if (cur.getCount() > 0) {

					setProgressBarMax(cur.getCount());

					while (cur.moveToNext()) {

						String id = cur.getString(cur
								.getColumnIndex(ContactsContract.Contacts._ID));
						String name = cur
								.getString(cur
										.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						int type = cur
								.getInt(cur
										.getColumnIndex(ContactsContract.Contacts.IN_VISIBLE_GROUP));

						++counter;
						publishProgress(counter);

						// Only contacts with IN_VISIBLE_GROUP equal to 1 have their emails looked
						// up; all contacts still advance the progress counter.
						if (type == 1) {

							// Runs one email query per visible contact, matched on CONTACT_ID.
							Cursor emailCur = cr.query(
									ContactsContract.CommonDataKinds.Email.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Email.CONTACT_ID
											+ " = ?", new String[] { id }, null);

							if (emailCur.moveToFirst()) {

								while (emailCur.isAfterLast() == false) {

									String email = emailCur
											.getString(emailCur
													.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

									// Each non-empty email becomes its own entry, so a contact
									// with two emails appears twice under the same name.
									if (email != null && email.length() > 0) {
										result.add(new ImportedContact(name,
												email));
										contactsAdded.add(email);
									}

									emailCur.moveToNext();
								}
							}

							emailCur.close();

							if (result.size() > 0) {
								Collections
										.sort(result, new CustomComparator());

								if (result.size() > 0 && result.size() < 100) {
									Stats.trackEvent(getTargetFragment()
											.getActivity(),
											Stats.EventCategory.CONTATCS_IMPORT,
											Stats.EventAction.OTHER,
											"device_contacts_found_between_0_and_100");
								}

								else if (result.size() > 100
										&& result.size() < 500) {
									Stats.trackEvent(getTargetFragment()
											.getActivity(),
											Stats.EventCategory.CONTATCS_IMPORT,
											Stats.EventAction.OTHER,
											"device_contacts_found_between_100_and_500");
								}

								else if (result.size() > 500
										&& result.size() < 1000) {
									Stats.trackEvent(getTargetFragment()
											.getActivity(),
											Stats.EventCategory.CONTATCS_IMPORT,
											Stats.EventAction.OTHER,
											"device_contacts_found_between_500_and_1000");
								}

								else {
									Stats.trackEvent(getTargetFragment()
											.getActivity(),
											Stats.EventCategory.CONTATCS_IMPORT,
											Stats.EventAction.OTHER,
											"device_contacts_found_more_than_1000");
								}
							}
						}
					}
				}

				cur.close();

				return result;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				synchronized (lock()) {
					if (isActive()) {
						refreshProgressBarProgress(values[0]);
					}
				}
			}

			protected void onPostExecute(ArrayList<ImportedContact> result) {

				// Device results replace the list object rather than being appended to it, which
				// is why resetAdapter must build a new adapter around the new list.
				if (result.size() > 0) {

					contactsList = result;
					state = State.CONTENT;

					synchronized (lock()) {
						if (isActive()) {
							resetTargetAdapter();
							refreshTargetViews();
						}
					}

				} else {
					// When the device yields no emails, the empty panel is shown and the user is
					// offered a load from a Google account instead.
					trackEmptyContactsList();
					state = State.NO_CONTENT;
					synchronized (lock()) {
						if (isActive()) {
							// offer to get gmail contacts
							showGmailPopup(context);
							refreshTargetViews();
						}
					}
				}
			}
		}

		private void showGmailPopup(Context context) {
			// Only the first Google account is offered; with no account, no dialog appears and the
			// empty panel stays.
			Account[] accounts = AccountManager.get(context).getAccountsByType(
					"com.google");

			if (accounts != null && accounts.length > 0) {
				Account account = accounts[0];

				String popupText = "No contacts found on your device. Would you like to invite contacts from "
						+ account.name + "?";
				WCommon.showMessageBox(context, true, "", popupText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Stats.trackEvent(getTargetFragment()
										.getActivity(),
										Stats.EventCategory.CONTATCS_IMPORT,
										Stats.EventAction.CLICK,
										"ok_on_check_gmail_popup");
								// Starts the Google load with isOnResult false, so a permission
								// screen may be opened if authorisation is needed.
								getGmailContacts(false);
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Declining during registration leaves this screen; otherwise the
								// empty panel stays visible.
								if (isRegistration) {
									goToPreviousFragment();
								}
							}
						});
			}
		}
	}

	/*
	 * Get gmail contacts
	 */
	static String getAndUseAuthTokenBlocking(final Context context,
			final Activity activity, boolean isOnResult) {

		StringBuilder total = new StringBuilder();
		String responseString = null;

		try {

			AccountManager accountManager = AccountManager.get(context);
			Bundle bundle = new Bundle();
			// Uses the first Google account and asks GoogleAuthUtil for an OAuth2 token for the
			// contacts feed scope.
			Account account = accountManager.getAccountsByType("com.google")[0];

			String token = GoogleAuthUtil.getToken(context, account.name,
					"oauth2:https://www.google.com/m8/feeds");

			// The feed URL is the connector's base plus the account name and "/full", asking for
			// JSON and up to 2000 entries, with the token sent as a query parameter.
			URL url = new URL(
					WaynConnector.CONTACTS_FEED_URL
							+ account.name
							+ "/full?alt=json&max-results=2000&access_token="
							+ token);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			int serverCode = con.getResponseCode();

			// On 200 the whole body is read into one string; the lines are joined without
			// separators, which does not matter for JSON.
			if (serverCode == 200) {

				try {

					InputStream inputStream = con.getInputStream();
					BufferedReader r = new BufferedReader(
							new InputStreamReader(inputStream));
					String line = "";
					while ((line = r.readLine()) != null) {
						total.append(line);
					}
					inputStream.close();

					responseString = total.toString();
				} catch (OutOfMemoryError e) {
					Stats.trackEvent(
							context,
							Stats.EventCategory.CONTATCS_IMPORT,
							Stats.EventAction.WARNING,
							"gmail_out_of_memory_while_reading_gmail_response");
					e.printStackTrace();
					responseString = null;
				} catch (Exception e) {
					e.printStackTrace();
					responseString = null;
				}

			} else if (serverCode == 401) {

				Stats.trackEvent(context,
						Stats.EventCategory.CONTATCS_IMPORT,
						Stats.EventAction.CONNECTION, "gmail_invalid_token");

				// remove the invalid token that we got from the
				// AccountManager
				GoogleAuthUtil.invalidateToken(activity, token);

				responseString = getAndUseAuthTokenBlocking(context, activity,
						isOnResult);

			} else {
				Stats.trackEvent(
						context,
						Stats.EventCategory.CONTATCS_IMPORT,
						Stats.EventAction.CONNECTION,
						"gmail_wrong_server_code_"
								+ String.valueOf(serverCode));
			}

		} catch (GooglePlayServicesAvailabilityException playEx) {
			Stats.trackEvent(context, Stats.EventCategory.CONTATCS_IMPORT,
					Stats.EventAction.WARNING,
					"gmail_google_play_not_available");
			GooglePlayServicesUtil.getErrorDialog(
					playEx.getConnectionStatusCode(), activity,
					33,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
		} catch (UserRecoverableAuthException userAuthEx) {
			// On the first try, the intent from the exception is started for a result with request
			// code 33; on a retry after that result, only a failure is recorded, so the user is
			// not asked twice.
			if (isOnResult == false) {
				Stats.trackEvent(context,
						Stats.EventCategory.CONTATCS_IMPORT,
						Stats.EventAction.IMPRESSION, "gmail_access_popup");
				activity.startActivityForResult(userAuthEx.getIntent(),
						33);
			} else {
				Stats.trackEvent(context,
						Stats.EventCategory.CONTATCS_IMPORT,
						Stats.EventAction.WARNING,
						"gmail_authorization_failure");
			}
		} catch (IOException transientEx) {

		} catch (GoogleAuthException authEx) {

		}

		// Returns the response body on success and null on every failure path.
		return responseString;
	}

}
