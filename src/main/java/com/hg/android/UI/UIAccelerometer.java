package com.hg.android.UI;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCLayer;

import java.util.ArrayList;

/**
 * The device's accelerometer. While at least one layer wants its readings (addDelegate) it listens
 * to the sensor and hands each reading, in the device's axes (m/s^2), to every such layer's
 * accelerometer(x, y, z); with none left it stops listening.
 */
public class UIAccelerometer implements SensorEventListener {
	static UIAccelerometer shared;

	private final ArrayList<CCLayer> delegates = new ArrayList<CCLayer>();

	public static UIAccelerometer sharedAccelerometer() {
		if (shared == null)
			shared = new UIAccelerometer();
		return shared;
	}

	private static SensorManager sensorManager() {
		return (SensorManager) ResHandler.getContext().getSystemService(Context.SENSOR_SERVICE);
	}

	/** Whether the device has an accelerometer sensor. */
	public boolean hasAccelerometer() {
		return sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
	}

	public void addDelegate(CCLayer layer) {
		if (delegates.contains(layer))
			return;
		if (delegates.isEmpty())
			sensorManager().registerListener(this, sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
		delegates.add(layer);
	}

	public void removeDelegate(CCLayer layer) {
		if (delegates.remove(layer) && delegates.isEmpty())
			sensorManager().unregisterListener(this);
	}

	public void onSensorChanged(SensorEvent event) {
		for (CCLayer layer : new ArrayList<CCLayer>(delegates))
			layer.accelerometer(event.values[0], event.values[1], event.values[2]);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
