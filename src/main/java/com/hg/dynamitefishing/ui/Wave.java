package com.hg.dynamitefishing.ui;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.android.cocos2d.support.CGPointExtension;
import com.hg.dynamitefishing.Globals;
import com.hg.dynamitefishing.extra.CCSprite;

/**
 * A wave that an explosion sends over the water surface. It drifts sideways at vx points per second
 * for a second, then removes itself from the water world.
 */
public class Wave extends CCSprite {

	/** Seconds a wave lives. */
	static final float LIFETIME = 1.0f;

	/**
	 * Adds a wave to Globals.gameScene.panningLayer at pos with z order z. waterLine: the wave rides
	 * the water line itself (frame wave_01, a breaking crest); the others are surface ripples
	 * (wave_00).
	 */
	public static Wave spawnAt(CGPoint pos, float vx, boolean waterLine, int z) {
		Wave wave = new Wave();
		wave.initWithSpriteFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(waterLine ? "wave_01.png" : "wave_00.png"));
		wave.setAnchorPoint(0.5f, 0f);
		wave.setPosition(pos);
		wave.runAction(CCActionInterval.CCSequence.actions(
				CCActionInterval.CCMoveBy.actionWithDuration(CCActionInterval.CCMoveBy.class, LIFETIME, CGPointExtension.ccp(vx * LIFETIME, 0)),
				CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class, wave, "remove")));
		Globals.gameScene.panningLayer.addChild(wave, z);
		return wave;
	}

	public void remove() {
		removeFromParentAndCleanup(true);
	}
}
