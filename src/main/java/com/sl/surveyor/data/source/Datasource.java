/*
 * Holds one datasource's identity, properties, status and message log, and declares the object and
 * data operations that subclasses implement. Status changes go through moveToState, which
 * announces each one with an event; messages and log clears are announced asynchronously on one
 * shared daemon thread. getData sits in front of getDataDirectly and stores results in a static,
 * size-limited LRU cache keyed by datasource, object, metric, interval and plain property values,
 * and the purge methods remove entries by those same parts. init must run before getName,
 * getModule or test are used.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.Named;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.event.Event;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.log.EventMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

/**
 * A source of objects and data: one configured connection to a database or web service, of the
 * kind its module defines. Its properties (name, host, port, ...) follow its DatasourceType.
 * <p/>
 * A datasource moves through the statuses of {@link Status}; every change is announced with a
 * {@link DatasourceStatusEvent}. Events go to the datasource's observers (the data layer, which
 * passes them on to the event bus) or, when it has none, straight to the event bus.
 * <p/>
 * Data fetched through {@link #getData(AnObject, Interval, Metric, Map)} is kept in a raw-data
 * cache shared by all datasources, whose size the data layer sets.
 */
public abstract class Datasource extends Observable implements Named
{
	private static final Logger logger = Logger.getLogger(Datasource.class);

	/** The statuses of a datasource; the names are shown to users. */
	public enum Status
	{
		inactive, initializing, connected, refreshing, error, blackout
	}

	/** The most messages a datasource keeps. */
	public static final int MESSAGE_LIMIT = 500;

