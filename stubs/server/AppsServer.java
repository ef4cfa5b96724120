/*
 * Replacement for the app's backend (R.string.baseurl), which can't be had here: a small server on
 * the JDK's HTTP server that answers from its data folder and what it is sent.
 * Run: java stubs/server/AppsServer.java [port] [data folder]   (8080 and stubs/server/apps)
 * An app's folder <data>/<id> holds app.json, promo.html and users.properties (email=password).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class AppsServer {

	/** The addresses that /mailinglist was sent. */
	public static final List<String> mailingList = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(args.length > 1 ? args[1] : "stubs/server/apps"));
	}

	public static HttpServer start(int port, File data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> answer(exchange, data));
		server.start();
		System.out.println("AppsServer on http://localhost:" + port + " from " + data);
		return server;
	}

	private static void answer(HttpExchange exchange, File data) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		Map<String, String> params = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + params);
		String action = path.length > 3 ? path[3] : "";
		File app = new File(data, path.length > 2 ? path[2] : "");
		byte[] body = null;
		String type = "application/json";
		if (path.length == 3 && path[1].equals("files")) {
			body = read(app);
			type = "image/png";
		} else if (path.length == 2 && path[1].equals("mailinglist")) {
			mailingList.add(params.get("email"));
			body = json("result", "ok");
		} else if (path.length > 2 && path[1].equals("app")) {
			switch (action) {
			case "":
				body = read(new File(app, "app.json"));
				break;
			case "device":
				body = json("id", id(app.getName() + ":" + params.get("device")));
				break;
			case "login":
				Properties users = new Properties();
				if (new File(app, "users.properties").exists())
					users.load(new FileReader(new File(app, "users.properties")));
				String password = users.getProperty(String.valueOf(params.get("email")));
				body = json("result", password != null && password.equals(params.get("password")) ? "ok" : "error");
				break;
			case "logout":
				body = json("result", "ok");
				break;
			case "promo":
				byte[] promo = read(new File(app, "promo.html"));
				body = json("message", promo == null ? "" : new String(promo, StandardCharsets.UTF_8));
				break;
			case "facebook":
				// The real backend reads the profile from Facebook with the token.
				body = ("{\"user_profile\":" + new String(json("id", id(String.valueOf(params.get("token")))), StandardCharsets.UTF_8) + "}").getBytes(StandardCharsets.UTF_8);
				break;
			}
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
	}

	private static byte[] read(File file) throws IOException {
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	private static String id(String text) {
		return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString();
	}

	/** A JSON object of one string value. */
	private static byte[] json(String key, String value) {
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : value.toCharArray())
			quoted.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return ("{\"" + key + "\":" + quoted + "\"}").getBytes(StandardCharsets.UTF_8);
	}
}
