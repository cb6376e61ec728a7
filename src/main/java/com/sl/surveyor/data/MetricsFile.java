/*
 * Loads, edits and saves a module's metric trees, kept in XML by object-type path. Loading reads
 * the main file; for a predefined module the result is first copied as the installed base, and
 * then the change list is replayed on top of it. Each edit method is synchronized on the instance,
 * finds the live node by path in the type's tree, changes it and calls save. save writes either
 * the whole trees or, for a predefined module, the difference that buildChanges computes between
 * the base and live trees. The change queries and the revert methods compare or copy between those
 * same two sets of trees.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.data.source.Module;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The metric trees of a module, one per object type, in {@value #FILE_NAME}:
 * {@code <metrics><type path="/system"><metric name=".." path=".." ...>...</type></metrics>}, the
 * metric elements nested like the tree (see {@link #buildMetricElement(Metric)}).
 * <p/>
 * For a predefined module the file itself is never written: the user's changes (created, modified
 * and deleted metrics) are kept in {@value #FILE_NAME}.change, which survives a reinstall of the
 * module. A user-defined module writes its changes to the file itself.
 */
public class MetricsFile
{
	/** How a metric of a predefined module differs from its installed definition. */
	public enum ChangeType
	{
		CREATED, MODIFIED, DELETED
	}

	public static final String FILE_NAME = "metrics.xml";
	public static final String CHANGE_FILE_NAME = FILE_NAME + ".change";

	/** The package of the data types named by the data-type attribute. */
	private static final String DATA_PACKAGE = Data.class.getPackage().getName() + ".";

	private final Module module;
	private final File file;
	private final File changeFile;
	private final boolean predefined;

	/** Type path to the root of the type's metric tree. */
	private final Map<String, Metric> trees = new LinkedHashMap<String, Metric>();
	/** The trees as installed (predefined modules only). */
	private final Map<String, Metric> baseTrees = new LinkedHashMap<String, Metric>();

	/** Load the metrics of the module (and the user's changes if it is predefined). */
	public MetricsFile(Module module) throws IOException
	{
		this(module.getDirectory(), module.isPredefined(), module);
	}

	/**
	 * Takes the directory and the flag apart from the module, so the module may be null;
	 * getMetrics then creates no new trees.
	 */
	MetricsFile(File moduleDir, boolean predefined, Module module) throws IOException
	{
		this.module = module;
		this.file = new File(moduleDir, FILE_NAME);
		this.changeFile = new File(moduleDir, CHANGE_FILE_NAME);
		this.predefined = predefined;
		Element root = readXml(file);
		if (root != null)
		{
			trees.putAll(readTrees(root));
		}
		if (predefined)
		{
			for (Map.Entry<String, Metric> e : trees.entrySet())
			{
				// The base is copied before the change list is applied, so it keeps the installed
				// definitions that buildChanges and the revert methods compare against.
				baseTrees.put(e.getKey(), e.getValue().copy(true));
			}
			Element changes = readXml(changeFile);
			if (changes != null)
			{
				applyChanges(trees, changes);
			}
		}
		// Only the roots get the module; every other node reaches it through Metric.getModule
		// walking up the tree.
		for (Metric tree : trees.values())
		{
			tree.setModule(module);
		}
	}

	// ------------------------------------------------------------------ XML

	/** The root element of the XML file, or null if there is no such file. */
	static Element readXml(File file) throws IOException
	{
		// A missing file is not an error: a module without metrics, or a predefined module without
		// changes, simply starts empty.
		if (!file.isFile())
		{
			return null;
		}
		return readXml(Files.readAllBytes(file.toPath()), file.toString());
	}

	static Element readXml(byte[] bytes, String what) throws IOException
	{
		try
		{
			return new SAXBuilder().build(new ByteArrayInputStream(bytes)).getRootElement();
		}
		catch (JDOMException e)
		{
			// JDOM's parse error becomes an IOException naming the file or entry, so callers
			// handle a single exception type.
			throw new IOException("Invalid XML in " + what + ": " + e.getMessage(), e);
		}
	}

