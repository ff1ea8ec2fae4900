/*
 * STAND-IN: a plain stand-in for the SMAAD ad server (https://ad.smaad.jp), which can't be reached
 * here. It is not the real service: it answers on a free loopback port as the JVM's proxy, and start()
 * points https.proxyHost/https.proxyPort (and http.*, so that nothing leaves this machine) at it, so the
 * SDK's URLs stay as they are. An HTTPS request comes through a CONNECT tunnel and is answered over TLS
 * with a certificate for ad.smaad.jp, made once by the JDK's keytool and trusted by HttpsURLConnection
 * until stop().
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SmaadServer {
	private static final String[] PROXIED_SCHEMES = {"https", "http"};
	private static SSLContext serverTls;
	private static SSLContext clientTls;

	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final Set<String> converted = ConcurrentHashMap.newKeySet();
	private ServerSocket socket;
	private SSLSocketFactory previousFactory;

	/** Starts on a free loopback port, points the proxy properties at it and trusts its certificate. */
	public SmaadServer start() throws IOException {
		makeTls();
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::acceptAll, "SmaadServer");
		thread.setDaemon(true);
		thread.start();
		previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());
		for (String scheme : PROXIED_SCHEMES) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(getPort()));
		}
		return this;
	}

	/** Stops the server, clears the proxy properties and trusts what was trusted before. */
	public void stop() {
		for (String scheme : PROXIED_SCHEMES) {
			System.clearProperty(scheme + ".proxyHost");
			System.clearProperty(scheme + ".proxyPort");
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** The requests received so far, as scheme://host/path?query. */
	public List<String> getRequests() {
		return new ArrayList<String>(requests);
	}

	private static synchronized void makeTls() throws IOException {
		if (serverTls != null) {
			return;
		}
		File dir = Files.createTempDirectory("smaad").toFile();
		File store = new File(dir, "smaad.p12");
		char[] password = "stand-in".toCharArray();
		try {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "smaad", "-keyalg", "EC", "-dname", "CN=ad.smaad.jp", "-ext", "SAN=dns:ad.smaad.jp",
					"-validity", "30", "-storetype", "PKCS12", "-keystore", store.getPath(),
					"-storepass", new String(password)).redirectErrorStream(true).start();
			while (keytool.getInputStream().read() != -1) {
			}
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keyStore.load(in, password);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, password);
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(keyStore);
			serverTls = SSLContext.getInstance("TLS");
			serverTls.init(keys.getKeyManagers(), null, null);
			clientTls = SSLContext.getInstance("TLS");
			clientTls.init(null, trust.getTrustManagers(), null);
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		} finally {
			store.delete();
			dir.delete();
		}
	}

	private void acceptAll() {
		while (true) {
			try (Socket client = socket.accept()) {
				serve(client);
			} catch (IOException e) {
				if (socket.isClosed()) {
					return;
				}
			}
		}
	}

	/** A CONNECT opens a TLS tunnel to the host; a plain request names its whole URL. */
	private void serve(Socket client) throws IOException {
		String[] line = readHead(client.getInputStream());
		if (!line[0].equals("CONNECT")) {
			answer(line[1], client.getOutputStream());
			return;
		}
		client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		String host = line[1].replaceFirst(":443$", "");
		try (SSLSocket tls = (SSLSocket) serverTls.getSocketFactory().createSocket(client, host, 443, true)) {
			tls.setUseClientMode(false);
			answer("https://" + host + readHead(tls.getInputStream())[1], tls.getOutputStream());
		}
	}

	/** Reads the request line and headers, byte by byte so that nothing after them is taken. */
	private static String[] readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			head.write(b);
			String text = head.toString("ISO-8859-1");
			if (text.endsWith("\r\n\r\n")) {
				return text.substring(0, text.indexOf("\r\n")).split(" ");
			}
		}
		throw new IOException("request ended early");
	}

	private void answer(String target, OutputStream out) throws IOException {
		requests.add(target);
		URI uri = URI.create(target);
		Map<String, String> query = parseQuery(uri.getRawQuery());
		String path = uri.getPath();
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
			body = null;
		}
		byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
		String status = body == null ? "404 Not Found" : "200 OK";
		out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
				.getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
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
