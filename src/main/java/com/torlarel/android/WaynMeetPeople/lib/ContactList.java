/*
 * Each load method names a server function and adds member_key, page and pageSize to its
 * parameters. It then fetches one response through OpenApiReader.createSnapshot at member access
 * level and turns the response's row array into Person objects through parsePerson2. parsePerson2
 * also records the server's total in TotalRecordCount, so a caller that pages through results
 * reads it after each load. One instance keeps a single member key and API reader for all its
 * calls.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the member's friends, friend requests, profile views and the people around, as Person
 * rows. TotalRecordCount holds the count of the last OK response.
 */
public class ContactList {

	/**
	 * Total rows the server reports for the last query, not the size of the returned page. A
	 * response that is not OK leaves the previous value in place.
	 */
	public int TotalRecordCount;

	private OpenApiReader _api;
	private int _member_key;

	public ContactList(int member_key, OpenApiReader api) {
		_api = api;
		_member_key = member_key;
	}

	/**
	 * All friends, on one page.
	 */
	public ArrayList<Person> loadMembers() {
		return loadMembers(0, 0);
	}

	public ArrayList<Person> loadMembers(int page_size, int page) {
		return loadPage("FriendsGetList", page_size, page);
	}

	/**
	 * contact_key of each row is the key of the request, which accepting or declining it needs.
	 */
	public ArrayList<Person> loadRequests(int page_size, int page) {
		return loadPage("FriendsGetRequests", page_size, page);
	}

	/**
	 * params of each row is the date of the view.
	 */
	public ArrayList<Person> loadProfileViews(int page_size, int page) {
		return loadPage("MemberGetProfileViews", page_size, page);
	}

	/**
	 * Ages of "0" mean no limit. A town key above 0 searches that town, otherwise lat and lon.
	 */
	public ArrayList<Person> loadWhosAround(int page_size, int page, String gender, String ageFrom, String ageTo, String townKey, String townName, String countryCode, String lat, String lon) {
		// Hashtable rejects null values, so every argument must be non-null, even the ones the
		// chosen search mode does not use.
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("gender", gender);
		params.put("age_from", ageFrom);
		params.put("age_to", ageTo);
		params.put("town_key", townKey);
		params.put("town_name", townName);
		params.put("country_code", countryCode);
		params.put("lat", lat);
		params.put("lon", lon);
		return loadPage("MembersGetWhosAround", page_size, page, params);
	}

	private ArrayList<Person> loadPage(String func, int page_size, int page) {
		return loadPage(func, page_size, page, new Hashtable<String, String>());
	}

	private ArrayList<Person> loadPage(String func, int page_size, int page, Hashtable<String, String> params) {
		// These three keys are put after the caller's, so they replace any the caller set under
		// the same names. The caller's table is changed in place.
		params.put("member_key", String.valueOf(_member_key));
		params.put("page", String.valueOf(page));
		params.put("pageSize", String.valueOf(page_size));

		String apiResponse = _api.createSnapshot(func, OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
		return parsePerson2(apiResponse);
	}

	/**
	 * Unlike Selections.parsePerson, every field is optional and rows without a member key are
	 * kept (contacts that are not members); callers drop them where they need a member. Returns an
	 * empty list when the response is not OK.
	 */
	public ArrayList<Person> parsePerson2(String apiResponse) {
		ArrayList<Person> list = new ArrayList<Person>();

		try {
			if (_api.isJSONResponseOK(apiResponse)) {
				// Set before the rows are read, so a response with a count but no row array still
				// updates it and yields an empty list.
				TotalRecordCount = _api.getJSONResponseCount(apiResponse);

				JSONArray jRSArray = _api.getJSONArrayFromRS(apiResponse);
				if (jRSArray != null) {
					// A new formatter for each response, because SimpleDateFormat keeps parse
					// state and is not shared between calls.
					SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
					for (int i = 0; i < jRSArray.length(); i++) {
						Person.Builder contact = new Person.Builder();
						JSONObject tmpJSONobject = jRSArray.getJSONObject(i);

						// optInt gives 0 and optString gives "" for a missing key, so absent
						// fields never throw. A row without member_key ends up with member_key 0.
						contact.member_key = tmpJSONobject.optInt("member_key");
						contact.contact_key = tmpJSONobject.optInt("contact_key");
						contact.forename = tmpJSONobject.optString("member_forename");
						contact.surname = tmpJSONobject.optString("member_surname");
						contact.sex = tmpJSONobject.optString("member_sex");
						contact.nationality = tmpJSONobject.optString("member_nationality");
						contact.country_code = tmpJSONobject.optString("member_country");
						contact.country_name = tmpJSONobject.optString("member_country_name");
						contact.town = tmpJSONobject.optString("member_town");
						contact.profile_photo = tmpJSONobject.optString("member_profile_photo_url");
						contact.params = tmpJSONobject.optString("params");

						// Expects dates such as "25/12/1990". A missing or unparsable value leaves
						// dob unset.
						try {
							contact.dob = format.parse(tmpJSONobject.optString("member_dob"));
						} catch (ParseException e) {}

						list.add(new Person(contact));
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

}
