package com.hg.framework;

import com.fyber.Fyber;

/**
 * Reference-counts users of the single SDK session. Every create() needs a matching dispose().
 */
class SponsorpayManager
{
	private static String sLastApplicationId = null;
	private static int sInstanceCount = 0;
	
	public static void create(String applicationId, String securityToken, String distributionIdentifier)
	{
		// verify that no two different module identifiers are used with the Sponsorpay-SDK
		// the SDK will not initialize correctly if multiple identifiers are used
		if (sLastApplicationId != null && !sLastApplicationId.equals(applicationId))
		{
			// This fails only for a different ID while instances are active. Repeating the same ID
			// just adds a reference.
			throw new IllegalArgumentException("Tried to initialize the SDK again with applicationID " + applicationId + ". However the SDK was previously initialized with applicationID " + sLastApplicationId + ". Sponsorpay no longer supports multiple identifiers with one application");
		}

		// only the first instance initializes the Sponsorpay SDK
		if (sInstanceCount == 0) 
		{
			Fyber.Settings settings = Fyber.with(applicationId, FrameworkWrapper.getActivity()).
					   			 withSecurityToken(securityToken).
					   			 withUserId(distributionIdentifier).
					   			 start();
			settings.notifyUserOnCompletion(false);
			settings.notifyUserOnReward(false);
			settings.closeOfferWallOnRedirect(true);
			
			sLastApplicationId = applicationId;
		}
		// The count also rises on calls that skip start(), so each dispose() balances one
		// create().
		sInstanceCount++;
	}

	public static void dispose()
	{
		sInstanceCount--;
		
		// reset the internal data when there are no instances of this class
		// start() cannot be called multiple times, cleaning up member data makes sure
		// we still only perform one SDK start if the module has to recreate
		if (sInstanceCount <= 0) 
		{
			// Clamps an extra dispose() so the next create() still sees zero and starts the SDK.
			sInstanceCount = 0;
			sLastApplicationId = null;
		}
	}
}
