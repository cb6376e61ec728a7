/*
 * Turns a parsed function element into a Function: getFunction looks up the definition in the
 * static registry filled at class load, copies its property templates, sorts the element's
 * attributes, applies each one to its property through setFromAttribute, and lets the definition
 * create and initialise the instance. Problems that do not stop loading are either only logged or
 * added as WARN messages to the caller's collection. An attribute that names no property, or holds
 * a value the property cannot take, ends the call with NoSuchPropertyException. The registry is a
 * public, mutable TreeMap, so removals made elsewhere change what getFunction can build.
 */
package com.sl.surveyor.report.store;

import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.InvalidPropertyException;
import com.sl.surveyor.functions.NoSuchPropertyException;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.functions.impl.AnnotateFunctionDef;
import com.sl.surveyor.functions.impl.ArimaFunctionDef;
import com.sl.surveyor.functions.impl.ChartFunctionDef;
import com.sl.surveyor.functions.impl.DasFileSystemHealthAndRiskFunctionDef;
import com.sl.surveyor.functions.impl.DasGenerateAutoPredictPoliciesFunctionDef;
import com.sl.surveyor.functions.impl.DasGenerateDailyJobsFunctionDef;
import com.sl.surveyor.functions.impl.DasStartDailyRunFunctionDef;
import com.sl.surveyor.functions.impl.DasStoreUIDataControllerFunctionDef;
import com.sl.surveyor.functions.impl.DoFunctionDef;
import com.sl.surveyor.functions.impl.ElseFunctionDef;
import com.sl.surveyor.functions.impl.ElseIfFunctionDef;
import com.sl.surveyor.functions.impl.ForEachFunctionDef;
import com.sl.surveyor.functions.impl.ForecastingFunctionDef;
import com.sl.surveyor.functions.impl.GetDataFunctionDef;
import com.sl.surveyor.functions.impl.GetGroupDataFunctionDef;
import com.sl.surveyor.functions.impl.GetInstanceDataFunctionDef;
import com.sl.surveyor.functions.impl.GetObjectDataFunctionDef;
import com.sl.surveyor.functions.impl.GetSpreadsheetDataFunctionDef;
import com.sl.surveyor.functions.impl.IChartFunctionDef;
import com.sl.surveyor.functions.impl.IfFunctionDef;
import com.sl.surveyor.functions.impl.InFunctionDef;
import com.sl.surveyor.functions.impl.KpiCalculateChargebackAllocationFunctionDef;
import com.sl.surveyor.functions.impl.KpiCalculateChargebackUtilizationFunctionDef;
import com.sl.surveyor.functions.impl.KpiCalculateEfficiencyFunctionDef;
import com.sl.surveyor.functions.impl.KpiCalculateReclamationFunctionDef;
import com.sl.surveyor.functions.impl.KpiDeleteDataFunctionDef;
import com.sl.surveyor.functions.impl.KpiStoreDataFunctionDef;
import com.sl.surveyor.functions.impl.LinearProjectionFunctionDef;
import com.sl.surveyor.functions.impl.ListFilterFunctionDef;
import com.sl.surveyor.functions.impl.LoadFunctionDef;
import com.sl.surveyor.functions.impl.LoopFunctionDef;
import com.sl.surveyor.functions.impl.ModelExportFunctionDef;
import com.sl.surveyor.functions.impl.PropertyFunctionDef;
import com.sl.surveyor.functions.impl.ProphetFunctionDef;
import com.sl.surveyor.functions.impl.ReportWriterFunctionDef;
import com.sl.surveyor.functions.impl.SaveFunctionDef;
import com.sl.surveyor.functions.impl.ScriptingFunctionDef;
import com.sl.surveyor.functions.impl.SelectorFunctionDef;
import com.sl.surveyor.functions.impl.SummarizeSeriesFunctionDef;
import com.sl.surveyor.functions.impl.TableFormatFunctionDef;
import com.sl.surveyor.functions.impl.TemplateFunctionDef;
import com.sl.surveyor.functions.impl.ThenFunctionDef;
import com.sl.surveyor.functions.impl.TrendlineFunctionDef;
import com.sl.surveyor.functions.impl.VariableFunctionDef;
import com.sl.surveyor.log.EventMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * The registry of function definitions, keyed by XML element name, and the factory that builds a
 * function from its XML element name, inputs and attributes.
 */
public class FunFactory
{
	private static final Logger logger = Logger.getLogger(FunFactory.class);

