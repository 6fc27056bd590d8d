package com.hg.dynamitefishing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.dynamitefishing.extra.CCLabel;
import com.hg.dynamitefishing.extra.CCMenuItemImage;
import com.hg.dynamitefishing.hapticlayer.HapticLayer;
import com.hg.dynamitefishing.hapticlayer.HapticLayerPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts Main under Robolectric and drives it: frames, taps, keys, options menu; finds visible nodes. */
final class Game {
	/** A landscape 800x480 screen (tests: @Config(qualifiers = Game.SCREEN)). */
	static final String SCREEN = "w800dp-h480dp-land-mdpi";

	private static Game last;
	final ActivityController<? extends Main> controller;
	final Main main;

	private Game(Class<? extends Main> activity) {
		if (last != null && last.main.getApplication() == RuntimeEnvironment.getApplication() && !last.main.isDestroyed())
			last.controller.pause().stop().destroy();
		if (CCDirector.sharedDirector().isPaused()) CCDirector.sharedDirector().resume();
		last = this;
		// Robolectric keeps static state between tests: start each launch like a new process.
		ReflectionHelpers.setStaticField(Globals.class, "sharedInstance", null);
		Globals.showWarning = true;
		Globals.hasGameStarted = false;
		Globals.vibrate = true;
		Globals.hasAccelerometer = false;
		Globals.acclSensibility = 50;
		AudioBundle.destroy();
		HapticLayer.sharedInstance().close();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		controller = Robolectric.buildActivity(activity).setup();
		main = controller.get();
		try {
			Thread.sleep(60); // the billing set-up timer (IapHelper.onCreate)
		} catch (InterruptedException e) {
		}
		frames(0.1f);
	}

	static Game launch() {
		return new Game(Main.class);
	}

	static Game launch(Class<? extends Main> activity) {
		return new Game(activity);
	}

	/** Runs the main looper (frames, posted work) for the given time. */
	void frames(float seconds) {
		ShadowLooper.idleMainLooper((long) (seconds * 1000), TimeUnit.MILLISECONDS);
	}

	/** A touch down and up at screen points (origin bottom-left, as the director counts). */
	void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		float vy = main.glView.getHeight() - y;
		main.glView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, vy, 0));
		main.glView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, vy, 0));
		frames(0.1f);
	}

	void tap(CCNode node) {
		CGPoint p = node.convertToWorldSpace(new CGPoint(node.contentSize().width / 2, node.contentSize().height / 2));
		tap(p.x, p.y);
	}

	/** The haptic layer's current player, or null. */
	static HapticLayerPlayer haptic() {
		return ReflectionHelpers.getField(HapticLayer.sharedInstance(), "currentPlayer");
	}

	/** Whether the haptic layer plays an effect now: its current player's effect has not ended. */
	static boolean vibrating() {
		return haptic() != null && (Boolean) ReflectionHelpers.callInstanceMethod(HapticLayer.sharedInstance(),
				"jniIsPlaying", ClassParameter.from(int.class, haptic().getEffectHandle()));
	}

	/** Key down and up through the activity. */
	void key(int keyCode) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		frames(0.1f);
	}

	/** Gives the device an accelerometer. */
	static void addAccelerometer() {
		shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/** One accelerometer reading (m/s^2, the device's axes) to the listeners of the sensor. */
	static void tilt(float x, float y, float z) {
		Sensor sensor = sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, new float[] { x, y, z }).build(), sensor);
	}

	static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** The options menu as it opens (created and prepared). */
	Menu optionsMenu() {
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Chooses an options-menu item; false when it is disabled. */
	boolean menu(int id) {
		MenuItem item = optionsMenu().findItem(id);
		if (!item.isEnabled()) return false;
		main.onOptionsItemSelected(item);
		frames(0.1f);
		return true;
	}

	/** Moves a seek bar as the user would. */
	static void seek(SeekBar bar, int progress) {
		ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
				ClassParameter.from(int.class, progress), ClassParameter.from(boolean.class, true),
				ClassParameter.from(boolean.class, false));
	}

	/** The running scene's visible nodes, depth first. */
	static List<CCNode> visibleNodes() {
		List<CCNode> out = new ArrayList<CCNode>();
		collect(CCDirector.sharedDirector().runningScene(), out);
		return out;
	}

	private static void collect(CCNode node, List<CCNode> out) {
		if (node == null || !node.visible()) return;
		out.add(node);
		for (CCNode c : node.children()) collect(c, out);
	}

	/** A node's name: label text, sprite-frame name, or a menu item's image frame. */
	static String name(CCNode node) {
		if (node instanceof CCLabel) return ((CCLabel) node).string();
		if (node instanceof CCMenuItemImage) return name(((CCMenuItemImage) node).image());
		if (node instanceof CCSprite) {
			CCSpriteFrame f = ((CCSprite) node).displayedFrame();
			return f == null ? null : f.name();
		}
		return null;
	}

	/** The first visible node of that name, or null. */
	static CCNode find(String name) {
		for (CCNode n : visibleNodes()) {
			if (name.equals(name(n))) return n;
		}
		return null;
	}

	static int count(String prefix) {
		int count = 0;
		for (CCNode n : visibleNodes()) {
			String s = name(n);
			if (s != null && s.startsWith(prefix)) count++;
		}
		return count;
	}
}
