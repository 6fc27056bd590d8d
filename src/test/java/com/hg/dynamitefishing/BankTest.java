/*
 * Drives a launched game into the career map's bank and checks its packs, the billing flow through
 * OpenIabHelper and the SponsorPay offer wall. Globals.cash is static, so it is zeroed before and
 * after each test. Results are read from log lines under the tag Main, the shown cash label, the
 * gameday preferences and the latest toast.
 */
package com.hg.dynamitefishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;

import com.sponsorpay.sdk.android.publisher.OfferWallActivity;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The bank of a paid build with billing and the offer wall configured. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Game.SCREEN)
public class BankTest {

	/** Counts the offer-wall checks. */
	public static class CheckingMain extends Main {
		int sponsorPayChecks;

		@Override
		public void checkSponsorPay() {
			sponsorPayChecks++;
			// Counts the call, then runs the real check so that granted currency is still
			// credited.
			super.checkSponsorPay();
		}
	}

	@Before
	public void setUp() {
		Globals.cash = 0;
	}

	@After
	public void tearDown() {
		Globals.cash = 0;
	}

	/** Menu, Career, then the map's bank item. */
	static Game bank(Game g) {
		g.frames(1);
		// After the first frame, a tap clears the warning over the menu, as FishingTest.menu does.
		g.tap(400, 240);
		g.frames(1);
		g.tap(Game.find("Career"));
		g.tap(Game.find("map_bank.png"));
		return g;
	}

	static boolean logged(String text) {
		// Scans every message logged under the tag Main for the fragment.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Main")) {
			if (item.msg.contains(text)) return true;
		}
		return false;
	}

	@Test
	public void listsThePacksAndAnUnpaidPurchaseChangesNothing() {
		Game g = bank(Game.launch());
		for (String pack : new String[] { "$ 10.000", "$ 25.000", "$ 60.000", "$ 150.000", "Free Cash" }) {
			assertNotNull(pack, Game.find(pack));
		}
		// A paid build offers no ad removal, and the cash label starts at $ 0.
		assertNull(Game.find("Remove Ads"));
		assertNotNull(Game.find("$ 0"));

		g.tap(Game.find("$ 10.000"));
		// Without a paid purchase the request is logged and then fails, and cash and its label
		// stay unchanged.
		assertTrue(logged("ACTION_BUY_REQUEST DynamiteFishing B"));
		assertTrue(logged("ACTION_BUY_FAIL"));
		assertEquals(0, Globals.cash);
		assertNotNull(Game.find("$ 0"));
	}

	@Test
	public void aPaidPurchaseIsCreditedKeptAndThanked() {
		Game g = bank(Game.launch());
		// Makes the next purchase succeed.
		OpenIabHelper.setNextPurchasePaid(true);
		g.tap(Game.find("$ 25.000"));

		assertEquals(25000, Globals.cash);
		// The cash label has no thousands separator, unlike the pack label $ 25.000.
		assertNotNull(Game.find("$ 25000"));
		assertEquals(25000, g.main.getSharedPreferences("gameday", Context.MODE_PRIVATE).getInt("cash", 0));
		assertEquals(g.main.getString(R.string.T_INAPP_THANKS), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theMenuCreditsWhatTheOfferWallEarnedOnceAndFreeCashOpensIt() {
		// Currency granted before launch must be credited by the first menu frame and saved to
		// gameday.
		SponsorPayPublisher.grantCurrency(500);
		Game g = Game.launch(CheckingMain.class);
		g.frames(1);
		assertEquals(1, ((CheckingMain) g.main).sponsorPayChecks);
		assertEquals(500, Globals.cash);
		assertEquals(500, g.main.getSharedPreferences("gameday", Context.MODE_PRIVATE).getInt("cash", 0));

		bank(g);
		g.tap(Game.find("Free Cash"));
		assertEquals(OfferWallActivity.class.getName(),
				shadowOf(g.main).getNextStartedActivity().getComponent().getClassName());
		// Two BACK presses and a frame bring the second check, and the 500 must not be credited
		// twice.
		g.key(KeyEvent.KEYCODE_BACK);
		g.key(KeyEvent.KEYCODE_BACK);
		g.frames(1);
		assertEquals(2, ((CheckingMain) g.main).sponsorPayChecks);
		assertEquals(500, Globals.cash);
	}
}
