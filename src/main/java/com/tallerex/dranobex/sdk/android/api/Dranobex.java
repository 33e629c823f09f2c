/*
 * Holds the SDK's single login state (access token, consumer key, current user and login type) and
 * runs the login flow around it. The constructor subscribes to notification-center events, so auth
 * errors, user changes, dashboard closing and completed logins are forwarded to the activity that
 * BsmoHelpers currently tracks, cast to the native or non-native base activity. initialize records
 * that activity, which the resource lookups and observers depend on. Login runs from
 * oauthAuthorization, which opens the browser and sets a pending flag, to oauthCallback, which
 * checks the token against the person endpoint, stores it in private preferences and starts the
 * host's callback activity.
 */
package com.tallerex.dranobex.sdk.android.api;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;
import com.tallerex.dranobex.sdk.android.ui.BsmoBaseActivity;
import com.tallerex.dranobex.sdk.android.ui.BsmoBaseNativeActivity;
import com.tallerex.dranobex.sdk.android.ui.BsmoDashboard;
import com.tallerex.dranobex.sdk.android.ui.BsmoWebActivity;

import java.net.HttpURLConnection;
import java.util.HashMap;

import jp.dranobex.chat.BsmoLobiManager;

/**
 * Dranobex
 *
 */
public class Dranobex {

	// ---------------------------------------------------
	// Dranobex
	// ---------------------------------------------------

	private static volatile Dranobex mDranobex = null;

	/**
	 * Sends the user-info request in oauthCallback; this one downloader serves every callback.
	 */
	private BsmoRequestDownloader mRequests = new BsmoRequestDownloader();

	/**
	 * Loaded from the "access_token" preference by authorization and set by oauthCallback; a
	 * non-null value is what makes isAuthorized true.
	 */
	private String mAccessToken;
	/**
	 * Read from the bsmo_consumer_key string resource on the first initialize call and kept for
	 * all later calls.
	 */
	private String mConsumerkey;
	/**
	 * Rebuilt from the stored "userId" and "nickname" when a token is found, or from the person
	 * response after login; cleared by removeUserInfo.
	 */
	private BsmoUser mCurrentUser;

	/**
	 * Stored "loginType" preference, set to "login" when nothing is stored.
	 */
	private String mLoginType;

	/**
	 * False only when the host package name starts with the Dranobex app prefix; only then are
	 * Lobi details also cleared on auth errors and user changes.
	 */
	private boolean mIsSDK = true;

	/**
	 * Both flags are set to false before the Twitter web screen or the callback activity is
	 * started.
	 */
	public boolean needDashboardLogin;
	public boolean needDashboardAppTop;
	
	/**
	 * Null until setSupportedBilling is called, so callers can tell unknown apart from false.
	 */
	private Boolean mSupportedBilling = null;

