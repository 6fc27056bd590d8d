package com.hg.android.cocos2d.support;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.Cocos2D;

/**
 * Renderer and event delegate of the engine's {@link GLSurfaceView}: starts the application on the first surface,
 * runs one director frame per drawn frame, turns MotionEvents into {@link UITouch}es in director coordinates and
 * hands key events to the running scene.
 */
public class GLRenderer implements android.opengl.GLSurfaceView.Renderer {
	public IApplication app;
	GLSurfaceView view;
	GL10 gl;
	int width;
	int height;
	boolean launched;

	public GLRenderer(IApplication app, Rect windowRect, GLSurfaceView view) {
		this.app = app;
		this.view = view;
		width = windowRect.width();
		height = windowRect.height();
	}

	public GL10 gl() {
		return gl;
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		this.gl = gl;
		if (!launched) {
			launched = true;
			app.applicationDidFinishLaunching();
			Cocos2D.hideLoader();
		} else {
			app.onContextLost(gl);
			app.onAppResumed();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.gl = gl;
		this.width = width;
		this.height = height;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		CCDirector.sharedDirector().mainLoop();
	}

	/** View pixels with y down to director points with y up; one UITouch per affected pointer. */
	public boolean onTouchEvent(MotionEvent event) {
		CCTouchDispatcher dispatcher = CCTouchDispatcher.sharedDispatcher();
		int action = event.getActionMasked();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			dispatcher.touchesBegan(touch(event, event.getActionIndex()));
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getPointerCount(); i++)
				dispatcher.touchesMoved(touch(event, i));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			dispatcher.touchesEnded(touch(event, event.getActionIndex()));
			break;
		case MotionEvent.ACTION_CANCEL:
			for (int i = 0; i < event.getPointerCount(); i++)
				dispatcher.touchesCancelled(touch(event, i));
			break;
		default:
			return false;
		}
		return true;
	}

	UITouch touch(MotionEvent event, int index) {
		return new UITouch(event.getPointerId(index), event.getX(index), height - event.getY(index));
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return dispatchKey(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return dispatchKey(keyCode, event);
	}

	/** MENU and the volume keys stay with the system; every other key goes to the running scene once. */
	boolean dispatchKey(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			return false;
		CCScene scene = CCDirector.sharedDirector().runningScene();
		if (scene != null)
			scene.ccKeyEvent(event);
		return true;
	}
}
