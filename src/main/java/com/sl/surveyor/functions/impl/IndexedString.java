/*
 * Wraps a string with the position it was found at. Sorted collections order it by position, while
 * equals and hashCode use the string alone.
 */
package com.sl.surveyor.functions.impl;

/**
 * A string that keeps the position at which it was found, so sorted sets of them keep discovery
 * order. Equality is by value only.
 */
public class IndexedString implements Comparable<IndexedString>
{
	private final String value;
	private final int index;

	public IndexedString(String value, int index)
	{
		this.value = value;
		this.index = index;
	}

	@Override
	public int compareTo(IndexedString o)
	{
		// Position decides first and value only breaks ties, so ("b",0) sorts before ("a",1).
		// String.valueOf turns a null value into "null", so the comparison does not throw.
		int c = Integer.compare(index, o.index);
		return c != 0 ? c : String.valueOf(value).compareTo(String.valueOf(o.value));
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof IndexedString))
		{
			return false;
		}
		// Only value is compared, so ("a",0) equals ("a",5) and both share one hash code.
		String other = ((IndexedString) obj).value;
		return value == null ? other == null : value.equals(other);
	}

	@Override
	public int hashCode()
	{
		return value == null ? 0 : value.hashCode();
	}

	@Override
	public String toString()
	{
		return value;
	}
}
