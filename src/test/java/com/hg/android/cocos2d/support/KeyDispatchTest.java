/*
 * Wires an activity, a GLSurfaceView and a GLRenderer together as the app does and lets the main
 * looper run the launch. It then sends key events through Activity.dispatchKeyEvent and counts
 * what the running scene's key callbacks receive.
 */
package com.hg.android.cocos2d.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.graphics.Rect;
import android.view.KeyEvent;

import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCScene;

/** A key event dispatched through the activity reaches the running scene exactly once. */
@RunWith(RobolectricTestRunner.class)
public class KeyDispatchTest {
	static class CountingScene extends CCScene {
		/**
		 * How many key downs, key ups and back notifications the scene has received.
		 */
		int downs, ups, backs;

		@Override
		public boolean ccKeyDown(KeyEvent event, int keyCode) {
			downs++;
			// Returns false, so the key is not consumed; the counts must still rise by only one
			// per press.
			return false;
		}

		@Override
		public void ccKeyUp(KeyEvent event, int keyCode) {
			ups++;
			// Passes the key up on to CCScene after counting it; pressing BACK then raises backs
			// to 1.
			super.ccKeyUp(event, keyCode);
		}

		@Override
		public void onBackKey() {
			backs++;
		}
	}

	final CountingScene scene = new CountingScene();

	class App implements IApplication {
		GLRenderer renderer;

		/**
		 * Sets a 1/30 s animation interval, makes the renderer the director's view and runs the
		 * counting scene; the runningScene check after idling shows this has run.
		 */
		public void applicationDidFinishLaunching() {
			CCDirector.sharedDirector().setAnimationInterval(1f / 30f);
			CCDirector.sharedDirector().setOpenGLView(renderer);
			CCDirector.sharedDirector().runWithScene(scene);
		}

		public void onContextLost(GL10 gl) {
		}

		public void onAppResumed() {
		}
	}

	void press(Activity a, int keyCode) {
		// Sends both halves of one press, so each press adds one down and one up.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void keysReachRunningSceneOnce() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		GLSurfaceView view = new GLSurfaceView(a);
		App app = new App();
		app.renderer = new GLRenderer(app, new Rect(0, 0, 480, 320), view);
		view.setEventDelegate(app.renderer);
		a.setContentView(view);
		// Gives the main looper 100 ms, so queued work, including the launch, runs before the
		// scene is checked.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(scene, CCDirector.sharedDirector().runningScene());

		press(a, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(1, scene.downs);
		assertEquals(1, scene.ups);
		assertEquals(0, scene.backs);

		press(a, KeyEvent.KEYCODE_BACK);
		assertEquals(2, scene.downs);
		assertEquals(2, scene.ups);
		assertEquals(1, scene.backs);
		// BACK reaches the scene and does not finish the activity.
		assertFalse(a.isFinishing());

		// MENU stays with the system: the view does not consume it and the scene does not see it.
		assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		assertEquals(2, scene.downs);
		assertEquals(2, scene.ups);
	}
}
