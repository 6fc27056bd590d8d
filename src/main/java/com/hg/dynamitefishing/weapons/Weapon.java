package com.hg.dynamitefishing.weapons;

import com.hg.android.cocos2d.CCSpriteFrame;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.dynamitefishing.Globals;

/**
 * A weapon type the player can stock and use. Two types exist: DYNAMITE is thrown into the water,
 * SHOTGUN shoots into the air. Instances are keys of Globals.curWeapons by identity (no equals or
 * hashCode), so two Weapon objects of one type are different keys; callers match them by type.
 */
public class Weapon {

	public static final int DYNAMITE = 0;
	public static final int SHOTGUN = 1;

	public int type;

	/** Sprite frame name of the weapon's card icon, without ".png" (sheet weapons_plant_sfx). */
	public String iconName;

	public Weapon(int type) {
		this.type = type;
		this.iconName = type == SHOTGUN ? "weapon_shotgun" : "weapon_dynamite";
	}

	public int getType() {
		return type;
	}

	/**
	 * Called on the redneck's current weapon before another one is chosen. The weapons keep no
	 * aiming state in this version, so there is nothing to undo.
	 */
	public void deselect() {
	}

	/**
	 * Shows the player's redneck holding the weapon of that type ("redneck_" + icon name minus
	 * "weapon_", in the player sheet).
	 */
	public static void startRedneckIdleAnimation(int type) {
		String name = new Weapon(type).iconName.replace("weapon_", "redneck_") + ".png";
		CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(name);
		if (frame != null) {
			Globals.boats.get(0).red.setDisplayFrame(frame);
		}
	}
}
