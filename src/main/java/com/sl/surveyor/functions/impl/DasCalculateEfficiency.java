/*
 * Holds only the two band constants, and the private constructor keeps the class from being
 * instantiated.
 */
package com.sl.surveyor.functions.impl;

/**
 * The default CPU efficiency band of a service, in percent, written as "lower..upper" when a
 * service has no efficiency threshold of its own.
 */
public final class DasCalculateEfficiency
{
	/**
	 * With the defaults the band reads 20..80.
	 */
	public static final int DEFAULT_LOWER_THRESHOLD = 20;
	public static final int DEFAULT_UPPER_THRESHOLD = 80;

	private DasCalculateEfficiency()
	{
	}
}
