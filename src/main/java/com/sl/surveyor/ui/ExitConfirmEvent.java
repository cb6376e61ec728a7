/*
 * Event with no source and no data; its arrival alone tells receivers that the preference changed.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.event.Event;

/**
 * The exit-confirm preference changed. Desktops re-apply their leave prompt when they receive it.
 */
public class ExitConfirmEvent extends Event<Object>
{
	private static final long serialVersionUID = 1L;

	public ExitConfirmEvent()
	{
		super(null);
	}
}
