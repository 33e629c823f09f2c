/*
 * Tests the SDK's request downloader against the test API server. Each test starts one or more
 * asynchronous requests, each with its own Heard listener, and then blocks in TestHost.await until
 * that listener has heard a status. The assertions then read what the listener stored and, where
 * the request's form matters, the form that endpoint last received as recorded in api.lastForms.
 * TestHost.reset runs before every test, so each test starts from the host's reset state.
 */
package com.tallerex.dranobex.sdk.android.impl.util;

import static com.pellano.bushimoplugin.TestHost.api;
import static com.pellano.bushimoplugin.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.pellano.bushimoplugin.MainActivity;
import com.pellano.bushimoplugin.TestHost;
import com.tallerex.dranobex.sdk.android.api.BsmoOnRequestResultListener;
import com.tallerex.dranobex.sdk.android.api.BsmoRequestDownloader;
import com.tallerex.dranobex.sdk.android.api.BsmoResponseListObject;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the Android framework, including the main Looper that Heard compares the
 * callback thread against.
 */
@RunWith(RobolectricTestRunner.class)
public class BsmoRequestDownloaderImplTest {

	/** what one request's listener heard */
	static class Heard<T> implements BsmoOnRequestResultListener<T>, Callable<Boolean> {
		/**
		 * Boxed so that null means no callback yet; a status of 0 from a request that got no
		 * response still counts as heard.
		 */
		Integer status;
		/**
		 * Set only by onError, so it stays null after a successful response; likewise result stays
		 * null after an error.
		 */
		Integer errorCode;
		T result;
		boolean onMainLooper;

		public void onResponse(int statusCode, T r) {
			// Recorded at callback time so that tests can assert the listener was called back on
			// the main thread.
			onMainLooper = Looper.myLooper() == Looper.getMainLooper();
			status = statusCode;
			result = r;
		}

		public void onError(int error, int statusCode) {
			onMainLooper = Looper.myLooper() == Looper.getMainLooper();
			status = statusCode;
			errorCode = error;
		}

		/**
		 * Used as the await condition: either callback sets status, so the wait ends on success
		 * and on failure alike.
		 */
		public Boolean call() {
			return status != null;
		}
	}

