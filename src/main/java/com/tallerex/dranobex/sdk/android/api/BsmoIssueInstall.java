package com.tallerex.dranobex.sdk.android.api;

import java.util.HashMap;

public class BsmoIssueInstall {

	/**
	 * Asks for a new install key; the item holds it under "installKey".
	 */
	public void issueInstall(BsmoOnRequestResultListener<HashMap<String, String>> listener) {
		BsmoRequestDownloader request = new BsmoRequestDownloader();

		HashMap<String, String> param = new HashMap<String, String>();
		param.put("format", "json");

		// The new key arrives inside the item read from "entry".
		request.startRequestResponseItem("rest/wapi/install/", param, "entry", listener);
	}
}
