/*
 * Base visitor whose visits do nothing and whose messages go into one list, each stamped with the
 * time it was added; subclasses override only the visits they need.
 */
package com.sl.surveyor.report.store;

import com.sl.surveyor.log.EventMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.jdom.Element;

/**
 * A visitor that ignores what it visits and only collects messages.
 */
public class ViewVisitorAdapter implements ViewVisitor
{
	/**
	 * Kept in insertion order and returned itself by getMessages, so callers see later additions
	 * and can change it.
	 */
	private final Collection<EventMessage> messages = new ArrayList<EventMessage>();

	public ViewVisitorAdapter()
	{
	}

	@Override
	public void visit(ViewCategory vc)
	{
	}

	@Override
	public void visit(ViewInfo vi, ViewCategory vc, Element viewElem)
	{
	}

	@Override
	public void addMessage(EventMessage.Type type, String msg)
	{
		messages.add(new EventMessage(type, new Date(), msg));
	}

	@Override
	public void addMessage(EventMessage.Type type, String msg, Throwable cause)
	{
		messages.add(new EventMessage(type, new Date(), msg, cause));
	}

	@Override
	public Collection<EventMessage> getMessages()
	{
		return messages;
	}
}
