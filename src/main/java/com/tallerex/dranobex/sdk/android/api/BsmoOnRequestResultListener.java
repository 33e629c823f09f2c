package com.tallerex.dranobex.sdk.android.api;

/**
 * Result of one request; called on the main looper.
 */
public interface BsmoOnRequestResultListener<T> {
	void onResponse(int statusCode, T result);

	/**
	 * From BsmoRequestDownloaderImpl, errorCode is one of its ERROR_ constants, and statusCode is
	 * 0 when nothing answered.
	 */
	void onError(int errorCode, int statusCode);
}
