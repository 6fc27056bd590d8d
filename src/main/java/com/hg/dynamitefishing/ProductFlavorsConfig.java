/*
 * Builds one string-keyed settings map per service and registers a backend for it by passing a
 * module name, a backend class name and that map to the matching manager's create call. init()
 * sets up analytics, more-games, the rate-me dialog, ads and billing in that order.
 * initVirtualCurrency() and initInterstitials() are public and are not called by init(), so
 * callers must invoke them on their own. The rate-me setup reads string resources through the
 * activity held by FrameworkWrapper, and its store URL is built from the package name when the
 * class is first loaded, so the framework has to be ready before this class is touched. The
 * module-name constants identify each created backend, and the virtual currency meta config refers
 * to two of them by name.
 */
package com.hg.dynamitefishing;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.manager.AdManager;
import com.hg.framework.manager.AnalyticsManager;
import com.hg.framework.manager.BillingManager;
import com.hg.framework.manager.DialogManager;
import com.hg.framework.manager.InterstitialManager;
import com.hg.framework.manager.MoreGamesManager;
import com.hg.framework.manager.VirtualCurrencyManager;

import java.util.HashMap;

/**
 * Provides several configuration methods which control the behaviour of
 * different product flavors and multiple backends.
 * <p>All the 'init' methods do the following:
 * <ol>
 * <li>Setup the information, the backend(s) need (e.g. identifiers)</li>
 * <li>Create the backend(s) through their respective manager</li>
 * </ol></p>
 */
public class ProductFlavorsConfig {

    // ANALYTICS
    public static final String ANALYTICS_MODULE = "MyAnalytics";

    // MOREGAMES
    public static final String MOREGAMES_MODULE = "MyMoreGames";

    public static final boolean OFFLINE_VERSION = false;

    // FREE VERSION
    public static final boolean FREE_VERSION = false;

    // Interstitial
    public static final String INTERSTITIAL_MODULE_ADMOB = "AdmobInterstitials";
    public static final String INTERSTITIAL_MODULE_CHARTBOOST = "ChartboostInterstitials";
    public static final String INTERSTITIAL_MODULE_ADCOLONY = "AdColonyInterstitials";
    /**
     * Module name under which initInterstitials() registers its single interstitial backend.
     */
    public static final String INTERSTITIAL_MODULE_DEFAULT = "DefaultInterstitials";

    // ADS
    public static final String ADS_MODULE = "MyAds";
    /**
     * Module name for the rate-me dialog backend created in initDialogs().
     */
    public static final String RATEME_MODULE = "MyRateMe";
    /**
     * Evaluated once during class initialization, so FrameworkWrapper must already know the
     * package name when this class is first used; the package name is appended as the id query
     * value.
     */
    public static final String RATEME_URL = "https://play.google.com/store/apps/details?id="
            + FrameworkWrapper.getPackageName();
    public static final boolean USE_ONLINE_CONFIGURATION = true;

    /**
     * Bound to USE_ONLINE_CONFIGURATION, so the two are true together and changing the online flag
     * changes this one as well.
     */
    public static final boolean VIRTUAL_CURRENCY_BACKEND = USE_ONLINE_CONFIGURATION;
    /**
     * Module name of the meta backend that initVirtualCurrency() registers last; the two names
     * below are registered first and are listed inside its config.
     */
    public static final String VIRTUALCURRENCY_MODULE_DEFAULT = "DefaultVirtualCurrency";
    public static final String VIRTUALCURRENCY_MODULE_FYBER = "FyberVirtualCurrency";
    public static final String VIRTUALCURRENCY_MODULE_IRONSOURCE = "IronSourceVirtualCurrency";

    // Billing
    public static final String BILLING_MODULE = "MyBilling";

    /**
     * Initialize all backends.
     */
    public static void init() {
        // The order here is the order the backends are created; each init method builds its own
        // fresh map, so the steps share no state beyond the constants.
        initAnalytics();
        initMoreGames();
        initDialogs();
        initAds();
        initBilling();
    }

