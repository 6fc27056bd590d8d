package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.onepf.oms.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for OpenIAB's OpenIabHelper (no store is contacted): setup succeeds, the inventory holds
 * no purchases (only sku details made from the skus asked for), every purchase flow ends unpaid
 * (user cancelled) unless a test called {@link #setNextPurchasePaid(boolean)}, and consuming
 * succeeds. Every answer is posted on the main looper.
 */
public class OpenIabHelper {

	/** Test switch: the next launchPurchaseFlow succeeds, once. */
	private static boolean nextPurchasePaid;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDisposed;

	public OpenIabHelper(Context context, Options options) {
	}

	/** Only tests call this: makes the next purchase flow end paid (once). */
	public static void setNextPurchasePaid(boolean paid) {
		nextPurchasePaid = paid;
	}

	public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void dispose() {
		mDisposed = true;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final IabHelper.OnIabPurchaseFinishedListener listener, final String extraData) {
		final boolean paid = nextPurchasePaid;
		nextPurchasePaid = false;
		Logger.d("launchPurchaseFlow " + sku + (paid ? " (paid)" : " (cancelled)"));
		post(new Runnable() {
			public void run() {
				if (paid) {
					listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"),
							new Purchase(sku, extraData));
				} else {
					listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED,
							"User canceled."), null);
				}
			}
		});
	}

	public void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final IabHelper.QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				inv.addSkuDetails(new SkuDetails(sku, priceOf(sku), "Item " + sku));
			}
		}
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
			}
		});
	}

	/** A made-up price that stays the same for a sku: 0.99 to 9.99 dollars. */
	private static String priceOf(String sku) {
		int dollars = (sku.hashCode() & 0x7fffffff) % 9;
		return "$" + dollars + ".99";
	}

	/** Answers of a disposed helper are dropped. */
	private void post(final Runnable r) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed) r.run();
			}
		});
	}

	/**
	 * Stand-in for OpenIabHelper.Options: the verify mode, preferred stores and store keys.
	 */
	public static class Options {

		public final int verifyMode;
		public final List<String> preferredStoreNames;
		public final Map<String, String> storeKeys;

		private Options(int verifyMode, List<String> preferredStoreNames, Map<String, String> storeKeys) {
			this.verifyMode = verifyMode;
			this.preferredStoreNames = preferredStoreNames;
			this.storeKeys = storeKeys;
		}

		public static class Builder {

			private int verifyMode;
			private final List<String> preferredStoreNames = new ArrayList<String>();
			private final Map<String, String> storeKeys = new HashMap<String, String>();

			public Builder setVerifyMode(int verifyMode) {
				this.verifyMode = verifyMode;
				return this;
			}

			public Builder addPreferredStoreName(String storeName) {
				preferredStoreNames.add(storeName);
				return this;
			}

			public Builder addStoreKey(String storeName, String publicKey) {
				storeKeys.put(storeName, publicKey);
				return this;
			}

			public Options build() {
				return new Options(verifyMode, preferredStoreNames, storeKeys);
			}
		}
	}
}
