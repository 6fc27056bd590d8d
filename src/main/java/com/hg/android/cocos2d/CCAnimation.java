package com.hg.android.cocos2d;

import java.util.ArrayList;

/**
 * A named list of sprite frames shown one after another, each for delay seconds (CCAnimate).
 */
public class CCAnimation {

	protected String name;
	protected float delay;
	protected final ArrayList<CCSpriteFrame> frames = new ArrayList<CCSpriteFrame>();

	public static <T extends CCAnimation> T animationWithName(Class<T> cls, String name, float delay) {
		T a = CCAction.newInstance(cls);
		a.initWithName(name, delay);
		return a;
	}

	public void initWithName(String n, float d) {
		name = n;
		delay = d;
	}

	/** Appends a frame. */
	public void addFrame(CCSpriteFrame frame) {
		frames.add(frame);
	}

	public float delay() {
		return delay;
	}

	public ArrayList<CCSpriteFrame> frames() {
		return frames;
	}

}
