/*
 * Receives the Intent that ends an OAuth login and hands its URI to the shared SDK instance. A URI
 * that starts with the configured callback scheme followed by "://?done=" goes to twitterCallback,
 * and any other non-null URI goes to oauthCallback.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

/**
 * OAuthのコールバックを受け取るActivity<br>
 * Twitterの場合はIntentのparse処理をする
 *
 */
public class BsmoOAuthCallbackActivity extends BsmoBaseActivity {

    // 画面作成
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static UI handler is replaced first, bound to the looper of the thread running
        // onCreate; each new instance of this activity overwrites the previous handler.
        BsmoHelpers.uiHandler = new Handler();

        // A window feature has to be requested before the content view is set, so this call
        // precedes setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Dranobex sdk = Dranobex.getSharedInstance();
        setContentView(sdk.getResourceId(R.layout.bsmo_callback, "layout", "bsmo_callback"));

        BsmoLogUtil.d("DranobexSDK", "BsmoOAuthCallbackActivity");

        // intentのparse
        Intent intent = getIntent();
        if(intent != null) {
            Uri uri = intent.getData();
            String scheme_name = getString(sdk.getResourceId(R.string.bsmo_callback_scheme, "string", "bsmo_callback_scheme"));
            String scheme = scheme_name + "://";

            if(uri != null){
                String url = uri.toString();
                if(url.startsWith(scheme + "?done=")){
                    BsmoLogUtil.d("DranobexSDK", "callback to " + uri);
                    // Twitter
                    sdk.twitterCallback(uri, this);
                }else {
                    sdk.oauthCallback(uri, this);
                }
            }
        }
    }

}