    private static void initAds() {
        // The dummy ad backend is created with an empty settings map.
        HashMap<String, String> adBackendConfig = new HashMap<String, String>();
        AdManager.create(ADS_MODULE,
                "com.hg.framework.dummy.AdBackendDummy",
                adBackendConfig);
    }

    /**
     * Initialize analytics backends.
     */
    private static void initAnalytics() {
        // Google Analytics
        HashMap<String, String> gaConfig = new HashMap<String, String>();
        // Every value is stored as text, so booleans and numbers go through String.valueOf, giving
        // "false" here.
        gaConfig.put("google.debug.logs", String.valueOf(false));
        gaConfig.put("google.application.identifier", "YOUR_GOOGLE_ANALYTICS_ID");

        AnalyticsManager.create(ANALYTICS_MODULE,
                "com.hg.framework.AnalyticsBackendGoogle",
                gaConfig);
    }

    /**
     * Products are passed as numbered keys, billingmanager.managed.item.N and
     * billingmanager.consumable.item.N with N counting from 0, plus one billingmanager.map.items
     * entry per consumable that pairs its id with a second id.
     */
    private static void initBilling() {
        // BILLING
        // Create backend for billing
        HashMap<String, String> billingBackendConfig = new HashMap<String, String>();
        // Save state of logging
        billingBackendConfig.put("googleplay.debug.logs", String.valueOf(false));

        // Public key of the app
        billingBackendConfig.put("googleplay.developer.key",
                                 "YOUR_GOOGLEPLAY_PUBLIC_KEY");

        // Managed Items
        billingBackendConfig.put("billingmanager.managed.item.0", "remove_ads");

        // Consumable Items
        billingBackendConfig.put("billingmanager.consumable.item.0", "cash_01");
        // Every consumable id is paired with an id ending in _m; the same pattern repeats for all
        // five consumables, indices 0 to 4.
        billingBackendConfig.put("billingmanager.map.items.cash_01", "cash_01_m");

        billingBackendConfig.put("billingmanager.consumable.item.1", "cash_02");
        billingBackendConfig.put("billingmanager.map.items.cash_02", "cash_02_m");

        billingBackendConfig.put("billingmanager.consumable.item.2", "cash_03");
        billingBackendConfig.put("billingmanager.map.items.cash_03", "cash_03_m");

        billingBackendConfig.put("billingmanager.consumable.item.3", "cash_04");
        billingBackendConfig.put("billingmanager.map.items.cash_04", "cash_04_m");

        billingBackendConfig.put("billingmanager.consumable.item.4", "cash_05");
        billingBackendConfig.put("billingmanager.map.items.cash_05", "cash_05_m");

        // Create
        BillingManager.create(BILLING_MODULE,
                              "com.hg.framework.BillingBackendGooglePlay",
                              billingBackendConfig);
    }

    /**
     * Default. Configured to use final text and logging is turned off.
     */
    private static void initDialogs() {
        // RATE ME
        HashMap<String, String> rateMeConfig = new HashMap<String, String>();
        // Dialog texts are taken from the app's string resources through the current activity, so
        // this must run while an activity is available.
        rateMeConfig.put("rateme.debug.logs", String.valueOf(false));
        rateMeConfig.put("rateme.title",
                         FrameworkWrapper.getActivity().getResources().getString(R.string.T_RATING_HEADER));
        rateMeConfig.put("rateme.message",
                         FrameworkWrapper.getActivity().getResources().getString(R.string.T_RATING_TEXT));
        rateMeConfig.put("rateme.rate.button",
                         FrameworkWrapper.getActivity().getResources().getString(R.string.T_RATING_YES));
        rateMeConfig.put("rateme.later.button",
                         FrameworkWrapper.getActivity().getResources().getString(R.string.T_RATING_LATER));
        // Uses the store URL that was built when the class was loaded.
        rateMeConfig.put("rateme.url", RATEME_URL);
        DialogManager.create(RATEME_MODULE,
                             "com.hg.framework.dialog.DialogBackendRateMe",
                             rateMeConfig);
    }

