/*
 * Declares what an analytics implementation must answer: setup and teardown, naming the current
 * view, plain and timed events with at most one string key/value pair and an optional int value,
 * and purchase records.
 */
package com.hg.framework.manager;

/**
 * An analytics backend: the calls AnalyticsBackendDummy answers.
 */
public interface AnalyticsBackend
{
    void init();

    void dispose();

    void enterView(String viewName);

    void logEvent(String eventName);

    void logEventWithValue(String eventName, int value);

    void logEventWithParameters(String eventName, String parameterKey, String parameterValue);

    void logEventWithParametersAndValue(String eventName, String parameterKey, String parameterValue, int value);

    void logTimedEvent(String eventName);

    void logTimedEventWithParameters(String eventName, String parameterKey, String parameterValue);

    /**
     * Takes the event name alone, so a timed event can be told apart only by its name.
     */
    void endTimedEvent(String eventName);

    void trackEcommerceEvent(String transactionId, String itemName, double price, String category, String currency, String productId, int quantity);
}
