/*
 * Keeps a module's integration scripts as an ordered map of type path to script name to script
 * text, loaded in the constructor and guarded by the instance lock. A predefined module holds two
 * maps: scripts, the installed file overlaid with the change entries, and base, the installed file
 * alone. changes() compares the two per type to derive CREATED, MODIFIED and DELETED states. Every
 * mutator edits scripts and then calls save(), which writes either the whole file (user-defined)
 * or only those differences (predefined).
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.MetricsFile;
import com.sl.surveyor.data.ObjectType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jdom.CDATA;
import org.jdom.Element;

/**
 * The integration scripts of a module, in {@value #FILE_NAME}: named Groovy scripts per object
 * type, which the data layer runs over the objects of that type that more than one datasource
 * reports (see DataLayer.applyIntegrationScripts).
 * <p/>
 * For a predefined module the file itself is never written: the user's changes are kept in
 * {@value #FILE_NAME}.change, which survives a reinstall of the module. A user-defined module
 * writes its changes to the file itself.
 */
public class IntegrationFile
{
	public static final String FILE_NAME = "integrations.xml";

	private final File file;
	private final File changeFile;
	private final boolean predefined;

	/** Type path to script name to script, in order. */
	private final Map<String, Map<String, String>> scripts = new LinkedHashMap<String, Map<String, String>>();
	/** The scripts as installed (predefined modules only). */
	private final Map<String, Map<String, String>> base = new LinkedHashMap<String, Map<String, String>>();

	/**
	 * Loads scripts from the file. A missing file leaves the maps empty, and invalid XML fails
	 * with the IOException from Module.readXml.
	 */
	IntegrationFile(File moduleDir, boolean predefined) throws IOException
	{
		this.file = new File(moduleDir, FILE_NAME);
		this.changeFile = new File(moduleDir, FILE_NAME + ".change");
		this.predefined = predefined;
		read(Module.readXml(file), scripts);
		if (predefined)
		{
			// The file is parsed a second time instead of copying scripts, so base gets its own
			// inner maps and later edits to scripts never reach the installed state.
			read(Module.readXml(file), base);
			Element changes = Module.readXml(changeFile);
			if (changes != null)
			{
				// Change entries apply in file order, so a later entry for the same type and name
				// wins.
				for (Element e : children(changes, "script"))
				{
					Map<String, String> type = typeScripts(scripts, e.getAttributeValue("type"));
					// Any change value other than DELETED, such as CREATED or MODIFIED, stores the
					// entry's text.
					if ("DELETED".equals(e.getAttributeValue("change")))
					{
						type.remove(e.getAttributeValue("name"));
					}
					else
					{
						type.put(e.getAttributeValue("name"), e.getText());
					}
				}
			}
		}
	}

