/*
 * Loads level definitions from the level_data resource, where the first element of the levels
 * array maps type numbers, as strings, to level properties. sharedInstance creates and initializes
 * the single instance on first use. getAllLevels copies those properties into a new Level for each
 * type from 0 up to the key count.
 */
package com.hg.dynamitefishing;

import android.content.Context;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSDictionary;

import java.util.ArrayList;

public class LevelConfig {

	/**
	 * FLOOR_MOUNTAIN is a separate numbering from the MAP values, although it shares 0 with
	 * MAP_RIVER.
	 */
	public static final int FLOOR_MOUNTAIN = 0;
	public static final int MAP_RIVER = 0;
	public static final int MAP_MOUNTAIN_LAKE = 1;
	public static final int MAP_TOXIC = 2;
	public static final int MAP_OCEAN = 3;
	public static final int MAP_COAST = 4;
	public static final int MAP_HORROR = 5;
	
	
	/**
	 * Static, so every init call replaces it.
	 */
	static ArrayList<NSDictionary> buffDefs;

	public int getTypesCount() {
		return buffDefs.get(0).getKeys().size();
	}

	private static LevelConfig sharedInstance;

	public static synchronized LevelConfig sharedInstance(){

		if (sharedInstance==null)
		{
			sharedInstance=new LevelConfig();
			sharedInstance.init();
		}
		return sharedInstance;
	}
	
	public void init()
	{
		Context c=ResHandler.getContext();
        
		buffDefs=(ArrayList<NSDictionary>)NSDictionary.dictionaryWithContentsOfFile(c,R.raw.level_data).objectForKey("levels");
	}
	
	/**
	 * Looks up the entry by the decimal type; a type with no entry gives a null dictionary, and
	 * the first get call then throws.
	 */
	public void setPropertiesFor(Level level) {
		NSDictionary buffDict = (NSDictionary)buffDefs.get(0).objectForKey(""+level.type);

		level.map = buffDict.getIntValue("map");
		level.floor = buffDict.getIntValue("floor");
		level.name = buffDict.getStringValue("name");
		level.size = buffDict.getIntValue("size");
		level.fishAmount = buffDict.getIntValue("fishAmount");
		level.birdsAmount = buffDict.getIntValue("birdsAmount");
		level.waterColor = buffDict.getFloatValue("waterColor");
		level.waterOpacity = buffDict.getFloatValue("waterOpacity");
		level.fishInfluence = buffDict.getFloatValue("fishInfluence");
		level.treasureChestAmount = buffDict.getIntValue("treasureChestAmount");
		// Stored as an int read straight from the data, not as a boolean.
		level.locked = buffDict.getIntValue("locked");
	}
	
	/**
	 * Unlike the gift list, nothing is cached: each call builds new Level objects, so changes to
	 * one list do not show in the next.
	 */
	public ArrayList<Level> getAllLevels()
	{
		ArrayList<Level> levels = new ArrayList<Level>();
		for (int i = 0; i < getTypesCount(); i++) {
			Level l = new Level(i);
			sharedInstance().setPropertiesFor(l);
			levels.add(l);
		}
		return levels;
	}
}
