package com.hg.android.cocos2d;

import java.util.ArrayList;
import java.util.HashSet;

import com.hg.android.cocos2d.CCTouchDelegateProtocol.CCTargetedTouchDelegate;
import com.hg.android.cocos2d.support.UITouch;

/**
 * Hands each touch to the targeted delegates in priority order (a lower value is asked first; equal
 * priorities in the order they were added). A delegate that claims a touch (ccTouchBegan returns
 * true) gets its moved, ended and cancelled events; a claiming delegate that swallows keeps the
 * touch from the delegates after it. Delegates may be added or removed while a touch is handed on.
 */
public class CCTouchDispatcher {

	private static CCTouchDispatcher sharedDispatcher_;

	public static CCTouchDispatcher sharedDispatcher() {
		if (sharedDispatcher_ == null)
			sharedDispatcher_ = new CCTouchDispatcher();
		return sharedDispatcher_;
	}

	private static class Handler {
		final CCTargetedTouchDelegate delegate;
		final int priority;
		final boolean swallows;
		final HashSet<Integer> claimed = new HashSet<Integer>();
		boolean removed;

		Handler(CCTargetedTouchDelegate d, int p, boolean s) {
			delegate = d;
			priority = p;
			swallows = s;
		}
	}

	private final ArrayList<Handler> handlers = new ArrayList<Handler>();
	private boolean multipleTouchEnabled;

	public void setMultipleTouchEnable(boolean enable) {
		multipleTouchEnabled = enable;
	}

	/** A delegate added again replaces its earlier registration. */
	public void addTargetedDelegate(CCTargetedTouchDelegate d, int priority, boolean swallowsTouches) {
		removeDelegate(d);
		int i = 0;
		while (i < handlers.size() && handlers.get(i).priority <= priority)
			i++;
		handlers.add(i, new Handler(d, priority, swallowsTouches));
	}

	public void removeDelegate(Object d) {
		for (Handler h : new ArrayList<Handler>(handlers))
			if (h.delegate == d) {
				h.removed = true;
				handlers.remove(h);
			}
	}

	public void touchesBegan(UITouch t) {
		for (Handler h : new ArrayList<Handler>(handlers)) {
			if (h.removed)
				continue;
			if (h.delegate.ccTouchBegan(t)) {
				h.claimed.add(t.id());
				if (h.swallows)
					break;
			}
		}
	}

	public void touchesMoved(UITouch t) {
		dispatch(t, 1);
	}

	public void touchesEnded(UITouch t) {
		dispatch(t, 2);
	}

	public void touchesCancelled(UITouch t) {
		dispatch(t, 3);
	}

	private void dispatch(UITouch t, int kind) {
		for (Handler h : new ArrayList<Handler>(handlers)) {
			if (h.removed || !h.claimed.contains(t.id()))
				continue;
			if (kind == 1) {
				h.delegate.ccTouchMoved(t);
			} else {
				h.claimed.remove(t.id());
				if (kind == 2)
					h.delegate.ccTouchEnded(t);
				else
					h.delegate.ccTouchCancelled(t);
			}
			if (h.swallows)
				break;
		}
	}

}
