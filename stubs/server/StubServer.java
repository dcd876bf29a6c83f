package server;

import com.sun.net.httpserver.HttpExchange;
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
import java.util.Map;

/**
 * Stand-in for the HTTP services that can't be had here, all on this machine in one program: the update server
 * and the other services that each area registers below. It answers from what it is sent and from the files in
 * its data folder. Start: java -cp target/classes server.StubServer [port] [data folder].
 */
public class StubServer {
	public static final int PORT = 18080;

	public final HttpServer http;
	public final File data;

	private StubServer(HttpServer http, File data) {
		this.http = http;
		this.data = data;
	}

	public static StubServer start(int port, File data) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		StubServer server = new StubServer(http, data);
		// update server: the version file and the APK, from <data>/update/
		http.createContext("/update/", exchange -> server.serveFile(exchange, "/update/"));

		AnalyticsServices.register(server);
		PayServices.register(server);
		PushServices.register(server);
		SocialServices.register(server);

		http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	void serveFile(HttpExchange exchange, String prefix) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(prefix.length());
		File file = new File(new File(data, prefix), name);
		if (name.isEmpty() || name.contains("..") || !file.isFile()) {
			reply(exchange, 404, "not found");
			return;
		}
		reply(exchange, 200, Files.readAllBytes(file.toPath()));
	}

	public static String body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	public static void reply(HttpExchange exchange, int status, String text) throws IOException {
		reply(exchange, status, text.getBytes(StandardCharsets.UTF_8));
	}

	public static void reply(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Adds the fields of form-encoded text (a query or a body) to the map. */
	public static void form(String text, Map<String, String> params) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
		start(port, data);
		System.out.println("server stand-in on http://localhost:" + port + "/, data " + data);
	}
}
