package com.hg.android.cocos2d;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import com.hg.android.CoreTypes.NSObject;

/**
 * Calls selectors by name (public methods taking float dt) on any object, and steps the running
 * actions of nodes. A target's selectors and actions are paused and resumed together. Selectors and
 * actions may be added or removed, and scenes replaced, from inside a tick: the tick works on the
 * list taken at its start, and anything removed meanwhile is skipped.
 */
public class CCScheduler {

	private static CCScheduler sharedScheduler_;

	public static CCScheduler sharedScheduler() {
		if (sharedScheduler_ == null)
			sharedScheduler_ = new CCScheduler();
		return sharedScheduler_;
	}

	private static class Timer {
		final String selector;
		final Method method;
		final float interval;
		float elapsed;
		boolean valid = true;

		Timer(String selector, Method method, float interval) {
			this.selector = selector;
			this.method = method;
			this.interval = interval;
		}
	}

	private static class Running {
		final CCAction action;
		boolean started;
		boolean valid = true;

		Running(CCAction action) {
			this.action = action;
		}
	}

	/** The selectors and actions of one target. */
	private static class Element {
		final Object target;
		boolean paused;
		final ArrayList<Timer> timers = new ArrayList<Timer>();
		final ArrayList<Running> actions = new ArrayList<Running>();

		Element(Object target, boolean paused) {
			this.target = target;
			this.paused = paused;
		}
	}

	/** Insertion order is kept by the list; the map finds a target's element. */
	private final Map<Object, Element> elements = new IdentityHashMap<Object, Element>();
	private final ArrayList<Element> order = new ArrayList<Element>();

	private Element element(Object target, boolean paused) {
		Element e = elements.get(target);
		if (e == null) {
			e = new Element(target, paused);
			elements.put(target, e);
			order.add(e);
		}
		return e;
	}

	private void dropIfEmpty(Element e) {
		if (e.timers.isEmpty() && e.actions.isEmpty()) {
			elements.remove(e.target);
			order.remove(e);
		}
	}

	/**
	 * Calls target.selector(float dt) every interval seconds (every frame for 0), dt being the time
	 * since the last call. A selector already scheduled on the target is only given the new interval.
	 */
	public void scheduleSelector(String selector, Object target, float interval, boolean paused) {
		Method m;
		try {
			m = target.getClass().getMethod(selector, float.class);
		} catch (NoSuchMethodException ex) {
			throw new IllegalArgumentException("no public " + selector + "(float) in " + target.getClass().getName());
		}
		m.setAccessible(true);
		Element e = element(target, paused);
		for (int i = 0; i < e.timers.size(); i++) {
			Timer t = e.timers.get(i);
			if (t.selector.equals(selector)) {
				t.valid = false;
				e.timers.set(i, new Timer(selector, m, interval));
				return;
			}
		}
		e.timers.add(new Timer(selector, m, interval));
	}

	public void unscheduleSelector(String selector, Object target) {
		Element e = elements.get(target);
		if (e == null)
			return;
		for (Timer t : new ArrayList<Timer>(e.timers))
			if (t.selector.equals(selector)) {
				t.valid = false;
				e.timers.remove(t);
			}
		dropIfEmpty(e);
	}

	public void unscheduleAllSelectors(Object target) {
		Element e = elements.get(target);
		if (e == null)
			return;
		for (Timer t : e.timers)
			t.valid = false;
		e.timers.clear();
		dropIfEmpty(e);
	}

	/** Pauses the target's selectors and actions. */
	public void pauseTarget(Object target) {
		Element e = elements.get(target);
		if (e != null)
			e.paused = true;
	}

	public void resumeTarget(Object target) {
		Element e = elements.get(target);
		if (e != null)
			e.paused = false;
	}

	/** An action of a paused target starts at the first tick after the target is resumed. */
	void addAction(CCAction action, NSObject target, boolean paused) {
		Element e = element(target, paused);
		Running r = new Running(action);
		e.actions.add(r);
		if (!e.paused) {
			r.started = true;
			action.startWithTarget(target);
		}
	}

	/** Drops the target's actions; each one that had started is stopped. */
	void removeAllActions(Object target) {
		Element e = elements.get(target);
		if (e == null)
			return;
		ArrayList<Running> list = new ArrayList<Running>(e.actions);
		e.actions.clear();
		dropIfEmpty(e);
		for (Running r : list) {
			r.valid = false;
			if (r.started)
				r.action.stop();
		}
	}

	private void removeAction(Element e, Running r) {
		r.valid = false;
		e.actions.remove(r);
		dropIfEmpty(e);
	}

	/** One frame: calls the due selectors, then steps the actions. */
	public void tick(float dt) {
		ArrayList<Element> els = new ArrayList<Element>(order);
		ArrayList<Object[]> timers = new ArrayList<Object[]>();
		ArrayList<Object[]> actions = new ArrayList<Object[]>();
		for (Element e : els) {
			for (Timer t : e.timers)
				timers.add(new Object[] { e, t });
			for (Running r : e.actions)
				actions.add(new Object[] { e, r });
		}
		for (Object[] o : timers) {
			Element e = (Element) o[0];
			Timer t = (Timer) o[1];
			if (!t.valid || e.paused)
				continue;
			t.elapsed += dt;
			if (t.elapsed >= t.interval) {
				float d = t.elapsed;
				t.elapsed = 0;
				invoke(t.method, e.target, d);
			}
		}
		for (Object[] o : actions) {
			Element e = (Element) o[0];
			Running r = (Running) o[1];
			if (!r.valid || e.paused)
				continue;
			if (!r.started) {
				r.started = true;
				r.action.startWithTarget((NSObject) e.target);
				if (!r.valid)
					continue;
			}
			r.action.step(dt);
			if (r.valid && r.action.isDone()) {
				removeAction(e, r);
				r.action.stop();
			}
		}
	}

	/** Calls a public method by reflection; what it throws is thrown on. */
	static Object invoke(Method m, Object target, Object... args) {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException ex) {
			Throwable c = ex.getCause();
			if (c instanceof RuntimeException)
				throw (RuntimeException) c;
			if (c instanceof Error)
				throw (Error) c;
			throw new RuntimeException(c);
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
	}

}
