package com.hg.dynamitefishing.dlc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import com.hg.android.Configuration;
import com.hg.dynamitefishing.Main;
import com.hg.dynamitefishing.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/** Helper class for handling inAppPurchases via openIAB
 */
public class IapHelper 
{
	public final static String FEATURE_INAPP_PURCHASE	= "inapp.purchase";
	
	private static final int BILLING_UNDEFINED	 	= -1;
	private static final int	BILLING_ALLOWED		= 0;
	private static final int	BILLING_DISABLED	= 1;

	private Activity mActivity;
	private BillingBackendOpenIAB mBackend;
	private BackendObserver mBObserver;
	private boolean mIapAllowed = true;

	public boolean mBillingSupported = false;
	
	Handler mHandler;
	HashSet<String> mSuccessQueue = new HashSet<String>();
	HashSet<String> mOwnedItems = new HashSet<String>();

	public final static String MOD_NAME = "";

	private int mNoBillingVersion = BILLING_UNDEFINED;
	
	public IapHelper(Activity activity)
	{
		mActivity = activity;
		mIapAllowed = Configuration.getFeature(FEATURE_INAPP_PURCHASE) != null;
	}
	
	/** returns, if billing is disabled due to nobilling flag (modded apk) */
	public boolean isNobillingVersion()
	{
		// The result is cached after the first call, so later changes to the package name or
		// feature setting are not seen. Billing is disabled when the last package segment contains
		// "nobilling" or the inapp feature is missing.
		if (mNoBillingVersion == BILLING_UNDEFINED)
		{
			
			String packageString = mActivity.getPackageName();
			int pos = packageString.lastIndexOf('.');
			if (pos >= 0)
			{
				// substring(pos) keeps the dot and the last segment, so "a.b.x_nobilling" gives
				// ".x_nobilling". Earlier segments are never checked.
				boolean noBilling = packageString.substring(pos).contains("nobilling");
				if (noBilling || (Configuration.getFeature(IapHelper.FEATURE_INAPP_PURCHASE) == null))
				{
					mNoBillingVersion = BILLING_DISABLED;
				}
				else
				{
					mNoBillingVersion = BILLING_ALLOWED;
				}
				
			}
			else
			{
				// With no dot in the package name, only the feature setting decides.
				if (Configuration.getFeature(IapHelper.FEATURE_INAPP_PURCHASE) == null)
				{
					mNoBillingVersion = BILLING_DISABLED;
				}
				else
				{
					mNoBillingVersion = BILLING_ALLOWED;
				}
			}
		}
		
		return (mNoBillingVersion == BILLING_DISABLED);
	}

	
	/** needs to be called by the main activity onCreate. */
	public void onCreate()
	{
		// Runs on the Timer thread, so the work is posted to the UI thread. The Handler created in
		// createPastDatabase then binds to the main looper. Any exception from posting is
		// swallowed.
		TimerTask ttask = new TimerTask()
		{
			public void run ()
			{
				try
				{
					mActivity.runOnUiThread(new Runnable()
                    {
						@Override
						public void run() 
						{
							createPastDatabase();
						}
                    });
				}
				catch (Exception e) {}				
			}
		};

		// delay billing init for some time
		new Timer().schedule(ttask, 50);
	}
	
	
	/** creates the billing backend and registers all known items */
	void createPastDatabase()
	{
		mHandler = new Handler();

		mBackend = new BillingBackendOpenIAB(mActivity, MOD_NAME, BillingBackendOpenIAB.Store.GOOGLE); 
		mBObserver = new BackendObserver();

		for (DlcItem ditem : DlcItem.allItems())
		{
			mBackend.registerItem(ditem.itemId(),ditem.isConsumable());
		}
		
		// Items and the observer are registered before init(), so the backend knows every item and
		// its first callbacks reach the observer.
		mBackend.registerObserver(mBObserver);
		mBackend.init();

		if (mIapAllowed)
		{
			mBackend.isBillingSupported();
		}
		else
		{
			// When the feature is off, the backend is never asked. The observer gets "unsupported"
			// directly, so mBillingSupported stays false and no restore happens.
			mBObserver.onInAppPurchaseSupported(MOD_NAME, false);
		}
	}
	
	public void onStart()
	{
	}
	public void onStop()
	{
	}
	
	public interface IapCallbackObserver
	{
		/** Called when the inApp-Purchase system realized a successful purchase */
		public  void onBuySuccess(String itemId, int qty, String payLoad);
		/** Called when the inApp-Purchase system realized a failed purchase. */
		public  void onBuyFail(String itemId,String payLoad);
		/** Called when the inApp-Purchase system needs to ensure some payLoad and will finish later (success or fail will be called later)<br> */
		public  void onBuyPending(String itemId,String payLoad);
		
		/** Called when the inApp-Purchase is supported (=Initialization fase is finished)<br> */
		public  void onBillingSupported();
		
		/** trigger the underlying currency has changed (either by purchase, or by resume) */
		public  void onCurrencyChange(int newAmount);
	}
	
	public void triggerBuySuccess(String itemId, int qty,String payLoad)
	{
		int l = mCallbackObserver.size();
		for (int i=0;i<l;i++)
			mCallbackObserver.get(i).onBuySuccess(itemId, qty, payLoad);
	}

	public void triggerBuyFail(String itemId,String payLoad)
	{
		int l = mCallbackObserver.size();
		for (int i=0;i<l;i++)
			mCallbackObserver.get(i).onBuyFail(itemId, payLoad);
	}
	
	public void triggerBuyPending(String itemId,String payLoad)
	{
		int l = mCallbackObserver.size();
		for (int i=0;i<l;i++)
			mCallbackObserver.get(i).onBuyPending(itemId, payLoad);
	}
	
