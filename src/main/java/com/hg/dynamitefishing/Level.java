package com.hg.dynamitefishing;

/**
 * A level (one of LevelConfig.MAP_*) with its properties from raw level_data.
 */
public class Level {
	public int type;
	public int map;
	public int floor;
	public String name;
	public int size;
	public int fishAmount;
	public int birdsAmount;
	public float waterColor;
	public float waterOpacity;
	public float fishInfluence;
	public int treasureChestAmount;
	/** The progress needed to play the level. */
	public int locked;

	public Level(int type) {
		this.type = type;
		LevelConfig.sharedInstance().setPropertiesFor(this);
	}
}
