/*
 * Models one property of a function as a mode plus a value, with a separate default used whenever
 * a mode needs an initial value. moveToMode and setPropertyValue are the two ways to change the
 * value: the first picks or clears a value to fit the new mode, the second converts strings
 * through PropertyUtils and, on an unattached UNSET template, writes the default instead. The
 * attached Function is consulted at read time for the id suffix, display labels and object type,
 * so those results change as its sibling properties change. Type codes map to names through a
 * static table, and named pick lists live in a static registry shared by all callers.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.data.ObjectType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * One property of a function (or of a datasource type): its name, value type, mode and value.
 * <p>
 * A definition holds templates, which belong to no function; each function instance gets copies.
 * On a template in UNSET mode, setPropertyValue sets the default value, so definition defaults are
 * never written into a view. The id of a property is its name, or name@functionId when it is not
 * shared; the id is the key of the property's value in the evaluation context.
 * <p>
 * Modes: UNSET (no value, not asked), PRESET (fixed value), PROMPT (asked when the view runs,
 * with an initial value), PICK_LIST (asked, the choices being a PropEnum held as the value) and
 * USER (asked, no initial value). Equality is identity.
 */
public class PropertyDef
{
	/** Type codes of property values. The numbers are stored in views and used by callers. */
	public static final int TYPE_STRING = 0;
	public static final int TYPE_INTEGER = 1;
	public static final int TYPE_DOUBLE = 2;
	public static final int TYPE_INTERVAL = 4;
	public static final int TYPE_METRIC = 6;
	public static final int TYPE_SYSTEM = 7;
	public static final int TYPE_BOOLEAN = 8;
	public static final int TYPE_SCRIPT = 9;
	public static final int TYPE_HTML = 10;
	public static final int TYPE_TEXT = 11;
	public static final int TYPE_GROUP = 12;
	public static final int TYPE_OPTION = 13;
	public static final int TYPE_OPTIONS = 14;
	public static final int TYPE_INSTANCE_METRIC = 15;
	public static final int TYPE_SUMMARY = 17;
	public static final int TYPE_DATE = 18;
	public static final int TYPE_PASSWORD = 20;
	public static final int TYPE_OBJECT_TYPE = 22;
	public static final int TYPE_PERSISTENT_OBJECT_TYPE = 23;
	public static final int TYPE_OBJECTS = 24;
	public static final int TYPE_OBJECT_METRIC = 26;
	public static final int TYPE_LIBRARY_SCRIPT = 28;
	public static final int TYPE_LIBRARY_TEMPLATE = 30;
	public static final int TYPE_SPREADSHEET = 32;
	public static final int TYPE_TIME_ZONE = 34;
	public static final int TYPE_SQL = 36;
	public static final int TYPE_DATASOURCES = 40;
	public static final int TYPE_OBJECT = 45;
	public static final int TYPE_CHOICE = 50;

	/**
	 * Attribute key that getSharedWith reads; whatever is stored under it must be a PropertyDef.
	 */
	private static final String SHARED_WITH = "shared-with";
	/**
	 * Same label PropEnum treats as "no value", so the entry created by moveToMode serialises and
	 * parses back as null.
	 */
	private static final String UNDEFINED_ENUM_LABEL = "_Undefined";

	/** Type names, as used in the enum definitions of the user properties. */
	private static final Map<Integer, String> TYPE_NAMES = new LinkedHashMap<Integer, String>();

	/** Global (named) pick lists, such as "__summary". */
	private static final Map<String, PropEnum> ENUMS = Collections.synchronizedMap(new LinkedHashMap<String, PropEnum>());

