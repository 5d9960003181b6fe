/*
 * Shows one photo with its owner's name and note, plus three progress bars counting the "yes",
 * "maybe" and "no" rates it has received, and lets the signed-in member add, change or remove
 * their own rate. All screen data lives in a RetainedDataObject, created only when the data
 * fragment is new and otherwise fetched back with saved(). Its background tasks fetch the rate
 * list, bucket each rate (above 4 green, exactly 4 gray, anything lower red), switch the state and
 * ask the fragment to redraw. Each bar then animates from zero to its total. Rating goes through
 * setRate, which deletes any old rate, posts the new one when it is above zero, and reloads the
 * list so bars and badges follow the server.
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.torlarel.android.WaynMeetPeople.lib.OpenApiReader;
import com.torlarel.android.WaynMeetPeople.lib.Rate;
import com.torlarel.android.WaynMeetPeople.lib.Stats;
import com.torlarel.android.WaynMeetPeople.lib.WCommon;
import com.torlarel.android.WaynMeetPeople.lib.WaynConnector;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rate values 5, 4 and 3 are sent by the three buttons; 0 is sent to remove a rate.
 */
public class RatesBarsFragment extends WaynFragment
{
	/**
	 * One tag serves as both the retained-fragment tag and the data save tag, so both lookups use
	 * the same key.
	 */
	private static final String retainedFragmentTag = "RatesBarsFragmentRetainedTag";

	/**
	 * Each bar's animation keeps looping while the elapsed time is at most this, sleeping 10 ms
	 * between steps.
	 */
	public static final int RATE_BAR_PROGRESS_ANIMATION_TIME_MS = 500;


	/**
	 * Built from the activity in onCreateView and used by photoLoad to fetch the photo.
	 */
	AQuery listAq;
	/**
	 * The signed-in member's key, read from preferences in onCreateView; doRate compares it with
	 * the photo owner's key.
	 */
	int memberKey;
	private RetainedDataObject retained;

	/**
	 * LOADING_RATES hides the bars and shows the loader overlay; RATES shows the bars and hides
	 * the overlay.
	 */
	public enum State
	{
		RATES,
		LOADING_RATES
	};

	@Override
	public String getFragmentTitle()
	{
		return "Rates";
	}

	@Override
	public String getRetainedFragmentTag() {
		return retainedFragmentTag;
	}

	@Override
	public String getDataSaveTag()
	{
		return retainedFragmentTag;
	}

