/*
 * Keeps a module's SQL queries in one ordered list and keeps that list in step with its storage.
 * load reads the installed file. For a predefined module it also keeps copies of the installed
 * queries in base, then applies the change file's created, modified and deleted entries and its
 * saved order. Lookups filter the list by kind and type with select, then pick the query that
 * serves a datasource schema with best, whose schema order comes from the SCHEMAS queries. Every
 * edit is synchronized, changes the list or a query in place, and ends with save. save either
 * rewrites the file or writes only the differences from base.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MetricsFile;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.jdom.CDATA;
import org.jdom.Element;

/**
 * The queries of a module, in {@value #FILE_NAME}: per object type the metric queries, filters and
 * discovery query groups, and for the whole module the schema, interval, summary-type,
 * datasource-property and platform-mode discovery queries.
 * <p/>
 * Schemas are ordered: a query written for schema S also serves every later schema ("At least
 * S"), and a query with no schema serves any schema. A metric query is looked up for the object's
 * platform first, then along the platform's metric support (its parent by default) up to "all".
 * <p/>
 * For a predefined module the file itself is never written: the user's changes (created, modified
 * and deleted queries, and the order) are kept in {@value #FILE_NAME}.change, which survives a
 * reinstall of the module. A user-defined module writes its changes to the file itself.
 */
public class SqlQueryFile
{
	/**
	 * Also the stem of the change file name, so changing it moves both files.
	 */
	public static final String FILE_NAME = "queries.xml";

	/** The kinds of query in the file. */
	public enum QueryType
	{
		/** The query of a metric, per type, platform and schema. */
		METRICS,
		/** The datasource and object conditions of a metric (or, with path "", of the type). */
		FILTERS,
		/** Object discovery queries of a type, in named groups. */
		DISCOVERIES,
		/** Platform-mode property discovery, per platform and schema. */
		PROPERTIES,
		/** Platform-mode system discovery, per platform and schema. */
		PLATFORMS,
		/** Schema detection queries, in schema order. */
		SCHEMAS,
		/** Data interval discovery, per schema. */
		INTERVALS,
		/** Summary type discovery, per schema. */
		SUMMARY_TYPES,
		/** Datasource property discovery, in named groups. */
		DATASOURCE_PROPS;

		/**
		 * True if the query matches the template: every field the template sets (not null) that
		 * identifies a query of this kind is equal. Metric paths are compared without a leading
		 * "/" and ignoring case.
		 */
		public boolean matches(SqlQuery template, SqlQuery q)
		{
			// METRICS and FILTERS are identified by metric path and the named-group kinds by query
			// name. The other kinds reach only the platform and schema checks below.
			switch (this)
			{
			case METRICS:
			case FILTERS:
				if (template.getMetricPath() != null && !samePath(template.getMetricPath(), q.getMetricPath()))
				{
					return false;
				}
				break;
			case DISCOVERIES:
			case DATASOURCE_PROPS:
				if (template.getQueryName() != null && !template.getQueryName().equals(q.getQueryName()))
				{
					return false;
				}
				break;
			default:
				break;
			}
			// A filter's identity has no platform or schema, so a template's platform or schema
			// never excludes one. A null platform on either side compares as the root name, so a
			// root template matches a query with no platform.
			if (this != FILTERS && template.getPlatform() != null
					&& !platformName(template.getPlatform()).equals(platformName(q.getPlatform())))
			{
				return false;
			}
			if (this != FILTERS && template.getSchema() != null && !template.getSchema().equals(q.getSchema()))
			{
				return false;
			}
			return true;
		}

		/** True for the kinds whose queries belong to an object type. */
		boolean isTyped()
		{
			// Only these kinds keep a typePath. create sets it to null for the others, and select
			// and key ignore it for them.
			return this == METRICS || this == FILTERS || this == DISCOVERIES;
		}
	}

	/**
	 * The installed query file; it is written only when predefined is false.
	 */
	private final File file;
	/**
	 * Read and written only when predefined is true; it holds the user's differences from the
	 * installed file.
	 */
	private final File changeFile;
	private final boolean predefined;
	/**
	 * Source of the platform trees, used for the metric lookup order and for platform edits.
	 */
	private final PlatformsFile platformsFile;

	/** The queries in effect, in order. */
	private final List<SqlQuery> queries = new ArrayList<SqlQuery>();
	/** The queries as installed, by key (predefined modules only). */
	private final Map<String, SqlQuery> base = new LinkedHashMap<String, SqlQuery>();

	/**
	 * The constructor loads at once, so an unreadable file fails construction with the IOException
	 * rather than failing on first use.
	 */
	SqlQueryFile(File moduleDir, boolean predefined, PlatformsFile platformsFile) throws IOException
	{
		this.file = new File(moduleDir, FILE_NAME);
		this.changeFile = new File(moduleDir, FILE_NAME + ".change");
		this.predefined = predefined;
		this.platformsFile = platformsFile;
		load();
	}

	// ------------------------------------------------------------------ reading and writing

