package com.hg.dynamitefishing.scenes;

import android.graphics.Paint.Align;
import android.view.KeyEvent;

import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCLayer;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.android.cocos2d.CCSprite;
import com.hg.dynamitefishing.Globals;
import com.hg.dynamitefishing.ImagesLoader;
import com.hg.dynamitefishing.Level;
import com.hg.dynamitefishing.LevelConfig;
import com.hg.dynamitefishing.Main;
import com.hg.dynamitefishing.extra.BackListener;
import com.hg.dynamitefishing.extra.BaseScene;
import com.hg.dynamitefishing.extra.CCLabel;
import com.hg.dynamitefishing.extra.CCMenu;
import com.hg.dynamitefishing.extra.CCMenuItemImage;
import com.hg.dynamitefishing.extra.CCMenuItemLabel;

import java.util.ArrayList;

/**
 * The career map (its frames come from ImagesLoader.loadMapImages): one item per level, named by
 * the level and tagged with its type, the bank, and the button that opens the options menu. A
 * level locked above Globals.curProgress does not start. Back returns to the menu.
 */
public class MapScene extends BaseScene {

	/** Hidden while the options menu is open; Main shows it again when the options menu closes. */
	public CCNode buttonMenu;

	public static CCScene scene() {
		CCScene scene = new MapScene();
		scene.init();
		return scene;
	}

	@Override
	public void init() {
		super.init();

		MapLayer layer = new MapLayer();
		layer.init();
		layer.setTag(LAYER_TAG);
		addChild(layer, 0);

		CCSprite bg = CCSprite.spriteWithSpriteFrameName("map_bg.png");
		bg.setPosition(Globals.getScreenW2(), Globals.getScreenH2());
		layer.addChild(bg, 0);

		ArrayList<CCMenuItem> levels = new ArrayList<CCMenuItem>();
		for (Level level : LevelConfig.sharedInstance().getAllLevels()) {
			CCLabel label = CCLabel.labelWithString(level.name, Globals.getScreenW2(), Align.CENTER, Globals.fontTypeMenu, Globals.fontsizeMenu);
			// Locked levels are greyed out.
			if (level.locked > Globals.curProgress) {
				label.setColor(128, 128, 128);
			} else {
				label.setColor(229, 219, 206);
			}
			CCMenuItemLabel item = CCMenuItemLabel.itemWithLabel(label, this, "startLevel");
			item.setTag(level.type);
			levels.add(item);
		}
		CCMenu levelMenu = CCMenu.menuWithItems(levels.toArray(new CCMenuItem[levels.size()]));
		levelMenu.alignItemsVertically();
		levelMenu.setPosition(Globals.getScreenW2(), Globals.getScreenH2());
		layer.addChild(levelMenu, 1);

		CCSprite bank = CCSprite.spriteWithSpriteFrameName("map_bank.png");
		CCMenuItemImage bankItem = CCMenuItemImage.itemFromNormalSprite(bank, bank, this, "openBank");
		bankItem.setPosition(Globals.getScreenW() - bank.contentSize().width, bank.contentSize().height);

		CCSprite options = CCSprite.spriteWithSpriteFrameName("map_menu.png");
		CCMenuItemImage optionsItem = CCMenuItemImage.itemFromNormalSprite(options, options, this, "openOptions");
		optionsItem.setPosition(options.contentSize().width, Globals.getScreenH() - options.contentSize().height);
		buttonMenu = optionsItem;

		CCMenu buttons = CCMenu.menuWithItems(bankItem, optionsItem);
		buttons.setPosition(0, 0);
		layer.addChild(buttons, 1);
	}

	@Override
	public void onEnter() {
		Globals.homeScene = this;

		// As MenuScene does: the audio bundle fades the running loop out and the map's loop in.
		Globals.nextLoop = "map_loop";
		Globals.audiobundle.fadeIn = false;
		CCScheduler.sharedScheduler().scheduleSelector("fadeOutAndIn", Globals.audiobundle, 0.1f, false);

		super.onEnter();
	}

	@Override
	public void onExit() {
		if (Globals.homeScene == this) Globals.homeScene = null;
		super.onExit();
	}

	/** The sender's tag is the level type. */
	public void startLevel(Object sender) {
		Level level = new Level(((CCNode) sender).tag());
		if (level.locked > Globals.curProgress) return;

		Globals.curLevel = level;
		Main.instance.setIngameLoaderVisibility(true);
		ImagesLoader.loadGameImages();
		CCDirector.sharedDirector().replaceScene(GameScene.scene());
		Main.instance.setIngameLoaderVisibility(false);
	}

	public void openBank(Object sender) {
		CCDirector.sharedDirector().replaceScene(BankScene.scene());
	}

	public void openOptions(Object sender) {
		buttonMenu.setVisible(false);
		Main.instance.openOptionsMenu();
	}

	/** The map's layer: back leaves the map for the menu. */
	public static class MapLayer extends CCLayer implements BackListener {

		public void onBackKey() {
			CCDirector.sharedDirector().replaceScene(MenuScene.scene());
		}

		public void ccKeyEvent(KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				onBackKey();
			}
		}
	}
}
