/*
 * Models a discovered object as a node in a tree: it keeps a parent link, a set of children, a
 * platform and two free maps. Its identity rests on its type and its path. The path is built by
 * walking parent links up to a top-level type and stopping at any group parent, so equals,
 * hashCode and compareTo all recompute it on each call. The parent and the children are set
 * independently, so callers must keep both sides of a link in step themselves.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.Named;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A discovered object, such as a system or one of its instances. Properties are visible to users and
 * scripts; attributes are internal. The path of an object is the "/"-joined names from its top-level
 * ancestor down; a group parent is not part of it.
 */
public class AnObject implements AnObjectInterface, Named, Serializable, Comparable<AnObject>
{
	private static final long serialVersionUID = 1L;

	/** The name of the {@link #ITERATOR} sentinel. */
	public static final String ITERATOR_NAME = "$iterator";

	/** A view parameter value that means "each object in turn". */
	public static final AnObject ITERATOR = new AnObject(ITERATOR_NAME);

	private String name;
	private ObjectType type;
	private AnObject parent;
	private Platform platform;
	/**
	 * Insertion order is kept, and add and remove are synchronized; iterating over the set still
	 * needs a lock on it.
	 */
	private final Set<AnObject> children = Collections.synchronizedSet(new LinkedHashSet<AnObject>());
	private final Map<String, Object> properties = new HashMap<String, Object>();
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	/** An object of type system. */
	public AnObject(String name)
	{
		this(name, ObjectType.SYSTEM);
	}

	public AnObject(String name, ObjectType type)
	{
		this(name, type, null);
	}

	/** The parent is set, but the object is not added to the parent's children. */
	public AnObject(String name, ObjectType type, AnObject parent)
	{
		this.name = name;
		this.type = type;
		this.parent = parent;
	}

	@Override
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public ObjectType getType()
	{
		return type;
	}

	public void setType(ObjectType type)
	{
		this.type = type;
	}

	public Platform getPlatform()
	{
		return platform;
	}

	public void setPlatform(Platform platform)
	{
		this.platform = platform;
	}

	public AnObject getParent()
	{
		return parent;
	}

	public void setParent(AnObject parent)
	{
		this.parent = parent;
	}

	/** True if the parent is a group rather than an ancestor object. */
	private static boolean isGroupParent(AnObject p)
	{
		// A null type is not a group.
		return p.getType() != null && p.getType().isGroup();
	}

	/**
	 * The ancestor (or this object) whose type is top level, or null if there is none, as for an
	 * instance that has no system.
	 */
	public AnObject getTopLevel()
	{
		AnObject o = this;
		// Climbs while the type is below top level; an object whose type is null ends the climb
		// and is itself returned.
		while (o.getType() != null && !o.getType().isTopLevel())
		{
			AnObject p = o.getParent();
			// A group parent is not an ancestor, so an instance directly under a group has no
			// top-level object.
			if (p == null || isGroupParent(p))
			{
				return null;
			}
			o = p;
		}
		return o;
	}

	/** The "/"-joined names from the top-level ancestor down to this object. */
	public String getPath()
	{
		AnObject p = getParent();
		ObjectType t = getType();
		// For an instance "db1" under the system "host" the result is "host/db1". Under a group,
		// or with no parent, it is just "db1". A top-level object never includes its parent.
		if (p == null || isGroupParent(p) || t == null || t.isTopLevel())
		{
			return getName();
		}
		return p.getPath() + "/" + getName();
	}

	/** The children of this object (a live set). */
	@Override
	public Set<AnObject> getChildren()
	{
		return children;
	}

	/** A property, visible to users and scripts. */
	public Object getProperty(String key)
	{
		return properties.get(key);
	}

	/** Set a property; a null value removes it. */
	public void setProperty(String key, Object value)
	{
		if (value == null)
		{
			properties.remove(key);
		}
		else
		{
			properties.put(key, value);
		}
	}

	public Object removeProperty(String key)
	{
		return properties.remove(key);
	}

	/** The properties (the live map). */
	public Map<String, Object> getProperties()
	{
		return properties;
	}

	/** The internal attributes (the live map). */
	public Map<String, Object> getAttributes()
	{
		return attributes;
	}

	public Object getAttribute(String key)
	{
		return attributes.get(key);
	}

	public void setAttribute(String key, Object value)
	{
		attributes.put(key, value);
	}

	/**
	 * A shallow copy: the same name, type, parent and platform, with copies of the property and
	 * attribute maps and the same children.
	 */
	public AnObject copy()
	{
		AnObject ret = new AnObject(name, type, parent);
		ret.platform = platform;
		ret.properties.putAll(properties);
		ret.attributes.putAll(attributes);
		// The new set holds the same child objects, so changes to a child show through both
		// copies, but adding or removing children affects only one of them.
		ret.children.addAll(children);
		return ret;
	}

	/** True for the {@link #ITERATOR} sentinel (or any object of that name). */
	public boolean isIterator()
	{
		return ITERATOR_NAME.equals(getName());
	}

	/** Objects are equal when their types and paths are, ignoring case in the path. */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof AnObject))
		{
			return false;
		}
		AnObject o = (AnObject) obj;
		// Paths are rebuilt on every call, so the cost grows with the depth of the tree.
		String p1 = getPath();
		String p2 = o.getPath();
		// Case is ignored, so "Host/DB1" equals "host/db1" when the types match. Because the name,
		// type and parent all feed the result, changing any of them while the object sits in a
		// hash set or map strands it there.
		return Objects.equals(getType(), o.getType()) && (p1 == null ? p2 == null : p1.equalsIgnoreCase(p2));
	}

	@Override
	public int hashCode()
	{
		String p = getPath();
		// Lower-casing the path keeps the hash consistent with the case-insensitive equals.
		return Objects.hash(getType(), p == null ? null : p.toLowerCase());
	}

	/** By path ignoring case, then by type. */
	@Override
	public int compareTo(AnObject o)
	{
		// String.valueOf turns a null path into "null", so it can still be ordered.
		int ret = String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(getPath()), String.valueOf(o.getPath()));
		// Types break ties only when both are set; if either type is null, equal paths compare as
		// 0.
		if (ret == 0 && getType() != null && o.getType() != null)
		{
			ret = getType().compareTo(o.getType());
		}
		return ret;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
