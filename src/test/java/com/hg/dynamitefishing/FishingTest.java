/*
 * Plays a quick game through the Game helper: the menu, loading, the fishing scene, the card hand
 * of weapons, taps on the water that fire the weapon, tilt steering, vibration and saving of the
 * day. Most checks read static state in Globals and the direct children of the game scene's
 * panning layer. frames() advances simulated time, so animations and timers are asserted in
 * seconds.
 */
package com.hg.dynamitefishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.dynamitefishing.actors.Boat;
import com.hg.dynamitefishing.extra.CCLabel;
import com.hg.dynamitefishing.extra.CCMenuItemImage;
import com.hg.dynamitefishing.scenes.GameScene;
import com.hg.dynamitefishing.scenes.MapScene;
import com.hg.dynamitefishing.ui.Explosion;
import com.hg.dynamitefishing.ui.HudLayer;
import com.hg.dynamitefishing.ui.Wave;
import com.hg.dynamitefishing.weapons.Weapon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Game.SCREEN)
public class FishingTest {

	/** The menu with its warning tapped away. */
	static Game menu() {
		// Selectors of an earlier test's objects would still run (Game.launch keeps the scheduler).
		ReflectionHelpers.setStaticField(CCScheduler.class, "sharedScheduler_", null);
		Game g = Game.launch();
		g.frames(1);
		g.tap(400, 240);
		return g;
	}

	/** Chooses the menu's Quick Game item (activated: its label measures 0 high here, so a tap misses it). */
	static void tapQuickGame(Game g) {
		((CCMenuItem) Game.find("Quick Game").parent()).activate();
		g.frames(0.1f);
	}

	/** Quick Game on the menu, then the level is running. */
	static GameScene quickGame(Game g) {
		tapQuickGame(g);
		// 1.5 s of frames covers the loading between the menu and the level.
		g.frames(1.5f);
		return (GameScene) CCDirector.sharedDirector().runningScene();
	}

	static Weapon weapon(int type) {
		// Finds the weapon of this type among the weapons the player holds, or returns null.
		for (Weapon w : Globals.curWeapons.keySet()) {
			if (w.type == type) return w;
		}
		return null;
	}

	static int count(Class<?> type) {
		int n = 0;
		// Counts direct children of the panning layer only, which is where the explosions and
		// waves are checked.
		for (CCNode c : Globals.gameScene.panningLayer.children()) {
			if (type.isInstance(c)) n++;
		}
		return n;
	}

	static String number(CCMenuItemImage card) {
		for (CCNode c : card.children()) {
			// The card's count label, or null if the card has none.
			if (c instanceof CCLabel) return ((CCLabel) c).string();
		}
		return null;
	}

	@Test
	public void quickGameOpensTheFishingSceneOfAnOpenLevel() {
		Game g = menu();
		tapQuickGame(g);
		// During loading there is one loader view; it is gone once the level runs.
		assertEquals(1, MenuTest.loaders(g.main));
		g.frames(1.5f);
		assertEquals(0, MenuTest.loaders(g.main));
		GameScene scene = (GameScene) CCDirector.sharedDirector().runningScene();
		assertSame(scene, Globals.gameScene);
		assertTrue(Globals.isIngame);
		// The chosen level is one that the current progress has unlocked.
		assertTrue(Globals.curLevel.locked <= Globals.curProgress);
		assertNotNull(Game.find(GameScene.mapName(Globals.curLevel.type) + "_bg.png"));
		assertNotNull(Game.find("boat.png"));
		// Loading puts the explosion frames in the cache before any explosion happens.
		assertNotNull(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("explosion_06.png"));
		g.frames(2);
		// The music loop depends on the map: the horror and ocean maps have loops of their own.
		String loop = Globals.curLevel.type == LevelConfig.MAP_HORROR ? "ingame_loop_horror"
				: Globals.curLevel.type == LevelConfig.MAP_OCEAN ? "ingame_loop_ocean" : "ingame_loop";
		assertTrue(Globals.audiobundle.isLoopPlaying(loop));
	}

