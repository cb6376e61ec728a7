// Stand-in for com.sl.util.Utils of the maker's com.sl.util library (not served by any registry).
package com.sl.util;

import java.util.Collection;

public final class Utils
{
	private Utils()
	{
	}

	/** Null-safe equality: two nulls are equal. */
	public static boolean equals(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isNotEmpty(Collection<?> c)
	{
		return c != null && !c.isEmpty();
	}
}
