package com.hg.dynamitefishing.extra;

import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCSprite;
import com.hg.dynamitefishing.weapons.Weapon;

/**
 * A menu item shown by images: normal, selected (while touched) and disabled. The images are only referenced,
 * never made children, so one sprite may serve several items. Its size is the normal image's.
 */
public class CCMenuItemImage extends CCMenuItem {
	/** The weapon of a HUD card. */
	public Weapon weapon;

	private CCSprite normalImage;
	private CCSprite selectedImage;
	private CCSprite disabledImage;

	public static CCMenuItemImage itemFromNormalSprite(CCSprite normal, CCSprite selected, Object target, String selector) {
		CCMenuItemImage item = new CCMenuItemImage();
		item.initFromNormalSprite(normal, selected, null, target, selector);
		return item;
	}

	public void initFromNormalSprite(CCSprite normal, CCSprite selected, CCSprite disabled, Object target, String selector) {
		normalImage = normal;
		selectedImage = selected;
		disabledImage = disabled;
		initWithTarget(target, selector);
		setContentSize(normal.contentSize());
	}

	/** The image shown now. */
	public CCSprite image() {
		if (!isEnabled() && disabledImage != null) return disabledImage;
		if (isSelected() && selectedImage != null) return selectedImage;
		return normalImage;
	}

	public void setOpacity(int opacity) {
		normalImage.setOpacity(opacity);
		if (selectedImage != null) selectedImage.setOpacity(opacity);
		if (disabledImage != null) disabledImage.setOpacity(opacity);
	}
}
