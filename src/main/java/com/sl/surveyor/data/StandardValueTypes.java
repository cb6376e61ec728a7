/*
 * Maps the standard value type names to single-bit flags, typevals[i] being 1 << i, so that a set
 * of types fits in one int mask. For example, series (8) and table (16) combined with OR give 24.
 */
package com.sl.surveyor.data;

/**
 * The names of the standard value types and their bit flags. The two arrays are index aligned: the
 * flag of types[i] is typevals[i].
 */
public final class StandardValueTypes
{
	public static final String[] types = { "number", "text", "html", "series", "table", "property", "category",
			"series-array", "multi-series-array", "table-array", "html-array", "property-array", "category-array" };

	public static final int[] typevals = { 1, 1 << 1, 1 << 2, 1 << 3, 1 << 4, 1 << 5, 1 << 6, 1 << 7, 1 << 8, 1 << 9,
			1 << 10, 1 << 11, 1 << 12 };

	private StandardValueTypes()
	{
	}
}
