/*
 * Wraps another interval action and reshapes its progress curve: initWithAction gives the wrapper
 * the inner action's duration and stores the inner action in `other`. After that, each update maps
 * the wrapper's normalized time through a curve and passes the result to `other.update`. The
 * nested subclasses supply the curves: back overshoot, elastic with a period, exponential, power
 * rate and sine. Static factories create an instance and call initWithAction, which must run
 * before startWithTarget so that `other` is set. reverse builds the mirrored ease, with In paired
 * to Out, around `other.reverse()`.
 */
package com.hg.android.cocos2d;

import com.hg.android.CoreTypes.NSCopying;
import com.hg.android.CoreTypes.NSObject;

public class CCActionEase extends CCIntervalAction implements NSCopying {

	public static class CCEaseBackIn extends CCActionEase implements
			NSCopying {

		public static CCActionEase actionWithAction(CCIntervalAction action) {

			return easeWithAction(action);

		}

		public static CCEaseBackIn easeWithAction(CCIntervalAction action) {

			CCEaseBackIn eb = new CCEaseBackIn();

			eb.initWithAction(action);

			return eb;

		}

		public void update(float time) {

			// At time 0.5 this gives 0.25 * (2.70158 * 0.5 - 1.70158) ≈ -0.088, so the inner
			// action first moves slightly below its start. Times 0 and 1 still map to exactly 0
			// and 1.
			float overshoot = 1.70158f;

			other.update(time * time * ((overshoot + 1) * time - overshoot));

		}

		public CCIntervalAction reverse() {

			return CCEaseBackOut.easeWithAction(other.reverse());

		}

	};

	/**
	 * Defines no reverse, so CCActionEase.reverse builds another instance of this class around the
	 * reversed inner action.
	 */
	public static class CCEaseBackInOut extends CCActionEase implements
			NSCopying {

		public static CCActionEase actionWithAction(CCIntervalAction action) {

			return easeWithAction(action);

		}

		public static CCEaseBackInOut easeWithAction(CCIntervalAction action) {

			CCEaseBackInOut eb = new CCEaseBackInOut();

			eb.initWithAction(action);

			return eb;

		}

		public void update(float time) {

			final float overshoot = 2.5949094f;

			// Time is doubled so that each half of the curve runs over 0..2. Below 1 it is a
			// halved ease-in; from 1 up it is shifted by -2, eased out, halved and raised by 1. At
			// time 0.5 the doubled time is 1, the second branch runs with -1, and the result is
			// -1/2 + 1 = 0.5.
			time = time * 2;

			if (time < 1) {

				other.update(time * time * ((overshoot + 1) * time - overshoot) / 2);

			} else {

				time -= 2;

				other.update(time * time * ((overshoot + 1) * time + overshoot) / 2 + 1);

			}

		}
	};

	public static class CCEaseBackOut extends CCActionEase implements NSCopying {

		public static CCActionEase actionWithAction(CCIntervalAction action) {

			return easeWithAction(action);

		}

		public static CCEaseBackOut easeWithAction(CCIntervalAction action) {

			CCEaseBackOut eb = new CCEaseBackOut();

			eb.initWithAction(action);

			return eb;

		}

		public void update(float time) {

			// Shifting time by -1 makes time 0 give 1 * (-2.70158 + 1.70158) + 1 = 0. Time 0.5
			// gives about 1.088, so the curve overshoots past 1 before settling at 1.
			time = time - 1;

			other.update(time * time
					* ((1.70158f + 1) * time + 1.70158f) + 1);

		}

		public CCIntervalAction reverse() {

			return CCEaseBackIn.easeWithAction(other.reverse());

		}
	};

	public static class CCEaseElastic extends CCActionEase implements NSCopying {

		public static CCActionEase actionWithAction(CCIntervalAction action) {

			return easeWithAction(action);

		}

		public float period() {

			return period_;

		}

		public void setPeriod(float p) {

			period_ = p;

		}

