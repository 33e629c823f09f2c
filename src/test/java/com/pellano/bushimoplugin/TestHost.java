package com.pellano.bushimoplugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import org.robolectric.RuntimeEnvironment;

/** What every test starts from: the API stand-in, fresh SDK state, Unity's messages captured. */
public class TestHost {
	public static DranobexApiStub api;
	private static ByteArrayOutputStream unity;

	public static void reset() throws Exception {
		if (api == null) {
			api = new DranobexApiStub();
		}
		System.setProperty("dranobex.api.url", api.baseUrl());
		Field instance = Dranobex.class.getDeclaredField("mDranobex");
		instance.setAccessible(true);
		instance.set(null, null);
		Field observers = BsmoNotificationCenter.class.getDeclaredField("mObservers");
		observers.setAccessible(true);
		((Map<?, ?>) observers.get(BsmoNotificationCenter.getSharedInstance())).clear();
		BsmoHelpers.setCurrentActivity(null);
		BsmoHelpers.applicationContext = RuntimeEnvironment.getApplication();
		unity = new ByteArrayOutputStream();
		System.setOut(new PrintStream(unity, true));
	}

	/** what UnitySendMessage printed since reset */
	public static String unity() {
		return unity.toString();
	}

	public static void login(String token) {
		BsmoHelpers.getSharedPreferencesPrivate().edit().putString("access_token", token)
				.putString("userId", "1001").putString("nickname", "Alice").commit();
		Dranobex.getSharedInstance().authorization(null, null);
	}

	/** runs the call on a thread of its own, as Unity does */
	public static void fromUnity(Runnable call) throws InterruptedException {
		Thread t = new Thread(call);
		t.start();
		t.join(10000);
	}

	/** idles the main looper until the condition holds, ten seconds at most */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
