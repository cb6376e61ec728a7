/*
 * Tests the module screen's jobs without the UI, through the data-layer and module calls the
 * window makes. Each test has a fresh temporary home: a fixture or createNewModule writes modules
 * under home/modules, a SurveyorDataLayer or Module reads them, the screen's change is applied,
 * and a new Module or data layer re-reads the folder to check what was saved. Some tests also set
 * global application state, namely config, data layer, view store and licensing; licensing is
 * always reset in a finally block. Private window methods are invoked by reflection. The helpers
 * build a type tree with a selected item, group matching properties by view, and store simple
 * views that use /system:/cpu/busy.
 */
package com.sl.surveyor.ui.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.TestApp;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MetricImport;
import com.sl.surveyor.data.ModuleMetricUpdate;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.ObjectTypeEvent;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.data.TypeImportExport;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.ModuleFixture;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.licensing.ProductEdition;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.InternalTestDb;
import com.sl.surveyor.report.ViewBody;
import com.sl.surveyor.report.store.DBViewCategory;
import com.sl.surveyor.report.store.DBViewInfo;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewMapper;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.FileValidationService;
import com.sl.surveyor.utils.FunctionUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Window;

/** The module screen's jobs, through the data-layer and module code ManageMetricsWindow calls. */
class ModuleScreenTest
{
	/**
	 * An instance field, so JUnit gives every test method its own empty folder.
	 */
	@TempDir
	File home;

	private File modules()
	{
		return new File(home, "modules");
	}

	private static Config emptyConfig() throws Exception
	{
		// Both streams are empty, so the config has no settings at all.
		return new Config(new ByteArrayInputStream(new byte[0]), new ByteArrayInputStream(new byte[0]));
	}

	private static Datasource datasource(Module m, String name) throws Exception
	{
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("name", name);
		// A named in-memory Derby database, created on first connection; later connections with
		// the same name in this JVM see the same tables.
		props.put("url", "jdbc:derby:memory:" + name + ";create=true");
		return m.getDatasourceType().createDatasource(null, props);
	}

	/** The window's type tree with the item of the type selected. */
	private static Tree selected(ObjectType type)
	{
		Tree t = new Tree();
		// The tree needs its Treechildren before an item can be attached to it.
		new Treechildren().setParent(t);
		// The item's value is the type itself, which is what the window takes from the selection.
		Treeitem ti = new Treeitem(type.getName(), type);
		ti.setParent(t.getTreechildren());
		t.setSelectedItem(ti);
		return t;
	}

	/** The properties the window's delete handlers look for in the views found, per view. */
	private static Map<ViewInfo, Set<PropertyDef>> uses(List<ViewCategory> cats, Predicate<PropertyDef> used)
	{
		Map<ViewInfo, Set<PropertyDef>> ret = new HashMap<ViewInfo, Set<PropertyDef>>();
		// Every property of every view in the categories is visited; only those with a non-null
		// value that pass the predicate are kept, grouped by view. A view with no match gets no
		// key, so size() is the number of views that use the target.
		UIUtils.processAllProperties(cats, (vc, v, funcPath, pd) -> {
			if (pd.getPropertyValue() != null && used.test(pd))
				ret.computeIfAbsent(v, k -> new HashSet<PropertyDef>()).add(pd);
		});
		return ret;
	}

	private static ViewInfo view(ViewStore views, ViewCategory vc, String name) throws Exception
	{
		ViewInfo v = new ViewInfo(name);
		// One get-data function that names the metric /system:/cpu/busy with object type /system.
		v.setViewBody(new ViewBody(new ArrayList<Function>(Arrays.asList(
				FunctionUtils.getOuterFunction("<get-data metric='/system:/cpu/busy' object-type='/system'/>")))));
		views.create(v, vc);
		return v;
	}

	private static List<Metric> belowRoot(Metric root)
	{
		List<Metric> ret = new ArrayList<Metric>();
		// getAllNodes includes the root, which is left out so that only real metrics are passed to
		// importMetrics.
		for (Metric m : root.getAllNodes())
			if (!m.isRoot())
				ret.add(m);
		return ret;
	}

