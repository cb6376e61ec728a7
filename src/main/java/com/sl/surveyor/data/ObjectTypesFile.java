/*
 * Loads a module's type hierarchy and keeps it in step with disk. Every edit method resolves the
 * caller's node to this file's node by path, changes it in memory, then calls save. For a
 * predefined module, save and the change queries diff the hierarchy against base, the deep copy
 * taken before the user's changes were replayed. Edits and saves are synchronized on the instance.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.data.source.Module;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jdom.Element;

/**
 * The object-type hierarchy of a module, in {@value #FILE_NAME}:
 * {@code <object-types><type name="system" description=".." icon="x.png" persistent="true" visible="true">
 * <type name="instance" .../></type></object-types>}.
 * <p/>
 * For a predefined module the file itself is never written: the user's changes (created, modified
 * and deleted types) are kept in {@value #FILE_NAME}.change. A user-defined module writes its
 * changes to the file itself.
 */
public class ObjectTypesFile
{
	public static final String FILE_NAME = "object-types.xml";
	public static final String CHANGE_FILE_NAME = FILE_NAME + ".change";

	private final Module module;
	private final File file;
	private final File changeFile;
	private final boolean predefined;

	private final ObjectType root;
	/** The hierarchy as installed (predefined modules only). */
	private ObjectType base;

	/** Load the types of the module (and the user's changes if it is predefined). */
	public ObjectTypesFile(Module module) throws IOException
	{
		this(module.getDirectory(), module.isPredefined(), module);
	}

	ObjectTypesFile(File moduleDir, boolean predefined, Module module) throws IOException
	{
		this.module = module;
		this.file = new File(moduleDir, FILE_NAME);
		this.changeFile = new File(moduleDir, CHANGE_FILE_NAME);
		this.predefined = predefined;
		root = new ObjectType("", null);
		Element xml = MetricsFile.readXml(file);
		if (xml != null)
		{
			readTypes(xml, root);
		}
		if (predefined)
		{
			// The copy is taken before the change list is applied, so base holds the installed
			// hierarchy that every later diff is measured against.
			base = root.copy(true);
			Element changes = MetricsFile.readXml(changeFile);
			if (changes != null)
			{
				applyChanges(changes);
			}
		}
		// Only the root gets the module; its descendants find it through the ancestor walk in
		// ObjectType.getModule.
		root.setModule(module);
	}

	// ------------------------------------------------------------------ XML

	static void readTypes(Element parentElem, ObjectType parent)
	{
		for (Element e : MetricsFile.children(parentElem, "type"))
		{
			// Each type element becomes a child of its enclosing element's node, depth first, so
			// the nesting in the XML is the hierarchy.
			ObjectType t = new ObjectType(e.getAttributeValue("name"), parent);
			readContent(e, t);
			readTypes(e, t);
		}
	}

	private static void readContent(Element e, ObjectType t)
	{
		t.setDescription(e.getAttributeValue("description"));
		t.setIcon(e.getAttributeValue("icon"));
		// Anything other than the literal "false", including a missing attribute, reads as true.
		t.setPersistent(!"false".equals(e.getAttributeValue("persistent")));
		t.setVisible(!"false".equals(e.getAttributeValue("visible")));
	}

	private static Element writeContent(Element e, ObjectType t)
	{
		if (t.getDescription() != null)
		{
			e.setAttribute("description", t.getDescription());
		}
		// The own icon is written rather than the inherited one, so reading the file back keeps
		// the fallback to the ancestor's icon.
		if (t.getOwnIcon() != null)
		{
			e.setAttribute("icon", t.getOwnIcon());
		}
		e.setAttribute("persistent", String.valueOf(t.isPersistent()));
		e.setAttribute("visible", String.valueOf(t.isVisible()));
		return e;
	}

	/** The element of the type and of the types below it. */
	static Element buildTypeElement(ObjectType t)
	{
		Element e = writeContent(new Element("type").setAttribute("name", t.getName()), t);
		for (ObjectType child : t)
		{
			e.addContent(buildTypeElement(child));
		}
		return e;
	}

