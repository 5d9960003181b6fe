/*
 * Sends log text to Android's Log under the tag given to the constructor, prefixes error text with
 * device build details, and turns a Throwable's stack trace into a string.
 */
package com.torlarel.android.WaynMeetPeople.lib;

import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class MyLogger implements Logger {

	private String tag;

	public MyLogger (String tag){
		this.tag = tag;
	}

	@Override
	public void writeDebug(String text) {
		Log.d(this.tag, text);
	}

	@Override
	public void writeVerbose(String text) {
		Log.v(this.tag, text);
	}

	@Override
	public void writeError(String text)
    {
       	// Puts the device, model and product on their own first line ahead of the error text.
       	String deviceString =
       		"DEVICE:" + Build.DEVICE + ";" +
       		" MODEL" + Build.MODEL + ";" +
       		" PRODUCT: " + Build.PRODUCT + "\n";
       	Log.e(this.tag, deviceString + text);
    }

	@Override
	public String stackTraceToString(Throwable e) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		// The trace is read from the StringWriter before the writer is closed.
		String stacktrace = result.toString();
		printWriter.close();
		return stacktrace;
	}
}