	/**
	 * One downloader serves every request in a test; listBooleanJsonAndFileComeBackRight has four
	 * requests in flight on it at once.
	 */
	private final BsmoRequestDownloader request = new BsmoRequestDownloader();

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
	}

	/**
	 * Takes alternating keys and values, e.g. params("type", "bustup") gives {type=bustup} and
	 * params() gives an empty map; an odd count throws ArrayIndexOutOfBoundsException on the last
	 * key.
	 */
	private static HashMap<String, String> params(String... pairs) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	@Test
	public void addsTheSavedTokenAndConsumerKeyAndAnswersOnTheMainLooper() throws Exception {
		TestHost.login("token-alice");
		Robolectric.buildActivity(MainActivity.class).setup();
		Heard<HashMap<String, String>> heard = new Heard<HashMap<String, String>>();
		// The params carry neither accessToken nor consumerKey, so any values the person endpoint
		// receives must have been added by the downloader.
		request.startRequestResponseItem("rest/wapi/person/@me/@self/", params("format", "json"), "entry", heard);
		await(heard);
		assertEquals(200, (int) heard.status);
		assertEquals("1001", heard.result.get("id"));
		assertEquals("Alice", heard.result.get("nickname"));
		assertTrue(heard.onMainLooper);
		// The server's record of the form proves the saved login token and the consumer key were
		// added to the request, not just that the answer looked right.
		assertEquals("token-alice", api.lastForms.get("person").get("accessToken"));
		assertEquals("consumer-key-0001", api.lastForms.get("person").get("consumerKey"));
	}

	@Test
	public void leavesAGivenTokenAndConsumerKeyAlone() throws Exception {
		TestHost.login("token-alice");
		Robolectric.buildActivity(MainActivity.class).setup();
		Heard<HashMap<String, String>> heard = new Heard<HashMap<String, String>>();
		// Explicit values must win over the saved login: the nickname Bob shows the server
		// resolved token-bob, not the saved token-alice.
		request.startRequestResponseItem("rest/wapi/person/@me/@self/",
				params("accessToken", "token-bob", "consumerKey", "other-key"), "entry", heard);
		await(heard);
		assertEquals("Bob", heard.result.get("nickname"));
		assertEquals("token-bob", api.lastForms.get("person").get("accessToken"));
		assertEquals("other-key", api.lastForms.get("person").get("consumerKey"));
	}

	@Test
	public void listBooleanJsonAndFileComeBackRight() throws Exception {
		Heard<BsmoResponseListObject> list = new Heard<BsmoResponseListObject>();
		// All four requests start before any await, so they run concurrently and each listener
		// must receive only its own answer.
		request.startRequestResponseList("rest/wapi/avatar/1002/", params("type", "bustup"), "entry", list);
		Heard<Boolean> bool = new Heard<Boolean>();
		// The boolean is read from the answer's "result" key; the test expects this text to fail
		// the server's banned-word inspection.
		request.startRequestResponseBoolean("rest/wapi/inspection/", params("key", "k", "text", "no spam here"), "result", bool);
		Heard<JSONObject> json = new Heard<JSONObject>();
		request.startRequestResponseBodyJson("rest/wapi/install/", params(), json);
		Heard<String> file = new Heard<String>();
		String path = File.createTempFile("banner", ".json").getPath();
		// Unlike the other calls, the file request takes a full URL, hence the baseUrl prefix; the
		// body is written to path, and that same path comes back as the result.
		request.startRequestResponseFile(api.baseUrl() + "rest/wapi/ad/", params("bannerTypeKey", "footer"), path, file);
		await(list);
		await(bool);
		await(json);
		await(file);

		// The list object mirrors the server's itemsPerPage, startIndex and totalResults fields,
		// with its entry array turned into a list of maps.
		assertEquals(1, list.result.totalResults);
		assertEquals(1, list.result.itemsPerPage);
		assertEquals(0, list.result.startIndex);
		assertEquals("1002", list.result.entry.get(0).get("userId"));
		assertEquals("bustup", list.result.entry.get(0).get("type"));
		assertFalse(bool.result);
		// 36 is the length of a UUID in canonical form: 32 hex digits plus 4 hyphens.
		assertEquals(36, json.result.getJSONObject("entry").getString("installKey").length());
		assertEquals(path, file.result);
		assertTrue(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8").contains("Visit the sale"));
	}

	@Test
	public void failuresReachOnErrorWithTheirStatus() throws Exception {
		Heard<HashMap<String, String>> httpError = new Heard<HashMap<String, String>>();
		// No banner is registered under "nothing", so the server answers 404, which should reach
		// onError as ERROR_HTTP carrying that status.
		request.startRequestResponseItem("rest/wapi/ad/", params("bannerTypeKey", "nothing"), "entry", httpError);
		Heard<HashMap<String, String>> unreadable = new Heard<HashMap<String, String>>();
		// The install answer has only an "entry" key, so asking for "missing" gets a 200 body
		// without the result key, which should be reported as ERROR_UNREADABLE with status 200.
		request.startRequestResponseItem("rest/wapi/install/", params(), "missing", unreadable);
		await(httpError);
		await(unreadable);
		assertEquals(BsmoRequestDownloaderImpl.ERROR_HTTP, (int) httpError.errorCode);
		assertEquals(404, (int) httpError.status);
		assertTrue(httpError.onMainLooper);
		assertEquals(BsmoRequestDownloaderImpl.ERROR_UNREADABLE, (int) unreadable.errorCode);
		assertEquals(200, (int) unreadable.status);

		// Binds a free loopback port and closes it at once, so connections to that port are
		// refused; pointing dranobex.api.url there yields a request with no HTTP response at all.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		System.setProperty("dranobex.api.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
		Heard<HashMap<String, String>> noAnswer = new Heard<HashMap<String, String>>();
		request.startRequestResponseItem("rest/wapi/install/", params(), "entry", noAnswer);
		await(noAnswer);
		assertEquals(BsmoRequestDownloaderImpl.ERROR_NO_RESPONSE, (int) noAnswer.errorCode);
		// With no response there is no HTTP status, so onError is expected to report status 0.
		assertEquals(0, (int) noAnswer.status);
	}
}
