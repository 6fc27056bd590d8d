/*
 * Builds and runs the game's main menu scene: a layered backdrop, a looping flame, start buttons
 * that slide in, optional social buttons, and a recurring explosion that throws fish across the
 * background. When Globals.showWarning is set, a black layer with scrolling warning text covers
 * everything and menu touches stay off until hideWarning removes it. hideWarning, or init when
 * there is no warning, schedules "run", which drives the explosions, the key cursor's visibility
 * and the map loads requested through the public isLoading flags. onEnter registers the touch
 * delegate and onExit removes it and unschedules "run", so the two must stay paired.
 */
package com.hg.dynamitefishing.scenes;

import static com.hg.android.cocos2d.support.CGPointExtension.ccp;
import static com.hg.android.cocos2d.support.CGPointExtension.ccpAdd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.KeyEvent;

import com.hg.android.Configuration;
import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreGraphics.ResHandler;
import com.hg.android.cocos2d.CCAction;
import com.hg.android.cocos2d.CCAction.CCRepeatForever;
import com.hg.android.cocos2d.CCActionEase.CCEaseElasticOut;
import com.hg.android.cocos2d.CCActionEase.CCEaseSineIn;
import com.hg.android.cocos2d.CCActionEase.CCEaseSineOut;
import com.hg.android.cocos2d.CCActionInstant.CCCallFunc;
import com.hg.android.cocos2d.CCActionInstant.CCCallFuncN;
import com.hg.android.cocos2d.CCActionInterval.CCAnimate;
import com.hg.android.cocos2d.CCActionInterval.CCDelayTime;
import com.hg.android.cocos2d.CCActionInterval.CCMoveBy;
import com.hg.android.cocos2d.CCActionInterval.CCMoveTo;
import com.hg.android.cocos2d.CCActionInterval.CCScaleTo;
import com.hg.android.cocos2d.CCActionInterval.CCSequence;
import com.hg.android.cocos2d.CCActionInterval.CCSpawn;
import com.hg.android.cocos2d.CCAnimation;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCLayer;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCSpriteFrameCache;
import com.hg.android.cocos2d.CCTouchDelegateProtocol.CCTargetedTouchDelegate;
import com.hg.android.cocos2d.CCTouchDispatcher;
import com.hg.android.cocos2d.CCTypes;
import com.hg.android.cocos2d.CCTypes.ccColor3B;
import com.hg.android.cocos2d.CCTypes.ccColor4B;
import com.hg.android.cocos2d.support.UITouch;
import com.hg.android.mg.MoreGames;
import com.hg.dynamitefishing.Config;
import com.hg.dynamitefishing.Globals;
import com.hg.dynamitefishing.ImagesLoader;
import com.hg.dynamitefishing.Level;
import com.hg.dynamitefishing.Main;
import com.hg.dynamitefishing.R;
import com.hg.dynamitefishing.dlc.DlcItem;
import com.hg.dynamitefishing.extra.CCLabel;
import com.hg.dynamitefishing.extra.CCMenu;
import com.hg.dynamitefishing.extra.CCMenuItemImage;
import com.hg.dynamitefishing.extra.CCMenuItemLabel;
import com.hg.dynamitefishing.extra.Cursor;
import com.hg.dynamitefishing.hapticlayer.HapticLayer;
import com.hg.dynamitefishing.hapticlayer.HapticLayerPlayer;
import com.hg.dynamitefishing.ui.HGMoreGamesButton;

public class MenuScene extends CCScene implements CCTargetedTouchDelegate {

	/**
	 * Start at -1 so the first run tick sees both values as changed and sets the cursor's
	 * visibility from the device's real keyboard and navigation state.
	 */
	private int lastKeyBoardFlag = -1;
	private int lastNavigationFlag = -1;
	CCSprite fg;
	CCSprite fgLeft;

	CCSprite bg;
	CCSprite logo;
	CCSprite explosion;
	CCSprite fishy;

	CCSprite mb1;
	CCSprite mb2;
	CCSprite mb3;
	CCSprite mb4;

	CCAnimation fire;
	CCAction fireAction;
	HGMoreGamesButton mg;
	CCMenuItemLabel mgItem;

	CCMenu menu;
	CCMenu featureMenu;
	CCLayer.CCLayerColor cl;
	CCLabel warningHead;
	CCLabel warningBody;

	/**
	 * Counts down by frame time in run; at zero or below, an explosion fires and it resets to 5 to
	 * 8 seconds. It starts at 0, so the first run tick triggers an explosion at once.
	 */
	float explosionTimer;
	/**
	 * Seconds since init, accumulated by firstRun. It stops growing just past 5 but stays above
	 * the 0.5 second threshold that lets a tap or centre press dismiss the warning.
	 */
	float lifetime;

