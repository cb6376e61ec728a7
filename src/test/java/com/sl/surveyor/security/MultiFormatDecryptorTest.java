/*
 * Checks how MultiFormatDecryptor tells stored values apart and decrypts them. Null, empty and
 * unmarked text count as PLAINTEXT, and the "ENC:" and "GCM:" prefixes choose AES_128_CBC and
 * AES_256_GCM. A legacy Blowfish value is recognised only when the decryptor's directory holds the
 * ".inf" key file that encoded it.
 */
package com.sl.surveyor.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sl.surveyor.utils.StringUtils;

class MultiFormatDecryptorTest
{
	@TempDir
	File appDir;

	@Test
	void detectsAndDecryptsEachFormat() throws Exception
	{
		EncryptionKeyManager km = new EncryptionKeyManager();
		MultiFormatDecryptor d = new MultiFormatDecryptor(appDir, km);

		// The detection above uses the prefix alone, so "abcd" need not be a real ciphertext.
		assertEquals(EncryptionFormat.PLAINTEXT, d.detectFormat(null));
		assertEquals(EncryptionFormat.PLAINTEXT, d.detectFormat(""));
		assertEquals(EncryptionFormat.AES_128_CBC, d.detectFormat("ENC:abcd"));

		assertEquals(EncryptionFormat.AES_256_GCM, d.detectFormat("GCM:abcd"));

		// legacy Blowfish values need the key file .inf of the app home
		StringUtils.initEncryption(appDir);
		String blowfish = StringUtils.encode("legacy", new File(appDir, ".inf"));
		// This decryptor points at a directory without the ".inf" key file, so the same Blowfish
		// value is not recognised and falls back to PLAINTEXT.
		assertEquals(EncryptionFormat.PLAINTEXT, new MultiFormatDecryptor(new File(appDir, "none"), km).detectFormat(blowfish));
		assertEquals(EncryptionFormat.BLOWFISH, d.detectFormat(blowfish));
		assertEquals("legacy", d.decrypt(blowfish));

		assertEquals(EncryptionFormat.PLAINTEXT, d.detectFormat("just text"));
		assertEquals("just text", d.decrypt("just text"));
	}
}
