/*
 * Event whose source is the library being edited; the type tells whether editing started or
 * finished, and the desktop tells where it happened.
 */
package com.sl.surveyor.libraries;

import org.zkoss.zk.ui.Desktop;

import com.sl.surveyor.event.Event;

/**
 * A desktop started or finished editing the code of a library; other desktops then enable or
 * disable their own code editing for it.
 */
public class LibraryEditCodeEvent extends Event<SurveyorLibrary>
{
	private static final long serialVersionUID = 1L;

	public enum Type
	{
		START, FINISH
	}

	private final Type type;

	/**
	 * The desktop that did the editing, so that it can be told apart from the others that receive
	 * the event.
	 */
	private final Desktop desktop;

	public LibraryEditCodeEvent(SurveyorLibrary library, Type type, Desktop desktop)
	{
		super(library);
		this.type = type;
		this.desktop = desktop;
	}

	public Desktop getDesktop()
	{
		return desktop;
	}

	public Type getType()
	{
		return type;
	}
}
