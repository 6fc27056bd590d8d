package com.hg.android.cocos2d;

import java.util.HashMap;

import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSDictionary;

/**
 * The sprite frames by name, loaded from plist atlases (format 2: frames -> name -> frame, offset,
 * rotated, sourceSize).
 */
public class CCSpriteFrameCache {

	private static CCSpriteFrameCache sharedSpriteFrameCache_;

	public static CCSpriteFrameCache sharedSpriteFrameCache() {
		if (sharedSpriteFrameCache_ == null)
			sharedSpriteFrameCache_ = new CCSpriteFrameCache();
		return sharedSpriteFrameCache_;
	}

	private final HashMap<String, CCSpriteFrame> frames = new HashMap<String, CCSpriteFrame>();

	/** Adds the frames of an asset plist; their texture is the PNG of the same path. */
	public void addSpriteFramesWithFile(String plistAssetPath) {
		NSDictionary dict = NSDictionary.dictionaryWithContentsOfFile(ResHandler.getContext(), plistAssetPath);
		CCTexture2D texture = CCTexture2D.textureWithFile(plistAssetPath.replaceAll("\\.plist$", "") + ".png");
		NSDictionary framesDict = (NSDictionary) dict.objectForKey("frames");
		for (String name : framesDict.getKeys()) {
			NSDictionary f = (NSDictionary) framesDict.objectForKey(name);
			float[] s = numbers(f.getStringValue("sourceSize"));
			frames.put(name, new CCSpriteFrame(name, texture, new CGSize(s[0], s[1])));
		}
	}

	/** null when unknown. */
	public CCSpriteFrame spriteFrameByName(String name) {
		return frames.get(name);
	}

	public void removeSpriteFrameByName(String name) {
		frames.remove(name);
	}

	/** The numbers of a string such as "{12,34}". */
	private static float[] numbers(String s) {
		String[] parts = s.replaceAll("[{}\\s]", "").split(",");
		float[] n = new float[parts.length];
		for (int i = 0; i < parts.length; i++)
			n[i] = Float.parseFloat(parts[i]);
		return n;
	}

}
