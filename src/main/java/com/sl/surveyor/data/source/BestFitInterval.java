/*
 * Chooses a point size for a requested interval by testing each candidate size against a cap on
 * the point count. choose does the work over any list of sizes. getPointSize runs it over the
 * fixed standard sizes and maps the chosen size back to its name by index.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.Interval;

/**
 * Template helper, bound as "bestFitInterval" in the query properties of a web datasource. It
 * picks the data resolution for a requested interval: the finest point size that keeps the number
 * of points at or below a limit, so that long intervals are fetched as rollups.
 */
public class BestFitInterval
{
	/** The default limit on the number of points per series. */
	public static final int MAX_POINTS = 1000;

	private static final long MINUTE = 60L * 1000;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * STANDARD_SIZES and STANDARD_NAMES are parallel arrays, where index i of one names index i of
	 * the other, so they must be edited together.
	 */
	private static final long[] STANDARD_SIZES = { MINUTE, 5 * MINUTE, 15 * MINUTE, HOUR, 6 * HOUR, DAY, 7 * DAY };
	private static final String[] STANDARD_NAMES = { "minute", "5minute", "15minute", "hour", "6hour", "day", "week" };

	/**
	 * The finest of the given point sizes (in milliseconds, any order) that keeps the interval at
	 * or below maxPoints points; the coarsest size when none does. Returns -1 when no sizes are
	 * given or the interval has no start or end.
	 */
	public long choose(Interval requested, long[] pointSizesMs, int maxPoints)
	{
		if (pointSizesMs == null || pointSizesMs.length == 0 || requested == null || requested.getStart() == null
				|| requested.getEnd() == null)
		{
			return -1;
		}
		// A reversed interval counts as zero length, which every positive size fits.
		long length = Math.max(0, requested.getEnd().getTime() - requested.getStart().getTime());
		long best = -1;
		long coarsest = -1;
		for (long size : pointSizesMs)
		{
			// Non-positive sizes are skipped so they never divide; if every size is skipped,
			// coarsest stays -1 and -1 is returned.
			if (size <= 0)
			{
				continue;
			}
			coarsest = Math.max(coarsest, size);
			// Integer division decides the fit. For a 2-day interval of 172,800,000 ms, one minute
			// gives 2880 points, which is too many, and five minutes gives 576, which fits 1000,
			// so five minutes wins.
			if (length / size <= maxPoints && (best < 0 || size < best))
			{
				best = size;
			}
		}
		return best >= 0 ? best : coarsest;
	}

	/** {@link #choose(Interval, long[], int)} with {@link #MAX_POINTS}. */
	public long choose(Interval requested, long[] pointSizesMs)
	{
		return choose(requested, pointSizesMs, MAX_POINTS);
	}

	/**
	 * The name of the best standard resolution for the interval: "minute", "5minute", "15minute",
	 * "hour", "6hour", "day" or "week".
	 */
	public String getPointSize(Interval requested)
	{
		long size = choose(requested, STANDARD_SIZES, MAX_POINTS);
		for (int i = 0; i < STANDARD_SIZES.length; i++)
		{
			if (STANDARD_SIZES[i] == size)
			{
				return STANDARD_NAMES[i];
			}
		}
		// Reached only when choose returned -1 (a null interval, start or end), so the fallback is
		// "minute".
		return STANDARD_NAMES[0];
	}
}
