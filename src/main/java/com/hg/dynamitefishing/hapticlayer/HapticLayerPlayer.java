package com.hg.dynamitefishing.hapticlayer;

/**
 * One haptic effect with its priority; HapticLayer keeps the handle of the playing effect here.
 */
public class HapticLayerPlayer {
	private int effectId;
	private int priority;
	private int effectHandle;

	public static HapticLayerPlayer createWithEffectId(int effectId, int priority, float f) {
		HapticLayerPlayer player = new HapticLayerPlayer();
		player.effectId = effectId;
		player.priority = priority;
		return player;
	}

	public void play() {
		HapticLayer.sharedInstance().playEffect(this);
	}

	public int getEffectId() {
		return effectId;
	}

	public int getPriority() {
		return priority;
	}

	public int getEffectHandle() {
		return effectHandle;
	}

	public void setEffectHandle(int effectHandle) {
		this.effectHandle = effectHandle;
	}
}
