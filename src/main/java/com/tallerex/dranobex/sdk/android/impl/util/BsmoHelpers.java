/*
 * Static helpers for an Android SDK layer, grouped around one shared notion of "current activity".
 * The current activity is kept in one of two slots chosen by isUseNativeActivity, with
 * applicationContext as the fallback. Each helper that needs a context goes through
 * getSharedContext or getCurrentActivity, so setCurrentActivity or applicationContext must be set
 * first. Dialogs, toasts, progress spinners and delayed reflective calls are posted to uiHandler
 * on the main looper, so they may be called from any thread and run in posting order. Other
 * helpers convert between JSON and string maps, read network and device state, handle preferences,
 * private files, dates, keys, images and URLs, and log out; most failures print a stack trace and
 * return null, false or a default.
 */
package com.tallerex.dranobex.sdk.android.impl.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.tallerex.dranobex.sdk.android.api.BsmoNotificationCenter;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.ui.BsmoBaseActivity;
import com.tallerex.dranobex.sdk.android.ui.BsmoBaseNativeActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state and methods and is never instantiated here; the abstract modifier keeps
 * it used as a namespace.
 */
public abstract class BsmoHelpers {
	/** プログレスバー. */
	public static ProgressDialog progressDialog;
	/** UIHandler */
	public static Handler uiHandler = new Handler(Looper.getMainLooper());
	/** カレントアクティビティ. */
	private static BsmoBaseActivity currentActivity;
	/**
	 * Second activity slot, read and written only while isUseNativeActivity is true; the other
	 * slot is left untouched then.
	 */
	private static BsmoBaseNativeActivity currentNativeActivity;
	/**
	 * Fallback returned by getSharedContext when the selected activity slot is null; if this is
	 * also unset, context-based helpers get null.
	 */
	public static Context applicationContext;
	/**
	 * Picks the slot in both the getter and the setter, so changing it after setCurrentActivity
	 * makes getCurrentActivity read the other slot, which may still be null.
	 */
	public static boolean isUseNativeActivity = false;

	/** 比率	 */
    private static float scaledDensity;

	/**
	 * カレントアクティビティを取得する.
	 * @return アクティビティ
	 */
	public static Activity getCurrentActivity() {
		// Returns whichever slot the flag selects, with no fallback between the two slots.
		if (isUseNativeActivity) {
			return currentNativeActivity;
		}
		else return currentActivity;
	}
	/**
	 * カレントアクティビティを設定する.
	 * @param aActivity アクティビティ
	 */
	public static void setCurrentActivity(Activity aActivity) {
		// The cast makes the argument's type a precondition: a BsmoBaseNativeActivity when the
		// flag is true, a BsmoBaseActivity otherwise, or a ClassCastException is thrown. A null
		// argument passes the cast and clears the slot.
		if (isUseNativeActivity) {
			currentNativeActivity = (BsmoBaseNativeActivity)aActivity;
		}
		else {
			currentActivity = (BsmoBaseActivity) aActivity;
		}
	}

	/**
	 * Returns the application context rather than the activity, so callers that keep it do not
	 * keep an activity alive; with no current activity it returns applicationContext, which may be
	 * null.
	 */
	public static Context getSharedContext() {
		return getCurrentActivity() == null ? applicationContext : getCurrentActivity().getApplicationContext();
	}

