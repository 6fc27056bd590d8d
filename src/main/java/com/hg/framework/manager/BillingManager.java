package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;
import com.hg.framework.listener.IBillingBackendListener;
import com.hg.framework.manager.billing.BillingBackend;
import com.hg.framework.manager.billing.BillingError;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static registry that maps backend keys to BillingBackend instances. Requests go to the backend
 * on the UI thread, and results go back to native code through the handle set by configure.
 * Requests for an unknown key are dropped, except where noted.
 */
public class BillingManager
{
	/**
	 * Enum codes for Java -&gt; native callbacks
	 */
	public static enum CallbackMethods
	{
		/**
		 * Native code receives these as ordinal() values, so the order of the constants is part of
		 * the contract. Inserting or reordering a constant shifts every number after it.
		 */
		@SuppressWarnings("javadoc")
		CALLBACK_ON_REQUEST_PURCHASE_SUCCESS, 
		
		@SuppressWarnings("javadoc")
		CALLBACK_ON_REQUEST_PURCHASE_FAILURE,
		
		@SuppressWarnings("javadoc")
		CALLBACK_ON_TRANSACTION_RESTORED,
		
		@SuppressWarnings("javadoc")
		CALLBACK_ON_INAPP_PURCHASE_SUPPORTED,
		
		@SuppressWarnings("javadoc")
		CALLBACK_ON_RECEIVED_ITEM_INFORMATION, 
		
		@SuppressWarnings("javadoc")
		CALLBACK_CREATE_NATIVE_ITEM_INFORMATION
	}

	
	/**
	 * Key to identify the managed item to be purchased in the backend parameters.
	 */
	public static final String BACKEND_KEY_MANAGED_ITEM = "billingmanager.managed.item";
	
	/**
	 * Key to identify the consumable item to be purchased in the backend parameters.
	 */
	public static final String BACKEND_KEY_CONSUMABLE_ITEM = "billingmanager.consumable.item";
	
	/**
	 * Key to identify the map of items to be purchased in the backend parameters.
	 */
	public static final String BACKEND_KEY_MAP_ITEMS = "billingmanager.map.items";
	
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static int sCallbackObject = 0;
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static HashMap <String, BillingBackend> sBackends = new HashMap<String, BillingBackend>();
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static ArrayList <IBillingBackendListener> backendListeners = new ArrayList<IBillingBackendListener>();
	

	/////////////////////////////////////////////////////////////////////////////////////////////////////

	
	/**
	 * Initializion method to configure the BillingManager
	 * @param callbackObject handle to native callback object
	 */
	public static void configure (int callbackObject)
	{
		// Until this is called, every fire* callback goes out with handle 0.
		sCallbackObject = callbackObject;
	}
	
	////////////////////////////////////////////////////////////
	
