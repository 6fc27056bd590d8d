package org.onepf.oms.appstore.googleUtils;

/**
 * Stand-in for OpenIAB's SkuDetails: sku, price and title of one item.
 */
public class SkuDetails {

	private final String mSku;
	private final String mPrice;
	private final String mTitle;

	public SkuDetails(String sku, String price, String title) {
		mSku = sku;
		mPrice = price;
		mTitle = title;
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}
}
