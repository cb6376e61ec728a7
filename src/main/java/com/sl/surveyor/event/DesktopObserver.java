/*
 * Observer wrapper that Events calls from its delivery threads. Each update either runs the target
 * at once, schedules it onto the bound desktop, or unregisters the wrapper.
 */
package com.sl.surveyor.event;

import java.util.Observable;
import java.util.Observer;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.DesktopUnavailableException;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.EventListener;

/**
 * Hands events on to an observer inside an execution of one desktop, so that the observer may
 * change the desktop's widgets. From a thread that is not serving the desktop the call is
 * scheduled on the desktop through server push, which is turned on for the desktop when the
 * observer is built in one of its executions. Once the desktop is gone the observer unregisters
 * itself from {@link Events}.
 */
public class DesktopObserver implements Observer
{
	/**
	 * Name of the ZK event that carries arg when scheduling; the listener ignores that event and
	 * uses the captured o and arg.
	 */
	static final String EVENT_NAME = "onSurveyorEvent";

	private final Desktop desktop;
	private final Observer target;

	public DesktopObserver(Desktop desktop, Observer target)
	{
		this.desktop = desktop;
		this.target = target;
		Execution exec = Executions.getCurrent();
		// Server push is turned on only from inside this desktop's own execution; an observer
		// built elsewhere leaves the desktop's push setting unchanged.
		if (exec != null && exec.getDesktop() == desktop && !desktop.isServerPushEnabled())
		{
			desktop.enableServerPush(true);
		}
	}

	public Desktop getDesktop()
	{
		return desktop;
	}

	@Override
	public void update(final Observable o, final Object arg)
	{
		Execution exec = Executions.getCurrent();
		// The target is called directly, with no scheduling, when the calling thread already
		// serves this desktop.
		if (exec != null && exec.getDesktop() == desktop)
		{
			target.update(o, arg);
			return;
		}
		if (!desktop.isAlive())
		{
			Events.removeEventListener(this);
			return;
		}
		try
		{
			Executions.schedule(desktop, new EventListener<org.zkoss.zk.ui.event.Event>()
			{
				@Override
				public void onEvent(org.zkoss.zk.ui.event.Event event)
				{
					target.update(o, arg);
				}
			}, new org.zkoss.zk.ui.event.Event(EVENT_NAME, null, arg));
		}
		catch (DesktopUnavailableException e)
		{
			// Scheduling can still fail if the desktop dies after the isAlive check; that case
			// gets the same cleanup.
			Events.removeEventListener(this);
		}
	}
}
