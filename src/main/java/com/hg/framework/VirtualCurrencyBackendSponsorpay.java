/*
 * Connects the Fyber SDK to the framework's virtual currency manager for one module identifier.
 * init() starts the SDK through SponsorpayManager, creates a Handler and registers for activity
 * results. requestOffers() asks for the offer wall, onAdAvailable launches it under the registered
 * request code, and onActivityResult for that code restarts currency polling and reports the wall
 * as closed. Polling is a chain: currencyRunner sends one currency request and each of its
 * callbacks reposts the runner through scheduleCurrencyUpdate. A success moves to a longer delay,
 * while an error keeps the current one. Credited coins are passed to VirtualCurrencyManager.
 */
package com.hg.framework;

import android.content.Intent;
import android.os.Handler;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.hg.framework.manager.VirtualCurrencyBackend;
import com.hg.framework.manager.VirtualCurrencyManager;

import java.util.HashMap;

/**
 * Acts as a currency backend, as a listener for the offer wall's activity result, and as the
 * callback for the offer wall request.
 */
public class VirtualCurrencyBackendSponsorpay implements VirtualCurrencyBackend, IActivityResultListener, RequestCallback
{
// configuration
	private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "sponsorpay.debug.logs";
	/**
	 * Both this key and the security token key are required; the constructor throws if either is
	 * absent.
	 */
	private static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "sponsorpay.application.identifier";
	private static final String BACKEND_KEY_SECURITY_TOKEN = "sponsorpay.security.token";
	
	// delays in seconds between currency requests
	private static final int[] sTimerData = {1, 10, 30, 60, 120, 300};

	/**
	 * Index into sTimerData that picks the next polling delay, from 0 (1 second) up to 5 (300
	 * seconds).
	 */
	private int mTimerIndex;
	
// members
	private final String mModuleIdentifier;
	private final boolean mEnableDebugLogs;
	private final String mApplicationIdentifier;
	private final String mApplicationSecret;
	/**
	 * Created in init(); new Handler() binds to the calling thread's Looper, so currencyRunner
	 * runs on that thread.
	 */
	private Handler mCurrencyHandler;
	/**
	 * One code is used both to launch the offer wall and to recognise its result in
	 * onActivityResult.
	 */
	private int mCurrencyRequestCode;
	
	public VirtualCurrencyBackendSponsorpay(String moduleIdentifier, HashMap<String, String> configuration)
	{
		mTimerIndex = 0;
		
		// configuration
		mModuleIdentifier = moduleIdentifier;
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, configuration, false);
		
		mApplicationIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, configuration, null);
		mApplicationSecret = FrameworkWrapper.getStringProperty(BACKEND_KEY_SECURITY_TOKEN, configuration, null);
		
		// Messages for both missing values go into one log entry before the exception, so a single
		// run reports every missing key.
		if (mApplicationIdentifier == null || mApplicationSecret == null)
		{
			StringBuilder errorLog = new StringBuilder();
			errorLog.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): ctor()\n");
			errorLog.append("    ERROR creating the plugin");
			
			if (mApplicationIdentifier == null)
			{
				errorLog.append("\n    Missing application identifier, use ").append(BACKEND_KEY_APPLICATION_IDENTIFIER).append(" to specifiy a correct identifier");
			}
			
			if (mApplicationSecret == null)
			{
				errorLog.append("\n    Missing security token, use ").append(BACKEND_KEY_SECURITY_TOKEN).append(" to specifiy a correct token");
			}
			
			FrameworkWrapper.logError(errorLog.toString());
			
			throw new IllegalArgumentException("Failed to create VirtualCurrencyBackend-Sponsorpay module: " + mModuleIdentifier);
		}
	}

	/**
	 * Sends one currency request; the callbacks below repost this same object, which keeps the
	 * chain going.
	 */
	private Runnable currencyRunner = new Runnable() 
	{
		@Override
		public void run() 
		{
			VirtualCurrencyRequester.create(mCurrencyCallback).request(FrameworkWrapper.getActivity());
		}
	};

	private VirtualCurrencyCallback mCurrencyCallback = new VirtualCurrencyCallback()
	{
		@Override
		public void onError(VirtualCurrencyErrorResponse errorResponse)
		{
			if (mEnableDebugLogs)
			{
				StringBuilder log = new StringBuilder();
				log.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): onVirtualCurrencyError()\n");
				log.append("    Response: ").append(errorResponse.getErrorMessage()).append("\n");
				log.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				
				FrameworkWrapper.logDebug(log.toString());
			}

			// Passing false keeps the current delay, so a failed poll is retried after the same
			// interval.
			scheduleCurrencyUpdate(false);
		}

		@Override
		public void onRequestError(RequestError error)
		{
			if (mEnableDebugLogs)
			{
				StringBuilder log = new StringBuilder();
				log.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): onVirtualCurrencyRequestError()\n");
				log.append("    Response: ").append(error.getDescription()).append("\n");
				log.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				
				FrameworkWrapper.logDebug(log.toString());
			}
			
			scheduleCurrencyUpdate(false);
		}

		@Override
		public void onSuccess(VirtualCurrencyResponse response)
		{
			if (mEnableDebugLogs)
			{
				StringBuilder log = new StringBuilder();
				log.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): onVirtualCurrencySuccess()\n");
				log.append("    Coins: ").append(response.getDeltaOfCoins()).append("\n");
				log.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				
				FrameworkWrapper.logDebug(log.toString());
			}
			
			// Rounds partial coins up, so a delta of 2.3 gives 3. A delta of 0 or less gives no
			// update event.
			int coins = (int)Math.ceil(response.getDeltaOfCoins());
			if (coins > 0)
			{
				VirtualCurrencyManager.fireOnCurrencyUpdate(mModuleIdentifier, coins);
			}
			
			// Each success lengthens the delay. Starting from requestCurrencyUpdate, polls come
			// after 1, 10, 30, 60 and 120 seconds, then every 300 seconds.
			scheduleCurrencyUpdate(true);
		}
	};
	
	private void scheduleCurrencyUpdate(boolean delayIncrement)
	{
		// move on to the next longer delay if requested
		if (delayIncrement)
		{
			// Caps the index at the last entry, so the delay stays at 300 seconds instead of
			// running past the array.
			if (mTimerIndex < sTimerData.length - 1)
			{
				mTimerIndex++;
			}
		}
		
		// schedule a currency update, replacing one still pending so only one poll chain runs
		mCurrencyHandler.removeCallbacks(currencyRunner);
		// Converts seconds to milliseconds; for example, index 5 posts the runner 300000 ms later.
		mCurrencyHandler.postDelayed(currencyRunner, (sTimerData[mTimerIndex] * 1000));
	}

	@Override
	public void dispose()
	{
		if (mEnableDebugLogs)
		{
			StringBuilder log = new StringBuilder();
			log.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): dispose()\n");
			log.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			
			FrameworkWrapper.logDebug(log.toString());
		}
		
		// Decrements the shared instance count; SponsorpayManager clears its stored application ID
		// once the last backend is disposed.
		SponsorpayManager.dispose();
		
		// Uses the handler and request code set in init(), so dispose() assumes init() ran.
		mCurrencyHandler.removeCallbacks(currencyRunner);
		PluginRegistry.unregisterActivityResultListener(mCurrencyRequestCode);
	}

	@Override
	public void init()
	{
		// Throws IllegalArgumentException if another backend already started the SDK with a
		// different application ID. The installation ID is passed as the user ID.
		SponsorpayManager.create(mApplicationIdentifier, mApplicationSecret, FrameworkWrapper.getUniqueInstallationID());
		mCurrencyHandler = new Handler();
		// Results of activities started with this code are routed back to onActivityResult.
		mCurrencyRequestCode = PluginRegistry.registerActivityResultListener(this);
		
		if (mEnableDebugLogs)
		{
			StringBuilder log = new StringBuilder();
			log.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): init()\n");
			log.append("    Application ID: ").append(mApplicationIdentifier).append("\n");
			// The secret itself is never written to the log.
			log.append("    Application Secret: ").append("<hidden>").append("\n");
			log.append("    SDK Version: ").append(Fyber.RELEASE_VERSION_STRING).append("\n");
			log.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			
			FrameworkWrapper.logDebug(log.toString());
		}
	}

