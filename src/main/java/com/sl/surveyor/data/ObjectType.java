/*
 * Types form a tree whose nodes are usually compared by path, because the data layer merges each
 * module's hierarchy into copies. The built-in constants hang under a private root. The merged
 * hierarchy given to setHierarchy is what plural-name lookup and deserialization resolve against.
 * The icon and the module fall back to the nearest ancestor that has one. Serialization writes
 * only the path and reads back the matching node.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.data.source.Module;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;

/**
 * A node of an object-type hierarchy, such as /system or /system/instance. Each module holds one
 * hierarchy (object-types.xml); the data layer merges them into one. The constants below are the
 * types that the code knows without any module; they are compared with ==.
 */
public class ObjectType extends TreeNode<ObjectType>
{
	private static final long serialVersionUID = 1L;

	/** The folder, relative to the web root, that holds the type icons. */
	public static final String ICON_DIR = "/images/types/";
	/** The icon of a type that has none of its own and no ancestor with one. */
	public static final String DEFAULT_ICON = "default.png";

	/**
	 * Static fields initialize in textual order, so this root must be declared before the
	 * constants that use it as their parent.
	 */
	private static final ObjectType STANDARD_ROOT = new ObjectType("", null);
	public static final ObjectType SYSTEM = new ObjectType("system", STANDARD_ROOT);
	public static final ObjectType INSTANCE = new ObjectType("instance", SYSTEM);
	public static final ObjectType GROUP = new ObjectType("group", STANDARD_ROOT);
	public static final ObjectType MIXED = new ObjectType("mixed", STANDARD_ROOT);
	public static final ObjectType UNKNOWN = new ObjectType("unknown", STANDARD_ROOT);

	static
	{
		// a group is a collection of objects, not an object the data layer discovers
		GROUP.setPersistent(false);
	}

	/** The merged hierarchy of the active modules, kept up to date by the data layer. */
	private static volatile ObjectType hierarchy;

	private transient Module module;
	private String icon;
	/**
	 * New types are persistent and visible until told otherwise; the types file reader keeps this
	 * default for missing attributes.
	 */
	private boolean persistent = true;
	private boolean visible = true;

	/** Create a type and add it to the parent (if any). The parent must not have a child of that name. */
	public ObjectType(String name, ObjectType parent)
	{
		super(name, parent);
	}

	/** A copy that takes the other type's parent but is not added to it. */
	public ObjectType(ObjectType other)
	{
		super(other);
		module = other.module;
		icon = other.icon;
		persistent = other.persistent;
		visible = other.visible;
	}

	@Override
	protected ObjectType copyInstance()
	{
		return new ObjectType(this);
	}

	/** Record the merged hierarchy of the active modules, in which plural names are looked up. */
	public static void setHierarchy(ObjectType root)
	{
		hierarchy = root;
	}

	/**
	 * Return the top-level type whose plural name (such as "systems") is given, or null if there is
	 * none.
	 */
	public static ObjectType getTypeFromPluralName(String pluralName)
	{
		// The volatile field is read once, so the whole loop sees a single hierarchy even if
		// setHierarchy runs meanwhile.
		ObjectType root = hierarchy;
		// Iterating a node visits its children, so only top-level types are matched. Without a
		// merged hierarchy only SYSTEM is tried, so "systems" still resolves.
		Iterable<ObjectType> types = root != null ? root : Collections.singletonList(SYSTEM);
		for (ObjectType t : types)
		{
			if (t.getPluralName().equals(pluralName))
			{
				return t;
			}
		}
		return null;
	}

	/** The module that defines this type: its own if set, otherwise that of its nearest ancestor. */
	public Module getModule()
	{
		// Walks up until a node has a module or the root is reached. ObjectTypesFile sets the
		// module on its root only, so every type of a file finds the module this way.
		if (module != null || parent == null)
		{
			return module;
		}
		return parent.getModule();
	}

	public void setModule(Module module)
	{
		this.module = module;
	}

