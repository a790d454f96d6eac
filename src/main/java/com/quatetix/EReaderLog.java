/*
 * Maps the levels to Log.e, Log.w, Log.i and Log.v; LOG_TRACE and any unknown level go to verbose,
 * and a null msg is logged as "null".
 */
package com.quatetix;

import android.util.Log;

/**
 * Log levels of the reader, written to android.util.Log.
 */
public class EReaderLog {

	public static final int LOG_ERROR = 1;
	public static final int LOG_WARNING = 2;
	public static final int LOG_INFO = 3;
	public static final int LOG_TRACE = 4;

	public static void log(String tag, int level, String msg) {
		switch (level) {
		case LOG_ERROR:
			Log.e(tag, String.valueOf(msg));
			break;
		case LOG_WARNING:
			Log.w(tag, String.valueOf(msg));
			break;
		case LOG_INFO:
			Log.i(tag, String.valueOf(msg));
			break;
		default:
			Log.v(tag, String.valueOf(msg));
			break;
		}
	}
}
