/*
 * Holds the ordered label-to-value entries of a pick list and converts them to and from a one-line
 * string. createEnum splits the string on unescaped commas and then on unescaped "=", decoding
 * each value leniently through PropertyUtils.toObject with the type and object type taken from the
 * PropertyDef. toEnumString walks the same map in order and encodes values with
 * PropertyUtils.toString. escape, unescape and split share one rule: a backslash makes the next
 * character literal. The default is stored as a label and reported only while an entry with that
 * label exists.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.data.ObjectType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An ordered list of label to value entries: the choices of a pick-list property, or a global
 * named list (such as "__summary") registered with PropertyDef.registerEnum.
 * <p>
 * Serialised form (toEnumString): entries separated by ",", each "label=value", or just the value
 * when the label equals the value's string form. The value is encoded with PropertyUtils.toString
 * for the enum's type; the default entry's label is marked with a leading "*". Backslash, ",",
 * "=" (and a leading "*") in labels and values are escaped with a backslash.
 */
public class PropEnum
{
	/**
	 * A bare "_Undefined" entry is read as a null value instead of being decoded, and toEnumString
	 * writes a null value as the label alone, so the placeholder survives a round trip.
	 */
	private static final String UNDEFINED_LABEL = "_Undefined";

	private String name;
	private int type;
	private ObjectType objectType;
	private String defaultLabel;
	/**
	 * Entry order is the order parsed or added and is written back unchanged; a label repeated in
	 * the string keeps its first position but takes the last value.
	 */
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public PropEnum()
	{
	}

	/**
	 * Parses the serialised form, decoding values with the property's type (single objects for an
	 * object list) and object type. References that cannot be resolved become Unavailable
	 * placeholders; InvalidPropertyException for values that do not fit the type.
	 */
	public static PropEnum createEnum(PropertyDef pd, String enumString)
	{
		PropEnum pe = new PropEnum();
		pe.setType(pd.getEnumType());
		pe.setObjectType(pd.getObjectType());
		if (enumString == null || enumString.trim().length() == 0)
		{
			return pe;
		}
		for (String item : split(enumString, ','))
		{
			if (item.trim().length() == 0)
			{
				continue;
			}
			// An escaped "\*" starts with a backslash, so it is not taken as the marker; unescape
			// later leaves a literal "*" in the label.
			boolean isDefault = item.startsWith("*");
			if (isDefault)
			{
				item = item.substring(1);
			}
			// Escapes are still present here, so an escaped "=" does not split; the parts are
			// unescaped only after being chosen.
			List<String> parts = split(item, '=');
			String label = unescape(parts.get(0)).trim();
			// Further "=" signs belong to the value: "a=b=c" gives label "a" and value "b=c"; with
			// no "=", the label is also the value text.
			String valueStr = parts.size() > 1 ? unescape(joinRest(parts)).trim() : label;
			// Only an entry written as "_Undefined" alone becomes null; "_Undefined=x" is decoded
			// like any other value.
			Object value = UNDEFINED_LABEL.equals(label) && parts.size() == 1 ? null
					: PropertyUtils.toObject(pd.getName(), pe.type, pe.objectType, valueStr, true);
			pe.values.put(label, value);
			if (isDefault)
			{
				pe.defaultLabel = label;
			}
		}
		return pe;
	}

	/**
	 * An independent copy holding the same entries.
	 */
	PropEnum copy()
	{
		PropEnum ret = new PropEnum();
		ret.name = name;
		ret.type = type;
		ret.objectType = objectType;
		ret.defaultLabel = defaultLabel;
		// The new map is independent, so adding or removing entries in one copy leaves the other
		// alone; the value objects themselves are shared.
		ret.values.putAll(values);
		return ret;
	}

	/**
	 * The name of a global list, or null for the pick list of a single property.
	 */
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * The property type code of the values.
	 */
	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public ObjectType getObjectType()
	{
		return objectType;
	}

	public void setObjectType(ObjectType objectType)
	{
		this.objectType = objectType;
	}

	/**
	 * The live, insertion-ordered map of labels to values.
	 */
	public Map<String, Object> getValues()
	{
		return values;
	}

