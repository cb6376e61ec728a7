/*
 * Hands out the AES-256-GCM service, the only algorithm so far. Encrypt draws a random IV, derives
 * the key from password and salt, and returns the prefix plus Base64 of IV and ciphertext. Decrypt
 * checks the prefix and length, splits the IV back off and relies on the GCM tag to reject a wrong
 * key or altered data. Every failure surfaces as EncryptionException.
 */
package com.sl.surveyor.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Gives the encryption service of an algorithm.
 */
public final class EncryptionServiceFactory
{
	public enum Algorithm
	{
		AES_256_GCM
	}

	/** The prefix of AES-256-GCM values. */
	public static final String GCM_PREFIX = "GCM:";

	private EncryptionServiceFactory()
	{
	}

	public static EncryptionService getInstance(Algorithm algorithm)
	{
		switch (algorithm)
		{
		case AES_256_GCM:
			return new AesGcmService();
		default:
			// Reached only by enum constants that have no case here; a null algorithm throws
			// NullPointerException at the switch instead.
			throw new EncryptionException("Unsupported algorithm " + algorithm);
		}
	}

	/**
	 * AES-256 in GCM mode with a key derived by PBKDF2 (HMAC-SHA256). The value is "GCM:" followed
	 * by the Base64 of a fresh 12-byte IV, the ciphertext and the 128-bit tag; the tag makes a wrong
	 * key or altered data fail to decrypt.
	 */
	private static final class AesGcmService implements EncryptionService
	{
		/**
		 * Changing this count or KEY_BITS derives a different key, so values stored before the
		 * change no longer decrypt.
		 */
		private static final int ITERATIONS = 65536;
		private static final int KEY_BITS = 256;
		private static final int IV_BYTES = 12;
		private static final int TAG_BITS = 128;

		private final SecureRandom random = new SecureRandom();

		@Override
		public String encrypt(String plaintext, String password, String salt)
		{
			try
			{
				byte[] iv = new byte[IV_BYTES];
				// A fresh IV on every call, so encrypting the same text twice gives different
				// values; GCM must never reuse an IV with the same key.
				random.nextBytes(iv);
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), new GCMParameterSpec(TAG_BITS, iv));
				byte[] ct = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
				// Example: a 5-byte text gives 12 IV bytes + 5 ciphertext bytes + 16 tag bytes =
				// 33 bytes before Base64.
				byte[] out = ByteBuffer.allocate(iv.length + ct.length).put(iv).put(ct).array();
				return GCM_PREFIX + Base64.getEncoder().encodeToString(out);
			}
			catch (GeneralSecurityException e)
			{
				throw new EncryptionException("AES-256-GCM encryption failed", e);
			}
		}

		@Override
		public String decrypt(String ciphertext, String password, String salt)
		{
			if (ciphertext == null || !ciphertext.startsWith(GCM_PREFIX))
			{
				throw new EncryptionException("Not an AES-256-GCM value");
			}
			try
			{
				byte[] in = Base64.getDecoder().decode(ciphertext.substring(GCM_PREFIX.length()));
				// The shortest valid value is 12 + 16 = 28 bytes, which is the encryption of an
				// empty text.
				if (in.length < IV_BYTES + TAG_BITS / 8)
				{
					throw new EncryptionException("AES-256-GCM value too short");
				}
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, key(password, salt), new GCMParameterSpec(TAG_BITS, in, 0, IV_BYTES));
				// Everything after the IV goes to the cipher, the trailing tag included; a tag
				// mismatch throws AEADBadTagException, which is wrapped below.
				byte[] pt = cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES);
				return new String(pt, StandardCharsets.UTF_8);
			}
			catch (GeneralSecurityException | IllegalArgumentException e)
			{
				// Also covers IllegalArgumentException from malformed Base64 after the prefix.
				throw new EncryptionException("AES-256-GCM decryption failed", e);
			}
		}

		private static SecretKeySpec key(String password, String salt) throws GeneralSecurityException
		{
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS,
					KEY_BITS);
			try
			{
				// The same password and salt always give the same 256-bit key, which is what lets
				// decrypt rebuild the encryption key.
				byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
				return new SecretKeySpec(key, "AES");
			}
			finally
			{
				// Runs even when derivation fails, so the spec's copy of the password is always
				// cleared.
				spec.clearPassword();
			}
		}
	}
}
