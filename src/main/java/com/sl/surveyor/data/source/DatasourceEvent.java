/*
 * Makes a Datasource the event source; subclasses specialize it for creation, deletion and
 * logging.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.event.Event;

/**
 * Base of the events a datasource throws. Listeners register for this class to receive all of
 * them.
 */
public class DatasourceEvent extends Event<Datasource>
{
	private static final long serialVersionUID = 1L;

	public DatasourceEvent(Datasource source)
	{
		super(source);
	}
}
