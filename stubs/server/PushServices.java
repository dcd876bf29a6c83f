/*
 * Keeps every device, sent message and error log in memory in the one PushServices that register
 * makes, and runs each /push/ request under a lock on it, so requests are handled one at a time
 * and everything is lost when the server stops.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the push server (under /push/), kept in memory while the program runs:
 * - POST v2/sdk/devices: device login; finds the device by its token or udid, else issues a new token;
 * - POST|DELETE v2/sdk/devices/{token}/tags (JSON array), PATCH .../uservars (merged; also POST with
 *   X-HTTP-Method-Override: PATCH), POST .../heartbeat,
 *   POST .../locations (kept), GET .../messages (answers and empties the device's queue, {"msgs":[…]});
 * - POST v2/sdk/stats/messageclicks ({"nid","token"}), POST v2/sdk/errorlogs (kept);
 * - GET regeocoding?l=lat,lng: an address made from the position;
 * - POST send/{token}: queues the message content sent (JSON object; a nid is given if it has none) for the device;
 * - GET richmedia/{nid}: a page made from the message sent with that nid;
 * - GET devices: every device with its token, tags, user variables, clicks, heartbeats and locations; GET errorlogs.
 */
public class PushServices {
	private final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
	private final Map<String, Map<String, Object>> sent = new LinkedHashMap<>();
	private final List<Object> errorLogs = new ArrayList<>();
	private int nextNid = 1;

