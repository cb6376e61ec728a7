/*
 * Decrypts licence key text in two steps: Base32 text to bytes, then AES decryption with the key
 * that AESUtils.init supplied.
 */
package com.elratia.common.core.encryption;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

/**
 * Decodes licence key text: Base32 text to bytes, then the cipher that {@link AESUtils#init(String)} set up.
 */
public class EncryptUtil
{
	private final SecretKeySpec key;

	/**
	 * Package-private, so instances come only from AESUtils.init.
	 */
	EncryptUtil(SecretKeySpec key)
	{
		this.key = key;
	}

	/**
	 * Normalises a key as a user typed it: no white space or dashes, upper case.
	 */
	public static String cleanBeforeDecode(String key)
	{
		// For example, "abcd-ef gh" becomes "ABCDEFGH".
		return key.replaceAll("[\\s-]", "").toUpperCase();
	}

	public byte[] decodeBase32ToBinary(String s) throws Exception
	{
		byte[] encrypted = new Base32().decode(s);
		// A new Cipher is made on each call, so calls share only the final key.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(encrypted);
	}
}
