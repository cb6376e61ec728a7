package com.sl.surveyor.security;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the conversions of stored secrets to AES-256-GCM and their duration.
 */
public class EncryptionMetrics
{
	private final AtomicLong successful = new AtomicLong();
	private final AtomicLong failed = new AtomicLong();
	private final AtomicLong totalMs = new AtomicLong();

	public EncryptionMetrics()
	{
	}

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
	 * The mean duration of the successful conversions; 0 when there were none.
	 */
	public double getAverageConversionMs()
	{
		long n = successful.get();
		return n == 0 ? 0 : (double) totalMs.get() / n;
	}
}
