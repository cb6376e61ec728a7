/*
 * Drives SurveyorDataLayer over a modules directory under a temporary home, with modules written
 * by ModuleFixture before each layer is built. The tests cover adding, persisting, reloading and
 * removing datasources; deactivating and reactivating modules; converting a legacy inactive list;
 * the license check on data; and the inventory notification flag. Each layer is shut down before
 * another is built over the same directory. The last test sets up application-wide config,
 * scheduling and licensing, and undoes licensing and scheduling in finally.
 */
package com.sl.surveyor.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.ModuleFixture;
import com.sl.surveyor.licensing.ProductEdition;
import com.sl.surveyor.utils.CapacityManagementUtils;
import com.sl.surveyor.utils.Licensing;
import com.sl.surveyor.utils.UnlicensedException;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SurveyorDataLayerTest
{
	/**
	 * JUnit supplies a fresh directory for each test, so module and datasource files never carry
	 * over between tests.
	 */
	@TempDir
	File home;

	private File modules()
	{
		return new File(home, "modules");
	}

	private String file(String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(modules(), name).toPath()));
	}

	/**
	 * mode is set to "realtime" rather than the fixture's default "historical", so finding it in
	 * the saved file shows that explicitly set properties are persisted.
	 */
	private Datasource newDatasource(SurveyorDataLayer dl, String name) throws Exception
	{
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("name", name);
		props.put("url", "jdbc:derby:memory:dl;create=true");
		props.put("mode", "realtime");
		return dl.getModules().get("sqlmod").getDatasourceType().createDatasource(null, props);
	}

	@Test
	void addsPersistsReloadsAndRemovesADatasource() throws Exception
	{
		ModuleFixture.write(modules(), "sqlmod", false);
		SurveyorDataLayer dl = new SurveyorDataLayer(modules(), null);
		Datasource ds = newDatasource(dl, "ds1");
		dl.addDatasource(ds);
		// Datasource names must be unique: a second "ds1" is rejected even though it gets its own
		// id.
		assertThrows(IllegalArgumentException.class, () -> dl.addDatasource(newDatasource(dl, "ds1")));
		// The datasources file is written as soon as the datasource is added, with property lines
		// of the form "<id>.prop.<name>=<value>".
		assertTrue(file(SurveyorDataLayer.DATASOURCES_FILE).contains(ds.getId() + ".prop.mode=realtime"));
		dl.shutdown();

		SurveyorDataLayer reloaded = new SurveyorDataLayer(modules(), null);
		Datasource again = reloaded.getDatasourceByName("ds1");
		assertEquals(ds.getId(), again.getId());
		assertEquals("realtime", again.getProperties().get("mode"));
		// A datasource read back from the file starts inactive until it is connected.
		assertEquals(Datasource.Status.inactive, again.getStatus());
		reloaded.removeDatasource(again);
		// Removal drops every line keyed by the datasource's id, so a fresh layer no longer finds
		// "ds1".
		assertFalse(file(SurveyorDataLayer.DATASOURCES_FILE).contains(ds.getId()));
		reloaded.shutdown();
		assertNull(new SurveyorDataLayer(modules(), null).getDatasourceByName("ds1"));
	}

	@Test
	void deactivatedModuleKeepsItsDatasourcesUntilReactivated() throws Exception
	{
		ModuleFixture.write(modules(), "sqlmod", false);
		SurveyorDataLayer dl = new SurveyorDataLayer(modules(), null);
		assertNotNull(dl.getObjectTypes().getByPath("/system"));
		dl.addDatasource(newDatasource(dl, "ds1"));
		Module m = dl.getModules().get("sqlmod");
		// Deactivating sqlmod removes it from the active map, lists it as inactive and hides its
		// datasources and its object types, so "/system", defined only by sqlmod, is gone.
		dl.deactivateModule(m);
		assertTrue(dl.getModules().isEmpty());
		assertEquals(Collections.singletonList("sqlmod"), dl.getInactiveModules());
		assertNull(dl.getDatasourceByName("ds1"));
		assertNull(dl.getObjectTypes().getByPath("/system"));
		dl.shutdown();

		SurveyorDataLayer reloaded = new SurveyorDataLayer(modules(), null);
		// An inactive module's properties are still read from its directory; the fixture wrote
		// fullname as "Test " plus the name.
		assertEquals("Test sqlmod", reloaded.getInactiveModuleProperties("sqlmod").getProperty("fullname"));
		// Reactivation brings back the datasource that stayed in the file and records the module
		// in the active file.
		reloaded.activateModule("sqlmod");
		assertNotNull(reloaded.getDatasourceByName("ds1"));
		assertTrue(file(SurveyorDataLayer.ACTIVE_FILE).contains("active=sqlmod"));
		reloaded.shutdown();
	}

	@Test
	void legacyInactiveListIsConvertedAndDataNeedsALicense() throws Exception
	{
		ModuleFixture.write(modules(), "a", false);
		ModuleFixture.write(modules(), "b", false);
		// A legacy inactive file naming b: the layer loads only a and then deletes the legacy
		// file.
		ModuleFixture.write(modules(), SurveyorDataLayer.INACTIVE_FILE, "inactive=b\n");
		SurveyorDataLayer dl = new SurveyorDataLayer(modules(), null);
		assertEquals(Collections.singleton("a"), dl.getModules().keySet());
		assertFalse(new File(modules(), SurveyorDataLayer.INACTIVE_FILE).exists());
		// Without an installed license edition, any data request fails with UnlicensedException.
		assertThrows(UnlicensedException.class, () -> dl.getData(new AnObject("x"), new Interval(null, null),
				dl.getMetrics(ObjectType.SYSTEM).getByPath("/cpu/busy"), new HashMap<String, Object>()));
		dl.shutdown();
	}

	@Test
	void anAddedDatasourceFlagsThePlansApiNotification() throws Exception
	{
		// Config is built from two empty streams, and the scheduling service is started before
		// licensing and the layer are set up.
		App.setConfig(new Config(new ByteArrayInputStream(new byte[0]), new ByteArrayInputStream(new byte[0])));
		App.initSchedulingService();
		// The pending inventory notification is a private static AtomicBoolean, so it is read by
		// reflection.
		Field pending = CapacityManagementUtils.class.getDeclaredField("sendSystemInventoryNotification");
		pending.setAccessible(true);
		Method install = Licensing.class.getDeclaredMethod("installEditionForTests", ProductEdition.class);
		install.setAccessible(true);
		Licensing.init(new File(home, "license.key"), "Surveyor", new Date());
		// installEditionForTests forces the SURVEYOR edition after Licensing.init.
		install.invoke(null, ProductEdition.SURVEYOR);
		try
		{
			ModuleFixture.write(modules(), "sqlmod", false);
			SurveyorDataLayer dl = new SurveyorDataLayer(modules(), null);
			// Loading the layer leaves the flag clear, and only addDatasource sets it.
			assertFalse(((AtomicBoolean) pending.get(null)).get());
			dl.addDatasource(newDatasource(dl, "ds1"));
			assertTrue(((AtomicBoolean) pending.get(null)).get());
			dl.shutdown();
		}
		finally
		{
			// Licensing is reset and the scheduler stopped even on failure, so other tests do not
			// inherit this global state.
			Method reset = Licensing.class.getDeclaredMethod("resetForTests");
			reset.setAccessible(true);
			reset.invoke(null);
			App.getSchedulingService().shutdownNow();
		}
	}
}
