/*
 * Builds the fixed catalog of in-app items in a static block the first time the class is used, so
 * Main's instance and its iapHelper must already exist by then. Each item joins allItems in
 * creation order, and joins availableItems too if it is consumable or not yet bought according to
 * iapHelper. purchased() drops a bought non-consumable from the available list but keeps it in
 * allItems. requestPayment hands the purchase request to iapHelper on the UI thread and tracks it
 * as an event.
 */
package com.hg.dynamitefishing.dlc;

import com.hg.android.CoreGraphics.ResHandler;
import com.hg.dynamitefishing.Main;
import com.hg.dynamitefishing.R;

import java.util.ArrayList;

public class DlcItem {

    /**
     * Used as the count of the free-cash entry, whose amount is not a fixed sum.
     */
    static final int AMOUNT_FREE = -2;

    private static ArrayList<DlcItem> availableItems_ = new ArrayList<DlcItem>();
    private static ArrayList<DlcItem> allItems_ = new ArrayList<DlcItem>();

    private String itemId_;
    private String title_;
    private String icon_;
    private String extraIcon_;
    private boolean isConsumeable_;
    private boolean isOnSale_;
    private int count_;
    private boolean hasPendingPurchase_;
    private String mPackageName;

    public static ArrayList<DlcItem> availableItems() {
        return availableItems_;
    }

    public static ArrayList<DlcItem> allItems() {
        return allItems_;
    }

    public String itemId() {
        return itemId_;
    }

    public String title() {
        return title_;
    }

    public String icon() {
        return icon_;
    }

    public String extraIcon() {
        return extraIcon_;
    }

    public int count() {
        return count_;
    }

    public boolean isOnSale() {
        return isOnSale_;
    }

    public boolean isConsumable() {
        return isConsumeable_;
    }

    public void setHasPendingPurchase(boolean hasPendingPurchase) {
        hasPendingPurchase_ = hasPendingPurchase;
    }

    public boolean hasPendingPurchase() {
        return hasPendingPurchase_;
    }

    public static DlcItem createWithData(String itemId, String title, String icon, int count, String extraIcon, boolean isConsumeable) {
        DlcItem ret = new DlcItem();
        ret.initWithData(itemId, title, icon, count, extraIcon, isConsumeable);
        return ret;
    }

    /**
     * Calling this on an item again adds it to the static lists a second time, because the lists
     * are not checked for duplicates.
     */
    public void initWithData(String itemId, String title, String icon, int count, String extraIcon, boolean isConsumeable) {
        itemId_ = itemId;
        title_ = title;
        icon_ = icon;
        extraIcon_ = extraIcon;
        isConsumeable_ = isConsumeable;
        count_ = count;
        isOnSale_ = false;

        // Must run after count_ is set, because cash package names are built from the count.
        initializePackageName();

        if (isConsumeable_) {
            availableItems_.add(this);
        } else {
            // A non-consumable that was already bought stays out of the available list, but it is
            // still added to allItems below.
            if (!Main.getInstance().iapHelper.isItemPurchased(itemId_)) {
                availableItems_.add(this);
            }
        }

        allItems_.add(this);
    }

    static {
        DlcItem.createWithData("cash_01_m", "$ 10.000", "dollar_button_01.png", 10000, null, true);
        DlcItem.createWithData("cash_02_m", "$ 25.000", "dollar_button_02.png", 25000, null, true);
        // The free-cash entry is made through SponsorPayItem and only when sponsor offers are on,
        // so list positions shift when it is left out.
        if (Main.instance.hasSponsorPay()) {
            SponsorPayItem.createWithData("sponsorpay_wall", ResHandler.getString(R.string.T_BANK_FREECASH), "gift_button.png", AMOUNT_FREE, null, true);
        }
        DlcItem.createWithData("cash_03_m", "$ 60.000", "dollar_button_01.png", 60000, null, true);
        DlcItem.createWithData("cash_04_m", "$ 150.000", "dollar_button_02.png", 150000, null, true);
        if (Main.instance.hasAd()) {
            DlcItem.createWithData("remove_ads", ResHandler.getString(R.string.T_MARKET_NOADS), "noad_button.png", 0, null, false);
        }
    }

    private void initializePackageName() {
        if (itemId_ == null) {
            return;
        }
        if (itemId_.startsWith("cash")) {
            // For example, "cash_02_m" with count 25000 gives "25000cash_pack". Ids that match no
            // branch leave the package name null.
            mPackageName = count_ + "cash_pack";
        } else if (itemId_.equals("sponsorpay_wall")) {
            mPackageName = "sponsorpay";
        } else if (itemId_.equals("remove_ads")) {
            mPackageName = "remove_ads";
        }
    }

    /**
     * Consumables stay available so they can be bought again. Only the pending flag is reset for
     * them.
     */
    public void purchased() {
        hasPendingPurchase_ = false;
        if (!isConsumeable_) {
            availableItems_.remove(this);
        }
    }

    public void requestPayment(Main mainActivity) {
        requestPayment(mainActivity, "DynamiteFishing B");
    }

    public void requestPayment(final Main activity, final String gaAction) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The tracking label is also passed as the second argument of the purchase
                // request.
                activity.iapHelper.requestPurchase(itemId(), gaAction);
                Main.getInstance().trackEvent("CAT_IAP", "ACTION_BUY_REQUEST", gaAction, 1);
            }
        });
    }

}
