/*
 * Exercises three utilities. TargetVersionInfo goes through object serialization and then a
 * version comparison. ResourceBundleHandler resolves messages from a package bundle.
 * HttpClientSession is run against an HTTP server on loopback to show that it keeps cookies
 * between requests and checks the request method.
 */
package com.elratia.common.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.MissingResourceException;

import org.junit.jupiter.api.Test;

class UtilitiesTest
{
	/**
	 * Reads the arguments as key, version pairs, so versions(29, 5, 3, 2) sets key 29 to 5 and key
	 * 3 to 2; an odd count fails on k + 1.
	 */
	private static TargetVersionInfo versions(int... keyVersionPairs)
	{
		TargetVersionInfo v = new TargetVersionInfo();
		for (int k = 0; k < keyVersionPairs.length; k += 2)
			v.setVersion(keyVersionPairs[k], keyVersionPairs[k + 1]);
		return v;
	}

	@Test
	void targetVersionsSurviveExternalizingAndCompare() throws Exception
	{
		TargetVersionInfo ours = versions(29, 5, 3, 2);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(ours);
		}
		TargetVersionInfo back = (TargetVersionInfo) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// getCommon gives 5 here, the version stored under key 29.
		assertEquals(5, back.getCommon());
		assertEquals(2, back.getVersion(3));

		// Each case differs from ours in one way: identical values give SAME; a higher version
		// under 29 gives NEWER; a lower version under 3 plus an extra key 7 gives OLDER; one
		// higher and one lower version give MIXED.
		assertEquals(TargetVersionInfo.SAME, ours.testCompatibility(back));
		assertEquals(TargetVersionInfo.NEWER, ours.testCompatibility(versions(29, 6, 3, 2)));
		assertEquals(TargetVersionInfo.OLDER, ours.testCompatibility(versions(29, 5, 3, 1, 7, 9)));
		assertEquals(TargetVersionInfo.MIXED, ours.testCompatibility(versions(29, 6, 3, 1)));
	}

	@Test
	void messagesComeFromThePackageBundle()
	{
		ResourceBundleHandler h = ResourceBundleHandler.getHandler("com.elratia.common.core.util.sample.Widget");
		// getMsg fills the pattern's arguments in order, here the name and the count.
		assertEquals("Widget wants 3 items", h.getMsg("count", "Widget", 3));
		assertEquals("Ready", h.getText("state"));
		assertThrows(MissingResourceException.class, () -> h.getText("undefined"));
		// a package without a bundle of its own is refused unless undefined strings are allowed
		assertThrows(RuntimeException.class, () -> ResourceBundleHandler.getHandler("com.elratia.none.Widget"));
		// With false, the handler is created, and the failure moves to the lookup of a key.
		assertThrows(MissingResourceException.class, () -> ResourceBundleHandler.getHandler("com.elratia.none.Widget", false).getText("state"));
	}

	@Test
	void fetchSendsBackTheCookiesItWasGiven() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back from getAddress to build the
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The handler sets a cookie only when the request carries none, and it echoes the method
		// and the Cookie header, so the body shows whether the session sent the cookie back.
		server.createContext("/", exchange -> {
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			if (cookie == null)
				exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
			byte[] body = (exchange.getRequestMethod() + " " + cookie).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/page");
			HttpClientSession session = new HttpClientSession();
			// The order matters: the first GET carries no cookie, and the POST after it must send
			// the cookie set by the first response.
			assertEquals("GET null", session.fetch(url, HttpClientSession.HTTP_GET));
			assertEquals("POST session=abc", session.fetch(url, HttpClientSession.HTTP_POST));
			assertEquals(200, session.getLastStatus());
			// Any method other than the two constants is refused with IllegalArgumentException.
			assertThrows(IllegalArgumentException.class, () -> session.fetch(url, "PUT"));
		}
		finally
		{
			// Stopping the server in finally releases the port even when an assertion fails.
			server.stop(0);
		}
	}
}
