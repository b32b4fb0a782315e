/*
 * Serves each TLS connection on a daemon thread: it reads headers and a Content-Length body,
 * merges query and form parameters, parses the OAuth header and routes by path. A request token
 * leads to a verifier, the verifier to an access token prefixed with the user id, and that token
 * to the /1.1 calls. Tokens and statuses stay in static collections for the life of the JVM.
 */
package com.talvetix.backend;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for Twitter (https://api.twitter.com, reached through stubs/hosts) on 127.0.0.1 port 443:
 * OAuth 1.0a request token, sign-in page, access token, and the REST calls account/verify_credentials
 * and statuses/update. Its certificate (CN and SAN api.twitter.com) is in twitter/server.p12; clients
 * trust it through twitter/trust.p12 (javax.net.ssl.trustStore). One account signs in, @SCREEN_NAME.
 * While the system property DOWN is set, connections are closed unanswered: the service can't be reached.
 */
public class TwitterServer {
	static final File DIR = new File("stubs/backend/twitter");
	static final String STARTED = "com.talvetix.backend.twitter.started";
	public static final String DOWN = "com.talvetix.backend.twitter.down";
	static final char[] PASSWORD = "standin".toCharArray();
	static final String USER_ID = "1001";
	static final String SCREEN_NAME = "witf_listener";

	/** request token -> its secret, callback and, once signed in, verifier */
	static final Map<String, String[]> requestTokens = new ConcurrentHashMap<String, String[]>();
	/** access token -> its secret */
	static final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
	static final List<String> statuses = new CopyOnWriteArrayList<String>();
	static final SecureRandom random = new SecureRandom();

	public static synchronized void start() throws Exception {
		if (System.getProperty(STARTED) != null)
			return;
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(DIR, "server.p12"))) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		final ServerSocket server = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
		BackendServer.daemon(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket client = server.accept();
						BackendServer.daemon(new Runnable() {
							public void run() {
								serve(client);
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		});
		System.setProperty(STARTED, "true");
	}

	static void serve(Socket client) {
		try (Socket s = client) {
			if (System.getProperty(DOWN) != null)
				return;
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String requestLine = BackendServer.readLine(in);
			if (requestLine == null || requestLine.split(" ").length < 2)
				return;
			Map<String, String> headers = new HashMap<String, String>();
			for (String h = BackendServer.readLine(in); h != null && h.length() > 0; h = BackendServer.readLine(in)) {
				int c = h.indexOf(':');
				if (c > 0)
					headers.put(h.substring(0, c).trim().toLowerCase(Locale.US), h.substring(c + 1).trim());
			}
			byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
			for (int n = 0, r; n < body.length && (r = in.read(body, n, body.length - n)) > 0; n += r)
				;
			String target = requestLine.split(" ")[1];
			int q = target.indexOf('?');
			Map<String, String> p = BackendServer.params(q < 0 ? "" : target.substring(q + 1));
			p.putAll(BackendServer.params(new String(body, StandardCharsets.UTF_8)));
			route(out, q < 0 ? target : target.substring(0, q), p, oauth(headers.get("authorization")));
		} catch (IOException e) {
			// the client went away
		}
	}

	static void route(OutputStream out, String path, Map<String, String> p, Map<String, String> oauth) throws IOException {
		String token = oauth.get("oauth_token");
		// Neither the consumer key nor oauth_signature is checked anywhere in this stub, unlike
		// Twitter, which rejects a request whose signature does not verify.
		if (path.equals("/oauth/request_token") && oauth.containsKey("oauth_callback")) {
			String t = newToken("r"), secret = newToken("");
			requestTokens.put(t, new String[] { secret, oauth.get("oauth_callback"), null });
			respond(out, "200 OK", "text/html", "oauth_token=" + t + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true", null);
		} else if (path.equals("/oauth/authorize") && requestTokens.containsKey(p.get("oauth_token"))) {
			// The sign-in page: the account signs in at once and goes back to the callback
			String t = p.get("oauth_token");
			String[] pending = requestTokens.get(t);
			pending[2] = newToken("");
			String to = pending[1] + (pending[1].contains("?") ? "&" : "?") + "oauth_token=" + t + "&oauth_verifier=" + pending[2];
			respond(out, "302 Found", "text/html", "<a href=\"" + to + "\">Back to the app</a>", "Location: " + to);
		} else if (path.equals("/oauth/access_token") && token != null && requestTokens.containsKey(token)
				&& oauth.get("oauth_verifier") != null && oauth.get("oauth_verifier").equals(requestTokens.get(token)[2])) {
			requestTokens.remove(token);
			String t = USER_ID + "-" + newToken(""), secret = newToken("");
			accessTokens.put(t, secret);
			respond(out, "200 OK", "text/html", "oauth_token=" + t + "&oauth_token_secret=" + secret + "&user_id=" + USER_ID
					+ "&screen_name=" + SCREEN_NAME, null);
		} else if (path.startsWith("/1.1/") && (token == null || !accessTokens.containsKey(token))) {
			respond(out, "401 Unauthorized", "application/json", "{\"errors\":[{\"message\":\"Invalid or expired token\",\"code\":89}]}", null);
		} else if (path.equals("/1.1/account/verify_credentials.json")) {
			respond(out, "200 OK", "application/json", user(), null);
		} else if (path.equals("/1.1/statuses/update.json") && p.containsKey("status")) {
			statuses.add(p.get("status"));
			// The id is the number of statuses posted since the JVM started, and any status is
			// accepted whatever its length or repetition, unlike Twitter, which issues its own
			// large ids and refuses overlong or duplicate statuses.
			respond(out, "200 OK", "application/json", "{\"id\":" + statuses.size() + ",\"id_str\":\"" + statuses.size() + "\",\"text\":\""
					+ BackendServer.jsonEscape(p.get("status")).replace("\n", "\\n").replace("\r", "\\r") + "\",\"user\":" + user() + "}", null);
		} else if (path.startsWith("/oauth/")) {
			respond(out, "401 Unauthorized", "text/plain", "Invalid request token", null);
		} else {
			respond(out, "404 Not Found", "application/json", "{\"errors\":[{\"message\":\"Sorry, that page does not exist\",\"code\":34}]}", null);
		}
	}

	static String user() {
		return "{\"id\":" + USER_ID + ",\"id_str\":\"" + USER_ID + "\",\"name\":\"WITF Listener\",\"screen_name\":\"" + SCREEN_NAME + "\"}";
	}

	static String newToken(String prefix) {
		return prefix + new java.math.BigInteger(80, random).toString(36);
	}

	/** The oauth_* pairs of an Authorization: OAuth header (values percent-encoded and quoted). */
	static Map<String, String> oauth(String header) {
		Map<String, String> pairs = new HashMap<String, String>();
		if (header == null || !header.startsWith("OAuth "))
			return pairs;
		for (String pair : header.substring(6).split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				pairs.put(pair.substring(0, eq).trim(), URLDecoder.decode(pair.substring(eq + 1).trim().replace("\"", ""), StandardCharsets.UTF_8));
		}
		return pairs;
	}

	static void respond(OutputStream out, String status, String type, String body, String header) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "; charset=utf-8\r\nContent-Length: " + b.length + "\r\n"
				+ (header == null ? "" : header + "\r\n") + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(b);
		out.flush();
	}
}
