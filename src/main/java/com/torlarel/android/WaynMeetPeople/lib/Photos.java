/*
 * Builds request parameters for photo API calls, sends them through the OpenApiReader given to the
 * constructor, and turns each JSON response into a list of the nested Photo type. Every public
 * fetch or upload method fills a Hashtable, calls createSnapshot with a call name and access
 * level, and passes the response to parsePhotos. parsePhotos also stores the response's record
 * count in TotalRecordCount, so that field reflects whichever call parsed last. Inside this class
 * the nested Photo shadows the package's top-level Photo, and the nested types are inner classes
 * tied to a Photos instance.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photos {
    private OpenApiReader _api;
    /**
     * The requesting member, sent as member_key with list requests; the upload methods take their
     * own member_key argument instead.
     */
    private int _member_key;
    public static final int PAGE_SIZE=10;
    /**
     * Set by each parsePhotos call whose response is OK; left unchanged when the response is not
     * OK.
     */
    public int TotalRecordCount;

    public Photos(int member_key,OpenApiReader api) {
        this._api = api;
        this._member_key=member_key;
    }

    /**
     * Sends isprofilephoto as "1" or "0" and forwards listener to createSnapshot. Returns the
     * first photo parsed from the response, or null when the response is not OK or holds no rows.
     */
    public Photo upload(File file,int member_key,int folder_key,String notes,boolean isProfilePhoto, OpenApiReader.ConnectionListener listener) {
        Hashtable<String, String> input_params = new Hashtable<String, String>();

        input_params.put("member_key",String.valueOf(member_key));
        input_params.put("folder_key",String.valueOf(folder_key));
        input_params.put("notes",notes);
        if (isProfilePhoto){
            input_params.put("isprofilephoto","1");
        }else{
            input_params.put("isprofilephoto","0");
        }

        String apiResponse = this._api.createSnapshot("PhotoUpload", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, input_params, file,listener);
        ArrayList<Photo> Album = new ArrayList<Photo>();
        Album = parsePhotos(apiResponse);
        return Album.size()>0?Album.get(0):null;

    }

    /**
     * Makes the same upload call as upload, with location fields added, no listener, and
     * isprofilephoto fixed at "0". Returns the first parsed photo or null.
     */
    public Photo uploadWithLocation(File file,int member_key,int folder_key,String notes,int place_key,int town_key,String town_name,String country_code,String country_name) {
        Hashtable<String, String> input_params = new Hashtable<String, String>();

        input_params.put("member_key",String.valueOf(member_key));
        input_params.put("folder_key",String.valueOf(folder_key));
        input_params.put("notes",notes);
        input_params.put("isprofilephoto","0");
        input_params.put("place_key",String.valueOf(place_key));
        input_params.put("town_key",String.valueOf(town_key));
        input_params.put("town_name",town_name);
        input_params.put("country_code",country_code);
        input_params.put("country_name",country_name);

        String apiResponse = this._api.createSnapshot("PhotoUpload", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, input_params, file,null);
        ArrayList<Photo> Album = new ArrayList<Photo>();
        Album = parsePhotos(apiResponse);
        return Album.size()>0?Album.get(0):null;

    }

    /**
     * Joins the keys with a comma after each one, so {5, 9} is sent as "5,9," and an empty array
     * as "". This call uses the ALL access level and the createSnapshot overload without a
     * listener.
     */
    public ArrayList<Photo> getPhotosByKeys(int[] file_keys) {

        String keysArray="";
        for (int i=0;i<file_keys.length;i++)
            keysArray=keysArray+String.valueOf(file_keys[i])+",";

        Hashtable<String, String> input_params = new Hashtable<String, String>();
        input_params.put("file_key",keysArray);
        input_params.put("width","400");
        input_params.put("height","0");

        String apiResponse = this._api.createSnapshot("PhotoGetInfo", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.ALL, input_params, null);
        ArrayList<Photo> Album = new ArrayList<Photo>();
        Album = parsePhotos(apiResponse);
        return Album;
    }

    /**
     * A page_size of 0 falls back to PAGE_SIZE, so it requests 10 per page. Any other value,
     * including a negative one, is sent unchanged.
     */
    public ArrayList<Photo> getMemberPhotos(int user_key,int page_num,int page_size) {
        Hashtable<String, String> input_params = new Hashtable<String, String>();

        input_params.put("member_key",String.valueOf(this._member_key));
        input_params.put("user_key",String.valueOf(user_key));
        input_params.put("thumb_size","100");
        input_params.put("page_num",String.valueOf(page_num));

        if (page_size==0){
            input_params.put("page_size",String.valueOf(Photos.PAGE_SIZE));
        }else{
            input_params.put("page_size",String.valueOf(page_size));
        }

        String apiResponse = this._api.createSnapshot("PhotosGetList", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.ALL, input_params, null);

        ArrayList<Photo> Album = new ArrayList<Photo>();
        Album = parsePhotos(apiResponse);
        return Album;

    }

    /**
     * Uses the same paging rule as getMemberPhotos, but asks by folder key and type under the
     * MEMBER access level, with album_owner sent as user_key.
     */
    public ArrayList<Photo> getPhotosByAlbum(int album_key,String album_type,int album_owner,int page_num,int page_size) {
        Hashtable<String, String> input_params = new Hashtable<String, String>();

        input_params.put("member_key",String.valueOf(this._member_key));
        input_params.put("user_key",String.valueOf(album_owner));
        input_params.put("folder_key",String.valueOf(album_key));
        input_params.put("folder_type",album_type);
        input_params.put("thumb_size","100");
        input_params.put("page_num",String.valueOf(page_num));

        if (page_size==0){
            input_params.put("page_size",String.valueOf(Photos.PAGE_SIZE));
        }else{
            input_params.put("page_size",String.valueOf(page_size));
        }

        String apiResponse = this._api.createSnapshot("PhotosGetListByFolder", OpenApiReader.WAYNAPI_FUNCACCESSLEVEL.MEMBER, input_params, null);

        ArrayList<Photo> Album = new ArrayList<Photo>();
        Album = parsePhotos(apiResponse);
        return Album;

    }

    /**
     * Returns an empty list, never null, when the response is not OK or has no result array.
     */
    public ArrayList<Photo> parsePhotos(String apiResponse) {
        ArrayList<Photo> Album=new ArrayList<Photo>();

        PhotoBuilder item;

        try {
            if (_api.isJSONResponseOK(apiResponse)) {
                // Read before the array, so the count is stored even when the result array turns
                // out to be null.
                TotalRecordCount = _api.getJSONResponseCount(apiResponse);
                JSONArray jRSArray = _api.getJSONArrayFromRS(apiResponse);
                if(jRSArray!=null){
                    // Each field is read in its own try block, so a missing or mistyped key leaves
                    // the builder default: 0 for numbers, "" for text and false for
                    // allow_comments. The row is still added.
                    for(int i=0;i<jRSArray.length();i++){
                        item = new PhotoBuilder();
                        JSONObject tmpJSONobject = jRSArray.getJSONObject(i);

                        try{item.key=tmpJSONobject.getInt("file_key");
                        }catch (Exception e){}
                        try{item.owner_key=tmpJSONobject.getInt("owner_key");
                        }catch (Exception e){}
                        try{ item.owner_forename=tmpJSONobject.getString("owner_forename");
                        }catch (Exception e){}
                        try{ item.owner_surname=tmpJSONobject.getString("owner_surname");
                        }catch (Exception e){}
                        try{ item.photo_note=tmpJSONobject.getString("photo_note");
                        }catch (Exception e){}
                        try{ item.comments_number=tmpJSONobject.getInt("comments_number");
                        }catch (Exception e){}
                        try{item.rates_number=tmpJSONobject.getInt("rates_number");
                        }catch (Exception e){}
                        try{item.rate=tmpJSONobject.getInt("rate");
                        }catch (Exception e){}
                        try{ item.views_number=tmpJSONobject.getInt("views_number");
                        }catch (Exception e){}
                        try{ item.thumb_url=tmpJSONobject.getString("thumb_url");
                        }catch (Exception e){}
                        try{item.photo_url=tmpJSONobject.getString("photo_url");
                        }catch (Exception e){}
                        try{ if (tmpJSONobject.getString("allow_comments").equalsIgnoreCase("Y")){
                            item.allow_comments=true;
                        }else{
                            item.allow_comments=false;
                        }
                        }catch (Exception e){}
                        Album.add(new Photo(item));
                    }
                }

            }
        } catch (JSONException e1) {
            // A JSONException from outside the per-field blocks, such as getJSONObject on an
            // element that is not an object, ends the loop. Photos already added are still
            // returned.
            e1.printStackTrace();
        }
        return Album;
    }

    /**
     * Read-only view built from an AlbumBuilder. The constructor trims name, last_photo_url and
     * owner_name, which the builder starts as "", while last_mod may stay null.
     */
    public final class Album {

        private int _key;
        private String _name;
        private int _member_key;
        private String _type;
        private int _size;
        private int _last_photo;
        private String _last_photo_url;
        private java.util.Date _last_mod;
        private String _owner_name;


        public int key() {return _key;}
        public String name() {return _name;}
        public int member_key() {return _member_key;}
        public String type() {return _type;}
        public int size() {return _size;}
        public int last_photo() {return _last_photo;}
        public String last_photo_url() {return _last_photo_url;}
        public java.util.Date last_mod() {return _last_mod;}
        public String owner_name() {return _owner_name;}


        public Album(AlbumBuilder albumitem) {
            this._key = albumitem.key;
            this._name=albumitem.name.trim();
            this._member_key=albumitem.member_key;
            this._type=albumitem.type;
            this._size=albumitem.size;
            this._last_photo=albumitem.last_photo;
            this._last_photo_url=albumitem.last_photo_url.trim();
            this._last_mod=albumitem.last_mod;
            this._owner_name=albumitem.owner_name.trim();
        }

         }

    /**
     * Holds album values before an Album is built. Its private fields are reachable from code in
     * the enclosing Photos class, as with PhotoBuilder.
     */
    public final class AlbumBuilder {
        private int key;
        private String name="";
        private int member_key;
        private String type="";
        private int size;
        private int last_photo;
        private String last_photo_url="";
        private java.util.Date last_mod;
        private String owner_name="";

     }

    /**
     * Read-only photo values copied from a PhotoBuilder. As an inner class it is created inside
     * Photos instance methods such as parsePhotos. Its text fields are trimmed, and the builder's
     * "" defaults keep trim from being called on null for keys absent from the JSON.
     */
    public final class Photo {
        private int _key;
        private int _owner_key;
        private String _owner_forename;
        private String _owner_surname;
        private String _photo_note;
        private int _comments_number;
        private int _rates_number;
        private int _rate;
        private int _views_number;
        private String _thumb_url;
        private String _photo_url;
        private boolean _allow_comments;
        private int _total_count;

        public int key() {return _key;}
        public int owner_key() {return _owner_key;}
        public String owner_forename() {return _owner_forename;}
        public String owner_surname() {return _owner_surname;}
        public String photo_note() {return _photo_note;}
        public int comments_number() {return _comments_number;}
        public int rates_number() {return _rates_number;}
        public int rate() {return _rate;}
        public int views_number() {return _views_number;}
        public String thumb_url() {return _thumb_url;}
        public String photo_url() {return _photo_url;}
        public boolean allow_comments() {return _allow_comments;}
        public int total_count() {return _total_count;}

        public Photo(PhotoBuilder photoitem) {
            this._key = photoitem.key;
            this._owner_key = photoitem.owner_key;
            this._owner_forename = photoitem.owner_forename.trim();
            this._owner_surname = photoitem.owner_surname.trim();
            this._photo_note = photoitem.photo_note.trim();
            this._comments_number = photoitem.comments_number;
            this._rates_number = photoitem.rates_number;
            this._rate = photoitem.rate;
            this._views_number = photoitem.views_number;
            this._thumb_url = photoitem.thumb_url.trim();
            this._photo_url = photoitem.photo_url.trim();
            this._allow_comments = photoitem.allow_comments;
            this._total_count = photoitem.total_count;

        }

    }

    /**
     * Mutable staging object that parsePhotos fills field by field before one Photo is built from
     * it. A fresh builder for each row keeps values from one row out of the next.
     */
    public final class PhotoBuilder {
        private int key;
        private int owner_key;
        private String owner_forename="";
        private String owner_surname="";
        private String photo_note="";
        private int comments_number;
        private int rates_number;
        private int rate;
        private int views_number;
        private String thumb_url="";
        private String photo_url="";
        private boolean allow_comments;
        private int total_count;

    }
}
