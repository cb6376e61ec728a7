/*
 * An event that carries only the datasource that was added.
 */
package com.sl.surveyor.data.source;

/** Thrown when a datasource is added to the data layer. */
public class DatasourceCreatedEvent extends DatasourceEvent
{
	private static final long serialVersionUID = 1L;

	public DatasourceCreatedEvent(Datasource source)
	{
		super(source);
	}
}