	Cursor cursor;

	CCMenuItemImage								faceBookItem;
	CCMenuItemImage								twitterItem;

	CGPoint												faceBookItemDefaultPos;
	CGPoint												mgItemDefaultPos;

	/**
	 * Set outside this class; run polls these flags each tick and handles at most one per tick, in
	 * the order coast, horror, mountain, ocean, river, toxic.
	 */
	public boolean isLoadingCoast = false;
	public boolean isLoadingHorror = false;
	public boolean isLoadingMountain = false;
	public boolean isLoadingOcean = false;
	public boolean isLoadingRiver = false;
	public boolean isLoadingToxic = false;
	
	/**
	 * init is not called by the constructor, so scenes must be built through this method to get
	 * their children and schedules.
	 */
	public static CCScene scene() {
		CCScene scene = new MenuScene();
		scene.init();
		return scene;
	}

	/**
	 * Sets up the sprite layers by z order (bg 4, fg 5, fgLeft 6, logo and menu 10, feature menu
	 * 11, flame 30, warning layer 100). "run" is scheduled only when no warning is shown, so
	 * explosions and map loads wait for hideWarning.
	 */
	@Override
	public void init() {
		super.init();

		// Called for its side effect of making sure the shared haptic instance exists before
		// vibraExplosion uses it.
		HapticLayer.sharedInstance();

		Main.getInstance().trackPageView("game/menu", false);

		if (Main.getInstance().hasSponsorPay()) Main.getInstance().checkSponsorPay();

		// Drives the lifetime counter used to ignore warning dismissal during the first half
		// second.
		this.schedule("firstRun");
		Globals.loadGameDay();
		Globals.isIngame = false;

		explosionTimer = 0.0f;

		// Create the BG
		fg = CCSprite.spriteWithFile("images/menu/menu_fg_rt.png");
		// Anchored at the bottom-right corner, so the foreground hugs the right screen edge at any
		// width; only the vertical aspect scale is used, keeping the image's proportions.
		fg.setAnchorPoint(1, 0);
		fg.setPosition(Globals.getScreenW(), 0);
		fg.setScaleX(ResHandler.aspectScaleY);
		fg.setScaleY(ResHandler.aspectScaleY);
		this.addChild(fg, 5);

		fgLeft = CCSprite.spriteWithFile("images/menu/menu_fg_lft.png");
		fgLeft.setAnchorPoint(1, 0);
		// Ends the left piece a quarter of the scaled right piece's width in from that piece's
		// left edge, so the two overlap. Example: screen 800, fg width 400 at scale 1 gives x =
		// 800 - 300 = 500.
		fgLeft.setPosition((Globals.getScreenW() - (fg.contentSize().width * fg.scaleX() * 0.75f)), 0);
		// Stretches the piece so its width equals its right edge's x, filling from x = 0. With x =
		// 500 and a 250 wide image, scaleX is 2.
		fgLeft.setScaleX(fgLeft.position.x / fgLeft.contentSize().width);
		fgLeft.setScaleY(ResHandler.aspectScaleY);
		this.addChild(fgLeft, 6);

		bg = CCSprite.spriteWithSpriteFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_bg.png"));
		bg.setAnchorPoint(1, 0);
		bg.setPosition(Globals.getScreenW(), 0);
		bg.setScaleX(ResHandler.aspectScaleY);
		bg.setScaleY(ResHandler.aspectScaleY);
		this.addChild(bg, 4);

		logo = CCSprite.spriteWithSpriteFrameName("menu_logo.png");
		// Anchor near the top, so positioning at screen height leaves the logo hanging down from
		// the top edge, a quarter of the way across.
		logo.setAnchorPoint(0.5f, 0.9f);
		logo.setPosition(Globals.getScreenW() / 4, Globals.getScreenH());
		logo.setScaleX(ResHandler.aspectScaleY);
		logo.setScaleY(ResHandler.aspectScaleY);
		this.addChild(logo, 10);

		makeMenu();

		CCSprite flame = CCSprite.spriteWithSpriteFrameName("menu_flame_00.png");
		flame.setAnchorPoint(1, 0);
		// Offsets are in design units multiplied by the vertical aspect scale, so the flame stays
		// in place over the scaled background.
		flame.setPosition(Globals.getScreenW() - (170 * ResHandler.aspectScaleY), 155 * ResHandler.aspectScaleY);
		this.addChild(flame, 30);


		// Four frames, menu_flame_00 to menu_flame_03, shown 0.1 s each; the repeat-forever
		// wrapper loops them for the scene's life.
		fire = CCAnimation.animationWithName(CCAnimation.class, "fireAni", 0.1f);

		for (int i = 0; i < 4; i++) {
			fire.addFrame(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName("menu_flame_0" + i + ".png"));
		}

		fireAction = CCRepeatForever.actionWithAction(CCRepeatForever.class, CCAnimate.actionWithAnimation(CCAnimate.class, fire, false));
		flame.runAction(fireAction);

		// The opaque layer hides the menu. The header starts at the bottom centre with its
		// baseline on y = 0, and the body hangs below it as the header's child, so moving the
		// header in onEnter carries both.
		if (Globals.showWarning) {
			this.cl = new CCLayer.CCLayerColor();
			this.cl.initWithColor(new ccColor4B(0, 0, 0, 255));
			this.addChild(cl, 100);

			warningHead = CCLabel.labelWithString(ResHandler.getString(R.string.T_GAME_WARNING_HEADER), Globals.getScreenW2(), Align.CENTER,
					Typeface.DEFAULT_BOLD, 25);
			warningHead.setColor(new ccColor3B(255, 0, 0));
			warningHead.setAnchorPoint(0.5f, 0);
			warningHead.setPosition(Globals.getScreenW2(), 0);

			warningBody = CCLabel.labelWithString(ResHandler.getString(R.string.T_GAME_WARNING_TEXT), Globals.getScreenW2() * 1.2f, Align.CENTER,
					Typeface.DEFAULT_BOLD, 20);
			warningBody.setAnchorPoint(0.5f, 1f);
			// Half the header's width centres the body under it, because positions of children are
			// in the header's own coordinates.
			warningBody.setPosition(warningHead.contentSize().width / 2, 0);

			this.cl.addChild(warningHead, 1);
			warningHead.addChild(warningBody, 1);
		} else {
			this.schedule("run");
		}
	}

