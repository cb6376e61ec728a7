/*
 * Deserializes a stream while letting only three class names through resolveClass: SecretKeySpec,
 * String and byte[] ("[B"). Any other name throws InvalidClassException before the class is
 * loaded, which ends readObject.
 */
package com.sl.surveyor.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import javax.crypto.spec.SecretKeySpec;

/**
 * An ObjectInputStream for the serialized key file: it resolves only the classes a SecretKeySpec
 * is made of and refuses every other class before it is loaded.
 */
public class LookAheadObjectInputStream extends ObjectInputStream
{
	public LookAheadObjectInputStream(InputStream in) throws IOException
	{
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	{
		String name = desc.getName();
		// Names are compared exactly, so subclasses of these types and arrays of any other type
		// are refused as well.
		if (!name.equals(SecretKeySpec.class.getName()) && !name.equals(String.class.getName()) && !name.equals("[B"))
		{
			throw new InvalidClassException(name, "Unauthorized deserialization attempt");
		}
		return super.resolveClass(desc);
	}
}
