/*
 * Compares version strings by splitting them on dots and comparing the parts one position at a
 * time, stopping at the first difference.
 */
package com.sl.surveyor;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders dotted version strings part by part, numerically where both parts are numbers
 * ("11.1.5" before "11.2.0"). A missing part counts as 0 and null sorts first.
 */
public class VersionStringComparator implements Comparator<String>, Serializable
{
	private static final long serialVersionUID = 1L;

	@Override
	public int compare(String a, String b)
	{
		// Null sorts before any string, and two nulls are equal.
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		String[] pa = a.trim().split("\\.");
		String[] pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++)
		{
			// Padding the shorter version with "0" makes "1.0" and "1" compare equal.
			String x = i < pa.length ? pa[i] : "0";
			String y = i < pb.length ? pb[i] : "0";
			int c;
			try
			{
				// Numeric comparison puts "10" after "9"; if either part is not a number, such as
				// "2b", the two parts are compared as plain strings.
				c = Long.compare(Long.parseLong(x), Long.parseLong(y));
			}
			catch (NumberFormatException e)
			{
				c = x.compareTo(y);
			}
			if (c != 0)
				return c;
		}
		return 0;
	}
}
