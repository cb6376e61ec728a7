/*
 * Parses function trees from XML, lists the runtime inputs of a view and checks its permissions,
 * and builds a view's combined Html result; it also has helpers for property types and template
 * checks. Parsing builds each element's inputs before the element itself, then passes the
 * element's name, inputs and "name=value" properties to FunFactory. The view helpers walk every
 * function depth-first through getAllFunctions. Loading the class installs AppResolver into
 * PropertyUtils, which then resolves names against App's data layer, groups, intervals and
 * libraries, and gets null while these are not available.
 */
package com.sl.surveyor.utils;

import com.sl.security.Roles;
import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.NoSuchPropertyException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.group.Groups;
import com.sl.surveyor.group.UnavailableAnGroup;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.interval.Intervals;
import com.sl.surveyor.interval.UnavailableInterval;
import com.sl.surveyor.libraries.LibrariesFile;
import com.sl.surveyor.libraries.UnavailableLibrary;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.report.store.FunFactory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.ZKUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Helpers that work on whole function trees and views: parsing a function from XML, the runtime
 * inputs of a view, building a view's result, and binding the evaluation context into scripts and
 * templates. Loading this class installs the resolver with which PropertyUtils looks up the
 * objects, metrics, groups, intervals, libraries and datasources that property values name.
 */
public final class FunctionUtils
{
	private static final Logger logger = Logger.getLogger(FunctionUtils.class);

	/** Report template marker replaced by all outputs in order: %auto-layout%. */
	public static final Pattern AUTO_LAYOUT_PATTERN = Pattern.compile("%auto-layout%", Pattern.CASE_INSENSITIVE);

	/** Report template marker replaced by a table of the outputs in N columns: %column-layout:N%. */
	public static final Pattern COLUMN_LAYOUT_PATTERN = Pattern.compile("%column-layout:(\\d+)%", Pattern.CASE_INSENSITIVE);

	/** Markers of a report template that refer to inputs: %N% or %label%. */
	private static final Pattern INPUT_MARKER_PATTERN = Pattern.compile("%([A-Za-z0-9_][\\w .\\-]*)%");

	/**
	 * Reserved name: the resolver answers it with a new placeholder group or interval instead of a
	 * lookup, and the permission check always lets such a group through.
	 */
	private static final String ITERATOR = "$iterator";
	/**
	 * Attribute that getRuntimeProps uses to link a runtime PropertyDef to the next one with the
	 * same id.
	 */
	private static final String SHARED_WITH = "shared-with";
	private static final String INLINE = "@inline";
	private static final String PROMPT_INLINE = "prompt:@inline";

	static
	{
		// Runs when FunctionUtils is first initialized, so PropertyUtils has this resolver only
		// after some member of this class has been used.
		PropertyUtils.setResolver(new AppResolver());
	}

	private FunctionUtils()
	{
	}

	/**
	 * Looks references up in the running application's stores; everything is null while the
	 * application is not started.
	 */
	private static final class AppResolver implements PropertyUtils.Resolver
	{
		@Override
		public Object find(int type, ObjectType objectType, String name)
		{
			switch (type)
			{
				// Both object-type kinds use the same lookup: a path from the root object type.
				case PropertyDef.TYPE_OBJECT_TYPE:
				case PropertyDef.TYPE_PERSISTENT_OBJECT_TYPE:
				{
					DataLayer dl = App.getData();
					ObjectType root = dl == null ? null : dl.getObjectTypes();
					return root == null ? null : root.getByPath(name);
				}
				case PropertyDef.TYPE_METRIC:
				case PropertyDef.TYPE_INSTANCE_METRIC:
				case PropertyDef.TYPE_OBJECT_METRIC:
				{
					DataLayer dl = App.getData();
					// Metrics belong to an object type, so without one nothing is found.
					Metric root = dl == null || objectType == null ? null : dl.getMetrics(objectType);
					return root == null ? null : root.getByPath(name);
				}
				case PropertyDef.TYPE_SYSTEM:
				case PropertyDef.TYPE_OBJECT:
				{
					DataLayer dl = App.getData();
					return dl == null ? null : dl.getObject(objectType, name);
				}
				case PropertyDef.TYPE_GROUP:
				{
					if (ITERATOR.equals(name))
					{
						// A new placeholder is made on each call and is not stored in Groups.
						return new AnGroupImpl(-1, ITERATOR);
					}
					Groups groups = App.getGroups();
					return groups == null ? null : groups.getGroupByName(name);
				}
				case PropertyDef.TYPE_INTERVAL:
				{
					if (ITERATOR.equals(name))
					{
						return new IntervalDefinition(null, ITERATOR, null, null, true);
					}
					Intervals intervals = App.getIntervals();
					return intervals == null ? null : intervals.getIntervalByName(name);
				}
				case PropertyDef.TYPE_LIBRARY_SCRIPT:
				case PropertyDef.TYPE_LIBRARY_TEMPLATE:
				{
					LibrariesFile libs = App.getSurveyorLibraries();
					return libs == null || libs.getLibraries() == null ? null : libs.getLibraries().getByPath(name);
				}
				case PropertyDef.TYPE_DATASOURCES:
				{
					DataLayer dl = App.getData();
					if (dl != null)
					{
						// Linear search by name; the first datasource whose name matches is
						// returned.
						for (Datasource ds : dl.getDatasources().values())
						{
							if (name.equals(ds.getName()))
							{
								return ds;
							}
						}
					}
					return null;
				}
				default:
					return null;
			}
		}

