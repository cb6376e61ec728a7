/*
 * Reads three JVM system properties on every call, so changes made while running are seen. Unset
 * properties give false or "".
 */
package com.elratia.common.core.util;

/**
 * Switches read from JVM system properties.
 */
public final class HSJvmProperties
{
	private HSJvmProperties()
	{
	}

	/**
	 * True when -Druntime.mode=development.
	 */
	public static boolean isRuntimeModeDevelopment()
	{
		return "development".equalsIgnoreCase(System.getProperty("runtime.mode", ""));
	}

	/**
	 * The URL of the resource bundle web handler (-Drbh.url), "" when none.
	 */
	public static String getRbhUrl()
	{
		return System.getProperty("rbh.url", "");
	}

	/**
	 * True when -Dtesting.i18n=true.
	 */
	public static boolean isTestingI18N()
	{
		// Boolean.getBoolean is true only when the property is true, ignoring case.
		return Boolean.getBoolean("testing.i18n");
	}
}
