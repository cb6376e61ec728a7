/*
 * Keeps an in-memory tree of AnGroupImpl nodes that mirrors what GroupStore holds, indexed by id,
 * and adds property values from GroupPropertyStore as object properties. Every change method is
 * synchronized: it writes to the store first, then updates the tree and byId, then announces a
 * GroupEvent asynchronously. Readers use byId and root without the lock. loadGroups must run
 * before the other methods; it rebuilds the tree and creates the exclusion group when the store
 * has none. Every group shares one LiveMembers, which resolves stored members and dynamic
 * conditions through App.getData() when they are read.
 */
package com.sl.surveyor.group;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.utils.DataUtils;

/**
 * All stored groups, as a tree under a root group that is not stored (id 0). One stored top-level
 * group is the exclusion group; its objects are left out of the other groups' descendants. Group
 * names are unique. Stored members are kept by name and type and resolved to the data layer's
 * objects when asked for; group property values become properties of the group objects.
 * <p>
 * Changes are written to the store at once and announced with a GroupEvent. Reads may run
 * concurrently with changes.
 */
public class Groups
{
	private static final Logger logger = Logger.getLogger(Groups.class);

	public static final String ROOT_NAME = "Root";
	public static final String EXCLUSION_NAME = "Exclusions";

	private final GroupStore store;
	private final GroupPropertyStore propertyStore;
	/**
	 * Never stored: it has id 0 and is not in byId. Top-level groups are stored with a null parent
	 * id rather than 0.
	 */
	private final AnGroupImpl root = new AnGroupImpl(0, ROOT_NAME);
	/**
	 * Volatile because LiveMembers and getExclusionGroup read it without the lock; it is null
	 * before loading and after shutdown.
	 */
	private volatile AnGroupImpl exclusionGroup;
	/**
	 * Holds every stored group by id, the root excluded. It is concurrent so that reads can run
	 * during a synchronized change.
	 */
	private final Map<Integer, AnGroupImpl> byId = new ConcurrentHashMap<Integer, AnGroupImpl>();
	/**
	 * One resolver shared by all groups; each loaded or inserted group is given it before it joins
	 * byId.
	 */
	private final AnGroupImpl.Members members = new LiveMembers();

	public Groups(GroupStore gs, GroupPropertyStore ps)
	{
		this.store = gs;
		this.propertyStore = ps;
	}

	/** Reads every group, its members and property values from the store. */
	public synchronized void loadGroups()
	{
		// Everything is cleared first so that a repeated load does not add children twice.
		byId.clear();
		root.getChildren().clear();
		exclusionGroup = null;
		for (AnGroupImpl g : store.loadAll())
		{
			g.members = members;
			byId.put(g.getId(), g);
		}
		// Member rows are attached only after every group is in byId. Rows for unknown groups are
		// dropped, and so are rows for dynamic groups, whose members come from their condition.
		for (GroupMemberRecord r : store.loadMembers())
		{
			AnGroupImpl g = byId.get(r.getGroupId());
			if (g != null && !(g instanceof AnDynamicGroup))
			{
				g.getChildren().add(new AnObject(r.getMemberName(), r.getMemberType()));
			}
		}
		// Parents are linked in a second pass because a child may be read before its parent. A
		// parentId with no stored group links the child to the root.
		for (AnGroupImpl g : byId.values())
		{
			AnGroupImpl parent = g.parentId == null ? null : byId.get(g.parentId);
			if (parent instanceof AnDynamicGroup)
			{
				logger.warn("Group " + g.getName() + " is under the dynamic group " + parent.getName() + "; it is shown at the top level");
				parent = null;
			}
			link(parent == null ? root : parent, g);
			// If several stored groups carry the exclusion flag, the first one met in byId's
			// iteration order becomes the exclusion group and the others stay in the tree as they
			// are.
			if (g.isExclusion() && exclusionGroup == null)
			{
				exclusionGroup = g;
			}
		}
		// A store without an exclusion group gets a new empty one at top level, so
		// getExclusionGroup is non-null once loading is done.
		if (exclusionGroup == null)
		{
			AnGroupImpl ex = new AnGroupImpl(null, EXCLUSION_NAME);
			ex.setExclusion(true);
			insert(root, ex);
			exclusionGroup = ex;
		}
		// After a fresh load there are no old property names to remove.
		applyProperties(Collections.<String>emptySet());
	}

	public AnGroup getRootGroup()
	{
		return root;
	}

	public AnGroup getExclusionGroup()
	{
		return exclusionGroup;
	}

