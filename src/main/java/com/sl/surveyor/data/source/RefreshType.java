/*
 * Maps each reason for a datasource's next refresh to a fixed delay in milliseconds, read through
 * getDelayMillis. For example, Daily is 24 × 60 × 60 × 1000 = 86,400,000 ms and Inaccessible is 5
 * × 60 × 1000 = 300,000 ms.
 */
package com.sl.surveyor.data.source;

/**
 * Why a datasource schedules its next refresh. Each kind has its own delay.
 */
public enum RefreshType
{
	/** Connected: refresh once a day. */
	Daily(24L * 60 * 60 * 1000),
	/** In error while the module is in platform-discovery mode: retry rarely. */
	Deprecated(6L * 60 * 60 * 1000),
	/** The datasource could not be reached: retry soon. */
	Inaccessible(5L * 60 * 1000),
	/** In error without data (no schema, no interval): retry within the hour. */
	NoData(60L * 60 * 1000),
	/** Connected, but the newest data is older than expected: poll for it. */
	PollForExpectedData(15L * 60 * 1000);

	/**
	 * The long literal in each constant keeps the whole product in long arithmetic.
	 */
	private final long delayMillis;

	private RefreshType(long delayMillis)
	{
		this.delayMillis = delayMillis;
	}

	/** The delay before the refresh runs, in milliseconds. */
	public long getDelayMillis()
	{
		return delayMillis;
	}
}
