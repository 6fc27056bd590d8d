package com.hg.android.cocos2d;

import java.util.ArrayList;
import java.util.List;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreTypes.NSObject;
import com.hg.android.cocos2d.support.UITouch;

/**
 * A node of the scene tree. Its transform maps node space to the parent's space: position is where
 * the anchor point (normalised on contentSize) lies in the parent; scale and rotation (degrees,
 * clockwise) apply around the anchor. Children inherit the transforms of their parents. Actions and
 * scheduled selectors run only while the node is running (in the running scene).
 */
public class CCNode extends NSObject {

	/** Tag of a node that was never tagged. */
	public static final int kCCNodeTagInvalid = -1;

	/** Where the anchor point lies in the parent's space. A live object; setPosition writes it. */
	public CGPoint position = new CGPoint();

	protected CGPoint anchorPoint = new CGPoint();
	protected CGSize contentSize = new CGSize();
	protected float scaleX = 1, scaleY = 1, rotation;
	protected boolean visible = true;
	protected boolean isRunning;
	/** false (scenes, layers): position is the bottom-left corner; the anchor only centres scale and rotation. */
	protected boolean isRelativeAnchorPoint = true;
	protected int zOrder;
	protected int tag = kCCNodeTagInvalid;
	protected CCNode parent;
	private final ArrayList<CCNode> children = new ArrayList<CCNode>();

	// ---- geometry

	public void setPosition(float x, float y) {
		position.x = x;
		position.y = y;
	}

	/** Copies p (it may be a shared point) through setPosition(float, float). */
	public void setPosition(CGPoint p) {
		setPosition(p.x, p.y);
	}

	public void setAnchorPoint(float x, float y) {
		anchorPoint.x = x;
		anchorPoint.y = y;
	}

	/** Unscaled size. */
	public CGSize contentSize() {
		return contentSize;
	}

	public void setContentSize(CGSize size) {
		contentSize = new CGSize(size.width, size.height);
	}

	public void setScale(float s) {
		scaleX = scaleY = s;
	}

	public float scale() {
		return scaleX;
	}

	public void setScaleX(float s) {
		scaleX = s;
	}

	public float scaleX() {
		return scaleX;
	}

	public void setScaleY(float s) {
		scaleY = s;
	}

	public float scaleY() {
		return scaleY;
	}

	public void setRotation(float degrees) {
		rotation = degrees;
	}

	public float rotation() {
		return rotation;
	}

	public void setVisible(boolean v) {
		visible = v;
	}

	public boolean visible() {
		return visible;
	}

	public void setTag(int t) {
		tag = t;
	}

	public int tag() {
		return tag;
	}

	public int zOrder() {
		return zOrder;
	}

	public CCNode parent() {
		return parent;
	}

	public boolean isRunning() {
		return isRunning;
	}

	/** A point of this node's space in the parent's space. */
	private CGPoint nodeToParent(float px, float py) {
		float ax = anchorPoint.x * contentSize.width, ay = anchorPoint.y * contentSize.height;
		float x = (px - ax) * scaleX, y = (py - ay) * scaleY;
		double r = -Math.toRadians(rotation);
		float c = (float) Math.cos(r), s = (float) Math.sin(r);
		float ox = position.x + (isRelativeAnchorPoint ? 0 : ax);
		float oy = position.y + (isRelativeAnchorPoint ? 0 : ay);
		return new CGPoint(x * c - y * s + ox, x * s + y * c + oy);
	}

	/** A point of the parent's space in this node's space. */
	private CGPoint parentToNode(float px, float py) {
		float ax = anchorPoint.x * contentSize.width, ay = anchorPoint.y * contentSize.height;
		float x = px - position.x - (isRelativeAnchorPoint ? 0 : ax);
		float y = py - position.y - (isRelativeAnchorPoint ? 0 : ay);
		double r = -Math.toRadians(rotation);
		float c = (float) Math.cos(r), s = (float) Math.sin(r);
		return new CGPoint((x * c + y * s) / scaleX + ax, (-x * s + y * c) / scaleY + ay);
	}

