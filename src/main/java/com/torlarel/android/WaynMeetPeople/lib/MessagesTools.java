/*
 * Packs the reply, forward or new-message details into a Bundle under fixed string keys, storing
 * the action as its one-letter code.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.os.Bundle;

public class MessagesTools {
	public static Bundle getMessageComposeBundle(Messages.MESSAGE_ACTION message_action, int message_key, int recipient_key, String recipient_name, String subject){
		Bundle bundle = new Bundle();
		bundle.putString("message_action",message_action.getType());
		bundle.putInt("message_key", message_key);
		bundle.putInt("recipient_key", recipient_key);
		bundle.putString("recipient_name", recipient_name);
		bundle.putString("subject", subject);
		return bundle;
	}
}
