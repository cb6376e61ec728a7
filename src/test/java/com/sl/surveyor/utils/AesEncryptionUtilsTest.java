/*
 * Round-trips a password through the AES helpers with the application home set to a temporary
 * directory, where a 16-byte .aes file appears; the home is cleared after each test. StringUtils
 * adds and strips the ENC: prefix, while AesEncryptionUtils works on the text after it, and both
 * refuse input that does not decrypt.
 */
package com.sl.surveyor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.GeneralSecurityException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sl.surveyor.App;

class AesEncryptionUtilsTest
{
	@TempDir
	File home;

	@AfterEach
	void resetHome()
	{
		App.setAppHome(null);
	}

	@Test
	void datasourcePasswordsRoundTrip() throws Exception
	{
		App.setAppHome(home);
		String cipher = StringUtils.encryptUsingAes("pässwörd");
		assertTrue(cipher.startsWith("ENC:"), cipher);
		assertEquals("pässwörd", StringUtils.decryptUsingAes(cipher));
		// The four characters removed are the ENC: prefix, which AesEncryptionUtils does not take.
		assertEquals("pässwörd", AesEncryptionUtils.decrypt(cipher.substring(4)));
		// a random IV: the same text encrypts differently each time
		assertNotEquals(cipher, StringUtils.encryptUsingAes("pässwörd"));
		assertEquals(16, new File(home, ".aes").length());

		// A prefixed value whose body does not decrypt fails with GeneralSecurityException instead
		// of returning text, and text without the prefix fails the same way in AesEncryptionUtils.
		assertThrows(GeneralSecurityException.class, () -> StringUtils.decryptUsingAes("ENC:bm90IGVuY3J5cHRlZCBhdCBhbGwh"));
		assertThrows(GeneralSecurityException.class, () -> AesEncryptionUtils.decrypt("plain text"));
	}
}