	@Test
	void newSqlModuleGetsATypeAndAMetricThatSurviveAReload() throws Exception
	{
		SurveyorDataLayer dl = new SurveyorDataLayer(modules(), null);
		Module m = dl.createNewModule(true, "newmod");
		// A second module with a name already in use is refused.
		assertThrows(IllegalArgumentException.class, () -> dl.createNewModule(true, "newmod"));
		// what the window's "New Type" and "New Metric" items do
		ObjectType type = m.createObjectType(m.getObjectHierarchy(), "host");
		Metric cpu = m.createMetric(type, m.getMetrics(type), "cpu");
		// The edit goes through a copy: new Metric(cpu) is changed, then updateMetric gets both
		// the old and the new metric.
		Metric info = new Metric(cpu);
		info.setDataType(Series.class);
		m.updateMetric(type, cpu, info);
		// The layer is shut down, and the new layer below reads the same folder, so the assertions
		// see only what was written to disk.
		dl.shutdown();

		Module reread = new SurveyorDataLayer(modules(), null).getModules().get("newmod");
		ObjectType host = reread.getObjectHierarchy().getByPath("/host");
		assertSame(Series.class, reread.getMetrics(host).getByPath("/cpu").getDataType());
		assertTrue(!reread.isWebAPI());
	}

