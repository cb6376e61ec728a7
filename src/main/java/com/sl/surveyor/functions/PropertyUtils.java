/*
 * Converts property values to strings and back, switching on the PropertyDef type code in both
 * directions. Decoding trims the text, parses numbers, booleans and dates locally, and hands names
 * of model objects to the installed Resolver; if none was installed, the first lookup tries to
 * load the application class that installs one. A strict decode throws the
 * InvalidPropertyException built by invalid, while a lenient one substitutes Unavailable
 * placeholders, which is how PropEnum reads saved pick lists.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.Named;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.TreeNode;
import com.sl.surveyor.data.UnavailableAnObject;
import com.sl.surveyor.data.UnavailableMetric;
import com.sl.surveyor.data.UnavailableObjectType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The string codec of property values, for every property type code (see PropertyDef).
 * <p>
 * Formats: numbers and booleans as Java prints them; dates as milliseconds (ISO dates are read
 * too); metrics "objectTypePath:metricPath" (e.g. "/system:/cpu/busy"); objects
 * "objectTypePath:name", lists of them comma-separated; object types, libraries by path; groups,
 * intervals and datasources by name; "$iterator" for the loop placeholders. Everything else is the
 * string itself.
 * <p>
 * References are resolved through the application's model stores by a Resolver, which the
 * application side (FunctionUtils) installs. Unresolved references become Unavailable placeholders
 * when decoding leniently; otherwise an InvalidPropertyException is thrown, as it is for values that
 * do not fit their type.
 */
public final class PropertyUtils
{
	/**
	 * Marker written in place of an iterator metric or object and passed to the resolver for
	 * groups and intervals.
	 */
	private static final String ITERATOR = "$iterator";
	/**
	 * Loaded by name in getResolver.
	 */
	private static final String RESOLVER_CLASS = "com.sl.surveyor.utils.FunctionUtils";

	/**
	 * Looks up the model objects that property values refer to.
	 */
	public interface Resolver
	{
		/**
		 * The live object referred to: an ObjectType by path (types 22, 23), a Metric by path within
		 * objectType (6, 15, 26), an object by name within objectType (7, 45), a group by name (12;
		 * "$iterator" gives the group placeholder), an interval by name (4; "$iterator" gives the
		 * iterator interval), a library by path (28, 30) or a datasource by name (40). Null if there
		 * is none.
		 */
		Object find(int type, ObjectType objectType, String name);

		/**
		 * The placeholder for a missing group (12), interval (4) or library (28, 30).
		 */
		Unavailable unavailable(int type, String name);
	}

	/**
	 * volatile so a resolver installed on one thread is seen by lookups on others.
	 */
	private static volatile Resolver resolver;
	/**
	 * Records that loading was tried, so it is tried at most once even when it fails.
	 */
	private static volatile boolean resolverLoaded;

	private PropertyUtils()
	{
	}

	/**
	 * Installs the resolver of references.
	 */
	public static void setResolver(Resolver r)
	{
		resolver = r;
	}

	private static Resolver getResolver()
	{
		if (resolver == null && !resolverLoaded)
		{
			// Set before loading, so neither a failed load nor a lookup made while that class
			// initialises starts another attempt.
			resolverLoaded = true;
			// Throwable also covers errors thrown by the loaded class's initialiser; in every case
			// lookups then find nothing.
			try
			{
				// Loading the application-side utility installs its resolver; without it (a build
				// without the application) references stay unresolved.
				Class.forName(RESOLVER_CLASS);
			}
			catch (Throwable e)
			{
				// no resolver available
			}
		}
		return resolver;
	}

