/*
 * Holds one imported address-book contact as a serializable value: name and email, a selection
 * flag that starts true, and, when the contact matches a registered member, that member's key,
 * imported-contact key, photo URL and location; the two-argument constructor leaves both keys at 0
 * and both strings empty.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import java.io.Serializable;

public class ImportedContact implements Serializable {
	public String name, email;
	public boolean selected;
	public int memberKey, importedContactKey;
	public String registeredPhotoUrl, registeredLocation;
	
	private static final long serialVersionUID=1L;
	
	public ImportedContact(String contact_name, String contact_email) {
		this.name = contact_name;
		this.email = contact_email;
		this.selected = true;
		this.memberKey=0;
		this.importedContactKey=0;
		this.registeredPhotoUrl="";
		this.registeredLocation="";
	}
	public ImportedContact(String contact_name, String contact_email, int member_key, int imported_contact_key, String photo_url, String location) {
		this.name = contact_name;
		this.email = contact_email;
		this.selected = true;
		this.memberKey=member_key;
		this.importedContactKey=imported_contact_key;
		this.registeredPhotoUrl=photo_url;
		this.registeredLocation=location;
	}
	
}
