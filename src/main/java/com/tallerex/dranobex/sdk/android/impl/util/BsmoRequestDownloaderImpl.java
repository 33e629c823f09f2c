/*
 * Runs one HTTP exchange on a new thread and hands the outcome back on the main looper. A caller
 * sets saveFile, responsekey and one listener field, or callbackTarget with its Methods, before it
 * starts. postAndDownloadWithUrl POSTs a form and routes the answer through deliver and parse. The
 * listener field that is set chooses how the body is read: as an item, a list, a boolean, a whole
 * JSON object, a map with an entry list, or a saved file. startDownloadWithUrl GETs into saveFile
 * and answers through reflection. mUsing stays true from the start of a request until its result
 * is handed over.
 */
package com.tallerex.dranobex.sdk.android.impl.util;

import android.os.Handler;
import android.os.Looper;

import com.tallerex.dranobex.sdk.android.api.BsmoOnRequestResultListener;
import com.tallerex.dranobex.sdk.android.api.BsmoResponseListObject;
import com.tallerex.dranobex.sdk.android.api.BsmoResponseMapAndEntrylistObject;
import com.tallerex.dranobex.sdk.android.api.Dranobex;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One HTTP request off the main thread; its result reaches the listener that is set, on the main
 * looper.
 */
public class BsmoRequestDownloaderImpl {
	/** nothing answered */
	public static final int ERROR_NO_RESPONSE = -1;
	/** the server answered with a status outside 2xx */
	public static final int ERROR_HTTP = -2;
	/** the body could not be read as the result asked for */
	public static final int ERROR_UNREADABLE = -3;

	/**
	 * Bound to the main looper at class load; every result is posted through it, so listeners and
	 * callback Methods run on the main thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * File path written by save; used by the file listener and by the download path.
	 */
	public String saveFile;
	public boolean isNotify;
	public boolean continueDownload;
	public boolean isNotificationFlg = true;
	public Object callbackTarget;
	public Method callbackAction;
	public Method callbackErrorAction;

	/**
	 * JSON key whose value parse turns into the result.
	 */
	public String responsekey;
	public BsmoOnRequestResultListener<HashMap<String, String>> callbackListenerItem;
	public BsmoOnRequestResultListener<BsmoResponseListObject> callbackListenerList;
	public BsmoOnRequestResultListener<Boolean> callbackListenerBoolean;
	public BsmoOnRequestResultListener<JSONObject> callbackListenerJson;
	public BsmoOnRequestResultListener<BsmoResponseMapAndEntrylistObject> callbackListenerMapAndEntrylist;
	public BsmoOnRequestResultListener<String> callbackListenerFile;

	/**
	 * Volatile because the caller's thread sets it and the main looper clears it.
	 */
	private volatile boolean mUsing;

	public boolean isUsing() {
		return mUsing;
	}

