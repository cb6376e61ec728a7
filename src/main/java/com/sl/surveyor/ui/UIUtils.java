/*
 * Holds static helpers built around two pieces: walkFunctions, a depth-first walk over a view's
 * input functions that hands a visitor each function with its ancestors, and getReferencedValues,
 * which reads what a property refers to. processView and processAllProperties turn the walk into
 * per-property calls, processAllFunctions into per-function calls with saving and unlocking, and
 * the reference searches build on the property walk. The rest build input lists and query strings,
 * strip scripts from report copies and make unique names.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.Named;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.report.ViewExecutionManager;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.FunctionUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.zkoss.zul.Window;

/**
 * Static helpers shared by the windows and by non-UI code: walks over the functions and
 * properties of views, reference searches, input strings and export copies of reports. None of
 * them needs a ZK execution.
 */
public final class UIUtils
{
	private static final Logger logger = Logger.getLogger(UIUtils.class);

	/** Called for every property of every function of the views walked. */
	public static interface PropertyHandler
	{
		/**
		 * pd belongs to the first function of funcPath; the rest of the path are that function's
		 * ancestors.
		 */
		void handle(ViewCategory vc, ViewInfo v, List<Function> funcPath, PropertyDef pd);
	}

	/**
	 * Called for every function of the views walked; funcPath holds the function visited followed
	 * by its ancestors. Returns true when it changed the view.
	 */
	public static interface FunctionHandler
	{
		/**
		 * owner is passed through unchanged; after each view, its locks on that view are released.
		 */
		boolean handle(Window owner, ViewCategory vc, ViewInfo v, List<Function> funcPath);
	}

	/** Tree display order of views: by name, ignoring case. */
	public static final Comparator<ViewInfo> VIEW_INFO_COMPARATOR = new Comparator<ViewInfo>()
	{
		@Override
		public int compare(ViewInfo v1, ViewInfo v2)
		{
			// Names that differ only in case are ordered case-sensitively and null names come
			// first, as in compareNames.
			return TreeNodeComparator.compareNames(v1.getName(), v2.getName());
		}
	};

	/** Tree display order of categories: by name, ignoring case. */
	public static final Comparator<ViewCategory> VIEW_CATEGORY_COMPARATOR = new Comparator<ViewCategory>()
	{
		@Override
		public int compare(ViewCategory c1, ViewCategory c2)
		{
			return TreeNodeComparator.compareNames(c1.getName(), c2.getName());
		}
	};

	/** The chart servlet reference of a live report; the chart files live in java.io.tmpdir. */
	private static final Pattern CHART_PATTERN = Pattern.compile("servlet/DisplayChart\\?filename=([^\"'&\\s>]+)");

	/**
	 * Case-insensitive and dot-all, so tags in any case and spanning lines match; the lazy .*?
	 * ends each match at its own closing tag, so text between two scripts stays, and \b keeps tags
	 * such as <scripts> out.
	 */
	private static final Pattern SCRIPT_PATTERN = Pattern.compile("(?is)<script\\b.*?</script\\s*>");

	private UIUtils()
	{
	}

	// ---------------------------------------------------------------- walks over views

	/**
	 * Calls the handler for every property of every function of the views, loading a view first
	 * when it is not loaded. vc is handed to the handler as it is (it may be null).
	 */
	public static void processViews(ViewCategory vc, Collection<? extends ViewInfo> views, PropertyHandler h)
	{
		for (ViewInfo v : views)
		{
			processView(vc, v, h);
		}
	}

	public static void processView(final ViewCategory vc, final ViewInfo v, final PropertyHandler h)
	{
		// The walk reads the view's inputs, so an unloaded view is loaded first.
		load(v);
		walkFunctions(v, new FunctionVisitor()
		{
			@Override
			public boolean visit(List<Function> funcPath)
			{
				// The property map is copied so a handler can change it while the loop runs;
				// returning false never stops the walk.
				for (PropertyDef pd : new ArrayList<PropertyDef>(funcPath.get(0).getProperties().values()))
				{
					h.handle(vc, v, funcPath, pd);
				}
				return false;
			}
		});
	}

