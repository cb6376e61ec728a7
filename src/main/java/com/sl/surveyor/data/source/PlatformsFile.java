/*
 * Loads a module's platform trees from XML into memory, one tree per object-type path, and writes
 * every edit straight back to disk. The constructor runs load(), which builds the trees from the
 * module file and, for a predefined module, copies them into baseTrees before replaying the change
 * file on top. Every mutator changes the live tree under the object's lock and ends with save().
 * save() either rewrites the module file through toXml() or, for a predefined module, writes only
 * the difference that changes() computes between the live trees and baseTrees. Changes are
 * therefore never kept as state; they are derived by comparison each time they are needed.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.MetricsFile;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * The platform trees of a module, one per object type, in {@value #FILE_NAME}. Every tree has
 * the root "all". A platform carries a description and its metric-support list (the platforms
 * whose queries it inherits, in order; empty means its parent).
 * <p/>
 * For a predefined module the file itself is never written: the user's changes are kept in
 * {@value #FILE_NAME}.change (created, modified and deleted platforms), which survives a
 * reinstall of the module. A user-defined module writes its changes to the file itself.
 */
public class PlatformsFile
{
	private static final Logger logger = Logger.getLogger(PlatformsFile.class);

	public static final String FILE_NAME = "platforms.xml";
	public static final String ROOT_NAME = "all";

	/**
	 * The module directory's name, set on each new root by newRoot.
	 */
	private final String moduleName;
	private final File file;
	private final File changeFile;
	/**
	 * Fixed for the life of the object, it decides where save() writes and whether baseTrees and
	 * change tracking are used at all.
	 */
	private final boolean predefined;

	/** Type path to the root of the type's platform tree. */
	private final Map<String, Platform> trees = new LinkedHashMap<String, Platform>();
	/** The trees as installed (predefined modules only). */
	private final Map<String, Platform> baseTrees = new LinkedHashMap<String, Platform>();

	/**
	 * Both files are read here, so an IOException from either means no object is created. The
	 * change file sits next to the module file with the suffix ".change".
	 */
	PlatformsFile(File moduleDir, boolean predefined) throws IOException
	{
		this.moduleName = moduleDir.getName();
		this.file = new File(moduleDir, FILE_NAME);
		this.changeFile = new File(moduleDir, FILE_NAME + ".change");
		this.predefined = predefined;
		load();
	}

	private void load() throws IOException
	{
		// A null result leaves trees empty; getPlatforms then creates roots on demand.
		Element root = Module.readXml(file);
		if (root != null)
		{
			for (Element typeElem : children(root, "type"))
			{
				// The type element itself carries the root's description and inherit list, and its
				// platform children become the tree below the root.
				Platform tree = newRoot();
				readContent(typeElem, tree);
				readPlatforms(typeElem, tree);
				// A repeated type path replaces the tree read earlier for it.
				trees.put(typeElem.getAttributeValue("path"), tree);
			}
		}
		// A user-defined module has no baseline, so baseTrees stays empty and changes() reports
		// nothing for it.
		if (!predefined)
		{
			return;
		}
		for (Map.Entry<String, Platform> e : trees.entrySet())
		{
			// The copy is taken before the change file is applied, so baseTrees holds the
			// installed state that changes() and revertPlatform compare against.
			baseTrees.put(e.getKey(), e.getValue().copy(true));
		}
		Element changes = Module.readXml(changeFile);
		if (changes == null)
		{
			return;
		}
		// Parents come before their children in path order.
		List<Element> entries = children(changes, "platform");
		// Plain string order puts a prefix first, so "/db" sorts before "/db/oracle" and a created
		// child finds its created parent already in the tree.
		Collections.sort(entries, new Comparator<Element>()
		{
			@Override
			public int compare(Element o1, Element o2)
			{
				return o1.getAttributeValue("path").compareTo(o2.getAttributeValue("path"));
			}
		});
		for (Element e : entries)
		{
			// getPlatforms(String) creates an empty root for a type that is not in the module
			// file, so changes for such a type still have a tree to land in.
			Platform tree = getPlatforms(e.getAttributeValue("type"));
			String path = e.getAttributeValue("path");
			Platform p = tree.getByPath(path);
			String change = e.getAttributeValue("change");
			// A deletion detaches the whole subtree. A path that is already gone, or that is the
			// root, is skipped.
			if ("DELETED".equals(change))
			{
				if (p != null && !p.isRoot())
				{
					p.getParent().remove(p);
				}
				continue;
			}
			// A path missing from the installed tree is a user-created platform, attached under
			// its parent path. For "/db/oracle" the last slash is at 3, giving parent "/db" and
			// name "oracle"; for "/db" the slash is at 0, so the parent is the root "/".
			if (p == null)
			{
				int slash = path.lastIndexOf('/');
				Platform parent = tree.getByPath(slash <= 0 ? "/" : path.substring(0, slash));
				if (parent == null)
				{
					// An orphan entry is logged and skipped; it does not fail the whole load.
					logger.warn(changeFile + ": no parent for platform " + path);
					continue;
				}
				p = new Platform(path.substring(slash + 1), parent);
			}
			// Created and modified entries both carry the full description and inherit list, which
			// replace the platform's current ones.
			readContent(e, p);
		}
	}