	/** The name in the plural, which is also the name under which scripts see objects of this type. */
	public String getPluralName()
	{
		String name = getName();
		String lower = name.toLowerCase();
		// "policy" gives "policies", but "key" gives "keys" because the letter before the y is a
		// vowel; a lone "y" falls through to the last rule.
		if (lower.endsWith("y") && lower.length() > 1 && "aeiou".indexOf(lower.charAt(lower.length() - 2)) < 0)
		{
			return name.substring(0, name.length() - 1) + "ies";
		}
		// "process" gives "processes" and "box" gives "boxes"; anything else, such as "system",
		// just takes an s.
		if (lower.endsWith("s") || lower.endsWith("x") || lower.endsWith("z") || lower.endsWith("ch") || lower.endsWith("sh"))
		{
			return name + "es";
		}
		return name + "s";
	}

	/** The file name of the icon: this type's own, else the nearest ancestor's, else the default. */
	public String getIcon()
	{
		if (icon != null)
		{
			return icon;
		}
		return parent != null ? parent.getIcon() : DEFAULT_ICON;
	}

	/** The icon set on this type itself, or null. */
	String getOwnIcon()
	{
		return icon;
	}

	public void setIcon(String icon)
	{
		// An empty icon is stored as null, so the type falls back to its ancestors' icon and the
		// types file omits the attribute.
		this.icon = icon == null || icon.isEmpty() ? null : icon;
	}

	/** The web path of the icon. */
	public String getIconPath()
	{
		return ICON_DIR + getIcon();
	}

	/** True if objects of this type are discovered and kept in the datasource state cache. */
	public boolean isPersistent()
	{
		return persistent;
	}

	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}

	/** True if a count of the objects of this type is shown in the status bar and the datasource window. */
	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public boolean isSystem()
	{
		// Compared by path, so a copy of /system from a merged hierarchy also counts.
		return SYSTEM.getPath().equals(getPath());
	}

	public boolean isGroup()
	{
		return this == GROUP || GROUP.getPath().equals(getPath());
	}

	public boolean isMixed()
	{
		return this == MIXED || MIXED.getPath().equals(getPath());
	}

	/** Also copies the icon and the persistent and visible flags. */
	@Override
	public synchronized Collection<String> updateState(ObjectType other)
	{
		// The superclass's names are copied into a new set so that the property names below can be
		// added.
		Collection<String> changed = new HashSet<String>(super.updateState(other));
		// A root never takes these settings from another node.
		if (!isRoot())
		{
			if (!Objects.equals(icon, other.icon))
			{
				icon = other.icon;
				changed.add("icon");
			}
			if (persistent != other.persistent)
			{
				persistent = other.persistent;
				changed.add("persistent");
			}
			if (visible != other.visible)
			{
				visible = other.visible;
				changed.add("visible");
			}
		}
		return changed;
	}

	/**
	 * A type is serialized by its path alone (its parent link is not serializable), and resolved
	 * against the standard types and the merged hierarchy when it is read back.
	 */
	private Object writeReplace() throws ObjectStreamException
	{
		return new SerializedType(getPath());
	}

	/**
	 * Return the type with the given path from the merged hierarchy, else a standard type, else a
	 * detached chain of new types with that path.
	 */
	static ObjectType forPath(String path)
	{
		ObjectType root = hierarchy;
		ObjectType ret = root != null ? root.getByPath(path) : null;
		if (ret == null)
		{
			// A path missing from the merged hierarchy is looked up among the built-in types, so
			// "/system/instance" returns INSTANCE itself and == comparisons with the constants
			// keep working.
			ret = STANDARD_ROOT.getByPath(path);
		}
		if (ret == null)
		{
			ret = new ObjectType("", null);
			// For "/a/b" the split gives "", "a" and "b". The empty part is skipped, and the
			// result is b under a under a new nameless root that belongs to no hierarchy.
			for (String name : path.split("/"))
			{
				if (!name.isEmpty())
				{
					ret = new ObjectType(name, ret);
				}
			}
		}
		return ret;
	}

	private static final class SerializedType implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final String path;

		SerializedType(String path)
		{
			this.path = path;
		}

		private Object readResolve() throws ObjectStreamException
		{
			// Runs during deserialization and puts the node found by forPath in place of the
			// stream object.
			return forPath(path);
		}
	}
}
