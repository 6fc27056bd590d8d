package com.hg.android.cocos2d;

import java.lang.reflect.Method;

import com.hg.android.CoreTypes.NSObject;

/**
 * Base of the actions that take no time, and holder of the call actions. A call action calls its
 * selector when it starts; the call may remove its own node, stop actions or start new ones.
 */
public class CCActionInstant extends CCAction.CCFiniteTimeAction {

	public boolean isDone() {
		return true;
	}

	public void step(float dt) {
		update(1);
	}

	/** Calls the public no-arg method target.selector(). */
	public static class CCCallFunc extends CCActionInstant {

		protected Object targetCallback;
		protected String selector;

		public static <T extends CCCallFunc> T actionWithTarget(Class<T> cls, Object target, String selector) {
			T a = CCAction.newInstance(cls);
			a.initWithTarget(target, selector);
			return a;
		}

		public void initWithTarget(Object t, String sel) {
			targetCallback = t;
			selector = sel;
		}

		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			execute();
		}

		public void execute() {
			CCScheduler.invoke(method(), targetCallback);
		}

		protected Method method(Class<?>... params) {
			try {
				Method m = targetCallback.getClass().getMethod(selector, params);
				m.setAccessible(true);
				return m;
			} catch (NoSuchMethodException e) {
				throw new IllegalArgumentException("no public method " + selector + " in " + targetCallback.getClass().getName());
			}
		}

	}

	/** Calls the public method target.selector(CCNode node) with the node running the action. */
	public static class CCCallFuncN extends CCCallFunc {

		public void execute() {
			CCScheduler.invoke(method(CCNode.class), targetCallback, target);
		}

	}

}