		@Override
		public Unavailable unavailable(int type, String name)
		{
			// For groups, intervals and libraries, returns placeholder values that keep the
			// unresolved name; other types get null.
			switch (type)
			{
				case PropertyDef.TYPE_GROUP:
					return new UnavailableAnGroup(name);
				case PropertyDef.TYPE_INTERVAL:
					return new UnavailableInterval(name);
				case PropertyDef.TYPE_LIBRARY_SCRIPT:
				case PropertyDef.TYPE_LIBRARY_TEMPLATE:
					return new UnavailableLibrary(name);
				default:
					return null;
			}
		}
	}

	// ---------------------------------------------------------------- parsing

	/**
	 * Builds the function (with its inputs) of one XML element, as written by Function.toXml.
	 * Unknown functions or properties and other failures are reported as JDOMException.
	 */
	public static Function getOuterFunction(String xml) throws JDOMException
	{
		Document doc;
		try
		{
			doc = new SAXBuilder().build(new StringReader(xml));
		}
		catch (java.io.IOException e)
		{
			// Read errors are reported as JDOMException as well, so callers handle a single
			// exception type.
			throw new JDOMException("Cannot read function XML: " + e.getMessage(), e);
		}
		List<EventMessage> messages = new ArrayList<EventMessage>();
		Function f = buildFunction(doc.getRootElement(), messages);
		// Messages from FunFactory are only logged at debug level and do not stop parsing.
		for (EventMessage m : messages)
		{
			logger.debug(m.getType() + ": " + m.getMessage());
		}
		return f;
	}

	@SuppressWarnings("unchecked")
	private static Function buildFunction(Element elem, List<EventMessage> messages) throws JDOMException
	{
		List<Function> inputs = new ArrayList<Function>();
		// Children are built first, so each function receives its finished inputs in element
		// order.
		for (Element child : (List<Element>) elem.getChildren())
		{
			inputs.add(buildFunction(child, messages));
		}
		List<String> cDatas = new ArrayList<String>();
		for (Object o : elem.getContent())
		{
			if (o instanceof CDATA)
			{
				String text = ((CDATA) o).getText().trim();
				// Each CDATA section is trimmed, and the literal text "__empty__" becomes an empty
				// string.
				cDatas.add(text.equals("__empty__") ? "" : text);
			}
		}
		List<Attribute> attrs = (List<Attribute>) elem.getAttributes();
		String[] props = new String[attrs.size()];
		for (int i = 0; i < props.length; i++)
		{
			Attribute attr = attrs.get(i);
			String value = attr.getValue();
			if (value.startsWith(INLINE))
			{
				// "@inline" takes the first CDATA section, and "prompt:@inline1" becomes "prompt:"
				// followed by the second.
				value = inlineValue(cDatas, value);
			}
			else if (value.startsWith(PROMPT_INLINE))
			{
				value = "prompt:" + inlineValue(cDatas, value.substring("prompt:".length()));
			}
			// FunFactory receives each attribute as one string: an attribute a="x" becomes "a=x".
			props[i] = attr.getName() + "=" + value;
		}
		Function f;
		try
		{
			f = FunFactory.getFunction(elem.getName(), inputs, props, messages);
		}
		catch (NoSuchPropertyException e)
		{
			throw new JDOMException("Function '" + elem.getName() + "' has invalid property " + e.getName() + "='"
					+ e.getValue() + "'", e);
		}
		catch (RuntimeException e)
		{
			throw new JDOMException("Cannot create function '" + elem.getName() + "': " + e.getMessage(), e);
		}
		if (f == null)
		{
			throw new JDOMException("Cannot find function with name=" + elem.getName());
		}
		return f;
	}

