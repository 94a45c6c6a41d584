/*
 * Subclasses supply action(). Callers register event names and report them with callEvent, and the
 * call that completes the set runs action(). For example, with a consumed and b not consumed,
 * calling a then b runs the action and resets a. Another call to b then does nothing until a is
 * called again.
 */
package com.telmerel.app.services;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs action() once every registered event has been called. An event registered as consumed is
 * un-called each time the action runs, so it must be called afresh before the action runs again.
 */
public abstract class ActionEventStarter {

	private final Map<String, Boolean> mCalled = new LinkedHashMap<String, Boolean>();
	private final Map<String, Boolean> mConsumed = new LinkedHashMap<String, Boolean>();

	public abstract void action();

	public void registerEvent(String name) {
		registerEvent(name, false);
	}

	/**
	 * @param consumed true when the event is used up by each run of the action
	 */
	public synchronized void registerEvent(String name, boolean consumed) {
		mCalled.put(name, false);
		mConsumed.put(name, consumed);
	}

	public void callEvent(String name) {
		synchronized (this) {
			if (!mCalled.containsKey(name)) {
				return;
			}
			mCalled.put(name, true);
			if (mCalled.containsValue(false)) {
				return;
			}
			for (Map.Entry<String, Boolean> e : mConsumed.entrySet()) {
				if (e.getValue()) {
					mCalled.put(e.getKey(), false);
				}
			}
		}
		// Called outside the lock, after consumed events were reset, so a concurrent callEvent
		// cannot start a second run from the same calls.
		action();
	}

	public synchronized void unCallEvent(String name) {
		if (mCalled.containsKey(name)) {
			mCalled.put(name, false);
		}
	}
}
