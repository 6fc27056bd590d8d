package com.hg.android.cocos2d;

import com.hg.android.UI.UIAccelerometer;
import com.hg.android.cocos2d.CCTouchDelegateProtocol.CCTargetedTouchDelegate;
import com.hg.android.cocos2d.CCTypes.ccColor3B;
import com.hg.android.cocos2d.CCTypes.ccColor4B;
import com.hg.android.cocos2d.support.UITouch;

/**
 * A node covering the window that can take touches: while it is running and touch-enabled it is
 * registered with the touch dispatcher (registerWithTouchDispatcher). In the same way, while it is
 * running and accelerometer-enabled, it gets the accelerometer's readings (accelerometer).
 */
public class CCLayer extends CCNode implements CCTargetedTouchDelegate {

	protected boolean isTouchEnabled;
	protected boolean isAccelerometerEnabled;

	public CCLayer() {
		isRelativeAnchorPoint = false;
		anchorPoint.x = anchorPoint.y = 0.5f;
	}

	/** Takes the window size. */
	public void init() {
		super.init();
		setContentSize(CCDirector.sharedDirector().winSize());
	}

	/** Registers this layer as a targeted delegate at priority 0 that swallows the touches it claims. */
	public void registerWithTouchDispatcher() {
		CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, 0, true);
	}

	public void setIsTouchEnabled(boolean enabled) {
		if (isTouchEnabled == enabled)
			return;
		isTouchEnabled = enabled;
		if (isRunning) {
			if (enabled)
				registerWithTouchDispatcher();
			else
				CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
		}
	}

	public boolean isTouchEnabled() {
		return isTouchEnabled;
	}

	public void setIsAccelerometerEnabled(boolean enabled) {
		if (isAccelerometerEnabled == enabled)
			return;
		isAccelerometerEnabled = enabled;
		if (isRunning) {
			if (enabled)
				UIAccelerometer.sharedAccelerometer().addDelegate(this);
			else
				UIAccelerometer.sharedAccelerometer().removeDelegate(this);
		}
	}

	public boolean isAccelerometerEnabled() {
		return isAccelerometerEnabled;
	}

	public void onEnter() {
		if (isTouchEnabled)
			registerWithTouchDispatcher();
		if (isAccelerometerEnabled)
			UIAccelerometer.sharedAccelerometer().addDelegate(this);
		super.onEnter();
	}

	public void onExit() {
		if (isTouchEnabled)
			CCTouchDispatcher.sharedDispatcher().removeDelegate(this);
		if (isAccelerometerEnabled)
			UIAccelerometer.sharedAccelerometer().removeDelegate(this);
		super.onExit();
	}

	/** One accelerometer reading in the device's axes (m/s^2); ignored here. */
	public void accelerometer(float x, float y, float z) {
	}

	/** Claims no touch. */
	public boolean ccTouchBegan(UITouch touch) {
		return false;
	}

	public void ccTouchMoved(UITouch touch) {
	}

	public void ccTouchEnded(UITouch touch) {
	}

	public void ccTouchCancelled(UITouch touch) {
	}

	/** A solid colour layer covering the window. */
	public static class CCLayerColor extends CCLayer {

		protected ccColor3B color = new ccColor3B(0, 0, 0);
		protected int opacity;

		public void initWithColor(ccColor4B c) {
			init();
			color = new ccColor3B(c.r, c.g, c.b);
			opacity = c.a;
		}

	}

}
