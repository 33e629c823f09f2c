/*
 * Wraps a map of person attributes and issues person-related REST requests. The getters read the
 * id and nickname straight from the map handed to the constructor, so a missing key yields null.
 * Each request method builds a relative path and a parameter map, then hands both to a new
 * BsmoRequestDownloader. That downloader resolves the path against the API host and reports
 * through the listener. Every request asks for JSON with format=json.
 */
package com.tallerex.dranobex.sdk.android.api;

import java.util.HashMap;

public class BsmoPerson {
	public static final String KEY_ID = "id";
	public static final String KEY_NICKNAME = "nickname";
	public static final String KEY_THUMBNAIL_URL = "thumbnailUrl";

	/**
	 * The map is stored as passed, not copied, so later changes by the caller show through the
	 * getters.
	 */
	protected HashMap<String, String> mAttrs;

	public BsmoPerson(HashMap<String, String> attrs) {
		this.mAttrs = attrs;
	}

	public String getUserId() {
		return this.mAttrs.get(KEY_ID);
	}

	public String getNickname() {
		return this.mAttrs.get(KEY_NICKNAME);
	}

	public String getThumbnailUrl() {
		return getThumbnailUrl(null);
	}

    /**
     * Builds the avatar address from the stored id alone, ending in "/image/get_avatar/<id>/".
     * StringBuffer writes a null id as the text "null".
     */
    public String getThumbnailUrl(String thumbnailSize) {

        StringBuffer buf = new StringBuffer();
        buf.append("http://").append("avatar-images.example")
                .append("/image/get_avatar/").append(this.getUserId()).append("/");

        return buf.toString();

   }

	/**
	 * Sends a paged list request whose result comes back as a BsmoResponseListObject read from the
	 * "entry" key. fields, sortBy and sortOrder are added only when non-empty, while startIndex is
	 * always sent as given.
	 */
	protected void getFriendList(String url, String fields, int startIndex, int count, String sortBy, String sortOrder,
                              BsmoOnRequestResultListener<BsmoResponseListObject> listener) {

		BsmoRequestDownloader request = new BsmoRequestDownloader();

		HashMap<String, String> param = new HashMap<String, String>();

		if (fields != null && fields.length() > 0) {
			param.put("fields", fields);
		}

		param.put("startIndex", String.valueOf(startIndex));

		// Count is capped and defaulted: 5000 becomes 1000, while 0 or -3 send 20. Values from 1
		// to 1000 pass through unchanged.
		if(count > 1000) {
			count = 1000;
		}
		if (count < 1) {
			param.put("count", String.valueOf(20));
		} else {
			param.put("count", String.valueOf(count));
		}

		param.put("format", "json");

		if (sortBy != null && sortBy.length() > 0) {
			param.put("sortBy", sortBy);
		}

		if (sortOrder != null && sortOrder.length() > 0) {
			param.put("sortOrder", sortOrder);
		}

		request.startRequestResponseList(url, param, "entry", listener);
	}

	/**
	 * String.format puts the id into the path as is, so a null id becomes the text "null" in the
	 * path.
	 */
	public void getSelf(String userId, BsmoOnRequestResultListener<HashMap<String, String>> listener) {
		String path = String.format("rest/wapi/person/%s/@self/", userId);
		getPersonInfo(path, null, listener);
	}

	public void getSelf(String userId, String fields, BsmoOnRequestResultListener<HashMap<String, String>> listener) {
		String path = String.format("rest/wapi/person/%s/@self/", userId);
		getPersonInfo(path, fields, listener);
	}

	public void getBasic(String userId, BsmoOnRequestResultListener<HashMap<String, String>> listener) {
		String path = String.format("rest/wapi/person/%s/@basic/", userId);
		getPersonInfo(path, null, listener);
	}

	public void getBasic(String userId, String fields, BsmoOnRequestResultListener<HashMap<String, String>> listener) {
		String path = String.format("rest/wapi/person/%s/@basic/", userId);
		getPersonInfo(path, fields, listener);
	}

	public void getAdditional(String userId, BsmoOnRequestResultListener<HashMap<String, String>> listener) {
		String path = String.format("rest/wapi/person/%s/@additional/", userId);
		getPersonInfo(path, null, listener);
	}

	public void getAdditional(String userId, String fields, BsmoOnRequestResultListener<HashMap<String, String>> listener) {
		String path = String.format("rest/wapi/person/%s/@additional/", userId);
		getPersonInfo(path, fields, listener);
	}

	/**
	 * Shared by the getSelf, getBasic and getAdditional variants and by BsmoUser. A null or empty
	 * fields adds no fields parameter, and the single result is read from the "entry" key.
	 */
	protected void getPersonInfo(String url, String fields,
                                 BsmoOnRequestResultListener<HashMap<String, String>> listener) {

		BsmoRequestDownloader request = new BsmoRequestDownloader();

		HashMap<String, String> param = new HashMap<String, String>();

		if (fields != null && fields.length() > 0) {
			param.put("fields", fields);
		}

		param.put("format", "json");

		request.startRequestResponseItem(url, param, "entry", listener);
	}
}
