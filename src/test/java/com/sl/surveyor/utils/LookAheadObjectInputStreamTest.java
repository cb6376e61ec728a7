/*
 * Checks that LookAheadObjectInputStream deserialises a SecretKeySpec but refuses an ArrayList
 * with InvalidClassException. Each object is first written into memory with a standard
 * ObjectOutputStream.
 */
package com.sl.surveyor.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class LookAheadObjectInputStreamTest
{
	private static byte[] serialize(Object o) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(o);
		}
		return bytes.toByteArray();
	}

	@Test
	void readsAKeyAndRefusesOtherClasses() throws Exception
	{
		// This is an eight-byte Blowfish key. Its encoded bytes must come back the same after the
		// round trip.
		SecretKeySpec key = new SecretKeySpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, "Blowfish");
		try (LookAheadObjectInputStream in = new LookAheadObjectInputStream(new ByteArrayInputStream(serialize(key))))
		{
			assertArrayEquals(key.getEncoded(), ((SecretKeySpec) in.readObject()).getEncoded());
		}
		// The list is empty, so its contents cannot be the reason for the refusal; it is refused
		// for its class alone.
		try (LookAheadObjectInputStream in = new LookAheadObjectInputStream(new ByteArrayInputStream(serialize(new ArrayList<String>()))))
		{
			assertThrows(InvalidClassException.class, in::readObject);
		}
	}
}