	@Test
	public void theCardHandChoosesWeaponsAndTheClockLeavesTheLevel() {
		Game g = menu();
		HudLayer hud = quickGame(g).hudLayer;
		g.tap(hud.cardhand);
		// 0.6 s lets the hand open.
		g.frames(0.6f);
		assertTrue(hud.curShowed);
		assertEquals(2, hud.current.size());
		assertEquals(Weapon.DYNAMITE, hud.current.get(0).weapon.type);
		assertEquals(Weapon.SHOTGUN, hud.current.get(1).weapon.type);
		// The shotgun card's label shows the number of shots held, here 3.
		assertEquals("3", number(hud.current.get(1)));

		g.tap(hud.current.get(1));
		assertFalse(hud.curShowed);
		// The chosen card becomes the redneck's current and last weapon and changes his sprite.
		assertEquals(Weapon.SHOTGUN, Globals.boats.get(0).red.curWeapon.type);
		assertSame(weapon(Weapon.SHOTGUN), Globals.boats.get(0).red.lastWeapon);
		assertEquals("redneck_shotgun.png", Game.name(Globals.boats.get(0).red));

		CCNode minute = Game.find("watchhand_00.png");
		float before = minute.rotation();
		g.frames(5);
		// Five seconds turn the minute hand by about 72°, which is 14.4° per second, within a 2°
		// tolerance.
		assertEquals(before + 72f, minute.rotation(), 2f);
		assertTrue(Globals.hourTimer > 5f);

		g.tap(hud.clock);
		// Tapping the clock ends the level: the map scene runs and the in-game globals are
		// cleared.
		assertTrue(CCDirector.sharedDirector().runningScene() instanceof MapScene);
		assertNull(Globals.gameScene);
		assertFalse(Globals.isIngame);
	}

	@Test
	public void aTouchOnTheWaterUsesTheWeapon() {
		Game g = menu();
		HudLayer hud = quickGame(g).hudLayer;
		Globals.vibrate = true;
		Weapon dynamite = weapon(Weapon.DYNAMITE);
		g.tap(hud.cardhand);
		g.frames(0.6f);

		// The tap on the water fires the dynamite: 4 are left, and one explosion with eight waves
		// appears while the device vibrates.
		g.tap(200, 150);
		assertEquals(4, (int) Globals.curWeapons.get(dynamite));
		assertEquals(1, count(Explosion.class));
		assertEquals(8, count(Wave.class));
		assertTrue(Game.vibrating());
		g.frames(0.2f);
		Explosion explosion = null;
		for (CCNode c : Globals.gameScene.panningLayer.children()) {
			if (c instanceof Explosion) explosion = (Explosion) c;
		}
		// By 0.2 s the explosion has moved past its first frame.
		assertFalse("explosion_00.png".equals(Game.name(explosion)));
		g.frames(1.5f);
		assertEquals(0, count(Explosion.class));
		assertEquals(0, count(Wave.class));
		// Once the effects end, the hand opens again with the dynamite card showing 4.
		assertTrue(hud.curShowed);
		assertEquals("4", number(hud.current.get(0)));

		// The last dynamite used, the shotgun comes to hand; with none of it left nothing happens.
		Globals.curWeapons.put(dynamite, 1);
		g.tap(200, 150);
		assertEquals(0, (int) Globals.curWeapons.get(dynamite));
		assertEquals(Weapon.SHOTGUN, Globals.boats.get(0).red.curWeapon.type);
		g.frames(2);
		// With the shotgun also at 0, a tap on the water must create no explosion.
		Globals.curWeapons.put(weapon(Weapon.SHOTGUN), 0);
		g.tap(200, 150);
		assertEquals(0, count(Explosion.class));
	}