		/**
		 * Creates cls, the declaring elastic class, around action with the given period.
		 */
		public static <T extends CCEaseElastic> T actionWithAction(Class<T> cls, CCIntervalAction action,
				float fPeriod) {

			// Returns an instance of the given class whose period is set to fPeriod rather than
			// the default 0.3.
			T ee = CCAction.newInstance(cls);

			ee.initWithAction(action, fPeriod);

			return ee;

		}

		public static CCEaseElastic easeWithAction(CCIntervalAction action) {

			CCEaseElastic ee = new CCEaseElastic();

			ee.initWithAction(action, 0.3f);

			return ee;

		}

		public static CCEaseElastic actionWithAction(CCIntervalAction action,
				float fPeriod) {

			CCEaseElastic ee = new CCEaseElastic();

			ee.initWithAction(action, fPeriod);

			return ee;

		}

		/**
		 * Inherited factories that call the one-argument init, such as
		 * CCActionEase.actionWithAction(Class, action), reach this override and so get a period of
		 * 0.3.
		 */
		public void initWithAction(CCIntervalAction action) {

			initWithAction(action, 0.3f);

		}

		public void initWithAction(CCIntervalAction action, float fPeriod) {

			super.initWithAction(action);

			period_ = fPeriod;

		}

		public CCIntervalAction reverse() {

			assert (false) : "Override me";

			return null;

		}

		protected void copy(Object zone) {

			// Reads the base state and the period from zone into this instance.
			CCEaseElastic a = (CCEaseElastic) zone;
			super.copy(a);
			period_ = a.period_;

		}

		/**
		 * The sine terms in the subclasses divide by this value. Only CCEaseElasticInOut replaces
		 * a zero period, and it does so on its first update.
		 */
		float period_;

	};

	public static class CCEaseElasticIn extends CCEaseElastic implements
			NSCopying {

		public static CCEaseElastic easeWithAction(CCIntervalAction action) {

			return actionWithAction(action);

		}

		public static CCEaseElastic actionWithAction(CCIntervalAction action,
				float fPeriod) {

			return easeWithActionAndPeriod(action, fPeriod);

		}

		public static CCEaseElasticIn actionWithAction(CCIntervalAction action) {

			CCEaseElasticIn a = new CCEaseElasticIn();

			a.initWithAction(action, 0.3f);

			return a;

		}

		public static CCEaseElasticIn easeWithActionAndPeriod(
				CCIntervalAction action, float fPeriod) {

			CCEaseElasticIn a = new CCEaseElasticIn();

			a.initWithAction(action, fPeriod);

			return a;

		}

		public void update(float time) {

			float newT = 0;

			// Pins the endpoints exactly. At time 0 the formula alone would give a small nonzero
			// value, because 2^-10 times the sine term is not 0.
			if (time == 0 || time == 1) {

				newT = time;

			} else {

				time = time - 1;

				// A quarter-period phase shift makes the sine term equal -1 at time 1, so the
				// formula ends at 1.
				float s = period_ / 4;

				// With period 0.3 and time 0.5: time becomes -0.5, 2^-5 = 0.03125, and the angle
				// (-0.575) * 2π / 0.3 ≈ -12.04 rad has a sine of about 0.5, so newT ≈ -0.016.
				newT = -(float) (Math.pow(2, 10 * time) * Math
						.sin((time - s) * Math.PI * 2 / period_));

			}

			other.update(newT);

		}

		public CCIntervalAction reverse() {

			return CCEaseElasticOut.easeWithActionAndPeriod(other.reverse(),
					period_);

		}

	};

