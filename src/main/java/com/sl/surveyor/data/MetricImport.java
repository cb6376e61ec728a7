/*
 * Packs one metric subtree of a module into a zip and reads such a zip back. export wraps the
 * metric in its ancestor folders so its path is kept, and stores the module name and type path in
 * a properties entry. The constructor unzips the archive, checks that both entries are there,
 * parses the XML with MetricsFile and keeps the tree of the recorded type. unzip and zip work
 * entirely in memory, mapping entry names to byte arrays.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.data.source.Module;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;

/**
 * A metrics export: a zip of {@value #PROPERTIES_ENTRY} (the module name and the object-type path)
 * and {@value MetricsFile#FILE_NAME} (the exported metrics in the format of a module's metrics file,
 * with the folders above them).
 */
public class MetricImport
{
	public static final String PROPERTIES_ENTRY = "metrics-export.properties";

	private final String moduleName;
	private final String objectType;
	private final Metric metrics;

	/** Read an export; an archive without the two entries is an IOException. */
	public MetricImport(byte[] exportedZip) throws IOException
	{
		Map<String, byte[]> entries = unzip(exportedZip);
		byte[] props = entries.get(PROPERTIES_ENTRY);
		byte[] xml = entries.get(MetricsFile.FILE_NAME);
		if (props == null || xml == null)
		{
			throw new IOException("Not a metrics export: " + PROPERTIES_ENTRY + " or " + MetricsFile.FILE_NAME + " is missing");
		}
		Properties p = new Properties();
		p.load(new ByteArrayInputStream(props));
		moduleName = p.getProperty("module");
		objectType = p.getProperty("type");
		// If the XML has no tree under the recorded type path, an empty root is used instead, so
		// getMetrics never returns null.
		Map<String, Metric> trees = MetricsFile.readTrees(MetricsFile.readXml(xml, MetricsFile.FILE_NAME));
		Metric tree = trees.get(objectType);
		metrics = tree != null ? tree : new Metric("");
	}

	/** The module the metrics were exported from. */
	public String getModuleName()
	{
		return moduleName;
	}

	/** The path of the object type the metrics belong to. */
	public String getObjectType()
	{
		return objectType;
	}

	/** The root of the exported metric tree. */
	public Metric getMetrics()
	{
		return metrics;
	}

	/** Export the metric, the metrics below it and the folders above it. */
	public static byte[] export(Module module, ObjectType type, Metric metric) throws IOException
	{
		Element typeElem = new Element("type").setAttribute("path", type.getPath());
		Element e = MetricsFile.buildTreeElement(metric);
		// Climbs from the metric's parent to just below the root, wrapping the element built so
		// far in each ancestor's element; e.g. for /a/b/c the result is a > b > c, with c's own
		// descendants kept inside c.
		for (Metric m = metric.getParent(); m != null && !m.isRoot(); m = m.getParent())
		{
			Element parent = MetricsFile.buildMetricElement(m).setAttribute("name", m.getName());
			parent.addContent(e);
			e = parent;
		}
		// A root has an empty name and is not a metric element of its own, so only its children go
		// under the type element; removeContent detaches them from e so they can be added there.
		if (metric.isRoot())
		{
			typeElem.addContent(e.removeContent());
		}
		else
		{
			typeElem.addContent(e);
		}
		Properties p = new Properties();
		p.setProperty("module", module.getName());
		p.setProperty("type", type.getPath());
		ByteArrayOutputStream props = new ByteArrayOutputStream();
		p.store(props, "metrics export");
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		entries.put(PROPERTIES_ENTRY, props.toByteArray());
		Element root = new Element("metrics");
		root.addContent(typeElem);
		entries.put(MetricsFile.FILE_NAME, MetricsFile.toBytes(root));
		return zip(entries);
	}

	static Map<String, byte[]> unzip(byte[] zipped) throws IOException
	{
		Map<String, byte[]> ret = new HashMap<String, byte[]>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zipped)))
		{
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
			{
				if (!entry.isDirectory())
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					// Reads the current entry until read signals its end. Directory entries are
					// skipped, and a later entry with the same name overwrites an earlier one.
					for (int n = in.read(buf); n > 0; n = in.read(buf))
					{
						out.write(buf, 0, n);
					}
					ret.put(entry.getName(), out.toByteArray());
				}
			}
		}
		return ret;
	}

	static byte[] zip(Map<String, byte[]> entries) throws IOException
	{
		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		// Closing the ZipOutputStream in try-with-resources writes the archive's central directory
		// before the bytes are taken from ret.
		try (ZipOutputStream out = new ZipOutputStream(ret))
		{
			for (Map.Entry<String, byte[]> e : entries.entrySet())
			{
				out.putNextEntry(new ZipEntry(e.getKey()));
				out.write(e.getValue());
				out.closeEntry();
			}
		}
		return ret.toByteArray();
	}
}