	private void load() throws IOException
	{
		// A null root leaves the list empty. For a predefined module that also leaves base empty,
		// so every query in the change file then counts as created by the user.
		Element root = Module.readXml(file);
		if (root != null)
		{
			for (Element e : children(root, "query"))
			{
				queries.add(readQuery(e));
			}
		}
		if (!predefined)
		{
			return;
		}
		// base holds copies because edits such as setContent change the listed queries in place.
		// Comparing against the same objects would never show a change.
		for (SqlQuery q : queries)
		{
			base.put(key(q), new SqlQuery(q));
		}
		Element changes = Module.readXml(changeFile);
		if (changes == null)
		{
			return;
		}
		// byKey starts from the installed queries in file order. A change entry with an existing
		// key replaces that query outright, a DELETED entry drops it, and a new key is appended.
		Map<String, SqlQuery> byKey = new LinkedHashMap<String, SqlQuery>();
		for (SqlQuery q : queries)
		{
			byKey.put(key(q), q);
		}
		for (Element e : children(changes, "query"))
		{
			SqlQuery q = readQuery(e);
			if ("DELETED".equals(e.getAttributeValue("change")))
			{
				byKey.remove(key(q));
			}
			else
			{
				byKey.put(key(q), q);
			}
		}
		// The list is rebuilt with the queries named in the saved order first, in that order. Each
		// one is removed from byKey, so repeated or stale keys add nothing. Example: with
		// installed A, B, C and a saved order of C, A, the result is C, A, B.
		queries.clear();
		Element order = changes.getChild("order");
		if (order != null)
		{
			for (Element k : children(order, "key"))
			{
				SqlQuery q = byKey.remove(k.getText());
				if (q != null)
				{
					queries.add(q);
				}
			}
		}
		// Queries the order does not name (new in a reinstalled module) keep their installed place.
		queries.addAll(byKey.values());
	}

	/**
	 * The kind attribute is required: when it is missing or unknown, valueOf throws and the whole
	 * load fails.
	 */
	private static SqlQuery readQuery(Element e)
	{
		SqlQuery q = new SqlQuery(e.getAttributeValue("name"), e.getAttributeValue("metric"),
				e.getAttributeValue("platform"), e.getAttributeValue("schema"), e.getChildText("sql"),
				e.getChildText("description"), e.getChildText("row-processor"));
		q.queryType = QueryType.valueOf(e.getAttributeValue("kind"));
		q.typePath = e.getAttributeValue("type");
		Map<String, LinkedHashMap<Pattern, Pattern>> procs = new LinkedHashMap<String, LinkedHashMap<Pattern, Pattern>>();
		for (Element p : children(e, "processor"))
		{
			LinkedHashMap<Pattern, Pattern> m = new LinkedHashMap<Pattern, Pattern>();
			for (Element r : children(p, "replace"))
			{
				// The replacement is stored as a LITERAL Pattern, and writeQuery writes it back
				// with pattern(), so its text round-trips unchanged.
				m.put(Pattern.compile(r.getAttributeValue("regex")), Pattern.compile(r.getAttributeValue("with"), Pattern.LITERAL));
			}
			procs.put(p.getAttributeValue("column"), m);
		}
		q.setProcessors(procs);
		return q;
	}

	/**
	 * Inverse of readQuery. Null fields are left out, and text goes into CDATA so SQL containing
	 * markup characters is written as is.
	 */
	private static Element writeQuery(SqlQuery q)
	{
		Element e = new Element("query").setAttribute("kind", q.queryType.name());
		setAttribute(e, "type", q.typePath);
		setAttribute(e, "name", q.getQueryName());
		setAttribute(e, "metric", q.getMetricPath());
		setAttribute(e, "platform", q.getPlatform());
		setAttribute(e, "schema", q.getSchema());
		addText(e, "sql", q.getSql());
		addText(e, "description", q.getDescription());
		addText(e, "row-processor", q.getRowProcessor());
		for (Map.Entry<String, LinkedHashMap<Pattern, Pattern>> p : q.getProcessors().entrySet())
		{
			Element pe = new Element("processor").setAttribute("column", p.getKey());
			for (Map.Entry<Pattern, Pattern> r : p.getValue().entrySet())
			{
				pe.addContent(new Element("replace").setAttribute("regex", r.getKey().pattern()).setAttribute("with",
						r.getValue().pattern()));
			}
			e.addContent(pe);
		}
		return e;
	}

	private static void setAttribute(Element e, String name, String value)
	{
		if (value != null)
		{
			e.setAttribute(name, value);
		}
	}

	private static void addText(Element e, String name, String value)
	{
		if (value != null)
		{
			Element c = new Element(name);
			c.addContent(new CDATA(value));
			e.addContent(c);
		}
	}

	/**
	 * Copies JDOM's live child list, so the callers' loops do not see later changes to the
	 * element.
	 */
	@SuppressWarnings("unchecked")
	private static List<Element> children(Element e, String name)
	{
		return new ArrayList<Element>(e.getChildren(name));
	}

	/**
	 * Called at the end of every edit while its caller holds the lock.
	 */
	private synchronized void save()
	{
		try
		{
			if (!predefined)
			{
				Module.writeXml(file, toXml());
				return;
			}
			// Only differences are recorded. A key absent from base is CREATED, a key whose
			// content differs from base is MODIFIED, and a base key missing from the list is
			// DELETED. Unchanged installed queries appear only as keys in the order element.
			// Example: with base {A, B} and the list [B', C], the file gets B' MODIFIED, C
			// CREATED, A DELETED, and the order B, C.
			Element root = new Element("query-changes");
			Set<String> keys = new HashSet<String>();
			Element order = new Element("order");
			for (SqlQuery q : queries)
			{
				String k = key(q);
				keys.add(k);
				order.addContent(new Element("key").setText(k));
				SqlQuery b = base.get(k);
				if (b == null)
				{
					root.addContent(writeQuery(q).setAttribute("change", MetricsFile.ChangeType.CREATED.name()));
				}
				else if (!b.sameContent(q))
				{
					root.addContent(writeQuery(q).setAttribute("change", MetricsFile.ChangeType.MODIFIED.name()));
				}
			}
			for (Map.Entry<String, SqlQuery> b : base.entrySet())
			{
				if (!keys.contains(b.getKey()))
				{
					root.addContent(writeQuery(b.getValue()).setAttribute("change", MetricsFile.ChangeType.DELETED.name()));
				}
			}
			root.addContent(order);
			Module.writeXml(changeFile, root);
		}
		catch (IOException e)
		{
			// The exception is unchecked, so edit methods don't declare it. The in-memory change
			// has already been made and stays even when the write fails.
			throw new IllegalStateException("Could not save the queries of " + file.getParentFile().getName(), e);
		}
	}

