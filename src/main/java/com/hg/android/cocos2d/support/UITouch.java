package com.hg.android.cocos2d.support;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;

/**
 * One touch (one pointer) in director coordinates: points, origin bottom-left.
 */
public class UITouch {

	private final int id;
	private final CGPoint location;

	public UITouch(int id, float x, float y) {
		this.id = id;
		this.location = new CGPoint(x, y);
	}

	/** The pointer id: the dispatcher follows a claimed touch by it from began to ended. */
	public int id() {
		return id;
	}

	public CGPoint location() {
		return new CGPoint(location.x, location.y);
	}

}
