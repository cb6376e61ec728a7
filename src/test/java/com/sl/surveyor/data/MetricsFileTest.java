/*
 * MetricsFile loads a module's metric tree for each object type from the metrics file in a folder.
 * In a user-defined module, edits rewrite that file directly. In a predefined one, the installed
 * file stays unchanged and edits go to a change file, which is replayed on every load and can be
 * reverted item by item. ObjectTypesFile keeps object types in the same way. ModuleImportExport
 * moves older backups onto this scheme, and MetricImport reads a zipped metric export.
 */
package com.sl.surveyor.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetricsFileTest
{
	/**
	 * Type /system with a group cpu holding busy and idle, plus a single metric config.
	 */
	private static final String INSTALLED = "<metrics><type path='/system'>"
			+ "<metric name='cpu' description='processor'>"
			+ "<metric name='busy' data-type='Series' units='%' display-name='Busy' cacheable='false'/>"
			+ "<metric name='idle' data-type='Series'/></metric>"
			+ "<metric name='config' data-type='PropertyData'/></type></metrics>";

	@TempDir
	File dir;

	/**
	 * Writes into the test's temporary folder, where the MetricsFile under test reads.
	 */
	private void write(String name, String text) throws Exception
	{
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void userDefinedModuleWritesTheFileItself() throws Exception
	{
		write(MetricsFile.FILE_NAME, INSTALLED);
		// false selects the user-defined behaviour, in which edits rewrite the metrics file.
		MetricsFile mf = new MetricsFile(dir, false, null);
		Metric root = mf.getMetrics(ObjectType.SYSTEM);
		Metric busy = root.getByPath("/cpu/busy");
		// Attributes are read from the XML; a Series metric reports itself as depending on the
		// interval.
		assertEquals(Series.class, busy.getDataType());
		assertEquals("Busy", busy.getDisplayName());
		assertFalse(busy.isCacheable());
		assertTrue(busy.isIntervalDependent());
		// The file defines no group type, so there is no tree for it.
		assertNull(mf.getMetrics(ObjectType.GROUP));

		Metric mem = mf.createMetric(ObjectType.SYSTEM, root, "mem");
		Metric info = new Metric(mem);
		info.setDataType(TableData.class);
		info.setMetricGroup("memory");
		// The update takes the old metric and an edited copy made with the copy constructor.
		mf.updateMetric(ObjectType.SYSTEM, mem, info);
		mf.deleteMetric(ObjectType.SYSTEM, root.getByPath("/cpu/idle"));
		// A user-defined module keeps no change list, in memory or on disk.
		assertTrue(mf.getChangeMap(ObjectType.SYSTEM).isEmpty());
		assertFalse(new File(dir, MetricsFile.CHANGE_FILE_NAME).exists());

		Metric reread = new MetricsFile(dir, false, null).getMetrics(ObjectType.SYSTEM);
		assertEquals(TableData.class, reread.getByPath("/mem").getDataType());
		assertEquals("memory", reread.getByPath("/mem").getMetricGroup());
		assertNull(reread.getByPath("/cpu/idle"));
		assertEquals("processor", reread.getByPath("/cpu").getDescription());

		// The element carries the metric's full path; a group such as /cpu is written without a
		// data-type.
		Element e = MetricsFile.buildMetricElement(busy);
		assertEquals("/cpu/busy", e.getAttributeValue("path"));
		assertEquals("Series", e.getAttributeValue("data-type"));
		assertNull(MetricsFile.buildMetricElement(reread.getByPath("/cpu")).getAttributeValue("data-type"));
	}

	@Test
	void predefinedModuleKeepsAChangeList() throws Exception
	{
		write(MetricsFile.FILE_NAME, INSTALLED);
		// true selects the predefined behaviour, so edits go to the change file.
		MetricsFile mf = new MetricsFile(dir, true, null);
		Metric root = mf.getMetrics(ObjectType.SYSTEM);
		Metric busy = root.getByPath("/cpu/busy");
		Metric edited = new Metric(busy);
		edited.setUnits("percent");
		mf.updateMetric(ObjectType.SYSTEM, busy, edited);
		mf.createMetric(ObjectType.SYSTEM, root.getByPath("/cpu"), "steal");
		mf.deleteMetric(ObjectType.SYSTEM, root.getByPath("/config"));
		// The installed file is still byte-for-byte as written.
		String installed = new String(Files.readAllBytes(new File(dir, MetricsFile.FILE_NAME).toPath()), StandardCharsets.UTF_8);
		assertEquals(INSTALLED, installed);

		MetricsFile reread = new MetricsFile(dir, true, null);
		// A fresh load replays the change file: one entry per path, marked MODIFIED, CREATED or
		// DELETED.
		Map<String, MetricsFile.ChangeType> changes = reread.getChangeMap(ObjectType.SYSTEM);
		assertEquals(MetricsFile.ChangeType.MODIFIED, changes.get("/cpu/busy"));
		assertEquals(MetricsFile.ChangeType.CREATED, changes.get("/cpu/steal"));
		assertEquals(MetricsFile.ChangeType.DELETED, changes.get("/config"));
		assertEquals(3, changes.size());
		root = reread.getMetrics(ObjectType.SYSTEM);
		busy = root.getByPath("/cpu/busy");
		assertEquals("percent", busy.getUnits());
		assertTrue(reread.isUserModified("/system", busy));
		assertEquals(Arrays.asList("/cpu/steal"), reread.getUserCreatedMetrics("/system", root.getByPath("/cpu")));
		assertEquals(Arrays.asList("/config"), reread.getUserDeletedMetrics("/system", root));

		// Reverting gives busy back the installed units and drops its MODIFIED entry.
		reread.revertMetric("/system", busy);
		assertEquals("%", busy.getUnits());
		// The deleted metric is restored from the installed file, with its original data type.
		Metric config = reread.revertUserDeletedMetric("/system", "/config");
		assertEquals(PropertyData.class, config.getDataType());
		// After the two reverts only the CREATED entry for steal is left: 3 − 2 = 1.
		assertEquals(1, reread.getChangeMap(ObjectType.SYSTEM).size());
		assertTrue(reread.isUserCreated("/system", root.getByPath("/cpu/steal")));
	}

	@Test
	void predefinedTypesKeepAChangeList() throws Exception
	{
		// instance has no icon of its own and takes pc.png from its parent system.
		write(ObjectTypesFile.FILE_NAME, "<object-types><type name='system' icon='pc.png'>"
				+ "<type name='instance' persistent='false'/></type></object-types>");
		ObjectTypesFile tf = new ObjectTypesFile(dir, true, null);
		ObjectType sys = tf.getObjectHierarchy().get("system");
		assertFalse(sys.get("instance").isPersistent());
		assertEquals("pc.png", sys.get("instance").getIcon());
		ObjectType disk = tf.createObjectType(sys, "disk");
		tf.updateObjectType(sys, "computers", true, false, "pc.png");
		// These three calls leave four entries in the change map of system, as the later assert
		// shows.
		tf.renameObjectType(sys.get("instance"), "process");

		ObjectTypesFile reread = new ObjectTypesFile(dir, true, null);
		ObjectType root = reread.getObjectHierarchy();
		assertNotNull(root.getByPath("/system/disk"));
		assertNotNull(root.getByPath("/system/process"));
		assertNull(root.getByPath("/system/instance"));
		assertTrue(reread.isUserModified(root.get("system")));
		assertTrue(reread.isUserCreated(root.getByPath(disk.getPath())));
		assertEquals(4, reread.getChangeMap(root.get("system")).size());
		// After revertType, system is visible and no longer marked as modified.
		reread.revertType(root.get("system"));
		assertTrue(root.get("system").isVisible());
		assertFalse(reread.isUserModified(root.get("system")));
	}

	@Test
	void legacyBackupsAndExportsAreRead() throws Exception
	{
		// Builds the global tree from the installed metrics plus an old change list that created
		// /net.
		Element global = ModuleImportExport.getGlobalMetric(INSTALLED.getBytes(StandardCharsets.UTF_8),
				"<metric-changes><metric type='/system' path='/net' change='CREATED' data-type='Series'/></metric-changes>"
						.getBytes(StandardCharsets.UTF_8));
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put(MetricsFile.FILE_NAME, "<metrics><type path='/system'><metric name='own' data-type='Text'/></type></metrics>"
				.getBytes(StandardCharsets.UTF_8));
		files.put("module.properties", "version=11.1.3\n".getBytes(StandardCharsets.UTF_8));
		// The user-defined module's own metric is merged with the global tree, so own, net and
		// cpu/busy all end up in the migrated file.
		ModuleImportExport.migrateUserDefinedModuleFiles("11.1", files, global);
		Metric migrated = MetricsFile.readTrees(MetricsFile.readXml(files.get(MetricsFile.FILE_NAME), "m")).get("/system");
		assertNotNull(migrated.getByPath("/own"));
		assertNotNull(migrated.getByPath("/net"));
		assertNotNull(migrated.getByPath("/cpu/busy"));

		// A metric the old change list created that the module now installs becomes a modification.
		files.put(MetricsFile.CHANGE_FILE_NAME, ("<metric-changes><metric type='/system' path='/net' change='CREATED' "
				+ "data-type='Series' units='b/s'/></metric-changes>").getBytes(StandardCharsets.UTF_8));
		ModuleImportExport.migratePredefineModuleChangelist(files);
		Element changes = MetricsFile.readXml(files.get(MetricsFile.CHANGE_FILE_NAME), "c");
		assertEquals("MODIFIED", ((Element) changes.getChildren().get(0)).getAttributeValue("change"));

		// The version is cut to its first two parts: 11.1.3 becomes 11.1.
		ModuleImportExport.updateVersioning(files);
		Properties p = new Properties();
		p.load(new ByteArrayInputStream(files.get("module.properties")));
		assertEquals("11.1", p.getProperty("version"));

		Map<String, byte[]> export = new HashMap<String, byte[]>();
		// The properties entry gives the module name and object type, and the metrics entry gives
		// the tree that MetricImport reads.
		export.put(MetricImport.PROPERTIES_ENTRY, "module=linux\ntype=/system\n".getBytes(StandardCharsets.UTF_8));
		export.put(MetricsFile.FILE_NAME, INSTALLED.getBytes(StandardCharsets.UTF_8));
		MetricImport mi = new MetricImport(MetricImport.zip(export));
		assertEquals("linux", mi.getModuleName());
		assertEquals("/system", mi.getObjectType());
		assertEquals(Series.class, mi.getMetrics().getByPath("/cpu/idle").getDataType());
	}
}