	/**
	 * Prefixes on an attribute value that choose the property's mode; setFromAttribute tests them
	 * in this order, and a value with none of them becomes a preset.
	 */
	private static final String PROMPT = "prompt:";
	private static final String ENUM_TYPE = "enum-type:";
	private static final String ENUM = "enum:";
	/**
	 * Attribute names that getFunction handles itself instead of passing them to a property.
	 */
	private static final String UNIQUE = "unique";
	private static final String VARIABLES = "_variables";
	/** The older name of the _variables list. */
	private static final String REQUEST_VARIABLES = "request-variables";
	private static final String OBJECT_TYPE = "object-type";

	/**
	 * Every function definition by XML element name, sorted by name. Product modes remove the
	 * functions they do not offer.
	 */
	public static final Map<String, FunctionDef> functions = new TreeMap<String, FunctionDef>();

	/**
	 * Registration order does not matter for lookup, since the TreeMap sorts by name; the same
	 * definition class may be registered under several element names.
	 */
	static
	{
		register(new IfFunctionDef("if"));
		register(new ThenFunctionDef("then"));
		register(new ElseFunctionDef("else"));
		register(new ElseIfFunctionDef("else-if"));
		register(new LoopFunctionDef("loop"));
		register(new InFunctionDef("in"));
		register(new DoFunctionDef("do"));
		register(new ForEachFunctionDef("for-each"));
		register(new GetDataFunctionDef("get-data"));
		register(new GetGroupDataFunctionDef("get-group-data"));
		register(new GetInstanceDataFunctionDef("get-instance-data"));
		register(new GetObjectDataFunctionDef("get-object-data"));
		register(new GetSpreadsheetDataFunctionDef("get-spreadsheet-data"));
		register(new LoadFunctionDef("load"));
		register(new SaveFunctionDef("save"));
		register(new SelectorFunctionDef("selector"));
		register(new PropertyFunctionDef("property"));
		register(new AnnotateFunctionDef("annotation"));
		register(new ChartFunctionDef("chart"));
		register(new IChartFunctionDef("ichart"));
		register(new ReportWriterFunctionDef("report"));
		register(new TemplateFunctionDef("template"));
		register(new TableFormatFunctionDef("table-format"));
		register(new SummarizeSeriesFunctionDef("summarize-series"));
		register(new TrendlineFunctionDef("trendline"));
		register(new LinearProjectionFunctionDef("linear-projection"));
		register(new ForecastingFunctionDef("forecasting"));
		register(new ProphetFunctionDef("prophet"));
		register(new ArimaFunctionDef("arima"));
		register(new ScriptingFunctionDef("scripting"));
		// Older views hold library scripts under these names; they are scripting functions.
		register(new ScriptingFunctionDef("table-layout"));
		register(new ScriptingFunctionDef("table-style"));
		register(new ScriptingFunctionDef("table-join"));
		register(new VariableFunctionDef("variable"));
		register(new ListFilterFunctionDef("list-filter"));
		register(new ModelExportFunctionDef("model-export"));
		register(new DasStartDailyRunFunctionDef("das-start-daily-run"));
		register(new DasGenerateDailyJobsFunctionDef("das-generate-daily-jobs"));
		register(new DasStoreUIDataControllerFunctionDef("das-store-uidata-controller"));
		register(new DasGenerateAutoPredictPoliciesFunctionDef("das-generate-autopredict-policies"));
		register(new DasFileSystemHealthAndRiskFunctionDef("das-filesystem-health-and-risk"));
		register(new KpiStoreDataFunctionDef("kpi-store-data"));
		register(new KpiDeleteDataFunctionDef("kpi-delete-data"));
		register(new KpiCalculateEfficiencyFunctionDef("kpi-calculate-efficiency"));
		register(new KpiCalculateChargebackAllocationFunctionDef("kpi-calculate-chargeback-allocation"));
		register(new KpiCalculateChargebackUtilizationFunctionDef("kpi-calculate-chargeback-utilization"));
		register(new KpiCalculateReclamationFunctionDef("kpi-calculate-reclamation"));
	}

	private FunFactory()
	{
	}

	/**
	 * Keys by the definition's own name; registering a second definition of the same name replaces
	 * the first.
	 */
	private static void register(FunctionDef def)
	{
		functions.put(def.getName(), def);
	}

