/*
 * Checks that Unity's first calls see a login saved in "bsmo_pref" before any plug-in activity or
 * setup ran. The calls come from a thread other than the main one.
 */
package com.pellano.bushimoplugin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Unity's first calls after a fresh start, before any of the plug-in's activities ran. */
@RunWith(RobolectricTestRunner.class)
public class FreshStartTest {
	@Test
	public void firstCallsFromUnitysThreadReadTheSavedLogin() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// Written straight into the preferences, with commit, so the values are on hand before
		// Caller is first used.
		game.getSharedPreferences("bsmo_pref", Context.MODE_PRIVATE).edit()
				.putString("access_token", "token-alice").putString("userId", "1001").commit();
		UnityPlayer.currentActivity = game;
		// Anonymous Runnables can only write to a final holder, so the answers are passed out
		// through an array.
		final Object[] answers = new Object[2];
		TestHost.fromUnity(new Runnable() {
			public void run() {
				answers[0] = Caller.isLoginedDranobex();
				answers[1] = Caller.getDranobexAccessToken();
			}
		});
		assertEquals(1, answers[0]);
		assertEquals("token-alice", answers[1]);
	}
}