	/**
	 * Centres the shared button sprite of that index on the item and returns it. Indices 1 to 3
	 * pick mb1 to mb3; any other value, including 0 or negatives, gets mb4. Each sprite is a
	 * single field, so each index can back only one item at a time.
	 */
	public CCSprite getMenuButton(int i, CCMenuItemLabel item) {
		CCSprite button;
		switch (i) {
		case 1:
			mb1.setPosition(item.contentSize().width / 2, item.contentSize().height / 2);
			button = mb1;

			break;
		case 2:
			mb2.setPosition(item.contentSize().width / 2, item.contentSize().height / 2);
			button = mb2;

			break;

		case 3:
			mb3.setPosition(item.contentSize().width / 2, item.contentSize().height / 2);
			button = mb3;

			break;
		default:
			mb4.setPosition(item.contentSize().width / 2, item.contentSize().height / 2);
			button = mb4;
			break;
		}
		return button;
	}

	/**
	 * Builds the main menu and the optional social menu and starts the slide-in. Must run after bg
	 * exists and before any code that uses menu or cursor, such as onEnter and the key handlers.
	 */
	public void makeMenu() {
		mb1 = CCSprite.spriteWithSpriteFrameName("menu_button_01.png");
		mb1.setScaleX(ResHandler.aspectScaleX);
		mb1.setScaleY(ResHandler.aspectScaleY);

		mb2 = CCSprite.spriteWithSpriteFrameName("menu_button_02.png");
		mb2.setScaleX(ResHandler.aspectScaleX);
		mb2.setScaleY(ResHandler.aspectScaleY);

		mb3 = CCSprite.spriteWithSpriteFrameName("menu_button_03.png");
		mb3.setScaleX(ResHandler.aspectScaleX);
		mb3.setScaleY(ResHandler.aspectScaleY);

		mb4 = CCSprite.spriteWithSpriteFrameName("menu_button_04.png");
		mb4.setScaleX(ResHandler.aspectScaleX);
		mb4.setScaleY(ResHandler.aspectScaleY);

		// Counts items as they are added so each takes the next button sprite: start gets 1,
		// career 2 and the optional market item 3.
		int menuCount = 1;

		float maxMenuSize = Globals.getScreenW2();
		int menufontSize=Globals.fontsizeMenu;

		//quick game button
		CCLabel label1 = CCLabel.labelWithString(ResHandler.getString(R.string.T_MENU_START), maxMenuSize, Align.CENTER,Globals.fontTypeMenu, menufontSize);
		label1.setColor(CCTypes.ccc3(0, 0, 0));
		CCMenuItemLabel item1 = CCMenuItemLabel.itemWithLabel(label1, this, "quickGame");
		CCSprite button = getMenuButton(menuCount, item1);
		item1.addChild(button, -1);
		menuCount++;

		// Career game button
		CCLabel label2 = CCLabel.labelWithString(ResHandler.getString(R.string.T_MENU_CAREER), maxMenuSize, Align.CENTER, Globals.fontTypeMenu, menufontSize);
		label2.setColor(CCTypes.ccc3(229, 219, 206));
		CCMenuItemLabel item2 = CCMenuItemLabel.itemWithLabel(label2, this, "startGame");
		button = getMenuButton(menuCount, item2);
		item2.addChild(button, -1);
		menuCount++;

		// Market Game button
		CCMenuItemLabel item5 = null;
		// The market item appears only in the free build with purchases allowed, and then only if
		// a purchase can be shown or ads have not yet been removed. Otherwise item5 stays null.
		if (Config.FREE_VERSION && Main.getInstance().isIapAllowed() && (Main.getInstance().canDisplayPurchaseIap() || !Globals.hasRemovedAds)) {
			CCLabel label5 = CCLabel.labelWithString(ResHandler.getString(R.string.T_MARKET_NOADS), maxMenuSize, Align.CENTER, Globals.fontTypeMenu, menufontSize);
			label5.setColor(CCTypes.ccc3(229, 219, 206));
			item5 = CCMenuItemLabel.itemWithLabel(label5, this, "buyme");
			button = getMenuButton(menuCount, item5);
			item5.addChild(button, -1);
			menuCount++;
		}


		this.menu = CCMenu.menuWithItems(item1, item2, item5);

		this.menu.alignItemsVertically();

		CCNode prev = null;
		// Keeps the first item where alignItemsVertically put it and places each later one 0.6
		// button heights below the one before. Example: a 100 unit button height gives 60 units
		// between rows.
		for (CCNode node : this.menu.children()) {
			if (prev == null) {
				node.setPosition(node.position.x, node.position.y);
			} else {

				node.setPosition(node.position.x, prev.position.y - (mb2.contentSize().height * 0.6f));
			}

			prev = node;
		}

		// Puts the menu's origin at 27.5% of the screen width and a third of the way up.
		this.menu.setPosition(Globals.getScreenW2() * 0.55f, Globals.getScreenH() / 3.0f);		

		if (Configuration.getFeature("facebook") != null) {

			CCSprite faceBook = CCSprite.spriteWithSpriteFrameName("but_facebook.png");

			faceBookItem = CCMenuItemImage.itemFromNormalSprite(faceBook, faceBook, this, "onFacebook");
			faceBookItem.setAnchorPoint(1, 0);

			// The feature menu sits at (0, 0), so item positions are screen coordinates:
			// bottom-right corner with a 5 unit margin.
			faceBookItem.setPosition(ccp(Globals.getScreenW() - 5, 5));

			this.featureMenu = CCMenu.menuWithItems(faceBookItem);
			this.featureMenu.setPosition(0, 0);

			this.addChild(featureMenu, 11);
		}

		if (Configuration.getFeature("twitter") != null) {

			CCSprite twitter = CCSprite.spriteWithSpriteFrameName("but_twitter.png");

			this.twitterItem = CCMenuItemImage.itemFromNormalSprite(twitter, twitter, this, "onTwitter");

			this.twitterItem.setAnchorPoint(1, 0);

			// With both social buttons, the second is stacked above the first with a 10 unit gap
			// and joins the existing feature menu. Alone, it takes the corner slot and builds the
			// feature menu itself.
			if (Configuration.getFeature("facebook") != null) {
				this.twitterItem.setPosition(ccp(Globals.getScreenW() - 5, faceBookItem.contentSize().height + 10));

				this.featureMenu.addChild(twitterItem);
			} else {
				this.twitterItem.setPosition(ccp(Globals.getScreenW() - 5, 5));

				this.featureMenu = CCMenu.menuWithItems(this.twitterItem);
				this.featureMenu.setPosition(0, 0);

				this.addChild(featureMenu, 11);
			}

		}

		// The cursor is tied to the main menu first; the D-pad handlers later switch it between
		// the main and feature menus.
		if (Config.KEY_CONTROL) {
			cursor = Cursor.spriteWithSpriteFrameName("cursor.png");
			cursor.setMenu(this.menu);
			this.addChild(cursor, 100);
		}


		CGSize winSize = CCDirector.sharedDirector().winSize();

		int i = 0;

		final CGPoint dstPoint = new CGPoint();
		for (CCNode node : this.menu.children()) {
			dstPoint.set(node.position);
			int transitionSpeed = 50;
			// Each item starts a quarter screen width plus 50 units to the side, alternating: even
			// indices on the left, odd on the right. Example: width 800 gives 250, so item 0
			// starts 250 left and item 1 starts 250 right.
			int offset = (int) (winSize.width / 4 + transitionSpeed);
			if (i % 2 == 0) offset = -offset;

			node.setPosition(dstPoint.x + offset, dstPoint.y);
			// Relative move over 2 seconds with an elastic ease-out, period 0.35, so the items
			// overshoot and settle.
			CCAction itemAction = CCEaseElasticOut.actionWithAction(CCEaseElasticOut.class,
					CCMoveBy.actionWithDuration(CCMoveBy.class, 2f, ccp(dstPoint.x - offset, dstPoint.y * 0.6f)), 0.35f);
			node.runAction(itemAction);

			//Cursor placement on the selected entry
			if (Config.KEY_CONTROL) {
				// Puts the cursor beside the currently selected entry: the move vector plus the
				// menu origin plus the item's start position, shifted right by a quarter of the
				// item's width.
				if (node == this.menu.children().get(cursor.curMenuEntryID)) {
					cursor.setPosition(ccpAdd(ccp(dstPoint.x - offset, dstPoint.y * 0.6f),
							ccpAdd(ccpAdd(this.menu.position, node.position), ccp(node.contentSize().width / 4, 0))));
				}
			}

			i++;

		}
		this.addChild(this.menu, 10);
	}

