package com.hg.android.cocos2d.platforms.android;

import java.util.Arrays;
import java.util.List;

import android.os.Build;

/**
 * Device checks.
 */
public class CCDeviceConfig {
	static final List<String> XPERIA_PLAY_MODELS = Arrays.asList("R800i", "R800a", "R800at", "R800x", "SO-01D");

	/** Whether this device is the phone with the slide-out game pad. */
	public static boolean is_SonyEricsson_XPeriaPlay() {
		return XPERIA_PLAY_MODELS.contains(Build.MODEL);
	}
}
