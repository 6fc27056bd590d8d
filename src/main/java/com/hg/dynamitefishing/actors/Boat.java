package com.hg.dynamitefishing.actors;

import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.dynamitefishing.extra.CCSprite;

/**
 * A boat with its redneck. Globals.boats holds them; index 0 is the player's. The boat outlives the
 * levels: each GameScene puts it (and the redneck riding it) on its water with setupSprites.
 */
public class Boat extends CCSprite {

	public Redneck red;

	public Boat() {
		red = new Redneck();
	}

	/** Gives boat and redneck their frames from the player sheet and seats the redneck. */
	public void setupSprites() {
		initWithSpriteFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("boat.png"));
		if (red.parent() == null) {
			red.initWithSpriteFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("redneck_dynamite.png"));
			red.setAnchorPoint(0.5f, 0f);
			addChild(red, 1);
		}
		red.setPosition(contentSize().width / 2.0f, contentSize().height * 0.6f);
	}
}
