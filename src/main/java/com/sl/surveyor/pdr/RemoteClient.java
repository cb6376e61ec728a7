/*
 * Request/reply client over the broker. The constructor opens a connection, a producer bound to
 * the request queue, and a temporary reply queue whose consumer hands each reply to onReply. Each
 * send tags the request with a correlation id built from idPrefix and a counter. When a reply is
 * wanted, it also registers a Pending entry under that id. onReply removes the entry and passes
 * the message to its listener, so a reply is delivered at most once. The blocking sendText waits
 * on a one-slot queue filled by such a listener.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.App;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TemporaryQueue;
import jakarta.jms.TextMessage;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

/**
 * A client of the data service: sends text requests to a queue of the broker configured for the
 * application (messaging.broker.url, messaging.broker.user and the broker password) and receives
 * the replies on a temporary queue of its own, matched by correlation id.
 */
public class RemoteClient
{
	private static final Logger logger = Logger.getLogger(RemoteClient.class);

	static final String DEFAULT_QUEUE = "data-request-q";
	/** How long a request waits for its reply, and lives on the broker. */
	static final long REPLY_TIMEOUT_MS = 60000;

	private final Connection connection;
	private final Session session;
	private final MessageProducer producer;
	/**
	 * Temporary, so only this connection can consume from it and it disappears when the connection
	 * closes.
	 */
	private final TemporaryQueue replyQueue;
	private final MessageConsumer replyConsumer;
	/**
	 * Random per client and per resetCount, so ids from another client or from before a reset
	 * never match a pending entry.
	 */
	private volatile String idPrefix = UUID.randomUUID().toString();
	private final AtomicInteger count = new AtomicInteger();
	/**
	 * Keyed by correlation id; entries leave on reply, timeout, send failure, the expiry sweep in
	 * send, resetCount or stop.
	 */
	private final Map<String, Pending> pending = new ConcurrentHashMap<String, Pending>();

	private static final class Pending
	{
		final MessageListener listener;
		/**
		 * Absolute time in ms after which the next send drops the entry.
		 */
		final long deadline;

		Pending(MessageListener listener, long deadline)
		{
			this.listener = listener;
			this.deadline = deadline;
		}
	}

	/** A client of the data-request-q queue. */
	public RemoteClient() throws JMSException
	{
		this(DEFAULT_QUEUE);
	}

	public RemoteClient(String queueName) throws JMSException
	{
		this(brokerUrl(), brokerUser(), App.getConfig().getMessagingBrokerPassword(), queueName);
	}

	RemoteClient(String brokerURL, String user, String password, String queueName) throws JMSException
	{
		if (brokerURL == null || brokerURL.trim().isEmpty())
		{
			throw new JMSException("No message broker URL is configured (messaging.broker.url)");
		}
		connection = new ActiveMQConnectionFactory(user, password, brokerURL.trim()).createConnection();
		try
		{
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			producer = session.createProducer(session.createQueue(queueName));
			// Requests not consumed within the reply timeout expire on the broker, matching how
			// long a blocking caller waits.
			producer.setTimeToLive(REPLY_TIMEOUT_MS);
			replyQueue = session.createTemporaryQueue();
			replyConsumer = session.createConsumer(replyQueue);
			replyConsumer.setMessageListener(new MessageListener()
			{
				@Override
				public void onMessage(Message message)
				{
					onReply(message);
				}
			});
			// Started last so that no reply is dispatched before the reply listener is installed.
			connection.start();
		}
		catch (JMSException e)
		{
			// Closing the connection also releases the session, producer and temporary queue
			// created so far.
			connection.close();
			throw e;
		}
	}

	private static String brokerUrl()
	{
		return App.getConfig().getCombinedProps().getProperty("messaging.broker.url");
	}

	private static String brokerUser()
	{
		Properties props = App.getConfig().getCombinedProps();
		return props.getProperty("messaging.broker.user", "surveyor").trim();
	}

	private void onReply(Message message)
	{
		try
		{
			String id = message.getJMSCorrelationID();
			// A reply without a correlation id, or one whose entry was already removed by timeout
			// or reset, is logged and dropped.
			Pending p = id == null ? null : pending.remove(id);
			if (p == null)
			{
				logger.debug("Ignoring a reply that no request waits for: " + id);
				return;
			}
			p.listener.onMessage(message);
		}
		catch (Exception e)
		{
			// An exception from a listener is logged here rather than thrown back into the JMS
			// delivery of the session.
			logger.error("Error handling a data service reply", e);
		}
	}

	/**
	 * Send the request and wait for the reply; returns its text, or null when no reply came in
	 * time.
	 */
	public String sendText(String text) throws JMSException, InterruptedException
	{
		// A capacity of one is enough because onReply removes the entry first, so this listener
		// runs at most once.
		final BlockingQueue<Message> reply = new ArrayBlockingQueue<Message>(1);
		String id = send(text, new MessageListener()
		{
			@Override
			public void onMessage(Message message)
			{
				reply.offer(message);
			}
		});
		Message m = reply.poll(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		if (m == null)
		{
			// Removing the entry makes a late reply be ignored by onReply instead of filling a
			// queue no one reads.
			pending.remove(id);
			logger.warn("No reply to data service request " + id + " within " + REPLY_TIMEOUT_MS + " ms");
			return null;
		}
		// A reply that is not a TextMessage yields null, the same as a timeout.
		return m instanceof TextMessage ? ((TextMessage) m).getText() : null;
	}

	/**
	 * Send the request; the reply goes to the listener. Without a listener no reply is asked for.
	 */
	public void sendText(String text, MessageListener replyListener) throws JMSException, InterruptedException
	{
		send(text, replyListener);
	}

	private String send(String text, MessageListener replyListener) throws JMSException
	{
		long now = System.currentTimeMillis();
		// Lazy sweep: entries whose deadline has passed are purged on each send, so abandoned
		// requests do not accumulate in the map.
		for (Iterator<Pending> it = pending.values().iterator(); it.hasNext();)
		{
			if (it.next().deadline < now)
			{
				it.remove();
			}
		}
		// For example, the third request since the last reset gets the id prefix followed by "-3".
		String id = idPrefix + "-" + count.incrementAndGet();
		TextMessage m = session.createTextMessage(text);
		m.setJMSCorrelationID(id);
		if (replyListener != null)
		{
			// Only requests with a listener carry a reply-to, so no reply destination is given for
			// the others.
			m.setJMSReplyTo(replyQueue);
			// Registered before sending so that a fast reply cannot arrive before its entry
			// exists.
			pending.put(id, new Pending(replyListener, now + REPLY_TIMEOUT_MS));
		}
		try
		{
			// The producer is shared by all caller threads; the lock serialises sends, as JMS
			// session objects are not meant for concurrent use.
			synchronized (producer)
			{
				producer.send(m);
			}
		}
		catch (JMSException e)
		{
			// No reply can come to a request that was not sent, so the entry is dropped and the
			// caller sees the exception.
			pending.remove(id);
			throw e;
		}
		return id;
	}

	/** Start counting the requests afresh; replies to earlier requests are no longer delivered. */
	public void resetCount()
	{
		// A new prefix plus a cleared map make replies to older ids find no entry; blocked
		// sendText callers then time out.
		idPrefix = UUID.randomUUID().toString();
		count.set(0);
		pending.clear();
	}

	/** Close the connection; waiting requests get no reply. */
	public void stop() throws JMSException
	{
		pending.clear();
		connection.close();
	}
}
