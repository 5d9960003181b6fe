/*
 * Wraps a Context for screen helpers. Message boxes go through WCommon.showMessageBox, and the
 * progress dialog is kept in a field so progressShow and progressDismiss pair up. Push setup takes
 * two steps: C2DMregister asks for an id, and addPushMobileDevice sends a stored id with the
 * member key through a fresh WaynConnector. logoff is passed straight to WCommon.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Patterns;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Dialogs and device registration for one context. Each instance holds at most one progress
 * dialog.
 */
public class WaynCommon {

	private Context _context;
	private ProgressDialog progress;

	public WaynCommon(Context context) {
		_context = context;
	}

	/**
	 * An OK-only message. A null listener just closes it.
	 */
	public void MsgBox(String message, DialogInterface.OnClickListener onOk) {
		WCommon.showMessageBox(_context, false, "", message, onOk, null);
	}

	/**
	 * Replaces the progress dialog this instance shows, if any.
	 */
	public void progressShow(String message) {
		progressDismiss();
		// The four-argument show makes an indeterminate dialog that the back key cannot cancel, so
		// it stays until progressDismiss runs.
		progress = ProgressDialog.show(_context, "", message, true);
	}

	public void progressDismiss() {
		if (progress != null) {
			progress.dismiss();
			// Cleared so that a second progressDismiss does nothing.
			progress = null;
		}
	}

	/**
	 * Sends the push id that C2DMReceiver stored to the server for the logged member. Nothing is
	 * sent while nobody is logged in or no push id is stored (registration failed or has not
	 * answered yet); C2DMReceiver calls this again when the id arrives.
	 */
	public void addPushMobileDevice() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		// Built for this call, so it sees a login stored after this WaynCommon was made.
		WaynConnector wayn = new WaynConnector(prefs, "add_device");
		String pushId = prefs.getString("C2DM_ID", null);
		if (wayn.member_key() > 0 && pushId != null) {
			wayn.api.memberAddMobileDevice(wayn.member_key(), pushId);
		}
	}

	/**
	 * Asks C2DM for a push id. The answer comes to C2DMReceiver as a REGISTRATION broadcast.
	 */
	public void C2DMregister() {
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.setPackage("com.google.android.gsf");
		// An empty broadcast PendingIntent whose only role is to identify this app to the
		// registration service.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(_context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		registrationIntent.putExtra("sender", "YOUR_C2DM_SENDER_ID");
		_context.startService(registrationIntent);
	}

	public boolean isEmailValid(String email) {
		// email must not be null, because the matcher call throws NullPointerException on it.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Touches no views, so it may run off the UI thread.
	 */
	public void logoff(Context context) throws MalformedURLException, IOException {
		WCommon.logoff(context);
	}
}
