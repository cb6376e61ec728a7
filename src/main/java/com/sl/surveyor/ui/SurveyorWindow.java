/*
 * Base window whose closing and shutdown both lead to cleanup: onClose runs cleanup and then the
 * window's normal close, and the "onShutdown" listener added in onCreate runs destroy, which
 * cleans up and detaches. A subclass that overrides onCreate without calling it gets no shutdown
 * handling.
 */
package com.sl.surveyor.ui;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Window;

/**
 * Base of the application's windows (the pages' use= classes and windows built in code).
 * Subclasses release what they hold in {@link #cleanup()}, which runs when the window is closed
 * or destroyed; a window is destroyed when its desktop shuts it down with an "onShutdown" event
 * (ZKUtils.ON_DESTROY).
 */
public class SurveyorWindow extends Window
{
	private static final long serialVersionUID = 1L;

	/** Same as ZKUtils.ON_DESTROY. */
	private static final String ON_DESTROY = "onShutdown";

	public SurveyorWindow()
	{
	}

	public SurveyorWindow(String title, String border, boolean closable)
	{
		super(title, border, closable);
	}

	/**
	 * Sets the window up once its content exists; ZK calls it for windows created from a page,
	 * code calls it for windows it creates itself. Subclasses call it first.
	 */
	public void onCreate() throws Exception
	{
		addEventListener(ON_DESTROY, new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				destroy();
			}
		});
	}

	/** Closes the window: releases what it holds and detaches it. */
	@Override
	public void onClose()
	{
		cleanup();
		// Cleanup runs before the window is detached, while its children are still attached.
		super.onClose();
	}

	/**
	 * Releases listeners, timers and the like. May run more than once (on close and on destroy).
	 */
	public void cleanup()
	{
	}

	/** Closes the window for good, whatever it is doing; does nothing more once detached. */
	public void destroy()
	{
		cleanup();
		detach();
	}

	/**
	 * Whether the window holds work that leaving the desktop would lose.
	 */
	public boolean isUnfinishedWorkInProgress()
	{
		// The default reports none; subclasses with unsaved state override it.
		return false;
	}
}
