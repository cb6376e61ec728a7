/*
 * Loads one module directory into memory and serves as the facade through which the rest of the
 * program reads and edits it. load() reads the properties first, then builds the per-file objects,
 * several of which depend on isPredefined() and so on the properties already being set. reset()
 * writes replacement files and then calls load() again. Edits to types and metrics are passed to
 * every file object that keys data by type or metric path, so those objects stay consistent. All
 * writes go through writeBytes, which writes a .tmp sibling and then moves it over the target.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MetricsFile;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.ObjectTypesFile;
import com.sl.surveyor.data.Platform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * A module: a directory below the app home's modules/ folder that defines one kind of datasource
 * (its properties, {@value DatasourceType#FILE_NAME}), its object types
 * (object-types.xml), the metrics of each type (metrics.xml), the platforms ({@value PlatformsFile#FILE_NAME}),
 * the queries ({@value SqlQueryFile#FILE_NAME}), the integration scripts ({@value IntegrationFile#FILE_NAME}),
 * and for a Web-API module the Groovy script ({@value #FUNCTIONS_FILE}); Velocity macros for the
 * query templates are in {@value #MACROS_FILE}. The identity and settings are in
 * {@value #PROPERTIES_FILE}.
 * <p/>
 * A predefined module is installed with the product. Its files are never written; the user's
 * changes go to the ".change" file beside each, which survives a reinstall. The user macros of a
 * predefined module are {@value #MACROS_FILE}.change.
 */
public class Module
{
	private static final Logger logger = Logger.getLogger(Module.class);

	public static final String PROPERTIES_FILE = "module.properties";
	public static final String FUNCTIONS_FILE = "functions.groovy";
	public static final String MACROS_FILE = "macros.vm";

	/**
	 * Pattern shared by getBuildDate and updateInfo, so a stored build date parses back.
	 */
	private static final String BUILD_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/** The datasource class of Web-API modules (named, so that modules load without the web classes). */
	private static final String WEB_API_CLASS = "com.sl.surveyor.data.source.WebApiDatasource";

	/** How the datasources of the module store dates. */
	public enum DateStorageFormat
	{
		/** Dates are in the time zone of the database server. */
		LOCAL,
		/** Dates are in UTC. */
		UTC
	}

	private File directory;
	private Properties properties;
	private DatasourceType datasourceType;
	private ObjectTypesFile typesFile;
	private MetricsFile metricsFile;
	private PlatformsFile platformsFile;
	private SqlQueryFile queryFile;
	private IntegrationFile integrationFile;
	private String functions;
	/**
	 * The user's macro text. predefinedMacros holds the installed text, which is empty for a
	 * user-defined module.
	 */
	private String macros;
	private String predefinedMacros;
	/**
	 * Built lazily by getVelocityEngine. Null means it must be rebuilt from the current macros.
	 */
	private VelocityEngine velocityEngine;

	public Module(File directory) throws IOException
	{
		load(directory);
	}

	/**
	 * Synchronized on the same monitor as the setters, so a reload does not interleave with a
	 * property or macro write.
	 */
	private synchronized void load(File dir) throws IOException
	{
		if (!dir.isDirectory())
		{
			throw new IOException("No module directory " + dir);
		}
		// Properties are read into a local object and assigned only after the file has loaded, so
		// a missing directory or properties file leaves the previous state as it was.
		Properties p = new Properties();
		File propsFile = new File(dir, PROPERTIES_FILE);
		if (!propsFile.isFile())
		{
			throw new IOException("The module " + dir.getName() + " has no " + PROPERTIES_FILE);
		}
		try (InputStream in = new FileInputStream(propsFile))
		{
			p.load(in);
		}
		this.directory = dir;
		// Must be assigned before the calls to isPredefined() below, which read this field.
		this.properties = p;
		this.datasourceType = new DatasourceType(this, dir, "true".equals(p.getProperty("webapi")));
		this.typesFile = new ObjectTypesFile(this);
		this.metricsFile = new MetricsFile(this);
		this.platformsFile = new PlatformsFile(dir, isPredefined());
		// The query file takes the platforms file, so the platforms must be built first.
		this.queryFile = new SqlQueryFile(dir, isPredefined(), platformsFile);
		this.integrationFile = new IntegrationFile(dir, isPredefined());
		this.functions = readText(new File(dir, FUNCTIONS_FILE));
		// A predefined module reads its installed macros from macros.vm and the user's from
		// macros.vm.change. For a user-defined module, macros.vm itself holds the user's macros.
		if (isPredefined())
		{
			this.predefinedMacros = readText(new File(dir, MACROS_FILE));
			this.macros = readText(new File(dir, MACROS_FILE + ".change"));
		}
		else
		{
			this.predefinedMacros = "";
			this.macros = readText(new File(dir, MACROS_FILE));
		}
		// Drops any engine built from the previous macros.
		this.velocityEngine = null;
	}

