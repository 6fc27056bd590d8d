package com.sponsorpay.sdk.android.publisher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the offer-wall SDK's publisher entry points: the wall is the stand-in
 * {@link OfferWallActivity} (closes at once) and no currency is ever earned.
 */
public class SponsorPayPublisher {

	public static Intent getIntentForOfferWallActivity(Context context) {
		return new Intent(context, OfferWallActivity.class);
	}

	/** Answers on the main looper with a delta of 0. */
	public static void requestNewCoins(Context context, final SPCurrencyServerListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onSPCurrencyDeltaReceived(0);
			}
		});
	}
}
