/*
 * Exercises the shared scheduler with selectors named by string on a CCNode subclass, and ticks
 * the scheduler directly.
 */
package com.hg.android.cocos2d;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Selectors by name: one that unschedules itself in its tick, an interval, nodes only while running. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
	public static class Target extends CCNode {
		int calls;
		float total;

		public void once(float dt) {
			calls++;
			// Unschedules itself from inside its own call, so the next tick must not call it
			// again.
			CCScheduler.sharedScheduler().unscheduleSelector("once", this);
		}

		public void every(float dt) {
			calls++;
			total += dt;
		}
	}

	final CCScheduler s = CCScheduler.sharedScheduler();
	final Target t = new Target();

	@Test
	public void selectorUnschedulesItselfInItsTick() {
		s.scheduleSelector("once", t, 0, false);
		s.tick(0.1f);
		s.tick(0.1f);
		assertEquals(1, t.calls);
	}

	@Test
	public void intervalSelectorGetsTheTimeSinceItsLastCall() {
		s.scheduleSelector("every", t, 0.25f, false);
		for (int i = 0; i < 10; i++)
			s.tick(0.1f);
		s.unscheduleAllSelectors(t);
		// Ten ticks of 0.1 with a 0.25 interval fire at 0.3, 0.6 and 0.9; each call receives the
		// 0.3 that passed since the last one, so the total is 0.9.
		assertEquals(3, t.calls);
		assertEquals(0.9f, t.total, 1e-4f);
	}

	@Test
	public void nodeSelectorRunsOnlyWhileTheNodeRuns() {
		// Scheduling through the node waits for onEnter, so only the middle tick, between onEnter
		// and onExit, counts.
		t.schedule("every");
		s.tick(0.1f);
		t.onEnter();
		s.tick(0.1f);
		t.onExit();
		s.tick(0.1f);
		t.cleanup();
		assertEquals(1, t.calls);
	}
}