	/**
	 * Reload the module from the directory, discarding the definition in memory. When files are
	 * given (name to content), they are first written into the directory, replacing the files of
	 * the same name.
	 */
	public void reset(File dir, Map<String, byte[]> files) throws IOException
	{
		// With null files this only reloads.
		if (files != null)
		{
			for (Map.Entry<String, byte[]> f : files.entrySet())
			{
				// getName() keeps only the last path element, so an entry named sub/metrics.xml is
				// written as metrics.xml directly in dir.
				writeBytes(new File(dir, new File(f.getKey()).getName()), f.getValue());
			}
		}
		// The files are written before loading so the reload reads them, and dir becomes the
		// module's directory.
		load(dir);
	}

	// ------------------------------------------------------------------ identity and settings

	/** The module id: the name of its directory. */
	public String getName()
	{
		return directory.getName();
	}

	public String getFullName()
	{
		return properties.getProperty("fullname", getName());
	}

	public String getDescription()
	{
		return properties.getProperty("description", "");
	}

	/** The version of the module definition, or null. */
	public Double getVersion()
	{
		String v = properties.getProperty("version");
		try
		{
			// For example, 2.1 gives 2.1, a blank or missing value gives null, and abc logs a
			// warning and gives null.
			return v == null || v.trim().isEmpty() ? null : Double.valueOf(v.trim());
		}
		catch (NumberFormatException e)
		{
			logger.warn(getName() + ": invalid version " + v);
			return null;
		}
	}

	/** The build date of the module definition, or null. */
	public Date getBuildDate()
	{
		String d = properties.getProperty("builddate");
		try
		{
			// Each call builds its own formatter, so concurrent calls share no SimpleDateFormat
			// state. Unparsable text logs a warning and gives null.
			return d == null || d.trim().isEmpty() ? null : new SimpleDateFormat(BUILD_DATE_FORMAT).parse(d.trim());
		}
		catch (ParseException e)
		{
			logger.warn(getName() + ": invalid build date " + d);
			return null;
		}
	}

	public boolean isPredefined()
	{
		return "true".equals(properties.getProperty("predefined"));
	}

	/** True for a module whose datasources are web services queried by its Groovy script. */
	public boolean isWebAPI()
	{
		// The module counts as Web-API if the webapi property is true or if the datasource type's
		// class property names WEB_API_CLASS.
		return "true".equals(properties.getProperty("webapi"))
				|| WEB_API_CLASS.equals(datasourceType.getProperty("class").getPropertyValue());
	}

	public File getDirectory()
	{
		return directory;
	}

	public DateStorageFormat getDateStorageFormat()
	{
		try
		{
			// A missing property gives LOCAL. valueOf is case-sensitive, so utc or any unknown
			// value also falls back to LOCAL.
			return DateStorageFormat.valueOf(properties.getProperty("datestorage", DateStorageFormat.LOCAL.name()));
		}
		catch (IllegalArgumentException e)
		{
			return DateStorageFormat.LOCAL;
		}
	}

	public synchronized void updateInfo(String fullName, String description, Double version, Date buildDate,
			DateStorageFormat dateStorageFormat) throws IOException
	{
		// Null arguments remove their keys, so the getters return their defaults again. The file
		// is written once, after all five keys are set.
		setProperty("fullname", fullName);
		setProperty("description", description);
		setProperty("version", version == null ? null : version.toString());
		setProperty("builddate", buildDate == null ? null : new SimpleDateFormat(BUILD_DATE_FORMAT).format(buildDate));
		setProperty("datestorage", dateStorageFormat == null ? null : dateStorageFormat.name());
		saveProperties();
	}

	/**
	 * In platform-discovery mode the objects are found per platform by the platform-mode queries;
	 * datasources of the module cannot connect while it is set.
	 */
	public boolean isPlatformDiscoveryMode()
	{
		return "true".equals(properties.getProperty("platformdiscovery"));
	}

	public synchronized void setPlatformDiscoveryMode(boolean mode) throws IOException
	{
		// false removes the key instead of storing false, which reads the same because only true
		// counts.
		setProperty("platformdiscovery", mode ? "true" : null);
		saveProperties();
	}

