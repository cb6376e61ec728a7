/*
 * Implements groups as a concurrent set of children plus attributes, and answers descendant
 * queries by walking the subgroups. Children that are not groups are resolved through the Members
 * link to the data layer's current objects before use. Queries therefore return live objects and
 * silently drop members the data layer no longer knows. Exclusions work at two levels: an
 * exclusion subgroup is skipped during the walk, and everything at any depth inside the exclusion
 * group is removed from the result. memberObjects and subgroups are overridable hooks; the dynamic
 * group overrides them to replace stored children with a query.
 */
package com.sl.surveyor.group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;

/**
 * A static group: its children are the member objects and subgroups added to it. Stored groups
 * (id &gt; 0) belong to Groups, which links them into the tree and gives them the Members that resolve
 * stored members to the data layer's objects. Groups with id &lt;= 0 are built on the fly by views
 * and the UI.
 * <p>
 * Groups with a positive id are equal when their ids are; others only to themselves. They sort by
 * name.
 */
public class AnGroupImpl extends AnObject implements AnGroup
{
	private static final long serialVersionUID = 1L;

	/** What a stored group needs from the rest of the system; Groups provides it. */
	interface Members
	{
		/** The object the data layer holds for a stored member, or null when it has none now. */
		AnObject resolve(AnObject member);

		/** The top-level objects of the type that satisfy the condition. */
		Collection<AnObject> select(ObjectType type, String condition);

		/** The exclusion group, or null. */
		AnGroup getExclusionGroup();
	}

	private Integer id;
	private String alias;
	private ObjectType memberType = ObjectType.MIXED;
	private boolean exclusion;
	/** The parent's id as stored; only used while loading from and writing to the store. */
	Integer parentId;
	/**
	 * A concurrent key set, so children can be added or removed while another thread iterates,
	 * without ConcurrentModificationException.
	 */
	private final Set<AnObject> children = ConcurrentHashMap.newKeySet();
	/**
	 * Transient, so a deserialized group has no link and memberObjects returns its children
	 * unresolved.
	 */
	transient Members members;

	/** For MyBatis. */
	AnGroupImpl()
	{
		super(null, ObjectType.GROUP);
	}

	/** A group that may hold objects of any type. */
	public AnGroupImpl(Integer id, String name)
	{
		this(id, name, ObjectType.MIXED);
	}

	public AnGroupImpl(Integer id, String name, ObjectType memberType)
	{
		super(name, ObjectType.GROUP);
		this.id = id;
		this.memberType = memberType;
	}

	@Override
	public Integer getId()
	{
		return id;
	}

	void setId(Integer id)
	{
		this.id = id;
	}

	@Override
	public String getAlias()
	{
		return alias;
	}

	@Override
	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	@Override
	public ObjectType getMemberType()
	{
		return memberType;
	}

	void setMemberType(ObjectType memberType)
	{
		this.memberType = memberType;
	}

	@Override
	public boolean isExclusion()
	{
		return exclusion;
	}

	void setExclusion(boolean exclusion)
	{
		this.exclusion = exclusion;
	}

	/** The live set of members and subgroups. */
	@Override
	public Set<AnObject> getChildren()
	{
		return children;
	}

	/** Adds a member or subgroup; the child's parent is left as it is. */
	@Override
	public void addChild(AnObject o)
	{
		children.add(o);
	}

	@Override
	public void removeChild(AnObject o)
	{
		children.remove(o);
	}

	/** The member objects as the data layer knows them now; members it does not know are left out. */
	Collection<AnObject> memberObjects()
	{
		List<AnObject> ret = new ArrayList<AnObject>();
		for (AnObject o : children)
		{
			if (!(o instanceof AnGroup))
			{
				// Without a link, children are returned as stored; with one, a member the data
				// layer does not hold resolves to null and is skipped.
				AnObject live = members == null ? o : members.resolve(o);
				if (live != null)
				{
					ret.add(live);
				}
			}
		}
		return ret;
	}

	Collection<AnGroup> subgroups()
	{
		List<AnGroup> ret = new ArrayList<AnGroup>();
		for (AnObject o : children)
		{
			if (o instanceof AnGroup)
			{
				ret.add((AnGroup) o);
			}
		}
		return ret;
	}

	private static boolean matches(AnObject o, ObjectType type)
	{
		// Null or MIXED accept every object; otherwise the object's own type must equal the
		// requested type.
		return type == null || type == ObjectType.MIXED || type.equals(o.getType());
	}

