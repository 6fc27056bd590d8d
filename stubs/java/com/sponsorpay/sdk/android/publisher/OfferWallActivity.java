package com.sponsorpay.sdk.android.publisher;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the offer-wall SDK's wall activity: shows no offers and finishes at once.
 */
public class OfferWallActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
