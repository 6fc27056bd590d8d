/*
 * Holds the game's shared static state: screen size, options, fonts, audio, scene references and
 * the day's progress. sharedInstance must run once before the rest, because it creates the random
 * source, the player's boat and the starting weapon stock, and reads the stored options.
 * saveGameDay and loadGameDay copy the day's progress and weapon counts to and from the "gameday"
 * preferences. The screen getters read screen, so it must be set before they are called.
 */
package com.hg.dynamitefishing;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.dynamitefishing.actors.Boat;
import com.hg.dynamitefishing.scenes.GameScene;
import com.hg.dynamitefishing.scenes.MapScene;
import com.hg.dynamitefishing.scenes.MenuScene;
import com.hg.dynamitefishing.weapons.Weapon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

/**
 * The game's global state: screen, options, fonts, audio, and the day's progress (kept in the
 * SharedPreferences "gameday").
 */
public class Globals {

	/**
	 * The instance has no fields of its own; only whether it is null matters, and that makes the
	 * setup below run once.
	 */
	private static Globals sharedInstance;

	public static CGGeometry.CGSize screen;

	public static AudioBundle audiobundle;
	public static String nextLoop;
	public static Random rand;

	public static Typeface fontTypeMenu;
	public static Typeface fontTypeNumbers;
	public static Typeface fontTypeHeader;
	public static int fontsizeMenu = 25;

	// options
	public static boolean vibrate = true;
	public static boolean hasAccelerometer = false;
	public static float acclSensibility = 50;
	public static boolean soundTurned = false;

	// state
	public static boolean hasGameStarted = false;
	public static boolean isIngame = false;
	public static boolean showWarning = true;
	public static boolean tutorialLevel = false;
	public static GameScene gameScene;
	public static MapScene homeScene;

	// the day's progress
	public static int curProgress = 0;
	public static int cash = 0;
	public static boolean hasRemovedAds = false;
	public static float curTime = 0;
	/**
	 * Seconds counted toward the next hour; GameScene.update moves curTime (the hour, 0 to under
	 * 24) forward one hour each Config.HOUR_TIME seconds.
	 */
	public static float hourTimer = 0;
	public static Level curLevel;
	/**
	 * Stock count per weapon; iteration follows insertion order, which sortCurrentWeapons can
	 * change.
	 */
	public static LinkedHashMap<Weapon, Integer> curWeapons;
	public static List<Boat> boats;

	// the running map's size
	public static float mapWidth;
	public static float mapWaterHeight;
	public static float mapWaveHeight;

	/** Called once before the menu: options, audio, fonts, menu images, weapons and the player's boat. */
	public static Globals sharedInstance() {
		// Later calls return at once without reading the options again.
		if (sharedInstance == null) {
			sharedInstance = new Globals();

			rand = new Random();
			boats = new ArrayList<Boat>();
			boats.add(new Boat());
			curWeapons = new LinkedHashMap<Weapon, Integer>();
			// Starting stock: dynamite is inserted first with 5, then the shotgun with 3.
			curWeapons.put(new Weapon(Weapon.DYNAMITE), 5);
			curWeapons.put(new Weapon(Weapon.SHOTGUN), 3);

			SharedPreferences prefs = Main.instance.getSharedPreferences("options", Context.MODE_PRIVATE);
			// The field initializers serve as defaults, so a key that is not stored yet keeps
			// them.
			vibrate = prefs.getBoolean("vibrate", vibrate);
			hasAccelerometer = prefs.getBoolean("hasAccelerometer", hasAccelerometer);
			acclSensibility = prefs.getFloat("acclSensibility", acclSensibility);

			AudioBundle.setup();

			fontTypeMenu = Main.getTypeface("suplexmentary_comic_nc");
			fontTypeHeader = Main.getTypeface("suplexmentary_comic_nc");
			fontTypeNumbers = Main.getTypeface("komika");

			ImagesLoader.loadMenuImages();
		}
		return sharedInstance;
	}

	public static float getScreenW() {
		return screen.width;
	}

	public static float getScreenH() {
		return screen.height;
	}

	public static float getScreenW2() {
		return screen.width / 2;
	}

	public static float getScreenH2() {
		return screen.height / 2;
	}

	/** Orders curWeapons by weapon type. */
	public static void sortCurrentWeapons() {
		// A LinkedHashMap cannot reorder in place, so a sorted key list rebuilds it and the counts
		// move with their keys.
		ArrayList<Weapon> keys = new ArrayList<Weapon>(curWeapons.keySet());
		Collections.sort(keys, new Comparator<Weapon>() {
			public int compare(Weapon a, Weapon b) {
				return a.type - b.type;
			}
		});
		LinkedHashMap<Weapon, Integer> sorted = new LinkedHashMap<Weapon, Integer>();
		for (Weapon w : keys) sorted.put(w, curWeapons.get(w));
		// The map is replaced, not changed, so a reference taken earlier keeps the old order.
		curWeapons = sorted;
	}

	/** Quick game: a random level the player may play. */
	public static void startLevelAtomatic(MenuScene menu) {
		ArrayList<Level> open = new ArrayList<Level>();
		for (Level l : LevelConfig.sharedInstance().getAllLevels()) {
			// Only levels whose locked value is at most curProgress; with curProgress 0, only
			// those with locked 0 remain. An empty list makes nextInt(0) throw.
			if (l.locked <= curProgress) open.add(l);
		}
		switch (open.get(rand.nextInt(open.size())).type) {
		case LevelConfig.MAP_MOUNTAIN_LAKE: menu.isLoadingMountain = true; break;
		case LevelConfig.MAP_TOXIC: menu.isLoadingToxic = true; break;
		case LevelConfig.MAP_OCEAN: menu.isLoadingOcean = true; break;
		case LevelConfig.MAP_COAST: menu.isLoadingCoast = true; break;
		case LevelConfig.MAP_HORROR: menu.isLoadingHorror = true; break;
		// Any other type loads the river, as ImagesLoader and GameScene.mapName do.
		default: menu.isLoadingRiver = true; break;
		}
	}

	public static void saveGameDay() {
		SharedPreferences.Editor ed = Main.instance.getSharedPreferences("gameday", Context.MODE_PRIVATE).edit();
		ed.putInt("curProgress", curProgress);
		ed.putInt("cash", cash);
		ed.putBoolean("hasRemovedAds", hasRemovedAds);
		ed.putFloat("curTime", curTime);
		ed.putFloat("hourTimer", hourTimer);
		// Counts are keyed by type, so two stocked weapons of one type write the same key.
		for (Weapon w : curWeapons.keySet()) ed.putInt("weapon" + w.type, curWeapons.get(w));
		ed.commit();
	}

	public static void loadGameDay() {
		SharedPreferences prefs = Main.instance.getSharedPreferences("gameday", Context.MODE_PRIVATE);
		curProgress = prefs.getInt("curProgress", curProgress);
		cash = prefs.getInt("cash", cash);
		hasRemovedAds = prefs.getBoolean("hasRemovedAds", hasRemovedAds);
		curTime = prefs.getFloat("curTime", curTime);
		hourTimer = prefs.getFloat("hourTimer", hourTimer);
		// Only weapons already in curWeapons are restored, and a missing key keeps the current
		// count. Replacing the value of an existing key is not a structural change, so the loop
		// over keySet stays valid.
		for (Weapon w : curWeapons.keySet()) curWeapons.put(w, prefs.getInt("weapon" + w.type, curWeapons.get(w)));
	}
}
