/*
 * Forwards every group call to whatever Groups stores under a fixed id. When that id is gone, it
 * falls back to defaults: no children, MIXED member type, no alias and not an exclusion. The name
 * given to AnObject is read once at construction, so getName and setName use that name only after
 * the stored group disappears. getDescendants wraps each group it returns in a new handle.
 * Equality, hashing and ordering come from AnGroupImpl's shared helpers.
 */
package com.sl.surveyor.group;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;

/**
 * A handle on a stored group by id: every call goes to the group Groups holds under that id at the
 * time, so it follows renames and member changes. Subgroups it returns are handles too. It equals
 * the stored group it stands for.
 */
public class AnGroupProxy extends AnObject implements AnGroup
{
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed for the handle's life; every call looks the group up again by it, so the handle never
	 * holds the group itself.
	 */
	private final Integer id;
	/**
	 * Transient, so it is null after default deserialization, and group() then behaves as if the
	 * stored group were gone.
	 */
	private final transient Groups groups;

	public AnGroupProxy(Integer id, AnObject parent, Groups groups)
	{
		// groups.getGroup(id) may return null, and nameOf then passes a null name instead of
		// throwing.
		super(nameOf(groups.getGroup(id)), ObjectType.GROUP, parent);
		this.id = id;
		this.groups = groups;
	}

	private static String nameOf(AnGroup g)
	{
		return g == null ? null : g.getName();
	}

	/** The group behind the handle, or null when it no longer exists. */
	private AnGroup group()
	{
		// null while AnObject's constructor runs
		return groups == null ? null : groups.getGroup(id);
	}

	@Override
	public Integer getId()
	{
		return id;
	}

	@Override
	public String getName()
	{
		AnGroup g = group();
		// Once the stored group is gone, this returns the name captured at construction.
		return g == null ? super.getName() : g.getName();
	}

	@Override
	public void setName(String name)
	{
		AnGroup g = group();
		if (g != null)
			g.setName(name);
		else
			super.setName(name);
	}

	@Override
	public String getAlias()
	{
		AnGroup g = group();
		return g == null ? null : g.getAlias();
	}

	@Override
	public void setAlias(String alias)
	{
		AnGroup g = group();
		if (g != null)
			g.setAlias(alias);
	}

	@Override
	public ObjectType getMemberType()
	{
		AnGroup g = group();
		return g == null ? ObjectType.MIXED : g.getMemberType();
	}

	@Override
	public boolean isExclusion()
	{
		AnGroup g = group();
		return g != null && g.isExclusion();
	}

	@Override
	public Set<AnObject> getChildren()
	{
		AnGroup g = group();
		return g == null ? Collections.<AnObject>emptySet() : g.getChildren();
	}

	@Override
	public void addChild(AnObject o)
	{
		AnGroup g = group();
		if (g != null)
			g.addChild(o);
	}

	@Override
	public void removeChild(AnObject o)
	{
		AnGroup g = group();
		if (g != null)
			g.removeChild(o);
	}

	/** As the group's, with every group in the result replaced by a handle whose parent is this one. */
	@Override
	public Set<AnObject> getDescendants(ObjectType type, boolean recurse, boolean applyExclusions)
	{
		Set<AnObject> ret = new HashSet<AnObject>();
		AnGroup g = group();
		if (g != null)
		{
			for (AnObject o : g.getDescendants(type, recurse, applyExclusions))
			{
				// Groups are rewrapped so callers get the same id-based view as this handle; other
				// members are added as the stored group returned them.
				ret.add(o instanceof AnGroup ? new AnGroupProxy(((AnGroup) o).getId(), this, groups) : o);
			}
		}
		return ret;
	}

	@Override
	public Map<AnGroup, Collection<AnObject>> getDescendantMap(ObjectType type, boolean recurse, boolean applyExclusions)
	{
		AnGroup g = group();
		// Unlike getDescendants, the keys here are the stored groups themselves, not handles.
		return g == null ? Collections.<AnGroup, Collection<AnObject>>emptyMap() : g.getDescendantMap(type, recurse, applyExclusions);
	}

	@Override
	public boolean equals(Object obj)
	{
		return AnGroupImpl.sameGroup(this, obj);
	}

	@Override
	public int hashCode()
	{
		return AnGroupImpl.groupHash(this);
	}

	@Override
	public int compareTo(AnObject o)
	{
		// Uses the current name rather than the constructor's snapshot, so the order follows
		// renames of the stored group.
		return AnGroupImpl.compareNames(getName(), o.getName());
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
