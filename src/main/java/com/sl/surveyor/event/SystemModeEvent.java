/*
 * Event whose source is the new system status, with no data of its own beyond that source.
 */
package com.sl.surveyor.event;

import com.sl.surveyor.SystemStatus;

/**
 * Thrown when the system status or mode changes.
 */
public class SystemModeEvent extends Event<SystemStatus>
{
	private static final long serialVersionUID = 1L;

	public SystemModeEvent(SystemStatus source)
	{
		super(source);
	}
}
