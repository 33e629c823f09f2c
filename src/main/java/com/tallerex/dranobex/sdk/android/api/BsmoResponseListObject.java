/*
 * Holds one page of a list response: paging counters plus attribute maps in entry.
 */
package com.tallerex.dranobex.sdk.android.api;

import java.util.ArrayList;
import java.util.HashMap;

public class BsmoResponseListObject {
	public int itemsPerPage;
	public int startIndex;
	public int totalResults;
	public ArrayList<HashMap<String, String>> entry;
}
