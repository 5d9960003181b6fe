// Stand-in for the legacy Facebook Android SDK: the error the sign-in dialog reports.
package com.facebook.android;

public class DialogError extends Throwable {

	/**
	 * Message only; the SDK's DialogError also takes an error code and a failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
