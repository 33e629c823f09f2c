/*
 * Stand-in for the Dranobex web service's REST API (the real service cannot be had here).
 * A small HTTP server on the JDK's com.sun.net.httpserver, on a free port of 127.0.0.1, that
 * serves the paths the SDK's requests use. Its users, banned words and ads come from the data
 * files in stubs/data/; every answer is computed from the request.
 * Point the SDK at it with the system property dranobex.api.url = baseUrl().
 */
package com.tallerex.dranobex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DranobexApiStub implements HttpHandler {
	private static final File DATA = new File("stubs/data");

	private final HttpServer server;
	private final Map<String, String[]> usersByToken = new HashMap<String, String[]>();
	private final List<String> bannedWords;
	private final Map<String, String[]> ads = new HashMap<String, String[]>();
	private final File uploadDir;

	/** the option each user registered app use with, by user id */
	public final Map<String, String> appUseOptions = new ConcurrentHashMap<String, String>();
	/** the last form each endpoint received, by its name (person, appuse, avatar, inspection, install, ad, image) */
	public final Map<String, Map<String, String>> lastForms = new ConcurrentHashMap<String, Map<String, String>>();

	public DranobexApiStub() throws IOException {
		for (String line : Files.readAllLines(new File(DATA, "users.tsv").toPath())) {
			String[] f = line.split("\t");
			usersByToken.put(f[0], new String[] { f[1], f[2] });
		}
		bannedWords = Files.readAllLines(new File(DATA, "banned-words.txt").toPath());
		for (String line : Files.readAllLines(new File(DATA, "ads.tsv").toPath())) {
			String[] f = line.split("\t");
			ads.put(f[0], new String[] { f[1], f[2] });
		}
		uploadDir = Files.createTempDirectory("dranobex-uploads").toFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> form = parseForm(ex);
			String path = ex.getRequestURI().getPath();
			String[] user = usersByToken.get(form.get("accessToken"));
			String name = endpoint(path);
			if (name != null) {
				lastForms.put(name, form);
			}
			if ("person".equals(name)) {
				if (user == null) {
					send(ex, 401, new JSONObject().put("error", "invalid access token"));
				} else {
					send(ex, 200, new JSONObject().put("entry", new JSONObject().put("id", user[0]).put("nickname", user[1])));
				}
			} else if ("appuse".equals(name)) {
				if (user == null) {
					send(ex, 401, new JSONObject().put("error", "invalid access token"));
				} else {
					String option = form.containsKey("option") ? form.get("option") : "";
					appUseOptions.put(user[0], option);
					send(ex, 200, new JSONObject().put("entry", new JSONObject().put("userId", user[0]).put("option", option)));
				}
			} else if ("avatar".equals(name)) {
				String userId = path.substring("/rest/wapi/avatar/".length()).replace("/", "");
				String type = form.containsKey("type") ? form.get("type") : "full";
				String size = form.containsKey("size") ? form.get("size") : "middle";
				String dbl = "1".equals(form.get("double")) ? "1" : "0";
				JSONObject avatar = new JSONObject().put("userId", userId).put("type", type).put("size", size).put("double", dbl)
						.put("url", baseUrl() + "image/avatar/" + userId + "/" + type + "_" + size + ("1".equals(dbl) ? "@2x" : "") + ".png");
				send(ex, 200, new JSONObject().put("itemsPerPage", 1).put("startIndex", 0).put("totalResults", 1)
						.put("entry", new JSONArray().put(avatar)));
			} else if ("inspection".equals(name)) {
				if (!form.containsKey("key")) {
					send(ex, 400, new JSONObject().put("error", "key is missing"));
				} else {
					String text = form.containsKey("text") ? form.get("text").toLowerCase() : "";
					boolean passes = true;
					for (String word : bannedWords) {
						if (word.length() > 0 && text.contains(word)) {
							passes = false;
						}
					}
					send(ex, 200, new JSONObject().put("result", passes));
				}
			} else if ("install".equals(name)) {
				send(ex, 200, new JSONObject().put("entry", new JSONObject().put("installKey", UUID.randomUUID().toString())));
			} else if ("ad".equals(name)) {
				String[] ad = ads.get(form.get("bannerTypeKey"));
				if (ad == null) {
					send(ex, 404, new JSONObject().put("error", "no such banner"));
				} else {
					send(ex, 200, new JSONObject().put("entry", new JSONObject().put("html", ad[0]).put("linkUrl", ad[1])));
				}
			} else if ("image".equals(name)) {
				if (!form.containsKey("image") || !form.containsKey("memberId")) {
					send(ex, 400, new JSONObject().put("error", "image or memberId is missing"));
				} else {
					byte[] image = Base64.getDecoder().decode(form.get("image"));
					File stored = new File(uploadDir, form.get("memberId") + "-" + UUID.randomUUID() + ".jpg");
					Files.write(stored.toPath(), image);
					send(ex, 200, new JSONObject().put("entry", new JSONObject().put("name", stored.getName()).put("size", image.length)));
				}
			} else {
				send(ex, 404, new JSONObject().put("error", "no such path " + path));
			}
		} catch (Exception e) {
			send(ex, 500, JSONObject.quote(String.valueOf(e)));
		}
	}

	private static String endpoint(String path) {
		if (path.matches("/rest/wapi/person/@me/@(self|basic|additional)/")) {
			return "person";
		}
		for (String name : new String[] { "appuse", "avatar", "inspection", "install", "ad", "image" }) {
			if (path.startsWith("/rest/wapi/" + name + "/")) {
				return name;
			}
		}
		return null;
	}

	private static Map<String, String> parseForm(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) > 0;) {
			body.write(chunk, 0, n);
		}
		String query = ex.getRequestURI().getRawQuery();
		String text = body.toString("UTF-8") + (query == null ? "" : "&" + query);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void send(HttpExchange ex, int status, Object json) throws IOException {
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
