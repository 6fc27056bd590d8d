/*
 * Satisfies the AnalyticsBackend contract while recording nothing. The constructor and every
 * method have empty bodies, so all events, views, timed events and ecommerce calls are discarded
 * and no state is kept between calls.
 */
package com.hg.framework.dummy;

import com.hg.framework.manager.AnalyticsBackend;

import java.util.HashMap;

public class AnalyticsBackendDummy implements AnalyticsBackend
{

    /**
     * Both arguments are ignored and nothing is stored, so calls can arrive in any order, even
     * before init or after dispose.
     */
    public AnalyticsBackendDummy(String moduleIdentifier, HashMap<String, String> properties)
    {
        // Dummy
    }

    @Override
    public void dispose()
    {
        // Dummy
    }

    /**
     * No timing is kept, so ending an event that was never started has no effect either.
     */
    @Override
    public void endTimedEvent(String eventName)
    {
        // Dummy
    }

    @Override
    public void enterView(String viewName)
    {
        // Dummy
    }

    @Override
    public void init()
    {
        // Dummy
    }

    @Override
    public void logEvent(String eventName)
    {
        // Dummy
    }

    @Override
    public void logEventWithParameters(String eventName, String parameterKey, String parameterValue)
    {
        // Dummy
    }

    @Override
    public void logEventWithParametersAndValue(String eventName, String parameterKey, String parameterValue, int value)
    {
        // Dummy
    }

    @Override
    public void logEventWithValue(String eventName, int value)
    {
        // Dummy
    }
    

    @Override
    public void logTimedEvent(String eventName)
    {
        // Dummy
    }

    @Override
    public void logTimedEventWithParameters(String eventName, String parameterKey, String parameterValue)
    {
        // Dummy
    }

	@Override
	public void trackEcommerceEvent(String transactionId, String itemName, double price, String category, String currency, String productId, int quantity)
	{
		// Dummy
	}
    
}
