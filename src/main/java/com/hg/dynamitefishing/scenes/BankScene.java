package com.hg.dynamitefishing.scenes;

import android.view.KeyEvent;

import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCLayer;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.android.cocos2d.CCSprite;
import com.hg.dynamitefishing.Globals;
import com.hg.dynamitefishing.Main;
import com.hg.dynamitefishing.dlc.DlcItem;
import com.hg.dynamitefishing.dlc.DlcItemNode;
import com.hg.dynamitefishing.dlc.SponsorPayItem;
import com.hg.dynamitefishing.extra.BackListener;
import com.hg.dynamitefishing.extra.BaseScene;
import com.hg.dynamitefishing.extra.CCLabel;
import com.hg.dynamitefishing.extra.CCMenu;

import java.util.ArrayList;

/**
 * The bank (reached from the map, whose sheet holds its background): the cash balance and one
 * DlcItemNode per available item; where billing is off (Main.isIapAllowed), only the items that
 * need none (the offer wall's SponsorPayItem). A node requests its purchase; Main's purchase
 * observer credits a paid one and calls updateCash. Back returns to the map.
 */
public class BankScene extends BaseScene {

	CCLabel cashLabel;

	public static CCScene scene() {
		CCScene scene = new BankScene();
		scene.init();
		return scene;
	}

	@Override
	public void init() {
		super.init();

		BankLayer layer = new BankLayer();
		layer.init();
		layer.setTag(LAYER_TAG);
		addChild(layer, 0);

		CCSprite bg = CCSprite.spriteWithSpriteFrameName("bank_bg.png");
		bg.setPosition(Globals.getScreenW2(), Globals.getScreenH2());
		layer.addChild(bg, 0);

		cashLabel = CCLabel.labelWithString("", Globals.fontTypeNumbers, 20);
		cashLabel.setAnchorPoint(0.5f, 1);
		cashLabel.setPosition(Globals.getScreenW2(), Globals.getScreenH() - 10);
		layer.addChild(cashLabel, 1);
		updateCash();

		ArrayList<CCMenuItem> nodes = new ArrayList<CCMenuItem>();
		for (DlcItem item : DlcItem.availableItems()) {
			if (!Main.getInstance().isIapAllowed() && !(item instanceof SponsorPayItem)) {
				continue;
			}
			DlcItemNode node = DlcItemNode.createWithDlcItem(item);
			node.setScene(this);
			nodes.add(node);
		}
		CCMenu menu = CCMenu.menuWithItems(nodes.toArray(new CCMenuItem[nodes.size()]));
		menu.alignItemsVertically();
		menu.setPosition(Globals.getScreenW2(), Globals.getScreenH2());
		layer.addChild(menu, 1);
	}

	@Override
	public void onEnter() {
		// As MenuScene does: the audio bundle fades the running loop out and the bank's loop in.
		Globals.nextLoop = "bank_loop";
		Globals.audiobundle.fadeIn = false;
		CCScheduler.sharedScheduler().scheduleSelector("fadeOutAndIn", Globals.audiobundle, 0.1f, false);

		super.onEnter();
	}

	/** A node has requested its purchase; the answer comes later, to the node. */
	public void onBuyClicked() {
	}

	public void updateCash() {
		cashLabel.setString("$ " + Globals.cash);
	}

	/** The bank's layer: back returns to the map. */
	public static class BankLayer extends CCLayer implements BackListener {

		public void onBackKey() {
			CCDirector.sharedDirector().replaceScene(MapScene.scene());
		}

		public void ccKeyEvent(KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				onBackKey();
			}
		}
	}
}