	/**
	 * Filled once at class load; a new type code needs an entry here, or getString prints its
	 * number and getType cannot find it.
	 */
	static
	{
		TYPE_NAMES.put(TYPE_STRING, "string");
		TYPE_NAMES.put(TYPE_INTEGER, "integer");
		TYPE_NAMES.put(TYPE_DOUBLE, "double");
		TYPE_NAMES.put(TYPE_INTERVAL, "interval");
		TYPE_NAMES.put(TYPE_METRIC, "metric");
		TYPE_NAMES.put(TYPE_SYSTEM, "system-object");
		TYPE_NAMES.put(TYPE_BOOLEAN, "boolean");
		TYPE_NAMES.put(TYPE_SCRIPT, "script");
		TYPE_NAMES.put(TYPE_HTML, "html");
		TYPE_NAMES.put(TYPE_TEXT, "text");
		TYPE_NAMES.put(TYPE_GROUP, "group");
		TYPE_NAMES.put(TYPE_OPTION, "option");
		TYPE_NAMES.put(TYPE_OPTIONS, "options");
		TYPE_NAMES.put(TYPE_INSTANCE_METRIC, "instance-metric");
		TYPE_NAMES.put(TYPE_SUMMARY, "summary");
		TYPE_NAMES.put(TYPE_DATE, "date");
		TYPE_NAMES.put(TYPE_PASSWORD, "password");
		TYPE_NAMES.put(TYPE_OBJECT_TYPE, "object-type");
		TYPE_NAMES.put(TYPE_PERSISTENT_OBJECT_TYPE, "persistent-object-type");
		TYPE_NAMES.put(TYPE_OBJECTS, "objects");
		TYPE_NAMES.put(TYPE_OBJECT_METRIC, "object-metric");
		TYPE_NAMES.put(TYPE_LIBRARY_SCRIPT, "library-script");
		TYPE_NAMES.put(TYPE_LIBRARY_TEMPLATE, "library-template");
		TYPE_NAMES.put(TYPE_SPREADSHEET, "spreadsheet");
		TYPE_NAMES.put(TYPE_TIME_ZONE, "time-zone");
		TYPE_NAMES.put(TYPE_SQL, "sql");
		TYPE_NAMES.put(TYPE_DATASOURCES, "datasources");
		TYPE_NAMES.put(TYPE_OBJECT, "object");
		TYPE_NAMES.put(TYPE_CHOICE, "choice");
	}

	private final String name;
	private int type;
	/**
	 * promptable and required are fixed at construction and decide which modes getValidModes and
	 * moveToNoValueMode allow.
	 */
	private final boolean promptable;
	private final boolean required;
	/**
	 * A new property starts UNSET, so on a template setPropertyValue writes the default until the
	 * mode changes.
	 */
	private PropertyMode mode = PropertyMode.UNSET;
	private Object value;
	/**
	 * Kept apart from value; PRESET and PROMPT take a copy of it when entered without a value, and
	 * getTypeDefault prefers it.
	 */
	private Object defaultValue;
	private Function function;
	private boolean shared;
	private boolean variable;
	private ObjectType objectType;
	/**
	 * Null means the value is free; setOptions copies into an ordered set, dropping duplicates.
	 */
	private Set<Object> options;
	/**
	 * Names only; the sibling properties are looked up by whoever reads the list.
	 */
	private List<String> dependents = new ArrayList<String>();
	private int sortOrder;
	private Pattern constraints;
	private Map<String, Object> attributes = new HashMap<String, Object>();

	/**
	 * A promptable, optional property.
	 */
	public PropertyDef(String name, int type)
	{
		this(name, type, true, false);
	}

	public PropertyDef(String name, int type, boolean promptable, boolean required)
	{
		this.name = name;
		this.type = type;
		this.promptable = promptable;
		this.required = required;
		// The id of a function is always unique to it.
		this.shared = !"id".equals(name);
	}

	/**
	 * An independent copy, not attached to any function. Pick lists, collections, options,
	 * dependents and attributes are copied; model objects are shared.
	 */
	public PropertyDef copy()
	{
		// The function is not copied, so the copy is a template again until setFunction is called;
		// its id loses any "@functionId" suffix meanwhile.
		PropertyDef ret = new PropertyDef(name, type, promptable, required);
		ret.mode = mode;
		// Values are copied so the copy's pick list or collection can be edited without changing
		// the original.
		ret.value = copyValue(value);
		ret.defaultValue = copyValue(defaultValue);
		ret.shared = shared;
		ret.variable = variable;
		ret.objectType = objectType;
		ret.options = options == null ? null : new LinkedHashSet<Object>(options);
		ret.dependents = new ArrayList<String>(dependents);
		ret.sortOrder = sortOrder;
		ret.constraints = constraints;
		ret.attributes = new HashMap<String, Object>(attributes);
		return ret;
	}

