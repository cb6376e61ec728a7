/*
 * Loads SqlQueryFile, backed by a PlatformsFile, from a temporary directory. The tests check query
 * lookup by type, platform, metric and schema, and change tracking for predefined files: changes
 * stay out of the installed queries file, survive a reload and can be reverted. They also check
 * the user-module path, where edits go into the queries file itself. Each test writes fixtures,
 * loads, changes and loads again to check what was persisted.
 */
package com.sl.surveyor.data.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MetricsFile;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlQueryFileTest
{
	/**
	 * Two schemas, then three metric queries for /system and /cpu/busy: one with no conditions,
	 * one for schema v1, and one for linux with v2 that carries a processor on column v. The
	 * filter names its metric without a leading slash.
	 */
	private static final String QUERIES = "<queries>"
			+ "<query kind='SCHEMAS' schema='v1'><sql>s1</sql></query>"
			+ "<query kind='SCHEMAS' schema='v2'><sql>s2</sql></query>"
			+ "<query kind='METRICS' type='/system' metric='/cpu/busy'><sql>any</sql></query>"
			+ "<query kind='METRICS' type='/system' metric='/cpu/busy' schema='v1'><sql>all-v1</sql></query>"
			+ "<query kind='METRICS' type='/system' metric='/cpu/busy' platform='linux' schema='v2'><sql>linux-v2</sql>"
			+ "<processor column='v'><replace regex='%' with=''/></processor></query>"
			+ "<query kind='FILTERS' type='/system' metric='cpu/busy'><sql>dbType == 'x'</sql></query>"
			+ "</queries>";
	/**
	 * aix is not under unix, but its inherit element names linux.
	 */
	private static final String PLATFORMS = "<platforms><type path='/system'><platform name='unix'>"
			+ "<platform name='linux'/></platform><platform name='aix'><inherit name='linux'/></platform></type></platforms>";

	@TempDir
	File dir;

	/**
	 * Both files share the predefined flag, and the query file resolves platform names through the
	 * platforms file.
	 */
	private SqlQueryFile load(boolean predefined) throws Exception
	{
		return new SqlQueryFile(dir, predefined, new PlatformsFile(dir, predefined));
	}

	@Test
	void metricQueryFollowsPlatformSupportAndSchemaOrder() throws Exception
	{
		ModuleFixture.write(dir, SqlQueryFile.FILE_NAME, QUERIES);
		ModuleFixture.write(dir, PlatformsFile.FILE_NAME, PLATFORMS);
		SqlQueryFile qf = load(true);
		assertEquals(Arrays.asList("v1", "v2"), qf.getSchemaNames());
		Platform linux = qf.getPlatform("/system", "linux");
		Platform aix = qf.getPlatform("/system", "aix");
		// linux with v2 hits the exact query, which carries one processor for column v.
		assertEquals("linux-v2", qf.getMetricQuery("/system", linux, "/cpu/busy", "v2").getSql());
		assertEquals(1, qf.getMetricQuery("/system", linux, "/cpu/busy", "v2").getProcessors().get("v").size());
		// v2 queries do not serve v1; the parent chain ends at "all", where v1 is written
		assertEquals("all-v1", qf.getMetricQuery("/system", linux, "/cpu/busy", "v1").getSql());
		// aix names linux in its metric support, so it uses the linux queries
		assertEquals("linux-v2", qf.getMetricQuery("/system", aix, "cpu/busy", "v2").getSql());
		// With no platform and no schema, the query with no conditions is returned.
		assertEquals("any", qf.getMetricQuery("/system", null, "/cpu/busy", null).getSql());
		// No query exists for /cpu/idle, so the lookup returns null.
		assertNull(qf.getMetricQuery("/system", linux, "/cpu/idle", "v2"));
		// A query for metric "cpu/busy" matches the first filter of /system.
		assertTrue(SqlQueryFile.QueryType.FILTERS.matches(new SqlQuery(null, "cpu/busy", null, null, null, null, null),
				qf.getFilters("/system").get(0)));
	}

	@Test
	void predefinedChangesGoToTheChangeFileAndRevert() throws Exception
	{
		ModuleFixture.write(dir, SqlQueryFile.FILE_NAME, QUERIES);
		ModuleFixture.write(dir, PlatformsFile.FILE_NAME, PLATFORMS);
		String installed = new String(Files.readAllBytes(new File(dir, SqlQueryFile.FILE_NAME).toPath()));
		SqlQueryFile qf = load(true);
		// A /cpu/busy metric built only to ask about deleted queries.
		Metric busy = new Metric("busy", new Metric("cpu", new Metric("")));
		SqlQuery any = qf.getMetricQuery("/system", null, "/cpu/busy", null);
		// Four changes follow: new SQL for the general query, removal of the v1 query, a new
		// filter for /mem, and moving the first schema down.
		qf.updateSql(any, "changed");
		qf.removeQuery("/system", qf.getMetricQuery("/system", null, "/cpu/busy", "v1"), SqlQueryFile.QueryType.METRICS);
		SqlQuery added = qf.addFilter("/mem", "true", "os == 'linux'", "/system");
		qf.moveDown(SqlQueryFile.QueryType.SCHEMAS, qf.getSchemaDiscoveryQueries().get(0), null);

		assertTrue(qf.isUserModified(any, SqlQueryFile.QueryType.METRICS, "/system"));
		assertTrue(qf.isUserCreated(added, SqlQueryFile.QueryType.FILTERS, "/system"));
		assertTrue(qf.isMetricQueryDeleted("/system", busy));
		Map<String, MetricsFile.ChangeType> changes = qf.getChangeMap(ObjectType.SYSTEM);
		// The /system change map holds three entries, one of them DELETED.
		assertEquals(3, changes.size());
		assertTrue(changes.containsValue(MetricsFile.ChangeType.DELETED));
		// The installed queries file is byte-for-byte unchanged; the changes are kept elsewhere.
		assertEquals(installed, new String(Files.readAllBytes(new File(dir, SqlQueryFile.FILE_NAME).toPath())));

		SqlQueryFile reread = load(true);
		// The reload shows v2 before v1, and the added filter comes second, stored as "mem"
		// without its leading slash.
		assertEquals(Arrays.asList("v2", "v1"), reread.getSchemaNames());
		assertEquals("mem", reread.getFilters("/system").get(1).getMetricPath());
		SqlQuery rereadAny = reread.getMetricQuery("/system", null, "/cpu/busy", null);
		assertEquals("changed", rereadAny.getSql());
		// Reverting puts back the shipped SQL in the same query object, and restoring brings back
		// the deleted v1 query, so busy no longer counts as user modified.
		reread.revertQuery("/system", rereadAny, SqlQueryFile.QueryType.METRICS);
		reread.restoreDeletedMetricQueries("/system", busy);
		assertEquals("any", rereadAny.getSql());
		assertEquals("all-v1", reread.getMetricQuery("/system", null, "/cpu/busy", "v1").getSql());
		assertFalse(reread.isUserModified("/system", busy));
	}

	@Test
	void userModuleWritesItsFileAndDeletingASchemaDropsItsQueries() throws Exception
	{
		ModuleFixture.write(dir, SqlQueryFile.FILE_NAME, QUERIES);
		SqlQueryFile qf = load(false);
		// Index 1 is v2, and deleting that schema also drops the linux-v2 query, which leaves two
		// /cpu/busy queries.
		qf.deleteSchema(qf.getSchemaDiscoveryQueries().get(1));
		// In a user module an added query is not marked user created, and no ".change" file is
		// written.
		SqlQuery added = qf.addDiscoveryQuery("hosts", "all", "v1", "select", null, null, SqlQueryFile.QueryType.DISCOVERIES,
				"/system");
		assertFalse(qf.isUserCreated(added, SqlQueryFile.QueryType.DISCOVERIES, "/system"));
		assertFalse(new File(dir, SqlQueryFile.FILE_NAME + ".change").exists());

		SqlQueryFile reread = load(false);
		assertEquals(Arrays.asList("v1"), reread.getSchemaNames());
		assertEquals(2, reread.getMetricQueries("/system", "/cpu/busy").size());
		// The new discovery query is the first one to run for /system under v1.
		assertEquals("select", reread.getDiscoveryQueriesToExecute("/system", "v1", true).get(0).getSql());
		assertTrue(reread.getChangeMap(ObjectType.SYSTEM).isEmpty());
	}
}
