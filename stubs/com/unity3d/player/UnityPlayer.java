/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer (the Unity engine cannot be had here).
 * It holds only what the plug-in uses: the game's current activity, and UnitySendMessage, which
 * prints each message on one line of standard output instead of handing it to a game object.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	/**
	 * Unity assigns this, but this stub never does.
	 */
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + " " + method + " "
				+ (message == null ? "null" : message.replace("\t", "\\t").replace("\n", "\\n")));
	}
}
