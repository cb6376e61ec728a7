package com.sl.surveyor.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

/**
 * The password and salt from which the AES-256-GCM key is derived. They are random, made on first
 * use and kept in the file {@value #KEY_FILE_NAME} of the app home, readable by the owner only, so
 * the key stays the same for an installation.
 */
public class EncryptionKeyManager
{
	static final String KEY_FILE_NAME = ".gcm";

	private final String password;
	private final String salt;

	/**
	 * @throws EncryptionException when the key file can be neither read nor created
	 */
	public EncryptionKeyManager(File appDir)
	{
		File keyFile = new File(appDir, KEY_FILE_NAME);
		try
		{
			Properties p = new Properties();
			if (keyFile.exists())
			{
				try (InputStream in = new FileInputStream(keyFile))
				{
					p.load(in);
				}
			}
			if (p.getProperty("password") == null || p.getProperty("salt") == null)
			{
				p.setProperty("password", random(32));
				p.setProperty("salt", random(16));
				write(keyFile, p);
			}
			password = p.getProperty("password");
			salt = p.getProperty("salt");
		}
		catch (IOException e)
		{
			throw new EncryptionException("Cannot read or create the key file " + keyFile, e);
		}
	}

	public String getPassword()
	{
		return password;
	}

	public String getSalt()
	{
		return salt;
	}

	private static String random(int bytes)
	{
		byte[] b = new byte[bytes];
		new SecureRandom().nextBytes(b);
		return Base64.getEncoder().encodeToString(b);
	}

	private static void write(File keyFile, Properties p) throws IOException
	{
		File tmp = new File(keyFile.getParentFile(), keyFile.getName() + ".tmp");
		tmp.delete();
		tmp.createNewFile();
		tmp.setReadable(false, false);
		tmp.setWritable(false, false);
		tmp.setReadable(true, true);
		tmp.setWritable(true, true);
		try (OutputStream out = new FileOutputStream(tmp))
		{
			p.store(out, null);
		}
		if (!tmp.renameTo(keyFile))
		{
			tmp.delete();
			throw new IOException("Cannot rename " + tmp + " to " + keyFile);
		}
	}
}