	/** The {@code <object-types>} element of the hierarchy below the root. */
	static Element buildTypes(ObjectType root)
	{
		Element ret = new Element("object-types");
		for (ObjectType t : root)
		{
			ret.addContent(buildTypeElement(t));
		}
		return ret;
	}

	private void applyChanges(Element changes)
	{
		List<Element> entries = MetricsFile.children(changes, "type");
		// Sorting by path puts "/a" before "/a/b", so a created parent exists by the time its
		// children are replayed.
		Collections.sort(entries, (a, b) -> a.getAttributeValue("path").compareTo(b.getAttributeValue("path")));
		for (Element e : entries)
		{
			String path = e.getAttributeValue("path");
			ObjectType t = root.getByPath(path);
			if (MetricsFile.ChangeType.DELETED.name().equals(e.getAttributeValue("change")))
			{
				if (t != null && !t.isRoot())
				{
					t.getParent().remove(t);
				}
				continue;
			}
			if (t == null)
			{
				// For "/x" the slash is at 0 and the parent is the root. For "/a/b" the parent is
				// "/a" and the new type is named b. An entry whose parent is gone, such as a child
				// of a deleted type, is dropped.
				int slash = path.lastIndexOf('/');
				ObjectType parent = root.getByPath(slash <= 0 ? "/" : path.substring(0, slash));
				if (parent == null)
				{
					continue;
				}
				t = new ObjectType(path.substring(slash + 1), parent);
			}
			readContent(e, t);
		}
	}

	private synchronized void save()
	{
		try
		{
			if (!predefined)
			{
				MetricsFile.writeXml(file, buildTypes(root));
				return;
			}
			Element changes = new Element("type-changes");
			for (Map.Entry<String, MetricsFile.ChangeType> c : changes(root).entrySet())
			{
				Element e = new Element("type").setAttribute("path", c.getKey()).setAttribute("change", c.getValue().name());
				if (c.getValue() != MetricsFile.ChangeType.DELETED)
				{
					writeContent(e, root.getByPath(c.getKey()));
				}
				changes.addContent(e);
			}
			MetricsFile.writeXml(changeFile, changes);
		}
		catch (IOException e)
		{
			// The edit is already made in memory when saving fails; the unchecked exception lets
			// the edit methods throw without declaring IOException.
			throw new IllegalStateException("Could not save the object types of " + file.getParentFile().getName(), e);
		}
	}

	/** Type path to change for the type and the types below it, in path order. */
	private Map<String, MetricsFile.ChangeType> changes(ObjectType under)
	{
		Map<String, MetricsFile.ChangeType> ret = new LinkedHashMap<String, MetricsFile.ChangeType>();
		// A user-defined module has no base, so the diff below could not run.
		if (!predefined)
		{
			return ret;
		}
		// A type missing from base is CREATED, one whose description, own icon or flags differ is
		// MODIFIED, and an unchanged one is left out.
		for (ObjectType t : sorted(under.getAllNodes()))
		{
			if (t.isRoot())
			{
				continue;
			}
			ObjectType b = base.getByPath(t.getPath());
			if (b == null)
			{
				ret.put(t.getPath(), MetricsFile.ChangeType.CREATED);
			}
			else if (!sameContent(t, b))
			{
				ret.put(t.getPath(), MetricsFile.ChangeType.MODIFIED);
			}
		}
		// Deleted types are found the other way round: base nodes at or below the same path that
		// the live hierarchy lacks. They come after the others in the map, and a rename shows up
		// as the old paths DELETED and the new ones CREATED.
		ObjectType baseUnder = base.getByPath(under.getPath());
		if (baseUnder != null)
		{
			for (ObjectType b : sorted(baseUnder.getAllNodes()))
			{
				if (!b.isRoot() && root.getByPath(b.getPath()) == null)
				{
					ret.put(b.getPath(), MetricsFile.ChangeType.DELETED);
				}
			}
		}
		return ret;
	}

	private static List<ObjectType> sorted(Collection<ObjectType> types)
	{
		List<ObjectType> ret = new ArrayList<ObjectType>(types);
		Collections.sort(ret);
		return ret;
	}

