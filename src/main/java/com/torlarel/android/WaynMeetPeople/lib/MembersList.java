/*
 * Fetches pages of member lists for the signed-in member. The constructor builds one WaynConnector
 * from the default SharedPreferences. Each fetch method then creates a fresh ContactList or
 * Selections from that connector's member key and api, passing the page size and page number
 * straight through. getWhosAround also builds its search filters from the Around* preferences, and
 * asks the server for the member's own sex when no gender is stored.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MembersList {
    /**
     * Pairs one fetched page with the total record count read from the ContactList that loaded
     * that page.
     */
    public static class MembersData {
        public ArrayList<Person> listPage;
        public int totalRecordsCount;
    };

    Context _context;
    SharedPreferences prefs;
    WaynConnector  wayn;

    public MembersList(Context context)
    {
        _context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(_context);

        // Every fetch method below reads the member key and api from this single connector.
        wayn = new WaynConnector(prefs, "MembersList");
    }

    /**
     * Returns the result of loadWhosAround, which is called with the stored location, age and
     * gender filters.
     */
    public ArrayList<Person> getWhosAround(int page_size, int page_num)
    {
        ArrayList<Person> list = new ArrayList<>();

        ContactList contacts = new ContactList(wayn.member_key(), wayn.api);

        // without a stored preference, search for the opposite sex of the member
        String gender  = prefs.getString("AroundGender","");
        if(gender.equals(""))
        {
            try
            {
                JSONObject memberObject = wayn.api.getMember(wayn.member_key());
                if(memberObject!=null)
                {
                    String sex = memberObject.getString("member_sex");
                    // A member whose member_sex is M gets F, and any other value, including F,
                    // gets M. If getMember returns null, gender stays empty and is passed on
                    // empty. A JSONException sets it to F.
                    if(sex.equals("M"))
                        gender = "F";
                    else
                        gender = "M";
                }
            }
            catch (JSONException e)
            {
                gender = "F";
                e.printStackTrace();
            }
        }
        // Every filter is read as a string. Unset age bounds and the town key default to "0", and
        // the other filters default to empty.
        String ageFrom = prefs.getString("AroundAgeFrom","0");
        String ageTo   = prefs.getString("AroundAgeTo","0");
        String townKey = prefs.getString("AroundTownKey","0");
        String townName= prefs.getString("AroundTownName","");
        String countryCode = prefs.getString("AroundCountryCode","");
        String lat = prefs.getString("AroundLat","");
        String lon = prefs.getString("AroundLon","");

        list = contacts.loadWhosAround(page_size, page_num,
                gender, ageFrom, ageTo, townKey, townName, countryCode,
                lat, lon);

        return list;
    }

    public ArrayList<Person> getProfileViews(int page_size, int page_num)
    {
        ArrayList<Person> list = new ArrayList<Person>();

        ContactList contacts = new ContactList(wayn.member_key(), wayn.api);
        list = contacts.loadProfileViews(page_size, page_num);

        return list;
    }

    public ArrayList<Person> getFriends(int page_size, int page_num)
    {
        ArrayList<Person> list = new ArrayList<Person>();

        ContactList contacts = new ContactList(wayn.member_key(), wayn.api);
        list = contacts.loadMembers(page_size, page_num);

        return list;
    }

    /**
     * Unlike getFriends, this also returns the total record count so callers can work out how many
     * pages exist.
     */
    public MembersData getFriendsData(int page_size, int page_num)
    {
        MembersData data = new MembersData();

        ContactList contacts = new ContactList(wayn.member_key(), wayn.api);
        data.listPage = contacts.loadMembers(page_size, page_num);
        // Read from the same ContactList only after loadMembers has returned for this page.
        data.totalRecordsCount = contacts.TotalRecordCount;

        return data;
    }


    public ArrayList<Person> getFriendRequests(int page_size, int page_num)
    {
        ArrayList<Person> list = new ArrayList<Person>();

        ContactList contacts = new ContactList(wayn.member_key(), wayn.api);
        list = contacts.loadRequests(page_size, page_num);

        return list;
    }

    /**
     * Selections-based lists are built the same way as the ContactList ones, with a new Selections
     * created for each call.
     */
    public ArrayList<Person> getMeetMySelections(int page_size, int page_num)
    {
        ArrayList<Person> list = new ArrayList<Person>();

        Selections selects = new Selections(wayn.member_key(), wayn.api);
        list = selects.getMySelectionListPerson(page_size, page_num);

        return list;
    }

    public ArrayList<Person> getMeetSelectedMe(int page_size, int page_num)
    {
        ArrayList<Person> list = new ArrayList<Person>();

        Selections selects = new Selections(wayn.member_key(), wayn.api);
        list = selects.getSelectetMeListPerson(page_size, page_num);

        return list;
    }

    public ArrayList<Person> getMeetMatches(int page_size, int page_num)
    {
        ArrayList<Person> list = new ArrayList<Person>();

        Selections selects = new Selections(wayn.member_key(), wayn.api);
        list = selects.getMatchesListPerson(page_size, page_num);

        return list;
    }

    public static enum ListType
    {
        WHOS_AROUND,
        PROFILE_VIEWS,
        MY_SELECTIONS,
        SELECTED_ME,
        MATCHES,
        FRIENDS,
        FRIEND_REQUESTS
    }
}
