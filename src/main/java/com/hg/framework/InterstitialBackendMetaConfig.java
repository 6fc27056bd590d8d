package com.hg.framework;

import com.hg.framework.listener.IInterstitialBackendListener;
import com.hg.framework.manager.AbstractInterstitialBackend;
import com.hg.framework.manager.InterstitialManager;
import com.hg.framework.manager.InterstitialManager.InterstitialErrors;
import com.hg.framework.manager.InterstitialManager.InterstitialRequestStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Passes interstitial requests on to other interstitial modules, picked in a shuffled,
 * weight-based order. It never loads an ad itself, which is why the do-methods below are empty.
 */
public class InterstitialBackendMetaConfig extends AbstractInterstitialBackend implements IInterstitialBackendListener
{
	private static final String BACKEND_KEY_BACKEND_ID = "backend.";
	private static final String BACKEND_KEY_BACKEND_WEIGHT = ".weight";
	private static final String LOG_TAG = "IntersititialBackendMetaConfig";

	private ArrayList<String> mModuleTypes;
	private ArrayList<String> mBackendList;
	private ArrayList<String> mFailedItems;
	
	private String mCurrentBackend;
	
	private int mBackendIndex = 0;
	private int mMaxAttempts = 0;
	private int mCurrentAttempts = 0;
	
	private boolean mIsRequestPending = false;
	
	
	public InterstitialBackendMetaConfig (String moduleIdentifier, HashMap<String, String> properties)
	{
		super(moduleIdentifier, properties);
		mLogTag = LOG_TAG;
		
		// Add all interstitial modules to list of backends
		mModuleTypes = new ArrayList<String>();
		mBackendList = new ArrayList<String>();
		mFailedItems = new ArrayList<String>();
		int backendIndex = 0;
		String backendKey = BACKEND_KEY_BACKEND_ID + backendIndex;
		String backendType = FrameworkWrapper.getStringProperty(backendKey, properties, null);
		// Reads backend.0, backend.1 and so on, and stops at the first missing index, so a gap
		// ends the list. The weight comes from "<type>.weight" and defaults to 0. A weight of 0 or
		// less leaves the type out. Example: A with weight 3 and B with weight 1 give four
		// entries, three of them A.
		while (backendType != null)
		{
			String backendWeightKey = backendType + BACKEND_KEY_BACKEND_WEIGHT;
			int weight = FrameworkWrapper.getIntegerProperty(backendWeightKey, properties, 0);
			if (weight > 0)
			{
				mModuleTypes.add(backendType);
				for (int i = 0; i < weight; i++)
				{
					mBackendList.add(backendType);
				}
			}
			backendIndex++;
			backendKey = BACKEND_KEY_BACKEND_ID + backendIndex;
			backendType = FrameworkWrapper.getStringProperty(backendKey, properties, null);
		}
		
		// With no entries, mCurrentBackend stays null. isInterstitialReady() and
		// showInterstitial() check for that.
		mBackendIndex = 0;
		if (!mBackendList.isEmpty())
		{
			// Shuffle the backend list
			Collections.shuffle(mBackendList);
			
			// Prepare state for first request
			mCurrentBackend = mBackendList.get(mBackendIndex);
			mIsRequestPending = false;
			mCurrentAttempts = 0;
			
			// Set current maximum attempts
			mMaxAttempts = 2;
			// Attempts per request are capped at 2, or at the list size if it is smaller. With a
			// single entry there is one attempt.
			if (mMaxAttempts > mBackendList.size())
			{
				mMaxAttempts = mBackendList.size();
			}
		}
	}
	
	
	/**
	 * Advances to the next backend that has not failed yet; returns false if none is left.
	 */
	private boolean selectNextPlatform()
	{
		boolean result = false;
		// Moves one past the current index and wraps to 0 past the end. The scan then wraps too,
		// so every entry is tried once, starting there.
		mBackendIndex++;
		if (mBackendIndex >= mBackendList.size())
		{
			mBackendIndex = 0;
		}
		for (int i = 0; i < mBackendList.size(); i++)
		{
			// Skip already failed backends
			mCurrentBackend = mBackendList.get((mBackendIndex + i) % mBackendList.size());
			if (!mFailedItems.contains(mCurrentBackend))
			{
				result = true;
				break;
			}
		}
		
		if (result == false)
		{
			// The empty string, not null, marks that no entry was left.
			mCurrentBackend = "";
		}
		return result;
	}
	
	
	
