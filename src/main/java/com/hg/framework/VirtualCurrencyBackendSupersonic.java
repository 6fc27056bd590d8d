/*
 * Connects the framework's virtual currency manager to the IronSource offerwall. The constructor
 * reads its settings from backendData and throws when the application identifier or the user
 * identifier is empty. init() must run before any balance poll, because it creates the Handler
 * that scheduleCurrencyUpdate posts to; it also registers for activity lifecycle events and starts
 * the SDK. Showing the offerwall sets mOfferwallVisible, which keeps onPause from pausing the SDK;
 * closing or a failed show clears it and reports the close to VirtualCurrencyManager. A close also
 * starts a poll chain: the Handler runs getOfferwallCredits, the SDK answers through
 * onOfferwallAdCredited or onGetOfferwallCreditsFailed, and each of those schedules the next poll
 * at a longer wait, forwarding positive credits to the manager.
 */
package com.hg.framework;

import android.os.Handler;

import com.hg.framework.manager.VirtualCurrencyBackend;
import com.hg.framework.manager.VirtualCurrencyManager;
import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.utils.IronSourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Supersonic Virtual Currency Backend
 */

public class VirtualCurrencyBackendSupersonic
		implements VirtualCurrencyBackend, OfferwallListener, IActivityLifecycleListener
{

	//////// CONSTANTS /////////////////////////////////////////////////////////

	private static final String			BACKEND_KEY_APPLICATION_IDENTIFIER		= "supersonic.application.identifier";
	private static final String			BACKEND_KEY_APPLICATION_NAME			= "supersonic.application.name";
	private static final String			BACKEND_KEY_ENABLE_DEBUG_LOGS			= "supersonic.debug.logs";
	private static final String			BACKEND_KEY_ENABLE_TESTMODE				= "supersonic.debug.testmode";
	
	// Intervals (in seconds) to request new currency status until balance has been updated successfully
	private static final int []			sTimerData								= {5, 30, 60, 300};

	//////// MEMBERS ///////////////////////////////////////////////////////////

	private final String				mModuleIdentifier;

	// Configuration
	private final boolean				mEnableDebugLogs;
	private final String				mApplicationName;
	private final String				mApplicationIdentifier;
	private final boolean				mEnableTestMode;
	/**
	 * True from showOfferwall until onOfferwallClosed or onOfferwallShowFailed.
	 */
	private boolean						mOfferwallVisible;

	// Timer and Handler
	private Handler						mCurrencyHandler;
	/**
	 * Position in sTimerData for the next wait. requestCurrencyUpdate resets it to 0, and
	 * scheduleCurrencyUpdate(true) raises it but never past the last index.
	 */
	private int							mTimerIndex 							= 0;
	/**
	 * One shared instance, so removeCallbacks can find and drop a queued run. It only asks the SDK
	 * for credits; the answer arrives later through the listener callbacks.
	 */
	private Runnable					mCurrencyRunner 						= new Runnable() { @Override public void run() { IronSource.getOfferwallCredits(); }};

	//////// CREATION //////////////////////////////////////////////////////////

	public VirtualCurrencyBackendSupersonic(String moduleIdentifier, HashMap<String, String> backendData)
	{
		// Settings are read once here; a missing key takes the default given in each call.
		mModuleIdentifier		= moduleIdentifier;

                // initialize with custom values if given or with defaults
		mEnableDebugLogs		= FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
		mApplicationIdentifier	= FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, null);
		mApplicationName		= FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_NAME, backendData, null);
		// Test mode must be read before the check below, because getUserIdentifier chooses its
		// result from it.
		mEnableTestMode			= FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_TESTMODE, backendData, false);

		// assert init
		if (mApplicationIdentifier == null || mApplicationIdentifier.length() == 0 || getUserIdentifier().length() == 0)
		{
			// Reached when the application identifier is null or empty, or the user identifier is
			// empty. Each failing cause is appended on its own line before the error is logged.
			StringBuilder sb = new StringBuilder();
			sb.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append(")").append(": ctor()\n");
			sb.append("    ERROR creating the plugin");
			
			if (mApplicationIdentifier == null || mApplicationIdentifier.length() == 0)
			{
				sb.append("\n    Missing application identifier, use ");
				sb.append(BACKEND_KEY_APPLICATION_IDENTIFIER).append(" to specifiy a correct identifier");
			}
			if (getUserIdentifier().length() == 0)
			{
				sb.append("\n    Missing user identifier, there was an error creating or retrieving the user identifier");
			}
			
			FrameworkWrapper.logError(sb.toString());
			// Throwing here means no instance exists with a missing identifier, so later methods
			// never see one.
			throw new IllegalArgumentException("Failed to create VirtualCurrencyBackend-Supersonic module: "+mModuleIdentifier);
		}
	}

	//////// Tools /////////////////////////////////////////////////////////////

	private String getUserIdentifier()
	{
		// The thread check only logs a warning, and only with debug logs on; the value is returned
		// either way.
		if (mEnableDebugLogs && FrameworkWrapper.isRunningOnMainThread() == false)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): getUserIdentifier()\n");
			sb.append("    WARNING: Method should be called on the main UI thread");
			FrameworkWrapper.logWarning(sb.toString());
		}
		// In test mode every device reports the same fixed user id instead of its own installation
		// ID.
		return (mEnableTestMode) ? "HandyGames" : FrameworkWrapper.getUniqueInstallationID();
	}

	private void scheduleCurrencyUpdate(boolean next)
	{
		// With next false the current wait is reused; for example, index 0 gives 5 s. With next
		// true, index 0 moves to 1 and gives 30 s.
		if (next && mTimerIndex < sTimerData.length-1)
			mTimerIndex++;
		// Wait before the next balance poll. The index moves one step per rescheduling and then
		// stays on the last entry, so the waits run 5 s, 30 s, 60 s, 300 s, 300 s and so on. A run
		// still queued is replaced, so only one poll chain runs.
		mCurrencyHandler.removeCallbacks(mCurrencyRunner);
		// Seconds are converted to milliseconds for postDelayed. This needs the handler that
		// init() creates.
		mCurrencyHandler.postDelayed(mCurrencyRunner, sTimerData[mTimerIndex]*1000);
	}

	//////// VirtualCurrencyBackend ////////////////////////////////////////////

	@Override
	public void init()
	{
		mOfferwallVisible = false;
		// The no-argument Handler binds to the calling thread's Looper, so polls later run on the
		// thread that called init().
		mCurrencyHandler = new Handler();

		// An exception in any setup step skips the steps after it, and init() still returns
		// normally.
		try
		{
			// Registration routes activity resume and pause to onResume and onPause below, which
			// forward them to the SDK.
			PluginRegistry.registerActivityLifecycleListener(this);

			// The listener, user id and config are set before IronSource.init, so the session
			// starts with them.
			SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
			if(mEnableTestMode)
			{
				Map<String, String> extraParams = new HashMap<String, String>();
				// In test mode one extra custom parameter is passed to the offerwall.
				extraParams.put("demoCampaigns", "1");
				SupersonicConfig.getConfigObj().setOfferwallCustomParams(extraParams);
			}

			IronSource.setOfferwallListener(this);
			IronSource.setUserId(getUserIdentifier());
			IronSource.init(FrameworkWrapper.getActivity(), mApplicationIdentifier, IronSource.AD_UNIT.OFFERWALL);
		}
		catch(Exception e) { }

		if (mEnableDebugLogs)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): init()\n");
			sb.append("    Application ID: ").append(mApplicationIdentifier).append("\n");
			sb.append("    Application Name: ").append(mApplicationName).append("\n");
			sb.append("    User ID: ").append(getUserIdentifier()).append("\n");
			sb.append("    TestMode: ").append(mEnableTestMode).append("\n");
			sb.append("    SDK Version: ").append(IronSourceUtils.getSDKVersion()).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString()); 
		}
	}

	@Override
	public void dispose()
	{
		if (mEnableDebugLogs)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): dispose()\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString()); 
		}

		// Unregistering stops lifecycle calls into the SDK after dispose.
		PluginRegistry.unregisterActivityLifecycleListener(this);
		// The handler exists once init() ran; a queued poll is dropped with the backend.
		if (mCurrencyHandler != null)
		{
			mCurrencyHandler.removeCallbacks(mCurrencyRunner);
		}
	}

	@Override
	public void requestOffers()
	{
		if (mEnableDebugLogs)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): requestOffers()\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}

		// When no offerwall is available, the close event fires at once and mOfferwallVisible
		// stays false, so a caller waiting for the close is released without a show.
		if (IronSource.isOfferwallAvailable())
		{
			// The flag is set before the show call, so a pause caused by the offerwall opening is
			// not forwarded to the SDK.
			mOfferwallVisible = true;
			IronSource.showOfferwall();
		}
		else
		{
			VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
		}
	}

	@Override
	public void requestCurrencyUpdate()
	{
		if (mEnableDebugLogs)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): requestCurrencyUpdate()\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}
		
		// A new chain always starts at the first, shortest wait, whatever backoff an earlier chain
		// reached.
		mTimerIndex = 0;
		scheduleCurrencyUpdate(false);
	}

	//////// IActivityLifecycleListener ///////////////////////////////////////

	@Override
	public void onCreate()
	{
	}

	@Override
	public void onStart()
	{
	}

	@Override
	public void onStop()
	{
	}

	@Override
	public void onDestroy()
	{
	}

	@Override
	public void onResume()
	{
		// Resume is always forwarded, unlike pause below.
		IronSource.onResume(FrameworkWrapper.getActivity());
	}

	@Override
	public void onPause()
	{
		// Pause reaches the SDK only while no offerwall is shown, that is, outside the span from
		// requestOffers to close or failed show.
		if (mOfferwallVisible == false)
		{
			IronSource.onPause(FrameworkWrapper.getActivity());
		}
	}

	@Override
	public void onRestart()
	{
	}

	//////// OfferwallListener /////////////////////////////////////////////////

	@Override
	public void onOfferwallOpened()
	{
		if (mEnableDebugLogs)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): onOfferwallOpened()\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString()); 
		}
	}

	@Override
	public void onOfferwallShowFailed(IronSourceError error)
	{
		if (mEnableDebugLogs)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): onOfferwallShowFail()");
			if (error != null)
			{
				sb.append("\n    Error Code: ").append(error.getErrorCode());
				sb.append("\n    Error Message: ").append(error.getErrorMessage());
			}
			sb.append("\n    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString()); 
		}

		// The offerwall never showed: clear the flag and release callers, as when none is available.
		mOfferwallVisible = false;
		VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
	}

	@Override
	public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag)
	{
		if (mEnableDebugLogs)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): onOfferwallAdCredited()\n");
			sb.append("    Credits: ").append(credits).append("\n");
			sb.append("    TotalCredits: ").append(totalCredits).append("\n");
			sb.append("    TotalCreditsFlag: ").append(totalCreditsFlag).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString()); 
		}
		
		// The next poll is scheduled one step later even after a successful credit, so polling
		// goes on at up to 300 s until dispose. Only a positive credit count reaches the manager;
		// zero or negative is dropped.
		scheduleCurrencyUpdate(true);
		if (credits > 0)
			VirtualCurrencyManager.fireOnCurrencyUpdate(mModuleIdentifier, credits);
		
		// Always returns true, whatever the credit values.
		return true;
	}

	@Override
	public void onOfferwallClosed()
	{
		if (mEnableDebugLogs)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): onOfferwallClosed()\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString()); 
		}
		
		// The order is: clear the flag, tell the manager, then start a fresh poll chain at 5 s to
		// pick up credits earned in the offerwall.
		mOfferwallVisible = false;
		VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
		requestCurrencyUpdate();
	}

	@Override
	public void onGetOfferwallCreditsFailed(IronSourceError error)
	{
		if (mEnableDebugLogs)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): onGetOfferwallCreditsFail()");
			if (error != null)
			{
				sb.append("\n    Error Code: ").append(error.getErrorCode());
				sb.append("\n    Error Message: ").append(error.getErrorMessage());
			}
			sb.append("\n    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString()); 
		}

		// A failed credit request backs off one step, for example from 30 s to 60 s, and stays at
		// 300 s once there.
		scheduleCurrencyUpdate(true);
	}

	@Override
	public void onOfferwallAvailable(boolean available)
	{
		if (mEnableDebugLogs)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("VirtualCurrencyBackendSupersonic(").append(mModuleIdentifier).append("): onOfferwallAvailable()\n");
			sb.append("    Error Code: ").append(available).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString()); 
		}
	}
}
