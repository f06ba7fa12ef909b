/*
 * Shares one local game server across the whole test JVM and builds small one-off HTTP hosts for
 * single tests. get starts the server lazily and stop drops it, so the next get starts a fresh
 * one. Both are synchronized, so concurrent callers always see a single instance.
 */
package jp.co.bririnix;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubserver.StubServer;

/**
 * The stand-in game server (stubs/server) for tests and the start example: started once per test
 * JVM on 127.0.0.1:80 and :443; the names the code calls resolve here through stubs/server/hosts.
 */
public final class StubServers {
	private static StubServer server;

	public static synchronized StubServer get() {
		if (server == null) {
			server = start();
		}
		return server;
	}

	/** Stops the server, so that calls to it fail. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/**
	 * A host of the test's own for an answer the stand-in never gives: every request gets body, and
	 * its query joins asked. It is reached as http://localhost:PORT; stop(0) it when done.
	 */
	public static HttpServer answering(String body, List<String> asked) throws IOException {
		// Port 0 lets the system choose a free port, which the test reads back through
		// getAddress().
		HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		host.createContext("/", ex -> {
			// A request without a query adds null. The list is the caller's own, so the caller
			// sees entries as they arrive.
			asked.add(ex.getRequestURI().getQuery());
			byte[] out = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		host.start();
		return host;
	}

	private static StubServer start() {
		try {
			// The keystore and data locations come from the stub.keystore and stub.data system
			// properties. A missing property makes new File throw, and that is rethrown below as
			// IllegalStateException.
			return StubServer.start(80, 443, new File(System.getProperty("stub.keystore")),
					"changeit".toCharArray(), new File(System.getProperty("stub.data")));
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server did not start", e);
		}
	}
}
