package com.hg.framework;

import com.hg.framework.manager.VirtualCurrencyBackend;
import com.hg.framework.manager.VirtualCurrencyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Offer requests are spread over backends in proportion to their weight. init() and currency
 * updates reach each listed backend once.
 */
public class VirtualCurrencyBackendMetaConfig implements VirtualCurrencyBackend
{
	private static final String BACKEND_KEY_BACKEND_ID = "backend.";
	private static final String BACKEND_KEY_BACKEND_WEIGHT = ".weight";
	
	private int mBackendIndex;
	private ArrayList<String> mModuleTypes;
	private ArrayList<String> mBackendList;
	
	public VirtualCurrencyBackendMetaConfig(String moduleType, HashMap<String, String> configuration)
	{
		mBackendIndex = 0;
		mModuleTypes = new ArrayList<String>();
		mBackendList = new ArrayList<String>();

		// fetch backend configurations for every module key
		// name is based on backend interator and weight defines the count in the internal array
		int index = 0;
		// Keys are read as backend.0, backend.1, and so on. The scan stops at the first missing
		// index, so a gap hides every later entry.
		String configID = FrameworkWrapper.getStringProperty(BACKEND_KEY_BACKEND_ID + index, configuration, null);
		while (configID != null)
		{
			// fetch the weight
			int weight = FrameworkWrapper.getIntegerProperty(configID + BACKEND_KEY_BACKEND_WEIGHT, configuration, 0);
			// A weight of zero or less leaves the backend out of init() and currency updates as
			// well as offers.
			if (weight > 0)
			{
				// save the module type through the ID and fill the internal list according to weight
				mModuleTypes.add(configID);
				
				for (int i = 0; i < weight; i++)
				{
					// Example: A with weight 3 and B with weight 1 gives [A, A, A, B], so A gets
					// three of every four offer requests.
					mBackendList.add(configID);
				}
			}
			
			// find a valid next entry
			index++;
			configID = FrameworkWrapper.getStringProperty(BACKEND_KEY_BACKEND_ID + index, configuration, null);
		}
		
		mBackendIndex = 0;
		
		// randomize the list of modules
		if (!configuration.isEmpty())
		{
			Collections.shuffle(mBackendList);
		}
	}
	
	@Override
	public void dispose()
	{
		mModuleTypes.clear();
		mBackendList.clear();
		mModuleTypes = null;
		mBackendList = null;
	}
	
	@Override
	public void init()
	{
		for (String moduleType : mModuleTypes)
		{
			VirtualCurrencyManager.init(moduleType);
		}
	}
	
	@Override
	public void requestCurrencyUpdate()
	{
		for (String moduleType : mModuleTypes)
		{
			VirtualCurrencyManager.requestCurrencyUpdate(moduleType);
		}
	}
	
	@Override
	public void requestOffers()
	{
		// use the backends in turn, wrapping around at the end of the list
		VirtualCurrencyManager.requestOffers(mBackendList.get(mBackendIndex));
		mBackendIndex++;
		
		if (mBackendIndex >= mBackendList.size())
		{
			mBackendIndex = 0;
		}
	}
}
