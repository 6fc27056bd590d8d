package com.hg.dynamitefishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A free build with billing. Robolectric 4.18 has no per-test package name (@Config has no
 * packageName), so Main runs as a subclass that names a free package.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Game.SCREEN)
public class FreeBuildTest {

	public static class FreeMain extends Main {
		@Override
		public String getPackageName() {
			return "com.hg.dynamitefishingfree";
		}
	}

	@After
	public void tearDown() {
		Globals.hasRemovedAds = false;
	}

	@Test
	public void removeAdsIsOfferedUntilBoughtThenTheAdsGo() {
		Game g = Game.launch(FreeMain.class);
		// The first menu is built before billing is set up; the next one offers "no ads".
		g.frames(1);
		g.tap(400, 240);
		g.frames(1);
		g.tap(Game.find("Career"));
		g.key(KeyEvent.KEYCODE_BACK);
		g.tap(Game.find("Remove Ads"));
		assertTrue(BankTest.logged("ACTION_BUY_REQUEST DynamiteFishing BM"));

		View ad = g.main.findViewById(R.id.ad);
		View adBackground = g.main.findViewById(R.id.ad_background);
		assertEquals(View.VISIBLE, ad.getVisibility());
		g.tap(Game.find("Career"));
		g.tap(Game.find("map_bank.png"));
		OpenIabHelper.setNextPurchasePaid(true);
		g.tap(Game.find("Remove Ads"));

		assertTrue(Globals.hasRemovedAds);
		assertEquals(View.GONE, ad.getVisibility());
		assertEquals(View.GONE, adBackground.getVisibility());
		assertNull(Game.find("Remove Ads"));
		assertTrue(g.main.getSharedPreferences("gameday", Context.MODE_PRIVATE).getBoolean("hasRemovedAds", false));

		g.key(KeyEvent.KEYCODE_BACK);
		g.key(KeyEvent.KEYCODE_BACK);
		assertNotNull(Game.find("Career"));
		assertNull(Game.find("Remove Ads"));

		// A new start (a new process: nothing in memory) keeps them away.
		g.controller.pause().stop().destroy();
		Globals.hasRemovedAds = false;
		g = Game.launch(FreeMain.class);
		assertTrue(Globals.hasRemovedAds);
		assertEquals(View.INVISIBLE, g.main.findViewById(R.id.ad).getVisibility());
	}
}