	/**
	 * Builds the function named by an XML element. Each property starts as a copy of the
	 * definition's template and takes its mode and value from its attribute ("name=value"):
	 * "prompt:v" asks the user with initial value v, "enum-type:n" offers the global pick list n,
	 * "enum:[typePath:]list" offers the given pick list, anything else is a preset value. The
	 * attributes "unique" and "_variables" (formerly "request-variables") list the properties
	 * that are not shared and that are report variables. References that cannot be resolved
	 * become Unavailable placeholders.
	 *
	 * @return the function, or null if there is no function of that name
	 * @throws NoSuchPropertyException if an attribute names no property of the function or its
	 *         value does not fit the property
	 */
	public static Function getFunction(String name, List<Function> inputs, String[] props, Collection<EventMessage> messages)
			throws NoSuchPropertyException
	{
		// An unknown element name returns null instead of throwing, leaving the report to the
		// caller.
		FunctionDef def = functions.get(name);
		if (def == null)
		{
			return null;
		}
		// The map holds the copies returned by copy(), sorted by property name; everything below
		// works on these entries.
		Map<String, PropertyDef> propMap = new TreeMap<String, PropertyDef>();
		for (PropertyDef template : def.getProperties())
		{
			propMap.put(template.getName(), template.copy());
		}

		List<String[]> attributes = new ArrayList<String[]>();
		Set<String> unique = new HashSet<String>();
		Set<String> variables = new HashSet<String>();
		for (String prop : props)
		{
			// Only the first '=' splits, so "a=b=c" gives the name "a" and the value "b=c"; an
			// attribute with no '=' is a name with an empty value.
			int eq = prop.indexOf('=');
			String attrName = eq < 0 ? prop : prop.substring(0, eq);
			String value = eq < 0 ? "" : prop.substring(eq + 1);
			// The unique and _variables lists are only collected here and are applied after every
			// other attribute has set its property.
			if (attrName.equals(UNIQUE))
			{
				unique.addAll(splitList(value));
			}
			else if (attrName.equals(VARIABLES) || attrName.equals(REQUEST_VARIABLES))
			{
				variables.addAll(splitList(value));
			}
			else if (attrName.equals(OBJECT_TYPE))
			{
				// Read first, so the other properties know the object type of their values.
				attributes.add(0, new String[] { attrName, value });
			}
			else
			{
				attributes.add(new String[] { attrName, value });
			}
		}

		// Attributes are applied in their collected order, with object-type first; if object-type
		// occurs more than once, the last one given is applied first and the earliest one is
		// applied last, so its value is the one that stands.
		for (String[] attr : attributes)
		{
			PropertyDef pd = propMap.get(attr[0]);
			if (pd == null)
			{
				// An attribute that names no property of this function aborts the whole call
				// before any function is created.
				throw new NoSuchPropertyException(attr[0], attr[1]);
			}
			try
			{
				setFromAttribute(name, pd, attr[1], messages);
			}
			catch (InvalidPropertyException e)
			{
				// A value the property cannot take is logged with its cause and rethrown as
				// NoSuchPropertyException, so callers face one exception type for both cases.
				logger.debug("Invalid value of " + name + "/" + attr[0], e);
				throw new NoSuchPropertyException(attr[0], attr[1]);
			}
			if (attr[0].equals(OBJECT_TYPE))
			{
				// Typed properties without an object type take it at once, before the attributes
				// that follow are decoded.
				assignObjectType(propMap, pd);
			}
		}
		// Names in unique or _variables that match no property are skipped silently, unlike
		// unknown attributes.
		for (String n : unique)
		{
			PropertyDef pd = propMap.get(n);
			if (pd != null)
			{
				pd.setShared(false);
			}
		}
		for (String n : variables)
		{
			PropertyDef pd = propMap.get(n);
			if (pd != null)
			{
				pd.setVariable(true);
			}
		}

		// The definition builds the instance from the caller's inputs list and this property map.
		Function f = def.createInstance(inputs, propMap);
		try
		{
			f.initProps();
		}
		catch (RuntimeException e)
		{
			// A function whose inputs or settings are wrong still loads; validation reports it.
			addMessage(messages, EventMessage.Type.WARN, "Function '" + name + "': " + e.getMessage());
		}
		// The function is returned even when initProps failed; the failure's message becomes a
		// WARN in messages when that collection is given, and is otherwise only logged.
		return f;
	}

	/**
	 * Splits a comma list, trimming each entry and dropping blank ones; for example " a, ,b "
	 * gives [a, b], and an empty string gives an empty list.
	 */
	private static List<String> splitList(String value)
	{
		List<String> ret = new ArrayList<String>();
		for (String s : value.split(","))
		{
			if (s.trim().length() > 0)
			{
				ret.add(s.trim());
			}
		}
		return ret;
	}

