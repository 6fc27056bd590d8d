package com.google.ads;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the legacy AdMob SDK's AdView: a plain view that fetches nothing and, once attached
 * to a window, reports one received ad to its listener.
 */
public class AdView extends View {

	private AdListener adListener;
	private boolean adReceived;

	public AdView(Activity activity, AdSize adSize, String publisherId) {
		super(activity);
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
		if (isAttachedToWindow()) reportAd();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		reportAd();
	}

	/** The one ad is reported once, to the listener set at that time. */
	private void reportAd() {
		if (adReceived || adListener == null) return;
		adReceived = true;
		adListener.onReceiveAd(this);
	}
}
