/*
 * Adds the same three person lookups as BsmoPerson, with the "@me" path segment in place of a user
 * id. Each one is sent through the inherited getPersonInfo, so results arrive as one attribute map
 * read from "entry".
 */
package com.tallerex.dranobex.sdk.android.api;

import java.util.HashMap;

public class BsmoUser extends BsmoPerson {

	/**
	 * Attributes go straight to BsmoPerson, which keeps the map as given.
	 */
	public BsmoUser(HashMap<String, String> attrs) {
		super(attrs);
	}

	/**
	 * The path is relative, so the downloader resolves it against the API host. The overloads
	 * without fields send no fields parameter.
	 */
	public void getMySelf(BsmoOnRequestResultListener<HashMap<String, String>> callbackListener) {
		String path = "rest/wapi/person/@me/@self/";
		getPersonInfo(path, null, callbackListener);
	}

	public void getMySelf(String fields, BsmoOnRequestResultListener<HashMap<String, String>> callbackListener) {
		String path = "rest/wapi/person/@me/@self/";
		getPersonInfo(path, fields, callbackListener);
	}

	public void getMyBasic(BsmoOnRequestResultListener<HashMap<String, String>> callbackListener) {
		String path = "rest/wapi/person/@me/@basic/";
		getPersonInfo(path, null, callbackListener);
	}

	public void getMyBasic(String fields, BsmoOnRequestResultListener<HashMap<String, String>> callbackListener) {
		String path = "rest/wapi/person/@me/@basic/";
		getPersonInfo(path, fields, callbackListener);
	}

	public void getMyAdditional(BsmoOnRequestResultListener<HashMap<String, String>> callbackListener) {
		String path = "rest/wapi/person/@me/@additional/";
		getPersonInfo(path, null, callbackListener);
	}

	public void getMyAdditional(String fields, BsmoOnRequestResultListener<HashMap<String, String>> callbackListener) {
		String path = "rest/wapi/person/@me/@additional/";
		getPersonInfo(path, fields, callbackListener);
	}
}
