/*
 * Puts a logging step in front of the process's default uncaught exception handler. The
 * constructor only reads the current default, skipping over an earlier instance of this class.
 * Installing the instance is left to the code that creates it. uncaughtException logs the stack
 * trace through MyLogger and then passes the same thread and exception on.
 */
package com.torlarel.android.WaynMeetPeople.lib;

/**
 * Logs an uncaught exception, then hands it to the handler that was the default before the first
 * of these was installed, so the usual crash handling still follows.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler previousHandler;
	private Logger logger = new MyLogger("CustomExceptionHandler");

	public CustomExceptionHandler() {
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Each activity installs a new instance. Taking over the handler an earlier instance
		// wraps keeps the chain from growing or leading back to this class.
		if (previousHandler instanceof CustomExceptionHandler) {
			previousHandler = ((CustomExceptionHandler) previousHandler).previousHandler;
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		logger.writeError("Uncaught exception in thread " + thread.getName() + ": " + logger.stackTraceToString(e));
		// With no earlier default handler, logging is all that happens.
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, e);
		}
	}
}
