package com.hg.dynamitefishing.dlc;

import android.app.Activity;
import android.content.Intent;

import com.hg.android.cocos2dx.hgutil.IActivityResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.onepf.oms.util.Logger;

public class BillingBackendOpenIAB implements BillingBackend, IActivityResultListener {

    /**
     * Defines the app stores supported by OpenIAB.
     *
     */
    public enum Store {
        // App store
        YANDEX(STORE_NAME_YANDEX, DEVELOPMENT_KEY_YANDEX), APPLAND(STORE_NAME_APPLAND, DEVELOPMENT_KEY_YANDEX), GOOGLE(STORE_NAME_GOOGLE,
                DEVELOPMENT_KEY_GOOGLE), ;

        // Members
        private String name, devKey;

        /**
         * Constructor.
         * 
         * @param name
         *            The name.
         * @param devKey
         *            The developer key.
         */
        Store(String name, String devKey) {
            this.name = name;
            this.devKey = devKey;
        }

        /**
         *
         * @return The name.
         */
        public String getName() {
            return this.name;
        }

        /**
         *
         * @return The developer key.
         */
        public String getDevKey() {
            return this.devKey;
        }

    }

    /**
     * Defines an observer for the {@link BillingBackend}.
     * 
     */
    public interface BillingObserver {

        /**
         * Called after the information about the availability of In App Purchases has been queried.
         * 
         * @param moduleIdentifier
         *            An identifier for the calling module.
         * @param purchaseAvailable
         *            Flag indicating whether In App Purchases are supported.
         */
        void onInAppPurchaseSupported(String moduleIdentifier, boolean purchaseAvailable);

        /**
         * Called when item information processing was finished successfully or failed.
         * 
         * @param moduleIdentifier
         *            An identifier for the calling module.
         */
        void onReceivedItemInformationFinished(String moduleIdentifier);

        /**
         * Called when item information was queried for an item.
         * 
         * @param moduleIdentifier
         *            An identifier for the calling module.
         * @param itemIdentifier
         *            The identifier for the item.
         * @param itemName
         *            The name of the item.
         * @param itemPrice
         *            The price of the item including the currency in a human readable form.
         */
        void onReceivedItemInformation(String moduleIdentifier, String itemIdentifier, String itemName, String itemPrice);

        /**
         * Called after items were restored.
         * 
         * @param moduleIdentifier
         *            An identifier for the calling module.
         */
        void onRestoreTransactionFinished(String moduleIdentifier);

        /**
         * Called after a transaction failed.
         * 
         * @param moduleIdentifier
         *            An identifier for the calling module.
         * @param productIdentifier
         *            The product identifier.
         * @param resultCode
         *            The returned error code.
         * @param developerPayLoad
         *            A developer supplied String that contains supplemental information about an order.
         */
        void onFailedTransaction(String moduleIdentifier, String productIdentifier, int resultCode, String developerPayLoad);

        /**
         * Called after an item was bought successfully.
         * 
         * @param moduleIdentifier
         *            An identifier for the calling module.
         * @param productIdentifier
         *            The product identifier.
         * @param developerPayLoad
         *            A developer supplied String that contains supplemental information about an order.
         */
        void onCompleteTransaction(String moduleIdentifier, String productIdentifier, String developerPayLoad);

        /**
         * Called when an item was restored.
         * 
         * @param moduleIdentifier
         *            An identifier for the calling module.
         * @param sku
         *            The SKU of the item.
         * @param developerPayLoad
         *            A developer supplied String that contains supplemental information about an order.
         */
        void onRestoreTransaction(String moduleIdentifier, String sku, String developerPayLoad);

    }

    /**
     * A listener for when query inventory queries are complete.
     * 
     */
    private class QueryItemInformationListener implements IabHelper.QueryInventoryFinishedListener {

        @Override
        public void onQueryInventoryFinished(final IabResult result, final Inventory inv) {
            if (result.isFailure()) {
                fireOnReceivedItemInformationFinished(mModuleIdentifier);
            } else {
                // Get skus
                final Set<String> skus = inv.mSkuMap.keySet();

                // Fire received information for each available sku
                for (String sku : skus) {
                    final SkuDetails details = inv.getSkuDetails(sku);

                    final String itemIdentifier = details.getSku();
                    final String itemPrice = details.getPrice();
                    final String itemName = details.getTitle();

                    fireOnReceivedItemInformation(mModuleIdentifier, itemIdentifier, itemName, itemPrice);
                }
                fireOnReceivedItemInformationFinished(mModuleIdentifier);
            }

        }
    }

