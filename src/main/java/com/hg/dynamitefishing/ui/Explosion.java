/*
 * Spawns a short-lived explosion sprite on the game scene's panning layer, plays a seven-frame
 * animation and then removes itself. spawnAt creates it, initAt gives it the first frame and a
 * position, and init queues one action sequence: showWave, vibrate, the animation, then remove.
 * showWave and vibrate read the sprite's scale when they fire, so a scale the caller sets after
 * spawnAt changes both the splash size and the haptic effect.
 */
package com.hg.dynamitefishing.ui;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.cocos2d.CCAction;
import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCAnimation;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.android.cocos2d.support.CGPointExtension;
import com.hg.dynamitefishing.Globals;
import com.hg.dynamitefishing.extra.CCSprite;
import com.hg.dynamitefishing.hapticlayer.HapticLayerPlayer;

public class Explosion extends CCSprite {

	CCAction.CCFiniteTimeAction actionExplode;
	CCAnimation animExplode;

	/**
	 * Seconds per animation frame, drawn per instance from 0.05 up to 0.15; over seven frames one
	 * explosion lasts roughly 0.35 to 1.05 seconds.
	 */
	float animExplodeDelay;

	public Explosion() {

	}

	public static Explosion spawnAt(CGGeometry.CGPoint pos) {
		Explosion exp = new Explosion();
		exp.initAt(pos);
		Globals.gameScene.panningLayer.addChild(exp, 20);
		return exp;
	}

	public void initAt(CGGeometry.CGPoint pos) {
		initWithSpriteFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("explosion_00.png"));
		setPosition(pos);
	}

	@Override
	public void init() {
		super.init();

		animExplodeDelay = 0.05f + Globals.rand.nextFloat() * 0.1f;

		animExplode = CCAnimation.animationWithName(CCAnimation.class, "explosion", animExplodeDelay);
		// Frame names run from explosion_00 to explosion_06; the fixed "0" prefix gives correct
		// names only while the index stays below 10.
		for (int i = 0; i < 7; i++) {
			animExplode.addFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("explosion_0" + i + ".png"));
		}

		actionExplode = CCActionInterval.CCAnimate.actionWithAnimation(CCActionInterval.CCAnimate.class, animExplode, false);

		// The two callbacks are instant, so splash and vibration start together with the first
		// frame; remove runs only after the last frame.
		runAction(CCActionInterval.CCSequence.actions(CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class, this, "showWave"), CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class, this, "vibrate"), actionExplode, CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class, this, "remove")));
	}

	public void vibrate() {

		if (Globals.vibrate == true) {
			// The explosion's scale picks one of three haptic effects: above 1, below 1, or
			// exactly 1, which falls to the last branch.
			if (this.scale() > 1.0f) {
				HapticLayerPlayer hlp = HapticLayerPlayer.createWithEffectId(81, 3, 0.0f);
				hlp.play();
			} else if (this.scale() < 1.0f) {
				HapticLayerPlayer hlp = HapticLayerPlayer.createWithEffectId(77, 1, 0.0f);
				hlp.play();
			} else {
				HapticLayerPlayer hlp = HapticLayerPlayer.createWithEffectId(80, 2, 0.0f);
				hlp.play();
			}
		}

	}

	@Override
	public void setPosition(float x, float y) {

		// Both sides test the left edge (x minus half the width) and shift by one map width at
		// most once; e.g. with mapWidth 1000 and width 40, x = 10 gives an edge of -10 and becomes
		// 1010.
		if (x - this.contentSize().width / 2.0f < 0) {
			// wrap around the horizontal map edges
			x += Globals.mapWidth;
		} else if (x - this.contentSize().width / 2.0f > Globals.mapWidth) {
			x -= Globals.mapWidth;
		}

		super.setPosition(x, y);
	}

	public void showWave() {
		float s = scale();
		// Eight waves in pairs whose second argument differs only in sign, at two thirds, half and
		// one third of the wave height above the water line and at the water line itself; lower
		// pairs get larger base scales, each multiplied by the explosion's scale.
		Wave.spawnAt(CGPointExtension.ccp(position.x, Globals.mapWaterHeight + ((Globals.mapWaveHeight * 2.0f) / 3.0f)), -100f, false, 5).setScale(0.25f * s);
		Wave.spawnAt(CGPointExtension.ccp(position.x, Globals.mapWaterHeight + ((Globals.mapWaveHeight * 2.0f) / 3.0f)), 100f, false, 5).setScale(0.2f * s);
		Wave.spawnAt(CGPointExtension.ccp(position.x, Globals.mapWaterHeight + (Globals.mapWaveHeight / 2.0f)), -100f, false, 6).setScale(0.5f * s);
		Wave.spawnAt(CGPointExtension.ccp(position.x, Globals.mapWaterHeight + (Globals.mapWaveHeight / 2.0f)), 100f, false, 6).setScale(0.5f * s);
		Wave.spawnAt(CGPointExtension.ccp(position.x, Globals.mapWaterHeight + (Globals.mapWaveHeight / 3.0f)), -50f, false, 7).setScale(0.75f * s);
		Wave.spawnAt(CGPointExtension.ccp(position.x, Globals.mapWaterHeight + (Globals.mapWaveHeight / 3.0f)), 50f, false, 7).setScale(0.75f * s);
		Wave.spawnAt(CGPointExtension.ccp(position.x, Globals.mapWaterHeight), -100f, true, 14).setScale(s);
		Wave.spawnAt(CGPointExtension.ccp(position.x, Globals.mapWaterHeight), 100f, true, 14).setScale(s);
	}

	public void remove() {
		Globals.gameScene.panningLayer.removeChild(this, true);
		this.unscheduleAllSelectors();
	}
}
