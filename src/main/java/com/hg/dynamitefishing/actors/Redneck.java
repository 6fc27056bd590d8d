package com.hg.dynamitefishing.actors;

import com.hg.dynamitefishing.Globals;
import com.hg.dynamitefishing.extra.CCSprite;
import com.hg.dynamitefishing.weapons.Weapon;

/**
 * The man in the boat. He holds the current weapon; lastWeapon remembers the last air-shoot weapon
 * chosen. His sprite is set up by the game scene (Boat.setupSprites) once the player sheet is
 * loaded.
 */
public class Redneck extends CCSprite {

	public Weapon curWeapon;
	public Weapon lastWeapon;

	public Redneck() {
		curWeapon = new Weapon(Weapon.DYNAMITE);
	}

	/** Air-shoot weapons are fired into the sky; the others are thrown into the water. */
	public static boolean isAirShootWeapon(int type) {
		return type == Weapon.SHOTGUN;
	}

	/**
	 * Takes the stocked weapon of that type (the key in Globals.curWeapons), or a new one when the
	 * type is not stocked.
	 */
	public void setCurWeapon(int type) {
		for (Weapon w : Globals.curWeapons.keySet()) {
			if (w.type == type) {
				curWeapon = w;
				return;
			}
		}
		curWeapon = new Weapon(type);
	}
}
