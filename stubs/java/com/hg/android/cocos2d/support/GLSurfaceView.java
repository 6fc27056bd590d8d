package com.hg.android.cocos2d.support;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.hg.android.cocos2d.CCDirector;

/**
 * Stand-in for the engine's OpenGL surface view: a plain focusable View that draws nothing. Once attached and sized
 * it calls its renderer's onSurfaceCreated and onSurfaceChanged, then onDrawFrame every animation interval on the
 * main looper. Its GL10 does nothing and names itself in glGetString. Touches and keys go to the renderer.
 */
public class GLSurfaceView extends View {
	/** What the stand-in GL10 answers to glGetString. */
	public static final String GL_NAME = "GLSurfaceView stand-in (no rendering)";

	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args) {
					if (m.getName().equals("glGetString"))
						return GL_NAME;
					if (m.getName().equals("equals"))
						return proxy == args[0];
					if (m.getName().equals("hashCode"))
						return System.identityHashCode(proxy);
					if (m.getName().equals("toString"))
						return GL_NAME;
					Class<?> r = m.getReturnType();
					if (r == boolean.class)
						return false;
					if (r == int.class)
						return 0;
					if (r == float.class)
						return 0f;
					return null;
				}
			});

	GLRenderer renderer;
	final Handler handler = new Handler(Looper.getMainLooper());
	boolean attached;
	boolean paused;
	boolean surface;
	final Runnable frame = new Runnable() {
		public void run() {
			renderer.onDrawFrame(GL);
			handler.postDelayed(this, interval());
		}
	};

	public GLSurfaceView(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public GLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setEventDelegate(GLRenderer renderer) {
		this.renderer = renderer;
		start();
	}

	/** Frames stop; the surface is created again on resume. */
	public void onPause() {
		paused = true;
		surface = false;
		handler.removeCallbacks(frame);
	}

	/** The surface is created and changed again and frames restart. */
	public void onResume() {
		paused = false;
		start();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		requestFocus();
		start();
	}

	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		surface = false;
		handler.removeCallbacks(frame);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (surface)
			renderer.onSurfaceChanged(GL, w, h);
		else
			start();
	}

	void start() {
		if (surface || paused || !attached || renderer == null || getWidth() == 0 || getHeight() == 0)
			return;
		surface = true;
		renderer.onSurfaceCreated(GL, null);
		renderer.onSurfaceChanged(GL, getWidth(), getHeight());
		handler.removeCallbacks(frame);
		handler.postDelayed(frame, interval());
	}

	long interval() {
		return Math.max(1, Math.round(CCDirector.sharedDirector().animationInterval() * 1000));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return renderer != null && renderer.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return renderer != null && renderer.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return renderer != null && renderer.onKeyUp(keyCode, event);
	}
}
