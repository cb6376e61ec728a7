/*
 * Turns a 16-character text key into the EncryptUtil that decrypts licence keys.
 */
package com.elratia.common.core.encryption;

import java.nio.charset.StandardCharsets;

import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the AES decoder of licence keys.
 */
public final class AESUtils
{
	private AESUtils()
	{
	}

	/**
	 * @param key16 a 16 character key (AES-128)
	 */
	public static EncryptUtil init(String key16) throws Exception
	{
		// ISO-8859-1 gives one byte per character, so this byte-length check is also a check for
		// 16 characters.
		byte[] key = key16.getBytes(StandardCharsets.ISO_8859_1);
		if (key.length != 16)
			throw new IllegalArgumentException("An AES-128 key needs 16 characters");
		return new EncryptUtil(new SecretKeySpec(key, "AES"));
	}
}
