/*
 * Unchecked failure raised by the encryption classes, optionally carrying the underlying crypto or
 * decoding error as its cause.
 */
package com.sl.surveyor.security;

/**
 * A secret could not be encrypted, decrypted or converted. Unchecked.
 */
public class EncryptionException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public EncryptionException(String message)
	{
		super(message);
	}

	public EncryptionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
