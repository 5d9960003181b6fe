/*
 * The settings are read once into a name-to-boolean table, either in the constructor or not at
 * all. isSettingOn answers from that table without asking the server again. saveSettings sends all
 * three settings in one request built from its arguments and does not update the table, so a later
 * isSettingOn still reports the loaded values.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged member's push notification settings on the server. Both calls block, so they belong
 * off the UI thread.
 */
public class WaynSettings {
	public enum SETTING_TYPE {
		/**
		 * Lowercase keys used both when reading rows and when building the save request.
		 */
		MESSAGES("messages"), MEETS("meets"), FRIEND("friend");

		private final String name;

		private SETTING_TYPE(String name) {
			this.name = name;
		}

		/**
		 * The setting's name on the server.
		 */
		public String getName() {
			return name;
		}
	}

	private WaynConnector wayn;
	/**
	 * Keyed by server setting name; stays empty when load is false or the request fails.
	 */
	private Hashtable<String, Boolean> settings = new Hashtable<String, Boolean>();

	public WaynSettings(Context context) {
		this(context, false);
	}

	/**
	 * With load true the settings are read from the server here.
	 */
	public WaynSettings(Context context, boolean load) {
		wayn = new WaynConnector(PreferenceManager.getDefaultSharedPreferences(context), "settings");
		if (load) {
			loadSettings();
		}
	}

	/**
	 * Rows are {"name":"messages","value":"Y"}. A malformed row ends the reading, and the rows
	 * before it are kept.
	 */
	private void loadSettings() {
		JSONArray rows = wayn.api.memberGetNotificationsSettings(wayn.member_key());
		if (rows != null) {
			try {
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					// Any value other than "Y", in either case, is stored as off.
					settings.put(row.getString("name"), row.getString("value").equalsIgnoreCase("Y"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * false for a setting that was not loaded.
	 */
	public boolean isSettingOn(SETTING_TYPE type) {
		Boolean on = settings.get(type.getName());
		// The null check keeps an unloaded setting from unboxing into a NullPointerException.
		return on != null && on;
	}

	/**
	 * The reply is not read.
	 */
	public void saveSettings(boolean messages, boolean meets, boolean friendRequests) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("member_key", String.valueOf(wayn.member_key()));
		// Built by hand as a JSON object. Messages on, meets off and friend requests on give
		// {"messages":"Y","meets":"N","friend":"Y"}. The names are fixed and the values are only Y
		// or N, so nothing needs escaping.
		params.put("settings", "{\"" + SETTING_TYPE.MESSAGES.getName() + "\":\"" + (messages ? "Y" : "N")
				+ "\",\"" + SETTING_TYPE.MEETS.getName() + "\":\"" + (meets ? "Y" : "N")
				+ "\",\"" + SETTING_TYPE.FRIEND.getName() + "\":\"" + (friendRequests ? "Y" : "N") + "\"}");

		wayn.api.createSnapshot("MemberSetNotificationsSettings", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
	}
}