	/**
	 * Recurses depth-first. The Platform constructor that takes a parent is what links each node
	 * into the tree.
	 */
	private static void readPlatforms(Element parentElem, Platform parent)
	{
		for (Element e : children(parentElem, "platform"))
		{
			Platform p = new Platform(e.getAttributeValue("name"), parent);
			readContent(e, p);
			readPlatforms(e, p);
		}
	}

	private static void readContent(Element e, Platform p)
	{
		// getChildText yields null when there is no description element. The support list keeps
		// the file order of the inherit elements.
		p.setDescription(e.getChildText("description"));
		List<String> support = new ArrayList<String>();
		for (Element s : children(e, "inherit"))
		{
			support.add(s.getAttributeValue("name"));
		}
		p.setMetricSupport(support);
	}

	/**
	 * The inverse of readContent: a null description writes no element, so reading it back gives
	 * null again. Returns e so that calls can be chained.
	 */
	private static Element writeContent(Element e, Platform p)
	{
		if (p.getDescription() != null)
		{
			e.addContent(new Element("description").setText(p.getDescription()));
		}
		for (String name : p.getMetricSupport())
		{
			e.addContent(new Element("inherit").setAttribute("name", name));
		}
		return e;
	}

	/**
	 * Writes the subtree below and including p. The root is never written this way, because toXml
	 * puts the root's content on the type element.
	 */
	private static Element writePlatform(Platform p)
	{
		Element e = writeContent(new Element("platform").setAttribute("name", p.getName()), p);
		for (Platform child : p.getChildren())
		{
			e.addContent(writePlatform(child));
		}
		return e;
	}

	@SuppressWarnings("unchecked")
	private static List<Element> children(Element e, String name)
	{
		// Copies the child list JDOM returns, so load can sort the result without reordering the
		// document.
		return new ArrayList<Element>(e.getChildren(name));
	}

	/**
	 * Every mutator calls this while holding the lock. It is synchronized itself so that no other
	 * call can change the trees while they are being serialized.
	 */
	private synchronized void save()
	{
		try
		{
			if (!predefined)
			{
				// A user-defined module rewrites its whole file from the live trees.
				Module.writeXml(file, toXml());
				return;
			}
			Element root = new Element("platform-changes");
			for (String typePath : trees.keySet())
			{
				for (Map.Entry<String, MetricsFile.ChangeType> c : changes(typePath).entrySet())
				{
					// Each entry is tagged with its type path so load can route it to the right
					// tree.
					Element e = new Element("platform").setAttribute("type", typePath).setAttribute("path", c.getKey())
							.setAttribute("change", c.getValue().name());
					// A deleted platform has no live node to read, so its entry holds only the
					// type, the path and the change.
					if (c.getValue() != MetricsFile.ChangeType.DELETED)
					{
						writeContent(e, trees.get(typePath).getByPath(c.getKey()));
					}
					root.addContent(e);
				}
			}
			Module.writeXml(changeFile, root);
		}
		catch (IOException e)
		{
			// The IOException becomes unchecked, so mutators declare no checked exception. The
			// in-memory change has already been made when this is thrown.
			throw new IllegalStateException("Could not save the platforms of " + file.getParentFile().getName(), e);
		}
	}

