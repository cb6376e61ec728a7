package com.sl.surveyor.ui.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MetricImport;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.data.TypeImportExport;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.ModuleFixture;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.utils.FileValidationService;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The module screen's jobs, through the data-layer and module code ManageMetricsWindow calls. */
class ModuleScreenTest
{
	@TempDir
	File home;

	private File modules()
	{
		return new File(home, "modules");
	}

	private static List<Metric> belowRoot(Metric root)
	{
		List<Metric> ret = new ArrayList<Metric>();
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
		assertThrows(IllegalArgumentException.class, () -> dl.createNewModule(true, "newmod"));
		// what the window's "New Type" and "New Metric" items do
		ObjectType type = m.createObjectType(m.getObjectHierarchy(), "host");
		Metric cpu = m.createMetric(type, m.getMetrics(type), "cpu");
		Metric info = new Metric(cpu);
		info.setDataType(Series.class);
		m.updateMetric(type, cpu, info);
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
		Map<String, byte[]> files = FileValidationService.getInstance().safelyExtractZipToMap(dl.exportModule(m));
		assertNotNull(files.get("version.properties"));
		dl.deleteModule(m);
		assertNull(dl.getModules().get("sqlmod"));

		List<EventMessage> errors = new ArrayList<EventMessage>();
		Module imported = dl.importModule("sqlmod", "9.0.0", false, files, false, errors);
		assertNotNull(imported.getMetrics(ObjectType.SYSTEM).getByPath("/cpu/busy"));
		assertTrue(errors.isEmpty());
		dl.deactivateModule(imported);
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

		TypeImportExport types = new TypeImportExport(TypeImportExport.export(from, null));
		ArrayList<EventMessage> errors = new ArrayList<EventMessage>();
		TypeImportExport.importTypes(to, types.getObjectHierarchy().getAllNodes(), types, errors, false, true);
		ObjectType system = to.getObjectHierarchy().getByPath("/system");
		assertNotNull(to.getMetrics(system).getByPath("/cpu/busy"));

		to.deleteMetric(system, to.getMetrics(system).getByPath("/cpu"));
		MetricImport mi = new MetricImport(MetricImport.export(from, ObjectType.SYSTEM, cpu));
		assertEquals("sqlmod", mi.getModuleName());
		dl.importMetrics(to, belowRoot(mi.getMetrics()), mi, errors, false);
		assertEquals("%", to.getMetrics(system).getByPath("/cpu/busy").getUnits());
		errors.clear();
		dl.importMetrics(to, belowRoot(mi.getMetrics()), mi, errors, false);
		assertEquals(EventMessage.Type.WARN, errors.get(0).getType(), "an existing metric is kept without overwrite");
	}

	@Test
	void testQueryListsWhatADiscoveryQueryReturns() throws Exception
	{
		String url = "jdbc:derby:memory:testquery;create=true";
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement())
		{
			st.execute("CREATE TABLE hosts (name VARCHAR(20), os VARCHAR(20), site VARCHAR(20))");
			st.execute("INSERT INTO hosts VALUES ('web1', 'linux', 'paris')");
		}
		Module m = new Module(ModuleFixture.write(modules(), "sqlmod", false));
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("name", "derby");
		props.put("url", url);
		SqlQuery q = m.getQueryFile().getQueries("/system", SqlQueryFile.QueryType.DISCOVERIES).get(0);
		List<String> lines = TestQueryWindow.run(m.getDatasourceType().createDatasource(null, props), q, ObjectType.SYSTEM);
		assertEquals(Arrays.asList("system | platform | site", "web1 | linux | paris"), lines);

		m.getQueryFile().updateSql(q, "SELECT nothing FROM nowhere");
		lines = TestQueryWindow.run(m.getDatasourceType().createDatasource(null, props), q, ObjectType.SYSTEM);
		assertTrue(lines.get(0).startsWith("Error: "), lines.toString());
	}
}