//
// IActivityResultListener
//
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Codes registered by other listeners also arrive here and are ignored.
		if (requestCode == mCurrencyRequestCode)
		{
			if (mEnableDebugLogs)
			{
				StringBuilder log = new StringBuilder();
				log.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): onActivityResult()\n");
				log.append("    Request Code: ").append(requestCode).append("\n");
				log.append("    Result Code: ").append(resultCode).append("\n");
				log.append("    Data: ").append(data).append("\n");
				log.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				
				FrameworkWrapper.logDebug(log.toString());
			}
			
			// Closing the offer wall may have earned currency, so polling restarts at the shortest
			// delay.
			requestCurrencyUpdate();
			VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
		}
	}

//
// RequestCallback
//
	@Override
	public void onAdAvailable(Intent intentToLaunch)
	{
		if (mEnableDebugLogs)
		{
			StringBuilder log = new StringBuilder();
			log.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): onAdAvailable()\n");
			log.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			
			FrameworkWrapper.logDebug(log.toString());
		}
		
		// Starting the wall with mCurrencyRequestCode lets onActivityResult recognise its return.
		FrameworkWrapper.getActivity().startActivityForResult( intentToLaunch, mCurrencyRequestCode );
	}

	@Override
	public void onAdNotAvailable(AdFormat adFormat)
	{
		if (mEnableDebugLogs)
		{
			StringBuilder log = new StringBuilder();
			log.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): onAdNotAvailable()\n");
			log.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			
			FrameworkWrapper.logDebug(log.toString());
		}
		
		// Reported as closed even though no wall was shown, so callers waiting on the wall always
		// get an end event.
		VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
	}

	@Override
	public void onRequestError(RequestError requestError) 
	{
		if (mEnableDebugLogs)
		{
			StringBuilder log = new StringBuilder();
			log.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): onRequestError()\n");
			log.append("    Reason: ").append(requestError.getDescription()).append("\n");
			log.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			
			FrameworkWrapper.logDebug(log.toString());
		}
		
		// As with an unavailable ad, a failed request still ends with a closed event.
		VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
	}

//
// VirtualCurrencyBackend
//
	@Override
	public void requestCurrencyUpdate()
	{
		if (mEnableDebugLogs)
		{
			StringBuilder log = new StringBuilder();
			log.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): requestCurrencyUpdate()\n");
			log.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			
			FrameworkWrapper.logDebug(log.toString());
		}
		
		// restart with the shortest delay
		mTimerIndex = 0;
		scheduleCurrencyUpdate(false);
	}

	@Override
	public void requestOffers()
	{
		if (mEnableDebugLogs)
		{
			StringBuilder log = new StringBuilder();
			log.append("VirtualCurrencyBackendSponsorpay(").append(mModuleIdentifier).append("): requestOffers()\n");
			log.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			
			FrameworkWrapper.logDebug(log.toString());
		}
		
		// Passes this object as the RequestCallback, so the outcome arrives in onAdAvailable,
		// onAdNotAvailable or onRequestError.
		OfferWallRequester.create(this).request(FrameworkWrapper.getActivity());
	}
}
