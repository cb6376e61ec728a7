/*
 * Runs UIUtils' static helpers on hand-built views with no ZK execution: unique naming, building
 * query strings, finding referenced values, walking properties, processing views in bulk under
 * their locks, picking and grouping required inputs, and making export copies of HTML and files.
 * The private helpers at the end build views from SelectorFunctions whose properties are keyed by
 * name, so each test assembles exactly the function tree it needs. processAllFunctions swaps App's
 * view store and restores it afterwards; the other tests share nothing beyond the temp directory.
 */
package com.sl.surveyor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.impl.SelectorFunction;
import com.sl.surveyor.functions.impl.SelectorFunctionDef;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.publisher.repgen.SurveyorInstanceReportGenerator;
import com.sl.surveyor.report.ViewBody;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.servlets.ServletUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zkoss.zul.Window;

/** The static helpers of UIUtils, run without a ZK execution. */
class UIUtilsTest
{
	@TempDir
	File dir;

	@Test
	void uniqueNames()
	{
		// the job: a pasted tree node gets a free name among its siblings
		Metric root = new Metric("root");
		new Metric("cpu", root);
		new Metric("cpu (2)", root);
		// cpu and cpu (2) are taken among the siblings, so the next free name is cpu (3); a name
		// no sibling has comes back as it is.
		assertEquals("cpu (3)", root.getUniqueChildName("cpu"));
		assertEquals("mem", root.getUniqueChildName("mem"));

		// The null entry shows that nulls in the set do not break the lookup.
		Set<String> existing = new HashSet<String>(Arrays.asList(null, "abcde"));
		assertEquals("abc", UIUtils.getUniqueName("abc", existing, 10));
		// With nothing taken, the name is only cut to the maximum: abcdefgh becomes abcde.
		assertEquals("abcde", UIUtils.getUniqueName("abcdefgh", Collections.<String>emptySet(), 5));
		// abcde is taken, so a suffix is added and the base is shortened to make room: ' (2)'
		// takes 4 characters, leaving 1 of the 5 for the base, hence 'a (2)'.
		assertEquals("a (2)", UIUtils.getUniqueName("abcdefgh", existing, 5), "the suffix fits in the length");
	}

	@Test
	void inputStringsAreTheInverseOfTheQueryStringParser()
	{
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("a b", "x&y=z");
		params.put("list", new String[] { "one", "two" });
		params.put("set", Arrays.asList("3", "4"));
		params.put("empty", null);
		params.put("name", "Zürich");
		// Keys and values are encoded: the space in 'a b' must not appear as is, and the & and =
		// inside a value must not split it.
		String qs = UIUtils.buildInputStringFromParams(params);
		assertFalse(qs.contains(" "));
		Map<String, Object> back = ServletUtils.convertQueryStringToMap(qs);
		// The parser keeps the LinkedHashMap's key order; arrays and lists come back comma-joined,
		// null as an empty string and non-ASCII text unchanged.
		assertEquals(Arrays.asList("a b", "list", "set", "empty", "name"), new ArrayList<String>(back.keySet()));
		assertEquals("x&y=z", back.get("a b"));
		assertEquals("one,two", back.get("list"));
		assertEquals("3,4", back.get("set"));
		assertEquals("", back.get("empty"));
		assertEquals("Zürich", back.get("name"));

		// the job: overrides of a report instance replace configured inputs of the same key
		ReportTarget target = new ReportTarget();
		target.setInputs("system=web1&interval=Today");
		Map<String, Object> overrides = Collections.<String, Object>singletonMap("interval", "Last 7 Days");
		// getEffectiveInputs merges the overrides into the target's inputs: interval is replaced,
		// system is kept.
		Map<String, Object> effective = ServletUtils.convertQueryStringToMap(
				new SurveyorInstanceReportGenerator(overrides).getEffectiveInputs(target));
		assertEquals("web1", effective.get("system"));
		assertEquals("Last 7 Days", effective.get("interval"));
	}

