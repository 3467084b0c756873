// Stand-in for the maker's key (licence) server, which can't be had here. It answers every unlock request with a
// refusal ("KEY;;": the key is not valid), as KeyModuleTask reads it. Run: java stubs/server/com/mobile/bizo/stubserver/KeyServer.java [port]
package com.mobile.bizo.stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class KeyServer {
	public static final String PATH = "/cgi/KeyModule";

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, exchange -> {
			exchange.getRequestBody().readAllBytes();
			byte[] answer = "KEY;;".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8190);
		System.out.println("key server stand-in: http://localhost:" + server.getAddress().getPort() + PATH);
	}
}
