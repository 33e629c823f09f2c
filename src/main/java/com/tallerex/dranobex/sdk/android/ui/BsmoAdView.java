/*
 * A RelativeLayout that holds one WebView and fills it with ad HTML fetched through BsmoAd. loadAd
 * asks for the HTML for a banner key, loads it into the WebView and keeps the returned link URL.
 * It then reports the outcome to the caller's listener through a Handler. DefaultWebViewClient
 * takes over every link the ad follows, so a tap opens the dashboard login activity or an external
 * viewer instead of navigating inside the banner.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.tallerex.dranobex.sdk.android.api.BsmoAd;
import com.tallerex.dranobex.sdk.android.api.BsmoOnRequestResultListener;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

import java.util.HashMap;

public class BsmoAdView extends RelativeLayout {
    private String mLinkUrl;
    private WebView mWebView;
    public DefaultWebViewClient mClient;
    /**
     * Handler() binds to the looper of the thread that builds the view, so listener callbacks
     * posted through it run on that thread rather than on the thread that delivers the BsmoAd
     * result.
     */
    Handler mHandler = new Handler();

    public BsmoAdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.init(context);
    }

    public BsmoAdView(Context context) {
        super(context);

        this.init(context);
    }

    /**
     * Both constructors use this method. The null checks mean a repeated call reuses the existing
     * WebView and client instead of adding a second child view.
     */
    private void init(Context c) {
        this.setGravity(Gravity.CENTER);

        if (mWebView == null) {
            mWebView = new WebView(c);
            mWebView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));

            this.addView(mWebView);
        }

        if (mClient == null) {
            mClient = new DefaultWebViewClient();
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        // Installing the client here sends every navigation from the ad through
        // shouldOverrideUrlLoading below.
        mWebView.setWebViewClient(mClient);
    }

    public void loadAd(final String bannerTypeKey, final BsmoOnRequestResultListener<Boolean> listener) {
        BsmoAd bsmoAd = new BsmoAd();

        bsmoAd.getAdHtml(bannerTypeKey, new BsmoOnRequestResultListener<HashMap<String, String>>() {
            @Override
            public void onResponse(final int statusCode, HashMap<String, String> response) {
                // The "html" entry is loaded as-is with a null encoding. The "linkUrl" entry is
                // kept in mLinkUrl.
                mWebView.loadData(response.get("html"), "text/html", null);
                mLinkUrl = response.get("linkUrl");

                mHandler.post(new Runnable() {
                    public void run() {
                        // Success always reports true, together with the status code from the ad
                        // request.
                        listener.onResponse(statusCode, true);
                    }
                });
            }

            @Override
            public void onError(final int errorCode, final int statusCode) {
                mHandler.post(new Runnable() {
                    public void run() {
                        // Error and status codes reach the caller unchanged, on the handler's
                        // thread.
                        listener.onError(errorCode, statusCode);
                    }
                });
            }
        });
    }

    public class DefaultWebViewClient extends WebViewClient {

        /**
         * Set from outside the class. While it is null, the finish and error callbacks skip hiding
         * it.
         */
        public ProgressBar progressbar;

        @Override
        public void onPageFinished(WebView view, String url) {
            if (this.progressbar != null) {
                this.progressbar.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            BsmoLogUtil.d("DranobexSDK webview load", url);

            // Returning true below keeps the WebView from ever loading the link itself. A Dranobex
            // site goes to BsmoDashboard.openUrl, which starts BsmoLoginActivity with request code
            // 9999. Any other URL goes to whatever app handles ACTION_VIEW. Both paths need
            // BsmoHelpers to hold a current activity, which the base activities set in onCreate.
            boolean isDranobex = BsmoHelpers.isDranobexSite(url);
            if (isDranobex) {
                BsmoDashboard.openUrl(BsmoHelpers.getCurrentActivity(), url);
            } else {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                BsmoHelpers.getCurrentActivity().startActivity(intent);
            }

            return true;
        }

        @Override
        public void onReceivedError(WebView view,
                                    int errorCode,
                                    String description,
                                    String failingUrl) {
            // A failed load also hides the progress bar, as a finished page does, so the bar does
            // not stay visible after an error.
            BsmoLogUtil.d("DranobexSDK webview error",
                    String.format("%d %s %s", errorCode, description, failingUrl));
            if (this.progressbar != null) {
                this.progressbar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                                              HttpAuthHandler handler, String host, String realm) {
            // pass
        }
    }
}
