/*
 * Shows one DlcItem as a tappable menu button: the item's icon sprite with its title drawn over
 * the right part. A tap asks the item to request payment and then tells the optional BankScene.
 * While the node is on screen it is registered as an iapHelper observer, and it acts only on a
 * successful purchase of its own item.
 */
package com.hg.dynamitefishing.dlc;

import android.graphics.Paint;
import android.view.KeyEvent;

import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.platforms.android.CCKeyDelegate;
import com.hg.dynamitefishing.Globals;
import com.hg.dynamitefishing.Main;
import com.hg.dynamitefishing.extra.CCLabel;
import com.hg.dynamitefishing.extra.CCMenuItemImage;
import com.hg.dynamitefishing.scenes.BankScene;

public class DlcItemNode extends CCMenuItemImage implements CCKeyDelegate, IapHelper.IapCallbackObserver {

    private DlcItem item_;
    private BankScene scene;

    public void setScene(final BankScene scene) {
        this.scene = scene;
    }

    public static DlcItemNode createWithDlcItem(DlcItem item) {
        DlcItemNode ret = new DlcItemNode();
        ret.initWithDlcItem(item);
        return ret;
    }

    public void initWithDlcItem(DlcItem item) {
        final CCSprite bg = CCSprite.spriteWithSpriteFrameName(item.icon());
        // The string must match the name of the click method below, or taps reach nothing.
        initFromNormalSprite(bg, bg, bg, this, "onBuyClicked");

        item_ = item;
        // A scene is optional. Without one, a tap only requests payment and a success refreshes
        // nothing.
        scene = null;

        // The label is 65% of the icon's width and is anchored at its left edge at 30% of that
        // width, so it spans 30% to 95% of the icon, centered vertically.
        final CCLabel titleLabel = CCLabel.labelWithString(this.item_.title(), bg.contentSize().width * 0.65f, Paint.Align.CENTER,
                Globals.fontTypeHeader, 14);
        titleLabel.setAnchorPoint(0, 0.5f);
        titleLabel.setPosition(bg.contentSize().width * 0.3f, bg.contentSize().height / 2.f);
        titleLabel.setColor(0, 0, 0);

        addChild(titleLabel, 1);

    }

    public void onBuyClicked(Object sender) {
        item_.requestPayment(Main.getInstance());
        if (scene != null) {
            scene.onBuyClicked();
        }
    }

    @Override
    public boolean ccKeyDown(final KeyEvent event, final int keyCode) {
        switch (keyCode) {
            // DPAD_CENTER is reported as handled and every other key is passed on.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void ccKeyUp(final KeyEvent event, final int keyCode) {
    }

    @Override
    public void onBillingSupported() {
    }

    /** The node hears the billing answers while it is shown. */
    @Override
    public void onEnter() {
        super.onEnter();
        Main.getInstance().iapHelper.registerObserver(this);
    }

    @Override
    public void onExit() {
        // Unregistering before super.onExit means no billing callback reaches a node that has left
        // the scene.
        Main.getInstance().iapHelper.unregisterObserver(this);
        super.onExit();
    }

    /** Its item is paid (Main has credited it): the bought "no ads" goes, the balance follows. */
    @Override
    public void onBuySuccess(String marketItemId, int amount, String userData) {
        // Every registered node hears every purchase, so results for other items are ignored here.
        if (!marketItemId.equals(item_.itemId())) return;
        if (marketItemId.equals("remove_ads")) {
            setVisible(false);
        }
        if (scene != null) scene.updateCash();
    }

    @Override
    public void onBuyFail(String marketItemId, String userData) {
    }

    @Override
    public void onBuyPending(String marketItemId, String userData) {
    }

    @Override
    public void onCurrencyChange(int amount) {
    }

}
