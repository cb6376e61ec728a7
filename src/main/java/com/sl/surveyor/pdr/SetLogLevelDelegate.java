/*
 * Checks a level name and an optional timeout, then changes one logger's level through
 * TomcatLoggingConfigService and builds the reply text. Both inputs are checked before anything
 * changes, so one bad value leaves the level as it was and every problem is listed in
 * errorMessages. The previous level is read before the set, so it can be reported and, with a
 * timeout, handed to scheduleRevert.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.utils.TomcatLoggingConfigService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delegate for the set-log-level request: sets the log4j level of a package (com.sl.surveyor by
 * default), and with a timeout puts the previous level back after that many seconds.
 */
public class SetLogLevelDelegate
{
	private static final Logger logger = LoggerFactory.getLogger(SetLogLevelDelegate.class);

	static final String DEFAULT_PACKAGE = "com.sl.surveyor";

	private final List<String> errorMessages = new ArrayList<>();
	private final TomcatLoggingConfigService service;

	public SetLogLevelDelegate(TomcatLoggingConfigService service)
	{
		this.service = service;
	}

	/**
	 * Set the level and return a confirmation; null, with error messages, when the level is not a
	 * log4j level name or the timeout is not a positive whole number of seconds.
	 */
	public String getResponse(String level, String pkg, Object timeoutSecs)
	{
		// Cleared on each call, so getErrorMessages reports only the latest request; the list is
		// instance state, so calls on one instance should not overlap.
		errorMessages.clear();
		Level newLevel = toLevel(level);
		if (newLevel == null)
		{
			errorMessages.add("level must be one of ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF, not '" + level + "'");
		}
		Long timeout = null;
		if (timeoutSecs != null)
		{
			timeout = toSeconds(timeoutSecs);
			if (timeout == null)
			{
				errorMessages.add("timeoutSecs must be a positive whole number of seconds, not '" + timeoutSecs + "'");
			}
		}
		if (!errorMessages.isEmpty())
		{
			return null;
		}
		// A null, empty or blank pkg falls back to DEFAULT_PACKAGE, and "  com.x " becomes
		// "com.x".
		String loggerName = pkg == null || pkg.trim().isEmpty() ? DEFAULT_PACKAGE : pkg.trim();
		Level previous = service.getLevel(loggerName);
		service.setLevel(loggerName, newLevel);
		// A null previous level is reported as inherited, in both reply forms.
		String previousName = previous == null ? "inherited" : previous.toString();
		if (timeout != null)
		{
			service.scheduleRevert(loggerName, previous, timeout);
			logger.info("Log level of {} set to {} for {} s", loggerName, newLevel, timeout);
			return "Log level of '" + loggerName + "' set to " + newLevel + " for " + timeout + " seconds, then back to "
					+ previousName;
		}
		logger.info("Log level of {} set to {}", loggerName, newLevel);
		return "Log level of '" + loggerName + "' set to " + newLevel + " (was " + previousName + ")";
	}

	private static Level toLevel(String name)
	{
		if (name == null || name.trim().isEmpty())
		{
			return null;
		}
		// With a null default, Level.toLevel returns null for an unknown name, and the caller
		// turns that into an error message.
		return Level.toLevel(name.trim(), null);
	}

	private static Long toSeconds(Object arg)
	{
		long n;
		if (arg instanceof Number)
		{
			double d = ((Number) arg).doubleValue();
			// A number with a fractional part is rejected: 2.5 gives null, while 3.0 becomes 3.
			if (d != Math.rint(d))
			{
				return null;
			}
			n = (long) d;
		}
		else
		{
			try
			{
				n = Long.parseLong(arg.toString().trim());
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
		// Zero and negative values are rejected, so "0" or -5 give null.
		return n > 0 ? n : null;
	}

	public List<String> getErrorMessages()
	{
		return Collections.unmodifiableList(errorMessages);
	}
}
