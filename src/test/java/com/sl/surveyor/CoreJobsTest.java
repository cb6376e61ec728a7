/*
 * Runs jobs on a started application, with tests in no set order that share one instance and its
 * schedule store. The Groovy engine, a library script compiled to a class, and a stored view whose
 * if runs a Groovy condition all rely on ScriptingFunctionAdapter being usable without an import.
 * Backups are checked to include schedules. Offering schedules are checked to get one target per
 * top-level group, even when synchronised more than once.
 */
package com.sl.surveyor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.functions.impl.ScriptingFunctionInterface;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.libraries.LibrariesFile;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.licensing.ProductEdition;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.publisher.ScheduleCategory;
import com.sl.surveyor.report.store.ImportViewVisitor;
import com.sl.surveyor.report.store.ViewExportImport;
import com.sl.surveyor.report.store.ViewInfo;

/**
 * Jobs of the started program. Groovy: the shared engine, a library script and a stored view whose
 * if has a Groovy condition; scripts extend ScriptingFunctionAdapter without importing it. Backup
 * of the schedules.
 */
class CoreJobsTest
{
	/**
	 * A Groovy class whose evaluate returns an Html whose body is hello followed by the context
	 * value who. It is reused both as a library script and, after escaping, inside view XML.
	 */
	static final String SCRIPT = "class Hello extends ScriptingFunctionAdapter {\n"
			+ "  Data evaluate(Map ctx, com.sl.surveyor.functions.ViewLogger vl) {\n"
			+ "    new Html('hello', null, null, '', 'hello ' + ctx.get('who'))\n  }\n}\n";

	@TempDir
	static Path tmp;

	@BeforeAll
	static void start() throws Exception
	{
		File appHome = TestApp.start(tmp);
	}

	@AfterAll
	static void stop()
	{
		App.shutdown();
	}

	@Test
	void theGroovyEngineEvaluatesAScriptThatUsesTheAutoImports() throws Exception
	{
		// [1, 2, 3].sum() is 6, so the product equals 6 only when the adapter reports exactly one
		// result type.
		assertEquals(6, App.getGroovyEngine().eval("[1, 2, 3].sum() * new ScriptingFunctionAdapter() {"
				+ " Data evaluate(Map c, com.sl.surveyor.functions.ViewLogger l) { null } }.getResultTypes().size()"));
	}

	@Test
	void aLibraryScriptCompilesToAClassThatEvaluates() throws Exception
	{
		LibrariesFile libs = App.getSurveyorLibraries();
		// The library is saved under the root folder, which makes its path /Hello.
		libs.addAndSave("/", new SurveyorLibrary("Hello", SurveyorLibrary.LibraryType.script, "1", "a", "c", "d", SCRIPT));
		SurveyorLibrary entry = libs.getLibraries().getByPath("/Hello");
		Class<? extends ScriptingFunctionInterface> c = libs.getScriptClass(entry);
		HashMap<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("who", "you");
		// The compiled class is made through its no-argument constructor, and evaluate runs with a
		// null logger; with who set to you the body is hello you.
		assertEquals("hello you", ((Html) c.getDeclaredConstructor().newInstance().evaluate(ctx, null)).getBodySection());
		// A script class that does not extend the adapter is rejected with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> libs.getScriptClass(
				new SurveyorLibrary("Bad", SurveyorLibrary.LibraryType.script, "1", "a", "c", "d", "class Bad {}")));
	}

	@Test
	void aStoredViewWithAGroovyConditionRunsTheBranchItSelects() throws Exception
	{
		// Changes the script to report whether 1 is in the picked list, then escapes it for an XML
		// attribute: newlines become &#10;, apostrophes &apos; and < becomes &lt;.
		String code = SCRIPT.replace("'hello", "'it is ' + (1 in ctx.get('picked')) + ', hello").replace("\n", "&#10;")
				.replace("'", "&apos;").replace("<", "&lt;");
		// The condition maps [1, 2] to [2, 4], which contains 4, so the then branch runs. The else
		// branch would answer bye, which tells the two branches apart.
		String xml = "<views><category name=\"G\" enabled=\"true\"><view name=\"If\">\n<if engine-type=\"groovy\""
				+ " condition=\"[1, 2].collect { it * 2 }.contains(4)\"><then><scripting code=\"" + code + "\"/></then>"
				+ "<else><scripting code=\"" + code.replace("hello", "bye") + "\"/></else></if></view></category></views>";
		ViewExportImport importer = new ViewExportImport();
		importer.loadViewCategoriesFromReader(new StringReader(xml), new ImportViewVisitor(App.getViews(), importer, false));
		ViewInfo view = App.getViews().getView("G", "If");
		// The view is loaded before it is submitted.
		App.getViews().loadView(view);
		HashMap<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("who", "there");
		// picked holds 1 and who is there, so the then branch produces "it is true, hello there".
		ctx.put("picked", java.util.List.of(1));
		// The SURVEYOR edition is installed only for this job, and the finally block resets it so
		// other tests run without it.
		TestApp.licensing("installEditionForTests", ProductEdition.SURVEYOR);
		try
		{
			Html html = App.getViewExecutionManager().submitNormalJob(view, ctx, "admin", null, null).getResults();
			assertTrue(html.getBodySection().contains("it is true, hello there"), html.getBodySection());
		}
		finally
		{
			TestApp.licensing("resetForTests");
		}
	}

	@Test
	void aBackupHoldsADailyScheduleForEveryDay() throws Exception
	{
		ScheduleCategory cat = new ScheduleCategory();
		cat.setName("Every day");
		App.getScheduleStore().add(cat);
		ReportSchedule rs = new ReportSchedule();
		rs.setName("Daily");
		rs.setCategory(cat);
		rs.setRunFrequency(ReportSchedule.RunFrequency.daily);
		rs.setRunTime("9:30");
		App.getScheduleStore().add(rs);
		// Builds a full backup package and reads its schedules.xml entry as UTF-8 text.
		String xml = new String(new Backup().unZipFileToMap(new Backup().createBackupFiles()).get("schedules.xml"), "UTF-8");
		assertTrue(xml.contains("name=\"Daily\""), xml);
	}

	@Test
	void everyOfferingScheduleGetsATargetForEachTopLevelGroup() throws Exception
	{
		ScheduleCategory cat = new ScheduleCategory();
		cat.setName("Offering Schedules");
		App.getScheduleStore().add(cat);
		// Adds a single top-level group, so every offering schedule should end with exactly one
		// target.
		App.getGroups().addGroup(null, new AnGroupImpl(null, "Web", ObjectType.SYSTEM));
		ReportSchedule first = offeringSchedule(cat, "First");
		// Synchronising after each new schedule shows that the second run gives Second a target
		// without adding another one to First.
		App.synchronizeOfferingSchedules();
		ReportSchedule second = offeringSchedule(cat, "Second");
		App.synchronizeOfferingSchedules();
		for (ReportSchedule rs : List.of(first, second))
		{
			List<ReportTarget> targets = App.getScheduleStore().getTargets(rs);
			assertEquals(1, targets.size(), rs.getName());
			assertEquals("group=Web", targets.get(0).getInputs());
		}
	}

	/**
	 * Returns the schedule as stored by add, so that the target lookup uses the stored instance.
	 */
	private static ReportSchedule offeringSchedule(ScheduleCategory cat, String name)
	{
		ReportSchedule rs = new ReportSchedule();
		rs.setName(name);
		rs.setCategory(cat);
		rs.setRunFrequency(ReportSchedule.RunFrequency.daily);
		rs.setRunTime("6:00");
		return App.getScheduleStore().add(rs);
	}
}