	public static class CCEaseElasticInOut extends CCEaseElastic implements
			NSCopying {

		public static CCEaseElastic easeWithAction(CCIntervalAction action) {

			return actionWithAction(action);

		}

		public static CCEaseElastic actionWithAction(CCIntervalAction action,
				float fPeriod) {

			return easeWithActionAndPeriod(action, fPeriod);

		}

		public static CCEaseElasticInOut actionWithAction(
				CCIntervalAction action) {

			CCEaseElasticInOut a = new CCEaseElasticInOut();

			a.initWithAction(action, 0.3f);

			return a;

		}

		public static CCEaseElasticInOut easeWithActionAndPeriod(
				CCIntervalAction action, float fPeriod) {

			CCEaseElasticInOut a = new CCEaseElasticInOut();

			a.initWithAction(action, fPeriod);

			return a;

		}

		public void update(float time) {

			float newT = 0;

			if (time == 0 || time == 1) {

				newT = time;

			} else {

				time = time * 2;

				// Writes 0.3 * 1.5 = 0.45 into the field itself, so the zero period is gone for
				// later updates, copies and reverse.
				if (period_ == 0)

					period_ = 0.3f * 1.5f;

				float s = period_ / 4;

				time = time - 1;

				// After doubling and subtracting 1, the first half of the action has time below 0.
				// At time 0.5 the value is exactly 0, the second branch gives sin(-π/2) * 0.5 + 1
				// = 0.5, and the two halves meet.
				if (time < 0) {

					newT = (float) (-0.5f * (Math.pow(2, 10 * time) * Math
							.sin((time - s) * Math.PI * 2 / period_)));

				} else {

					newT = (float) (Math.pow(2, -10 * time)
							* Math.sin((time - s) * Math.PI * 2 / period_)
							* 0.5 + 1);

				}

			}

			other.update(newT);

		}

		public CCIntervalAction reverse() {

			// The in-out curve is symmetric, so reversing keeps this class and the same period.
			return easeWithActionAndPeriod(other.reverse(), period_);

		}

	};

	public static class CCEaseElasticOut extends CCEaseElastic implements
			NSCopying {

		public static CCEaseElastic easeWithAction(CCIntervalAction action) {

			return actionWithAction(action);

		}

		public static CCEaseElastic actionWithAction(CCIntervalAction action,
				float fPeriod) {

			return easeWithActionAndPeriod(action, fPeriod);

		}

		public static CCEaseElasticOut actionWithAction(
				CCIntervalAction action) {

			CCEaseElasticOut a = new CCEaseElasticOut();

			a.initWithAction(action, 0.3f);

			return a;

		}

		public static CCEaseElasticOut easeWithActionAndPeriod(
				CCIntervalAction action, float fPeriod) {

			CCEaseElasticOut a = new CCEaseElasticOut();

			a.initWithAction(action, fPeriod);

			return a;

		}

		public void update(float time) {

			float newT = 0;

			if (time == 0 || time == 1) {

				newT = time;

			} else {

				float s = period_ / 4;

				// With period 0.3 and time 0.5: 0.03125 * sin(0.425 * 2π / 0.3) ≈ 0.03125 * 0.5,
				// so newT ≈ 1.016, just above the target.
				newT = (float) (Math.pow(2, -10 * time)
						* Math.sin((time - s) * Math.PI * 2 / period_) + 1);

			}

			other.update(newT);

		}

		public CCIntervalAction reverse() {

			return CCEaseElasticIn.easeWithActionAndPeriod(other.reverse(),
					period_);

		}
	};

	public static class CCEaseExponentialIn extends CCActionEase implements
			NSCopying {

		public static CCActionEase actionWithAction(CCIntervalAction action) {

			return easeWithAction(action);

		}

		public static CCEaseExponentialIn easeWithAction(CCIntervalAction action) {

			CCEaseExponentialIn ee = new CCEaseExponentialIn();

			ee.initWithAction(action);

			return ee;

		}

		public void update(float time) {

			// Computes 2^(10(time-1)) - 0.001. Time 0.5 gives 0.03125 - 0.001 = 0.03025, and time
			// 1 gives 0.999. Time 0 is special-cased to 0.
			other.update(time == 0 ? 0
					: (float) Math.pow(2, 10 * (time / 1 - 1)) - 1 * 0.001f);

		}

		public CCIntervalAction reverse() {

			return CCEaseExponentialOut.easeWithAction(other.reverse());

		}

	};

