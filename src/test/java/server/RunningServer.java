package server;

import com.gardetix.volley.ControlaVolley;

import java.io.File;

import org.junit.rules.ExternalResource;

/**
 * For the tests that reach the server: the local server (stubs/server) on a free port, the app
 * pointed at it through ControlaVolley.SERVIDOR, and both undone after the test.
 */
public class RunningServer extends ExternalResource {

	private LocalServer server;
	private File log;

	@Override
	protected void before() throws Throwable {
		log = File.createTempFile("servidor", ".log");
		server = new LocalServer(0, new File("stubs/server"), log);
		server.start();
		System.setProperty(ControlaVolley.SERVIDOR, server.getUrl());
	}

	@Override
	protected void after() {
		System.clearProperty(ControlaVolley.SERVIDOR);
		server.stop();
		log.delete();
	}

	/** The server goes down, the app still pointed at it. */
	public void stop() {
		server.stop();
	}

	/** Where the server writes what its log endpoints receive. */
	public File log() {
		return log;
	}
}