	/** Every group, the root and the exclusion group included. */
	public Collection<AnGroup> getGroups()
	{
		// Returns a new list: the root first, then the stored groups in byId's order.
		List<AnGroup> ret = new ArrayList<AnGroup>(byId.values());
		ret.add(0, root);
		return ret;
	}

	/** The group with exactly this name (the root included), or null. */
	public AnObject getGroupByName(String name)
	{
		if (name == null)
		{
			return null;
		}
		if (name.equals(root.getName()))
		{
			return root;
		}
		// A linear scan. checkName keeps names unique, so the first match is the only one.
		for (AnGroupImpl g : byId.values())
		{
			if (name.equals(g.getName()))
			{
				return g;
			}
		}
		return null;
	}

	/** The stored group with this id (0 is the root), or null. */
	AnGroup getGroup(Integer id)
	{
		if (id == null)
		{
			return null;
		}
		// Id 0 maps to the root because the root is not in byId.
		return id.intValue() == 0 ? root : byId.get(id);
	}

	/**
	 * Stores a new group like g under parent (the root when null): its name, alias, member type and
	 * member objects, or its condition when it is dynamic, and each of its subgroups the same way.
	 *
	 * @return the stored group
	 * @throws IllegalArgumentException if a group of that name exists or parent is dynamic
	 */
	public synchronized AnGroup addGroup(AnGroup parent, AnGroup g)
	{
		// The parent is resolved by id to the stored instance, so a caller's copy of a group also
		// works as the parent.
		AnGroupImpl p = parent == null ? root : stored(parent);
		AnGroupImpl ret = addTree(p, g);
		// Reapplies the properties to every group so that the new groups get their stored values
		// or the defaults.
		applyProperties(Collections.<String>emptySet());
		Events.throwEventAsynch(new GroupEvent(ret, GroupEvent.Type.CREATED));
		return ret;
	}

	private AnGroupImpl addTree(AnGroupImpl parent, AnGroup g)
	{
		if (parent instanceof AnDynamicGroup)
		{
			throw new IllegalArgumentException("The dynamic group " + parent.getName() + " cannot hold subgroups");
		}
		// Each group in the tree is name-checked just before it is inserted. If a duplicate name
		// turns up deeper down, the groups already inserted above it stay stored.
		checkName(g.getName(), null);
		// A copy is always stored and g itself is not changed, so the caller's object keeps its
		// own id and children.
		AnGroupImpl copy = g instanceof AnDynamicGroup
				? new AnDynamicGroupImpl(null, g.getName(), g.getMemberType(), ((AnDynamicGroup) g).getCondition())
				: new AnGroupImpl(null, g.getName(), g.getMemberType());
		copy.setAlias(g.getAlias());
		List<AnGroup> subgroups = new ArrayList<AnGroup>();
		// A dynamic group's children are not copied; only its condition is.
		if (!(g instanceof AnDynamicGroup))
		{
			for (AnObject o : g.getChildren())
			{
				if (o instanceof AnGroup)
					subgroups.add((AnGroup) o);
				else
					copy.getChildren().add(o);
			}
		}
		// The copy is inserted before its subgroups so that they can use its new id as their
		// parent id. For a tree A holding B, A is stored first, then B with A's id.
		insert(parent, copy);
		for (AnGroup sub : subgroups)
		{
			addTree(copy, sub);
		}
		return copy;
	}

	private void insert(AnGroupImpl parent, AnGroupImpl g)
	{
		// Top-level groups are stored with a null parent id, not the root's 0.
		g.parentId = parent == root ? null : parent.getId();
		// store.insert sets g's id, and the put into byId below needs that id.
		store.insert(g, g.parentId);
		g.members = members;
		byId.put(g.getId(), g);
		link(parent, g);
	}

	private static void link(AnGroupImpl parent, AnGroupImpl g)
	{
		parent.getChildren().add(g);
		g.setParent(parent);
	}

