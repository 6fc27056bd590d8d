package com.hg.dynamitefishing.extra;

/**
 * The game's sprite base (Explosion, Wave): the engine sprite with an accessible no-arg constructor.
 */
public class CCSprite extends com.hg.android.cocos2d.CCSprite {
}
