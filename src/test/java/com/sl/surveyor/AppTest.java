/*
 * Runs ordered integration checks against one application instance that is started for the whole
 * class. The checks cover the schema and background tasks after start, the one-shot startup file,
 * backup packages and their restore, a refused restore, and shutdown. Every test works on the
 * static app home and the running App, so the @Order values matter: each test sees the state the
 * earlier ones left, and the last one shuts the services down.
 */
package com.sl.surveyor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.sl.surveyor.log.EventMessage;

/**
 * Starts the application on a copy of the shipped app home; a path holding "test_files" makes it
 * use an in-memory internal database.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppTest
{
	/**
	 * Because the field is static, JUnit creates this directory once for the class and deletes it
	 * after all tests; the app home is copied into it.
	 */
	@TempDir
	static Path tmp;
	/**
	 * The copied WEB-INF that the tests edit and read; it is set in start and shared by every
	 * test.
	 */
	static File appHome;

	@BeforeAll
	static void start() throws Exception
	{
		appHome = TestApp.start(tmp);
	}

	@AfterAll
	static void stop()
	{
		// The guard skips App.shutdown when no scheduling service exists.
		if (App.getSchedulingService() != null)
			App.shutdown();
	}

	@Test
	@Order(1)
	void startReachesReadyWithTheSchemaAndItsBackgroundServices() throws Exception
	{
		assertTrue(App.isStarted());
		// Lists the tables of the APP schema, Derby's default schema, through the connection's
		// metadata; the connection and result set both close when the block ends.
		try (Connection c = App.getInternalDataSource(false, false).getConnection();
				ResultSet rs = c.getMetaData().getTables(null, "APP", null, new String[] { "TABLE" }))
		{
			List<String> tables = new ArrayList<String>();
			while (rs.next())
				tables.add(rs.getString("TABLE_NAME"));
			// containsAll lets extra tables exist, and the message shows the tables found if one
			// is missing.
			assertTrue(tables.containsAll(List.of("GROUPS", "GROUP_PROPERTY_DEF", "GROUP_PROPERTIES", "SCHEDULE", "S_VIEW",
					"PUBLISHED_OUTPUT_OWNER")), tables.toString());
		}
		// chart clean-up, backups, meta-group rebuild and job-history clean-up
		assertTrue(((ScheduledThreadPoolExecutor) App.getSchedulingService()).getQueue().size() >= 4);
	}

	@Test
	@Order(2)
	void startupActionsRunOnceAndTheFileIsRemoved() throws Exception
	{
		File packages = new File(appHome, "packages");
		// Creates packages/demo so that the name in the startup file refers to a directory under
		// the packages directory passed to processStartupActions.
		new File(packages, "demo").mkdirs();
		File once = new File(appHome, "startup.once");
		Files.write(once.toPath(), "install-package demo,removeViews\ndelay 0\n".getBytes(StandardCharsets.UTF_8));
		List<String> calls = new ArrayList<String>();
		// The importer only records its calls, so the test can see which calls the install-package
		// line leads to and with which flag.
		App.StartupPackageImporter importer = new App.StartupPackageImporter()
		{
			public Collection<EventMessage> importAll(File f)
			{
				calls.add("all " + f.getName());
				return new ArrayList<EventMessage>();
			}

			public Collection<EventMessage> overwriteLibrariesAndViews(File f, boolean removeViews)
			{
				calls.add("overwrite " + f.getName() + " " + removeViews);
				return new ArrayList<EventMessage>();
			}
		};
		App.processStartupActions(once, packages, importer);
		// The second call must do nothing: the expected list holds a single importAll and a single
		// overwriteLibrariesAndViews, so the first call consumed the file and removed it.
		App.processStartupActions(once, packages, importer);
		assertEquals(List.of("all demo", "overwrite demo true"), calls);
		assertFalse(once.exists());
	}

	@Test
	@Order(3)
	void aBackupPackageHoldsTheSettingsAndRestoringBringsThemBack() throws Exception
	{
		Backup backup = new Backup();
		// createBackupFiles writes the package and returns it, and unZipFileToMap gives its
		// entries by name; containsAll allows extra entries.
		File pkg = backup.createBackupFiles();
		Map<String, byte[]> entries = backup.unZipFileToMap(pkg);
		assertTrue(entries.keySet().containsAll(List.of("version.properties", "user.properties", "users.xml", "roles.xml",
				"log4j.properties", "log-levels.properties", "modules.zip", "all_views.xml", "groups.xml", "metagroups.xml",
				"group-property-defs.txt", "group-properties.txt", "schedules.xml", "libraries.xml", "jobs.txt")),
				entries.keySet().toString());

		File levels = new File(appHome, "classes/log-levels.properties");
		String shipped = FileUtils.readFileToString(levels, StandardCharsets.UTF_8);
		// Changes one backed-up file and deletes another, so the restore has to bring back both
		// the original content and the missing file.
		Files.write(levels.toPath(), "com.sl.surveyor=DEBUG\n".getBytes(StandardCharsets.UTF_8));
		new File(appHome, "roles.xml").delete();

		backup.restore(pkg, false, false);
		assertTrue(App.isStarted());
		assertEquals(shipped, FileUtils.readFileToString(levels, StandardCharsets.UTF_8));
		assertTrue(new File(appHome, "roles.xml").exists());
	}

	@Test
	@Order(4)
	void restoringWithAReadOnlyUserPropertiesFileIsRefusedAndTheInstanceStaysReady() throws Exception
	{
		Backup backup = new Backup();
		Map<String, byte[]> entries = backup.unZipFileToMap(backup.createBackupFiles());
		File userProperties = new File(appHome, "user.properties");
		// setWritable must report success, or the setup of the test itself has failed.
		assertTrue(userProperties.setWritable(false));
		try
		{
			// root may write any file whatever its permissions
			assumeFalse(userProperties.canWrite(), "user.properties stays writable for this user");
			// The restore is expected to throw, and the status afterwards must still be READY.
			assertThrows(Exception.class, () -> backup.restore(entries, false, false));
			assertEquals(SystemStatus.Status.READY, App.getSystemStatus().getStatus());
		}
		finally
		{
			// Write access comes back whatever happened, because later restores write
			// user.properties.
			userProperties.setWritable(true);
		}
	}

	@Test
	@Order(5)
	void restoringABackupWithoutGroupPropertyFilesKeepsTheCurrentDefinitions() throws Exception
	{
		// Defines one group property, Owner, from a tab-separated line with three fields; the
		// reader plays the part of a definitions file.
		App.getGroups().restoreProperties(new StringReader("Owner\tstring\tnobody\n"), null, new ArrayList<String>());
		Backup backup = new Backup();
		Map<String, byte[]> entries = backup.unZipFileToMap(backup.createBackupFiles());
		// Without these two entries the package carries no group property data, which is the case
		// under test.
		entries.remove("group-property-defs.txt");
		entries.remove("group-properties.txt");

		// the restart empties the internal database; the definition made above has to come back
		backup.restore(entries, false, false);
		File defs = tmp.resolve("defs.txt").toFile();
		App.getGroups().exportDefinitionsFile(defs);
		// After trimming the line end, the export must hold exactly the line loaded above.
		assertEquals("Owner\tstring\tnobody", FileUtils.readFileToString(defs, StandardCharsets.UTF_8).trim());
	}

	@Test
	@Order(6)
	void shutdownStopsTheBackgroundServices()
	{
		// The executors are fetched before shutdown, so the assertions check the same objects that
		// were running.
		ExecutorService scheduling = App.getSchedulingService();
		ExecutorService worker = App.getWorkerService();
		App.shutdown();
		assertTrue(scheduling.isShutdown());
		assertTrue(worker.isShutdown());
	}
}