	/** The queries in effect, in the format of the file itself. */
	synchronized Element toXml()
	{
		Element root = new Element("queries");
		for (SqlQuery q : queries)
		{
			root.addContent(writeQuery(q));
		}
		return root;
	}

	// ------------------------------------------------------------------ keys and matching

	/** The identity of a query within the file. */
	static String key(SqlQuery q)
	{
		StringBuilder sb = new StringBuilder(q.queryType.name());
		if (q.queryType.isTyped())
		{
			sb.append('|').append(q.typePath);
		}
		switch (q.queryType)
		{
		case METRICS:
			sb.append('|').append(normalizePath(q.getMetricPath()));
			break;
		case FILTERS:
			// There is one filter per metric of a type; platform and schema never enter its key.
			return sb.append('|').append(normalizePath(q.getMetricPath())).toString();
		case DISCOVERIES:
		case DATASOURCE_PROPS:
			sb.append('|').append(q.getQueryName());
			break;
		case SCHEMAS:
		case INTERVALS:
		case SUMMARY_TYPES:
			// There is one query of these kinds per schema, whatever its platform.
			return sb.append('|').append(q.getSchema()).toString();
		default:
			break;
		}
		// Metrics, named groups and platform-mode kinds reach this line and are also told apart by
		// platform and schema; a null schema is appended as the text null.
		return sb.append('|').append(platformName(q.getPlatform())).append('|').append(q.getSchema()).toString();
	}

	/** The metric path without its leading "/", in lower case. */
	static String normalizePath(String path)
	{
		// A null path becomes the empty string, the same as a type filter's path, so samePath
		// treats the two as equal.
		if (path == null)
		{
			return "";
		}
		return (path.startsWith("/") ? path.substring(1) : path).toLowerCase();
	}

	static boolean samePath(String p1, String p2)
	{
		return normalizePath(p1).equals(normalizePath(p2));
	}

	/** A null platform means "all". */
	static String platformName(String platform)
	{
		return platform == null ? PlatformsFile.ROOT_NAME : platform;
	}

	/**
	 * A linear scan that keeps list order. For untyped kinds typePath is ignored; for typed kinds
	 * a null typePath matches only queries whose typePath is null.
	 */
	private List<SqlQuery> select(QueryType type, String typePath)
	{
		List<SqlQuery> ret = new ArrayList<SqlQuery>();
		for (SqlQuery q : queries)
		{
			if (q.queryType == type && (!type.isTyped() || Objects.equals(typePath, q.typePath)))
			{
				ret.add(q);
			}
		}
		return ret;
	}

	/**
	 * Gives -1 for a null schema and for a schema that has no detection query. The name list is
	 * rebuilt on every call.
	 */
	private int schemaIndex(String schema)
	{
		return schema == null ? -1 : getSchemaNames().indexOf(schema);
	}

	/**
	 * The query that serves the datasource schema: the one written for that schema, else the one
	 * for the latest earlier schema, else (if allowed) the one for any schema.
	 */
	private SqlQuery best(Collection<SqlQuery> candidates, String schema, boolean includeAnySchema)
	{
		// For a null or unknown datasource schema the index is -1, so no earlier schema qualifies
		// and only an exact name match or the any-schema query can serve. Example: with schemas
		// [v1, v2, v3], a v3 datasource and candidates for v1 and v2, v2 wins because its index 1
		// beats 0.
		int index = schemaIndex(schema);
		SqlQuery ret = null;
		int retIndex = -1;
		SqlQuery any = null;
		for (SqlQuery q : candidates)
		{
			if (q.getSchema() == null)
			{
				// When several candidates have no schema, the last one seen is kept.
				any = q;
			}
			else if (q.getSchema().equals(schema))
			{
				return q;
			}
			else
			{
				int qi = schemaIndex(q.getSchema());
				// qi >= 0 drops candidates whose schema has no detection query; a later schema (qi
				// > index) never serves.
				if (qi >= 0 && qi < index && qi > retIndex)
				{
					ret = q;
					retIndex = qi;
				}
			}
		}
		if (ret == null && includeAnySchema)
		{
			ret = any;
		}
		return ret;
	}

	// ------------------------------------------------------------------ lookups

	/** The queries of the kind (for the type, if the kind belongs to types), in file order. */
	public synchronized List<SqlQuery> getQueries(String typePath, QueryType type)
	{
		return select(type, typePath);
	}

	/**
	 * Paths are compared normalized, so /Cpu and cpu match. Every platform and schema variant of
	 * the metric is returned.
	 */
	public synchronized List<SqlQuery> getMetricQueries(String typePath, String metricPath)
	{
		List<SqlQuery> ret = new ArrayList<SqlQuery>();
		for (SqlQuery q : select(QueryType.METRICS, typePath))
		{
			if (samePath(metricPath, q.getMetricPath()))
			{
				ret.add(q);
			}
		}
		return ret;
	}

