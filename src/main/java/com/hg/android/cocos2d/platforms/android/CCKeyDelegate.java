package com.hg.android.cocos2d.platforms.android;

import android.view.KeyEvent;

/**
 * An object that handles key presses.
 */
public interface CCKeyDelegate {

	/** true when the key is consumed. */
	boolean ccKeyDown(KeyEvent event, int keyCode);

	void ccKeyUp(KeyEvent event, int keyCode);

}
