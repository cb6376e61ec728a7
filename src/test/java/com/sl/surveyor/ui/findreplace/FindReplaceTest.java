package com.sl.surveyor.ui.findreplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.ModuleFixture;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.publisher.InternalTestDb;
import com.sl.surveyor.report.store.DBViewCategory;
import com.sl.surveyor.report.store.DBViewInfo;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewMapper;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.WindowLock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zkoss.zul.Window;

/**
 * Metric references in stored views: renamed with the metric (module screen), found and replaced
 * under the view's lock (Find/Replace), through the code both windows call.
 */
class FindReplaceTest
{
	@TempDir
	File home;

	@Test
	void metricPathsInViewsAreRenamedFoundAndReplaced() throws Exception
	{
		App.setConfig(new Config(new ByteArrayInputStream(new byte[0]), new ByteArrayInputStream(new byte[0])));
		ModuleFixture.write(new File(home, "modules"), "sqlmod", false);
		SurveyorDataLayer dl = new SurveyorDataLayer(new File(home, "modules"), null);
		App.setDataLayer(dl);
		SqlSessionFactory sessions = InternalTestDb.sessions(InternalTestDb.create("findrefs", true), ViewCategory.class,
				ViewInfo.class, DBViewInfo.class, DBViewCategory.class, ViewMapper.class);
		ViewStore store = new ViewStore(sessions);
		App.setViews(store);
		ViewCategory cat = store.createCategory("C");
		ViewInfo v = new ViewInfo("V");
		store.create(v, cat);
		DBViewInfo body = new DBViewInfo();
		body.setId(v.getId());
		body.setBody("<functions>\n  <get-data metric=\"/system:/cpu/busy\" />\n</functions>");
		try (SqlSession session = sessions.openSession(true))
		{
			session.getMapper(ViewMapper.class).setViewBodyAndReqProps(body);
		}

		// renaming the folder /cpu (module screen) rewrites the reference
		Metric cpu = dl.getMetrics(ObjectType.SYSTEM).getByPath("/cpu");
		store.renameMetricInViews(cpu, "proc");
		assertEquals(1, store.findViews("metric", "/system:/proc/busy", false).size());
		Module m = dl.getModules().get("sqlmod");
		m.updateMetric(ObjectType.SYSTEM, m.getMetrics(ObjectType.SYSTEM).getByPath("/cpu"), renamed(cpu, "proc"));
		// what the data layer does on the window's ModuleMetricUpdate event
		dl.clearFromCache(m);

		// find: the metric properties whose value matches, as FindObjectsWindow walks the views
		final Pattern search = Pattern.compile("/system:" + Pattern.quote("/proc/busy"), Pattern.CASE_INSENSITIVE);
		final List<PropertyDef> found = new ArrayList<PropertyDef>();
		ViewInfo stored = store.getView(v.getId());
		UIUtils.processViews(null, Collections.singletonList(stored), (vc, view, path, pd) -> {
			if (pd.getType() == PropertyDef.TYPE_METRIC
					&& search.matcher(PropertyUtils.toString(pd.getName(), PropertyDef.TYPE_METRIC, pd.getPropertyValue())).find())
				found.add(pd);
		});
		assertEquals(1, found.size());

		// replace: only under the view's lock, which another user's window may hold
		WindowLock lock = store.getLock(stored);
		Window other = new Window();
		Window mine = new Window();
		assertTrue(lock.tryLock(other, "bob"));
		assertFalse(lock.tryLock(mine, "me"));
		lock.unlock();
		assertTrue(lock.tryLock(mine, "me"));
		found.get(0).setPropertyValue(PropertyUtils.toObject(found.get(0), "/system:/proc"));
		lock.unlock();
		store.updateView(stored);
		assertEquals(1, store.findViews("metric", "/system:/proc", false).size());
	}

	private static Metric renamed(Metric m, String name)
	{
		Metric ret = new Metric(m);
		ret.setName(name);
		return ret;
	}
}
