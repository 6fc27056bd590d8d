package com.hg.dynamitefishing;

/**
 * A gift of the shop; GiftConfig fills it from raw gift_data.
 */
public class Gift {
	public int type;
	public String image;
	public int cost;
	public String story;
	public String name;
	public String desc;
	public String storyImage;

	public Gift(int type) {
		this.type = type;
	}
}