	/**
	 * Writes a stored group: g is the stored group itself or a group with its id, whose name, alias,
	 * member type, member objects (static groups) and condition (dynamic groups) replace the stored
	 * ones. Subgroups are left as they are.
	 *
	 * @throws IllegalArgumentException if g is not stored, the kind (static or dynamic) changes, or
	 * another group has the name
	 */
	public synchronized void updateGroup(AnGroup g)
	{
		AnGroupImpl s = stored(g);
		// Refuses the root, and refuses any change from static to dynamic or back.
		if (s == root || (s instanceof AnDynamicGroup) != (g instanceof AnDynamicGroup))
		{
			throw new IllegalArgumentException("The group " + g.getName() + " cannot be changed this way");
		}
		// Passing s lets a group keep its own name without counting it as taken.
		checkName(g.getName(), s);
		// When g is the stored object itself, its fields have already changed, so only the store
		// write remains.
		if (s != g)
		{
			s.setName(g.getName());
			s.setAlias(g.getAlias());
			s.setMemberType(g.getMemberType());
			if (s instanceof AnDynamicGroupImpl)
			{
				((AnDynamicGroupImpl) s).setCondition(((AnDynamicGroup) g).getCondition());
			}
			else
			{
				// Member objects are merged into s's children rather than replacing the whole
				// collection, so subgroups among the children stay. For example, stored members
				// {a, b} and new members {b, c}: a is removed, then b and c are added.
				Set<AnObject> newMembers = new HashSet<AnObject>();
				for (AnObject o : g.getChildren())
				{
					if (!(o instanceof AnGroup))
						newMembers.add(o);
				}
				for (AnObject o : new ArrayList<AnObject>(s.getChildren()))
				{
					if (!(o instanceof AnGroup) && !newMembers.contains(o))
						s.getChildren().remove(o);
				}
				s.getChildren().addAll(newMembers);
			}
		}
		// Updates never move a group, so the parent id stays the one already stored.
		store.update(s, s.parentId);
		Events.throwEventAsynch(new GroupEvent(s, GroupEvent.Type.UPDATED));
	}

	/**
	 * Deletes a stored group with its subgroups.
	 *
	 * @throws IllegalArgumentException for the root and the exclusion group
	 */
	public synchronized void deleteGroup(AnGroup g)
	{
		AnGroupImpl s = stored(g);
		// The exclusion group must always exist, so it can never be deleted.
		if (s == root || s == exclusionGroup)
		{
			throw new IllegalArgumentException("The group " + s.getName() + " cannot be deleted");
		}
		// The store is written first; the in-memory tree changes only if that write does not
		// throw.
		store.delete(s.getId());
		forget(s);
		Events.throwEventAsynch(new GroupEvent(s, GroupEvent.Type.DELETED));
	}

	private void forget(AnGroupImpl g)
	{
		// Subgroups are forgotten depth-first, so byId loses the id of every descendant, not only
		// g's.
		for (AnGroup sub : g.subgroups())
		{
			forget((AnGroupImpl) sub);
		}
		byId.remove(g.getId());
		AnObject parent = g.getParent();
		// Detaches g from its parent's children; in a nested call that parent is about to be
		// forgotten as well.
		if (parent instanceof AnGroupImpl)
		{
			((AnGroupImpl) parent).getChildren().remove(g);
		}
	}

	/** Deletes every group but the root and the exclusion group, and empties the exclusion group. */
	public synchronized void deleteAllGroups()
	{
		for (AnGroup g : root.subgroups())
		{
			if (g != exclusionGroup)
			{
				store.delete(g.getId());
				forget((AnGroupImpl) g);
			}
		}
		// The exclusion group is kept but emptied: its subgroups are deleted, and its member rows
		// are cleared by rewriting it with no children.
		if (exclusionGroup != null)
		{
			for (AnGroup sub : exclusionGroup.subgroups())
			{
				store.delete(sub.getId());
				forget((AnGroupImpl) sub);
			}
			exclusionGroup.getChildren().clear();
			store.update(exclusionGroup, null);
		}
		// A single DELETED event with a null group stands for the whole deletion.
		Events.throwEventAsynch(new GroupEvent(null, GroupEvent.Type.DELETED));
	}

	private AnGroupImpl stored(AnGroup g)
	{
		// Looks the group up by id, so any object carrying a stored id maps to the stored
		// instance. A null or unknown id throws.
		AnGroup s = getGroup(g.getId());
		if (s == null)
		{
			throw new IllegalArgumentException("The group " + g.getName() + " is not stored");
		}
		return (AnGroupImpl) s;
	}

	private void checkName(String name, AnGroupImpl self)
	{
		// Blank names are refused: null, empty, or whitespace only.
		if (StringUtils.isBlank(name))
		{
			throw new IllegalArgumentException("A group needs a name");
		}
		AnObject existing = getGroupByName(name);
		// self is the group being renamed, so its current name does not count as taken; for a new
		// group self is null. The root's name always counts as taken.
		if (existing != null && existing != self)
		{
			throw new IllegalArgumentException("A group named " + name + " already exists");
		}
	}

