package com.sl.surveyor.security;

/**
 * Told of the conversions of stored secrets to AES-256-GCM and their duration.
 */
public class EncryptionMetrics
{
	public void recordSuccessfulConversion(long durationMs)
	{
	}

	public void recordFailedConversion()
	{
	}
}
