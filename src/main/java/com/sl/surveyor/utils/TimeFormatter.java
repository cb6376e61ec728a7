/*
 * Formats a millisecond count as text in the shortest form whose largest unit is non-zero.
 */
package com.sl.surveyor.utils;

/**
 * Formats elapsed times for display, e.g. "850 ms", "3.456s", "2m 03.456s" or "1h 02m 03.456s".
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	public static String millisToString(long ms)
	{
		// Values below one second print raw, negative ones included, e.g. "-5 ms".
		if (ms < 1000)
		{
			return ms + " ms";
		}
		// Example: 3723456 ms gives 1 h, 62 % 60 = 2 min, 3723 % 60 = 3 s and 456 ms, which prints
		// as "1h 02m 03.456s". Hours are not wrapped at 24.
		long hours = ms / 3600000L;
		long minutes = (ms / 60000L) % 60;
		long seconds = (ms / 1000L) % 60;
		long millis = ms % 1000;
		if (hours > 0)
		{
			return String.format("%dh %02dm %02d.%03ds", hours, minutes, seconds, millis);
		}
		if (minutes > 0)
		{
			return String.format("%dm %02d.%03ds", minutes, seconds, millis);
		}
		return String.format("%d.%03ds", seconds, millis);
	}
}