	/** Delivers the asynchronous events of all datasources, in order. */
	private static final ExecutorService eventExecutor = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, "datasource-events");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Static, so every datasource shares one cache and one size limit.
	 */
	private static final RawDataCache rawDataCache = new RawDataCache();

	private String id;
	private DatasourceType type;
	/**
	 * Insertion order is kept, and single calls are synchronized; iterating the returned live map
	 * still needs the caller to lock it.
	 */
	private final Map<String, Object> properties = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
	/**
	 * Always replaced whole by an unmodifiable copy, so readers need no lock, only the volatile
	 * read.
	 */
	private volatile Map<String, Object> dynamicProperties = Collections.emptyMap();
	/**
	 * Volatile so getStatus can read it without taking the monitor that moveToState holds.
	 */
	private volatile Status status = Status.inactive;
	/**
	 * Guarded by synchronizing on the list itself, never on the datasource.
	 */
	private final LinkedList<EventMessage> messages = new LinkedList<EventMessage>();

	/**
	 * Set up the datasource.
	 *
	 * @param id its id; null for a new datasource, which gets a new id
	 * @param createProps its properties, by property name
	 * @param type the kind of datasource
	 */
	public void init(String id, Map<String, Object> createProps, DatasourceType type)
	{
		// A null id means a new datasource, which gets a random UUID string.
		this.id = id != null ? id : UUID.randomUUID().toString();
		this.type = type;
		// Clearing first makes a repeated init replace the properties rather than merge with them.
		properties.clear();
		if (createProps != null)
		{
			properties.putAll(createProps);
		}
	}

	/** The id under which the data layer keeps the datasource. */
	public String getId()
	{
		return id;
	}

	@Override
	public String getName()
	{
		Object name = properties.get("name");
		// Falls back to the id when no name property is set, so the name is never null after init.
		return name == null ? id : name.toString();
	}

	public DatasourceType getType()
	{
		return type;
	}

	public Module getModule()
	{
		return type.getModule();
	}

	/**
	 * The "priority" property (0 if unset). Where several datasources report the same object, the
	 * one with the highest priority supplies it.
	 */
	public int getPriority()
	{
		// Accepts a Number or a numeric String: 5 or " 5 " gives 5, while "high" logs a warning
		// and gives 0.
		Object p = properties.get("priority");
		if (p instanceof Number)
		{
			return ((Number) p).intValue();
		}
		if (p instanceof String && !((String) p).trim().isEmpty())
		{
			try
			{
				return Integer.parseInt(((String) p).trim());
			}
			catch (NumberFormatException e)
			{
				logger.warn(this + ": invalid priority " + p);
			}
		}
		return 0;
	}

	/** The properties, by property name (a live map). */
	public Map<String, Object> getProperties()
	{
		return properties;
	}

	/** The properties discovered from the datasource itself when it connected. */
	public Map<String, Object> getDynamicProperties()
	{
		return dynamicProperties;
	}

	protected void setDynamicProperties(Map<String, Object> dynamicProperties)
	{
		// Copies the map, so later changes by the caller do not reach readers.
		this.dynamicProperties = dynamicProperties == null ? Collections.<String, Object>emptyMap()
				: Collections.unmodifiableMap(new HashMap<String, Object>(dynamicProperties));
	}

	// ------------------------------------------------------------------ lifecycle

	/**
	 * Start connecting: the datasource moves to initializing. Subclasses discover the schema and
	 * the objects, and end connected, inactive or in error.
	 *
	 * @param force keep trying (error status and retries) when the connection fails, instead of
	 *            going back to inactive with an exception
	 */
	public synchronized void connect(boolean force) throws DatasourceException, InterruptedException
	{
		// Checked before any status change, so a refused connect leaves the status and events
		// untouched.
		if (getModule().isPlatformDiscoveryMode())
		{
			throw new DatasourceException("Cannot connect datasources of module " + getModule().getName()
					+ " in platform-discovery mode", this);
		}
		moveToState(Status.initializing);
	}

	public void disconnect()
	{
		disconnect(true);
	}

	/**
	 * Go inactive.
	 *
	 * @param clearCache also drop the cached data of the datasource
	 */
	protected void disconnect(boolean clearCache)
	{
		// The cache is cleared before the inactive event goes out, so observers reacting to it
		// find no stale data.
		if (clearCache)
		{
			clearCache();
		}
		moveToState(Status.inactive);
	}

	/** Rediscover the objects and the data interval; full forces a rediscovery of everything. */
	public abstract void refresh(boolean full);

	/** Check that the properties allow a connection: every required property has a value. */
	public void test() throws Exception
	{
		List<String> missing = new ArrayList<String>();
		// A null value or a blank string counts as missing, and all missing names are reported
		// together in one exception.
		for (String name : type.getRequiredPropertyNames())
		{
			Object v = properties.get(name);
			if (v == null || (v instanceof String && ((String) v).trim().isEmpty()))
			{
				missing.add(name);
			}
		}
		if (!missing.isEmpty())
		{
			throw new DatasourceException("Missing required properties: " + missing, this);
		}
	}

	/** The application is stopping: release resources without announcing a status change. */
	public void shutdown()
	{
		// Sets the field directly instead of calling moveToState, so no event is thrown, then
		// drops every cached entry of this datasource.
		status = Status.inactive;
		rawDataCache.remove(this, null, null);
	}

	/** The datasource is being deleted: drop what it keeps. */
	public void destroy()
	{
		rawDataCache.remove(this, null, null);
		messages.clear();
		// Observers are removed last; any later event from this datasource goes to the event bus
		// instead.
		deleteObservers();
	}

	public Status getStatus()
	{
		return status;
	}

	/**
	 * Change the status and announce it.
	 *
	 * @param async deliver the event without waiting for the observers
	 * @param errors problems met on the way (shown with the status), or null
	 */
	protected synchronized void moveToState(Status newStatus, boolean async, List<String> errors)
	{
		// Runs under the datasource's monitor, so concurrent changes cannot interleave and every
		// event pairs the true old status with the new one.
		Status oldStatus = status;
		status = newStatus;
		logger.debug(this + ": " + oldStatus + " -> " + newStatus);
		throwEvent(new DatasourceStatusEvent(this, oldStatus, newStatus, errors), async);
	}

	protected void moveToState(Status newStatus)
	{
		// The short form delivers synchronously and reports no errors.
		moveToState(newStatus, false, null);
	}

	// ------------------------------------------------------------------ messages

	public void addMessage(EventMessage message)
	{
		addMessage(message, false);
	}

	/**
	 * Log a message of the datasource.
	 *
	 * @param isPublic announce it with a DatasourcePublicLogEvent, which the datasource view shows
	 *            as it arrives; otherwise with a DatasourceLogEvent
	 */
	public void addMessage(EventMessage message, boolean isPublic)
	{
		synchronized (messages)
		{
			messages.add(message);
			// Keeps the log at MESSAGE_LIMIT: adding the 501st message drops the oldest.
			while (messages.size() > MESSAGE_LIMIT)
			{
				messages.removeFirst();
			}
		}
		// The event is thrown outside the lock and always asynchronously, so a slow observer
		// cannot block the caller.
		throwEvent(isPublic ? new DatasourcePublicLogEvent(this, message) : new DatasourceLogEvent(this, message), true);
	}

	/** The messages, oldest first. */
	public Collection<EventMessage> getMessages()
	{
		synchronized (messages)
		{
			// Returns a copy taken under the lock, so callers can iterate while messages keep
			// arriving.
			return new ArrayList<EventMessage>(messages);
		}
	}

	public void clearMessages()
	{
		synchronized (messages)
		{
			messages.clear();
		}
		// The cleared form of the public event tells the view to empty the log it shows.
		throwEvent(new DatasourcePublicLogEvent(this), true);
	}

	// ------------------------------------------------------------------ objects

	/** The objects of the type that the datasource publishes (empty if none). */
	public abstract Set<AnObject> getObjects(ObjectType type);

	/** A read-only view of {@link #getObjects(ObjectType)}. */
	public Collection<AnObject> getObjectsReadOnly(ObjectType type)
	{
		// Wraps whatever getObjects returns, so it shows later changes to that set but blocks
		// writes through this view.
		return Collections.unmodifiableCollection(getObjects(type));
	}

	/** The published object of the type with the given lower-case name (or path), or null. */
	public abstract AnObject getObject(ObjectType type, String lowerCaseName);

	/** The objects of the type below the top-level object (all of them when it is null). */
	public abstract Collection<AnObject> getAllObjects(AnObject topLevelObject, ObjectType type);

	// ------------------------------------------------------------------ data

	/**
	 * The metric's data for the object over the interval, from the raw-data cache when the metric
	 * is cacheable and the data was fetched before, else from {@link #getDataDirectly}.
	 */
	public Data getData(AnObject object, Interval interval, Metric metric, Map<String, Object> props)
			throws InterruptedException
	{
		// A null or non-cacheable metric always goes to the source.
		if (metric == null || !metric.isCacheable())
		{
			return getDataDirectly(object, interval, metric, props);
		}
		// Interval-independent metrics use a null interval in the key, so one entry serves every
		// interval.
		Interval keyInterval = metric.isIntervalDependent() ? interval : null;
		RawDataCache.Key key = new RawDataCache.Key(this, object, metric, keyInterval, props);
		Data ret = rawDataCache.get(key);
		// A null result is not cached, so it is fetched again on every call.
		if (ret == null)
		{
			ret = getDataDirectly(object, interval, metric, props);
			if (ret != null)
			{
				rawDataCache.put(key, ret);
			}
		}
		return ret;
	}

	/** The metric's data for the object over the interval, fetched from the source. */
	public abstract Data getDataDirectly(AnObject object, Interval interval, Metric metric, Map<String, Object> props)
			throws InterruptedException;

	/** The metric's data for each of the objects (of the type) over the interval. */
	public abstract Map<AnObject, Data> getObjectData(Collection<AnObject> objects, ObjectType type, Metric metric,
			Interval interval, Map<String, Object> props) throws InterruptedException;

	/** The result of a SQL statement (a TableData), for SQL datasources. */
	public abstract Data getSqlData(String sql, Interval interval, Map<String, Object> props) throws InterruptedException;

	/** The result of a web request (a TableData), for Web-API datasources. */
	public abstract Data getWebApiData(String url, Interval interval, Map<String, Object> props) throws InterruptedException;

	/** The interval the data of the datasource spans, or null when unknown. */
	public abstract Interval getInterval();

	/** The summary types the datasource offers. */
	public abstract Collection<String> getSummaryTypes();

	// ------------------------------------------------------------------ cache

	/** Drop the cached data of the datasource. */
	public void clearCache()
	{
		rawDataCache.remove(this, null, null);
	}

	/** Drop the cached data of the datasource for the objects. */
	public void purgeRawDataCache(Set<AnObject> objects)
	{
		rawDataCache.remove(this, objects, null);
	}

	/** Drop the cached data of the datasource that overlaps the interval. */
	public void purgeRawDataCache(Interval interval)
	{
		rawDataCache.remove(this, null, interval);
	}

	/** Set the size of the raw-data cache shared by all datasources. */
	public static void setRawDataCacheSizeInMB(int sizeInMB)
	{
		// Multiplying by long values avoids int overflow: 4096 MB becomes 4,294,967,296 bytes.
		rawDataCache.setLimit(sizeInMB * 1024L * 1024L);
	}

	/** Drop the cached data of every datasource for the metric (and the metrics below it). */
	public static void purgeRawDataCache(Metric metric)
	{
		rawDataCache.remove(metric);
	}

	// ------------------------------------------------------------------ events

	/**
	 * Announce the event to the observers of the datasource, or to the event bus when it has none.
	 *
	 * @param async deliver it on the event thread (in order with the other asynchronous events)
	 *            instead of on the calling thread
	 */
	protected void throwEvent(final Event<?> event, boolean async)
	{
		Runnable deliver = new Runnable()
		{
			@Override
			public void run()
			{
				// Observers, when present, take precedence; the event bus is used only when there
				// are none.
				if (countObservers() > 0)
				{
					setChanged();
					notifyObservers(event);
				}
				else
				{
					Events.throwEventAsynch(event);
				}
			}
		};
		if (async)
		{
			// Queued behind earlier asynchronous events of every datasource, which keeps their
			// order.
			eventExecutor.execute(deliver);
		}
		else
		{
			// Runs the observers on the calling thread; when called from moveToState, the
			// datasource's monitor is still held.
			deliver.run();
		}
	}

	@Override
	public String toString()
	{
		return getName();
	}

	// ------------------------------------------------------------------ raw-data cache

	/**
	 * A cache of fetched data shared by all datasources, evicting the least recently used entries
	 * once the estimated size passes the limit. The size of an entry is estimated from the number
	 * of values it holds.
	 */
	static final class RawDataCache
	{
		/** The estimated size of one value (a point, row or item), in bytes. */
		static final long BYTES_PER_VALUE = 64;

		/**
		 * An access-ordered LinkedHashMap: get moves an entry to the end, so iteration starts at
		 * the least recently used entry.
		 */
		private final LinkedHashMap<Key, Data> entries = new LinkedHashMap<Key, Data>(64, 0.75f, true);
		/**
		 * The limit defaults to 256 MB until setRawDataCacheSizeInMB changes it.
		 */
		private long limit = 256L * 1024 * 1024;
		private long size;

		static long sizeOf(Data d)
		{
			// One value is added as overhead and an empty result counts as one value: 100 points
			// give 101 × 64 = 6464 bytes, and an empty result gives 128.
			return (Math.max(1, d.size()) + 1) * BYTES_PER_VALUE;
		}

		synchronized void setLimit(long limit)
		{
			// A negative limit is clamped to 0, which empties the cache at once.
			this.limit = Math.max(0, limit);
			evict();
		}

		synchronized Data get(Key key)
		{
			return entries.get(key);
		}

		synchronized void put(Key key, Data data)
		{
			// A replaced entry's size is subtracted first so that size stays equal to the sum over
			// the entries.
			Data old = entries.put(key, data);
			if (old != null)
			{
				size -= sizeOf(old);
			}
			size += sizeOf(data);
			evict();
		}

		private void evict()
		{
			// Removes entries from the least recently used until size is within the limit; an
			// entry larger than the limit evicts itself right after being put.
			for (Iterator<Map.Entry<Key, Data>> it = entries.entrySet().iterator(); size > limit && it.hasNext();)
			{
				size -= sizeOf(it.next().getValue());
				it.remove();
			}
		}

		/** Remove the datasource's entries (for the objects / overlapping the interval, if given). */
		synchronized void remove(Datasource ds, Set<AnObject> objects, Interval interval)
		{
			// Objects are matched by the same key string the cache keys hold, so the lookup
			// ignores the case of paths.
			Set<String> paths = null;
			if (objects != null)
			{
				paths = new java.util.HashSet<String>();
				for (AnObject o : objects)
				{
					paths.add(Key.objectKey(o));
				}
			}
			for (Iterator<Map.Entry<Key, Data>> it = entries.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<Key, Data> e = it.next();
				Key k = e.getKey();
				// Datasources are compared by identity, matching Key.equals.
				if (k.datasource != ds)
				{
					continue;
				}
				if (paths != null && !paths.contains(k.object))
				{
					continue;
				}
				// Entries with no interval (interval-independent metrics) are always removed by an
				// interval purge, since they may cover any interval.
				if (interval != null && k.interval != null && k.interval.intersection(interval) == null)
				{
					continue;
				}
				size -= sizeOf(e.getValue());
				it.remove();
			}
		}

		synchronized void remove(Metric metric)
		{
			String prefix = metric.getPath();
			for (Iterator<Map.Entry<Key, Data>> it = entries.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<Key, Data> e = it.next();
				String p = e.getKey().metric;
				// Removes the metric and the metrics below it: purging "a/b" removes "a/b" and
				// "a/b/c" but keeps "a/bc".
				if (p.equals(prefix) || p.startsWith(prefix.endsWith("/") ? prefix : prefix + "/"))
				{
					size -= sizeOf(e.getValue());
					it.remove();
				}
			}
		}

		static final class Key
		{
			final Datasource datasource;
			final String object;
			final String metric;
			final Interval interval;
			final Map<String, String> props;

			/**
			 * Values are reduced to strings in a sorted map, so keys built from maps with the same
			 * plain entries are equal whatever the map type or order.
			 */
			Key(Datasource datasource, AnObject object, Metric metric, Interval interval, Map<String, Object> props)
			{
				this.datasource = datasource;
				this.object = objectKey(object);
				this.metric = metric.getPath();
				this.interval = interval;
				this.props = new java.util.TreeMap<String, String>();
				if (props != null)
				{
					for (Map.Entry<String, Object> e : props.entrySet())
					{
						Object v = e.getValue();
						// Only plain values shape a query; helpers and objects do not.
						if (v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Date)
						{
							this.props.put(e.getKey(), v.toString());
						}
					}
				}
			}

			static String objectKey(AnObject o)
			{
				// The object type and lower-cased path make the key case-insensitive on the path;
				// a null object gives "".
				return o == null ? "" : o.getType() + ":" + o.getPath().toLowerCase();
			}

			@Override
			public boolean equals(Object obj)
			{
				if (!(obj instanceof Key))
				{
					return false;
				}
				Key k = (Key) obj;
				// The datasource is compared by identity, which matches the identityHashCode used
				// in hashCode.
				return datasource == k.datasource && object.equals(k.object) && metric.equals(k.metric)
						&& Objects.equals(interval, k.interval) && props.equals(k.props);
			}

			@Override
			public int hashCode()
			{
				return Objects.hash(System.identityHashCode(datasource), object, metric, interval, props);
			}
		}
	}
}
