package com.tallerex.dranobex.sdk.android.api;

import java.util.HashMap;

public class BsmoInspection {

	/**
	 * Asks whether the text may be posted; the result is true when it passes.
	 */
	public void requestInspection(String text, String key, BsmoOnRequestResultListener<Boolean> listener) {
		BsmoRequestDownloader request = new BsmoRequestDownloader();

		HashMap<String, String> param = new HashMap<String, String>();

		// Empty text or key is left out of the form.
		if (text != null && text.length() > 0) {
			param.put("text", text);
		}
		if (key != null && key.length() > 0) {
			param.put("key", key);
		}
		param.put("format", "json");

		// "result" must be a JSON boolean, else the listener gets ERROR_UNREADABLE.
		request.startRequestResponseBoolean("rest/wapi/inspection/", param, "result", listener);
	}
}
