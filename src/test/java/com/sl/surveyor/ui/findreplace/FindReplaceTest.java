/*
 * Builds a module with two /system metrics, a view store on an internal test database and one view
 * whose body refers to /system:/cpu/busy, then renames, finds and replaces that reference. The
 * rename goes through the store and then the module, and the data layer's cache is cleared
 * afterwards. FindObjectsWindow is never composed: its lists and controls are set by reflection to
 * what the user's picks would leave, then its find handler and its private replaceReferences
 * method are called. The licence is installed before the window is used and reset in finally.
 */
package com.sl.surveyor.ui.findreplace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.TestApp;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.ModuleFixture;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.licensing.ProductEdition;
import com.sl.surveyor.publisher.InternalTestDb;
import com.sl.surveyor.report.store.DBViewCategory;
import com.sl.surveyor.report.store.DBViewInfo;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewMapper;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.ui.AutoComplete;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.utils.Licensing;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Window;

/**
 * Metric references in stored views: renamed with the metric (module screen), then found and
 * replaced through FindObjectsWindow's own code behind the licence (VIEW_AUTHOR).
 */
class FindReplaceTest
{
	@TempDir
	File home;

	@Test
	void metricPathsInViewsAreRenamedFoundAndReplaced() throws Exception
	{
		App.setConfig(new Config(new ByteArrayInputStream(new byte[0]), new ByteArrayInputStream(new byte[0])));
		File modules = new File(home, "modules");
		// Module sqlmod with one metrics file: type /system, folder cpu holding the series busy
		// and idle.
		ModuleFixture.write(modules, "sqlmod", false);
		ModuleFixture.write(new File(modules, "sqlmod"), "metrics.xml", "<metrics><type path='/system'><metric name='cpu'>"
				+ "<metric name='busy' data-type='Series'/><metric name='idle' data-type='Series'/></metric></type></metrics>");
		SurveyorDataLayer dl = new SurveyorDataLayer(modules, null);
		App.setDataLayer(dl);
		// A fresh internal test database mapped for the classes the view store uses.
		SqlSessionFactory sessions = InternalTestDb.sessions(InternalTestDb.create("findrefs", true), ViewCategory.class,
				ViewInfo.class, DBViewInfo.class, DBViewCategory.class, ViewMapper.class);
		ViewStore store = new ViewStore(sessions);
		App.setViews(store);
		ViewCategory cat = store.createCategory("C");
		ViewInfo v = new ViewInfo("V");
		store.create(v, cat);
		// The body is written straight through the mapper in an auto-commit session: one get-data
		// function with a metric reference and a condition.
		DBViewInfo body = new DBViewInfo();
		body.setId(v.getId());
		body.setBody("<functions>\n  <get-data object-type=\"/system\" metric=\"/system:/cpu/busy\" condition=\"os=linux\" />\n</functions>");
		try (SqlSession session = sessions.openSession(true))
		{
			session.getMapper(ViewMapper.class).setViewBodyAndReqProps(body);
		}

		// renaming the folder /cpu (module screen) rewrites the reference
		Metric cpu = dl.getMetrics(ObjectType.SYSTEM).getByPath("/cpu");
		// The store rewrites the reference in stored views first, so the search finds the new
		// path.
		store.renameMetricInViews(cpu, "proc");
		assertEquals(1, store.findViews("metric", "/system:/proc/busy", false).size());
		Module m = dl.getModules().get("sqlmod");
		// The module's folder is replaced with a renamed copy; the later lookup of /proc/idle goes
		// through the data layer after the cache clear.
		m.updateMetric(ObjectType.SYSTEM, m.getMetrics(ObjectType.SYSTEM).getByPath("/cpu"), renamed(cpu, "proc"));
		// what the data layer does on the window's ModuleMetricUpdate event
		dl.clearFromCache(m);

		// Licensing is set up with a key file in the temp home before the edition is installed;
		// resetForTests in finally undoes it.
		Licensing.init(new File(home, "license.key"), "Surveyor", new Date());
		TestApp.licensing("installEditionForTests", ProductEdition.SURVEYOR);
		try
		{
			// the lists as composing and the user's picks leave them: System Metric, view V, all
			// functions, property "metric" (their onSelect handlers post events, which needs a browser)
			FindObjectsWindow w = new FindObjectsWindow();
			// Type item with value 6, the same key given to TYPE_TO_PROPERTY_NAMES and to
			// replaceReferences below; its object-type attribute carries the /system type.
			Listitem systemMetric = new Listitem("System Metric", 6);
			systemMetric.setAttribute("object-type", dl.getObjectTypes().getByPath("/system"));
			select(w, "typeLB", systemMetric);
			// Two view items, with the last one (V, the store's copy) selected.
			select(w, "viewLB", new Listitem("[All Views]"), new Listitem("V", store.getViewWithCategory(v.getId())));
			select(w, "funcLB", new Listitem("[All Functions]", field("ALL_FUNCTIONS").get(null)));
			select(w, "propLB", new Listitem("metric", "metric"));
			// Only the property name metric is searched for this type.
			field("TYPE_TO_PROPERTY_NAMES").set(w, Map.of(6, Set.of("metric")));
			Listbox results = new Listbox();
			field("resultsLB").set(w, results);
			field("replaceB").set(w, new Button());
			field("caseCB").set(w, new Checkbox());
			field("regexCB").set(w, new Checkbox());
			Label count = new Label();
			field("resultCountL").set(w, count);
			// The search text is the renamed path.
			AutoComplete searchCB = new AutoComplete("/proc/busy", Collections.<String> emptyList(), Collections.<String, Object> emptyMap(), 30);
			field("searchCB").set(w, searchCB);
			// window is declared on SurveyorForwardComposer, not on FindObjectsWindow, so field()
			// cannot reach it.
			Field window = SurveyorForwardComposer.class.getDeclaredField("window");
			window.setAccessible(true);
			window.set(w, new Window());

			// Find is called with no event; one result must come back, its last cell showing the
			// full reference.
			w.onClick$findB(null);
			assertEquals("1 items", count.getValue());
			Listitem found = results.getItemAtIndex(0);
			assertEquals("/system:/proc/busy", ((Listcell) found.getLastChild()).getLabel());

			// onClick$replaceB: the licence, then the selected rows' properties per view are replaced
			// under each view's lock; a view another window holds is skipped and reported
			Licensing.requireCapability(LicenseCapability.VIEW_AUTHOR);
			// The result row carries its view as an attribute and the matched property as its
			// value.
			ViewInfo view = (ViewInfo) found.getAttribute("view");
			Map<ViewInfo, Set<PropertyDef>> selected = Map.of(view, Set.of((PropertyDef) found.getValue()));
			Metric idle = dl.getMetrics(ObjectType.SYSTEM).getByPath("/proc/idle");
			// replaceReferences takes the selected properties per view, the new value, the type
			// key, a set it fills with the replaced properties and a flag; it returns the views it
			// skipped.
			Method replace = FindObjectsWindow.class.getDeclaredMethod("replaceReferences", Map.class, Object.class, int.class,
					Set.class, boolean.class);
			replace.setAccessible(true);
			Set<PropertyDef> replaced = new HashSet<PropertyDef>();
			// Another window holds the view's lock, so the view comes back as skipped and nothing
			// is replaced.
			store.getLock(view).tryLock(new Window(), "bob");
			assertEquals(List.of(view), replace.invoke(w, selected, idle, 6, replaced, true));
			assertEquals(Set.of(), replaced);
			store.getLock(view).unlock();

			// After unlock the same call replaces the one property, and the store finds idle
			// instead of busy.
			assertEquals(List.of(), replace.invoke(w, selected, idle, 6, replaced, true));
			assertEquals(selected.get(view), replaced);
			assertEquals(0, store.findViews("metric", "/system:/proc/busy", false).size());
			assertEquals(1, store.findViews("metric", "/system:/proc/idle", false).size());

			// "[Any Other Value]" and an empty replace text (Remove) unset the condition found by its text
			select(w, "typeLB", new Listitem("[Any Other Value]", -1));
			searchCB.setText("linux");
			// The condition property is taken from the same function as the found metric and
			// passed with the type key -1.
			PropertyDef condition = ((PropertyDef) found.getValue()).getFunction().getProperty("condition");
			assertEquals(List.of(), replace.invoke(w, Map.of(view, Set.of(condition)), null, -1, replaced, true));
			assertEquals(0, store.findViews("condition", false).size());
		}
		finally
		{
			TestApp.licensing("resetForTests");
		}
	}

	private static Field field(String name) throws Exception
	{
		// Looks only at fields declared on FindObjectsWindow itself, made accessible so that
		// private ones can be set.
		Field f = FindObjectsWindow.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Sets the named list of the window to the items, the last one selected. */
	private static void select(FindObjectsWindow w, String name, Listitem... items) throws Exception
	{
		// A fresh Listbox replaces whatever the window held under that name; the last item is
		// selected.
		Listbox lb = new Listbox();
		for (Listitem li : items)
			li.setParent(lb);
		lb.setSelectedIndex(items.length - 1);
		field(name).set(w, lb);
	}

	private static Metric renamed(Metric m, String name)
	{
		// A copy of m carrying the new name, handed to updateMetric.
		Metric ret = new Metric(m);
		ret.setName(name);
		return ret;
	}
}
