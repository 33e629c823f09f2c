package com.tallerex.dranobex.sdk.android.impl.common;

public class BsmoInternalConstant {
	/** the login page of the dashboard */
	public static final String URL_LOGIN = "https://www.gameportal.example/m/login/index2.htm";
}
