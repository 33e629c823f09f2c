/*
 * Static helpers that map an action name to a dashboard URL and show it. They either start
 * BsmoLoginActivity or point an already open web activity at the new URL. The path taken depends
 * on Dranobex's isSDK flag, the isModal argument and the activity BsmoHelpers reports as current.
 * openUrl and modal go use request code 9999, which makes the base activities finish when the
 * child returns. The SDK-mode path of the two-argument go uses request code 0, which does not.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.api.BsmoUser;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.common.BsmoInternalConstant;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

import jp.dranobex.chat.BsmoLobiManager;

public class BsmoDashboard {
    /**
     * These strings are the keys action2Url understands. Any other string maps to the portal top
     * page.
     */
    public static final String ACTION_DASHBOARD_TOP = "dashboardtop";
    public static final String ACTION_APP_TOP = "apptop";
    public static final String ACTION_MYPAGE = "mypage";
    public static final String ACTION_MYAPPS = "myapps";
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_INAPPLOGIN = "inapplogin";
    public static final String ACTION_REGISTER = "register";
    public static final String ACTION_TOP = "top";
    public static final String ACTION_GAME = "game";
    public static final String ACTION_CHAT = "chat";
    public static final String ACTION_SNS_LOGIN = "sns_login";

    private BsmoDashboard() {
    }
    public static void go(Context context) {
        /**
         through the dranobex dashboard
         you are NOT logged-in
         go to login page

         you are logged-in
         go to dashboard top page
         */
        BsmoUser user = Dranobex.getSharedInstance().getCurrentUser();
        if (user == null) {
            go(context, ACTION_LOGIN);
        } else {
            go(context, ACTION_DASHBOARD_TOP);
        }
    }

    /**
     * go to the dranobex dashboard
     */
    public static void go(Context context, String action) {

        BsmoLogUtil.d("DranobexSDK BsmoDashboard", "gogo dashboard " + action);
        String url = action2Url(action);
        // In SDK mode a new BsmoLoginActivity is started with request code 0, and the login action
        // adds cantClose. The context is cast to Activity, so passing any other Context throws
        // ClassCastException.
        if (Dranobex.getSharedInstance().isSDK()) {
            // dashboard
            Intent intent = new Intent(context, BsmoLoginActivity.class);
            intent.putExtra("url", url);
            if (ACTION_LOGIN.equals(action)) {
                intent.putExtra("cantClose", true);
            }
            ((Activity)context).startActivityForResult(intent, 0);
        } else {
            // Outside SDK mode nothing new is started. Only the static instance is redirected, and
            // when it is null the call does nothing.
            BsmoLoginActivity act = BsmoLoginActivity.sharedInstance;
            if (act != null) {
                act.go(url);        // そのバージョンのインスタンスに対して画面遷移させ直す
            }
        }
    }

    public static void go(Context context, String action, boolean isModal) {
        BsmoLogUtil.d("DranobexSDK BsmoDashboard", "go dashboard " + action);
        String url = action2Url(action);
        // A modal call always starts BsmoLoginActivity with 9999, whatever isSDK says. A non-modal
        // call only redirects a current BsmoWebActivity, and BsmoLoginActivity counts as one
        // because it extends that class. When no such activity is current, nothing happens.
        if (isModal) {
            Intent intent = new Intent(context, BsmoLoginActivity.class);
            intent.putExtra("url", url);
            if (ACTION_LOGIN.equals(action)) {
                intent.putExtra("cantClose", true);
            }
            ((Activity) context).startActivityForResult(intent, 9999);
        } else {
            if (Dranobex.getSharedInstance().isSDK()) {
                Activity current = BsmoHelpers.getCurrentActivity();

                if (current != null) {
                    if (current instanceof BsmoWebActivity) {
                        ((BsmoWebActivity) current).go(url);
                    }
                }
            } else {
                Activity current = BsmoHelpers.getCurrentActivity();
                if (current != null) {
                    if (current instanceof BsmoWebActivity) {
                        ((BsmoWebActivity) current).go(url);
                    } else if (current instanceof BsmoLoginActivity) {
                        ((BsmoLoginActivity) current).go(url);
                    }

                }
            }
        }
    }

    /*
     * Opens the given URL in the login activity.
     */
    public static void openUrl(Context context, String url) {
        // Unlike a login action, no cantClose extra is added, and code 9999 makes a base-activity
        // caller finish when this returns.
        Intent intent = new Intent(context, BsmoLoginActivity.class);
        intent.putExtra("url", url);

        ((Activity)context).startActivityForResult(intent, 9999);
    }

    /**
     * The ACTION_ constants are compared first, so a null action reaches the final else and gets
     * the portal top. App top reads the bsmo_app_id resource through the current activity, which
     * must be set: an id of "abc" gives detail.htm?key=abc. Dashboard top picks a local asset page
     * with or without chat, depending on whether Lobi is enabled. Chat uses a different target in
     * SDK mode.
     */
    protected static String action2Url(String action) {
        String baseUrl;
        if (ACTION_TOP.equals(action)) {
            baseUrl = "https://www.gameportal.example/m/";
        } else if (ACTION_MYAPPS.equals(action)) {
            baseUrl = "https://www.gameportal.example/m/apps/my_apps.htm";
        } else if (ACTION_MYPAGE.equals(action)) {
            baseUrl = "https://www.gameportal.example/m/dashboard/?to=mypage";
        } else if (ACTION_LOGIN.equals(action)) {
            baseUrl = BsmoInternalConstant.URL_LOGIN;
        } else if (ACTION_INAPPLOGIN.equals(action)) {
            baseUrl = "https://www.gameportal.example/m/login/";
        } else if (ACTION_APP_TOP.equals(action)) {
            baseUrl = String.format("https://www.gameportal.example/m/apps/detail.htm?key=%s", BsmoHelpers.getCurrentActivity().getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_app_id, "string", "bsmo_app_id")));
        } else if (ACTION_DASHBOARD_TOP.equals(action)) {
            boolean isEnableLobi = jp.dranobex.chat.BsmoLobiManager.getSharedInstance().isEnableLobi();
            if (isEnableLobi) {
                baseUrl = "file:///android_asset/bsmo_html/index.html";
            } else {
                baseUrl = "file:///android_asset/bsmo_html/index_nochat.html";
            }
        } else if (ACTION_GAME.equals(action)) {
            baseUrl = "https://www.gameportal.example/m/dashboard/?to=apps";
        } else if (ACTION_CHAT.equals(action)) {
            //SDKとPFで違う
            if (Dranobex.getSharedInstance().isSDK()) {
                baseUrl = "https://www.gameportal.example/m/dashboard/?to=chat_db";
            } else {
                baseUrl = "https://www.gameportal.example/m/dashboard/?to=chat2";
            }
        } else if (ACTION_SNS_LOGIN.equals(action)) {
            baseUrl = "https://www.gameportal.example/m/dashboard/?to=sns_login";
        } else {
            baseUrl = "https://www.gameportal.example/m/";
        }

        return baseUrl;
    }
}