	/**
	 * The query of the metric for objects of the platform under the datasource schema, or null. The
	 * platform itself is tried first, then the platforms of its metric support in order (its parent
	 * when it has none), and finally "all". A null platform means "all".
	 */
	public synchronized SqlQuery getMetricQuery(String typePath, Platform platform, String metricPath, String schema)
	{
		// Candidates are grouped by platform name, with a null platform filed under the root name.
		Map<String, List<SqlQuery>> byPlatform = new HashMap<String, List<SqlQuery>>();
		for (SqlQuery q : getMetricQueries(typePath, metricPath))
		{
			String p = platformName(q.getPlatform());
			List<SqlQuery> l = byPlatform.get(p);
			if (l == null)
			{
				l = new ArrayList<SqlQuery>();
				byPlatform.put(p, l);
			}
			l.add(q);
		}
		if (byPlatform.isEmpty())
		{
			return null;
		}
		// The LinkedHashSet keeps the order of first insertion and ignores repeats. The root added
		// here stays last unless the walk already reached it, in which case its earlier place
		// stands.
		Set<String> order = new LinkedHashSet<String>();
		lookupOrder(typePath, platform, order);
		order.add(PlatformsFile.ROOT_NAME);
		// The first platform in order that has a candidate serving the schema wins, even if a
		// later platform has an exact match. Example: with X's parent the root, queries X@v1 and
		// root@v2, and a v2 datasource, X@v1 is returned.
		for (String p : order)
		{
			List<SqlQuery> candidates = byPlatform.get(p);
			if (candidates != null)
			{
				SqlQuery q = best(candidates, schema, true);
				if (q != null)
				{
					return q;
				}
			}
		}
		return null;
	}

	/** Add the names of the platforms whose queries serve the platform, in order of use. */
	private void lookupOrder(String typePath, Platform platform, Set<String> order)
	{
		// A failed add means the platform was already visited, which ends the walk on loops in
		// metric support or parents.
		if (platform == null || !order.add(platform.getName()))
		{
			return;
		}
		Platform tree = platformsFile.getPlatforms(typePath);
		// The object's platform may be a detached copy; its definition is the one in the tree.
		Platform defined = tree.find(platform.getName());
		Platform p = defined != null ? defined : platform;
		if (!p.getMetricSupport().isEmpty())
		{
			// When metric support is set, it replaces the parent step for this platform. A support
			// name missing from the tree is still added by name.
			for (String name : p.getMetricSupport())
			{
				Platform support = tree.find(name);
				lookupOrder(typePath, support != null ? support : new Platform(name), order);
			}
		}
		else
		{
			lookupOrder(typePath, p.getParent(), order);
		}
	}

	public synchronized List<SqlQuery> getFilters(String typePath)
	{
		return select(QueryType.FILTERS, typePath);
	}

	/**
	 * The discovery queries to run for the type under the datasource schema: per group and
	 * platform the query that serves the schema (see the class comment), in group order.
	 */
	public synchronized List<SqlQuery> getDiscoveryQueriesToExecute(String typePath, String schema, boolean includeAnySchema)
	{
		return toExecute(select(QueryType.DISCOVERIES, typePath), schema, includeAnySchema);
	}

	public synchronized List<SqlQuery> getDatasourcePropQueriesToExecute(String schema, boolean includeAnySchema)
	{
		return toExecute(select(QueryType.DATASOURCE_PROPS, null), schema, includeAnySchema);
	}

	/**
	 * Each group holds one query name and platform, kept in first-seen order, and gives the one
	 * query that serves the schema. A group with none serving contributes nothing. Example:
	 * root@any, X@v1 and X@v2 of one name form two groups, so a v2 datasource gets X@v2, plus
	 * root@any only when includeAnySchema is true.
	 */
	private List<SqlQuery> toExecute(List<SqlQuery> all, String schema, boolean includeAnySchema)
	{
		Map<String, List<SqlQuery>> groups = new LinkedHashMap<String, List<SqlQuery>>();
		for (SqlQuery q : all)
		{
			String group = q.getQueryName() + "|" + platformName(q.getPlatform());
			List<SqlQuery> l = groups.get(group);
			if (l == null)
			{
				l = new ArrayList<SqlQuery>();
				groups.put(group, l);
			}
			l.add(q);
		}
		List<SqlQuery> ret = new ArrayList<SqlQuery>();
		for (List<SqlQuery> group : groups.values())
		{
			SqlQuery q = best(group, schema, includeAnySchema);
			if (q != null)
			{
				ret.add(q);
			}
		}
		return ret;
	}

	/** The platform-mode system discovery queries. */
	public synchronized List<SqlQuery> getSystemDiscoveryQueries()
	{
		return select(QueryType.PLATFORMS, null);
	}

	/** The platform-mode property discovery queries. */
	public synchronized List<SqlQuery> getPropertyDiscoveryQueries()
	{
		return select(QueryType.PROPERTIES, null);
	}

	public synchronized List<SqlQuery> getIntervalDiscoveryQueries()
	{
		return select(QueryType.INTERVALS, null);
	}

	public synchronized List<SqlQuery> getSummaryTypesQueries()
	{
		return select(QueryType.SUMMARY_TYPES, null);
	}

	/** The interval discovery query serving the schema, or null. */
	public synchronized SqlQuery getIntervalDiscoveryQuery(String schema)
	{
		return best(select(QueryType.INTERVALS, null), schema, true);
	}

	/** The summary-types query serving the schema, or null. */
	public synchronized SqlQuery getSummaryTypesQuery(String schema)
	{
		return best(select(QueryType.SUMMARY_TYPES, null), schema, true);
	}

