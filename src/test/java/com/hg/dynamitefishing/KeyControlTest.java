/*
 * Checks key control under the keysexposed-navexposed qualifiers with the device model set to
 * R800i. On the main menu, the D-pad moves the cursor and the centre key presses the entry under
 * it. In a level, Y opens the weapon fan, left and centre choose a weapon, and START leaves for
 * the map.
 */
package com.hg.dynamitefishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.hg.android.cocos2d.CCDirector;
import com.hg.dynamitefishing.extra.CCMenuItemImage;
import com.hg.dynamitefishing.extra.Cursor;
import com.hg.dynamitefishing.scenes.MapScene;
import com.hg.dynamitefishing.ui.HudLayer;
import com.hg.dynamitefishing.weapons.Weapon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Game.SCREEN + "-keysexposed-navexposed")
public class KeyControlTest {

	@Test
	public void cursorWalksTheMenusAndPressesOnAnXperiaPlay() {
		ShadowBuild.setModel("R800i");
		Game game = Game.launch();
		game.frames(0.5f);
		// This first centre press also takes away the start warning, as the key loop in MenuTest
		// shows for the same key, and only after it does Config.KEY_CONTROL read true.
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(com.hg.dynamitefishing.Config.KEY_CONTROL);
		Cursor cursor = (Cursor) Game.find("cursor.png");
		float y = cursor.position.y;
		game.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(1, cursor.curMenuEntryID);
		// The delta of 1 means the cursor's y must move by more than one point, not merely change.
		assertNotEquals(y, cursor.position.y, 1);
		game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		game.key(KeyEvent.KEYCODE_DPAD_DOWN);
		// After the right move, the cursor's rotation reads 135 and the following down leaves the
		// entry index at 1.
		assertEquals(135, cursor.rotation(), 0);
		assertEquals(1, cursor.curMenuEntryID);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().contains("twitter"));
	}

	@Test
	public void keysOpenTheFanChooseAWeaponAndLeaveTheLevelOnAnXperiaPlay() {
		ShadowBuild.setModel("R800i");
		Game game = FishingTest.menu();
		HudLayer hud = FishingTest.quickGame(game).hudLayer;
		game.key(KeyEvent.KEYCODE_BUTTON_Y);
		// 0.6 seconds lets the fan finish opening before curShowed is read.
		game.frames(0.6f);
		assertTrue(hud.curShowed);
		// The fan's cursor starts on the dynamite item; one step left lands on the shotgun, which
		// the centre press gives to the first boat's red.
		assertEquals(Weapon.DYNAMITE, ((CCMenuItemImage) hud.menu.children().get(hud.cursor.curMenuEntryID)).weapon.type);
		game.key(KeyEvent.KEYCODE_DPAD_LEFT);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(hud.curShowed);
		assertEquals(Weapon.SHOTGUN, Globals.boats.get(0).red.curWeapon.type);

		game.key(KeyEvent.KEYCODE_BUTTON_START);
		assertTrue(CCDirector.sharedDirector().runningScene() instanceof MapScene);
	}
}
