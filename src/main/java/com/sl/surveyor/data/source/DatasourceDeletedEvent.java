/*
 * An event that carries only the datasource that was removed.
 */
package com.sl.surveyor.data.source;

/** Thrown when a datasource is removed from the data layer. */
public class DatasourceDeletedEvent extends DatasourceEvent
{
	private static final long serialVersionUID = 1L;

	public DatasourceDeletedEvent(Datasource source)
	{
		super(source);
	}
}
