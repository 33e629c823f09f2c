/*
 * Tells the server the logged-in user uses this app, always asking for JSON.
 */
package com.tallerex.dranobex.sdk.android.api;

import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;

import java.util.HashMap;

public class BsmoAppUse {

	/**
	 * Registers that the logged-in user uses this app, with the option saved by
	 * Dranobex.setAppUseOption.
	 */
	public void registAppUse(BsmoOnRequestResultListener<HashMap<String, String>> listener) {
		BsmoRequestDownloader request = new BsmoRequestDownloader();

		HashMap<String, String> param = new HashMap<String, String>();

		// Read from the private shared preferences; a null or empty option is left out of the form
		// rather than sent blank.
		String option = BsmoHelpers.getSharedPreferencesPrivate().getString("PREF_APPLI_OPTION_KEY", null);
		if (option != null && option.length() > 0) {
			param.put("option", option);
		}
		param.put("format", "json");

		request.startRequestResponseItem("rest/wapi/appuse/", param, "entry", listener);
	}
}
