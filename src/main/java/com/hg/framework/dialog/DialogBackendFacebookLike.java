/*
 * Shows a two-button dialog asking the user to like a page, and remembers whether the like button
 * was ever pressed. That flag is read from the private "frameworkData" preferences, or from the
 * config when nothing is stored there. checkShowDialog uses it to refuse non-forced requests once
 * the user has liked. requestDialog builds the AlertDialog on the UI thread. The like button, the
 * back button, cancelling and sendDialogButtonPressed all end in onLikeButtonClicked or
 * onBackClicked, which report button 0 or 1 to DialogManager. Pressing like stores the flag and
 * opens the configured URL.
 */
package com.hg.framework.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.manager.DialogBackend;
import com.hg.framework.manager.DialogManager;
import com.hg.framework.manager.DialogRequestType;

import java.util.HashMap;

/**
 *	Dialog manager Facebook like dialog backend.
 */

public class DialogBackendFacebookLike implements DialogBackend
{
	//////// CONSTANTS /////////////////////////////////////////////////////////
	
	private static final String		BACKEND_KEY_ENABLE_DEBUG_LOGS 			= "facebook.debug.logs";
	private static final String		BACKEND_KEY_MESSAGE 					= "facebook.message";
	private static final String		BACKEND_KEY_TITLE 						= "facebook.title";
	private static final String		BACKEND_KEY_BACK_BUTTON 				= "facebook.back.button";
	private static final String		BACKEND_KEY_LIKE_BUTTON 				= "facebook.like.button";
	private static final String		BACKEND_KEY_LIKE_URL	 				= "facebook.like.url";
	private static final String		BACKEND_KEY_PROPERTY_HAS_LIKED			= "facebook.has.liked";
	
	/**
	 * Preference key kept apart from the config key; it is written only with true, and only once
	 * the flag turns on.
	 */
	private static final String		PREFERENCES_KEY_HAS_LIKE_BUTTON_PRESSED     ="dialog.facebook.has.liked";
	
	//////// MEMBERS ///////////////////////////////////////////////////////////
	
	private final String			mModuleIdentifier;
	
	// Configuration
	private final boolean			mEnableDebugLogs;
	private final String			mDialogTitle;
	private final String			mDialogMessage;
	private final String			mDialogBackButton;
	private final String			mDialogLikeButton;
	/**
	 * The only setting without a usable default; null makes the constructor throw.
	 */
	private final String			mFacebookUrl;
	
	// State
	private volatile boolean		mHasLikeButtonPressed;
	
	//////// CREATION //////////////////////////////////////////////////////////
	
