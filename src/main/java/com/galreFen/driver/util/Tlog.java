package com.galreFen.driver.util;

import android.util.Log;

/**
 * The app's logger over android.util.Log. Debug lines are written only in debug log mode, and are
 * also saved to the log file when SAVE_DEBUGLOG_TO_FILE is set. A null message is logged as
 * "null", and no call ever throws, since most calls sit inside catch blocks.
 */
public class Tlog {

	private static boolean isDebugMode() {
		return Constants.APP_CURRENT_LOG_MODE == Constants.APP_LOGMODE_DEBUG;
	}

	private static String text(String msg) {
		return msg == null ? "null" : msg;
	}

	public static void d(String tag, String msg) {
		// A null Throwable logs the message alone.
		d(tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (!isDebugMode())
			return;
		try {
			Log.d(tag, text(msg), tr);
			// Only the message goes to the file; a stack trace reaches logcat only.
			if (Constants.SAVE_DEBUGLOG_TO_FILE)
				FileAccess.appendString(tag + ": " + text(msg));
		} catch (Throwable t) {
		}
	}

	public static void i(String tag, String msg) {
		try {
			Log.i(tag, text(msg));
		} catch (Throwable t) {
		}
	}

	public static void w(String tag, String msg) {
		w(tag, msg, null);
	}

	public static void w(String tag, String msg, Throwable tr) {
		try {
			Log.w(tag, text(msg), tr);
		} catch (Throwable t) {
		}
	}

	public static void e(String tag, String msg) {
		e(tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		try {
			Log.e(tag, text(msg), tr);
		} catch (Throwable t) {
		}
	}
}
