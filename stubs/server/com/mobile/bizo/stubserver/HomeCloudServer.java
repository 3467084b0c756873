// Stand-in for the maker's server (AppLibraryApp.HOMECLOUD_IP), which can't be had here. Over HTTPS on this machine it
// serves the files of a content folder (GET), refuses every unlock key at /cgi/KeyModule ("KEY;;": the key is not
// valid, as KeyModuleTask reads it) and stores each crash report sent to an ACRA form address
// (/APP/_design/acra-storage/_update/report, POST or PUT) as a file, answering 201 (accepted). In served text files
// "{host}" stands for the address the client asked, so the configs can name their banners. Its certificate is made
// with the JDK's keytool at start, and a trust store holding it is written beside it.
// Run: java stubs/server/com/mobile/bizo/stubserver/HomeCloudServer.java [port [content folder [reports folder]]]
// It prints the system properties (homecloud.ip and the trust store) with which a JVM running the app uses it.
package com.mobile.bizo.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HomeCloudServer {
	public static final File SAMPLE_CONTENT = new File("stubs/server/homecloud");
	private static final String PASSWORD = "homecloud";
	private static final Pattern REPORT_PATH = Pattern.compile("/[^/]+/_design/acra-storage/_update/report(/([\\w-]+))?");

	/** The trust store holding the server's certificate. */
	private final File trustStore;
	private final HttpsServer server;
	private final File content;
	private final File reports;

	public HomeCloudServer(int port, File content, File reports) throws Exception {
		this.content = content.getCanonicalFile();
		this.reports = reports;
		File dir = Files.createTempDirectory("homecloud").toFile();
		File keyStore = new File(dir, "server.p12");
		File cert = new File(dir, "server.pem");
		trustStore = new File(dir, "truststore.p12");
		for (File file : new File[] { dir, keyStore, cert, trustStore }) {
			file.deleteOnExit();
		}
		keytool("-genkeypair", "-keystore", keyStore.getPath(), "-alias", "homecloud", "-keyalg", "RSA", "-validity", "30",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1");
		keytool("-exportcert", "-keystore", keyStore.getPath(), "-alias", "homecloud", "-rfc", "-file", cert.getPath());
		keytool("-importcert", "-noprompt", "-keystore", trustStore.getPath(), "-alias", "homecloud", "-file", cert.getPath());

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 5];
		command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, command, 1, args.length);
		System.arraycopy(new String[] { "-storetype", "PKCS12", "-storepass", PASSWORD }, 0, command, args.length + 1, 4);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		byte[] output = process.getInputStream().readAllBytes();
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
		}
	}

	/** The address the app takes as homecloud.ip. */
	public String host() {
		return "localhost:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		byte[] body = exchange.getRequestBody().readAllBytes();
		Matcher report = REPORT_PATH.matcher(path);
		if (path.equals("/cgi/KeyModule") && method.equals("POST")) {
			answer(exchange, 200, "KEY;;".getBytes(StandardCharsets.UTF_8));
		} else if (report.matches() && (method.equals("POST") || method.equals("PUT"))) {
			reports.mkdirs();
			String id = report.group(2) != null ? report.group(2) : Long.toString(System.nanoTime());
			Files.write(new File(reports, id + ".json").toPath(), body);
			answer(exchange, 201, new byte[0]);
		} else if (method.equals("GET")) {
			File file = new File(content, path).getCanonicalFile();
			if (!file.toPath().startsWith(content.toPath()) || !file.isFile()) {
				answer(exchange, 404, new byte[0]);
				return;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			if (!file.getName().endsWith(".png")) {
				String host = exchange.getRequestHeaders().getFirst("Host");
				data = new String(data, StandardCharsets.UTF_8).replace("{host}", host).getBytes(StandardCharsets.UTF_8);
			}
			answer(exchange, 200, data);
		} else {
			answer(exchange, 405, new byte[0]);
		}
	}

	private static void answer(HttpExchange exchange, int code, byte[] data) throws IOException {
		exchange.sendResponseHeaders(code, data.length > 0 ? data.length : -1);
		if (data.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data);
			}
		}
	}

	/** Prints the system properties that point the app at the server and make the JVM trust it, then an empty line. */
	public static void main(String[] args) throws Exception {
		HomeCloudServer server = new HomeCloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
				args.length > 1 ? new File(args[1]) : SAMPLE_CONTENT, new File(args.length > 2 ? args[2] : "target/crash-reports"));
		System.out.println("# maker's server stand-in at https://" + server.host() + "/ (crash reports: " + server.reports + ")\n"
				+ "homecloud.ip=" + server.host() + "\njavax.net.ssl.trustStore=" + server.trustStore + "\njavax.net.ssl.trustStorePassword="
				+ PASSWORD + "\njavax.net.ssl.trustStoreType=PKCS12\n");
	}
}
