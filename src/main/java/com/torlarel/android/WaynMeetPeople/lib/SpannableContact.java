/*
 * Pairs a display name with a contact id and renders the pair as text for a recipients field. The
 * id travels inside a SpannableContactSpan, so it can be read back from the edited text through
 * getContactId.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

/**
 * A message recipient: the name shown in the recipients field and the id sent with the message.
 */
public class SpannableContact {

	private String _name;
	private String _contactId;

	public SpannableContact(String name, String contactId) {
		_name = name;
		_contactId = contactId;
	}

	public String getName() {
		return _name;
	}

	/**
	 * The name covered by one SpannableContactSpan carrying the id, then ", " as the comma
	 * tokenizer ends a typed pick, so names added one after another stay apart. The span is
	 * exclusive at both ends, so text typed next to the name stays outside it.
	 */
	public CharSequence getSpannableCharSequence() {
		SpannableString text = new SpannableString(_name + ", ");
		// The span ends at the name's length, before the ", ", so the separator carries no id.
		text.setSpan(new SpannableContactSpan(_contactId), 0, _name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return text;
	}

	/**
	 * Draws the contact name in bold and holds its id.
	 */
	public static class SpannableContactSpan extends CharacterStyle {

		private String _contactId;

		public SpannableContactSpan(String contactId) {
			_contactId = contactId;
		}

		public String getContactId() {
			return _contactId;
		}

		@Override
		public void updateDrawState(TextPaint tp) {
			// Only the bold flag changes; typeface, size and colour come from the view.
			tp.setFakeBoldText(true);
		}
	}
}
