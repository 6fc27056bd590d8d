/*
 * Loads gift definitions from the gift_data resource, where the first element of the gifts array
 * maps type numbers, as strings, to their properties. sharedInstance creates and initializes the
 * single instance on first use. getAllGifts builds one Gift per type from 0 up to the number of
 * keys and keeps the list.
 */
package com.hg.dynamitefishing;

import android.content.Context;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.CoreTypes.NSDictionary;

import java.util.ArrayList;

public class GiftConfig {

	/**
	 * Static, so every init call replaces it.
	 */
	static ArrayList<NSDictionary> buffDefs;

	ArrayList<Gift> gifts;
	
	public int getTypesCount() {
		return buffDefs.get(0).getKeys().size();
	}

	private static GiftConfig sharedInstance;

	public static synchronized GiftConfig sharedInstance(){

		if (sharedInstance == null) {
			sharedInstance = new GiftConfig();
			sharedInstance.init();
		}
		return sharedInstance;
	}

	public void init() {
		Context c = ResHandler.getContext();

		buffDefs = (ArrayList<NSDictionary>) NSDictionary.dictionaryWithContentsOfFile(c, R.raw.gift_data).objectForKey("gifts");
	}

	public void setPropertiesFor(Gift gift) {
		NSDictionary buffDict = (NSDictionary) buffDefs.get(0).objectForKey(""+gift.type);

		gift.image = buffDict.getStringValue("image");
		gift.cost = buffDict.getIntValue("cost");
		gift.story = ResHandler.getString(buffDict.getStringValue("story"));
		// The string ids are found by adding the type to the gift0 ids: type 2 reads
		// shopname_gift0 + 2, which assumes the ids are consecutive.
		gift.name = ResHandler.getString(R.string.shopname_gift0+gift.type);
		gift.desc = ResHandler.getString(R.string.shopdesc_gift0+gift.type);
		gift.storyImage = buffDict.getStringValue("storyImage");
	}
	
	public ArrayList<Gift> getAllGifts() {
		// Rebuilt only when missing or empty; otherwise the same Gift objects are returned.
		if (gifts==null || gifts.size()<=0)
		{
			gifts = new ArrayList<Gift>();
			for (int i = 0; i < getTypesCount(); i++) {
				Gift a = new Gift(i);
				sharedInstance().setPropertiesFor(a);
				gifts.add(a);
			}
		}
		return gifts;
	}
}
