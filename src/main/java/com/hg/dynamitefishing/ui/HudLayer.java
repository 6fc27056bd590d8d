/*
 * Draws the HUD: a clock whose two hands turn from the global game time, and a card hand of owned
 * weapons. Tapping the collapsed hand (showWeapons) rebuilds one card per weapon with a positive
 * count and fans them out; tapping a card (selectWeapons) equips that weapon on the first boat's
 * redneck and collapses the fan through fadeOutWeapons. Collapsing rebuilds the cardhand item so
 * it shows lastUsedCard, and current is kept in step with the cards in the menu. With
 * Config.KEY_CONTROL, a cursor and button hints are added, and update shows or hides the cursor as
 * a hardware keyboard or navigation control appears or goes away.
 */
package com.hg.dynamitefishing.ui;

import android.content.res.Configuration;

import com.hg.android.CoreGraphics.CGGeometry;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCAction;
import com.hg.android.cocos2d.CCActionEase;
import com.hg.android.cocos2d.CCActionInstant;
import com.hg.android.cocos2d.CCActionInterval;
import com.hg.android.cocos2d.CCLayer;
import com.hg.android.cocos2d.CCMenuItem;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.android.cocos2d.CCTouchDelegateProtocol;
import com.hg.android.cocos2d.CCTypes;
import com.hg.android.cocos2d.support.CGPointExtension;
import com.hg.dynamitefishing.Config;
import com.hg.dynamitefishing.Globals;
import com.hg.dynamitefishing.Main;
import com.hg.dynamitefishing.actors.Redneck;
import com.hg.dynamitefishing.extra.CCLabel;
import com.hg.dynamitefishing.extra.CCMenu;
import com.hg.dynamitefishing.extra.CCMenuItemImage;
import com.hg.dynamitefishing.extra.Cursor;
import com.hg.dynamitefishing.weapons.Weapon;

import java.util.ArrayList;

public class HudLayer extends CCLayer implements CCTouchDelegateProtocol.CCTargetedTouchDelegate{


	/**
	 * Weapon cards now in the menu, in Globals.curWeapons order after sorting; showWeapons
	 * rebuilds it from scratch each time the fan opens.
	 */
	public ArrayList<CCMenuItemImage> current = new ArrayList<CCMenuItemImage>();

	public CCMenu menu;
	public CCMenuItemImage cardhand;
	public CCMenuItemImage clock;

	CCSprite card1;
	CCSprite card2;
	CCSprite watchHand1;
	CCSprite watchHand2;

	public CCSprite startButton;
	public CCSprite triangleButton;
	public Cursor cursor;
	/**
	 * Start at -1 so the first update always sees a change from the current configuration.
	 */
	private int lastKeyBoardFlag = -1;
	private int lastNavigationFlag = -1;

	public CCMenuItemImage lastUsedCard;
	public boolean curShowed = false;
	public boolean cardHandFan = false;
	public boolean reorderCards = false;

	public CCMenuItemImage addWeapon(Weapon w) {
		CCMenuItemImage mii = createCard(w);
		// New cards start centred just below the bottom edge, the same spot fadeOutWeapons slides
		// them back to.
		mii.setPosition(Globals.getScreenW2(), ResHandler.getScaledValue(-50f));
		current.add(mii);
		menu.addChild(mii);
		return mii;
	}

	public CCMenuItemImage createCard(Weapon w) {
		// Alternates the two backgrounds by how many cards the list already holds: the first card
		// gets card1, the second card2, and so on.
		CCMenuItemImage mii = CCMenuItemImage.itemFromNormalSprite(0 == (current.size() % 2) ? card1 : card2, 0 == (current.size() % 2) ? card1 : card2, this, "selectWeapons");
		mii.weapon = w;

		CCSprite weaponIcon = CCSprite.spriteWithSpriteFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(w.iconName + ".png"));
		weaponIcon.setPosition(mii.contentSize().width / 2.0f, mii.contentSize().height / 2.0f);
		weaponIcon.setAnchorPoint(0.5f, 0.5f);
		mii.addChild(weaponIcon);