	/** The platforms in effect, in the format of the file itself. */
	synchronized Element toXml()
	{
		Element root = new Element("platforms");
		for (Map.Entry<String, Platform> e : trees.entrySet())
		{
			// The root's content goes on the type element itself, mirroring how load reads it
			// back.
			Element typeElem = writeContent(new Element("type").setAttribute("path", e.getKey()), e.getValue());
			for (Platform child : e.getValue().getChildren())
			{
				typeElem.addContent(writePlatform(child));
			}
			root.addContent(typeElem);
		}
		return root;
	}

	/** Platform path to change, for one type (empty for a user-defined module). */
	private Map<String, MetricsFile.ChangeType> changes(String typePath)
	{
		// The difference is recomputed on every call and kept in order: CREATED and MODIFIED
		// entries in sorted live-tree order, then DELETED entries in sorted base order. For
		// example, base {/a, /b} and live {/a with a new description, /c} give {/a: MODIFIED, /c:
		// CREATED, /b: DELETED}.
		Map<String, MetricsFile.ChangeType> ret = new LinkedHashMap<String, MetricsFile.ChangeType>();
		if (!predefined)
		{
			return ret;
		}
		Platform tree = trees.get(typePath);
		Platform base = baseTrees.get(typePath);
		if (tree != null)
		{
			for (Platform p : sorted(tree.getAllNodes()))
			{
				Platform b = base == null ? null : base.getByPath(p.getPath());
				if (b == null)
				{
					ret.put(p.getPath(), MetricsFile.ChangeType.CREATED);
				}
				else if (!sameContent(p, b))
				{
					ret.put(p.getPath(), MetricsFile.ChangeType.MODIFIED);
				}
			}
		}
		if (base != null)
		{
			for (Platform b : sorted(base.getAllNodes()))
			{
				// Every node below a deleted node is reported DELETED as well, because none of
				// them is found in the live tree.
				if (tree == null || tree.getByPath(b.getPath()) == null)
				{
					ret.put(b.getPath(), MetricsFile.ChangeType.DELETED);
				}
			}
		}
		return ret;
	}

	private static List<Platform> sorted(Collection<Platform> nodes)
	{
		// Uses Platform's natural ordering, on a copy so the given collection keeps its order.
		List<Platform> ret = new ArrayList<Platform>(nodes);
		Collections.sort(ret);
		return ret;
	}

	private static boolean sameContent(Platform p, Platform b)
	{
		// Description (compared null-aware) and metric support must both match for a platform to
		// count as unchanged.
		return Objects.equals(p.getDescription(), b.getDescription()) && p.getMetricSupport().equals(b.getMetricSupport());
	}

	/** The root ("all") of the type's platform tree. */
	public Platform getPlatforms(ObjectType type)
	{
		return getPlatforms(type.getPath());
	}

	synchronized Platform getPlatforms(String typePath)
	{
		// Never returns null. An unknown type gets a fresh empty root that is kept in trees, but
		// nothing is saved until a later mutator runs.
		Platform tree = trees.get(typePath);
		if (tree == null)
		{
			tree = newRoot();
			trees.put(typePath, tree);
		}
		return tree;
	}

	/** A new root ("all"), which knows the module. */
	private Platform newRoot()
	{
		Platform root = new Platform(ROOT_NAME);
		root.setModuleName(moduleName);
		return root;
	}

	/** The changed platforms of the type, by path. Never null. */
	public synchronized Map<String, MetricsFile.ChangeType> getChangeMap(ObjectType type)
	{
		// Returns a new map on each call, so edits to it never reach the file.
		return changes(type.getPath());
	}