	private static Object copyValue(Object v)
	{
		// A PropEnum gets its own entry map; lists and sets get new containers holding the same
		// elements; anything else is shared as is.
		if (v instanceof PropEnum)
		{
			return ((PropEnum) v).copy();
		}
		if (v instanceof List)
		{
			return new ArrayList<Object>((List<?>) v);
		}
		if (v instanceof Set)
		{
			return new LinkedHashSet<Object>((Set<?>) v);
		}
		return v;
	}

	// ---------------------------------------------------------------- global enums

	public static void registerEnum(String name, PropEnum pe)
	{
		ENUMS.put(name, pe);
	}

	/**
	 * The registered pick list of that name, or null.
	 */
	public static PropEnum getEnum(String name)
	{
		return ENUMS.get(name);
	}

	public static Collection<PropEnum> getEnums()
	{
		synchronized (ENUMS)
		{
			// Iterating a synchronized map's values needs the map's own lock, so the snapshot is
			// taken under it and callers iterate the copy.
			return new ArrayList<PropEnum>(ENUMS.values());
		}
	}

	public static void clearEnums()
	{
		ENUMS.clear();
	}

	/**
	 * The name of a type code, or the number itself if the code has no name.
	 */
	public static String getString(int type)
	{
		String ret = TYPE_NAMES.get(type);
		// For example getString(3) gives "3", and getType("3") then gives -1, because getType
		// matches names only.
		return ret != null ? ret : String.valueOf(type);
	}

	/**
	 * The type code of a type name (as returned by getString), or -1 if the name is unknown.
	 */
	public static int getType(String typeName)
	{
		if (typeName == null)
		{
			return -1;
		}
		// Matching ignores case and surrounding spaces: " Integer " gives 1.
		String n = typeName.trim();
		for (Map.Entry<Integer, String> e : TYPE_NAMES.entrySet())
		{
			if (e.getValue().equalsIgnoreCase(n))
			{
				return e.getKey();
			}
		}
		return -1;
	}

	// ---------------------------------------------------------------- identity

	public String getName()
	{
		return name;
	}

	/**
	 * The key of this property's value in the evaluation context: the name, or name@functionId
	 * when the property is not shared and its function has an id.
	 */
	public String getId()
	{
		// Example: an unshared "id" on a function with id "f1" gives "id@f1"; a shared "interval"
		// gives "interval" on every function.
		if (!shared && function != null && function.getId() != null)
		{
			return name + "@" + function.getId();
		}
		return name;
	}

	/**
	 * The label given to this property by the function's input-labels property ("name=Label,..."),
	 * or the name.
	 */
	public String getDisplayName()
	{
		// The labels property itself is always shown by its name, and only a preset labels value
		// is used.
		if (function != null && !"input-labels".equals(name))
		{
			PropertyDef labels = function.getProperty("input-labels");
			// With "count=Rows,limit=" the property count shows "Rows" and limit falls back to
			// "limit" because its label is empty; labels cannot contain commas, since entries are
			// split on them.
			if (labels != null && labels.isPreset() && labels.getPropertyValue() != null)
			{
				for (String entry : labels.getPropertyValue().toString().split(","))
				{
					int eq = entry.indexOf('=');
					// eq > 0 skips entries without a name before the "=".
					if (eq > 0 && entry.substring(0, eq).trim().equals(name))
					{
						String label = entry.substring(eq + 1).trim();
						if (label.length() > 0)
						{
							return label;
						}
					}
				}
			}
		}
		return name;
	}

	public Function getFunction()
	{
		return function;
	}

