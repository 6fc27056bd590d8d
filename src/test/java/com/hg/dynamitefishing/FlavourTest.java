/*
 * Checks ads, in-app purchases, the menu's no-ads item and the bank's packs for each flavour. It
 * launches the default Main, which allows purchases, and Main subclasses that report another
 * flavour's package name.
 */
package com.hg.dynamitefishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The flavour rules read the package name: these activities answer a flavour's package name. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Game.SCREEN)
public class FlavourTest {

	public static class FreeMain extends Main {
		@Override
		public String getPackageName() {
			return "com.hg.dynamitefishingnobillingfree";
		}
	}

	public static class NobillingMain extends Main {
		@Override
		public String getPackageName() {
			return "com.hg.dynamitefishingnobilling";
		}
	}

	@Test
	public void freeBuildShowsAdsAndItsName() {
		Game game = Game.launch(FreeMain.class);
		// The Config flags read true here and FREE_VERSION reads false after the default launch
		// below, so they follow the package name of the launched activity.
		assertTrue(com.hg.dynamitefishing.Config.FREE_VERSION && com.hg.dynamitefishing.Config.ADMOB && game.main.hasAd());
		assertEquals(View.VISIBLE, game.main.findViewById(R.id.ad).getVisibility());
		View background = game.main.findViewById(R.id.ad_background);
		assertEquals(View.VISIBLE, background.getVisibility());
		// Tapping the ad background starts a view intent.
		background.performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		game.menu(R.id.info);
		String message = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The info dialog names the free app.
		assertTrue(message.contains(game.main.getString(R.string.T_APPNAME_FREE)));
	}

	@Test
	public void nobillingFlavoursOfferNoPurchase() {
		Game game = Game.launch();
		// The default package allows purchases, is not the free version and has no ad view.
		assertTrue(game.main.isIapAllowed());
		assertFalse(com.hg.dynamitefishing.Config.FREE_VERSION);
		assertNull(game.main.findViewById(R.id.ad));
		assertFalse(Game.launch(NobillingMain.class).main.isIapAllowed());
		game = Game.launch(FreeMain.class);
		assertFalse(game.main.isIapAllowed());
		// The first menu is built before billing is set up: the next one would offer "no ads".
		game.frames(1);
		game.tap(400, 240);
		game.frames(1);
		game.tap(Game.find("Career"));
		game.key(KeyEvent.KEYCODE_BACK);
		// The second menu, built after billing setup, must lack the no-ads item because the free
		// flavour allows no purchases.
		assertNotNull(Game.find("Career"));
		assertNull(Game.find(game.main.getString(R.string.T_MARKET_NOADS)));
	}

	@Test
	public void theNobillingBankListsOnlyTheOfferWall() {
		// Without billing the bank lists no cash packs and no ad removal, only Free Cash.
		Game game = BankTest.bank(Game.launch(FreeMain.class));
		assertNull(Game.find("$ 10.000"));
		assertNull(Game.find("Remove Ads"));
		assertNotNull(Game.find("Free Cash"));
	}
}