	public static class CCEaseExponentialOut extends CCActionEase implements
			NSCopying {

		public static CCActionEase actionWithAction(CCIntervalAction action) {

			return easeWithAction(action);

		}

		public static CCEaseExponentialOut easeWithAction(
				CCIntervalAction action) {

			CCEaseExponentialOut ee = new CCEaseExponentialOut();

			ee.initWithAction(action);

			return ee;

		}

		public void update(float time) {

			// Computes 1 - 2^(-10·time), with time 1 forced to exactly 1; without that, time 1
			// would give about 0.99902. Time 0.5 gives 0.96875.
			other.update(time == 1 ? 1
					: (-(float) Math.pow(2, -10 * time / 1) + 1));

		}

		public CCIntervalAction reverse() {

			return CCEaseExponentialIn.easeWithAction(other.reverse());

		}

	};

	public static class CCEaseInOut extends CCEaseRateAction implements
			NSCopying {

		public static CCEaseRateAction actionWithAction(CCIntervalAction action,
				float fRate) {

			return easeWithAction(action, fRate);

		}

		public static CCEaseInOut easeWithAction(CCIntervalAction action,
				float fRate) {

			CCEaseInOut eio = new CCEaseInOut();

			eio.initWithAction(action, fRate);

			return eio;

		}

		public void update(float time) {

			// The sign is taken from the integer part of rate, so the second half flips for even
			// powers. Rate 2 at time 0.75: the doubled time is 1.5, and -0.5 * ((-0.5)^2 - 2) =
			// 0.875. Rate 3: 0.5 * ((-0.5)^3 + 2) = 0.9375.
			int sign = 1;

			int r = (int) rate;

			if (r % 2 == 0)

				sign = -1;
			time = time * 2;

			if (time < 1)

				other
						.update(0.5f * ((float) Math.pow(time, rate)));

			else
				other.update(sign
						* 0.5f
						* ((float) Math.pow(time - 2,
								rate) + sign * 2));

		}

		public CCIntervalAction reverse() {

			// Keeps the same rate, unlike CCEaseRateAction.reverse, which uses the reciprocal.
			return easeWithAction(other.reverse(), rate);

		}

	};

	public static class CCEaseOut extends CCEaseRateAction implements NSCopying {

		public static CCEaseRateAction actionWithAction(CCIntervalAction action,
				float fRate) {

			return easeWithAction(action, fRate);

		}

		public static CCEaseOut easeWithAction(CCIntervalAction action,
				float fRate) {

			CCEaseOut eo = new CCEaseOut();

			eo.initWithAction(action, fRate);

			return eo;

		}

		public void update(float time) {

			// Raises time to 1/rate. Rate 2 at time 0.25 gives 0.5. With no reverse of its own,
			// this class reverses through CCEaseRateAction into another CCEaseOut with rate
			// 1/rate.
			other.update((float) Math.pow(time, 1
					/ rate));

		}

	};

	public static class CCEaseRateAction extends CCActionEase implements
			NSCopying {

		public float rate() {

			return rate;

		}

		public void setRate(float r) {

			rate = r;

		}

		public static CCEaseRateAction actionWithAction(
				CCIntervalAction action, float fRate) {

			CCEaseRateAction a = new CCEaseRateAction();

			a.initWithAction(action, fRate);

			return a;

		}

		public void initWithAction(CCIntervalAction action, float aRate) {

			super.initWithAction(action);

			setRate(aRate);

		}

		public void dealloc() {

			super.dealloc();

		}

		public CCIntervalAction reverse() {

			// Using the runtime class lets subclasses without their own reverse come back as their
			// own type. The rate is inverted: 2 becomes 0.5, and a rate of 0 becomes float
			// infinity.
			CCEaseRateAction a = CCAction.newInstance(getClass());

			a.initWithAction(other.reverse(), 1 / rate);

			return a;

		}

		public void copy(Object zone) {

			// Reads the base state and the rate from zone into this instance.
			CCEaseRateAction a = (CCEaseRateAction) zone;

			super.copy(a);

			rate = a.rate;

		}

		float rate;

	};

	public static class CCEaseSineIn extends CCActionEase implements NSCopying {

