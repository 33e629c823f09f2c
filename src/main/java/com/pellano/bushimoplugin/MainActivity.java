/*
 * Short-lived activity that runs one Dranobex request chosen by Caller and then closes. Caller
 * fills the static fields and sets isFirstCall to true before starting it. onCreate flips
 * isFirstCall, runs the stored callMethod through DranobexPlugin with the stored arguments, and
 * finishes.
 */
package com.pellano.bushimoplugin;

import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.tallerex.dranobex.sdk.android.ui.BsmoBaseActivity;

public class MainActivity extends BsmoBaseActivity {
    /**
     * These request arguments are shared with Caller and are never cleared here, so a later launch
     * reuses them unless Caller overwrites them.
     */
    public static String loginOption = "";
    public static Method callMethod = Method.None;
    public static boolean isFirstCall = false;
    public static String functionKey = "";
    public static String checkStr = "";

    public enum Method {
        None,
        Login,
        ShowDashboard,
        CheckText,
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Caller leaves the flag true, so the toggle gives false and the full switch runs. An
        // onCreate not preceded by Caller flips false to true and only repeats a pending Login.
        // The onCreate after that flips it back and dispatches every method again.
        isFirstCall = !isFirstCall;
        if (!isFirstCall) {
            switch (callMethod) {
                case None:
                    break;
                case Login:
                    login();
                    break;
                case ShowDashboard:
                    showDashboard();
                    break;
                case CheckText:
                    checkText();
                    break;
            }
        } else {
            switch (callMethod) {
                case Login:
                    login();
                    break;
            }
        }

        // The activity only hosts the SDK call and closes right away. Any results reach Unity
        // through DranobexPlugin callbacks.
        finish();
    }

    private void showDashboard() {
        Log.d("MainActivity", "showDashboard");
        DranobexPlugin.showDranobexDashBoard(this);
    }

    private void login() {
        DranobexPlugin.loginDranobex(this, loginOption);
        Log.d("MainActivity", "login");

    }

    private void checkText() {
        Log.d("MainActivity", "checkText(" + checkStr + ")");
        DranobexPlugin.requestDranobexCheckText(functionKey, checkStr);
    }


    @Override
    public void dranobexDashBoardClosed() {
        Log.d("MainActivity", "call dranobexDashBoardClosed");
    }

    protected void OnResume() {
        Log.d("MainActivity", "call OnResume");
    }
}
