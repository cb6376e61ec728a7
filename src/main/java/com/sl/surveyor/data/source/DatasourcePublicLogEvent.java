/*
 * A subclass of DatasourceLogEvent with the same two forms; listeners tell it apart by its class,
 * and Datasource uses it for public messages and for every log clear.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.log.EventMessage;

/**
 * A log message of a datasource that the datasource view shows as it arrives (the other log
 * events are shown only when the view is rebuilt).
 */
public class DatasourcePublicLogEvent extends DatasourceLogEvent
{
	private static final long serialVersionUID = 1L;

	public DatasourcePublicLogEvent(Datasource source, EventMessage message)
	{
		super(source, message);
	}

	/** The cleared form: the datasource's log was emptied. */
	public DatasourcePublicLogEvent(Datasource source)
	{
		super(source);
	}
}