	@Test
	void anExportedModuleImportsBackButNotOverAnInactiveOne() throws Exception
	{
		ModuleFixture.write(modules(), "sqlmod", false);
		SurveyorDataLayer dl = new SurveyorDataLayer(modules(), null);
		Module m = dl.getModules().get("sqlmod");
		// The exported module is unpacked into a map from entry name to bytes, the same form
		// importModule accepts.
		Map<String, byte[]> files = FileValidationService.getInstance().safelyExtractZipToMap(dl.exportModule(m));
		assertNotNull(files.get("version.properties"));
		dl.deleteModule(m);
		assertNull(dl.getModules().get("sqlmod"));

		List<EventMessage> errors = new ArrayList<EventMessage>();
		// The error list collects import problems; it stays empty for a clean round trip.
		Module imported = dl.importModule("sqlmod", "9.0.0", false, files, false, errors);
		assertNotNull(imported.getMetrics(ObjectType.SYSTEM).getByPath("/cpu/busy"));
		assertTrue(errors.isEmpty());
		dl.deactivateModule(imported);
		// Once a module of that name is deactivated, importing the same name again throws
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> dl.importModule("sqlmod", "9.0.0", false, files, false, errors));
	}

	@Test
	void exportedMetricsAndTypesImportIntoAnotherModule() throws Exception
	{
		ModuleFixture.write(modules(), "sqlmod", false);
		SurveyorDataLayer dl = new SurveyorDataLayer(modules(), null);
		Module from = dl.getModules().get("sqlmod");
		Metric cpu = from.getMetrics(ObjectType.SYSTEM).getByPath("/cpu");
		Module to = dl.createNewModule(true, "copy");

		// The module's types are exported, parsed back, and all nodes are imported into the new
		// module, which then has /system with /cpu/busy.
		TypeImportExport types = new TypeImportExport(TypeImportExport.export(from, null));
		ArrayList<EventMessage> errors = new ArrayList<EventMessage>();
		TypeImportExport.importTypes(to, types.getObjectHierarchy().getAllNodes(), types, errors, false, true);
		ObjectType system = to.getObjectHierarchy().getByPath("/system");
		assertNotNull(to.getMetrics(system).getByPath("/cpu/busy"));

		// /cpu is deleted first so that the first importMetrics below has to recreate it.
		to.deleteMetric(system, to.getMetrics(system).getByPath("/cpu"));
		MetricImport mi = new MetricImport(MetricImport.export(from, ObjectType.SYSTEM, cpu));
		assertEquals("sqlmod", mi.getModuleName());
		dl.importMetrics(to, belowRoot(mi.getMetrics()), mi, errors, false);
		assertEquals("%", to.getMetrics(system).getByPath("/cpu/busy").getUnits());
		errors.clear();
		// The second import of the same metrics finds them present and, without overwrite, records
		// a WARN as its first message.
		dl.importMetrics(to, belowRoot(mi.getMetrics()), mi, errors, false);
		assertEquals(EventMessage.Type.WARN, errors.get(0).getType(), "an existing metric is kept without overwrite");
	}

	@Test
	void testQueryListsWhatADiscoveryQueryReturns() throws Exception
	{
		String url = "jdbc:derby:memory:testquery;create=true";
		// The table is created and filled on a separate connection; the datasource below uses the
		// same database name and so reads the same rows.
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement())
		{
			st.execute("CREATE TABLE hosts (name VARCHAR(20), os VARCHAR(20), site VARCHAR(20))");
			st.execute("INSERT INTO hosts VALUES ('web1', 'linux', 'paris')");
		}
		Module m = new Module(ModuleFixture.write(modules(), "sqlmod", false));
		SqlQuery q = m.getQueryFile().getQueries("/system", SqlQueryFile.QueryType.DISCOVERIES).get(0);
		// The first line lists the column labels joined with " | ", here "system | platform |
		// site", followed by one line per row.
		List<String> lines = TestQueryWindow.run(datasource(m, "testquery"), q, ObjectType.SYSTEM);
		assertEquals(Arrays.asList("system | platform | site", "web1 | linux | paris"), lines);

		m.getQueryFile().updateSql(q, "SELECT nothing FROM nowhere");
		lines = TestQueryWindow.run(datasource(m, "testquery"), q, ObjectType.SYSTEM);
		// On a failing query, the first line starts with "Error: " instead of a header.
		assertTrue(lines.get(0).startsWith("Error: "), lines.toString());
	}

	/** Activation is refused where the edition does not allow the module; Delete removes an active or an inactive module with its datasources. */
	@Test
	void aModuleIsActivatedOnlyWhereTheEditionAllowsAndDeletedWithItsDatasources() throws Exception
	{
		// Sets the global config, which activation reads.
		App.setConfig(emptyConfig());
		ModuleFixture.write(modules(), "a", false);
		ModuleFixture.write(modules(), "b", false);
		SurveyorDataLayer dl = new SurveyorDataLayer(modules(), null);
		dl.addDatasource(datasource(dl.getModules().get("a"), "dsa"));
		dl.addDatasource(datasource(dl.getModules().get("b"), "dsb"));
		// b is inactive before the edition changes, so activateModule is the step under test.
		dl.deactivateModule(dl.getModules().get("b"));
		TestApp.licensing("installEditionForTests", ProductEdition.AA_FOR_INTERMAPPER);
		try
		{
			// that edition allows only the configured InterMapper module
			assertThrows(IllegalStateException.class, () -> dl.activateModule("b"));
			// The refused module stays out of the active modules.
			assertNull(dl.getModules().get("b"));
		}
		finally
		{
			// The edition is reset even if an assertion fails, because licensing is global and
			// later tests would otherwise see the restricted edition.
			TestApp.licensing("resetForTests");
		}
		// An active module is deleted by object and an inactive one by name; both folders and both
		// datasources must be gone afterwards.
		dl.deleteModule(dl.getModules().get("a"));
		dl.deleteInactiveModule("b");
		dl.shutdown();
		assertFalse(new File(modules(), "a").exists());
		assertFalse(new File(modules(), "b").exists());
		String datasources = new String(Files.readAllBytes(new File(modules(), "datasources.properties").toPath()));
		assertFalse(datasources.contains("dsa") || datasources.contains("dsb"), datasources);
	}

	/** General tab's Apply Changes, leaving platform-discovery mode, and its offer to migrate the platform queries. */
	@Test
	void editedModuleInfoIsSavedAndPlatformQueriesMigrateToSystemDiscovery() throws Exception
	{
		File dir = ModuleFixture.write(modules(), "sqlmod", false);
		// The properties file is rewritten to switch platform discovery on, and one PLATFORMS
		// query for linux is appended to the fixture's queries.
		ModuleFixture.write(dir, Module.PROPERTIES_FILE, "name=sqlmod\nversion=1.0\nplatformdiscovery=true\n");
		ModuleFixture.write(dir, SqlQueryFile.FILE_NAME, ModuleFixture.QUERIES.replace("</queries>",
				"<query kind='PLATFORMS' platform='linux'><sql>SELECT name AS \"system\" FROM hosts</sql></query></queries>"));
		Module m = new Module(dir);
		Date built = new Date(1700000000000L);
		// Every argument here must come back unchanged from the re-read module below.
		m.updateInfo("Renamed", "About", 2.5, built, Module.DateStorageFormat.UTC);
		m.setPlatformDiscoveryMode(false);
		// The single platform query is migrated, so the count is 1; it becomes a /system discovery
		// query whose metric path is "linux discover" and whose row processor is "platform=linux".
		assertEquals(1, new ManageMetricsWindow().migrateModulePlatformQueriesToSystemDiscoveryQueries(m));

		Module reread = new Module(dir);
		assertEquals("Renamed", reread.getFullName());
		assertEquals("About", reread.getDescription());
		assertEquals(2.5, reread.getVersion());
		assertEquals(built, reread.getBuildDate());
		assertEquals(Module.DateStorageFormat.UTC, reread.getDateStorageFormat());
		assertFalse(reread.isPlatformDiscoveryMode());
		SqlQuery migrated = null;
		for (SqlQuery q : reread.getQueryFile().getQueries("/system", SqlQueryFile.QueryType.DISCOVERIES))
			if ("linux discover".equals(q.getMetricPath()))
				migrated = q;
		assertEquals("SELECT name AS \"system\" FROM hosts", migrated.getSql());
		assertEquals("platform=linux", migrated.getRowProcessor());
	}

	/** Rename Type: the data layer follows the window's rename event with the type and its metrics. */
	@Test
	void aRenamedTypeIsRenamedInTheDataLayer() throws Exception
	{
		ModuleFixture.write(modules(), "sqlmod", false);
		SurveyorDataLayer dl = new SurveyorDataLayer(modules(), null);
		Module m = dl.getModules().get("sqlmod");
		ObjectType system = m.getObjectHierarchy().getByPath("/system");
		assertNotNull(dl.getObjectTypes().getByPath("/system"));
		// Renaming in the module alone is not enough; the data layer's merged type tree changes
		// only on the rename event, which carries the old name "system".
		m.renameObjectType(system, "host");
		// what Events delivers to the data layer
		dl.update(null, ObjectTypeEvent.getRenameEvent(system, null, "system"));
		ObjectType host = dl.getObjectTypes().getByPath("/host");
		assertNull(dl.getObjectTypes().getByPath("/system"));
		assertNotNull(dl.getMetrics(host).getByPath("/cpu/busy"));
	}

	/**
	 * Delete Metric and Delete Type find the views that use them as the window does. A view another user holds stops the
	 * metric's delete ("Delete" emptied the other); once free, "Leave" keeps its reference, unavailable after the delete.
	 * The type stays in use.
	 */
	@Test
	void aMetricIsDeletedOnceItsViewReferencesAreRemovedAndATypeInUseIsFound() throws Exception
	{
		// Config, data layer and view store are set globally, because the window's code reaches
		// them through App.
		App.setConfig(emptyConfig());
		ModuleFixture.write(modules(), "sqlmod", false);
		SurveyorDataLayer dl = new SurveyorDataLayer(modules(), null);
		App.setDataLayer(dl);
		ViewStore views = new ViewStore(InternalTestDb.sessions(InternalTestDb.create("metricrefs", true), ViewCategory.class,
				ViewInfo.class, DBViewInfo.class, DBViewCategory.class, ViewMapper.class));
		App.setViews(views);
		ViewCategory vc = views.createCategory("C");
		ViewInfo free = view(views, vc, "Free");
		ViewInfo held = view(views, vc, "Held");
		Window bob = new Window();
		// The held view is locked by another window, so the metric delete has to leave it alone.
		assertTrue(views.getLock(held).tryLock(bob, "bob"));
		Module m = dl.getModules().get("sqlmod");
		ObjectType system = m.getObjectHierarchy().getByPath("/system");
		Metric busy = m.getMetrics(system).getByPath("/cpu/busy");
		// contains is used because the views store the metric with a type prefix,
		// /system:/cpu/busy; both the metric and the instance-metric attributes are searched.
		String xpath = String.format("//*[contains(@metric, \"%1$s\") or contains(@instance-metric, \"%1$s\")]", busy.getPath());
		// Pick-list properties are skipped; a property counts only if it is a metric property
		// whose value's path ends with the metric's path.
		Predicate<PropertyDef> usesBusy = pd -> pd.getMode() != PropertyMode.PICK_LIST && pd.getType() == PropertyDef.TYPE_METRIC
				&& ((Metric) pd.getPropertyValue()).getPath().endsWith(busy.getPath());
		Method remove = ManageMetricsWindow.class.getDeclaredMethod("removeMetricReferences", Map.class, boolean.class);
		remove.setAccessible(true);
		ManageMetricsWindow w = new ManageMetricsWindow();

		assertEquals(2, uses(views.findCatsAndViewsByXPath(xpath, true), usesBusy).size());
		// With false, removeMetricReferences removes the reference from the free view and returns
		// the name of the locked view it had to skip.
		assertEquals("Held", remove.invoke(w, uses(views.findCatsAndViewsByXPath(xpath, true), usesBusy), false));
		Map<ViewInfo, Set<PropertyDef>> left = uses(views.findCatsAndViewsByXPath(xpath, true), usesBusy);
		// Only the held view still uses the metric, compared by id because the search returns
		// fresh ViewInfo objects.
		assertEquals(Arrays.asList(held.getId()), Arrays.asList(left.keySet().iterator().next().getId()));
		views.getLock(held).unlock();
		// After the unlock, the call with true keeps the reference and returns null, since no view
		// was blocked.
		assertNull(remove.invoke(w, left, true));
		// The metric, its filter support and the data layer's copy are removed in turn; the
		// ModuleMetricUpdate tells the layer that a DELETE happened.
		m.deleteMetric(system, busy);
		m.deleteMetricAndFilterSupport(system, busy);
		dl.update(null, new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.DELETE, w, busy, busy, system));
		Module reread = new Module(m.getDirectory());
		assertNull(reread.getMetrics(system).getByPath("/cpu/busy"));
		assertTrue(reread.getQueryFile().getMetricQueries("/system", "/cpu/busy").isEmpty());
		// The reference kept in the held view now resolves to an Unavailable value.
		assertEquals(1, uses(views.findCatsAndViewsByXPath(xpath, true), pd -> pd.getPropertyValue() instanceof Unavailable).size());

		// Delete Type: a preset object-type of a view keeps /system (its only module's type) from being deleted
		assertEquals(1, DataUtils.getModuleInstancesOf(system).size());
		assertEquals(2, uses(views.findCatsAndViewsContaining("object-type", "", "/system", true), pd -> pd.getType() == PropertyDef.TYPE_OBJECT_TYPE
				&& pd.isPreset() && ((ObjectType) pd.getPropertyValue()).getPath().startsWith(system.getPath())).size());
	}

	/** Copy and Paste of a metric folder into another module's type, then over the pasted copy with "Yes" remembered. */
	@Test
	void aPastedFolderBringsItsQueriesAndOverwritesWhenChosen() throws Exception
	{
		ModuleFixture.write(modules(), "sqlmod", false);
		SurveyorDataLayer dl = new SurveyorDataLayer(modules(), null);
		Module from = dl.getModules().get("sqlmod");
		Module to = dl.createNewModule(true, "copy");
		ObjectType host = to.createObjectType(to.getObjectHierarchy(), "host");
		ManageMetricsWindow w = new ManageMetricsWindow();
		// The tree is set to one with the target type selected, so the paste has a destination
		// type to read.
		w.tree = selected(host);
		Metric cpu = from.getMetrics(ObjectType.SYSTEM).getByPath("/cpu");
		ManageMetricsWindow.PasteState state = w.new PasteState();
		w.pasteMetric(cpu, to.getMetrics(host), state);
		// Copying /cpu pastes one folder, one metric (busy) and the one query behind it.
		assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(state.folderCount, state.metricCount, state.queryCount));
		Module reread = new Module(to.getDirectory());
		assertEquals("%", reread.getMetrics(host).getByPath("/cpu/busy").getUnits());
		assertEquals(1, reread.getQueryFile().getMetricQueries("/host", "/cpu/busy").size());

		Metric busy = from.getMetrics(ObjectType.SYSTEM).getByPath("/cpu/busy");
		Metric edited = new Metric(busy);
		edited.setUnits("ms");
		from.updateMetric(ObjectType.SYSTEM, busy, edited);
		state = w.new PasteState();
		// The remembered "Yes" is set before the paste, so existing metrics are overwritten
		// without asking and no conflicts are recorded.
		state.overwriteChoice = true;
		w.pasteMetric(cpu, to.getMetrics(host), state);
		assertTrue(state.conflicts.isEmpty());
		reread = new Module(to.getDirectory());
		assertEquals("ms", reread.getMetrics(host).getByPath("/cpu/busy").getUnits());
		// The overwrite replaces the query rather than adding a second one.
		assertEquals(1, reread.getQueryFile().getMetricQueries("/host", "/cpu/busy").size());
	}

	/** The metric Definition tab's Update reaches the data layer through its event; Revert restores the installed metric and query. */
	@Test
	void anEditedMetricDefinitionIsServedAndRevertsToTheInstalledOne() throws Exception
	{
		ModuleFixture.write(modules(), "pre", true);
		SurveyorDataLayer dl = new SurveyorDataLayer(modules(), null);
		Module m = dl.getModules().get("pre");
		ObjectType system = m.getObjectHierarchy().getByPath("/system");
		Metric busy = m.getMetrics(system).getByPath("/cpu/busy");
		assertEquals("%", dl.getMetrics(system).getByPath("/cpu/busy").getUnits());
		Metric info = new Metric(busy);
		info.setUnits("ms");
		info.setDisplayName("Busy time");
		// The units and display name are changed in the module's files, and the metric's SQL is
		// replaced in the next steps.
		m.updateMetric(system, busy, info);
		SqlQuery q = m.getQueryFile().getMetricQueries("/system", "/cpu/busy").get(0);
		String installedSql = q.getSql();
		m.getQueryFile().updateSql(q, "SELECT 1 FROM samples");
		// The DEFINITION_RELATED update passes the old and the new metric, and the data layer then
		// serves the new display name.
		dl.update(null, new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.DEFINITION_RELATED, null, busy, info, system));
		assertEquals("Busy time", dl.getMetrics(system).getByPath("/cpu/busy").getDisplayName());

		ManageMetricsWindow w = new ManageMetricsWindow();
		// The window is given an empty metric tree before the private revert method is invoked.
		w.metricTree = new Tree();
		Method revert = ManageMetricsWindow.class.getDeclaredMethod("revertObjectTypeMetrics", ObjectType.class, Metric.class);
		revert.setAccessible(true);
		// Revert brings back the installed units and SQL and clears the user-modified mark, as the
		// re-read module shows.
		revert.invoke(w, system, busy);
		Module reread = new Module(m.getDirectory());
		Metric reverted = reread.getMetrics(system).getByPath("/cpu/busy");
		assertEquals("%", reverted.getUnits());
		assertFalse(reread.getMetricsFile().isUserModified("/system", reverted));
		assertEquals(installedSql, reread.getQueryFile().getMetricQueries("/system", "/cpu/busy").get(0).getSql());
	}
}