    /**
     * The more-games backend gets only a logging setting.
     */
    private static void initMoreGames() {
        HashMap<String, String> moreGamesConfig = new HashMap<String, String>();
        // Save state of logging
        moreGamesConfig.put("moregames.debug.logs",
                            String.valueOf(false));

        // RICH MORE GAMES
        MoreGamesManager.create(MOREGAMES_MODULE,
                                "com.hg.framework.moregames.MoreGamesBackendRichMoreGames",
                                moreGamesConfig);

    }

    /**
     * Creates the offerwall backends and the meta config which distributes
     * between them by weight.
     */
    public static void initVirtualCurrency() {
        // SPONSORPAY
        HashMap<String, String> sponsorPayConfig = new HashMap<String, String>();
        // Each offerwall backend gets its own map with its own key prefix; logging is turned off
        // for both.
        sponsorPayConfig.put("sponsorpay.debug.logs",
                             String.valueOf(false));
        sponsorPayConfig.put("sponsorpay.application.identifier", "YOUR_SPONSORPAY_APP_ID");
        sponsorPayConfig.put("sponsorpay.security.token",
                             "YOUR_SPONSORPAY_SECURITY_TOKEN");
        // This module name is reused below as the value of backend.0 and as the prefix of its
        // weight key.
        VirtualCurrencyManager.create(VIRTUALCURRENCY_MODULE_FYBER,
                                      "com.hg.framework.VirtualCurrencyBackendSponsorpay",
                                      sponsorPayConfig);

        // IRONSOURCE
        HashMap<String, String> supersonicConfig = new HashMap<String, String>();
        supersonicConfig.put("supersonic.debug.logs",
                             String.valueOf(false));
        // Test mode is passed as the text "false".
        supersonicConfig.put("supersonic.debug.testmode",
                             String.valueOf(false));
        supersonicConfig.put("supersonic.application.identifier",
                             "YOUR_SUPERSONIC_APP_ID");
        supersonicConfig.put("supersonic.application.name",
                             "dynamitefishing");
        VirtualCurrencyManager.create(VIRTUALCURRENCY_MODULE_IRONSOURCE,
                                      "com.hg.framework.VirtualCurrencyBackendSupersonic",
                                      supersonicConfig);

        // META CONFIG
        HashMap<String, String> metaConfig = new HashMap<String, String>();
        // The meta config lists backends by index under backend.N and stores the weight of each
        // under the key formed from its module name plus ".weight".
        metaConfig.put("backend.0", VIRTUALCURRENCY_MODULE_FYBER);
        // Weights are read from Globals when this method runs and turned into text, so later
        // changes to those fields do not reach this map.
        metaConfig.put(VIRTUALCURRENCY_MODULE_FYBER + ".weight",
                       String.valueOf(Globals.weightOfferwallFyber));
        metaConfig.put("backend.1", VIRTUALCURRENCY_MODULE_IRONSOURCE);
        metaConfig.put(VIRTUALCURRENCY_MODULE_IRONSOURCE + ".weight",
                       String.valueOf(Globals.weightOfferwallIronSource));

        // Registered last, under the default module name, after both backends that its config
        // names have been created.
        VirtualCurrencyManager.create(VIRTUALCURRENCY_MODULE_DEFAULT,
                                      "com.hg.framework.VirtualCurrencyBackendMetaConfig",
                                      metaConfig);
    }

    /**
     * Creates the dummy interstitial backend with an empty map under the default interstitial
     * module name; this is not part of init().
     */
    public static void initInterstitials() {
        HashMap<String, String> interstitialsBackendConfig = new HashMap<String, String>();
        InterstitialManager.create(INTERSTITIAL_MODULE_DEFAULT,
                                   "com.hg.framework.dummy.InterstitialBackendDummy",
                                   interstitialsBackendConfig);
    }

}
