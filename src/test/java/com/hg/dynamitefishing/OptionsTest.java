/*
 * Checks the options menu and its dialogs, each setting kept in the "options" preferences and read
 * back by a fresh launch. It covers the vibration toggle and its title, and the sound volumes with
 * the seek bars restored. Music turned up after a pause and resume must play again. The
 * accelerometer checkbox and sensitivity are checked, along with the controls item disabled
 * without a sensor, and the info text with vendor, name and version.
 */
package com.hg.dynamitefishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Game.SCREEN)
public class OptionsTest {

	/**
	 * Game.launch never clears this file, so what one launch writes here the next launch reads,
	 * while the Globals fields are reset in between.
	 */
	static SharedPreferences options() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("options", Context.MODE_PRIVATE);
	}

	@Test
	public void vibrationTogglesAndIsKept() {
		Game game = Game.launch();
		assertTrue(Globals.vibrate);
		game.menu(R.id.vibra);
		assertFalse(Globals.vibrate);
		// Once vibration is off, the item's title ends with the off string.
		assertTrue(game.optionsMenu().findItem(R.id.vibra).getTitle().toString().endsWith(game.main.getString(R.string.T_MENU_OFF)));
		// Game.launch sets Globals.vibrate back to true, so reading false afterwards proves the
		// choice was loaded from the preferences.
		Game.launch();
		assertFalse(Globals.vibrate);
	}

	@Test
	public void soundDialogSetsAndKeepsVolumes() {
		Game game = Game.launch();
		game.menu(R.id.settings_sound);
		Dialog dialog = ShadowDialog.getLatestDialog();
		Game.seek(dialog.findViewById(R.id.seekbar_sfx), 40);
		Game.seek(dialog.findViewById(R.id.seekbar_music), 10);
		// Progress 40 gives an sfx volume of 0.4 and progress 10 a stored music volume of 0.1, so
		// each bar's value is divided by 100.
		assertEquals(0.4f, Globals.audiobundle.volumeSfx(), 0.001f);
		assertEquals(0.1f, options().getFloat("volumeMusic", 0), 0.001f);
		dialog.dismiss();
		game = Game.launch();
		game.menu(R.id.settings_sound);
		dialog = ShadowDialog.getLatestDialog();
		// The dialog on the new launch must start its bars at the stored values, not at defaults.
		assertEquals(40, ((SeekBar) dialog.findViewById(R.id.seekbar_sfx)).getProgress());
		assertEquals(10, ((SeekBar) dialog.findViewById(R.id.seekbar_music)).getProgress());
	}

	@Test
	public void musicTurnedUpAfterAResumeWithoutItPlaysAgain() {
		Game game = Game.launch();
		game.frames(3);
		game.menu(R.id.settings_sound);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Music at zero through a pause and resume, then raised to 50, must start the menu loop
		// again and not only change its volume.
		Game.seek(dialog.findViewById(R.id.seekbar_music), 0);
		game.controller.pause();
		game.controller.resume();
		game.frames(0.5f);
		Game.seek(dialog.findViewById(R.id.seekbar_music), 50);
		assertTrue(Globals.audiobundle.isLoopPlaying("menu_loop"));
		assertTrue(Globals.audiobundle.loop.isPlaying());
	}

	@Test
	public void controlsDialogKeepsAccelerometerChoice() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The sensor must exist before launch, otherwise the controls item is disabled, as the
		// test after this one shows.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Game game = Game.launch();
		game.menu(R.id.accelerometer);
		Dialog dialog = ShadowDialog.getLatestDialog();
		CheckBox box = dialog.findViewById(R.id.checkbox_accelerometer);
		assertFalse(box.isChecked());
		box.performClick();
		Game.seek(dialog.findViewById(R.id.seekbar_accelerometer), 70);
		dialog.dismiss();
		game = Game.launch();
		// Launch resets hasAccelerometer to false, so true here comes from the stored choice.
		assertTrue(Globals.hasAccelerometer);
		game.menu(R.id.accelerometer);
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(((CheckBox) dialog.findViewById(R.id.checkbox_accelerometer)).isChecked());
		assertEquals(70, ((SeekBar) dialog.findViewById(R.id.seekbar_accelerometer)).getProgress());
	}

	@Test
	public void controlsAreOffAndDisabledWithoutSensor() {
		// A stored true with no sensor on the device: menu returns false for the disabled item and
		// the flag is not taken from storage.
		options().edit().putBoolean("hasAccelerometer", true).commit();
		Game game = Game.launch();
		assertFalse(game.menu(R.id.accelerometer));
		assertFalse(Globals.hasAccelerometer);
	}

	@Test
	public void infoShowsVendorNameAndVersion() {
		Game game = Game.launch();
		game.menu(R.id.info);
		String message = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message.contains(game.main.getString(R.string.T_MENU_VENDOR)));
		// The app name is followed by a newline and the version 1.0 in the message.
		assertTrue(message.contains(game.main.getString(R.string.T_APPNAME) + "\n1.0"));
	}
}
