/*
 * Keeps a process-wide map from notification name to Runnables, filled by addObserver and run by
 * postNotification. Only the name and Runnable are stored, and the same Runnable added twice runs
 * twice.
 */
package com.tallerex.dranobex.sdk.android.api;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs the observers' Runnables registered under a notification name, on the poster's thread.
 */
public class BsmoNotificationCenter {
	/**
	 * Single shared instance, created at class load.
	 */
	private static final BsmoNotificationCenter mThis = new BsmoNotificationCenter();

	private final HashMap<String, ArrayList<Runnable>> mObservers = new HashMap<String, ArrayList<Runnable>>();

	public static BsmoNotificationCenter getSharedInstance() {
		return mThis;
	}

	public synchronized void addObserver(Object observer, String name, Runnable runnable) {
		ArrayList<Runnable> list = mObservers.get(name);
		if (list == null) {
			list = new ArrayList<Runnable>();
			mObservers.put(name, list);
		}
		list.add(runnable);
	}

	public void postNotification(String name) {
		ArrayList<Runnable> list;
		synchronized (this) {
			// Copied under the lock so the Runnables run without holding it; an observer added
			// during a post is not run by that post. An unknown name runs nothing.
			list = mObservers.containsKey(name) ? new ArrayList<Runnable>(mObservers.get(name)) : new ArrayList<Runnable>();
		}
		for (Runnable runnable : list) {
			runnable.run();
		}
	}
}