	private static String inlineValue(List<String> cDatas, String marker)
	{
		String index = marker.substring(INLINE.length());
		// Example: "@inline" gives index 0 and "@inline2" gives index 2; an index past the last
		// CDATA section gives "".
		int i = index.length() == 0 ? 0 : Integer.parseInt(index);
		return i < cDatas.size() ? cDatas.get(i) : "";
	}

	// ---------------------------------------------------------------- runtime inputs

	/**
	 * The properties that must be supplied to run the view: the runtime requirements of all its
	 * functions, depth-first, one per id. A later property with an id already listed is chained to
	 * the listed one through the "shared-with" attribute.
	 */
	@SuppressWarnings("unchecked")
	public static List<PropertyDef> getRuntimeProps(ViewInfo view, Map<String, ?> userInputs)
	{
		List<PropertyDef> ret = new ArrayList<PropertyDef>();
		Map<String, PropertyDef> lastById = new HashMap<String, PropertyDef>();
		List<Function> all = new ArrayList<Function>();
		for (Function f : view.getInputs())
		{
			getAllFunctions(f, all);
		}
		for (Function f : all)
		{
			for (PropertyDef pd : f.getRuntimeRequirements((Map<String, Object>) userInputs))
			{
				// Cleared on every call so that links made by an earlier call do not carry into
				// this one.
				pd.setAttribute(SHARED_WITH, null);
				PropertyDef last = lastById.get(pd.getId());
				if (last == null)
				{
					ret.add(pd);
				}
				else if (last != pd)
				{
					// Example: three distinct definitions A, B and C with id "date" give a result
					// of [A], with A shared-with B and B shared-with C. The same object seen twice
					// is not linked to itself.
					last.setAttribute(SHARED_WITH, pd);
				}
				lastById.put(pd.getId(), pd);
			}
		}
		return ret;
	}

	/**
	 * Puts the id and type code (as a decimal string) of every runtime input of the view into the
	 * map, and returns it.
	 */
	public static Map<String, String> buildRequiredProps(ViewInfo view, Map<String, String> into)
	{
		// Called with an empty input map; each type code becomes its decimal text, for example 7
		// gives "7".
		for (PropertyDef pd : getRuntimeProps(view, new HashMap<String, Object>()))
		{
			into.put(pd.getId(), Integer.toString(pd.getType()));
		}
		return into;
	}

	/**
	 * False if a preset group, or the top-level object of a preset object, anywhere in the view is
	 * one the user may not see.
	 */
	public static boolean checkIfPermitted(String user, ViewInfo view)
	{
		Collection<String> permittedGroups = Roles.getInstance().getGroupsByUser(user);
		if (permittedGroups == null)
		{
			// A user with no group list passes every view.
			return true;
		}
		Map<ObjectType, Collection<AnObject>> permittedObjects = new HashMap<ObjectType, Collection<AnObject>>();
		List<Function> all = new ArrayList<Function>();
		for (Function f : view.getInputs())
		{
			getAllFunctions(f, all);
		}
		for (Function f : all)
		{
			for (PropertyDef pd : f.getProperties().values())
			{
				// Only PRESET properties that have a value are checked; a collection value is
				// checked item by item.
				if (pd.getMode() != PropertyMode.PRESET || pd.getPropertyValue() == null)
				{
					continue;
				}
				Object value = pd.getPropertyValue();
				Collection<?> values = value instanceof Collection ? (Collection<?>) value : java.util.Collections.singleton(value);
				for (Object v : values)
				{
					if (!isPermitted(user, v, pd.getType(), permittedGroups, permittedObjects))
					{
						return false;
					}
				}
			}
		}
		return true;
	}