	// ------ group properties ----------

	/**
	 * Sets on every group, as an object property, its value of every definition or else the
	 * definition's default; properties named in oldNames are removed first.
	 */
	private void applyProperties(Set<String> oldNames)
	{
		List<GroupPropertyDefRecord> defs = propertyStore.loadDefinitions();
		// Values are grouped by group id, then by definition id, so each group's lookup is a
		// single map access.
		Map<Integer, Map<Integer, String>> values = new HashMap<Integer, Map<Integer, String>>();
		for (GroupPropertyRecord r : propertyStore.loadProperties())
		{
			Map<Integer, String> m = values.get(r.getGroupId());
			if (m == null)
			{
				m = new HashMap<Integer, String>();
				values.put(r.getGroupId(), m);
			}
			m.put(r.getDefId(), r.getValue());
		}
		for (AnGroupImpl g : byId.values())
		{
			// Old names are removed first, so a definition that was renamed or deleted during a
			// restore leaves no stale property behind.
			for (String name : oldNames)
			{
				g.removeProperty(name);
			}
			Map<Integer, String> own = values.get(g.getId());
			for (GroupPropertyDefRecord def : defs)
			{
				// A stored entry wins over the default, even when its value is null, and a null
				// result sets nothing. For example, a definition "site" with default "HQ" and no
				// stored value for group 5 gives group 5 the property site=HQ. The root is not in
				// byId and gets no properties.
				String value = own != null && own.containsKey(def.getId()) ? own.get(def.getId()) : def.getDefaultValue();
				if (value != null)
				{
					g.setProperty(def.getName(), value);
				}
			}
		}
	}

	/** Writes the property definitions, one per line: name, type and default value, tab-separated. */
	public void exportDefinitionsFile(File f) throws IOException
	{
		PrintWriter out = new PrintWriter(new FileWriter(f));
		try
		{
			for (GroupPropertyDefRecord def : propertyStore.loadDefinitions())
			{
				out.println(line(def.getName(), def.getType(), def.getDefaultValue()));
			}
		}
		finally
		{
			out.close();
		}
	}

