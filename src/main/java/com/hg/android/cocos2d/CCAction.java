package com.hg.android.cocos2d;

import com.hg.android.CoreTypes.NSCopying;
import com.hg.android.CoreTypes.NSObject;

/**
 * Base of the actions a node runs (CCNode.runAction). The scheduler starts an action with its
 * target, steps it every frame until it is done, then stops it.
 */
public class CCAction extends NSObject implements NSCopying {

	/** The node the action runs on; null before start and after stop. */
	protected NSObject target;

	public void startWithTarget(NSObject aTarget) {
		target = aTarget;
	}

	public void stop() {
		target = null;
	}

	public boolean isDone() {
		return true;
	}

	/** One frame of dt seconds. */
	public void step(float dt) {
	}

	/** Progress, normally 0 to 1; eases may pass values outside. */
	public void update(float time) {
	}

	/** A new instance of cls through its public no-arg constructor (the class-parameter factories). */
	static <T> T newInstance(Class<T> cls) {
		try {
			return cls.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("cannot create " + cls.getName(), e);
		}
	}

	/** An action with a duration (interval actions) or none (instant actions). */
	public static class CCFiniteTimeAction extends CCAction {

		protected float duration;

		public float duration() {
			return duration;
		}

	}

	/** Runs its inner action again and again; never done. */
	public static class CCRepeatForever extends CCAction {

		protected CCIntervalAction other;

		public static <T extends CCRepeatForever> T actionWithAction(Class<T> cls, CCIntervalAction action) {
			T a = newInstance(cls);
			a.initWithAction(action);
			return a;
		}

		public void initWithAction(CCIntervalAction action) {
			other = action;
		}

		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			other.startWithTarget(aTarget);
		}

		public void stop() {
			other.stop();
			super.stop();
		}

		public void step(float dt) {
			other.step(dt);
			if (other.isDone()) {
				// The time past the end is carried into the next round.
				float diff = other.elapsed - other.duration();
				other.stop();
				other.startWithTarget(target);
				other.step(0);
				other.step(diff);
			}
		}

		public boolean isDone() {
			return false;
		}

	}

}
