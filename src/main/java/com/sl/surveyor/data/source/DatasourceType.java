/*
 * Builds the property model of a module's datasource kind from an XML definition and turns it into
 * running datasources. The constructor parses the module's file, or the built-in SQL or Web-API
 * definition when it has none, into an ordered map of PropertyDef plus a side table of per-option
 * attributes. The getters read these, and createDatasource instantiates the class named by the
 * "class" property and hands it the chosen values together with this type. Everything is filled
 * once in the constructor and only read afterwards.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * The kind of datasource a module connects to: its properties (in order) and the datasource class
 * that implements it, read from the module's {@value #FILE_NAME}:
 *
 * <pre>
 * &lt;datasource class="com.sl.surveyor.data.source.SqlDatasource"&gt;
 *   &lt;property name="host" type="0" required="true" default="localhost"/&gt;
 *   &lt;property name="dbType" type="13" value="derby"&gt;        (value: fixed, not editable)
 *     &lt;option name="derby" dependent="port=1527" disabled="user,password"/&gt;
 *   &lt;/property&gt;
 * &lt;/datasource&gt;
 * </pre>
 *
 * The type codes are those of PropertyDef (0 string, 1 integer, 13 option list, 20 password, ...).
 * The fixed property "class" names the implementation. A module without the file has the
 * definition of a new module of its kind ({@link #defaultDefinition(boolean)}).
 */
public class DatasourceType
{
	public static final String FILE_NAME = "datasource.xml";

	private final Module module;
	private final Map<String, PropertyDef> properties = new LinkedHashMap<String, PropertyDef>();
	/** Property name to option to the option's extra attributes. */
	private final Map<String, Map<String, Map<String, String>>> extraAttributes = new LinkedHashMap<String, Map<String, Map<String, String>>>();

	DatasourceType(Module module, File moduleDir, boolean webApi) throws IOException
	{
		this.module = module;
		Element root = Module.readXml(new File(moduleDir, FILE_NAME));
		// A null root selects the built-in definition of the module's kind.
		if (root == null)
		{
			// A module without its own definition gets that of a new module of its kind.
			try
			{
				root = new SAXBuilder().build(new StringReader(defaultDefinition(webApi))).getRootElement();
			}
			catch (JDOMException e)
			{
				// A parse failure of the built-in text is rethrown as the constructor's declared
				// IOException, keeping the cause.
				throw new IOException(e.getMessage(), e);
			}
		}
		// "class" is put first, so it leads the definition order, and it is preset to the root's
		// class attribute, which createDatasource falls back to.
		PropertyDef classDef = new PropertyDef("class", PropertyDef.TYPE_STRING, false, true);
		classDef.moveToMode(PropertyMode.PRESET, root.getAttributeValue("class"));
		properties.put("class", classDef);
		for (Element e : children(root, "property"))
		{
			String name = e.getAttributeValue("name");
			// A missing type attribute means 0; a non-numeric one throws NumberFormatException out
			// of the constructor. Only the exact text "true" makes the property required.
			PropertyDef pd = new PropertyDef(name, Integer.parseInt(e.getAttributeValue("type", "0")), true,
					"true".equals(e.getAttributeValue("required")));
			List<String> options = new ArrayList<String>();
			Map<String, Map<String, String>> extras = new LinkedHashMap<String, Map<String, String>>();
			for (Element o : children(e, "option"))
			{
				String option = o.getAttributeValue("name");
				options.add(option);
				Map<String, String> attrs = new LinkedHashMap<String, String>();
				// Every attribute but name is kept as a string, e.g. the postgres option yields
				// {dependent=port=5432}.
				for (Object a : o.getAttributes())
				{
					Attribute attr = (Attribute) a;
					if (!"name".equals(attr.getName()))
					{
						attrs.put(attr.getName(), attr.getValue());
					}
				}
				extras.put(option, attrs);
			}
			// Options and their extras are recorded only when the property has at least one option
			// element, so plain properties have no entry in extraAttributes.
			if (!options.isEmpty())
			{
				pd.setOptions(options);
				extraAttributes.put(name, extras);
			}
			if (e.getAttributeValue("default") != null)
			{
				// String, option and password defaults stay raw text; for other types the text is
				// converted by PropertyUtils.toObject, e.g. the priority default "0" of type 1.
				pd.setDefaultValue(pd.getType() == PropertyDef.TYPE_STRING || pd.getType() == PropertyDef.TYPE_OPTION
						|| pd.getType() == PropertyDef.TYPE_PASSWORD ? e.getAttributeValue("default")
								: com.sl.surveyor.functions.PropertyUtils.toObject(pd, e.getAttributeValue("default")));
			}
			if (e.getAttributeValue("value") != null)
			{
				// Set after the options and the default are in place; the value is passed as raw
				// text whatever the property's type.
				pd.moveToMode(PropertyMode.PRESET, e.getAttributeValue("value"));
			}
			// A repeated name replaces the earlier definition but keeps its first position, as
			// LinkedHashMap does on re-insertion.
			properties.put(name, pd);
		}
	}