	/** The schema detection queries, in schema order (earliest first). */
	public synchronized List<SqlQuery> getSchemaDiscoveryQueries()
	{
		return select(QueryType.SCHEMAS, null);
	}

	/** The schema names, in order; a schema's index orders it. */
	public synchronized List<String> getSchemaNames()
	{
		// The order is that of the SCHEMAS queries in the list, so moving a schema query changes
		// what best picks in every lookup.
		List<String> ret = new ArrayList<String>();
		for (SqlQuery q : select(QueryType.SCHEMAS, null))
		{
			ret.add(q.getSchema());
		}
		return ret;
	}

	/** Orders the queries of a group: "all" platform first, then by platform, then by schema. */
	public Comparator<SqlQuery> getNamedPropComparator()
	{
		// Non-root platform names compare ignoring case. Within one platform, queries with no
		// schema or an unknown schema (index -1) sort first.
		return new Comparator<SqlQuery>()
		{
			@Override
			public int compare(SqlQuery o1, SqlQuery o2)
			{
				String p1 = platformName(o1.getPlatform());
				String p2 = platformName(o2.getPlatform());
				if (!p1.equals(p2))
				{
					if (p1.equals(PlatformsFile.ROOT_NAME))
					{
						return -1;
					}
					if (p2.equals(PlatformsFile.ROOT_NAME))
					{
						return 1;
					}
					return p1.compareToIgnoreCase(p2);
				}
				return Integer.compare(schemaIndex(o1.getSchema()), schemaIndex(o2.getSchema()));
			}
		};
	}

	// ------------------------------------------------------------------ platforms

	/** The platform of the type with that name ("all" is the root), or null. Also a script API. */
	public Platform getPlatform(String typePath, String platformName)
	{
		return platformsFile.getPlatforms(typePath).find(platformName);
	}

	public Collection<String> getAllPlatformNames(String typePath)
	{
		List<String> ret = new ArrayList<String>();
		for (Platform p : platformsFile.getPlatforms(typePath).getAllNodes())
		{
			ret.add(p.getName());
		}
		// Sorted ignoring case, so the result does not follow the tree's order.
		Collections.sort(ret, String.CASE_INSENSITIVE_ORDER);
		return ret;
	}

	/**
	 * Only the platform tree changes, since no query is written for a new platform, so nothing is
	 * saved here.
	 */
	public Platform createPlatform(ObjectType type, Platform parent, String name)
	{
		return platformsFile.createPlatform(type, parent, name);
	}

	/** Delete the platform, the platforms below it and every query of the type written for them. */
	public synchronized void deletePlatform(ObjectType type, Platform p)
	{
		// names are the platforms PlatformsFile reports as deleted. Untyped platform-mode queries
		// for those names go whatever the type; typed queries go only for this type.
		Collection<String> names = platformsFile.deletePlatform(type, p);
		for (Iterator<SqlQuery> it = queries.iterator(); it.hasNext();)
		{
			SqlQuery q = it.next();
			if (names.contains(platformName(q.getPlatform())) && (!q.queryType.isTyped() || type.getPath().equals(q.typePath)))
			{
				it.remove();
			}
		}
		save();
	}

	/** Update the platform; a new name is also given to the type's queries written for it. */
	public synchronized void updatePlatform(ObjectType type, Platform p, String name, String description,
			Collection<String> metricSupport)
	{
		String oldName = p.getName();
		platformsFile.updatePlatform(type, p, name, description, metricSupport);
		// p.getName() is read again after the update, so a rename is seen only when updatePlatform
		// changes p itself.
		if (!oldName.equals(p.getName()))
		{
			List<SqlQuery> renamed = new ArrayList<SqlQuery>();
			for (Iterator<SqlQuery> it = queries.iterator(); it.hasNext();)
			{
				SqlQuery q = it.next();
				// Only queries written for the exact old name match; queries with a null platform
				// stay under the root.
				if (oldName.equals(q.getPlatform()) && (!q.queryType.isTyped() || type.getPath().equals(q.typePath)))
				{
					// Each match is rebuilt with the new platform so that its key changes. It is
					// then passed through put, which merges it into an existing query with the
					// same new key instead of adding a duplicate. Unmerged queries move to the end
					// of the list.
					it.remove();
					SqlQuery r = new SqlQuery(q.getQueryName(), q.getMetricPath(), p.getName(), q.getSchema(), q.getSql(),
							q.getDescription(), q.getRowProcessor());
					r.setProcessors(q.getProcessors());
					r.queryType = q.queryType;
					r.typePath = q.typePath;
					renamed.add(r);
				}
			}
			for (SqlQuery r : renamed)
			{
				put(r);
			}
			save();
		}
	}

	// ------------------------------------------------------------------ edits

	/** Add the query, replacing the content of an existing one with the same identity. */
	private SqlQuery put(SqlQuery q)
	{
		String k = key(q);
		for (SqlQuery existing : queries)
		{
			if (key(existing).equals(k))
			{
				existing.setContent(q);
				return existing;
			}
		}
		queries.add(q);
		return q;
	}

	private static SqlQuery create(QueryType type, String typePath, String name, String metricPath, String platform,
			String schema, String sql, String description, Map<String, LinkedHashMap<Pattern, Pattern>> procs,
			String rowProcessor)
	{
		// The root platform name is stored as null, so a root query and a query with no platform
		// get the same key and the same XML.
		SqlQuery q = new SqlQuery(name, metricPath, PlatformsFile.ROOT_NAME.equals(platform) ? null : platform, schema, sql,
				description, rowProcessor);
		q.setProcessors(procs);
		q.queryType = type;
		q.typePath = type.isTyped() ? typePath : null;
		return q;
	}

