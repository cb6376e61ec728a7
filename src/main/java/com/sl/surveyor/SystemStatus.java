/*
 * Holds the application's life-cycle status and operating mode in volatile fields, so any thread
 * reads the latest values without locking. The constructor restores the mode and reason from the
 * combined configuration properties. setMode writes both back before raising an asynchronous
 * SystemModeEvent, while updateStatus changes only memory and raises the event only on request.
 */
package com.sl.surveyor;

import org.apache.log4j.Logger;

import com.sl.surveyor.event.Events;
import com.sl.surveyor.event.SystemModeEvent;

/**
 * The life-cycle status of the application (starting, ready, backing up, restoring, shutting
 * down) and the operating mode chosen by the administrator. MAINTENANCE stops view execution and
 * scheduled jobs; NOSCHEDULING stops only the scheduled jobs. The mode and its reason are kept in
 * the configuration, so they survive a restart.
 */
public class SystemStatus
{
	private static final Logger logger = Logger.getLogger(SystemStatus.class);

	static final String MODE_KEY = "system.mode";
	static final String REASON_KEY = "system.mode.reason";

	public enum Status
	{
		STARTING, READY, SNAPSHOT, RESTORING, SHUTTING_DOWN
	}

	public enum Mode
	{
		ONLINE, MAINTENANCE, NOSCHEDULING
	}

	private final Config config;
	/**
	 * Every instance begins as STARTING, and callers move it on with updateStatus.
	 */
	private volatile Status status = Status.STARTING;
	private volatile Mode mode = Mode.ONLINE;
	private volatile String reason;

	public SystemStatus(Config c)
	{
		this.config = c;
		String m = c.getCombinedProps().getProperty(MODE_KEY);
		// Case and surrounding spaces are ignored, so a stored " maintenance " restores
		// MAINTENANCE; a blank or missing value keeps ONLINE.
		if (m != null && m.trim().length() > 0)
		{
			try
			{
				// An unrecognised value is not fatal: the warning is logged and the mode stays
				// ONLINE.
				mode = Mode.valueOf(m.trim().toUpperCase());
			}
			catch (IllegalArgumentException e)
			{
				logger.warn("Unknown system mode '" + m + "', starting ONLINE");
			}
		}
		// A missing reason becomes the empty string, matching what setMode stores for a null
		// reason.
		reason = c.getCombinedProps().getProperty(REASON_KEY, "");
	}

	public Status getStatus()
	{
		return status;
	}

	/**
	 * @param notify whether listeners get a {@link SystemModeEvent}
	 */
	public void updateStatus(Status s, boolean notify)
	{
		logger.info("System status: " + status + " -> " + s);
		status = s;
		if (notify)
		{
			Events.throwEventAsynch(new SystemModeEvent(this));
		}
	}

	public Mode getMode()
	{
		return mode;
	}

	/**
	 * The text the administrator gave for the current mode; empty when none was given.
	 */
	public String getReason()
	{
		return reason;
	}

	/**
	 * Sets and stores the mode, and tells the listeners.
	 */
	public void setMode(Mode m, String reason)
	{
		this.mode = m;
		this.reason = reason == null ? "" : reason;
		// Both keys are written, so a restart restores the same mode and reason through the
		// constructor.
		config.setPropValue(MODE_KEY, m.name());
		config.setPropValue(REASON_KEY, this.reason);
		Events.throwEventAsynch(new SystemModeEvent(this));
	}
}
