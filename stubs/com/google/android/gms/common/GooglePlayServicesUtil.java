// Stand-in for Google Play services: the error dialog, a plain AlertDialog naming the error.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/**
	 * Ignores requestCode; the Play services dialog starts its fix activity with it.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (error " + errorCode + ").")
				.setOnCancelListener(cancelListener)
				.create();
	}
}
