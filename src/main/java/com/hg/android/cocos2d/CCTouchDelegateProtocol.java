package com.hg.android.cocos2d;

import com.hg.android.cocos2d.support.UITouch;

/**
 * Holds the touch delegate protocols.
 */
public class CCTouchDelegateProtocol {

	/**
	 * Gets one touch at a time. A delegate claims a touch by returning true from ccTouchBegan and
	 * then gets its moved, ended and cancelled events.
	 */
	public interface CCTargetedTouchDelegate {

		boolean ccTouchBegan(UITouch touch);

		void ccTouchMoved(UITouch touch);

		void ccTouchEnded(UITouch touch);

		void ccTouchCancelled(UITouch touch);

	}

}
