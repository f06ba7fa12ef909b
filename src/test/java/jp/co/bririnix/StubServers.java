package jp.co.bririnix;

import java.io.File;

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

	private static StubServer start() {
		try {
			return StubServer.start(80, 443, new File(System.getProperty("stub.keystore")),
					"changeit".toCharArray(), new File(System.getProperty("stub.data")));
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server did not start", e);
		}
	}
}