	private static boolean sameContent(ObjectType a, ObjectType b)
	{
		return Objects.equals(a.getDescription(), b.getDescription()) && Objects.equals(a.getOwnIcon(), b.getOwnIcon())
				&& a.isPersistent() == b.isPersistent() && a.isVisible() == b.isVisible();
	}

	/** This file's node for the given type (which may be a copy, such as one of the merged hierarchy). */
	private ObjectType resolve(ObjectType type)
	{
		// A null type stands for the root; any other is matched by path, so a node from another
		// tree works as long as this module has the same path.
		ObjectType ret = type == null ? root : root.getByPath(type.getPath());
		if (ret == null)
		{
			throw new IllegalArgumentException("The module has no object type " + type.getPath());
		}
		return ret;
	}

	// ------------------------------------------------------------------ access and edits

	/** The root of the hierarchy; it knows the module. */
	public ObjectType getObjectHierarchy()
	{
		return root;
	}

	/** Create a type under the parent (the root if null). */
	public synchronized ObjectType createObjectType(ObjectType parent, String name)
	{
		// The ObjectType constructor attaches the new node to the resolved parent, which must not
		// already have a child of that name.
		ObjectType ret = new ObjectType(name, resolve(parent));
		save();
		return ret;
	}

	public synchronized void updateObjectType(ObjectType type, String description, boolean persistent, boolean visible, String icon)
	{
		ObjectType t = resolve(type);
		// Both this file's node and the caller's node are updated, so a copy held in the merged
		// hierarchy shows the change without a reload.
		for (ObjectType target : new ObjectType[] { t, type })
		{
			target.setDescription(description);
			target.setPersistent(persistent);
			target.setVisible(visible);
			target.setIcon(icon);
		}
		save();
	}

	/** Rename the type; a sibling of the new name is an IllegalArgumentException. */
	public synchronized void renameObjectType(ObjectType type, String newName)
	{
		ObjectType t = resolve(type);
		if (t.isRoot())
		{
			throw new IllegalArgumentException("The root type cannot be renamed");
		}
		ObjectType sibling = t.getParent().get(newName);
		// Renaming a type to its current name finds the type itself as the sibling, and this is
		// allowed.
		if (sibling != null && sibling != t)
		{
			throw new IllegalArgumentException("Type " + t.getParent().getPath() + " already has a child named " + newName);
		}
		t.setName(newName);
		if (type != t)
		{
			type.setName(newName);
		}
		save();
	}

	/** Delete the type and the types below it. */
	public synchronized void deleteObjectType(ObjectType type)
	{
		ObjectType t = resolve(type);
		// The root is never deleted, and in that case nothing is saved.
		if (!t.isRoot())
		{
			t.getParent().remove(t);
			save();
		}
	}

	/** True if the user added the type to a predefined module. */
	public synchronized boolean isUserCreated(ObjectType type)
	{
		// The diff is computed for the type's subtree and then the type's own path is looked up;
		// for a user-defined module the map is empty, so the result is false.
		return changes(resolve(type)).get(type.getPath()) == MetricsFile.ChangeType.CREATED;
	}

	/** True if the type was installed with the predefined module and the user changed it. */
	public synchronized boolean isUserModified(ObjectType type)
	{
		return changes(resolve(type)).get(type.getPath()) == MetricsFile.ChangeType.MODIFIED;
	}

	/** The changed types at or below the type, by path. Never null (empty for a user-defined module). */
	public synchronized Map<String, MetricsFile.ChangeType> getChangeMap(ObjectType type)
	{
		return changes(resolve(type));
	}

	/** Restore the installed description, icon and flags of the type; nothing happens if it was not installed. */
	public synchronized void revertType(ObjectType type)
	{
		ObjectType t = resolve(type);
		// base is null for a user-defined module and has no node for a type the user created; in
		// both cases the type stays as it is.
		ObjectType b = base == null ? null : base.getByPath(t.getPath());
		if (b == null)
		{
			return;
		}
		for (ObjectType target : new ObjectType[] { t, type })
		{
			target.setDescription(b.getDescription());
			target.setIcon(b.getOwnIcon());
			target.setPersistent(b.isPersistent());
			target.setVisible(b.isVisible());
		}
		save();
	}
}
