package com.tallerex.dranobex.sdk.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.api.BsmoNotificationCenter;
import com.tallerex.dranobex.sdk.android.api.BsmoOnRequestResultListener;
import com.tallerex.dranobex.sdk.android.api.BsmoRequestDownloader;
import com.tallerex.dranobex.sdk.android.api.BsmoUser;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.regex.Pattern;

import jp.dranobex.chat.BsmoLobiManager;

public class BsmoWebActivity extends BsmoBaseActivity {
	
	// dashboardから終了する際にdashboardClosedというメッセージを通知

    private Uri mImageUri = null;
	
	/**
	 * URL of the current page request. It may be set before onCreate, directly or through
	 * goAction, and onCreate then uses it instead of the intent's url extra; go and the toolbar
	 * handlers overwrite it.
	 */
	public String mUrl;

	/**
	 * Action names passed to BsmoDashboard.action2Url; the toolbar handlers in this class use the
	 * mypage and game ones.
	 */
	public static final String ACTION_MYPAGE = "mypage";
	public static final String ACTION_GAME = "game";
	public static final String ACTION_INFO = "info";
	public static final String ACTION_SETTING = "setting";
	public static final String ACTION_STORE = "store";
	public static final String ACTION_AVATAR = "avatar";
	public static final String ACTION_FAQ = "faq";

	/**
	 * WebViewClient that keeps the activity's progress bar in step with page loads and forwards
	 * every link to the activity's dispatcher. progressbar is assigned in onCreate after
	 * construction and may stay null, so each use checks it first.
	 */
	public class DefaultWebViewClient extends WebViewClient {
		public ProgressBar progressbar;
		
		/**
		 * Hides the progress bar; the dispatcher's load paths show it before calling loadUrl, so
		 * this is the matching hide for a successful load.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			if (progressbar != null) {
				progressbar.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Returning true stops the WebView from loading the URL itself, so navigation always
		 * passes through overrideUrlLoading, which calls loadUrl on its own, with headers where a
		 * branch needs them.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			BsmoWebActivity.this.overrideUrlLoading(view, url);
			return true;
		}
		
		/**
		 * Logs the code, description and URL, shows a generic open-page alert with no title and
		 * stops the progress bar; the failed page is not retried here.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			BsmoLogUtil.d("DranobexSDK webview error", String.format("%d %s %s", errorCode, description, failingUrl));
	        BsmoHelpers.alert(null, BsmoWebActivity.this.getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_open_page, "string", "bsmo_error_open_page")));
			if (progressbar != null) {
				progressbar.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
		}
		
	}

	/**
	 * Created in onCreate only while still null, so a subclass can assign its own client first;
	 * the dispatcher and upload code also read its progressbar field.
	 */
	public DefaultWebViewClient mClient;
	
	/**
	 * Resource id of the layout chosen in onCreate: the SDK layout when isSDK is true, the
	 * platform layout otherwise.
	 */
	public int layoutId;

	//閉じるボタンを隠すかどうか
	public boolean mCantClose;
	
	/**
	 * Only stored by setAction; nothing in this class reads it back.
	 */
	public String mAction;

	/** true. ツールバーのボタンを無効にする */
	boolean mIsButtonDisable = false;
	
	/** true. Dranobex Dashboard or SDKを閉じた時*/
	boolean mDashboardClosed = false;
	
	/** WebViewの元のUserAgent */
	String mUserAgentDefault = null;
	
    /**
     * Order matters here: the no-title feature must be requested before setContentView, and the
     * WebView and toolbar must be set up before the overrideUrlLoading call near the end.
     */
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
		if (Dranobex.getSharedInstance().isSDK()) {
			layoutId = Dranobex.getSharedInstance().getResourceId(R.layout.bsmo_webview, "layout", "bsmo_webview");
		} else {
			layoutId = Dranobex.getSharedInstance().getResourceId(R.layout.bsmo_pf_webview, "layout", "bsmo_pf_webview");
		}

        setContentView(layoutId);
        
        // The WebView is not kept in a field; most methods look it up again by id.
        WebView webview = (WebView) findViewById(Dranobex.getSharedInstance().getResourceId(R.id.webview, "id", "webview"));
        
       webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

       // The stock user agent is captured before it is replaced, so the dispatcher can restore it
       // for Facebook URLs and switch back to the fixed dashboard string for other site pages.
       mUserAgentDefault = webview.getSettings().getUserAgentString();
       BsmoLogUtil.d("mUserAgentDefault = " + mUserAgentDefault);
       BsmoLogUtil.d("webview.getSettings().getUserAgentString() = " + webview.getSettings().getUserAgentString());
       webview.getSettings().setUserAgentString("Dranobex Dashboard Android");

        webview.setWebChromeClient(new WebChromeClient());
        webview.getSettings().setJavaScriptEnabled(true);

        //ズーム機能（ピンチイン・ピンチアウト）を有効にする
        webview.getSettings().setBuiltInZoomControls(true);
        
        if (mClient == null) {
        	// The anonymous subclass answers form-resubmission prompts by sending the resend
        	// message, so reloading or going back to a POSTed page resubmits the form without
        	// asking the user.
        	mClient = new DefaultWebViewClient() {
				@Override
                public void onFormResubmission(WebView view, Message dontResend,
                        Message resend) {
                    resend.sendToTarget();
                }
        	};
        }
        
