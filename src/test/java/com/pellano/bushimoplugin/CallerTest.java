/*
 * Drives each Unity-facing Caller and DranobexPlugin call from a thread of its own, as Unity does.
 * It launches the activities those calls start, then checks what Unity was sent and what
 * DranobexApiStub recorded. TestHost.reset before every test gives each test a fresh SDK
 * singleton, no observers and an empty message log. Tests without an await expect the answer
 * before fromUnity returns.
 */
package com.pellano.bushimoplugin;

import static com.pellano.bushimoplugin.TestHost.api;
import static com.pellano.bushimoplugin.TestHost.await;
import static com.pellano.bushimoplugin.TestHost.fromUnity;
import static com.pellano.bushimoplugin.TestHost.launchNext;
import static com.pellano.bushimoplugin.TestHost.nextStarted;
import static com.pellano.bushimoplugin.TestHost.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.tallerex.dranobex.sdk.android.ui.BsmoLoginActivity;
import com.tallerex.dranobex.sdk.android.ui.BsmoOAuthCallbackActivity;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Unity-facing jobs, called as Unity calls them, heard as Unity hears them. */
@RunWith(RobolectricTestRunner.class)
public class CallerTest {
	/**
	 * Activity class name passed to each Caller call that takes one.
	 */
	private static final String MAIN = "com.pellano.bushimoplugin.MainActivity";
	private Activity game;

	@Before
	public void setUp() throws Exception {
		// Clears the SDK singleton and notification observers, so no login or observer leaks from
		// an earlier test.
		TestHost.reset();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;
	}

