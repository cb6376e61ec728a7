/*
 * A checked exception, so callers that read a key must handle an unreadable version explicitly.
 */
package com.elratia.common.core.license;

/**
 * A licence key of a version or kind that this product does not read.
 */
public class InvalidLicenseVersionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidLicenseVersionException(String msg)
	{
		super(msg);
	}
}
