/*
 * Turns ZK desktop clean-up into a program event. ZK calls the nested Listener for each desktop it
 * cleans up, and the listener hands a new DesktopRemovedEvent, sourced on that desktop, to
 * Events.throwEventAsynch.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.event.Event;
import com.sl.surveyor.event.Events;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.util.DesktopCleanup;

/**
 * A desktop was destroyed (its page closed or its session ended); the source is that desktop.
 * Thrown by {@link Listener}, which WEB-INF/zk.xml registers.
 */
public class DesktopRemovedEvent extends Event<Desktop>
{
	private static final long serialVersionUID = 1L;

	public DesktopRemovedEvent(Desktop desktop)
	{
		super(desktop);
	}

	/**
	 * The ZK listener that throws a DesktopRemovedEvent for every desktop that is cleaned up.
	 */
	public static class Listener implements DesktopCleanup
	{
		@Override
		public void cleanup(Desktop desktop) throws Exception
		{
			Events.throwEventAsynch(new DesktopRemovedEvent(desktop));
		}
	}
}
