package com.hg.android.cocos2d;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Loader screens shown over the game view while it starts or switches scenes.
 */
public class Cocos2D {
	/** A loader screen: a view that covers its parent. */
	public static class LoaderView extends FrameLayout {
		public LoaderView(Context context) {
			super(context);
		}
	}

	static LoaderView shown;
	static long shownAt;
	static int minMillis;
	static final Handler handler = new Handler(Looper.getMainLooper());
	static final Runnable remove = new Runnable() {
		public void run() {
			removeShown();
		}
	};

	/** A loader showing the drawable centred on a background of the given colour (ARGB; -1 is white). */
	public static LoaderView createLoaderView(Activity a, int drawableResId, int backgroundColor) {
		LoaderView v = new LoaderView(a);
		v.setBackgroundColor(backgroundColor);
		ImageView image = new ImageView(a);
		image.setImageResource(drawableResId);
		v.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return v;
	}

	/** A loader showing the layout. */
	public static LoaderView createLoaderView(Activity a, int layoutResId) {
		LoaderView v = new LoaderView(a);
		LayoutInflater.from(a).inflate(layoutResId, v, true);
		return v;
	}

	/**
	 * Shows v over the whole parent at once (a loader already shown is removed first). A later hideLoader removes it
	 * no sooner than millis after now.
	 */
	public static void displayLoader(Activity a, ViewGroup parent, LoaderView v, int millis) {
		handler.removeCallbacks(remove);
		removeShown();
		if (v.getParent() != null)
			((ViewGroup) v.getParent()).removeView(v);
		parent.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		shown = v;
		shownAt = SystemClock.uptimeMillis();
		minMillis = millis;
	}

	/** Removes the shown loader, at once or when its minimum time is over. */
	public static void hideLoader() {
		if (shown == null)
			return;
		handler.removeCallbacks(remove);
		long rest = shownAt + minMillis - SystemClock.uptimeMillis();
		if (rest > 0)
			handler.postDelayed(remove, rest);
		else
			removeShown();
	}

	static void removeShown() {
		if (shown != null && shown.getParent() != null)
			((ViewGroup) shown.getParent()).removeView(shown);
		shown = null;
	}
}
