package com.hg.android.cocos2d;

import com.hg.android.CoreGraphics.CGGeometry.CGSize;

/**
 * A named picture: a rectangle of a texture. Its size is the untrimmed (source) size, the content
 * size of a sprite that shows it.
 */
public class CCSpriteFrame {

	private final String name;
	private final CCTexture2D texture;
	private final CGSize size;

	CCSpriteFrame(String name, CCTexture2D texture, CGSize size) {
		this.name = name;
		this.texture = texture;
		this.size = size;
	}

	public String name() {
		return name;
	}

	public CGSize size() {
		return new CGSize(size.width, size.height);
	}

	public CCTexture2D texture() {
		return texture;
	}

}