	/**
	 * Calls the handler for every property of the views of the categories (the live view lists,
	 * and the categories below them).
	 */
	public static void processAllProperties(Collection<ViewCategory> cats, PropertyHandler h)
	{
		for (ViewCategory vc : cats)
		{
			// The live view list is copied so loading or handling can change it; subcategories are
			// walked after the category's own views.
			for (ViewInfo v : new ArrayList<ViewInfo>(vc.getLiveViews()))
			{
				processView(vc, v, h);
			}
			processAllProperties(vc.getCategories(), h);
		}
	}

	/**
	 * Calls the handler for every function of the views of the categories. A view the handler
	 * changed is saved; a lock the owner holds on a view is released after its walk. A failure
	 * in one view is added to msgs and the walk goes on with the next view.
	 *
	 * @return true if the handler changed any view
	 */
	public static boolean processAllFunctions(final Window owner, Collection<ViewCategory> cats, final FunctionHandler h,
			Collection<String> msgs)
	{
		boolean changed = false;
		ViewStore store = App.getViews();
		for (final ViewCategory vc : cats)
		{
			for (final ViewInfo v : new ArrayList<ViewInfo>(vc.getLiveViews()))
			{
				// A one-element array because the anonymous visitor can only capture effectively
				// final variables, yet must record a change.
				final boolean[] viewChanged = new boolean[1];
				try
				{
					load(v);
					walkFunctions(v, new FunctionVisitor()
					{
						@Override
						public boolean visit(List<Function> funcPath)
						{
							if (h.handle(owner, vc, v, funcPath))
							{
								viewChanged[0] = true;
							}
							return false;
						}
					});
				}
				catch (RuntimeException e)
				{
					// A failure ends the walk of this view only; changes the handler made before
					// it are still saved below.
					logger.warn("Problem processing view " + v.getName(), e);
					msgs.add(e.getMessage() != null ? e.getMessage() : e.toString());
				}
				try
				{
					if (viewChanged[0])
					{
						changed = true;
						// The same timestamp goes into both the last-modified and the changed-on
						// field.
						v.setLastModified(new Date());
						v.setChangedOn(v.getLastModified());
						store.updateView(v);
					}
				}
				catch (RuntimeException e)
				{
					logger.warn("Unable to save view " + v.getName(), e);
					msgs.add("Unable to save view " + v.getName() + ": " + e.getMessage());
				}
				finally
				{
					// Runs even when saving failed; views without an id are skipped, and for the
					// others the lock is released only when owner holds it, never someone else's.
					if (v.getId() != null)
					{
						WindowLock lock = store.getLock(v);
						if (lock.isLockedByMe(owner))
						{
							lock.unlock();
						}
					}
				}
			}
			// Subcategories are processed after the views of the category, and their changes count
			// toward the result.
			if (processAllFunctions(owner, vc.getCategories(), h, msgs))
			{
				changed = true;
			}
		}
		return changed;
	}

	private static interface FunctionVisitor
	{
		/** Returns true to stop the walk. */
		boolean visit(List<Function> funcPath);
	}

	private static void walkFunctions(ViewInfo v, FunctionVisitor visitor)
	{
		// path is a stack: the visited function is first and its ancestors follow. For a view
		// input A whose input is B, the visitor sees [A], then [B, A].
		Deque<Function> path = new ArrayDeque<Function>();
		for (Function f : new ArrayList<Function>(v.getInputs()))
		{
			if (walkFunction(f, path, visitor))
			{
				return;
			}
		}
	}

