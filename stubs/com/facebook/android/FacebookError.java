// Stand-in for the legacy Facebook Android SDK: the error an API call reports.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private final String errorType;

	public FacebookError(String message, String errorType) {
		super(message);
		this.errorType = errorType;
	}

	public String getErrorType() {
		return errorType;
	}
}