	public synchronized SqlQuery addMetricQuery(String typePath, Metric metric, String schema, String platform, String sql,
			Map<String, LinkedHashMap<Pattern, Pattern>> procs, String rowProcessor)
	{
		SqlQuery q = put(create(QueryType.METRICS, typePath, null, metric.getPath(), platform, schema, sql, null, procs,
				rowProcessor));
		save();
		return q;
	}

	/** Add a copy of the query (of another metric, type or module) for the metric. */
	public SqlQuery addMetricQuery(String typePath, Metric metric, SqlQuery copyFrom)
	{
		return addMetricQuery(typePath, metric, copyFrom.getSchema(), copyFrom.getPlatform(), copyFrom.getSql(),
				copyFrom.getProcessors(), copyFrom.getRowProcessor());
	}

	/**
	 * Add a query to a named group: object discovery (DISCOVERIES, with the type), datasource
	 * property discovery (DATASOURCE_PROPS), or platform-mode discovery (PLATFORMS, PROPERTIES;
	 * the name is ignored).
	 */
	public synchronized SqlQuery addDiscoveryQuery(String name, String platform, String schema, String sql,
			Map<String, LinkedHashMap<Pattern, Pattern>> procs, String rowProcessor, QueryType type, String typePath)
	{
		// For the named-group kinds, the group name also goes in as the metric path, and
		// renameGroup keeps the two equal. Platform-mode kinds get neither.
		String group = type == QueryType.DISCOVERIES || type == QueryType.DATASOURCE_PROPS ? name : null;
		SqlQuery q = put(create(type, typePath, group, group, platform, schema, sql, null, procs, rowProcessor));
		save();
		return q;
	}

	public synchronized SqlQuery addIntervalDiscoveryQuery(String schema, String sql,
			Map<String, LinkedHashMap<Pattern, Pattern>> procs)
	{
		SqlQuery q = put(create(QueryType.INTERVALS, null, null, null, null, schema, sql, null, procs, null));
		save();
		return q;
	}

	public synchronized SqlQuery addSummaryTypeQuery(String schema, String sql,
			Map<String, LinkedHashMap<Pattern, Pattern>> procs)
	{
		SqlQuery q = put(create(QueryType.SUMMARY_TYPES, null, null, null, null, schema, sql, null, procs, null));
		save();
		return q;
	}

	/** Add a schema (after the existing ones) with its detection query. */
	public synchronized SqlQuery addSchema(String schema, String sql)
	{
		SqlQuery q = put(create(QueryType.SCHEMAS, null, null, null, null, schema, sql, null, null, null));
		save();
		return q;
	}

	/**
	 * Add the filter of a metric (metric path "" for the type's own filter): the datasource
	 * condition decides whether a datasource supports the metric, the object condition which of
	 * its objects do.
	 */
	public synchronized SqlQuery addFilter(String metricPath, String datasourceCondition, String objectCondition,
			String typePath)
	{
		// The datasource condition goes in the SQL slot and the object condition in the
		// description slot. The path keeps its case here, while key lowercases it.
		SqlQuery q = put(create(QueryType.FILTERS, typePath, null, normalizeFilterPath(metricPath), null, null,
				datasourceCondition, objectCondition, null, null));
		save();
		return q;
	}

	private static String normalizeFilterPath(String metricPath)
	{
		// A null path becomes "", which marks the type's own filter.
		return metricPath == null ? "" : metricPath.startsWith("/") ? metricPath.substring(1) : metricPath;
	}

	public void removeMetricQuery(String typePath, SqlQuery q)
	{
		removeQuery(typePath, q, QueryType.METRICS);
	}

	public synchronized void removeQuery(String typePath, SqlQuery q, QueryType type)
	{
		// Nothing is written when q is not in the list.
		if (queries.remove(q))
		{
			save();
		}
	}

	public void removeQuery(SqlQuery q, QueryType type)
	{
		removeQuery(q.typePath, q, type);
	}

	public void removeIntervalDiscoveryQuery(SqlQuery q)
	{
		removeQuery(null, q, QueryType.INTERVALS);
	}

	public synchronized void removeSummaryTypeQuery(String schema)
	{
		// Every summary-types query whose schema equals the argument is removed; a null argument
		// matches the any-schema ones.
		boolean removed = false;
		for (Iterator<SqlQuery> it = queries.iterator(); it.hasNext();)
		{
			SqlQuery q = it.next();
			if (q.queryType == QueryType.SUMMARY_TYPES && Objects.equals(schema, q.getSchema()))
			{
				it.remove();
				removed = true;
			}
		}
		if (removed)
		{
			save();
		}
	}

	/** Delete the schema and every query written for it. */
	public synchronized void deleteSchema(SqlQuery schemaQuery)
	{
		// Queries of every kind, type and platform written for the schema are removed. A null
		// schema removes only the given query, so any-schema queries stay.
		String schema = schemaQuery.getSchema();
		for (Iterator<SqlQuery> it = queries.iterator(); it.hasNext();)
		{
			SqlQuery q = it.next();
			if (q == schemaQuery || (schema != null && schema.equals(q.getSchema())))
			{
				it.remove();
			}
		}
		save();
	}

	/**
	 * The query is edited in place. Because base holds copies, for a predefined module the edit is
	 * saved as MODIFIED.
	 */
	public synchronized void updateSql(SqlQuery q, String sql)
	{
		q.setSql(sql);
		save();
	}

