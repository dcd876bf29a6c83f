/*
 * Answers the social engine, Weibo and Douban calls from the users file and from state kept in
 * memory. One handle method, synchronized on the instance, routes each prefix. It turns a thrown
 * Failure into that status and body, and any other runtime exception into a 500 error.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the social engine's server (/se/), the Weibo API (/weibo/2/) and Douban's sign-in (/douban/).
 * The platforms' users and their friends come from <data>/social/users.properties
 * (<platform>.<id>.name, .location, .friends=id,id); everything else is kept from what the app sends:
 * saved tokens, cloud users and their bound accounts, invitations, posts, Weibo statuses, Douban codes and
 * tokens.
 */
public class SocialServices {
	/** The services of the latest start, for the examples and tests to look at. */
	public static SocialServices last;

	public final Properties users = new Properties();
	/** provider:accountId -> access token the app sent. */
	public final Map<String, String> tokens = new HashMap<>();
	/** cloud token -> bound accounts (provider:accountId); userIds: cloud token -> user id. */
	public final Map<String, List<String>> bindings = new LinkedHashMap<>();
	public final Map<String, String> userIds = new HashMap<>();
	/** Published posts, invitations and Weibo statuses: each a map of what was sent. */
	public final List<Map<String, String>> posts = new ArrayList<>();
	public final List<Map<String, String>> invitations = new ArrayList<>();
	public final List<Map<String, String>> statuses = new ArrayList<>();
	/** Douban: code or refresh token -> user id. */
	private final Map<String, String> doubanGrants = new HashMap<>();
	private int serial;
	private String avatar;