	private static boolean isPermitted(String user, Object v, int type, Collection<String> permittedGroups,
			Map<ObjectType, Collection<AnObject>> permittedObjects)
	{
		if (v instanceof Unavailable)
		{
			// Unresolved names are let through, since there is nothing to compare them with.
			return true;
		}
		if (type == PropertyDef.TYPE_GROUP && v instanceof AnGroup)
		{
			String name = ((AnGroup) v).getName();
			return ITERATOR.equals(name) || permittedGroups.contains(name);
		}
		if ((type == PropertyDef.TYPE_SYSTEM || type == PropertyDef.TYPE_OBJECT || type == PropertyDef.TYPE_OBJECTS)
				&& v instanceof AnObject)
		{
			AnObject o = (AnObject) v;
			// Iterators, untyped objects and objects of group types pass; all others are judged by
			// their top-level object.
			if (o.isIterator() || o.getType() == null || o.getType().isGroup())
			{
				return true;
			}
			AnObject tlo = o.getTopLevel();
			// The permitted objects of each top-level type are fetched once per checkIfPermitted
			// call and kept in permittedObjects.
			Collection<AnObject> permitted = permittedObjects.get(tlo.getType());
			if (permitted == null)
			{
				permitted = ZKUtils.getPermittedObjects(user, tlo.getType());
				permittedObjects.put(tlo.getType(), permitted);
			}
			return permitted.contains(tlo);
		}
		return true;
	}

	/**
	 * Adds root and every function below it, depth-first, to into.
	 */
	public static void getAllFunctions(Function root, Collection<Function> into)
	{
		// Pre-order: a function comes before its inputs, and the inputs keep their list order.
		into.add(root);
		for (Function input : root.getInputs())
		{
			getAllFunctions(input, into);
		}
	}

	/**
	 * Every combination of the inputs' possible result types, one list per combination; a single
	 * empty list when there are no inputs. An input without known result types counts as Data.
	 */
	public static List<List<Class<? extends Data>>> getInputTypeLists(List<Function> inputs)
	{
		List<List<Class<? extends Data>>> ret = new ArrayList<List<Class<? extends Data>>>();
		ret.add(new ArrayList<Class<? extends Data>>());
		for (Function input : inputs)
		{
			// Builds the product one input at a time: inputs typed {A, B} and {C} give [[A, C],
			// [B, C]], so the number of lists is the product of the type counts.
			Collection<? extends Class<? extends Data>> types = input.getResultType();
			if (types == null || types.isEmpty())
			{
				List<Class<? extends Data>> any = new ArrayList<Class<? extends Data>>();
				any.add(Data.class);
				types = any;
			}
			List<List<Class<? extends Data>>> next = new ArrayList<List<Class<? extends Data>>>();
			for (List<Class<? extends Data>> prefix : ret)
			{
				for (Class<? extends Data> t : types)
				{
					List<Class<? extends Data>> l = new ArrayList<Class<? extends Data>>(prefix);
					l.add(t);
					next.add(l);
				}
			}
			ret = next;
		}
		return ret;
	}

	/**
	 * The message list of f in the results, created if it has none.
	 */
	public static Collection<ValidationMessage> getOrCreateMessages(Function f, Map<Function, Collection<ValidationMessage>> results)
	{
		Collection<ValidationMessage> messages = results.get(f);
		if (messages == null)
		{
			messages = new ArrayList<ValidationMessage>();
			results.put(f, messages);
		}
		return messages;
	}