	/** Writes the property values, one per line: group name, property name and value, tab-separated. */
	public void exportPropertiesFile(File f) throws IOException
	{
		// Definition ids are mapped to names so that each line names its property rather than an
		// id.
		Map<Integer, String> defNames = new HashMap<Integer, String>();
		for (GroupPropertyDefRecord def : propertyStore.loadDefinitions())
		{
			defNames.put(def.getId(), def.getName());
		}
		PrintWriter out = new PrintWriter(new FileWriter(f));
		try
		{
			for (GroupPropertyRecord r : propertyStore.loadProperties())
			{
				AnGroup g = getGroup(r.getGroupId());
				// Values whose group or definition is no longer known are skipped.
				if (g != null && defNames.containsKey(r.getDefId()))
				{
					out.println(line(g.getName(), defNames.get(r.getDefId()), r.getValue()));
				}
			}
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Makes the stored definitions those of the definitions file: existing ones (by name) are
	 * updated, missing ones added and others deleted with their values. With a values file, every
	 * stored value is replaced by its values; a line naming an unknown group or property is skipped
	 * with a message. Problems go into messages.
	 */
	public synchronized void restoreProperties(Reader defs, Reader propsOrNull, List<String> messages)
	{
		try
		{
			// Both files are read in full before anything in the store changes, so a read error
			// changes nothing.
			List<String[]> defLines = readLines(defs);
			List<String[]> propLines = propsOrNull == null ? null : readLines(propsOrNull);
			Map<String, GroupPropertyDefRecord> existing = new HashMap<String, GroupPropertyDefRecord>();
			for (GroupPropertyDefRecord def : propertyStore.loadDefinitions())
			{
				existing.put(def.getName(), def);
			}
			// Every old name is removed from the groups afterwards. Properties of deleted
			// definitions therefore disappear, and the definitions that remain are set again by
			// applyProperties.
			Set<String> oldNames = new HashSet<String>(existing.keySet());
			Map<String, Integer> defIds = new HashMap<String, Integer>();
			for (String[] l : defLines)
			{
				// Removing each matched entry from existing leaves, after the loop, exactly the
				// definitions the file does not name; those are deleted below.
				GroupPropertyDefRecord def = existing.remove(l[0]);
				if (def == null)
				{
					// A missing or empty type or default becomes null.
					def = new GroupPropertyDefRecord(null, l[0], field(l, 1), field(l, 2));
					propertyStore.insertDefinition(def);
				}
				else
				{
					def.setType(field(l, 1));
					def.setDefaultValue(field(l, 2));
					propertyStore.updateDefinition(def);
				}
				defIds.put(def.getName(), def.getId());
			}
			for (GroupPropertyDefRecord def : existing.values())
			{
				propertyStore.deleteDefinition(def.getId());
			}
			if (propLines != null)
			{
				List<GroupPropertyRecord> values = new ArrayList<GroupPropertyRecord>();
				for (String[] l : propLines)
				{
					AnObject g = getGroupByName(l[0]);
					Integer defId = defIds.get(field(l, 1));
					// The root and unknown group names are skipped. So are property names missing
					// from the definitions file, even ones that were stored before.
					if (!(g instanceof AnGroup) || g == root || defId == null)
					{
						// When both the group and the property are unknown, the message names the
						// property.
						messages.add("Group property " + field(l, 1) + " of group " + l[0] + " was not restored: no such "
								+ (defId == null ? "property" : "group"));
						continue;
					}
					values.add(new GroupPropertyRecord(((AnGroup) g).getId(), defId, field(l, 2)));
				}
				// All stored values are replaced by this list, so any value not in the file is
				// dropped.
				propertyStore.replaceProperties(values);
			}
			applyProperties(oldNames);
		}
		catch (IOException | RuntimeException e)
		{
			logger.warn("Problem restoring group properties", e);
			messages.add("Problem restoring group properties: " + e.getMessage());
		}
	}

	private static String line(String... fields)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++)
		{
			if (i > 0)
				sb.append('\t');
			String f = fields[i] == null ? "" : fields[i];
			// Backslashes are escaped first so that the escapes added after them are not doubled.
			// A tab becomes a backslash followed by t, a backslash becomes two, and a null is
			// written as an empty field.
			sb.append(f.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r"));
		}
		return sb.toString();
	}

	private static List<String[]> readLines(Reader r) throws IOException
	{
		List<String[]> ret = new ArrayList<String[]>();
		BufferedReader in = new BufferedReader(r);
		for (String l = in.readLine(); l != null; l = in.readLine())
		{
			// Blank lines are skipped.
			if (l.trim().length() > 0)
			{
				// Limit -1 keeps trailing empty fields, so a line of "a" followed by two tabs
				// gives three fields.
				String[] fields = l.split("\t", -1);
				for (int i = 0; i < fields.length; i++)
				{
					fields[i] = unescape(fields[i]);
				}
				ret.add(fields);
			}
		}
		return ret;
	}

	private static String unescape(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// A backslash before any other character yields that character, and a lone backslash
			// at the end is kept as it is.
			if (c == '\\' && i + 1 < s.length())
			{
				char n = s.charAt(++i);
				sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Field i of a line; missing and empty fields are null. */
	private static String field(String[] l, int i)
	{
		// An empty field, which is how an exported null is written, reads back as null.
		return i < l.length && l[i].length() > 0 ? l[i] : null;
	}

	/** Drops the groups held in memory; the store is left as it is. */
	public synchronized void shutdown()
	{
		// getExclusionGroup returns null from now until loadGroups runs again.
		byId.clear();
		root.getChildren().clear();
		exclusionGroup = null;
	}

	/** Resolves stored members and dynamic conditions through the application's data layer. */
	private class LiveMembers implements AnGroupImpl.Members
	{
		@Override
		public AnObject resolve(AnObject member)
		{
			// Without a data layer, the stored object holding only a name and type is returned
			// unresolved.
			DataLayer dl = App.getData();
			if (dl == null)
			{
				return member;
			}
			return dl.getObject(member.getType(), member.getName());
		}

		@Override
		public Collection<AnObject> select(ObjectType type, String condition)
		{
			DataLayer dl = App.getData();
			if (dl == null)
			{
				return Collections.emptyList();
			}
			// A condition that fails to evaluate is logged, and the group then has no members
			// instead of throwing to the reader.
			try
			{
				return DataUtils.filterSystems(DataUtils.getIncludedObjects(type), condition, dl.getPropKeys(type),
						App.getJSEngine());
			}
			catch (Exception e)
			{
				logger.warn("Problem evaluating a dynamic group condition: " + condition + ": " + e.getMessage());
				logger.debug("", e);
				return Collections.emptyList();
			}
		}

		@Override
		public AnGroup getExclusionGroup()
		{
			// Read from the volatile field, so the exclusion group created by a reload is seen.
			return exclusionGroup;
		}
	}
}
