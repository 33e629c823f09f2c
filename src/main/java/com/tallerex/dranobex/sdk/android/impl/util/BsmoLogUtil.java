/*
 * Thin wrappers over android.util.Log; d(String) uses the fixed "DranobexSDK" tag, and e(tag,
 * Throwable) logs the throwable's toString as the message.
 */
package com.tallerex.dranobex.sdk.android.impl.util;

import android.util.Log;

public class BsmoLogUtil {
	private static final String TAG = "DranobexSDK";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, Throwable tr) {
		Log.e(tag, tr.toString(), tr);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
