/*
 * Checks the main menu from launch. It covers the loader view gone after three seconds, the menu
 * scene with its loop music, and the start warning that scrolls on the first tap and goes on the
 * second or on centre or back. The explosion that follows brings its sound, fish, vibration and
 * changing flame frames. It also covers social buttons that start a view intent and log the click,
 * back twice finishing the activity, and pause and resume stopping and restarting the director,
 * the GL view and the music.
 */
package com.hg.dynamitefishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.Cocos2D;
import com.hg.dynamitefishing.scenes.MenuScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Game.SCREEN)
public class MenuTest {

	/**
	 * Counts Cocos2D.LoaderView children of the root view: a fresh launch shows one, and none
	 * remain once loading has ended.
	 */
	static int loaders(Main main) {
		ViewGroup root = main.findViewById(R.id.rootView);
		int n = 0;
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof Cocos2D.LoaderView) n++;
		}
		return n;
	}

	@Test
	public void startsOnTheMenuWithItsMusic() {
		Game game = Game.launch();
		assertEquals(1, loaders(game.main));
		game.frames(3);
		assertEquals(0, loaders(game.main));
		assertTrue(CCDirector.sharedDirector().runningScene() instanceof MenuScene);
		assertNotNull(Game.find("menu_logo.png"));
		assertTrue(Globals.audiobundle.isLoopPlaying("menu_loop"));
		assertTrue(Globals.audiobundle.loop.isPlaying());
	}

	@Test
	public void warningScrollsUntilDismissedThenTheMenuExplodes() {
		Game game = Game.launch();
		CCNode head = Game.find("Warning");
		float y = head.position.y;
		game.tap(400, 240);
		// The first tap scrolls the heading up (larger y, origin bottom-left) but leaves the
		// warning on; only a second tap, half a second later, dismisses it.
		assertTrue(head.position.y > y);
		assertTrue(Globals.showWarning);
		game.frames(0.5f);
		game.tap(400, 240);
		assertFalse(Globals.showWarning);
		assertNull(Game.find("Warning"));
		assertNotNull(Game.find("menu_explosion.png"));
		// lastPlayedSounds holds raw resource ids as strings, so the id is turned into a string
		// before the lookup.
		assertTrue(Globals.audiobundle.lastPlayedSounds.contains("" + R.raw.fx_big_explosion));
		game.frames(0.1f);
		assertTrue(Game.count("menu_fish_0") > 0);
		// vibrating is true only while the haptic layer's current player has an effect still
		// playing.
		assertTrue(Game.vibrating());
		Set<String> flames = new HashSet<String>();
		// Five samples 0.1 seconds apart collect distinct flame frame names; more than one proves
		// the flames animate. A null name becomes "null" through the string join and never
		// matches.
		for (int i = 0; i < 5; i++) {
			for (CCNode n : Game.visibleNodes()) {
				if (("" + Game.name(n)).startsWith("menu_flame_")) flames.add(Game.name(n));
			}
			game.frames(0.1f);
		}
		assertTrue(flames.size() > 1);

		// Each key, on its own fresh launch, must dismiss the warning just as the taps do.
		for (int key : new int[] { KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK }) {
			game = Game.launch();
			game.frames(0.5f);
			game.key(key);
			assertFalse(Globals.showWarning);
		}
	}

	@Test
	public void socialButtonsAreTrackedAndOpenTheBrowser() {
		Game game = Game.launch();
		// This back only dismisses the warning so the social buttons can be tapped;
		// backOnTheMenuLeavesTheGame relies on the same first press.
		game.key(KeyEvent.KEYCODE_BACK);
		game.tap(Game.find("but_facebook.png"));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().contains("facebook"));
		game.tap(Game.find("but_twitter.png"));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().contains("twitter"));
		// Both clicks must be logged under the "Main" tag as well as opening their pages.
		String log = ShadowLog.getLogsForTag("Main").toString();
		assertTrue(log.contains("clickedFacebook") && log.contains("clickedTwitter"));
	}

	@Test
	public void backOnTheMenuLeavesTheGame() {
		Game game = Game.launch();
		game.key(KeyEvent.KEYCODE_BACK);
		assertFalse(game.main.isFinishing());
		game.key(KeyEvent.KEYCODE_BACK);
		assertTrue(game.main.isFinishing());
	}

	@Test
	public void pauseStopsDirectorViewAndMusicUntilResume() {
		Game game = Game.launch();
		game.key(KeyEvent.KEYCODE_BACK);
		game.controller.pause();
		assertTrue(CCDirector.sharedDirector().isPaused());
		// paused is a private field of the GL view, so it is read by reflection.
		assertTrue((Boolean) ReflectionHelpers.getField(game.main.glView, "paused"));
		assertFalse(Globals.audiobundle.loop.isPlaying());
		game.controller.resume();
		game.frames(0.5f);
		assertFalse(CCDirector.sharedDirector().isPaused());
		assertFalse((Boolean) ReflectionHelpers.getField(game.main.glView, "paused"));
		assertTrue(Globals.audiobundle.loop.isPlaying());
	}
}
