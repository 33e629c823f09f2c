/*
 * Drives the SDK's web screens, ad banner view and status bar under Robolectric, the way Android
 * or a loaded page would. No page is fetched: navigations are fed straight to each screen's
 * WebView client through navigate, and the results are read back from Robolectric shadows (last
 * loaded URL and headers, dialogs, drawables) and from TestHost.nextStarted for launched intents.
 * Image uploads go through the Gallery content provider, which answers the picked file's path, and
 * the form the API server received shows what was sent. setUp resets the host and observes the
 * "dashboardClosed" notification, so tests can check that closing a screen posts it.
 */
package com.tallerex.dranobex.sdk.android.ui;

import static com.pellano.bushimoplugin.TestHost.api;
import static com.pellano.bushimoplugin.TestHost.await;
import static com.pellano.bushimoplugin.TestHost.nextStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.pellano.bushimoplugin.MainActivity;
import com.pellano.bushimoplugin.R;
import com.pellano.bushimoplugin.TestHost;
import com.tallerex.dranobex.sdk.android.api.BsmoNotificationCenter;
import com.tallerex.dranobex.sdk.android.api.BsmoOnRequestResultListener;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The SDK's own screens and views, driven as Android or the page drives them. */
@RunWith(RobolectricTestRunner.class)
public class SdkScreensTest {
	/**
	 * The address the tests expect the screen to load whenever it shows the login page, e.g. after
	 * navigating to /m/login/.
	 */
	private static final String LOGIN_PAGE = "https://www.gameportal.example/m/login/index2.htm";
	/**
	 * An array so the anonymous Runnable in setUp can write to it; JUnit makes a fresh test
	 * instance per test, so it starts false in each test.
	 */
	private final boolean[] dashboardClosed = new boolean[1];

