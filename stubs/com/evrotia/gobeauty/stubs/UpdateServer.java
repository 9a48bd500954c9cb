package com.evrotia.gobeauty.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the update servers, which can't be had here: the companion-app check
 * (POST /versions/check3 at versions.example:8888) and the app's own version check
 * (GET /versions/check at imupdate.3g.cn:8888), plus the apk downloads their replies point at.
 * stubs/hosts points those names at this machine; stubs/catalog.txt holds the latest versions.
 * It speaks HTTPS with the key that the build makes in the test JVM's trust store (javax.net.ssl.trustStore).
 */
public class UpdateServer {
	public static final int PORT = 8888;
	private static final String SEP = "|||";
	private static final int APK_SIZE = 200000;
	private static UpdateServer sRunning;

	/** key → {version code, version name, product name, apk file} */
	private final Map<String, String[]> mCatalog = new HashMap<>();
	/** every request served, in order: method, path and query, then a check3 request's XML */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private final HttpsServer mServer;
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();

	private UpdateServer() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs", "catalog.txt"))) {
			String[] f = line.split("\t");
			if (!line.startsWith("#") && f.length == 5) {
				mCatalog.put(f[0], new String[] {f[1], f[2], f[3], f[4]});
			}
		}
		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		mServer.createContext("/versions/check3", this::checkUnion);
		mServer.createContext("/versions/check", this::checkVersion);
		mServer.createContext("/apk/", this::apk);
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	/** TLS with the build's key, read from the trust store that the test JVM is given. */
	private static SSLContext sslContext() throws IOException {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, password);
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Starts the server, or hands back the one already running. */
	public static synchronized UpdateServer start() throws IOException {
		if (sRunning == null) {
			sRunning = new UpdateServer();
		}
		return sRunning;
	}

	public static synchronized void stop() {
		if (sRunning != null) {
			sRunning.mServer.stop(0);
			sRunning.mExecutor.shutdownNow();
			sRunning = null;
		}
	}

	private void checkVersion(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		requests.add("GET " + exchange.getRequestURI());
		Map<String, String> params = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String[] latest = mCatalog.get(params.get("P") + ":" + params.get("bn"));
		if (latest == null || !params.containsKey("vc")) {
			send(exchange, 404, new byte[0]);
			return;
		}
		String reply;
		if (Integer.parseInt(params.get("vc")) < Integer.parseInt(latest[0])) {
			reply = "2" + SEP + latest[2] + " " + latest[1] + " is out, you have " + params.get("v") + "." + SEP
					+ apkUrl(exchange, latest);
		} else {
			reply = "3" + SEP + latest[2] + " " + params.get("v") + " is the latest version." + SEP;
		}
		send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
	}

	private void checkUnion(HttpExchange exchange) throws IOException {
		byte[] body = new GZIPInputStream(exchange.getRequestBody()).readAllBytes();
		requests.add("POST " + exchange.getRequestURI() + "\n" + new String(body, StandardCharsets.UTF_8));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>");
		try {
			NodeList products = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new java.io.ByteArrayInputStream(body)).getElementsByTagName("product");
			for (int i = 0; i < products.getLength(); i++) {
				Element product = (Element) products.item(i);
				String pkg = text(product, "packagename");
				String[] latest = mCatalog.get(pkg);
				xml.append("<product name=\"").append(escape(latest == null ? pkg : latest[2])).append("\"><info>")
						.append(escape(line(exchange, pkg, text(product, "versioncode")))).append("</info><children>");
				NodeList children = product.getElementsByTagName("child");
				for (int j = 0; j < children.getLength(); j++) {
					Element child = (Element) children.item(j);
					xml.append("<child>").append(escape(line(exchange, text(child, "packagename"),
							text(child, "versioncode")))).append("</child>");
				}
				xml.append("</children></product>");
			}
		} catch (Exception e) {
			send(exchange, 400, new byte[0]);
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(xml.append("</root>").toString().getBytes(StandardCharsets.UTF_8));
		}
		send(exchange, 200, out.toByteArray());
	}

	/** action|||tips|||url|||date|||vercode|||desc|||package: action 2 when older than the catalog, else 3 */
	private String line(HttpExchange exchange, String pkg, String versionCode) {
		String[] latest = mCatalog.get(pkg);
		if (latest == null || Integer.parseInt(versionCode) >= Integer.parseInt(latest[0])) {
			return String.join(SEP, "3", "up to date", "-", LocalDate.now().toString(), versionCode, "-", pkg);
		}
		return String.join(SEP, "2", latest[2] + " " + latest[1] + " is out", apkUrl(exchange, latest),
				LocalDate.now().toString(), latest[0], "version " + latest[1], pkg);
	}

	private void apk(HttpExchange exchange) throws IOException {
		requests.add("GET " + exchange.getRequestURI());
		String file = exchange.getRequestURI().getPath().substring("/apk/".length());
		for (String[] latest : mCatalog.values()) {
			if (latest[3].equals(file)) {
				send(exchange, 200, apkBytes(file));
				return;
			}
		}
		send(exchange, 404, new byte[0]);
	}

	private static String apkUrl(HttpExchange exchange, String[] latest) {
		return "https://" + exchange.getRequestHeaders().getFirst("Host") + "/apk/" + latest[3];
	}

	private static String text(Element parent, String tag) {
		return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The bytes served for an apk of the catalog. */
	public static byte[] apkBytes(String file) {
		// Unlike a real download, which would carry the apk file itself, this stub serves a
		// generated 200000-byte pattern that is not a valid package: byte i is the low 8 bits of
		// the file name's hashCode plus i, so consecutive bytes count up by one and wrap at 256,
		// and a test can call apkBytes with the same name to get the expected body.
		byte[] data = new byte[APK_SIZE];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (file.hashCode() + i);
		}
		return data;
	}
}
