/*
 * Turns requests on the data-storage queue into App DB writes. start connects the MQ client and
 * registers handle as the queue listener. handle parses the JSON and calls storeObjects, which
 * writes through DataStorer in one transaction; it then refreshes the App DB datasource when
 * objects were given and replies when asked to. A transport failure disconnects the client and
 * starts a timer that calls start again until it succeeds; stopped and the timer field are shared
 * by those threads and stop.
 */
package com.sl.surveyor.datastorage;

import com.sl.surveyor.db.DBUtils;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.pdr.MQClient;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageListener;
import jakarta.jms.TextMessage;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.activemq.transport.TransportListener;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stores objects sent to the queue data-storage-q into the App DB (data.storage=true). A request
 * is {"request":"store-objects","requestParams":{"type":"/system","objects":[{"name":"a",
 * "properties":{...}}]}}; the objects (with their properties) are written in one transaction and
 * the App DB datasource is refreshed. A request with a JMSReplyTo gets {"status":"OK","result":n}
 * or {"status":"INVALID_REQUEST"|"PROCESSING_ERROR","error_message":...}. A lost connection is
 * retried every 30 s.
 */
public class DataStorageService
{
	private static final Logger logger = Logger.getLogger(DataStorageService.class);

	static final String QUEUE = "data-storage-q";
	static final String STORE_OBJECTS = "store-objects";
	/**
	 * Used as both the first delay and the period of the reconnect attempts, in milliseconds.
	 */
	private static final long RECONNECT_MS = 30000;

	private final MQClient client;
	private Timer reconnectTimer;
	/**
	 * Volatile because stop sets it on one thread and setupReconnectTimer reads it on the
	 * transport thread.
	 */
	private volatile boolean stopped;

	private final TransportListener transportListener = new TransportListener()
	{
		@Override
		public void onCommand(Object command)
		{
		}

		@Override
		public void onException(IOException error)
		{
			logger.warn("Lost the data storage connection: " + error.getMessage());
			// The client is disconnected before scheduling, so the timer's start begins from a
			// closed client.
			client.disconnect();
			setupReconnectTimer();
		}

		@Override
		public void transportInterupted()
		{
		}

		@Override
		public void transportResumed()
		{
		}
	};

	public DataStorageService(String brokerURL, String user, String password)
	{
		client = new MQClient(brokerURL, user, password);
	}

	public void start() throws Exception
	{
		// Cleared here so that a service started again after stop can schedule reconnects again.
		stopped = false;
		client.connect(transportListener);
		client.addQueueListener(QUEUE, null, new MessageListener()
		{
			@Override
			public void onMessage(Message message)
			{
				handle(message);
			}
		});
		logger.info("Data storage service listening on " + QUEUE);
	}

	public void stop() throws Exception
	{
		// Set before the timer is cancelled, so a transport failure racing with stop cannot
		// schedule a new timer.
		stopped = true;
		synchronized (this)
		{
			if (reconnectTimer != null)
			{
				reconnectTimer.cancel();
				reconnectTimer = null;
			}
		}
		client.disconnect();
	}

