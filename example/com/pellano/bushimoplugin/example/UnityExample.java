/*
 * Plays the plug-in's whole flow once from Unity's side on Robolectric, with DranobexApiStub as
 * the server. The flow is login through the sign-in page and the browser callback, then the token,
 * profile and avatar requests, two text checks, the dashboard and token removal. Each call runs
 * through TestHost.fromUnity on a thread of its own. launchNext then starts whatever activity that
 * call asked for, and nextMessage waits until Unity's next message shows up in the printed output.
 * Every line also goes to the console, so a run reads as a transcript.
 */
package com.pellano.bushimoplugin.example;

import static com.pellano.bushimoplugin.TestHost.await;
import static com.pellano.bushimoplugin.TestHost.fromUnity;
import static com.pellano.bushimoplugin.TestHost.launchNext;
import static com.pellano.bushimoplugin.TestHost.nextStarted;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.pellano.bushimoplugin.Caller;
import com.pellano.bushimoplugin.R;
import com.tallerex.dranobex.sdk.android.ui.BsmoLoginActivity;
import com.tallerex.dranobex.sdk.android.ui.BsmoOAuthCallbackActivity;
import com.tallerex.dranobex.stub.DranobexApiStub;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does Unity's part: a game activity that calls Caller from a thread of its own, as Unity does,
 * on Robolectric, against the API stand-in. Android's part (launching the activities that were
 * started) and the browser's part of sign-in are done here too. Every message Unity receives is
 * printed by the UnityPlayer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	/**
	 * Activity class name passed to each Caller call that takes one.
	 */
	private static final String MAIN = "com.pellano.bushimoplugin.MainActivity";
	/**
	 * Copy of everything printed since the run began; nextMessage counts Unity's messages in it.
	 */
	private final ByteArrayOutputStream seen = new ByteArrayOutputStream();
	/**
	 * How many messages have been waited for so far; each nextMessage call adds one before
	 * waiting.
	 */
	private int heard;

	/** waits for Unity's next message */
	private void nextMessage() throws Exception {
		heard++;
		await(new Callable<Boolean>() {
			public Boolean call() {
				// split with limit -1 keeps trailing empty pieces, so n occurrences give n+1
				// pieces. With heard at 2, the wait ends once the output holds a second message,
				// because 3 pieces > 2.
				return seen.toString().split("UnitySendMessage", -1).length > heard;
			}
		});
	}

	@Test
	public void run() throws Exception {
		final PrintStream console = System.out;
		// Sends every byte to both the real console and seen, with autoflush on; it must be in
		// place before the first call so no message is missed.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				seen.write(b);
			}
		}, true));
		DranobexApiStub api = new DranobexApiStub();
		// Points the SDK at the stub's address before the first request is made.
		System.setProperty("dranobex.api.url", api.baseUrl());
		final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;

		fromUnity(new Runnable() {
			public void run() {
				System.out.println("isLoginedDranobex() = " + Caller.isLoginedDranobex());
				Caller.loginDranobex(MAIN, game, "example-option");
			}
		});
		launchNext();
		BsmoLoginActivity login = launchNext();
		WebView page = (WebView) login.findViewById(R.id.webview);
		System.out.println("login page: " + shadowOf(page).getLastLoadedUrl());
		login.mClient.shouldOverrideUrlLoading(page, "app://yes");
		Uri signIn = nextStarted().getData();
		System.out.println("browser opens: " + signIn);
		// the browser's part: the sign-in page sends the browser to the callback URL with a token
		Intent callback = new Intent(Intent.ACTION_VIEW,
				Uri.parse(signIn.getQueryParameter("callback_url") + "?access_token=token-alice"));
		callback.setClass(RuntimeEnvironment.getApplication(), BsmoOAuthCallbackActivity.class);
		// Opens the callback screen directly with the browser's intent, as Android would when the
		// browser follows the redirect.
		Robolectric.buildActivity(BsmoOAuthCallbackActivity.class, callback).setup();
		// Launches the activity the callback started; only after that does Unity hear the login
		// result.
		launchNext();
		nextMessage();

		fromUnity(new Runnable() {
			public void run() {
				System.out.println("isLoginedDranobex() = " + Caller.isLoginedDranobex());
				System.out.println("getDranobexAccessToken() = " + Caller.getDranobexAccessToken());
				Caller.requestIsEnabledDranobexAccessToken();
				Caller.requestGetDranobexMyProfile();
				Caller.requestGetDranobexMyAvator(0, 1, true);
			}
		});
		// One wait for each of the three requests above, in whatever order their answers come.
		nextMessage();
		nextMessage();
		nextMessage();
		for (final String text : new String[] { "good game everyone", "buy cheat codes" }) {
			fromUnity(new Runnable() {
				public void run() {
					Caller.requestDranobexCheckText(MAIN, game, "chat", text);
				}
			});
			// Each text check starts an activity that has to be launched before its answer reaches
			// Unity.
			launchNext();
			nextMessage();
		}
		fromUnity(new Runnable() {
			public void run() {
				Caller.showDashboard(MAIN, game);
			}
		});
		launchNext();
		BsmoLoginActivity dashboard = launchNext();
		System.out.println("dashboard page: " + shadowOf((WebView) dashboard.findViewById(R.id.webview)).getLastLoadedUrl());
		fromUnity(new Runnable() {
			public void run() {
				Caller.removeDranobexAccessToken();
				System.out.println("isLoginedDranobex() = " + Caller.isLoginedDranobex());
			}
		});
		// Shuts the stub server down at the end of the run.
		api.stop();
	}
}