	/**
	 * True for the types whose values are plain strings.
	 */
	static boolean isStringType(int type)
	{
		// PropertyDef.convert passes strings for these types through unchanged.
		switch (type)
		{
			case PropertyDef.TYPE_STRING:
			case PropertyDef.TYPE_SCRIPT:
			case PropertyDef.TYPE_HTML:
			case PropertyDef.TYPE_TEXT:
			case PropertyDef.TYPE_OPTION:
			case PropertyDef.TYPE_OPTIONS:
			case PropertyDef.TYPE_SUMMARY:
			case PropertyDef.TYPE_PASSWORD:
			case PropertyDef.TYPE_SPREADSHEET:
			case PropertyDef.TYPE_TIME_ZONE:
			case PropertyDef.TYPE_SQL:
			case PropertyDef.TYPE_CHOICE:
				return true;
			default:
				return false;
		}
	}

	// ---------------------------------------------------------------- encoding

	/**
	 * Encodes a value of the given type; "" for null. A PropEnum gives its serialised form.
	 */
	public static String toString(String propName, int type, Object value)
	{
		if (value == null)
		{
			return "";
		}
		// Checked before the type switch, so a pick list value always serialises as its enum
		// string whatever the property type.
		if (value instanceof PropEnum)
		{
			return ((PropEnum) value).toEnumString();
		}
		switch (type)
		{
			case PropertyDef.TYPE_DATE:
				// A Date becomes its milliseconds, e.g. 1000 ms after the epoch gives "1000";
				// anything else prints itself.
				return value instanceof Date ? String.valueOf(((Date) value).getTime()) : value.toString();
			case PropertyDef.TYPE_OPTIONS:
				// Elements are trimmed and joined with commas, a null giving an empty slot: "a ",
				// null, "b" gives "a,,b".
				if (value instanceof Object[])
				{
					return join((Object[]) value);
				}
				return value instanceof Collection ? join(((Collection<?>) value).toArray()) : value.toString();
			case PropertyDef.TYPE_METRIC:
			case PropertyDef.TYPE_INSTANCE_METRIC:
			case PropertyDef.TYPE_OBJECT_METRIC:
				return value instanceof Metric ? metricToString((Metric) value) : value.toString();
			case PropertyDef.TYPE_SYSTEM:
			case PropertyDef.TYPE_OBJECT:
				return value instanceof AnObject ? objectToString((AnObject) value) : nameOf(value);
			case PropertyDef.TYPE_OBJECTS:
				return objectsToString(value);
			case PropertyDef.TYPE_OBJECT_TYPE:
			case PropertyDef.TYPE_PERSISTENT_OBJECT_TYPE:
			case PropertyDef.TYPE_LIBRARY_SCRIPT:
			case PropertyDef.TYPE_LIBRARY_TEMPLATE:
				// Object types and libraries are written by tree path, which toObjectType and the
				// resolver look up again.
				return value instanceof TreeNode ? ((TreeNode<?>) value).getPath() : value.toString();
			case PropertyDef.TYPE_INTERVAL:
			case PropertyDef.TYPE_GROUP:
				return nameOf(value);
			case PropertyDef.TYPE_DATASOURCES:
				// Each datasource is written by name, matching toDatasources, which splits on
				// commas.
				if (value instanceof Collection)
				{
					List<String> names = new ArrayList<String>();
					for (Object o : (Collection<?>) value)
					{
						names.add(nameOf(o));
					}
					return join(names.toArray());
				}
				return nameOf(value);
			default:
				return value.toString();
		}
	}

	private static String nameOf(Object value)
	{
		return value instanceof Named ? ((Named) value).getName() : value.toString();
	}

	private static String join(Object[] values)
	{
		StringBuilder sb = new StringBuilder();
		for (Object o : values)
		{
			if (sb.length() > 0)
			{
				sb.append(',');
			}
			sb.append(o == null ? "" : o.toString().trim());
		}
		return sb.toString();
	}

	private static String metricToString(Metric m)
	{
		// The iterator writes the marker and an Unavailable metric writes only its path, without a
		// type prefix.
		if (ITERATOR.equals(m.getName()) || m instanceof Unavailable)
		{
			return m instanceof Unavailable ? m.getPath() : ITERATOR;
		}
		ObjectType ot = m.getObjectType();
		// Without an object type only the path is written; decoding then uses the property's
		// object type, or system.
		return ot != null ? ot.getPath() + ":" + m.getPath() : m.getPath();
	}

