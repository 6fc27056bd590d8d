package com.sponsorpay.sdk.android.publisher;

/**
 * Stand-in for the offer-wall SDK's currency server listener: told how much virtual currency was
 * earned since the last request, or why the request failed.
 */
public interface SPCurrencyServerListener {

	void onSPCurrencyDeltaReceived(double delta);

	void onSPCurrencyServerError(String message);
}