	private void setProperty(String key, String value)
	{
		if (value == null)
		{
			properties.remove(key);
		}
		else
		{
			properties.setProperty(key, value);
		}
	}

	private void saveProperties() throws IOException
	{
		// The properties are stored into memory first, so the file is replaced through writeBytes
		// in one write.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		properties.store(out, "module " + getName());
		writeBytes(new File(directory, PROPERTIES_FILE), out.toByteArray());
	}

	// ------------------------------------------------------------------ files

	public SqlQueryFile getQueryFile()
	{
		return queryFile;
	}

	public MetricsFile getMetricsFile()
	{
		return metricsFile;
	}

	public PlatformsFile getPlatformsFile()
	{
		return platformsFile;
	}

	public IntegrationFile getIntegrationFile()
	{
		return integrationFile;
	}

	public ObjectTypesFile getTypesFile()
	{
		return typesFile;
	}

	public DatasourceType getDatasourceType()
	{
		return datasourceType;
	}

	/** The Groovy script of a Web-API module (a class implementing WebApiScriptInterface). */
	public String getFunctions()
	{
		return functions;
	}

	/** The user's Velocity macros. */
	public String getMacros()
	{
		return macros;
	}

	/** Stores the user's macros ({@value #MACROS_FILE}, of a predefined module its ".change" file). */
	public synchronized void setMacros(String text) throws IOException
	{
		// The file is written before the fields change, so a failed write leaves macros and the
		// engine as they were.
		writeBytes(new File(directory, isPredefined() ? MACROS_FILE + ".change" : MACROS_FILE), text.getBytes(StandardCharsets.UTF_8));
		macros = text;
		// Forces getVelocityEngine to rebuild with the new text.
		velocityEngine = null;
	}

	/** Stores the Groovy script of a Web-API module. */
	public synchronized void setFunctions(String text) throws IOException
	{
		writeBytes(new File(directory, FUNCTIONS_FILE), text.getBytes(StandardCharsets.UTF_8));
		functions = text;
	}

	/** The Velocity macros installed with a predefined module ("" for a user-defined one). */
	public String getPredefinedMacros()
	{
		return predefinedMacros;
	}

	/** A Velocity engine that knows the module's macros (predefined first, then the user's). */
	public synchronized VelocityEngine getVelocityEngine()
	{
		// Lazily builds and caches the engine; load and setMacros reset it to null.
		if (velocityEngine == null)
		{
			VelocityEngine engine = new VelocityEngine();
			// Velocity's own logging is discarded.
			engine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
			// Lets inline macro definitions replace macros of the same name already known to the
			// engine.
			engine.setProperty("velocimacro.permissions.allow.inline.to.replace.global", "true");
			try
			{
				engine.init();
				// The libraries are evaluated in order, predefined first and then the user's, into
				// a throwaway writer, only for their macro definitions. Null or blank text is
				// skipped.
				for (String lib : new String[] { predefinedMacros, macros })
				{
					if (lib != null && !lib.trim().isEmpty())
					{
						engine.evaluate(new VelocityContext(), new StringWriter(), getName() + " macros", lib);
					}
				}
			}
			catch (Exception e)
			{
				// The field stays null on failure, so the next call tries again.
				throw new IllegalStateException("Could not load the Velocity macros of module " + getName(), e);
			}
			velocityEngine = engine;
		}
		return velocityEngine;
	}