	/**
	 * The CCScene enters the director. This can happen for one of two reasons:
	 *
	 * a) either when director replaces this scene with another.
	 *
	 * b) when director runs this scene as a replacement for a scene that was
	 * previously active.
	 *
	 * Your subclass of CCScene should override this method and call super at the
	 * end.
	 */


	@Override
	public void onEnter() {

		// Priority 1, not swallowing, so touches still reach other handlers after ccTouchBegan
		// looks at them.
		CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, 1, false);

		// With the warning, the menu loop starts directly. Otherwise the next loop is queued and
		// the audio bundle's fadeOutAndIn runs every 0.1 s to switch over.
		if (Globals.showWarning) {
			Globals.audiobundle.playLoop("menu_loop", false);
		} else {
			Globals.nextLoop = "menu_loop";
			Globals.audiobundle.fadeIn = false;
			CCScheduler.sharedScheduler().scheduleSelector("fadeOutAndIn", Globals.audiobundle, 0.1f, false);
		}

		if (Globals.showWarning) {
			menu.setIsTouchEnabled(false);

			// Scrolls the header, and the body with it, until both clear the top edge: 10 s on
			// low-performance devices, 15 s otherwise. hideWarning is then called if the user has
			// not already dismissed it.
			this.warningHead.runAction(CCSequence.actions(
					CCMoveTo.actionWithDuration(CCMoveTo.class, Config.LOW_PERFORMANCE ? 10.0f : 15.0f, ccp(Globals.getScreenW2(), Globals.getScreenH()
							+ warningBody.contentSize().height + warningHead.contentSize().height)), CCCallFunc.actionWithTarget(CCCallFunc.class, this,
							"hideWarning")));
		}