	@Test
	void referencedObjectsOfAView()
	{
		IntervalDefinition today = new IntervalDefinition("1", "Today", new Date(0), new Date(1000));
		AnGroupImpl g1 = new AnGroupImpl(1, "g1");
		AnGroupImpl g2 = new AnGroupImpl(2, "g2");
		PropertyDef ivl = prop("interval", PropertyDef.TYPE_INTERVAL);
		// ivl has a preset value, groups a pick list of two groups and unset no value; inner holds
		// groups and unset and is the only input of outer, which holds ivl.
		ivl.moveToMode(PropertyMode.PRESET, today);
		PropertyDef groups = prop("group", PropertyDef.TYPE_GROUP);
		PropEnum pe = new PropEnum();
		pe.add("one", g1);
		pe.add("two", g2);
		groups.moveToMode(PropertyMode.PICK_LIST, pe);
		PropertyDef unset = prop("other-interval", PropertyDef.TYPE_INTERVAL);
		Function inner = function(Collections.<Function>emptyList(), groups, unset);
		Function outer = function(Collections.singletonList(inner), ivl);
		ViewInfo v = view(outer);

		Set<Object> intervals = new HashSet<Object>();
		// With false, findObjects collects values: the one preset interval, and both groups from
		// the pick list.
		UIUtils.findObjects(PropertyDef.TYPE_INTERVAL, v, intervals, false);
		assertEquals(Collections.singleton(today), intervals);
		Set<Object> groupValues = new HashSet<Object>();
		UIUtils.findObjects(PropertyDef.TYPE_GROUP, v, groupValues, false);
		assertEquals(new HashSet<Object>(Arrays.asList(g1, g2)), groupValues);
		Set<PropertyDef> intervalProps = new HashSet<PropertyDef>();
		// With true, it collects the property definitions themselves instead of their values.
		UIUtils.findObjects(PropertyDef.TYPE_INTERVAL, v, intervalProps, true);
		assertEquals(Collections.singleton(ivl), intervalProps, "properties without a value refer to nothing");

		// the walk hands over the function visited first, then its ancestors
		final List<String> paths = new ArrayList<String>();
		// The expected strings put interval at path length 1 on outer, and group and
		// other-interval at length 2 on inner, each path starting with the property's own
		// function; comparing TreeSets ignores the order of visits.
		UIUtils.processView(null, v, new UIUtils.PropertyHandler()
		{
			@Override
			public void handle(ViewCategory vc, ViewInfo view, List<Function> funcPath, PropertyDef pd)
			{
				paths.add(pd.getName() + ":" + funcPath.size() + ":" + (funcPath.get(0) == pd.getFunction()));
			}
		});
		assertEquals(new TreeSet<String>(Arrays.asList("interval:1:true", "group:2:true", "other-interval:2:true")),
				new TreeSet<String>(paths));
	}

	@Test
	void processAllFunctionsSavesChangedViewsReportsFailuresAndReleasesLocks()
	{
		final List<ViewInfo> saved = new ArrayList<ViewInfo>();
		// App's view store is static state, so the previous one is put back in finally even when
		// an assertion fails.
		ViewStore previous = App.getViews();
		// A store whose updateView only records the view, so the saves can be counted without a
		// database.
		App.setViews(new ViewStore(null)
		{
			@Override
			public void updateView(ViewInfo vi)
			{
				saved.add(vi);
			}
		});
		try
		{
			final Window owner = new Window();
			final ViewInfo changed = view(function(Collections.<Function>emptyList()));
			changed.setId(1);
			final ViewInfo locked = view(function(Collections.<Function>emptyList()));
			locked.setId(2);
			locked.setName("Locked");
			final ViewInfo untouched = view(function(Collections.<Function>emptyList()));
			untouched.setId(3);
			// Three views in one category: the handler reports a change on one, throws on one and
			// leaves the third alone.
			ViewCategory cat = new ViewCategory("c", true);
			cat.add(changed);
			cat.add(locked);
			cat.add(untouched);
			Collection<String> msgs = new TreeSet<String>();

			boolean ret = UIUtils.processAllFunctions(owner, Collections.singleton(cat), new UIUtils.FunctionHandler()
			{
				@Override
				public boolean handle(Window w, ViewCategory vc, ViewInfo v, List<Function> funcPath)
				{
					// Each view's lock is taken by the handler's window; the assertions below
					// require processAllFunctions to release every lock, including the one on the
					// view whose handler threw.
					App.getViews().getLock(v).tryLock(w, "me");
					if (v == locked)
					{
						throw new IllegalStateException("View Locked was locked.");
					}
					// Returning true marks the view as changed; only such views may be saved.
					return v == changed;
				}
			}, msgs);

			// true because a view changed; the exception's message ends up in msgs rather than
			// escaping processAllFunctions.
			assertTrue(ret);
			assertEquals(Collections.singletonList(changed), saved);
			assertEquals(Collections.singleton("View Locked was locked."), msgs);
			for (ViewInfo v : Arrays.asList(changed, locked, untouched))
			{
				assertNull(App.getViews().getLock(v).getOwner(), "the lock of " + v.getId() + " is released");
			}
		}
		finally
		{
			App.setViews(previous);
		}
	}