	/**
	 * Consumes a purchased item.
	 */
	public static void consumePurchase (final String backendKey, final String itemIdentifier)
	{
		// An unknown key is ignored silently, and nothing is reported back to native code.
		final BillingBackend backend = sBackends.get(backendKey);
		if (backend != null)
		{
			// The backend call runs on the UI thread. From any other thread this method returns
			// before the consume has happened.
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.consumePurchase(itemIdentifier);
				}
			});
		}
	}
	
	
	/**
	 * Creates a BillingBackend
	 */
	public static boolean create(String backendKey, String backendclass, HashMap<String, String> parameterList)
	{
		// A null result means reflection failed and a stack trace was printed. The map is then
		// left untouched and false is returned.
		BillingBackend backend = BillingManager.createBackend(backendKey, backendclass, parameterList);
		if (backend != null)
		{
			// This replaces any backend already registered under the same key, and the previous
			// one is not disposed here.
			sBackends.put(backendKey, backend);
			return true;
		} 
		return false;
	}
	
	/**
	 * Instantiates backendclass through its public (String, HashMap) constructor, passing the key
	 * and the parameter list. A class that is not a BillingBackend is not handled here: the cast
	 * throws ClassCastException out of create.
	 */
	private static BillingBackend createBackend(String backendKey, String backendclass, HashMap<String, String> parameterList)
	{
		BillingBackend backend = null;
		try {
			Class<?> classObject = Class.forName(backendclass);
			backend = (BillingBackend)classObject.getConstructor(String.class, HashMap.class).newInstance(backendKey, parameterList);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			// This wraps an exception thrown by the backend constructor itself.
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return backend;
	}
	
	
	/**
	 * Discard and unload the {@link BillingBackend}.
	 */
	public static void dispose (String backendKey)
	{
		// The backend leaves the map at once, so later calls with this key already miss even
		// before dispose has run on the UI thread.
		final BillingBackend backend = sBackends.remove(backendKey);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.dispose();
				}
			});
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * Sends the information of an item to the native code.
	 */
	public static void fireCreateNativeItemInformation (String backendKey, String uniqueId, String name, String price)
	{
		// Parameters are sent in the order uniqueId, name, price, and price is passed through as
		// text.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, 
			CallbackMethods.CALLBACK_CREATE_NATIVE_ITEM_INFORMATION.ordinal(),
			backendKey,
			new String[]{uniqueId,
			name,
			price});
	}
		
	
	/**
	 * Sends an event callback whether in-app purchases are supported.
	 * @param backendKey identifer of the billing backend
	 */
	public static void fireOnInAppPurchaseSupported (String backendKey, boolean supported)
	{
		// The flag is encoded as "1" or "0".
		NativeMessageHandler.fireNativeCallback(sCallbackObject, 
				CallbackMethods.CALLBACK_ON_INAPP_PURCHASE_SUPPORTED.ordinal(),
				backendKey,
				new String[]{(supported ? "1" : "0")});
	}
	
	
	/**
	 * Sends an event callback that all item information has been received.
	 */
	public static void fireOnReceivedItemInformation (String backendKey)
	{
		NativeMessageHandler.fireNativeCallback(sCallbackObject, 
				CallbackMethods.CALLBACK_ON_RECEIVED_ITEM_INFORMATION.ordinal(),
				backendKey);
	}
	
	
	/**
	 * Sends an event callback that the in-app purchase has been requested and failed.
	 * @param backendKey identifier of the billing backend
	 * @param error associated error
	 */
	public static void fireOnRequestPurchaseFailure (String backendKey, String uniqueid, BillingError error)
	{
		// The error is sent as its ordinal, so the third BillingError constant becomes "2".
		// Reordering BillingError therefore changes the codes, and error must not be null.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, 
				CallbackMethods.CALLBACK_ON_REQUEST_PURCHASE_FAILURE.ordinal(),
				backendKey,
				new String[]{uniqueid,
				String.valueOf(error.ordinal())});
	}
	
	
	/**
	 * Sends an event callback that the in-app purchase has been successfully requested.
	 * @param backendKey identifier of the billing backend
	 */
	public static void fireOnRequestPurchaseSuccess (String backendKey, String uniqueId, int quantity)
	{
		// Quantity is sent as decimal text, so 3 becomes "3".
		NativeMessageHandler.fireNativeCallback(sCallbackObject, 
				CallbackMethods.CALLBACK_ON_REQUEST_PURCHASE_SUCCESS.ordinal(),
				backendKey,
				new String[]{uniqueId,
				String.valueOf(quantity)});
	}
	
	/**
	 * Sends an event callback that the transaction has been restored.
	 * @param backendKey identifier of the billing backend
	 * @param uniqueId unique identifier of the transaction
	 * @param quantity number of instances of the transaction
	 */
	public static void fireOnTransactionRestored (String backendKey, String uniqueId, int quantity)
	{
		NativeMessageHandler.fireNativeCallback(sCallbackObject, 
				CallbackMethods.CALLBACK_ON_TRANSACTION_RESTORED.ordinal(),
				backendKey,
				new String[]{uniqueId,
				String.valueOf(quantity)});
	}
	
	/**
	 * @return list of attached billing backend listeners
	 */
	public static ArrayList <IBillingBackendListener> getBackendListeners ()
	{
		// Returns the live list, not a copy, so changes made through it affect registration.
		return backendListeners;
	}
	
	
	/**
	 * Initializes the billing backend.
	 */
	public static void init (String backendKey)
	{
		// Requires a prior successful create for this key. The lookup result is used without a
		// null check, so a missing key fails inside run on the UI thread.
		final BillingBackend backend = sBackends.get(backendKey);
		FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				backend.init();
			}
		});
	}
	
	/**
	 * Answers synchronously on the calling thread, not the UI thread. An unknown key yields false.
	 */
	public static boolean isItemConsumable(String backendKey, String itemIdentifier) {
		BillingBackend backend = sBackends.get(backendKey);
		if (backend == null)
			return false;
		else
		{
			return backend.isConsumeableItem(itemIdentifier);
		}
	}
	
	/**
	 * Adds a listener which is notified about {@link BillingManager} events.
	 * @param listener instance implementing {@link IBillingBackendListener}
	 */
	public static void registerBackendListener (IBillingBackendListener listener)
	{
		// Each listener is registered at most once, with equality decided by equals.
		if (backendListeners.contains(listener) == false)
			backendListeners.add(listener);
	}
	
	
	/**
	 * Sends a query if our application supports in-app billing.
	 */
	public static void requestInAppPurchaseSupported (String backendKey)
	{
		final BillingBackend backend = sBackends.get(backendKey);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.isBillingSupported();
				}
			});
		}
		else
		{
			// An unknown key is answered straight away on the calling thread with "not supported",
			// so native code still gets a reply.
			fireOnInAppPurchaseSupported(backendKey, false);
		}
	}
	
	/**
	 * Sends a request for item information.
	 */
	public static void requestItemInformation (String backendKey)
	{
		final BillingBackend backend = sBackends.get(backendKey);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.requestItemInformation();
				}
			});
		}
	}
	
	
	
	/**
	 * Sends a request for an item purchase.
	 *
	 */
	public static void requestPurchase (String backendKey, final String productID)
	{
		final BillingBackend backend = sBackends.get(backendKey);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.requestPurchase(productID);
				}
			});
		}
	}
	
	
	/**
	 * Sends a restore request for all transactions.
	 */
	public static void requestRestorePurchases (String backendKey)
	{
		final BillingBackend backend = sBackends.get(backendKey);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.requestRestoreTransactions();
				}
			});
		}
	}
	
	
	/**
	 * Removes a previously registered {@link IBillingBackendListener} instance.
	 * @param listener instance implementing {@link IBillingBackendListener}
	 */
	public static void unregisterBackendListener (IBillingBackendListener listener)
	{
		// Removal uses equals, and a listener that was never registered is ignored.
		backendListeners.remove(listener);
	}
}