	/**
	 * Copies the evaluation context into target for scripts or templates. Null values are left
	 * out, strings are trimmed, string arrays become "a, b", interval definitions become the
	 * interval built for the context's "baseDate", and an object under "object" is also put under
	 * its type's name. With identifiersOnly, '@', '-' and ' ' in keys become '_', so every key is
	 * a valid script identifier.
	 */
	@SuppressWarnings("rawtypes")
	public static void putEvalContextIntoMap(Map evalContext, Map<String, Object> target, boolean identifiersOnly)
	{
		if (evalContext == null)
		{
			return;
		}
		// Read once before the loop; a missing or non-Date baseDate passes null to buildInterval.
		Date baseDate = evalContext.get("baseDate") instanceof Date ? (Date) evalContext.get("baseDate") : null;
		for (Object o : evalContext.entrySet())
		{
			Map.Entry entry = (Map.Entry) o;
			if (!(entry.getKey() instanceof String) || entry.getValue() == null)
			{
				continue;
			}
			String key = (String) entry.getKey();
			Object value = entry.getValue();
			if (value instanceof String)
			{
				value = ((String) value).trim();
			}
			else if (value instanceof String[])
			{
				StringBuilder sb = new StringBuilder();
				for (String s : (String[]) value)
				{
					if (sb.length() > 0)
					{
						sb.append(", ");
					}
					sb.append(s == null ? "" : s.trim());
				}
				value = sb.toString();
			}
			else if (value instanceof IntervalDefinition && !(value instanceof Unavailable))
			{
				// Built against baseDate; Unavailable placeholders are excluded by the test above
				// and pass through unchanged.
				value = ((IntervalDefinition) value).buildInterval(baseDate);
			}
			if (identifiersOnly)
			{
				// Example: "@run-id x" becomes "_run_id_x". When two keys map to the same name,
				// the one iterated last wins.
				key = key.replaceAll("[@\\- ]", "_");
			}
			// An empty key, or a null result from buildInterval, drops the entry.
			if (key.length() > 0 && value != null)
			{
				target.put(key, value);
			}
		}
		Object obj = evalContext.get("object");
		if (obj instanceof AnObject && ((AnObject) obj).getType() != null)
		{
			// Done after the loop, so this entry replaces any context entry whose key equals the
			// type's name.
			target.put(((AnObject) obj).getType().getName(), obj);
		}
	}

	// ---------------------------------------------------------------- property helpers

	/**
	 * Once a function's object-type is known, gives its object-valued properties that type:
	 * preset objects whose type is unknown are looked up again by name in that type (staying
	 * Unavailable if they do not exist there), and the typed properties are tied to the type.
	 */
	@SuppressWarnings("unchecked")
	public static void removeUnknownTypes(Map<String, PropertyDef> props, Function f)
	{
		PropertyDef typePd = props.get("object-type");
		// Nothing changes unless object-type holds a resolved ObjectType rather than a
		// placeholder.
		if (typePd == null || !(typePd.getPropertyValue() instanceof ObjectType) || typePd.getPropertyValue() instanceof Unavailable)
		{
			return;
		}
		ObjectType type = (ObjectType) typePd.getPropertyValue();
		for (PropertyDef pd : props.values())
		{
			if (pd == typePd || !pd.isTyped())
			{
				continue;
			}
			// Every typed property gets the type, but only PRESET values are resolved again below.
			pd.setObjectType(type);
			if (pd.getMode() != PropertyMode.PRESET)
			{
				continue;
			}
			Object value = pd.getPropertyValue();
			if (value instanceof AnObject && hasUnknownType((AnObject) value))
			{
				pd.setPropertyValue(retype((AnObject) value, type));
			}
			else if (value instanceof Collection)
			{
				// A collection is replaced by a new List in the same order, with only the
				// unknown-typed objects swapped.
				List<Object> newValues = new ArrayList<Object>();
				for (Object o : (Collection<Object>) value)
				{
					newValues.add(o instanceof AnObject && hasUnknownType((AnObject) o) ? retype((AnObject) o, type) : o);
				}
				pd.setPropertyValue(newValues);
			}
		}
	}

	private static boolean hasUnknownType(AnObject o)
	{
		// Iterator objects never count as unknown, so they are never retyped.
		return !o.isIterator() && (o.getType() == null || o.getType() instanceof Unavailable || o.getType() == ObjectType.UNKNOWN
				|| o instanceof Unavailable);
	}

	private static AnObject retype(AnObject o, ObjectType type)
	{
		// Resolves "path:name" within the given type; for example, path "Unix" and name "host1"
		// give "Unix:host1".
		return (AnObject) PropertyUtils.toObject("", PropertyDef.TYPE_OBJECT, type.getPath() + ":" + o.getName(), true);
	}

	/**
	 * Gives o the type t if its own type is missing or unknown.
	 */
	public static void assignObjectType(AnObject o, ObjectType t)
	{
		// An object that already has a known type keeps it.
		if (o != null && t != null && (o.getType() == null || o.getType() == ObjectType.UNKNOWN || o.getType() instanceof Unavailable))
		{
			o.setType(t);
		}
	}

