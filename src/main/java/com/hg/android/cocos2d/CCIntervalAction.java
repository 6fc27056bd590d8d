package com.hg.android.cocos2d;

import com.hg.android.CoreTypes.NSObject;

/**
 * Base of the actions that run over a duration (CCActionInterval's nested actions and the eases).
 * Each frame it hands update() the progress, elapsed time over duration, from 0 on the first step
 * to 1 at the end.
 */
public class CCIntervalAction extends CCAction.CCFiniteTimeAction {

	float elapsed;
	boolean firstTick;

	public void initWithDuration(float d) {
		duration = d;
	}

	public void startWithTarget(NSObject aTarget) {
		super.startWithTarget(aTarget);
		elapsed = 0;
		firstTick = true;
	}

	public void step(float dt) {
		if (firstTick)
			firstTick = false;
		else
			elapsed += dt;
		update(duration == 0 ? 1 : Math.max(0, Math.min(1, elapsed / duration)));
	}

	public boolean isDone() {
		return elapsed >= duration;
	}

	/** Not supported by the actions of this engine. */
	public CCIntervalAction reverse() {
		throw new UnsupportedOperationException("reverse of " + getClass().getSimpleName());
	}

	protected void copy(Object zone) {
		super.copy(zone);
		duration = ((CCIntervalAction) zone).duration;
	}

}
