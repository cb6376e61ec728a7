/*
 * Checked exception that carries a response status, a main error and optional detail messages; the
 * package-private fields are read by the request handler.
 */
package com.sl.surveyor.pdr;

import java.util.List;

/**
 * A data service request that cannot be answered: status is one of the STATUS_* values of
 * DataServiceRequestHandler, error the main message and messages (optional) the details. The
 * request handler turns the fields into the response's status and error_message / error_messages.
 */
public class DataServiceException extends Exception
{
	private static final long serialVersionUID = 1L;

	String status;
	String error;
	/**
	 * Not set by the constructor; it stays null unless code in this package assigns it.
	 */
	List<String> messages;

	public DataServiceException(String status, String error)
	{
		super(error);
		this.status = status;
		this.error = error;
	}
}
