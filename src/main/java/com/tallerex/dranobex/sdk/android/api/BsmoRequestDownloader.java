/*
 * Starts HTTP requests through BsmoRequestDownloaderImpl objects and keeps a queue of file
 * downloads that run one after another. Each public startRequest* method makes a new impl and sets
 * the one listener field that matches its result type, plus the response key where one is given.
 * It then passes the impl to startRequestImpl, which clears isNotify, turns a relative path into a
 * full URL and calls postAndDownloadWithUrl. For the queue, item maps sit in restList and
 * startDownload starts the head. onFinishDownload then pops it and starts the next, while
 * countFile and countFileComplete drive the progress text.
 */
package com.tallerex.dranobex.sdk.android.api;

import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoRequestDownloaderImpl;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class BsmoRequestDownloader {

	/**
	 * Impl objects started for queued downloads. Entries whose isUsing() is false are pruned
	 * before each new start and inside isUsing.
	 */
	public ArrayList<BsmoRequestDownloaderImpl> downloaders = new ArrayList<BsmoRequestDownloaderImpl>();
	/**
	 * Each map is read with the keys "url", "contents", "contentsSize" (a Long) and "saveFile".
	 * Index 0 is the item in progress.
	 */
	ArrayList<HashMap<String, Object>> restList = new ArrayList<HashMap<String, Object>>();
	int countFile;
	int countFileComplete;
	/**
	 * Path of the file currently being written. It is kept after saveFile is cleared so
	 * downloadingInformation can still read the file's size.
	 */
	protected String curSaveFile;
	boolean isNotify;
	boolean continueDownload;
	
	
	public String saveFile;
	
	public Object notifyTarget;
	public Method notifyAction;
	public Method notifyErrorAction;

	
	public BsmoRequestDownloader() {
		BsmoLogUtil.d("DranobexSDK", "MultiFileDownloader.constract");
	}

	
	/**
	 * Builds a progress string. For example, a 1572864-byte file with countFileComplete 0 and
	 * countFile 3 gives "1.500Mbytes downloading...(1/3)"; with no current file only the counter
	 * part appears.
	 */
	private String downloadingInformation() {
		
		String mbytes = "";
		
		if (this.curSaveFile != null) {
			long fsiz = new File(this.curSaveFile).length();
			mbytes += (String.format("%.03fMbytes", (double)fsiz/(1024.0*1024.0)));
			mbytes += (String.format(" downloading...(%d/%d)", (countFileComplete+1), countFile));
		} else {
			mbytes += (String.format("downloading...(%d/%d)", (countFileComplete+1), countFile));
		}
		return mbytes;
	}

	private void startProcess() {
		this.countFile = restList.size();
		this.countFileComplete = 0;
		this.startDownload();
	}

	/**
	 * Needs a non-empty restList, because get(0) throws otherwise. A contentsSize that is not a
	 * Long fails the cast.
	 */
	private void startDownload() {
		HashMap<String, Object> dict = restList.get(0);
		Object contents = dict.get("contents");
		Long fsize = (Long)dict.get("contentsSize");
		String url1 = (String)dict.get("url");
		
		this.saveFile = (String)dict.get("saveFile");
		this.isNotify = true;
		
		this.startDownloadWithUrl(url1, contents, fsize);
	}
	
	private void addItem(HashMap<String, Object> dict) {
		this.restList.add(dict);
		this.countFile = this.restList.size();
	}
	
	/**
	 * Pruning runs before the add, so the list holds only live downloaders plus the new one. The
	 * error action is copied only when set, which leaves the impl's own value in place otherwise.
	 * saveFile moves into curSaveFile and is cleared so a later start does not reuse the same
	 * path.
	 */
	private void startDownloadWithUrl(String aurl, Object acontents, Long afsize) {

		BsmoRequestDownloaderImpl downloaderObj = new BsmoRequestDownloaderImpl();

		this.removeUnUsedDownloader();
		
		downloaders.add(downloaderObj);
		downloaderObj.saveFile = this.saveFile;
		downloaderObj.isNotify = this.isNotify;
		downloaderObj.continueDownload = this.continueDownload;
		downloaderObj.callbackTarget = this.notifyTarget;
		downloaderObj.callbackAction = this.notifyAction;
		if (this.notifyErrorAction != null) {
			downloaderObj.callbackErrorAction = this.notifyErrorAction;
		}
		
		this.curSaveFile = this.saveFile;
		this.saveFile = null;
		downloaderObj.startDownloadWithUrl(aurl, acontents);
	}
	
	private boolean isUsing() {
		
		this.removeUnUsedDownloader();
		
		return this.downloaders.size() > 0;
	}
	
	/**
	 * Candidates are gathered first and removed afterwards, because removing from a list inside
	 * its own for-each loop throws ConcurrentModificationException.
	 */
	private void removeUnUsedDownloader() {
		ArrayList<BsmoRequestDownloaderImpl> removeArray  = new ArrayList<BsmoRequestDownloaderImpl>();
		
		for (BsmoRequestDownloaderImpl obj : this.downloaders) {
			if (obj.isUsing() == false) {
				removeArray.add(obj);
			}
		}
		
		for (BsmoRequestDownloaderImpl obj : removeArray) {
			this.downloaders.remove(obj);
		}
	}
	
	/**
	 * Drops the finished head, counts it and starts the next item if any remain. Queued files
	 * therefore download one at a time in insertion order.
	 */
	private void onFinishDownload(String path,Object aContentInfo) {

		if (this.restList.size() > 0) {
			this.restList.remove(0);
		}
		this.countFileComplete = this.countFileComplete + 1;
		if (this.restList.size() > 0) {
			this.startDownload();
		}
	}
	

	public void startRequestResponseItem(String url, HashMap<String, String> param, String responsekey,
			BsmoOnRequestResultListener<HashMap<String, String>> callbackListener) {
		BsmoRequestDownloaderImpl downloaderObj = new BsmoRequestDownloaderImpl();
		downloaderObj.callbackListenerItem = callbackListener;
		downloaderObj.responsekey = responsekey;
		this.startRequestImpl(downloaderObj, url, param, callbackListener);
	}

	public void startRequestResponseList(String url, HashMap<String, String> param, String responsekey,
			BsmoOnRequestResultListener<BsmoResponseListObject> callbackListener) {
		BsmoRequestDownloaderImpl downloaderObj = new BsmoRequestDownloaderImpl();
		downloaderObj.callbackListenerList = callbackListener;
		downloaderObj.responsekey = responsekey;
		this.startRequestImpl(downloaderObj, url, param, callbackListener);
	}
	
	public void startRequestResponseBoolean(String url, HashMap<String, String> param, String responsekey,
			BsmoOnRequestResultListener<Boolean> callbackListener) {
		BsmoRequestDownloaderImpl downloaderObj = new BsmoRequestDownloaderImpl();
		downloaderObj.callbackListenerBoolean = callbackListener;
		downloaderObj.responsekey = responsekey;
		this.startRequestImpl(downloaderObj, url, param, callbackListener);
	}
	
	/**
	 * Sets no response key, unlike the item, list, boolean and map variants.
	 */
	public void startRequestResponseBodyJson(String url, HashMap<String, String> param,
			BsmoOnRequestResultListener<JSONObject> callbackListener) {
		BsmoRequestDownloaderImpl downloaderObj = new BsmoRequestDownloaderImpl();
		downloaderObj.callbackListenerJson = callbackListener;
		this.startRequestImpl(downloaderObj, url, param, callbackListener);
	}

	
	public void startRequestResponseMapAndEntrylist(String url, HashMap<String, String> param, String responsekey,
			BsmoOnRequestResultListener<BsmoResponseMapAndEntrylistObject> callbackListener) {
		BsmoRequestDownloaderImpl downloaderObj = new BsmoRequestDownloaderImpl();
		downloaderObj.callbackListenerMapAndEntrylist = callbackListener;
		downloaderObj.responsekey = responsekey;
		this.startRequestImpl(downloaderObj, url, param, callbackListener);
	}
	
	public void startRequestResponseBodyJsonNoNotification(String url, HashMap<String, String> param,
			BsmoOnRequestResultListener<JSONObject> callbackListener) {
		BsmoRequestDownloaderImpl downloaderObj = new BsmoRequestDownloaderImpl();
		downloaderObj.callbackListenerJson = callbackListener;
		// Same as startRequestResponseBodyJson but with isNotificationFlg turned off on the impl.
		downloaderObj.isNotificationFlg = false;
		this.startRequestImpl(downloaderObj, url, param, callbackListener);
	}
	
    /**
     * The target path is set both on this object and on the impl.
     */
    public void startRequestResponseFile(String url, HashMap<String, String> param, String path, BsmoOnRequestResultListener<String> callbackListener) {
        BsmoRequestDownloaderImpl downloaderObj = new BsmoRequestDownloaderImpl();
        downloaderObj.callbackListenerFile = callbackListener;
        this.saveFile = path;
        downloaderObj.saveFile = path;
        this.startRequestImpl(downloaderObj, url, param, callbackListener);
    }
    
    private void startRequestImpl(BsmoRequestDownloaderImpl downloaderObj, String url, HashMap<String, String> param,
                                  BsmoOnRequestResultListener callbackListener) {

        downloaderObj.isNotify = false;
        String url_b = url;
        // relative paths are resolved against the API host (the system property dranobex.api.url)
        if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
            url_b = url;
        } else {
            url_b = System.getProperty("dranobex.api.url", "https://service-api.example/") + url;
        }
        // Passes on both the full URL and the caller's original url.
        downloaderObj.postAndDownloadWithUrl(url_b, url, param);
    }

}
