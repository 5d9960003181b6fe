/*
 * Carries one comment's author fields, key, date and text as public mutable fields. It is
 * Serializable, so single objects or lists of them can be written out and read back through Java
 * serialization.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import java.io.Serializable;

/**
 * Plain record of one comment on a photo, tip or question; the constructor stores the values
 * exactly as given. comment_date is the server's "dd/MM/yyyy HH:mm:ss" text.
 */
public class Comment implements Serializable {
	/**
	 * Changing this makes previously serialized Comment objects unreadable.
	 */
	private static final long serialVersionUID = 1L;

	public int member_key;
	public int comment_key;
	public String member_forename;
	public String member_profile_photo;
	/**
	 * Kept as text and never parsed here, so a reader that needs a Date parses it with the pattern
	 * given above.
	 */
	public String comment_date;
	public String comment_text;

	public Comment(int member_key, int comment_key, String member_forename, String member_profile_photo, String comment_date, String comment_text) {
		this.member_key = member_key;
		this.comment_key = comment_key;
		this.member_forename = member_forename;
		this.member_profile_photo = member_profile_photo;
		this.comment_date = comment_date;
		this.comment_text = comment_text;
	}
}
