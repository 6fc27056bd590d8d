package com.hg.dynamitefishing.scenes;

import android.hardware.SensorManager;
import android.view.KeyEvent;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.cocos2d.CCDirector;
import com.hg.android.cocos2d.CCLayer;
import com.hg.android.cocos2d.CCNode;
import com.hg.android.cocos2d.CCScene;
import com.hg.android.cocos2d.CCScheduler;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.support.UITouch;
import com.hg.dynamitefishing.Config;
import com.hg.dynamitefishing.Globals;
import com.hg.dynamitefishing.ImagesLoader;
import com.hg.dynamitefishing.LevelConfig;
import com.hg.dynamitefishing.Main;
import com.hg.dynamitefishing.actors.Boat;
import com.hg.dynamitefishing.actors.Redneck;
import com.hg.dynamitefishing.extra.BackListener;
import com.hg.dynamitefishing.extra.BaseScene;
import com.hg.dynamitefishing.ui.Explosion;
import com.hg.dynamitefishing.ui.HudLayer;
import com.hg.dynamitefishing.weapons.Weapon;

/**
 * The fishing scene of one level (Globals.curLevel, whose map images are already loaded). The water
 * world (panningLayer) hangs in the touch layer (gameLayer, tagged LAYER_TAG for the back key), the
 * HUD lies on top. A touch on the water uses the current weapon; tilting steers the boat while the
 * game layer takes the accelerometer; the clock (HUD) or back leaves the level for the map.
 */
public class GameScene extends BaseScene {

	public GameLayer gameLayer;
	/** The water world: map background, boat, explosions and waves, in map coordinates. */
	public CCLayer panningLayer;
	public HudLayer hudLayer;

	// Tutorial state the HUD reads. No tutorial flow is written, so tutSolved2 stays false and the
	// arrows are never touched.
	public int tutState;
	public boolean tutSolved1;
	public boolean tutSolved2;
	public CCNode tutorialArrow;
	public CCNode tutorialArrow2;

	public static CCScene scene() {
		CCScene scene = new GameScene();
		scene.init();
		return scene;
	}

	@Override
	public void init() {
		super.init();
		// Set before the HUD is built: its clock targets this scene.
		Globals.gameScene = this;

		// The map's background frame spans one screen height; the water line lies at half of it and
		// the surface band (where waves run) is an eighth of the screen high.
		Globals.mapWidth = Globals.getScreenW() * Math.max(1, Globals.curLevel.size);
		Globals.mapWaterHeight = Globals.getScreenH() / 2.0f;
		Globals.mapWaveHeight = Globals.getScreenH() / 8.0f;

		gameLayer = new GameLayer();
		gameLayer.init();
		gameLayer.setTag(LAYER_TAG);
		addChild(gameLayer, 0);
		gameLayer.setIsTouchEnabled(true);
		gameLayer.setIsAccelerometerEnabled(Globals.hasAccelerometer);

		panningLayer = new CCLayer();
		panningLayer.init();
		gameLayer.addChild(panningLayer, 0);

		CCSprite bg = CCSprite.spriteWithSpriteFrameName(mapName(Globals.curLevel.type) + "_bg.png");
		bg.setAnchorPoint(0, 0);
		bg.setPosition(0, 0);
		bg.setScaleX(Globals.mapWidth / bg.contentSize().width);
		bg.setScaleY(Globals.getScreenH() / bg.contentSize().height);
		panningLayer.addChild(bg, 0);

		Boat boat = Globals.boats.get(0);
		boat.setupSprites();
		boat.setAnchorPoint(0.5f, 0f);
		boat.setPosition(Globals.getScreenW2(), Globals.mapWaterHeight + Globals.mapWaveHeight / 2.0f);
		panningLayer.addChild(boat, 10);

		hudLayer = new HudLayer();
		hudLayer.init();
		addChild(hudLayer, 10);

		// The redneck starts with a stocked weapon, and the card hand shows it.
		int type = hudLayer.nextWeapon();
		if (type >= 0) {
			takeWeapon(type);
		}

		schedule("update");
	}

	/** Map sheet names by LevelConfig.MAP_*, as ImagesLoader loads them. */
	public static String mapName(int map) {
		switch (map) {
		case LevelConfig.MAP_MOUNTAIN_LAKE: return "map_mountain";
		case LevelConfig.MAP_TOXIC: return "map_toxic";
		case LevelConfig.MAP_OCEAN: return "map_ocean";
		case LevelConfig.MAP_COAST: return "map_coast";
		case LevelConfig.MAP_HORROR: return "map_horror";
		default: return "map_river";
		}
	}

	@Override
	public void onEnter() {
		Globals.isIngame = true;

		// As MenuScene does: the audio bundle fades the running loop out and the level's loop in.
		switch (Globals.curLevel.type) {
		case LevelConfig.MAP_HORROR: Globals.nextLoop = "ingame_loop_horror"; break;
		case LevelConfig.MAP_OCEAN: Globals.nextLoop = "ingame_loop_ocean"; break;
		default: Globals.nextLoop = "ingame_loop"; break;
		}
		Globals.audiobundle.fadeIn = false;
		CCScheduler.sharedScheduler().scheduleSelector("fadeOutAndIn", Globals.audiobundle, 0.1f, false);

		super.onEnter();
	}