	/**
	 * Merges every type element into the map. A type path given twice shares one inner map, and a
	 * repeated script name keeps the last text.
	 */
	private static void read(Element root, Map<String, Map<String, String>> into)
	{
		if (root == null)
		{
			return;
		}
		for (Element t : children(root, "type"))
		{
			Map<String, String> type = typeScripts(into, t.getAttributeValue("path"));
			for (Element s : children(t, "script"))
			{
				type.put(s.getAttributeValue("name"), s.getText());
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Element> children(Element e, String name)
	{
		// Copies the raw list returned by getChildren into a typed list.
		return new ArrayList<Element>(e.getChildren(name));
	}

	/**
	 * Get-or-create: looking up an absent path inserts an empty map, so even reads through this
	 * method add the path to the map.
	 */
	private static Map<String, String> typeScripts(Map<String, Map<String, String>> all, String typePath)
	{
		Map<String, String> ret = all.get(typePath);
		if (ret == null)
		{
			ret = new LinkedHashMap<String, String>();
			all.put(typePath, ret);
		}
		return ret;
	}

	/**
	 * Persists after each edit. An IOException becomes an IllegalStateException because the
	 * mutators declare no checked exception, and the edit stays in memory.
	 */
	private void save()
	{
		try
		{
			if (!predefined)
			{
				Module.writeXml(file, toXml());
				return;
			}
			Element root = new Element("integration-changes");
			// Types that only base still has are added, so a type whose scripts were all removed
			// still writes DELETED entries for its installed scripts.
			Collection<String> types = new ArrayList<String>(scripts.keySet());
			for (String typePath : base.keySet())
			{
				if (!types.contains(typePath))
				{
					types.add(typePath);
				}
			}
			for (String typePath : types)
			{
				// For a type found only in base, this inserts an empty entry into scripts.
				Map<String, String> current = typeScripts(scripts, typePath);
				for (Map.Entry<String, MetricsFile.ChangeType> c : changes(typePath).entrySet())
				{
					Element e = new Element("script").setAttribute("type", typePath).setAttribute("name", c.getKey())
							.setAttribute("change", c.getValue().name());
					// Deleted entries carry no text, and the constructor ignores text for them.
					if (c.getValue() != MetricsFile.ChangeType.DELETED)
					{
						e.addContent(new CDATA(current.get(c.getKey())));
					}
					root.addContent(e);
				}
			}
			// The whole change file is rewritten each time, and an empty root is still written
			// when nothing differs.
			Module.writeXml(changeFile, root);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Could not save the integration scripts of " + file.getParentFile().getName(), e);
		}
	}

	/** The scripts in effect, in the format of the file itself. */
	synchronized Element toXml()
	{
		// Script text goes into CDATA so it is kept verbatim, and the order follows the insertion
		// order of the LinkedHashMaps.
		Element root = new Element("integrations");
		for (Map.Entry<String, Map<String, String>> t : scripts.entrySet())
		{
			Element te = new Element("type").setAttribute("path", t.getKey());
			for (Map.Entry<String, String> s : t.getValue().entrySet())
			{
				Element se = new Element("script").setAttribute("name", s.getKey());
				se.addContent(new CDATA(s.getValue()));
				te.addContent(se);
			}
			root.addContent(te);
		}
		return root;
	}

	/**
	 * Compares scripts with base for one type: names only in scripts are CREATED, names in both
	 * with different text are MODIFIED, and names only in base are DELETED. For example, base {a:
	 * x, b: y} and scripts {a: z, c: empty} give a MODIFIED, c CREATED, b DELETED, in that order.
	 */
	private Map<String, MetricsFile.ChangeType> changes(String typePath)
	{
		Map<String, MetricsFile.ChangeType> ret = new LinkedHashMap<String, MetricsFile.ChangeType>();
		// A user-defined module has an empty base and reports no changes.
		if (!predefined)
		{
			return ret;
		}
		Map<String, String> current = scripts.get(typePath);
		Map<String, String> installed = base.get(typePath);
		if (current != null)
		{
			for (Map.Entry<String, String> s : current.entrySet())
			{
				if (installed == null || !installed.containsKey(s.getKey()))
				{
					ret.put(s.getKey(), MetricsFile.ChangeType.CREATED);
				}
				else if (!Objects.equals(installed.get(s.getKey()), s.getValue()))
				{
					ret.put(s.getKey(), MetricsFile.ChangeType.MODIFIED);
				}
			}
		}
		if (installed != null)
		{
			for (String name : installed.keySet())
			{
				if (current == null || !current.containsKey(name))
				{
					ret.put(name, MetricsFile.ChangeType.DELETED);
				}
			}
		}
		return ret;
	}

	/** Keep the scripts of a renamed type (and of the types below it) under the new type path. */
	synchronized void renameType(String oldTypePath, String newTypePath)
	{
		for (String typePath : new ArrayList<String>(scripts.keySet()))
		{
			if (typePath.equals(oldTypePath) || typePath.startsWith(oldTypePath + "/"))
			{
				// The inner map moves as a whole, and an entry already under the target path is
				// replaced.
				scripts.put(newTypePath + typePath.substring(oldTypePath.length()), scripts.remove(typePath));
			}
		}
		save();
	}

	/** Drop the scripts of a deleted type and of the types below it. */
	synchronized void removeType(String typePath)
	{
		scripts.keySet().removeIf(t -> t.equals(typePath) || t.startsWith(typePath + "/"));
		save();
	}

	/** The names of the type's scripts, in order. */
	public synchronized Collection<String> getScriptNames(String typePath)
	{
		// Returns a copy, so callers cannot change the stored names or their order.
		Map<String, String> type = scripts.get(typePath);
		return type == null ? new ArrayList<String>() : new ArrayList<String>(type.keySet());
	}

	/** The script, or null if the type has none of that name. */
	public synchronized String getScript(String typePath, String name)
	{
		Map<String, String> type = scripts.get(typePath);
		return type == null ? null : type.get(name);
	}

	/** Add an empty script. */
	public synchronized void create(String typePath, String name)
	{
		// A name already present throws before anything is stored or saved. Otherwise the script
		// starts as empty text.
		Map<String, String> type = typeScripts(scripts, typePath);
		if (type.containsKey(name))
		{
			throw new IllegalArgumentException("The type " + typePath + " already has an integration script named " + name);
		}
		type.put(name, "");
		save();
	}

	public synchronized void update(String typePath, String name, String script)
	{
		// Creates the type and the name if absent, so update also adds new scripts. A null script
		// is stored as empty text.
		typeScripts(scripts, typePath).put(name, script == null ? "" : script);
		save();
	}

	public synchronized void delete(String typePath, String name)
	{
		Map<String, String> type = scripts.get(typePath);
		// Saves only when a script was actually removed, so an unknown type or name changes
		// nothing.
		if (type != null && type.remove(name) != null)
		{
			save();
		}
	}

	/**
	 * Restore the installed script. A script the user created has no installed state and is
	 * removed.
	 */
	public synchronized void revert(String typePath, String name)
	{
		// With an installed version, the text is restored and saved. Without one, a predefined
		// module deletes the script (delete saves only if the script existed). A user-defined
		// module has an empty base, so nothing changes except that the file is rewritten.
		Map<String, String> installed = base.get(typePath);
		if (installed != null && installed.containsKey(name))
		{
			typeScripts(scripts, typePath).put(name, installed.get(name));
		}
		else if (predefined)
		{
			delete(typePath, name);
			return;
		}
		save();
	}

	public synchronized boolean isUserCreated(String typePath, String name)
	{
		// An unchanged script has no entry in the map, so get returns null and the result is
		// false.
		return changes(typePath).get(name) == MetricsFile.ChangeType.CREATED;
	}

	public synchronized boolean isUserModified(String typePath, String name)
	{
		return changes(typePath).get(name) == MetricsFile.ChangeType.MODIFIED;
	}

	/** The changed scripts of the type, by name. Never null. */
	public synchronized Map<String, MetricsFile.ChangeType> getChangeMap(ObjectType type)
	{
		return changes(type.getPath());
	}
}
