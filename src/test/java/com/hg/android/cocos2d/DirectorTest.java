/*
 * Checks the shared director's scene switching and pausing by calling mainLoop by hand.
 * LoggingScene writes its enter, transition-finish and exit calls into one static log, so the test
 * can compare their order across scenes.
 */
package com.hg.android.cocos2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Scene switches take effect at the next frame, also when asked for inside a tick; pause stops the clock. */
@RunWith(RobolectricTestRunner.class)
public class DirectorTest {
	/**
	 * Static, so every scene instance writes to the same list; clear() empties it after the setup
	 * frame.
	 */
	static final List<String> log = new ArrayList<String>();

	public static class LoggingScene extends CCScene {
		final String name;
		CCScene next;
		float time;

		LoggingScene(String name) {
			this.name = name;
		}

		public void onEnter() {
			log.add(name + " enter");
			super.onEnter();
		}

		public void onEnterTransitionDidFinish() {
			log.add(name + " finish");
			super.onEnterTransitionDidFinish();
		}

		public void onExit() {
			log.add(name + " exit");
			super.onExit();
		}

		/**
		 * This method is scheduled by name; while next is set it asks for the switch on every
		 * tick, and the director must still make only one replacement.
		 */
		public void run(float dt) {
			time += dt;
			if (next != null)
				CCDirector.sharedDirector().replaceScene(next);
		}
	}

	final CCDirector d = CCDirector.sharedDirector();

	@Before
	public void clear() {
		// An earlier test may have left the director paused, so it is resumed before the setup
		// frame runs.
		d.resume();
		d.runWithScene(new CCScene());
		d.mainLoop();
		log.clear();
	}

	@Test
	public void sceneReplacedInsideATickSwitchesOnceAtTheNextFrame() {
		LoggingScene a = new LoggingScene("a"), b = new LoggingScene("b");
		a.init();
		a.next = b;
		a.schedule("run");
		d.replaceScene(a);
		// replaceScene only records the request; no scene enters until a frame runs.
		assertEquals(0, log.size());
		d.mainLoop();
		assertSame(a, d.runningScene());
		d.mainLoop();
		d.mainLoop();
		d.mainLoop();
		assertSame(b, d.runningScene());
		assertEquals(Arrays.asList("a enter", "a finish", "a exit", "b enter", "b finish"), log);
	}

	@Test
	public void pausedDirectorTicksNothing() {
		LoggingScene a = new LoggingScene("a");
		a.schedule("run");
		d.replaceScene(a);
		d.mainLoop();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		d.mainLoop();
		// 100 ms of idle main looper time arrives as dt 0.1 in the scene's tick.
		assertEquals(0.1f, a.time, 1e-4f);
		d.pause();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		d.mainLoop();
		d.resume();
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		d.mainLoop();
		// The 100 ms spent paused are dropped: 0.1 + 0.05 = 0.15.
		assertEquals(0.15f, a.time, 1e-4f);
	}
}
