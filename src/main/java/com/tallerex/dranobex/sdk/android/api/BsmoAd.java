/*
 * Requests the ad banner for an optional banner type key. A null or empty key is left out of the
 * request, and the response's "entry" item reaches the listener as a string map.
 */
package com.tallerex.dranobex.sdk.android.api;

import java.util.HashMap;

public class BsmoAd {

	/**
	 * The banner's markup; the item holds "html" and "linkUrl".
	 */
	public void getAdHtml(String bannerTypeKey, BsmoOnRequestResultListener<HashMap<String, String>> listener) {
		BsmoRequestDownloader request = new BsmoRequestDownloader();

		HashMap<String, String> param = new HashMap<String, String>();

		if (bannerTypeKey != null && bannerTypeKey.length() > 0) {
			param.put("bannerTypeKey", bannerTypeKey);
		}
		param.put("format", "json");

		request.startRequestResponseItem("rest/wapi/ad/", param, "entry", listener);
	}
}
