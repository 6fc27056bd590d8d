package com.hg.android.CoreGraphics;

import android.content.Context;
import android.content.res.Resources;

/**
 * Access to the application's context and resources, resources by name, and the screen's scale against the
 * 480x320 design layout.
 */
public class ResHandler {
	/** Screen size relative to the 480x320 design layout; set by the application once the window size is known. */
	public static float aspectScaleX = 1;
	public static float aspectScaleY = 1;

	static Context context;
	static String packageName;

	public static void setup(Context ctx, String packageName) {
		context = ctx;
		ResHandler.packageName = packageName;
	}

	public static Context getContext() {
		return context;
	}

	public static Resources getResources() {
		return context.getResources();
	}

	public static String getString(int resId) {
		return context.getResources().getString(resId);
	}

	/** The string resource with this name. */
	public static String getString(String resName) {
		return getString(getResID(resName, "string"));
	}

	/** The id of the resource with this name and type ("raw", "string", ...), 0 when there is none. */
	public static int getResID(String name, String type) {
		return context.getResources().getIdentifier(name, type, packageName);
	}

	/** A design-layout length on this screen: scaled like the sprites, by aspectScaleY (identity at scale 1). */
	public static float getScaledValue(float v) {
		return v * aspectScaleY;
	}
}