	static void register(StubServer server) throws IOException {
		SocialServices services = new SocialServices();
		File file = new File(server.data, "social/users.properties");
		if (file.isFile()) {
			try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				services.users.load(in);
			}
		}
		last = services;
		server.http.createContext("/se/", exchange -> services.handle(exchange, "/se/"));
		server.http.createContext("/weibo/2/", exchange -> services.handle(exchange, "/weibo/2/"));
		server.http.createContext("/douban/service/auth2/", exchange -> services.handle(exchange, "/douban/"));
		// the users' avatars: one plain image for all
		services.avatar = "http://localhost:" + server.http.getAddress().getPort() + "/social/avatar.png";
		server.http.createContext("/social/", exchange -> server.serveFile(exchange, "/social/"));
	}

	private synchronized void handle(HttpExchange exchange, String prefix) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(prefix.length());
		Map<String, String> params = params(exchange);
		String token = exchange.getRequestHeaders().getFirst("token");
		String[] part = path.split("/");
		String answer;
		try {
			answer = prefix.equals("/se/") ? social(path, part, params, token)
					: prefix.equals("/weibo/2/") ? weibo(path, params) : douban(exchange, path, params);
		} catch (Failure f) {
			StubServer.reply(exchange, f.status, f.body);
			return;
		} catch (RuntimeException e) {
			StubServer.reply(exchange, 500, error(500, String.valueOf(e)));
			return;
		}
		if (answer != null) {
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			StubServer.reply(exchange, 200, answer);
		}
	}

	private String social(String path, String[] part, Map<String, String> params, String token) {
		if (path.startsWith("saveToken/")) {
			tokens.put(part[1] + ":" + part[2], params.get("accessToken"));
			return ok(user(part[1], part[2]));
		}
		if (path.startsWith("connectWithToken/")) {
			String account = part[1] + ":" + part[2];
			tokens.put(account, params.get("accessToken"));
			String cloud = bindings.containsKey(token) ? token : owner(account);
			if (cloud == null) {
				cloud = "sc-" + (++serial);
				bindings.put(cloud, new ArrayList<>());
				userIds.put(cloud, "user-" + serial);
			}
			if (!bindings.get(cloud).contains(account)) {
				bindings.get(cloud).add(account);
			}
			return ok("{\"account\":" + user(part[1], part[2]) + ",\"token\":" + q(cloud) + ",\"userId\":"
					+ q(userIds.get(cloud)) + "}");
		}
		if (path.equals("accounts")) {
			return ok(users(cloudUser(token)));
		}
		if (path.equals("disconnect")) {
			if (!cloudUser(token).remove(params.get("provider") + ":" + params.get("accountId"))) {
				throw new Failure(404, error(404, "account not bound"));
			}
			return ok(users(bindings.get(token)));
		}
		if (path.startsWith("friends/") || path.startsWith("public/friends/") || path.startsWith("bilateralFriends/")) {
			String provider = part[part.length - 2];
			String id = part[part.length - 1];
			authorised(provider + ":" + id);
			List<String> friends = new ArrayList<>();
			for (String friend : users.getProperty(provider + "." + id + ".friends", "").split(",")) {
				boolean inApp = owner(provider + ":" + friend) != null;
				// bilateral friends: inApp=true or false in place of the scope
				String scope = params.containsKey("inApp") ? (Boolean.parseBoolean(params.get("inApp")) ? "in" : "notIn")
						: params.getOrDefault("scope", "all");
				if (!friend.isEmpty() && (scope.equals("all") || scope.equals("in") == inApp)) {
					friends.add(provider + ":" + friend);
				}
			}
			int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
			int limit = Integer.parseInt(params.getOrDefault("limit", "500"));
			return ok(users(friends.subList(Math.min(offset, friends.size()), Math.min(offset + limit, friends.size()))));
		}
		if (path.startsWith("public/invite/")) {
			authorised(part[2] + ":" + part[3]);
			Map<String, String> invitation = new LinkedHashMap<>(params);
			invitation.put("provider", part[2]);
			invitation.put("accountId", part[3]);
			invitations.add(invitation);
			return ok(json(invitation));
		}
		if (path.equals("public/publish") || path.equals("public/publish/img")) {
			Matcher m = Pattern.compile("\"provider\":\"([^\"]*)\",\"accountId\":\"([^\"]*)\"")
					.matcher(params.getOrDefault("accounts", ""));
			List<String> published = new ArrayList<>();
			while (m.find()) {
				authorised(m.group(1) + ":" + m.group(2));
				Map<String, String> post = new LinkedHashMap<>(params);
				post.remove("accounts");
				post.put("provider", m.group(1));
				post.put("accountId", m.group(2));
				posts.add(post);
				published.add(json(post));
			}
			if (published.isEmpty()) {
				throw new Failure(400, error(400, "no accounts"));
			}
			return ok("[" + String.join(",", published) + "]");
		}
		throw new Failure(404, error(404, "not found: " + path));
	}

	private String weibo(String path, Map<String, String> params) {
		// users/show.json and friendships/friends.json read no access_token here, though the Weibo
		// API requires one. The user comes only from the users file, and an unknown uid gives 400
		// with error code 20003.
		if (path.equals("users/show.json")) {
			return weiboUser(params.get("uid"));
		}
		if (path.equals("friendships/friends.json")) {
			List<String> friends = new ArrayList<>();
			for (String friend : users.getProperty("weibo." + params.get("uid") + ".friends", "").split(",")) {
				if (!friend.isEmpty()) {
					friends.add(weiboUser(friend));
				}
			}
			return "{\"users\":[" + String.join(",", friends) + "]}";
		}
		if (path.equals("statuses/update.json") || path.equals("statuses/upload.json")) {
			// Unlike the Weibo API, which checks the access token, any non-empty access_token is
			// taken here. Only an empty or missing one gives 403 with error code 21332.
			if (params.getOrDefault("access_token", "").isEmpty()) {
				throw new Failure(403, "{\"error\":\"invalid_access_token\",\"error_code\":21332}");
			}
			Map<String, String> status = new LinkedHashMap<>(params);
			status.put("id", String.valueOf(++serial));
			statuses.add(status);
			return json(status);
		}
		throw new Failure(404, "{\"error\":\"not found\",\"error_code\":10014}");
	}

	private String weiboUser(String uid) {
		String name = users.getProperty("weibo." + uid + ".name");
		if (name == null) {
			throw new Failure(400, "{\"error\":\"User does not exists!\",\"error_code\":20003}");
		}
		return "{\"id\":" + uid + ",\"name\":" + q(name) + ",\"location\":" + q(users.getProperty("weibo." + uid
				+ ".location", "")) + ",\"description\":\"\",\"gender\":\"n\",\"avatar_large\":" + q(avatar) + "}";
	}

	/** Douban: the sign-in page, the user's login there (issues a code and redirects) and the token service. */
	private String douban(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		// The sign-in form asks only for a user name, with no password, unlike Douban's. The login
		// step then takes any user that the users file names under douban.<id>.name.
		if (path.equals("service/auth2/auth")) {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			StubServer.reply(exchange, 200, "<form action=\"login\"><input name=\"user\"><input type=\"hidden\" "
					+ "name=\"redirect_uri\" value=\"" + params.get("redirect_uri") + "\"><input type=\"submit\"></form>");
			return null;
		}
		if (path.equals("service/auth2/login")) {
			if (users.getProperty("douban." + params.get("user") + ".name") == null) {
				throw new Failure(403, "unknown user");
			}
			String code = "code" + (++serial);
			doubanGrants.put(code, params.get("user"));
			exchange.getResponseHeaders().set("Location", params.get("redirect_uri") + "?code=" + code);
			StubServer.reply(exchange, 302, "");
			return null;
		}
		if (path.equals("service/auth2/token")) {
			// No client id or secret is read at the token step. The grant only has to be a code or
			// refresh token issued here, and removing it means each one works once.
			String grant = "refresh_token".equals(params.get("grant_type")) ? params.get("refresh_token") : params.get("code");
			String user = doubanGrants.remove(grant);
			if (user == null) {
				throw new Failure(400, "{\"msg\":\"invalid grant\",\"code\":113}");
			}
			String refresh = "refresh" + (++serial);
			doubanGrants.put(refresh, user);
			// The access token returned is never checked anywhere here and never expires, whatever
			// expires_in says.
			return "{\"access_token\":\"douban-token" + serial + "\",\"expires_in\":3600,\"refresh_token\":"
					+ q(refresh) + ",\"douban_user_id\":" + q(user) + "}";
		}
		throw new Failure(404, "not found");
	}

	private void authorised(String account) {
		if (!tokens.containsKey(account)) {
			throw new Failure(403, error(403, "account not authorised: " + account));
		}
	}

	private List<String> cloudUser(String token) {
		if (!bindings.containsKey(token)) {
			throw new Failure(401, error(401, "invalid token"));
		}
		return bindings.get(token);
	}

	private String owner(String account) {
		for (Map.Entry<String, List<String>> user : bindings.entrySet()) {
			if (user.getValue().contains(account)) {
				return user.getKey();
			}
		}
		return null;
	}

	/** A platform account in the shape of the app's UserInfo. */
	private String user(String provider, String id) {
		String cloud = owner(provider + ":" + id);
		return "{\"provider\":" + q(provider) + ",\"id\":" + q(id) + ",\"nickName\":"
				+ q(users.getProperty(provider + "." + id + ".name", id)) + ",\"userId\":"
				+ q(cloud == null ? null : userIds.get(cloud)) + ",\"active\":" + (cloud != null) + "}";
	}

	private String users(List<String> accounts) {
		List<String> list = new ArrayList<>();
		for (String account : accounts) {
			list.add(user(account.substring(0, account.indexOf(':')), account.substring(account.indexOf(':') + 1)));
		}
		return "[" + String.join(",", list) + "]";
	}

	private static String ok(String data) {
		return "{\"code\":\"200\",\"message\":\"OK\",\"data\":" + data + "}";
	}

	private static String error(int code, String message) {
		return "{\"code\":\"" + code + "\",\"message\":" + q(message) + "}";
	}

	private static String json(Map<String, String> map) {
		List<String> fields = new ArrayList<>();
		for (Map.Entry<String, String> e : map.entrySet()) {
			fields.add(q(e.getKey()) + ":" + q(e.getValue()));
		}
		return "{" + String.join(",", fields) + "}";
	}

	private static String q(String text) {
		if (text == null) {
			return "null";
		}
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	/** The query and the body's fields: form-encoded, or multipart (a file part keeps its size in bytes). */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		StubServer.form(exchange.getRequestURI().getRawQuery(), params);
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/")) {
			String text = new String(body, StandardCharsets.ISO_8859_1);
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
			for (String piece : text.split(Pattern.quote(boundary))) {
				int split = piece.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(piece);
				if (split < 0 || !name.find()) {
					continue;
				}
				String value = piece.substring(split + 4, piece.length() - 2);
				params.put(name.group(1), piece.substring(0, split).contains("filename=") ? value.length() + " bytes"
						: new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		} else {
			StubServer.form(new String(body, StandardCharsets.UTF_8), params);
		}
		return params;
	}

	private static class Failure extends RuntimeException {
		final int status;
		final String body;

		Failure(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}
}
