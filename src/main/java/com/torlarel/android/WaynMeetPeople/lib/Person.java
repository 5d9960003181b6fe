/*
 * Holds one member's profile, copied from a mutable Builder whose public fields the caller fills
 * before passing it to the constructor. The constructor trims every string except params, so the
 * Builder's "" defaults matter: a field set to null would throw NullPointerException from trim.
 * Accessors return the stored values. name, location, getAge and toString derive text or numbers
 * from those values, and name caches its result the first time it is called.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public final class Person implements Serializable {
	private int _member_key;
	private int _contact_key;

	private String _forename;
	private String _surname;
	private String _display_name;
	private String _name;
	private String _nationality;
	private Date _dob;
	private String _sex;
	private String _country_name;
	private String _country_code;
	private String _town;
	private String _profile_photo;
	private String _params;

	public int member_key() {
		return _member_key;
	}

	public int contact_key() {
		return _contact_key;
	}

	public String forename() {
		return _forename;
	}

	public String surname() {
		return _surname;
	}

	public String display_name() {
		return _display_name;
	}

	/**
	 * Computed once and cached in _name, so later calls return the cached text. With no display
	 * name, forename "Ann" and surname "" give "Ann " with a trailing space, because the joined
	 * result is not trimmed.
	 */
	public String name() {
		if (_name == null) {
			if ((_display_name == "") || (_display_name == null)) {
				_name = _forename + " " + _surname;
			} else {
				_name = _display_name;
			}
		}
		return _name;
	}

	public String nationality() {
		return _nationality;
	}

	public Date dob() {
		return _dob;
	}

	public String sex() {
		return _sex;
	}

	public String country_code() {
		return _country_code;
	}

	public String country_name() {
		return _country_name;
	}

	public String town() {
		return _town;
	}

	public String profile_photo() {
		return _profile_photo;
	}

	public String params() {
		return _params;
	}

	public String location() {
		// Trimming drops the joining space when one side is empty: town "" and country "Spain"
		// give "Spain".
		return (_town + " " + _country_name).trim();
	}

	public Person(Builder person) {
		_member_key = person.member_key;
		_contact_key = person.contact_key;

		_forename = person.forename.trim();
		_surname = person.surname.trim();
		_sex = person.sex.trim();
		_nationality = person.nationality.trim();
		_dob = person.dob;

		_country_name = person.country_name.trim();
		_country_code = person.country_code.trim();
		_town = person.town.trim();
		_profile_photo = person.profile_photo.trim();
		_params = person.params;

	}

	/**
	 * Counts whole years from _dob to the current time, and a null or future dob gives 0. The year
	 * difference is lowered by one when this year's birthday has not come yet: a birth in month 5
	 * day 20, with today in month 5 day 10 and a year gap of 30, gives 29.
	 */
	public int getAge() {
		int age = 0;
		Calendar now = Calendar.getInstance();
		Calendar dob = Calendar.getInstance();

		if (this._dob != null) {
			dob.setTime(this._dob);

			if (dob.after(now)) {
				return 0;
			}

			age = now.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
			int month1 = now.get(Calendar.MONTH);
			int month2 = dob.get(Calendar.MONTH);

			if (month2 > month1) {
				age--;
			} else if (month1 == month2) {
				int day1 = now.get(Calendar.DAY_OF_MONTH);
				int day2 = dob.get(Calendar.DAY_OF_MONTH);
				if (day1 < day2) {
					age--;
				}
			}

		}
		return age;
	};

	@Override
	public String toString() {
		// Produces member key, contact key and name joined by underscores, such as 12_34_Ann Lee,
		// and fills the name cache if it is still empty.
		return String.valueOf(_member_key) + "_" + String.valueOf(_contact_key) + "_" + name();
	}

	public static final class Builder {
		public int member_key;
		public int contact_key;
		public String forename = "";
		public String surname = "";
		public String nationality = "";
		public Date dob;
		public String sex = "";
		public String country_name = "";
		public String country_code = "";
		public String town = "";
		public String profile_photo = "";
		public String params = "";

	}
}
