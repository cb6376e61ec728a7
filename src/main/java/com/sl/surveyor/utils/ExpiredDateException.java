/*
 * Licence exception with a fixed "expired" message. The expiry date is optional extra detail and
 * stays null until setExpiryDate is called.
 */
package com.sl.surveyor.utils;

import java.util.Date;

/**
 * The licence has expired.
 */
public class ExpiredDateException extends UnlicensedException
{
	private static final long serialVersionUID = 1L;

	private Date expiryDate;

	public ExpiredDateException()
	{
		super("The license has expired.");
	}

	public Date getExpiryDate()
	{
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate)
	{
		this.expiryDate = expiryDate;
	}
}
