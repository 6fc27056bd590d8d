/*
 * Holds a menu item's state and dispatch. initWithTarget stores a target object and a method name,
 * and activate looks that name up by reflection on every call, running it through
 * CCScheduler.invoke so whatever the called method throws is thrown on. selected and unselected
 * only set a flag.
 */
package com.hg.android.cocos2d;

import java.lang.reflect.Method;

/**
 * Base of the menu items: calls target.selector(Object sender) (or target.selector() when there is
 * no such method) when activated and enabled.
 */
public class CCMenuItem extends CCNode {

	protected Object target;
	protected String selector;
	protected boolean isEnabled = true;
	protected boolean isSelected;

	public CCMenuItem() {
		anchorPoint.x = anchorPoint.y = 0.5f;
	}

	public void initWithTarget(Object target, String selector) {
		this.target = target;
		this.selector = selector;
	}

	/**
	 * Does nothing while disabled or before initWithTarget. A public method taking Object wins
	 * over a no-argument one and gets this item as sender.
	 */
	public void activate() {
		if (!isEnabled || target == null || selector == null)
			return;
		Method m;
		try {
			m = target.getClass().getMethod(selector, Object.class);
		} catch (NoSuchMethodException e) {
			try {
				m = target.getClass().getMethod(selector);
			} catch (NoSuchMethodException e2) {
				throw new IllegalArgumentException("no public method " + selector + " in " + target.getClass().getName());
			}
			m.setAccessible(true);
			CCScheduler.invoke(m, target);
			return;
		}
		m.setAccessible(true);
		CCScheduler.invoke(m, target, this);
	}

	public void selected() {
		isSelected = true;
	}

	public void unselected() {
		isSelected = false;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setIsEnabled(boolean enabled) {
		isEnabled = enabled;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

}