	/**
	 * Condition for await: true once Unity's captured output contains the text.
	 */
	private static Callable<Boolean> heard(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return unity().contains(text);
			}
		};
	}

	/** Unity's login call up to the callback screen opened by the browser with the token */
	private BsmoOAuthCallbackActivity loginUntilCallback(final String option, String token) throws Exception {
		fromUnity(new Runnable() {
			public void run() {
				Caller.loginDranobex(MAIN, game, option);
			}
		});
		launchNext(); // MainActivity, which opens the login page
		BsmoLoginActivity login = launchNext();
		WebView page = (WebView) login.findViewById(R.id.webview);
		// The login page is the first thing loaded, with its close button hidden.
		assertEquals("https://www.gameportal.example/m/login/index2.htm", shadowOf(page).getLastLoadedUrl());
		assertEquals(View.GONE, login.findViewById(R.id.bsmo_btn_close).getVisibility());
		login.mClient.shouldOverrideUrlLoading(page, "app://yes");
		Uri signIn = nextStarted().getData();
		assertEquals("www.dranobex.jp", signIn.getHost());
		assertEquals("consumer-key-0001", signIn.getQueryParameter("consumer_key"));
		String callback = signIn.getQueryParameter("callback_url");
		assertEquals("bsmoplugin://callback", callback);
		// The browser's redirect: the callback URL with the token as a query parameter.
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(callback + "?access_token=" + token));
		browser.setClass(RuntimeEnvironment.getApplication(), BsmoOAuthCallbackActivity.class);
		return Robolectric.buildActivity(BsmoOAuthCallbackActivity.class, browser).setup().get();
	}

	@Test
	public void loginRunsThroughTheSignInPageAndTellsUnity() throws Exception {
		// 0 means no user is logged in.
		assertEquals(0, Caller.isLoginedDranobex());
		loginUntilCallback("campaign-7", "token-alice");
		launchNext(); // MainActivity again, started by the callback
		// "FinishAuth" followed by an empty text is the success message; failures carry "Login
		// Failure".
		await(heard("FinishAuth \n"));
		assertEquals(1, Caller.isLoginedDranobex());
		assertEquals("token-alice", Caller.getDranobexAccessToken());
		// The stub records the app-use option under user id 1001, so the option reached the
		// server.
		assertEquals("campaign-7", api.appUseOptions.get("1001"));

		fromUnity(new Runnable() {
			public void run() {
				Caller.loginDranobex(MAIN, game, "campaign-7");
			}
		});
		launchNext();
		// Logging in again while logged in needs only one launched activity before Unity hears
		// FinishAuth. Two occurrences split into 3 pieces, and 3 - 1 = 2.
		assertEquals(2, unity().split("FinishAuth \n", -1).length - 1);
	}

	@Test
	public void loginWithAnUnknownTokenOrNoOption() throws Exception {
		// An unknown token ends with the callback screen finishing and no login or message.
		final BsmoOAuthCallbackActivity callback = loginUntilCallback("", "token-unknown");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return callback.isFinishing();
			}
		});
		assertEquals(0, Caller.isLoginedDranobex());
		assertNull(Caller.getDranobexAccessToken());
		assertFalse(unity().contains("FinishAuth"));

		loginUntilCallback(null, "token-bob");
		launchNext();
		await(heard("FinishAuth"));
		// A null option sends no option field, which the stub records as an empty string for user
		// 1002.
		assertEquals("", api.appUseOptions.get("1002"));
		assertFalse(api.lastForms.get("appuse").containsKey("option"));
	}

	@Test
	public void tokenIsCheckedAndRemoved() throws Exception {
		fromUnity(new Runnable() {
			public void run() {
				Caller.requestIsEnabledDranobexAccessToken();
			}
		});
		// With no token saved, the check answers 0.
		await(heard("ReceiveIsEnabledToken 0"));

		TestHost.login("token-alice");
		fromUnity(new Runnable() {
			public void run() {
				Caller.requestIsEnabledDranobexAccessToken();
			}
		});
		await(heard("ReceiveIsEnabledToken 1"));

		System.setProperty("dranobex.api.url", api.baseUrl() + "broken/");
		fromUnity(new Runnable() {
			public void run() {
				Caller.requestIsEnabledDranobexAccessToken();
			}
		});
		await(heard("ReceiveIsEnabledToken -1"));
		assertEquals(1, Caller.isLoginedDranobex());

		fromUnity(new Runnable() {
			public void run() {
				Caller.removeDranobexAccessToken();
			}
		});
		// Checked right after the call without awaiting, so removal must take effect before
		// fromUnity returns.
		assertEquals(0, Caller.isLoginedDranobex());
		assertNull(Caller.getDranobexAccessToken());
	}

	@Test
	public void revokedTokenIsRemovedBeforeUnityHearsZero() throws Exception {
		TestHost.login("token-revoked");
		fromUnity(new Runnable() {
			public void run() {
				Caller.requestIsEnabledDranobexAccessToken();
			}
		});
		await(heard("ReceiveIsEnabledToken 0"));
		// Proves the token was already removed when Unity got the 0, not afterwards.
		assertFalse(TestHost.loggedInAtLastMessage);
		assertEquals(0, Caller.isLoginedDranobex());
	}

	@Test
	public void profileAndAvatarOfTheUser() throws Exception {
		TestHost.login("token-alice");
		fromUnity(new Runnable() {
			public void run() {
				Caller.requestGetDranobexMyProfile();
				Caller.requestGetDranobexMyAvator(0, 1, true);
			}
		});
		// Fields arrive as name\tvalue\n with the backslashes written literally, starting with
		// statusCode and errorCode.
		await(heard("ReceiveUserProfile statusCode\\t200\\nerrorCode\\t0\\n"));
		assertTrue(unity().contains("nickname\\tAlice\\n"));
		assertTrue(unity().contains("id\\t1001\\n"));
		await(heard("ReceiveAvator statusCode\\t200\\nerrorCode\\t0\\n"));
		// Type 0, size 1 and double true lead to the full_middle@2x image.
		assertTrue(unity().contains("url\\t" + api.baseUrl() + "image/avatar/1001/full_middle@2x.png\\n"));

		fromUnity(new Runnable() {
			public void run() {
				Caller.requestGetDranobexMyAvator(5, 9, false);
			}
		});
		await(heard("_middle.png"));
		// Type 5 and size 9 are left out of the request, and false is sent as double "0".
		assertFalse(api.lastForms.get("avatar").containsKey("type"));
		assertFalse(api.lastForms.get("avatar").containsKey("size"));
		assertEquals("0", api.lastForms.get("avatar").get("double"));
	}

	@Test
	public void profileAndAvatarWithNoUser() throws Exception {
		fromUnity(new Runnable() {
			public void run() {
				Caller.requestGetDranobexMyProfile();
				Caller.requestGetDranobexMyAvator(0, 0, false);
			}
		});
		// Asserted without await: with no user, both answers come back during the call, as 401
		// with error code -4.
		assertTrue(unity().contains("ReceiveUserProfile statusCode\\t401\\nerrorCode\\t-4\\n"));
		assertTrue(unity().contains("ReceiveAvator statusCode\\t401\\nerrorCode\\t-4\\n"));
	}

	private String dashboardUrl() throws Exception {
		fromUnity(new Runnable() {
			public void run() {
				Caller.showDashboard(MAIN, game);
			}
		});
		launchNext();
		BsmoLoginActivity dashboard = launchNext();
		return shadowOf((WebView) dashboard.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void dashboardShowsLoginOrTopPage() throws Exception {
		// Logged out, the dashboard opens the login page; logged in, it opens the bundled local
		// page.
		assertEquals("https://www.gameportal.example/m/login/index2.htm", dashboardUrl());
		TestHost.login("token-alice");
		assertEquals("file:///android_asset/bsmo_html/index_nochat.html", dashboardUrl());
	}

	private void checkText(final String key, final String text) throws Exception {
		fromUnity(new Runnable() {
			public void run() {
				Caller.requestDranobexCheckText(MAIN, game, key, text);
			}
		});
		// Launches the activity the check started; the answer reaches Unity only after it runs.
		launchNext();
	}

	@Test
	public void textIsChecked() throws Exception {
		checkText("chat", "good game everyone");
		await(heard("ReceiveCheckText 0"));
		checkText("chat", "buy cheat codes");
		await(heard("ReceiveCheckText 1"));
		checkText("", "no key given");
		// The two texts yield 0 and 1, and an empty key yields -2.
		await(heard("ReceiveCheckText -2"));
	}

	@Test
	public void dashboardActionsOpenTheirPages() throws Exception {
		TestHost.login("token-alice");
		fromUnity(new Runnable() {
			public void run() {
				DranobexPlugin.showDranobexDashBoard(game, "mypage");
			}
		});
		Intent modal = nextStarted();
		// Opening from the game starts a modal with the page in its "url" extra.
		assertEquals("https://www.gameportal.example/m/dashboard/?to=mypage", modal.getStringExtra("url"));
		BsmoLoginActivity dashboard = Robolectric.buildActivity(BsmoLoginActivity.class, modal).setup().get();

		// Called with the open dashboard and false, it loads into that activity's WebView; "game"
		// maps to to=apps.
		DranobexPlugin.showDranobexDashBoard(dashboard, "game", false);
		assertEquals("https://www.gameportal.example/m/dashboard/?to=apps",
				shadowOf((WebView) dashboard.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void authResultsReachUnity() throws Exception {
		fromUnity(new Runnable() {
			public void run() {
				DranobexPlugin.authorized(true);
				DranobexPlugin.authorized(false);
				DranobexPlugin.changeCurrentUser();
			}
		});
		// authorized(true) sends an empty text, while authorized(false) and changeCurrentUser both
		// send "Login Failure", in call order.
		assertEquals("UnitySendMessage DranobexPlugin FinishAuth \n"
				+ "UnitySendMessage DranobexPlugin FinishAuth Login Failure\n"
				+ "UnitySendMessage DranobexPlugin FinishAuth Login Failure\n", unity());
	}
}
