/*
 * Holds the password and salt that MultiFormatDecryptor passes to the AES-256-GCM service when it
 * derives the key.
 */
package com.sl.surveyor.security;

/**
 * The password and salt from which the AES-256-GCM key is derived.
 */
public class EncryptionKeyManager
{
	private String password;
	private String salt;

	public String getPassword()
	{
		return password;
	}

	public String getSalt()
	{
		return salt;
	}
}