	/**
	 * シングルトンです。
	 */
	private Dranobex() {
		super();
		// Each observer looks up the singleton and the current activity when it runs, not when it
		// is registered.
		BsmoNotificationCenter.getSharedInstance().addObserver(this, "authError", new Runnable() {
			@Override
			public void run() {
				BsmoLogUtil.d("DranobexSDK", "Auth error アクセストークン削除");
				BsmoHelpers.logout();
				if (!getSharedInstance().mIsSDK) {
					BsmoLobiManager.getSharedInstance().removeLobiInfoFromPreference();
				}
				// ログインを要求
				BsmoHelpers.alert(null,BsmoHelpers.getCurrentActivity().getString(getSharedInstance().getResourceId(R.string.bsmo_error_invalid_accesstoken,"string","bsmo_error_invalid_accesstoken")), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This passes "requiredLogin", so authorization shows the login dashboard
						// if no stored token is found.
						getSharedInstance().authorization(BsmoHelpers.getCurrentActivity(), "requiredLogin");
						
					}
				});
			}
		});
		
		BsmoNotificationCenter.getSharedInstance().addObserver(this, "PFversionError", new Runnable() {
		    @Override
		    public void run() {
			if (BsmoHelpers.getCurrentActivity() != null) {
			    // The flag decides which base class the current activity is cast to, so the
			    // activity must extend the matching one.
			    if (BsmoHelpers.isUseNativeActivity) {
				((BsmoBaseNativeActivity) BsmoHelpers.getCurrentActivity()).dranobexPFVersionUpRequest();
			    } else {
				((BsmoBaseActivity) BsmoHelpers.getCurrentActivity()).dranobexPFVersionUpRequest();
			    }
			}
		    }
		});
		
		
		BsmoNotificationCenter.getSharedInstance().addObserver(this, "userChanged", new Runnable() {
			@Override
			public void run() {
				if (!getSharedInstance().mIsSDK) {
					BsmoLobiManager.getSharedInstance().removeLobiInfoFromPreference();
				}
				if (BsmoHelpers.getCurrentActivity() != null) {
					if(BsmoHelpers.isUseNativeActivity){
						((BsmoBaseNativeActivity) BsmoHelpers.getCurrentActivity()).dranobexCurrentUserChanged();
					}
					else {
						((BsmoBaseActivity) BsmoHelpers.getCurrentActivity()).dranobexCurrentUserChanged();
					}
				}
			}
		});
		
		BsmoNotificationCenter.getSharedInstance().addObserver(this, "dashboardClosed", new Runnable() {
			@Override
			public void run() {
				if (BsmoHelpers.getCurrentActivity() != null){
					if(BsmoHelpers.isUseNativeActivity){
						((BsmoBaseNativeActivity) BsmoHelpers.getCurrentActivity()).dranobexDashBoardClosed();
					}
					else {
						((BsmoBaseActivity) BsmoHelpers.getCurrentActivity()).dranobexDashBoardClosed();
					}
				}
			}
		});
		
		BsmoNotificationCenter.getSharedInstance().addObserver(this, "completeAuth", new Runnable() {
			@Override
			public void run() {
				if (BsmoHelpers.getCurrentActivity() != null) {
					if (BsmoHelpers.isUseNativeActivity) {
						((BsmoBaseNativeActivity) BsmoHelpers.getCurrentActivity()).dranobexDidAuthorized();
					}  else {
						((BsmoBaseActivity) BsmoHelpers.getCurrentActivity()).dranobexDidAuthorized();
					}
				 }
			}
		});
	}

	/**
	 * シングルトンインスタンス取得
	 * 
	 * @return シングルトンインスタンス
	 */
	public static Dranobex getSharedInstance() {
		boolean newInstance = false;
		// Double-checked locking on the volatile field; only the thread that actually builds the
		// instance sets newInstance.
		if (mDranobex == null) {
			/** synchronized 排他制御 **/
			synchronized (Dranobex.class) {
				if (mDranobex == null) {
					mDranobex = new Dranobex();
					newInstance = true;
				}
			}
		}
		if(newInstance){
			// Runs outside the lock, once per new instance, with a null loginType so the stored
			// type decides. For example, if nothing is stored the type becomes "login", which only
			// restores a saved token and never opens the login screen.
			getSharedInstance().authorization(BsmoHelpers.getCurrentActivity(), null);
		}
		
		return mDranobex;
	}


	/**
	 * 認証済みかチェック.
	 * 
	 * @return アクセストークンを保持していれば true
	 */
	public boolean isAuthorized() {
		return mAccessToken != null;
	}


	/**
	 * ブシモのインスタンスを初期化します。
	 * 
	 * @param activity アクティビティ
	 * @param savedInstanceState 保存されたステート
	 */
	public void initialize(Activity activity, Bundle savedInstanceState) {
		BsmoHelpers.setCurrentActivity(activity); // カレントアクティビティ書き換え！
		// For example, a package named "com.tallerex.dranobex.android.app" gives false, and any
		// other package gives true.
		mIsSDK = !activity.getPackageName().startsWith("com.tallerex.dranobex.android");
		if(mConsumerkey == null){
			mConsumerkey = activity.getString(getSharedInstance().getResourceId(R.string.bsmo_consumer_key,"string","bsmo_consumer_key"));
		}
 
		// A fresh start passes null, so restore runs only when the activity is recreated.
		if (savedInstanceState != null) {
			initializeImpl(savedInstanceState);
		}

	}

 

	private void initializeImpl(Bundle savedInstanceState) {
		restore(savedInstanceState);
	}

	/**
	 * 指定したログインタイプに従って認証を行います。 未ログイン状態で、loginType が optionalLogin または
	 * requiredLogin の場合、ログイン画面を表示します。
	 * 
	 * @param activity アクティビティ
	 * @param loginType ログインタイプ
	 */
	public void authorization(Activity activity, String loginType) {

		SharedPreferences prefs = BsmoHelpers.getSharedPreferencesPrivate();

		// State is reloaded from preferences on every call, so a token stored or removed elsewhere
		// is picked up here.
		mAccessToken = prefs.getString("access_token", null);
		mLoginType = prefs.getString("loginType", null);
		if(mLoginType==null){
			mLoginType="login";
		}
		// An explicit argument overrides the stored type for this call only and is not saved.
		if (loginType == null) {
			loginType = mLoginType;
		}
		// When a token is present, no screen is shown whatever the login type; the user is rebuilt
		// from the two stored fields, and either of them may be null.
		if(isAuthorized()){
			String user_id = prefs.getString("userId", null);
			String nickname = prefs.getString("nickname", null);
			HashMap<String, String> attrs = new HashMap<String, String>();
			attrs.put("id", user_id);
			attrs.put("nickname", nickname);
			mCurrentUser = new BsmoUser(attrs);
			
		}
		else if ("optionalLogin".equals(loginType) || "requiredLogin".equals(loginType)) {
 			// Only "optionalLogin" or "requiredLogin" without a token reaches this line; "login"
 			// or any other value leaves the user signed out without showing anything.
 			BsmoDashboard.go(activity, "login");
		}
	}
	
	/**
	 * requiredLogin のログインタイプで認証を行います。
	 * 
	 * @param activity アクティビティ
	 */
	public void authorization(Activity activity) {

		authorization(activity, "requiredLogin");
	}

	/**
	 * OAuth　認証リクエストを送信
	 */
	public void oauthAuthorization(Activity activity) {
		// Does nothing when a token is already held.
		if (!isAuthorized()) {
			// ログインURL
			Uri uri = Uri.parse("https://www.dranobex.jp/m/login/").buildUpon()
					.appendQueryParameter("consumer_key", activity.getString(R.string.bsmo_consumer_key))
					.appendQueryParameter("callback_url", activity.getString(R.string.bsmo_callback_scheme) + "://callback")
					.appendQueryParameter("enable_sns_login", "1")
					.appendQueryParameter("enable_sns_login_facebook", "1")
					.build();
			Log.d("dbg","consumerKey="+activity.getString(getSharedInstance().getResourceId(R.string.bsmo_consumer_key,"string","bsmo_consumer_key")));
			// OAuth認証LPを起ち上げ
			// from now on the callback with the token is awaited
			BsmoHelpers.getSharedPreferencesPrivate().edit().putBoolean("oauthPending", true).commit();
			// The flag committed just above is what lets oauthCallback accept a token that arrives
			// outside BsmoWebActivity; it is written before the browser opens.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(uri);
			activity.startActivity(i);
		}
	}


	/**
	 * 状態保存. アクティビティ再開後に Dranobex.initializeImpl() へ渡される.
	 * 
	 * @param outState ステートを保存するためのバンドル
	 */
	public void save(Bundle outState) {
	}

	public void restore(Bundle savedInstanceState) {
	}

	/**
	 * OAuth認証後に起動されます
	 */
	public void oauthCallback(Uri uri, final BsmoBaseActivity activity) {
		BsmoLogUtil.d("DranobexSDK", "oauthCallback");
		
		// NOTE queryParameter は抽出後に自動的にデコードされます
		// A token from outside the SDK's web screens is taken only while a login started by
		// oauthAuthorization is pending.
		SharedPreferences pending = BsmoHelpers.getSharedPreferencesPrivate();
		// For example, a callback that lands in a non-web activity with no pending flag gets a
		// null token and goes straight to the callback activity without any extra.
		final String accessToken = activity instanceof BsmoWebActivity || pending.getBoolean("oauthPending", false)
				? uri.getQueryParameter("access_token") : null;
		// The flag is cleared on every callback, whether or not the token is accepted, so one
		// browser login admits one external token.
		pending.edit().remove("oauthPending").commit();
		final String sns = uri.getQueryParameter("sns");
		if (accessToken != null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("accessToken", accessToken);
			params.put("consumerKey",  BsmoHelpers.getCurrentActivity().getString(getSharedInstance().getResourceId(R.string.bsmo_consumer_key,"string","bsmo_consumer_key")));
			mRequests.startRequestResponseItem("rest/wapi/person/@me/@self/", params, "entry",
					new BsmoOnRequestResultListener<HashMap<String, String>>() {
						@Override
						public void onResponse(int statusCode, HashMap<String, String> result) {
							// Any status other than 200 closes the current activity without
							// storing the token.
							if (statusCode == HttpURLConnection.HTTP_OK) {
								SharedPreferences prefs = BsmoHelpers.getSharedPreferencesPrivate();
								// A non-empty earlier token means a new login is replacing it, so
								// listeners get userChanged before the old data is wiped.
								String latestAccessToken = prefs.getString("access_token",null);
								// ユーザー情報削除前に、最新のaccessToken格納されていた場合
								// つまり既に認証情報が存在する場合
								if ( latestAccessToken != null && latestAccessToken.length() > 0) {
									// 新しいユーザでログインしたことを通知するために変更検知を送信する
									BsmoNotificationCenter.getSharedInstance().postNotification("userChanged");
								}
								// ユーザ情報を削除
								Dranobex.getSharedInstance().removeUserInfo();
								// アクセストークンと自分のユーザ情報を保存
								
								SharedPreferences.Editor editor = prefs.edit();
								
								// The token and the user are written only after the person request
								// succeeds.
								editor.putString("access_token",accessToken);
								editor.putString("userId", result.get("id"));
								editor.putString("nickname", result.get("nickname"));
								editor.commit();
								
								mAccessToken = accessToken;
								mCurrentUser = new BsmoUser(result);
								
								
								BsmoLogUtil.d("DranobexSDK", "oauthCallback onResponse " + statusCode + "," + result);

								// ユーザ情報の取得が成功したら、app_useを登録
								new BsmoAppUse().registAppUse(new BsmoOnRequestResultListener<HashMap<String, String>>() {
									@Override
									public void onResponse(int statusCode, HashMap<String, String> result) {
										//ログイン成功を通知
										 
										BsmoLogUtil.d("DranobexSDK", "app_use onResponse");
										
										// The constructor's completeAuth observer handles this and
										// calls dranobexDidAuthorized on the current activity.
										BsmoNotificationCenter.getSharedInstance().postNotification("completeAuth");
										if(BsmoHelpers.getCurrentActivity() != null){
											BsmoHelpers.getCurrentActivity().finish();
										}
										 Integer callbackType = null;
										// An sns value of "1" maps to callback type 3, which
										// startCallBackActivity sends as the SNS-login extra; any
										// other value sends no extra.
										if("1".equals(sns)){
											callbackType = 3;
										}
										startCallBackActivity(activity,callbackType);
									}

									@Override
									public void onError(int error_type, int statusCode) {
										BsmoLogUtil.d("DranobexSDK", "app_use onError " + error_type + "," + statusCode);
										
										// Runs after the token has already been saved above; no
										// callback activity is started on this path.
										BsmoHelpers.logout();
										if(BsmoHelpers.getCurrentActivity() != null){
											BsmoHelpers.getCurrentActivity().finish();
										}
									}
								});
							} else {
								BsmoLogUtil.d("DranobexSDK","statusCode="+statusCode);
								if(BsmoHelpers.getCurrentActivity() != null){
									BsmoHelpers.getCurrentActivity().finish();
								}
							}
						}

						@Override
						public void onError(int error_type, int statusCode) {
							// The token is not stored on this path.
							BsmoLogUtil.d("DranobexSDK","oauthCallback onError " + error_type + "," + statusCode);
							if(BsmoHelpers.getCurrentActivity() != null){
								if(412 != statusCode){ // 412 の場合は画面を終了しない
									BsmoHelpers.getCurrentActivity().finish();
								}
							}
						}
					});
		}
		else{
			startCallBackActivity(activity,null);
		}
	}
	

	/**
	 * Twitterログイン用認証 URLをWeb画面で表示する
	 */
	public void twitterCallback(Uri uri, final BsmoBaseActivity activity) {
		// 遷移元のActivityを保持しておく
		final Activity currentA = BsmoHelpers.getCurrentActivity();
 
		// Opens the Twitter URL in BsmoWebActivity, whose later callback oauthCallback accepts
		// without the pending flag.
		Intent intent = new Intent(activity.getApplicationContext(), BsmoWebActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("url", uri.toString());
		needDashboardLogin = needDashboardAppTop = false;
		activity.startActivity(intent);
		// 古いActivityをfinish
		if(currentA != null){
			currentA.finish();
		}
			
	}
	
	/**
	 * OAuth認証用のコントロールActiviy（コールバック起動用）を起ち上げ
	 * @param activity 起動元のアクティビティ
	 * @param callbackType コールバック種別（3 は SNS ログイン）
	 */
	private void startCallBackActivity(final Activity activity,Integer callbackType){
		Class<Activity> cls = null;
		Intent intent = null;
		
		try {
			// The target is the class named by the host's bsmo_callback_activity string; if no
			// class has that name, the error is logged and nothing is started.
			cls = (Class<Activity>)Class.forName(activity.getString(getSharedInstance().getResourceId(R.string.bsmo_callback_activity,"string","bsmo_callback_activity")));
		} catch (ClassNotFoundException e) {
			BsmoLogUtil.e("busihmoSDK", "ClassNotFoundException:"+activity.getString(getSharedInstance().getResourceId(R.string.bsmo_callback_activity,"string","bsmo_callback_activity")));
		}
		if(cls!=null){

			// 遷移元のActivityを保持しておく
			final Activity currentA = BsmoHelpers.getCurrentActivity();
			
			intent = new Intent(activity.getApplicationContext(), cls);
			if(callbackType!=null){
				// Type 3 goes under the SNS-login key and any other non-null type under the
				// event-notify key. For example, oauthCallback with sns "1" sends the SNS key with
				// the value 3.
				if(callbackType == 3){
					intent.putExtra("BSMO_CALLBACK_SNS_LOGIN_KEY", callbackType);
				}
				else{
					intent.putExtra("BSMO_CALLBACK_EVENT_NOTIFY_KEY", callbackType);
				}
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The previous current activity is read before startActivity and finished after it.
			needDashboardLogin = needDashboardAppTop = false;
			activity.startActivity(intent);
			// 古いActivityをfinish
			if(currentA != null){
				currentA.finish();
			}
		}
	}


	/**
	 * 自分のログイン情報をクリアします。
	 */
	public void removeUserInfo() {
		// oauthCallback calls this before saving a new login. It clears the three stored login
		// keys, the state held in memory, WebView cookies and Lobi details, whatever isSDK
		// returns.
		SharedPreferences prefs = BsmoHelpers.getSharedPreferencesPrivate();
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("access_token");
		editor.remove("userId");
		editor.remove("nickname");
		editor.commit();
		
		mAccessToken = null;
		mCurrentUser = null;

		removeCookie();
		// lobi情報を削除
		BsmoLobiManager.getSharedInstance().removeLobiInfoFromPreference();
		BsmoLogUtil.d("DranobexSDK","removeUserInfo");
		
	}
	
	/**
	 * Cookie削除
	 */
	public void removeCookie() {
		CookieSyncManager.createInstance(BsmoHelpers.getSharedContext());
		CookieManager cookieManager = CookieManager.getInstance();
		// Removes every WebView cookie of the app, not only those set by Dranobex pages.
		cookieManager.removeAllCookie();
	}
	
	/**
	 * @return the accessToken
	 */
	public String getAccessToken() {
		return mAccessToken;
	}




	/**
	 * @return the consumerkey
	 */
	public String getConsumerKey() {
		return mConsumerkey;
	}



	/**
	 * @return the currentUser
	 */
	public BsmoUser getCurrentUser() {
		return mCurrentUser;
	}

	/**
	 * @return the loginType
	 */
	public String getLoginType() {
		return mLoginType;
	}


	public Boolean isSupportedBilling() {
		return mSupportedBilling;
	}

	public void setSupportedBilling(boolean b) {
		mSupportedBilling = b;
	}

	public boolean isSDK() {
		return mIsSDK;
	}

	public void setCurrentUser(BsmoUser user) {
		mCurrentUser = user;

	}
	
	/**
	 * Null when no install key is stored under PREF_INSTALL_KEY.
	 */
	public String getInstallKey() {
		return BsmoHelpers.getSharedPreferencesPrivate().getString("PREF_INSTALL_KEY", null);
	}
	
	public boolean isUseNativeActivity(){
		return BsmoHelpers.isUseNativeActivity;
	}
	
	/**
	 * Resolves by resourceName and defType in the current activity's package, so the result
	 * follows the host app's resources; it is 0 when no such resource exists.
	 */
	public int getResourceId(int id, String defType, String resourceName){
		return BsmoHelpers.getCurrentActivity().getResources().getIdentifier(resourceName, defType, BsmoHelpers.getCurrentActivity().getPackageName());
	}
	
	public int getResourceId(Context context,int id, String defType, String resourceName){
		// In native-activity mode the name is resolved through the given context against the
		// current activity's package; otherwise the given R id is returned unchanged.
		if (getSharedInstance().isUseNativeActivity()) {
			BsmoLogUtil.d("getResourceId", BsmoHelpers.getCurrentActivity().getPackageName() + "." + defType + "." + resourceName);
			return context.getResources().getIdentifier(resourceName, defType, BsmoHelpers.getCurrentActivity().getPackageName());
		}
	    return id;
		
	}
	 
	public boolean setAppUseOption(String option){
		boolean ret = false;
		// A null or empty option writes nothing and returns false; otherwise the result of commit
		// is returned.
		if(option!=null && option.length()>0){
			SharedPreferences prefs = BsmoHelpers.getSharedPreferencesPrivate();
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putString("PREF_APPLI_OPTION_KEY", option);
			ret = editor.commit();
			
		}
		return ret;
	}
}