	/**
	 * Replaces all entries.
	 */
	public void setAll(Map<String, Object> newValues)
	{
		values.clear();
		values.putAll(newValues);
		// A default whose label did not survive the replacement is dropped rather than left
		// pointing at nothing.
		if (defaultLabel != null && !values.containsKey(defaultLabel))
		{
			defaultLabel = null;
		}
	}

	public void add(String label, Object value)
	{
		values.put(label, value);
	}

	public boolean containsValue(Object v)
	{
		return values.containsValue(v);
	}

	/**
	 * Replaces every entry holding oldValue by newValue, keeping its label.
	 */
	public void replaceValue(Object oldValue, Object newValue)
	{
		for (Map.Entry<String, Object> e : values.entrySet())
		{
			if (Objects.equals(e.getValue(), oldValue))
			{
				e.setValue(newValue);
			}
		}
	}

	/**
	 * The label of the entry chosen by default, or null.
	 */
	public String getDefault()
	{
		// The label is checked again because entries can be removed through the live map returned
		// by getValues without clearing defaultLabel.
		return defaultLabel != null && values.containsKey(defaultLabel) ? defaultLabel : null;
	}

	public void setDefault(String label)
	{
		defaultLabel = label;
	}

	/**
	 * The serialised form, as read by createEnum.
	 */
	public String toEnumString()
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : values.entrySet())
		{
			if (sb.length() > 0)
			{
				sb.append(',');
			}
			String label = e.getKey();
			if (label.equals(defaultLabel))
			{
				sb.append('*');
			}
			// escape does not touch "*", so a label that starts with one gets an extra backslash;
			// otherwise createEnum would read it as the default marker written just before.
			String encLabel = escape(label);
			if (encLabel.startsWith("*"))
			{
				encLabel = "\\" + encLabel;
			}
			sb.append(encLabel);
			if (e.getValue() != null)
			{
				// The value is encoded with an empty property name and the enum's type, the same
				// type createEnum decodes with.
				String valueStr = PropertyUtils.toString("", type, e.getValue());
				// The value is left out when it prints the same as the label, e.g. label "10" with
				// integer 10 gives just "10"; createEnum then decodes the label text as the value.
				if (!valueStr.equals(label))
				{
					sb.append('=').append(escape(valueStr));
				}
			}
		}
		return sb.toString();
	}

	private static String escape(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
		{
			if (c == '\\' || c == ',' || c == '=')
			{
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static String unescape(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// A trailing lone backslash has nothing to escape and is kept as a literal character.
			if (c == '\\' && i + 1 < s.length())
			{
				c = s.charAt(++i);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Splits at every unescaped separator, keeping escapes in the parts.
	 */
	private static List<String> split(String s, char sep)
	{
		List<String> ret = new ArrayList<String>();
		StringBuilder cur = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// The escape pair is copied as is, so "a\,b,c" splits into "a\,b" and "c" and a later
			// split or unescape still sees the escape.
			if (c == '\\' && i + 1 < s.length())
			{
				cur.append(c).append(s.charAt(++i));
			}
			else if (c == sep)
			{
				ret.add(cur.toString());
				cur.setLength(0);
			}
			else
			{
				cur.append(c);
			}
		}
		// The last part is always added, so "" gives one empty part and a trailing separator gives
		// a trailing empty part; createEnum skips blank items.
		ret.add(cur.toString());
		return ret;
	}

	private static String joinRest(List<String> parts)
	{
		StringBuilder sb = new StringBuilder(parts.get(1));
		for (int i = 2; i < parts.size(); i++)
		{
			sb.append('=').append(parts.get(i));
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof PropEnum))
		{
			return false;
		}
		PropEnum o = (PropEnum) obj;
		// Named lists are equal by name alone; unnamed ones by type and entries, ignoring the
		// default label and object type. hashCode follows the same split so equal lists hash
		// alike.
		if (name != null || o.name != null)
		{
			return Objects.equals(name, o.name);
		}
		return type == o.type && values.equals(o.values);
	}

	@Override
	public int hashCode()
	{
		return name != null ? name.hashCode() : 31 * type + values.hashCode();
	}

	@Override
	public String toString()
	{
		return name != null ? name : toEnumString();
	}
}
