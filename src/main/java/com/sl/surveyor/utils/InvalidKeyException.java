/*
 * Reports a licence key problem as an UnlicensedException that carries only a message.
 */
package com.sl.surveyor.utils;

/**
 * The licence key is missing or cannot be read.
 */
public class InvalidKeyException extends UnlicensedException
{
	private static final long serialVersionUID = 1L;

	public InvalidKeyException(String message)
	{
		super(message);
	}
}
