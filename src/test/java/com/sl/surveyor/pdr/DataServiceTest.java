/*
 * Starts the whole application from a copied app home, with the data service turned on and the
 * embedded broker moved to a free port. The test then connects as an outside JMS client over TCP,
 * sends a get-version request to the request queue and checks the reply. The static application
 * state lives until App.shutdown in @AfterAll.
 */
package com.sl.surveyor.pdr;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.TestApp;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;
import jakarta.jms.TemporaryQueue;
import jakarta.jms.TextMessage;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;

/**
 * The data service turned on by the two shipped settings, on the shipped embedded broker moved to
 * a free port, answers a client that connects over TCP.
 */
class DataServiceTest
{
	@TempDir
	static Path tmp;

	@AfterAll
	static void stop()
	{
		App.shutdown();
	}

	@Test
	void theDataServiceAnswersGetVersionFromAnotherConnectionOverTcp() throws Exception
	{
		File appHome = TestApp.copyAppHome(tmp, "test_files");
		int port;
		// Port 0 asks the operating system for a free port; the socket is closed at once so the
		// broker can bind to it.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		Properties shipped = new Properties();
		shipped.load(Files.newInputStream(appHome.toPath().resolve("application.properties")));
		// Only the port number in the shipped broker URL changes, and the rest of the URL is kept.
		String url = shipped.getProperty("messaging.broker.url").replace("61616", Integer.toString(port));
		// The settings are appended; Properties.load keeps the last value for a repeated key, so
		// these override any earlier ones in user.properties.
		Files.write(appHome.toPath().resolve("user.properties"), ("data.servicing=true\nmessaging.data-service=true\n"
				+ "messaging.broker.url=" + url + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		TestApp.start(appHome);

		Connection c = null;
		// The broker starts in the background, so connecting is retried up to 60 times at 500 ms,
		// about 30 seconds.
		for (int i = 0; c == null && i < 60; i++)
		{
			try
			{
				c = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + port).createConnection();
			}
			catch (JMSException e)
			{
				Thread.sleep(500);
			}
		}
		assertNotNull(c, "the broker listens on TCP");
		try
		{
			c.start();
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// A temporary queue receives the reply, and setJMSReplyTo tells the service where to
			// send it.
			TemporaryQueue replies = s.createTemporaryQueue();
			MessageConsumer consumer = s.createConsumer(replies);
			TextMessage request = s.createTextMessage("{\"request\":\"get-version\"}");
			request.setJMSReplyTo(replies);
			s.createProducer(s.createQueue("data-request-q")).send(request);
			TextMessage reply = (TextMessage) consumer.receive(30000);
			assertNotNull(reply, "no answer from the data service");
			// The service writes JSON with spaces around the colon, and the check expects that
			// exact form.
			assertTrue(reply.getText().contains("\"base_version\" : \"" + CurrentVersion.getId() + "\""), reply.getText());
		}
		finally
		{
			c.close();
		}
	}
}
