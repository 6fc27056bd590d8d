package com.hg.android.cocos2dx.hgutil;

import android.content.Intent;

/**
 * Receives the results of activities started for a result.
 */
public interface IActivityResultListener {
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