    /**
     * A listener for when query inventory queries are complete.
     * 
     */
    private class RestoreTransactionListener implements IabHelper.QueryInventoryFinishedListener {

        @Override
        public void onQueryInventoryFinished(final IabResult result, final Inventory inv) {
            if (!result.isFailure()) {
                for (final Purchase pur : inv.getAllPurchases()) {
                    if (isConsumableItem(pur)) {
                        mHelper.consumeAsync(pur, new IabHelper.OnConsumeFinishedListener() {

                            @Override
                            public void onConsumeFinished(final Purchase purchase, final IabResult result) {
                                if (result.isFailure()) {
                                    fireOnFailedTransaction(mModuleIdentifier, purchase.getSku(), 8,
                                            purchase.getDeveloperPayload());
                                } else {
                                    fireOnRestoreTransaction(mModuleIdentifier, purchase.getSku(), purchase.getDeveloperPayload());
                                }
                            }
                        });
                    } else {
                        fireOnRestoreTransaction(mModuleIdentifier, pur.getSku(), pur.getDeveloperPayload());
                    }
                }
                fireOnRestoreItemInformationFinished(mModuleIdentifier);
            }

        }
    }

    /**
     * A listener for when the puchase flow is complete.
     * 
     */
    private class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {

        private String mItemIdentifier;