	/**
	 * Sets the choices of the "group-by" property: system, date, group, platform and the property
	 * names of systems. Returns props.
	 */
	public static Map<String, PropertyDef> populateGroupByOptions(Map<String, PropertyDef> props)
	{
		PropertyDef groupBy = props.get("group-by");
		if (groupBy != null)
		{
			// LinkedHashSet keeps the four fixed choices first, followed by the system property
			// keys in sorted order; a key equal to a fixed choice is not added twice.
			Set<String> options = new LinkedHashSet<String>();
			options.add("system");
			options.add("date");
			options.add("group");
			options.add("platform");
			DataLayer dl = App.getData();
			if (dl != null)
			{
				Set<String> keys = dl.getPropKeys(ObjectType.SYSTEM);
				if (keys != null)
				{
					options.addAll(new TreeSet<String>(keys));
				}
			}
			groupBy.setOptions(options);
		}
		return props;
	}

	/**
	 * Warnings for the input markers of a report template that refer to no input: %N% beyond the
	 * number of inputs, and %label% naming no input label.
	 */
	public static List<ValidationMessage> validateTemplate(String template, String[] inputLabels, Function f)
	{
		List<ValidationMessage> ret = new ArrayList<ValidationMessage>();
		if (template == null)
		{
			return ret;
		}
		Set<String> labels = new HashSet<String>();
		if (inputLabels != null)
		{
			for (String l : inputLabels)
			{
				if (l != null)
				{
					labels.add(l.trim());
				}
			}
		}
		int inputCount = f.getInputs().size();
		Matcher m = INPUT_MARKER_PATTERN.matcher(template);
		Set<String> reported = new HashSet<String>();
		while (m.find())
		{
			String marker = m.group(1).trim();
			// Layout markers and "elapsed" are not input references, and each marker is reported
			// only once.
			if (marker.equalsIgnoreCase("elapsed") || marker.equalsIgnoreCase("auto-layout")
					|| COLUMN_LAYOUT_PATTERN.matcher(m.group()).matches() || !reported.add(marker))
			{
				continue;
			}
			if (marker.matches("\\d+"))
			{
				// Numeric markers are zero-based: with 3 inputs, %2% is fine and %3% warns.
				if (Integer.parseInt(marker) >= inputCount)
				{
					ret.add(new ValidationMessage(EventMessage.Type.WARN, "Template refers to output %" + marker + "% but there are only "
							+ inputCount + " inputs", f));
				}
			}
			else if (!labels.contains(marker))
			{
				ret.add(new ValidationMessage(EventMessage.Type.WARN, "Template refers to %" + marker
						+ "% but no input has that label", f));
			}
		}
		return ret;
	}

	/**
	 * Evaluates the top-level functions of a view in order and returns their combined output. A
	 * single shown result that is Html is returned as it is; otherwise the heads and bodies of the
	 * shown results are concatenated (other data is rendered with toString). Functions with
	 * suppress-output are evaluated but not shown.
	 */
	public static Html buildResultFromInputs(List<Function> inputs, Map<String, Object> ctx, ViewLogger vl)
			throws EvaluationException
	{
		List<Data> shown = new ArrayList<Data>();
		for (Function f : inputs)
		{
			// Every function is evaluated, even when its output is suppressed, and in list order,
			// since all of them share ctx.
			Data d = f.evaluate(ctx, vl);
			if (!Boolean.TRUE.equals(f.getPropertyValue("suppress-output")) && d != null)
			{
				shown.add(d);
			}
		}
		if (shown.size() == 1 && shown.get(0) instanceof Html)
		{
			// A lone Html result is returned as the same object.
			return (Html) shown.get(0);
		}
		Html ret = null;
		for (Data d : shown)
		{
			if (ret == null && d instanceof Html)
			{
				// If the first shown result is Html, the Html(Html) constructor builds the base
				// from it, and later Html results add their head and body sections.
				ret = new Html((Html) d);
			}
			else
			{
				if (ret == null)
				{
					// If the first shown result is not Html, an empty "result" Html becomes the
					// base, and later Html results are only appended to it.
					ret = new Html("result", null, null, "", "");
				}
				if (d instanceof Html)
				{
					ret.addHeadSection(((Html) d).getHeadSection() == null ? "" : ((Html) d).getHeadSection());
					ret.addText(((Html) d).getBodySection() == null ? "" : ((Html) d).getBodySection());
				}
				else
				{
					ret.addText(d.toString(vl));
				}
			}
		}
		// When nothing is shown, an empty "result" Html is returned rather than null.
		return ret != null ? ret : new Html("result", null, null, "", "");
	}
}
