/*
 * Drives cocos2d actions on nodes added to a stage node that each test instance enters once. The
 * tests advance the actions by calling the shared scheduler's tick directly with chosen time
 * steps, with no director involved. Callback actions write to one Rec, so a test can check node
 * properties and the order in which callbacks fired. The After hook exits and cleans up the stage
 * between tests.
 */
package com.hg.android.cocos2d;

import static com.hg.android.cocos2d.support.CGPointExtension.ccp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.cocos2d.CCAction.CCRepeatForever;
import com.hg.android.cocos2d.CCActionEase.CCEaseBackOut;
import com.hg.android.cocos2d.CCActionEase.CCEaseElasticOut;
import com.hg.android.cocos2d.CCActionEase.CCEaseOut;
import com.hg.android.cocos2d.CCActionEase.CCEaseSineInOut;
import com.hg.android.cocos2d.CCActionInstant.CCCallFunc;
import com.hg.android.cocos2d.CCActionInstant.CCCallFuncN;
import com.hg.android.cocos2d.CCActionInterval.CCAnimate;
import com.hg.android.cocos2d.CCActionInterval.CCDelayTime;
import com.hg.android.cocos2d.CCActionInterval.CCMoveBy;
import com.hg.android.cocos2d.CCActionInterval.CCMoveTo;
import com.hg.android.cocos2d.CCActionInterval.CCRotateBy;
import com.hg.android.cocos2d.CCActionInterval.CCScaleTo;
import com.hg.android.cocos2d.CCActionInterval.CCSequence;
import com.hg.android.cocos2d.CCActionInterval.CCSpawn;