	/**
	 * A zip of the module's files in which the queries, platforms and integration scripts are
	 * merged with the user's changes (their change lists are left out); the other files are
	 * included as they are.
	 */
	public byte[] getMergedModule() throws IOException
	{
		// Holds the merged XML by file name. HashMap order leaves the order of these zip entries
		// unspecified.
		Map<String, Element> merged = new java.util.HashMap<String, Element>();
		merged.put(SqlQueryFile.FILE_NAME, queryFile.toXml());
		merged.put(PlatformsFile.FILE_NAME, platformsFile.toXml());
		merged.put(IntegrationFile.FILE_NAME, integrationFile.toXml());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			for (Map.Entry<String, Element> e : merged.entrySet())
			{
				zip.putNextEntry(new ZipEntry(e.getKey()));
				zip.write(toBytes(e.getValue()));
				zip.closeEntry();
			}
			File[] files = directory.listFiles();
			if (files != null)
			{
				for (File f : files)
				{
					String name = f.getName();
					// Strips .change so a change file counts under its base name.
					// integrations.xml.change maps to integrations.xml, which is merged and so
					// skipped, while metrics.xml.change has no merged entry and is included as it
					// is.
					String base = name.endsWith(".change") ? name.substring(0, name.length() - ".change".length()) : name;
					// Directories and leftover .tmp files from writeBytes are skipped.
					if (f.isFile() && !merged.containsKey(base) && !name.endsWith(".tmp"))
					{
						zip.putNextEntry(new ZipEntry(name));
						zip.write(Files.readAllBytes(f.toPath()));
						zip.closeEntry();
					}
				}
			}
		}
		return bytes.toByteArray();
	}

	// ------------------------------------------------------------------ object types

	/** The root of the module's object-type hierarchy (iterable over the top-level types). */
	public ObjectType getObjectHierarchy()
	{
		return typesFile.getObjectHierarchy();
	}

	/** True if the module defines a type with the path of the given one. */
	public boolean containsType(ObjectType type)
	{
		return type != null && getObjectHierarchy().getByPath(type.getPath()) != null;
	}

	public ObjectType createObjectType(ObjectType parent, String name)
	{
		return typesFile.createObjectType(parent, name);
	}

	public void updateObjectType(ObjectType type, String description, boolean persistent, boolean visible, String icon)
	{
		typesFile.updateObjectType(type, description, persistent, visible, icon);
	}

	/** Rename the type; its metrics, queries, platforms and scripts follow it. */
	public void renameObjectType(ObjectType type, String newName)
	{
		// The old path is read before renaming because getPath() returns the new one afterwards.
		// The types file goes first so that newPath can be read from the type.
		String oldPath = type.getPath();
		typesFile.renameObjectType(type, newName);
		String newPath = type.getPath();
		metricsFile.renameType(oldPath, newPath);
		queryFile.renameType(oldPath, newPath);
		platformsFile.renameType(oldPath, newPath);
		integrationFile.renameType(oldPath, newPath);
	}

	/** Delete the type (and the types below it) with its metrics, queries, platforms and scripts. */
	public void deleteObjectType(ObjectType type)
	{
		// The path is taken before the type is removed from the hierarchy.
		String path = type.getPath();
		typesFile.deleteObjectType(type);
		metricsFile.removeType(path);
		queryFile.removeType(path);
		platformsFile.removeType(path);
		integrationFile.removeType(path);
	}

	/** The root ("all") of the type's platform tree. */
	public Platform getPlatformTree(ObjectType type)
	{
		return platformsFile.getPlatforms(type);
	}

	// ------------------------------------------------------------------ metrics

	/** The root of the type's metric tree, or null if the module has no metrics for it. */
	public Metric getMetrics(ObjectType type)
	{
		return metricsFile.getMetrics(type);
	}

	public Metric createMetric(ObjectType type, Metric parent, String name)
	{
		return metricsFile.createMetric(type, parent, name);
	}

	public Metric createMetric(ObjectType type, Metric parent, Metric template)
	{
		return metricsFile.createMetric(type, parent, template);
	}

	/** Give the existing metric the definition of newInfo. */
	public void updateMetric(ObjectType type, Metric existing, Metric newInfo)
	{
		metricsFile.updateMetric(type, existing, newInfo);
	}

	/** Delete the metric (with the metrics below it) and its queries. */
	public void deleteMetric(ObjectType type, Metric metric)
	{
		// The queries of every metric in the subtree are removed before the metric definitions,
		// while their paths can still be read from the nodes.
		for (Metric m : new ArrayList<Metric>(metric.getAllNodes()))
		{
			for (SqlQuery q : queryFile.getMetricQueries(type.getPath(), m.getPath()))
			{
				queryFile.removeMetricQuery(type.getPath(), q);
			}
		}
		metricsFile.deleteMetric(type, metric);
	}

	/** Delete the filters of the metric and of the metrics below it. */
	public void deleteMetricAndFilterSupport(ObjectType type, Metric metric)
	{
		// Paths are normalized on both sides, so metric paths written differently still compare
		// equal.
		List<String> paths = new ArrayList<String>();
		for (Metric m : metric.getAllNodes())
		{
			paths.add(SqlQueryFile.normalizePath(m.getPath()));
		}
		// Iterates over a copy because matching filters are removed from the file during the loop.
		for (SqlQuery q : new ArrayList<SqlQuery>(queryFile.getFilters(type.getPath())))
		{
			if (paths.contains(SqlQueryFile.normalizePath(q.getMetricPath())))
			{
				queryFile.removeQuery(type.getPath(), q, SqlQueryFile.QueryType.FILTERS);
			}
		}
	}

	/**
	 * Restore the installed state of the metric: its definition, its installed queries (changed
	 * ones reverted, deleted ones restored); the user-created queries given are deleted.
	 */
	public void revertMetricAndQueries(ObjectType type, Metric metric, List<SqlQuery> userCreatedQueries)
	{
		metricsFile.revertMetric(type.getPath(), metric);
		for (SqlQuery q : queryFile.getMetricQueries(type.getPath(), metric.getPath()))
		{
			if (userCreatedQueries != null && userCreatedQueries.contains(q))
			{
				queryFile.removeMetricQuery(type.getPath(), q);
			}
			else if (queryFile.isUserModified(q, SqlQueryFile.QueryType.METRICS, type.getPath()))
			{
				queryFile.revertQuery(type.getPath(), q, SqlQueryFile.QueryType.METRICS);
			}
		}
		// Runs after the loop, so restored queries are neither removed nor reverted by it.
		queryFile.restoreDeletedMetricQueries(type.getPath(), metric);
	}

	/** True if the user deleted an installed query of the metric. */
	public boolean isMetricQueryDeleted(ObjectType type, Metric metric)
	{
		return queryFile.isMetricQueryDeleted(type.getPath(), metric);
	}

	/** True if the module has a query for the metric (or, for a folder, for a metric below it). */
	public boolean supports(ObjectType type, Metric metric)
	{
		return metric != null && supports(type, metric.getPath());
	}

	public boolean supports(ObjectType type, String metricPath)
	{
		// For example, the prefix cpu matches queries for cpu and cpu/load but not cpux, and an
		// empty prefix matches any metric query of the type.
		String prefix = SqlQueryFile.normalizePath(metricPath);
		for (SqlQuery q : queryFile.getQueries(type.getPath(), SqlQueryFile.QueryType.METRICS))
		{
			String path = SqlQueryFile.normalizePath(q.getMetricPath());
			if (path.equals(prefix) || prefix.isEmpty() || path.startsWith(prefix + "/"))
			{
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ change state

	public boolean isUserCreated(ObjectType type)
	{
		return typesFile.isUserCreated(type);
	}

	public boolean isUserModified(ObjectType type)
	{
		return typesFile.isUserModified(type);
	}

	public boolean isUserCreated(ObjectType type, Metric metric)
	{
		return metricsFile.isUserCreated(type.getPath(), metric);
	}

	/** True if the definition of the metric was changed by the user. */
	public boolean isUserModified(ObjectType type, Metric metric)
	{
		return metricsFile.isUserModified(type.getPath(), metric);
	}

	public boolean isUserCreated(ObjectType type, Platform platform)
	{
		return platformsFile.isUserCreated(type, platform);
	}

	public boolean isUserModified(ObjectType type, Platform platform)
	{
		return platformsFile.isUserModified(type, platform);
	}

	@Override
	public String toString()
	{
		return getName();
	}

	// ------------------------------------------------------------------ file helpers

	/** The root element of the XML file, or null if it does not exist. */
	static Element readXml(File file) throws IOException
	{
		// A missing file yields null, which IntegrationFile treats as no content. A parse error
		// becomes an IOException naming the file.
		if (!file.isFile())
		{
			return null;
		}
		try
		{
			return new SAXBuilder().build(file).getRootElement();
		}
		catch (JDOMException e)
		{
			throw new IOException("Invalid XML in " + file + ": " + e.getMessage(), e);
		}
	}

	/** Write the element as the root of the file (through a temporary file, then renamed). */
	static void writeXml(File file, Element root) throws IOException
	{
		writeBytes(file, toBytes(root));
	}

	private static byte[] toBytes(Element root) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Pretty printing in PRESERVE text mode keeps the whitespace inside scripts and queries
		// unchanged.
		new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE)).output(new Document(root), out);
		return out.toByteArray();
	}

	static void writeBytes(File file, byte[] bytes) throws IOException
	{
		// The target is replaced only after the whole content has been written to the .tmp
		// sibling, so an exception while writing leaves the target untouched.
		File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
		try (OutputStream out = new FileOutputStream(tmp))
		{
			out.write(bytes);
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The text of the file, "" if it does not exist. */
	static String readText(File file) throws IOException
	{
		// A missing file gives empty text, and an existing file is decoded as UTF-8.
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}
}
