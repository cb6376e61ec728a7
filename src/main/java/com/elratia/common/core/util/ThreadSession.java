/*
 * Gives each thread its own session through a ThreadLocal. getSession returns whatever was bound
 * to the calling thread, and getLocale returns that session's locale.
 */
package com.elratia.common.core.util;

import java.util.Locale;

/**
 * The session of the user the current thread works for, if any: it carries the user's locale.
 */
public class ThreadSession
{
	private static final ThreadLocal<ThreadSession> SESSION = new ThreadLocal<ThreadSession>();

	private Locale locale;

	/**
	 * @return the session bound to this thread, or null
	 */
	public static ThreadSession getSession()
	{
		return SESSION.get();
	}

	public Locale getLocale()
	{
		return locale;
	}
}
