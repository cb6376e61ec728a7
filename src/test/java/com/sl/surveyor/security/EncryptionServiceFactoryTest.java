package com.sl.surveyor.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptionServiceFactoryTest
{
	@TempDir
	File appDir;

	@Test
	void gcmRoundTripsWithTheInstallationKeyOnly(@TempDir File otherDir)
	{
		EncryptionKeyManager km = new EncryptionKeyManager(appDir);
		// the key stays the same for the app home, and differs between installations
		EncryptionKeyManager again = new EncryptionKeyManager(appDir);
		assertEquals(km.getPassword(), again.getPassword());
		assertEquals(km.getSalt(), again.getSalt());
		EncryptionKeyManager other = new EncryptionKeyManager(otherDir);
		assertNotEquals(km.getPassword(), other.getPassword());

		EncryptionService gcm = EncryptionServiceFactory.getInstance(EncryptionServiceFactory.Algorithm.AES_256_GCM);
		String secret = "pa55:w=rd \u00e9";
		String c1 = gcm.encrypt(secret, km.getPassword(), km.getSalt());
		String c2 = gcm.encrypt(secret, km.getPassword(), km.getSalt());
		assertTrue(c1.startsWith("GCM:"));
		assertNotEquals(c1, c2, "a fresh IV each time");
		assertEquals(secret, gcm.decrypt(c1, again.getPassword(), again.getSalt()));

		assertThrows(EncryptionException.class, () -> gcm.decrypt(c1, other.getPassword(), other.getSalt()));
		int i = c1.length() / 2;
		String tampered = c1.substring(0, i) + (c1.charAt(i) == 'A' ? 'B' : 'A') + c1.substring(i + 1);
		assertThrows(EncryptionException.class, () -> gcm.decrypt(tampered, km.getPassword(), km.getSalt()));
		assertThrows(EncryptionException.class, () -> gcm.decrypt("plain", km.getPassword(), km.getSalt()));
	}
}
