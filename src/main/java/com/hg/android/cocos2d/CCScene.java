package com.hg.android.cocos2d;

import android.view.KeyEvent;

/**
 * The root node the director runs. It covers the window; the director hands it the key events.
 */
public class CCScene extends CCNode {

	public CCScene() {
		isRelativeAnchorPoint = false;
		anchorPoint.x = anchorPoint.y = 0.5f;
	}

	/** Takes the window size. */
	public void init() {
		super.init();
		setContentSize(CCDirector.sharedDirector().winSize());
	}

	/** Each key event of the view, once: key down to ccKeyDown, key up to ccKeyUp. */
	public void ccKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			ccKeyDown(event, event.getKeyCode());
		else if (event.getAction() == KeyEvent.ACTION_UP)
			ccKeyUp(event, event.getKeyCode());
	}

	/** true when the key is consumed. */
	public boolean ccKeyDown(KeyEvent event, int keyCode) {
		return false;
	}

	/** The back key goes to onBackKey. */
	public void ccKeyUp(KeyEvent event, int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			onBackKey();
	}

	public void onBackKey() {
	}

}