	static byte[] toBytes(Element root) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
		return out.toByteArray();
	}

	/** Write the file through a temporary file, so that a failure leaves the old file intact. */
	static void writeXml(File file, Element root) throws IOException
	{
		File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
		// FileOutputStream truncates, so a .tmp file left behind by an earlier failed write is
		// overwritten.
		try (OutputStream out = new FileOutputStream(tmp))
		{
			out.write(toBytes(root));
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@SuppressWarnings("unchecked")
	static List<Element> children(Element e, String name)
	{
		// The children are copied into a new list so callers can sort it (as applyChanges does)
		// without touching the element's own child list.
		return new ArrayList<Element>(e.getChildren(name));
	}

	/**
	 * The element of a metric (without its children): the attribute path, and for a metric with a
	 * data type display-name, units, data-type (the simple class name), cacheable,
	 * interval-dependent and group; description when there is one.
	 */
	public static Element buildMetricElement(Metric m)
	{
		Element e = new Element("metric").setAttribute("path", m.getPath());
		if (m.getDescription() != null)
		{
			e.setAttribute("description", m.getDescription());
		}
		// A folder is written with path and description only; readContent sees no data-type
		// attribute and turns it back into a folder.
		if (!m.isFolder())
		{
			e.setAttribute("display-name", m.getDisplayName());
			if (m.getUnits() != null)
			{
				e.setAttribute("units", m.getUnits());
			}
			// Only the simple name is stored, and dataType() looks it up in Data's package, so a
			// data type must be in that package to be read back.
			e.setAttribute("data-type", m.getDataType().getSimpleName());
			e.setAttribute("cacheable", String.valueOf(m.isCacheable()));
			e.setAttribute("interval-dependent", String.valueOf(m.isIntervalDependent()));
			if (m.getMetricGroup() != null)
			{
				e.setAttribute("group", m.getMetricGroup());
			}
		}
		return e;
	}

	/** The element of the metric with its name and the elements of its descendants. */
	static Element buildTreeElement(Metric m)
	{
		// Only the full tree form adds the name attribute; change entries built by
		// buildMetricElement alone carry just the path, and nameOf falls back to the path's last
		// segment.
		Element e = buildMetricElement(m).setAttribute("name", m.getName());
		for (Metric child : m)
		{
			e.addContent(buildTreeElement(child));
		}
		return e;
	}

	/** Set the definition of the metric from the attributes of its element. */
	static void readContent(Element e, Metric m) throws IOException
	{
		m.setDescription(e.getAttributeValue("description"));
		String type = e.getAttributeValue("data-type");
		if (type == null)
		{
			// Without a data type the node becomes a folder, and its display name, units, group
			// and flags are left as they were.
			m.setDataType(null);
			return;
		}
		m.setDataType(dataType(type));
		m.setDisplayName(e.getAttributeValue("display-name"));
		m.setUnits(e.getAttributeValue("units"));
		m.setMetricGroup(e.getAttributeValue("group"));
		// Any value except the exact string "false", including a missing attribute, gives true.
		m.setCacheable(!"false".equals(e.getAttributeValue("cacheable")));
		m.setIntervalDependent(!"false".equals(e.getAttributeValue("interval-dependent")));
	}

	private static Class<? extends Data> dataType(String simpleName) throws IOException
	{
		try
		{
			// asSubclass rejects a class in that package that is not a Data, which ends in the
			// same IOException.
			return Class.forName(DATA_PACKAGE + simpleName).asSubclass(Data.class);
		}
		catch (ClassNotFoundException | ClassCastException e)
		{
			throw new IOException("Unknown metric data type " + simpleName, e);
		}
	}

	/** The metric trees of a {@code <metrics>} element, by type path. */
	static Map<String, Metric> readTrees(Element root) throws IOException
	{
		Map<String, Metric> ret = new LinkedHashMap<String, Metric>();
		for (Element typeElem : children(root, "type"))
		{
			// Each type gets an unnamed root; the metric elements under the type element become
			// its children, and their children in turn.
			Metric tree = new Metric("");
			readMetrics(typeElem, tree);
			// A repeated type path replaces the earlier tree in the map but keeps the first one's
			// position.
			ret.put(typeElem.getAttributeValue("path"), tree);
		}
		return ret;
	}

	private static void readMetrics(Element parentElem, Metric parent) throws IOException
	{
		for (Element e : children(parentElem, "metric"))
		{
			Metric m = new Metric(nameOf(e), parent);
			readContent(e, m);
			readMetrics(e, m);
		}
	}

	private static String nameOf(Element e)
	{
		String name = e.getAttributeValue("name");
		if (name == null)
		{
			String path = e.getAttributeValue("path");
			// E.g. the path /cpu/load gives load; a path without a slash is used whole.
			name = path.substring(path.lastIndexOf('/') + 1);
		}
		return name;
	}

	/** The {@code <metrics>} element of the trees. */
	static Element buildTrees(Map<String, Metric> trees)
	{
		Element root = new Element("metrics");
		for (Map.Entry<String, Metric> e : trees.entrySet())
		{
			Element typeElem = new Element("type").setAttribute("path", e.getKey());
			// The unnamed root itself is not written: its children go straight under the type
			// element, matching how readTrees rebuilds the root.
			for (Metric child : e.getValue())
			{
				typeElem.addContent(buildTreeElement(child));
			}
			root.addContent(typeElem);
		}
		return root;
	}

	/** Apply a {@code <metric-changes>} list to the trees. Parents are handled before their children. */
	static void applyChanges(Map<String, Metric> trees, Element changes) throws IOException
	{
		List<Element> entries = children(changes, "metric");
		// Sorting by path string puts a parent before its children, because a prefix sorts before
		// any longer string that starts with it (e.g. /a before /a/b), so a recreated parent
		// exists when its children come.
		Collections.sort(entries, (a, b) -> a.getAttributeValue("path").compareTo(b.getAttributeValue("path")));
		for (Element e : entries)
		{
			String typePath = e.getAttributeValue("type");
			Metric tree = trees.get(typePath);
			// A change for a type missing from the installed file gets a new empty tree, so
			// user-created metrics of new types are kept.
			if (tree == null)
			{
				tree = new Metric("");
				trees.put(typePath, tree);
			}
			String path = e.getAttributeValue("path");
			Metric m = tree.getByPath(path);
			// A deletion removes the whole subtree; a deleted path that is not in the tree is
			// ignored.
			if (ChangeType.DELETED.name().equals(e.getAttributeValue("change")))
			{
				if (m != null && !m.isRoot())
				{
					m.getParent().remove(m);
				}
				continue;
			}
			if (m == null)
			{
				Metric parent = tree.getByPath(parentPath(path));
				// If the parent is not in the tree, e.g. because an earlier entry deleted it, the
				// entry is skipped.
				if (parent == null)
				{
					continue;
				}
				// An entry whose metric is not in the installed tree is created here, whether it
				// is marked CREATED or MODIFIED.
				m = new Metric(path.substring(path.lastIndexOf('/') + 1), parent);
			}
			readContent(e, m);
		}
	}

	private static String parentPath(String path)
	{
		int slash = path.lastIndexOf('/');
		// E.g. /a/b gives /a, while /a or a path without a slash gives the root path /.
		return slash <= 0 ? "/" : path.substring(0, slash);
	}

	/** The {@code <metric-changes>} list that turns the base trees into the trees. */
	static Element buildChanges(Map<String, Metric> baseTrees, Map<String, Metric> trees)
	{
		Element root = new Element("metric-changes");
		// Type paths from both maps are visited, live ones first, so types the user removed still
		// produce DELETED entries.
		Collection<String> typePaths = new ArrayList<String>(trees.keySet());
		for (String t : baseTrees.keySet())
		{
			if (!typePaths.contains(t))
			{
				typePaths.add(t);
			}
		}
		for (String typePath : typePaths)
		{
			for (Map.Entry<String, ChangeType> c : changes(baseTrees.get(typePath), trees.get(typePath)).entrySet())
			{
				Element e;
				if (c.getValue() == ChangeType.DELETED)
				{
					// A deletion needs only its path; other changes carry the full current
					// definition so that applyChanges can rebuild the metric with readContent.
					e = new Element("metric").setAttribute("path", c.getKey());
				}
				else
				{
					e = buildMetricElement(trees.get(typePath).getByPath(c.getKey()));
				}
				root.addContent(e.setAttribute("type", typePath).setAttribute("change", c.getValue().name()));
			}
		}
		return root;
	}

	/** Metric path to change from the base tree to the tree, in path order. */
	private static Map<String, ChangeType> changes(Metric base, Metric tree)
	{
		Map<String, ChangeType> ret = new LinkedHashMap<String, ChangeType>();
		if (tree != null)
		{
			// Live nodes missing from the base are CREATED and those with a different definition
			// are MODIFIED; the root is skipped because it has no definition of its own.
			for (Metric m : sorted(tree.getAllNodes()))
			{
				if (m.isRoot())
				{
					continue;
				}
				Metric b = base == null ? null : base.getByPath(m.getPath());
				if (b == null)
				{
					ret.put(m.getPath(), ChangeType.CREATED);
				}
				else if (!sameDefinition(m, b))
				{
					ret.put(m.getPath(), ChangeType.MODIFIED);
				}
			}
		}
		if (base != null)
		{
			for (Metric b : sorted(base.getAllNodes()))
			{
				// Every base node absent from the live tree is DELETED, children included; e.g.
				// deleting /a with child /a/b records both, and applyChanges then finds /a/b
				// already gone.
				if (!b.isRoot() && (tree == null || tree.getByPath(b.getPath()) == null))
				{
					ret.put(b.getPath(), ChangeType.DELETED);
				}
			}
		}
		return ret;
	}

	private static List<Metric> sorted(Collection<Metric> nodes)
	{
		List<Metric> ret = new ArrayList<Metric>(nodes);
		Collections.sort(ret);
		return ret;
	}

	static boolean sameDefinition(Metric a, Metric b)
	{
		// Folders compare only description and data type, because the other fields matter only for
		// metrics, matching what buildMetricElement writes.
		return Objects.equals(a.getDescription(), b.getDescription()) && Objects.equals(a.getDataType(), b.getDataType())
				&& (a.isFolder() || (Objects.equals(a.getDisplayName(), b.getDisplayName()) && Objects.equals(a.getUnits(), b.getUnits())
						&& Objects.equals(a.getMetricGroup(), b.getMetricGroup()) && a.isCacheable() == b.isCacheable()
						&& a.isIntervalDependent() == b.isIntervalDependent()));
	}

	/** Copy the definition (not the name) of the source into the target. */
	static void copyDefinition(Metric source, Metric target)
	{
		target.setDescription(source.getDescription());
		target.setDataType(source.getDataType());
		// getDisplayName falls back to the name, so a source without a display name gives the
		// target its own name as an explicit display name.
		target.setDisplayName(source.getDisplayName());
		target.setUnits(source.getUnits());
		target.setMetricGroup(source.getMetricGroup());
		target.setCacheable(source.isCacheable());
		target.setIntervalDependent(source.isIntervalDependent());
	}

	private synchronized void save()
	{
		try
		{
			if (predefined)
			{
				writeXml(changeFile, buildChanges(baseTrees, trees));
			}
			else
			{
				writeXml(file, buildTrees(trees));
			}
		}
		catch (IOException e)
		{
			// The IOException is rethrown unchecked, so the public edit methods declare no checked
			// exception; the in-memory change has already been made when this happens.
			throw new IllegalStateException("Could not save the metrics of " + file.getParentFile().getName(), e);
		}
	}

	// ------------------------------------------------------------------ access and edits

	/**
	 * The root of the type's metric tree. A type of the module's hierarchy that has no metrics yet
	 * gets an empty tree; null for a type the module does not have.
	 */
	public synchronized Metric getMetrics(ObjectType type)
	{
		Metric tree = trees.get(type.getPath());
		if (tree == null)
		{
			// A new tree is created only for a type that is in the module's object hierarchy;
			// without a module or hierarchy nothing is created.
			if (module == null || module.getObjectHierarchy() == null || module.getObjectHierarchy().getByPath(type.getPath()) == null)
			{
				return null;
			}
			tree = new Metric("");
			tree.setModule(module);
			trees.put(type.getPath(), tree);
		}
		// The object type is attached on first access, and renameType clears it so that the next
		// lookup attaches the renamed type.
		if (tree.getObjectType() == null)
		{
			tree.setObjectType(type);
		}
		return tree;
	}

	private Metric tree(ObjectType type)
	{
		Metric tree = getMetrics(type);
		if (tree == null)
		{
			throw new IllegalArgumentException("The module has no object type " + type.getPath());
		}
		return tree;
	}

	/** Create a folder under the parent (the root if null); the caller gives it a data type if wanted. */
	public synchronized Metric createMetric(ObjectType type, Metric parent, String name)
	{
		// The caller's parent may be a copy, so it is looked up by path in the live tree to make
		// the new node join that tree.
		Metric p = parent == null ? tree(type) : tree(type).getByPath(parent.getPath());
		Metric ret = new Metric(name, p);
		save();
		return ret;
	}

	/** Create a metric under the parent with the name and definition of the template (not its descendants). */
	public synchronized Metric createMetric(ObjectType type, Metric parent, Metric template)
	{
		Metric p = parent == null ? tree(type) : tree(type).getByPath(parent.getPath());
		Metric ret = template.copy(false);
		// Module and object type are cleared so the new node gets them from this tree's root
		// instead of the template's.
		ret.setModule(null);
		ret.setObjectType(null);
		p.add(ret);
		save();
		return ret;
	}

	/** Give the metric the name and definition of newInfo. */
	public synchronized void updateMetric(ObjectType type, Metric existing, Metric newInfo)
	{
		Metric m = tree(type).getByPath(existing.getPath());
		if (m == null)
		{
			throw new IllegalArgumentException("No metric " + existing.getPath() + " for " + type.getPath());
		}
		// updateState changes the live node in place, so existing references to it see the new
		// definition.
		m.updateState(newInfo);
		save();
	}

	/** Delete the metric and the metrics below it. */
	public synchronized void deleteMetric(ObjectType type, Metric metric)
	{
		Metric m = tree(type).getByPath(metric.getPath());
		if (m != null && !m.isRoot())
		{
			m.getParent().remove(m);
			save();
		}
	}

	/** Keep the metrics of a renamed type (and of the types below it) under the new type path. */
	public synchronized void renameType(String oldTypePath, String newTypePath)
	{
		// Iterates over a copy of the keys because entries are removed and added during the loop;
		// e.g. renaming /a to /b moves /a/x to /b/x but leaves /ab alone, thanks to the added
		// slash.
		for (String typePath : new ArrayList<String>(trees.keySet()))
		{
			if (typePath.equals(oldTypePath) || typePath.startsWith(oldTypePath + "/"))
			{
				Metric tree = trees.remove(typePath);
				tree.setObjectType(null);
				trees.put(newTypePath + typePath.substring(oldTypePath.length()), tree);
			}
		}
		save();
	}

	/** Drop the metrics of a deleted type and of the types below it. */
	public synchronized void removeType(String typePath)
	{
		// For a predefined module the base trees still hold the dropped types, so the next save
		// writes their installed metrics as DELETED entries.
		trees.keySet().removeIf(t -> t.equals(typePath) || t.startsWith(typePath + "/"));
		save();
	}

	/** The changed metrics of the type, by path. Never null (empty for a user-defined module). */
	public synchronized Map<String, ChangeType> getChangeMap(ObjectType type)
	{
		return typeChanges(type.getPath());
	}

	private Map<String, ChangeType> typeChanges(String typePath)
	{
		if (!predefined)
		{
			// A user-defined module has no base trees, so it never reports changes.
			return new LinkedHashMap<String, ChangeType>();
		}
		// The map is computed afresh from both trees on every call.
		return changes(baseTrees.get(typePath), trees.get(typePath));
	}

	/** True if the metric was installed with the predefined module and the user changed its definition. */
	public synchronized boolean isUserModified(String typePath, Metric m)
	{
		return typeChanges(typePath).get(m.getPath()) == ChangeType.MODIFIED;
	}

	/** True if the user added the metric to a predefined module. */
	public synchronized boolean isUserCreated(String typePath, Metric m)
	{
		return typeChanges(typePath).get(m.getPath()) == ChangeType.CREATED;
	}

	/** The paths of the user-created metrics at or below the metric, in path order. */
	public synchronized List<String> getUserCreatedMetrics(String typePath, Metric under)
	{
		return pathsUnder(typePath, under, ChangeType.CREATED);
	}

	/** The paths of the installed metrics at or below the metric that the user deleted, in path order. */
	public synchronized List<String> getUserDeletedMetrics(String typePath, Metric under)
	{
		return pathsUnder(typePath, under, ChangeType.DELETED);
	}

	private List<String> pathsUnder(String typePath, Metric under, ChangeType change)
	{
		// The trailing slash keeps /a from matching /ab; a path that already ends in a slash is
		// used as it is.
		String prefix = under.getPath().endsWith("/") ? under.getPath() : under.getPath() + "/";
		List<String> ret = new ArrayList<String>();
		for (Map.Entry<String, ChangeType> e : typeChanges(typePath).entrySet())
		{
			if (e.getValue() == change && (e.getKey().equals(under.getPath()) || e.getKey().startsWith(prefix)))
			{
				ret.add(e.getKey());
			}
		}
		return ret;
	}

	/** Restore the installed definition of the metric in place; nothing happens if it has none. */
	public synchronized void revertMetric(String typePath, Metric metric)
	{
		Metric base = baseTrees.get(typePath);
		Metric b = base == null ? null : base.getByPath(metric.getPath());
		Metric tree = trees.get(typePath);
		Metric m = tree == null ? null : tree.getByPath(metric.getPath());
		if (b == null || m == null)
		{
			return;
		}
		copyDefinition(b, m);
		// When the caller passes a copy rather than the live node, the copy is reverted too so the
		// caller sees the installed definition.
		if (m != metric)
		{
			copyDefinition(b, metric);
		}
		save();
	}

	/**
	 * Restore an installed metric that the user deleted (and its deleted ancestors), without its
	 * descendants. Returns the metric, or null if the path was never installed.
	 */
	public synchronized Metric revertUserDeletedMetric(String typePath, String metricPath)
	{
		Metric base = baseTrees.get(typePath);
		Metric b = base == null ? null : base.getByPath(metricPath);
		if (b == null)
		{
			return null;
		}
		// A type whose whole tree was removed gets a new empty root so that the metric can be put
		// back.
		Metric tree = trees.get(typePath);
		if (tree == null)
		{
			tree = new Metric("");
			tree.setModule(module);
			trees.put(typePath, tree);
		}
		Metric ret = restore(tree, b);
		save();
		return ret;
	}

	private static Metric restore(Metric tree, Metric baseNode)
	{
		// Works upward until a node with the same path exists in the live tree, then recreates the
		// missing nodes downward with their installed definitions; e.g. restoring /a/b when /a is
		// also gone first recreates /a, then /a/b under it.
		Metric m = tree.getByPath(baseNode.getPath());
		if (m != null)
		{
			return m;
		}
		Metric parent = restore(tree, baseNode.getParent());
		m = new Metric(baseNode.getName(), parent);
		copyDefinition(baseNode, m);
		return m;
	}
}
