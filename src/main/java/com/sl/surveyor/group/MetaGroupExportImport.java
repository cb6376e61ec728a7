/*
 * Converts builders to and from a jdom XML tree. Export turns each parent group id into a name
 * through App.getGroups(), and import turns the name back into an id by lookup, so groups must be
 * loaded for parents to carry over. getMetaGroups parses the whole file and checks it first,
 * returning pairs of builder and parent name. importMetaGroups then merges those pairs into
 * MetaGroups, matching by builder name.
 */
package com.sl.surveyor.group;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import com.sl.surveyor.App;
import com.sl.util.Pair;

/**
 * Writes and reads group builders as XML:
 * <pre>
 * &lt;meta-groups&gt;
 *   &lt;meta-group name=".." member-type="/system" property=".." scheduled="true" parent=".."&gt;
 *     &lt;condition&gt;..&lt;/condition&gt;
 *   &lt;/meta-group&gt;
 * &lt;/meta-groups&gt;
 * </pre>
 * The parent group travels by name (no attribute for the root), because ids differ between systems.
 */
public class MetaGroupExportImport
{
	private static final Logger logger = Logger.getLogger(MetaGroupExportImport.class);

	static final String META_GROUPS = "meta-groups";
	static final String META_GROUP = "meta-group";

	/** Writes the builders to w and flushes it. */
	public void exportMetaGroups(Collection<MetaGroup> mgs, Writer w) throws IOException
	{
		Element root = new Element(META_GROUPS);
		for (MetaGroup mg : mgs)
		{
			root.addContent(toElement(mg));
		}
		// The caller owns w: it is flushed here but not closed.
		new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), w);
		w.flush();
	}

	static Element toElement(MetaGroup mg)
	{
		Element e = new Element(META_GROUP);
		e.setAttribute("name", mg.getName());
		// member-type is left out when null, and fromElement reads the missing attribute back as
		// null.
		if (mg.getMemberTypePath() != null)
			e.setAttribute("member-type", mg.getMemberTypePath());
		e.setAttribute("property", mg.getPropertyName());
		e.setAttribute("scheduled", Boolean.toString(mg.isScheduled()));
		Groups groups = App.getGroups();
		// If no Groups are loaded, or no group has that id, no parent attribute is written, and
		// the builder reads back with the root as parent.
		AnGroup parent = groups == null || mg.getParentGroupId() == null ? null : groups.getGroup(mg.getParentGroupId());
		if (parent != null)
			e.setAttribute("parent", parent.getName());
		if (mg.getCondition() != null)
			e.addContent(new Element("condition").setText(mg.getCondition()));
		return e;
	}

	/** Reads one builder element; the second of the pair is the parent group's name or null. */
	static Pair<MetaGroup, String> fromElement(Element e)
	{
		String name = e.getAttributeValue("name");
		String property = e.getAttributeValue("property");
		// Only name and property are required. A missing scheduled attribute parses as false.
		if (name == null || property == null)
		{
			throw new IllegalArgumentException("A meta-group needs a name and a property");
		}
		// getChildText gives null when there is no condition element, which means all objects.
		MetaGroup mg = new MetaGroup(name, e.getAttributeValue("member-type"), property, e.getChildText("condition"),
				Boolean.parseBoolean(e.getAttributeValue("scheduled")));
		return new Pair<MetaGroup, String>(mg, e.getAttributeValue("parent"));
	}

	/** The builders of the XML, each with its parent group's name; null if the XML cannot be read. */
	public static Collection<Pair<MetaGroup, String>> getMetaGroups(Reader r)
	{
		try
		{
			SAXBuilder builder = new SAXBuilder();
			// Do not resolve external entities or DTDs from imported files
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Element root = builder.build(r).getRootElement();
			// The root element name is checked so that any other XML file is refused rather than
			// read as empty.
			if (!META_GROUPS.equals(root.getName()))
			{
				throw new IllegalArgumentException("Not a meta-groups file: " + root.getName());
			}
			Collection<Pair<MetaGroup, String>> ret = new ArrayList<Pair<MetaGroup, String>>();
			for (Object o : root.getChildren(META_GROUP))
			{
				ret.add(fromElement((Element) o));
			}
			return ret;
		}
		catch (Exception e)
		{
			logger.warn("Unable to read meta-groups: " + e.getMessage());
			logger.debug("", e);
			return null;
		}
	}

	/**
	 * Adds the builders to mgs. One whose name is taken replaces the existing one only with
	 * overwrite. A parent group that does not exist here is replaced by the root.
	 */
	public void importMetaGroups(Collection<Pair<MetaGroup, String>> imported, MetaGroups mgs, boolean overwrite)
	{
		Groups groups = App.getGroups();
		for (Pair<MetaGroup, String> p : imported)
		{
			MetaGroup mg = p.getFirst();
			Object parent = p.getSecond() == null || groups == null ? null : groups.getGroupByName(p.getSecond());
			// An unknown name, or one that names no group, leaves the parent null, which is the
			// root.
			mg.setParentGroupId(parent instanceof AnGroup ? ((AnGroup) parent).getId() : null);
			// The root's own name resolves to id 0, which is kept as null.
			if (mg.getParentGroupId() != null && mg.getParentGroupId().intValue() == 0)
			{
				mg.setParentGroupId(null);
			}
			// Builders are matched by name. Without overwrite, the existing builder stays and the
			// imported one is dropped.
			MetaGroup existing = mgs.getMetaGroup(mg.getName());
			if (existing == null)
			{
				mgs.addMetaGroup(mg);
			}
			else if (overwrite)
			{
				// The imported builder takes the existing id, so the update rewrites that row and
				// replaces the entry in the list.
				mg.setId(existing.getId());
				mgs.updateMetaGroup(mg);
			}
		}
	}
}
