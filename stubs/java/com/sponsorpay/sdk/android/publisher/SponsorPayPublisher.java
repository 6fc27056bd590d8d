package com.sponsorpay.sdk.android.publisher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the offer-wall SDK's publisher entry points: the wall is the stand-in
 * {@link OfferWallActivity} (closes at once). The currency server keeps what was earned on the
 * wall, which only a test's own call ({@link #grantCurrency}) adds to; a request answers what was
 * earned since the last one.
 */
public class SponsorPayPublisher {

	private static double earned;
	private static double reported;

	public static Intent getIntentForOfferWallActivity(Context context) {
		return new Intent(context, OfferWallActivity.class);
	}

	/** Only tests call this: currency earned on the wall, reported by the next request. */
	public static void grantCurrency(double amount) {
		earned += amount;
	}

	/** Answers on the main looper with the currency earned since the last request. */
	public static void requestNewCoins(Context context, final SPCurrencyServerListener listener) {
		final double delta = earned - reported;
		reported = earned;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onSPCurrencyDeltaReceived(delta);
			}
		});
	}
}