	public synchronized void updateSqlDesc(SqlQuery q, String description)
	{
		q.setDescription(description);
		save();
	}

	public synchronized void updateRowProcessor(SqlQuery q, String rowProcessor)
	{
		// A blank value is stored as null, so the element is left out of the XML.
		q.setRowProcessor(rowProcessor == null || rowProcessor.trim().isEmpty() ? null : rowProcessor);
		save();
	}

	public synchronized void updateProcessors(SqlQuery q, Map<String, LinkedHashMap<Pattern, Pattern>> procs)
	{
		q.setProcessors(procs);
		save();
	}

	/** Give every query of the group of q the new group name. */
	public synchronized void renameGroup(String typePath, QueryType type, SqlQuery q, String newName)
	{
		// Both the name and the metric path change, and with them the key. For a predefined
		// module, an installed group renamed this way is saved as new queries CREATED and the old
		// ones DELETED.
		String oldName = q.getQueryName();
		for (SqlQuery other : select(type, typePath))
		{
			if (Objects.equals(oldName, other.getQueryName()))
			{
				other.setQueryName(newName);
				other.setMetricPath(newName);
			}
		}
		save();
	}

	public void moveGroupUp(QueryType type, SqlQuery q, String typePath)
	{
		moveGroup(type, q, typePath, -1);
	}

	public void moveGroupDown(QueryType type, SqlQuery q, String typePath)
	{
		moveGroup(type, q, typePath, 1);
	}

	/** Move the whole group of q before the previous group (-1) or after the next one (1). */
	private synchronized void moveGroup(QueryType type, SqlQuery q, String typePath, int direction)
	{
		// Groups are keyed by query name in first-seen order, so all platform and schema variants
		// of a name move together. Example: with names [a, b, c], moving b up gives [b, a, c].
		Map<String, List<SqlQuery>> groups = new LinkedHashMap<String, List<SqlQuery>>();
		for (SqlQuery other : select(type, typePath))
		{
			List<SqlQuery> l = groups.get(other.getQueryName());
			if (l == null)
			{
				l = new ArrayList<SqlQuery>();
				groups.put(other.getQueryName(), l);
			}
			l.add(other);
		}
		List<String> names = new ArrayList<String>(groups.keySet());
		int i = names.indexOf(q.getQueryName());
		int j = i + direction;
		if (i < 0 || j < 0 || j >= names.size())
		{
			return;
		}
		Collections.swap(names, i, j);
		reorder(type, typePath, names, groups);
		save();
	}

	public void moveUp(QueryType type, SqlQuery q, String typePath)
	{
		move(type, q, typePath, -1);
	}

	public void moveDown(QueryType type, SqlQuery q, String typePath)
	{
		move(type, q, typePath, 1);
	}

	/** Move the query one place up (-1) or down (1) among the queries of its kind. */
	private synchronized void move(QueryType type, SqlQuery q, String typePath, int direction)
	{
		// The swap happens in the kind's sublist. reorder then writes the sublist back, with each
		// query as its own one-element group under its key.
		List<SqlQuery> same = select(type, typePath);
		int i = same.indexOf(q);
		int j = i + direction;
		if (i < 0 || j < 0 || j >= same.size())
		{
			return;
		}
		Collections.swap(same, i, j);
		Map<String, List<SqlQuery>> singles = new LinkedHashMap<String, List<SqlQuery>>();
		List<String> order = new ArrayList<String>();
		for (SqlQuery s : same)
		{
			singles.put(key(s), Collections.singletonList(s));
			order.add(key(s));
		}
		reorder(type, typePath, order, singles);
		save();
	}

	/** Put the queries of the kind back into their slots in the new order of the groups. */
	private void reorder(QueryType type, String typePath, List<String> order, Map<String, List<SqlQuery>> groups)
	{
		// The list slots held by this kind keep their positions; only which query sits in each one
		// changes, so interleaved queries of other kinds don't move. Example: in [S1, M1, I1, M2],
		// swapping the metric queries gives [S1, M2, I1, M1].
		List<SqlQuery> sorted = new ArrayList<SqlQuery>();
		for (String name : order)
		{
			sorted.addAll(groups.get(name));
		}
		Iterator<SqlQuery> next = sorted.iterator();
		for (int i = 0; i < queries.size(); i++)
		{
			SqlQuery q = queries.get(i);
			if (q.queryType == type && (!type.isTyped() || Objects.equals(typePath, q.typePath)))
			{
				queries.set(i, next.next());
			}
		}
	}

	/** Keep the queries of a renamed type (and of the types below it) under the new type path. */
	synchronized void renameType(String oldTypePath, String newTypePath)
	{
		// The match works on whole path segments: renaming a/b to x turns a/b into x and a/b/c
		// into x/c, but leaves a/bc alone.
		for (SqlQuery q : queries)
		{
			if (q.typePath != null && (q.typePath.equals(oldTypePath) || q.typePath.startsWith(oldTypePath + "/")))
			{
				q.typePath = newTypePath + q.typePath.substring(oldTypePath.length());
			}
		}
		save();
	}

	/** Drop the queries of a deleted type and of the types below it. */
	synchronized void removeType(String typePath)
	{
		for (Iterator<SqlQuery> it = queries.iterator(); it.hasNext();)
		{
			SqlQuery q = it.next();
			// The same segment match as renameType: removing a/b drops a/b and a/b/c but keeps
			// a/bc.
			if (q.typePath != null && (q.typePath.equals(typePath) || q.typePath.startsWith(typePath + "/")))
			{
				it.remove();
			}
		}
		save();
	}

