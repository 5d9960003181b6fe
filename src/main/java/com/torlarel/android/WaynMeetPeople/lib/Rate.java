/*
 * Serializable value holder for one rating entry: the rating member's key, forename, profile
 * photo, the rating date kept as a string, and the rating value. The constructor sets all five
 * public fields.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import java.io.Serializable;

public class Rate implements Serializable {
    private static final long serialVersionUID = 1L;

    public int member_key;
    public String member_forename;
    public String member_profile_photo;
    public String rate_date;
    public int rate_value;

    public Rate(int member_key, String member_forename, String member_profile_photo, String rate_date, int rate_value) {
        this.member_key = member_key;
        this.member_forename = member_forename;
        this.member_profile_photo = member_profile_photo;
        this.rate_date = rate_date;
        this.rate_value = rate_value;
    }
}
