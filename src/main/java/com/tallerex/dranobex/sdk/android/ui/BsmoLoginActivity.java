package com.tallerex.dranobex.sdk.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

import jp.dranobex.chat.BsmoLobiManager;

public class BsmoLoginActivity extends BsmoWebActivity {

    /**
     * BsmoDashboard.go reads this outside SDK mode. While it is null, that call changes nothing.
     */
    public static BsmoLoginActivity sharedInstance;

    @Override
    protected void shouldOverrideUrlLoadingApp(WebView view, String url) {
        //
        // check Dashboard flow URL or SNS login URL
        //
        if (url.startsWith("app://yes")) {
            /**
             OAuth start
             */
            Dranobex.getSharedInstance().oauthAuthorization(this);
            // Closes this screen once the OAuth step has been started.
            finish();
        } else if (url.startsWith("app://logined")) {
            /**
             OAuth already
             */
            Intent intent = new Intent(this.getApplicationContext(),
                                       BsmoOAuthCallbackActivity.class);
            // The whole URL goes to the callback activity as intent data, so that activity reads
            // the login result from it.
            intent.setData(Uri.parse(url));
            startActivity(intent);
            finish();
        } else if (url.startsWith("app://no")) {
            /**
             cancel auth
             */
            if (Dranobex.getSharedInstance().isSDK()) {
                // In SDK mode the inherited flag is set and the screen closes. Otherwise the
                // screen stays open and the portal top opens in an external viewer.
                mDashboardClosed = true;
                finish();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.gameportal.example/m/"));
                startActivity(intent);
            }
        } else if (url.startsWith("app://chat2?")) {
            // With Lobi disabled, only an error alert is shown and no chat opens.
            if (!BsmoLobiManager.getSharedInstance().isEnableLobi()) {
                /**
                 Lobi Chat is not enable
                 */
                BsmoHelpers.alert(
                        this.getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_title_open_app, "string", "bsmo_error_title_open_app")),
                        this.getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error, "string", "bsmo_error"))
                );
            }
            else {
                Uri uri = Uri.parse(url);
                String clientId = uri.getQueryParameter("clientId");
                String encryptedExId = uri.getQueryParameter("encryptedExId");
                String encryptIv = uri.getQueryParameter("encryptIv");

                // getQueryParameter returns null for a missing key. All three values are needed to
                // open chat for a given account, and if any is missing the plain presentLobiChat
                // call is used.
                if (clientId != null && encryptedExId != null && encryptIv != null) {
                    BsmoLogUtil.d("openLobiChat",
                            "switchAccount with clientId:" + clientId +
                                    ", encryptedExId:" + encryptedExId +
                                    ", encryptIv" + encryptIv);
                    BsmoLobiManager.getSharedInstance().presentLobiChat(
                            clientId, encryptedExId, encryptIv, this);
                } else {
                    BsmoLogUtil.d("openLobiChat", "switchAccount without clientId, encryptedExId, encryptIv");
                    BsmoLobiManager.getSharedInstance().presentLobiChat(this);
                }
            }
        }

    }
}
