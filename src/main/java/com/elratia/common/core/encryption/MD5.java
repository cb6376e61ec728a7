/*
 * Hashes a string's UTF-8 bytes with MD5 and keeps the first five digest bytes as ten upper-case
 * hex digits.
 */
package com.elratia.common.core.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Short MD5 hashes, as carried in the hardware code of a licence key.
 */
public final class MD5
{
	private MD5()
	{
	}

	/**
	 * The first ten hexadecimal digits (upper case) of the MD5 digest of s.
	 */
	public static String shortHash(String s) throws NoSuchAlgorithmException
	{
		byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		// Five bytes give two digits each through %02X, which also pads values below 0x10 with a
		// leading zero.
		for (int i = 0; i < 5; i++)
			sb.append(String.format("%02X", digest[i]));
		return sb.toString();
	}
}