	private static boolean walkFunction(Function f, Deque<Function> path, FunctionVisitor visitor)
	{
		path.addFirst(f);
		try
		{
			// The visitor gets a copy, so it may keep the list after the walk moves on.
			if (visitor.visit(new ArrayList<Function>(path)))
			{
				return true;
			}
			// Inputs are copied so a visitor may change them without breaking the loop.
			for (Function child : new ArrayList<Function>(f.getInputs()))
			{
				if (walkFunction(child, path, visitor))
				{
					return true;
				}
			}
			return false;
		}
		finally
		{
			// Pops f on every exit, including a stop or an exception, so the stack stays in step
			// with the recursion.
			path.removeFirst();
		}
	}

	private static void load(ViewInfo v)
	{
		if (!v.isLoaded())
		{
			App.getViews().loadView(v);
		}
	}

	// ---------------------------------------------------------------- references

	/**
	 * Collects, for every property of the given type in the view, either the property itself
	 * (collectPropertyDefs) or the values it refers to: the value of a preset or prompted
	 * property, every value of a pick list.
	 */
	@SuppressWarnings("unchecked")
	public static <T> void findObjects(final int propType, ViewInfo v, final Set<T> out, final boolean collectPropertyDefs)
	{
		processView(null, v, new PropertyHandler()
		{
			@Override
			public void handle(ViewCategory vc, ViewInfo view, List<Function> funcPath, PropertyDef pd)
			{
				// The walk hands over every property, so the type is checked here.
				if (pd.getType() != propType)
				{
					return;
				}
				Collection<Object> values = getReferencedValues(pd);
				if (values.isEmpty())
				{
					// A property that refers to nothing is skipped in both modes, so
					// collectPropertyDefs collects only properties with referenced values.
					return;
				}
				if (collectPropertyDefs)
				{
					// Unchecked cast: out must be a set of PropertyDef in this mode and of the
					// referenced values' type otherwise.
					out.add((T) pd);
				}
				else
				{
					for (Object o : values)
					{
						out.add((T) o);
					}
				}
			}
		});
	}

	/** The values a property refers to: its value, or the values of its pick list. */
	private static Collection<Object> getReferencedValues(PropertyDef pd)
	{
		Object val = pd.getPropertyValue();
		// No value, or the UNSET or USER mode, means nothing is referenced.
		if (val == null || pd.getMode() == PropertyMode.UNSET || pd.getMode() == PropertyMode.USER)
		{
			return Collections.emptyList();
		}
		Collection<Object> ret = new ArrayList<Object>();
		if (val instanceof PropEnum)
		{
			// A pick list refers to the values of its map; null entries are dropped, as for
			// collections, where [x, null, y] gives [x, y].
			for (Object o : ((PropEnum) val).getValues().values())
			{
				if (o != null)
				{
					ret.add(o);
				}
			}
		}
		else if (val instanceof Collection)
		{
			for (Object o : (Collection<?>) val)
			{
				if (o != null)
				{
					ret.add(o);
				}
			}
		}
		else
		{
			ret.add(val);
		}
		return ret;
	}

