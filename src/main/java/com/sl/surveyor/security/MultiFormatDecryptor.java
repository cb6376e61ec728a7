/*
 * Recognises a stored secret and sends it to the matching decryption routine. Detection runs in a
 * fixed order: the GCM prefix, the CBC prefix, a trial Blowfish decryption with the .inf key file
 * in the application directory, and plain text as the fallback. decrypt always calls detectFormat
 * first.
 */
package com.sl.surveyor.security;

import java.io.File;

import org.apache.commons.codec.binary.Base64;

import com.sl.surveyor.utils.StringUtils;

/**
 * Tells the format of a stored secret and decrypts it: AES-256-GCM with the key manager's key,
 * AES-128-CBC and Blowfish with the application's legacy keys. A value in none of these formats
 * is plain text.
 */
public class MultiFormatDecryptor
{
	static final String AES_128_CBC_PREFIX = "ENC:";

	private final File blowfishKeyFile;
	private final EncryptionKeyManager keyManager;
	/**
	 * Created once per decryptor and shared by every GCM value it decrypts.
	 */
	private final EncryptionService gcm = EncryptionServiceFactory
			.getInstance(EncryptionServiceFactory.Algorithm.AES_256_GCM);

	public MultiFormatDecryptor(File appDir, EncryptionKeyManager keyManager)
	{
		this.blowfishKeyFile = new File(appDir, ".inf");
		this.keyManager = keyManager;
	}

	/**
	 * The format of the value; null and empty values are PLAINTEXT. A value counts as Blowfish
	 * only if it is Base64 that the Blowfish key decrypts.
	 */
	public EncryptionFormat detectFormat(String value)
	{
		if (value == null || value.isEmpty())
		{
			return EncryptionFormat.PLAINTEXT;
		}
		if (value.startsWith(EncryptionServiceFactory.GCM_PREFIX))
		{
			return EncryptionFormat.AES_256_GCM;
		}
		if (value.startsWith(AES_128_CBC_PREFIX))
		{
			return EncryptionFormat.AES_128_CBC;
		}
		// Blowfish has no marker, so a value qualifies only if decrypting it succeeds; any failure
		// yields null and the value falls through to PLAINTEXT.
		if (decryptBlowfish(value) != null)
		{
			return EncryptionFormat.BLOWFISH;
		}
		return EncryptionFormat.PLAINTEXT;
	}

	/**
	 * The plain text of the value; a PLAINTEXT value is returned as it is.
	 * 
	 * @throws EncryptionException when an encrypted value cannot be decrypted
	 */
	public String decrypt(String value)
	{
		EncryptionFormat format = detectFormat(value);
		try
		{
			switch (format)
			{
			case AES_256_GCM:
				return gcm.decrypt(value, keyManager.getPassword(), keyManager.getSalt());
			case AES_128_CBC:
				// The whole value, "ENC:" prefix included, is passed on.
				return StringUtils.decryptUsingAes(value);
			case BLOWFISH:
				return decryptBlowfish(value);
			default:
				return value;
			}
		}
		catch (EncryptionException e)
		{
			// Rethrown as it is, so an EncryptionException from the GCM service is not wrapped a
			// second time.
			throw e;
		}
		catch (Exception e)
		{
			// Failures of the legacy routines are wrapped, with the detected format named in the
			// message.
			throw new EncryptionException("Cannot decrypt " + format + " value", e);
		}
	}

	private String decryptBlowfish(String value)
	{
		// Without a key file, or with text that is not Base64, there is nothing to try.
		if (!blowfishKeyFile.isFile() || !Base64.isBase64(value))
		{
			return null;
		}
		try
		{
			return StringUtils.decode(value, blowfishKeyFile);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