        // Binding the progress bar before the first load lets both the client callbacks and the
        // dispatcher show and hide it; if the layout has no such view the field stays null and
        // every use is skipped.
        mClient.progressbar = (ProgressBar) findViewById(Dranobex.getSharedInstance().getResourceId(R.id.progressbar, "id", "progressbar"));
        webview.setWebViewClient(mClient);
        
        //URLは既に設定されている場合としていない場合がある
        if (mUrl == null) {
	        Intent intent = getIntent();
	        mUrl = intent.getStringExtra("url");
        }
        
		// When BSMO_CALLBACK_SNS_LOGIN_KEY equals 3, the start URL is replaced by the sns_login
		// action URL; any other value, including the default 0, keeps the URL resolved above.
		Intent intent = getIntent();
		Integer sns = intent.getIntExtra("BSMO_CALLBACK_SNS_LOGIN_KEY", 0);
		if (sns == 3) {
			mUrl = BsmoDashboard.action2Url("sns_login");
		}
        
		// cantClose from the intent hides the SDK close button, but a requiredLogin login type
		// always forces it back to visible.
		mCantClose = intent.getBooleanExtra("cantClose", false);
		if ("requiredLogin".equals(Dranobex.getSharedInstance().getLoginType())) {
			mCantClose = false;
		}
        
        //ログイン済みでログインページの場合は閉じる
        if (Dranobex.getSharedInstance().isAuthorized() && mUrl.indexOf("/m/login/index2.htm") >= 0) {
			// finish() only schedules the close; onCreate keeps going, so the toolbar setup and
			// the first load below still run for this case.
			finish();
        }
        
		// Toolbar state must be set before the first load because the dispatcher and the click
		// handlers read mIsButtonDisable.
		updateButtons();
		
		//最初は自分で実行
		overrideUrlLoading(webview, mUrl);
		
