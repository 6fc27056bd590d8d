package com.google.ads;

/**
 * Stand-in for the legacy AdMob SDK's AdSize: only the banner size (320x50 dp) the game asks for.
 */
public class AdSize {

	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