	/**
	 * The dialog is built when the posted runnable runs, so it attaches to the activity that is
	 * current at that moment, not at call time.
	 */
	public static void alert(final String title,final String message) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getCurrentActivity());

				alertDialogBuilder.setTitle(title);
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setPositiveButton("OK",null);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}

	/**
	 * Same as the two-argument alert, but the OK button calls the given listener; a null listener
	 * just closes the dialog.
	 */
	public static void alert(final String title,final String message,final DialogInterface.OnClickListener listener) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getCurrentActivity());

				alertDialogBuilder.setTitle(title);
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setPositiveButton("OK",listener);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}

	/**
	 * One instance serves both buttons and tells them apart by the button id; any other id, such
	 * as a neutral button, does nothing.
	 */
	private static class ConfirmListener implements DialogInterface.OnClickListener {
		public Object mTarget;
		public Method mAction;
		public Method mCancelAction;
		public Object mParam;

		@Override
		public void onClick(DialogInterface dialoginterface, int id) {
			switch (id) {
			case DialogInterface.BUTTON_POSITIVE:
				// invoke passes mParam as the single argument, so mAction must take exactly one
				// parameter that accepts it; otherwise the call fails inside invoke and is only
				// printed.
				invoke(mTarget,mAction,mParam);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				// The cancel method is optional; with none, No just closes the dialog.
				if (mCancelAction != null) {
					invoke(mTarget,mCancelAction,mParam);
				}
				break;
			}
		}
	}
	/**
	 * YES/NO確認ダイアログを出す.
	 * @param title タイトル
	 * @param message メッセージ
	 * @param target コマンド実行時ターゲット
	 * @param action 実行するメソッド
	 * @param cancelAction キャンセル時に実行するメソッド
	 * @param param パラメーター
	 */
	public static void confirm(final String title,final String message,final Object target,final Method action,final Method cancelAction,final Object param) {
		// The listener is filled before posting, so the runnable and both buttons see the same
		// target, methods and parameter.
		final ConfirmListener listener = new ConfirmListener();
		listener.mTarget = target;
		listener.mAction = action;
		listener.mCancelAction = cancelAction;
		listener.mParam = param;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getCurrentActivity());

				alertDialogBuilder.setTitle(title);
				alertDialogBuilder.setMessage(message);

				alertDialogBuilder.setPositiveButton("Yes", listener);
				alertDialogBuilder.setNegativeButton("No", listener);

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}

	/**
	 * YES/NO確認ダイアログを出す.
	 * @param title タイトル
	 * @param message メッセージ
	 * @param exec コマンド実行
	 */
	public static void confirm(final String title,final String message,final Runnable exec) {
		// Yes runs exec on a newly started thread, never on the UI thread, so exec may block; No
		// only closes the dialog.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getCurrentActivity());

				alertDialogBuilder.setTitle(title);
				alertDialogBuilder.setMessage(message);

				alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialoginterface, int id) {
						new Thread(exec).start();
					}
				});
				alertDialogBuilder.setNegativeButton("No", null);

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}

	/**
	 * プログレスバーを表示する
	 * @param message メッセージ
	 * @param cancelable キャンセル機能を持つか(Androidのみ対応)
	 */
	public static void showProgressDialog(final String message, final boolean cancelable) {
		// Each call creates a new dialog and stores it in progressDialog, so only the most
		// recently shown one is reachable by dismissProgressDialog.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				ProgressDialog dialog = new ProgressDialog(getCurrentActivity());

				dialog.setMessage(message);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setCancelable(cancelable);
				dialog.show();
				progressDialog = dialog;
			}
		});
	}

	/**
	 * プログレスバーを消す
	 */
	public static void dismissProgressDialog() {
		// Dismissal is posted too, so a show followed by a dismiss from the same thread runs in
		// that order on the UI thread; clearing the field makes a second dismiss a no-op.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}


	/**
	 * JSONArrayをArrayListに変換する.
	 * <p>JSONからマップに変換する際に順不同になる
	 * @param ja 変換元
	 * @return 変換後リスト
	 * @throws JSONException JSONパースエラー
	 */
	public static ArrayList<HashMap<String, String>> jsonArray2list( JSONArray ja ) throws JSONException {
		// Every array element must be a JSON object: getJSONObject throws on any other element and
		// the partial list is discarded. An empty array gives an empty list.
		ArrayList<HashMap<String,String>> retList = new ArrayList<HashMap<String,String>>();
		HashMap<String,String> item;
		int cnt = ja.length();
		JSONObject jitem;
		BsmoLogUtil.d("DranobexSDK",String.format("cnt=%d",cnt));
		for (int i = 0; i < cnt; i++) {
			jitem = ja.getJSONObject(i);
			item = json2Item(jitem);
			retList.add(item);
		}
		return retList;
	}

	/**
	 * JSONObjectをHashMapにコンバートする.
	 * @param jitem JSON
	 * @return マップ
	 * @throws JSONException
	 */
	public static HashMap<String, String> json2Item(JSONObject jitem) throws JSONException {
		HashMap<String,String> item = new HashMap<String,String>();
		// Key order follows the HashMap, not the JSON text; values that are not strings are
		// coerced by getString to their text form, so nested objects become JSON text.
		for (Iterator<String> it = jitem.keys(); it.hasNext();) {
			String n = it.next();
			item.put(n,jitem.getString(n));
		}
		return item;
	}

	/**
	 * リストデータをJSONObjectに変換する.
	 * @param list リストデータ
	 * @return JSONデータ
	 */
	public static JSONObject list2json(ArrayList<HashMap<String,String>> list) {
		// Builds a JSON object keyed by list position, not a JSON array: two maps give
		// {"0":{...},"1":{...}}. If any put throws, the whole result becomes null and the loop
		// stops.
		JSONObject ja = new JSONObject();
		// Starting at -1 and incrementing first gives the first map the key "0".
		int idx = -1;
		for (HashMap<String,String> item : list) {
			try {
				idx++;
				JSONObject jitem = new JSONObject();
				Set<Map.Entry<String,String>> entries = item.entrySet();
				for (Map.Entry<String,String> item2 : entries) {
					jitem.put( item2.getKey(), item2.getValue() );
				}
				ja.put(String.format("%d", idx),jitem);
			} catch (JSONException e) {
				ja = null;
				e.printStackTrace();
				break;
			}
		}
		return ja;
	}

	/**
	 * HashMapをJSONObjectに変換する.
	 * @param item データ
	 * @return JSONデータ（１アイテム）
	 */
	public static JSONObject myListItem2json(HashMap<String, String> item) {
		// Single-map form of list2json; a failing put discards the partial object and returns
		// null.
		JSONObject ja = new JSONObject();
		for (Map.Entry<String, String> entry : item.entrySet()) {
			try {
				ja.put(entry.getKey(), entry.getValue());
			} catch (JSONException e) {
				ja = null;
				e.printStackTrace();
				break;
			}
		}
		return ja;
	}

	/**
	 * ネットワーク接続状態
	 * @see NO_CONNECTION
	 * @see CARRIER
	 * @see WIFI
	 */
	public enum NetworkStatus {
		NO_CONNECTION,
		CARRIER,
		WIFI
	}

	/**
	 * ネットワーク接続状態を取得する.
	 * @return 接続状態
	 */
	public static NetworkStatus getConnectionStatus() {
		// Looks only at the active network: no network info or a network that is not connected
		// gives NO_CONNECTION, Wi-Fi gives WIFI, and every other type counts as CARRIER.
		ConnectivityManager connManager = (ConnectivityManager)getSharedContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

		if (networkInfo == null || !networkInfo.isConnected()) {
			return NetworkStatus.NO_CONNECTION;
		}
		else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return NetworkStatus.WIFI;
		}
		else {
			return NetworkStatus.CARRIER;
		}
	}

	/**
	 * WIFI ON/OFF.
	 * @param status 状態
	 */
	public static void setWifiEnabled(boolean status ) {
		// The boolean returned by WifiManager.setWifiEnabled is ignored, so callers cannot tell
		// whether the change was accepted.
		WifiManager wifiManager = (WifiManager)getSharedContext().getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(status);
	}

	/**
	 * Calls the method with no arguments on the target; any failure, including an exception thrown
	 * by the method itself, is only printed.
	 */
	private static class InvokeDelayRun implements Runnable {
		Object target;
		Method method;

		public InvokeDelayRun(Object target,Method method) {
			this.target = target;
			this.method = method;
		}
		@Override
		public void run() {
			try {
				method.invoke(target);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * ディレイ実行.
	 * @param target オブジェクト
	 * @param method メソッド
	 * @param delay ディレイ実行（秒）
	 */
	public static void invokeDelay(Object target,Method method,double delay)
	{
		InvokeDelayRun robj = new InvokeDelayRun(target,method);
		// Seconds are converted to milliseconds by truncation: 1.5 gives 1500 and 0.0004 gives 0.
		// The call runs later on the main thread.
		uiHandler.postDelayed(robj,(long)(delay*1000));
	}

	/**
	 * メソッドをInvokeする.
	 * @param target 対象オブジェクト
	 * @param method Method
	 * @param param パラメーター
	 * @return 成功・失敗
	 */
	public static boolean invoke(Object target,Method method,Object param) {
		// Returns true only if the reflective call finished normally; an exception from the called
		// method arrives wrapped in InvocationTargetException and gives false. The method's own
		// return value is discarded.
		try {
			method.invoke(target, param);
			return true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * プライベートファイルにデータを保存する.
	 * @param name ファイル名
	 * @param data データ
	 * @return 成功・失敗
	 */
	public static boolean saveFilePrivate(String name, byte[] data) {
		boolean result = false;
		// MODE_PRIVATE replaces any existing file of that name in the app's private files folder;
		// openFileOutput accepts a bare file name only, not a path.
		try (FileOutputStream fo = getSharedContext().openFileOutput(name, Context.MODE_PRIVATE)) {
			fo.write(data);
			result = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 「Thu, 17 Nov 2011 05:45:36 GMT」形式の文字列から日付情報を作成する.
	 * @param serverDate 文字列
	 * @return 日付情報
	 */
	public static Date dateWithDateHeader(String serverDate)
	{
		// Locale.US keeps English day and month names parseable whatever the device language is.
		SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss",Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date date;
		try {
			// The last four characters are cut off before parsing, so the pattern has no zone
			// field; for "Thu, 17 Nov 2011 05:45:36 GMT" the text parsed is "Thu, 17 Nov 2011
			// 05:45:36", read in GMT whatever the device's zone. If parsing fails, the current
			// time is returned instead of null.
			date = fmt.parse(serverDate.substring(0,serverDate.length()-4));
			BsmoLogUtil.d("DranobexSDK",String.format("%s,,,%s",  serverDate,date));
		} catch (ParseException e) {
			e.printStackTrace();
			date = new Date();
		}
		return date;
	}

	/**
	 * 日付情報の時分秒を設定する.
	 * @param date 日付情報
	 * @param hh 時
	 * @param mm 分
	 * @param ss 秒
	 * @return 設定後日付情報
	 */
	public static Date dateSetWithDate(Date date,int hh,int mm,int ss)
	{
		// Works in the default time zone and keeps the milliseconds of the input; Calendar is
		// lenient, so hh=24 rolls over to 00 of the next day.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY,hh);
		cal.set(Calendar.MINUTE,mm);
		cal.set(Calendar.SECOND,ss);
		return cal.getTime();
	}

	/**
	 * アプリは外部ストレージにインストールされているか.
	 * @return 外部ストレージ・内部ストレージ
	 */
	public static boolean isInstalledExternalStorage()  {
		// True when the installed package has the external-storage flag bit set in its application
		// info.
		int nFlags = getSharedContext().getApplicationInfo().flags;
		return (( nFlags & ApplicationInfo.FLAG_EXTERNAL_STORAGE ) != 0);
	}

	/**
	 * 外部ストレージがマウントされているか.
	 * @return マウント中・未マウント
	 */
	public static boolean isExternalStorageMounted() {
		// Only the fully mounted state counts; a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


	/**
	 * デバイスを一意に識別するためのIDを取得する.
	 * @return ID
	 */
	public static String getDeviceId() {
		// Tries three sources in order and prefixes the result with its source, "TEL_", "AID_" or
		// "MAC_"; returns null when none yields a value.
		String result = null;
		TelephonyManager tm = (TelephonyManager)getSharedContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			String aid = tm.getDeviceId();
			BsmoLogUtil.d("DranobexSDK",String.format("getDeviceId=%s", aid));
			if (aid != null) {
				return "TEL_" + aid;
			}
		}

		{
			String aid = Settings.Secure.getString(getSharedContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			BsmoLogUtil.d("DranobexSDK",String.format("aid=%s", aid));
			if (aid != null) {
				// One fixed ANDROID_ID value is skipped so that the lookup falls through to the
				// MAC address source.
				if (aid.equalsIgnoreCase("9774d56d682e549c")) {
					// この固定IDは除外
				}
				else {
					return "AID_" + aid;
				}
			}
		}
		{
			WifiManager wm = (WifiManager)getSharedContext().getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				// A null MAC address falls through to the final null result.
				String aid = wm.getConnectionInfo().getMacAddress();
				BsmoLogUtil.d("DranobexSDK",String.format("getMacAddress=%s", aid));
				if (aid != null) {
					return "MAC_" + aid;
				}
			}
		}
		return result;
	}


	/**
	 * エンコードする.
	 * @param value 変換元文字列
	 * @return 変換後文字列
	 */
	public static String urlEncode(String value)
	{
		String result;
		try {
			// Form encoding: a space becomes "+" rather than "%20", so "a b&c" gives "a+b%26c".
			// The empty string is returned only if UTF-8 is reported as unsupported.
			result = URLEncoder.encode(value,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = "";
		}
		return result;
	}

	/**
	 * プライベート参照用シェアドプリファレンスを取得する.
	 * @return シェアドプリファレンス
	 */
	public static SharedPreferences getSharedPreferencesPrivate() {
		// Uses the separate "bsmo_pref" file, not the default preferences that savePreference
		// writes; logout removes its option key from this file.
		SharedPreferences pref = getSharedContext().getSharedPreferences("bsmo_pref", Context.MODE_PRIVATE);
		return pref;
	}

	/**
	 * プリファレンスの保存.
	 * @param key キー
	 * @param intValue 整数値
	 */
	public static void savePreference(String key,int intValue) {
		// Writes the default shared preferences; commit is synchronous and blocks until the value
		// is stored.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getSharedContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(key,intValue);
		editor.commit();
	}

	/**
	 * プリファレンスの保存.
	 * @param key キー
	 * @param strValue 文字列
	 */
	public static void savePreference(String key,String strValue) {
		// String version of savePreference, writing to the same default preferences with a
		// synchronous commit.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getSharedContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key,strValue);
		editor.commit();
	}

	/**
	 * 日付をフォーマットする.
	 * @param date 日付
	 * @param format フォーマット
	 * @return 変換後文字列
	 */
	public static String stringWithDate(Date date, String format) {
		// Locale.JAPAN only affects localized names such as days and months in the pattern; the
		// device's default time zone is used.
		SimpleDateFormat fmt = new SimpleDateFormat(format,java.util.Locale.JAPAN);
		String sdate =fmt.format(date);
		BsmoLogUtil.d("DranobexSDK",String.format("stringWithDate %s->%s",date.toString() ,sdate));
		return sdate;
	}

	/**
	 * 日付に日数プラスする.
	 * @param date 日付
	 * @param days 日数
	 * @return 日付
	 */
	public static Date dateAddDays(Date date,int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Adding to DAY_OF_YEAR carries over month and year ends, and negative days go back in
		// time.
		cal.add(Calendar.DAY_OF_YEAR, days);
		return cal.getTime();
	}

	/**
	 * 日付生成.
	 * @param year 年
	 * @param month 月(0-11)
	 * @param day 日(1-31)
	 * @param h 時(0-23)
	 * @param m 分
	 * @param s 秒
	 * @return 日付
	 */
	public static Date dateWithYear(int year,int month,int day,int h,int m,int s) {
		Calendar cal = Calendar.getInstance();
		// set leaves the millisecond field from getInstance untouched, so two calls with the same
		// arguments can differ by milliseconds. The month is zero-based, so 1 means February, and
		// out-of-range values roll over.
		cal.set(year,month,day,h,m,s);
		return cal.getTime();
	}

	/**
	 * 暗号化・復号に使用するキー（秘密鍵）をシードなしで生成する.
	 * @param algorithm 暗号アルゴリズム
	 * @return SecretKey
	 */
	public static SecretKey createCryptKeyNoSeed(String algorithm) {
		SecretKey key;
		try {
			KeyGenerator kg = KeyGenerator.getInstance(algorithm);
			// The key size is fixed at 128 bits, so the algorithm must accept 128-bit keys; a
			// missing algorithm or SHA1PRNG gives null.
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			kg.init(128,random);
			key = kg.generateKey();
		} catch (NoSuchAlgorithmException e) {
			key = null;
			e.printStackTrace();
		}
		return key;
	}

	/**
	 * 暗号化に使用するクラスを作成する.
	 * @param algorithmProviderPadding 暗号アルゴリズム
	 * @param sk SecretKey
	 * @param mode 暗号化・復号のモード（Cipher.ENCRYPT_MODE / Cipher.DECRYPT_MODE）
	 * @return Cipher
	 */
	public static Cipher createCipher(String algorithmProviderPadding,SecretKey sk,int mode) {
		try {
			// The string has the usual algorithm/mode/padding form; init gets no parameters, so
			// for modes that need an IV the provider creates or demands one.
			Cipher instance = Cipher.getInstance(algorithmProviderPadding);
			instance.init(mode,sk);
			return instance;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * ファイルをコピーする.
	 * @param from コピー元ファイル
	 * @param to コピー先ファイル
	 * @return copy
	 */
	public static boolean copyFile(String from,String to)
	{
		// Both channels are closed by try-with-resources; the target file is created or
		// overwritten, and any open or copy failure gives false.
		try (FileChannel channelSource = new FileInputStream(from).getChannel();
				FileChannel channelTarget = new FileOutputStream(to).getChannel()) {
			channelSource.transferTo(0, channelSource.size(), channelTarget);
			return true;
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * アプリのバージョンを取得する.
	 * @return バージョン文字列
	 */
	public static String getAppVersion() {
		// "1.0.0" is returned only when the package lookup throws; a package with no versionName
		// gives null.
		String version = "1.0.0";
		try {
			version = getSharedContext().getPackageManager().getPackageInfo(getSharedContext().getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	/**
	 * 拡張子を取得する.
	 * @param file ファイル名
	 * @return 拡張子(.を含む)
	 */
	public static String getExtension(String file) {
		String ext=null;
		if (file != null)  {
			// The last dot wins and is kept: "a.tar.gz" gives ".gz" and a name with no dot gives
			// null. A dot in a folder name counts too: "dir.v1/file" gives ".v1/file".
			int posS = file.lastIndexOf(".");
			if (posS >= 0) {
				ext = file.substring(posS);
			}
		}
		return ext;
	}

	/**
	 * 拡張子チェック.
	 * @param file ファイル名
	 * @param exts 拡張子リスト(.を含む) 大文字・小文字は区別しない
	 * @return true:存在する
	 */
	public static boolean checkExt(String file,String[] exts) {
		boolean result = false;
		String ext = getExtension(file);
		// Case is ignored, so ".JPG" matches ".jpg"; a file with no extension never matches. exts
		// must not be null.
		for (String item : exts) {
			if (ext != null && item.compareToIgnoreCase(ext) == 0) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * 画像をリサイズして読み込む.
	 * @param width 幅
	 * @param height 高さ
	 * @param filePath 読み込むファイルパス(フルパス)
	 * @return ビットマップ
	 */
    public static Bitmap loadImageWithResize(int width, int height, String filePath) {
    	// The first decode only fills outWidth and outHeight; the file is then decoded again with
    	// a sample size that fits the target.
    	System.gc();
    	BitmapFactory.Options options = new BitmapFactory.Options();

    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(filePath, options);

		// Both ratios are source size over target, so width and height must be positive.
		float scaleW = (float)options.outWidth / (float)width;
		float scaleH = (float)options.outHeight / (float)height;

		// RGB_565 uses two bytes per pixel and drops alpha; only the else branch below passes
		// these options to the decoder.
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		System.gc();
		Bitmap bitmap = null;
		// Example: a 4000x3000 file into 1000x1000 gives ratios 4 and 3, so scale 4 and a bitmap
		// of about 1000x750. A 500x500 file gives 0.5, rounded up to 1, a full-size decode.
		int scale = (int)Math.ceil(Math.max(scaleW, scaleH));
		// A scale below 1 comes only from a bounds pass that gave no positive size (outWidth is -1
		// on a decode error); the file is then decoded plainly, which may return null.
		if (scale < 1) {
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			bitmap = BitmapFactory.decodeFile(filePath);
		}
		else {
			options.inSampleSize = scale;
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inScaled = true;
			bitmap = BitmapFactory.decodeFile(filePath, options);
		}
    	return bitmap;
    }

    /**
     * 画像を指定サイズにあわせてリサイズする.
     * アスペクト比を保持してほしいときに使う。
     * @param width 幅
     * @param height 高さ
     * @param filePath パス
     * @return ビットマップ
     */
    public static Bitmap resizeImage(int width, int height, String filePath) {
    	// Scales the image to cover the target box and crops the centre, so the result is exactly
    	// width x height and keeps the aspect ratio.
    	System.gc();
    	Bitmap bitmap = loadImageWithResize(width, height, filePath);
    	if (bitmap == null) {
    		// 読み込み失敗
    		return null;
    	}
    	int x = 0;
    	int y = 0;

		// Height-to-width ratios of image and target decide which side fills the box.
		float imgScale = (float)bitmap.getHeight() / (float)bitmap.getWidth();
		float screenScale = (float)height / (float)width;
		float scale;
		float scaleW = (float)width / (float)bitmap.getWidth();
		float scaleH = (float)height / (float)bitmap.getHeight();
		// A taller image than the target is scaled to the target width and cropped vertically.
		if (imgScale > screenScale) {
			scale = scaleW;
			// Offset is half the overflow. Example: 750x1000 into 400x400 scales by 0.533 to about
			// 400x533, giving y = 266 - 200 = 66.
			y = (int)(scale * bitmap.getHeight() / 2.0F - height / 2);
		}
		else {
			scale = scaleH;
			// Example: 1000x750 into 400x400 scales by 400/750 = 0.533 to about 533x400, giving x
			// = 266 - 200 = 66.
			x = (int)(scale * bitmap.getWidth() / 2.0F - width / 2);
		}

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// The filter flag asks for bilinear filtering while scaling.
		Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// Crops the centred width x height rectangle from the scaled bitmap.
		bitmap = Bitmap.createBitmap(resized, x, y, width, height);
    	return bitmap;
    }

    /**
     * アプリがデバッグ可能状態か.
     * @return true:デバッグ可能
     */
    public static boolean isDebuggable()
    {
    	boolean result = false;
		try {
			// Needs a current activity; true when the debuggable bit of the app's own application
			// info is set.
			if ((getCurrentActivity().getPackageManager().getApplicationInfo(getCurrentActivity().getPackageName(), 0).flags & ApplicationInfo.FLAG_DEBUGGABLE)
					== ApplicationInfo.FLAG_DEBUGGABLE) {
				result = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	return result;
    }

	/**
	 * アプリの内部領域に画像ファイルを保存する.
	 * @param image 画像データ
	 * @param filename 画像ファイル名
	 * @return 成功・失敗
	 */
	public static boolean saveImage(Bitmap image,String filename) {
		// The file goes to the app's private files folder under the file-name part only.
		BufferedOutputStream os = null;
		boolean saved = false;
		// Only getName is used, so "/a/b/c.png" is saved as "c.png" and folder parts are dropped.
		File saveFile = new File(filename);
		try{
			// PNG is lossless, so the quality value 80 is ignored by compress.
			os = new BufferedOutputStream(getSharedContext().openFileOutput(saveFile.getName(), Context.MODE_PRIVATE));
	          // 画像に圧縮
			saved = image.compress(Bitmap.CompressFormat.PNG, 80, os);
		}
		catch ( FileNotFoundException fe ){
			fe.printStackTrace();
			return false;
		}finally{
			// Runs on both paths, including the early return after FileNotFoundException, where os
			// is still null.
			if(os != null){
				try{
					os.close();
				} catch(IOException oe){
					// the buffered rest was not written
					saved = false;
				}
			}
		}
		return saved;
	}

	/**
	 * トースト出力.
	 * @param msg メッセージ
	 */
	public static void toast(final String msg) {
		// The toast uses the activity current when the runnable runs on the UI thread.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText( getCurrentActivity(), msg, Toast.LENGTH_SHORT );
				toast.show();
			}
		});
	}

	/**
	 * トースト出力.
	 * @param messageId メッセージの文字列リソースID
	 */
	public static void toast(int messageId) {
		// The string is resolved on the calling thread; with native activities it is shown as an
		// alert with no title instead of a toast.
		if (isUseNativeActivity) {
			alert(null, getCurrentActivity().getString(messageId));
		}
		else {
			toast( getCurrentActivity().getString(messageId) );
		}
	}

	/**
	 * 縮尺の取得.
	 * <p>システム関連ヘルパー
	 * @return 縮尺
	 */
	public static float getScaledDensity() {
		// Read once from the current activity's display and cached; zero marks "not read yet", so
		// later display changes are not seen.
		if (scaledDensity == 0) {
			DisplayMetrics metrics = new DisplayMetrics();
			getCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			scaledDensity = metrics.scaledDensity;
		}
		return scaledDensity;
	}

	/**
	 * メソッド取得.
	 * @param obj オブジェクト
	 * @param methodName メソッド名
	 * @param params 引数
	 * @return メソッド
	 */
	public static Method getMethod(Object obj,String methodName,Class<?>[] params) {
		// Class.getMethod finds only public methods, inherited ones included, with exactly
		// matching parameter types; null is returned when none matches.
		Method method = null;
		try {
			method =  obj.getClass().getMethod(methodName,params);
		} catch (SecurityException e) {
			BsmoLogUtil.e("ERROR","getMethod "+obj.toString()+" " +methodName,e);
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return method;
	}

	/**
	 * Returns {width, height} of the default display in pixels, read through the current activity.
	 */
	public static int[] getScreenSize() {
		WindowManager wm = (WindowManager) getCurrentActivity().getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		return new int[]{d.getWidth(),d.getHeight()};
	}

	public static boolean isTablet() {
		WindowManager wm = (WindowManager) getCurrentActivity().getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		BsmoLogUtil.d("DranobexSDK",String.format("wWH=%d,%d,sca=%f",d.getWidth(),d.getHeight(),getScaledDensity()));
		// The longer side in pixels divided by scaledDensity must reach 900: 1920 / 3.0 = 640 is
		// false, 2560 / 2.0 = 1280 is true. scaledDensity includes the user's font scale.
		return (int)(Math.max(d.getWidth(), d.getHeight()) / getScaledDensity()) >= 900;
	}

	public static void setStatusbarVisible(boolean visible) {
        // Clearing FLAG_FULLSCREEN shows the status bar and adding it hides it, on the current
        // activity's window.
        if (visible) {
        	getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
        	getCurrentActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
	}

	/**
	 * URLからパラメータを取り出したマップ形式にする.
	 *
	 * <p>return nil if the input args is nil
	 * <p>エンコード文字列は指定されるのを前提とする。
	 * @param aUrlString URL
	 * @return マップ
	 */
	public static HashMap<String, String> parseUrlParams(String aUrlString) {
		// Values are not URL-decoded, and a "#" fragment stays in the last value; a repeated key
		// keeps its last value.
		HashMap<String, String> retMap;
		String paramString = null;
		// Null or empty input gives null, while a URL with no "?" gives an empty map.
		if(aUrlString == null || aUrlString.length() == 0) {
			retMap = null;
		}
		else {
			retMap = new HashMap<String, String>();
			// まずアドレス部分を切り取る
			int idx = aUrlString.indexOf("?");
			if (idx < 0) {
				// no query part: no parameters
				return retMap;
			}
			// Skips the "?" itself so the parameter text starts right after it.
			idx+="?".length();
			paramString = aUrlString.substring(idx);
			// キーと値を分離したペアごとにリストにする
			String[] paramSplit = paramString.split("&");
			for(String s : paramSplit) {
				// 1つ入っているはず
				String[] item = s.split("=");
				// Length 0 comes only from pieces made of "=" signs alone; an empty piece from
				// "&&" splits to [""] and is stored as key "" with value "".
				if(item.length == 0) {
					// 無視する
				}
				else if(item.length == 1) {
					retMap.put(item[0], "");
				}
				else if(item.length == 2) {
					retMap.put(item[0], item[1]);
				}
				else {
					// パース不能だが気にしない
				}
			}
		}
		return retMap;
	}

	/**
	 * ブシロードサイトか確認する.
	 * @param aUrl URL
	 * @return ブシロードか
	 */
	public static boolean isDranobexSite(String aUrl) {
		// Checks run in order and the first match decides; a null URL throws. Sign-in and OAuth
		// pages of Twitter, Google and Facebook also return true.
		boolean result = false;
		// These two exact root URLs return false although the host pattern below would accept
		// them, because the chain stops here.
		if (aUrl.equals("http://game-a.portal.example/")) {
			// 特殊処理
		}
		else if (aUrl.equals("http://game-b.portal.example/")) {
			// 特殊処理
		}
		else if (aUrl.startsWith("https://api.twitter.com/oauth/authorize")) {
			// 除外
			result = true;
		}
		else if (aUrl.startsWith("https://twitter.com/intent/sessions")) {
			// 除外
			result = true;
		}
		else if (aUrl.startsWith("https://twitter.com/login/error")) {
			// 除外
			result = true;
		}
		else if (aUrl.startsWith("https://twitter.com/sessions")) {
			// 除外
			result = true;
		}
		else if (aUrl.startsWith("https://twitter.com/oauth/authorize")) {
			// 除外
			result = true;
		}
		else if (aUrl.startsWith("https://api.twitter.com/intent/sessions")) {
			// 除外
			result = true;
		}
		else if (aUrl.startsWith("https://api.twitter.com/login/error")) {
			// 除外
			result = true;
		}
		else if (aUrl.startsWith("https://api.twitter.com/sessions")) {
			// 除外
			result = true;
		}
		// Google+認証時のもの
		else if (aUrl.startsWith("https://accounts.google.com/o/oauth2")) {
			// 除外
			result = true;
		}
		else if (aUrl.startsWith("https://accounts.google.com/ServiceLogin")) {
			// 除外
			result = true;
		}
		else if (aUrl.startsWith("https://accounts.google.co.jp/accounts")) {
			// 除外
			result = true;
		}
		else if(isFacebookUrl(aUrl) == true){
			// 除外
			result = true;
		}
		else {
			// Any http or https URL whose host is portal.example, gameportal.example or dranobex.jp
			// or a subdomain of one, with an optional port, counts as a site here. Text after the
			// host must start with '/', '?' or '#'.
			Pattern pt = Pattern.compile("^https?://([A-Za-z0-9-]+\\.)*(portal\\.example|gameportal\\.example|dranobex\\.jp)(:[0-9]+)?([/?#].*)?$");
			Matcher match = pt.matcher(aUrl);
			if (match.matches() == true) {
				result = true;
			}
			else {
				BsmoLogUtil.d("DranobexSDK","Not a Dranobex site. url=" + aUrl);
			}
		}
		return result;
	}

	// URLがFacebook関連か判定する
	public static boolean isFacebookUrl(String aUrl){
		// Prefix checks plus one full-string regex; a URL that matches none returns false.
		boolean result = false;
		if(aUrl.startsWith("https://www.facebook.com/dialog/oauth") == true){
			result = true;
		} else if(aUrl.matches("https://m.facebook.com/.*/dialog/oauth.*") == true){
			result = true;
		} else if(aUrl.startsWith("https://m.facebook.com/login.php") == true){
			result = true;
		}
		return result;
	}

	/**
	 * ログアウト.
	 * <p>Optionユーザーデータの破棄
	 */
	public static void logout() {
		// The auth state is read before removeUserInfo, so it reflects the state before logout;
		// only then is userChanged posted.
		boolean isAuth = Dranobex.getSharedInstance().isAuthorized();
		Dranobex.getSharedInstance().removeUserInfo();
		SharedPreferences prefs = getSharedPreferencesPrivate();
		SharedPreferences.Editor editor = prefs.edit();
        editor.remove("PREF_APPLI_OPTION_KEY");
        editor.commit();
        if (isAuth) {
        	// 変更前に認証していた場合にのみ変更通知を出す
        	BsmoNotificationCenter.getSharedInstance().postNotification("userChanged");
        }
	}

	public static String getSdkVersion() {
		// Fixed SDK version string, separate from the host app's version returned by
		// getAppVersion.
		return "3.1.3";
	}

	/**
	 * 画像ファイルのEXIFから回転角度を取得する
	 * @param filePath 対象の画像ファイルのパス
	 * @return 0:回転なし, 90:90度に回転, 180:180度に回転, 270:270度に回転, -1:（呼び出されたtryブロック内でエラーが発生して）回転情報抽出不可
	 */
	public static int getRotateDegree(String filePath)
	{
		// Only the three rotation values map to degrees; any other orientation, flips included,
		// gives 0.
		int degree = 0;
		try
		{
			// Opening the file reads its EXIF data; a missing or unreadable file throws
			// IOException and gives -1.
			ExifInterface exifInterface = new ExifInterface(filePath);
			// 0 : "ExifInterface.ORIENTATION_UNDEFINED" 回転情報なし
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			// 6 : "ExifInterface.ORIENTATION_ROTATE_90" 90度回転
			if (orientation ==  ExifInterface.ORIENTATION_ROTATE_90) {
				degree = 90;
			}
			// 3 : "ExifInterface.ORIENTATION_ROTATE_180" 180度回転
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degree = 180;
			}
			// 8 : "ExifInterface.ORIENTATION_ROTATE_270" 270度回転
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degree = 270;
			}
			else {
				// 判別不可はそのまま
			}

			// After a rotation is found the file's orientation tag is rewritten to undefined, so a
			// second call on the same file returns 0 and the caller must apply the rotation from
			// the first call.
			if (degree != 0)
			{
				// 回転している場合はEXIFのOrientationを0にリセット
				exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_UNDEFINED));
				// If writing the tags fails, the catch replaces the degree already found with -1.
				exifInterface.saveAttributes();
			}
		}
		catch (IOException ioe){
			degree = -1;
			ioe.printStackTrace();
		}
		return degree;
	}

	/**
	 * SDカードがマウントされているか.
	 * @return マウント中・未マウント
	 */
	public static boolean isMountedSD() {
		// Same rule as isExternalStorageMounted: only the fully mounted state counts.
		String sdCard = Environment.getExternalStorageState();
		if(sdCard.equals(Environment.MEDIA_MOUNTED) == true){
			return true;
		}
		return false;
	}

	/**
	 * データパッケージのディレクトリを取得する.
	 * @return ディレクトリ名
	 */
	public static String getDataPackageDir() {
		// The absolute path of the app's private files folder, with no trailing slash.
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(getSharedContext().getFilesDir());
		return strBuf.toString();
	}

	/**
	 * 画像のリサイズ画像のキャッシュファイルパスを返す.
	 * @return キャッシュディレクトリのパス
	 */
	public static String getResizeImgCacheFilePath() {
		// Under the app's own files folder.
		return getDataPackageDir() + "/Caches/chat/";
	}

}
