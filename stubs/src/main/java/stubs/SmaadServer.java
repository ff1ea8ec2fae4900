/*
 * STAND-IN: a plain stand-in for the SMAAD ad server (http://ad.smaad.jp), which can't be reached
 * here. It is not the real service: it answers on a free loopback port, and start() points the JVM's
 * http.proxyHost/http.proxyPort at it, so the SDK's URLs stay as they are.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmaadServer {
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final Set<String> converted = ConcurrentHashMap.newKeySet();
	private HttpServer server;

	/** Starts on a free loopback port and points http.proxyHost/http.proxyPort at it. */
	public SmaadServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
		return this;
	}

	/** Stops the server and clears the proxy properties. */
	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The request URIs received so far, as sent. */
	public List<String> getRequests() {
		return new ArrayList<String>(requests);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String uri = exchange.getRequestURI().toString();
		requests.add(uri);
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		String body;
		if (path.equals("/ping/referrer")) {
			converted.add(String.valueOf(query.get("mi")));
			body = "";
		} else if (path.equals("/ping/didconversion")) {
			body = converted.contains(query.get("mi")) ? "1" : "0";
		} else if (path.equals("/api/natural_inflow/inflowCheck.php")) {
			body = converted.contains(query.get("uid")) ? "1" : "0";
		} else if (path.equals("/ltvFromAppli.php")) {
			body = "withdrawal".equals(query.get("report")) ? "2" : "1";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (rawQuery == null) {
			return map;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return map;
	}
}
