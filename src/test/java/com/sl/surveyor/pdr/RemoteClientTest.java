/*
 * Checks that RemoteClient sends text to a request queue and matches replies in three ways: it
 * blocks for the answer, passes it to a callback, or expects no reply. The answering side is an
 * MQClient listener that echoes each request to its reply-to queue.
 */
package com.sl.surveyor.pdr;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.jms.Message;
import jakarta.jms.TextMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RemoteClientTest
{
	/**
	 * A different broker name from MQClientTest keeps the two tests on separate in-JVM brokers.
	 */
	static final String URL = "vm://remoteclient-test?broker.persistent=false&broker.useJmx=false";

	@Test
	void requestAndReply() throws Exception
	{
		// a data service stand-in answering "echo:<text>" to the reply-to queue, like SurveyorDataService
		MQClient service = new MQClient(URL, "surveyor", null);
		BlockingQueue<Message> requests = new LinkedBlockingQueue<>();
		service.connect(null);
		service.addQueueListener("test-request-q", null, request -> {
			requests.add(request);
			try
			{
				if (request.getJMSReplyTo() != null)
				{
					Message reply = service.createTextMessage("echo:" + ((TextMessage) request).getText());
					// The correlation id is copied so the client can match the reply to its
					// request.
					reply.setJMSCorrelationID(request.getJMSCorrelationID());
					reply.setJMSDestination(request.getJMSReplyTo());
					// The reply expires with the request, so it never outlives a client that has
					// stopped waiting.
					service.send(reply, request.getJMSExpiration());
				}
			}
			catch (Exception e)
			{
				// The listener cannot throw checked JMS exceptions, so they are wrapped.
				throw new RuntimeException(e);
			}
		});
		RemoteClient client = new RemoteClient(URL, "surveyor", null, "test-request-q");
		try
		{
			// The single-argument form blocks and returns the reply text.
			assertEquals("echo:one", client.sendText("one"));

			BlockingQueue<Message> replies = new LinkedBlockingQueue<>();
			// With a callback, the reply is handed over asynchronously instead of returned.
			client.sendText("two", replies::add);
			assertEquals("echo:two", ((TextMessage) replies.poll(10, TimeUnit.SECONDS)).getText());

			// Earlier requests are cleared, so the poll below can only see "three".
			requests.clear();
			client.sendText("three", null);
			Message fireAndForget = requests.poll(10, TimeUnit.SECONDS);
			assertEquals("three", ((TextMessage) fireAndForget).getText());
			// A null callback sends with no reply-to, so the service does not answer.
			assertNull(fireAndForget.getJMSReplyTo());
		}
		finally
		{
			client.stop();
			service.disconnect();
		}
	}
}