/** Sequences, spawns, calls, eases, repeats and actions of nodes that are not on stage yet. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
	/**
	 * Target of the CCCallFunc actions, which call its methods by the name passed to call(), so
	 * renaming a method breaks those strings; each method logs a marker before it acts.
	 */
	public static class Rec {
		final List<String> log = new ArrayList<String>();
		/**
		 * The node that remove() takes off the stage; it must be set before an action reaches the
		 * remove call.
		 */
		CCNode victim;

		public void a() {
			log.add("a");
		}

		public void b() {
			log.add("b");
		}

		public void remove() {
			log.add("remove");
			victim.removeFromParentAndCleanup(true);
		}

		/**
		 * Receives the node that runs the CCCallFuncN action, as the logged tag shows ("kill 7"
		 * for the node tagged 7).
		 */
		public void kill(CCNode n) {
			log.add("kill " + n.tag());
			n.removeFromParentAndCleanup(true);
		}
	}

	final Rec rec = new Rec();
	final CCNode stage = new CCNode();
	{
		stage.onEnter();
	}

	@After
	public void clear() {
		stage.onExit();
		stage.cleanup();
	}

	CCCallFunc call(String sel) {
		return CCCallFunc.actionWithTarget(CCCallFunc.class, rec, sel);
	}

	CCNode node() {
		CCNode n = new CCNode();
		stage.addChild(n);
		return n;
	}

	/**
	 * Tests step 0 first and trace their expected values from the later steps only: for example, 0
	 * then 0.5 puts a 1 s move by 10 at 5.
	 */
	void tick(float... dts) {
		for (float dt : dts)
			CCScheduler.sharedScheduler().tick(dt);
	}

	@Test
	public void sequenceRunsStepsInTurnWithOrWithoutTrailingNull() {
		CCNode n = node(), m = node();
		n.runAction(CCSequence.actions(call("a"), CCMoveBy.actionWithDuration(CCMoveBy.class, 1, ccp(10, 0)), call("b")));
		// The same sequence ended by a null argument; both nodes must log and move alike.
		m.runAction(CCSequence.actions(call("a"), CCMoveBy.actionWithDuration(CCMoveBy.class, 1, ccp(10, 0)), call("b"), null));
		// After 0 and 0.5 s both sequences have fired a and are halfway through the move; b waits
		// for the move's full second.
		tick(0, 0.5f);
		assertEquals(5, m.position.x, 1e-4f);
		assertEquals(Arrays.asList("a", "a"), rec.log);
		tick(0.5f);
		assertEquals(10, n.position.x, 1e-4f);
		assertEquals(Arrays.asList("a", "a", "b", "b"), rec.log);
	}

	@Test
	public void spawnLastsAsLongAsItsLongestActionAndFiresInstantsAtOnce() {
		CCNode n = node();
		// The spawn lasts 0.2 s, the length of its scale; the 0.1 s delay ends inside it and the
		// call fires on the first tick, so b, queued after the spawn, fires only when the scale
		// reaches 2.
		n.runAction(CCSequence.actions(CCSpawn.actions(CCScaleTo.actionWithDuration(CCScaleTo.class, 0.2f, 2),
				CCDelayTime.actionWithDuration(CCDelayTime.class, 0.1f), call("a")), call("b")));
		tick(0);
		assertEquals(Arrays.asList("a"), rec.log);
		tick(0.1f);
		// Halfway from scale 1 to scale 2 gives 1 + 0.5 × 1 = 1.5.
		assertEquals(1.5f, n.scale(), 1e-4f);
		assertEquals(Arrays.asList("a"), rec.log);
		tick(0.1f);
		assertEquals(2, n.scale(), 1e-4f);
		assertEquals(Arrays.asList("a", "b"), rec.log);
	}

	@Test
	public void callbacksMayRemoveTheirOwnNode() {
		CCNode n = node(), m = node();
		n.setTag(7);
		// m's own callback removes m in the middle of its sequence, so the call to a that follows
		// must never fire.
		rec.victim = m;
		n.runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.1f),
				CCCallFuncN.actionWithTarget(CCCallFuncN.class, rec, "kill")));
		m.runAction(CCSequence.actions(CCDelayTime.actionWithDuration(CCDelayTime.class, 0.1f), call("remove"), call("a")));
		// By the second 0.1 s step both delays have ended and both nodes are removed; the third
		// step must run without error and log nothing more.
		tick(0, 0.1f, 0.1f);
		assertNull(n.parent());
		assertNull(m.parent());
		assertEquals(Arrays.asList("kill 7", "remove"), rec.log);
	}

	@Test
	public void elasticEaseUsesItsPeriod() {
		CCNode n = node();
		CCEaseElasticOut e = CCEaseElasticOut.actionWithAction(CCEaseElasticOut.class,
				CCMoveBy.actionWithDuration(CCMoveBy.class, 2, ccp(100, 0)), 0.35f);
		assertEquals(0.35f, e.period(), 0);
		assertEquals(2, e.duration(), 0);
		n.runAction(e);
		tick(0, 0.5f);
		// 0.5 s into a 2 s move gives t = 0.25; the formula is the elastic-out curve with period
		// 0.35, scaled by the distance of 100.
		double t = 0.25, p = 0.35;
		double expected = 100 * (Math.pow(2, -10 * t) * Math.sin((t - p / 4) * Math.PI * 2 / p) + 1);
		assertEquals(expected, n.position.x, 1e-3);
	}

	@Test
	public void backEaseMovesPastTheEndAndBack() {
		CCNode n = node();
		n.runAction(CCEaseBackOut.actionWithAction(CCEaseBackOut.class, CCMoveTo.actionWithDuration(CCMoveTo.class, 1, ccp(100, 0))));
		tick(0, 0.75f);
		// At three quarters of the time the back curve has overshot the target 100 by more than 5.
		assertTrue(n.position.x > 105);
		tick(0.25f);
		assertEquals(100, n.position.x, 1e-3f);
	}

	@Test
	public void reversedEasesKeepTheirCurve() {
		CCNode n = node(), m = node();
		// reversible() returns the same move, so the reversed ease must still follow its curve
		// rather than a linear one.
		n.runAction(CCEaseSineInOut.actionWithAction(CCEaseSineInOut.class, reversible()).reverse());
		m.runAction(CCEaseOut.easeWithAction(reversible(), 2).reverse());
		tick(0, 0.25f);
		// Sine in-out at t = 0.25 gives 100 × (1 − cos(π × 0.25)) / 2 = 50(1 − cos(π/4)).
		assertEquals(50 * (1 - Math.cos(Math.PI / 4)), n.position.x, 1e-3);
		// The reversed out-ease with rate 2 follows t squared: 100 × 0.25² = 6.25.
		assertEquals(100 * 0.25 * 0.25, m.position.x, 1e-3);
	}

	/** A move by 100 that is its own reverse (the engine's moves have none). */
	static CCMoveBy reversible() {
		CCMoveBy move = new CCMoveBy() {
			public CCIntervalAction reverse() {
				return this;
			}
		};
		move.initWithDuration(1, ccp(100, 0));
		return move;
	}

	@Test
	public void repeatForeverRestartsItsInnerAction() {
		CCNode n = node();
		n.runAction(CCRepeatForever.actionWithAction(CCRepeatForever.class, CCRotateBy.actionWithDuration(CCRotateBy.class, 1, 360)));
		tick(0, 0.5f);
		// Rotation is not wrapped to the range 0 to 360: 1.25 s of a 360° per second loop gives
		// 450.
		assertEquals(180, n.rotation(), 1e-3f);
		tick(0.75f);
		assertEquals(450, n.rotation(), 1e-3f);

		// Frame i is i + 1 wide, so the sprite's content width shows which frame is on.
		CCSpriteFrame[] f = new CCSpriteFrame[4];
		CCAnimation anim = CCAnimation.animationWithName(CCAnimation.class, "anim", 0.25f);
		for (int i = 0; i < 4; i++)
			anim.addFrame(f[i] = new CCSpriteFrame("f" + i, null, new CGSize(i + 1, 1)));
		// The sprite starts on the last frame; the first tick must switch it to f[0].
		CCSprite s = CCSprite.spriteWithSpriteFrame(f[3]);
		stage.addChild(s);
		s.runAction(CCRepeatForever.actionWithAction(CCRepeatForever.class, CCAnimate.actionWithAnimation(CCAnimate.class, anim, false)));
		tick(0);
		assertSame(f[0], s.displayedFrame());
		tick(0.25f);
		assertSame(f[1], s.displayedFrame());
		assertEquals(2, s.contentSize().width, 0);
		// Another 0.5 + 0.25 s makes 1 s in total, one full loop of 4 × 0.25 s, so the animation
		// wraps back to f[0].
		tick(0.5f, 0.25f);
		assertSame(f[0], s.displayedFrame());
	}

	@Test
	public void actionsWaitForTheStageAndSurviveRemovalWithoutCleanup() {
		// This node is not on the stage, so its action is queued but does not advance.
		CCNode n = new CCNode();
		n.runAction(CCMoveBy.actionWithDuration(CCMoveBy.class, 1, ccp(10, 0)));
		// The move counts from this 5: after 0.5 s on the stage the node is at 5 + 10 × 0.5 = 10.
		n.setPosition(5, 0);
		tick(0.5f);
		assertEquals(5, n.position.x, 0);
		stage.addChild(n);
		tick(0, 0.5f);
		assertEquals(10, n.position.x, 1e-4f);
		// Removal without cleanup pauses the action; once the node is added again, 0.25 s more
		// gives 10 + 2.5 = 12.5.
		stage.removeChild(n, false);
		tick(0.25f);
		assertEquals(10, n.position.x, 1e-4f);
		stage.addChild(n);
		tick(0.25f);
		assertEquals(12.5f, n.position.x, 1e-4f);
		// Removal with cleanup drops the action, so adding the node back leaves it at 12.5.
		stage.removeChild(n, true);
		stage.addChild(n);
		tick(0.25f);
		assertEquals(12.5f, n.position.x, 1e-4f);
	}
}
