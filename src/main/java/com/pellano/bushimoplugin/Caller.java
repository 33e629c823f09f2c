/*
 * Static entry points for Unity. Queries and token requests go straight to DranobexPlugin, and
 * their answers reach Unity later through UnitySendMessage. Login, dashboard and text check
 * instead store their arguments in MainActivity's static fields and set callMethod. They then
 * start the named activity through createActivity, whose onCreate in MainActivity reads those
 * fields, so the fields must be set before createActivity runs.
 */
package com.pellano.bushimoplugin;

import android.app.Activity;
import android.content.Intent;

//インターフェースを提供するためのクラス
public class Caller {
    /**
     * Returns 1 when the SDK reports an authorized session and 0 otherwise.
     */
    public static int isLoginedDranobex() {
        return DranobexPlugin.isLoginedDranobex() ? 1 : 0;
    }

    public static void loginDranobex(String className, Activity aActivity, String option){
        MainActivity.callMethod = MainActivity.Method.Login;
        MainActivity.loginOption = option;
        createActivity(className, aActivity);
    }
	public static String getDranobexAccessToken() {
        return DranobexPlugin.getDranobexAccessToken();
    }
	public static void requestIsEnabledDranobexAccessToken() {
        DranobexPlugin.requestIsEnabledDranobexAccessToken();
    }
	public static void removeDranobexAccessToken() {
        DranobexPlugin.removeDranobexAccessToken();
    }
	public static void requestGetDranobexMyProfile() {
        DranobexPlugin.requestGetDranobexMyProfile();
    }
	public static void requestGetDranobexMyAvator(int aType, int aSize, boolean aDubble) {
        DranobexPlugin.requestGetDranobexMyAvator(aType, aSize, aDubble);
    }
	public static void showDashboard(String className, Activity aActivity) {
        MainActivity.callMethod = MainActivity.Method.ShowDashboard;
        createActivity(className, aActivity);
    }
	public static void requestDranobexCheckText(String className, Activity aActivity, String aKey,
                                                   String aStr) {
        MainActivity.callMethod = MainActivity.Method.CheckText;
        MainActivity.functionKey = aKey;
        MainActivity.checkStr = aStr;
        createActivity(className, aActivity);
    }
	
	/**
	 * Sets isFirstCall to true just before launching, so MainActivity's onCreate toggles it to
	 * false and takes its full dispatch branch. className is resolved within aActivity's package,
	 * and the intent carries FLAG_ACTIVITY_NEW_TASK.
	 */
	private static void createActivity(String className, Activity aActivity) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setClassName(aActivity, className);
        MainActivity.isFirstCall = true;
        aActivity.startActivity(i);
    }

}
