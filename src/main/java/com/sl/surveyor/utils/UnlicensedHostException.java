/*
 * A licence failure for a host mismatch; the no-argument form supplies a fixed message and the
 * other takes the caller's.
 */
package com.sl.surveyor.utils;

/**
 * The licence is not for this host.
 */
public class UnlicensedHostException extends UnlicensedException
{
	private static final long serialVersionUID = 1L;

	public UnlicensedHostException()
	{
		super("The license is not valid on this host.");
	}

	public UnlicensedHostException(String message)
	{
		super(message);
	}
}
