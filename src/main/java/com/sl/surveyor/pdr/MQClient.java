/*
 * Wraps one ActiveMQ connection with one non-transacted, auto-acknowledge session and one unbound
 * producer. connect() builds these and publishes them together under the instance lock. The
 * listener methods keep one consumer per name in queueConsumers and topicConsumers, so setting up
 * a name again replaces its consumer. The send methods reuse the shared producer and give the
 * destination with each message. All session use is synchronized on the instance, and disconnect
 * drops every consumer, so listeners must be added again after each connect.
 */
package com.sl.surveyor.pdr;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.transport.TransportListener;
import org.apache.log4j.Logger;

/**
 * One connection to the message broker with one session, on which queue and topic listeners are
 * added by name and messages are sent. The connection reports its transport state to the listener
 * given to connect(), so that the owner can reconnect.
 */
public class MQClient
{
	public enum JmsType
	{
		Queue, Topic
	}

	private static final Logger logger = Logger.getLogger(MQClient.class);

	private final String brokerURL;
	private final String user;
	private final String password;

	/**
	 * connection, session and producer are set together in connect and cleared together in
	 * disconnect, always under the instance lock.
	 */
	private ActiveMQConnection connection;
	private Session session;
	private MessageProducer producer;

	/**
	 * Insertion-ordered, and because set-up removes before putting, getQueueNames lists names in
	 * the order they were last set up.
	 */
	private final Map<String, MessageConsumer> queueConsumers = new LinkedHashMap<String, MessageConsumer>();
	private final Map<String, MessageConsumer> topicConsumers = new LinkedHashMap<String, MessageConsumer>();

	public MQClient(String brokerURL, String user, String password)
	{
		this.brokerURL = brokerURL;
		this.user = user;
		this.password = password;
	}

	/**
	 * The broker URL this client connects to.
	 */
	public String getURL()
	{
		return brokerURL;
	}

	/**
	 * Connect to the broker and open the session; an existing connection is closed first.
	 */
	public void connect(TransportListener listener) throws JMSException
	{
		// Calling disconnect first makes connect usable as a reconnect: the previous connection
		// and all its consumers are discarded.
		disconnect();
		if (brokerURL == null || brokerURL.trim().isEmpty())
		{
			throw new JMSException("No message broker URL is configured (messaging.broker.url)");
		}
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(user, password, brokerURL.trim());
		ActiveMQConnection c = (ActiveMQConnection) factory.createConnection();
		try
		{
			if (listener != null)
			{
				// Added before start so that transport interruptions from the very first moment
				// reach the owner.
				c.addTransportListener(listener);
			}
			c.start();
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// A null destination gives an unbound producer; send and sendTopic supply the
			// destination with each message.
			MessageProducer p = s.createProducer(null);
			// Only a fully built connection is published, so other threads never see a session of
			// a connection that failed to start.
			synchronized (this)
			{
				connection = c;
				session = s;
				producer = p;
			}
		}
		catch (JMSException e)
		{
			// On failure the half-open connection is closed, and the fields keep the nulls that
			// disconnect set.
			closeQuietly(c);
			throw e;
		}
	}

	/**
	 * Close the connection and forget the listeners; does nothing when not connected. The
	 * connection is closed outside the lock, because closing waits for running listeners, which
	 * may be sending through this client.
	 */
	public void disconnect()
	{
		ActiveMQConnection c;
		synchronized (this)
		{
			queueConsumers.clear();
			topicConsumers.clear();
			session = null;
			producer = null;
			c = connection;
			connection = null;
		}
		if (c != null)
		{
			closeQuietly(c);
		}
	}

	private static void closeQuietly(ActiveMQConnection c)
	{
		try
		{
			c.close();
		}
		catch (Exception e)
		{
			logger.debug("Error closing broker connection", e);
		}
	}

	public synchronized boolean isConnected()
	{
		// The transport-failed check lets a dropped broker count as disconnected even before the
		// connection itself is closed.
		return connection != null && !connection.isClosed() && !connection.isClosing() && !connection.isTransportFailed();
	}

