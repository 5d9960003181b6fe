/*
 * Wraps one town-hint lookup: the text is stored at construction and sent when getJSONArrayHints
 * runs.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONArray;

/**
 * Towns whose names match the text typed so far.
 */
public class WaynLocationHint {

	private Context _context;
	private String _searchText;

	public WaynLocationHint(Context context, String searchText) {
		_context = context;
		_searchText = searchText;
	}

	/**
	 * Rows carry "town_key" and "hint". null when the request fails. Blocks on the request.
	 */
	public JSONArray getJSONArrayHints() {
		// A connector built per call picks up the current API address and session from the default
		// prefs.
		WaynConnector wayn = new WaynConnector(PreferenceManager.getDefaultSharedPreferences(_context), "location_hint");
		return wayn.api.getLocationHint(_searchText);
	}
}
