/*
 * Keeps the builders in a list that mirrors MetaGroupStore. Changes are synchronized and write to
 * the store before the list, while reads iterate without a lock. buildGroups applies each builder
 * in turn. It filters the data layer's included objects of the builder's type by its condition and
 * buckets them by trimmed property value. It then makes Groups hold one container group with one
 * subgroup per value, through addGroup, updateGroup and deleteGroup.
 */
package com.sl.surveyor.group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.UnavailableObjectType;
import com.sl.surveyor.db.ObjectTypeTypeHandler;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.utils.DataUtils;

/**
 * The stored group builders, and the building of the groups they define into App.getGroups().
 */
public class MetaGroups
{
	private final MetaGroupStore store;
	/**
	 * Copy-on-write, so getMetaGroup and getMetaGroups can iterate while another thread adds or
	 * replaces an entry.
	 */
	private final List<MetaGroup> metaGroups = new CopyOnWriteArrayList<MetaGroup>();

	public MetaGroups(MetaGroupStore store)
	{
		this.store = store;
	}

	/** Reads the builders from the store. */
	public synchronized void loadMetaGroups()
	{
		metaGroups.clear();
		metaGroups.addAll(store.loadAll());
	}

	public Collection<MetaGroup> getMetaGroups()
	{
		// Returns a separate list, so changes by the caller do not reach the builders held here.
		return new ArrayList<MetaGroup>(metaGroups);
	}

	/** The builder with this name, or null. */
	public MetaGroup getMetaGroup(String name)
	{
		for (MetaGroup mg : metaGroups)
		{
			// An exact, case-sensitive match; if names repeat, the first one wins.
			if (mg.getName().equals(name))
			{
				return mg;
			}
		}
		return null;
	}

	public synchronized void addMetaGroup(MetaGroup mg)
	{
		store.insert(mg);
		metaGroups.add(mg);
	}

	/** Stores mg in place of the builder with its id. */
	public synchronized void updateMetaGroup(MetaGroup mg)
	{
		// The entry is replaced rather than changed, because mg is a new object carrying the
		// stored id.
		store.update(mg);
		for (int i = 0; i < metaGroups.size(); i++)
		{
			if (metaGroups.get(i).getId().equals(mg.getId()))
			{
				metaGroups.set(i, mg);
			}
		}
	}

	public synchronized void deleteAllMetaGroups()
	{
		store.deleteAll();
		metaGroups.clear();
	}

	/**
	 * Rebuilds the groups of each builder from the objects the data layer holds now: its group
	 * under the parent group is created when missing, each value's subgroup gets exactly the objects
	 * with that value, and subgroups of values no object has any more are deleted. A problem with one
	 * builder goes into errors and the others are still built.
	 *
	 * @throws IllegalStateException when the groups or the data layer are not available
	 */
	public void buildGroups(Collection<MetaGroup> mgs, List<EventMessage> errors) throws Exception
	{
		Groups groups = App.getGroups();
		DataLayer dl = App.getData();
		if (groups == null || dl == null)
		{
			throw new IllegalStateException("Groups cannot be built before the groups and the data layer are loaded");
		}
		for (MetaGroup mg : mgs)
		{
			// Each builder is wrapped on its own, so one that fails does not stop the rest.
			try
			{
				build(groups, dl, mg);
			}
			catch (Exception e)
			{
				errors.add(new EventMessage(EventMessage.Type.ERROR, new Date(),
						"Problem building the groups of " + mg.getName() + ": " + e.getMessage(), e));
			}
		}
	}

	private static void build(Groups groups, DataLayer dl, MetaGroup mg) throws Exception
	{
		// An unknown type path fails only this builder.
		ObjectType type = ObjectTypeTypeHandler.toObjectType(mg.getMemberTypePath());
		if (type == null || type instanceof UnavailableObjectType)
		{
			throw new IllegalArgumentException("unknown object type " + mg.getMemberTypePath());
		}
		Collection<AnObject> objects = DataUtils.filterSystems(DataUtils.getIncludedObjects(type), mg.getCondition(),
				dl.getPropKeys(type), App.getJSEngine());
		// A TreeMap, so subgroups are created and updated in sorted value order.
		Map<String, Set<AnObject>> byValue = new TreeMap<String, Set<AnObject>>();
		for (AnObject o : objects)
		{
			Object v = o.getProperty(mg.getPropertyName());
			// Values are turned to strings and trimmed, and objects with a missing or blank value
			// go into no subgroup. For example, the values " Linux", "Linux" and "" give one
			// bucket "Linux" holding two objects.
			String value = v == null ? "" : v.toString().trim();
			if (value.length() > 0)
			{
				Set<AnObject> s = byValue.get(value);
				if (s == null)
				{
					s = new HashSet<AnObject>();
					byValue.put(value, s);
				}
				s.add(o);
			}
		}

		AnGroup parent = mg.getParentGroupId() == null ? null : groups.getGroup(mg.getParentGroupId());
		// The container is looked up by the builder's name across all groups, not only under the
		// parent, and an existing container is not moved.
		AnObject found = groups.getGroupByName(mg.getName());
		AnGroup container;
		if (found == null)
		{
			container = groups.addGroup(parent, new AnGroupImpl(null, mg.getName(), type));
		}
		else if (found instanceof AnDynamicGroup || found == groups.getRootGroup() || ((AnGroup) found).isExclusion())
		{
			throw new IllegalArgumentException("the group " + mg.getName() + " cannot hold built groups");
		}
		else
		{
			container = (AnGroup) found;
		}

		Set<String> built = new HashSet<String>();
		for (Map.Entry<String, Set<AnObject>> e : byValue.entrySet())
		{
			// For a builder "OS" and the value "Linux", the subgroup is named "OS - Linux".
			String name = mg.getName() + " - " + e.getKey();
			built.add(name);
			AnGroup sub = null;
			// If several group descendants have the name, the last one found is reused.
			for (AnObject o : container.getDescendants(ObjectType.GROUP, false, false))
			{
				if (o.getName().equals(name))
				{
					sub = (AnGroup) o;
				}
			}
			// A detached definition carrying the existing id, or null for a new subgroup.
			// updateGroup replaces the stored subgroup's members with its children, and addGroup
			// stores a copy of it.
			AnGroupImpl def = new AnGroupImpl(sub == null ? null : sub.getId(), name, type);
			for (AnObject o : e.getValue())
			{
				def.addChild(o);
			}
			if (sub == null)
			{
				groups.addGroup(container, def);
			}
			else
			{
				groups.updateGroup(def);
			}
		}
		// Any group the container returns here that is not named after a current value is deleted,
		// so a value that no object has any more loses its subgroup.
		for (AnObject o : container.getDescendants(ObjectType.GROUP, false, false))
		{
			if (!built.contains(o.getName()))
			{
				groups.deleteGroup((AnGroup) o);
			}
		}
	}
}
