/*
 * Static helpers that a module restore applies to each module's in-memory file map.
 * getGlobalMetric builds the old global metrics once; migrateUserDefinedModuleFiles and
 * migratePredefineModuleChangelist fold them into each module's own files; updateVersioning
 * normalizes module.properties. Every helper returns quietly when a file it needs is absent, and
 * it replaces map entries rather than writing to disk.
 */
package com.sl.surveyor.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.jdom.Element;

/**
 * Module import options and the migration of module files restored from a backup made before
 * version 11.2. Before 11.2 the metric definitions shared by all modules lived in a "global"
 * module; since then every module holds all the metrics of its types. The file maps handled here
 * are a module's files by name ("metrics.xml", "metrics.xml.change", "module.properties", ...);
 * each method rewrites the map in place.
 */
public class ModuleImportExport
{
	/** How an imported module meets an installed module of the same name. */
	public enum ImportOption
	{
		/** The installed module is replaced. */
		REPLACE,
		/** The installed module keeps what the import does not define. */
		UPDATE
	}

	public static final String PROPERTIES_FILE = "module.properties";

	private ModuleImportExport()
	{
	}

	/**
	 * The metrics of the old global module with its change list applied, as a {@code <metrics>}
	 * element; null if there is no metrics file.
	 */
	public static Element getGlobalMetric(byte[] metricsXml, byte[] metricsXmlChange) throws IOException
	{
		if (metricsXml == null)
		{
			return null;
		}
		// The installed global metrics are read first and the change list is then replayed onto
		// the same map, so the result is the global module as the user last left it.
		Map<String, Metric> trees = MetricsFile.readTrees(MetricsFile.readXml(metricsXml, "global " + MetricsFile.FILE_NAME));
		if (metricsXmlChange != null)
		{
			MetricsFile.applyChanges(trees, MetricsFile.readXml(metricsXmlChange, "global " + MetricsFile.CHANGE_FILE_NAME));
		}
		return MetricsFile.buildTrees(trees);
	}

	/**
	 * Give a module from before 11.2 the global metric definitions of its object types (of every type
	 * the global metrics have, if the module has no types file). The module's own definitions win
	 * over the global ones.
	 */
	public static void migrateUserDefinedModuleFiles(String fromVersion, Map<String, byte[]> files, Element globalMetrics) throws IOException
	{
		if (globalMetrics == null)
		{
			return;
		}
		ObjectType types = null;
		byte[] typesXml = files.get(ObjectTypesFile.FILE_NAME);
		if (typesXml != null)
		{
			// The types are read under a fresh nameless root only so that the loop below can test
			// whether a global tree's key is a type path this module has.
			types = new ObjectType("", null);
			ObjectTypesFile.readTypes(MetricsFile.readXml(typesXml, ObjectTypesFile.FILE_NAME), types);
		}
		byte[] own = files.get(MetricsFile.FILE_NAME);
		Map<String, Metric> trees = own == null ? new LinkedHashMap<String, Metric>()
				: MetricsFile.readTrees(MetricsFile.readXml(own, MetricsFile.FILE_NAME));
		// The element is cloned before reading, so whatever readTrees does to its input leaves the
		// caller's element intact for the next module it migrates.
		for (Map.Entry<String, Metric> global : MetricsFile.readTrees((Element) globalMetrics.clone()).entrySet())
		{
			if (types != null && types.getByPath(global.getKey()) == null)
			{
				continue;
			}
			Metric tree = trees.get(global.getKey());
			if (tree == null)
			{
				trees.put(global.getKey(), global.getValue());
			}
			else
			{
				// For a key the module already has, the module's own tree stays the receiver and
				// the global tree is merged into it.
				tree.mergeInTree(global.getValue(), false);
			}
		}
		files.put(MetricsFile.FILE_NAME, MetricsFile.toBytes(MetricsFile.buildTrees(trees)));
	}

	/**
	 * Re-base the metrics change list of a predefined module on its own metrics file: a metric the
	 * old list records as user-created that the module now defines itself (it used to be global)
	 * becomes a modification of that definition.
	 */
	public static void migratePredefineModuleChangelist(Map<String, byte[]> files) throws IOException
	{
		byte[] changes = files.get(MetricsFile.CHANGE_FILE_NAME);
		byte[] installed = files.get(MetricsFile.FILE_NAME);
		if (changes == null || installed == null)
		{
			return;
		}
		Map<String, Metric> base = MetricsFile.readTrees(MetricsFile.readXml(installed, MetricsFile.FILE_NAME));
		Map<String, Metric> trees = new LinkedHashMap<String, Metric>();
		for (Map.Entry<String, Metric> e : base.entrySet())
		{
			// Deep copies are needed because applyChanges edits the trees it is given. base must
			// stay the installed state so that buildChanges can diff it against the edited copies;
			// without the copies the diff would come out empty.
			trees.put(e.getKey(), e.getValue().copy(true));
		}
		MetricsFile.applyChanges(trees, MetricsFile.readXml(changes, MetricsFile.CHANGE_FILE_NAME));
		files.put(MetricsFile.CHANGE_FILE_NAME, MetricsFile.toBytes(MetricsFile.buildChanges(base, trees)));
	}

	/**
	 * Make the version of module.properties a number, as Module.getVersion reads it: a dotted
	 * release such as "11.1.3" becomes "11.1"; a version that is not a number at all is dropped.
	 */
	public static void updateVersioning(Map<String, byte[]> files) throws IOException
	{
		byte[] bytes = files.get(PROPERTIES_FILE);
		if (bytes == null)
		{
			return;
		}
		Properties p = new Properties();
		p.load(new ByteArrayInputStream(bytes));
		String v = p.getProperty("version");
		if (v == null)
		{
			return;
		}
		String normalized = v.trim();
		// For "11.1.3" the parts are 11, 1 and 3, and the value becomes "11.1"; "11" or "11.1"
		// pass through as they are.
		String[] parts = normalized.split("\\.");
		if (parts.length > 2)
		{
			normalized = parts[0] + "." + parts[1];
		}
		try
		{
			// Only the outcome of the parse matters: "beta" throws, so normalized becomes null and
			// the property is removed below.
			Double.parseDouble(normalized);
		}
		catch (NumberFormatException e)
		{
			normalized = null;
		}
		// An unchanged value leaves the bytes untouched, while a trimmed value such as " 11.1"
		// differs from the original and is rewritten.
		if (v.equals(normalized))
		{
			return;
		}
		if (normalized == null)
		{
			p.remove("version");
		}
		else
		{
			p.setProperty("version", normalized);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.store(out, null);
		files.put(PROPERTIES_FILE, out.toByteArray());
	}
}
