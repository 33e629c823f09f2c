/*
 * Wraps Dranobex SDK calls for Unity: login, token check, profile and avatar fetch, text
 * inspection and dashboard display. Each request starts an SDK call and returns at once. The SDK
 * listener reports back later through sendMssageForUnity, mostly by posting to mHandler on the
 * main thread, though some paths send straight from the callback thread. Profile and avatar
 * results pass through cbSuccess or cbError, which flatten the status, error code and fields into
 * tab-separated lines. cbError logs the user out first on a 401, and requests that need a user
 * call checkExistUser before getCurrentUser.
 */
package com.pellano.bushimoplugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tallerex.dranobex.sdk.android.api.BsmoAvatarV2;
import com.tallerex.dranobex.sdk.android.api.BsmoInspection;
import com.tallerex.dranobex.sdk.android.api.BsmoOnRequestResultListener;
import com.tallerex.dranobex.sdk.android.api.BsmoResponseListObject;
import com.tallerex.dranobex.sdk.android.api.BsmoUser;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.ui.BsmoDashboard;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

/**
 * Static bridge between a Unity game and the Dranobex SDK. Every result reaches Unity through
 * UnitySendMessage on the "DranobexPlugin" object, addressed by one of the method names below.
 */
public class DranobexPlugin {
	/**
	 * Method names on the Unity receiver object; each send pairs one of them with a string
	 * payload.
	 */
	private static final String DRANOBEX_PLUGIN_RECEIVER_CHECK_TOKEN  = "ReceiveIsEnabledToken";
	private static final String DRANOBEX_PLUGIN_RECEIVER_ISSUE_SERIAL = "ReceiveSerial";
	private static final String DRANOBEX_PLUGIN_RECEIVER_CHECK_SERIAL = "ReceiveIsUsedSerial";
	private static final String DRANOBEX_PLUGIN_RECEIVER_SHOW_AD     = "ReceiveShowAd";
	private static final String DRANOBEX_PLUGIN_RECEIVER_REGIST_CHAT  = "ReceiveRegistChat";
	private static final String DRANOBEX_PLUGIN_RECEIVER_AUTH = "FinishAuth";
	private static final String DRANOBEX_PLUGIN_RECEIVER_CHECK_TEXT = "ReceiveCheckText";
	private static final String DRANOBEX_PLUGIN_RECEIVER_USE_SERIAL    = "ReceiveUseSerial";
	private static final String DRANOBEX_PLUGIN_RECEIVER_MY_PROFILE    = "ReceiveUserProfile";
	private static final String DRANOBEX_PLUGIN_RECEIVER_MY_AVATOR = "ReceiveAvator";
	

	public static boolean isLoginedDranobex() {
		return Dranobex.getSharedInstance().isAuthorized();
	}

	/**
	 * With a session already present, Unity gets FinishAuth with an empty string, the same payload
	 * authorized(true) sends. Otherwise the option is set before authorization starts, and
	 * completion is not reported from here. An exception sends its message on FinishAuth instead.
	 */
	public static void loginDranobex(final Activity aActivity, final String aAppuseOption) {
		Log.d("DranobexPlugin", "loginDranobex");
		Log.d("DranobexPlugin", "isLoginedDranobex(): " + isLoginedDranobex());
		if (isLoginedDranobex()) {
			sendMssageForUnity(DranobexPlugin.DRANOBEX_PLUGIN_RECEIVER_AUTH, "");
		} else {
			try {
				Dranobex.getSharedInstance().setAppUseOption(aAppuseOption);
				Dranobex.getSharedInstance().authorization(aActivity);
			} catch (Exception e) {
				e.printStackTrace();
				sendMssageForUnity(DranobexPlugin.DRANOBEX_PLUGIN_RECEIVER_AUTH, e.getMessage());
			}
		}
	}

	public static String getDranobexAccessToken() {
		return Dranobex.getSharedInstance().getAccessToken();
	}

	/**
	 * Reports on ReceiveIsEnabledToken: "1" when getMySelf succeeds; "0" when not logged in, when
	 * there is no current user, or when the server answers 401; and "-1" for any other error.
	 */
	public static void requestIsEnabledDranobexAccessToken() {
		if (!isLoginedDranobex()) {
			sendMssageForUnity(DRANOBEX_PLUGIN_RECEIVER_CHECK_TOKEN, "0");
		} else {
			// Being authorized without a current user still counts as invalid, and returning here
			// keeps user.getMySelf below from running on null.
			if (!checkExistUser()) {
				sendMssageForUnity(DRANOBEX_PLUGIN_RECEIVER_CHECK_TOKEN, "0");
				return;
			}
			final BsmoUser user = Dranobex.getSharedInstance().getCurrentUser();
			user.getMySelf(new BsmoOnRequestResultListener<HashMap<String, String>>() {
				@Override
				public void onResponse(int statusCode, HashMap<String, String> result) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							sendMssageForUnity(DranobexPlugin.DRANOBEX_PLUGIN_RECEIVER_CHECK_TOKEN, "1");
						}
					});
				}