	static void register(StubServer server) {
		PushServices push = new PushServices();
		server.http.createContext("/push/", exchange -> {
			String answer;
			synchronized (push) {
				answer = push.handle(exchange, exchange.getRequestURI().getPath().substring("/push/".length()));
			}
			if (answer == null) {
				StubServer.reply(exchange, 404, "{\"error\":\"not found\"}");
			} else {
				exchange.getResponseHeaders().set("Content-Type", answer.startsWith("<") ? "text/html; charset=utf-8"
						: "application/json; charset=utf-8");
				StubServer.reply(exchange, 200, answer);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private String handle(HttpExchange exchange, String path) throws IOException {
		String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		String method = override != null ? override : exchange.getRequestMethod();
		String[] parts = path.split("/");
		if (path.equals("devices")) {
			return Json.write(devices);
		}
		if (path.equals("errorlogs")) {
			return Json.write(errorLogs);
		}
		if (path.equals("regeocoding")) {
			String[] latlng = exchange.getRequestURI().getQuery().replaceAll(".*\\bl=([^&]*).*", "$1").split(",");
			double lat = Double.parseDouble(latlng[0]), lng = Double.parseDouble(latlng[1]);
			// Unlike a real reverse geocoder, the address names no place: it is the position
			// itself plus a grid made from floor(coordinate × 10). For example, lat 31.23 and lng
			// 121.47 give grid 312-1214.
			String address = String.format("%.3f°%s %.3f°%s, grid %d-%d", Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lng),
					lng < 0 ? "W" : "E", (int) Math.floor(lat * 10), (int) Math.floor(lng * 10));
			return "{\"queryLocation\":[" + lat + "," + lng + "],\"address\":" + Json.write(address) + "}";
		}
		if (parts.length == 2 && parts[0].equals("richmedia") && sent.containsKey(parts[1])) {
			Map<String, Object> message = sent.get(parts[1]);
			return "<html><body><h1>Message " + parts[1] + "</h1><p>" + message.get("body") + "</p></body></html>";
		}
		if (parts.length == 2 && parts[0].equals("send") && devices.containsKey(parts[1]) && method.equals("POST")) {
			Map<String, Object> content = (Map<String, Object>) Json.read(StubServer.body(exchange));
			if (!content.containsKey("com_pushyun_nid")) {
				content.put("com_pushyun_nid", "n" + nextNid++);
			}
			Map<String, Object> device = devices.get(parts[1]);
			Map<String, Object> message = new LinkedHashMap<>();
			message.put("appKey", device.get("appKey"));
			message.put("content", content);
			((List<Object>) device.get("queue")).add(message);
			sent.put(String.valueOf(content.get("com_pushyun_nid")), content);
			return Json.write(message);
		}
		if (path.equals("v2/sdk/devices") && method.equals("POST")) {
			return login((Map<String, Object>) Json.read(StubServer.body(exchange)));
		}
		if (path.equals("v2/sdk/stats/messageclicks") && method.equals("POST")) {
			Map<String, Object> click = (Map<String, Object>) Json.read(StubServer.body(exchange));
			Map<String, Object> device = devices.get(String.valueOf(click.get("token")));
			if (device == null) {
				return null;
			}
			((List<Object>) device.get("clicks")).add(click.get("nid"));
			return "{}";
		}
		if (path.equals("v2/sdk/errorlogs") && method.equals("POST")) {
			errorLogs.addAll((List<Object>) Json.read(StubServer.body(exchange)));
			return "{}";
		}
		if (parts.length != 5 || !path.startsWith("v2/sdk/devices/") || !devices.containsKey(parts[3])) {
			return null;
		}
		Map<String, Object> device = devices.get(parts[3]);
		String what = method + " " + parts[4];
		if (what.equals("POST tags") || what.equals("DELETE tags")) {
			LinkedHashSet<Object> tags = new LinkedHashSet<>((List<Object>) device.get("tags"));
			List<Object> sentTags = (List<Object>) Json.read(StubServer.body(exchange));
			if (method.equals("POST")) {
				tags.addAll(sentTags);
			} else {
				tags.removeAll(sentTags);
			}
			device.put("tags", new ArrayList<>(tags));
		} else if (what.equals("PATCH uservars")) {
			((Map<String, Object>) device.get("userVars")).putAll((Map<String, Object>) Json.read(StubServer.body(exchange)));
		} else if (what.equals("POST heartbeat")) {
			device.put("heartbeats", ((Integer) device.get("heartbeats")) + 1);
		} else if (what.equals("POST locations")) {
			Map<String, Object> upload = (Map<String, Object>) Json.read(StubServer.body(exchange));
			((List<Object>) device.get("locations")).addAll((List<Object>) upload.get("locations"));
		} else if (what.equals("GET messages")) {
			List<Object> queue = (List<Object>) device.get("queue");
			String answer = "{\"msgs\":" + Json.write(queue) + "}";
			queue.clear();
			return answer;
		} else {
			return null;
		}
		return "{}";
	}

	private String login(Map<String, Object> params) {
		String token = String.valueOf(params.get("token"));
		Map<String, Object> device = devices.get(token);
		for (Map<String, Object> known : devices.values()) {
			if (device == null && known.get("udid").equals(params.get("udid"))) {
				device = known;
			}
		}
		boolean isNew = device == null;
		if (isNew) {
			device = new LinkedHashMap<>();
			device.put("token", UUID.randomUUID().toString().replace("-", ""));
			device.put("udid", params.get("udid"));
			device.put("tags", new ArrayList<>());
			device.put("userVars", new LinkedHashMap<>());
			device.put("clicks", new ArrayList<>());
			device.put("heartbeats", 0);
			device.put("locations", new ArrayList<>());
			device.put("queue", new ArrayList<>());
			devices.put((String) device.get("token"), device);
		}
		for (String key : new String[] { "appKey", "appVersion", "packageName", "service" }) {
			device.put(key, params.get(key));
		}
		return "{\"token\":" + Json.write(device.get("token")) + ",\"isNew\":" + isNew + ",\"userVars\":"
				+ Json.write(device.get("userVars")) + ",\"tags\":" + Json.write(device.get("tags")) + "}";
	}

	/** The little JSON that the push server reads and writes: objects, arrays, strings, numbers, true/false/null. */
	static final class Json {
		private final String text;
		private int pos;

		private Json(String text) {
			this.text = text;
		}

		static Object read(String text) {
			return new Json(text).value();
		}

		private char next() {
			while (Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
			return text.charAt(pos);
		}

		private Object value() {
			char c = next();
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				pos++;
				while (next() != '}') {
					String key = (String) value();
					next();
					pos++; // ':'
					map.put(key, value());
					if (next() == ',') {
						pos++;
					}
				}
				pos++;
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				pos++;
				while (next() != ']') {
					list.add(value());
					if (next() == ',') {
						pos++;
					}
				}
				pos++;
				return list;
			}
			if (c == '"') {
				StringBuilder s = new StringBuilder();
				for (pos++; text.charAt(pos) != '"'; pos++) {
					char ch = text.charAt(pos);
					if (ch == '\\') {
						ch = text.charAt(++pos);
						if (ch == 'u') {
							ch = (char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16);
							pos += 4;
						} else {
							ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch;
						}
					}
					s.append(ch);
				}
				pos++;
				return s.toString();
			}
			int start = pos;
			while (pos < text.length() && ",}] \n\r\t".indexOf(text.charAt(pos)) < 0) {
				pos++;
			}
			String word = text.substring(start, pos);
			if (word.equals("true") || word.equals("false")) {
				return Boolean.valueOf(word);
			}
			return word.equals("null") ? null : word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
		}

		@SuppressWarnings("unchecked")
		static String write(Object value) {
			if (value instanceof Map) {
				StringBuilder s = new StringBuilder("{");
				for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
					s.append(s.length() > 1 ? "," : "").append(write(entry.getKey())).append(':').append(write(entry.getValue()));
				}
				return s.append('}').toString();
			}
			if (value instanceof List) {
				StringBuilder s = new StringBuilder("[");
				for (Object item : (List<Object>) value) {
					s.append(s.length() > 1 ? "," : "").append(write(item));
				}
				return s.append(']').toString();
			}
			if (value instanceof String) {
				StringBuilder s = new StringBuilder("\"");
				for (char ch : ((String) value).toCharArray()) {
					if (ch == '"' || ch == '\\') {
						s.append('\\').append(ch);
					} else if (ch < 0x20) {
						s.append(String.format("\\u%04x", (int) ch));
					} else {
						s.append(ch);
					}
				}
				return s.append('"').toString();
			}
			return String.valueOf(value);
		}
	}
}
