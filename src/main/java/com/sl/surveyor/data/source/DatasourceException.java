/*
 * An unchecked exception that carries the datasource it concerns along with the message and an
 * optional cause.
 */
package com.sl.surveyor.data.source;

/**
 * A failure of a datasource. Unchecked, because it is thrown from data calls that declare only
 * InterruptedException.
 */
public class DatasourceException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a serialized exception arrives without its datasource, and getDatasource then
	 * returns null.
	 */
	private final transient Datasource datasource;

	public DatasourceException(String msg, Datasource datasource)
	{
		super(msg);
		this.datasource = datasource;
	}

	public DatasourceException(String msg, Throwable cause, Datasource datasource)
	{
		super(msg, cause);
		this.datasource = datasource;
	}

	public Datasource getDatasource()
	{
		return datasource;
	}
}