		//ダッシュボードを開いたら上にタッチ無効なマスクをかぶせる
		View mask = findViewById(Dranobex.getSharedInstance().getResourceId(R.id.maskForWebview, "id", "maskForWebview"));
		// The listener returns true for every event, so all touches that reach the mask view are
		// consumed there; this class never removes the listener or hides the mask.
		mask.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				//タッチを無効にする
				return true;
			}
		});
    }

    /**
     * Recomputes toolbar state from the intent extras, the SDK flag, chat availability and login
     * state. The SDK close button is set either way from mCantClose. The other steps only show the
     * second close button, hide the toolbar or swap in disabled images, and nothing here undoes
     * them. mIsButtonDisable is reassigned on every call, replacing a true value set by the
     * dispatcher unless the extra or an unauthorized state makes it true again.
     */
    protected void updateButtons() {
    	if (Dranobex.getSharedInstance().isSDK()) {
    		//閉じられない場合は隠す
    		int visibility = (mCantClose) ? View.GONE : View.VISIBLE;
    		findViewById(Dranobex.getSharedInstance().getResourceId(R.id.bsmo_btn_close, "id", "bsmo_btn_close")).setVisibility(visibility);
    	}
    	
		// 閉じるボタンの表示
		if (getIntent().getBooleanExtra("isSetCloseButton", false)) {
			findViewById(Dranobex.getSharedInstance().getResourceId(R.id.bsmoBtnClose, "id", "bsmoBtnClose")).setVisibility(View.VISIBLE);
		}
		
		//ツールバー非表示
		if (getIntent().getBooleanExtra("isCloseToolBar", false)) {
			findViewById(Dranobex.getSharedInstance().getResourceId(R.id.toolBar, "id", "toolBar")).setVisibility(View.GONE);
		}
		
		// Chat only gets its disabled image when chat is unavailable; the button stays tappable,
		// but onClickChat ignores the tap in that case.
		if (!BsmoLobiManager.getSharedInstance().isEnableLobi()) {
			ImageButton chatBtn = (ImageButton)findViewById(Dranobex.getSharedInstance().getResourceId(R.id.btnTbChat, "id", "btnTbChat"));
			chatBtn.setImageDrawable(getResources().getDrawable(Dranobex.getSharedInstance().getResourceId(R.drawable.bsmo_tb_btn_chat_disable, "drawable", "bsmo_tb_btn_chat_disable")));
		}
		


		// ボタン無効化
		mIsButtonDisable = getIntent().getBooleanExtra("isDisableButton", false) || !Dranobex.getSharedInstance().isAuthorized();
		if (mIsButtonDisable) {
			disableButton();
		}
    }
    
    /**
     * Only swaps the mypage, game and chat images for disabled ones. Taps are blocked separately
     * by the mIsButtonDisable checks in onClickMyPage, onClickGame and onClickChat, while back and
     * reload stay active.
     */
    private void disableButton() {
		ImageButton mypageBtn = (ImageButton) findViewById(Dranobex.getSharedInstance().getResourceId(R.id.btnTbMypage, "id", "btnTbMypage"));
		mypageBtn.setImageDrawable(getResources().getDrawable(Dranobex.getSharedInstance().getResourceId(R.drawable.bsmo_tb_btn_mypage_disable, "drawable", "bsmo_tb_btn_mypage_disable")));

		ImageButton gameBtn = (ImageButton) findViewById(Dranobex.getSharedInstance().getResourceId(R.id.btnTbGame, "id", "btnTbGame"));
		gameBtn.setImageDrawable(getResources().getDrawable(Dranobex.getSharedInstance().getResourceId(R.drawable.bsmo_tb_btn_game_disable, "drawable", "bsmo_tb_btn_game_disable")));

		ImageButton chatBtn = (ImageButton) findViewById(Dranobex.getSharedInstance().getResourceId(R.id.btnTbChat, "id", "btnTbChat"));
		chatBtn.setImageDrawable(getResources().getDrawable(Dranobex.getSharedInstance().getResourceId(R.drawable.bsmo_tb_btn_chat_disable, "drawable", "bsmo_tb_btn_chat_disable")));
    }

    /**
     * Builds the bsmobilling header from a three-state flag: true gives 1, false gives 0, and null
     * adds no header and only logs.
     */
    private HashMap<String, String> createBillingHttpHeader() {
        HashMap<String, String> additionalHeader = new HashMap<String, String>();

        Boolean supported = Dranobex.getSharedInstance().isSupportedBilling();
        if (supported != null) {
        	String value = (supported) ? "1" : "0";
        	additionalHeader.put("bsmobilling", value);
        	BsmoLogUtil.d("DranobexSDK", String.format("**Android Billing=%s", value));
        } else {
        	BsmoLogUtil.d("DranobexSDK", String.format("**Android Billing= 1/0"));
        }

        return additionalHeader;
    }
    
    /**
     * Headers for dashboard and callback loads: the access token only when one exists, a fixed
     * dashboard marker, the consumer key, the device model plus API level (a model name and level
     * 30 give "ModelName, 30"), the SDK version string and two SNS login flags. Callers merge this
     * map after the billing map; their keys differ, so neither overwrites the other.
     */
    private HashMap<String, String> createDashBoardHttpHeader() {
        HashMap<String, String> additionalHeader = new HashMap<String, String>();

        // アクセストークンを持っていたらヘッダに含める
		String token = Dranobex.getSharedInstance().getAccessToken();
        if (token != null) {
        	additionalHeader.put("accesstoken", token);
        }
    	
    	additionalHeader.put("bsmodashboard", "1");

    	additionalHeader.put("consumerkey", Dranobex.getSharedInstance().getConsumerKey());
    	
        String model = Build.MODEL;
        
        if (model != null)
        {
        	additionalHeader.put("bsmodeviceinfo", model + ", " + Build.VERSION.SDK_INT);
        }
        
        additionalHeader.put("sdkversion", "3.1.3");

        additionalHeader.put("enablesnslogin", "1");
        additionalHeader.put("enablesnsloginfacebook", "1");
        
        
        return additionalHeader;
    }
	
	/**
	 * Router for every URL: link taps, the first load in onCreate, go, and the chat button. Branch
	 * order decides the outcome: scheme prefixes are tested first, then dashboard pages on the
	 * site, then any other site page, and whatever is left opens in an external app.
	 * additionalHeader stays empty in branches that don't fill it. Always returns true, and none
	 * of the callers shown use the result.
	 */
	private boolean overrideUrlLoading(WebView view, String url) {
        BsmoLogUtil.d("DranobexSDK", "webview load = " + url);
        
        HashMap<String, String> additionalHeader = new HashMap<String, String>();

        // mailto, tel and market links go to other apps through SENDTO, DIAL and VIEW intents; the
        // WebView page does not change.
        if (url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            startActivity(intent);
        } else if (url.startsWith("tel:")) {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
        } else if (url.startsWith("market://")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else if (url.startsWith("file://")) {
        	if (url.startsWith("file:///m/dashboard/")) {
        		additionalHeader.putAll(createBillingHttpHeader());
                additionalHeader.putAll(createDashBoardHttpHeader());

        		// https://www.dranobex.jp/m/dashboard/ 以下を開く
    			StringBuffer u = new StringBuffer();
    			u.append("https://");
    			u.append("www.dranobex.jp");
    			url = url.replaceFirst("file://", "");
    			u.append(url);
    			
    			String urlString = u.toString();
    			BsmoLogUtil.d("DranobexSDK replaced url", urlString);
    			//アニメーションスタート
                if (mClient.progressbar != null) {
                    mClient.progressbar.setVisibility(View.VISIBLE);
                }
                
    			view.loadUrl(urlString, additionalHeader);
        	} else if (url.startsWith("file:///m/")) {
        		//SDKサイトを開く
    			StringBuffer u = new StringBuffer();
    			// Other /m/ paths get the same host rewrite but are loaded with the empty header
    			// map.
    			u.append("https://");
    			u.append("www.dranobex.jp");
    			url = url.replaceFirst("file://", "");
    			u.append(url);
    			
    			String urlString = u.toString();
    			BsmoLogUtil.d("DranobexSDK replaced url", urlString);
                if (mClient.progressbar != null) {
                    mClient.progressbar.setVisibility(View.VISIBLE);
                }
                
                view.loadUrl(urlString, additionalHeader);
        	} else {
                // Any other file URL is loaded unchanged, also with no extra headers.
                if (mClient.progressbar != null) {
                    mClient.progressbar.setVisibility(View.VISIBLE);
                }
        		view.loadUrl(url, additionalHeader);
        	}
        } else if (url.startsWith("app://")) {
            if (url.startsWith("app://image")) {
            	//画像アップロードの場合は写真/ギャラリー選択ウィンドウを表示する
            	showImageUploadDialog(url);
            } else {
            	shouldOverrideUrlLoadingApp(view, url);
            }
        } else if (url.startsWith(getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_callback_scheme, "string", "bsmo_callback_scheme")) + "://")) {
        	// The prefix is the callback_scheme string resource plus ://. Three forms follow:
        	// callback hands the URI to the OAuth handler; ?done= reopens a site path with
        	// headers; anything else closes the activity and marks the dashboard closed in SDK
        	// mode, and does nothing outside it.
        	String uriPrefix = getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_callback_scheme, "string", "bsmo_callback_scheme")) + "://";
        	//コールバックスキームの処理
            
            if (url.startsWith(uriPrefix + "callback")) {
            	Dranobex.getSharedInstance().oauthCallback(Uri.parse(url), this);
			} else if (url.startsWith(uriPrefix + "?done=")) {
				additionalHeader.putAll(createBillingHttpHeader());
                additionalHeader.putAll(createDashBoardHttpHeader());

				String newurl = "https://" + "www.dranobex.jp" + url.replaceFirst(Pattern.quote(uriPrefix + "?done="), "");
				BsmoLogUtil.d("DranobexSDK replaced url", newurl);
                if (mClient.progressbar != null) {
                	mClient.progressbar.setVisibility(View.VISIBLE);
                }
				view.loadUrl(newurl, additionalHeader);
            } else {
                if (Dranobex.getSharedInstance().isSDK()) {
                	mDashboardClosed = true;
    				finish();
                }
			}
        } else if (url.startsWith("jp.co.dranobex.")) {
    		// URLs with this package-style prefix are tried as app schemes; if no app handles the
    		// intent, startActivity throws and a titled error alert is shown instead.
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    		BsmoLogUtil.d("DranobexSDK debug", "Try to open this App scheme. scheme="+url);
    		try {
    			//指定されたURIスキーマ上のインテントがなければ例外発生
                startActivity(intent);
    		} catch (ActivityNotFoundException e) {
    			BsmoLogUtil.d("DranobexSDK debug", "Failed to open this scheme. detail="+ e.getMessage());
    			BsmoHelpers.alert(getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_title_open_app, "string", "bsmo_error_title_open_app")), getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_msg_open_app, "string", "bsmo_error_msg_open_app")));
            }
        } else if (url.indexOf("/m/dashboard/") >= 0 && BsmoHelpers.isDranobexSite(url)) {
            // An invalid.htm dashboard page is handled as an access-token error. With the
            // isFinishChatActivity extra, the activity sets result code 1111 and closes without
            // logging out. Otherwise it alerts, logs out, disables the toolbar and opens the login
            // dashboard from the current activity.
            if (url.indexOf("/m/dashboard/invalid.htm") >= 0) {
    			if (getIntent().getBooleanExtra("isFinishChatActivity", false)) {
    				setResult(1111);
    				// アクセストークンエラーの時は無条件で閉じてしまう
					finish();
    			} else {
					BsmoHelpers.alert(null, getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_invalid_accesstoken, "string", "bsmo_error_invalid_accesstoken")));
					BsmoHelpers.logout();
					
					//ログアウト状態なので応答しないようにする
					mIsButtonDisable = true;
					disableButton();
					BsmoDashboard.go(BsmoHelpers.getCurrentActivity(), "login", false);
    			}
            } else {
				// Every other dashboard page on the site loads with both header sets. This branch
				// must stay ahead of the general site branch below, which would otherwise catch
				// these URLs.
				additionalHeader.putAll(createBillingHttpHeader());
                additionalHeader.putAll(createDashBoardHttpHeader());

                if (mClient.progressbar != null) {
                	mClient.progressbar.setVisibility(View.VISIBLE);
                }
                
                view.loadUrl(url, additionalHeader);
            }
        } else if (BsmoHelpers.isDranobexSite(url)) {
            // Site pages outside the dashboard land here. The user agent is switched per URL: the
            // saved stock agent for Facebook URLs and the fixed dashboard string for all others,
            // so leaving a Facebook page restores the dashboard agent.
            WebView webview = (WebView) findViewById(Dranobex.getSharedInstance().getResourceId(R.id.webview, "id", "webview"));
            
            //Facebook認証の時だけ元のUserAgentをセットしておく
            if (BsmoHelpers.isFacebookUrl(url)) {
                webview.getSettings().setUserAgentString(mUserAgentDefault);
                BsmoLogUtil.d("mUserAgentDefault = " + mUserAgentDefault);
                BsmoLogUtil.d("webview.getSettings().getUserAgentString() = " + webview.getSettings().getUserAgentString());
            } else {
            	webview.getSettings().setUserAgentString("Dranobex Dashboard Android");
            }
            
            
            // logout.htm logs out only while authorized, and the page is still loaded afterwards.
            // When not authorized, the URL falls through the later checks and, matching none of
            // them, is loaded as an ordinary page.
            if (url.indexOf("/m/login/logout.htm") >= 0 && Dranobex.getSharedInstance().isAuthorized()) {
                BsmoHelpers.logout();
    			
    			//ログアウト状態なので応答しないようにする
    			mIsButtonDisable = true;
    			disableButton();
    			
                if (mClient.progressbar != null) {
            		mClient.progressbar.setVisibility(View.VISIBLE);
                }
                view.loadUrl(url);
            } else if (url.endsWith("/m/login/") || url.endsWith("/m/login/index.htm")) {
            	//ログアウトしてログイン画面を表示
            	BsmoHelpers.logout();
    			
    			//ログアウト状態なので応答しないようにする
    			mIsButtonDisable = true;
    			disableButton();
    			// The login page URL itself is never loaded here; the login action is opened
    			// through BsmoDashboard from the current activity instead.
    			BsmoDashboard.go(BsmoHelpers.getCurrentActivity(), "login", false);
            } else if (url.endsWith("/m/withdrawal/complete.htm")) {
                // 退会完了画面
            	BsmoHelpers.logout();
    			
    			//ログアウト状態なので応答しないようにする
    			mIsButtonDisable = true;
    			disableButton();
                if (mClient.progressbar != null) {
                	mClient.progressbar.setVisibility(View.VISIBLE);
                }
                // After withdrawal the user is logged out and the toolbar disabled, but the
                // completion page is still shown.
                view.loadUrl(url);
            } else if (url.endsWith("/m/myprofile/complete.htm")) {
                //プロフィール更新完了
            	updateProfile();
                // The profile refresh request is started before the completion page loads; its
                // result only updates the stored current user.
                if (mClient.progressbar != null) {
                	mClient.progressbar.setVisibility(View.VISIBLE);
                }
                view.loadUrl(url);
            } else if (url.indexOf("/m/chat2/") >= 0 || url.indexOf("/m/chat2/go.htm") >= 0 || url.indexOf("/m/chat2/index.htm") >= 0) {
        		// Any URL containing /m/chat2/ opens the native chat in SDK mode, or an error
        		// alert when chat is unavailable, and the page is not loaded. Outside SDK mode the
        		// chat page loads in the WebView.
        		if (Dranobex.getSharedInstance().isSDK()) {
            		// チャットのリンクをクリックした時にはSDKの場合チャット自体を起動する
            		if (BsmoLobiManager.getSharedInstance().isEnableLobi()) {
            			BsmoLogUtil.d("DranobexSDK", "launch Lobi chat");
        				BsmoLobiManager.getSharedInstance().presentLobiChat(this);
            		} else {
            			BsmoHelpers.alert(getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_title_open_app, "string", "bsmo_error_title_open_app")), getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error, "string", "bsmo_error")));
        			}
            	} else {
                	if (mClient.progressbar != null) {
                    	mClient.progressbar.setVisibility(View.VISIBLE);
                    }
                	view.loadUrl(url);
            	}
            } else if (url.indexOf("/m/login/index2.htm") >= 0) {
            	// index2 login loads get both header sets but, unlike the other loads, no progress
            	// bar.
            	additionalHeader.putAll(createBillingHttpHeader());
                additionalHeader.putAll(createDashBoardHttpHeader());

                view.loadUrl(url, additionalHeader);
            } else {
            	// A newwindow query parameter sends the URL to an external app through VIEW
            	// instead of this WebView; only the key's presence is checked, not its value.
            	HashMap<String, String> params = BsmoHelpers.parseUrlParams(url);
            	boolean isExistParam = params.containsKey("newwindow");
            	if (isExistParam)
            	{
                	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
            	}
            	else
            	{
            		// The access-token alert below is nested inside this progress-bar check, so it
            		// appears only when the layout has a progress bar. It then shows on every
            		// ordinary page load while the intent carries alert_access_token.
            		if (mClient.progressbar != null) {
                    	
                    	//アクセストークンエラーの時はアラートを表示する
                    	if(getIntent().getBooleanExtra("alert_access_token", false)) {
							BsmoHelpers.alert(null, getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_invalid_accesstoken, "string", "bsmo_error_invalid_accesstoken")));
                    	}
                    	
                    	mClient.progressbar.setVisibility(View.VISIBLE);
                    }
                	view.loadUrl(url);
            	}
            }
        } else {
        	// URLs that match no scheme and are not on the site open outside the app.
        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }

        return true;
    }

	/**
	 * The isDisableButton extra makes back close the activity instead of stepping through history.
	 * onKeyDown calls this too, so with that extra the back key also closes, but without setting
	 * mDashboardClosed.
	 */
	public void onClickBack(View v) {
		// ボタン無効時は閉じる、それ以外はひとつ前のページへ戻る
		if (getIntent().getBooleanExtra("isDisableButton", false)) {
			finish();
		} else {
			WebView webview = (WebView) findViewById(Dranobex.getSharedInstance().getResourceId(R.id.webview, "id", "webview"));
			webview.goBack();
		}
	}

	/**
	 * clearCache(false) drops only the in-memory cache and keeps disk files before the reload.
	 */
	public void onClickReload(View v) {
		//ページをリロード
		WebView webview = (WebView) findViewById(Dranobex.getSharedInstance().getResourceId(R.id.webview, "id", "webview"));
		webview.clearCache(false);
		webview.reload();
		//アニメーションスタート
        if (mClient.progressbar != null) {
        	mClient.progressbar.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Ignored while mIsButtonDisable is set; otherwise resolves the mypage action URL and loads it
	 * through go, which also recomputes the toolbar.
	 */
	public void onClickMyPage(View v) {
		if (!mIsButtonDisable) {
			mUrl = BsmoDashboard.action2Url(ACTION_MYPAGE);
			//アニメーションスタート
	        if (mClient.progressbar != null) {
	        	mClient.progressbar.setVisibility(View.VISIBLE);
	        }
			go(mUrl);
		}
	}
	
	/**
	 * Same gating and flow as onClickMyPage, for the game action.
	 */
	public void onClickGame(View v) {
		if (!mIsButtonDisable) {
			mUrl = BsmoDashboard.action2Url(ACTION_GAME);
			//アニメーションスタート
	        if (mClient.progressbar != null) {
	        	mClient.progressbar.setVisibility(View.VISIBLE);
	        }
			go(mUrl);
		}
	}
	
	/**
	 * Needs both enabled buttons and chat availability. In SDK mode chat opens natively with the
	 * shared context. Otherwise the dashboard chat URL goes through the dispatcher, which adds
	 * headers when the site check accepts it.
	 */
	public void onClickChat(View v) {
		if (!mIsButtonDisable && BsmoLobiManager.getSharedInstance().isEnableLobi()) {
	        if (Dranobex.getSharedInstance().isSDK()) {
				BsmoLobiManager.getSharedInstance().presentLobiChat(BsmoHelpers.getSharedContext());
	        } else {
	        	//ローカルダッシュボードなのでメッセージセンターのURL
	        	WebView webview = (WebView) findViewById(Dranobex.getSharedInstance().getResourceId(R.id.webview, "id", "webview"));
	        	overrideUrlLoading(webview, "https://www.dranobex.jp/m/dashboard/?to=chat2");
	        }
		}
	}
	
	/**
	 * Loads a URL in the running activity: it stores the URL, recomputes toolbar state and routes
	 * it through the dispatcher, so the same scheme and site rules apply as for link taps.
	 */
	public void go(String url) {
        mUrl = url;
		WebView webview = (WebView) findViewById(Dranobex.getSharedInstance().getResourceId(R.id.webview, "id", "webview"));
        
		updateButtons();
        
		overrideUrlLoading(webview, url);
	}
	
	/**
	 * Counts as closing the dashboard, so onDestroy posts the notification.
	 */
	public void onClickResume(View v) {
		mDashboardClosed = true;
		finish();
	}
	
	/** app: schemeを処理する */
	protected void shouldOverrideUrlLoadingApp(WebView view, String url) {
		
	}
	
    /**
     * Handles the two requests started by the upload dialog: 11 for the gallery picker and 22 for
     * the camera. Results other than RESULT_OK are ignored without an alert; for accepted results
     * the progress bar is shown before the upload starts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        BsmoLogUtil.d("DranobexSDK Event", "onActivityResult");

        BsmoLogUtil.d("DranobexSDK DEBUG", "requestCode=" + requestCode + ",resultCode=" + resultCode);
        if (requestCode == 11) {
        	// ギャラリー画像選択イベント
            if (resultCode == RESULT_OK) {
                if (mClient.progressbar != null) {
                    mClient.progressbar.setVisibility(View.VISIBLE);
                }

                Uri uri = data.getData();

                // A picker result with no data URI cannot be uploaded, so only the upload error
                // alert is shown.
                if (uri == null) {
                    BsmoLogUtil.d("DranobexSDK DEBUG", "imgPath is null...");
                    BsmoHelpers.alert(null, getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_img_upload, "string", "bsmo_error_img_upload")));
                } else {
                    uploadImg(uri);
                }
            }
        } else if (requestCode == 22)  {
        	// カメラ画像選択イベント
        	if (resultCode == RESULT_OK) {
                if (mClient.progressbar != null) {
                	mClient.progressbar.setVisibility(View.VISIBLE);
                }

                // The field is null when the activity was recreated while the camera ran; the URI
                // committed under camera_uri before launch is used instead, and if that is missing
                // too the upload is abandoned. The field is not cleared afterwards; the next
                // camera choice replaces it.
                if(mImageUri == null){
                    SharedPreferences pref = BsmoHelpers.getSharedPreferencesPrivate();
                    String uri = pref.getString("camera_uri", null);
                    if(uri == null){
                        BsmoLogUtil.d("DranobexSDK DEBUG", "imgPath is null...");
                        BsmoHelpers.alert(null, getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_img_upload, "string", "bsmo_error_img_upload")));

                        return;
                    }
                    mImageUri = Uri.parse(uri);
                }

                BsmoLogUtil.d("DranobexSDK selected image", mImageUri.getPath());
                uploadImg(mImageUri);
            }
        }
    }

    
    protected void showImageUploadDialog(final String aRequestUrl) {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_confirm_title_image_upload, "string", "bsmo_confirm_title_image_upload")));

        final CharSequence[] items = {
        	getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_confirm_btn_take_picture, "string", "bsmo_confirm_btn_take_picture")),
        	getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_confirm_btn_select_gallery, "string", "bsmo_confirm_btn_select_gallery")),
            getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_confirm_btn_cancel, "string", "bsmo_confirm_btn_cancel"))
        };

        alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				System.gc();

				switch (which) {
					case 0:
						//カメラを選択
		            	if (!BsmoHelpers.isMountedSD()) {
							BsmoHelpers.toast(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_not_mounted_sd, "string", "bsmo_error_not_mounted_sd"));
		            	} else {
		            		saveURLParams(aRequestUrl);

		            		// The camera path needs mounted storage. A MediaStore row is inserted
		            		// to get a content URI, and the camera writes into that URI through
		            		// EXTRA_OUTPUT. The URI is also kept in mImageUri and committed to
		            		// preferences before launch so onActivityResult can recover it.
		            		ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.TITLE, "tmp.jpg");
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

                            mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

							Intent cmrIntent = new Intent();
							cmrIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
							cmrIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

                            SharedPreferences pref = BsmoHelpers.getSharedPreferencesPrivate();
                            SharedPreferences.Editor e = pref.edit();
                            e.putString("camera_uri", mImageUri.toString());
                            e.commit();

							//カメラを起動する
							BsmoWebActivity.this.startActivityForResult(cmrIntent, 22);
		            	}
						break;
					case 1:
						//フォトライブラリを選択
						saveURLParams(aRequestUrl);

						// setAction replaces the ACTION_PICK given to the constructor, so the
						// intent actually sent is GET_CONTENT for openable images.
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						BsmoWebActivity.this.startActivityForResult(intent, 11);
						break;
					case 2:
						//キャンセルを選択
						dialog.cancel();
						break;
					default:
						break;
				}
			}
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    
    private void saveURLParams(String aRequestUrl) {
		//URLパラメータの格納
        int startidx = "app://image".length();
		String query = aRequestUrl.substring(startidx);

        SharedPreferences prefs = BsmoHelpers.getSharedPreferencesPrivate();
        SharedPreferences.Editor e = prefs.edit();
        e.putString("bsmo_img_upload_params", query);
        e.commit();
	}
	
	/**
	 * Resolves a content URI to a file path through the DATA column, resizes the image with
	 * makeBitmap, then posts the saved page parameters, the stored userId as memberId and the
	 * base64 image to the image endpoint. Each early exit shows the upload error and hides the
	 * progress bar that onActivityResult had shown.
	 */
	protected void uploadImg(Uri aImgPath) {
        SharedPreferences  pref = BsmoHelpers.getSharedPreferencesPrivate();
        String memberId = pref.getString("userId", null);

        if (aImgPath == null || aImgPath.toString().length() == 0 || memberId == null) {
            BsmoLogUtil.d("DranobexSDK DEBUG", "uploadImg failed. Required parameter was gone!");
            BsmoHelpers.alert(null, getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_img_upload, "string", "bsmo_error_img_upload")));

            if (mClient.progressbar != null) {
                mClient.progressbar.setVisibility(View.INVISIBLE);
            }

            return;
        }

        String[] projection = { MediaStore.Images.Media.DATA };
        // managedQuery ties the cursor to the activity lifecycle; the first row's DATA column
        // gives the file path that the resize and file read below need.
        Cursor cursor = managedQuery(aImgPath, projection, null, null, null);
        if (cursor == null) {
            BsmoLogUtil.d("DranobexSDK DEBUG", "Image cursor is null...");
            BsmoHelpers.alert(null, getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_img_upload, "string", "bsmo_error_img_upload")));

	        if (mClient.progressbar != null) {
	            mClient.progressbar.setVisibility(View.INVISIBLE);
	        }

            return;
        }

        int colIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        String imgPath = cursor.getString(colIdx);
        
        BsmoLogUtil.d("DranobexSDK TL uploadImg", "imgPath=" + imgPath);

        // Returns the original path for images within 800 px, a cache path for resized ones, or
        // null when writing the resized file failed.
        imgPath = makeBitmap(imgPath);
        
        if (imgPath == null) {
    		BsmoLogUtil.d("DranobexSDK DEBUG", "uploadImg failed. makeBitmap() was failed.");
            BsmoHelpers.alert(null, getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_img_upload, "string", "bsmo_error_img_upload")));

	        if (mClient.progressbar != null) {
	            mClient.progressbar.setVisibility(View.INVISIBLE);
	        }

            return;
        }

        // the page's parameters, the member id and the image go up as one form
        HashMap<String, String> params = BsmoHelpers.parseUrlParams(pref.getString("bsmo_img_upload_params", null));
        // The saved query may be absent, so a null result is replaced by an empty map. memberId is
        // put afterwards and overwrites any memberId key taken from the page.
        if (params == null) {
            params = new HashMap<String, String>();
        }
        params.put("memberId", memberId);
        try {
            RandomAccessFile file = new RandomAccessFile(imgPath, "r");
            byte[] data = new byte[(int) file.length()];
            file.readFully(data);
            file.close();
            // NO_WRAP keeps the base64 text on one line. If opening or reading the file throws,
            // the exception is logged and the request below is still sent, without an image field.
            params.put("image", Base64.encodeToString(data, Base64.NO_WRAP));
        } catch (Exception e) {
            BsmoLogUtil.e("BsmoWebActivity::uploadImg", e);
        }
        // On any response the progress bar is hidden and the WebView reloaded so the page can show
        // the new image; errors only alert and hide the bar.
        new BsmoRequestDownloader().startRequestResponseItem("rest/wapi/image/", params, "entry", new BsmoOnRequestResultListener<HashMap<String, String>>() {
            @Override
            public void onResponse(int statusCode, HashMap<String, String> result) {
                if (mClient.progressbar != null) {
                    mClient.progressbar.setVisibility(View.INVISIBLE);
                }
                ((WebView) findViewById(Dranobex.getSharedInstance().getResourceId(R.id.webview, "id", "webview"))).reload();
            }

            @Override
            public void onError(int errorCode, int statusCode) {
                BsmoHelpers.alert(null, getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_img_upload, "string", "bsmo_error_img_upload")));
                if (mClient.progressbar != null) {
                    mClient.progressbar.setVisibility(View.INVISIBLE);
                }
            }
        });
	}

    /** 800pxを超える画像は回転・縮小してキャッシュに保存し、そのパスを返す */
    private String makeBitmap(String imgPath){
    	System.gc();
    	
    	// 画像の読み込み処理
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the width and height into opt without allocating pixels,
        // so the size check is cheap.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, opt);
        
        if( opt.outHeight > 800 || opt.outWidth > 800 ) {

            //Scaling process
            BitmapFactory.Options opt2 = new BitmapFactory.Options();
            // inSampleSize 2 decodes at half the width and height, so a 3000x2000 photo is held as
            // about 1500x1000 before scaling.
            opt2.inSampleSize = 2;
            opt.inPurgeable = true;
            opt2.inPurgeable = true;
            Bitmap img = BitmapFactory.decodeFile(imgPath, opt2);

            BsmoLogUtil.d("DranobexSDK", "img width=" + img.getWidth() + " height=" + img.getHeight());

            // The rotation from the helper is applied over the whole decoded size, so a 90 degree
            // turn makes 1500x1000 into 1000x1500.
            int degree = BsmoHelpers.getRotateDegree(imgPath);

            Matrix mat = new Matrix();
            mat.postRotate( degree );
	                	
            img = Bitmap.createBitmap(img, 0, 0, opt2.outWidth, opt2.outHeight, mat, true);
	                	
	        // The longer side is scaled to 800 and the other kept in proportion with integer
	        // division: 1000x1500 becomes 1000*800/1500 = 533 by 800, and 1500x1000 becomes 800 by
	        // 533. A square image takes the else branch.
	        if(img.getHeight() > img.getWidth()) {
	        	img = Bitmap.createScaledBitmap(img, img.getWidth() * 800 / img.getHeight(), 800, true);
	        } else {
	        	img = Bitmap.createScaledBitmap(img, 800, img.getHeight() * 800 / img.getWidth(), true);
	        }

	    	String dirPath = BsmoHelpers.getResizeImgCacheFilePath();
    		File dir = new File(dirPath);
    		if (!dir.exists()) {
    			dir.mkdirs();
    		}
            
    		try {
    			// The same tmp.jpg in the cache directory is overwritten by every resize, so only
    			// one resized image exists at a time; it is written at JPEG quality 100.
    			String fullPath = dirPath + "tmp.jpg";
    			
                FileOutputStream fos = new FileOutputStream(new File(fullPath));
                img.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                imgPath = fullPath;
    		} catch (Exception e) {
    			BsmoLogUtil.e("BsmoWebActivity::makeBitmap", e.toString());
    			imgPath = null;
    		}
        }
        
        return imgPath;
    }
	
	/**
	 * Back steps through WebView history while there is any. On the first page it closes the
	 * activity and marks the dashboard closed. Returning true stops the default back handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//バックボタンの割り当て
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			WebView webview = (WebView) findViewById(Dranobex.getSharedInstance().getResourceId(R.id.webview, "id", "webview"));
			if (webview.canGoBack()) {
				onClickBack(null);
			} else {
				mDashboardClosed = true;
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		// System.gc only asks the VM to collect; it may do nothing, here and in onPause.
		System.gc();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		System.gc();
	}
	
	/**
	 * アクションを設定する。
	 * @param action
	 */
	public void setAction(String action) {
		mAction = action;
	}
	
	/**
	 * Sets the action and its URL without loading anything. Called before onCreate, this URL
	 * becomes the first page, since onCreate reads the url extra only when mUrl is null; on a
	 * running activity, go must be called to load it.
	 */
	public void goAction(String action) {
		setAction(action);
		mUrl = BsmoDashboard.action2Url(action);
	}
	
	/** ユーザープロフィールをサーバから取得 */
	private void updateProfile() {
		// Refreshes the stored user after a profile edit. With no stored access_token, no request
		// is made. With one, a 200 response replaces the current user, and any other status or
		// error is only logged.
		String token = BsmoHelpers.getSharedPreferencesPrivate().getString("access_token", null);
		if (token != null) {
			HashMap<String, String> params = new HashMap<String, String>();
	        params.put("accessToken", token);
	        // The consumer key is read from the current activity's resources rather than this
	        // activity's.
	        params.put("consumerKey", 
	                BsmoHelpers.getCurrentActivity().getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_consumer_key, "string", "bsmo_consumer_key")));

			BsmoOnRequestResultListener<HashMap<String, String>> listener = new BsmoOnRequestResultListener<HashMap<String, String>>() {

				@Override
				public void onError(int errorCode, int statusCode) {
					BsmoLogUtil.d("DranobexSDK", "oauthCallback onError " + errorCode + "," + statusCode);
				}

				@Override
				public void onResponse(int statusCode, HashMap<String, String> resultData) {
					if (statusCode != 200) {
						//failed
						BsmoLogUtil.d("DranobexSDK", "statusCode=" + statusCode);
					} else {
	                    BsmoUser user = new BsmoUser(resultData);
	                    Dranobex.getSharedInstance().setCurrentUser(user);
					}
				}
			};
			
			BsmoRequestDownloader downloader = new BsmoRequestDownloader();
			downloader.startRequestResponseItem("rest/wapi/person/@me/@self/", params, "entry", listener);
		}
	}
	
	/**
	 * dashboardClosed is posted only for exits that set mDashboardClosed: the back key on the
	 * first page, the resume button, and the unmatched callback URL in SDK mode. Other finish
	 * paths, such as the login-page check in onCreate or the invalid-token close, do not post it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDashboardClosed) {
			// SDKのメッセージ通知の呼び出しを行う
			BsmoNotificationCenter.getSharedInstance().postNotification("dashboardClosed");
		}
	}
	
}
