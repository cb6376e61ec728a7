/*
 * Checks MQClient against a non-persistent in-JVM ActiveMQ broker: queue and topic listeners,
 * reply expiration, copies of the listener names and connection state. Two clients on the same vm
 * URL share one broker, and both are disconnected after each test.
 */
package com.sl.surveyor.pdr;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.TextMessage;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.command.ActiveMQQueue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MQClientTest
{
	static final String URL = "vm://mqclient-test?broker.persistent=false&broker.useJmx=false";

	private final MQClient receiver = new MQClient(URL, "surveyor", null);
	private final MQClient sender = new MQClient(URL, "surveyor", null);

	@AfterEach
	void close()
	{
		sender.disconnect();
		receiver.disconnect();
	}

	@Test
	void sendsAndReceivesOnQueueAndTopic() throws Exception
	{
		BlockingQueue<Message> got = new LinkedBlockingQueue<>();
		receiver.connect(null);
		sender.connect(null);
		// Listeners are added after connect because they need the open connection.
		receiver.addQueueListener("test-q", null, got::add);
		// The topic must be set up before a listener can be attached to it.
		receiver.setupTopic("test-t", null);
		receiver.addTopicListener("test-t", got::add);

		TextMessage m = sender.createTextMessage("to the queue");
		m.setJMSDestination(new ActiveMQQueue("test-q"));
		// The second argument is an absolute expiration time in milliseconds, here one minute
		// ahead.
		sender.send(m, System.currentTimeMillis() + 60000);
		Message in = got.poll(10, TimeUnit.SECONDS);
		assertEquals("to the queue", ((TextMessage) in).getText());
		assertTrue(in.getJMSExpiration() > 0, "a reply lives until the request expires");

		sender.sendTopic("test-t", sender.createTextMessage("to the topic"));
		assertEquals("to the topic", ((TextMessage) got.poll(10, TimeUnit.SECONDS)).getText());

		// the names are copies: removing a listener while iterating them is allowed
		Collection<String> queues = receiver.getQueueNames();
		for (String q : queues)
		{
			receiver.removeQueueListener(q);
		}
		// The copy still holds one name after the listener is removed, while the client's own list
		// is empty.
		assertEquals(1, queues.size());
		assertTrue(receiver.getQueueNames().isEmpty());
		// Removing queue listeners leaves topic listeners alone.
		assertEquals(1, receiver.getTopicNames().size());
	}

	@Test
	void connectionState() throws Exception
	{
		assertFalse(receiver.isConnected());
		// Creating a message before connect fails with JMSException.
		assertThrows(JMSException.class, () -> receiver.createTextMessage("x"));
		// A blank URL makes connect fail with JMSException.
		assertThrows(JMSException.class, () -> new MQClient(" ", null, null).connect(null));
		receiver.connect(null);
		assertTrue(receiver.isConnected());
		assertNotNull(receiver.getConnection());
		receiver.disconnect();
		// A second disconnect does no harm, and afterwards the connection is null.
		receiver.disconnect();
		assertFalse(receiver.isConnected());
		assertNull(receiver.getConnection());
	}
}
