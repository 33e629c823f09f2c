/*
 * An abstract base activity that ties a screen to the shared Dranobex instance. onCreate registers
 * the activity as current, initializes Dranobex, posts a notification picked by an intent extra
 * and locks the screen to portrait. Last, it opens any dashboard page that Dranobex has flagged as
 * pending. Dranobex state travels with the activity's saved instance state and is initialized
 * again on restart. Subclasses inherit empty hooks for header, footer and SDK events, and a
 * version-update prompt that leads to the store listing.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.api.BsmoIssueInstall;
import com.tallerex.dranobex.sdk.android.api.BsmoNotificationCenter;
import com.tallerex.dranobex.sdk.android.api.BsmoOnRequestResultListener;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

import java.util.HashMap;

abstract public class BsmoBaseActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set first, so any code reached from initialize or from the alerts below that calls
        // BsmoHelpers.getCurrentActivity finds this activity.
        BsmoHelpers.setCurrentActivity(this);

        Dranobex.getSharedInstance().initialize(this, savedInstanceState);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // post the notification requested by the launching intent
        int callbackRequestId = getIntent().getIntExtra("BSMO_CALLBACK_EVENT_NOTIFY_KEY", 0);
        // A missing extra reads as 0, which posts nothing. A value of 1 posts completeAuth, 2
        // posts PFversionError, and any other value is ignored.
        if (callbackRequestId != 0) {
            switch (callbackRequestId) {
                case 1: {
                    BsmoNotificationCenter.getSharedInstance().postNotification(
                            "completeAuth");
                    break;
                }
                case 2: {
                    BsmoNotificationCenter.getSharedInstance().postNotification(
                            "PFversionError");
                    break;
                }
            }
        }

        // super.onCreate runs only after the SDK is initialized and the notification is posted.
        // Android still requires the call before onCreate returns.
        super.onCreate(savedInstanceState);

        checkOpenDashBoard();
    }

    /**
     * Asks for an install key. On failure it shows a communication-error alert whose button calls
     * this method again, so the request is retried once per tap until it succeeds. A response
     * without "installKey" leaves the stored preference unchanged.
     */
    private void callIssueInstall() {
        BsmoIssueInstall issueInstall = new BsmoIssueInstall();

        issueInstall.issueInstall(new BsmoOnRequestResultListener<HashMap<String, String>>() {
            @Override
            public void onError(final int errorCode, final int statusCode) {
                BsmoHelpers.alert(null,
                        BsmoHelpers.getCurrentActivity().
                                getString(Dranobex.getSharedInstance().getResourceId(
                                                R.string.bsmo_error_communication,
                                                "string",
                                                "bsmo_error_communication"),
                                        ""
                                )
                        ,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                callIssueInstall();
                            }
                        });
            }

            @Override
            public void onResponse(final int statusCode, HashMap<String, String> response) {
                if (response != null && response.containsKey("installKey")) {
                    String installKey = response.get("installKey");

                    SharedPreferences pref = BsmoHelpers.getSharedPreferencesPrivate();
                    SharedPreferences.Editor e = pref.edit();
                    e.putString("PREF_INSTALL_KEY", installKey);
                    // commit writes the key to storage before returning, so a later read of
                    // PREF_INSTALL_KEY sees it.
                    e.commit();
                }
            }
        });
    }

    /**
     * Each flag is used once and is cleared before the dashboard opens, so a later restart does
     * not open the page again. App top wins over login. For example, with both flags true the
     * app-top page opens and needDashboardLogin stays true, so the next onRestart opens login.
     */
    private void checkOpenDashBoard() {
        if (Dranobex.getSharedInstance().needDashboardAppTop) {
            Dranobex.getSharedInstance().needDashboardAppTop = false;

            BsmoDashboard.go(this, BsmoDashboard.ACTION_APP_TOP);
        } else if (Dranobex.getSharedInstance().needDashboardLogin) {
            Dranobex.getSharedInstance().needDashboardLogin = false;

            BsmoDashboard.go(this, BsmoDashboard.ACTION_LOGIN);
        }
    }

    @Override
    public void onRestart() {
        BsmoLogUtil.d("onRestart");

        // No saved bundle exists on a restart, so Dranobex is initialized with null. Flags set
        // while the activity was stopped are then acted on.
        Dranobex.getSharedInstance().initialize(this, null);
        super.onRestart();

        checkOpenDashBoard();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Dranobex writes its state into the same bundle before super saves the view state.
        // onRestoreInstanceState reads it back in the same order.
        Dranobex.getSharedInstance().save(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Dranobex.getSharedInstance().restore(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onClickBsmoHeaderLeft(View v) {
        finish();
    }

    /**
     * This hook and the two footer hooks do nothing, so subclasses can override only the ones
     * their layout uses.
     */
    public void onClickBsmoHeaderRight(View v) {
        // pass
    }

    public void onClickBsmoFooterLeft(View v) {
        // pass
    }

    public void onClickBsmoFooterRight(View v) {
        // pass
    }

    // dummy method
    public void dranobexCurrentUserChanged() {
        BsmoLogUtil.d("dranobexCurrentUserChanged()");
    }

    // dummy method
    public void dranobexDashBoardClosed() {
        BsmoLogUtil.d("dranobexDashBoardClosed()");
    }

    /**
     * In SDK mode this only logs. Otherwise it shows the update alert, and tapping its button
     * opens this package's Play Store page. packageName is captured as final so the listener can
     * use it.
     */
    public void dranobexPFVersionUpRequest() {
        BsmoLogUtil.d("[PFApp]dranobexPFVersionUpRequest()");
        if (Dranobex.getSharedInstance().isSDK()) {
            //for Dranobex Platform App only.
            BsmoLogUtil.d("for Dranobex Platform App only.");
        } else {
            final String packageName = this.getPackageName();
            BsmoHelpers.alert(
                    BsmoHelpers.getCurrentActivity().getString(
                            R.string.bsmo_update_check_error_title),
                    BsmoHelpers.getCurrentActivity().getString(
                            R.string.bsmo_update_check_error_body),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface,
                                            int i) {
                            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                            // The cookie is cleared only when there is no access token.
                            if (Dranobex.getSharedInstance().getAccessToken() == null) {
                                Dranobex.getSharedInstance().removeCookie();
                            }
                            // Finishes whichever activity BsmoHelpers reports as current, which
                            // need not be this one, and skips the call when none is set.
                            if (BsmoHelpers.getCurrentActivity() != null)
                                BsmoHelpers.getCurrentActivity().finish();
                        }
                    });
        }
    }

    // dummy method
    public void dranobexDidAuthorized() {
        BsmoLogUtil.d("dranobexDidAuthorized()");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BsmoDashboard uses 9999 in openUrl and in modal go. When such a child returns, this
        // activity finishes whatever the result code is.
        if (requestCode == 9999) {
            finish();
        }
    }

}
