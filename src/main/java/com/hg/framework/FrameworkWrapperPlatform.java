/*
 * Bridges the framework to the platform: nativeLog routes leveled messages to the Android log
 * under one tag, and startup hands each of the twelve manager classes an integer id taken from the
 * CallbackObjects enum. Each configure call uses the constant matching its manager, so the ids
 * come from the enum's declaration order and not from the order of the calls. Backends holds fully
 * qualified class names, one group per manager kind, each group with an entry in the dummy
 * package.
 */
package com.hg.framework;

import android.util.Log;

import com.hg.framework.manager.AdManager;
import com.hg.framework.manager.AnalyticsManager;
import com.hg.framework.manager.BillingManager;
import com.hg.framework.manager.CloudStorageManager;
import com.hg.framework.manager.DialogManager;
import com.hg.framework.manager.ExpansionFileManager;
import com.hg.framework.manager.InputManager;
import com.hg.framework.manager.InterstitialManager;
import com.hg.framework.manager.MoreGamesManager;
import com.hg.framework.manager.MultiplayerManager;
import com.hg.framework.manager.SocialGamingManager;
import com.hg.framework.manager.VirtualCurrencyManager;

public class FrameworkWrapperPlatform 
{
    /**
     * Every message from nativeLog goes out under this single tag, whatever its level.
     */
    private static final String LOG_TAG = "HG-Framework";

    // Native Methods =================================================================================================
    public static void nativeLog(int level, String message) 
    {
		// Levels 0 to 4 map to verbose, debug, info, warn and error in that order, so level 3
		// reaches Log.w. Any other value, negative or above 4, matches no case, and the message is
		// dropped without output.
		switch (level) 
		{
			case 0:
				Log.v(LOG_TAG, message);
				break;
			case 1:
				Log.d(LOG_TAG, message);
				break;
			case 2:
				Log.i(LOG_TAG, message);
				break;
			case 3:
				Log.w(LOG_TAG, message);
				break;
			case 4:
				Log.e(LOG_TAG, message);
				break;
		}
    }


    // Startup ========================================================================================================	
    public static void startup() 
    {
        // Each manager gets the ordinal of its own enum constant, so AD_MANAGER passes 0 and
        // VIRTUAL_CURRENCY_MANAGER passes 11.
        AdManager.configure(CallbackObjects.AD_MANAGER.ordinal());
        AnalyticsManager.configure(CallbackObjects.ANALYTICS_MANAGER.ordinal());
        BillingManager.configure(CallbackObjects.BILLING_MANAGER.ordinal());
        CloudStorageManager.configure(CallbackObjects.CLOUD_STORAGE_MANAGER.ordinal());
        DialogManager.configure(CallbackObjects.DIALOG_MANAGER.ordinal());
        ExpansionFileManager.configure(CallbackObjects.EXPANSION_FILE_MANAGER.ordinal());
        InputManager.configure(CallbackObjects.INPUT_MANAGER.ordinal());
        InterstitialManager.configure(CallbackObjects.INTERSTITIAL_MANAGER.ordinal());
        MoreGamesManager.configure(CallbackObjects.MORE_GAMES_MANAGER.ordinal());
        MultiplayerManager.configure(CallbackObjects.MULTIPLAYER_MANAGER.ordinal());
        SocialGamingManager.configure(CallbackObjects.SOCIAL_GAMING_MANAGER.ordinal());
        VirtualCurrencyManager.configure(CallbackObjects.VIRTUAL_CURRENCY_MANAGER.ordinal());
    }
    
    
    /**
     * The ordinals are the ids handed out in startup, so inserting, removing or reordering
     * constants changes the number each manager receives; appending at the end keeps existing ids
     * unchanged.
     */
    public static enum CallbackObjects 
    {
        AD_MANAGER,
        ANALYTICS_MANAGER,
        BILLING_MANAGER,
        CLOUD_STORAGE_MANAGER,
        DIALOG_MANAGER,
        EXPANSION_FILE_MANAGER,
        INPUT_MANAGER,
        INTERSTITIAL_MANAGER,
        MORE_GAMES_MANAGER,
        MULTIPLAYER_MANAGER,
        SOCIAL_GAMING_MANAGER,
        VIRTUAL_CURRENCY_MANAGER;
    }

    // Backend Class Names
    public interface Backends {
        // Ad Backend
        String AD_BACKEND_DUMMY = "com.hg.framework.dummy.AdBackendDummy";
        String AD_BACKEND_ADMOB = "com.hg.framework.AdBackendAdmob";

        // Analytics Backend
        String ANALYTICS_BACKEND_DUMMY = "com.hg.framework.dummy.AnalyticsBackendDummy";
        String ANALYTICS_BACKEND_GOOGLEPLAY = "com.hg.framework.AnalyticsBackendGoogle";

        // Billing Backend
        String BILLING_BACKEND_DUMMY = "com.hg.framework.dummy.BillingBackendDummy";
        String BILLING_BACKEND_GOOGLE_PLAY = "com.hg.framework.BillingBackendGooglePlay";
        String BILLING_BACKEND_AMAZON = "com.hg.framework.BillingBackendAmazon";
        String BILLING_BACKEND_SAMSUNG = "com.hg.framework.BillingBackendSamsung";

        // Dialog Backend
        String DIALOG_BACKEND_DUMMY = "com.hg.framework.dummy.DialogBackendDummy";
        /**
         * Dialog backends sit in their own dialog subpackage, unlike the ad and billing classes,
         * which sit directly in com.hg.framework.
         */
        String DIALOG_BACKEND_RATE_ME = "com.hg.framework.dialog.DialogBackendRateMe";
        String DIALOG_BACKEND_PURCHASE_ITEM = "com.hg.framework.dialog.DialogBackendPurchaseItem";
        String DIALOG_BACKEND_INFO = "com.hg.framework.dialog.DialogBackendInfo";
        String DIALOG_BACKEND_FACEBOOK_LIKE = "com.hg.framework.dialog.DialogBackendFacebookLike";

        // Interstitial Backend
        String INTERSTITIAL_BACKEND_DUMMY = "com.hg.framework.dummy.InterstitialBackendDummy";
        String INTERSTITIAL_BACKEND_ADMOB = "com.hg.framework.InterstitialBackendAdmob";
        String INTERSTITIAL_BACKEND_META_CONFIG = "com.hg.framework.InterstitialBackendMetaConfig";
        String INTERSTITIAL_BACKEND_AD_COLONY = "com.hg.framework.InterstitialBackendAdColony";
        String INTERSTITIAL_BACKEND_CHARTBOOST = "com.hg.framework.InterstitialBackendChartboost";

        // More Games Backend
        String MOREGAMES_BACKEND_DUMMY = "com.hg.framework.dummy.MoreGamesBackendDummy";
        String MOREGAMES_BACKEND_RICH_MORE_GAMES = "com.hg.framework.moregames.MoreGamesBackendRichMoreGames";

        // Virtual Currency Backend
        String VIRTUALCURRENCY_BACKEND_DUMMY = "com.hg.framework.dummy.VirtualCurrencyBackendDummy";
        /**
         * In this group the constant names do not match the simple class names in their values;
         * only the string value determines which class is named.
         */
        String VIRTUALCURRENCY_BACKEND_FYBER = "com.hg.framework.VirtualCurrencyBackendSponsorpay";
        String VIRTUALCURRENCY_BACKEND_IRONSOURCE = "com.hg.framework.VirtualCurrencyBackendSupersonic";
        String VIRTUALCURRENCY_BACKEND_META_CONFIG = "com.hg.framework.VirtualCurrencyBackendMetaConfig";
    }
}