	@Override
	public void onExit() {
		unschedule("update");
		// The boat outlives the level; the next GameScene seats it again.
		panningLayer.removeChild(Globals.boats.get(0), true);
		Globals.isIngame = false;
		if (Globals.gameScene == this) {
			Globals.gameScene = null;
		}
		super.onExit();
	}

	/** The day's clock: one hour per Config.HOUR_TIME seconds, 24 hours a day. Steers the boat. */
	@Override
	public void update(float dt) {
		if (gameLayer.isAccelerometerEnabled()) {
			steer(dt);
		}
		Globals.hourTimer += dt;
		while (Globals.hourTimer >= Config.HOUR_TIME) {
			Globals.hourTimer -= Config.HOUR_TIME;
			Globals.curTime += 1.0f;
			if (Globals.curTime >= 24.0f) {
				Globals.curTime -= 24.0f;
			}
		}
	}

	/**
	 * Moves the boat sideways by the last tilt, faster with a higher Globals.acclSensibility (0 to
	 * 100): a tilt of g at 100 crosses a screen width in a second. The boat stays inside the map
	 * and panningLayer follows it, so that it stays on screen.
	 */
	private void steer(float dt) {
		Boat boat = Globals.boats.get(0);
		float half = boat.contentSize().width / 2.0f;
		float x = boat.position.x + gameLayer.tilt / SensorManager.GRAVITY_EARTH * Globals.acclSensibility / 100.0f * Globals.getScreenW() * dt;
		boat.setPosition(Math.max(half, Math.min(Globals.mapWidth - half, x)), boat.position.y);
		float panX = Math.max(Globals.getScreenW() - Globals.mapWidth, Math.min(0, Globals.getScreenW2() - boat.position.x));
		panningLayer.setPosition(panX, panningLayer.position.y);
	}

	/** The redneck takes the weapon of that type in hand, and the card hand shows it. */
	private void takeWeapon(int type) {
		Globals.boats.get(0).red.setCurWeapon(type);
		Weapon.startRedneckIdleAnimation(type);
		hudLayer.updateCardhand(type);
	}

	/**
	 * Uses the redneck's current weapon at pos (panningLayer coordinates): one fewer in stock, an
	 * explosion there, and the HUD's cards follow; the last one used, the next stocked weapon comes
	 * to hand (HudLayer.nextWeapon). With none of it left nothing happens.
	 */
	public void useWeapon(CGPoint pos) {
		Redneck red = Globals.boats.get(0).red;
		Weapon stocked = null;
		for (Weapon w : Globals.curWeapons.keySet()) {
			if (w.type == red.curWeapon.type) {
				stocked = w;
			}
		}
		if (stocked == null || Globals.curWeapons.get(stocked) <= 0) {
			return;
		}
		Globals.curWeapons.put(stocked, Globals.curWeapons.get(stocked) - 1);

		Explosion.spawnAt(pos);

		int next = hudLayer.nextWeapon();
		takeWeapon(next >= 0 ? next : stocked.type);
		hudLayer.reorderCards();
	}

	/**
	 * Leaves the level for the map, saving the day first (the clock item and the back key).
	 */
	public void leaveLevel() {
		Globals.saveGameDay();
		Main.instance.setIngameLoaderVisibility(true);
		ImagesLoader.loadMapImages();
		CCDirector.sharedDirector().replaceScene(MapScene.scene());
		Main.instance.setIngameLoaderVisibility(false);
	}

	/**
	 * The touch layer: a touch below the top of the water surface uses the weapon there. The HUD's
	 * menu is asked first (lower priority value), so cards and clock keep their touches.
	 */
	public static class GameLayer extends CCLayer implements BackListener {

		/** The sideways tilt of the last accelerometer reading (m/s^2, right side down is positive). */
		float tilt;

		/** In landscape the device's y axis runs along the screen, pointing left. */
		@Override
		public void accelerometer(float x, float y, float z) {
			tilt = y;
		}

		@Override
		public boolean ccTouchBegan(UITouch touch) {
			GameScene scene = Globals.gameScene;
			CGPoint p = scene.panningLayer.convertTouchToNodeSpace(touch);
			if (p.y > Globals.mapWaterHeight + Globals.mapWaveHeight) {
				return false;
			}
			scene.useWeapon(p);
			return true;
		}

		public void onBackKey() {
			Globals.gameScene.leaveLevel();
		}

		/**
		 * On key up: back leaves the level. With key control, Triangle does what a tap on the card
		 * hand does, Start what a tap on the clock does, and while the fan is open the d-pad walks
		 * the HUD's cursor and the centre key presses the item it points at.
		 */
		public void ccKeyEvent(KeyEvent event) {
			if (event.getAction() != KeyEvent.ACTION_UP) {
				return;
			}
			HudLayer hud = Globals.gameScene.hudLayer;
			boolean walk = Config.KEY_CONTROL && hud.curShowed;
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				onBackKey();
				break;
			case KeyEvent.KEYCODE_BUTTON_Y:
				if (Config.KEY_CONTROL) hud.showWeapons();
				break;
			case KeyEvent.KEYCODE_BUTTON_START:
				if (Config.KEY_CONTROL) onBackKey();
				break;
			// The fan's cards follow the menu's order from right to left.
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (walk) hud.cursor.prevMenuElement();
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (walk) hud.cursor.nextMenuElement();
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (walk) hud.cursor.klickSelected();
				break;
			}
		}
	}
}
