/*
 * Builds module directories on disk for tests. The four-argument-free write(File, String, boolean)
 * creates the directory and fills it with the properties, datasource type, object types, metrics,
 * platforms and SQL query files, then returns it so callers can add files or construct a Module.
 * The second write puts one UTF-8 text file into a directory and is also used directly by tests to
 * add or overwrite files.
 */
package com.sl.surveyor.data.source;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes a small SQL module (type /system, metric /cpu/busy) for the tests. */
public final class ModuleFixture
{
	/**
	 * Only static helpers, so no instances.
	 */
	private ModuleFixture()
	{
	}

	/** Hosts (name, os, site) and samples (host, ts, val) of an embedded Derby database. */
	public static final String QUERIES = "<queries>"
			+ "<query kind='SCHEMAS' schema='v1'><sql>SELECT 1 FROM hosts</sql></query>"
			+ "<query kind='INTERVALS'><sql>SELECT MIN(ts) AS \"start\", MAX(ts) AS \"end\" FROM samples</sql></query>"
			+ "<query kind='DISCOVERIES' type='/system' name='hosts' metric='hosts'>"
			+ "<sql>SELECT name AS \"system\", os AS \"platform\", site FROM hosts</sql></query>"
			+ "<query kind='METRICS' type='/system' metric='/cpu/busy'>"
			+ "<sql>SELECT host AS \"system\", ts AS \"ts\", val AS \"v\" FROM samples WHERE $condition.in(\"host\")</sql></query>"
			+ "</queries>";

	/**
	 * The predefined flag goes into the properties file, and tests pass true to get a predefined
	 * module. mkdirs reuses an existing directory, so calling this again overwrites the fixture's
	 * files in place.
	 */
	public static File write(File modulesDir, String name, boolean predefined) throws IOException
	{
		File dir = new File(modulesDir, name);
		dir.mkdirs();
		write(dir, Module.PROPERTIES_FILE, "name=" + name + "\nfullname=Test " + name + "\nversion=1.0\npredefined=" + predefined + "\n");
		// Declares name and url as required, and mode with the options historical and realtime,
		// defaulting to historical.
		write(dir, DatasourceType.FILE_NAME, "<datasource class='com.sl.surveyor.data.source.SqlDatasource'>"
				+ "<property name='name' type='0' required='true'/><property name='url' type='0' required='true'/>"
				+ "<property name='mode' type='13' default='historical'><option name='historical'/><option name='realtime'/></property>"
				+ "</datasource>");
		write(dir, "object-types.xml", "<object-types><type name='system'/></object-types>");
		write(dir, "metrics.xml", "<metrics><type path='/system'><metric name='cpu'>"
				+ "<metric name='busy' data-type='Series' units='%'/></metric></type></metrics>");
		// linux is nested under unix, so a discovered linux host satisfies isA("unix").
		write(dir, PlatformsFile.FILE_NAME, "<platforms><type path='/system'><platform name='unix'>"
				+ "<platform name='linux'/></platform></type></platforms>");
		write(dir, SqlQueryFile.FILE_NAME, QUERIES);
		return dir;
	}

	public static void write(File dir, String file, String text) throws IOException
	{
		// Files.write with no options creates the file or truncates an existing one.
		Files.write(new File(dir, file).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
