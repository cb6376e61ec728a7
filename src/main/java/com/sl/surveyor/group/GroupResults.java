/*
 * Holds what getGroups parsed, before anything reaches Groups. Orphans keep their parent names in
 * an insertion-ordered map, so populateAll adds them in file order. getGroup searches the
 * top-level groups, then the orphans, depth-first through subgroups.
 */
package com.sl.surveyor.group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sl.surveyor.data.AnObject;
import com.sl.util.Pair;

/**
 * The content of a groups file: the top-level groups (with their subgroups as children), the
 * orphans (groups exported without their parent group, which is known only by name) and any group
 * builders.
 */
public class GroupResults
{
	private final Collection<AnGroup> groups;
	private final Map<AnGroup, String> orphans;
	private final Collection<Pair<MetaGroup, String>> metaGroups;

	GroupResults(Collection<AnGroup> groups, Map<AnGroup, String> orphans, Collection<Pair<MetaGroup, String>> metaGroups)
	{
		this.groups = groups;
		// Copied, so later changes to the caller's map do not alter the results.
		this.orphans = new LinkedHashMap<AnGroup, String>(orphans);
		this.metaGroups = metaGroups;
	}

	public Collection<AnGroup> getGroups()
	{
		return Collections.unmodifiableCollection(groups);
	}

	public Collection<AnGroup> getOrphans()
	{
		return Collections.unmodifiableCollection(orphans.keySet());
	}

	/** The name of the group an orphan belongs under. */
	String getParentName(AnGroup orphan)
	{
		// Null for a group that is not an orphan.
		return orphans.get(orphan);
	}

	/** Never null. */
	public Collection<Pair<MetaGroup, String>> getMetaGroups()
	{
		return Collections.unmodifiableCollection(metaGroups);
	}

	/** The group of this name at any depth, or null. */
	public AnGroup getGroup(String name)
	{
		Collection<AnGroup> all = new ArrayList<AnGroup>(groups);
		all.addAll(orphans.keySet());
		return find(all, name);
	}

	private static AnGroup find(Collection<AnGroup> gs, String name)
	{
		for (AnGroup g : gs)
		{
			// The first match wins: a group is checked before its subgroups, and an earlier
			// sibling's whole subtree before later siblings.
			if (g.getName().equals(name))
			{
				return g;
			}
			Collection<AnGroup> subs = new ArrayList<AnGroup>();
			// Children that are not groups are members and are skipped.
			for (AnObject o : g.getChildren())
			{
				if (o instanceof AnGroup)
					subs.add((AnGroup) o);
			}
			AnGroup ret = find(subs, name);
			if (ret != null)
			{
				return ret;
			}
		}
		return null;
	}
}