	public CGPoint convertToWorldSpace(CGPoint nodePoint) {
		CGPoint p = new CGPoint(nodePoint.x, nodePoint.y);
		for (CCNode n = this; n != null; n = n.parent)
			p = n.nodeToParent(p.x, p.y);
		return p;
	}

	public CGPoint convertToNodeSpace(CGPoint worldPoint) {
		ArrayList<CCNode> chain = new ArrayList<CCNode>();
		for (CCNode n = this; n != null; n = n.parent)
			chain.add(0, n);
		CGPoint p = new CGPoint(worldPoint.x, worldPoint.y);
		for (CCNode n : chain)
			p = n.parentToNode(p.x, p.y);
		return p;
	}

	public CGPoint convertTouchToNodeSpace(UITouch t) {
		return convertToNodeSpace(t.location());
	}

	// ---- tree

	/** Never null; children in the order they were added. */
	public List<CCNode> children() {
		return children;
	}

	public void addChild(CCNode child) {
		addChild(child, child.zOrder);
	}

	/** A higher z is drawn on top; a negative z behind this node. */
	public void addChild(CCNode child, int z) {
		child.zOrder = z;
		child.parent = this;
		children.add(child);
		if (isRunning)
			child.onEnter();
	}

	public CCNode getChildByTag(int tag) {
		for (CCNode c : children)
			if (c.tag == tag)
				return c;
		return null;
	}

	/** Without cleanup the child's actions and selectors are kept and go on once it is added again. */
	public void removeChild(CCNode child, boolean cleanup) {
		if (!children.contains(child))
			return;
		if (isRunning)
			child.onExit();
		if (cleanup)
			child.cleanup();
		child.parent = null;
		children.remove(child);
	}

	public void removeAllChildrenWithCleanup(boolean cleanup) {
		for (CCNode c : new ArrayList<CCNode>(children))
			removeChild(c, cleanup);
	}

	public void removeFromParentAndCleanup(boolean cleanup) {
		if (parent != null)
			parent.removeChild(this, cleanup);
	}

	// ---- life cycle

	/** Subclasses that override it call super (at the end). */
	public void onEnter() {
		for (CCNode c : new ArrayList<CCNode>(children))
			c.onEnter();
		isRunning = true;
		resumeSchedulerAndActions();
	}

	public void onEnterTransitionDidFinish() {
		for (CCNode c : new ArrayList<CCNode>(children))
			c.onEnterTransitionDidFinish();
	}

	public void onExit() {
		pauseSchedulerAndActions();
		isRunning = false;
		for (CCNode c : new ArrayList<CCNode>(children))
			c.onExit();
	}

	/** Stops the actions and selectors of this node and its subtree. */
	public void cleanup() {
		stopAllActions();
		unscheduleAllSelectors();
		for (CCNode c : new ArrayList<CCNode>(children))
			c.cleanup();
	}

	// ---- actions

	/** Starts now when running, otherwise once the node enters the running scene. */
	public CCAction runAction(CCAction action) {
		CCScheduler.sharedScheduler().addAction(action, this, !isRunning);
		return action;
	}

	public void stopAllActions() {
		CCScheduler.sharedScheduler().removeAllActions(this);
	}

	public void pauseSchedulerAndActions() {
		CCScheduler.sharedScheduler().pauseTarget(this);
	}

	public void resumeSchedulerAndActions() {
		CCScheduler.sharedScheduler().resumeTarget(this);
	}

	// ---- selectors

	/** Calls this.selector(float dt) every frame. */
	public void schedule(String selector) {
		CCScheduler.sharedScheduler().scheduleSelector(selector, this, 0, !isRunning);
	}

	public void unschedule(String selector) {
		CCScheduler.sharedScheduler().unscheduleSelector(selector, this);
	}

	/** Unschedules "update". */
	public void unscheduleUpdate() {
		unschedule("update");
	}

	public void unscheduleAllSelectors() {
		CCScheduler.sharedScheduler().unscheduleAllSelectors(this);
	}

	public void update(float dt) {
	}

}
