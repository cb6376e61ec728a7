/*
 * Marks a failed web request of a Web-API datasource and decides once, at construction, whether it
 * counts as a connection error; callers read that through isConnectionError.
 */
package com.sl.surveyor.data.source;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * A failure of a web request made for a Web-API datasource. A connection error (an I/O failure
 * before any HTTP answer) puts the datasource in error; an HTTP error code (given as httpCode,
 * -1 for none) or a bad setting does not.
 */
public class WebApiDatasourceException extends DatasourceException
{
	private static final long serialVersionUID = 1L;

	private final boolean connectionError;

	public WebApiDatasourceException(String msg, Exception cause, WebApiDatasource datasource)
	{
		super(msg, cause, datasource);
		// MalformedURLException is itself an IOException, so it is excluded by name: a bad URL is
		// a setting fault, while any other IOException counts as a lost connection.
		this.connectionError = cause instanceof IOException && !(cause instanceof MalformedURLException);
	}

	public WebApiDatasourceException(String msg, IOException cause, WebApiDatasource datasource, int httpCode)
	{
		super(msg, cause, datasource);
		// An httpCode of -1 means no HTTP answer arrived, so the failure is a connection error; a
		// real code such as 404 is not.
		this.connectionError = httpCode == -1;
	}

	public WebApiDatasourceException(String msg, WebApiDatasource datasource, int httpCode)
	{
		super(msg, datasource);
		this.connectionError = false;
	}

	public boolean isConnectionError()
	{
		return connectionError;
	}
}
