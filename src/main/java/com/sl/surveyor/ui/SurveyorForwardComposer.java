/*
 * Base composer that, once ZK has wired the page, records the composed component as its window and
 * hooks two events: "onClose" runs cleanup, and "onShutdown" runs destroy, which cleans up and
 * detaches the window. Subclasses override cleanup to release what they hold and call
 * super.doAfterCompose first so that window is set.
 */
package com.sl.surveyor.ui;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.Window;

/**
 * Base of the composers of the application's pages. After wiring it keeps the page's window in
 * {@link #window}; closing the window runs {@link #cleanup()} (one "onClose" listener, which
 * subclasses may replace), and an "onShutdown" event (ZKUtils.ON_DESTROY) destroys it.
 */
public class SurveyorForwardComposer extends GenericForwardComposer<Component>
{
	private static final long serialVersionUID = 1L;

	/** Same as ZKUtils.ON_DESTROY. */
	private static final String ON_DESTROY = "onShutdown";

	protected Window window;

	@Override
	public void doAfterCompose(Component comp) throws Exception
	{
		super.doAfterCompose(comp);
		// The composed root must be a Window, or this cast fails.
		window = (Window) comp;
		comp.addEventListener("onClose", new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				cleanup();
			}
		});
		comp.addEventListener(ON_DESTROY, new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				destroy();
			}
		});
	}

	/**
	 * Releases listeners, timers and the like. May run more than once (on close and on destroy).
	 */
	public void cleanup()
	{
	}

	/** Closes the window for good: releases what the composer holds and detaches the window. */
	public void destroy()
	{
		cleanup();
		// window is null only when doAfterCompose has not run.
		if (window != null)
		{
			window.detach();
		}
	}
}
