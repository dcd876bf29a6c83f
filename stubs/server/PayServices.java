/*
 * Keeps each lpsust, code and token in maps held in memory by the one PayServices that register
 * makes, so none outlives the server.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the stores' account and token services. Lenovo: /lenovo/login issues an lpsust for an account,
 * /lenovo/accountinfo answers the account that an lpsust was issued to. 360: /qihoo/authorize issues an
 * authorization code for an account, /qihoo/token turns a code into an access and a refresh token (once),
 * /qihoo/refresh turns a refresh token into new tokens, /qihoo/user answers the account of a valid access token.
 */
public class PayServices {
	private final Map<String, String[]> lpsust = new ConcurrentHashMap<>();
	private final Map<String, String[]> codes = new ConcurrentHashMap<>();
	private final Map<String, String[]> accessTokens = new ConcurrentHashMap<>();
	private final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>();

	static void register(StubServer server) {
		PayServices pay = new PayServices();
		server.http.createContext("/lenovo/", pay::lenovo);
		server.http.createContext("/qihoo/", pay::qihoo);
	}

	private void lenovo(HttpExchange exchange) throws IOException {
		Map<String, String> q = query(exchange);
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith("/login") && q.containsKey("accountId")) {
			String token = "lpsust-" + UUID.randomUUID();
			lpsust.put(token, new String[] { q.get("accountId"), q.get("userName") });
			StubServer.reply(exchange, 200, token);
		} else if (path.endsWith("/accountinfo") && lpsust.containsKey(q.getOrDefault("lpsust", ""))) {
			String[] account = lpsust.get(q.get("lpsust"));
			StubServer.reply(exchange, 200, "{\"AccountID\":\"" + account[0] + "\",\"Username\":\"" + account[1] + "\"}");
		} else {
			StubServer.reply(exchange, 404, "unknown");
		}
	}

	private void qihoo(HttpExchange exchange) throws IOException {
		Map<String, String> q = query(exchange);
		String path = exchange.getRequestURI().getPath();
		String[] account;
		if (path.endsWith("/authorize") && q.containsKey("user_id")) {
			String code = "code-" + UUID.randomUUID();
			codes.put(code, new String[] { q.get("user_id"), q.get("user_name") });
			StubServer.reply(exchange, 200, "{\"code\":\"" + code + "\"}");
		} else if (path.endsWith("/token") && (account = codes.remove(q.getOrDefault("code", ""))) != null) {
			StubServer.reply(exchange, 200, issue(account));
		} else if (path.endsWith("/refresh") && (account = refreshTokens.remove(q.getOrDefault("refresh_token", ""))) != null) {
			accessTokens.values().remove(account);
			StubServer.reply(exchange, 200, issue(account));
		} else if (path.endsWith("/user") && (account = accessTokens.get(q.getOrDefault("access_token", ""))) != null) {
			StubServer.reply(exchange, 200, "{\"id\":\"" + account[0] + "\",\"name\":\"" + account[1] + "\"}");
		} else {
			StubServer.reply(exchange, 400, "{\"error\":\"invalid request\"}");
		}
	}

	private String issue(String[] account) {
		String access = "access-" + UUID.randomUUID();
		String refresh = "refresh-" + UUID.randomUUID();
		accessTokens.put(access, account);
		refreshTokens.put(refresh, account);
		// expires_in always says 3600, but nothing here expires an access token: it stays valid
		// until a refresh for its account replaces it, whereas a real token service ends it after
		// that time.
		return "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh + "\",\"expires_in\":3600}";
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> q = new HashMap<>();
		StubServer.form(exchange.getRequestURI().getRawQuery(), q);
		return q;
	}
}
