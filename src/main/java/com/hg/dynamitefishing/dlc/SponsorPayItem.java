package com.hg.dynamitefishing.dlc;

import com.hg.dynamitefishing.Main;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;

/**
 * The free-cash item of the bank: its purchase opens the offer wall instead of billing.
 */
public class SponsorPayItem extends DlcItem {

	public static SponsorPayItem createWithData(String itemId, String title, String icon, int count, String extraIcon, boolean consumable) {
		SponsorPayItem ret = new SponsorPayItem();
		ret.initWithData(itemId, title, icon, count, extraIcon, consumable);
		return ret;
	}

	@Override
	public void requestPayment(final Main activity, String gaAction) {
		activity.startActivity(SponsorPayPublisher.getIntentForOfferWallActivity(activity));
	}
}
