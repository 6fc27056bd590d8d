package org.onepf.oms.appstore.googleUtils;

/**
 * Stand-in for OpenIAB's Purchase: the sku bought and the developer payload sent with it.
 */
public class Purchase {

	private final String mSku;
	private final String mDeveloperPayload;

	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
