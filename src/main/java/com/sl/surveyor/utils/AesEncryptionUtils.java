/*
 * Turns short secrets into "ENC:"-prefixed Base64 strings and back, using one AES key per
 * application home. Both encrypt and decrypt ask getKey for the key. getKey reads the key file, or
 * creates it on first use, and caches the key together with the file it came from, so later calls
 * reuse it until the application home changes. Each encrypted value carries its own random IV in
 * front of the cipher text, which is where decrypt takes it from.
 */
package com.sl.surveyor.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.sl.surveyor.App;

/**
 * AES-128-CBC encryption of short secrets such as datasource passwords. The result is
 * "ENC:" followed by the Base64 of the random IV and the cipher text. The key is kept in a key file
 * in the application home and is generated on first use.
 */
public final class AesEncryptionUtils
{
	private static final String PREFIX = "ENC:";

	private static final String KEY_FILE_NAME = ".aes";

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final SecureRandom RANDOM = new SecureRandom();

	private static File keyFile;
	private static SecretKeySpec key;

	private AesEncryptionUtils()
	{
	}

	public static String encrypt(String plain) throws Exception
	{
		// A fresh IV on each call means that encrypting the same password twice gives two
		// different strings, and both decrypt to that password.
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		// Example: a 5-byte password pads to one 16-byte block, so 16 IV bytes plus 16 cipher
		// bytes make 32 bytes, which is 44 Base64 characters and 48 with the prefix.
		return PREFIX + Base64.getEncoder().encodeToString(out);
	}

	/**
	 * Decrypts a value made by encrypt, with or without its "ENC:" prefix.
	 *
	 * @throws GeneralSecurityException when the text was not encrypted with this key
	 */
	public static String decrypt(String cipherText) throws Exception
	{
		String text = cipherText.startsWith(PREFIX) ? cipherText.substring(PREFIX.length()) : cipherText;
		byte[] in;
		try
		{
			in = Base64.getDecoder().decode(text.trim());
		}
		catch (IllegalArgumentException e)
		{
			throw new GeneralSecurityException("The value is not AES encrypted", e);
		}
		// A value of 16 bytes or fewer would leave no cipher text after the IV, so it is refused
		// before the cipher runs.
		if (in.length <= IV_LENGTH)
		{
			throw new GeneralSecurityException("The value is not AES encrypted");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(Arrays.copyOf(in, IV_LENGTH)));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static synchronized SecretKeySpec getKey() throws IOException, GeneralSecurityException
	{
		File file = new File(App.getAppHome(), KEY_FILE_NAME);
		// The key is reloaded when App.getAppHome points elsewhere, so each home uses its own key
		// file.
		if (key == null || !file.equals(keyFile))
		{
			byte[] bytes;
			if (file.exists())
			{
				bytes = Files.readAllBytes(file.toPath());
				// A 128-bit AES key is 16 bytes, and a file of any other length is refused rather
				// than used.
				if (bytes.length != 16)
				{
					throw new GeneralSecurityException("Invalid AES key file " + file);
				}
			}
			else
			{
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(128);
				bytes = generator.generateKey().getEncoded();
				Files.write(file.toPath(), bytes);
				try
				{
					Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
				}
				catch (UnsupportedOperationException e)
				{
					// not a POSIX file system: the file keeps the default permissions
				}
			}
			key = new SecretKeySpec(bytes, "AES");
			keyFile = file;
		}
		return key;
	}
}