	// ##############################
	// ##  AbstractInterstitialBackend Implementation
	// ##############################

	@Override
	protected InterstitialRequestStatus doRequestInterstitial() 
	{
		// The work is done by the backend we redirect the request to, so this
		// method here does nothing
		return null;
	}
	

	@Override
	protected boolean doShowInterstitial() 
	{
		// The work is done by the backend we redirect the show request to, so
		// this method here does nothing
		return false;
	}
	

	@Override
	protected boolean hasInterstitialReady() 
	{
		// The work is done by the backend we redirect the show request to, so
		// this method here does nothing
		return false;
	}
	

	@Override
	public void init()
	{
		super.init();
		// This object is registered before the modules are initialized, so it is already listening
		// when they start.
		InterstitialManager.registerBackendListener(this);
		for (String module : mModuleTypes)
		{
			InterstitialManager.init(module);
		}
	}
	

	@Override
	public boolean isInterstitialReady() 
	{
		boolean result = false;
		if (mCurrentBackend != null)
		{
			result = InterstitialManager.isInterstitialReady(mCurrentBackend);
		}
		return result;
	}
	

	@Override
	public void onFailedToReceiveInterstitial(String moduleIdentifier, InterstitialErrors error) 
	{
		// Only a failure of the module this request went to counts. With a maximum of 2, the first
		// failure retries on the next entry and the second ends the request.
		if (!moduleIdentifier.equals(mCurrentBackend))
		{
			return;
		}
		mCurrentAttempts++;
		// Check if we reached maximum amount of attempts to find an active ad
		// backend to be loaded
		if (mCurrentAttempts < mMaxAttempts)
		{
			// The failed type is recorded rather than the index, so all repeated copies of it from
			// weighting are skipped.
			mFailedItems.add(mCurrentBackend);
			if (selectNextPlatform())
			{
				InterstitialManager.requestInterstitial(mCurrentBackend);			
			}
			else
			{
				// No further backend available, acknowledge request
				mIsRequestPending = false;
			}
		}
		else
		{
			// Maximum attempts reached, acknowledge request
			mIsRequestPending = false;
		}
	}
	

	@Override
	public void onInterstitialDismissed(String moduleIdentifier) 
	{
		// Do nothing
	}
	

	@Override
	public void onInterstitialReceived(String moduleIdentifier) 
	{
		// An interstitial has been received - acknowledge request
		mIsRequestPending = false;
	}
	
	@Override
    public void onRewardedInterstitialReceived(String moduleIdentifier, int rewardAmount) {
		// An interstitial has been received - acknowledge request
		mIsRequestPending = false;
    }

    @Override
    public void onRewardedInterstitialFinished(String moduleIdentifier, int reward) {
        //do nothing
    }

	@Override
	public void onLeaveApplication(String moduleIdentifier) 
	{
		// Do nothing
	}


	@Override
	public void dispose()
	{
		super.dispose();
		// The lists become null here, so methods that use them must not run after this.
		InterstitialManager.unregisterBackendListener(this);
		mModuleTypes.clear();
		mBackendList.clear();
		mFailedItems.clear();
		
		mModuleTypes = null;
		mBackendList = null;
		mFailedItems = null;
	}

	
	@Override
	public void onPresentInterstitial(String moduleIdentifier) 
	{
		// Do nothing
	}
	

	@Override
	public void requestInterstitial() 
	{
		// Only trigger a new request if we aren't still waiting for a result
		if (!mIsRequestPending)
		{
			// Prepare additional information for this session
			mFailedItems.clear();
			mCurrentAttempts = 0;
			mIsRequestPending = false;
			
			// Each new request advances from the previous index, so successive requests rotate
			// through the shuffled list.
			if (selectNextPlatform())
			{
				// Trigger request
				mIsRequestPending = true;	
				InterstitialManager.requestInterstitial(mCurrentBackend);			
			}
			else
			{
				// No backend available, report failure
				InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
			}		
		}
	}
	
	
	@Override
	public void showInterstitial() 
	{
		// If nothing is ready, the dismissal fires at once so the caller is not left waiting for
		// the ad.
		if ((mCurrentBackend != null) && InterstitialManager.isInterstitialReady(mCurrentBackend))
		{
			InterstitialManager.showInterstitial(mCurrentBackend);
		}
		else
		{
			// Notify immediately
			InterstitialManager.fireOnInterstitialDismissed(mCurrentBackend); 
		}
	}
	
}
