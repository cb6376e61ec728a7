/*
 * Carries one message of the edit-lock hand-over: the action, both windows, the sender's user
 * name, the note and the view. The factory methods take the user from ZKUtils.getUserName() when
 * they are called. An event therefore records who sent it, not who handles it.
 */
package com.sl.surveyor.ui.view;

import com.sl.surveyor.event.Event;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.ZKUtils;
import org.zkoss.zul.Window;

/**
 * A step of the hand-over of a view's edit lock between two Views windows: a REQUEST from the
 * window that wants the lock to the window holding it, answered by ACCEPT or DECLINE. The user is
 * the one who sent the event; the source is the sending window.
 */
public class LockEvent extends Event<Window>
{
	private static final long serialVersionUID = 1L;

	public enum Action
	{
		REQUEST, ACCEPT, DECLINE
	}

	private final Action action;

	private final Window to;

	private final String user;

	private final String message;

	private final ViewInfo view;

	public LockEvent(Action action, Window from, Window to, String user, String message, ViewInfo view)
	{
		// The sending window is kept as the event's source, not in a field of its own, and getFrom
		// reads it back.
		super(from);
		this.action = action;
		this.to = to;
		this.user = user;
		this.message = message;
		this.view = view;
	}

	public static LockEvent getRequest(Window from, Window to, String message, ViewInfo view)
	{
		return new LockEvent(Action.REQUEST, from, to, ZKUtils.getUserName(), message, view);
	}

	public static LockEvent getAccept(Window from, Window to, String message, ViewInfo view)
	{
		return new LockEvent(Action.ACCEPT, from, to, ZKUtils.getUserName(), message, view);
	}

	public static LockEvent getDecline(Window from, Window to, String message, ViewInfo view)
	{
		return new LockEvent(Action.DECLINE, from, to, ZKUtils.getUserName(), message, view);
	}

	public Action getAction()
	{
		return action;
	}

	public Window getFrom()
	{
		return getSource();
	}

	public Window getTo()
	{
		return to;
	}

	public String getUser()
	{
		return user;
	}

	public String getMessage()
	{
		return message;
	}

	public ViewInfo getView()
	{
		return view;
	}

	@Override
	public String toString()
	{
		// Only the view's name is printed, and a null view prints as "null".
		return "LockEvent[" + action + ", user=" + user + ", view=" + (view == null ? null : view.getName()) + "]";
	}
}