	/**
	 * The properties of stored views that refer to the library entry, or to an entry under it
	 * when it is a folder: library path referred to, then view, then its properties. Empty when
	 * nothing refers to it.
	 */
	public static Map<String, Map<ViewInfo, Set<PropertyDef>>> findReferencesInViews(SurveyorLibrary lib)
	{
		// A TreeMap, so the result is sorted by referred path.
		final Map<String, Map<ViewInfo, Set<PropertyDef>>> ret = new TreeMap<String, Map<ViewInfo, Set<PropertyDef>>>();
		final String path = lib.getPath();
		// Types other than script and template search both library property types.
		for (int type : libraryPropertyTypes(lib.getType()))
		{
			// The categories come from the store's search for the property type's string and the
			// path; properties are still filtered in the handler.
			Collection<ViewCategory> cats = App.getViews().findCatsAndViewsContaining(PropertyDef.getString(type), "", path, true);
			processAllProperties(cats, new PropertyHandler()
			{
				@Override
				public void handle(ViewCategory vc, ViewInfo v, List<Function> funcPath, PropertyDef pd)
				{
					if (pd.getType() != type)
					{
						return;
					}
					for (Object o : getReferencedValues(pd))
					{
						// Values of library properties are SurveyorLibrary entries; an entry under
						// a folder is keyed by its own path, not the folder's.
						String refPath = ((SurveyorLibrary) o).getPath();
						if (isAtOrUnder(refPath, path))
						{
							// The per-path and per-view maps are created on first use, so a view
							// appears only under the paths it refers to.
							Map<ViewInfo, Set<PropertyDef>> viewProps = ret.get(refPath);
							if (viewProps == null)
							{
								viewProps = new HashMap<ViewInfo, Set<PropertyDef>>();
								ret.put(refPath, viewProps);
							}
							Set<PropertyDef> props = viewProps.get(v);
							if (props == null)
							{
								props = new HashSet<PropertyDef>();
								viewProps.put(v, props);
							}
							props.add(pd);
						}
					}
				}
			});
		}
		return ret;
	}

	/**
	 * The stored views with a property of the library type (both types for null, a folder) that
	 * refers to the entry at path or to an entry under it.
	 */
	public static Collection<ViewInfo> findReferencesInViews(SurveyorLibrary.LibraryType type, final String path)
	{
		// LinkedHashSet keeps views in the order first found and holds each once.
		final Collection<ViewInfo> ret = new LinkedHashSet<ViewInfo>();
		for (int t : libraryPropertyTypes(type))
		{
			Collection<ViewCategory> cats = App.getViews().findCatsAndViewsContaining(PropertyDef.getString(t), "", path, true);
			processAllProperties(cats, new PropertyHandler()
			{
				@Override
				public void handle(ViewCategory vc, ViewInfo v, List<Function> funcPath, PropertyDef pd)
				{
					// A view already found needs no more properties checked, and in a property one
					// matching value is enough.
					if (pd.getType() != t || ret.contains(v))
					{
						return;
					}
					for (Object o : getReferencedValues(pd))
					{
						if (isAtOrUnder(((SurveyorLibrary) o).getPath(), path))
						{
							ret.add(v);
							return;
						}
					}
				}
			});
		}
		return ret;
	}

	private static int[] libraryPropertyTypes(SurveyorLibrary.LibraryType type)
	{
		// Script gives only script properties, template only template properties, anything else
		// (null included) both.
		if (type == SurveyorLibrary.LibraryType.script)
		{
			return new int[] { PropertyDef.TYPE_LIBRARY_SCRIPT };
		}
		if (type == SurveyorLibrary.LibraryType.template)
		{
			return new int[] { PropertyDef.TYPE_LIBRARY_TEMPLATE };
		}
		return new int[] { PropertyDef.TYPE_LIBRARY_SCRIPT, PropertyDef.TYPE_LIBRARY_TEMPLATE };
	}

	private static boolean isAtOrUnder(String path, String top)
	{
		if (path == null || top == null)
		{
			return false;
		}
		// For top "/lib/a", "/lib/a" and "/lib/a/x" match but "/lib/ab" does not; a top ending in
		// "/" is used as it is.
		return path.equals(top) || path.startsWith(top.endsWith("/") ? top : top + "/");
	}

	// ---------------------------------------------------------------- lists for the inputs

	/**
	 * The leaf metrics of the metric trees, by path (sorted).
	 */
	public static Map<String, Metric> getMetrics(Collection<Metric> metrics)
	{
		Map<String, Metric> ret = new TreeMap<String, Metric>();
		if (metrics != null)
		{
			for (Metric m : metrics)
			{
				// Leaf metrics of each tree are merged by path; a path found in two trees keeps
				// the metric of the later tree.
				ret.putAll(DataUtils.getMetrics(m));
			}
		}
		return ret;
	}

