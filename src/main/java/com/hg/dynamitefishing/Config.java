/*
 * Holds game-wide constants and switches, a degree-to-radian helper, and removal of a sprite
 * sheet's frames from the shared cache.
 */
package com.hg.dynamitefishing;

import com.hg.android.CoreTypes.NSDictionary;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.android.cocos2d.CCTexture2D;

import java.util.Set;

public class Config {
	public static final boolean DEBUG = BuildConfig.DEBUG;
	
	public static final float HOUR_TIME = 25.0f;
	
	public static final float killCounterTime = 1.0f;
			
	public static final int PREMIUM_START_MONEY = 60000;
				
	public static int POINTER_MOVE_DISTANCE = 40;
	
	public static final float MAX_THROW_DISTANCE = 200.0f;
	
	public static boolean LOW_PERFORMANCE = false;

	public static boolean FREE_VERSION = false;
	/**
	 * Copied from FREE_VERSION when the class loads; later changes to FREE_VERSION do not update
	 * it.
	 */
	public static boolean ADMOB = FREE_VERSION;
	
	public static boolean	KEY_CONTROL		= false;
	
	/**
	 * Example: 90 becomes 90/180 times 3.1415927, about 1.5708.
	 */
	public static float CC_DEGREES_TO_RADIANS(float x){return x/180.f*3.1415927f;}

	/**
	 * Removes from the shared cache each frame named by a key of the dictionary's frames entry.
	 */
	public static void removeSpriteFramesWithDictionary(NSDictionary dictionary, CCTexture2D texture){

		NSDictionary framesDict=(NSDictionary)dictionary.objectForKey("frames");
		Set<String> keys = framesDict.getKeys();

		for(String frameDictKey : keys){
			CCSpriteFrameCache.sharedSpriteFrameCache().removeSpriteFrameByName(frameDictKey);
		}
	}
}
