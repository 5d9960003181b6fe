/*
 * Loads a member's three meeting lists (matches, the member's own selection, and members who
 * selected them) through OpenApiReader. JSON rows are parsed into one of two shapes, SelectionItem
 * or Person. For each list kind, a pair of methods sends the same function name and the same
 * member_key, page and pageSize parameters. The SelectionItem variants also store the list kind in
 * loadedSelection for isLoaded, and their parser sets TotalRecordCount. The Person variants leave
 * both untouched. SELECTION_TYPE maps one-letter codes to list kinds and display names.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Selections {
    public enum SELECTION_TYPE {
        /**
         * The codes are "M", "S" and "E"; each name is a display label.
         */
        MATCHES("M", "Matches"), SELECTION("S", "My selection"), SELECTEDME("E", "Selected me");

        private final String type;
        private final String name;

        private SELECTION_TYPE(String type, String name) {
            this.type = type;
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        /**
         * Matching is exact and case-sensitive. null and unknown codes fall back to MATCHES, so
         * "X" and "s" both give MATCHES, while "E" gives SELECTEDME.
         */
        public static SELECTION_TYPE fromType(String type) {
            if (type == null) {
                return MATCHES;
            } else {
                if (type.equals(MATCHES.type)) {
                    return MATCHES;
                } else if (type.equals(SELECTION.type)) {
                    return SELECTION;
                } else if (type.equals(SELECTEDME.type)) {
                    return SELECTEDME;
                } else {
                    return MATCHES;
                }
            }
        }
    }

    /**
     * Holds the result of the most recent SelectionItem list call.
     */
    private ArrayList<SelectionItem> selectionList;
    public int TotalRecordCount;

    private OpenApiReader _api;
    private final int PAGE_SIZE = 0;
    private int _member_key;
    /**
     * Stays null until a SelectionItem list method has run. It is then set even if parsing
     * produced an empty list.
     */
    private SELECTION_TYPE loadedSelection;

    public Selections(int member_key, OpenApiReader api) {
        _api = api;
        _member_key = member_key;
    }

    /**
     * True only when the last SelectionItem list call was for this folder; the Person methods
     * never change the answer.
     */
    public boolean isLoaded(SELECTION_TYPE folder) {
        return loadedSelection != null && loadedSelection == folder;
    }

    /**
     * page and page_size are sent unchecked as strings under "page" and "pageSize", together with
     * the member key given to the constructor.
     */
    public ArrayList<SelectionItem> getMatchesList(int page_size, int page) {
        selectionList = new ArrayList<SelectionItem>();
        Hashtable<String, String> params = new Hashtable<String, String>();

        params.put("member_key", String.valueOf(_member_key));
        params.put("page", String.valueOf(page));
        params.put("pageSize", String.valueOf(page_size));

        String apiResponse = _api.createSnapshot("MeetingsGetMatches", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
        selectionList = parseSelections(apiResponse);
        // Set after parsing whatever the reply was, so a failed request still marks MATCHES as
        // loaded.
        loadedSelection = SELECTION_TYPE.MATCHES;
        return selectionList;
    }

    /**
     * Sends the same request as getMatchesList but returns Person objects. It does not touch
     * selectionList, loadedSelection or TotalRecordCount.
     */
    public ArrayList<Person> getMatchesListPerson(int page_size, int page) {
        ArrayList<Person> person_list = new ArrayList<Person>();
        Hashtable<String, String> params = new Hashtable<String, String>();

        params.put("member_key", String.valueOf(_member_key));
        params.put("page", String.valueOf(page));
        params.put("pageSize", String.valueOf(page_size));

        String apiResponse = _api.createSnapshot("MeetingsGetMatches", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
        person_list = parsePerson(apiResponse);
        return person_list;
    }

    /**
     * Same pattern as getMatchesList with the "MeetingsMySelection" function, recording SELECTION
     * as loaded.
     */
    public ArrayList<SelectionItem> getMySelectionList(int page_size, int page) {
        selectionList = new ArrayList<SelectionItem>();
        Hashtable<String, String> params = new Hashtable<String, String>();

        params.put("member_key", String.valueOf(_member_key));
        params.put("page", String.valueOf(page));
        params.put("pageSize", String.valueOf(page_size));

        String apiResponse = _api.createSnapshot("MeetingsMySelection", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
        selectionList = parseSelections(apiResponse);
        loadedSelection = SELECTION_TYPE.SELECTION;
        return selectionList;
    }

    public ArrayList<Person> getMySelectionListPerson(int page_size, int page) {
        ArrayList<Person> person_list = new ArrayList<Person>();
        Hashtable<String, String> params = new Hashtable<String, String>();

        params.put("member_key", String.valueOf(_member_key));
        params.put("page", String.valueOf(page));
        params.put("pageSize", String.valueOf(page_size));

        String apiResponse = _api.createSnapshot("MeetingsMySelection", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
        person_list = parsePerson(apiResponse);
        return person_list;
    }

    /**
     * Same pattern with the "MeetingsWantToMeetMe" function, recording SELECTEDME as loaded.
     */
    public ArrayList<SelectionItem> getSelectedMeList(int page_size, int page) {
        selectionList = new ArrayList<SelectionItem>();
        Hashtable<String, String> params = new Hashtable<String, String>();

        params.put("member_key", String.valueOf(_member_key));
        params.put("page", String.valueOf(page));
        params.put("pageSize", String.valueOf(page_size));

        String apiResponse = _api.createSnapshot("MeetingsWantToMeetMe", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
        selectionList = parseSelections(apiResponse);
        loadedSelection = SELECTION_TYPE.SELECTEDME;
        return selectionList;
    }

    public ArrayList<Person> getSelectetMeListPerson(int page_size, int page) {
        ArrayList<Person> person_list = new ArrayList<Person>();
        Hashtable<String, String> params = new Hashtable<String, String>();

        params.put("member_key", String.valueOf(_member_key));
        params.put("page", String.valueOf(page));
        params.put("pageSize", String.valueOf(page_size));

        String apiResponse = _api.createSnapshot("MeetingsWantToMeetMe", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, params, null);
        person_list = parsePerson(apiResponse);
        return person_list;
    }

    /**
     * Read-only copy of one parsed row, built from a SelectionBuilder.
     */
    public final class SelectionItem {

        private int _selection_member_key;
        private String _member_name;
        private String _member_surname;
        private int _profile_photo_key;
        private String _profile_photo_url;
        private String _member_country;
        private String _member_town;
        private int _selection_new;

        public int member_key() {
            return _selection_member_key;
        }
        public String member_name() {
            return _member_name;
        }
        public String member_surname() {
            return _member_surname;
        }
        public int profile_photo_key() {
            return _profile_photo_key;
        }
        public String profile_photo_url() {
            return _profile_photo_url;
        }
        public String member_country() {
            return _member_country;
        }
        public String member_town() {
            return _member_town;
        }
        public int selection_new() {
            return _selection_new;
        }

        public SelectionItem(SelectionBuilder selection) {
            _selection_member_key = selection.member_key;
            _member_name = selection.member_name;
            _member_surname = selection.member_surname;
            _profile_photo_key = selection.profile_photo_key;
            _profile_photo_url = selection.profile_photo_url;
            _member_country = selection.member_country;
            _member_town = selection.member_town;
            _selection_new = selection.selection_new;
        }

    }

    /**
     * The string fields start as "", so the += appends in parseSelections yield exactly the JSON
     * value. A field whose guarded read fails stays "".
     */
    public class SelectionBuilder {
        private int member_key;
        private String member_name = "";
        private String member_surname = "";
        private int profile_photo_key;
        private String profile_photo_url = "";
        private String member_country = "";
        private String member_town = "";
        private int selection_new;
    }

    /**
     * Sets TotalRecordCount before reading rows, so the count is kept even if row parsing later
     * stops early.
     */
    public ArrayList<SelectionItem> parseSelections(String apiResponse) {
        ArrayList<SelectionItem> list = new ArrayList<SelectionItem>();

        try {
            if (_api.isJSONResponseOK(apiResponse)) {
                TotalRecordCount = _api.getJSONResponseCount(apiResponse);


                JSONArray jRSArray = _api.getJSONArrayFromRS(apiResponse);
                if (jRSArray != null) {
                    for (int i = 0; i < jRSArray.length(); i++) {
                        SelectionBuilder item = new SelectionBuilder();
                        // A non-object element throws JSONException here, which ends the whole
                        // parse.
                        JSONObject tmpJSONobject = jRSArray.getJSONObject(i);
                        try {
                            // If member_key is missing the key stays 0, and unlike parsePerson the
                            // row is still added.
                            item.member_key = tmpJSONobject.getInt("member_key");
                        } catch (Exception ex) {}
                        try {
                            item.member_name += tmpJSONobject.getString("member_forename");
                        } catch (Exception ex) {}
                        try {
                            item.member_surname += tmpJSONobject.getString("member_surname");
                        } catch (Exception ex) {}
                        try {
                            // A missing or non-numeric "new" flag becomes 0.
                            item.selection_new = tmpJSONobject.getInt("new");
                        } catch (Exception ex) {
                            item.selection_new = 0;
                        }

                        // These three reads are not guarded. A missing key throws JSONException,
                        // which the outer catch handles, so the rows already added are returned
                        // and the rest are dropped.
                        item.profile_photo_url += tmpJSONobject.getString("member_profile_photo_url");
                        item.member_country += tmpJSONobject.getString("member_country_name");
                        item.member_town += tmpJSONobject.getString("member_town");
                        list.add(new SelectionItem(item));
                    }
                } else {
                    return list;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Same reply handling as parseSelections, but it does not set TotalRecordCount and it builds
     * Person objects.
     */
    public ArrayList<Person> parsePerson(String apiResponse) {
        ArrayList<Person> list = new ArrayList<Person>();

        try {
            if (_api.isJSONResponseOK(apiResponse)) {


                JSONArray jRSArray = _api.getJSONArrayFromRS(apiResponse);
                if (jRSArray != null) {
                    for (int i = 0; i < jRSArray.length(); i++) {
                        Person.Builder contact = new Person.Builder();
                        JSONObject tmpJSONobject = jRSArray.getJSONObject(i);
                        // The contact key is always 0 for rows from these lists.
                        contact.contact_key = 0;
                        try {
                            contact.member_key = tmpJSONobject.getInt("member_key");
                        } catch (Exception ex) {
                            contact.member_key = 0;
                        }
                        try {
                            contact.forename = tmpJSONobject.getString("member_forename");
                        } catch (Exception ex) {
                            contact.forename = "";
                        }
                        try {
                            contact.surname = tmpJSONobject.getString("member_surname");
                        } catch (Exception ex) {
                            contact.surname = "";
                        }
                        // Unguarded like the photo and location reads in parseSelections: a
                        // missing key ends parsing and returns only the rows collected so far.
                        contact.nationality += tmpJSONobject.getString("member_nationality");
                        contact.country_code += tmpJSONobject.getString("member_country");
                        contact.country_name += tmpJSONobject.getString("member_country_name");
                        contact.town += tmpJSONobject.getString("member_town");
                        try {
                            contact.profile_photo = tmpJSONobject.getString("member_profile_photo_url");
                        } catch (Exception ex) {
                            contact.profile_photo = "";
                        }

                        // Expects day/month/year, for example "25/12/1990". An unparsable date is
                        // ignored and dob keeps its builder value. A missing "member_dob" key
                        // still throws JSONException, which this catch does not handle.
                        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                        try {
                            contact.dob = format.parse(tmpJSONobject.getString("member_dob"));
                        } catch (ParseException e) {};
                        // Rows with no member_key, or a key of 0, are skipped.
                        if (contact.member_key != 0) {
                            list.add(new Person(contact));
                        }
                    }
                } else {
                    return list;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

}
