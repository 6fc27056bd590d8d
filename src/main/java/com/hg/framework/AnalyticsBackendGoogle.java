/*
 * Sends analytics events, screen views, timings and purchase records from the framework's
 * analytics interface to a Google Analytics tracker. The constructor reads the tracker identifier
 * and a debug flag from the property map and throws when the identifier is missing. init() creates
 * the tracker that every send method uses, and dispose() drops it again, so logging calls belong
 * between the two. Timed events are kept as start times, plus an optional action and label, in two
 * maps keyed by event identifier; the logTimed methods fill them and endTimedEvent drains them.
 * Activity start and stop callbacks go to the GoogleAnalytics singleton rather than the tracker.
 */
package com.hg.framework;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.hg.framework.manager.AnalyticsBackend;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsBackendGoogle implements AnalyticsBackend, IActivityLifecycleListener {

	private static final String BACKEND_KEY_APPLICATION_ID = "google.application.identifier";
	private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "google.debug.logs";

	/**
	 * Start time in milliseconds from System.currentTimeMillis per event identifier, present from
	 * a logTimed call until endTimedEvent or dispose removes it.
	 */
	private HashMap<String, Long> mTimings = new HashMap<String, Long>();
	/**
	 * Only logTimedEventWithParameters writes here; a later plain logTimedEvent with the same
	 * identifier replaces the start time but leaves these parameters, so endTimedEvent still sends
	 * them.
	 */
	private HashMap<String, EventParameters> mTimingParameters = new HashMap<String, EventParameters>();

	private final boolean mEnableDebugLogs;
	private final String mModuleIdentifier;
	private final String mApplicationIdentifier;

	/**
	 * Null before init() and after dispose(); every send path dereferences it, so calls outside
	 * that window throw NullPointerException.
	 */
	private Tracker mTracker;

	public AnalyticsBackendGoogle(String identifier, HashMap<String, String> properties) {
		mModuleIdentifier = identifier;
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, properties, false);
		mApplicationIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_ID, properties, null);

		// Construction fails with IllegalArgumentException after logging which property is
		// missing, so no instance ever holds a null identifier.
		if (mApplicationIdentifier == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("AnalyticsBackendGoogle(").append(mModuleIdentifier).append("): ")
				.append("ctor()\n");

			sb.append("    ERROR creating the plugin");
			if (mApplicationIdentifier == null) {
				sb.append("\n    Missing application identifier, use ")
					.append(BACKEND_KEY_APPLICATION_ID).append("to set a valid identifier");
			}	
			FrameworkWrapper.logError(sb.toString());

			throw new IllegalArgumentException("Failed to create AnalyticsBackend-Google module: " + mModuleIdentifier);
		}
	}

	@Override
	public void dispose() {
		if (mEnableDebugLogs) {
			StringBuilder sb = new StringBuilder();
			sb.append("AnalyticsBackendGoogle(").append(mModuleIdentifier).append("): ")
				.append("dispose()\n");

			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}

		// Clearing the maps means timers started before dispose can no longer be ended; a later
		// endTimedEvent just takes the unmatched branch.
		mTracker = null;
		mTimings.clear();
		mTimingParameters.clear();
	}

	@Override
	public void endTimedEvent(String eventIdentifier) {
		// Both entries are removed before anything else, so each start is consumed once; a second
		// call with the same identifier finds no start and only writes the debug message.
		Long timingStart = mTimings.remove(eventIdentifier);
		EventParameters params = mTimingParameters.remove(eventIdentifier);

		if (timingStart == null) {
			if (mEnableDebugLogs) {
				StringBuilder sb = new StringBuilder();
				sb.append("AnalyticsBackendGoogle(").append(mModuleIdentifier).append("): ")
					.append("endTimedEvent()\n");

				sb.append("    Event ID: ").append(eventIdentifier).append("\n");
				sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(sb.toString());
			}
			
		} else {

			if (mEnableDebugLogs) {
				StringBuilder sb = new StringBuilder();
				sb.append("AnalyticsBackendGoogle(").append(mModuleIdentifier).append("): ")
					.append("endTimedEvent()\n");

				sb.append("    Event ID: ").append(eventIdentifier).append("\n");
				if (params != null) {
					sb.append("    Event Action: ").append(params.eventAction).append("\n");
					sb.append("    Event Label: ").append(params.eventLabel).append("\n");
				}
				// The debug line shows whole seconds by integer division, e.g. 4500 ms prints 4s,
				// while the hit below sends milliseconds taken from a fresh clock read.
				long time = System.currentTimeMillis() - timingStart;
				time /= 1000;
				sb.append("    Time: ").append(time).append("s\n");
				sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(sb.toString());
			}

			// Without stored parameters the identifier fills both category and variable; with them
			// the stored action becomes the variable and the stored label the timing label.
			if (params == null) {
				mTracker.send(new HitBuilders.TimingBuilder()
					.setCategory(eventIdentifier)
					.setVariable(eventIdentifier)
					.setValue(System.currentTimeMillis() - timingStart)
					.build());
			} else {
	   		mTracker.send(new HitBuilders.TimingBuilder()
	   			.setCategory(eventIdentifier)
	   			.setVariable(params.eventAction)
	   			.setLabel(params.eventLabel)
	   			.setValue(System.currentTimeMillis() - timingStart)
	   			.build());
			}
			
		}
	}

	@Override
	public void enterView(String identifier) {
		if (mEnableDebugLogs) {
			StringBuilder sb = new StringBuilder();
			sb.append("AnalyticsBackendGoogle(").append(mModuleIdentifier).append("): ")
				.append("enterView()\n");

			sb.append("    View: ").append(identifier).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}

		// The screen name set on the tracker stays on later hits, so it is set only for this
		// screen-view hit and reset to null right after.
		mTracker.setScreenName(identifier);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		mTracker.setScreenName(null);
	}

	@Override
	public void init() {
		// The tracker gets automatic activity tracking, and the current activity is reported as
		// started here; later starts and stops arrive through onStart and onStop.
		GoogleAnalytics ga = GoogleAnalytics.getInstance(FrameworkWrapper.getActivity());
		mTracker = ga.newTracker(mApplicationIdentifier);
		mTracker.enableAutoActivityTracking(true);

		ga.enableAutoActivityReports(FrameworkWrapper.getActivity().getApplication());
		ga.reportActivityStart(FrameworkWrapper.getActivity());

		if (mEnableDebugLogs) {
			StringBuilder sb = new StringBuilder();
			sb.append("AnalyticsBackendGoogle(").append(mModuleIdentifier).append("): ")
				.append("init()\n");

			sb.append("    ApplicationID: ").append(mApplicationIdentifier).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}
	}

	@Override
	public void logEvent(String eventIdentifier) {
		if (mEnableDebugLogs) {
			StringBuilder sb = new StringBuilder();
			sb.append("AnalyticsBackendGoogle(").append(mModuleIdentifier).append("): ")
				.append("logEvent()\n");

			sb.append("    Event ID: ").append(eventIdentifier).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}

		// With no separate action given, the identifier serves as both category and action;
		// logEventWithValue follows the same scheme.
		mTracker.send(new HitBuilders.EventBuilder()
			.setCategory(eventIdentifier)
			.setAction(eventIdentifier)
			.build());
	}

	@Override
	public void logEventWithParameters(String eventIdentifier, String eventAction, String parameters) {
		if (mEnableDebugLogs) {
			StringBuilder sb = new StringBuilder();
			sb.append("AnalyticsBackendGoogle(").append(mModuleIdentifier).append("): ")
				.append("logEventWithParameters()\n");

			sb.append("    Event Category: ").append(eventIdentifier).append("\n");
			sb.append("    Event Action: ").append(eventAction).append("\n");
			sb.append("    Event Label: ").append(parameters).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}

   		mTracker.send(new HitBuilders.EventBuilder()
   			.setCategory(eventIdentifier)
   			.setAction(eventAction)
   			.setLabel(parameters)
   			.build());
	}

	@Override
	public void logEventWithParametersAndValue(String eventIdentifier, String eventAction, String parameters, int value) {
		if (mEnableDebugLogs) {
			StringBuilder sb = new StringBuilder();
			sb.append("AnalyticsBackendGoogle(").append(mModuleIdentifier).append("): ")
				.append("logEventWithParametersAndValue()\n");

			sb.append("    Event Category: ").append(eventIdentifier).append("\n");
			sb.append("    Event Action: ").append(eventAction).append("\n");
			sb.append("    Event Label: ").append(parameters).append("\n");
			sb.append("    Event Value: ").append(value).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}

   		mTracker.send(new HitBuilders.EventBuilder()
   			.setCategory(eventIdentifier)
   			.setAction(eventAction)
   			.setLabel(parameters)
   			.setValue(value)
   			.build());
	}

	@Override
	public void logEventWithValue(String eventIdentifier, int value) {
		if (mEnableDebugLogs) {
			StringBuilder sb = new StringBuilder();
			sb.append("AnalyticsBackendGoogle(").append(mModuleIdentifier).append("): ")
				.append("logEventWithValue()\n");

			sb.append("    Event ID: ").append(eventIdentifier).append("\n");
			sb.append("    Event Value: ").append(value).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}

   		mTracker.send(new HitBuilders.EventBuilder()
   			.setCategory(eventIdentifier)
   			.setAction(eventIdentifier)
   			.setValue(value)
   			.build());
	}

	@Override
	public void logTimedEvent(String eventIdentifier) {
		if (mEnableDebugLogs) {
			StringBuilder sb = new StringBuilder();
			sb.append("AnalyticsBackendGoogle(").append(mModuleIdentifier).append("): ")
				.append("logTimedEvent()\n");

			sb.append("    Event ID: ").append(eventIdentifier).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}

		// Starting a timer again under the same identifier overwrites the earlier start, so the
		// measured time runs from the latest call.
		mTimings.put(eventIdentifier, System.currentTimeMillis());
	}

	@Override
	public void logTimedEventWithParameters(String eventIdentifier, String eventAction, String parameters) {
		if (mEnableDebugLogs) {
			StringBuilder sb = new StringBuilder();
			sb.append("AnalyticsBackendGoogle(").append(mModuleIdentifier).append("): ")
				.append("logTimedEventWithParameters()\n");

			sb.append("    Event Category: ").append(eventIdentifier).append("\n");
			sb.append("    Event Action: ").append(eventAction).append("\n");
			sb.append("    Event Label: ").append(parameters).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}

		// Both maps are written under the same key so endTimedEvent can pair the start time with
		// its action and label.
		mTimings.put(eventIdentifier, System.currentTimeMillis());
		mTimingParameters.put(eventIdentifier, new EventParameters(eventAction, parameters));
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onStart() {
		// Neither callback touches mTracker, so they do not depend on init() having run.
		Activity context = FrameworkWrapper.getActivity();
		GoogleAnalytics.getInstance(context).reportActivityStart(context);
	}

	@Override
	public void onStop() {
		Activity context = FrameworkWrapper.getActivity();
		GoogleAnalytics.getInstance(context).reportActivityStop(context);
	}

	@Override
	public void trackEcommerceEvent(String orderIdentifier, String storeIdentifier,
		double price, String skuIdentifier, String displayName, String currency, int quantity) {

		if (mEnableDebugLogs) {
			StringBuilder sb = new StringBuilder();
			sb.append("AnalyticsBackendGoogle(").append(mModuleIdentifier).append("): ")
				.append("trackEcommerceEvent()\n");

			sb.append("    OrderID: ").append(orderIdentifier).append("\n");
			sb.append("    Store: ").append(storeIdentifier).append("\n");
			sb.append("    Price: ").append(price).append("\n");
			sb.append("    Currency: ").append(currency).append("\n");
			sb.append("    Quantity: ").append(quantity).append("\n");
			sb.append("    Item: ").append(skuIdentifier).append("\n");
			sb.append("    Name: ").append(displayName).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}

		// Revenue is quantity times unit price, e.g. 3 at 0.99 gives 2.97, with tax and shipping
		// fixed at zero; the item hit below carries the same transaction identifier to link it to
		// this transaction.
		Map<String, String> transaction = new HitBuilders.TransactionBuilder()
	        .setTransactionId(orderIdentifier)
	        .setAffiliation(storeIdentifier)
	        .setRevenue(quantity * price)
	        .setTax(0)
	        .setShipping(0)
	        .setCurrencyCode(currency)
	        .build();
		mTracker.send(transaction);
		
		Map<String, String> item = new HitBuilders.ItemBuilder()
			.setTransactionId(orderIdentifier)
			.setName(displayName)
			.setSku(skuIdentifier)
			.setPrice(price)
			.setCurrencyCode(currency)
			.setQuantity(quantity)
			.build();
		mTracker.send(item);
	}

	/**
	 * Holds the action and label of a timed event from its start until endTimedEvent sends them.
	 */
	private static class EventParameters {
		String eventAction, eventLabel;
		
		EventParameters(String action, String label) {
			eventAction = action;
			eventLabel = label;
		}
	}
}
