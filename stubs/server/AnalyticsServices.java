package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the analytics collector and for Google's reverse geocoding API, part of the server stand-in.
 * The collector (POST /ae/collect) keeps and prints each upload's body and answers 200. The geocoder
 * (GET /geocode/json?latlng=lat,lng) answers, in Google's JSON shape, an address made from the coordinates sent.
 */
public class AnalyticsServices {
	/** The bodies the collector got, oldest first. */
	public static final List<String> uploads = Collections.synchronizedList(new ArrayList<String>());

	static void register(StubServer server) {
		uploads.clear();
		server.http.createContext("/ae/collect", exchange -> {
			String body = StubServer.body(exchange);
			uploads.add(body);
			System.out.println("collector got: " + body);
			StubServer.reply(exchange, 200, "");
		});
		server.http.createContext("/geocode/json", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String answer = "{\"status\": \"INVALID_REQUEST\", \"results\": []}";
			// The key and other parameters are ignored; Google refuses a request without a valid
			// key.
			for (String param : query == null ? new String[0] : query.split("&")) {
				String[] latlng = param.startsWith("latlng=") ? param.substring(7).split(",") : new String[0];
				if (latlng.length == 2) {
					double lat = Double.parseDouble(latlng[0]), lng = Double.parseDouble(latlng[1]);
					answer = String.format(Locale.ENGLISH, "{\"status\": \"OK\", \"results\": [{\"formatted_address\": "
							+ "\"%.4f %s, %.4f %s\"}]}", Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lng), lng < 0 ? "W" : "E");
				}
			}
			StubServer.reply(exchange, 200, answer);
		});
	}
}