		Globals.hasGameStarted = true;

		super.onEnter();
	}

	/**
	 * Removes the warning and turns the menu on. Called from the end of the scroll, a tap, the
	 * centre key or the back key; the showWarning checks in those callers keep it from running
	 * twice.
	 */
	public void hideWarning() {
		// Stopping the header's actions cancels its pending hideWarning callback, so a manual
		// dismissal does not remove the layer or schedule "run" a second time.
		this.warningHead.stopAllActions();
		this.warningBody.stopAllActions();
		this.cl.removeFromParentAndCleanup(true);
		Globals.showWarning = false;
		menu.setIsTouchEnabled(true);

		this.schedule("run");
	}


	/**
	 * Posted to the Android UI thread because the options menu must be opened there, not from the
	 * thread that runs the scene callbacks.
	 */
	public void startOptions() {
		Main.instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Main.instance.openOptionsMenu();
			}
		});
	}

	/**
	 * The CCScene did enter
	 */

	@Override
	public void onEnterTransitionDidFinish() {		
		super.onEnterTransitionDidFinish();
	}

	/**
	 * CCScene exits the director
	 */
	@Override
	public void onExit() {
		// Undoes onEnter's registration and stops the "run" loop, so a replaced menu scene no
		// longer explodes or loads maps.
		CCTouchDispatcher.sharedDispatcher().removeDelegate(this);

		this.unschedule("run");
		super.onExit();
	}

	public void quickGame(Object sender) {
		Globals.startLevelAtomatic(this);

	}

	/**
	 * Outside the tutorial it opens the map scene with map images loaded. In the tutorial it
	 * builds level 1 and goes straight to the game, but only if that level is unlocked by current
	 * progress and at least one weapon is owned; otherwise nothing happens.
	 */
	public void startGame(Object sender) {
		if (Globals.tutorialLevel == false) {
			Main.instance.setIngameLoaderVisibility(true);
			ImagesLoader.loadMapImages();
			CCDirector.sharedDirector().replaceScene(MapScene.scene());
			Main.instance.setIngameLoaderVisibility(false);
		} else {
			Globals.curLevel = new Level(1);
			if (Globals.curLevel.locked <= Globals.curProgress) {
				if (Globals.curWeapons.size() > 0) {
					Main.instance.setIngameLoaderVisibility(true);
					ImagesLoader.loadGameImages();
					CCDirector.sharedDirector().replaceScene(GameScene.scene());
					Main.instance.setIngameLoaderVisibility(false);
				}
			}
		}

	}

	/**
	 * The dt argument is unused; run passes 0. The explosion sprite is a child of bg, so its
	 * position is in the background's local coordinates.
	 */
	public void menuExplosion(float dt) {		
		explosion = CCSprite.spriteWithSpriteFrameName("menu_explosion.png");

		this.explosion.setAnchorPoint(0.5f, 0.5f);
		// x falls between 0.4 and 0.9 of the background's width, and y between 0.4 and 1.0 of half
		// the screen height.
		this.explosion.setPosition((int) (bg.contentSize().width * 0.9f - Math.random() * bg.contentSize().width / 2),
				(int) (Globals.getScreenH2() - Math.random() * Globals.getScreenH2() * 0.6f));
		this.explosion.setVisible(true);
		this.explosion.setScale(0.3f);
		this.bg.addChild(this.explosion, 1);

		Globals.audiobundle.playSound(R.raw.fx_big_explosion);

		// The spawn runs its parts at once: the 0.2 s scale-up from 0.3, a 0.1 s delay, the
		// vibration and twenty rainFishes calls, so all fish launch together. hideExplosion
		// follows when the scale finishes.
		CCSequence sequence = CCSequence.actions(CCSpawn.actions(CCScaleTo.actionWithDuration(CCScaleTo.class, 0.2f, 1f),
				CCDelayTime.actionWithDuration(CCDelayTime.class, 0.1f), CCCallFunc.actionWithTarget(CCCallFunc.class, this, "vibraExplosion"),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "rainFishes"),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "rainFishes"),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "rainFishes"),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "rainFishes"),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "rainFishes"),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "rainFishes"),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "rainFishes"),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "rainFishes"),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "rainFishes"),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "rainFishes"),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "rainFishes"),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "rainFishes"),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "rainFishes"),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "rainFishes"),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "rainFishes"),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "rainFishes"),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "rainFishes"),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "rainFishes"),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "rainFishes"),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "rainFishes")),
				CCCallFunc.actionWithTarget(CCCallFunc.class, this, "hideExplosion"));
		explosion.runAction(sequence);
	}

	/**
	 * Acts on the latest explosion in the field; explosions come at least 5 s apart and each is
	 * removed after about 0.2 s, so the field still points at the sprite to remove.
	 */
	public void hideExplosion() {
		this.explosion.setVisible(false);
		this.explosion.removeFromParentAndCleanup(true);
	}

	/**
	 * Launches one fish from the bottom of the background. The fishy field is overwritten on every
	 * call, so each fish removes itself through the node that killFishy receives rather than
	 * through the field.
	 */
	public void rainFishes() {
		// Picks menu_fish_01, _02 or _03 at random.
		fishy = CCSprite.spriteWithSpriteFrameName("menu_fish_0" + (1 + Globals.rand.nextInt(3)) + ".png");

		this.fishy.setAnchorPoint(1, 0);
		this.bg.addChild(fishy, 2);
		// With the bottom-right anchor, x ranges from 0.2 to 1.0 of the background's width.
		this.fishy.setPosition((int) (bg.contentSize().width - Math.random() * bg.contentSize().width * 0.8f), 0);
		this.fishy.setRotation((float) (360.0f * Math.random()));

		// Rises with sine-out over 1 to 1.2 s to between 0.7 and 1.2 of the background's height,
		// falls a full background height with sine-in over 0.9 s, then is removed.
		fishy.runAction(CCSequence.actions(
				CCEaseSineOut.actionWithAction(CCEaseSineOut.class, CCMoveTo.actionWithDuration(CCMoveTo.class, (float) (1 + Math.random() * 0.2f),
						ccp(fishy.position.x, (int) (bg.contentSize().height * 0.7f + Math.random() * bg.contentSize().height / 2)))),
				CCEaseSineIn.actionWithAction(CCEaseSineIn.class, CCMoveBy.actionWithDuration(CCMoveBy.class, 0.9f, ccp(0, -bg.contentSize().height))),
				CCCallFuncN.actionWithTarget(CCCallFuncN.class, this, "killFishy"),
				null
				));
	}


	public void killFishy(CCNode node) {
		node.removeFromParentAndCleanup(true);
	}

	public void vibraExplosion() {
		HapticLayerPlayer.createWithEffectId(81, 0, 0.0f).play();
	}

	/**
	 * Per-frame loop, active only once no warning is shown: explosion timing, cursor visibility
	 * from the keyboard and navigation state, then at most one requested map load.
	 */
	public void run(float dt) {
		//Random Fishes
		explosionTimer -= dt;
		if (explosionTimer <= 0f) {
			// Example: nextInt(4) gives 0 to 3, so the next explosion comes 5 to 8 seconds later.
			explosionTimer = 5f + Globals.rand.nextInt(4);
			menuExplosion(0.0f);
		}

		if (Config.KEY_CONTROL && (this.cursor != null)) {
			int hardkeyboardHidden = Main.instance.getResources().getConfiguration().hardKeyboardHidden;
			int navigationHidden = Main.instance.getResources().getConfiguration().navigationHidden;

			// The stored flags change only when the new value is exactly one of the "no" or "yes"
			// constants; any other value leaves them as they were, so the check repeats on every
			// tick.
			if ((hardkeyboardHidden != lastKeyBoardFlag) || (navigationHidden != lastNavigationFlag)) {

				//if a kbd is opened it becomes visible, too
				if ((hardkeyboardHidden != lastKeyBoardFlag) && hardkeyboardHidden == android.content.res.Configuration.HARDKEYBOARDHIDDEN_NO || navigationHidden != lastNavigationFlag && navigationHidden == android.content.res.Configuration.NAVIGATIONHIDDEN_NO) {
					cursor.setVisible(true);
					lastKeyBoardFlag = hardkeyboardHidden;
					lastNavigationFlag = navigationHidden;
				}
				//if a kbd is closed it becomes invisible, too
				else if ((hardkeyboardHidden != lastKeyBoardFlag) && hardkeyboardHidden == android.content.res.Configuration.HARDKEYBOARDHIDDEN_YES || navigationHidden != lastNavigationFlag && navigationHidden == android.content.res.Configuration.NAVIGATIONHIDDEN_YES) {
					cursor.setVisible(false);
					lastKeyBoardFlag = hardkeyboardHidden;
					lastNavigationFlag = navigationHidden;
				}
			}	
		}

		// Load the map requested through one of the isLoading flags
		if (this.isLoadingCoast) {
			this.isLoadingCoast = false;
			Globals.curLevel = new Level(4);
			Main.instance.setIngameLoaderVisibility(true);
			ImagesLoader.loadMapCoast();
			CCDirector.sharedDirector().replaceScene(GameScene.scene());
			Main.instance.setIngameLoaderVisibility(false);

		} else if (this.isLoadingHorror) {
			this.isLoadingHorror = false;
			Globals.curLevel = new Level(5);
			Main.instance.setIngameLoaderVisibility(true);
			ImagesLoader.loadMapHorror();
			CCDirector.sharedDirector().replaceScene(GameScene.scene());
			Main.instance.setIngameLoaderVisibility(false);
		} else if (this.isLoadingMountain) {
			this.isLoadingMountain = false;
			Globals.curLevel = new Level(1);
			Main.instance.setIngameLoaderVisibility(true);
			ImagesLoader.loadMapMountain();
			CCDirector.sharedDirector().replaceScene(GameScene.scene());
			Main.instance.setIngameLoaderVisibility(false);
		} else if (this.isLoadingOcean) {
			this.isLoadingOcean = false;
			Globals.curLevel = new Level(3);
			Main.instance.setIngameLoaderVisibility(true);
			ImagesLoader.loadMapOcean();
			CCDirector.sharedDirector().replaceScene(GameScene.scene());
			Main.instance.setIngameLoaderVisibility(false);
		} else if (this.isLoadingRiver) {
			this.isLoadingRiver = false;
			Globals.curLevel = new Level(0);
			Main.instance.setIngameLoaderVisibility(true);
			ImagesLoader.loadMapRiver();
			CCDirector.sharedDirector().replaceScene(GameScene.scene());
			Main.instance.setIngameLoaderVisibility(false);
		} else if (this.isLoadingToxic) {
			this.isLoadingToxic = false;
			Globals.curLevel = new Level(2);
			Main.instance.setIngameLoaderVisibility(true);
			ImagesLoader.loadMapToxic();
			CCDirector.sharedDirector().replaceScene(GameScene.scene());
			Main.instance.setIngameLoaderVisibility(false);
		}
	}

	/**
	 * Stops itself once lifetime passes 5 s; the value then stays fixed above the 0.5 s threshold.
	 */
	public void firstRun(float dt) {
		lifetime += dt;
		if (lifetime > 5) {
			unschedule("firstRun");
		}
	}

	 /**
	  * Starts payment for the first item with id "remove_ads"; if none exists, nothing happens.
	  */
	 public void buyme() {
		for (DlcItem item : DlcItem.allItems()) {
			if (item.itemId().equals("remove_ads")) {
				item.requestPayment(Main.getInstance(), "DynamiteFishing BM");
				break;
			}
		}
	}

	//MORE GAMES button
	public void displayMoreGames(Object sender) {

		MoreGames.displayMoreGames(Main.instance, null);
	}

	
	/**
	 * FacebookButton
	 */
	public void onFacebook(Object sender) {

		Main.getInstance().trackEvent("CAT_INFO", "ACTION_SOCIAL", "clickedFacebook", 1);

		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.example/examplestudio"));
		// NO_HISTORY keeps the browser page out of the back stack once left; NEW_TASK lets the
		// start work from a context that is not an Activity.
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
		ResHandler.getContext().startActivity(browserIntent);
	}

	/**
	 * TwitterButton
	 */
	public void onTwitter(Object sender) {

		Main.getInstance().trackEvent("CAT_INFO", "ACTION_SOCIAL", "clickedTwitter", 1);

		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.example/examplestudio"));
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
		ResHandler.getContext().startActivity(browserIntent);
	}

	/**
	 * Returns true for every key, marking all key-down events handled; actions happen on key-up.
	 */
	@Override
	public boolean ccKeyDown(KeyEvent event, int keyCode) {

		return true;
	}

	/**
	 * Key up
	 * 
	 * @param event
	 *            The event
	 * @param keyCode
	 *            Key code
	 *
	 */
	@Override
	public void ccKeyUp(KeyEvent event, int keyCode) {
		// Up and down move the cursor within its current menu. On the feature menu the cursor is
		// turned 135 degrees and moved left by its width and up by a quarter of its height so it
		// points at the button.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			if (Config.KEY_CONTROL && cursor != null) {

				cursor.prevMenuElement();
				//Level Feature Buttons
				if (this.featureMenu == cursor.getMenu()) {
					cursor.setRotation(135.0f);
					cursor.setPosition(ccpAdd(cursor.position, ccp(-cursor.contentSize().width, cursor.contentSize().height / 4.0f)));
				}
			}
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (Config.KEY_CONTROL && cursor != null) {
				cursor.nextMenuElement();
				//Level Feature Buttons
				if (this.featureMenu == cursor.getMenu()) {
					cursor.setRotation(135.0f);
					cursor.setPosition(ccpAdd(cursor.position, ccp(-cursor.contentSize().width, cursor.contentSize().height / 4.0f)));
				}
			}
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			//If warning, hide
			if (Globals.showWarning && this.lifetime > 0.5f) {
				hideWarning();
			}else

				//Else level id by config
				if (Config.KEY_CONTROL && cursor != null) {
					cursor.klickSelected();
				}
			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// Switching to the feature menu requires the first social item to exist, so a layout
			// with only the second button never moves the cursor there.
			if (Config.KEY_CONTROL && this.cursor != null && this.featureMenu != this.cursor.getMenu() && faceBookItem != null) {
				cursor.setMenu(this.featureMenu);
				cursor.setRotation(135.0f);
				cursor.setPosition(ccpAdd(cursor.position, ccp(-cursor.contentSize().width, (cursor.contentSize().height / 4.0f))));

			}

			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			// Returns the cursor to the main menu and resets its rotation; its position is left to
			// the cursor's own menu handling.
			if (Config.KEY_CONTROL && this.cursor != null && menu != cursor.getMenu()) {
				cursor.setMenu(menu);
				cursor.setRotation(0.0f);
			}

			break;
		case KeyEvent.KEYCODE_BACK:
		// Key code 101 is treated the same as back.
		case 101:
			this.onBackKey();
			break;
		}

	}

	/**
	 * Touch began
	 * 
	 * @param event
	 *            Touch event
	 *
	 * @return true if the touch is handled correctly
	 */
	@Override
	public boolean ccTouchBegan(UITouch event) {
		// Returning false leaves the touch unclaimed, so this delegate gets no moved or ended
		// events and the menu items handle the tap themselves.
		if (Globals.showWarning && this.lifetime > 0.5f) {
			hideWarning();
		}
		return false;
	}

	/**
	 * Touch moved
	 *
	 * @param event
	 *            Touch event
	 */
	@Override
	public void ccTouchMoved(UITouch event) {
	}

	/**
	 * Touch cancelled
	 *
	 * @param event
	 *            Touch event
	 */
	@Override
	public void ccTouchCancelled(UITouch event) {
	}

	/**
	 * Touch ended
	 *
	 * @param event
	 *            Touch event
	 */
	@Override
	public void ccTouchEnded(UITouch event) {
	}

	/**
	 * Manually dealloc
	 */
	@Override
	public void dealloc() {
		super.dealloc();
	}

	/**
	 * The back key first dismisses a visible warning; only when no warning is showing does it
	 * finish the activity that owns the director's GL view.
	 */
	public void onBackKey() {
		if (Globals.showWarning) {
			hideWarning();
		} else {
			((Activity) CCDirector.sharedDirector().openGLView().app).finish();
		}
	}

}
