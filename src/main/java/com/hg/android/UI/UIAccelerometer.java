package com.hg.android.UI;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.hg.android.CoreGraphics.ResHandler;

/**
 * The device's accelerometer.
 */
public class UIAccelerometer {
	static UIAccelerometer shared;

	public static UIAccelerometer sharedAccelerometer() {
		if (shared == null)
			shared = new UIAccelerometer();
		return shared;
	}

	/** Whether the device has an accelerometer sensor. */
	public boolean hasAccelerometer() {
		SensorManager sm = (SensorManager) ResHandler.getContext().getSystemService(Context.SENSOR_SERVICE);
		return sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
	}
}
