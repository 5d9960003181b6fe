/*
 * Plain photo record whose constructor copies its arguments into public fields and turns the two
 * permission strings into booleans. The fields are public and writable, so callers may change them
 * later; PhotoTools.savePhotoNote updates note this way.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import java.io.Serializable;

public class Photo implements Serializable {
    private static final long serialVersionUID = 1L;
    public int photo_key;
    public int owner_key;
    public String owner_forename;
    public String owner_surname;
    public String note;
    public String thumb_url;
    public String photo_url;
    public int comments_number;
    public int rates_number;
    public boolean isRated;

    public boolean allow_comment;
    public boolean allow_rate;

    public Photo(
            int photo_key,
            String photo_url,
            String thumb_url,
            int owner_key,
            String owner_forename,
            String owner_surname,
            String photo_note,
            String allow_comment,
            int comments_number,
            int rates_number,
            String allow_rate,
            boolean isRated
       ) {
        this.photo_key = photo_key;
        this.photo_url = photo_url;
        this.thumb_url = thumb_url;
        this.owner_key = owner_key;
        this.owner_forename = owner_forename;
        this.owner_surname = owner_surname;
        this.note = photo_note;
        this.comments_number = comments_number;
        this.rates_number = rates_number;
        this.isRated = isRated;

        // Only "Y" in either case enables commenting; "N", "" or any other text gives false, and a
        // null argument throws NullPointerException. The rating permission below follows the same
        // rule.
        if (allow_comment.equalsIgnoreCase("Y")) {
            this.allow_comment = true;
        } else {
            this.allow_comment = false;
        }
        if (allow_rate.equalsIgnoreCase("Y")) {
            this.allow_rate = true;
        } else {
            this.allow_rate = false;
        }
    }

}