        PurchaseFinishedListener(final String pItemIdentifier) {
            this.mItemIdentifier = pItemIdentifier;
        }
        @Override
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchaseDetails) {
            final String itemIdentifier = mItemIdentifier;

            if (result == null || result.isFailure()) {
                fireOnFailedTransaction(mModuleIdentifier, itemIdentifier, 8, purchaseDetails == null ? null
                        : purchaseDetails.getDeveloperPayload());
            } else {

                final int responseCode = result.getResponse();
                if (responseCode == 0) {
                    if (isConsumableItem(purchaseDetails)) {
                        mHelper.consumeAsync(purchaseDetails, new IabHelper.OnConsumeFinishedListener() {

                            @Override
                            public void onConsumeFinished(final Purchase purchase, final IabResult result) {
                                if (result.isFailure()) {
                                    fireOnFailedTransaction(mModuleIdentifier, purchase.getSku(), 8,
                                            purchase.getDeveloperPayload());
                                } else {
                                    fireOnCompleteTransaction(mModuleIdentifier, purchase.getSku(), purchase.getDeveloperPayload());
                                }
                            }
                        });
                    } else {
                        fireOnCompleteTransaction(mModuleIdentifier, itemIdentifier, purchaseDetails.getDeveloperPayload());
                    }
                } else {

                    // Map the billing response code to the error code reported to observers
                    int transformedErrorCode;

                    if (responseCode == 1) {
                        transformedErrorCode = 1;
                    } else if (responseCode == 4) {
                        transformedErrorCode = 4;
                    } else if (responseCode == 7) {
                        transformedErrorCode = 6;
                    } else {
                        transformedErrorCode = 8;
                    }

                    fireOnFailedTransaction(mModuleIdentifier, itemIdentifier, transformedErrorCode, purchaseDetails.getDeveloperPayload());
                }
            }

        }
    }

    /**
     * Listens to the result of {@link OpenIabHelper#startSetup(IabHelper.OnIabSetupFinishedListener)}.
     * 
     */
    private class IabSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {

        @Override
        public void onIabSetupFinished(final IabResult result) {
            mIsPurchaseAvailable = (result != null && result.isSuccess());
            mIsInitialized = true;
            if (mHasPendingPurchaseAvailableRequest) {
                mHasPendingPurchaseAvailableRequest = false;
                fireOnInAppPurchaseSupported(mModuleIdentifier, mIsPurchaseAvailable);
            }
        }
    }

    /**
     * Log tag.
     */
    public static final String LOG_TAG = "BillingBackendOpenIAB";

    /**
     * Developer key for the Google Store.
     */
    public final static String DEVELOPMENT_KEY_GOOGLE = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    /**
     * Developer key for the Yandex Store.
     */
    public final static String DEVELOPMENT_KEY_YANDEX = "NONE";

    /**
     * Developer key for the Appland Store.
     */
    public final static String DEVELOPMENT_KEY_APPLAND = "NONE";

    /**
     * The name for the Yandex store.
     */
    public final static String STORE_NAME_YANDEX = "com.yandex.store";

    /**
     * The name for the Google store.
     */
    public final static String STORE_NAME_GOOGLE = "com.google.play";

    /**
     * The name for the Appland store.
     */
    public final static String STORE_NAME_APPLAND = "Appland";

    public final static String DEVELOPMENT_KEY = "";

    public final static boolean DEBUG_ENABLED = false;

    public final static String STORE_NAME = "";

    /**
     * The parent activity.
     */
    protected final Activity mActivity;

    /**
     * An identifier for the module that owns this BillingBackend.
     */
    protected final String mModuleIdentifier;

    /**
     * Contains observers which are notified of changes in the state of this BillingBackend.
     */
    protected final List<BillingObserver> mObservers;

    /**
     * Flag indicating whether the setup of the helper has finished.
     */
    protected boolean mIsInitialized;

    /**
     * Indicates whether billing is supported; valid once {@link #mIsInitialized} is set.
     */
    protected boolean mIsPurchaseAvailable;

    /**
     * Flag indicating whether purchases availability were requested before initialization finished.
     */
    protected boolean mHasPendingPurchaseAvailableRequest;

    /**
     * The OpenIAB helper.
     */
    protected final OpenIabHelper mHelper;

    protected final Map<String, Boolean> mItemData;

    /**
     * Creates a new {@link BillingBackendOpenIAB} for the activity.
     * 
     * @param activity
     *            The parent activity.
     * @param moduleIdentifier
     *            An identifier for the module that owns this BillingBackend.
     * @param storeName
     *            The stores name to listen to.
     * @param developmentKey
     *            The dev-key of the store.
     */
    public BillingBackendOpenIAB(final Activity activity, final String moduleIdentifier, final String storeName, final String developmentKey) {
        this.mActivity = activity;
        this.mModuleIdentifier = moduleIdentifier;
        this.mItemData = new HashMap<String, Boolean>();
        this.mObservers = new ArrayList<BillingObserver>();

        boolean store_defined = STORE_NAME.trim().length() != 0;
        String preferredStore = store_defined ? STORE_NAME : storeName;
        String preferredStoreDevKey = store_defined ? DEVELOPMENT_KEY : developmentKey;
        final OpenIabHelper.Options options = new OpenIabHelper.Options.Builder().setVerifyMode(0).addPreferredStoreName(preferredStore)
                .addStoreKey(preferredStore, preferredStoreDevKey).build();

        Logger.init();
        Logger.setLoggable(true);

        this.mHelper = new OpenIabHelper(this.mActivity, options);
    }

    /**
     * Creates a new {@link BillingBackendOpenIAB} for the activity.
     * 
     * @param activity
     *            The parent activity.
     * @param moduleIdentifier
     *            An identifier for the module that owns this BillingBackend.
     * @param store
     *            The store to listen to.
     */
    public BillingBackendOpenIAB(final Activity activity, final String moduleIdentifier, final Store store) {
        this(activity, moduleIdentifier, store.getName(), store.getDevKey());
    }

    @Override
    public void init() {
        this.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                BillingBackendOpenIAB.this.mHelper.startSetup(new IabSetupFinishedListener());
            }
        });
    }

    @Override
    public void dispose() {
        if (this.mHelper != null) {
            this.mHelper.dispose();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        this.mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void requestPurchase(final String item, final String payLoad) {

        this.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                BillingBackendOpenIAB.this.mHelper.launchPurchaseFlow(BillingBackendOpenIAB.this.mActivity, item, 2178954,
                        new PurchaseFinishedListener(item), payLoad);

            }
        });

    }

    @Override
    public void requestRestoreTransactions() {
        this.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                BillingBackendOpenIAB.this.mHelper.queryInventoryAsync(new RestoreTransactionListener());
            }
        });
    }

    @Override
    public void requestItemInformation() {
        this.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                BillingBackendOpenIAB.this.mHelper.queryInventoryAsync(true, new ArrayList<String>(BillingBackendOpenIAB.this.mItemData
                        .keySet()), new QueryItemInformationListener());
            }
        });
    }

    @Override
    public void isBillingSupported() {
        this.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (BillingBackendOpenIAB.this.mIsInitialized) {
                    fireOnInAppPurchaseSupported(BillingBackendOpenIAB.this.mModuleIdentifier, BillingBackendOpenIAB.this.mIsPurchaseAvailable);
                } else {
                    BillingBackendOpenIAB.this.mHasPendingPurchaseAvailableRequest = true;
                }
            }

        });
    }

    @Override
    public void registerItem(final String itemIdentifier, final boolean isConsumable) {
        BillingBackendOpenIAB.this.mItemData.put(itemIdentifier, isConsumable);
    }

    @Override
    public boolean registerObserver(final BillingObserver observer) {
        if (this.mObservers.contains(observer)) {
            return false;
        }
        return this.mObservers.add(observer);
    }

    @Override
    public boolean unRegisterObserver(final BillingObserver observer) {
        return this.mObservers.remove(observer);
    }

    /**
     * Returns whether the item is a consumable item or not.
     * 
     * @param pPurchase
     *            purchase to check.
     * @return <code>true</code> if the item is consumable otherwise <code>false</code>.
     */
    protected boolean isConsumableItem(final Purchase pPurchase) {
        return this.mItemData.containsKey(pPurchase.getSku()) && this.mItemData.get(pPurchase.getSku());
    }

    /**
     * Notifies observers whether In App Purchases are supported. Call only on UI thread.
     * 
     * @param moduleIdentifier
     *            An identifier for the calling module.
     * @param purchaseAvailable
     *            Flag indicating whether In App Purchases are supported.
     */
    protected void fireOnInAppPurchaseSupported(final String moduleIdentifier, final boolean purchaseAvailable) {
        final int count = this.mObservers.size();
        for (int i = 0; i < count; i++) {
            this.mObservers.get(i).onInAppPurchaseSupported(moduleIdentifier, purchaseAvailable);
        }
    }
    /**
     * Notifies observers that item information processing was finished. Call only on UI thread.
     * 
     * @param moduleIdentifier
     *            An identifier for the calling module.
     */
    protected void fireOnReceivedItemInformationFinished(final String moduleIdentifier) {
        final int count = this.mObservers.size();
        for (int i = 0; i < count; i++) {
            this.mObservers.get(i).onReceivedItemInformationFinished(moduleIdentifier);
        }
    }

    /**
     * Notifies observers that some information was received. Call only on UI thread.
     * 
     * @param moduleIdentifier
     *            An identifier for the calling module.
     * @param itemIdentifier
     *            The id identifying the item.
     * @param itemName
     *            A human readable name of the item.
     * @param itemPrice
     *            A human readable price of the item.
     */
    protected void fireOnReceivedItemInformation(final String moduleIdentifier, final String itemIdentifier, final String itemName, final String itemPrice) {
        final int count = this.mObservers.size();
        for (int i = 0; i < count; i++) {
            this.mObservers.get(i).onReceivedItemInformation(moduleIdentifier, itemIdentifier, itemName, itemPrice);
        }
    }

    /**
     * Notifies observers that a transaction failed. Call only on UI thread.
     * 
     * @param moduleIdentifier
     *            An identifier for the calling module.
     * @param itemIdentifier
     *            The id identifying the item.
     * @param errorCode
     *            The failure reason.
     * @param developerPayLoad
     *            A developer supplied String that contains supplemental information about an order.
     */
    protected void fireOnFailedTransaction(final String moduleIdentifier, final String itemIdentifier, final int errorCode,
            final String developerPayLoad) {
        final int count = this.mObservers.size();
        for (int i = 0; i < count; i++) {
            this.mObservers.get(i).onFailedTransaction(moduleIdentifier, itemIdentifier, errorCode, developerPayLoad);
        }
    }
    /**
     * Notifies observers that the current transaction was completed successful. Call only on UI thread.
     * 
     * @param moduleIdentifier
     *            An identifier for the calling module.
     * @param itemIdentifier
     *            The id identifying the item.
     * @param developerPayload
     *            A developer supplied String that contains supplemental information about an order.
     */
    protected void fireOnCompleteTransaction(final String moduleIdentifier, final String itemIdentifier, final String developerPayload) {
        final int count = this.mObservers.size();
        for (int i = 0; i < count; i++) {
            this.mObservers.get(i).onCompleteTransaction(moduleIdentifier, itemIdentifier, developerPayload);
        }
    }

    /**
     * Notifies observers that a previously purchased item was restored. Call only on UI thread.
     * 
     * @param moduleIdentifier
     *            An identifier for the calling module.
     * @param sku
     *            The SKU of the item.
     * @param developerPayload
     *            A developer supplied String that contains supplemental information about an order
     */
    protected void fireOnRestoreTransaction(final String moduleIdentifier, final String sku, final String developerPayload) {
        final int count = this.mObservers.size();
        for (int i = 0; i < count; i++) {
            this.mObservers.get(i).onRestoreTransaction(moduleIdentifier, sku, developerPayload);
        }
    }

    /**
     * Notifies observers that previously purchased items were restored. Call only on UI thread.
     * 
     * @param moduleIdentifier
     *            An identifier for the calling module.
     */
    protected void fireOnRestoreItemInformationFinished(final String moduleIdentifier) {
        final int count = this.mObservers.size();
        for (int i = 0; i < count; i++) {
            this.mObservers.get(i).onRestoreTransactionFinished(moduleIdentifier);
        }
    }

}