	@Test
	public void tiltingSteersTheBoatAndPansTheWaterWhileTheControlsSettingIsOn() {
		Game.addAccelerometer();
		Game g = menu();
		GameScene scene = quickGame(g);
		Boat boat = Globals.boats.get(0);
		float x = boat.position.x;
		// The accelerometer setting is still off, so this tilt must not move the boat.
		Game.tilt(0, 5, 8);
		g.frames(0.5f);
		assertEquals(x, boat.position.x, 0);

		// The options item opens a dialog whose checkbox turns the setting on.
		assertTrue(g.menu(R.id.accelerometer));
		CheckBox box = ShadowDialog.getLatestDialog().findViewById(R.id.checkbox_accelerometer);
		box.performClick();
		Game.tilt(0, 5, 8);
		g.frames(0.5f);
		Game.tilt(0, 0, 9.8f);
		g.frames(0.1f);
		assertTrue(boat.position.x > x + 50);
		// The panning layer follows the boat and keeps it at half the screen width: pan x = screen
		// width / 2 − boat x.
		assertEquals(Globals.getScreenW2() - boat.position.x, scene.panningLayer.position.x, 0.01f);
		g.tap(200, 150);
		assertEquals(1, count(Explosion.class));
		for (CCNode c : scene.panningLayer.children()) {
			// A tap at screen x 200 lands at 200 minus the pan in layer coordinates.
			if (c instanceof Explosion) assertEquals(200 - scene.panningLayer.position.x, c.position.x, 1);
		}

		box.performClick();
		x = boat.position.x;
		Game.tilt(0, 5, 8);
		g.frames(0.5f);
		assertEquals(x, boat.position.x, 0);
		// Turning the setting off again leaves no sensor listener registered.
		assertTrue(shadowOf(Game.sensorManager()).getListeners().isEmpty());
	}

	@Test
	public void aMenuExplosionVibratesAgainOnceTheFishingEffectHasEnded() {
		Game g = menu();
		quickGame(g);
		g.tap(200, 150);
		assertTrue(Game.vibrating());
		// An explosion while fishing vibrates with a priority above 0; after one second the
		// vibration has stopped.
		assertTrue(Game.haptic().getPriority() > 0);
		g.frames(1);
		assertFalse(Game.vibrating());

		g.tap(Globals.gameScene.hudLayer.clock);
		// The clock leads to the map and BACK to the menu, where an explosion must vibrate again,
		// now with priority 0.
		g.key(KeyEvent.KEYCODE_BACK);
		g.frames(0.2f);
		assertTrue(Game.vibrating());
		assertEquals(0, Game.haptic().getPriority());
	}

	@Test
	public void theDayIsSavedOnPauseAndLeavingAndLoadedAfterARestart() {
		Game g = menu();
		quickGame(g);
		g.tap(200, 150);
		Globals.cash = 1234;
		Globals.curProgress = 2;
		// Half a second before the hour ends; the second of frames that follows passes the hour,
		// after which the saved curTime is 1.
		Globals.hourTimer = com.hg.dynamitefishing.Config.HOUR_TIME - 0.5f;
		g.frames(1);
		// Pausing writes the day to gameday: the 4 dynamite left after the tap, cash, progress and
		// time.
		g.controller.pause();
		SharedPreferences day = g.main.getSharedPreferences("gameday", Context.MODE_PRIVATE);
		assertEquals(4, day.getInt("weapon0", -1));
		assertEquals(1234, day.getInt("cash", -1));
		assertEquals(2, day.getInt("curProgress", -1));
		assertEquals(1f, day.getFloat("curTime", -1), 0f);
		g.controller.resume();
		g.frames(0.5f);

		g.tap(200, 150);
		g.tap(Globals.gameScene.hudLayer.clock);
		// Leaving through the clock saves again without a pause: the second tap left 3 dynamite.
		assertEquals(3, day.getInt("weapon0", -1));

		// A full teardown, and a relaunch with the globals zeroed, must load the saved values
		// back.
		g.controller.pause().stop().destroy();
		Globals.cash = 0;
		Globals.curProgress = 0;
		Globals.curTime = 0;
		Game.launch();
		assertEquals(3, (int) Globals.curWeapons.get(weapon(Weapon.DYNAMITE)));
		assertEquals(1234, Globals.cash);
		assertEquals(2, Globals.curProgress);
		assertEquals(1f, Globals.curTime, 0f);
	}
}
