/*
 * Runs on its own thread to wait, up to a timeout, for an executor that was already shut down, and
 * then releases one count of a shared latch. Several of these can share one latch, so a single
 * caller can wait for several services to end at once.
 */
package com.sl.surveyor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Waits for one executor service that has already been shut down to terminate, then counts the
 * shared latch down. The latch is counted down whatever happens, because the caller waits on it
 * without a timeout.
 */
public class ServiceShutdown implements Runnable
{
	private final ExecutorService service;
	private final long timeout;
	private final TimeUnit unit;
	private final CountDownLatch endGate;

	public ServiceShutdown(ExecutorService service, long timeout, TimeUnit unit, CountDownLatch endGate)
	{
		this.service = service;
		this.timeout = timeout;
		this.unit = unit;
		this.endGate = endGate;
	}

	@Override
	public void run()
	{
		try
		{
			// The result is ignored, so a timeout counts the latch down just as termination does.
			service.awaitTermination(timeout, unit);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so code further up this thread still sees the
			// interruption.
			Thread.currentThread().interrupt();
		}
		finally
		{
			endGate.countDown();
		}
	}
}
