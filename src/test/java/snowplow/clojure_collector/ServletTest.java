/*
 * Starts an embedded Jetty server on a free port, deploying the webapp directory, then swaps the
 * root of the Clojure `-log` var for a function that collects each logged message. Tests can then
 * check both the HTTP response and the event lines it produced. Each test sends requests through
 * `open`, reads the cookie value with `uid`, and inspects `lines`. `stop` unbinds the var's root
 * and shuts the server down.
 */
package snowplow.clojure_collector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import clojure.lang.AFn;
import clojure.lang.RT;
import clojure.lang.Var;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs the servlet in Jetty from the project's own web.xml, as the container joins it. */
public class ServletTest {

	private Server server;
	private int port;
	/**
	 * Written from Jetty's request threads and read by the test thread, hence a concurrent list.
	 */
	private final List<String> lines = new CopyOnWriteArrayList<>();
	private final Var logVar = RT.var("snowplow.clojure-collector.servlet", "-log");

	@Before
	public void start() throws Exception {
		// Port 0 lets the operating system pick a free port; the real one is read back after
		// start.
		server = new Server(0);
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		// Catch the event lines through the class's own log forwarding.
		logVar.bindRoot(new AFn() {
			// Ignores the servlet argument and keeps only the message string, in call order.
			public Object invoke(Object servlet, Object message) {
				lines.add((String) message);
				return null;
			}
		});
	}

	@After
	public void stop() throws Exception {
		logVar.unbindRoot();
		server.stop();
	}

	private HttpURLConnection open(String method, String path, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		c.setRequestMethod(method);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		return c;
	}

	private static String uid(HttpURLConnection c) {
		String setCookie = c.getHeaderField("Set-Cookie");
		assertTrue(setCookie, setCookie.startsWith("uid=") && setCookie.contains("Path=/"));
		// Skips the four characters of "uid=" and stops at the first ';', so "uid=abc; Path=/"
		// yields "abc".
		return setCookie.substring(4, setCookie.indexOf(';'));
	}

	@Test
	public void getRecordsEventAndAnswersPixelWithNewUid() throws Exception {
		HttpURLConnection c = open("GET", "/?e=pv&page=Home", null);
		assertEquals(200, c.getResponseCode());
		assertEquals("image/gif", c.getContentType());
		try (InputStream in = c.getInputStream()) {
			byte[] body = in.readAllBytes();
			assertArrayEquals("GIF89a".getBytes("US-ASCII"), Arrays.copyOf(body, 6));
		}
		String uid = uid(c);
		assertEquals(36, uid.length());
		assertEquals(1, lines.size());
		// Tabs on both sides check that the uid appears as a whole field of the line.
		assertTrue(lines.get(0), lines.get(0).contains("\t" + uid + "\t") && lines.get(0).contains("/?e=pv&page=Home"));
	}

	@Test
	public void getKeepsTheUidItIsSent() throws Exception {
		String uid = uid(open("GET", "/?e=pv", null));
		HttpURLConnection c = open("GET", "/?e=se", "uid=" + uid);
		assertEquals(200, c.getResponseCode());
		assertEquals(uid, uid(c));
		assertTrue(lines.get(1), lines.get(1).contains("\t" + uid + "\t"));
	}

	@Test
	public void postIsNotAllowed() throws Exception {
		assertEquals(405, open("POST", "/", null).getResponseCode());
		// A rejected POST must not log anything.
		assertTrue(lines.isEmpty());
	}
}
