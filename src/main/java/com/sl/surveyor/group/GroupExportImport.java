/*
 * Converts groups to and from a JDOM tree. Export builds one element per group with toElement,
 * recursing into subgroups in name order, and writes the tree pretty-printed. Import takes two
 * steps: getGroups parses a file into detached AnGroupImpl trees with null ids, then populateAll
 * or populate walks those trees top-down into Groups. Each group is created, skipped, overwritten
 * or replaced by name. The messages list is shared by every populate call on an instance and is
 * never cleared.
 */
package com.sl.surveyor.group;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.db.ObjectTypeTypeHandler;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.log.EventMessage;
import com.sl.util.Pair;

/**
 * Writes groups as XML and adds groups read from XML to Groups:
 * <pre>
 * &lt;groups&gt;
 *   &lt;group name=".." alias=".." member-type="/system" [exclusion="true"] [dynamic="true"] [parent=".."]&gt;
 *     &lt;condition&gt;..&lt;/condition&gt;             (dynamic groups)
 *     &lt;member type="/system" name=".."/&gt;    (static groups)
 *     &lt;group ..&gt;..&lt;/group&gt;                  (subgroups)
 *   &lt;/group&gt;
 *   &lt;meta-groups&gt;..&lt;/meta-groups&gt;          (optional, as MetaGroupExportImport writes them)
 * &lt;/groups&gt;
 * </pre>
 * A top-level group with a parent attribute was exported without its parent group; it is read as an
 * orphan. Messages about what an import did are collected in getMessages().
 */
public class GroupExportImport
{
	private static final Logger logger = Logger.getLogger(GroupExportImport.class);

	private static final String GROUPS = "groups";
	private static final String GROUP = "group";
	private static final String MEMBER = "member";

	private final List<EventMessage> messages = new ArrayList<EventMessage>();

	/**
	 * Writes the groups, each at the top level; one whose parent is not the root names it in a
	 * parent attribute. With includeDescendants the subgroups are written inside their group, and a
	 * group that is also inside another written group is written only there. Placeholders (unavailable
	 * groups, the root and the synthetic groups with an id &lt;= 0) are not written.
	 */
	public void export(Collection<AnGroup> groups, Writer w, boolean includeDescendants) throws IOException
	{
		Element root = new Element(GROUPS);
		for (AnGroup g : groups)
		{
			// Ids <= 0 cover the root (id 0, see isRoot) and the synthetic groups. hasAncestorIn
			// drops a group already written under a selected ancestor: selecting A and its child B
			// writes B once, inside A.
			if (g instanceof Unavailable || (g.getId() != null && g.getId().intValue() <= 0)
					|| (includeDescendants && hasAncestorIn(g, groups)))
			{
				continue;
			}
			Element e = toElement(g, includeDescendants);
			AnObject parent = ((AnObject) g).getParent();
			// A top-level element without this attribute is read back under the root, so the
			// parent name is what lets an import restore the position. A group directly under the
			// root needs no attribute.
			if (parent instanceof AnGroup && !isRoot((AnGroup) parent))
			{
				e.setAttribute("parent", parent.getName());
			}
			root.addContent(e);
		}
		write(root, w);
	}

	/** Writes every group under the root of groups, with its subgroups. */
	public void exportAll(Groups groups, Writer w) throws IOException
	{
		Element root = new Element(GROUPS);
		// The cast means the root group must be an AnGroupImpl. Sorting by compareNames gives a
		// file order that does not depend on set iteration order.
		for (AnGroup g : sorted(((AnGroupImpl) groups.getRootGroup()).subgroups()))
		{
			root.addContent(toElement(g, true));
		}
		write(root, w);
	}

