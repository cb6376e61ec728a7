/*
 * Callback contract for reading stored views: one call per category, one per view with its
 * category and the XML element it came from, and message methods whose results the caller inspects
 * afterwards.
 */
package com.sl.surveyor.report.store;

import com.sl.surveyor.log.EventMessage;

import java.util.Collection;

import org.jdom.Element;

/**
 * Receives the categories and views that ViewExportImport reads, and collects the messages of the
 * read. A non-empty message collection means the read had problems.
 */
public interface ViewVisitor
{
	void visit(ViewCategory vc);

	void visit(ViewInfo vi, ViewCategory vc, Element viewElem);

	void addMessage(EventMessage.Type type, String msg);

	void addMessage(EventMessage.Type type, String msg, Throwable cause);

	/**
	 * The live collection of messages.
	 */
	Collection<EventMessage> getMessages();
}
