package com.hg.dynamitefishing;

import com.hg.android.cocos2d.CCSpriteFrameCache;

/**
 * Loads the sprite sheets (a plist atlas beside each PNG of Images) into the shared frame cache
 * before the scene that shows them is built.
 */
public class ImagesLoader {

	public static void loadMenuImages() {
		load(Images.menu.menu);
		load(Images.ui.buttons);
	}

	public static void loadMapImages() {
		load(Images.map.map);
	}

	/** The game sheets with the map of the current level. */
	public static void loadGameImages() {
		switch (Globals.curLevel.type) {
		case LevelConfig.MAP_MOUNTAIN_LAKE: loadMapMountain(); break;
		case LevelConfig.MAP_TOXIC: loadMapToxic(); break;
		case LevelConfig.MAP_OCEAN: loadMapOcean(); break;
		case LevelConfig.MAP_COAST: loadMapCoast(); break;
		case LevelConfig.MAP_HORROR: loadMapHorror(); break;
		default: loadMapRiver(); break;
		}
	}

	public static void loadMapCoast() { loadGame(Images.map_coast); }

	public static void loadMapHorror() { loadGame(Images.map_horror); }

	public static void loadMapMountain() { loadGame(Images.map_mountain); }

	public static void loadMapOcean() { loadGame(Images.map_ocean); }

	public static void loadMapRiver() { loadGame(Images.map_river); }

	public static void loadMapToxic() { loadGame(Images.map_toxic); }

	private static void loadGame(String map) {
		load(Images.alpha_ingame_effects);
		load(Images.weapons_plant);
		load(Images.player);
		load(map);
	}

	private static void load(String image) {
		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFramesWithFile(image.replace(".png", ".plist"));
	}
}