		public static CCActionEase actionWithAction(CCIntervalAction action) {

			return easeWithAction(action);

		}

		public static CCEaseSineIn easeWithAction(CCIntervalAction action) {

			CCEaseSineIn es = new CCEaseSineIn();

			es.initWithAction(action);

			return es;

		}

		public void update(float time) {

			// Computes 1 - cos(time·π/2); time 0.5 gives 1 - 0.7071 ≈ 0.293.
			other.update((float) (-1
					* Math.cos(time
							* ((float) Math.PI / 2)) + 1));

		}

		public CCIntervalAction reverse() {

			return CCEaseSineOut.easeWithAction(other.reverse());

		}

	};

	public static class CCEaseSineInOut extends CCActionEase implements
			NSCopying {

		public static CCActionEase actionWithAction(CCIntervalAction action) {

			return easeWithAction(action);

		}

		public static CCEaseSineInOut easeWithAction(CCIntervalAction action) {

			CCEaseSineInOut eio = new CCEaseSineInOut();

			eio.initWithAction(action);

			return eio;

		}

		/**
		 * Computes (1 - cos(π·time)) / 2; time 0.25 gives 0.146. Defines no reverse, so
		 * CCActionEase.reverse returns another CCEaseSineInOut.
		 */
		public void update(float time) {

			other.update(-0.5f * ((float) Math.cos(time * Math.PI) - 1));

		}

	};

	public static class CCEaseSineOut extends CCActionEase implements NSCopying {

		public static CCActionEase actionWithAction(CCIntervalAction action) {

			return easeWithAction(action);

		}

		public static CCEaseSineOut easeWithAction(CCIntervalAction action) {

			CCEaseSineOut eo = new CCEaseSineOut();

			eo.initWithAction(action);

			return eo;

		}

		public void update(float time) {

			// Time 0.5 gives sin(π/4) ≈ 0.707.
			other.update((float) Math.sin(time * (float) Math.PI
					/ 2));

		}

		public CCIntervalAction reverse() {

			return CCEaseSineIn.easeWithAction(other.reverse());

		}

	};

	/**
	 * Creates cls, the declaring ease class, around action (the callers' class-parameter form).
	 */
	public static <T extends CCActionEase> T actionWithAction(Class<T> cls, CCIntervalAction action) {

		// Uses the one-argument init, so overrides such as CCEaseElastic's default period apply.
		T a = CCAction.newInstance(cls);

		a.initWithAction(action);

		return a;

	}

	public static CCActionEase actionWithAction(CCIntervalAction action) {

		// A plain CCActionEase passes time through unchanged.
		CCActionEase a = new CCActionEase();

		a.initWithAction(action);

		return a;

	}

	public void initWithAction(CCIntervalAction action) {

		// The assert runs only when assertions are enabled. Without them, a null action fails with
		// a NullPointerException on the next line.
		assert (action != null) : "Ease: arguments must be non-nil";

		super.initWithDuration(action.duration());

		other = action;

	}

	public void startWithTarget(NSObject aTarget) {

		// The wrapper starts first and the inner action second, on the same target, since this
		// wrapper's updates drive the inner action.
		super.startWithTarget(aTarget);

		other.startWithTarget(aTarget);

	}

	public void stop() {

		// Stops in the opposite order: the inner action first, then the wrapper.
		other.stop();

		super.stop();

	}

	public void update(float time) {

		other.update(time);

	}

	public CCIntervalAction reverse() {

		// Wraps the reversed inner action in the same runtime class. For a symmetric curve or the
		// identity this is a correct mirror.
		return actionWithAction(getClass(), other.reverse());

	}

	protected void copy(Object zone) {

		CCActionEase a = (CCActionEase) zone;

		super.copy(a);

		// Stores the inner action's copy, so the two wrappers do not hold the same `other`
		// reference.
		other = (CCIntervalAction) (a.other.copy());

	}

	/**
	 * Set only by initWithAction; null until then. Every update, start and stop is forwarded to
	 * it.
	 */
	protected CCIntervalAction other;

}
