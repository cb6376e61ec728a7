/*
 * Logs native library load failures at debug level. Nothing is kept, so no failure history can be
 * queried later.
 */
package com.elratia.common.core.util;

import org.apache.log4j.Logger;

/**
 * Records why the native library could not be loaded, for diagnostics.
 */
public final class NativeSzInfo
{
	private static final Logger logger = Logger.getLogger(NativeSzInfo.class);

	private NativeSzInfo()
	{
	}

	public static void addFailure(UnsatisfiedLinkError err)
	{
		logger.debug("Native library load failed: " + err.getMessage());
	}
}
