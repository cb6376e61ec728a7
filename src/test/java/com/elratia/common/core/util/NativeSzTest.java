/*
 * Checks NativeSz's field-by-field writeObject and readObject: one instance holding every
 * primitive type plus an object field goes through object streams into a fresh instance, and a
 * class whose hierarchy declares the same field name twice is refused.
 */
package com.elratia.common.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs with the stand-in native library of stubs/native on java.library.path (the pom's surefire argLine). */
class NativeSzTest
{
	/**
	 * Holds one private field of each primitive type, an Object field, and a transient field with
	 * an initializer, so every field kind passes through NativeSz.
	 */
	static class Fields
	{
		private boolean z;
		private byte b;
		private short s;
		private char c;
		private int i;
		private long j;
		private float f;
		private double d;
		private Object o;
		/**
		 * The value 9 is set before writing, but the round trip expects 7, the fresh instance's
		 * initializer, because transient fields are not written.
		 */
		transient int skipped = 7;
	}

	static class Shadowing extends Fields
	{
		/**
		 * This repeats the private field name i of Fields, so a name alone cannot tell the two
		 * fields apart.
		 */
		int i;
	}

	@Test
	void writesAndReadsBackEveryFieldTypeByName() throws Exception
	{
		Fields in = new Fields();
		in.z = true;
		in.b = -3;
		in.s = 300;
		in.c = 'x';
		in.i = 70000;
		in.j = 1L << 40;
		in.f = 1.5f;
		in.d = -2.25;
		in.o = List.of("a", 1);
		in.skipped = 9;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			NativeSz.writeObject(out, in);
		}
		// A separately constructed instance is filled, so each asserted value must have come from
		// the stream.
		Fields back = new Fields();
		try (ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
		{
			NativeSz.readObject(oin, back);
		}
		// Comparing two lists gives a single assertion across all fields; the casts to byte and
		// short make the boxed types match those of the read fields.
		assertEquals(List.of(true, (byte) -3, (short) 300, 'x', 70000, 1L << 40, 1.5f, -2.25, List.of("a", 1), 7),
				List.of(back.z, back.b, back.s, back.c, back.i, back.j, back.f, back.d, back.o, back.skipped));
	}

	@Test
	void refusesAClassThatDeclaresAFieldNameTwice()
	{
		assertThrows(NotSerializableException.class, () -> NativeSz.writeObject(new ObjectOutputStream(new ByteArrayOutputStream()), new Shadowing()));
	}
}