	/** The broker connection, or null when not connected. */
	public synchronized Connection getConnection()
	{
		return connection;
	}

	/**
	 * Callers hold the instance lock; a null session is how every operation detects that connect
	 * has not succeeded or that disconnect ran.
	 */
	private Session session() throws JMSException
	{
		if (session == null)
		{
			throw new JMSException("Not connected to the message broker " + brokerURL);
		}
		return session;
	}

	/**
	 * Subscribe to the topic, receiving only the messages that match the selector (all when it is
	 * null); the listener is set with addTopicListener.
	 */
	public synchronized void setupTopic(String topic, String messageSelector) throws JMSException
	{
		// Closing the replaced consumer keeps one subscription per topic name; its listener goes
		// with it, so addTopicListener must follow.
		MessageConsumer old = topicConsumers.remove(topic);
		if (old != null)
		{
			old.close();
		}
		topicConsumers.put(topic, session().createConsumer(session().createTopic(topic), messageSelector));
	}

	/** Hand the topic's messages to the listener; the topic is subscribed to if it was not set up. */
	public synchronized void addTopicListener(String topic, MessageListener listener) throws JMSException
	{
		MessageConsumer consumer = topicConsumers.get(topic);
		if (consumer == null)
		{
			// Subscribes without a selector, so the listener receives every message of the topic.
			setupTopic(topic, null);
			consumer = topicConsumers.get(topic);
		}
		consumer.setMessageListener(listener);
	}

	public synchronized void addQueueListener(String queue, String messageSelector, MessageListener listener) throws JMSException
	{
		MessageConsumer old = queueConsumers.remove(queue);
		if (old != null)
		{
			old.close();
		}
		// Unlike topics, the listener is set when the consumer is created, so a queue consumer
		// always has one.
		MessageConsumer consumer = session().createConsumer(session().createQueue(queue), messageSelector);
		consumer.setMessageListener(listener);
		queueConsumers.put(queue, consumer);
	}

	public synchronized void removeQueueListener(String queue) throws JMSException
	{
		MessageConsumer consumer = queueConsumers.remove(queue);
		if (consumer != null)
		{
			consumer.close();
		}
	}

	public synchronized void removeTopicListener(String topic) throws JMSException
	{
		MessageConsumer consumer = topicConsumers.remove(topic);
		if (consumer != null)
		{
			consumer.close();
		}
	}

	/** The names of the queues listened to (a copy). */
	public synchronized Collection<String> getQueueNames()
	{
		return new ArrayList<String>(queueConsumers.keySet());
	}

	/** The names of the topics subscribed to (a copy). */
	public synchronized Collection<String> getTopicNames()
	{
		return new ArrayList<String>(topicConsumers.keySet());
	}

	public synchronized TextMessage createTextMessage(String text) throws JMSException
	{
		return session().createTextMessage(text);
	}

	public synchronized BytesMessage createBytesMessage() throws JMSException
	{
		return session().createBytesMessage();
	}

	/**
	 * Send the message to its JMSDestination. A reply to a request passes the request's
	 * JMSExpiration: the message then lives until the request expires (at least 1 ms), or for ever
	 * when the request has no expiration (0).
	 */
	public synchronized void send(Message message, long requestExpiration) throws JMSException
	{
		Destination destination = message.getJMSDestination();
		if (destination == null)
		{
			throw new JMSException("The message has no destination");
		}
		// Example: a request expiring 5000 ms from now gives a time to live of 5000; one already
		// past gives 1 rather than 0, since 0 means the message never expires.
		long timeToLive = requestExpiration > 0 ? Math.max(1, requestExpiration - System.currentTimeMillis()) : 0;
		// Called only for its check: it throws when not connected, so the producer is non-null on
		// the next line.
		session();
		producer.send(destination, message, producer.getDeliveryMode(), producer.getPriority(), timeToLive);
	}

	public synchronized void sendTopic(String topic, Message message) throws JMSException
	{
		// Throws when not connected, before the producer is touched.
		Destination destination = session().createTopic(topic);
		producer.send(destination, message);
	}
}