	/** Every interval definition, sorted by name. */
	public static List<IntervalDefinition> getSortedIntervals()
	{
		// The intervals go into a new list, so sorting leaves the store's collection as it is.
		List<IntervalDefinition> ret = new ArrayList<IntervalDefinition>(App.getIntervals().getAllIntervals().values());
		Collections.sort(ret, new Comparator<IntervalDefinition>()
		{
			@Override
			public int compare(IntervalDefinition i1, IntervalDefinition i2)
			{
				return TreeNodeComparator.compareNames(i1.getName(), i2.getName());
			}
		});
		return ret;
	}

	/**
	 * The inputs the user must supply to run the view: its runtime properties, less those whose
	 * value the execution supplies itself (the preset variables of the view, and the user, view,
	 * category and surveyor entries), in the order of their sort order.
	 */
	public static List<PropertyDef> getRequiredProps(ViewInfo view, List<PropertyDef> runtimeProps)
	{
		Map<String, Object> supplied = new HashMap<String, Object>();
		for (Function f : view.getInputs())
		{
			// populateVariables fills in the keys of the variables the view's functions set; only
			// the keys are used, so the four fixed entries below go in with null values.
			ViewExecutionManager.populateVariables(supplied, f);
		}
		supplied.put(ViewExecutionManager.USER, null);
		supplied.put(ViewExecutionManager.VIEW, null);
		supplied.put(ViewExecutionManager.CATEGORY, null);
		supplied.put(ViewExecutionManager.SURVEYOR, null);

		List<PropertyDef> ret = new ArrayList<PropertyDef>(runtimeProps.size());
		for (PropertyDef pd : runtimeProps)
		{
			// Matched by property id against those keys.
			if (!supplied.containsKey(pd.getId()))
			{
				ret.add(pd);
			}
		}
		// a stable sort: properties with the same sort order keep the order of the view
		Collections.sort(ret, new Comparator<PropertyDef>()
		{
			@Override
			public int compare(PropertyDef p1, PropertyDef p2)
			{
				// Integer.compare avoids the overflow a subtraction could hit with extreme sort
				// orders.
				return Integer.compare(p1.getSortOrder(), p2.getSortOrder());
			}
		});
		return ret;
	}

	/**
	 * The same properties, with the related ones moved next to each other: after a property come
	 * the properties of its function that depend on it, and after a group property the object
	 * properties of its function that the group filters.
	 */
	public static List<PropertyDef> groupRequiredProps(List<PropertyDef> props)
	{
		List<PropertyDef> ret = new ArrayList<PropertyDef>(props.size());
		// An identity map, so two equal but distinct properties are each placed once.
		Map<PropertyDef, Boolean> placed = new IdentityHashMap<PropertyDef, Boolean>();
		for (PropertyDef pd : props)
		{
			place(pd, props, ret, placed);
		}
		return ret;
	}

	private static void place(PropertyDef pd, List<PropertyDef> props, List<PropertyDef> ret, Map<PropertyDef, Boolean> placed)
	{
		// A property is placed once; one placed earlier, by the outer loop or as another's
		// dependent, stays where it is.
		if (placed.containsKey(pd))
		{
			return;
		}
		placed.put(pd, Boolean.TRUE);
		ret.add(pd);
		for (PropertyDef other : props)
		{
			// Only properties of the same function object are pulled forward; properties without a
			// function are never grouped.
			if (other == pd || placed.containsKey(other) || other.getFunction() == null || other.getFunction() != pd.getFunction())
			{
				continue;
			}
			boolean dependent = pd.getDependents().contains(other.getName());
			boolean filtered = pd.getType() == PropertyDef.TYPE_GROUP && isObjectProperty(other.getType());
			if (dependent || filtered)
			{
				// Depth-first: the dependent's own dependents follow it before the next sibling.
				// Example: [A, B, C] of one function, with C a dependent of A, gives [A, C, B].
				place(other, props, ret, placed);
			}
		}
	}