	public void setFunction(Function f)
	{
		this.function = f;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * Editors list properties with a higher sort order first.
	 */
	public int getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(int sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	// ---------------------------------------------------------------- mode and value

	public PropertyMode getMode()
	{
		return mode;
	}

	/**
	 * The modes this property may take: a required property can never be unset, a property that
	 * is not promptable is never asked for, and scripts, texts, booleans and passwords have no
	 * pick lists.
	 */
	public Collection<PropertyMode> getValidModes()
	{
		List<PropertyMode> ret = new ArrayList<PropertyMode>();
		// Order is UNSET, PRESET, PROMPT, PICK_LIST, USER, which getNextValidMode cycles through;
		// e.g. a required promptable integer gives PRESET, PROMPT, PICK_LIST, USER, and an
		// optional non-promptable boolean gives UNSET, PRESET.
		if (!required)
		{
			ret.add(PropertyMode.UNSET);
		}
		ret.add(PropertyMode.PRESET);
		if (promptable)
		{
			ret.add(PropertyMode.PROMPT);
			if (hasPickList(type))
			{
				ret.add(PropertyMode.PICK_LIST);
			}
			ret.add(PropertyMode.USER);
		}
		return ret;
	}

	private static boolean hasPickList(int type)
	{
		switch (type)
		{
			case TYPE_BOOLEAN:
			case TYPE_SCRIPT:
			case TYPE_HTML:
			case TYPE_TEXT:
			case TYPE_SQL:
			case TYPE_PASSWORD:
				return false;
			default:
				return true;
		}
	}

	/**
	 * The valid mode after the current one, wrapping around to the first.
	 */
	public PropertyMode getNextValidMode()
	{
		List<PropertyMode> modes = new ArrayList<PropertyMode>(getValidModes());
		// A current mode no longer valid gives index -1, so the cycle restarts at the first valid
		// mode.
		int i = modes.indexOf(mode);
		return modes.get((i + 1) % modes.size());
	}

	/**
	 * Moves to the mode, keeping a value that fits it: PRESET and PROMPT keep the current value or
	 * take the default, PICK_LIST keeps its pick list or starts an undefined one, UNSET and USER
	 * have no value.
	 */
	public void moveToMode(PropertyMode m)
	{
		switch (m)
		{
			case PRESET:
			case PROMPT:
				// A PropEnum left from PICK_LIST is not a value of the property's type, so it is
				// replaced by the default just like a missing value.
				if (value == null || value instanceof PropEnum)
				{
					// The default is copied so later edits of the value do not change the default.
					value = copyValue(defaultValue);
				}
				break;
			case PICK_LIST:
				if (!(value instanceof PropEnum))
				{
					// A fresh pick list has one undefined entry, and its entries use the
					// single-object type for object lists.
					PropEnum pe = new PropEnum();
					pe.setType(getEnumType());
					pe.setObjectType(getObjectType());
					pe.add(UNDEFINED_ENUM_LABEL, null);
					value = pe;
				}
				break;
			default:
				// UNSET and USER keep no value, so the old one is discarded.
				value = null;
				break;
		}
		mode = m;
	}

	/**
	 * Moves to the mode with the given value (a PropEnum for PICK_LIST). A string for a property
	 * of another value type is converted; InvalidPropertyException if it cannot be.
	 */
	public void moveToMode(PropertyMode m, Object newValue)
	{
		if (m == PropertyMode.PICK_LIST && newValue != null && !(newValue instanceof PropEnum))
		{
			throw new InvalidPropertyException("A pick list needs a PropEnum value, not " + newValue.getClass().getName());
		}
		// Conversion happens before the mode and value are assigned, so a failed conversion leaves
		// both unchanged.
		Object v = m == PropertyMode.PICK_LIST ? newValue : convert(newValue);
		mode = m;
		value = v;
		// A null pick list is replaced by the fresh undefined list that moveToMode(m) builds when
		// the value is not a PropEnum.
		if (m == PropertyMode.PICK_LIST && v == null)
		{
			moveToMode(m);
		}
	}

	/**
	 * Moves to a mode without a value: UNSET if the property is optional, USER if it is required
	 * and promptable. Returns the new mode, or null (mode unchanged) if neither is possible.
	 */
	public PropertyMode moveToNoValueMode()
	{
		return moveToNoValueMode(false);
	}

	/**
	 * As moveToNoValueMode(), but with force a required property that is not promptable is moved
	 * to USER as well.
	 */
	public PropertyMode moveToNoValueMode(boolean force)
	{
		PropertyMode m;
		if (!required)
		{
			m = PropertyMode.UNSET;
		}
		else if (promptable || force)
		{
			m = PropertyMode.USER;
		}
		else
		{
			// Mode and value are left as they were, and callers must handle the null.
			return null;
		}
		moveToMode(m);
		return m;
	}

	/**
	 * The value in the current mode: the preset or initial value, the PropEnum of a pick list, or
	 * null.
	 */
	public Object getPropertyValue()
	{
		return value;
	}

	/**
	 * Sets the value for the current mode. On a definition template (no function) that is unset,
	 * this sets the default value instead. A string for a property of another value type is
	 * converted; InvalidPropertyException if it cannot be.
	 */
	public void setPropertyValue(Object v)
	{
		// A PropEnum is stored as given, whatever the mode; only strings are converted.
		Object converted = v instanceof PropEnum ? v : convert(v);
		// Only an unattached template in UNSET mode writes the default; once attached to a
		// function, or in any other mode, the value is written.
		if (function == null && mode == PropertyMode.UNSET)
		{
			defaultValue = converted;
		}
		else
		{
			value = converted;
		}
	}

	private Object convert(Object v)
	{
		// Only strings are decoded, strictly; other objects are stored without any type check.
		if (v instanceof String && !PropertyUtils.isStringType(type))
		{
			return PropertyUtils.toObject(this, (String) v);
		}
		return v;
	}

	/**
	 * Fixes the value: moveToMode(PRESET, v).
	 */
	public void setPreset(Object v)
	{
		moveToMode(PropertyMode.PRESET, v);
	}

	/**
	 * The default value given by the definition.
	 */
	public Object getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(Object v)
	{
		defaultValue = v;
	}

	/**
	 * The default value, or for a property without one the neutral value of its type (empty
	 * string, zero, false); null for reference types.
	 */
	public Object getTypeDefault()
	{
		// Examples: an integer without a default gives 0, a text gives "", a metric gives null.
		if (defaultValue != null)
		{
			return defaultValue;
		}
		switch (type)
		{
			case TYPE_STRING:
			case TYPE_TEXT:
				return "";
			case TYPE_INTEGER:
				return Integer.valueOf(0);
			case TYPE_DOUBLE:
				return Double.valueOf(0);
			case TYPE_BOOLEAN:
				return Boolean.FALSE;
			default:
				return null;
		}
	}

	public boolean isRequired()
	{
		return required;
	}

	public boolean isPromptable()
	{
		return promptable;
	}

	public boolean isPreset()
	{
		return mode == PropertyMode.PRESET;
	}

	public boolean isPrompt()
	{
		return mode == PropertyMode.PROMPT;
	}

	public boolean isPicklist()
	{
		return mode == PropertyMode.PICK_LIST;
	}

	public boolean isUnset()
	{
		return mode == PropertyMode.UNSET;
	}

	/**
	 * True if the property holds a value of its own type: PRESET or PROMPT with a non-null value.
	 */
	public boolean isSet()
	{
		// A pick list does not count as set, nor does PRESET or PROMPT with a null value.
		return (mode == PropertyMode.PRESET || mode == PropertyMode.PROMPT) && value != null;
	}

	public boolean isShared()
	{
		return shared;
	}

	public void setShared(boolean shared)
	{
		// The "id" property stays unshared whatever is asked, keeping its id unique per function.
		this.shared = shared && !"id".equals(name);
	}

	/**
	 * True if the property is exported as a report variable.
	 */
	public boolean isVariable()
	{
		return variable;
	}

	public void setVariable(boolean variable)
	{
		this.variable = variable;
	}

	/**
	 * True for properties whose values belong to an object type: metrics, objects and groups.
	 */
	public boolean isTyped()
	{
		switch (type)
		{
			case TYPE_METRIC:
			case TYPE_SYSTEM:
			case TYPE_GROUP:
			case TYPE_INSTANCE_METRIC:
			case TYPE_OBJECTS:
			case TYPE_OBJECT_METRIC:
			case TYPE_OBJECT:
				return true;
			default:
				return false;
		}
	}

	/**
	 * The object type of the values: the one set on the property, else "system" for system
	 * objects, else the preset object-type of the function, else "mixed" (any member type) for
	 * groups, else null.
	 */
	public ObjectType getObjectType()
	{
		// Precedence: an explicit object type, then system for system objects, then the function's
		// preset object-type.
		if (objectType != null)
		{
			return objectType;
		}
		if (type == TYPE_SYSTEM)
		{
			return ObjectType.SYSTEM;
		}
		// The object-type property is skipped so it never resolves its own type from itself.
		if (function != null && !"object-type".equals(name))
		{
			PropertyDef otPd = function.getProperty("object-type");
			if (otPd != null && otPd.isPreset() && otPd.getPropertyValue() instanceof ObjectType)
			{
				return (ObjectType) otPd.getPropertyValue();
			}
		}
		// A group falls back to MIXED only when nothing above applied; every other type gives
		// null.
		return type == TYPE_GROUP ? ObjectType.MIXED : null;
	}

	public void setObjectType(ObjectType objectType)
	{
		this.objectType = objectType;
	}

	/**
	 * The value type of this property's pick list entries: single objects for object lists,
	 * otherwise the property's own type.
	 */
	int getEnumType()
	{
		// An object list's pick entries are single objects, so their values decode with the
		// single-object type.
		return type == TYPE_OBJECTS ? TYPE_OBJECT : type;
	}

	/**
	 * The choices offered for the value, or null if it is free.
	 */
	@SuppressWarnings("rawtypes")
	public Set getOptions()
	{
		return options;
	}

	public void setOptions(Collection<?> opts)
	{
		// Copies into a new ordered set, so later changes to the caller's collection are not seen
		// and duplicates are dropped.
		options = opts == null ? null : new LinkedHashSet<Object>(opts);
	}

	public void setOptions(Object[] opts)
	{
		options = opts == null ? null : new LinkedHashSet<Object>(Arrays.asList(opts));
	}

	public void unsetOptions()
	{
		options = null;
	}

	/**
	 * The names of the sibling properties whose values depend on this one; never null.
	 */
	public Collection<String> getDependents()
	{
		// The live list; changes through it change this property.
		return dependents;
	}

	public void setDependents(String... names)
	{
		dependents = new ArrayList<String>(Arrays.asList(names));
	}

	/**
	 * The next property of the same id in a view's runtime requirements, or null.
	 */
	public PropertyDef getSharedWith()
	{
		// An attribute of another class under this key makes the cast throw ClassCastException.
		return (PropertyDef) getAttribute(SHARED_WITH);
	}

	/**
	 * The pattern a typed value must match, or null.
	 */
	public Pattern getConstraints()
	{
		return constraints;
	}

	public void setConstraints(Pattern constraints)
	{
		this.constraints = constraints;
	}

	public Object getAttribute(String key)
	{
		return attributes.get(key);
	}

	public void setAttribute(String key, Object v)
	{
		// Null removes the key, so getAttribute returns null both for never set and cleared.
		if (v == null)
		{
			attributes.remove(key);
		}
		else
		{
			attributes.put(key, v);
		}
	}

	@Override
	public String toString()
	{
		// Example: "limit(integer, PRESET)=10"; the mode prints its constant name, not its display
		// name.
		return name + "(" + getString(type) + ", " + mode + ")=" + value;
	}
}
