/*
 * Moves object types and their metrics between modules as a zip archive. export builds the chosen
 * subtree inside element copies of its ancestors, so its paths are kept, and collects each type's
 * metric tree keyed by type path. The constructor reads such an archive back into a detached type
 * hierarchy and a path-to-metric map. importTypes then replays the chosen types into a target
 * module in sorted order, matching types by path, creating or updating types and their metrics,
 * and collecting warnings and errors in a list instead of throwing.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.log.EventMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom.Element;

/**
 * An object-types export: a zip of {@value #PROPERTIES_ENTRY} (the module name),
 * {@value ObjectTypesFile#FILE_NAME} (the exported types with the types above them) and
 * {@value MetricsFile#FILE_NAME} (the metrics of the exported types), in the formats of a module's
 * files.
 */
public class TypeImportExport
{
	public static final String PROPERTIES_ENTRY = "types-export.properties";

	private final String moduleName;
	private final ObjectType hierarchy;
	private final Map<String, Metric> metrics;

	/** Read an export; an archive without the properties and types entries is an IOException. */
	public TypeImportExport(byte[] exportedZip) throws IOException
	{
		// The archive's entries are read into a map by entry name.
		Map<String, byte[]> entries = MetricImport.unzip(exportedZip);
		byte[] props = entries.get(PROPERTIES_ENTRY);
		byte[] types = entries.get(ObjectTypesFile.FILE_NAME);
		if (props == null || types == null)
		{
			throw new IOException("Not an object-types export: " + PROPERTIES_ENTRY + " or " + ObjectTypesFile.FILE_NAME + " is missing");
		}
		Properties p = new Properties();
		p.load(new ByteArrayInputStream(props));
		// Properties.getProperty gives null when the archive's properties have no "module" key.
		moduleName = p.getProperty("module");
		// A fresh root with an empty name receives the types read from the archive; it is never
		// attached to a module.
		hierarchy = new ObjectType("", null);
		ObjectTypesFile.readTypes(MetricsFile.readXml(types, ObjectTypesFile.FILE_NAME), hierarchy);
		byte[] metricsXml = entries.get(MetricsFile.FILE_NAME);
		// The metrics entry is optional; without it, the map is empty and no metrics are imported.
		metrics = metricsXml == null ? new HashMap<String, Metric>() : MetricsFile.readTrees(MetricsFile.readXml(metricsXml, MetricsFile.FILE_NAME));
	}

	/** The module the types were exported from. */
	public String getModuleName()
	{
		return moduleName;
	}

	/** The root of the exported types. */
	public ObjectType getObjectHierarchy()
	{
		return hierarchy;
	}

	/** Export the type (all types of the module if null) with the types below it and their metrics. */
	public static byte[] export(Module module, ObjectType type) throws IOException
	{
		ObjectType from = type == null ? module.getObjectHierarchy() : type;
		Element types;
		// A root exports the whole hierarchy as it is.
		if (from.isRoot())
		{
			types = ObjectTypesFile.buildTypes(from);
		}
		else
		{
			Element e = ObjectTypesFile.buildTypeElement(from);
			// Walks up to, but not including, the root; each ancestor, built from copy(false),
			// wraps the element made so far, so the exported type keeps its full path.
			for (ObjectType t = from.getParent(); !t.isRoot(); t = t.getParent())
			{
				Element parent = ObjectTypesFile.buildTypeElement(t.copy(false));
				parent.addContent(e);
				e = parent;
			}
			types = new Element("object-types");
			types.addContent(e);
		}
		Map<String, Metric> trees = new LinkedHashMap<String, Metric>();
		for (ObjectType t : from.getAllNodes())
		{
			// The root has no entry, and types with no metrics are left out of the map.
			Metric m = t.isRoot() ? null : module.getMetrics(t);
			if (m != null)
			{
				// Keyed by type path, which is how importTypes later finds a type's metrics.
				trees.put(t.getPath(), m);
			}
		}
		Properties p = new Properties();
		p.setProperty("module", module.getName());
		ByteArrayOutputStream props = new ByteArrayOutputStream();
		p.store(props, "object types export");
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		entries.put(PROPERTIES_ENTRY, props.toByteArray());
		entries.put(ObjectTypesFile.FILE_NAME, MetricsFile.toBytes(types));
		entries.put(MetricsFile.FILE_NAME, MetricsFile.toBytes(MetricsFile.buildTrees(trees)));
		// The three entries are zipped together into the returned bytes.
		return MetricImport.zip(entries);
	}

