package org.onepf.oms.util;

import android.util.Log;

/**
 * Stand-in for OpenIAB's Logger: a switch for the billing stand-in's log lines.
 */
public class Logger {

	public static final String TAG = "OpenIAB";

	private static boolean loggable;

	public static void init() {
		loggable = false;
	}

	public static void setLoggable(boolean enabled) {
		loggable = enabled;
	}

	public static void d(String msg) {
		if (loggable) Log.d(TAG, msg);
	}
}
