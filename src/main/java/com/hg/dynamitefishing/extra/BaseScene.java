/*
 * A scene that passes back-key presses and raw key events to its child tagged LAYER_TAG, which
 * must implement BackListener.
 */
package com.hg.dynamitefishing.extra;

import android.view.KeyEvent;

import com.hg.android.cocos2d.CCScene;

public class BaseScene extends CCScene {
	public static final int LAYER_TAG = 1337;

	@Override
	public void onBackKey() {
		// Any child passes this check, not only the tagged one.
		if (children().size() > 0) {
			((BackListener) getChildByTag(LAYER_TAG)).onBackKey();
		}
	}
	
	@Override
	public void ccKeyEvent(KeyEvent event) {
		if (children().size() > 0) {
			((BackListener) getChildByTag(LAYER_TAG)).ccKeyEvent(event);
		}
	}
}
