/*
 * Writes msg at debug level under tag; a null msg is logged as "null".
 */
package com.quatetix.XMLParse;

import android.util.Log;

public class log {

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