	public DialogBackendFacebookLike(String moduleIdentifier, HashMap<String, String> backendData)
	{
		mModuleIdentifier 		= moduleIdentifier;
		
		// initialize with custom values if given or with empty string
		mEnableDebugLogs 		= FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
		// Missing text keys leave empty strings instead of failing, so the dialog can show with a
		// blank title, message or button labels.
		mDialogTitle 			= FrameworkWrapper.getStringProperty(BACKEND_KEY_TITLE, backendData, "");
		mDialogMessage			= FrameworkWrapper.getStringProperty(BACKEND_KEY_MESSAGE, backendData, "");
		mDialogBackButton		= FrameworkWrapper.getStringProperty(BACKEND_KEY_BACK_BUTTON, backendData, "");
		mDialogLikeButton		= FrameworkWrapper.getStringProperty(BACKEND_KEY_LIKE_BUTTON, backendData, "");
		mFacebookUrl 			= FrameworkWrapper.getStringProperty(BACKEND_KEY_LIKE_URL, backendData, null);
		
		// The flag is loaded before the URL check and needs the activity. A config value of true
		// is therefore stored even when construction then throws.
		mHasLikeButtonPressed	= loadPreferencesData(backendData);
		
		// assert init
		if (mFacebookUrl == null)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("DialogBackendFacebook(").append(mModuleIdentifier).append("): ctor()\n");
			sb.append("    ERROR creating the plugin");
			if (mFacebookUrl == null)
			{
				sb.append("\n    Missing facebook url, use ");
				sb.append(BACKEND_KEY_LIKE_URL).append(" to set an URL");
			}
			FrameworkWrapper.logError(sb.toString());
			throw new IllegalArgumentException("Failed to create DialogBackend-Facebook module: "+mModuleIdentifier);
		}
	}

	private boolean loadPreferencesData(HashMap<String, String> backendData) {
		// A stored true wins; the config key is consulted only when the store holds false or
		// nothing.
		boolean hasLiked = FrameworkWrapper.getActivity().getSharedPreferences("frameworkData", Context.MODE_PRIVATE).getBoolean(PREFERENCES_KEY_HAS_LIKE_BUTTON_PRESSED, false);
		if (hasLiked == false) {
			hasLiked = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_PROPERTY_HAS_LIKED, backendData, false);
			// A config true is copied into the store, so later loads see it even if the config key
			// is dropped.
			if (hasLiked)
				savePreferencesData(hasLiked);
		}
		return hasLiked;
	}
	
	//////// Interface methods /////////////////////////////////////////////////
	
	// DialogBackend
	
	@Override
	public void init()
	{
		if (mEnableDebugLogs)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("DialogBackendFacebook(").append(mModuleIdentifier).append("): init()\n");
			sb.append("    Title: ").append(mDialogTitle).append("\n");
			sb.append("    Message: ").append(mDialogMessage).append("\n");
			sb.append("    Back Button: ").append(mDialogBackButton).append("\n");
			sb.append("    Like Button: ").append(mDialogLikeButton).append("\n");
			sb.append("    Like URL: ").append(mFacebookUrl).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString()); 
		}
	}
	
	@Override
	
	public void dispose()
	{
		if (mEnableDebugLogs)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("DialogBackendFacebook(").append(mModuleIdentifier).append("): dispose()\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString()); 
		}
	}

	@Override
	public boolean checkShowDialog(DialogRequestType requestType)
	{
		if (mEnableDebugLogs)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("DialogBackendFacebook(").append(mModuleIdentifier).append("): checkShowDialog()\n");
			sb.append("    RequestType: ").append(requestType).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString()); 
		}
		
		// A forced request always passes. Any other request passes only until like has been
		// pressed; for example, a normal request after a like returns false.
		return (requestType == DialogRequestType.DIALOG_REQUEST_TYPE_FORCED || mHasLikeButtonPressed == false);
	}
	
	@Override
	public boolean requestDialog(DialogRequestType requestType)
	{
		if (mEnableDebugLogs)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("DialogBackendFacebook(").append(mModuleIdentifier).append("): requestDialog()\n");
			sb.append("    RequestType: ").append(requestType).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString()); 
		}

		// A refused request returns false without building a dialog.
		if (checkShowDialog(requestType) == false)
		{
			return false;
		}
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(FrameworkWrapper.getActivity());
				builder.setTitle(mDialogTitle);
				builder.setMessage(mDialogMessage);
				
				builder.setNegativeButton(mDialogBackButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						onBackClicked();
					}
				});
				
				builder.setPositiveButton(mDialogLikeButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						onLikeButtonClicked();
					}
				});
				
				// Cancelling the dialog, for example with the back key, is reported the same way
				// as the back button.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						onBackClicked();
					}
				});
				
				// The result of create() is unused; show() builds and displays the dialog itself.
				builder.create();
				builder.show();
			}
		};
		
		// Returns true as soon as the dialog is posted to the UI thread; it does not wait for the
		// dialog to appear.
		FrameworkWrapper.getActivity().runOnUiThread(runnable);
		return true;
	}
	
	@Override
	public void sendDialogButtonPressed(int button)
	{
		if (mEnableDebugLogs)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("DialogBackendFacebook(").append(mModuleIdentifier).append("): sendDialogButtonPressed()\n");
			sb.append("    Button: ").append(button).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString()); 
		}
		
		// Button numbers match those sent to DialogManager: 0 is like and 1 is back. Any other
		// value is only logged.
		if (button == 0) // like button
			onLikeButtonClicked();
		else if (button == 1) // back button
			onBackClicked();
		else
			FrameworkWrapper.logError("DialogBackendFacebook: Invalid Button Number: "+button);
	}

	//////// Button handling ///////////////////////////////////////////////////
	
	private void onBackClicked()
	{
		DialogManager.fireOnDialogButtonPressed(mModuleIdentifier, 1); // back button
	}
	
	private void onLikeButtonClicked()
	{
		// The flag is saved only on the first like. Later presses still open the URL and report
		// button 0.
		if (mHasLikeButtonPressed == false) 
		{
			mHasLikeButtonPressed = true;
			savePreferencesData(mHasLikeButtonPressed);
		}
		
		FrameworkWrapper.openURL(mFacebookUrl);
		DialogManager.fireOnDialogButtonPressed(mModuleIdentifier, 0); // like button
	}

	private void savePreferencesData(boolean hasLiked)
	{
		Activity activity = FrameworkWrapper.getActivity();
		SharedPreferences prefs = activity.getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREFERENCES_KEY_HAS_LIKE_BUTTON_PRESSED, hasLiked);
		// commit() writes synchronously on the calling thread; from the dialog buttons that is the
		// UI thread.
		editor.commit();
	}
	
}
