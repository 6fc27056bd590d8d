/*
 * Feeds UITouch events straight into the shared touch dispatcher and records which delegate saw
 * which phase. The first test checks order by priority, claiming, swallowing and a delegate that
 * removes itself during dispatch. The second checks a node's coordinate conversions under a moved
 * and scaled parent, then a rotated one, and uses them for a hit test in a touch-enabled layer.
 */
package com.hg.android.cocos2d;

import static com.hg.android.cocos2d.support.CGPointExtension.ccp;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.cocos2d.CCTouchDelegateProtocol.CCTargetedTouchDelegate;
import com.hg.android.cocos2d.support.UITouch;

/** Targeted touches by priority with claiming and swallowing; hit tests under a scaled, moved parent. */
@RunWith(RobolectricTestRunner.class)
public class TouchDispatchTest {
	final List<String> log = new ArrayList<String>();
	final CCTouchDispatcher dispatcher = CCTouchDispatcher.sharedDispatcher();

	/**
	 * Logs each phase; claims is what began returns, and the delegate named first removes itself
	 * during its own began.
	 */
	class D implements CCTargetedTouchDelegate {
		final String name;
		final boolean claims;

		D(String name, boolean claims) {
			this.name = name;
			this.claims = claims;
		}

		public boolean ccTouchBegan(UITouch t) {
			log.add(name + " began");
			if (name.equals("first"))
				dispatcher.removeDelegate(this);
			return claims;
		}

		public void ccTouchMoved(UITouch t) {
			log.add(name + " moved");
		}

		public void ccTouchEnded(UITouch t) {
			log.add(name + " ended");
		}

		public void ccTouchCancelled(UITouch t) {
		}
	}

	@Test
	public void lowerPriorityFirstAndASwallowingClaimStopsTheRest() {
		D low = new D("low", true), first = new D("first", false), mid = new D("mid", true), last = new D("last", true);
		// Lower priority values go first: first (-1), mid (1), low (5), last (10). Only low
		// swallows, so its claim keeps last from seeing the touch; first claims nothing, so it
		// gets no move and no end.
		dispatcher.addTargetedDelegate(low, 5, true);
		dispatcher.addTargetedDelegate(last, 10, false);
		dispatcher.addTargetedDelegate(first, -1, false);
		dispatcher.addTargetedDelegate(mid, 1, false);
		dispatcher.touchesBegan(new UITouch(0, 1, 1));
		dispatcher.touchesMoved(new UITouch(0, 2, 2));
		dispatcher.touchesEnded(new UITouch(0, 2, 2));
		// The second end finds no claimed touch left, so it logs nothing.
		dispatcher.touchesEnded(new UITouch(0, 2, 2));
		// first is left out because it already removed itself inside began.
		for (D d : new D[] { low, mid, last })
			dispatcher.removeDelegate(d);
		assertEquals(Arrays.asList("first began", "mid began", "low began", "mid moved", "low moved", "mid ended", "low ended"), log);
	}

	@Test
	public void hitUnderAScaledMovedAndRotatedParent() {
		CCNode parent = new CCNode();
		parent.setPosition(100, 50);
		parent.setScale(2);
		final CCNode child = new CCNode();
		child.setContentSize(new CGSize(10, 10));
		child.setAnchorPoint(0.5f, 0.5f);
		child.setPosition(20, 10);
		parent.addChild(child);
		// (131,79) minus the parent's (100,50), divided by scale 2, is (15.5,14.5); the child's
		// lower left corner sits at its position minus half of 10 × 10, (15,5), which leaves
		// (0.5,9.5).
		CGPoint p = child.convertToNodeSpace(ccp(131, 79));
		assertEquals(0.5f, p.x, 1e-4f);
		assertEquals(9.5f, p.y, 1e-4f);
		// The other way: (15 + 10, 5 + 0) = (25,5), times 2, plus (100,50), gives (150,60).
		CGPoint w = child.convertToWorldSpace(ccp(10, 0));
		assertEquals(150, w.x, 1e-4f);
		assertEquals(60, w.y, 1e-4f);

		CCLayer layer = new CCLayer() {
			public boolean ccTouchBegan(UITouch t) {
				CGPoint q = child.convertTouchToNodeSpace(t);
				// A hit is a point inside the child's 10 × 10 content box.
				boolean hit = q.x >= 0 && q.x <= 10 && q.y >= 0 && q.y <= 10;
				log.add(hit ? "hit" : "miss");
				return hit;
			}

			public void ccTouchEnded(UITouch t) {
				log.add("ended");
			}
		};
		layer.setIsTouchEnabled(true);
		layer.onEnter();
		// Traced like the point above, (129,70) comes to (-0.5,5), just outside the box, and
		// (149,61) to (9.5,0.5), inside; only the claimed second touch receives an end.
		dispatcher.touchesBegan(new UITouch(1, 129, 70));
		dispatcher.touchesEnded(new UITouch(1, 129, 70));
		dispatcher.touchesBegan(new UITouch(2, 149, 61));
		dispatcher.touchesEnded(new UITouch(2, 149, 61));
		layer.onExit();
		// After onExit the layer no longer receives touches, so this one logs nothing.
		dispatcher.touchesBegan(new UITouch(3, 140, 70));
		assertEquals(Arrays.asList("miss", "hit", "ended"), log);

		// Rotation is clockwise in degrees, as in cocos2d: (20,10) in the parent turns to (10,-20).
		parent.setScale(1);
		parent.setRotation(90);
		child.setAnchorPoint(0, 0);
		// With anchor 0 the child's origin is its position (10,0), so (10,10) in the child is
		// (20,10) in the parent.
		child.setPosition(10, 0);
		w = child.convertToWorldSpace(ccp(10, 10));
		assertEquals(110, w.x, 1e-4f);
		assertEquals(30, w.y, 1e-4f);
		p = child.convertToNodeSpace(ccp(110, 30));
		assertEquals(10, p.x, 1e-4f);
		assertEquals(10, p.y, 1e-4f);
	}
}