	/**
	 * Add the chosen types of the export to the module, parents before children. A type the module
	 * has already is updated only if overwrite is true; a type whose parent the module lacks is
	 * skipped. With metrics true the metrics of each type are imported the same way. Every type or
	 * metric not imported gets a message in errors.
	 */
	public static void importTypes(Module module, Collection<ObjectType> types, TypeImportExport imp, ArrayList<EventMessage> errors,
			boolean overwrite, boolean metrics)
	{
		List<ObjectType> sorted = new ArrayList<ObjectType>(types);
		// Sorting uses the types' natural order so that, as the loop relies on, a parent created
		// earlier in the loop is found when its children are processed.
		Collections.sort(sorted);
		for (ObjectType t : sorted)
		{
			// Types are matched by path across the chosen collection, the export and the module.
			ObjectType source = imp.hierarchy.getByPath(t.getPath());
			if (source == null)
			{
				errors.add(message(EventMessage.Type.ERROR, "The export has no object type " + t.getPath()));
				continue;
			}
			ObjectType existing = module.getObjectHierarchy().getByPath(t.getPath());
			if (existing == null)
			{
				// The parent is looked up by path in the module; it may have been created earlier
				// in this same loop.
				ObjectType parent = module.getObjectHierarchy().getByPath(source.getParent().getPath());
				if (parent == null)
				{
					errors.add(message(EventMessage.Type.ERROR, "Object type " + t.getPath() + " was not imported because the module has no type "
							+ source.getParent().getPath()));
					continue;
				}
				existing = module.createObjectType(parent, source.getName());
				update(module, existing, source);
			}
			else if (overwrite)
			{
				update(module, existing, source);
			}
			else
			{
				// An existing type that is left unchanged is reported as WARN, not ERROR.
				errors.add(message(EventMessage.Type.WARN, "Object type " + t.getPath() + " exists already and was not changed"));
			}
			// Metrics are still imported when the type was left unchanged, because existing then
			// points at the module's own type; with overwrite false, only new metrics are added.
			Metric sourceMetrics = imp.metrics.get(t.getPath());
			if (metrics && sourceMetrics != null)
			{
				importMetrics(module, existing, sourceMetrics, errors, overwrite);
			}
		}
	}

	private static void update(Module module, ObjectType target, ObjectType source)
	{
		module.updateObjectType(target, source.getDescription(), source.isPersistent(), source.isVisible(), source.getOwnIcon());
	}

	private static void importMetrics(Module module, ObjectType type, Metric sourceRoot, List<EventMessage> errors, boolean overwrite)
	{
		Metric root = module.getMetrics(type);
		List<Metric> sources = new ArrayList<Metric>(sourceRoot.getAllNodes());
		// Sorted like the types, so that parents are created before children and the parent lookup
		// below finds them.
		Collections.sort(sources);
		for (Metric source : sources)
		{
			// The root of the source tree is skipped; the module's own metric root for the type
			// stands in for it.
			if (source.isRoot())
			{
				continue;
			}
			Metric existing = root.getByPath(source.getPath());
			if (existing == null)
			{
				// The parent is found by path and may have been created earlier in this loop.
				Metric parent = root.getByPath(source.getParent().getPath());
				Metric created = module.createMetric(type, parent, source.getName());
				// The metric is created first and then given the source's definition, so a new
				// metric goes through the same update call as an overwritten one.
				module.updateMetric(type, created, definitionOf(created, source));
			}
			else if (overwrite)
			{
				module.updateMetric(type, existing, definitionOf(existing, source));
			}
			else
			{
				errors.add(message(EventMessage.Type.WARN, "Metric " + source.getPath() + " of " + type.getPath() + " exists already and was not changed"));
			}
		}
	}

	/** The target with the definition of the source. */
	private static Metric definitionOf(Metric target, Metric source)
	{
		// A new Metric built from the target receives the source's definition; the module's own
		// object goes to updateMetric alongside it and is not changed here.
		Metric ret = new Metric(target);
		MetricsFile.copyDefinition(source, ret);
		return ret;
	}

	private static EventMessage message(EventMessage.Type type, String text)
	{
		// Each message is stamped with the current time.
		return new EventMessage(type, new Date(), text);
	}
}
