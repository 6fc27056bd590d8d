package com.hg.dynamitefishing.extra;

import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCSpriteFrameCache;

/**
 * The key-control cursor: points at one item of a menu (by index into its children), beside the item, in the
 * coordinates of the menu's parent (the cursor and its menu share a parent).
 */
public class Cursor extends CCSprite {
	public int curMenuEntryID;
	public float offsetX;
	public float offsetY;

	private CCMenu menu;

	public static Cursor spriteWithSpriteFrameName(String name) {
		Cursor cursor = new Cursor();
		cursor.initWithSpriteFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(name));
		return cursor;
	}

	public void setMenu(CCMenu menu) {
		this.menu = menu;
		selectMenuElement(0);
	}

	public CCMenu getMenu() {
		return menu;
	}

	public void selectMenuElement(int id) {
		curMenuEntryID = id;
		CCNode item = menu.children().get(id);
		setPosition(menu.position.x + item.position.x + item.contentSize().width / 4 + offsetX,
				menu.position.y + item.position.y + offsetY);
	}

	public void nextMenuElement() {
		selectMenuElement((curMenuEntryID + 1) % menu.children().size());
	}

	public void prevMenuElement() {
		int count = menu.children().size();
		selectMenuElement((curMenuEntryID + count - 1) % count);
	}

	/** Activates the item the cursor points at. */
	public void klickSelected() {
		((CCMenuItem) menu.children().get(curMenuEntryID)).activate();
	}
}
