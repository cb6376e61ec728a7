/*
 * Tests that RunReport logs in to a local server over HTTP and then requests the report with its
 * arguments, and that it fails on bad input or a closed port. startServer binds an HttpServer to a
 * free port and records each request as method, path and raw query. The tests check that recorded
 * sequence afterwards. tearDown stops the server and puts back the JVM-wide follow-redirects flag,
 * so one test cannot change the next.
 */
package com.sl.surveyor.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RunReportTest
{
	/**
	 * This is read when JUnit creates the instance, once per test, so tearDown restores the value
	 * this test started with.
	 */
	private final boolean followRedirects = HttpURLConnection.getFollowRedirects();
	/**
	 * The server's handler thread adds to this list while the test thread reads it, so it needs a
	 * concurrent list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private HttpServer server;

	@AfterEach
	void tearDown()
	{
		if (server != null)
			server.stop(0);
		HttpURLConnection.setFollowRedirects(followRedirects);
	}

	// Answers the four requests as the application does: a session cookie first,
	// a new one and 303 on login, 302 on index.jsp once logged in, 200 on the report.
	private String startServer() throws IOException
	{
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/surveyor/", exchange -> {
			URI uri = exchange.getRequestURI();
			String path = uri.getPath();
			// The raw query keeps the percent-encoding as sent, so the test can match text such as
			// filter=a%3Db.
			requests.add(exchange.getRequestMethod() + " " + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
			int status = 200;
			if (path.endsWith("/j_security_check"))
			{
				exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=second; Path=/surveyor");
				status = 303;
			}
			else if (path.endsWith("/index.jsp"))
			{
				// Only the cookie handed out by the login turns index.jsp into a redirect; a visit
				// without it gets the first session cookie instead.
				if ("JSESSIONID=second".equals(exchange.getRequestHeaders().getFirst("Cookie")))
					status = 302;
				else
					exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=first; Path=/surveyor");
			}
			// A length of -1 sends headers only, with no body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		return Integer.toString(server.getAddress().getPort());
	}

	private static String[] commandLine(String port, String arguments)
	{
		return new String[] {"--server", "localhost", "--port", port, "--http", "--user", "admin", "--password", "admin",
				"--category", "C", "--view", "V", "--arguments", arguments};
	}

	@Test
	void logsInAndRunsTheReportWithItsArguments() throws Exception
	{
		// The pairs are split on ';' and each pair at its first '='. So filter gets the value
		// "a=b", which goes out encoded as a%3Db.
		assertTrue(new RunReport().run(commandLine(startServer(), "filter=a=b;n=1")));

		// The four requests are index.jsp, the login POST, index.jsp again and the report, so
		// index 1 is the login and index 3 is the report.
		assertEquals(4, requests.size(), requests.toString());
		assertEquals("POST /surveyor/j_security_check", requests.get(1));
		String report = requests.get(3);
		assertTrue(report.startsWith("GET /surveyor/index.zul?category=C&view=V&"), report);
		// Each argument is checked between '&' marks, because it sits between view and the closing
		// run=true.
		assertTrue(report.contains("&filter=a%3Db&"), report);
		assertTrue(report.contains("&n=1&"), report);
		assertTrue(report.endsWith("&run=true"), report);
	}

	@Test
	void malformedArgumentOrUnreachableServerFails() throws Exception
	{
		// A pair without '=' is refused before any request is sent
		assertFalse(new RunReport().run(commandLine(startServer(), "bad")));
		assertTrue(requests.isEmpty(), requests.toString());

		// The socket closes on leaving the try, so the port it held most likely has nothing
		// listening and the connection is refused.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		assertFalse(new RunReport().run(commandLine(Integer.toString(closedPort), "n=1")));
	}
}
