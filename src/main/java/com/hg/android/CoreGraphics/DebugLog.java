/*
 * Passes each tagged message unchanged to Android's Log, at info, warning or error level according
 * to the method called.
 */
package com.hg.android.CoreGraphics;

import android.util.Log;

/**
 * Log wrappers.
 */
public class DebugLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