	/** the gallery: answers the picked image's path for the DATA column */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself; pickFromGallery sets it
		 * before each pick.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the uri and query arguments and returns one row whose DATA column holds path,
		 * which may be null.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		BsmoNotificationCenter.getSharedInstance().addObserver(this, "dashboardClosed", new Runnable() {
			public void run() {
				dashboardClosed[0] = true;
			}
		});
	}

	/**
	 * The controller of the screen most recently built by open, kept so that a test can destroy
	 * that screen and check the notification it posts.
	 */
	private ActivityController<BsmoLoginActivity> opened;

	private BsmoLoginActivity open(String url) {
		// The screen reads the address it loads from the "url" extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BsmoLoginActivity.class).putExtra("url", url);
		opened = Robolectric.buildActivity(BsmoLoginActivity.class, intent).setup();
		return opened.get();
	}

	private static WebView web(Activity screen) {
		return (WebView) screen.findViewById(R.id.webview);
	}

	/** the page navigates to url, as the WebView hands it to its client */
	private static void navigate(BsmoWebActivity screen, String url) {
		// The boolean that shouldOverrideUrlLoading returns is ignored; tests assert on what the
		// screen did instead: what it loaded, which intent it started, or whether it logged out.
		screen.mClient.shouldOverrideUrlLoading(web(screen), url);
	}

	private static int drawableOf(Activity screen, int buttonId) {
		// getCreatedFromResId gives the drawable's resource id, so a button's enabled or disabled
		// look can be compared with R.drawable ids.
		return shadowOf(((ImageButton) screen.findViewById(buttonId)).getDrawable()).getCreatedFromResId();
	}

	private static String latestAlert() {
		// Idles the main looper first so that a dialog posted from a background result is showing
		// before the latest one is read; String.valueOf turns a missing message into the text
		// "null" instead of failing.
		shadowOf(Looper.getMainLooper()).idle();
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void dashboardRoutesEachKindOfAddress() throws Exception {
		TestHost.login("token-alice");
		BsmoLoginActivity screen = open("https://www.gameportal.example/m/dashboard/?to=mypage");
		assertEquals("https://www.gameportal.example/m/dashboard/?to=mypage", shadowOf(web(screen)).getLastLoadedUrl());

		navigate(screen, "file:///m/dashboard/?to=apps");
		assertEquals("https://www.dranobex.jp/m/dashboard/?to=apps", shadowOf(web(screen)).getLastLoadedUrl());
		// That rewritten load carries the login token, the consumer key, a dashboard flag of "1"
		// and the SDK version as lowercase header names.
		Map<String, String> headers = shadowOf(web(screen)).getLastAdditionalHttpHeaders();
		assertEquals("token-alice", headers.get("accesstoken"));
		assertEquals("consumer-key-0001", headers.get("consumerkey"));
		assertEquals("1", headers.get("bsmodashboard"));
		assertEquals("3.1.3", headers.get("sdkversion"));
		navigate(screen, "file:///m/help/");
		assertEquals("https://www.dranobex.jp/m/help/", shadowOf(web(screen)).getLastLoadedUrl());

		// Non-web schemes should leave the screen through intents: mailto as SENDTO, tel as DIAL,
		// market with its address untouched, and an outside host as a VIEW intent.
		navigate(screen, "mailto:help@gameportal.example");
		assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());
		navigate(screen, "tel:0123456789");
		assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
		navigate(screen, "market://details?id=com.pellano.bushimoplugin");
		assertEquals("market://details?id=com.pellano.bushimoplugin", nextStarted().getDataString());
		navigate(screen, "https://news.example.org/today");
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://news.example.org/today", browser.getDataString());

		// The logout page should end the login, still load the page itself, and turn the My Page
		// button to its disabled image.
		navigate(screen, "https://www.gameportal.example/m/login/logout.htm");
		assertFalse(Dranobex.getSharedInstance().isAuthorized());
		assertEquals("https://www.gameportal.example/m/login/logout.htm", shadowOf(web(screen)).getLastLoadedUrl());
		assertEquals(R.drawable.bsmo_tb_btn_mypage_disable, drawableOf(screen, R.id.btnTbMypage));
	}

	@Test
	public void profileUpdateRefreshesTheUserAndWithdrawalLogsOut() throws Exception {
		TestHost.login("token-bob");
		BsmoLoginActivity screen = open("https://www.gameportal.example/m/myprofile/");
		// The profile-complete page triggers a user refresh in the background, so the test polls
		// until the current user's nickname becomes Bob.
		navigate(screen, "https://www.gameportal.example/m/myprofile/complete.htm");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return "Bob".equals(Dranobex.getSharedInstance().getCurrentUser().getNickname());
			}
		});
		navigate(screen, "https://www.gameportal.example/m/withdrawal/complete.htm");
		assertFalse(Dranobex.getSharedInstance().isAuthorized());
		assertEquals("https://www.gameportal.example/m/withdrawal/complete.htm", shadowOf(web(screen)).getLastLoadedUrl());
	}

	@Test
	public void loginPageAnswersTheAppLinks() throws Exception {
		TestHost.login("token-alice");
		BsmoLoginActivity screen = open("https://www.gameportal.example/m/dashboard/?to=mypage");
		// Navigating to /m/login/ while logged in should log out and load LOGIN_PAGE in its place.
		navigate(screen, "https://www.gameportal.example/m/login/");
		assertFalse(Dranobex.getSharedInstance().isAuthorized());
		assertEquals(LOGIN_PAGE, shadowOf(web(screen)).getLastLoadedUrl());

		navigate(screen, "app://logined");
		assertEquals(BsmoOAuthCallbackActivity.class.getName(), nextStarted().getComponent().getClassName());

		screen = open(LOGIN_PAGE);
		navigate(screen, "app://no");
		assertTrue(screen.isFinishing());
		opened.destroy();
		assertTrue(dashboardClosed[0]);
	}

	@Test
	public void toolbarAndBackKey() throws Exception {
		// Logged out: both toolbar buttons are expected to show disabled images, and My Page
		// should load nothing new.
		BsmoLoginActivity screen = open(LOGIN_PAGE);
		assertEquals(R.drawable.bsmo_tb_btn_mypage_disable, drawableOf(screen, R.id.btnTbMypage));
		assertEquals(R.drawable.bsmo_tb_btn_game_disable, drawableOf(screen, R.id.btnTbGame));
		screen.onClickMyPage(null);
		assertEquals(LOGIN_PAGE, shadowOf(web(screen)).getLastLoadedUrl());

		TestHost.login("token-alice");
		// Logged in: My Page is enabled but Chat stays disabled; My Page and Game should load the
		// dashboard with to=mypage and to=apps.
		screen = open("https://www.gameportal.example/m/dashboard/?to=apps");
		assertEquals(R.drawable.bsmo_tb_btn_mypage, drawableOf(screen, R.id.btnTbMypage));
		assertEquals(R.drawable.bsmo_tb_btn_chat_disable, drawableOf(screen, R.id.btnTbChat));
		screen.onClickMyPage(null);
		assertEquals("https://www.gameportal.example/m/dashboard/?to=mypage", shadowOf(web(screen)).getLastLoadedUrl());
		screen.onClickGame(null);
		assertEquals("https://www.gameportal.example/m/dashboard/?to=apps", shadowOf(web(screen)).getLastLoadedUrl());
		screen.onClickReload(null);
		assertEquals(1, shadowOf(web(screen)).getReloadInvocations());

		// Back with history should go back once and keep the screen open; back without history
		// should finish it.
		shadowOf(web(screen)).setCanGoBack(true);
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web(screen)).getGoBackInvocations());
		assertFalse(screen.isFinishing());
		shadowOf(web(screen)).setCanGoBack(false);
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		opened.destroy();
		assertTrue(dashboardClosed[0]);
	}

	private static BsmoOAuthCallbackActivity callback(String url) {
		// The callback URL arrives as the intent's data; setClass names the activity so
		// Robolectric builds exactly that screen.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setClass(RuntimeEnvironment.getApplication(), BsmoOAuthCallbackActivity.class);
		return Robolectric.buildActivity(BsmoOAuthCallbackActivity.class, intent).setup().get();
	}

	@Test
	public void callbackScreenTakesTheTokenOrTheTwitterForm() throws Exception {
		// A token callback with no login pending should return to MainActivity without
		// authorizing.
		callback("bsmoplugin://callback?access_token=token-carol");
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertFalse("no login was pending", Dranobex.getSharedInstance().isAuthorized());

		navigate(open(LOGIN_PAGE), "app://yes");
		assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
		callback("bsmoplugin://callback?access_token=token-carol&sns=1");
		Intent next = nextStarted();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("BSMO_CALLBACK_SNS_LOGIN_KEY", 0));
		assertEquals("Carol", Dranobex.getSharedInstance().getCurrentUser().getNickname());
		assertEquals("token-carol", Dranobex.getSharedInstance().getAccessToken());

		// A callback without a token but with done= is expected to forward its whole URL to
		// BsmoWebActivity as the "url" extra.
		callback("bsmoplugin://?done=/m/login/twitter_done.htm");
		next = nextStarted();
		assertEquals(BsmoWebActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("bsmoplugin://?done=/m/login/twitter_done.htm", next.getStringExtra("url"));
	}

	/** picks the image at path from the gallery on an app://image page */
	private static void pickFromGallery(BsmoLoginActivity screen, String path) {
		Gallery.path = path;
		navigate(screen, "app://image?albumId=5&kind=icon");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The chooser should offer three items; the test clicks index 1, the item that starts the
		// picker activity read on the next line.
		assertEquals(3, shadowOf(dialog).getItems().length);
		shadowOf(dialog).clickOnItem(1);
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The content URI is served by Gallery under the "media" authority; a null path delivers a
		// result with no data, as if nothing was picked.
		Intent picked = new Intent().setData(path == null ? null : Uri.parse("content://media/external/images/media/7"));
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, picked);
	}

	private static File png(int width, int height) throws Exception {
		File file = File.createTempFile("picked", ".png");
		// A plain black RGB image of the given size, which lets tests choose the file's pixel
		// dimensions.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	@Test
	public void imageUploadSendsThePickedImageAndReloads() throws Exception {
		Robolectric.setupContentProvider(Gallery.class, "media");
		TestHost.login("token-alice");
		final BsmoLoginActivity screen = open("https://www.gameportal.example/m/myprofile/");
		File small = png(200, 100);
		pickFromGallery(screen, small.getPath());
		// The upload runs in the background, and the web view reloads after it succeeds, so the
		// reload count marks completion.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(web(screen)).getReloadInvocations() == 1;
			}
		});
		Map<String, String> sent = api.lastForms.get("image");
		assertEquals("5", sent.get("albumId"));
		assertEquals("icon", sent.get("kind"));
		// memberId 1001 is the id the person endpoint gives the logged-in token-alice.
		assertEquals("1001", sent.get("memberId"));
		// The small image is expected to be sent byte for byte, Base64-encoded.
		assertArrayEquals(Files.readAllBytes(small.toPath()), Base64.getDecoder().decode(sent.get("image")));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressbar).getVisibility());

		// At 1600x1000 the image should be resized: the bytes sent must equal the JPEG cached
		// under files/Caches/chat, whose length differs from the original file.
		File large = png(1600, 1000);
		pickFromGallery(screen, large.getPath());
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(web(screen)).getReloadInvocations() == 2;
			}
		});
		File resized = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Caches/chat/tmp.jpg");
		assertEquals(BsmoHelpers.getResizeImgCacheFilePath() + "tmp.jpg", resized.getPath());
		assertArrayEquals(Files.readAllBytes(resized.toPath()), Base64.getDecoder().decode(api.lastForms.get("image").get("image")));
		assertNotEquals(large.length(), resized.length());
	}

	@Test
	public void imageUploadFailuresShowTheError() throws Exception {
		Robolectric.setupContentProvider(Gallery.class, "media");
		BsmoLoginActivity screen = open("https://www.gameportal.example/m/myprofile/");
		// Without a login the upload is expected to fail and show the error alert.
		pickFromGallery(screen, png(10, 10).getPath());
		assertEquals("The image could not be uploaded.", latestAlert());

		TestHost.login("token-alice");
		// Clears the recorded dialogs so the next latestAlert cannot return the first failure's
		// alert again.
		ShadowAlertDialog.reset();
		pickFromGallery(screen, null);
		assertEquals("The image could not be uploaded.", latestAlert());
	}

	@Test
	public void adViewShowsTheBannerAndSendsLinksOut() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		BsmoAdView ad = new BsmoAdView(RuntimeEnvironment.getApplication());
		final Object[] heard = new Object[2];
		BsmoOnRequestResultListener<Boolean> listener = new BsmoOnRequestResultListener<Boolean>() {
			public void onResponse(int statusCode, Boolean result) {
				heard[0] = result;
			}

			public void onError(int errorCode, int statusCode) {
				heard[1] = statusCode;
			}
		};
		// Both loads use the same view and listener: "top" should answer true, and "nothing"
		// should reach onError with 404; heard[0] holds the result and heard[1] holds the status.
		ad.loadAd("top", listener);
		ad.loadAd("nothing", listener);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return heard[0] != null && heard[1] != null;
			}
		});
		assertEquals(true, heard[0]);
		assertEquals(404, heard[1]);
		WebView banner = (WebView) ad.getChildAt(0);
		assertTrue(shadowOf(banner).getLastLoadData().data.contains("Play the new game"));

		// Links to the game portal are expected to open inside the SDK's login screen; links to
		// any other host should go out as an intent carrying the address.
		ad.mClient.shouldOverrideUrlLoading(banner, "https://www.gameportal.example/m/apps/detail.htm?key=app-0001");
		Intent own = nextStarted();
		assertEquals(BsmoLoginActivity.class.getName(), own.getComponent().getClassName());
		assertEquals("https://www.gameportal.example/m/apps/detail.htm?key=app-0001", own.getStringExtra("url"));
		ad.mClient.shouldOverrideUrlLoading(banner, "https://shop.example.com/sale");
		assertEquals("https://shop.example.com/sale", nextStarted().getDataString());
	}

	@Test
	public void statusbarShowsItsLayout() throws Exception {
		Activity host = Robolectric.buildActivity(MainActivity.class).setup().get();
		BsmoStatusbar bar = new BsmoStatusbar(host);
		// The status bar's first child is its layout; the test checks the layout's background and
		// its first child, the logo image.
		ViewGroup layout = (ViewGroup) bar.getChildAt(0);
		assertEquals(R.drawable.bsmo_status_bar, shadowOf(layout.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.bsmo_status_logo, shadowOf(((ImageView) layout.getChildAt(0)).getDrawable()).getCreatedFromResId());
	}
}