	/**
	 * Returns null because all screen state is held in the retained object rather than in a
	 * Bundle.
	 */
	@Override
	public Bundle generateSaveState() {
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Arguments are read and the fetch is started only on first creation; otherwise the
		// existing object is reused, so tasks still running keep writing into the same instance
		// the new fragment reads.
		if (isDataFragmentJustCreated()) {
			retained = new RetainedDataObject();
			setSaveObject(retained);
			Bundle extras = getArguments();
			if (extras != null)
			{
				retained.previousScreenState = extras.getBundle("preview_state");
				retained.photoKey = extras.getInt("photo_key");
				retained.photoOwnerKey = extras.getInt("photo_owner_key");
				retained.photoUrl=extras.getString("photo_url");
				retained.photoOwnerName = extras.getString("owner_name");
				retained.photoNote = extras.getString("photo_note");
				retained.photoIndex = extras.getInt("item_index");
				// galleryIndex falls back to -1 when the argument is absent, while the other ints
				// fall back to 0; a photoKey of 0 makes doRate ignore every rating click.
				retained.galleryIndex = extras.getInt("in_gallery_index", -1);
			}
			// Runs after onCreateView in the fragment lifecycle, so the refreshViews call inside
			// loadRates finds an inflated view.
			retained.loadRates();
		}
		else
			retained = (RetainedDataObject)saved();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		WaynConnector wayn=new WaynConnector(sharedPreferences, "rates_bars");

		memberKey = wayn.member_key();
		listAq = new AQuery(getActivity());
		
		View view = inflater.inflate(R.layout.rates_bars_fragment, null);

		ImageButton rateYesButton = (ImageButton)view.findViewById(R.id.rate_button_yes);
		rateYesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Stats.trackEvent(getActivity(), Stats.EventCategory.RATES_BARS, Stats.EventAction.CLICK, "rate_yes");
				// Sending 5 puts the rate in the green bucket (above 4) when the list is counted
				// again after the reload.
				doRate(retained.photoKey, 5);
			}
		});

		ImageButton rateMaybeButton = (ImageButton)view.findViewById(R.id.rate_button_maybe);
		rateMaybeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Stats.trackEvent(getActivity(), Stats.EventCategory.RATES_BARS, Stats.EventAction.CLICK, "rate_maybe");
				// Sending 4 puts the rate in the gray bucket, which needs exactly 4.
				doRate(retained.photoKey, 4);
			}
		});

		ImageButton rateNoButton = (ImageButton)view.findViewById(R.id.rate_button_no);
		rateNoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Stats.trackEvent(getActivity(), Stats.EventCategory.RATES_BARS, Stats.EventAction.CLICK, "rate_no");
				// Sending 3 puts the rate in the red bucket, which takes every value below 4.
				doRate(retained.photoKey, 3);
			}
		});

		// The remove badges sit next to the buttons, and refreshViews shows at most one of them;
		// each one opens the same confirmation, since a member holds only one rate per photo.
		ImageButton rateYesBadge = (ImageButton)view.findViewById(R.id.rate_button_yes_remove);
		rateYesBadge.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Stats.trackEvent(getActivity(), Stats.EventCategory.RATES_BARS, Stats.EventAction.CLICK, "remove_rate_yes");
				removeRateClick();
			}
		});

		ImageButton rateMaybeBadge = (ImageButton)view.findViewById(R.id.rate_button_maybe_remove);
		rateMaybeBadge.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Stats.trackEvent(getActivity(), Stats.EventCategory.RATES_BARS, Stats.EventAction.CLICK, "remove_rate_maybe");
				removeRateClick();
			}
		});

		ImageButton rateNoBadge = (ImageButton)view.findViewById(R.id.rate_button_no_remove);
		rateNoBadge.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Stats.trackEvent(getActivity(), Stats.EventCategory.RATES_BARS, Stats.EventAction.CLICK, "remove_rate_no");
				removeRateClick();
			}
		});


		// Tapping any of the three count labels opens the full list of rates for this photo.
		TextView rateYesText = (TextView)view.findViewById(R.id.rate_yes_text);
		rateYesText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Stats.trackEvent(getActivity(),Stats.EventCategory.RATES_BARS, Stats.EventAction.CLICK, "go_to_rates_from_yes");
				goToRatesList();
			}
		});

		// gray text is for status "maybe"
		TextView rateMaybeText = (TextView)view.findViewById(R.id.rate_maybe_text);
		rateMaybeText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Stats.trackEvent(getActivity(),Stats.EventCategory.RATES_BARS, Stats.EventAction.CLICK, "go_to_rates_from_maybe");
				goToRatesList();
			}
		});

		// red text is for status "no"
		TextView rateNoText = (TextView)view.findViewById(R.id.rate_no_text);
		rateNoText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Stats.trackEvent(getActivity(),Stats.EventCategory.RATES_BARS, Stats.EventAction.CLICK, "go_to_rates_from_no");
				goToRatesList();
			}
		});

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Stats.trackView(getActivity(),"RatesBars");
		// Redraws on every start, so a view built after recreation shows whatever state the
		// retained object already holds.
		refreshViews();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	public void refreshViews() {
		View view = getView();

		// photo
		ImageView photoObject=(ImageView)view.findViewById(R.id.rates_photo);

		if (retained.photoUrl!=null)
		{
			Display display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int displayWidth = display.getWidth();
			int displayHeight = display.getHeight();
			// The larger display dimension becomes the requested image width; for a 480x800
			// display that is 800.
			int photoSize=displayWidth;
			if (displayHeight>displayWidth) photoSize=displayHeight;

			// On displays at least 800 pixels tall, the photo container is fixed at 400 pixels
			// high; layout params take raw pixels, not dp.
			if (displayHeight>=800)
			{
				RelativeLayout photoContainerObject=(RelativeLayout)view.findViewById(R.id.rates_photo_container);
				ViewGroup.LayoutParams params = photoContainerObject.getLayoutParams();
				params.height=400;
				photoContainerObject.setLayoutParams(params);
			}

			// Any exception from starting the load is swallowed, so the name, note, bars and
			// badges below are still filled in.
			try {
				photoLoad(retained.photoUrl, photoObject, 0, photoSize);
			} catch (Exception e) {
			}

		}

		TextView onwerNameObject=(TextView)view.findViewById(R.id.photo_member_name);
		onwerNameObject.setText(retained.photoOwnerName);

		TextView noteObject=(TextView)view.findViewById(R.id.photo_note);
		// The note is parsed as HTML, so markup in it is rendered rather than shown as text.
		noteObject.setText(Html.fromHtml(retained.photoNote));

		LinearLayout layoutContainer = (LinearLayout)view.findViewById(R.id.rates_scroll_container);
		LinearLayout layoutProgressOverlay = (LinearLayout)view.findViewById(R.id.loader);



		switch (retained.state) {
			case RATES:
				layoutContainer.setVisibility(View.VISIBLE);
				layoutProgressOverlay.setVisibility(View.INVISIBLE);

				// Maxima are set before progress because ProgressBar clamps progress to the
				// current max; the other order could cut a new value short against an old, smaller
				// max.
				setProgressBarMax(RetainedDataObject.BarType.GREEN);
				setProgressBarMax(RetainedDataObject.BarType.GRAY);
				setProgressBarMax(RetainedDataObject.BarType.RED);

				// Sets each bar to its current animated value, which is 0 until the animation
				// tasks start moving it.
				setProgressBarProgress(RetainedDataObject.BarType.GREEN, view);
				setProgressBarProgress(RetainedDataObject.BarType.GRAY, view);
				setProgressBarProgress(RetainedDataObject.BarType.RED, view);

				setProgressBarRateText(RetainedDataObject.BarType.GREEN, view);
				setProgressBarRateText(RetainedDataObject.BarType.GRAY, view);
				setProgressBarRateText(RetainedDataObject.BarType.RED, view);

				break;
			case LOADING_RATES:
				layoutContainer.setVisibility(View.INVISIBLE);
				layoutProgressOverlay.setVisibility(View.VISIBLE);
				break;
		}

		// badges
		ImageButton rateYesBadge = (ImageButton)view.findViewById(R.id.rate_button_yes_remove);
		ImageButton rateMaybeBadge = (ImageButton)view.findViewById(R.id.rate_button_maybe_remove);
		ImageButton rateNoBadge = (ImageButton)view.findViewById(R.id.rate_button_no_remove);

		// Uses the same thresholds as the counting loop, so the badge always marks the bar the
		// member's own rate was counted in.
		if (retained.isMyRateAvailable)
		{
			if (retained.myRateValue>4)
			{
				rateYesBadge.setVisibility(View.VISIBLE);
				rateMaybeBadge.setVisibility(View.GONE);
				rateNoBadge.setVisibility(View.GONE);
			}
			else if (retained.myRateValue==4)
			{
				rateYesBadge.setVisibility(View.GONE);
				rateMaybeBadge.setVisibility(View.VISIBLE);
				rateNoBadge.setVisibility(View.GONE);
			}
			else
			{
				rateYesBadge.setVisibility(View.GONE);
				rateMaybeBadge.setVisibility(View.GONE);
				rateNoBadge.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			rateYesBadge.setVisibility(View.GONE);
			rateMaybeBadge.setVisibility(View.GONE);
			rateNoBadge.setVisibility(View.GONE);
		}
	}

	/**
	 * Called from refreshViews with the view, and from the animation with null, through
	 * refreshProgressBarProgress.
	 */
	public void setProgressBarProgress(RetainedDataObject.BarType bar, View view) {
		// fall back to the fragment's own view when none is given
		if (view==null) view = getView();

		ProgressBar progressObject = null;
		// The enum has exactly three values and each case sets progressObject, so it is never left
		// null here.
		switch(bar) {
			case GREEN:
				progressObject = (ProgressBar)view.findViewById(R.id.rate_yes_progress);
				break;
			case GRAY:
				progressObject = (ProgressBar)view.findViewById(R.id.rate_maybe_progress);
				break;
			case RED:
				progressObject = (ProgressBar)view.findViewById(R.id.rate_no_progress);
				break;
		}

		// Uses the animated CURRENT value, not the total, so repeated calls during the animation
		// move the bar step by step.
		progressObject.setProgress(retained.getBarValue(bar, RetainedDataObject.BarValue.CURRENT));
	}

	public void setProgressBarMax(RetainedDataObject.BarType bar) {
		View view = getView();

		ProgressBar progressObject = null;
		switch(bar) {
			case GREEN:
				progressObject = (ProgressBar)view.findViewById(R.id.rate_yes_progress);
				break;
			case GRAY:
				progressObject = (ProgressBar)view.findViewById(R.id.rate_maybe_progress);
				break;
			case RED:
				progressObject = (ProgressBar)view.findViewById(R.id.rate_no_progress);
				break;
		}

		// Max is the number of rates in the list, so each bar shows its share; with 3 green out of
		// 5 rates, the green bar is three-fifths full.
		progressObject.setMax(retained.getBarValue(bar, RetainedDataObject.BarValue.MAX));
	}

	public void setProgressBarRateText(RetainedDataObject.BarType bar, View view) {
		TextView rateObject = null;
		switch(bar) {
			case GREEN:
				rateObject = (TextView)view.findViewById(R.id.rate_yes_text);
				break;
			case GRAY:
				rateObject = (TextView)view.findViewById(R.id.rate_maybe_text);
				break;
			case RED:
				rateObject = (TextView)view.findViewById(R.id.rate_no_text);
				break;
		}
		// The label shows the full total right away, while the bar itself is still animating
		// towards it.
		setRatesText(retained.getBarValue(bar, RetainedDataObject.BarValue.TOTAL), rateObject);
	}

	/**
	 * counter counts the failed attempts at the current width. Three attempts are made at one
	 * width (counter 0, 1, 2), and then the width is halved. For example 800 falls to 400, then
	 * 200, then 100; after three failures at 100 the half would be 50, which is under 100, so
	 * loading stops.
	 */
	public void photoLoad(final String url, final ImageView i, final int counter, final int width)
	{
		final AQuery aq=listAq.recycle(i);
		aq.id(i).image(url, false, false,width,0, new BitmapAjaxCallback()
		{
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status)
			{
				// AQuery's default handling runs first; the branches below then set the visibility
				// explicitly for success and failure.
				super.callback(url, iv, bm, status);

				if (bm!=null) 
				{
					iv.setImageBitmap(bm);
					iv.setVisibility(View.VISIBLE);
				}
				else 
				{
					iv.setVisibility(View.GONE);
					// Asks for garbage collection and recycles the AQuery target before trying
					// again.
					System.gc();
					aq.recycle(iv);
					Log.e("photo load faled",String.valueOf(iv.getTag()));

					if (counter>1)
					{
						// retry with a half-size image
						String tmp=String.valueOf(width);
						int half=width/2;
						// The width is also changed in the URL when it contains it followed by
						// "x", e.g. "800x" becomes "400x"; URLs without that pattern are retried
						// unchanged at the smaller requested width.
						if (url.contains(tmp+"x")) url=url.replace(tmp+"x", half+"x");

						Log.e("URL_button",url);

						if (half>=100)
						{
							System.gc();
							photoLoad(url, i, 0, half);
						}
					}
					else photoLoad(url, i, counter+1, width);
				}
			}
		});
	}
	//-------------------------------------------------------
	private void setRatesText(int ratesNumber, TextView textObject) 
	{
		// For example 0 gives "0 rates", 1 gives "1 rate" and 2 gives "2 rates".
		String text = ratesNumber + " rate";
		if (ratesNumber!=1) text+="s";
		textObject.setText(text);
	}


	//-------------------------------------------------------
	private void doRate(int photo_key,int rate)
	{
		// A photoKey of 0 or less, such as when no argument was given, makes the click do nothing.
		if (photo_key>0)
		{
			// Rating one's own photo is refused locally with a toast, so no request is sent.
			if (retained.photoOwnerKey==memberKey)
				Toast.makeText(getActivity(), "You can't rate your own photos", Toast.LENGTH_SHORT).show();
			else
				retained.setRate(photo_key, rate);
		}
	}

	//-------------------------------------------------------
	private void removeRateClick()
	{
		WCommon.showMessageBox(getActivity(), true, "", "Delete your rate for this photo?",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Stats.trackEvent(getActivity(),Stats.EventCategory.RATES_BARS, Stats.EventAction.CLICK, "remove_rate_confirmation");
						// Rate 0 goes through the same setRate path, and SetRateAsyncTask deletes
						// the rate but posts nothing new.
						doRate(retained.photoKey,0);
					}
				}, null);
	}

	//-------------------------------------------------------
	private void goToRatesList()
	{
		// Only the photo and owner keys are passed; the rates list screen is given nothing else.
		Bundle extras = new Bundle();
		extras.putInt("photo_key", retained.photoKey);
		extras.putInt("photo_owner_key", retained.photoOwnerKey);

		fragmentSwitcher.showRates(extras);
	}


	@Override
	public Bundle fragmentWillBeRemovedFromManager() {
		// Removes the retained data fragment with commitAllowingStateLoss, which does not throw if
		// the activity's state has already been saved.
		if (getRetainedFragment()!=null) {
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
		}
		Bundle ret = new Bundle();
		// The keys the opening wall reads for the item it opened this from
		ret.putBoolean("is_update_available",true);
		ret.putInt("index_to_update",retained.photoIndex);
		ret.putInt("in_gallery_index",retained.galleryIndex);
		ret.putBoolean("is_likes_update_available",true);
		ret.putBoolean("update_is_liked",retained.isMyRateAvailable);
		// The "likes" count is the yes total plus the maybe total, leaving out no; with 3 yes, 2
		// maybe and 4 no it is 5. update_is_liked is true for any rate of the member's own, a "no"
		// included.
		ret.putInt("update_likes_number",retained.greenRate.total + retained.grayRate.total);
		return ret;
	}


	/**
	 * Holds the photo details, the three bar counts, the member's own rate and the screen state,
	 * plus the tasks that load and change them.
	 */
	public static class RetainedDataObject extends RetainedObject {
		/**
		 * Starts as loading, so the first redraw shows the overlay rather than empty bars.
		 */
		public State state = State.LOADING_RATES;

		public enum BarType{GREEN,GRAY,RED};
		public enum BarValue{CURRENT,TOTAL,MAX};

		/**
		 * currentRate is the animated value drawn on the bar, total is the number of rates in this
		 * bucket, and max is the size of the whole list.
		 */
		public static class BarRate {
			public BarType type;
			public int currentRate;
			public int total;
			public int max;

			public BarRate(BarType type, int currentRate, int total, int max) {
				this.type = type;
				this.currentRate = currentRate;
				this.total = total;
				this.max = max;
			}
		}

		/**
		 * Zeroed bars let getBarValue answer before the first load finishes.
		 */
		private BarRate greenRate = new BarRate(BarType.GREEN,0,0,0);
		private BarRate grayRate = new BarRate(BarType.GRAY,0,0,0);
		private BarRate redRate = new BarRate(BarType.RED,0,0,0);

		/**
		 * Reads under lock() so the UI thread sees a consistent value while animation threads
		 * write currentRate.
		 */
		public int getBarValue(BarType barType, BarValue value) {
			synchronized (lock()) {
				int returnValue = 0;
				BarRate barRate = null;
				switch(barType) {
					case GREEN: barRate = greenRate;
						break;
					case GRAY: barRate = grayRate;
						break;
					case RED: barRate = redRate;
						break;
				}
				switch (value) {
					case CURRENT: returnValue = barRate.currentRate;
						break;
					case TOTAL: returnValue = barRate.total;
						break;
					case MAX: returnValue = barRate.max;
						break;
				}
				return returnValue;
			}
		}

		public String photoUrl;
		public String photoOwnerName;
		public String photoNote;
		public int photoKey;
		public int photoIndex, galleryIndex;
		public int photoOwnerKey;
		/**
		 * Set by the loader when one of the listed rates comes from the signed-in member;
		 * myRateValue is then that rate's value.
		 */
		public boolean isMyRateAvailable;
		public int myRateValue;
		public Bundle previousScreenState;

		/**
		 * Casts the target fragment to RatesBarsFragment, so the target must be one.
		 */
		public void refreshTargetViews() {
			((RatesBarsFragment)getTargetFragment()).refreshViews();
		}

		public void refreshProgressBarProgress(BarType bar) {
			((RatesBarsFragment)getTargetFragment()).setProgressBarProgress(bar, null);
		}

		/**
		 * The state is switched and the view redrawn before the request, so the loader shows at
		 * once; the connector is built from the application context's default preferences.
		 */
		public void loadRates() {
			state = State.LOADING_RATES;
			refreshTargetViews();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getTargetFragment().getActivity().getApplicationContext());
			WaynConnector connector=new WaynConnector(sp,"rates_bars");
			new RatesLoaderAsyncTask(connector).execute();
		}

		/**
		 * Follows the same order as loadRates; the reload after the rate change sets the state
		 * back to RATES.
		 */
		public void setRate(int photoKey, int rate) {
			state = State.LOADING_RATES;
			refreshTargetViews();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getTargetFragment().getActivity().getApplicationContext());
			WaynConnector connector=new WaynConnector(sp,"rates_bars");
			new SetRateAsyncTask(connector, photoKey, rate).execute();
		}

		public class RatesLoaderAsyncTask extends AsyncTask<Void, Void, ArrayList<Rate>> {

			private WaynConnector connector;

			public RatesLoaderAsyncTask(WaynConnector connector) {
				this.connector = connector;
			}

			@Override
			protected ArrayList<Rate> doInBackground(Void... voids) {
				// New zeroed bars on each load, so a reload after rating does not add onto the old
				// totals.
				greenRate = new BarRate(BarType.GREEN,0,0,0);
				grayRate = new BarRate(BarType.GRAY,0,0,0);
				redRate = new BarRate(BarType.RED,0,0,0);

				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("photo_key", String.valueOf(photoKey));

				String photosJSON = connector.api.createSnapshot("PhotosGetRates", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.ALL, params, null);

				ArrayList<Rate> tempList = new ArrayList<Rate>();

				JSONArray jRSArray;
				try {
					// When the response is not OK, or holds no array, the own-rate flags keep
					// their previous values and an empty list comes back, giving all bars a max of
					// 0.
					if (connector.api.isJSONResponseOK(photosJSON)) {
						jRSArray = connector.api.getJSONArrayFromRS(photosJSON);
						if (jRSArray != null) {
							isMyRateAvailable=false;
							myRateValue=0;
							JSONObject tmpJSONobject;
							for (int i = 0; i < jRSArray.length(); i++) {
								tmpJSONobject = jRSArray.getJSONObject(i);

								int owner_key = tmpJSONobject.getInt("member_key");
								String owner_forename = tmpJSONobject.getString("member_forename");
								String profile_photo = tmpJSONobject.getString("member_profile_photo");
								String rate_date = tmpJSONobject.getString("rate_date");
								int rate_value = tmpJSONobject.getInt("rate_value");

								tempList.add(new Rate(owner_key, owner_forename, profile_photo, rate_date, rate_value));

								// Bucketing matches the rate buttons: above 4 is green, exactly 4
								// is gray, and anything else, including 0 or negative values, is
								// red.
								if (rate_value>4) greenRate.total++;
								else if (rate_value==4) grayRate.total++;
								else redRate.total++;

								// If the member appears more than once in the list, myRateValue
								// keeps the last one read.
								if (owner_key==connector.member_key())
								{
									// this photo is rated by me
									isMyRateAvailable=true;
									myRateValue=rate_value;
								}
							}

							return tempList;
						}
					}
				} catch (JSONException e) {
					// On a JSON error, the list and the totals keep the rows already parsed before
					// the failing row.
					e.printStackTrace();
				}

				return tempList;
			}

			@Override
			protected void onPostExecute(ArrayList<Rate> result) {
				synchronized (lock()) {
					// Every bar gets the same max, equal to the sum of the three totals; with 10
					// rates, each bar's max is 10.
					int maxRates = result.size();

					greenRate.max = maxRates;
					grayRate.max = maxRates;
					redRate.max = maxRates;

					state = State.RATES;
					// Views are redrawn only when isActive() reports true; the counts are updated
					// either way and picked up by the next onStart.
					if (isActive())
						refreshTargetViews();

					// Each bar gets its own animation task, carrying its own BarRate instance.
					new RateAnimationAsyncTask().execute(greenRate);
					new RateAnimationAsyncTask().execute(grayRate);
					new RateAnimationAsyncTask().execute(redRate);
				}
			}
		}

		public class RateAnimationAsyncTask extends AsyncTask<BarRate, BarRate, Void> {

			@Override
			protected Void doInBackground(BarRate... barRate) {
				BarRate rate = barRate[0];

				long startTime = new Date().getTime();
				long animationTime = 0;
				while (animationTime <= RATE_BAR_PROGRESS_ANIMATION_TIME_MS) {
					// The multiplication and division run in long arithmetic before the double
					// conversion, so the fraction is dropped; with total 7 and 250 ms elapsed,
					// 1750 / 500 gives 3.
					double progress = (rate.total * animationTime) / RATE_BAR_PROGRESS_ANIMATION_TIME_MS;
					synchronized (lock()) {
						// The value is written and published only while active, under the same
						// lock that getBarValue reads with.
						if (isActive()) {
							rate.currentRate = (int)progress;
							publishProgress(rate);
						}
					}

					try{
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// Elapsed time is taken from the wall clock, so the number of steps depends on
					// how long each sleep really lasts, not on a fixed count.
					animationTime = new Date().getTime() - startTime;
				}
				// After the loop the bar is set to the exact total and published once more, so it
				// ends on the full value whatever the rounding in the steps.
				rate.currentRate = rate.total;
				publishProgress(rate);

				return null;
			}

			@Override
			protected void onProgressUpdate(BarRate... barRate) {
				synchronized (lock()) {
					if (isActive()) {
						// Runs on the UI thread and redraws only the bar this update belongs to,
						// reading currentRate back through getBarValue.
						refreshProgressBarProgress(barRate[0].type);
					}
				}
			}
		}

		/**
		 * The rate is changed in two requests, delete and then post, followed by a full reload of
		 * the list.
		 */
		public class SetRateAsyncTask extends AsyncTask<Void, Void, Void> {

			private WaynConnector connector;
			private int photoKey;
			private int rate;

			public SetRateAsyncTask(WaynConnector connector, int photoKey, int rate) {
				this.connector = connector;
				this.photoKey = photoKey;
				this.rate = rate;
			}

			@Override
			protected Void doInBackground(Void... voids) {
				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("member_key", String.valueOf(connector.member_key()));
				params.put("photo_key",  String.valueOf(photoKey));
				// always delete the previous rate first
				connector.api.createSnapshot("PhotosRateDelete", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);

				// Only a positive rate is posted, so a rate of 0 leaves the photo with no rate
				// from this member.
				if (rate > 0)
					connector.api.ratePhoto(connector.member_key(), photoKey, rate);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Reloading rebuilds every total from the server's list and sets the state back to
				// RATES, so the bars and badges show the change.
				new RatesLoaderAsyncTask(connector).execute();
			}
		}
	}
}
