/*
 * Stands in for a billing backend that offers no purchases: it reports billing as unsupported,
 * signals item information as received without fetching any, and ignores purchase, consume and
 * restore requests. Its only state is the module identifier, which tags each callback sent to
 * BillingManager.
 */
package com.hg.framework.dummy;

import com.hg.framework.manager.BillingManager;
import com.hg.framework.manager.billing.BillingBackend;

import java.util.HashMap;

public class BillingBackendDummy implements BillingBackend
{
    String mModuleIdentifier;
    
    public BillingBackendDummy(String moduleIdentifier, HashMap<String, String> properties) 
    { 
        mModuleIdentifier = moduleIdentifier;
    }

    @Override
    public void init() { }

    @Override
    public void consumePurchase(String token) { }

    @Override
    public void dispose() { }

    @Override
    public void isBillingSupported() 
    {
        // The answer goes out through the manager callback, not a return value, and it is always
        // false.
        BillingManager.fireOnInAppPurchaseSupported(mModuleIdentifier, false);
    }

    @Override
    public boolean isConsumeableItem(String purchaseId) 
    {
        // Every purchase id counts as non-consumable.
        return false;
    }

    @Override
    public void requestItemInformation() 
    {
        BillingManager.fireOnReceivedItemInformation(mModuleIdentifier);
    }

    @Override
    public void requestPurchase(String purchaseId) { }

    @Override
    public void requestRestoreTransactions() { }
    
  
}
