package com.hg.dynamitefishing.ui;

import com.hg.android.cocos2d.CCNode;

/**
 * The more-games badge of the menu (only its type is used).
 */
public class HGMoreGamesButton extends CCNode {
}