	private static void write(Element root, Writer w) throws IOException
	{
		new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), w);
		// The writer is flushed but not closed; closing it stays with the caller.
		w.flush();
	}

	private static boolean isRoot(AnGroup g)
	{
		return g.getId() != null && g.getId().intValue() == 0;
	}

	private static boolean hasAncestorIn(AnGroup g, Collection<AnGroup> groups)
	{
		// Walks parent links up to the first parent that is not a group, so only group ancestors
		// count. contains depends on the collection's equals, which for handles matches the stored
		// group.
		for (AnObject p = ((AnObject) g).getParent(); p instanceof AnGroup; p = p.getParent())
		{
			if (groups.contains(p))
			{
				return true;
			}
		}
		return false;
	}

	private static List<AnGroup> sorted(Collection<AnGroup> groups)
	{
		List<AnGroup> ret = new ArrayList<AnGroup>(groups);
		Collections.sort(ret, (a, b) -> AnGroupImpl.compareNames(a.getName(), b.getName()));
		return ret;
	}

	private static Element toElement(AnGroup g, boolean includeDescendants)
	{
		Element e = new Element(GROUP);
		e.setAttribute("name", g.getName());
		if (g.getAlias() != null)
			e.setAttribute("alias", g.getAlias());
		if (g.getMemberType() != null)
			e.setAttribute("member-type", g.getMemberType().getPath());
		if (g.isExclusion())
			e.setAttribute("exclusion", "true");
		// A dynamic group is written with only its condition; its children, including subgroups,
		// are never written.
		if (g instanceof AnDynamicGroup)
		{
			e.setAttribute("dynamic", "true");
			if (((AnDynamicGroup) g).getCondition() != null)
				e.addContent(new Element("condition").setText(((AnDynamicGroup) g).getCondition()));
			return e;
		}
		List<AnGroup> subgroups = new ArrayList<AnGroup>();
		for (AnObject o : g.getChildren())
		{
			if (o instanceof AnGroup)
			{
				subgroups.add((AnGroup) o);
			}
			else
			{
				Element m = new Element(MEMBER);
				if (o.getType() != null)
					m.setAttribute("type", o.getType().getPath());
				m.setAttribute("name", o.getName());
				e.addContent(m);
			}
		}
		// Without includeDescendants the collected subgroups are dropped, so each selected group
		// is written flat with only its members.
		if (includeDescendants)
		{
			for (AnGroup sub : sorted(subgroups))
			{
				e.addContent(toElement(sub, true));
			}
		}
		return e;
	}

	/** The groups and builders of the XML, or null if it cannot be read. */
	public GroupResults getGroups(Reader r)
	{
		try
		{
			SAXBuilder builder = new SAXBuilder();
			// Do not resolve external entities or DTDs from imported files
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Element root = builder.build(r).getRootElement();
			// Any failure, including this one and a nameless group in fromElement, ends in the
			// catch below, so callers get null rather than an exception.
			if (!GROUPS.equals(root.getName()))
			{
				throw new IllegalArgumentException("Not a groups file: " + root.getName());
			}
			List<AnGroup> groups = new ArrayList<AnGroup>();
			Map<AnGroup, String> orphans = new LinkedHashMap<AnGroup, String>();
			for (Object o : root.getChildren(GROUP))
			{
				Element e = (Element) o;
				AnGroupImpl g = fromElement(e);
				// The parent attribute is honoured only at the top level; nested groups are
				// attached through their element nesting in fromElement.
				if (e.getAttributeValue("parent") != null)
					orphans.put(g, e.getAttributeValue("parent"));
				else
					groups.add(g);
			}
			List<Pair<MetaGroup, String>> metaGroups = new ArrayList<Pair<MetaGroup, String>>();
			// Meta-groups are optional. Without that element the list stays empty, never null,
			// which GroupResults.getMetaGroups relies on.
			for (Object o : root.getChildren(MetaGroupExportImport.META_GROUPS))
			{
				for (Object m : ((Element) o).getChildren(MetaGroupExportImport.META_GROUP))
				{
					metaGroups.add(MetaGroupExportImport.fromElement((Element) m));
				}
			}
			return new GroupResults(groups, orphans, metaGroups);
		}
		catch (Exception e)
		{
			logger.warn("Unable to read groups: " + e.getMessage());
			logger.debug("", e);
			return null;
		}
	}

	private static AnGroupImpl fromElement(Element e)
	{
		String name = e.getAttributeValue("name");
		if (name == null)
		{
			throw new IllegalArgumentException("A group needs a name");
		}
		String type = e.getAttributeValue("member-type");
		// Ids are null because a parsed group is not stored yet; populate matches existing groups
		// by name. dynamic and exclusion default to false when absent, since parseBoolean(null) is
		// false.
		AnGroupImpl g = Boolean.parseBoolean(e.getAttributeValue("dynamic"))
				? new AnDynamicGroupImpl(null, name, ObjectTypeTypeHandler.toObjectType(type), e.getChildText("condition"))
				: new AnGroupImpl(null, name, ObjectTypeTypeHandler.toObjectType(type));
		g.setAlias(e.getAttributeValue("alias"));
		g.setExclusion(Boolean.parseBoolean(e.getAttributeValue("exclusion")));
		if (!(g instanceof AnDynamicGroup))
		{
			for (Object o : e.getChildren(MEMBER))
			{
				Element m = (Element) o;
				g.addChild(new AnObject(m.getAttributeValue("name"), ObjectTypeTypeHandler.toObjectType(m.getAttributeValue("type"))));
			}
			for (Object o : e.getChildren(GROUP))
			{
				AnGroupImpl sub = fromElement((Element) o);
				// The recursion rebuilds nesting to any depth, and a missing name at any level
				// aborts the whole file.
				sub.setParent(g);
				g.addChild(sub);
			}
		}
		return g;
	}

	/**
	 * Adds the groups and orphans of the results under the root (an orphan under its parent group
	 * when that exists), imported groups replacing the members of existing ones only with
	 * overwrite, and adds the results' group builders.
	 */
	public void populateAll(Groups groups, GroupResults results, boolean overwrite)
	{
		// Plain groups go first, so an orphan's parent imported from the same file can already be
		// found by name.
		populate(groups, results.getGroups(), groups.getRootGroup(), overwrite, true);
		for (AnGroup orphan : results.getOrphans())
		{
			Object parent = groups.getGroupByName(results.getParentName(orphan));
			// An orphan lands under the root when its parent name is unknown, is not a group, or
			// is a dynamic group.
			boolean usable = parent instanceof AnGroup && !(parent instanceof AnDynamicGroup);
			populate(groups, Collections.singletonList(orphan), usable ? (AnGroup) parent : groups.getRootGroup(), overwrite,
					true);
		}
		if (!results.getMetaGroups().isEmpty() && App.getMetaGroups() != null)
		{
			new MetaGroupExportImport().importMetaGroups(results.getMetaGroups(), App.getMetaGroups(), overwrite);
		}
	}

	/**
	 * Adds each group (and its subgroups, level by level) under parent. A group whose name exists
	 * is left as it is without overwrite. With overwrite it takes the imported alias, member type
	 * and condition, and either the imported members (replaceChildren) or both; a static group
	 * imported over a dynamic one, or the other way round, replaces it. The exclusion group of the
	 * import goes to the exclusion group whatever its name.
	 */
	public void populate(Groups groups, Collection<AnGroup> toImport, AnGroup parent, boolean overwrite, boolean replaceChildren)
	{
		for (AnGroup g : toImport)
		{
			// A null entry is skipped. An exception for one group is logged and reported, and the
			// remaining groups are still imported.
			if (g == null)
			{
				continue;
			}
			try
			{
				populate(groups, g, parent, overwrite, replaceChildren);
			}
			catch (RuntimeException e)
			{
				logger.warn("Problem importing group " + g.getName(), e);
				messages.add(new EventMessage(EventMessage.Type.ERROR, new Date(),
						"Group " + g.getName() + " was not imported: " + e.getMessage()));
			}
		}
	}

	private void populate(Groups groups, AnGroup g, AnGroup parent, boolean overwrite, boolean replaceChildren)
	{
		// An exclusion group matches the single exclusion group of Groups whatever its name; any
		// other group matches by name. A non-group found under that name counts as no match.
		AnObject found = g.isExclusion() ? (AnObject) groups.getExclusionGroup() : groups.getGroupByName(g.getName());
		AnGroup existing = found instanceof AnGroup ? (AnGroup) found : null;
		AnGroup target;
		// Refuses to import over the root; the exception becomes an error message in the public
		// populate.
		if (existing != null && isRoot(existing))
		{
			throw new IllegalArgumentException("the name is reserved");
		}
		if (existing == null)
		{
			// definition copies members only, so subgroups are added by the loop below, each under
			// the group just created.
			target = groups.addGroup(parent, definition(g, null, g.getName(), null));
			messages.add(new EventMessage("Group " + g.getName() + " was added"));
		}
		else if (!overwrite)
		{
			messages.add(new EventMessage("Group " + g.getName() + " exists and was not overwritten"));
			// Returning here also skips the subgroups, so nothing below an existing group is
			// imported without overwrite.
			return;
		}
		else if ((existing instanceof AnDynamicGroup) != (g instanceof AnDynamicGroup))
		{
			// A group cannot switch between static and dynamic in place. The old group is deleted
			// and a new one is added under the import's parent, not the old group's parent.
			groups.deleteGroup(existing);
			target = groups.addGroup(parent, definition(g, null, g.getName(), null));
			messages.add(new EventMessage("Group " + g.getName() + " was replaced"));
		}
		else
		{
			// Keeps the stored id and name; with replaceChildren false, definition merges the old
			// members in. The group keeps its place in the tree, so parent is not used here.
			groups.updateGroup(definition(g, existing.getId(), existing.getName(), replaceChildren ? null : existing));
			target = existing;
			messages.add(new EventMessage("Group " + g.getName() + " was overwritten"));
		}
		List<AnGroup> subgroups = new ArrayList<AnGroup>();
		// Subgroups of a dynamic import are never walked; non-group children of a static import
		// were already copied by definition.
		if (!(g instanceof AnDynamicGroup))
		{
			for (AnObject o : g.getChildren())
			{
				if (o instanceof AnGroup)
					subgroups.add((AnGroup) o);
			}
		}
		for (AnGroup sub : subgroups)
		{
			populate(groups, sub, target, overwrite, replaceChildren);
		}
	}

	/** A group like g without subgroups, with the given id and name, plus the members of keep. */
	private static AnGroupImpl definition(AnGroup g, Integer id, String name, AnGroup keep)
	{
		AnGroupImpl def = g instanceof AnDynamicGroup
				? new AnDynamicGroupImpl(id, name, g.getMemberType(), ((AnDynamicGroup) g).getCondition())
				: new AnGroupImpl(id, name, g.getMemberType());
		def.setAlias(g.getAlias());
		if (!(g instanceof AnDynamicGroup))
		{
			// Members go through a HashSet, so an imported member equal to a kept one is stored
			// once.
			Set<AnObject> members = new HashSet<AnObject>();
			for (AnObject o : g.getChildren())
			{
				if (!(o instanceof AnGroup))
					members.add(o);
			}
			if (keep != null)
			{
				for (AnObject o : keep.getChildren())
				{
					if (!(o instanceof AnGroup))
						members.add(o);
				}
			}
			def.getChildren().addAll(members);
		}
		return def;
	}

	/** What the last populate calls did. */
	public Collection<EventMessage> getMessages()
	{
		return messages;
	}
}
