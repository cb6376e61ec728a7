/*
 * Serializes an object field by field into a tagged stream and reads it back: each field is
 * written as its UTF name, a one-byte type tag, then either the raw primitive or a serialized
 * object, and an empty name ends the record. The field set comes from reflection over the class
 * and its superclasses, cached per class loader and per class, and field values are read and
 * written through native accessors. Those accessors need the native library that the static
 * initializer loads, so a load failure makes the whole class unusable. writeObject and
 * writeMapToStream produce the format, readObject and copyStreamToMap consume it, and
 * copyFieldsToMap and copyMapToObject move values between an object and a name-to-value map.
 */
package com.elratia.common.core.util;

import com.elratia.common.core.busobj.VersionedObject;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class NativeSz
{
	private static final Logger logger = Logger.getLogger(NativeSz.class);

	/**
	 * Base name handed to System.loadLibrary; the candidate names tried at load time are built by
	 * appending suffixes to it.
	 */
	public static final String LIBRARY_NAME;

	/**
	 * Two-level cache: class loader to a map of class to a map of field name to Field. Keying by
	 * loader keeps same-named classes from different loaders apart, and a null bootstrap loader is
	 * an ordinary HashMap key.
	 */
	private static HashMap classloaderCache;

	/**
	 * LIBRARY_NAME and the cache must be set before loadNativeLibraryImpl runs because it reads
	 * LIBRARY_NAME. An UnsatisfiedLinkError thrown here is an Error, so it leaves the static
	 * initializer unchanged and the class fails to initialize.
	 */
	static
	{
		String nativeName = "nativeSz";

		String osName = System.getProperty("os.name");
		if ("OpenVMS".equals(osName))
		{
			System.out.println("Using OpenVMS.");
			nativeName = "nativesz";
		}

		LIBRARY_NAME = nativeName;
		classloaderCache = new HashMap();

		loadNativeLibraryImpl();
	}

	private NativeSz()
	{
	}

	/**
	 * Tries the candidate names in order and stops at the first that loads. For data model "64"
	 * and specification version V the order is nativeSz, nativeSz64_jV, nativeSz64, nativeSz_jV;
	 * without the bit-depth property only nativeSz and nativeSz_jV are tried.
	 */
	private static void loadNativeLibraryImpl() throws UnsatisfiedLinkError
	{
		ArrayList nameList = new ArrayList();

		nameList.add(LIBRARY_NAME);

		String javaVersion = System.getProperty("java.specification.version");
		String bitDepth = System.getProperty("sun.arch.data.model");

		if (bitDepth != null && bitDepth.length() > 0)
		{
			if (javaVersion != null && javaVersion.length() > 0)
			{
				nameList.add(LIBRARY_NAME + bitDepth + "_j" + javaVersion);
			}

			nameList.add(LIBRARY_NAME + bitDepth);
		}

		if (javaVersion != null && javaVersion.length() > 0)
		{
			nameList.add(LIBRARY_NAME + "_j" + javaVersion);
		}

		UnsatisfiedLinkError theErr = null;

		Iterator nameIter = nameList.iterator();
		while (nameIter.hasNext())
		{
			String name = (String) nameIter.next();

			try
			{
				// System.loadLibrary maps the bare name to the platform file name and searches
				// java.library.path; a success ends the search, so later candidates are never
				// tried.
				System.loadLibrary(name);
				return;
			}
			catch (UnsatisfiedLinkError err)
			{
				// Every failed attempt is recorded through NativeSzInfo.addFailure, including the
				// one that is then accepted as already loaded.
				NativeSzInfo.addFailure(err);
				String theirMessage = err.getMessage();
				// If the library was loaded in another class loader, then we are already good to go.
				if (theirMessage.indexOf("already loaded in another classloader") > 0)
				{
					return;
				}

				if (logger.isTraceEnabled())
				{
					logger.trace("Unable to load native library " + name, err);
				}

				// Only the last failure is kept for rethrowing; earlier ones reach only the trace
				// log and NativeSzInfo.
				theErr = err;
			}
		}

		// nameList always holds at least LIBRARY_NAME, so reaching here means every candidate
		// failed and theErr is set.
		if (theErr != null)
		{
			printAndThrow(theErr);
		}
	}

	/**
	 * Reports the environment that decides which library file is found (working dir, library path,
	 * OS, data model, spec version) to both the fatal log and stderr, then rethrows the same error
	 * so the caller's initialization fails.
	 */
	private static void printAndThrow(UnsatisfiedLinkError err) throws UnsatisfiedLinkError
	{
		File f = new File(".");

		String message = "Unable to load library: " + LIBRARY_NAME +
			"\nCurrent working dir: " + f.getAbsolutePath() +
			"\njava.library.path: " + System.getProperty("java.library.path") +
			"\nos.arch: " + System.getProperty("os.arch") +
			"\nos.name: " + System.getProperty("os.name") +
			"\nos.version: " + System.getProperty("os.version") +
			"\nsun.arch.data.model: " + System.getProperty("sun.arch.data.model") +
			"\njava.specification.version: " + System.getProperty("java.specification.version");

		logger.fatal(message, err);

		System.err.println(message);

		throw err;
	}

	/**
	 * Get-or-create under the lock on classloaderCache, so two threads asking for the same loader
	 * receive the same inner map.
	 */
	private static Map findClassMap(ClassLoader cl)
	{
		Map classMap = null;

		synchronized (classloaderCache)
		{
			classMap = (Map) classloaderCache.get(cl);
			if (classMap == null)
			{
				classMap = new HashMap();
				classloaderCache.put(cl, classMap);
			}
		}

		return classMap;
	}

	/**
	 * Builds the name-to-Field map for every non-static, non-transient field from clazz up through
	 * its superclasses, stopping before Object. Names must be unique across the hierarchy because
	 * the stream identifies fields by name alone: if B extends A and both declare id, the walk
	 * sees B first and throws "The field 'id' is defined both in B and A".
	 */
	private static Map findFieldMap(Class clazz) throws IOException
	{
		Map classMap = findClassMap(clazz.getClassLoader());

		Map fieldMap = null;
		// The lock on the per-loader map is held for the whole walk, so concurrent callers for any
		// class of the same loader wait rather than building duplicate maps.
		synchronized (classMap)
		{
			fieldMap = (Map) classMap.get(clazz);
			if (fieldMap == null)
			{
				fieldMap = new HashMap();
				Class currentClazz = clazz;

				while (currentClazz != Object.class)
				{
					Field[] fields = currentClazz.getDeclaredFields();

					for (int j = 0; j < fields.length; j++)
					{
						Field field = fields[j];
						int modifiers = field.getModifiers();
						if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers))
						{
							if (fieldMap.get(field.getName()) != null)
							{
								Field dupField = (Field) fieldMap.get(field.getName());
								String oldClass = dupField.getDeclaringClass().getName();
								String newClass = field.getDeclaringClass().getName();
								throw new NotSerializableException("The field '" + field.getName() + "' is defined both in " + oldClass + " and " + newClass);
							}
							fieldMap.put(field.getName(), field);
						}
					}

					currentClazz = currentClazz.getSuperclass();
				}

				// Cached only after the walk finishes; a duplicate-name exception leaves nothing
				// stored, so the next call walks and throws again.
				classMap.put(clazz, fieldMap);
			}
		}

		return fieldMap;
	}

	/**
	 * Array order follows HashMap iteration of the field map, not declaration order; readers match
	 * fields by name, so stream order does not need to be stable.
	 */
	private static Field[] findFieldsForClass(Class clazz) throws IOException
	{
		Map fieldMap = findFieldMap(clazz);

		Collection collection = fieldMap.values();
		Field[] array = new Field[collection.size()];
		collection.toArray(array);

		return array;
	}

	/**
	 * Reads one record into a map instead of an object, boxing each primitive by its tag. The
	 * writers here emit only tags 0 to 8, and the negative WRAPPED tags are rejected by the
	 * default branch as unknown.
	 */
	public static void copyStreamToMap(ObjectInput in, VersionedObject.ObjectFieldMap map) throws IOException, ClassNotFoundException
	{
		ValidationHelper.checkForNull("Object Input", in);
		ValidationHelper.checkForNull("Object Field Map", map);

		while (true)
		{
			String fieldName = in.readUTF();
			// The empty name is the end-of-record marker written by both writers; Java field names
			// are never empty, so it cannot clash with a real field.
			if (fieldName.length() == 0)
			{
				break;
			}

			byte fieldType = in.readByte();
			Object value = null;
			switch (fieldType)
			{
				case OBJECT_FIELD:
					value = in.readObject();
					break;
				case BOOLEAN_FIELD:
					value = Boolean.valueOf(in.readBoolean());
					break;
				case BYTE_FIELD:
					value = Byte.valueOf(in.readByte());
					break;
				case SHORT_FIELD:
					value = Short.valueOf(in.readShort());
					break;
				case CHARACTER_FIELD:
					value = Character.valueOf(in.readChar());
					break;
				case INTEGER_FIELD:
					value = Integer.valueOf(in.readInt());
					break;
				case LONG_FIELD:
					value = Long.valueOf(in.readLong());
					break;
				case FLOAT_FIELD:
					value = Float.valueOf(in.readFloat());
					break;
				case DOUBLE_FIELD:
					value = Double.valueOf(in.readDouble());
					break;
				default:
					throw new IOException("Unknown field type: " + fieldType);
			}

			map.put(fieldName, value);
		}
	}

	/**
	 * Snapshot of every field in findFieldsForClass order into the map, with primitives boxed to
	 * their wrapper type and other fields stored as returned by getObjectField.
	 */
	public static void copyFieldsToMap(Object obj, VersionedObject.ObjectFieldMap map) throws IOException
	{
		ValidationHelper.checkForNull("Object", obj);
		ValidationHelper.checkForNull("Object Field Map", map);

		Field[] array = findFieldsForClass(obj.getClass());

		for (int i = 0; i < array.length; i++)
		{
			Field field = array[i];
			Class clazz = field.getType();
			String fieldName = field.getName();

			Object value = null;
			if (clazz.equals(boolean.class))
			{
				value = Boolean.valueOf(getBooleanField(field, obj));
			}
			else if (clazz.equals(byte.class))
			{
				value = Byte.valueOf(getByteField(field, obj));
			}
			else if (clazz.equals(short.class))
			{
				value = Short.valueOf(getShortField(field, obj));
			}
			else if (clazz.equals(char.class))
			{
				value = Character.valueOf(getCharField(field, obj));
			}
			else if (clazz.equals(int.class))
			{
				value = Integer.valueOf(getIntField(field, obj));
			}
			else if (clazz.equals(long.class))
			{
				value = Long.valueOf(getLongField(field, obj));
			}
			else if (clazz.equals(float.class))
			{
				value = Float.valueOf(getFloatField(field, obj));
			}
			else if (clazz.equals(double.class))
			{
				value = Double.valueOf(getDoubleField(field, obj));
			}
			else
			{
				value = getObjectField(field, obj);
			}

			map.put(fieldName, value);
		}
	}

	/**
	 * Entries with no matching local field are skipped. A null value for a primitive field writes
	 * false or zero, and a non-null value must be the exact wrapper: an Integer for a long field
	 * fails the cast with ClassCastException rather than widening.
	 */
	public static void copyMapToObject(Map map, Object target) throws IOException
	{
		ValidationHelper.checkForNull("Field Map", map);
		ValidationHelper.checkForNull("Target", target);

		Map fieldMap = findFieldMap(target.getClass());

		Iterator iterator = map.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry entry = (Map.Entry) iterator.next();

			String fieldName = (String) entry.getKey();
			Object value = entry.getValue();

			Field field = (Field) fieldMap.get(fieldName);
			if (field == null)
			{
				continue;
			}

			Class clazz = field.getType();
			if (clazz.equals(boolean.class))
			{
				boolean v = false;
				if (value != null)
				{
					v = ((Boolean) value).booleanValue();
				}
				setBooleanField(field, target, v);
			}
			else if (clazz.equals(byte.class))
			{
				byte v = 0;
				if (value != null)
				{
					v = ((Byte) value).byteValue();
				}
				setByteField(field, target, v);
			}
			else if (clazz.equals(short.class))
			{
				short v = 0;
				if (value != null)
				{
					v = ((Short) value).shortValue();
				}
				setShortField(field, target, v);
			}
			else if (clazz.equals(char.class))
			{
				char v = 0;
				if (value != null)
				{
					v = ((Character) value).charValue();
				}
				setCharField(field, target, v);
			}
			else if (clazz.equals(int.class))
			{
				int v = 0;
				if (value != null)
				{
					v = ((Integer) value).intValue();
				}
				setIntField(field, target, v);
			}
			else if (clazz.equals(long.class))
			{
				long v = 0L;
				if (value != null)
				{
					v = ((Long) value).longValue();
				}
				setLongField(field, target, v);
			}
			else if (clazz.equals(float.class))
			{
				float v = 0.0F;
				if (value != null)
				{
					v = ((Float) value).floatValue();
				}
				setFloatField(field, target, v);
			}
			else if (clazz.equals(double.class))
			{
				double v = 0.0D;
				if (value != null)
				{
					v = ((Double) value).doubleValue();
				}
				setDoubleField(field, target, v);
			}
			else
			{
				// Non-primitive fields receive the map value as-is, null included.
				setObjectField(field, target, value);
			}
		}
	}

	/**
	 * Reads one record into obj, matching fields by name. Local fields absent from the stream keep
	 * their current values, stream fields with no local match are still read so the stream stays
	 * positioned, and a stream type that differs from the local primitive type throws IOException.
	 */
	public static void readObject(ObjectInput in, Object obj) throws IOException, ClassNotFoundException
	{
		if (in == null)
		{
			throw new NullPointerException("ObjectInput is null.");
		}

		if (obj == null)
		{
			throw new NullPointerException("Object is null.");
		}

		Map<String, Field> fieldMap = findFieldMap(obj.getClass());

		for (;;)
		{
			String fieldName = in.readUTF();
			if (fieldName.length() == 0)
			{
				return;
			}

			Field field = fieldMap.get(fieldName);
			Class clazz = null;
			// clazz stays null when the stream names a field this class lacks; every later use of
			// clazz is guarded by field != null or the primitive check.
			if (field != null)
			{
				clazz = field.getType();
			}

			byte fieldType = in.readByte();
			Object value = null;
			// A boxed value tagged OBJECT_FIELD bound for a primitive field, as writeMapToStream
			// produces, is retagged to its WRAPPED code so it reaches the primitive branch.
			// Example: "count" written from a map as Integer 5 with local int count becomes tag
			// -5, is unboxed and set to 5; with local long count it reaches the int branch and
			// throws "stream is int, local class is long".
			if (fieldType == OBJECT_FIELD)
			{
				value = in.readObject();
				boolean primitive = clazz != null && clazz.isPrimitive();
				if (primitive && value instanceof Boolean)
				{
					fieldType = WRAPPED_BOOLEAN_FIELD;
				}
				if (primitive && value instanceof Byte)
				{
					fieldType = WRAPPED_BYTE_FIELD;
				}
				if (primitive && value instanceof Short)
				{
					fieldType = WRAPPED_SHORT_FIELD;
				}
				if (primitive && value instanceof Character)
				{
					fieldType = WRAPPED_CHARACTER_FIELD;
				}
				if (primitive && value instanceof Integer)
				{
					fieldType = WRAPPED_INTEGER_FIELD;
				}
				if (primitive && value instanceof Long)
				{
					fieldType = WRAPPED_LONG_FIELD;
				}
				if (primitive && value instanceof Float)
				{
					fieldType = WRAPPED_FLOAT_FIELD;
				}
				if (primitive && value instanceof Double)
				{
					fieldType = WRAPPED_DOUBLE_FIELD;
				}
			}
			switch (fieldType)
			{
				case BOOLEAN_FIELD:
				case WRAPPED_BOOLEAN_FIELD:
					boolean z;
					// Only the plain tag reads the primitive from the stream; a WRAPPED tag means
					// the value was already read as an object above, and reading again would
					// consume the next field's bytes.
					if (fieldType == BOOLEAN_FIELD)
					{
						z = in.readBoolean();
					}
					else
					{
						z = ((Boolean) value).booleanValue();
					}
					// With no local field the value is read and dropped; the type check applies
					// only to fields that exist here.
					if (field != null)
					{
						if (clazz.equals(boolean.class))
						{
							setBooleanField(field, obj, z);
						}
						else
						{
							throw new IOException("Field " + fieldName + " in the stream is boolean, local class is " + clazz.getName());
						}
					}
					break;
				case BYTE_FIELD:
				case WRAPPED_BYTE_FIELD:
					byte b;
					if (fieldType == BYTE_FIELD)
					{
						b = in.readByte();
					}
					else
					{
						b = ((Byte) value).byteValue();
					}
					if (field != null)
					{
						if (clazz.equals(byte.class))
						{
							setByteField(field, obj, b);
						}
						else
						{
							throw new IOException("Field " + fieldName + " in the stream is byte, local class is " + clazz.getName());
						}
					}
					break;
				case SHORT_FIELD:
				case WRAPPED_SHORT_FIELD:
					short s;
					if (fieldType == SHORT_FIELD)
					{
						s = in.readShort();
					}
					else
					{
						s = ((Short) value).shortValue();
					}
					if (field != null)
					{
						if (clazz.equals(short.class))
						{
							setShortField(field, obj, s);
						}
						else
						{
							throw new IOException("Field " + fieldName + " in the stream is short, local class is " + clazz.getName());
						}
					}
					break;
				case CHARACTER_FIELD:
				case WRAPPED_CHARACTER_FIELD:
					char c;
					if (fieldType == CHARACTER_FIELD)
					{
						c = in.readChar();
					}
					else
					{
						c = ((Character) value).charValue();
					}
					if (field != null)
					{
						if (clazz.equals(char.class))
						{
							setCharField(field, obj, c);
						}
						else
						{
							throw new IOException("Field " + fieldName + " in the stream is char, local class is " + clazz.getName());
						}
					}
					break;
				case INTEGER_FIELD:
				case WRAPPED_INTEGER_FIELD:
					int i;
					if (fieldType == INTEGER_FIELD)
					{
						i = in.readInt();
					}
					else
					{
						i = ((Integer) value).intValue();
					}
					if (field != null)
					{
						if (clazz.equals(int.class))
						{
							setIntField(field, obj, i);
						}
						else
						{
							throw new IOException("Field " + fieldName + " in the stream is int, local class is " + clazz.getName());
						}
					}
					break;
				case LONG_FIELD:
				case WRAPPED_LONG_FIELD:
					long l;
					if (fieldType == LONG_FIELD)
					{
						l = in.readLong();
					}
					else
					{
						l = ((Long) value).longValue();
					}
					if (field != null)
					{
						if (clazz.equals(long.class))
						{
							setLongField(field, obj, l);
						}
						else
						{
							throw new IOException("Field " + fieldName + " in the stream is long, local class is " + clazz.getName());
						}
					}
					break;
				case FLOAT_FIELD:
				case WRAPPED_FLOAT_FIELD:
					float f;
					if (fieldType == FLOAT_FIELD)
					{
						f = in.readFloat();
					}
					else
					{
						f = ((Float) value).floatValue();
					}
					if (field != null)
					{
						if (clazz.equals(float.class))
						{
							setFloatField(field, obj, f);
						}
						else
						{
							throw new IOException("Field " + fieldName + " in the stream is float, local class is " + clazz.getName());
						}
					}
					break;
				case DOUBLE_FIELD:
				case WRAPPED_DOUBLE_FIELD:
					double d;
					if (fieldType == DOUBLE_FIELD)
					{
						d = in.readDouble();
					}
					else
					{
						d = ((Double) value).doubleValue();
					}
					if (field != null)
					{
						if (clazz.equals(double.class))
						{
							setDoubleField(field, obj, d);
						}
						else
						{
							throw new IOException("Field " + fieldName + " in the stream is double, local class is " + clazz.getName());
						}
					}
					break;
				// OBJECT_FIELD values bound for non-primitive fields, or for names with no local
				// field, land here; the value was already read above.
				case OBJECT_FIELD:
					if (field != null)
					{
						setObjectField(field, obj, value);
					}
					break;
				// Any tag outside the known set stops the read, since its payload length is
				// unknown and the rest of the stream cannot be parsed.
				default:
					throw new IOException("Unknown field type: " + fieldType);
			}
		}
	}

	/**
	 * Writes every entry with the OBJECT_FIELD tag whatever the value's type, so primitives travel
	 * boxed and readObject relies on its retagging to restore them. Keys are cast to String, so
	 * each key must be a String.
	 */
	public static void writeMapToStream(ObjectOutput out, Map map) throws IOException
	{
		if (out == null)
		{
			throw new NullPointerException("ObjectOutput is null.");
		}

		if (map == null)
		{
			throw new NullPointerException("Map is null.");
		}

		Iterator<?> iterator = map.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry entry = (Map.Entry) iterator.next();

			String fieldName = (String) entry.getKey();
			out.writeUTF(fieldName);
			out.writeByte(NativeSz.OBJECT_FIELD);
			out.writeObject(entry.getValue());
		}

		// Terminator that ends the read loops in readObject and copyStreamToMap.
		out.writeUTF("");
	}

	/**
	 * Writes each serializable field with a tag chosen from its declared type: primitives get
	 * their own tag and raw bytes, everything else tag 0 and ObjectOutput.writeObject, followed by
	 * the empty-name terminator.
	 */
	public static void writeObject(ObjectOutput out, Object obj) throws IOException
	{
		if (out == null)
		{
			throw new NullPointerException("ObjectOutput is null.");
		}

		if (obj == null)
		{
			throw new NullPointerException("Object is null.");
		}

		Field[] array = findFieldsForClass(obj.getClass());

		for (int i = 0; i < array.length; i++)
		{
			Field field = array[i];
			Class<?> clazz = field.getType();

			out.writeUTF(field.getName());
			if (clazz.equals(boolean.class))
			{
				out.writeByte(NativeSz.BOOLEAN_FIELD);
				out.writeBoolean(getBooleanField(field, obj));
			}
			else if (clazz.equals(byte.class))
			{
				out.writeByte(NativeSz.BYTE_FIELD);
				out.writeByte(getByteField(field, obj));
			}
			else if (clazz.equals(short.class))
			{
				out.writeByte(NativeSz.SHORT_FIELD);
				out.writeShort(getShortField(field, obj));
			}
			else if (clazz.equals(char.class))
			{
				out.writeByte(NativeSz.CHARACTER_FIELD);
				out.writeChar(getCharField(field, obj));
			}
			else if (clazz.equals(int.class))
			{
				out.writeByte(NativeSz.INTEGER_FIELD);
				out.writeInt(getIntField(field, obj));
			}
			else if (clazz.equals(long.class))
			{
				out.writeByte(NativeSz.LONG_FIELD);
				out.writeLong(getLongField(field, obj));
			}
			else if (clazz.equals(float.class))
			{
				out.writeByte(NativeSz.FLOAT_FIELD);
				out.writeFloat(getFloatField(field, obj));
			}
			else if (clazz.equals(double.class))
			{
				out.writeByte(NativeSz.DOUBLE_FIELD);
				out.writeDouble(getDoubleField(field, obj));
			}
			else
			{
				Object val = getObjectField(field, obj);
				out.writeByte(NativeSz.OBJECT_FIELD);
				out.writeObject(val);
			}
		}

		out.writeUTF("");
	}

	/**
	 * Positive tags and 0 appear in the stream; the negative WRAPPED codes are set only inside
	 * readObject to mark a boxed value already read, and are never written.
	 */
	public static final byte OBJECT_FIELD = 0;
	public static final byte BOOLEAN_FIELD = 1;
	public static final byte WRAPPED_BOOLEAN_FIELD = -1;
	public static final byte BYTE_FIELD = 2;
	public static final byte WRAPPED_BYTE_FIELD = -2;
	public static final byte SHORT_FIELD = 3;
	public static final byte WRAPPED_SHORT_FIELD = -3;
	public static final byte CHARACTER_FIELD = 4;
	public static final byte WRAPPED_CHARACTER_FIELD = -4;
	public static final byte INTEGER_FIELD = 5;
	public static final byte WRAPPED_INTEGER_FIELD = -5;
	public static final byte LONG_FIELD = 6;
	public static final byte WRAPPED_LONG_FIELD = -6;
	public static final byte FLOAT_FIELD = 7;
	public static final byte WRAPPED_FLOAT_FIELD = -7;
	public static final byte DOUBLE_FIELD = 8;
	public static final byte WRAPPED_DOUBLE_FIELD = -8;

	/**
	 * Native field accessors taking the Field and the target instance; their bodies are resolved
	 * from the library loaded in the static initializer, and every reader and writer above goes
	 * through them.
	 */
	public static native boolean getBooleanField(Field paramField, Object paramObject);

	public static native byte getByteField(Field paramField, Object paramObject);

	public static native short getShortField(Field paramField, Object paramObject);

	public static native char getCharField(Field paramField, Object paramObject);

	public static native int getIntField(Field paramField, Object paramObject);

	public static native long getLongField(Field paramField, Object paramObject);

	public static native float getFloatField(Field paramField, Object paramObject);

	public static native double getDoubleField(Field paramField, Object paramObject);

	public static native Object getObjectField(Field paramField, Object paramObject);

	/**
	 * Native setters matching the getters above, one per primitive type plus one for object
	 * references; copyMapToObject and readObject call them to store each value.
	 */
	public static native void setBooleanField(Field paramField, Object paramObject, boolean paramBoolean);

	public static native void setByteField(Field paramField, Object paramObject, byte paramByte);

	public static native void setShortField(Field paramField, Object paramObject, short paramShort);

	public static native void setCharField(Field paramField, Object paramObject, char paramChar);

	public static native void setIntField(Field paramField, Object paramObject, int paramInt);

	public static native void setLongField(Field paramField, Object paramObject, long paramLong);

	public static native void setFloatField(Field paramField, Object paramObject, float paramFloat);

	public static native void setDoubleField(Field paramField, Object paramObject, double paramDouble);

	public static native void setObjectField(Field paramField, Object paramObject1, Object paramObject2);

	/**
	 * Native version queries, likewise resolved from the loaded library.
	 */
	public static native int getNativeVersion();

	public static native String getStreamVersion();
}
