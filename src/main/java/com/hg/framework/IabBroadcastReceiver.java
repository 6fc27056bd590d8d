/*
 * On every broadcast it receives, asks BillingManager to restore purchases for the billing module
 * whose identifier it was built with, first logging the event and the current thread if debug logs
 * are enabled.
 */
package com.hg.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hg.framework.manager.BillingManager;

public class IabBroadcastReceiver extends BroadcastReceiver {

	private final boolean mEnableDebugLogs;
    private final String mModuleIdentifier;

	public IabBroadcastReceiver(String moduleIdentifier, boolean enableDebugLogs) {
        mEnableDebugLogs = enableDebugLogs;
        mModuleIdentifier = moduleIdentifier;
    }
	
    @Override
    public void onReceive(Context context, Intent intent) {
		if (mEnableDebugLogs) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("BillingBackendGooglePlay(");
		    buffer.append(mModuleIdentifier);
		    buffer.append("): onReceive()\n");
			buffer.append("    Thread: ");
			buffer.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
        // The intent's content is not inspected, so every delivered broadcast triggers a restore
        // request.
        BillingManager.requestRestorePurchases(mModuleIdentifier);
    }
}
