package com.hg.dynamitefishing.extra;

import android.view.KeyEvent;

/**
 * The layer of a BaseScene (tag BaseScene.LAYER_TAG): it gets the scene's back key and key events.
 */
public interface BackListener {
	void onBackKey();

	void ccKeyEvent(KeyEvent event);
}
