package com.hg.framework.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.manager.DialogBackend;
import com.hg.framework.manager.DialogManager;
import com.hg.framework.manager.DialogRequestType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * A simple dialog that asks the user whether he wants to rate the app or not.
 * The dialog can also be forced ({@link DialogRequestType#DIALOG_REQUEST_TYPE_CUSTOM})
 * as long as the user has not rated yet.
 * <p><b>This is a one time dialog that will not show up again after the user decided to rate the game.</b></p>
 */
public class DialogBackendRateMe implements DialogBackend
{

    private final static String PREFERENCES_KEY_HAS_RATED = "dialog.rateme.has.rated";
    private final static String PREFERENCES_KEY_NEXT_NOTIFICATION_TIME = "dialog.rateme.next.notification.time";
    /**
     * These preference key strings are what is stored on the device, so renaming any of them loses
     * the saved rating state of existing installs.
     */
    private final static String PREFERENCES_KEY_NEXT_IMEOUT_INDEX = "dialog.rateme.timeout.index";

    private final static String BACKEND_KEY_MESSAGE = "rateme.message";
    private final static String BACKEND_KEY_RATE_NOW_BUTTON = "rateme.rate.button";
    private final static String BACKEND_KEY_RATE_LATER_BUTTON = "rateme.later.button";
    private final static String BACKEND_KEY_RATE_URL = "rateme.url";
    private final static String BACKEND_KEY_TITLE = "rateme.title";
    private final static String BACKEND_KEY_RATE_TIMEOUT = "rateme.timeout";
    /**
     * Used only to seed the state when shared preferences hold no rated flag and no timeout index.
     */
    private final static String BACKEND_KEY_PROPERTY_HAS_RATED = "rateme.has.rated";
    private final static String BACKEND_KEY_PROPERTY_TIMEOUT_INDEX = "rateme.timeout.index";
    private final static String BACKEND_KEY_PROPERTY_NEXT_NOTIFICATION_TIME = "rateme.next.notification.time";
    private final static String BACKEND_KEY_ENABLE_DEBUG_LOGS = "rateme.debug.logs";

    private final String mModuleIdentifier;
    private final boolean mEnableDebugLogs;
    /**
     * Volatile because the dialog callbacks write these fields on the UI thread, while
     * checkShowDialog may read them from another thread.
     */
    private volatile boolean mHasRated;
    private volatile long mNextNotificationTime;
    private volatile int mTimeoutIndex;

    private final String mDialogTitle;
    private final String mDialogMessage;
    private final String mRateMeNowButtonText;
    private final String mRateMeLaterButtonText;
    private final String mRateMeURL;
    private final ArrayList<Integer> mTimeouts;

    public DialogBackendRateMe(final String moduleIdentifier, final HashMap<String, String> properties)
    {

        mModuleIdentifier = moduleIdentifier;
        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, properties, false);

        mDialogTitle = FrameworkWrapper.getStringProperty(BACKEND_KEY_TITLE, properties, "");
        mDialogMessage = FrameworkWrapper.getStringProperty(BACKEND_KEY_MESSAGE, properties, "");
        mRateMeNowButtonText = FrameworkWrapper.getStringProperty(BACKEND_KEY_RATE_NOW_BUTTON, properties, "");
        mRateMeLaterButtonText = FrameworkWrapper.getStringProperty(BACKEND_KEY_RATE_LATER_BUTTON, properties, "");
        // Unlike the texts, a missing URL stays null rather than becoming an empty string.
        mRateMeURL = FrameworkWrapper.getStringProperty(BACKEND_KEY_RATE_URL, properties, null);
        mTimeouts = new ArrayList<Integer>();

        // Initialize timeouts. The listed timeouts are given in minutes
        // and are stored in seconds.
        try
        {
            // An unset property splits into one empty entry whose parse fails, which leads to the
            // defaults. For example, "15;1440" becomes 900 and 86400 seconds. Minute values above
            // Integer.MAX_VALUE / 60 wrap around silently.
            final String[] timeouts = FrameworkWrapper.getStringProperty(BACKEND_KEY_RATE_TIMEOUT, properties, "").split(";");
            for (String timeout : timeouts)
            {
                mTimeouts.add(Integer.valueOf(timeout) * 60);
            }
        }
        catch (Exception e)
        {
            // One bad entry discards the entries already parsed, so the configured list is used
            // whole or not at all.
            mTimeouts.clear();
        }

        // If nothing was set, fall back to default timeouts:
        // 15 min, 1 day, 3 Days, 7 Days.
        if (mTimeouts.size() == 0)
        {
            final int minute = 60;
            final int hour = 60 * minute;
            final int day = 24 * hour;

            // In seconds: 900, 86400, 259200 and 604800.
            mTimeouts.add(15 * minute);
            mTimeouts.add(1 * day);
            mTimeouts.add(3 * day);
            mTimeouts.add(7 * day);
        }

        // And sort the timeouts to ensure they're in ascending order.
        // Only sorted timeouts will work.
        Collections.sort(mTimeouts);

        // Finally, load the persistent state from the preferences and properties.
        loadPreferencesData(properties);

    }

    /**
     * Load RateMe data from the project properties, as well as locally saved shared preferences.
     * Shared preferences always have precedence over project properties.
     */
    private void loadPreferencesData(final HashMap<String, String> properties)
    {

        // Get the local data. This will take precedence over the project properties.
        final SharedPreferences preferences = FrameworkWrapper.getActivity().getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
        // A timeout index of -1 means no schedule has been stored yet.
        mHasRated = preferences.getBoolean(PREFERENCES_KEY_HAS_RATED, false);
        mNextNotificationTime = preferences.getLong(PREFERENCES_KEY_NEXT_NOTIFICATION_TIME, 0);
        mTimeoutIndex = preferences.getInt(PREFERENCES_KEY_NEXT_IMEOUT_INDEX, -1);

        // Only query property data if no local data was set.
        if (!mHasRated && mTimeoutIndex == -1)
        {
            // Retrieve property data; and if there is something, store it for later.
            mHasRated = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_PROPERTY_HAS_RATED, properties, false);
            mTimeoutIndex = FrameworkWrapper.getIntegerProperty(BACKEND_KEY_PROPERTY_TIMEOUT_INDEX, properties, -1);
            mNextNotificationTime = FrameworkWrapper.getLongProperty(BACKEND_KEY_PROPERTY_NEXT_NOTIFICATION_TIME, properties, 0);

            // Persist only when the properties supplied a value, so an empty configuration leaves
            // preferences untouched.
            if (mHasRated || mTimeoutIndex != -1 || mNextNotificationTime != 0)
            {
                savePreferencesData();
            }
        }

        // Without a timeout index, schedule the first notification.
        if (mTimeoutIndex == -1)
        {
            // Moves the index from -1 to 0, so the first prompt comes after the smallest timeout.
            // Nothing is saved here, so this runs on every launch until a button press stores the
            // state.
            updateNextNotificationTime();
        }

    }

    /**
     * Masks a click on the "Back" button as "Later".
     * The user said he will rate the app later. While the dialog will not appear immediately,
     * it will re-occur in the near future.
     */
    private void onBackClicked()
    {
        if (mEnableDebugLogs)
        {
            final StringBuffer b = new StringBuffer();
            b.append("DialogBackendRateMe(").append(mModuleIdentifier).append("): onBackClicked()\n");
            b.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(b.toString());
        }
        // The new schedule is saved before the event fires, so listeners already see the persisted
        // state.
        updateNextNotificationTime();
        savePreferencesData();
        // Button 1 stands for "later", the back key and cancel alike.
        DialogManager.fireOnDialogButtonPressed(mModuleIdentifier, 1);
    }

    private void onRateMeClicked()
    {
        if (mEnableDebugLogs)
        {
            final StringBuffer b = new StringBuffer();
            b.append("DialogBackendRateMe(").append(mModuleIdentifier).append("): onRatemeClicked()\n");
            b.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(b.toString());
        }
        // Set rated flag, then open the rating page.
        mHasRated = true;
        // The rated flag is stored before the rating page opens, so the prompt never returns even
        // if opening the page fails.
        savePreferencesData();
        DialogManager.fireOnDialogButtonPressed(mModuleIdentifier, 0);
        FrameworkWrapper.openRateMe(mRateMeURL);
    }

    /**
     * Saves all current persistent data into shared preferences.
     */
    private void savePreferencesData()
    {

        // Get the shared preferences and extract the editor.
        final SharedPreferences preferences = FrameworkWrapper.getActivity().getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();

        // Save everything that needs to be retrieved on later startups.
        editor.putBoolean(PREFERENCES_KEY_HAS_RATED, mHasRated);
        editor.putLong(PREFERENCES_KEY_NEXT_NOTIFICATION_TIME, mNextNotificationTime);
        editor.putInt(PREFERENCES_KEY_NEXT_IMEOUT_INDEX, mTimeoutIndex);

        // commit writes synchronously on the calling thread; its boolean result is ignored.
        editor.commit();
    }

    /**
     * Advances the timeout index (capped at the last timeout) and sets the
     * next notification time from the timeout at that index.
     */
    private void updateNextNotificationTime()
    {

        // First, increment the offset index
        ++mTimeoutIndex;
        // Once past the end, the index stays at the last and largest timeout, so later prompts
        // repeat at that interval.
        if (mTimeoutIndex >= mTimeouts.size())
        {
            mTimeoutIndex = mTimeouts.size() - 1;
        }

        // Then set the next notification time.
        final long currentTime = System.currentTimeMillis();
        // The 1000l literal makes the multiplication long, so large timeouts do not overflow int.
        // For example, 86400 seconds adds 86,400,000 ms.
        mNextNotificationTime = currentTime + 1000l * mTimeouts.get(mTimeoutIndex);
    }

    @Override
    public boolean checkShowDialog(final DialogRequestType requestType)
    {
        switch (requestType)
        {
            case DIALOG_REQUEST_TYPE_DEFAULT:
                // This request type will only work if:
                // - The user hasn't rated yet.
                // - It's time for another prompt.
                return (!mHasRated && System.currentTimeMillis() >= mNextNotificationTime);

            case DIALOG_REQUEST_TYPE_CUSTOM:
                // This request type will work everytime to explicitly show it;
                // though it will not work if the user has already rated.
                return !mHasRated;

            // Any other request type is always allowed, even after the user has rated.
            default:
                return true;
        }
    }

    @Override
    public void dispose()
    {
        if (mEnableDebugLogs)
        {
            final StringBuffer b = new StringBuffer();
            b.append("DialogBackendRateMe(").append(mModuleIdentifier).append("): dispose()\n");
            b.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(b.toString());
        }
    }

    @Override
    public void init()
    {
        if (mEnableDebugLogs)
        {
            final StringBuffer b = new StringBuffer();
            b.append("DialogBackendRateMe(").append(mModuleIdentifier).append("): init()\n");
            b.append("    Title: ").append(mDialogTitle).append("\n");
            b.append("    Message: ").append(mDialogMessage).append("\n");
            b.append("    Rate Now Button: ").append(mRateMeNowButtonText).append("\n");
            b.append("    Rate Later Button: ").append(mRateMeLaterButtonText).append("\n");
            b.append("    Rateme URL: ").append(mRateMeURL).append("\n");
            b.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(b.toString());
        }
    }

    @Override
    public boolean requestDialog(final DialogRequestType requestType)
    {

        if (mEnableDebugLogs)
        {
            final StringBuffer b = new StringBuffer();
            b.append("DialogBackendRateMe(").append(mModuleIdentifier).append("): requestDialog()\n");
            b.append("    RequestType: ").append(requestType).append("\n");
            b.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(b.toString());
        }
        // If the dialog request does not pass our internal checks, then it should be rejected.
        if (!checkShowDialog(requestType))
        {
            // The result only says the request was accepted; the dialog itself is built later on
            // the UI thread.
            return false;
        }

        // Otherwise, create the RateMe dialog.
        FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(FrameworkWrapper.getActivity());
                builder.setTitle(mDialogTitle);
                builder.setMessage(mDialogMessage);
                builder.setNegativeButton(mRateMeLaterButtonText, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onBackClicked();
                    }

                });
                builder.setPositiveButton(mRateMeNowButtonText, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onRateMeClicked();
                    }

                });
                // Dismissing without a button, for example with the back key, counts as "later"
                // and advances the schedule.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        onBackClicked();
                    }

                });
                builder.create();
                builder.show();
            }

        });
        return true;
    }

    @Override
    public void sendDialogButtonPressed(int buttonType)
    {
        // Just redirect because we don't actually change anything
        if (buttonType == 0)
        {
            onRateMeClicked();
        }
        else
        {
            onBackClicked();
        }
    }

}