	/** The definition of a new SQL (JDBC) or Web-API module's datasources. */
	public static String defaultDefinition(boolean webApi)
	{
		return webApi ? webDefinition() : sqlDefinition();
	}

	private static String sqlDefinition()
	{
		return "<datasource class=\"com.sl.surveyor.data.source.SqlDatasource\">\n"
				+ "  <property name=\"name\" type=\"0\" required=\"true\"/>\n"
				+ "  <property name=\"dbType\" type=\"13\" default=\"postgres\">\n"
				+ "    <option name=\"postgres\" dependent=\"port=5432\"/>\n"
				+ "    <option name=\"derby\" dependent=\"port=1527\"/>\n"
				+ "  </property>\n"
				+ "  <property name=\"host\" type=\"0\" required=\"true\"/>\n"
				+ "  <property name=\"port\" type=\"1\"/>\n"
				+ "  <property name=\"database\" type=\"0\" required=\"true\"/>\n"
				+ "  <property name=\"user\" type=\"0\"/>\n"
				+ "  <property name=\"password\" type=\"20\"/>\n"
				+ "  <property name=\"mode\" type=\"13\" default=\"historical\">\n"
				+ "    <option name=\"historical\"/>\n"
				+ "    <option name=\"realtime\"/>\n"
				+ "  </property>\n"
				+ "  <property name=\"priority\" type=\"1\" default=\"0\"/>\n"
				+ "</datasource>\n";
	}

	private static String webDefinition()
	{
		return "<datasource class=\"com.sl.surveyor.data.source.WebApiDatasource\">\n"
				+ "  <property name=\"name\" type=\"0\" required=\"true\"/>\n"
				+ "  <property name=\"host\" type=\"0\" required=\"true\"/>\n"
				+ "  <property name=\"port\" type=\"1\"/>\n"
				+ "  <property name=\"user\" type=\"0\"/>\n"
				+ "  <property name=\"password\" type=\"20\"/>\n"
				+ "  <property name=\"mode\" type=\"13\" default=\"historical\">\n"
				+ "    <option name=\"historical\"/>\n"
				+ "    <option name=\"realtime\"/>\n"
				+ "  </property>\n"
				+ "  <property name=\"proxy\" type=\"13\" default=\"direct\">\n"
				+ "    <option name=\"direct\" disabled=\"proxy host,proxy port,proxy user,proxy password\"/>\n"
				+ "    <option name=\"http\"/>\n"
				+ "    <option name=\"socks\"/>\n"
				+ "  </property>\n"
				+ "  <property name=\"proxy host\" type=\"0\"/>\n"
				+ "  <property name=\"proxy port\" type=\"1\"/>\n"
				+ "  <property name=\"proxy user\" type=\"0\"/>\n"
				+ "  <property name=\"proxy password\" type=\"20\"/>\n"
				+ "  <property name=\"connect timeout\" type=\"1\" default=\"30000\"/>\n"
				+ "  <property name=\"read timeout\" type=\"1\" default=\"60000\"/>\n"
				+ "  <property name=\"disableCert\" type=\"13\" default=\"false\">\n"
				+ "    <option name=\"false\"/>\n"
				+ "    <option name=\"true\"/>\n"
				+ "  </property>\n"
				+ "  <property name=\"connectionTestUrl\" type=\"0\"/>\n"
				+ "  <property name=\"priority\" type=\"1\" default=\"0\"/>\n"
				+ "</datasource>\n";
	}

