/*
 * Declares the calls a store billing backend must answer, from setup and teardown to purchases and
 * queries; the request methods return nothing, while observers are registered separately.
 */
package com.hg.dynamitefishing.dlc;

/**
 * A store's billing, as IapHelper uses it through BillingBackendOpenIAB.
 */
public interface BillingBackend {
	void init();

	void dispose();

	void requestPurchase(String item, String payLoad);

	void requestRestoreTransactions();

	void requestItemInformation();

	void isBillingSupported();

	void registerItem(String id, boolean isConsumable);

	boolean registerObserver(BillingBackendOpenIAB.BillingObserver observer);

	boolean unRegisterObserver(BillingBackendOpenIAB.BillingObserver observer);
}
