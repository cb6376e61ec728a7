/*
 * Static event bus. addEventListener files observers into a concurrent map of copy-on-write sets
 * keyed by event class. The throw methods hand the event to one of two executors, and dispatch
 * then runs on an executor thread and calls each observer. The lifecycle is initialize, then
 * throws, then shutdown; initialize may be called again after shutdown to restart delivery.
 */
package com.sl.surveyor.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Desktop;

/**
 * The application event bus. Listeners are {@link Observer}s registered for an event class; an
 * event is delivered, as the second argument of {@link Observer#update}, to the observers
 * registered for exactly its class. Events are delivered on background threads: either on a pool
 * (no order between events) or on a single thread that keeps the order in which they were thrown.
 * Before {@link #initialize()} and after {@link #shutdown()} thrown events are logged and dropped.
 */
public final class Events
{
	private static final Logger logger = Logger.getLogger(Events.class);

	/**
	 * Keyed by exact event class, so a listener for a superclass does not receive subclass events.
	 * Copy-on-write sets let dispatch iterate while observers are added or removed.
	 */
	private static final ConcurrentMap<Class<?>, Set<Observer>> listeners = new ConcurrentHashMap<Class<?>, Set<Observer>>();

	/**
	 * Guarded by the class lock: the throw methods read these fields under it, and initialize and
	 * shutdown replace them under it.
	 */
	private static ExecutorService asyncService;
	private static ExecutorService orderedService;

	private Events()
	{
	}

	/**
	 * Creates the executors that deliver the events. Does nothing when they are already running.
	 */
	public static synchronized void initialize()
	{
		if (asyncService == null || asyncService.isShutdown())
		{
			// A cached pool creates threads as needed, so concurrent events can be delivered in
			// parallel and in any order.
			asyncService = Executors.newCachedThreadPool(threadFactory("surveyor-events-"));
		}
		if (orderedService == null || orderedService.isShutdown())
		{
			orderedService = Executors.newSingleThreadExecutor(threadFactory("surveyor-ordered-events-"));
		}
	}

	/**
	 * Shuts both executors down (events already queued are still delivered) and returns them by
	 * name so that the caller can wait for them to terminate.
	 */
	public static synchronized Map<String, ExecutorService> shutdown()
	{
		Map<String, ExecutorService> ret = new LinkedHashMap<String, ExecutorService>();
		if (asyncService != null)
		{
			asyncService.shutdown();
			ret.put("events", asyncService);
			// Nulled so that later throws are logged and dropped, and so that initialize creates
			// fresh executors.
			asyncService = null;
		}
		if (orderedService != null)
		{
			orderedService.shutdown();
			ret.put("ordered-events", orderedService);
			orderedService = null;
		}
		return ret;
	}

	@SuppressWarnings("rawtypes")
	public static void addEventListener(Class<? extends Event> type, Observer o)
	{
		Set<Observer> observers = listeners.get(type);
		if (observers == null)
		{
			Set<Observer> created = new CopyOnWriteArraySet<Observer>();
			// putIfAbsent settles a race between two first registrations: the loser adopts the
			// winner's set, so no observer is lost.
			observers = listeners.putIfAbsent(type, created);
			if (observers == null)
			{
				observers = created;
			}
		}
		// Set semantics: registering the same observer twice for one type still delivers to it
		// once.
		observers.add(o);
	}

	/**
	 * @return true when the observer was registered for the type
	 */
	@SuppressWarnings("rawtypes")
	public static boolean removeEventListener(Class<? extends Event> type, Observer o)
	{
		Set<Observer> observers = listeners.get(type);
		return observers != null && observers.remove(o);
	}

	/**
	 * Removes the observer from every event type.
	 */
	public static void removeEventListener(Observer o)
	{
		for (Set<Observer> observers : listeners.values())
		{
			observers.remove(o);
		}
	}

	/**
	 * Removes every {@link DesktopObserver} bound to the desktop, from every event type.
	 */
	public static void removeEventListeners(Desktop desktop)
	{
		for (Set<Observer> observers : listeners.values())
		{
			for (Observer o : observers)
			{
				if (o instanceof DesktopObserver && ((DesktopObserver) o).getDesktop() == desktop)
				{
					// Removing while iterating is allowed because the copy-on-write iterator walks
					// a snapshot.
					observers.remove(o);
				}
			}
		}
	}

	public static void throwEventAsynch(Event<?> e)
	{
		ExecutorService service;
		synchronized (Events.class)
		{
			// Only the field read is locked; a shutdown after that read is caught in submit as a
			// rejected task.
			service = asyncService;
		}
		submit(service, e);
	}

	/**
	 * Events thrown through here are delivered one after the other, in the order thrown.
	 */
	public static void throwOrderedEventAsynch(Event<?> e)
	{
		ExecutorService service;
		synchronized (Events.class)
		{
			service = orderedService;
		}
		submit(service, e);
	}

	private static void submit(ExecutorService service, final Event<?> e)
	{
		if (e == null)
		{
			return;
		}
		if (service == null)
		{
			logger.warn("Event service not running, dropping event " + e);
			return;
		}
		try
		{
			service.execute(new Runnable()
			{
				@Override
				public void run()
				{
					dispatch(e);
				}
			});
		}
		catch (RejectedExecutionException ree)
		{
			logger.warn("Event service shut down, dropping event " + e);
		}
	}

	private static void dispatch(Event<?> e)
	{
		Set<Observer> observers = listeners.get(e.getClass());
		if (observers == null)
		{
			return;
		}
		for (Observer o : observers)
		{
			try
			{
				// The Observable argument is always null and the event is the second argument.
				// Each observer is guarded on its own, so one failure is logged and the rest still
				// run.
				o.update(null, e);
			}
			catch (Exception ex)
			{
				logger.error("Event listener failed on " + e, ex);
			}
		}
	}

	private static ThreadFactory threadFactory(final String prefix)
	{
		final AtomicInteger count = new AtomicInteger();
		return new ThreadFactory()
		{
			@Override
			public Thread newThread(Runnable r)
			{
				Thread t = new Thread(r, prefix + count.incrementAndGet());
				// Daemon threads do not keep the JVM alive; they are named in sequence, such as
				// "surveyor-events-1" and "surveyor-events-2".
				t.setDaemon(true);
				return t;
			}
		};
	}
}