	/** Everything in the exclusion group, at any depth. */
	private Set<AnObject> excludedObjects()
	{
		AnGroup ex = members == null ? null : members.getExclusionGroup();
		if (ex == null)
		{
			return Collections.emptySet();
		}
		// Called with applyExclusions false; passing true would make the exclusion group call
		// excludedObjects on itself without end.
		return ex.getDescendants(ObjectType.MIXED, true, false);
	}

	@Override
	public Set<AnObject> getDescendants(ObjectType type, boolean recurse, boolean applyExclusions)
	{
		Set<AnObject> ret = new HashSet<AnObject>();
		for (AnObject o : memberObjects())
		{
			if (matches(o, type))
			{
				ret.add(o);
			}
		}
		for (AnGroup sub : subgroups())
		{
			// The exclusion subgroup and everything below it are skipped entirely.
			if (applyExclusions && sub.isExclusion())
			{
				continue;
			}
			// Subgroups count as descendants only for GROUP, MIXED or null; for any other type,
			// only their objects are collected.
			if (type == null || type == ObjectType.GROUP || type == ObjectType.MIXED)
			{
				ret.add((AnObject) sub);
			}
			if (recurse)
			{
				// Each subgroup applies the same type and exclusion rules to its own children.
				ret.addAll(sub.getDescendants(type, true, applyExclusions));
			}
		}
		if (applyExclusions)
		{
			// Also removes objects reached through other groups: an object in both group A and the
			// exclusion group is dropped from A's result.
			ret.removeAll(excludedObjects());
		}
		return ret;
	}

	@Override
	public Map<AnGroup, Collection<AnObject>> getDescendantMap(ObjectType type, boolean recurse, boolean applyExclusions)
	{
		Map<AnGroup, Collection<AnObject>> ret = new LinkedHashMap<AnGroup, Collection<AnObject>>();
		// Unlike getDescendants, the map holds only objects, never subgroups, and each group's
		// direct objects sit under its own key.
		Set<AnObject> own = new HashSet<AnObject>();
		for (AnObject o : memberObjects())
		{
			if (matches(o, type))
			{
				own.add(o);
			}
		}
		if (applyExclusions)
		{
			own.removeAll(excludedObjects());
		}
		// This group is always present, even with an empty collection, and comes first in
		// iteration order.
		ret.put(this, own);
		if (recurse)
		{
			for (AnGroup sub : subgroups())
			{
				// containsKey skips a subgroup that an earlier sibling's map already holds, so it
				// is not walked twice at this level.
				if (!(applyExclusions && sub.isExclusion()) && !ret.containsKey(sub))
				{
					// putAll replaces the entry of any group already in the map with the one from
					// this walk.
					ret.putAll(sub.getDescendantMap(type, true, applyExclusions));
				}
			}
		}
		return ret;
	}

	@Override
	public boolean equals(Object obj)
	{
		return sameGroup(this, obj);
	}

	@Override
	public int hashCode()
	{
		return groupHash(this);
	}

	@Override
	public int compareTo(AnObject o)
	{
		// Compares by name only, whatever the other object's kind or id.
		return compareNames(getName(), o.getName());
	}

	@Override
	public String toString()
	{
		return getName();
	}

	static boolean sameGroup(AnGroup g, Object obj)
	{
		if (g == obj)
		{
			return true;
		}
		if (!(obj instanceof AnGroup))
		{
			return false;
		}
		Integer id = g.getId();
		// Null or non-positive ids are never equal to another object, so temporary and synthetic
		// groups equal only themselves. A positive id makes a group equal to any AnGroup with that
		// id, of any class.
		return id != null && id > 0 && id.equals(((AnGroup) obj).getId());
	}

	static int groupHash(AnGroup g)
	{
		Integer id = g.getId();
		// Consistent with sameGroup: positive ids hash by value, all others by identity.
		return id != null && id > 0 ? id : System.identityHashCode(g);
	}

	static int compareNames(String a, String b)
	{
		a = a == null ? "" : a;
		b = b == null ? "" : b;
		// Compares case-insensitively first, then case-sensitively to break ties, e.g. "alpha" <
		// "Beta" and "Beta" < "beta"; null names compare as "".
		int ret = String.CASE_INSENSITIVE_ORDER.compare(a, b);
		return ret != 0 ? ret : a.compareTo(b);
	}
}
