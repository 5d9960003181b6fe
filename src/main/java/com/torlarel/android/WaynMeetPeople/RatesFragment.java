/*
 * Shows the rates members gave to one photo, keeping only values 4 and 5, and lets members delete
 * them. The list, its scroll position and the load state live in a RetainedDataObject held by a
 * retained fragment. When onActivityCreated finds that object already saved, it reuses it instead
 * of reloading. Loading and deleting run as AsyncTasks that call the remote API off the main
 * thread. Their onPostExecute updates the shared state under the retained object's lock, then asks
 * the fragment to rebuild its adapter and switch visibility in refreshViews; a delete always ends
 * by starting a fresh load.
 */
package com.torlarel.android.WaynMeetPeople;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.torlarel.android.WaynMeetPeople.lib.OpenApiReader;
import com.torlarel.android.WaynMeetPeople.lib.Rate;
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

public class RatesFragment extends WaynFragment {

    /**
     * Returned by both getRetainedFragmentTag and getDataSaveTag, so both lookups use one string.
     */
    private static final String retainedFragmentTag = "RatesFragmentRetainedTag";

    /**
     * RATES shows the list, LOADING_RATES the loader and NO_RATES the empty message; refreshViews
     * maps each state to view visibilities.
     */
    public enum State {RATES, LOADING_RATES, NO_RATES}

    /**
     * Replaced by refreshListAdapter after every load, because it wraps the exact retained
     * ratesList instance, which onPostExecute swaps for a new one.
     */
    RatesItemAdapter ratesAdapter;

    @Override
    public String getFragmentTitle() {
        return "Rates";
    }

    @Override
    public String getRetainedFragmentTag() {
        return retainedFragmentTag;
    }

    @Override
    public String getDataSaveTag() {
        return retainedFragmentTag;
    }

    /*
     * We are sharing everything with the retained object...
     */

    @Override
    public Bundle generateSaveState() {
        return null;
    }

    private RetainedDataObject retained;

    public static class RetainedDataObject extends WaynFragment.RetainedObject {

        /**
         * Starts as LOADING_RATES so views shown before the first load completes display the
         * loader.
         */
        public State state = State.LOADING_RATES;

        /**
         * Member key reported by the connector in onActivityCreated; compared with each rate's
         * member_key to choose click behaviour and context menu items.
         */
        public int memberKey;
        /**
         * Photo whose rates are loaded and deleted, taken from the photo_key argument; stays 0
         * when no arguments were passed.
         */
        public int photoKey;
        /**
         * Owner of that photo; when it equals memberKey the viewer is offered deletion of other
         * members' rates.
         */
        public int photoOwnerKey;

        /**
         * Top visible row, saved in onStop and restored by refreshListAdapter; reset to 0 after
         * each non-empty load.
         */
        public int ratesListPosition;

        /**
         * Shared directly with RatesItemAdapter, which reads rows from it by position.
         */
        public ArrayList<Rate> ratesList = new ArrayList<Rate>();

        /**
         * Switches to the loader before starting the request, hiding the old list while it
         * refreshes. The target fragment must be attached to an activity, because the connector is
         * built from that activity's default shared preferences.
         */
        public void loadRates() {

            state = State.LOADING_RATES;
            refreshTargetViews();

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getTargetFragment().getActivity()
                    .getApplicationContext());
            WaynConnector connector = new WaynConnector(sp, "rates");

            new RatesLoaderAsyncTask(connector).execute();
        }

        /**
         * Deletes the current member's own rate on the given photo.
         */
        public void deleteRate(int photoKey) {
            deleteRate(photoKey, memberKey);
        }

        /**
         * The delete task reloads the list afterwards, so the state stays LOADING_RATES until that
         * reload finishes.
         */
        public void deleteRate(int photoKey, int memberKey) {

            state = State.LOADING_RATES;
            refreshTargetViews();

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getTargetFragment().getActivity()
                    .getApplicationContext());
            WaynConnector connector = new WaynConnector(sp, "rates");