	/**
	 * POSTs the params form-encoded; the access token and consumer key are added when the caller
	 * gave none.
	 */
	public void postAndDownloadWithUrl(final String url, String path, HashMap<String, String> params) {
		// Works on a copy, so the caller's map is never changed and the background thread reads a
		// map no one else holds.
		final HashMap<String, String> form = new HashMap<String, String>();
		if (params != null) {
			form.putAll(params);
		}
		Dranobex sdk = Dranobex.getSharedInstance();
		// A token or key the caller put in params takes precedence over the SDK's own.
		if (!form.containsKey("accessToken") && sdk.getAccessToken() != null) {
			form.put("accessToken", sdk.getAccessToken());
		}
		if (!form.containsKey("consumerKey") && sdk.getConsumerKey() != null) {
			form.put("consumerKey", sdk.getConsumerKey());
		}
		BsmoLogUtil.d("DranobexSDK", "request " + path);
		// Set before the thread starts, so isUsing is already true when this method returns.
		mUsing = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Object[] answer = fetch(url, form);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Cleared just before deliver, so a listener sees the downloader as free
						// again.
						mUsing = false;
						deliver((Integer) answer[0], (byte[]) answer[1]);
					}
				});
			}
		}).start();
	}

	/**
	 * The queued-download path: saves url into saveFile and calls back (saveFile, contents).
	 */
	public void startDownloadWithUrl(final String url, final Object contents) {
		mUsing = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Object[] answer = fetch(url, null);
				int status = (Integer) answer[0];
				// Only a 2xx status is saved. For example, 404 / 100 = 4, so save is skipped and
				// callbackErrorAction is chosen.
				boolean saved = status / 100 == 2 && save((byte[]) answer[1]);
				final Method action = saved ? callbackAction : callbackErrorAction;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						mUsing = false;
						if (action != null) {
							try {
								// Both the success and the error Method get (saveFile, contents);
								// anything the invoke throws is logged and swallowed.
								action.invoke(callbackTarget, saveFile, contents);
							} catch (Exception e) {
								BsmoLogUtil.e("DranobexSDK", e);
							}
						}
					}
				});
			}
		}).start();
	}

	/** status (0 when nothing answered) and body; a null form makes a GET */
	private static Object[] fetch(String url, HashMap<String, String> form) {
		// Stays 0 when the connection fails before any status arrives; deliver reports that case
		// as ERROR_NO_RESPONSE.
		int status = 0;
		byte[] body = null;
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			if (form != null) {
				StringBuilder buf = new StringBuilder();
				// Each key and value is URL-encoded and joined with '&'; the order follows the
				// HashMap, so it is not fixed.
				for (Map.Entry<String, String> e : form.entrySet()) {
					if (buf.length() > 0) {
						buf.append('&');
					}
					buf.append(BsmoHelpers.urlEncode(e.getKey())).append('=').append(BsmoHelpers.urlEncode(e.getValue()));
				}
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = con.getOutputStream();
				os.write(buf.toString().getBytes("UTF-8"));
				os.close();
			}
			status = con.getResponseCode();
			// Bodies of 4xx and 5xx answers come from the error stream, which can be null; the
			// body is then empty.
			InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				byte[] chunk = new byte[8192];
				for (int n; (n = in.read(chunk)) > 0;) {
					out.write(chunk, 0, n);
				}
				in.close();
			}
			// If reading fails after the status arrived, the status is kept with a null body.
			// parse then throws on that null body, so a 2xx answer ends as ERROR_UNREADABLE.
			body = out.toByteArray();
		} catch (IOException e) {
			BsmoLogUtil.e("DranobexSDK", "request failed " + url, e);
		}
		return new Object[] { status, body };
	}

	/**
	 * Overwrites saveFile. Any failure, a null body included, is logged and returns false.
	 */
	private boolean save(byte[] body) {
		try {
			FileOutputStream fos = new FileOutputStream(saveFile);
			fos.write(body);
			fos.close();
			return true;
		} catch (Exception e) {
			BsmoLogUtil.e("DranobexSDK", "cannot save " + saveFile, e);
			return false;
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void deliver(int status, byte[] body) {
		// Picks the first listener that is set, in field order; with none set, the answer is
		// dropped.
		BsmoOnRequestResultListener listener = callbackListenerItem != null ? callbackListenerItem
				: callbackListenerList != null ? callbackListenerList
				: callbackListenerBoolean != null ? callbackListenerBoolean
				: callbackListenerJson != null ? callbackListenerJson
				: callbackListenerMapAndEntrylist != null ? callbackListenerMapAndEntrylist
				: callbackListenerFile;
		if (listener == null) {
			return;
		}
		if (status == 0) {
			listener.onError(ERROR_NO_RESPONSE, 0);
			return;
		}
		// Any status outside 2xx goes to onError with the status itself. For example, 503 / 100 =
		// 5 gives onError(ERROR_HTTP, 503).
		if (status / 100 != 2) {
			listener.onError(ERROR_HTTP, status);
			return;
		}
		Object result;
		try {
			result = parse(body);
		} catch (Exception e) {
			BsmoLogUtil.e("DranobexSDK", "unreadable answer", e);
			listener.onError(ERROR_UNREADABLE, status);
			return;
		}
		listener.onResponse(status, result);
	}

	private Object parse(byte[] body) throws Exception {
		// With a file listener, the body is written out and the result is the file path, not
		// parsed JSON.
		if (callbackListenerFile != null) {
			if (!save(body)) {
				throw new IOException(saveFile);
			}
			return saveFile;
		}
		// The body must be a JSON object in UTF-8; anything else throws, and deliver reports
		// ERROR_UNREADABLE.
		JSONObject json = new JSONObject(new String(body, "UTF-8"));
		if (callbackListenerItem != null) {
			return BsmoHelpers.json2Item(json.getJSONObject(responsekey));
		} else if (callbackListenerList != null) {
			BsmoResponseListObject list = new BsmoResponseListObject();
			// optInt yields 0 for a missing paging value, while a missing responsekey array
			// throws.
			list.itemsPerPage = json.optInt("itemsPerPage");
			list.startIndex = json.optInt("startIndex");
			list.totalResults = json.optInt("totalResults");
			list.entry = BsmoHelpers.jsonArray2list(json.getJSONArray(responsekey));
			return list;
		} else if (callbackListenerBoolean != null) {
			return json.getBoolean(responsekey);
		} else if (callbackListenerMapAndEntrylist != null) {
			BsmoResponseMapAndEntrylistObject both = new BsmoResponseMapAndEntrylistObject();
			// A missing key gives an empty list; removing the key leaves only the other top-level
			// values for the map.
			both.entry = json.has(responsekey) ? BsmoHelpers.jsonArray2list(json.getJSONArray(responsekey))
					: new ArrayList<HashMap<String, String>>();
			json.remove(responsekey);
			both.map = BsmoHelpers.json2Item(json);
			return both;
		}
		// A JSON listener gets the whole object unchanged.
		return json;
	}
}