	private static String objectToString(AnObject o)
	{
		if (o.isIterator())
		{
			return ITERATOR;
		}
		ObjectType ot = o.getType();
		// Objects of a group type are written without prefix, as are objects with no type.
		return ot != null && !ot.isGroup() ? ot.getPath() + ":" + o.getName() : o.getName();
	}

	private static String objectsToString(Object value)
	{
		if (!(value instanceof Collection))
		{
			return value instanceof AnObject ? objectToString((AnObject) value) : value.toString();
		}
		StringBuilder sb = new StringBuilder();
		for (Object o : (Collection<?>) value)
		{
			if (sb.length() > 0)
			{
				sb.append(',');
			}
			// Elements that are not AnObject print through String.valueOf, so a null element
			// prints as "null".
			sb.append(o instanceof AnObject ? objectToString((AnObject) o) : String.valueOf(o));
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- decoding

	/**
	 * Decodes a value for the property (its name, type and object type); strict about references.
	 */
	public static Object toObject(PropertyDef pd, String value)
	{
		return toObject(pd, value, false);
	}

	/**
	 * Decodes a value for the property; lenient turns unresolved references into Unavailable
	 * placeholders instead of throwing.
	 */
	public static Object toObject(PropertyDef pd, String value, boolean lenient)
	{
		// The object type comes from pd.getObjectType, so a function's preset object-type decides
		// where metrics and objects are looked up.
		return toObject(pd.getName(), pd.getType(), pd.getObjectType(), value, lenient);
	}

	/**
	 * Decodes a value of the given type; lenient turns unresolved references into Unavailable
	 * placeholders (or null where none can be made) instead of throwing.
	 */
	public static Object toObject(String propName, int type, String value, boolean lenient)
	{
		return toObject(propName, type, null, value, lenient);
	}

	static Object toObject(String propName, int type, ObjectType objectType, String value, boolean lenient)
	{
		if (value == null)
		{
			return null;
		}
		// The trimmed text is parsed, but string types fall through to the default branch and keep
		// the untrimmed original.
		String v = value.trim();
		switch (type)
		{
			case PropertyDef.TYPE_INTEGER:
				// Blank gives null rather than an error; "abc" throws with the
				// NumberFormatException as cause.
				if (v.length() == 0)
				{
					return null;
				}
				try
				{
					return Integer.valueOf(v);
				}
				catch (NumberFormatException e)
				{
					throw invalid(propName, type, value, e);
				}
			case PropertyDef.TYPE_DOUBLE:
				if (v.length() == 0)
				{
					return null;
				}
				try
				{
					return Double.valueOf(v);
				}
				catch (NumberFormatException e)
				{
					throw invalid(propName, type, value, e);
				}
			case PropertyDef.TYPE_BOOLEAN:
				// Case is ignored, so "TRUE" works; "yes" is rejected.
				if (v.equalsIgnoreCase("true"))
				{
					return Boolean.TRUE;
				}
				if (v.equalsIgnoreCase("false"))
				{
					return Boolean.FALSE;
				}
				if (v.length() == 0)
				{
					return null;
				}
				throw invalid(propName, type, value, null);
			case PropertyDef.TYPE_DATE:
				return v.length() == 0 ? null : toDate(propName, v);
			case PropertyDef.TYPE_OBJECT_TYPE:
			case PropertyDef.TYPE_PERSISTENT_OBJECT_TYPE:
				return v.length() == 0 ? null : toObjectType(propName, type, v, lenient);
			case PropertyDef.TYPE_METRIC:
			case PropertyDef.TYPE_INSTANCE_METRIC:
			case PropertyDef.TYPE_OBJECT_METRIC:
				return v.length() == 0 ? null : toMetric(propName, type, objectType, v, lenient);
			case PropertyDef.TYPE_SYSTEM:
			case PropertyDef.TYPE_OBJECT:
				return v.length() == 0 ? null : toAnObject(propName, type, objectType, v, lenient);
			case PropertyDef.TYPE_OBJECTS:
				// Object lists and datasources have no blank check: blank text gives an empty
				// collection, not null.
				return toAnObjects(propName, objectType, v, lenient);
			case PropertyDef.TYPE_GROUP:
			case PropertyDef.TYPE_INTERVAL:
			case PropertyDef.TYPE_LIBRARY_SCRIPT:
			case PropertyDef.TYPE_LIBRARY_TEMPLATE:
				return v.length() == 0 ? null : toNamed(propName, type, objectType, v, lenient);
			case PropertyDef.TYPE_DATASOURCES:
				return toDatasources(propName, v, lenient);
			default:
				// Every type not listed above, string types included, returns the text as given.
				return value;
		}
	}

	private static InvalidPropertyException invalid(String propName, int type, String value, Throwable cause)
	{
		// Example: "Invalid integer value 'x' for property 'limit'"; the property part is left out
		// when no name is given.
		String msg = "Invalid " + PropertyDef.getString(type) + " value '" + value + "'"
				+ (propName == null || propName.length() == 0 ? "" : " for property '" + propName + "'");
		return cause == null ? new InvalidPropertyException(msg) : new InvalidPropertyException(msg, cause);
	}

	private static Date toDate(String propName, String v)
	{
		// A plain integer, negative included, is taken as milliseconds, the form toString writes.
		if (v.matches("-?\\d+"))
		{
			return new Date(Long.parseLong(v));
		}
		// Longest patterns come first because parse(String) need not consume the whole text, so a
		// shorter pattern would accept a longer date and drop its time; strict parsing rejects
		// out-of-range fields, and the JVM's default time zone applies.
		String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		for (String p : patterns)
		{
			SimpleDateFormat f = new SimpleDateFormat(p);
			f.setLenient(false);
			try
			{
				return f.parse(v);
			}
			catch (ParseException e)
			{
				// try the next pattern
			}
		}
		throw invalid(propName, PropertyDef.TYPE_DATE, v, null);
	}

	private static Object find(int type, ObjectType objectType, String name)
	{
		Resolver r = getResolver();
		return r == null ? null : r.find(type, objectType, name);
	}

	private static ObjectType toObjectType(String propName, int type, String path, boolean lenient)
	{
		// Both object-type codes are looked up with code 22.
		Object found = find(PropertyDef.TYPE_OBJECT_TYPE, null, path);
		if (found instanceof ObjectType)
		{
			return (ObjectType) found;
		}
		// The built-in types are matched by path when the resolver is absent or does not know
		// them.
		for (ObjectType t : new ObjectType[] { ObjectType.SYSTEM, ObjectType.INSTANCE, ObjectType.GROUP, ObjectType.MIXED, ObjectType.UNKNOWN })
		{
			if (t.getPath().equals(path))
			{
				return t;
			}
		}
		if (lenient)
		{
			return new UnavailableObjectType(path);
		}
		throw invalid(propName, type, path, null);
	}

	/**
	 * Splits "objectTypePath:rest" into the type path and the rest, or returns null if the value
	 * has no type prefix.
	 */
	private static String[] splitTypePrefix(String v)
	{
		int colon = v.indexOf(':');
		// Only a value starting with "/" has a prefix, split at its first colon:
		// "/system:/cpu/busy" gives "/system" and "/cpu/busy", while "cpu:busy" has none.
		if (v.startsWith("/") && colon > 0)
		{
			return new String[] { v.substring(0, colon), v.substring(colon + 1) };
		}
		return null;
	}

	private static Metric toMetric(String propName, int type, ObjectType objectType, String v, boolean lenient)
	{
		if (ITERATOR.equals(v))
		{
			return new Metric(ITERATOR);
		}
		String[] parts = splitTypePrefix(v);
		// Without a prefix the property's object type is used, or system when it has none.
		ObjectType ot = objectType != null ? objectType : ObjectType.SYSTEM;
		String path = v;
		if (parts != null)
		{
			// The prefix type is decoded leniently, so an unknown one becomes an Unavailable type
			// and no lookup is made below; the metric then fails or becomes a placeholder.
			ot = toObjectType(propName, PropertyDef.TYPE_OBJECT_TYPE, parts[0], true);
			path = parts[1];
		}
		Object found = ot instanceof Unavailable ? null : find(type, ot, path);
		if (found instanceof Metric)
		{
			return (Metric) found;
		}
		if (lenient)
		{
			return new UnavailableMetric(v);
		}
		throw invalid(propName, type, v, null);
	}

	private static AnObject toAnObject(String propName, int type, ObjectType objectType, String v, boolean lenient)
	{
		// System objects always start from the system type, though a prefix can still override it.
		ObjectType ot = type == PropertyDef.TYPE_SYSTEM ? ObjectType.SYSTEM : objectType;
		String name = v;
		String[] parts = splitTypePrefix(v);
		if (parts != null)
		{
			ot = toObjectType(propName, PropertyDef.TYPE_OBJECT_TYPE, parts[0], true);
			name = parts[1];
		}
		if (ot == null)
		{
			ot = ObjectType.SYSTEM;
		}
		// Checked after the prefix, so "/x:$iterator" gives an iterator object of type "/x".
		if (ITERATOR.equals(name))
		{
			return new AnObject(ITERATOR, ot);
		}
		// Looked up with the single-object code even for system objects.
		Object found = ot instanceof Unavailable ? null : find(PropertyDef.TYPE_OBJECT, ot, name);
		if (found instanceof AnObject)
		{
			return (AnObject) found;
		}
		if (lenient)
		{
			// The placeholder keeps the name and the resolved type, not the original text.
			return new UnavailableAnObject(name, ot);
		}
		throw invalid(propName, type, v, null);
	}

	private static List<AnObject> toAnObjects(String propName, ObjectType objectType, String v, boolean lenient)
	{
		List<AnObject> ret = new ArrayList<AnObject>();
		// The marker stands for the whole list and yields a single iterator object.
		if (ITERATOR.equals(v))
		{
			ret.add(new AnObject(ITERATOR, objectType != null ? objectType : ObjectType.SYSTEM));
			return ret;
		}
		// Each item is decoded on its own with its own optional prefix, and blank items are
		// skipped; names containing commas cannot be represented.
		for (String item : v.split(","))
		{
			if (item.trim().length() > 0)
			{
				ret.add(toAnObject(propName, PropertyDef.TYPE_OBJECT, objectType, item.trim(), lenient));
			}
		}
		return ret;
	}

	private static Object toNamed(String propName, int type, ObjectType objectType, String v, boolean lenient)
	{
		// Any non-null result is accepted; its class is not checked against the type.
		Object found = find(type, objectType, v);
		if (found != null)
		{
			return found;
		}
		if (lenient)
		{
			Resolver r = getResolver();
			// Without a resolver even a lenient decode gives null, since no placeholder can be
			// made.
			return r == null ? null : r.unavailable(type, v);
		}
		throw invalid(propName, type, v, null);
	}

	private static Set<Object> toDatasources(String propName, String v, boolean lenient)
	{
		Set<Object> ret = new LinkedHashSet<Object>();
		for (String name : v.split(","))
		{
			String n = name.trim();
			if (n.length() == 0)
			{
				continue;
			}
			// Unknown names are skipped when lenient, with no placeholder, and duplicates collapse
			// in the set.
			Object ds = find(PropertyDef.TYPE_DATASOURCES, null, n);
			if (ds != null)
			{
				ret.add(ds);
			}
			else if (!lenient)
			{
				throw invalid(propName, PropertyDef.TYPE_DATASOURCES, n, null);
			}
		}
		return ret;
	}
}
