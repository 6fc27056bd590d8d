package com.google.ads;

/**
 * Stand-in for the legacy AdMob SDK's AdListener: told when the ad view has received an ad.
 */
public interface AdListener {

	void onReceiveAd(AdView ad);
}
