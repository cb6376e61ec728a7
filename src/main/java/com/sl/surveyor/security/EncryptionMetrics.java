/*
 * Thread-safe counters for secret conversions. Each success adds one and its duration, and each
 * failure adds only one, so the average successful duration is the total divided by the successes.
 */
package com.sl.surveyor.security;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the conversions of stored secrets to AES-256-GCM and adds up their duration.
 */
public class EncryptionMetrics
{
	private final AtomicLong successful = new AtomicLong();
	private final AtomicLong failed = new AtomicLong();
	/**
	 * Milliseconds of successful conversions only; failures add nothing here.
	 */
	private final AtomicLong totalMs = new AtomicLong();

	public void recordSuccessfulConversion(long durationMs)
	{
		successful.incrementAndGet();
		totalMs.addAndGet(durationMs);
	}

	public void recordFailedConversion()
	{
		failed.incrementAndGet();
	}

	public long getSuccessfulConversions()
	{
		return successful.get();
	}

	public long getFailedConversions()
	{
		return failed.get();
	}

	/**
	 * The summed duration of the successful conversions.
	 */
	public long getTotalConversionMs()
	{
		return totalMs.get();
	}
}