				@Override
				public void onError(int errorCode, int statusCode) {
					// This 401 path sends directly on the SDK callback thread instead of posting
					// to mHandler. The token is removed before Unity has "0".
					if (statusCode == 401) {
						removeDranobexAccessToken();
						sendMssageForUnity(DRANOBEX_PLUGIN_RECEIVER_CHECK_TOKEN, "0");
					} else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								sendMssageForUnity(DRANOBEX_PLUGIN_RECEIVER_CHECK_TOKEN, "-1");
							}
						});
					}
				}
			});
		}
	}

	public static void removeDranobexAccessToken() {
		BsmoHelpers.logout();
	}

	/**
	 * A missing user is reported like an expired session, as error -4 with status 401, which also
	 * logs out through cbError.
	 */
	public static void requestGetDranobexMyProfile() {
		if (!checkExistUser()) {
			cbError(DRANOBEX_PLUGIN_RECEIVER_MY_PROFILE, -4, 401);
		} else {
			final BsmoUser usr = Dranobex.getSharedInstance().getCurrentUser();
			usr.getMySelf(new BsmoOnRequestResultListener<HashMap<String, String>>() {
				@Override
				public void onResponse(int statusCode, HashMap<String, String> result) {
					// Success is sent from the SDK callback thread rather than through mHandler;
					// the payload lists statusCode, errorCode 0 and each profile field.
					cbSuccess(DRANOBEX_PLUGIN_RECEIVER_MY_PROFILE, statusCode, result);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}

				@Override
				public void onError(int errorCode, int statusCode) {
					// A 401 replaces the SDK error code with -4, so Unity sees the same code as in
					// the no-user case.
					if (statusCode == 401) {
						cbError(DRANOBEX_PLUGIN_RECEIVER_MY_PROFILE, -4,
								statusCode);
					} else {
						cbError(DRANOBEX_PLUGIN_RECEIVER_MY_PROFILE, errorCode, statusCode);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
				}
			});
		}
	}

	/**
	 * aType 0 or 1 selects full or bustup, and aSize 0 to 3 selects small, middle, large or trans;
	 * any other value leaves that string null. For example, (1, 2, true) requests bustup and large
	 * with a double flag of 1.
	 */
	public static void requestGetDranobexMyAvator(int aType, int aSize, boolean aDubble) {
		String type = null;
		String size = null;
		switch (aType) {
		case 0:
			type = "full";
			break;
		case 1:
			type = "bustup";
			break;
		}
		switch (aSize) {
		case 0:
			size = "small";
			break;
		case 1:
			size = "middle";
			break;
		case 2:
			size = "large";
			break;
		case 3:
			size = "trans";
			break;
		}
		// -4 with 401 marks "no user", as in requestGetDranobexMyProfile.
		if (!checkExistUser()) {
			cbError(DRANOBEX_PLUGIN_RECEIVER_MY_AVATOR, -4, 401);
			return;
		}
		BsmoUser usr = Dranobex.getSharedInstance().getCurrentUser();
		String id   = usr.getUserId();

		BsmoAvatarV2 avator = new BsmoAvatarV2();
		// The SDK takes the flag as an integer: 1 for true and 0 for false.
		Integer dbl = aDubble?1:0;
		avator.getAvatarV2(id, type, size, dbl, new BsmoOnRequestResultListener<BsmoResponseListObject>() {
			@Override
			public void onResponse(final int statusCode, final BsmoResponseListObject response) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Only the first entry is sent. With no results, cbSuccess gets null and
						// Unity receives just the statusCode and errorCode lines.
						if (0 < response.totalResults) {
							cbSuccess(DRANOBEX_PLUGIN_RECEIVER_MY_AVATOR, statusCode, response.entry.get(0));
						} else {
							cbSuccess(DRANOBEX_PLUGIN_RECEIVER_MY_AVATOR, statusCode, null);
						}
					}
				});
			}

			@Override
			public void onError(final int errorCode, final int statusCode) {
				// A 401 is reported at once on the callback thread as -4, while other errors are
				// posted to the main thread with the SDK's own codes.
				if (statusCode == 401) {
					cbError(DRANOBEX_PLUGIN_RECEIVER_MY_AVATOR, -4, 401);
				} else {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							cbError(DRANOBEX_PLUGIN_RECEIVER_MY_AVATOR, errorCode, statusCode);
						}
					});
				}
			}
		});
	}

	public static void showDranobexDashBoard(final Activity aActivity)
	{
		BsmoDashboard.go(aActivity);
	}
	
	public static void showDranobexDashBoard(final Activity aActivity, String aTag)
	{
		BsmoDashboard.go(aActivity, aTag, true);
	}
	
	public static void showDranobexDashBoard(final Activity aActivity, String aTag, boolean show)
	{
		BsmoDashboard.go(aActivity, aTag, show);
	}
	
	public static void requestIssueDranobexAppSerial(final String aCampaignKey) {
	}
	public static void requestUseDranobexAppSerial(final String aCampaignKey, final String aSerial) {
	}
	public static void requestIsUsedDranobexAppSerial(final String aCampaignKey, final String aSerial) {
	}
	public static int sendBushioAppSerial(final String aUrlScheme, final String aCampaignKey, final String aSerial) {
		return 0;
	}

	/**
	 * Unity receives ReceiveCheckText: "0" when the inspection returns true, "1" when it returns
	 * false, the SDK error code as text on error, and "-1" if starting the request throws.
	 */
	public static void requestDranobexCheckText(final String aKey, final String aStr) {
		Log.d("DranobexPlugin", "requestDranobexCheckText(" + aStr + ")");
		try {
			new BsmoInspection().requestInspection(aStr, aKey, new BsmoOnRequestResultListener<Boolean>() {
				@Override
				public void onResponse(int statusCode, final Boolean result) {
					Log.d("DranobexPlugin", "requestDranobexCheckText: statusCode = " + statusCode + ", success: " + result);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							sendMssageForUnity(DRANOBEX_PLUGIN_RECEIVER_CHECK_TEXT, result ? "0" : "1");
						}
					});
				}

				@Override
				public void onError(final int errorCode, int statusCode) {
					Log.d("DranobexPlugin", "requestDranobexCheckText: errorCode = " + errorCode + ", statusCode: " + statusCode);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							sendMssageForUnity(DRANOBEX_PLUGIN_RECEIVER_CHECK_TEXT, "" + errorCode);
						}
					});
				}
			});
		} catch (Exception e) {
			Log.d("DranobexPlugin", "requestDranobexCheckText: exception thrown");
			e.printStackTrace();
			sendMssageForUnity(DRANOBEX_PLUGIN_RECEIVER_CHECK_TEXT, "-1");
		}
	}
	
	public static void showDranobexAd(String placeKey) {
	}

	public static void registDranobexChat()
	{
	}
	
	public static void showDranobexChat()
	{
	}
	
	/**
	 * Reports a failed login on FinishAuth whatever the cause of the call.
	 */
	public static void changeCurrentUser()
	{
		DranobexPlugin.sendMssageForUnity(DranobexPlugin.DRANOBEX_PLUGIN_RECEIVER_AUTH, "Login Failure");
	}
	
	/**
	 * On FinishAuth an empty string means success; any other text is a failure message.
	 */
	public static void authorized(boolean success) {
        DranobexPlugin.sendMssageForUnity(DranobexPlugin.DRANOBEX_PLUGIN_RECEIVER_AUTH, (success) ? "" : "Login Failure");
	}
	
	protected static boolean checkExistUser() {
		BsmoUser usr = Dranobex.getSharedInstance().getCurrentUser();
		return usr != null;
	}

	/**
	 * Bound to the main looper, since Unity's thread has none.
	 */
	static Handler mHandler = new Handler(Looper.getMainLooper());

	// the SDK reads its preferences through the host's application context
	static {
		// If no Unity activity exists when the class loads, the SDK context is left unset here.
		if (UnityPlayer.currentActivity != null) {
			BsmoHelpers.applicationContext = UnityPlayer.currentActivity.getApplicationContext();
		}
	}

	/**
	 * result may be null, which gives only the statusCode and errorCode lines.
	 */
	static void cbSuccess(String target, int statusCode, HashMap<String, String> result) {
		String str = dictionaryToString(statusCode, 0, result);
		sendMssageForUnity(target, str);
	}

	/**
	 * The 401 check uses the HTTP status, not the error code. Any 401 logs the user out before
	 * Unity is told, so a following isLoginedDranobex() call sees the logged-out state.
	 */
	static void cbError(String target, int errorCode, int httpStatusCode) {
		// The status goes in the statusCode line and the error code in the errorCode line, with no
		// further fields.
		String str = dictionaryToString(httpStatusCode, errorCode, null);
		if (httpStatusCode == 401) {
			removeDranobexAccessToken();
		}
		sendMssageForUnity(target, str);
	}

	/**
	 * Builds one key, tab, value line per entry, starting with the status and the error. For
	 * example, status 200, error 0 and {name=x} give "statusCode\t200\nerrorCode\t0\nname\tx\n".
	 * Field lines follow HashMap iteration order, so their order is not fixed.
	 */
	private static String dictionaryToString(int aStatusCode, int aErrorCode, HashMap<String, String> aDic) {
		StringBuilder builder = new StringBuilder();
		builder.append("statusCode").append("\t").append(aStatusCode).append("\n");
		builder.append("errorCode").append("\t").append(aErrorCode).append("\n");
		if (null != aDic) {
			for (String key : aDic.keySet()) {
				builder.append(key).append("\t").append(aDic.get(key)).append("\n");
			}
		}
		return builder.toString();
	}

	
	static void sendMssageForUnity(String aAction, String aLabel) {
		UnityPlayer.UnitySendMessage("DranobexPlugin", aAction, aLabel);
	}
}