	private static boolean isObjectProperty(int type)
	{
		return type == PropertyDef.TYPE_SYSTEM || type == PropertyDef.TYPE_OBJECT || type == PropertyDef.TYPE_OBJECTS;
	}

	/**
	 * The description of the property in the bundle: the key "function.property", else
	 * "property". Null when there is none.
	 */
	public static String getPropertyDesc(PropertyDef pd, ResourceBundle bundle)
	{
		if (bundle == null)
		{
			return null;
		}
		List<String> keys = new ArrayList<String>(2);
		if (pd.getFunction() != null)
		{
			// The function-specific key is tried first, so it overrides the plain property key.
			keys.add(pd.getFunction().getName() + "." + pd.getName());
		}
		keys.add(pd.getName());
		for (String key : keys)
		{
			try
			{
				// containsKey also looks in parent bundles; a missing key thrown by getString is
				// caught and the next key tried.
				if (bundle.containsKey(key))
				{
					return bundle.getString(key);
				}
			}
			catch (MissingResourceException e)
			{
				// not there: try the next key
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- input strings

	/**
	 * The query string of the view's inputs in the execution context, as Publisher stores it with
	 * a report target: every required input, plus the group filters of object inputs.
	 */
	public static String getPublisherExportParams(ViewInfo view, Map<String, Object> context)
	{
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		// Required inputs come first, in their sorted order, then the group filters; the
		// LinkedHashMap keeps that order in the query string.
		for (PropertyDef pd : getRequiredProps(view, FunctionUtils.getRuntimeProps(view, context)))
		{
			params.put(pd.getId(), PropertyUtils.toString(pd.getName(), pd.getType(), context.get(pd.getId())));
		}
		for (Map.Entry<String, Object> e : context.entrySet())
		{
			// Group filters are taken from the context under their own keys; a null filter is left
			// out.
			if (e.getKey().startsWith("group-filter@") && e.getValue() != null)
			{
				Object group = e.getValue();
				// A Named group contributes its name, anything else its toString.
				params.put(e.getKey(), group instanceof Named ? ((Named) group).getName() : group.toString());
			}
		}
		return buildInputStringFromParams(params);
	}

	/**
	 * "k=v&k=v" with keys and values URL-encoded (UTF-8); the reverse of
	 * ServletUtils.convertQueryStringToMap. Arrays and collections become comma-separated lists,
	 * null becomes an empty value.
	 */
	public static String buildInputStringFromParams(Map<String, Object> params)
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : params.entrySet())
		{
			if (sb.length() > 0)
			{
				sb.append('&');
			}
			// Example: {"a b" -> [x, y], "n" -> null} gives "a+b=x%2Cy&n="; an empty map gives an
			// empty string.
			sb.append(encode(e.getKey())).append('=').append(encode(toInputValue(e.getValue())));
		}
		return sb.toString();
	}

	private static String toInputValue(Object value)
	{
		if (value == null)
		{
			return "";
		}
		Iterator<?> it = null;
		if (value instanceof Object[])
		{
			it = java.util.Arrays.asList((Object[]) value).iterator();
		}
		else if (value instanceof Collection)
		{
			it = ((Collection<?>) value).iterator();
		}
		if (it == null)
		{
			return value.toString();
		}
		StringBuilder sb = new StringBuilder();
		while (it.hasNext())
		{
			Object o = it.next();
			// A null element leaves an empty slot: [x, null] gives "x,".
			sb.append(o == null ? "" : o.toString());
			if (it.hasNext())
			{
				sb.append(',');
			}
		}
		return sb.toString();
	}

	private static String encode(String s)
	{
		try
		{
			// UTF-8 is a charset every JVM must support, so the catch is not expected to run.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- export copies

	/**
	 * A copy of a report output for export: the scripts are taken out (no export format runs
	 * them). Fails with a message for the user when there is no output or its charts are no
	 * longer on the server.
	 */
	public static Html createExportHtml(Html output) throws Exception
	{
		if (output == null)
		{
			throw new Exception("There is no report to export. Please generate the report first.");
		}
		Html ret = new Html(output);
		String body = ret.getBodySection();
		// With no body, the chart check is skipped as well.
		if (body != null)
		{
			File chartDir = new File(System.getProperty("java.io.tmpdir"));
			Matcher m = CHART_PATTERN.matcher(body);
			// Every chart reference is checked before anything is changed; the first missing file
			// ends the export with the message.
			while (m.find())
			{
				if (!new File(chartDir, m.group(1)).isFile())
				{
					throw new Exception("The charts of this report are no longer available. Please generate the report again before exporting.");
				}
			}
			ret.setBodySection(removeScripts(body));
		}
		if (ret.getHeadSection() != null)
		{
			ret.setHeadSection(removeScripts(ret.getHeadSection()));
		}
		return ret;
	}

	/**
	 * Writes, next to an archived report page, a copy of it for export (without its scripts), so
	 * that the relative references of the page resolve from the copy as well.
	 */
	public static File createExportFile(File reportIndexHtml) throws IOException
	{
		// Read and written with the platform default charset, so the text comes back unchanged
		// apart from the removed scripts.
		String text = new String(Files.readAllBytes(reportIndexHtml.toPath()), Charset.defaultCharset());
		String name = reportIndexHtml.getName();
		int dot = name.lastIndexOf('.');
		// For "index.html" the prefix is "index_export" and the file is named like
		// "index_export123.html"; a name starting with "." keeps its whole name, and the "_export"
		// suffix always meets createTempFile's three-character minimum.
		String prefix = (dot > 0 ? name.substring(0, dot) : name) + "_export";
		File exportFile = File.createTempFile(prefix, ".html", reportIndexHtml.getAbsoluteFile().getParentFile());
		try
		{
			Files.write(exportFile.toPath(), removeScripts(text).getBytes(Charset.defaultCharset()));
		}
		catch (IOException e)
		{
			// A half-written file is deleted before the error goes back to the caller.
			deleteExportFiles(exportFile);
			throw e;
		}
		return exportFile;
	}

	/** Removes the copy that createExportFile made. */
	public static void deleteExportFiles(File exportFile)
	{
		if (exportFile != null && exportFile.exists() && !exportFile.delete())
		{
			// A file that cannot be deleted is only logged, never reported to the caller.
			logger.warn("Unable to delete export file " + exportFile.getAbsolutePath());
		}
	}

	private static String removeScripts(String html)
	{
		return SCRIPT_PATTERN.matcher(html).replaceAll("");
	}

	// ---------------------------------------------------------------- names

	/**
	 * The proposed name if it is not among the existing ones, else the first free one of
	 * "proposed (2)", "proposed (3)", ...; the name is shortened so that it has at most maxLength
	 * characters.
	 */
	public static String getUniqueName(String proposed, Collection<String> existing, int maxLength)
	{
		String base = proposed == null ? "" : proposed;
		String name = truncate(base, maxLength);
		// Example: "Report" with maxLength 10 and existing "Report" and "Report (2)": " (2)"
		// leaves room for 6 characters, giving "Report (2)", which is taken, so the result is
		// "Report (3)". The base is cut, never the suffix.
		for (int i = 2; existing.contains(name); i++)
		{
			String suffix = " (" + i + ")";
			name = truncate(base, maxLength - suffix.length()) + suffix;
		}
		return name;
	}

	private static String truncate(String s, int maxLength)
	{
		// Math.max keeps a negative length, from a suffix longer than maxLength, from failing in
		// substring; the base is then empty.
		return s.length() <= maxLength ? s : s.substring(0, Math.max(0, maxLength));
	}
}
