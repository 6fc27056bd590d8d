package com.hg.android.cocos2d;

import android.os.SystemClock;

import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.cocos2d.support.GLRenderer;

/**
 * Runs the scenes: one frame per mainLoop() (the GL view calls it every animation interval). A
 * scene given to runWithScene or replaceScene becomes the running one at the next frame. Time is
 * SystemClock.uptimeMillis().
 */
public class CCDirector {

	public enum ccDirectorType {
		CCDirectorTypeNSTimer, CCDirectorTypeDisplayLink
	}

	private static CCDirector sharedDirector_;

	public static CCDirector sharedDirector() {
		if (sharedDirector_ == null)
			sharedDirector_ = new CCDirector();
		return sharedDirector_;
	}

	/** Only the timer type is available (the view posts the frames). */
	public static boolean setDirectorType(ccDirectorType t) {
		return t == ccDirectorType.CCDirectorTypeNSTimer;
	}

	private float animationInterval = 1f / 60;
	private GLRenderer openGLView;
	private boolean displayFPS;
	private CCScene runningScene, nextScene;
	private boolean paused;
	private long lastTime = -1;

	public void setAnimationInterval(float seconds) {
		animationInterval = seconds;
	}

	public float animationInterval() {
		return animationInterval;
	}

	public void setOpenGLView(GLRenderer view) {
		openGLView = view;
	}

	public GLRenderer openGLView() {
		return openGLView;
	}

	/** Recorded only: nothing is drawn. */
	public void setDisplayFPS(boolean display) {
		displayFPS = display;
	}

	/** The GL view's surface size in points (= pixels); 0 x 0 without a view. */
	public CGSize winSize() {
		if (openGLView == null)
			return new CGSize(0, 0);
		return new CGSize(openGLView.width(), openGLView.height());
	}

	public void runWithScene(CCScene scene) {
		nextScene = scene;
	}

	public void replaceScene(CCScene scene) {
		nextScene = scene;
	}

	public CCScene runningScene() {
		return runningScene;
	}

	/** Stops the scheduler (actions and selectors) until resume. */
	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		lastTime = SystemClock.uptimeMillis();
	}

	public boolean isPaused() {
		return paused;
	}

	/** Reads the cached textures again. */
	public void reloadTextures() {
		CCTexture2D.reloadAllTextures();
	}

	/**
	 * One frame: a pending scene switch (the old scene's onExit and cleanup, the new one's onEnter
	 * then onEnterTransitionDidFinish), then, unless paused, a scheduler tick with the time since the
	 * last frame (0 for the first).
	 */
	public void mainLoop() {
		long now = SystemClock.uptimeMillis();
		float dt = lastTime < 0 || now < lastTime ? 0 : (now - lastTime) / 1000f;
		lastTime = now;
		if (nextScene != null) {
			CCScene old = runningScene;
			runningScene = nextScene;
			nextScene = null;
			if (old != null) {
				old.onExit();
				old.cleanup();
			}
			runningScene.onEnter();
			runningScene.onEnterTransitionDidFinish();
		}
		if (!paused)
			CCScheduler.sharedScheduler().tick(dt);
	}

}
