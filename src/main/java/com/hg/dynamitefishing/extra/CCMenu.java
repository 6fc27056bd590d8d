package com.hg.dynamitefishing.extra;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.cocos2d.CCLayer;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.support.UITouch;

/**
 * A layer of menu items. A touch that begins on a visible, enabled item selects it; ending on it activates it.
 */
public class CCMenu extends CCLayer {
	/** Menus are asked before other touch delegates, as in cocos2d. */
	public static final int TOUCH_PRIORITY = -128;

	private CCMenuItem selectedItem;

	/** The items up to the first null. */
	public static CCMenu menuWithItems(CCMenuItem... items) {
		CCMenu menu = new CCMenu();
		menu.init();
		for (CCMenuItem item : items) {
			if (item == null) break;
			menu.addChild(item);
		}
		menu.setIsTouchEnabled(true);
		return menu;
	}

	/** Stacks the items top to bottom, 5 points apart, centred on the menu's origin. */
	public void alignItemsVertically() {
		float padding = 5;
		float height = -padding;
		for (CCNode item : children()) height += item.contentSize().height * item.scaleY() + padding;
		float y = height / 2;
		for (CCNode item : children()) {
			float h = item.contentSize().height * item.scaleY();
			item.setPosition(0, y - h / 2);
			y -= h + padding;
		}
	}

	@Override
	public void registerWithTouchDispatcher() {
		CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, TOUCH_PRIORITY, true);
	}

	private CCMenuItem itemForTouch(UITouch touch) {
		for (CCNode node : children()) {
			if (!(node instanceof CCMenuItem)) continue;
			CCMenuItem item = (CCMenuItem) node;
			if (!item.visible() || !item.isEnabled()) continue;
			CGPoint p = item.convertTouchToNodeSpace(touch);
			CGSize s = item.contentSize();
			if (p.x >= 0 && p.y >= 0 && p.x < s.width && p.y < s.height) return item;
		}
		return null;
	}

	@Override
	public boolean ccTouchBegan(UITouch touch) {
		if (!visible()) return false;
		selectedItem = itemForTouch(touch);
		if (selectedItem == null) return false;
		selectedItem.selected();
		return true;
	}

	@Override
	public void ccTouchMoved(UITouch touch) {
		CCMenuItem item = itemForTouch(touch);
		if (item != selectedItem) {
			if (selectedItem != null) selectedItem.unselected();
			selectedItem = item;
			if (selectedItem != null) selectedItem.selected();
		}
	}

	@Override
	public void ccTouchEnded(UITouch touch) {
		if (selectedItem != null) {
			CCMenuItem item = selectedItem;
			selectedItem = null;
			item.unselected();
			if (itemForTouch(touch) == item) item.activate();
		}
	}

	@Override
	public void ccTouchCancelled(UITouch touch) {
		if (selectedItem != null) selectedItem.unselected();
		selectedItem = null;
	}
}
