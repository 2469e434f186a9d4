package veltatia.salewell;

import veltatia.salewell.stubserver.StubServer;

/**
 * Starts the stub backend once per JVM, on the port that the build's salewell.server property names.
 * Robolectric loads test classes once per sandbox, so the server is kept in the system properties.
 */
public final class TestServer {
	private static final String KEY = "salewell.stub.instance";

	public static synchronized void start() {
		if (System.getProperties().get(KEY) == null) {
			String host = System.getProperty("salewell.server", "127.0.0.1:0");
			try {
				System.getProperties().put(KEY, StubServer.start(Integer.parseInt(host.substring(host.indexOf(':') + 1))));
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Ages an account: its trial counts from this first sign-in ("yyyy-MM-dd HH:mm:ss"). */
	public static void setFirstLogin(String user, String time) throws Exception {
		start();
		Object backend = System.getProperties().get(KEY).getClass().getMethod("backend").invoke(System.getProperties().get(KEY));
		backend.getClass().getMethod("setFirstLogin", String.class, String.class).invoke(backend, user, time);
	}
}
