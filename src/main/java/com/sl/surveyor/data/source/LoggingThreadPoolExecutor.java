/*
 * Extends ThreadPoolExecutor only through its constructor settings and the afterExecute hook,
 * which the pool calls on the worker thread after each task.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.report.NamedThreadFactory;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * A cached pool (threads named prefix + n, idle threads end after a minute) that logs every
 * exception a task leaves uncaught, including those that submit() would keep inside its Future.
 */
public class LoggingThreadPoolExecutor extends ThreadPoolExecutor
{
	private static final Logger logger = Logger.getLogger(LoggingThreadPoolExecutor.class);

	public LoggingThreadPoolExecutor(String threadNamePrefix)
	{
		// Core size 0 with a SynchronousQueue never queues: each task goes to an idle thread or
		// starts a new one, up to Integer.MAX_VALUE threads.
		super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
				new NamedThreadFactory(threadNamePrefix));
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t)
	{
		super.afterExecute(r, t);
		// A FutureTask catches the task's exception itself, so t is null here. isDone() ensures
		// that get() returns at once instead of blocking the worker.
		if (t == null && r instanceof Future<?> && ((Future<?>) r).isDone())
		{
			try
			{
				((Future<?>) r).get();
			}
			catch (CancellationException e)
			{
				// a cancelled task is not a failure
			}
			catch (ExecutionException e)
			{
				t = e.getCause();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		if (t != null)
		{
			logger.error("Uncaught exception in task " + r + " on " + Thread.currentThread().getName(), t);
		}
	}
}
