/*
 * Checks the career map reached from the main menu. Career opens the map and makes it
 * Globals.homeScene, or, with the tutorial flag set, starts the mountain-lake level at once. A
 * locked level tap keeps the map, while an open one starts with its images loaded. Back walks from
 * bank to map to menu, and the map's menu button hides while the options panel or sound dialog is
 * open.
 */
package com.hg.dynamitefishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.WindowManager;

import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.dynamitefishing.scenes.BankScene;
import com.hg.dynamitefishing.scenes.GameScene;
import com.hg.dynamitefishing.scenes.MapScene;
import com.hg.dynamitefishing.scenes.MenuScene;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Game.SCREEN)
public class MapTest {

	/**
	 * Robolectric keeps static state between tests and Game's launch does not reset these two
	 * fields, so a changed value would leak into the next test.
	 */
	@After
	public void tearDown() {
		Globals.tutorialLevel = false;
		Globals.curProgress = 0;
	}

	static CCScene running() {
		return CCDirector.sharedDirector().runningScene();
	}

	/** The menu with its warning tapped away. */
	static Game menu() {
		// One second lets the warning appear, the centre tap dismisses it, and another second lets
		// the menu build before its buttons are looked up.
		Game g = Game.launch();
		g.frames(1);
		g.tap(400, 240);
		g.frames(1);
		return g;
	}

	static Game map() {
		Game g = menu();
		g.tap(Game.find("Career"));
		return g;
	}

	@Test
	public void careerOpensTheMapOrTheTutorialLevel() {
		Game g = map();
		assertTrue(running() instanceof MapScene);
		assertSame(running(), Globals.homeScene);

		g.key(KeyEvent.KEYCODE_BACK);
		assertTrue(running() instanceof MenuScene);

		// The flag is read when Career is tapped, so setting it while the menu runs sends the next
		// tap to the tutorial level instead of the map.
		Globals.tutorialLevel = true;
		g.frames(1);
		g.tap(Game.find("Career"));
		assertTrue(running() instanceof GameScene);
		assertEquals(LevelConfig.MAP_MOUNTAIN_LAKE, Globals.curLevel.type);
	}

	@Test
	public void anOpenLevelStartsWithItsImagesALockedOneDoesNot() {
		Game g = map();
		g.tap(Game.find("Open Ocean")); // locked 2
		// A tap on a locked level does nothing visible to the scene: the map stays running.
		assertTrue(running() instanceof MapScene);

		g.tap(Game.find("River"));
		assertTrue(running() instanceof GameScene);
		assertEquals(LevelConfig.MAP_RIVER, Globals.curLevel.type);
		// The level's background frame sits in the sprite-frame cache only once its images have
		// been loaded.
		assertNotNull(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("map_river_bg.png"));
	}

	@Test
	public void bankOpensAndBackReturnsToTheMapThenTheMenu() {
		Game g = map();
		g.tap(Game.find("map_bank.png"));
		assertTrue(running() instanceof BankScene);
		g.key(KeyEvent.KEYCODE_BACK);
		assertTrue(running() instanceof MapScene);
		g.key(KeyEvent.KEYCODE_BACK);
		assertTrue(running() instanceof MenuScene);
	}

	@Test
	public void menuButtonOpensTheOptionsAndComesBackWhenTheSoundDialogCloses() {
		Game g = map();
		MapScene map = (MapScene) running();
		ShadowWindowManagerImpl wm = Shadow.extract(g.main.getSystemService(WindowManager.class));
		// The window count is taken first so that the options panel shows as exactly one extra
		// window.
		int windows = wm.getViews().size();

		g.tap(Game.find("map_menu.png"));
		assertEquals("options panel", windows + 1, wm.getViews().size());
		assertFalse(map.buttonMenu.visible());
		g.main.closeOptionsMenu();
		// A frame is needed after closing the menu before the map shows its button again.
		g.frames(0.1f);
		assertTrue(map.buttonMenu.visible());

		g.tap(Game.find("map_menu.png"));
		// menu returns false for a disabled item, so true here also proves the sound entry is
		// enabled on the map; closing the dialog it opens must bring the button back as well.
		assertTrue(g.menu(R.id.settings_sound));
		ShadowDialog.getLatestDialog().dismiss();
		g.frames(0.1f);
		assertTrue(map.buttonMenu.visible());
	}
}
