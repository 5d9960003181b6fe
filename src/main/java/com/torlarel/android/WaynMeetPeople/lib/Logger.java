/*
 * Contract for error, debug and verbose log output and for turning stack traces into text.
 */
package com.torlarel.android.WaynMeetPeople.lib;

public interface Logger {

	public void writeError(String errorMsg);
	public void writeDebug(String errorMsg);
	public void writeVerbose(String errorMsg);
	public String stackTraceToString(Throwable e);
	
}
