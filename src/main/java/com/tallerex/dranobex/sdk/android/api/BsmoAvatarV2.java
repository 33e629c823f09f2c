package com.tallerex.dranobex.sdk.android.api;

import java.util.HashMap;

public class BsmoAvatarV2 {

	/**
	 * The user's avatar images; a null type, size or double flag is left out of the request.
	 */
	public void getAvatarV2(String userId, String type, String size, Integer dbl,
							BsmoOnRequestResultListener<BsmoResponseListObject> listener) {
		BsmoRequestDownloader request = new BsmoRequestDownloader();

		HashMap<String, String> param = new HashMap<String, String>();

		if (type != null && type.length() > 0) {
			param.put("type", type);
		}
		if (size != null && size.length() > 0) {
			param.put("size", size);
		}
		// Only null is left out, so 0 is still sent as "0".
		if (dbl != null) {
			param.put("double", String.valueOf(dbl));
		}
		param.put("format", "json");

		// userId goes into the path as given. The answer's list is read from "entry".
		String path = String.format("rest/wapi/avatar/%s/", userId);
		request.startRequestResponseList(path, param, "entry", listener);
	}
}
