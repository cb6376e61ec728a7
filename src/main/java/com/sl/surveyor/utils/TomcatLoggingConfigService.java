/*
 * Changes log4j logger levels at runtime and undoes them later on a shared scheduler.
 * scheduleRevert queues a task on one daemon thread that restores the given level. The pending map
 * keeps at most one queued revert per logger name, and a new revert cancels the older one.
 */
package com.sl.surveyor.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reads and changes the log4j level of a logger of the running application, and puts a level back
 * after a while. A new revert of a logger replaces the one pending for it.
 */
public class TomcatLoggingConfigService
{
	private static final Logger logger = Logger.getLogger(TomcatLoggingConfigService.class);

	/**
	 * A single daemon thread, so reverts run one after another and never keep the JVM from
	 * exiting.
	 */
	private static final ScheduledExecutorService reverter = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "log-level-revert");
		t.setDaemon(true);
		return t;
	});

	private static final Map<String, ScheduledFuture<?>> pending = new ConcurrentHashMap<String, ScheduledFuture<?>>();

	/** The level set on the logger itself; null when it inherits its level. */
	public Level getLevel(String loggerName)
	{
		// Logger.getLogger creates the logger if none of that name exists yet.
		return Logger.getLogger(loggerName).getLevel();
	}

	/** Set the level of the logger; null lets it inherit the level of its parent. */
	public void setLevel(String loggerName, Level level)
	{
		Logger.getLogger(loggerName).setLevel(level);
		logger.info("Log level of " + loggerName + " set to " + (level == null ? "inherited" : level));
	}

	/** Set the logger back to the previous level after the given number of seconds. */
	public void scheduleRevert(final String loggerName, final Level previous, long seconds)
	{
		ScheduledFuture<?> f = reverter.schedule(new Runnable()
		{
			@Override
			public void run()
			{
				// previous may be null, in which case setLevel makes the logger inherit its level
				// again.
				pending.remove(loggerName);
				setLevel(loggerName, previous);
			}
		}, seconds, TimeUnit.SECONDS);
		// Example: a revert to INFO in 60 s, then 30 s later a revert to WARN in 60 s. The first
		// is cancelled, and the logger becomes WARN 90 s after the first call.
		ScheduledFuture<?> old = pending.put(loggerName, f);
		if (old != null)
		{
			// cancel(false) does not interrupt a revert that is already running.
			old.cancel(false);
		}
	}
}
