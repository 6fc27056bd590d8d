package com.hg.dynamitefishing.extra;

import com.hg.android.cocos2d.CCMenuItem;

/**
 * A menu item shown by its label (a child at the item's origin); its size is the label's.
 */
public class CCMenuItemLabel extends CCMenuItem {
	public static CCMenuItemLabel itemWithLabel(CCLabel label, Object target, String selector) {
		CCMenuItemLabel item = new CCMenuItemLabel();
		item.initWithTarget(target, selector);
		label.setAnchorPoint(0, 0);
		label.setPosition(0, 0);
		item.addChild(label);
		item.setContentSize(label.contentSize());
		return item;
	}
}