	public void triggerBillingSupported()
	{
		int l = mCallbackObserver.size();
		for (int i=0;i<l;i++)
			mCallbackObserver.get(i).onBillingSupported();
	}
	
	
	/** needs to be forwarded by the activity */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// mBackend is only set by createPastDatabase, which runs about 50 ms after onCreate.
		mBackend.onActivityResult(requestCode, resultCode, data);
	}

	
	/** needs to be called by the main activity when it is destroyed (onDestroy) */
	public void purge()
	{
		if (mIapAllowed)
		{
			mBackend.unRegisterObserver(mBObserver);
			mBackend.dispose();
		}
	}

	/** Observer for the billing backend calls */
	private class BackendObserver implements  BillingBackendOpenIAB.BillingObserver
	{
		public void onInAppPurchaseSupported(String moduleIdentifier, boolean supported){
			
			mBillingSupported = supported;
			
			// Observers hear that billing is supported before the restore or item information
			// request is sent.
			if (mBillingSupported)
			{
				triggerBillingSupported();
			
				restoreDatabase();
			}
		}
		
		public void onReceivedItemInformation(String moduleIdentifier,String itemIdentifier, String itemName, String itemPrice)
		{}
		
		public void onReceivedItemInformationFinished(String moduleIdentifier) {}

		public void onFailedTransaction(String moduleIdentifier,String itemId,int failReason,String developerPayLoad)
		{

			// Removing the item from the queue lets requestPurchase send it again after a failure.
			mSuccessQueue.remove(itemId);
			
			Main.getInstance().trackEvent("CAT_IAP",
					"ACTION_BUY_FAIL", 
					"PurchaseState Cancel", 1);

			// Codes 1 to 5 each map to a page name. Any other code is tracked as a generic error.
			switch(failReason)
			{
				case 1: Main.getInstance().trackPageView("iap/response_fail_user_canceled", false);break;
				case 2: Main.getInstance().trackPageView("iap/response_fail_service_unavailable", false);break;
				case 3: Main.getInstance().trackPageView("iap/response_fail_billing_unavailable", false);break;
				case 4: Main.getInstance().trackPageView("iap/response_fail_item_unavailable", false);break;
				case 5: Main.getInstance().trackPageView("iap/response_fail_developer_error", false);break;
				default: Main.getInstance().trackPageView("iap/response_fail_error", false);break;
			}
			
			triggerBuyFail(itemId, developerPayLoad);
		}

		public void onCompleteTransaction(String moduleIdentifier,String itemIdentifier, String developerPayLoad)
		{
			// The item moves from the queue to the owned set. Quantity is always reported as 1.
			mSuccessQueue.remove(itemIdentifier);
			mOwnedItems.add(itemIdentifier);

			Main.getInstance().trackPageView("iap/response/ok", false);
			
			triggerBuySuccess(itemIdentifier, 1,developerPayLoad);

			Toast.makeText(mActivity, mActivity.getResources().getString(R.string.T_INAPP_THANKS),Toast.LENGTH_LONG).show();
	    	Main.getInstance().trackPageView("iap/statechanged/purchased", false); 
		}

		public void onRestoreTransaction(String moduleIdentifier,String itemIdentifier, String developerPayLoad)
		{
			// Same bookkeeping as a completed purchase, but with no toast and no tracking.
			mSuccessQueue.remove(itemIdentifier);
			mOwnedItems.add(itemIdentifier);
			triggerBuySuccess(itemIdentifier, 1,developerPayLoad);
		}

		@Override
		public void onRestoreTransactionFinished(String moduleIdentifier)
		{
			// Once this flag is stored, later launches skip the restore and only request item
			// information.
			SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("db_initialized", true);
			edit.commit();
		}
	}
	
	/** checks, if the passed item is purchased. */
	public boolean isItemPurchased(String itemId)
	{
		return mOwnedItems.contains(itemId);
	}

	public boolean isItemQueued(String itemId)
	{
		// Always false while billing is unsupported, even if an item was queued.
		if (!mBillingSupported) return false;

		return mSuccessQueue.contains(itemId);
	}
	
	/** Requests a new purchase and puts the item on the internal queue */
	public void requestPurchase(String itemId, String payLoad)
	{
		// A second request for an item that is still pending is ignored. Observers hear "pending"
		// before the backend request is sent.
		if (!mSuccessQueue.contains(itemId))
		{
			mSuccessQueue.add(itemId);
			triggerBuyPending(itemId,payLoad);
			mBackend.requestPurchase(itemId, payLoad);
		}
	}

	/** Sends a request to retrieve all past transactions */
	void restoreDatabase()
	{
		SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
	
		boolean initialized = prefs.getBoolean("db_initialized", false);
		if (!initialized)
		{
			mBackend.requestRestoreTransactions();
		}
		else
		{
			mBackend.requestItemInformation();
		}
	}
		
	/** Starts a thread for initializing the owned items; the thread currently does nothing. */
	void initializeOwnedItems()
	{
		Thread initthread = new Thread()
		{
			public void run() 
			{
			}
		};
		
		initthread.start();
	}

	
	/** return if the item can be bought */
	public boolean isIapAllowed()
	{
		return mIapAllowed && mBillingSupported;
	}

	private ArrayList<IapCallbackObserver> mCallbackObserver = new ArrayList<IapCallbackObserver>();
	public void registerObserver(IapCallbackObserver marketObserver)
	{
		// An observer already in the list is not added twice.
		if (!mCallbackObserver.contains(marketObserver))
			mCallbackObserver.add(marketObserver);
	}

	public void unregisterObserver(IapCallbackObserver marketObserver)
	{
		mCallbackObserver.remove(marketObserver);
	}
}