	// ------------------------------------------------------------------ change tracking

	/** True if the user added the query to a predefined module. */
	public synchronized boolean isUserCreated(SqlQuery q, QueryType type, String typePath)
	{
		// Also false for a query that is no longer in the list.
		return predefined && queries.contains(q) && !base.containsKey(key(q));
	}

	/** True if the query was installed with the predefined module and the user changed it. */
	public synchronized boolean isUserModified(SqlQuery q, QueryType type, String typePath)
	{
		// The lookup is by key, so a query whose identity fields were edited has no installed
		// counterpart and reads as unmodified.
		SqlQuery b = base.get(key(q));
		return predefined && b != null && !b.sameContent(q);
	}

	/** True if any query of the metric was created, changed or deleted by the user. */
	public synchronized boolean isUserModified(String typePath, Metric m)
	{
		return !changes(QueryType.METRICS, typePath, m.getPath()).isEmpty();
	}

	/** True if the filter of the metric was created, changed or deleted by the user. */
	public synchronized boolean isUserModifiedFilter(String typePath, Metric m)
	{
		return !changes(QueryType.FILTERS, typePath, m.getPath()).isEmpty();
	}

	/** True if an installed query of the metric was deleted by the user. */
	synchronized boolean isMetricQueryDeleted(String typePath, Metric m)
	{
		return changes(QueryType.METRICS, typePath, m.getPath()).containsValue(MetricsFile.ChangeType.DELETED);
	}

	/**
	 * Restore the installed content of the query. A query the user created has no installed state
	 * and is removed.
	 */
	public synchronized void revertQuery(String typePath, SqlQuery q, QueryType type)
	{
		// The content comes from base's copy, so the installed state itself is left as it was. For
		// a user-defined module, base is empty and nothing changes, but the file is still written.
		SqlQuery b = base.get(key(q));
		if (b != null)
		{
			q.setContent(b);
		}
		else if (predefined)
		{
			queries.remove(q);
		}
		save();
	}

	/** Restore the installed queries of the metric that the user deleted. */
	synchronized void restoreDeletedMetricQueries(String typePath, Metric m)
	{
		// Restored queries are new copies appended at the end of the list, since the change file
		// does not keep their installed place.
		Set<String> present = new HashSet<String>();
		for (SqlQuery q : queries)
		{
			present.add(key(q));
		}
		boolean restored = false;
		for (Map.Entry<String, SqlQuery> b : base.entrySet())
		{
			SqlQuery q = b.getValue();
			if (q.queryType == QueryType.METRICS && typePath.equals(q.typePath) && samePath(m.getPath(), q.getMetricPath())
					&& !present.contains(b.getKey()))
			{
				queries.add(new SqlQuery(q));
				restored = true;
			}
		}
		if (restored)
		{
			save();
		}
	}

	/** The changes of the type's queries, keyed by a description of the query. Never null. */
	public synchronized Map<String, MetricsFile.ChangeType> getChangeMap(ObjectType type)
	{
		// Keys come from describe, so two changes that read the same collapse into one entry.
		Map<String, MetricsFile.ChangeType> ret = new LinkedHashMap<String, MetricsFile.ChangeType>();
		for (QueryType qt : QueryType.values())
		{
			if (qt.isTyped())
			{
				ret.putAll(changes(qt, type.getPath(), null));
			}
		}
		return ret;
	}

	/** The changes of the kind for the type (and the metric, if given). */
	private Map<String, MetricsFile.ChangeType> changes(QueryType type, String typePath, String metricPath)
	{
		Map<String, MetricsFile.ChangeType> ret = new LinkedHashMap<String, MetricsFile.ChangeType>();
		if (!predefined)
		{
			return ret;
		}
		Set<String> keys = new HashSet<String>();
		// keys collects every current query of the type, other metrics included, before the metric
		// filter. A base query therefore counts as deleted only when its key is gone entirely.
		for (SqlQuery q : select(type, typePath))
		{
			keys.add(key(q));
			if (metricPath != null && !samePath(metricPath, q.getMetricPath()))
			{
				continue;
			}
			SqlQuery b = base.get(key(q));
			if (b == null)
			{
				ret.put(describe(q), MetricsFile.ChangeType.CREATED);
			}
			else if (!b.sameContent(q))
			{
				ret.put(describe(q), MetricsFile.ChangeType.MODIFIED);
			}
		}
		for (Map.Entry<String, SqlQuery> b : base.entrySet())
		{
			SqlQuery q = b.getValue();
			if (q.queryType == type && Objects.equals(typePath, q.typePath) && !keys.contains(b.getKey())
					&& (metricPath == null || samePath(metricPath, q.getMetricPath())))
			{
				ret.put(describe(q), MetricsFile.ChangeType.DELETED);
			}
		}
		return ret;
	}

	/**
	 * Filter paths are stored without the leading slash, so one is added back, and an empty path
	 * stands for the type's own filter.
	 */
	private static String describe(SqlQuery q)
	{
		switch (q.queryType)
		{
		case FILTERS:
			return "filter " + (q.getMetricPath().isEmpty() ? "(type)" : "/" + q.getMetricPath());
		case METRICS:
			return "query " + q.getMetricPath() + " (" + platformName(q.getPlatform()) + ", "
					+ (q.getSchema() == null ? "Any Schema" : q.getSchema()) + ")";
		default:
			return q.queryType.name().toLowerCase() + " " + q;
		}
	}
}
