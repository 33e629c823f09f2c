/*
 * Drives a chat SDK that is reached only through reflection: getSharedInstance loads its classes,
 * methods and SUCCESS constant into static fields, and the other methods invoke them.
 * presentLobiChat shows a spinner, optionally loads the signed-in user with the stored access
 * token, then starts a chain of asynchronous callbacks: signupToLobi, applyAvatar,
 * applyAvatar(File), applyNickName and openLobiChat. Each step starts the next one from inside a
 * callback proxy, and the single shared ProgressDialog is dismissed when the chain ends or stops.
 * The encrypted ID and its IV are kept in private SharedPreferences.
 */
package jp.dranobex.chat;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.api.BsmoOnRequestResultListener;
import com.tallerex.dranobex.sdk.android.api.BsmoRequestDownloader;
import com.tallerex.dranobex.sdk.android.api.BsmoUser;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BsmoLobiManager {

	/**
	 * Singleton built by getSharedInstance; the static reflected classes and members below are
	 * filled in only by the call that creates it.
	 */
	private static BsmoLobiManager mThis = null;
	private static Class<?> classLobiCore = null;
	private static Class<?> classLobiCoreAPI = null;
	private static Class<?> classLobiCoreAPICallback = null;
	private static Class<?> classLobiChat = null;
	@SuppressWarnings("unused")
	private static Class<?> classLobiChatGroupListType = null;

	/**
	 * Handles to the chat SDK's static methods; if a lookup earlier in the try block throws, the
	 * lookups after it are skipped and these stay null.
	 */
	private static Method methodSetupWithContext = null;
	private static Method methodSetupWithContextAndClientId = null;
	private static Method methodSignupWithBaseName = null;
	private static Method methodUpdateUserIcon = null;
	private static Method methodUpdateUserName = null;
	private static Method methodPresentGroupList = null;
	/**
	 * The callback type's static SUCCESS field; each callback reads it with getInt(null) and
	 * compares it to the result code.
	 */
	private static Field fieldSuccess = null;

	/**
	 * Spinner shared by every step of the chain; createLoadingDialog reuses it while it is
	 * showing, and dismissLoadingDialog clears it.
	 */
	private ProgressDialog mDialog = null;

	public static synchronized BsmoLobiManager getSharedInstance() {
		boolean isAllocated = false;
		// The method is synchronized, so a second thread gets the instance only after the lookups
		// below have finished.
		if (mThis == null) {
			synchronized (BsmoLobiManager.class) {
				if (mThis == null) {
					mThis = new BsmoLobiManager();
					isAllocated = true;
				}
			}
		}
		// isAllocated is true only in the call that constructed the instance, so the lookups run
		// once; on failure the error is printed and the instance is returned anyway.
		if (isAllocated) {
			try {
				classLobiCore = Class.forName("com.kayac.lobi.sdk.LobiCore");
				classLobiCoreAPI = Class
						.forName("com.kayac.lobi.sdk.LobiCoreAPI");
				// Nested types are named with '$', the binary name that Class.forName expects.
				classLobiCoreAPICallback = Class
						.forName("com.kayac.lobi.sdk.LobiCoreAPI$APICallback");
				classLobiChat = Class.forName("com.kayac.lobi.sdk.chat.LobiChat");
				classLobiChatGroupListType = Class.forName("com.kayac.lobi.sdk.chat.LobiChat$GroupListType");
				// setup is overloaded: initLobi uses the Context form, and signupToLobi uses the
				// form that also takes a client ID.
				methodSetupWithContext = classLobiCore.getMethod("setup", Context.class);
				methodSetupWithContextAndClientId = classLobiCore.getMethod(
						"setup", Context.class, String.class);
				methodSignupWithBaseName = classLobiCoreAPI.getMethod("signupWithBaseName",
						String.class, String.class, String.class, classLobiCoreAPICallback);
				methodUpdateUserIcon = classLobiCoreAPI.getMethod("updateUserIcon",
						File.class, classLobiCoreAPICallback);
				methodUpdateUserName = classLobiCoreAPI.getMethod("updateUserName",
						String.class, classLobiCoreAPICallback);
				methodPresentGroupList = classLobiChat.getMethod("presentGroupList");
				fieldSuccess = classLobiCoreAPICallback.getField("SUCCESS");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}

		return mThis;
	}

	public void initLobi(Context c) {
		try {
			BsmoLogUtil.d("BsmoLobiManager.initLobi");
			// setup is static, hence the null receiver; errors from reflection or thrown by setup
			// itself are logged and swallowed.
			methodSetupWithContext.invoke(null, c);
		} catch (IllegalArgumentException e) {
			BsmoLogUtil.e("BsmoLobiManager.initLobi caused exception", e);
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			BsmoLogUtil.e("BsmoLobiManager.initLobi caused exception", e);
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			BsmoLogUtil.e("BsmoLobiManager.initLobi caused exception", e);
			e.printStackTrace();
		}
	}

	/**
	 * Lobiを利用する環境か判定する
	 *
	 * @return true:利用可能、false:利用不可
	 */
	public boolean isEnableLobi() {
		return false;
	}

	/**
	 * Lobiを利用する環境か判定する
	 *
	 * @param c Activityコンテキスト
	 * @return true:利用可能、false:利用不可
	 */
	public boolean isEnableLobi(Context c) {
		return false;
	}

	/**
	 * LobiのFAID(アプリ利用者を識別するID)が生成済みか判定する。
	 *
	 * @return true:生成済み、false:未生成
	 */
	public boolean isRegisteredLobiUse() {
		// Registration counts as done when a non-empty encrypted ID is stored; the IV is not
		// checked.
		String enc = getEncryptedExIdFromPreference();
		if (enc != null && enc.length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * LobiChatを表示を開始する。<br>
	 * UIスレッドから呼び出すこと。<br>
	 * ここでいう表示とは、ネイティブUIの画面に切り替え表示することを通知することで、<br>
	 * 実際にネイティブUIの表示とはタイミングがばらばらになる可能性があります。<br>
	 *
	 *
	 * @param c Activityコンテキスト ウインドウやグラフィックリソースの取得、UI操作などの画面制御で内部呼び出し
	 * @return true:OP呼び出しは成功したが結果は非同期、false:OP呼び出しに失敗
	 */
	public boolean presentLobiChat(Context c) {
		// The client ID comes from string resources through the current activity, and the ID and
		// IV come from preferences; any of these may be null and is passed on unchanged.
		String cid = getLobiClientId();
		String encryptedExId = getEncryptedExIdFromPreference();
		String iv = getEncryptIvFromPreference();
		return presentLobiChat(cid, encryptedExId, iv, c);
	}

	/**
	 * LobiChatを表示を開始する。<br>
	 * UIスレッドから呼び出すこと。<br>
	 * 表示とは、ネイティブUIの画面に切り替え表示することを通知することで、<br>
	 * 実際にネイティブUIの表示とはタイミングがばらばらになる可能性があります。<br>
	 *
	 * @param lobiclientid Lobiのクライアントキー LobiのSDKコンソールで払い出された値を指定する
	 * @param encryptedexid　Lobiの登録ID ユーザーを識別するためのLobi SDKで既定されていない値の暗号化された値
	 * @param encryptiv Lobiの登録ID ユーザーを識別するための文字列を暗号化する際のInitilization Vector
	 * @param c Activityコンテキスト ウインドウやグラフィックリソースの取得、UI操作などの画面制御で内部呼び出し
	 * @return true:OP呼び出しは成功したが結果は非同期、false:OP呼び出しに失敗
	 */
	public boolean presentLobiChat(String lobiclientid, String encryptedexid, String encryptiv, Context c) {
		// The result means an asynchronous step was started, not that chat opened; with no token
		// it is signupToLobi's result, which is true on every path there.
		boolean ret = false;

		// The spinner is created and shown on the calling thread, which is why callers must be on
		// the UI thread; later steps dismiss it.
		createLoadingDialog();

		SharedPreferences pref = BsmoHelpers.getSharedPreferencesPrivate();
		String token = pref.getString("access_token", null);
		// Without a saved access token the profile request is skipped and signup starts at once,
		// using the default name unless the SDK already reports an authorized user.
		if (token == null) {
			ret = signupToLobi(lobiclientid, encryptedexid, encryptiv, c);
			return ret;
		}

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("accessToken", token);
		// The consumer key is read through the current activity, so an activity must be current
		// when this runs.
		data.put("consumerKey",
				 BsmoHelpers.getCurrentActivity().getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_consumer_key, "string", "bsmo_consumer_key")));

		BsmoRequestDownloader downloader = new BsmoRequestDownloader();
		String httpapi = "rest/wapi/person/@me/@self/";
		ret = true;
		// Loads the signed-in user's profile with "entry" as the item key. Only a 200 response
		// sets the current user and continues to signup; an error or any other status dismisses
		// the spinner and stops the chain.
		downloader.startRequestResponseItem(httpapi, data, "entry", new BsmoOnRequestResultListener<HashMap<String, String>>() {
			@Override
			public void onError(int requestCode, int error) {
				BsmoLogUtil.d("DranobexSDK", "oauthCallback onError "
						+ requestCode + "," + error);
				dismissLoadingDialog();
			}

			@Override
			public void onResponse(int statusCode, HashMap<String, String> item) {
				if (statusCode != 200) {
					BsmoLogUtil.d("DranobexSDK", "statusCode=" + statusCode);
					dismissLoadingDialog();
					return;
				}

				// ログイン
				Dranobex sdk = Dranobex.getSharedInstance();
				// signupToLobi and applyAvatar read the nickname and thumbnail URL from this
				// current user whenever isAuthorized is true.
				sdk.setCurrentUser(new BsmoUser(item));
				signupToLobi(lobiclientid, encryptedexid, encryptiv, c);
			}
		});
		return ret;
	}

	private boolean signupToLobi(String lobiClientid, String encryptedexid, String encryptiv, Context c) {
		BsmoLogUtil.d("BsmoLobiManager", "signupToLobi with clientId : " + lobiClientid
				+ "\nencryptedExId : " + encryptedexid
				+ "\nencryptIv : " + encryptiv);
		boolean ret = true;

		try {
			// Starts as the default name from resources and is replaced by the current user's
			// nickname when authorized.
			String lobiDefaultName = getLobiDefaultName();
			Dranobex sdk = Dranobex.getSharedInstance();
			if(sdk.isAuthorized()) {
				lobiDefaultName = sdk.getCurrentUser().getNickname();
			}

			InvocationHandler handlerSignupToLobi = new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args)
						throws Throwable {
					// The proxy also receives Object methods such as toString; only onResult moves
					// the chain on, and any other call dismisses the spinner.
					if ("onResult".equals(m.getName())) {
						int resultCode = (Integer) args[0];
						JSONObject resultBody = (JSONObject) args[1];
						// Success needs both the SUCCESS code and a body whose "success" value is
						// the string "1"; a missing key defaults to "0" and counts as failure.
						if (fieldSuccess.getInt(null) == resultCode &&
								TextUtils.equals("1", resultBody.optString("success", "0"))) {
							BsmoLogUtil.d(
									"BsmoLobiManager",
									" -> succeeded! code("
											+ resultCode + ")");

							applyAvatar();
						} else {
							String msg = "";
							if (resultBody != null) {
								msg = parseError(resultBody);
							} else {
								msg = "no response";
							}
							BsmoLogUtil
							.e("BsmoLobiManager",
									" -> failed... code("
											+ resultCode + ") " + msg);

							Dranobex sdk = Dranobex.getSharedInstance();
							// The parsed detail goes only to the log; the user sees the generic
							// bsmo_error text in an alert.
							msg = BsmoHelpers.getSharedContext().getString(sdk.getResourceId(R.string.bsmo_error, "string", "bsmo_error"));
							BsmoHelpers.alert(null, msg);
							dismissLoadingDialog();
						}
					} else {
						dismissLoadingDialog();
					}
					return null;
				}
			};

			// The callback interface exists only at runtime, so a dynamic proxy built with that
			// interface's own class loader stands in for it.
			Object handlerInstance = Proxy.newProxyInstance(classLobiCoreAPICallback.getClassLoader(),
					new Class[] { classLobiCoreAPICallback }, handlerSignupToLobi);
			// Setup with the client ID must come before signupWithBaseName; both are static, so
			// the receiver is null.
			methodSetupWithContextAndClientId.invoke(null, c, lobiClientid);
			BsmoLogUtil.d("BsmoLobiManager", "signupWithBaseName ・・・");
			methodSignupWithBaseName.invoke(null, lobiDefaultName,
					encryptedexid, encryptiv,
					handlerInstance);
		} catch (IllegalArgumentException e) {
			// A failure to start signup only logs and dismisses the spinner; ret stays true.
			BsmoLogUtil.e("presentLobiChat error. ", e);
			dismissLoadingDialog();
		} catch (IllegalAccessException e) {
			BsmoLogUtil.e("presentLobiChat error. ", e);
			dismissLoadingDialog();
		} catch (InvocationTargetException e) {
			BsmoLogUtil.e("presentLobiChat error. ", e);
			dismissLoadingDialog();
		}
		return ret;
	}

	private boolean applyAvatar() {
		BsmoLogUtil.d("BsmoLobiManager", "applyAvatar ・・・");
		// ret stays true in the authorized branch, because the download only reports later through
		// its listener.
		boolean ret = true;

		Dranobex sdk = Dranobex.getSharedInstance();
		// An authorized user's thumbnail is downloaded and uploaded; anyone else, or a failed
		// download, gets the bundled default icon. Both cases continue through applyAvatar(File).
		if(sdk.isAuthorized()) {
			String avatarUrl = sdk.getCurrentUser().getThumbnailUrl();
			StringBuffer dir = new StringBuffer();
			dir.append(BsmoHelpers.getDataPackageDir());
			dir.append(File.separator);
			dir.append("bsmo");
			dir.append(File.separator);
			File stored = new File(dir.toString());
			// The buffer ends with a separator, so appending the file name below yields the full
			// file path.
			if(!stored.exists()) { stored.mkdirs(); }

			BsmoRequestDownloader req = new BsmoRequestDownloader();
			// append changes dir in place. Example: with a data dir of /data/data/app the path
			// becomes /data/data/app/bsmo/profile_thumbnail.png.
			final String filePath = dir.append("profile_thumbnail.png").toString();
			HashMap<String, String> params = new HashMap<String, String>();
			req.startRequestResponseFile(avatarUrl, params, filePath, new BsmoOnRequestResultListener<String>() {
				@Override
				public void onError(int requestCode, int error) {
					BsmoLogUtil.e("download Dranobex avatar image error", String.valueOf(requestCode));
					File defaultIcon = getDefaultIcon();
					applyAvatar(defaultIcon);
				}

				@Override
				public void onResponse(int statusCode, String response) {
					// statusCode is not examined; any response leads to uploading whatever file is
					// at filePath.
					BsmoLogUtil.d("download Dranobex avatar image done "+filePath);
					File f = new File(filePath);
					applyAvatar(f);
				}
			});
		} else {
			File defaultIcon = getDefaultIcon();
			ret = applyAvatar(defaultIcon);
		}
		return ret;
	}

	private File getDefaultIcon() {
		BsmoLogUtil.d("BsmoLobiManager", "use default icon");
		// The bundled asset is copied to icon.png in the cache dir once, and later calls reuse
		// that copy.
		File cached = new File(BsmoHelpers.getSharedContext().getCacheDir(), "icon.png");
		if(cached.exists()) {
			BsmoLogUtil.d("BsmoLobiManager", " -> found in cache!");
		} else {
			BsmoLogUtil.d("BsmoLobiManager", " -> not found in cache. Create new one.");
			try (InputStream is = BsmoHelpers.getSharedContext().getAssets().open("bsmo_img/default_icon.png");
					FileOutputStream os = new FileOutputStream(cached)) {
				byte[] byteBuffer = new byte[1024];
				int len = 0;
				// read returns -1 only at end of stream; a zero-length read writes nothing and
				// loops again.
				while((len = is.read(byteBuffer)) >= 0) {
					os.write(byteBuffer, 0, len);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// a partial copy would be reused as the cache
				cached.delete();
			}
		}
		// If the copy failed, the returned File may not exist on disk.
		return cached;
	}

	/**
	 * Uploads f as the user icon through the reflected updateUserIcon; once onResult arrives,
	 * applyNickName runs whatever the result code, so a rejected icon does not stop the chat from
	 * opening.
	 */
	private boolean applyAvatar(File f) {
		boolean ret = true;
		try {
			InvocationHandler handler_updateUserIcon = new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args)
						throws Throwable {
					if ("onResult".equals(m.getName())) {
						int resultCode = (Integer) args[0];
						// Unlike signup, success here is judged by the result code alone, without
						// checking the body.
						if (fieldSuccess.getInt(null) == resultCode) {
							BsmoLogUtil.d(
									"BsmoLobiManager",
									" -> succeeded! code(" + resultCode + ")");
						} else {
							JSONObject resultBody = (JSONObject) args[1];
							String msg = "";
							if (resultBody != null) {
								msg = parseError(resultBody);
							} else {
								msg = "no response";
							}
							BsmoLogUtil.d(
									"BsmoLobiManager",
									" -> failed... code(" + resultCode + ") " + msg);
						}
						// The nickname follows the same rule as in signupToLobi: the default name
						// unless the SDK reports an authorized user.
						String lobiDefaultName = getLobiDefaultName();
						Dranobex sdk = Dranobex.getSharedInstance();
						if(sdk.isAuthorized()) {
							lobiDefaultName = sdk.getCurrentUser().getNickname();
						}
						applyNickName(lobiDefaultName);
					}
					return null;
				}
			};
			Object handlerInstance_updateUserIcon = Proxy.newProxyInstance(classLobiCoreAPICallback.getClassLoader(),
					new Class[] { classLobiCoreAPICallback }, handler_updateUserIcon);
			// If the invoke throws, the result is false and the dialog is dismissed, because the
			// chain stops here.
			methodUpdateUserIcon.invoke(null, f, handlerInstance_updateUserIcon);
		} catch (IllegalArgumentException e) {
			BsmoLogUtil.e("applyAvatar error. ", e);
			dismissLoadingDialog();
			ret = false;
		} catch (IllegalAccessException e) {
			BsmoLogUtil.e("applyAvatar error. ", e);
			dismissLoadingDialog();
			ret = false;
		} catch (InvocationTargetException e) {
			BsmoLogUtil.e("applyAvatar error. ", e);
			dismissLoadingDialog();
			ret = false;
		}
		return ret;
	}

	/**
	 * Sets the user name through the reflected updateUserName; the outcome is only logged, and
	 * onResult goes on to openLobiChat for any result code.
	 */
	private boolean applyNickName(String btoName) {
		BsmoLogUtil.d("BsmoLobiManager", "applyNickName \"" + btoName + "\" ・・・");
		boolean ret = true;
		try {
			InvocationHandler handler_updateUserName = new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args)
						throws Throwable {
					if ("onResult".equals(m.getName())) {
						int resultCode = (Integer) args[0];
						if (fieldSuccess.getInt(null) == resultCode) {
							BsmoLogUtil.d(
									"BsmoLobiManager",
									" -> succeeded! code(" + resultCode + ")");
						} else {
							JSONObject resultBody = (JSONObject) args[1];
							String msg = "";
							if (resultBody != null) {
								msg = parseError(resultBody);
							} else {
								msg = "no response";
							}
							BsmoLogUtil.d(
									"BsmoLobiManager",
									" -> failed... code(" + resultCode + ") " + msg);
						}
						openLobiChat();
					}
					return null;
				}
			};

			Object handlerInstance_updateUserName = Proxy.newProxyInstance(classLobiCoreAPICallback.getClassLoader(),
					new Class[] { classLobiCoreAPICallback }, handler_updateUserName);
			methodUpdateUserName.invoke(null, btoName, handlerInstance_updateUserName);
		} catch (IllegalArgumentException e) {
			BsmoLogUtil.e("applyNickName error. ", e);
			dismissLoadingDialog();
			ret = false;
		} catch (IllegalAccessException e) {
			BsmoLogUtil.e("applyNickName error. ", e);
			dismissLoadingDialog();
			ret = false;
		} catch (InvocationTargetException e) {
			BsmoLogUtil.e("applyNickName error. ", e);
			dismissLoadingDialog();
			ret = false;
		}
		return ret;
	}

	private boolean openLobiChat(){
		BsmoLogUtil.d("BsmoLobiManager", "openLobiChat");
		boolean ret = true;
		try {
			// presentGroupList is static and ends the chain; the finally block dismisses the
			// spinner whether or not the call throws.
			methodPresentGroupList.invoke(null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			ret = false;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			ret = false;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			ret = false;
		} finally {
			dismissLoadingDialog();
		}
		return ret;
	}

	/**
	 * PreferenceにLOBI用認証情報を保存する
	 */
	public void putLobiInfoToPreference(String enc, String iv) {
		// Stores the pair that isRegisteredLobiUse and presentLobiChat(Context) read back; commit
		// writes synchronously, and its boolean result is ignored.
		SharedPreferences pref = BsmoHelpers.getSharedPreferencesPrivate();
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("PREF_LOBI_ENC_EX_ID", enc);
		editor.putString("PREF_LOBI_ENC_IV", iv);
		editor.commit();
	}

	/**
	 * preferenceからLOBI用情報を破棄する
	 */
	public void removeLobiInfoFromPreference(){
		SharedPreferences pref = BsmoHelpers.getSharedPreferencesPrivate();
		SharedPreferences.Editor editor = pref.edit();
		// Both keys are removed together, so isRegisteredLobiUse reports false afterwards.
		editor.remove("PREF_LOBI_ENC_EX_ID");
		editor.remove("PREF_LOBI_ENC_IV");
		editor.commit();
	}

	private String getEncryptedExIdFromPreference(){
		SharedPreferences pref = BsmoHelpers.getSharedPreferencesPrivate();
		// Returns null when nothing has been stored.
		return pref.getString("PREF_LOBI_ENC_EX_ID", null);
	}
	private String getEncryptIvFromPreference(){
		SharedPreferences pref = BsmoHelpers.getSharedPreferencesPrivate();
		return pref.getString("PREF_LOBI_ENC_IV", null);
	}

	private String getLobiClientId() {
		// Both no-argument helpers resolve string resources through the current activity, so one
		// must be set.
		return getLobiClientId(BsmoHelpers.getCurrentActivity());
	}
	private String getLobiClientId(Context c) {
		Dranobex sdk = Dranobex.getSharedInstance();
		return c.getString(sdk.getResourceId(R.string.lobi_client_id, "string", "lobi_client_id"));
	}
	private String getLobiDefaultName(){
		return getLobiDefaultName(BsmoHelpers.getCurrentActivity());
	}
	/*
	 * Lobiサーバ登録用の名前を決定する。<br>
	 * strings.xmlの単一キーとして格納されている<br>
	 * 
	 */
	private String getLobiDefaultName(Context c) {
		Dranobex sdk = Dranobex.getSharedInstance();
		return c.getString(sdk.getResourceId(R.string.lobi_default_name, "string", "lobi_default_name"));
	}

	/**
	 * LobiCoreAPICallbackでエラーが発生した際のエラーコンテントをパースする
	 * @return 適度にパースしたエラーメッセージ
	 */
	private String parseError(JSONObject resultBody){
		// Example: {"error":["bad name","taken"]} gives "(0) bad name\n(1) taken"; with no "error"
		// array the message is "error", and an empty array gives an empty string.
		String msg = "";
		JSONArray errors = resultBody.optJSONArray("error");
		if (errors == null) {
			msg = "error";
		} else {
			for (int i = 0; i < errors.length(); i++) {
				if (msg.length() > 0) {
					msg += '\n';
				}
				msg += String.format("(%d) %s", i, errors.optString(i));
			}
		}
		return msg;
	}
	private Dialog createLoadingDialog() {
		// A dialog that is still showing is reused, so repeated presentLobiChat calls do not stack
		// spinners; a dismissed one is replaced.
		if (mDialog != null && mDialog.isShowing()) {
			return mDialog;
		}
		// Tied to the current activity and not cancelable, so only dismissLoadingDialog closes it.
		mDialog = new ProgressDialog(BsmoHelpers.getCurrentActivity(), ProgressDialog.STYLE_SPINNER);
		mDialog.setMessage("loading...");
		mDialog.setCancelable(false);
		mDialog.show();

		return mDialog;
	}

	private void dismissLoadingDialog() {
		// Clearing the reference lets the next createLoadingDialog build a fresh dialog; when none
		// is showing this does nothing.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