	@SuppressWarnings("unchecked")
	private static List<Element> children(Element e, String name)
	{
		// Copies JDOM's untyped live child list into a typed list, so the loops get Elements
		// without a cast at each use.
		return new ArrayList<Element>(e.getChildren(name));
	}

	public Module getModule()
	{
		return module;
	}

	/** The property names, in definition order. */
	public Collection<String> getPropertyNames()
	{
		return Collections.unmodifiableCollection(properties.keySet());
	}

	/** The definition of the property, or null. */
	public PropertyDef getProperty(String name)
	{
		return properties.get(name);
	}

	/** The property definitions by name, in definition order. */
	public Map<String, PropertyDef> getProperties()
	{
		return Collections.unmodifiableMap(properties);
	}

	/**
	 * The extra attributes of an option of an option-list property: "dependent" (name=value pairs
	 * set on other properties when the option is chosen) and "disabled" (comma-separated names of
	 * properties that do not apply). Null when the option has none.
	 */
	public Map<String, String> getExtraAttributes(String propName, String option)
	{
		Map<String, Map<String, String>> extras = extraAttributes.get(propName);
		Map<String, String> ret = extras == null ? null : extras.get(option);
		// An option with only a name yields an empty map, which is reported as null like an
		// unknown property or option; e.g. ("mode", "historical") gives null and ("dbType",
		// "postgres") gives {dependent=port=5432}.
		return ret == null || ret.isEmpty() ? null : ret;
	}

	/** The names of the properties that must have a value. */
	Set<String> getRequiredPropertyNames()
	{
		Set<String> ret = new LinkedHashSet<String>();
		// Iterates in definition order, so the set lists the required properties as the file
		// declares them.
		for (PropertyDef pd : properties.values())
		{
			if (pd.isRequired())
			{
				ret.add(pd.getName());
			}
		}
		return ret;
	}

	/**
	 * Create a datasource of the class named by the "class" property (of the given properties, else
	 * of this type) and initialise it.
	 *
	 * @param id the id of an existing datasource, or null for a new one
	 */
	public Datasource createDatasource(String id, Map<String, Object> props)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		// A "class" entry in the given properties overrides this type's preset class; otherwise
		// the preset's current value is used.
		Object className = props.get("class");
		if (className == null)
		{
			className = properties.get("class").getPropertyValue();
		}
		Class<?> clazz = Class.forName(className.toString());
		// Rejecting a non-Datasource class here gives a clear InstantiationException instead of a
		// ClassCastException after construction.
		if (!Datasource.class.isAssignableFrom(clazz))
		{
			throw new InstantiationException(className + " is not a datasource");
		}
		Datasource ds;
		try
		{
			// Requires a no-argument constructor; a missing one, or an exception it throws, is
			// wrapped as InstantiationException with the cause attached.
			ds = (Datasource) clazz.getDeclaredConstructor().newInstance();
		}
		catch (NoSuchMethodException | java.lang.reflect.InvocationTargetException e)
		{
			InstantiationException ie = new InstantiationException(className + ": " + e);
			ie.initCause(e);
			throw ie;
		}
		// Works on a copy so the caller's map stays unchanged while the datasource receives the
		// resolved class name as a string.
		Map<String, Object> createProps = new LinkedHashMap<String, Object>(props);
		createProps.put("class", className.toString());
		ds.init(id, createProps, this);
		return ds;
	}
}
