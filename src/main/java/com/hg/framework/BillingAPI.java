/*
 * Static helpers that call the in-app billing service for this app's package, using API version 3
 * and the "inapp" item type, and turn failures into response codes. Methods that take a service
 * skip the call when it is null, and those that return something then give a developer-error code.
 * Exceptions from the service are caught and logged instead of propagating.
 * getResponseCodeFromBundle reads a code from a returned bundle, and requestPurchase uses it
 * before launching the buy flow.
 */
package com.hg.framework;

import android.app.PendingIntent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.hg.framework.manager.billing.ItemData;

import java.util.ArrayList;
import java.util.HashMap;

class BillingAPI {
	
	/**
	 * Passed as the API version on every service call below.
	 */
	private static final int BILLING_API_VERSION = 3;

	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	
	private static final String ITEM_TYPE_INAPP = "inapp";

	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	private static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

	/**
	 * Failures are only logged and nothing is returned, so callers cannot tell whether the
	 * purchase was consumed.
	 */
	static void consumePurchase(IInAppBillingService service, String purchaseToken) {
		if (service != null && purchaseToken != null) {
			try {
				service.consumePurchase(BILLING_API_VERSION, FrameworkWrapper.getPackageName(), purchaseToken);
			} catch (Exception e) {
				StringBuilder sb = new StringBuilder();
				sb.append("BillingBackendGooglePlay(").append("): ")
					.append("consumePurchase()\n");

				sb.append("    Exception calling the service: ").append(e.getMessage());
				FrameworkWrapper.logError(sb.toString());
			}
		}
	}
	/**
	 * A null continuation token asks for the first page of owned items. On a null service or an
	 * exception the method returns a new bundle holding only the developer-error code (5).
	 */
	static Bundle getPurchases(IInAppBillingService service, String continuationToken) {
		if (service != null) {
			try {
				return service.getPurchases(BILLING_API_VERSION, FrameworkWrapper.getPackageName(),
					ITEM_TYPE_INAPP, continuationToken);
			} catch (Exception e) {
				StringBuilder sb = new StringBuilder();
				sb.append("BillingBackendGooglePlay(").append("): ")
					.append("getPurchases()\n");

				sb.append("    Exception calling the service: ").append(e.getMessage());
				FrameworkWrapper.logError(sb.toString());
			}
		}

		Bundle response = new Bundle();
		response.putInt(RESPONSE_CODE,  BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);

		return response;
	}
	/**
	 * A bundle with no response code counts as OK (0). A Long code is narrowed to int, and any
	 * other type is logged and yields ERROR (6); e.g. a Long 7 gives ITEM_ALREADY_OWNED.
	 */
	static int getResponseCodeFromBundle(Bundle bundle) {
		int result = BILLING_RESPONSE_RESULT_ERROR;
		Object code = bundle.get(RESPONSE_CODE);
		
		if (code == null) {
			result = BILLING_RESPONSE_RESULT_OK;
		} else if (code instanceof Integer) {
			result = ((Integer) code).intValue();
		} else if (code instanceof Long) {
			result = (int) ((Long) code).longValue();
		} else {
			FrameworkWrapper.logError("Unexpected type for bundle response code: " + code.getClass().getName());
		}

		return result;
	}
	/**
	 * Only the map's keys are sent as item identifiers; the ItemData values are not read here. A
	 * null service or map yields a bundle holding the developer-error code, but an exception from
	 * the call leaves the result null.
	 */
	static Bundle getSkuDetails(IInAppBillingService service, HashMap<String, ItemData> itemsToQuery) {
		Bundle response = null;
		try {
			Bundle params = new Bundle();
			if (service != null && itemsToQuery != null) {
				ArrayList<String> itemList = new ArrayList<String>();

				for (String item : itemsToQuery.keySet()) {
					itemList.add(item);
				}
				params.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, itemList);
				response =  service.getSkuDetails(BILLING_API_VERSION,
					FrameworkWrapper.getPackageName(), ITEM_TYPE_INAPP, params);
			} else {
				params.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
				response = params;
			}
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append("BillingBackendGooglePlay(").append("): ")
				.append("getSkuDetails()\n");

			sb.append("    Exception calling the service: ").append(e.getMessage());
			FrameworkWrapper.logError(sb.toString());
		}
		
		return response;
	}
	/**
	 * Returns developer error (5) for a null service, ERROR (6) if the call throws, and otherwise
	 * the service's own code.
	 */
	static int isBillingSupported(IInAppBillingService service) {
		int response = BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
		try {
			if (service == null) {
				response = BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
			} else {
				response = service.isBillingSupported(BILLING_API_VERSION,
					FrameworkWrapper.getPackageName(), ITEM_TYPE_INAPP);
			}
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append("BillingBackendGooglePlay(").append("): ")
				.append("isBillingSupported()\n");

			sb.append("    Exception calling the service: ").append(e.getMessage());
			FrameworkWrapper.logError(sb.toString());
			response = BILLING_RESPONSE_RESULT_ERROR;
		}
		
		return response;
	}
	/**
	 * Invalid arguments (null service or item, negative request code) return developer error
	 * without calling the service. Past that check the default becomes ERROR, so both a non-OK
	 * bundle and an exception give 6. OK means only that the buy flow was launched; its outcome
	 * comes back to the activity's onActivityResult under requestCode.
	 */
	static int requestPurchase(IInAppBillingService service, int requestCode, String itemId) {
		int result = BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
		
		if (service != null && requestCode >= 0 && itemId != null) {
			result = BILLING_RESPONSE_RESULT_ERROR;
			try {
				Bundle response = service.getBuyIntent(BILLING_API_VERSION,
					FrameworkWrapper.getPackageName(), itemId, ITEM_TYPE_INAPP, null);
				
				if (response != null && getResponseCodeFromBundle(response) == BillingAPI.BILLING_RESPONSE_RESULT_OK) {
					// If the bundle lacks a buy intent, the cast gives null and the call below
					// throws, which the catch turns into the ERROR result.
					PendingIntent pendingIntent = (PendingIntent) response.getParcelable(BillingAPI.RESPONSE_BUY_INTENT);
					FrameworkWrapper.getActivity().startIntentSenderForResult(
						pendingIntent.getIntentSender(), requestCode, null, 0, 0, 0);
					result = BILLING_RESPONSE_RESULT_OK;
				}
			} catch (Exception e) {
				StringBuilder sb = new StringBuilder();
				sb.append("BillingBackendGooglePlay(").append("): ")
					.append("requestPurchase()\n");

				sb.append("    Exception calling the service: ").append(e.getMessage());
				FrameworkWrapper.logError(sb.toString());
			}
		}
		
		return result;
	}
}
