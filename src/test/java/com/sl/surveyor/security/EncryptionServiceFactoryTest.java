/*
 * Checks the AES-256-GCM service from the factory end to end. It must round-trip a non-ASCII
 * secret, mark its output with the "GCM:" prefix and give a different ciphertext for each call.
 * Decrypting with a wrong password, a one-character change or a value without the prefix must
 * throw EncryptionException.
 */
package com.sl.surveyor.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EncryptionServiceFactoryTest
{
	@Test
	void gcmRoundTripsWithTheSameKeyOnly()
	{
		EncryptionService gcm = EncryptionServiceFactory.getInstance(EncryptionServiceFactory.Algorithm.AES_256_GCM);
		String secret = "pa55:w=rd \u00e9";
		String c1 = gcm.encrypt(secret, "password", "salt");
		String c2 = gcm.encrypt(secret, "password", "salt");
		assertTrue(c1.startsWith("GCM:"));
		assertNotEquals(c1, c2, "a fresh IV each time");
		assertEquals(secret, gcm.decrypt(c1, "password", "salt"));

		assertThrows(EncryptionException.class, () -> gcm.decrypt(c1, "other", "salt"));
		int i = c1.length() / 2;
		// The middle character becomes 'B' if it was 'A' and 'A' otherwise, so the tampered text
		// always differs from c1 in exactly one position.
		String tampered = c1.substring(0, i) + (c1.charAt(i) == 'A' ? 'B' : 'A') + c1.substring(i + 1);
		assertThrows(EncryptionException.class, () -> gcm.decrypt(tampered, "password", "salt"));
		assertThrows(EncryptionException.class, () -> gcm.decrypt("plain", "password", "salt"));
	}
}