		// A weapon missing from the map shows a count of 0 instead of unboxing null.
		int numWeapons = 0;
		if (Globals.curWeapons.get(w) != null) {
			numWeapons = Globals.curWeapons.get(w);
		}
		CCLabel numberOfItems = CCLabel.labelWithString("" + numWeapons, Globals.fontTypeNumbers, 15);
		numberOfItems.setColor(CCTypes.ccc3(0, 0, 0));
		numberOfItems.setAnchorPoint(0.5f, 0f);
		numberOfItems.setPosition(mii.contentSize().width / 2.0f, 4 * ResHandler.aspectScaleY);
		mii.addChild(numberOfItems);

		return mii;
	}

	@Override
	public void init() {
		super.init();

		CCSprite clockFace = CCSprite.spriteWithSpriteFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("clock.png"));
		clock = CCMenuItemImage.itemFromNormalSprite(clockFace, clockFace, Globals.gameScene, "onBackKey");
		clock.setAnchorPoint(0, 0);
		clock.setPosition(0, 0);
		clock.setScale(0.8f);

		// Folds the hour onto a 12-hour dial, e.g. 15 becomes 3; only one 12 is subtracted.
		float h2 = Globals.curTime;
		if (h2 > 12.0f) {
			h2 = h2 - 12.0f;
		}

		watchHand1 = CCSprite.spriteWithSpriteFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("watchhand_00.png"));
		watchHand1.setAnchorPoint(0.5f, 0f);
		watchHand1.setPosition(clock.contentSize().width / 2.0f, clock.contentSize().height / 2.0f);
		// Minute hand starts at the fraction of the current game hour already elapsed and turns
		// once every Config.HOUR_TIME seconds.
		watchHand1.setRotation((Globals.hourTimer / Config.HOUR_TIME) * 360.0f);
		watchHand1.runAction(CCAction.CCRepeatForever.actionWithAction(CCAction.CCRepeatForever.class, CCActionInterval.CCRotateBy.actionWithDuration(CCActionInterval.CCRotateBy.class, Config.HOUR_TIME, 360.0f)));
		clock.addChild(watchHand1, 10);

		watchHand2 = CCSprite.spriteWithSpriteFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("watchhand_01.png"));
		watchHand2.setAnchorPoint(0.5f, 0f);
		watchHand2.setPosition(clock.contentSize().width / 2.0f, clock.contentSize().height / 2.0f);
		// Hour hand: whole hours plus the elapsed fraction, over 12, e.g. 3.5 hours gives 105
		// degrees; it turns once per 300 seconds, a fixed value not taken from Config.HOUR_TIME.
		watchHand2.setRotation(((Globals.hourTimer / Config.HOUR_TIME + h2) / 12.0f) * 360.0f);
		watchHand2.runAction(CCAction.CCRepeatForever.actionWithAction(CCAction.CCRepeatForever.class, CCActionInterval.CCRotateBy.actionWithDuration(CCActionInterval.CCRotateBy.class, 300.0f, 360.0f)));
		clock.addChild(watchHand2, 10);

		curShowed = false;
		lastUsedCard = null;

		// Both backgrounds must exist before cardhand and the addWeapon loop below, since
		// createCard reads them.
		card1 = CCSprite.spriteWithSpriteFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("hud_card_01.png"));
		card2 = CCSprite.spriteWithSpriteFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("hud_card_02.png"));

		cardhand = CCMenuItemImage.itemFromNormalSprite(card1, card1, this, "showWeapons");
		card2.setAnchorPoint(0.5f, 0f);
		cardhand.addChild(card2, 1);
		cardhand.setAnchorPoint(0.5f, 0f);
		cardhand.setPosition(CGGeometry.CGPointMake(Globals.screen.width - ResHandler.getScaledValue(20f), ResHandler.getScaledValue(10f)));

		// The array ends in null as the item terminator; clock and cardhand are the first two menu
		// children and cards are appended after them.
		menu = CCMenu.menuWithItems(new CCMenuItem[]{clock, cardhand, null});
		menu.setPosition(CGGeometry.CGPointZero);
		menu.setIsTouchEnabled(true);

		addChild(menu);

		Globals.sortCurrentWeapons();
		int i = 0;
		// Unlike showWeapons, this adds a card for every weapon, even one with a count of 0; the
		// first becomes lastUsedCard.
		for (Weapon w : Globals.curWeapons.keySet()) {
			if (i == 0 && lastUsedCard == null) {
				lastUsedCard = addWeapon(w);
			} else {
				addWeapon(w);
			}
			i++;
		}

		if (this != null) {
			this.schedule("update");
		}

		if (Config.KEY_CONTROL) {
			cursor = Cursor.spriteWithSpriteFrameName("cursor.png");
			cursor.setMenu(menu);
			cursor.selectMenuElement(2);
			addChild(cursor, 101);
			
			startButton = CCSprite.spriteWithSpriteFrameName("psx_start.png");
			startButton.setAnchorPoint(0, 0);
			startButton.setScale(0.6f);
			startButton.setPosition(30 * ResHandler.aspectScaleX, 5 * ResHandler.aspectScaleY);
			addChild(startButton, 100);
			
			triangleButton = CCSprite.spriteWithSpriteFrameName("psx_triangle.png");
			triangleButton.setAnchorPoint(1, 0);
			triangleButton.setScale(0.5f);
			triangleButton.setPosition(Globals.screen.width - (cardhand.contentSize().width*0.8f), ResHandler.aspectScaleY * 5);
			addChild(triangleButton, 100);

		}
	}

	public void pauseClock() {

		watchHand1.pauseSchedulerAndActions();
		watchHand2.pauseSchedulerAndActions();
	}

	public void resumeClock() {
		watchHand1.resumeSchedulerAndActions();
		watchHand2.resumeSchedulerAndActions();
	}

	@Override
	public void update(float dt) {
		int keyboard = 0;
		int navigation = 0;

		if (Config.KEY_CONTROL) {
			if (cursor != null) {
				keyboard = Main.instance.getResources().getConfiguration().hardKeyboardHidden;
				navigation = Main.instance.getResources().getConfiguration().navigationHidden;
			} else {
				return;
			}

			if (keyboard != lastKeyBoardFlag || navigation != lastNavigationFlag) {

				// The saved flags change only on a move to NO or YES, so any other value is
				// checked again each frame; when a control appears, the cursor is shown only while
				// the fan is open.
				if ((keyboard != lastKeyBoardFlag && keyboard == Configuration.HARDKEYBOARDHIDDEN_NO)
						|| (navigation != lastNavigationFlag && navigation == Configuration.NAVIGATIONHIDDEN_NO)) {
					if (curShowed == true) {
						cursor.setVisible(true);
					}
					lastKeyBoardFlag = keyboard;
					lastNavigationFlag = navigation;
				} else if ((keyboard != lastKeyBoardFlag && keyboard == Configuration.HARDKEYBOARDHIDDEN_YES)
						|| (navigation != lastNavigationFlag && navigation == Configuration.NAVIGATIONHIDDEN_YES)) {
					cursor.setVisible(false);
					lastKeyBoardFlag = keyboard;
					lastNavigationFlag = navigation;
				}
			}
		}
	}

	public void selectWeapons(Object sender) {

		// The old weapon is deselected before setCurWeapon replaces it; only air-shoot weapons are
		// then remembered as lastWeapon.
		Globals.boats.get(0).red.curWeapon.deselect();
		Globals.boats.get(0).red.setCurWeapon(((CCMenuItemImage) sender).weapon.getType());

		if (Redneck.isAirShootWeapon(((CCMenuItemImage) sender).weapon.getType())) {
			Globals.boats.get(0).red.lastWeapon = ((CCMenuItemImage) sender).weapon;
		}

		Weapon.startRedneckIdleAnimation(((CCMenuItemImage) sender).weapon.getType());

		fadeOutWeapons((CCMenuItemImage) sender);
	}

	/**
	 * If the layer or cardhand is hidden or no weapons are owned, this only marks the fan as
	 * closed; otherwise it collapses an open fan or rebuilds and spreads the cards.
	 */
	public void showWeapons() {
		if (visible() && cardhand.visible() == true && !Globals.curWeapons.isEmpty()) {

			if (curShowed) {
				fadeOutWeapons(lastUsedCard);
			} else {
				if (Config.KEY_CONTROL) {
					cursor.selectMenuElement(1);
					cursor.setVisible(true);
				}

				// Removing from the back keeps the remaining indexes valid.
				for (int i = current.size() - 1; i >= 0; i--) {
					CCMenuItemImage mii = current.get(i);
					mii.unscheduleAllSelectors();
					current.remove(mii);
					menu.removeChild(mii, true);
					mii.removeAllChildrenWithCleanup(true);
				}

				// This also detaches clock and cardhand; only the clock is re-added here, and
				// cardhand returns through updateCardhand. Passing false skips cleanup, so the
				// clock keeps its hands' rotations.
				menu.removeAllChildrenWithCleanup(false);
				menu.addChild(clock);

				current.clear();

				Globals.sortCurrentWeapons();

				// Only weapons with a positive count get a card. lastUsedCard is set only when
				// null, so it may still be an item removed above; updateCardhand reads just its
				// weapon.
				int i = 0;
				for (Weapon w : Globals.curWeapons.keySet()) {
					if (Globals.curWeapons.get(w) > 0) {
						if (i == 0 && lastUsedCard == null) {
							lastUsedCard = addWeapon(w);
						} else {
							addWeapon(w);
						}
						i++;
					}
				}

				updateCardhand(lastUsedCard);

				// With 3 cards: offsetX = 45 + 1*10 = 55, r = 5, x = 55, y = -20, giving cards at
				// x 55, 0 and -55, angles 5, 0 and -5, and drops of 20, 0 and 20 below three
				// quarters of the screen height. From 4 cards up, offsetX stays 45.
				float offsetX = 45f + Math.max(4f - current.size(), 0) * 10f;
				float r = (current.size() / 2.0f - 0.5f) * 5.0f;
				float x = (current.size() / 2.0f - 0.5f) * offsetX;
				float y = (current.size() / 2.0f - 0.5f) * -20f;

				// The first card in the list ends rightmost; each next one sits offsetX further
				// left and is rotated 5 degrees less.
				for (CCMenuItemImage mii : current) {
					mii.stopAllActions();

					mii.runAction(CCActionEase.CCEaseBackOut.actionWithAction(CCActionEase.CCEaseBackOut.class, CCActionInterval.CCMoveTo.actionWithDuration(CCActionInterval.CCMoveTo.class, 0.5f, CGGeometry.CGPointMake(Globals.getScreenW2() + ResHandler.getScaledValue(x), Globals.getScreenH() * 3.0f / 4.0f - ResHandler.getScaledValue(Math.abs(y))))));
					mii.runAction(CCActionEase.CCEaseSineInOut.actionWithAction(CCActionEase.CCEaseSineInOut.class, CCActionInterval.CCRotateTo.actionWithDuration(CCActionInterval.CCRotateTo.class, 0.5f, r)));
					mii.setOpacity(255);

					// The cursor goes to the card's destination, not its current position, since
					// the move has only just started.
					if (Config.KEY_CONTROL && mii == cursor.getMenu().children().get(cursor.curMenuEntryID)) {
						cursor.setPosition(CGPointExtension.ccpAdd(CGPointExtension.ccp(Globals.getScreenW2() + ResHandler.getScaledValue(x), Globals.getScreenH() * 3.0f / 4.0f - ResHandler.getScaledValue(Math.abs(y))), CGPointExtension.ccp(menu.children().get(cursor.curMenuEntryID).contentSize().width / 4.0f + cursor.offsetX, cursor.offsetY)));

					}

					r += -5.0f;
					x += -offsetX;
					y += 20f;
				}

				curShowed = true;
				cardHandFan = true;

				// In tutorial state 4, once tutSolved2 is set, opening the fan hides both tutorial
				// arrows.
				if (Globals.tutorialLevel == true) {
					if (Globals.gameScene.tutState == 4) {
						if (Globals.gameScene.tutSolved2 == true) {
							Globals.gameScene.tutorialArrow.setVisible(false);
							Globals.gameScene.tutorialArrow2.setVisible(false);
						}

					}
				}

			}
		} else {
			curShowed = false;
		}

	}

	public void fadeOutWeapons(CCMenuItemImage sender) {

		if (Config.KEY_CONTROL) {
			cursor.setVisible(false);
		}

		// Collapsing in that same tutorial state, after the fan has been opened, marks tutSolved1.
		if (Globals.tutorialLevel == true) {
			if (Globals.gameScene.tutState == 4) {
				if (Globals.gameScene.tutSolved2 == true) {
					if (cardHandFan == true) {
						Globals.gameScene.tutSolved1 = true;
					}
				}
			}
		}

		updateCardhand(sender);

		// Every card rotates to the same angle, e.g. 5 degrees with three cards, since r is not
		// stepped in this loop.
		float r = (current.size() / 2.0f - 0.5f) * 5.0f;
		for (CCMenuItemImage mii : current) {
			mii.stopAllActions();

			// Each card's slide ends with its own fadeOutWeaponsFinished call, so that method runs
			// once per card.
			mii.runAction(CCActionInterval.CCSequence.actions(CCActionEase.CCEaseBackOut.actionWithAction(CCActionEase.CCEaseBackOut.class, CCActionInterval.CCMoveTo.actionWithDuration(CCActionInterval.CCMoveTo.class, 0.5f, CGGeometry.CGPointMake(Globals.getScreenW2(), ResHandler.getScaledValue(-50f)))), CCActionInstant.CCCallFunc.actionWithTarget(CCActionInstant.CCCallFunc.class, this, "fadeOutWeaponsFinished")));
			mii.runAction(CCActionEase.CCEaseSineInOut.actionWithAction(CCActionEase.CCEaseSineInOut.class, CCActionInterval.CCRotateTo.actionWithDuration(CCActionInterval.CCRotateTo.class, 0.5f, r)));
			mii.setOpacity(255);
		}

		curShowed = false;
	}

	public void fadeOutWeaponsFinished() {

		// The flag is cleared on the first of those calls, so a pending reorder reopens the fan
		// only once, with fresh cards and counts.
		if (reorderCards == true) {
			reorderCards = false;
			showWeapons();
		}
	}

	/**
	 * Acts only while the fan is open: showWeapons collapses it, and the first finished slide
	 * reopens it.
	 */
	public void reorderCards() {

		if (curShowed == true) {
			reorderCards = true;
			showWeapons();
		}
	}

	/**
	 * Replaces the collapsed hand item with a new one: a full card for mii's weapon, with icon and
	 * count, drawn on a card1 base and anchored at its bottom-right corner 5 scaled units from the
	 * screen corner. It reads only mii.weapon, so mii need not be in current, but it must not be
	 * null.
	 */
	public void updateCardhand(CCMenuItemImage mii) {
		lastUsedCard = mii;

		menu.removeChild(cardhand, true);
		CCMenuItemImage cardItem = createCard(mii.weapon);
		cardhand.removeAllChildrenWithCleanup(true);
		cardhand = CCMenuItemImage.itemFromNormalSprite(card1, card1, this, "showWeapons");
		cardItem.setAnchorPoint(0, 0);
		cardItem.setPosition(0, 0);
		cardhand.addChild(cardItem, 1);
		cardhand.setAnchorPoint(1f, 0f);
		cardhand.setPosition(CGGeometry.CGPointMake(Globals.screen.width - ResHandler.getScaledValue(5f), ResHandler.getScaledValue(5f)));

		menu.addChild(cardhand);
	}

	public void updateCardhand() {
		updateCardhand(lastUsedCard);
	}

	/**
	 * Returns a weapon type: the current weapon's if the map still holds a positive count for it,
	 * otherwise the first weapon with a positive count in map order, or -1 if there is none.
	 */
	public int nextWeapon() {

		Weapon we = Globals.boats.get(0).red.curWeapon;
		// Matching by type picks up the map's own key for the current weapon; if several match,
		// the last one wins.
		for (Weapon weap : Globals.curWeapons.keySet()) {
			if (weap.type == we.type) {
				we = weap;
			}
		}
		if (Globals.curWeapons.containsKey(we) == true) {

			if (Globals.curWeapons.get(we) > 0) {
				return we.getType();
			}
		}
		for (Weapon w : Globals.curWeapons.keySet()) {

			if (Globals.curWeapons.get(w) > 0) {
				return w.getType();

			}

		}

		return -1;
	}

	public void updateCardhand(int type) {
		// Goes through the game scene's hud layer rather than this; if no card of that type is in
		// current, nothing changes.
		for (CCMenuItemImage mii : Globals.gameScene.hudLayer.current) {
			if (mii.weapon.type == type) {
				Globals.gameScene.hudLayer.updateCardhand(mii);
				break;
			}
		}
	}

	@Override
	public void cleanup() {
		// The update schedule is stopped before the base cleanup runs.
		unscheduleUpdate();
		unscheduleAllSelectors();

		super.cleanup();
	}

}