	/**
	 * Ties the typed properties that have no object type to a preset object-type.
	 */
	private static void assignObjectType(Map<String, PropertyDef> propMap, PropertyDef typePd)
	{
		// Only a preset value that is an ObjectType counts; a prompted or pick-list value, or an
		// Unavailable that is also an ObjectType, leaves the other properties as they are.
		if (typePd.getMode() != PropertyMode.PRESET || !(typePd.getPropertyValue() instanceof ObjectType)
				|| typePd.getPropertyValue() instanceof Unavailable)
		{
			return;
		}
		for (PropertyDef pd : propMap.values())
		{
			// Properties that already have an object type keep it, so the object-type attribute
			// only fills gaps.
			if (pd.isTyped() && pd.getObjectType() == null)
			{
				pd.setObjectType((ObjectType) typePd.getPropertyValue());
			}
		}
	}

	/**
	 * Picks the mode from the value's prefix, checked in the order prompt, enum-type, enum, then
	 * preset, and hands moveToMode the decoded value or pick list without the prefix.
	 */
	private static void setFromAttribute(String funcName, PropertyDef pd, String value, Collection<EventMessage> messages)
	{
		if (value.startsWith(PROMPT))
		{
			String v = value.substring(PROMPT.length());
			// For example "prompt:10" moves the property to prompt mode, with "10" decoded by the
			// property's type as the initial value.
			Object decoded = PropertyUtils.toObject(pd, v, true);
			warnIfUnavailable(funcName, pd, v, decoded, messages);
			pd.moveToMode(PropertyMode.PROMPT, decoded);
		}
		else if (value.startsWith(ENUM_TYPE))
		{
			String enumName = value.substring(ENUM_TYPE.length());
			PropEnum pe = PropertyDef.getEnum(enumName);
			// An unknown global pick list does not fail the load: a WARN is recorded, and a new
			// PropEnum with that name and the property's type and object type is used.
			if (pe == null)
			{
				addMessage(messages, EventMessage.Type.WARN, "Function '" + funcName + "': property '" + pd.getName()
						+ "' refers to the unknown pick list '" + enumName + "'");
				pe = new PropEnum();
				pe.setName(enumName);
				pe.setType(pd.getType());
				pe.setObjectType(pd.getObjectType());
			}
			pd.moveToMode(PropertyMode.PICK_LIST, pe);
		}
		else if (value.startsWith(ENUM))
		{
			String list = value.substring(ENUM.length());
			// Only a typed property may carry a type path before the list. The path must start
			// with "/", end at the first colon and hold no ',' or '='. For example "enum:/x/y:a,b"
			// sets the object type from "/x/y" and leaves "a,b" as the list, while "enum:a:b"
			// keeps "a:b" whole.
			if (pd.isTyped())
			{
				int colon = list.indexOf(':');
				if (list.startsWith("/") && colon > 0 && list.substring(0, colon).indexOf(',') < 0
						&& list.substring(0, colon).indexOf('=') < 0)
				{
					pd.setObjectType((ObjectType) PropertyUtils.toObject(pd.getName(), PropertyDef.TYPE_OBJECT_TYPE,
							list.substring(0, colon), true));
					list = list.substring(colon + 1);
				}
			}
			PropEnum pe = PropEnum.createEnum(pd, list);
			// Each pick-list value that decoded to Unavailable is logged with its text.
			for (Object v : pe.getValues().values())
			{
				warnIfUnavailable(funcName, pd, String.valueOf(v), v, messages);
			}
			pd.moveToMode(PropertyMode.PICK_LIST, pe);
		}
		else
		{
			// A decoded collection is checked element by element, and each Unavailable entry is
			// logged with the whole attribute value.
			Object decoded = PropertyUtils.toObject(pd, value, true);
			if (decoded instanceof Collection)
			{
				for (Object o : (Collection<?>) decoded)
				{
					warnIfUnavailable(funcName, pd, value, o, messages);
				}
			}
			else
			{
				warnIfUnavailable(funcName, pd, value, decoded, messages);
			}
			pd.moveToMode(PropertyMode.PRESET, decoded);
		}
	}

	private static void warnIfUnavailable(String funcName, PropertyDef pd, String value, Object decoded,
			Collection<EventMessage> messages)
	{
		// Only logged: the view loads with the placeholder, which its validation reports (a message
		// here would make ViewStore refuse to load the view).
		if (decoded instanceof Unavailable)
		{
			logger.debug("Function '" + funcName + "': property '" + pd.getName() + "' refers to '" + value
					+ "', which is not available");
		}
	}

	private static void addMessage(Collection<EventMessage> messages, EventMessage.Type type, String msg)
	{
		// Always logs at debug level; a null messages collection means the text is only logged,
		// and each added entry is stamped with the current time.
		logger.debug(msg);
		if (messages != null)
		{
			messages.add(new EventMessage(type, new Date(), msg));
		}
	}
}