	private synchronized void setupReconnectTimer()
	{
		// At most one reconnect timer exists at a time, and setupReconnectTimer creates none once
		// stop has run.
		if (stopped || reconnectTimer != null)
		{
			return;
		}
		// A daemon thread, so a pending reconnect does not keep the JVM alive.
		reconnectTimer = new Timer("data-storage-reconnect", true);
		reconnectTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				try
				{
					// On success the task and its timer are dropped under the service lock, which
					// lets the next failure create a fresh timer; on failure the timer tries again
					// 30 s later.
					start();
					synchronized (DataStorageService.this)
					{
						cancel();
						if (reconnectTimer != null)
						{
							reconnectTimer.cancel();
							reconnectTimer = null;
						}
					}
				}
				catch (Exception e)
				{
					logger.debug("Data storage service still cannot connect: " + e.getMessage());
				}
			}
		}, RECONNECT_MS, RECONNECT_MS);
	}

	@SuppressWarnings("unchecked")
	private void handle(Message message)
	{
		JSONObject reply = new JSONObject();
		try
		{
			// A non-text message is answered with INVALID_REQUEST, like any malformed request.
			if (!(message instanceof TextMessage))
			{
				throw new IllegalArgumentException("Not a text message: " + message.getClass().getSimpleName());
			}
			JSONObject request = (JSONObject) new JSONParser().parse(((TextMessage) message).getText());
			if (!STORE_OBJECTS.equals(request.get("request")))
			{
				throw new IllegalArgumentException("Unknown request: '" + request.get("request") + "'");
			}
			// A count of zero, from an empty objects array, skips the datasource refresh.
			int n = storeObjects((JSONObject) request.get("requestParams"));
			if (n > 0)
			{
				new AppDatabaseDatasource().dsRefresh(null);
			}
			reply.put("status", "OK");
			reply.put("result", n);
		}
		catch (SQLException e)
		{
			// Database failures, including a missing App DB datasource reported by
			// AppDatabaseConnector, become PROCESSING_ERROR; everything else, such as bad JSON, a
			// failed cast or a missing name, falls to INVALID_REQUEST below.
			logger.error("Unable to store objects", e);
			reply.put("status", "PROCESSING_ERROR");
			reply.put("error_message", e.getMessage());
		}
		catch (Exception e)
		{
			logger.warn("Invalid data storage request: " + e);
			reply.put("status", "INVALID_REQUEST");
			// String.valueOf turns a null exception message into the text null, so the reply
			// always carries an error_message value.
			reply.put("error_message", String.valueOf(e.getMessage()));
		}
		try
		{
			// A request without a reply destination is processed but gets no answer.
			if (message.getJMSReplyTo() != null)
			{
				TextMessage m = client.createTextMessage(reply.toJSONString());
				m.setJMSDestination(message.getJMSReplyTo());
				// The request's correlation id is copied so the requester can match the reply; the
				// request's expiration is passed on to send.
				m.setJMSCorrelationID(message.getJMSCorrelationID());
				client.send(m, message.getJMSExpiration());
			}
		}
		catch (JMSException e)
		{
			logger.error("Unable to reply to a data storage request", e);
		}
	}

	/** Store the objects of the request; returns how many were given. */
	private int storeObjects(JSONObject params) throws SQLException
	{
		// Bad parameters throw IllegalArgumentException, which handle reports as INVALID_REQUEST.
		if (params == null || !(params.get("type") instanceof String) || !(params.get("objects") instanceof JSONArray))
		{
			throw new IllegalArgumentException("requestParams must hold a type path and an objects array");
		}
		ObjectType type = AppDatabaseDatasource.buildObjectType((String) params.get("type"));
		JSONArray objects = (JSONArray) params.get("objects");
		Connection c = AppDatabaseConnector.getConnection();
		try
		{
			// Auto-commit is off so the type and all objects are committed together or rolled back
			// together.
			c.setAutoCommit(false);
			DataStorer storer = new DataStorer();
			// The type row is created even when objects is empty, and it is then committed.
			Integer typeId = storer.getObjectTypeId(c, type, true);
			for (Object item : objects)
			{
				JSONObject jo = (JSONObject) item;
				// A missing name throws NullPointerException and rolls back the whole request;
				// names are trimmed, so " a " and "a" are the same object.
				AnObject o = new AnObject(((String) jo.get("name")).trim(), type);
				Object props = jo.get("properties");
				if (props instanceof Map)
				{
					for (Object e : ((Map<?, ?>) props).entrySet())
					{
						Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
						o.setProperty(String.valueOf(entry.getKey()), entry.getValue());
					}
				}
				// Properties are replaced only when a properties map was sent; without one, an
				// existing object keeps its stored properties and a new object gets none.
				storer.getObjectId(c, typeId, type, o, true, props instanceof Map);
			}
			c.commit();
			// The count is of objects given, not of rows newly inserted, so resending the same
			// objects returns the same number.
			return objects.size();
		}
		catch (SQLException | RuntimeException e)
		{
			// Runtime failures such as a failed cast are rolled back as well before they are
			// rethrown.
			DBUtils.rollback(c, logger);
			throw e;
		}
		finally
		{
			DBUtils.closeResource(c, logger);
		}
	}
}
