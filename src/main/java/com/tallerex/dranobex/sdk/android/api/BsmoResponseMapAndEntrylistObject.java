package com.tallerex.dranobex.sdk.android.api;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The top-level values of a response as a map, with its entry list beside them.
 */
public class BsmoResponseMapAndEntrylistObject {
	public HashMap<String, String> map;
	/**
	 * Empty, not null, when the response has no entry list. map never holds the entry key.
	 */
	public ArrayList<HashMap<String, String>> entry;
}