	/** True if the platform was installed with the predefined module and the user changed it. */
	public synchronized boolean isUserModified(ObjectType type, Platform p)
	{
		// Gives false for a user-created or unchanged platform, and for every platform of a
		// user-defined module, whose change map is always empty.
		return changes(type.getPath()).get(p.getPath()) == MetricsFile.ChangeType.MODIFIED;
	}

	/** True if the user added the platform to a predefined module. */
	synchronized boolean isUserCreated(ObjectType type, Platform p)
	{
		return changes(type.getPath()).get(p.getPath()) == MetricsFile.ChangeType.CREATED;
	}

	/**
	 * Restore the installed description and metric support of the platform. A platform the user
	 * created has no installed state and is removed.
	 */
	public synchronized void revertPlatform(ObjectType type, Platform p)
	{
		// Only the content is restored: children the user added below p stay in place, while a
		// user-created platform is removed together with its subtree. In a user-defined module
		// there is no base, so only save() runs.
		Platform base = baseTrees.get(type.getPath());
		Platform b = base == null ? null : base.getByPath(p.getPath());
		if (b != null)
		{
			p.setDescription(b.getDescription());
			p.setMetricSupport(b.getMetricSupport());
		}
		else if (predefined && !p.isRoot())
		{
			p.getParent().remove(p);
		}
		save();
	}

	public synchronized void updatePlatform(ObjectType type, Platform p, String name, String description,
			Collection<String> metricSupport)
	{
		// The root keeps its name. Renaming to the current name skips the sibling check, which
		// would otherwise find p itself.
		if (!p.isRoot() && !Objects.equals(name, p.getName()))
		{
			if (p.getParent().get(name) != null)
			{
				throw new IllegalArgumentException("Platform " + p.getParent().getPath() + " already has a child named " + name);
			}
			p.setName(name);
		}
		p.setDescription(description);
		// A null list is stored as empty, which means the platform inherits from its parent.
		p.setMetricSupport(metricSupport == null ? Collections.<String>emptyList() : metricSupport);
		save();
	}

	/** Keep the platforms of a renamed type (and of the types below it) under the new type path. */
	synchronized void renameType(String oldTypePath, String newTypePath)
	{
		// Loops over a copy of the keys because the loop removes and adds entries. With old
		// "/sys/db" and new "/sys/store", "/sys/db/table" becomes "/sys/store/table", while
		// "/sys/dbx" is left alone because of the added slash.
		for (String typePath : new ArrayList<String>(trees.keySet()))
		{
			if (typePath.equals(oldTypePath) || typePath.startsWith(oldTypePath + "/"))
			{
				trees.put(newTypePath + typePath.substring(oldTypePath.length()), trees.remove(typePath));
			}
		}
		save();
	}

	/** Drop the platforms of a deleted type and of the types below it. */
	synchronized void removeType(String typePath)
	{
		// The "/" suffix keeps types that share a prefix, such as "/a" and "/ab", apart. baseTrees
		// is not touched.
		trees.keySet().removeIf(t -> t.equals(typePath) || t.startsWith(typePath + "/"));
		save();
	}

	synchronized Platform createPlatform(ObjectType type, Platform parent, String name)
	{
		// getPlatforms creates the type's root if needed, and a null parent attaches the new
		// platform directly under that root.
		Platform tree = getPlatforms(type);
		Platform p = new Platform(name, parent == null ? tree : parent);
		save();
		return p;
	}

	/** Remove the platform and the platforms below it; returns the names of all removed platforms. */
	synchronized Collection<String> deletePlatform(ObjectType type, Platform p)
	{
		List<String> names = new ArrayList<String>();
		// The names are collected before the subtree is detached, while getAllNodes can still walk
		// it.
		for (Platform removed : p.getAllNodes())
		{
			names.add(removed.getName());
		}
		if (!p.isRoot())
		{
			p.getParent().remove(p);
		}
		save();
		return names;
	}
}
