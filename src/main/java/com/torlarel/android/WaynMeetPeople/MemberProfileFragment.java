/*
 * Shows a swipeable pager of member profiles drawn from one people list. Each page fetches the
 * member's JSON on a background thread, and a Handler on the UI thread then fills the page and
 * loads its photo, retrying at smaller widths. In the normal case a second thread fetches friend
 * and meet status and binds the action buttons. All list state lives in one RetainedDataObject,
 * which is rebuilt from a retained fragment, from a Bundle saved to the activity before navigating
 * away, or from the arguments. When fewer than ten pages remain, PeopleLoader fetches the next
 * batch of 30 and appends it. Friend-request mode pages over whole Person objects; every other
 * mode pages over member keys.
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.torlarel.android.WaynMeetPeople.WaynAndroidActivity.FragmentType;
import com.torlarel.android.WaynMeetPeople.lib.Logger;
import com.torlarel.android.WaynMeetPeople.lib.Member;
import com.torlarel.android.WaynMeetPeople.lib.MembersList;
import com.torlarel.android.WaynMeetPeople.lib.MembersList.ListType;
import com.torlarel.android.WaynMeetPeople.lib.Messages;
import com.torlarel.android.WaynMeetPeople.lib.MessagesTools;
import com.torlarel.android.WaynMeetPeople.lib.MyLogger;
import com.torlarel.android.WaynMeetPeople.lib.OpenApiReader;
import com.torlarel.android.WaynMeetPeople.lib.Person;
import com.torlarel.android.WaynMeetPeople.lib.PhotoTools;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberProfileFragment extends WaynFragment {

	/**
	 * Plain holder for the same list fields that generateSaveState writes into a Bundle; it has no
	 * behavior of its own.
	 */
	public static class MemberProfileSaveState {
		public int memberKey;
		public int inListPosition;
		public ArrayList<Integer> peopleKeysList;
		public ArrayList<Person> peopleList;
		public ListType listType;
	}

	/**
	 * State shared by the fragment, the adapter and every loader thread, kept across re-creation
	 * through setSaveObject. isFriendRequests decides whether peopleList or peopleKeysList drives
	 * the pager.
	 */
	public static class RetainedDataObject extends RetainedObject {
		public String fragmentTitle;
		public int memberKey;
		public int inListPosition;
		public ArrayList<Integer> peopleKeysList = new ArrayList<Integer>();
		public ArrayList<Person> peopleList = new ArrayList<Person>();
		public int profilePhotoKey = -1;
		/**
		 * True while a page fetch is running, or when the list is known to be complete, which
		 * stops instantiateItem from calling addPeople.
		 */
		public boolean loadingNextPackage;
		/**
		 * 1-based number of the next page to request, recomputed from the current list size before
		 * each fetch.
		 */
		public int PAGE_PEOPLE;
		public ListType listType;
		/**
		 * Size of the most recently fetched batch, or of the initial list; a value below PAGE_SIZE
		 * stops further paging.
		 */
		public int peopleRecordCount;
		/**
		 * Only the FRIENDS query supplies a real total; other types store -1.
		 */
		public int totalRecordsCount;
		public boolean isFriendRequests;
		public int memberProfilePhotoKey = 0;
		public FragmentType predecessor;
		/**
		 * Set when a friend is removed or a request is answered, and reported back to a FRIENDS
		 * predecessor as need_to_refresh.
		 */
		public boolean wasPeopleDeleted = false;

		/**
		 * Derives the title and friend-request mode from the type; only FRIEND_REQUESTS turns the
		 * mode on. A null type leaves both fields untouched, so getFragmentTitle falls back to its
		 * default.
		 */
		public void setListType(ListType type) {
			listType = type;

			if (listType != null) {
				switch (listType) {
					case WHOS_AROUND:
						fragmentTitle = "Who's Around";
						isFriendRequests = false;
						break;
					case PROFILE_VIEWS:
						fragmentTitle = "Profile views";
						isFriendRequests = false;
						break;
					case MY_SELECTIONS:
						fragmentTitle = "My selections";
						isFriendRequests = false;
						break;
					case SELECTED_ME:
						fragmentTitle = "Selected me";
						isFriendRequests = false;
						break;
					case MATCHES:
						fragmentTitle = "Matches";
						isFriendRequests = false;
						break;
					case FRIENDS:
						fragmentTitle = "My friends";
						isFriendRequests = false;
						break;
					case FRIEND_REQUESTS:
						fragmentTitle = "Friend requests";
						isFriendRequests = true;
						break;
					default:
						fragmentTitle = "Member's Profile";
						isFriendRequests = false;
						break;
				}
			}
		}
	}

	/**
	 * Used both as the retained fragment's tag and as the key for the Bundle saved to the
	 * activity.
	 */
	private static final String retainedFragmentTag = "MemberProfileFragmentRetainedTag";
	/**
	 * Batch size for each server request, and also the threshold that tells a full batch (more may
	 * follow) from a final short one.
	 */
	private static final int PAGE_SIZE = 30;

	private RetainedDataObject retained;

	/**
	 * Written by the PeopleLoader thread and read and cleared by its handler on the UI thread,
	 * after the message has been sent.
	 */
	ArrayList<Person> tempList;
	View rootView;
	Context _context;
	SharedPreferences prefs;
	WaynConnector wayn;
	ViewPager peoplePager;
	peoplePagerAdapter pagingAdapter;
	/**
	 * Base AQuery; photoLoad derives a per-view instance from it with recycle.
	 */
	AQuery listAq;
	/**
	 * Display width in pixels, used both as the width requested in the photo URL and as AQuery's
	 * target width.
	 */
	int deviceWidth;
	RelativeLayout pageContainer;

	Logger logger = new MyLogger("member_profile");

	@Override
	public String getFragmentTitle() {
		return (retained.fragmentTitle != null) ? retained.fragmentTitle : "Member's Profile";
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
		Bundle save = new Bundle();

		save.putInt("member_key", retained.memberKey);
		save.putInt("in_list_position", retained.inListPosition);
		save.putSerializable("people_keys_list", retained.peopleKeysList);
		save.putSerializable("people_list", retained.peopleList);
		save.putSerializable("list_type", retained.listType);
		save.putSerializable("predecessor", retained.predecessor);
		save.putBoolean("was_people_deleted", retained.wasPeopleDeleted);

		return save;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Declares that this fragment takes part in the options menu.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// There are three sources, in priority order: a retained object from a surviving fragment,
		// a Bundle the activity stored before navigation, and the fragment arguments.
		if (isDataFragmentJustCreated()) {
			// this is the first creation

			// store the data in the fragment
			retained = new RetainedDataObject();
			setSaveObject(retained);		// establish the relationship between the data object and the fragment

			boolean wasSaved = false;
			try {
				// The saved Bundle is removed as it is read, so it is applied once. A
				// RetainDataException is swallowed and handled like a missing Bundle, which falls
				// through to the arguments.
				Bundle saved = loadDataFromActivityAndRemove();

				if (saved != null) {
					retained.memberKey = saved.getInt("member_key");
					retained.inListPosition = saved.getInt("in_list_position");
					// These are unchecked casts of Serializable extras back to the list types
					// written in generateSaveState.
					retained.peopleKeysList = (ArrayList<Integer>) saved.get("people_keys_list");
					retained.peopleList = (ArrayList<Person>) saved.get("people_list");
					retained.listType = (ListType) saved.get("list_type");
					retained.predecessor = (FragmentType) saved.get("predecessor");
					retained.wasPeopleDeleted = saved.getBoolean("was_people_deleted");

					wasSaved = true;
				} else
					wasSaved = false;
			} catch (WCommon.FragmentSwitcher.RetainDataException e) {
			}

			if (!wasSaved) {
				// get data from the incoming bundle
				Bundle extras = getArguments();

				if (extras != null) {
					// The argument keys differ from the saved-state keys: "position",
					// "people_keys" and "people", with list_type passed as the enum name in a
					// String.
					retained.memberKey = extras.getInt("member_key", 0);
					retained.inListPosition = extras.getInt("position", 0);
					retained.predecessor = (FragmentType) extras.get("predecessor");
					retained.wasPeopleDeleted = extras.getBoolean("was_people_deleted", false);

					try {
						ArrayList<Integer> people_keys = (ArrayList<Integer>) extras.get("people_keys");
						if (people_keys != null)
							retained.peopleKeysList = people_keys;

						ArrayList<Person> people = (ArrayList<Person>) extras.get("people");
						if (people != null)
							retained.peopleList = people;

						// A missing or unknown name makes valueOf throw. The catch below then
						// leaves listType null and the title at its default, and keeps any lists
						// assigned before the throw.
						String listTypeString = (String) extras.get("list_type");
						retained.setListType(ListType.valueOf(listTypeString));
					} catch (Exception e) {
					}

					// Opening a single profile without a list gives a one-page pager; for example,
					// member_key 42 with no people_keys yields [42].
					if (retained.peopleKeysList.size() == 0 && retained.memberKey != 0)
						retained.peopleKeysList.add(retained.memberKey);
				}
			}
		} else {
			// retrieve the data that we stored
			retained = (RetainedDataObject) saved();
		}

		// Friend-request lists arrive as Person objects, so an empty key list falls back to
		// peopleList's size.
		retained.peopleRecordCount = retained.peopleKeysList.size();
		if (retained.peopleRecordCount == 0)
			retained.peopleRecordCount = retained.peopleList.size();

		// A first list shorter than one batch is treated as complete. For example, 12 keys set
		// loadingNextPackage, so instantiateItem never calls addPeople.
		if (retained.peopleRecordCount < PAGE_SIZE)
			retained.loadingNextPackage = true;

		// Depends on onCreateView having created peoplePager, which the fragment lifecycle runs
		// before onActivityCreated.
		peoplePager.setCurrentItem(retained.inListPosition);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The activity serves as the Context for the loader threads and the dialogs that are built
		// later.
		_context = getActivity();

		prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		// Supplies member_key() and api, which every loader except FriendRequestThread uses.
		wayn = new WaynConnector(prefs, "member_profile");

		rootView = inflater.inflate(R.layout.member_profile_fragment, null);

		listAq = new AQuery(_context);

		// The screen width is read once per view creation and later sizes every photo request.
		Display display = ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		deviceWidth = display.getWidth(); // deprecated
		peoplePager = (ViewPager) rootView.findViewById(R.id.people_pager);
		// The adapter reads retained for its count and pages.
		pagingAdapter = new peoplePagerAdapter(_context);
		peoplePager.setAdapter(pagingAdapter);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reports a screen view each time the fragment starts.
		Stats.trackView(getActivity(), "MemberProfile");
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Destroy drawables
	 */
	@Override
	public void onDestroy() {
		// Detaches background drawables and empties the view tree under R.id.rootView before
		// requesting a garbage collection.
		View root = rootView;
		if (root != null) {
			unbindDrawables(rootView.findViewById(R.id.rootView));
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * Unbind Drawables
	 * 
	 * @param view view
	 */
	private void unbindDrawables(View view) {
		// Clears the background's callback and then recurses into children; removeAllViews runs
		// after the loop so the child indexes stay valid while iterating.
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				// removeAllViews throws on AdapterView subclasses, so exceptions here are ignored
				// and the walk continues.
				try {
					((ViewGroup) view).removeAllViews();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Run garbage collection on pause
	 */
	@Override
	public void onPause() {
		System.gc();
		super.onPause();
	}

	/**
	 * Load profile photo into the member view
	 * 
	 * @param memberView profile page
	 * @param profilePhotoURL photo URL
	 */
	private void loadPhoto(View memberView, String profilePhotoURL) {

		// Binds a tap on the photo to toggling the info overlay, builds a width-sized URL and
		// starts the retrying load.
		ImageView photoView = (ImageView) memberView.findViewById(R.id.member_profile_photo);

		if (photoView != null) {

			photoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Stats.trackEvent(getActivity(), Stats.EventCategory.MEMBER_PROFILE, Stats.EventAction.CLICK, "toggle");
					toggleInfo(memberView);
				}
			});

			int width = deviceWidth;

			// If the URL contains "90c90" and deviceWidth is 720, that segment becomes "720x";
			// otherwise the URL is used unchanged.
			String sizedUrl = profilePhotoURL.replace("90c90", String.valueOf(width) + "x");

			ProgressBar progress = (ProgressBar) memberView.findViewById(R.id.member_profile_image_trobber);

			// The first attempt uses counter 0 and the full device width.
			photoLoad(sizedUrl, photoView, progress, memberView, 0, width);
		}
	}

	/**
	 * Procedure to load photo
	 * 
	 * @param url photo url
	 * @param photoView photo view element
	 * @param progress progress bar element
	 * @param parentView parent view
	 * @param counter load iteration
	 * @param width current photo width
	 */
	public void photoLoad(String url, final ImageView photoView, final ProgressBar progress, final View parentView, final int counter, final int width) {
		// Loads without memory or file caching, downsampled to deviceWidth, and reports every
		// result to the callback below.
		final AQuery aq = listAq.recycle(photoView);
		progress.setVisibility(View.VISIBLE);
		aq.id(photoView).image(url, false, false, deviceWidth, 0, new BitmapAjaxCallback() {
			@SuppressWarnings("deprecation")
			@Override
			protected void callback(String url, ImageView imageView, Bitmap bm, AjaxStatus status) {
				super.callback(url, imageView, bm, status);
				if (bm != null) {
					imageView.setImageBitmap(bm);
					imageView.setVisibility(View.VISIBLE);
					progress.setVisibility(View.GONE);
				} else {
					imageView.setVisibility(View.GONE);
					progress.setVisibility(View.VISIBLE);
					System.gc();
					aq.recycle(imageView);
					Log.e("photo load faled", String.valueOf(imageView.getTag()));
					if (counter <= 1)
						photoLoad(url, photoView, progress, parentView, counter + 1, width);
					else {
						// retry with half the width
						String url2 = url;
						String widthString = String.valueOf(width);
						int width2 = width / 2;
						// The width followed by "x" matches the segment loadPhoto inserted, for
						// example "720x" → "360x". If that segment is absent, the same URL is
						// retried at the new width.
						if (url.contains(widthString + "x")) {
							url2 = url.replace(widthString + "x", String.valueOf(width2) + "x");
						}
						Log.e("URL_button", url2);
						if (width2 >= 100) {
							System.gc();
							photoLoad(url2, photoView, progress, parentView, 0, width2);
						} else {
							if (url2.contains(String.valueOf(width2) + "x"))
								url2 = url2.replace(String.valueOf(width2) + "x", 640 + "x");

							// Once the width would drop below 100 the spinner is hidden and the
							// photo stays GONE.
							progress.setVisibility(View.GONE);
						}
					}

				}
			}

		});

	}

	/**
	 * Toggle info location
	 * 
	 * @param view view
	 */
	public void toggleInfo(View view) {
		// Toggles only while the data container is VISIBLE or INVISIBLE, not GONE. It then flips
		// the data overlay and the button bar together so that they stay in step.
		LinearLayout memberData = (LinearLayout) view.findViewById(R.id.member_data_container);
		LinearLayout buttonLayout = (LinearLayout) view.findViewById(R.id.member_buttons_container);

		if (memberData.getVisibility() == View.VISIBLE && memberData.getVisibility() == View.VISIBLE || memberData.getVisibility() == View.INVISIBLE && memberData.getVisibility() == View.INVISIBLE) {

			toggleLocation(view);
			toggleButtons(view);
		}
	}

	/**
	 * Toggle info location
	 * 
	 * @param view view
	 */
	public void toggleLocation(View view) {
		LinearLayout memberData = (LinearLayout) view.findViewById(R.id.member_data_container);
		// Visibility switching is delegated to WCommon.toggleElement.
		WCommon.toggleElement(getActivity(), memberData, 500);

		LinearLayout abuseButton = (LinearLayout) view.findViewById(R.id.abuse_container);
	}

	/**
	 * Toggle location box above buttons
	 * 
	 * @param view view
	 */
	public void toggleButtons(View view) {
		LinearLayout buttonsBox = (LinearLayout) view.findViewById(R.id.member_buttons_container);
		WCommon.toggleElement(getActivity(), buttonsBox, 500);
	}

	/**
	 * Check whether the current user has a profile photo
	 */
	public boolean hasProfilePhoto() {

		// Delegates to WCommon and is checked before the add-friend and meet actions.
		return WCommon.haveProfilePhoto();
	}

	/**
	 * Send a friend request
	 * 
	 * @param to_member_key member key
	 */
	public void friendRequest(int to_member_key) {
		// run background thread
		Thread threadRequest = new Thread(new FriendRequestThread(to_member_key, 0));
		// Notification key 0 marks a new request, so FriendRequestThread's handler keeps this
		// profile on screen.
		threadRequest.start();
	}

	/**
	 * Answer a friend request
	 * 
	 * @param to_member_key member key
	 * @param notification_key
	 */
	public void friendRequestAccept(int to_member_key, int notification_key) {
		// run background thread
		Thread threadRequest = new Thread(new FriendRequestThread(to_member_key, notification_key));
		// Accepting passes the positive notification key and ignoring passes its negation; either
		// nonzero key makes the handler return to the previous fragment.
		threadRequest.start();
	}

	/**
	 * Add threads to load member data
	 * 
	 * @param position position in list
	 * @param view profile page
	 */
	private void setMemberData(int position, View view) {
		ImageView photoView = (ImageView) view.findViewById(R.id.member_profile_photo);
		photoView.setDrawingCacheEnabled(true);
		// The position tag lets destroyItem find this page's photo with findViewWithTag, and the
		// drawing cache gives it the bitmap to recycle.
		photoView.setTag(position);

		if (retained.isFriendRequests) {
			// Friend-request pages read both the member key and the notification key (contact_key)
			// from the Person; other pages need only the key.
			int member_key = retained.peopleList.get(position).member_key();
			int notification_key = retained.peopleList.get(position).contact_key();
			Thread thread = new Thread(new MemberLoader(member_key, notification_key, view));
			thread.start();
		} else {
			int member_key = retained.peopleKeysList.get(position);
			Thread thread = new Thread(new MemberLoader(member_key, view));
			thread.start();
		}
	}

	/**
	 * Load next page of people
	 */
	private void addPeople() {
		// The flag is set before the thread starts so that later instantiateItem calls cannot
		// launch a second fetch.
		retained.loadingNextPackage = true;

		Thread thread = new Thread(new PeopleLoader());
		thread.start();
	}

	/**
	 * Load a list of people
	 */
	private class PeopleLoader implements Runnable {
		/**
		 * Run Thread
		 */
		public void run() {

			// set the page counter if needed
			if (retained.isFriendRequests)
				retained.PAGE_PEOPLE = retained.peopleList.size() / PAGE_SIZE + 1;
			else
				retained.PAGE_PEOPLE = retained.peopleKeysList.size() / PAGE_SIZE + 1;

			// PAGE_PEOPLE above is the next 1-based page: 30 loaded keys give 30/30+1 = 2, and 60
			// give 3. Only FRIENDS replaces this -1 default with a server total.
			int totalRecordsCount = -1;
			MembersList listGetter = new MembersList(_context);

			// A null type or an unmatched case yields a null batch, so the handler only clears the
			// loading flag.
			if (retained.listType != null) {
				switch (retained.listType) {
					case WHOS_AROUND:
						tempList = listGetter.getWhosAround(PAGE_SIZE, retained.PAGE_PEOPLE);
						break;
					case PROFILE_VIEWS:
						tempList = listGetter.getProfileViews(PAGE_SIZE, retained.PAGE_PEOPLE);
						break;
					case MY_SELECTIONS:
						tempList = listGetter.getMeetMySelections(PAGE_SIZE, retained.PAGE_PEOPLE);
						break;
					case SELECTED_ME:
						tempList = listGetter.getMeetSelectedMe(PAGE_SIZE, retained.PAGE_PEOPLE);
						break;
					case MATCHES:
						tempList = listGetter.getMeetMatches(PAGE_SIZE, retained.PAGE_PEOPLE);
						break;
					case FRIENDS:
						MembersList.MembersData data = listGetter.getFriendsData(PAGE_SIZE, retained.PAGE_PEOPLE);
						tempList = data.listPage;
						totalRecordsCount = data.totalRecordsCount;
						break;
					case FRIEND_REQUESTS:
						tempList = listGetter.getFriendRequests(PAGE_SIZE, retained.PAGE_PEOPLE);
						break;
					default:
						tempList = null;
						break;
				}
			} else
				tempList = null;

			// A null or empty batch leaves peopleRecordCount as it was. A short batch, such as 12,
			// stops later prefetches through the >= PAGE_SIZE check in instantiateItem.
			if (tempList != null && tempList.size() > 0) {
				retained.peopleRecordCount = tempList.size();

				if (!retained.isFriendRequests) {
					retained.totalRecordsCount = totalRecordsCount;
				}
			}
			// peopleHandler is built when addPeople constructs this runnable on the UI thread, so
			// handleMessage runs there and may touch the adapter.
			peopleHandler.sendEmptyMessage(0);
		}

		/**
		 * Handler of loaded people page
		 */
		private Handler peopleHandler = new Handler() {
			/**
			 * Refresh the pager with the loaded people
			 */
			public void handleMessage(Message msg) {
				// Cleared whether or not anything arrived, which allows the next prefetch.
				retained.loadingNextPackage = false;

				if (tempList != null && tempList.size() > 0) {
					if (!retained.isFriendRequests) {
						// Normal mode keeps only member keys; friend-request mode keeps whole
						// Persons because it needs their contact_key.
						ArrayList<Integer> memberKeys = new ArrayList<Integer>();
						for (int i = 0; i < tempList.size(); i++) {
							memberKeys.add(tempList.get(i).member_key());
						}
						retained.peopleKeysList.addAll(memberKeys);
					} else {
						retained.peopleList.addAll(tempList);
					}
					// addAll has already copied the elements, so clearing the shared batch leaves
					// the retained lists intact.
					tempList.clear();
					// Because getItemPosition returns POSITION_NONE, this rebuilds every live
					// page, not only the new ones.
					pagingAdapter.notifyDataSetChanged();
				}
			}
		};
	}

	/**
	 * Add friend thread
	 */
	private class FriendRequestThread implements Runnable {
		int toMemberKey, notificationKey;

		/**
		 * Set parameters
		 * 
		 * @param to_member_key
		 * @param notification_key
		 */
		public FriendRequestThread(int to_member_key, int notification_key) {
			toMemberKey = to_member_key;
			notificationKey = notification_key;
		}

		/**
		 * Run thread
		 */
		public void run() {
			// Builds its own preferences and connector under a separate tag instead of using the
			// fragment's.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);

			WaynConnector wayn = new WaynConnector(prefs, "common_friend_request");

			// Acts as the current member; a zero notification key sends a request, and a nonzero
			// one answers it.
			Member myMember = new Member(wayn.member_key(), wayn.api, false);
			myMember.addFriend(toMemberKey, notificationKey);
			// FriendRequestHandler was created on the UI thread by friendRequest or
			// friendRequestAccept, so the navigation in handleMessage runs there.
			FriendRequestHandler.sendEmptyMessage(0);
		}

		/**
		 * Handler called after the request was sent
		 */
		private Handler FriendRequestHandler = new Handler() {
			/**
			 * Handle friend request answer
			 */
			public void handleMessage(Message msg) {
				// Only answering a request, not sending one, leaves this profile, if it is still shown.
				if (notificationKey != 0 && isAdded()) {
					// hide the current fragment
					fragmentSwitcher.setPreviousFragment();
				}
			}
		};
	}

	/**
	 * Add delete friend thread
	 */
	private class FriendDeleteThread implements Runnable {
		int friendMemberKey;

		/**
		 * 
		 * @param friend_member_key
		 */
		public FriendDeleteThread(int friend_member_key) {
			friendMemberKey = friend_member_key;
		}

		/**
		 * Run thread
		 */
		public void run() {
			// Uses the fragment's shared connector to remove the friendship on the server; the UI
			// was already updated by the caller.
			Member myMember = new Member(wayn.member_key(), wayn.api, false);
			myMember.deleteFriend(friendMemberKey);
			FriendRequestHandler.sendEmptyMessage(0);
		}

		/**
		 * Handler called after the friend was deleted
		 */
		private Handler FriendRequestHandler = new Handler() {
			public void handleMessage(Message msg) {
			}
		};
	}

	/**
	 * Thread to load member data
	 */
	private class MemberLoader implements Runnable {
		/**
		 * These fields start empty and are filled from the member JSON in the handler.
		 */
		String memberForename = "";
		String memberSurname = "";
		String memberAge = "";
		String memberSex = "";
		String memberTown = "";
		String memberCountry = "";

		int photosNumber = 0, albumsNumber = 0, currentPhotoKey = 0;
		JSONObject memberJson;
		int memberKey;
		View memberView;

		/**
		 * Default photo URL, replaced by profile_photo_thumb once the JSON parses.
		 */
		String profilePhotoURL = "http://static.photos.example/images/thumbs/nophoto-male.gif";

		/**
		 * Stays 0 for the two-argument constructor, which normal-mode pages use.
		 */
		int notificationKey = 0;

		/**
		 * Set parameters
		 * 
		 * @param member_key member key
		 * @param notification_key notification key
		 * @param view profile page
		 */
		public MemberLoader(int member_key, int notification_key, View view) {
			// Constructor for friend-request pages, which also need the notification key for the
			// accept and ignore buttons.
			memberKey = member_key;
			memberView = view;
			notificationKey = notification_key;
		}
		
		public MemberLoader(int member_key, View view) {
			memberKey = member_key;
			memberView = view;
		}

		/**
		 * Run thread
		 */
		public void run() {
			// get member data
			memberJson = wayn.api.getMember(memberKey, wayn.member_key());
			// memberJson is written on this worker thread before the message is sent;
			// MemberHandler was created on the UI thread in setMemberData, so the page is filled
			// there.
			MemberHandler.sendEmptyMessage(0);
		}

		/**
		 * Handler to process response
		 */
		private Handler MemberHandler = new Handler() {
			/**
			 * Fill the profile page with the member data
			 */
			public void handleMessage(Message msg) {

				// A null response goes to the else branch, which shows an error dialog whose
				// button returns to the previous fragment.
				if (memberJson != null && memberView != null) {
					try {
						// getString and getInt throw JSONException for a missing key; the
						// remaining fill is then skipped and the error is logged.
						profilePhotoURL = memberJson.getString("profile_photo_thumb");
						memberForename = memberJson.getString("member_forename");
						memberSurname = memberJson.getString("member_surname");
						memberAge = memberJson.getString("age");
						memberSex = memberJson.getString("member_sex");
						// Shared by all pages, so it holds the key of the most recently loaded
						// member. currentPhotoKey keeps this page's own value for the abuse
						// report and the Meet button.
						retained.memberProfilePhotoKey = memberJson.getInt("profile_photo_key");
						String genderMarker;
						// Any value other than "M", compared case-insensitively, is shown as
						// female with the pronoun "she".
						if (memberSex.equalsIgnoreCase("M")) {
							memberSex = "male";
							genderMarker = "he";
						} else {
							memberSex = "female";
							genderMarker = "she";
						}

						memberTown = memberJson.getString("member_town");
						memberCountry = memberJson.getString("member_country_name");
						photosNumber = memberJson.getInt("photos_number");
						albumsNumber = memberJson.getInt("folders_number");
						// A zero key disables the abuse report below and greys out Meet in
						// ButtonsLoader.
						currentPhotoKey = retained.memberProfilePhotoKey;

						LinearLayout abuseContainer = (LinearLayout) memberView.findViewById(R.id.abuse_container);
						if (abuseContainer != null) {
							// Darkens the icon while pressed and clears it on release or cancel;
							// returning false lets the click still fire.
							abuseContainer.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									ImageView abuseImage = (ImageView) v.findViewById(R.id.abuse_image);

									if (event.getAction() == MotionEvent.ACTION_DOWN)
										abuseImage.setColorFilter(Color.parseColor("#FF808080"));
									else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
										abuseImage.setColorFilter(null);

									return false;
								}
							});

							abuseContainer.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Stats.trackEvent(getActivity(), Stats.EventCategory.MEMBER_PROFILE, Stats.EventAction.CLICK, "report_abuse");

									// A report is offered only when this page's member has a
									// profile photo key.
									if (currentPhotoKey != 0) {
										WCommon.showMessageBox(getActivity(), true, "Report Abuse", "Are you sure?\n\nRemember, just because you don't like the photo it doesn't mean it is abusive.", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Stats.trackEvent(getActivity(), Stats.EventCategory.MEMBER_PROFILE, Stats.EventAction.CLICK, "report_abuse_confirmation");
												PhotoTools.reportAbuse(_context, wayn.member_key(), currentPhotoKey);
											}
										}, null);
									}
								}
							});
						}

						loadPhoto(memberView, profilePhotoURL);

						// Friend-request pages swap the default buttons for accept and ignore, and
						// skip both the status lookup and the profile-view registration.
						if (retained.isFriendRequests) {
							LinearLayout defaultContainer = (LinearLayout) memberView.findViewById(R.id.default_buttons_container);
							if (defaultContainer != null) {
								defaultContainer.setVisibility(View.GONE);

								LinearLayout requestContainer = (LinearLayout) memberView.findViewById(R.id.request_buttons_container);
								requestContainer.setVisibility(View.VISIBLE);

								Button acceptButton = (Button) memberView.findViewById(R.id.accept_request);
								WCommon.setMediumFont(acceptButton);
								acceptButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Stats.trackEvent(getActivity(), Stats.EventCategory.MEMBER_PROFILE, Stats.EventAction.CLICK, "friend_request_accepted");
										// Setting wasPeopleDeleted lets a FRIENDS predecessor
										// refresh; the request thread's handler then leaves this
										// profile.
										friendRequestAccept(memberKey, notificationKey);

										Toast.makeText(_context, memberForename + " has been added to your friends list", Toast.LENGTH_LONG).show();
										retained.wasPeopleDeleted = true;
									}
								});

								Button ignoreButton = (Button) memberView.findViewById(R.id.ignore_request);
								WCommon.setMediumFont(ignoreButton);
								ignoreButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Stats.trackEvent(getActivity(), Stats.EventCategory.MEMBER_PROFILE, Stats.EventAction.CLICK, "friend_request_ignored");
										// Negating the key marks an ignore, for example 57 → -57;
										// because it stays nonzero, the handler still navigates
										// back.
										friendRequestAccept(memberKey, -notificationKey);

										Toast.makeText(_context, "Friend request from " + memberForename + " has been removed", Toast.LENGTH_LONG).show();
										retained.wasPeopleDeleted = true;
									}
								});

								// Reveals the request button bar once its listeners are bound.
								toggleButtons(memberView);
							}
						} else {
							// Each page receives its own copies of the key, name and counts, so
							// later pages cannot overwrite them.
							Thread threadButtons = new Thread(new ButtonsLoader(memberKey, memberForename, genderMarker, photosNumber, albumsNumber, currentPhotoKey, memberView));
							threadButtons.start();

							// run profile viewed thread
							Thread profileViewedThread = new Thread(new ProfileViewedThread(memberKey));
							// Registers on the server that the current member viewed this profile.
							profileViewedThread.start();
						}

						TextView nameText = (TextView) memberView.findViewById(R.id.member_name);
						WCommon.setBoldFont(nameText);
						if (nameText != null) {
							// Shown as "forename surname, age".
							nameText.setText(memberForename + " " + memberSurname + ", " + memberAge);

							TextView locationText = (TextView) memberView.findViewById(R.id.member_location);
							WCommon.setVeryLightFont(locationText);
							// An empty town shows only the country; otherwise the text reads
							// "town, country".
							if (memberTown.length() == 0)
								locationText.setText(memberCountry);
							else
								locationText.setText(memberTown + ", " + memberCountry);

							toggleLocation(memberView);
						}
					} catch (JSONException e) {
						// Parsing failures are reported both to analytics and to the local log.
						Stats.trackException(getActivity(), e, "error_loading_member_data", false);
						logger.writeError("Cant load member data - " + logger.stackTraceToString(e));
					}
				} else {
					try {
						// Any exception raised while reporting or showing the error dialog is
						// ignored.
						Stats.trackEvent(getActivity(), Stats.EventCategory.MEMBER_PROFILE, Stats.EventAction.CONNECTION, "error_loading_member_data");
						logger.writeError("Cant load member data");
						WCommon.showMessageBox(getActivity(), false, "", "Sorry, there was error processing your request. Please try again.", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								fragmentSwitcher.setPreviousFragment();
							}
						}, null);
					} catch (Exception e) {
					}
				}
			}
		};
	}

	/**
	 * Thread for updating location and buttons data
	 */
	private class ButtonsLoader implements Runnable {
		/**
		 * Per-page values are captured at construction, so the listeners below act on this member
		 * only.
		 */
		final int contactMemberKey;
		final String contactMemberName;
		final String contactGenderText;
		/**
		 * friendStatus is "Y", "P" or anything else (treated as not friends); meetStatus "Y" or
		 * "M" shows Meet as on, while "N" or "" allows adding.
		 */
		String friendStatus = "", meetStatus = "";
		// each page keeps its own listeners and sets them on its own buttons
		View.OnClickListener meetClickListener = null;
		View.OnClickListener addFriendClickListener = null;
		View.OnClickListener addFriendPendingClickListener = null;
		View memberView;
		int photosNumber;
		int albumsNumber;
		int profilePhotoKey;

		/**
		 * Constructor to set up thread
		 * 
		 * @param contact_member_key contact key
		 * @param contact_member_name contact name
		 * @param gender_text contact gender pronoun (he or she)
		 * @param view profile view element
		 */
		public ButtonsLoader(int contact_member_key, String contact_member_name, String gender_text, int photosNum, int albumsNum, int photoKey, View view) {
			contactMemberKey = contact_member_key;
			contactMemberName = contact_member_name;
			contactGenderText = gender_text;
			memberView = view;
			photosNumber = photosNum;
			albumsNumber = albumsNum;
			profilePhotoKey = photoKey;
		}

		/**
		 * Click listener - Meet
		 */
		public void setMeetClick() {
			// Re-applies the stored meet listener; the dialog cancel paths call this.
			LinearLayout meetButton = (LinearLayout) memberView.findViewById(R.id.member_meet_btn_container);
			meetButton.setOnClickListener(meetClickListener);
		}

		/**
		 * Click listener - Add friend
		 */
		public void setAddFriendClick() {
			// Re-applies the add-friend listener, used after removing a friend and after
			// cancelling the no-photo dialog.
			LinearLayout friendButton = (LinearLayout) memberView.findViewById(R.id.member_friend_btn_container);
			friendButton.setOnClickListener(addFriendClickListener);
		}

		/**
		 * Run thread
		 */
		public void run() {
			try {
				// A null response is treated as neither friends nor selected ("N"/"N").
				JSONObject connectionJson = wayn.api.getFriendsCheckConnection(wayn.member_key(), contactMemberKey);

				if (connectionJson != null) {
					friendStatus = connectionJson.getString("isfriend");
					meetStatus = connectionJson.getString("meetStatus");
				} else {
					friendStatus = "N";
					meetStatus = "N";
				}

				// ButtonsHandler was created on the UI thread inside MemberHandler, so the buttons
				// are bound there.
				ButtonsHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Handler to process response
		 */
		private Handler ButtonsHandler = new Handler() {
			/**
			 * Handle answer
			 */
			public void handleMessage(Message msg) {
				// toggle message button
				LinearLayout messagesButton = (LinearLayout) memberView.findViewById(R.id.member_message_btn_container);

				// The whole button setup is skipped if the page layout has no message button.
				if (messagesButton != null) {
					TextView messageText = (TextView) memberView.findViewById(R.id.member_message_text);
					WCommon.setLightFont(messageText);

					ImageView messagesImg = (ImageView) memberView.findViewById(R.id.message_btn_img);
					messagesButton.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {

							if (event.getAction() == MotionEvent.ACTION_DOWN)
								messagesImg.setColorFilter(Color.parseColor("#FF808080"), PorterDuff.Mode.MULTIPLY);
							else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
								messagesImg.setColorFilter(null);

							return false;
						}
					});

					// bind action to open send message fragment
					messagesButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Stats.trackEvent(getActivity(), Stats.EventCategory.MEMBER_PROFILE, Stats.EventAction.CLICK, "message_button");
							// save data and open the fragment
							Bundle extras = MessagesTools.getMessageComposeBundle(Messages.MESSAGE_ACTION.NEW, 0, contactMemberKey, contactMemberName, "");

							// State is saved to the activity first so that returning rebuilds this
							// list.
							saveDataToActivity(generateSaveState());
							fragmentSwitcher.showMessageCompose(extras);
						}
					});

					// toggle friend button
					LinearLayout friendButton = (LinearLayout) memberView.findViewById(R.id.member_friend_btn_container);
					TextView friendText = (TextView) memberView.findViewById(R.id.member_friend_text);
					WCommon.setLightFont(friendText);

					final ImageView friendImg = (ImageView) memberView.findViewById(R.id.addfriend_btn_img);

					// Informational only; it reminds the user that the request awaits approval.
					addFriendPendingClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Stats.trackEvent(getActivity(), Stats.EventCategory.MEMBER_PROFILE, Stats.EventAction.CLICK, "pending_request_button");
							WCommon.showMessageBox(getActivity(), false, "Friend request pending", "You will see " + contactMemberName + " in your Friends list once " + contactGenderText + " approves your request", null, null);
						}
					};

					// Requires a profile photo first. On success it switches this button to the
					// pending image and listener before the background request finishes.
					addFriendClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Stats.trackEvent(getActivity(), Stats.EventCategory.MEMBER_PROFILE, Stats.EventAction.CLICK, "add_friend_button");
							if (!hasProfilePhoto()) {
								WCommon.showMessageBox(getActivity(), true, "", "You must add a profile photo before you can add Friend", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Stats.trackEvent(getActivity(), Stats.EventCategory.MEMBER_PROFILE, Stats.EventAction.CLICK, "add_friend_no_photo_dialog_upload");
										WCommon.showPhotoUpload(_context, getActivity().getIntent(), true, false);
									}
								}, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Stats.trackEvent(getActivity(), Stats.EventCategory.MEMBER_PROFILE, Stats.EventAction.CLICK, "add_friend_no_photo_dialog_cancel");
										setAddFriendClick();
									}
								});
							} else {
								// v is the friend button, so later taps show the pending notice.
								v.setOnClickListener(addFriendPendingClickListener);
								friendImg.setImageResource(R.drawable.button_addfriend_pending);
								friendRequest(contactMemberKey);

								WCommon.showMessageBox(getActivity(), false, "Friend request sent successfully!", "You will see " + contactMemberName + " in your Friends list once " + contactGenderText + " approves your request.", null, null);
							}
						}
					};

					// For existing friends the button reads "Friend", and a tap offers removal.
					if (friendStatus.equalsIgnoreCase("Y")) {
						friendImg.setImageResource(R.drawable.button_addfriend_on);
						friendText.setText("Friend");

						friendButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Stats.trackEvent(getActivity(), Stats.EventCategory.MEMBER_PROFILE, Stats.EventAction.CLICK, "remove_friend");
								WCommon.showMessageBox(getActivity(), true, "", "Would you like to remove " + contactMemberName + " from your friends list?", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Stats.trackEvent(getActivity(), Stats.EventCategory.MEMBER_PROFILE, Stats.EventAction.CLICK, "remove_friend_confirmation");
										// The button is reverted to "Add Friend" immediately while
										// the delete runs in the background; the page rebuild
										// follows from notifyDataSetChanged.
										friendImg.setImageResource(R.drawable.button_addfriend_off);
										friendText.setText("Add Friend");

										setAddFriendClick();

										retained.wasPeopleDeleted = true;

										Thread threadDelete = new Thread(new FriendDeleteThread(contactMemberKey));
										threadDelete.start();

										Toast.makeText(_context, contactMemberName + " has been removed from your friends list", Toast.LENGTH_SHORT).show();
										pagingAdapter.notifyDataSetChanged();
									}
								}, null);
							}
						});
					} else {
						// "P" shows the pending image; any other status binds the add-friend
						// listener.
						if (friendStatus.equalsIgnoreCase("P")) {
							friendImg.setImageResource(R.drawable.button_addfriend_pending);
							friendButton.setOnClickListener(addFriendPendingClickListener);
						} else
							friendButton.setOnClickListener(addFriendClickListener);
					}

					friendButton.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {

							if (event.getAction() == MotionEvent.ACTION_DOWN)
								friendImg.setColorFilter(Color.parseColor("#FF808080"), PorterDuff.Mode.MULTIPLY);
							else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
								friendImg.setColorFilter(null);

							return false;
						}
					});

					// toggle meet button
					final LinearLayout meetButton = (LinearLayout) memberView.findViewById(R.id.member_meet_btn_container);
					TextView meetText = (TextView) memberView.findViewById(R.id.member_meet_text);
					WCommon.setLightFont(meetText);

					final ImageView meetImg = (ImageView) memberView.findViewById(R.id.meet_btn_img);
					// Both "Y" and "M" show the Meet icon as on.
					if (meetStatus.equalsIgnoreCase("Y") || meetStatus.equalsIgnoreCase("M"))
						meetImg.setImageResource(R.drawable.button_meet_on);

					meetClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Stats.trackEvent(getActivity(), Stats.EventCategory.MEMBER_PROFILE, Stats.EventAction.CLICK, "meet_button");
							if (!hasProfilePhoto()) {
								WCommon.showMessageBox(getActivity(), true, "", "You must add a profile photo before you can use the Meet People service", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Stats.trackEvent(getActivity(), Stats.EventCategory.MEMBER_PROFILE, Stats.EventAction.CLICK, "meet_button_no_photo_dialog_upload");
										WCommon.showPhotoUpload(_context, getActivity().getIntent(), true, false);
									}
								}, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Stats.trackEvent(getActivity(), Stats.EventCategory.MEMBER_PROFILE, Stats.EventAction.CLICK, "meet_button_no_photo_dialog_cancel");
										setMeetClick();
									}
								});
							} else if (meetStatus.equalsIgnoreCase("N") || meetStatus.equalsIgnoreCase("")) {
								// The local status is updated so the next tap takes the opposite
								// branch.
								meetStatus = "Y";

								meetImg.setImageResource(R.drawable.button_meet_on);
								WCommon.setMeet(getActivity(), contactMemberKey, "Y");

								WCommon.showMessageBox(getActivity(), true, "", contactMemberName + " has been added to your selection. Meet more people like " + contactMemberName + "?", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Stats.trackEvent(getActivity(), Stats.EventCategory.MEMBER_PROFILE, Stats.EventAction.CLICK, "meet_more_people_dialog_accept");
										// Accepting leaves this screen for the meet-people screen.
										fragmentSwitcher.showMeetPeople();
									}
								}, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Stats.trackEvent(getActivity(), Stats.EventCategory.MEMBER_PROFILE, Stats.EventAction.CLICK, "meet_more_people_dialog_cancel");
										setMeetClick();
									}
								});

							} else {
								WCommon.showMessageBox(getActivity(), true, "", "Would you like to remove " + contactMemberName + " from your selection?", new DialogInterface.OnClickListener() {
									// do something when the button is clicked
									public void onClick(DialogInterface dialog, int which) {
										Stats.trackEvent(getActivity(), Stats.EventCategory.MEMBER_PROFILE, Stats.EventAction.CLICK, "remove_meet_dialog_accept");
										meetStatus = "N";

										meetImg.setImageResource(R.drawable.button_meet_off);
										WCommon.setMeet(getActivity(), contactMemberKey, "R");
									}
								}, new DialogInterface.OnClickListener() {
									// do something when the button is clicked
									public void onClick(DialogInterface dialog, int which) {
										Stats.trackEvent(getActivity(), Stats.EventCategory.MEMBER_PROFILE, Stats.EventAction.CLICK, "remove_meet_dialog_cancel");
										setMeetClick();
									}
								});
							}
						}
					};

					RelativeLayout photosButton = (RelativeLayout) memberView.findViewById(R.id.member_photos_btn_container);

					TextView photosText = (TextView) memberView.findViewById(R.id.member_photos_text);
					WCommon.setLightFont(photosText);

					final ImageView photosImg = (ImageView) memberView.findViewById(R.id.photos_btn_img);

					photosButton.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {

							if (event.getAction() == MotionEvent.ACTION_DOWN)
								photosImg.setColorFilter(Color.parseColor("#FF808080"), PorterDuff.Mode.MULTIPLY);
							else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
								photosImg.setColorFilter(null);

							return false;
						}
					});

					// bind action to open photos fragment
					photosButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Stats.trackEvent(getActivity(), Stats.EventCategory.MEMBER_PROFILE, Stats.EventAction.CLICK, "show_photos");
							// save data and open the fragment

							if (albumsNumber > 1) {
								// More than one album opens the album list; otherwise one "All
								// photos" album (key 0, type "A") opens, sized to photosNumber.
								Bundle extras = new Bundle();
								extras.putInt("owner_key", contactMemberKey);

								saveDataToActivity(generateSaveState());
								fragmentSwitcher.showPhotoAlbums(extras);
							} else {
								Bundle extras = new Bundle();
								extras.putInt("album_key", 0);
								extras.putInt("owner_key", contactMemberKey);
								extras.putString("album_name", "All photos");
								extras.putString("album_type", "A");
								extras.putInt("album_size", photosNumber);

								saveDataToActivity(generateSaveState());
								fragmentSwitcher.showPhotoAlbum(extras);
							}
						}
					});

					TextView photosCounter = (TextView) memberView.findViewById(R.id.photos_button_counter);

					// The counter shows one less than the photo count, so 5 photos show "4"; with
					// 0 or 1 it is hidden but keeps its layout space.
					if (photosNumber > 1) {
						photosCounter.setText(WCommon.getNumberStringValue(photosNumber - 1));
						photosCounter.setVisibility(View.VISIBLE);
					} else
						photosCounter.setVisibility(View.INVISIBLE);

					// Meet is active only when the member has a profile photo and is not already a
					// friend; otherwise the icon and text are greyed and no meet listener is bound
					// here.
					if (profilePhotoKey != 0 && !friendStatus.equalsIgnoreCase("Y")) {
						meetButton.setOnClickListener(meetClickListener);

						meetButton.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN)
									meetImg.setColorFilter(Color.parseColor("#FF808080"), PorterDuff.Mode.MULTIPLY);
								else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
									meetImg.setColorFilter(null);

								return false;
							}
						});
					} else {
						meetImg.setColorFilter(Color.parseColor("#FF808080"), PorterDuff.Mode.MULTIPLY);
						meetText.setTextColor(Color.parseColor("#FF808080"));
					}

					// Reveals the button bar once every listener is bound.
					toggleButtons(memberView);
				}
			}
		};
	}

	/**
	 * Register the profile view on the server
	 */
	private class ProfileViewedThread implements Runnable {
		int profileOwnerKey;

		/**
		 * Set parameters
		 * 
		 * @param profile_owner_key
		 */
		public ProfileViewedThread(int profile_owner_key) {
			profileOwnerKey = profile_owner_key;
		}

		/**
		 * Start thread
		 */
		public void run() {
			Hashtable<String, String> params = new Hashtable<String, String>();
			// Both keys go as strings: the viewer's member key and the viewed profile's owner key.
			params.put("member_key", String.valueOf(wayn.member_key()));
			params.put("owner_key", String.valueOf(profileOwnerKey));

			// Records the view through the MemberAddProfileView call and logs the raw response.
			String respo = wayn.api.createSnapshot("MemberAddProfileView", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
			Log.i("respo", respo);
		}
	}

	/**
	 * ViewPager Adapter
	 */
	private class peoplePagerAdapter extends PagerAdapter {

		/**
		 * The context argument is not kept; pages inflate from the fragment's _context.
		 */
		public peoplePagerAdapter(Context context) {

		}

		@Override
		public int getCount() {

			// The count follows the active list: Persons in friend-request mode, otherwise member
			// keys.
			if (retained.isFriendRequests)
				return retained.peopleList.size();
			else
				return retained.peopleKeysList.size();
		}

		/**
		 * create item
		 */
		@Override
		public Object instantiateItem(View collection, int position) {

			View profile = LayoutInflater.from(_context).inflate(R.layout.item_profile, null);
			((ViewPager) collection).addView(profile, 0);
			// Starts this page's member fetch right away, so each creation or rebuild issues a new
			// request.
			setMemberData(position, profile);

			// Prefetches when fewer than ten items remain and the last batch was full. With 30
			// keys, position 21 leaves 9 and fetches page 2, while position 20 leaves 10 and does
			// not.
			if (!retained.loadingNextPackage) {
				int itemsLeft = 0;
				if (retained.isFriendRequests)
					itemsLeft = retained.peopleList.size() - position;
				else
					itemsLeft = retained.peopleKeysList.size() - position;

				if (itemsLeft < 10 && retained.peopleRecordCount >= PAGE_SIZE) {
					addPeople();
				}
			}

			return profile;
		}

		/**
		 * Release the page's bitmap and remove its view
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void destroyItem(View collection, int position, Object object) {
			// Finds this page's photo through the position tag that setMemberData set.
			ImageView photoView = (ImageView) rootView.findViewWithTag(Integer.valueOf(position));

			if (photoView != null) {
				Bitmap bm = null;
				try {
					// Exceptions while reading the drawing cache are ignored, leaving bm null.
					bm = photoView.getDrawingCache();
				} catch (Exception e) {
				}

				// The image is detached before recycling so the view never draws a recycled
				// bitmap.
				photoView.setImageBitmap(null);
				if (bm != null) {
					bm.recycle();
					Log.i("PREVIEW PAGE", "previous bitmap recycle");
				}

				photoView.destroyDrawingCache();
				photoView.invalidate();
				Runtime.getRuntime().gc();

				View view = (View) object;

				((ViewPager) collection).removeView(view);
			}

		}

		/**
		 * Check if view is created from object
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are matched by identity with the view returned from instantiateItem.
			return view == ((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved; the position comes from retained.inListPosition instead.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public int getItemPosition(Object object) {
			// Makes every notifyDataSetChanged destroy and recreate all live pages, so their
			// member data is fetched again.
			return POSITION_NONE;
		}
	}

	@Override
	public Bundle fragmentWillBeRemovedFromManager() {
		Bundle retVal = null;

		// delete the stored retained fragment
		if (getRetainedFragment() != null) {
			FragmentManager fm = getFragmentManager();
			// commitAllowingStateLoss lets the removal go through even after the activity has
			// saved its state.
			fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
		}

		if (retained.predecessor != null) {
			switch (retained.predecessor) {
				case FRIENDS:
					retVal = new Bundle();
					retVal.putBoolean("need_to_refresh", retained.wasPeopleDeleted);
					break;
				default:
					break;
			}
		}

		return retVal;
	}
}