            new RateDeleteAsyncTask(connector, memberKey, photoKey).execute();
        }

        /**
         * Both helpers cast the target fragment, so the target must be a RatesFragment whose view
         * exists.
         */
        public void refreshTargetViews() {
            ((RatesFragment) getTargetFragment()).refreshViews();
        }

        public void refreshListAdapter() {
            ((RatesFragment) getTargetFragment()).refreshListAdapter();
        }

        public class RateDeleteAsyncTask extends AsyncTask<Void, Void, Void> {

            private WaynConnector connector;
            private int memberKey;
            private int photoKey;

            public RateDeleteAsyncTask(WaynConnector connector, int memberKey, int photoKey) {

                this.connector = connector;
                this.memberKey = memberKey;
                this.photoKey = photoKey;

            }

            @Override
            protected Void doInBackground(Void... paramV) {

                // Sends both keys to PhotosRateDelete at member access level; the response is not
                // inspected.
                Hashtable<String, String> params = new Hashtable<String, String>();
                params.put("member_key", String.valueOf(this.memberKey));
                params.put("photo_key", String.valueOf(this.photoKey));
                this.connector.api.createSnapshot("PhotosRateDelete",
                        OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);

                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {
                // Reloads with the same connector whatever the delete returned, which also moves
                // the state out of LOADING_RATES.
                new RatesLoaderAsyncTask(connector).execute();
            }

        }

        public class RatesLoaderAsyncTask extends AsyncTask<Void, Void, ArrayList<Rate>> {

            private WaynConnector connector;

            public RatesLoaderAsyncTask(WaynConnector connector) {
                this.connector = connector;
            }

            @Override
            protected ArrayList<Rate> doInBackground(Void... paramV) {

                ArrayList<Rate> tempList = new ArrayList<Rate>();

                Hashtable<String, String> params = new Hashtable<String, String>();

                // Reads photoKey from the enclosing retained object when the task runs, not when
                // it was constructed.
                params.put("photo_key", String.valueOf(photoKey));

                String photosJSON = connector.api.createSnapshot("PhotosGetRates",
                        OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.ALL, params, null);

                JSONArray jRSArray;
                try {
                    // A non-OK response or a missing array falls through to return the empty list,
                    // which onPostExecute turns into NO_RATES. Each getInt and getString throws
                    // when its field is absent. The JSONException then ends the loop and the rates
                    // already collected are still returned.
                    if (connector.api.isJSONResponseOK(photosJSON)) {
                        jRSArray = connector.api.getJSONArrayFromRS(photosJSON);
                        if (jRSArray != null) {
                            JSONObject tmpJSONobject;
                            for (int i = 0; i < jRSArray.length(); i++) {

                                tmpJSONobject = jRSArray.getJSONObject(i);
                                int owner_key = tmpJSONobject.getInt("member_key");
                                String owner_forename = tmpJSONobject.getString("member_forename");
                                String profile_photo = tmpJSONobject.getString("member_profile_photo");
                                String rate_date = tmpJSONobject.getString("rate_date");
                                int rate_value = tmpJSONobject.getInt("rate_value");
                                // Exclude everything lower than 4
                                if (rate_value >= 4) {
                                    tempList.add(new Rate(owner_key, owner_forename, profile_photo,
                                            rate_date, rate_value));
                                }
                            }

                            return tempList;
                        }
                    }
                } catch (JSONException e) {

                }
                return tempList;
            }

            @Override
            protected void onPostExecute(final ArrayList<Rate> result) {

                // Holding the retained lock makes state, list and position change together.
                synchronized (RetainedDataObject.this.lock()) {

                    if (result.size() > 0) {
                        // A new list is created rather than the old one cleared, which is why
                        // refreshListAdapter must bind a new adapter afterwards.
                        ratesList = new ArrayList<Rate>();
                        ratesList.addAll(result);
                        ratesListPosition = 0; // Scroll back to top
                        state = State.RATES;

                    }
                    else {
                        // Only the state changes here; refreshViews then hides the list and shows
                        // the empty message.
                        state = State.NO_RATES;
                    }

                    // Views are touched only when isActive() is true; otherwise the stored state
                    // is applied by the refreshes in onActivityCreated and onStart.
                    if (isActive()) {
                        refreshListAdapter();
                        refreshTargetViews();
                    }
                }

            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // First creation builds the retained object, reads the photo keys from the arguments,
        // takes the member key from the connector and starts loading. Later creations reuse the
        // saved object and only bind a new adapter to the new ListView.
        if (isDataFragmentJustCreated()) {
            retained = new RetainedDataObject();
            setSaveObject(retained);

            Bundle extras = getArguments();
            if (extras != null) {
                retained.photoKey = extras.getInt("photo_key");
                retained.photoOwnerKey = extras.getInt("photo_owner_key");
            }
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity()
                    .getApplicationContext());
            WaynConnector connector = new WaynConnector(sp, "rates");
            retained.memberKey = connector.member_key();
            retained.loadRates();
        }
        else {
            retained = (RetainedDataObject) saved();

            retained.refreshListAdapter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the root layout params of rates_fragment are not applied.
        View view = inflater.inflate(R.layout.rates_fragment, null);
        ListView listview = (ListView) view.findViewById(R.id.rates_list);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position,
                    final long id) {
                Stats.trackEvent(getActivity(), Stats.EventCategory.RATES, Stats.EventAction.CLICK,
                        "list_item_show_profile");

                // The row's tag is the ViewHolder set in getView, so the clicked rate is read
                // without going through the adapter.
                final ViewHolder holder = (ViewHolder) v.getTag();

                // Someone else's rate opens their profile; the viewer's own rate opens the context
                // menu instead, offering account and delete.
                if (holder.rate.member_key != retained.memberKey) {
                    // Go to member profile
                    fragmentSwitcher.showProfile(holder.rate.member_key);
                }
                else {
                    // Force the context menu thing for self...
                    final int start = parent.getFirstVisiblePosition();
                    // showContextMenuForChild needs the child view, and children are indexed from
                    // the first visible row: position 12 with row 10 at the top gives child 2.
                    final int index = position - start;
                    final View childView = parent.getChildAt(index);
                    if (childView != null) {
                        parent.showContextMenuForChild(childView);
                    }

                }
            }
        });

        return view;
    }

    public class RatesItemAdapter extends ArrayAdapter<Rate> {

        RatesItemAdapter(Context context) {
            // Passes the retained list itself, so the adapter's count tracks that exact instance;
            // resource id 0 is never used because getView inflates its own layout.
            super(context, 0, retained.ratesList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Context context = parent.getContext();
            ViewHolder holder;
            // New rows inflate item_rate, look up their views once and store them in a ViewHolder
            // tag; recycled rows reuse that holder.
            if (convertView == null) {

                convertView = LayoutInflater.from(context).inflate(R.layout.item_rate, null);

                holder = new ViewHolder();

                holder.background = (RelativeLayout) convertView.findViewById(R.id.background);
                holder.itemLoading = (LinearLayout) convertView.findViewById(R.id.itemLoading);
                holder.forename = (TextView) convertView.findViewById(R.id.forename);
                WCommon.setMediumFont(holder.forename);
                holder.date = (TextView) convertView.findViewById(R.id.rate_date);
                WCommon.setLightFont(holder.date);

                holder.rate_yes = (ImageButton) convertView.findViewById(R.id.rate_image_yes);
                holder.rate_maybe = (ImageButton) convertView.findViewById(R.id.rate_image_maybe);
                holder.rate_no = (ImageButton) convertView.findViewById(R.id.rate_image_no);

                holder.profilepic = (ImageView) convertView.findViewById(R.id.profilepic);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            // populate the data into the template view using the data
            Rate rate = retained.ratesList.get(position);

            // Position and rate are rebound on every call because recycled rows move to other
            // positions.
            holder.position = position;
            holder.rate = rate;

            holder.forename.setText(Html.fromHtml(rate.member_forename));

            // rate_date is parsed as day/month/year hour:minute:second and shown as day/month
            // only; if parsing fails the raw string is shown unchanged.
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "dd/MM/yyyy HH:mm:ss");
            Date expiry = null;
            try {
                String tempDate = rate.rate_date;
                expiry = formatter.parse(tempDate);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String rateDate = rate.rate_date;
            if (null != expiry) {
                rateDate = DateFormat.format("dd/MM", expiry).toString();
            }
            holder.date.setText(rateDate);

            // All three icons are hidden first because a recycled row may still show the previous
            // rate's icon. Then 5 shows yes, 4 shows maybe and any other value shows no.
            holder.rate_yes.setVisibility(View.GONE);
            holder.rate_maybe.setVisibility(View.GONE);
            holder.rate_no.setVisibility(View.GONE);

            if (rate.rate_value == 5)
                holder.rate_yes.setVisibility(View.VISIBLE);
            else if (rate.rate_value == 4)
                holder.rate_maybe.setVisibility(View.VISIBLE);
            else
                holder.rate_no.setVisibility(View.VISIBLE);

            // Focusable buttons inside a list row would take focus and stop item clicks and long
            // presses from reaching the ListView.
            holder.rate_yes.setFocusable(false);
            holder.rate_maybe.setFocusable(false);
            holder.rate_no.setFocusable(false);

            // Set profile pic
            AQuery listAq = new AQuery(context);
            // recycle scopes the AQuery to this row view for the image lookup below.
            AQuery aq = listAq.recycle(convertView);
            // 100 dp converted to pixels sets both the requested size and the decode width; at a
            // density of 2.0 it gives 200.
            int imgWidth = AQUtility.dip2pixel(context, 100.0f);

            Log.i("imgWidth", String.valueOf(imgWidth));
            String widthString = String.valueOf(imgWidth);

            String imgUrl = rate.member_profile_photo;

            // Rewrites the 90c90 size segment in the photo URL; with a 200 px width it becomes
            // 200c200, so the requested size follows the screen density.
            imgUrl = imgUrl.replace("90c90", widthString + "c" + widthString);

            try {
                // Uses memory and file caching, decodes to imgWidth and falls back to pic_nophoto.
                // Any exception is swallowed so that one bad row does not stop the list from
                // rendering.
                aq.id(holder.profilepic).image(imgUrl, true, true, imgWidth, R.drawable.pic_nophoto);
            } catch (Exception e) {

            }

            holder.background.setTag(holder);

            // Every bound row hides its loading placeholder and shows its content.
            holder.itemLoading.setVisibility(View.GONE);
            holder.background.setVisibility(View.VISIBLE);

            return convertView;
        }
    }

    /**
     * Per-row cache of views plus the bound Rate and position; the click and context-menu handlers
     * read the Rate from it.
     */
    public class ViewHolder {
        public int position;

        public Rate rate;

        public RelativeLayout background;

        public LinearLayout itemLoading;
        public TextView forename;
        public TextView date;
        public ImageView profilepic;

        public ImageButton rate_yes;
        public ImageButton rate_maybe;
        public ImageButton rate_no;

    }

    /**
     * The fragment's view must exist. Only the RATES state registers the list for context menus,
     * so registration happens once rates are shown.
     */
    public void refreshViews() {

        View view = getView();

        LinearLayout noResults = (LinearLayout) view.findViewById(R.id.no_rates);
        TextView noResultsText = (TextView) view.findViewById(R.id.no_rates_text);
        WCommon.setMediumFont(noResultsText);

        ListView list = (ListView) view.findViewById(R.id.rates_list);
        LinearLayout loader = (LinearLayout) view.findViewById(R.id.loader);

        switch (retained.state) {
            case RATES:
                list.setVisibility(View.VISIBLE);
                noResults.setVisibility(View.INVISIBLE);
                loader.setVisibility(View.INVISIBLE);

                registerForContextMenu(list);

                break;
            case LOADING_RATES:
                list.setVisibility(View.INVISIBLE);
                noResults.setVisibility(View.INVISIBLE);
                loader.setVisibility(View.VISIBLE);

                break;
            case NO_RATES:
                list.setVisibility(View.INVISIBLE);
                noResults.setVisibility(View.VISIBLE);
                loader.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    public void refreshListAdapter() {

        View view = getView();

        // Restores the saved top row after binding, so a rebuilt view returns to where the user
        // was.
        ratesAdapter = new RatesItemAdapter(getActivity());
        ListView list = (ListView) view.findViewById(R.id.rates_list);
        list.setAdapter(ratesAdapter);
        list.setSelection(retained.ratesListPosition);
    }

    @Override
    public void onStart() {
        super.onStart();

        Stats.trackView(getActivity(), "Rates");

        refreshViews();
    }

    @Override
    public void onStop() {

        // Saves the top visible row before stopping so that a rebuilt view can return to it.
        ListView list = (ListView) getView().findViewById(R.id.rates_list);
        retained.ratesListPosition = list.getFirstVisiblePosition();

        super.onStop();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
            final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final ViewHolder holder = (ViewHolder) info.targetView.getTag();

        menu.setHeaderTitle("Rate");

        // Own rate gives account and delete (ids 1 and 2). Someone else's rate on the viewer's own
        // photo gives profile and delete (ids 3 and 4). In any other case no items are added.
        if (holder.rate.member_key == retained.memberKey) {

            menu.add(Menu.NONE, 1, Menu.NONE, "Go to my account");
            menu.add(Menu.NONE, 2, Menu.NONE, "Delete");
        }
        else if (retained.photoOwnerKey == retained.memberKey) {

            menu.add(Menu.NONE, 3, Menu.NONE, "Go to member profile");
            menu.add(Menu.NONE, 4, Menu.NONE, "Delete");
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // Ids 2 and 4 both delete on photoKey: 2 with the viewer's key and 4 with the rate
        // author's key.
        if (item.getGroupId() == Menu.NONE) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            final ViewHolder holder = (ViewHolder) info.targetView.getTag();

            switch (item.getItemId()) {
                case 1:
                    Stats.trackEvent(getActivity(), Stats.EventCategory.RATES,
                            Stats.EventAction.CLICK, "context_menu_show_my_profile");
                    fragmentSwitcher.showMyProfile();
                    break;
                case 2:
                    Stats.trackEvent(getActivity(), Stats.EventCategory.RATES,
                            Stats.EventAction.CLICK, "context_menu_delete_rate");
                    retained.deleteRate(retained.photoKey);
                    break;
                case 3:
                    Stats.trackEvent(getActivity(), Stats.EventCategory.RATES,
                            Stats.EventAction.CLICK, "context_menu_show_profile");
                    // Go to member profile
                    fragmentSwitcher.showProfile(holder.rate.member_key);
                    break;
                case 4:
                    Stats.trackEvent(getActivity(), Stats.EventCategory.RATES,
                            Stats.EventAction.CLICK, "context_menu_delete_rate");
                    retained.deleteRate(retained.photoKey, holder.rate.member_key);
                    break;
            }

        }

        // Returns the superclass result even after an item was handled here.
        return super.onContextItemSelected(item);
    }

    @Override
    public Bundle fragmentWillBeRemovedFromManager() {

        // Removes the retained fragment when this one leaves, so its data is not reused.
        // commitAllowingStateLoss avoids the exception a normal commit throws after state has been
        // saved.
        if (getRetainedFragment() != null) {
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction().remove(getRetainedFragment()).commitAllowingStateLoss();
        }
        return null;
    }
}
