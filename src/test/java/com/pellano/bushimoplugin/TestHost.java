package com.pellano.bushimoplugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tallerex.dranobex.sdk.android.api.BsmoNotificationCenter;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.stub.DranobexApiStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What every test starts from: the API stand-in, fresh SDK state, Unity's messages captured. */
public class TestHost {
	public static DranobexApiStub api;
	private static ByteArrayOutputStream unity;
	/** whether a user was logged in when Unity got its last message */
	public static boolean loggedInAtLastMessage;

	public static void reset() throws Exception {
		// Created once and kept for later tests.
		if (api == null) {
			api = new DranobexApiStub();
		}
		// Set again each time because a test points it at a broken path.
		System.setProperty("dranobex.api.url", api.baseUrl());
		Field instance = Dranobex.class.getDeclaredField("mDranobex");
		instance.setAccessible(true);
		// Clearing the static field drops the previous test's instance.
		instance.set(null, null);
		Field observers = BsmoNotificationCenter.class.getDeclaredField("mObservers");
		observers.setAccessible(true);
		((Map<?, ?>) observers.get(BsmoNotificationCenter.getSharedInstance())).clear();
		BsmoHelpers.setCurrentActivity(null);
		BsmoHelpers.applicationContext = RuntimeEnvironment.getApplication();
		unity = new ByteArrayOutputStream();
		// Each message is printed with println, so login state is recorded at the moment Unity
		// gets it.
		System.setOut(new PrintStream(unity, true) {
			@Override
			public void println(String line) {
				loggedInAtLastMessage = Dranobex.getSharedInstance().isAuthorized();
				super.println(line);
			}
		});
	}

	/** what UnitySendMessage printed since reset */
	public static String unity() {
		return unity.toString();
	}

	public static void login(String token) {
		BsmoHelpers.getSharedPreferencesPrivate().edit().putString("access_token", token)
				.putString("userId", "1001").putString("nickname", "Alice").commit();
		// Called after the preferences are written, because the order matters.
		Dranobex.getSharedInstance().authorization(null, null);
	}

	/** runs the call on a thread of its own, as Unity does */
	public static void fromUnity(Runnable call) throws InterruptedException {
		Thread t = new Thread(call);
		t.start();
		// Returns after 10 seconds even if the call still runs. Callers then wait for its effects.
		t.join(10000);
	}

	/** the next activity intent that was started, waiting for it ten seconds at most */
	public static Intent nextStarted() throws Exception {
		final Intent[] next = new Intent[1];
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Each call takes the started intent off the queue, so every intent is returned
				// once.
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** does Android's part: launches the next activity that was started, with its intent */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launchNext() throws Exception {
		Intent intent = nextStarted();
		// The intent must name its component explicitly.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** idles the main looper until the condition holds, ten seconds at most */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			// Fails the test once 10 seconds have passed.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs tasks queued on the main looper, where request results are delivered. The sleep
			// gives worker threads time to progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