	@Test
	void requiredPropsLeaveOutWhatTheRunSuppliesAndKeepRelatedOnesTogether()
	{
		// Six user-mode properties sit on the data function, the last named limit; a second
		// function defines a preset variable also named limit with value 5. system lists metric as
		// its dependent, and title gets sort order -1.
		PropertyDef system = prop("system", PropertyDef.TYPE_SYSTEM);
		system.moveToMode(PropertyMode.USER);
		PropertyDef metric = prop("metric", PropertyDef.TYPE_METRIC);
		metric.moveToMode(PropertyMode.USER);
		PropertyDef group = prop("group", PropertyDef.TYPE_GROUP);
		group.moveToMode(PropertyMode.USER);
		system.setDependents("metric");
		PropertyDef user = prop("user", PropertyDef.TYPE_STRING);
		user.moveToMode(PropertyMode.USER);
		PropertyDef title = prop("title", PropertyDef.TYPE_STRING);
		title.moveToMode(PropertyMode.USER);
		title.setSortOrder(-1);
		PropertyDef suppliedVar = prop("limit", PropertyDef.TYPE_INTEGER);
		suppliedVar.moveToMode(PropertyMode.USER);
		PropertyDef var = prop("limit", PropertyDef.TYPE_INTEGER);
		var.setVariable(true);
		var.moveToMode(PropertyMode.PRESET, 5);
		Function data = function(Collections.<Function>emptyList(), metric, group, system, user, title, suppliedVar);
		ViewInfo v = view(data, function(Collections.<Function>emptyList(), var));

		// Of the six candidates, user and the limit property are dropped, limit because the
		// variable of that name supplies it; title comes first by its sort order -1.
		List<PropertyDef> required = UIUtils.getRequiredProps(v, Arrays.asList(metric, group, system, user, title, suppliedVar));
		assertEquals(Arrays.asList(title, metric, group, system), required, "sorted by sort order, the rest as listed");
		// groupRequiredProps moves metric to directly after system, which declares it as a
		// dependent, while title and group keep their places.
		assertEquals(Arrays.asList(title, group, system, metric), UIUtils.groupRequiredProps(Arrays.asList(title, group, metric, system)));
	}

	@Test
	void exportCopies() throws Exception
	{
		assertThrows(Exception.class, () -> UIUtils.createExportHtml(null));
		// Both sections carry scripts, the body's in upper case with an attribute and newlines;
		// the export copy drops them and keeps everything else, including the export property.
		Html out = new Html("r", null, null, "<script>x()</script><title>t</title>", "<p>a</p><SCRIPT type='x'>\ny()\n</SCRIPT><p>b</p>");
		out.setProperty("export", "excel");
		Html export = UIUtils.createExportHtml(out);
		assertEquals("<title>t</title>", export.getHeadSection());
		assertEquals("<p>a</p><p>b</p>", export.getBodySection());
		assertEquals("excel", export.getProperty("export"));
		// A chart image whose file cannot exist (nanoTime makes the name unique) makes the export
		// fail.
		Html expired = new Html("r", null, null, "", "<img src='servlet/DisplayChart?filename=no-such-chart-" + System.nanoTime() + ".png'>");
		Exception e = assertThrows(Exception.class, () -> UIUtils.createExportHtml(expired));
		assertTrue(e.getMessage().contains("generate the report again"));

		File index = new File(dir, "index.html");
		// The default charset is used both to write and to read, so the comparison does not depend
		// on the platform's encoding.
		Files.write(index.toPath(), "<html><script src='a.js'></script><body><img src='image_0.png'></body></html>".getBytes(Charset.defaultCharset()));
		// The copy is written beside the original without the script element; deleteExportFiles
		// then removes the copy but leaves index.html.
		File copy = UIUtils.createExportFile(index);
		assertEquals(dir.getCanonicalFile(), copy.getParentFile().getCanonicalFile());
		assertEquals("<html><body><img src='image_0.png'></body></html>", new String(Files.readAllBytes(copy.toPath()), Charset.defaultCharset()));
		UIUtils.deleteExportFiles(copy);
		assertFalse(copy.exists());
		assertTrue(index.exists());
	}

	private static PropertyDef prop(String name, int type)
	{
		return new PropertyDef(name, type);
	}

	private static Function function(List<Function> inputs, PropertyDef... props)
	{
		// Properties keyed by name in argument order; a repeated name keeps only the last
		// definition.
		Map<String, PropertyDef> map = new LinkedHashMap<String, PropertyDef>();
		for (PropertyDef pd : props)
		{
			map.put(pd.getName(), pd);
		}
		// SelectorFunction over a copy of the inputs, with a default definition.
		return new SelectorFunction(new ArrayList<Function>(inputs), map, new SelectorFunctionDef());
	}

	private static ViewInfo view(Function... functions)
	{
		ViewInfo v = new ViewInfo("v");
		v.setViewBody(new ViewBody(new ArrayList<Function>(Arrays.asList(functions))));
		return v;
	}
}
