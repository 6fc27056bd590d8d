package com.hg.android.cocos2d;

import java.util.ArrayList;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.CCAction.CCFiniteTimeAction;

/**
 * Holds the interval actions; each extends CCIntervalAction. Factories take the class to create
 * (the declaring class), except CCSequence.actions and CCSpawn.actions. Moves and rotations follow
 * progress values outside 0..1 (eases overshoot) rather than clamping them.
 */
public class CCActionInterval {

	/** Moves the target's position to an absolute point of its parent's space. */
	public static class CCMoveTo extends CCIntervalAction {

		protected CGPoint endPosition = new CGPoint(), startPosition = new CGPoint(), delta = new CGPoint();

		public static <T extends CCMoveTo> T actionWithDuration(Class<T> cls, float duration, CGPoint position) {
			T a = CCAction.newInstance(cls);
			a.initWithDuration(duration, position);
			return a;
		}

		public void initWithDuration(float d, CGPoint position) {
			initWithDuration(d);
			endPosition.set(position);
		}

		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			startPosition.set(((CCNode) aTarget).position);
			delta.x = endPosition.x - startPosition.x;
			delta.y = endPosition.y - startPosition.y;
		}

		public void update(float t) {
			((CCNode) target).setPosition(startPosition.x + delta.x * t, startPosition.y + delta.y * t);
		}

	}

	/** Moves the target by a delta from where it is when the action starts. */
	public static class CCMoveBy extends CCIntervalAction {

		protected CGPoint startPosition = new CGPoint(), delta = new CGPoint();

		public static <T extends CCMoveBy> T actionWithDuration(Class<T> cls, float duration, CGPoint delta) {
			T a = CCAction.newInstance(cls);
			a.initWithDuration(duration, delta);
			return a;
		}

		public void initWithDuration(float d, CGPoint deltaPosition) {
			initWithDuration(d);
			delta.set(deltaPosition);
		}

		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			startPosition.set(((CCNode) aTarget).position);
		}

		public void update(float t) {
			((CCNode) target).setPosition(startPosition.x + delta.x * t, startPosition.y + delta.y * t);
		}

	}

	/** Scales the target (both axes) to a scale. */
	public static class CCScaleTo extends CCIntervalAction {

		protected float endScale, startScaleX, startScaleY;

		public static <T extends CCScaleTo> T actionWithDuration(Class<T> cls, float duration, float scale) {
			T a = CCAction.newInstance(cls);
			a.initWithDuration(duration, scale);
			return a;
		}

		public void initWithDuration(float d, float scale) {
			initWithDuration(d);
			endScale = scale;
		}

		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			startScaleX = ((CCNode) aTarget).scaleX();
			startScaleY = ((CCNode) aTarget).scaleY();
		}

		public void update(float t) {
			CCNode n = (CCNode) target;
			n.setScaleX(startScaleX + (endScale - startScaleX) * t);
			n.setScaleY(startScaleY + (endScale - startScaleY) * t);
		}

	}

	/** Turns the target by an angle (degrees, clockwise). */
	public static class CCRotateBy extends CCIntervalAction {

		protected float angle, startAngle;

		public static <T extends CCRotateBy> T actionWithDuration(Class<T> cls, float duration, float deltaAngle) {
			T a = CCAction.newInstance(cls);
			a.initWithDuration(duration, deltaAngle);
			return a;
		}

		public void initWithDuration(float d, float deltaAngle) {
			initWithDuration(d);
			angle = deltaAngle;
		}

		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			startAngle = ((CCNode) aTarget).rotation();
		}

		public void update(float t) {
			((CCNode) target).setRotation(startAngle + angle * t);
		}

	}

	/** Turns the target to an absolute angle, the short way round. */
	public static class CCRotateTo extends CCIntervalAction {

		protected float dstAngle, startAngle, diffAngle;

		public static <T extends CCRotateTo> T actionWithDuration(Class<T> cls, float duration, float angle) {
			T a = CCAction.newInstance(cls);
			a.initWithDuration(duration, angle);
			return a;
		}

		public void initWithDuration(float d, float angle) {
			initWithDuration(d);
			dstAngle = angle;
		}

		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			startAngle = ((CCNode) aTarget).rotation() % 360;
			diffAngle = dstAngle - startAngle;
			if (diffAngle > 180)
				diffAngle -= 360;
			if (diffAngle < -180)
				diffAngle += 360;
		}

		public void update(float t) {
			((CCNode) target).setRotation(startAngle + diffAngle * t);
		}

	}

	/** Does nothing for its duration. */
	public static class CCDelayTime extends CCIntervalAction {

		public static <T extends CCDelayTime> T actionWithDuration(Class<T> cls, float duration) {
			T a = CCAction.newInstance(cls);
			a.initWithDuration(duration);
			return a;
		}

	}

	/**
	 * Shows the frames of an animation in turn on a sprite, each for the animation's delay
	 * (duration = frames x delay). With restoreOriginalFrame false the sprite keeps the last frame.
	 */
	public static class CCAnimate extends CCIntervalAction {

		protected CCAnimation animation;
		protected boolean restoreOriginalFrame;
		protected CCSpriteFrame origFrame;

		public static <T extends CCAnimate> T actionWithAnimation(Class<T> cls, CCAnimation anim, boolean restoreOriginalFrame) {
			T a = CCAction.newInstance(cls);
			a.initWithAnimation(anim, restoreOriginalFrame);
			return a;
		}

		public void initWithAnimation(CCAnimation anim, boolean restore) {
			initWithDuration(anim.frames().size() * anim.delay());
			animation = anim;
			restoreOriginalFrame = restore;
		}

		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			origFrame = ((CCSprite) aTarget).displayedFrame();
		}

		public void update(float t) {
			ArrayList<CCSpriteFrame> frames = animation.frames();
			int n = frames.size();
			if (n == 0)
				return;
			int i = Math.max(0, Math.min(n - 1, (int) (t * n)));
			CCSprite s = (CCSprite) target;
			if (s.displayedFrame() != frames.get(i))
				s.setDisplayFrame(frames.get(i));
		}

		public void stop() {
			if (restoreOriginalFrame && target != null)
				((CCSprite) target).setDisplayFrame(origFrame);
			super.stop();
		}

	}

	/**
	 * Runs its actions one after another as one action. A null ends the list (a trailing null is
	 * allowed). Instant steps fire when they are reached.
	 */
	public static class CCSequence extends CCIntervalAction {

		protected CCFiniteTimeAction[] actions;
		/** The step running, -1 before the first. */
		protected int current;

		public static CCSequence actions(CCFiniteTimeAction... actions) {
			CCSequence s = new CCSequence();
			s.initWithActions(actions);
			return s;
		}

		public void initWithActions(CCFiniteTimeAction... list) {
			int n = 0;
			while (n < list.length && list[n] != null)
				n++;
			actions = new CCFiniteTimeAction[n];
			System.arraycopy(list, 0, actions, 0, n);
			float d = 0;
			for (CCFiniteTimeAction a : actions)
				d += a.duration();
			initWithDuration(d);
		}

		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			current = -1;
		}

		public void update(float t) {
			if (actions.length == 0)
				return;
			float time = Math.max(0, Math.min(1, t)) * duration;
			NSObject node = target;
			float start = 0;
			for (int i = 0; i < current; i++)
				start += actions[i].duration();
			while (true) {
				if (current < 0) {
					current = 0;
					start = 0;
					actions[0].startWithTarget(node);
					if (target == null)
						return; // stopped by what the step did (its node removed with cleanup)
				}
				CCFiniteTimeAction a = actions[current];
				float d = a.duration();
				if (time >= start + d && current < actions.length - 1) {
					a.update(1);
					a.stop();
					if (target == null)
						return;
					current++;
					start += d;
					actions[current].startWithTarget(node);
					if (target == null)
						return;
					continue;
				}
				a.update(d == 0 ? 1 : Math.min(1, (time - start) / d));
				return;
			}
		}

		public void stop() {
			if (current >= 0 && current < actions.length) {
				CCFiniteTimeAction a = actions[current];
				current = actions.length;
				a.stop();
			}
			super.stop();
		}

	}

	/**
	 * Runs its actions at once; it lasts as long as the longest one. Instant actions fire when it
	 * starts.
	 */
	public static class CCSpawn extends CCIntervalAction {

		protected CCFiniteTimeAction[] actions;
		protected boolean[] finished;

		public static CCSpawn actions(CCFiniteTimeAction... actions) {
			CCSpawn s = new CCSpawn();
			s.initWithActions(actions);
			return s;
		}

		public void initWithActions(CCFiniteTimeAction... list) {
			int n = 0;
			while (n < list.length && list[n] != null)
				n++;
			actions = new CCFiniteTimeAction[n];
			System.arraycopy(list, 0, actions, 0, n);
			float d = 0;
			for (CCFiniteTimeAction a : actions)
				d = Math.max(d, a.duration());
			initWithDuration(d);
		}

		public void startWithTarget(NSObject aTarget) {
			super.startWithTarget(aTarget);
			finished = new boolean[actions.length];
			for (CCFiniteTimeAction a : actions) {
				a.startWithTarget(aTarget);
				if (target == null)
					return;
			}
		}

		public void update(float t) {
			float time = Math.max(0, Math.min(1, t)) * duration;
			for (int i = 0; i < actions.length && target != null; i++) {
				if (finished[i])
					continue;
				float d = actions[i].duration();
				float p = d == 0 ? 1 : Math.min(1, time / d);
				actions[i].update(p);
				if (p >= 1) {
					finished[i] = true;
					actions[i].stop();
				}
			}
		}

		public void stop() {
			if (finished != null)
				for (int i = 0; i < actions.length; i++)
					if (!finished[i]) {
						finished[i] = true;
						actions[i].stop();
					}
			super.stop();
		}

	}

}
