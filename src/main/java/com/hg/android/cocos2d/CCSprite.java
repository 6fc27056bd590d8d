package com.hg.android.cocos2d;

import com.hg.android.cocos2d.CCTypes.ccColor3B;

/**
 * A node that shows a sprite frame; its content size is the frame's size and its anchor the
 * centre. Nothing is drawn: the sprite keeps its frame, opacity and colour.
 */
public class CCSprite extends CCNode {

	protected CCSpriteFrame displayedFrame;
	protected int opacity = 255;
	protected ccColor3B color = new ccColor3B(255, 255, 255);

	public CCSprite() {
		anchorPoint.x = anchorPoint.y = 0.5f;
	}

	/** A sprite showing the whole texture of an asset PNG. */
	public static CCSprite spriteWithFile(String assetPath) {
		CCSprite s = new CCSprite();
		s.initWithFile(assetPath);
		return s;
	}

	public static CCSprite spriteWithSpriteFrame(CCSpriteFrame frame) {
		CCSprite s = new CCSprite();
		s.initWithSpriteFrame(frame);
		return s;
	}

	/** The frame from CCSpriteFrameCache. */
	public static CCSprite spriteWithSpriteFrameName(String frameName) {
		CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(frameName);
		if (frame == null)
			throw new IllegalArgumentException("no sprite frame " + frameName);
		return spriteWithSpriteFrame(frame);
	}

	/** Sets the frame and the size, then calls init(). */
	public void initWithSpriteFrame(CCSpriteFrame frame) {
		setDisplayFrame(frame);
		init();
	}

	/** The frame is named by the asset path. */
	public void initWithFile(String assetPath) {
		CCTexture2D t = CCTexture2D.textureWithFile(assetPath);
		initWithSpriteFrame(new CCSpriteFrame(assetPath, t, t.size()));
	}

	public void setDisplayFrame(CCSpriteFrame frame) {
		displayedFrame = frame;
		setContentSize(frame.size());
	}

	public CCSpriteFrame displayedFrame() {
		return displayedFrame;
	}

	public void setOpacity(int o) {
		opacity = o;
	}

	public int opacity() {
		return opacity;
	}

	public void setColor(ccColor3B c) {
		color = c;
	}

	public ccColor3B color() {
		return color;
	}

}
