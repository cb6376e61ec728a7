/*
 * Imports directory-domain groups one at a time through GroupExportImport.populate. For each
 * domain it looks up the name in Groups and then skips the domain, reports it as a dynamic-name
 * conflict or imports it.
 */
package com.sl.surveyor.group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import com.sl.surveyor.data.AnObject;
import com.sl.util.Pair;

/**
 * Adds groups built from directory domains (by the group import dialog) under the root group.
 */
public class DomainsImporter
{
	/** Conflict policies for a domain whose name a static group has. */
	public static final String REPLACE = "replace";
	public static final String MERGE = "merge";

	private DomainsImporter()
	{
	}

	/**
	 * Adds each domain group (with its subgroups) under the root. When a static group of that name
	 * exists, resolve decides: "replace" gives it the domain's members, "merge" adds them, anything
	 * else keeps the existing group and skips the domain. A domain named like a dynamic group is not
	 * imported.
	 *
	 * @return the imported domains and the domains skipped because of a dynamic group of their name
	 */
	public static Pair<Collection<AnGroup>, Collection<AnGroup>> addGroupsToSurveyor(Groups groups, Collection<AnGroup> domains,
			String resolve)
	{
		// Matching ignores case, so "Merge" also counts. With neither flag set, only domains whose
		// name is unused are imported.
		boolean replace = REPLACE.equalsIgnoreCase(resolve);
		boolean merge = MERGE.equalsIgnoreCase(resolve);
		Collection<AnGroup> imported = new ArrayList<AnGroup>();
		Collection<AnGroup> conflicts = new ArrayList<AnGroup>();
		GroupExportImport importer = new GroupExportImport();
		for (AnGroup d : domains)
		{
			AnObject existing = groups.getGroupByName(d.getName());
			if (existing instanceof AnDynamicGroup)
			{
				conflicts.add(d);
			}
			else if (existing == null || replace || merge)
			{
				// Overwrite is always true because the name clash was already decided above.
				// replaceChildren is !merge, so replace drops the old members, while merge keeps
				// them beside the domain's members.
				importer.populate(groups, Collections.singletonList(d), groups.getRootGroup(), true, !merge);
				imported.add(d);
			}
		}
		return new Pair<Collection<AnGroup>, Collection<AnGroup>>(imported, conflicts);
	}
}
