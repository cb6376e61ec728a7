/*
 * Runs the preview window's jobs against stored views of the SQL test data. Each view is built
 * from function XML, stored in one shared category and read back and loaded as the window opens
 * it. It is then run through the view execution manager with the window's own context and its copy
 * of the view. start must run first: it boots the app in the temp directory, installs the edition,
 * switches to the SQL test data and creates the category every test stores into. The tests cover
 * forced re-evaluation, the auto-refresh setting, a temporary group, publisher export and PDF/Word
 * export, each checking the output text for sample values or system names.
 */
package com.sl.surveyor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.TestApp;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Text;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.functions.impl.ReportWriterFunction;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.licensing.ProductEdition;
import com.sl.surveyor.licensing.ScheduleAdministrationPolicy;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.publisher.ScheduleCategory;
import com.sl.surveyor.report.ViewBody;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.servlets.ExportToFormat;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.utils.AsposeUtils;
import com.sl.surveyor.utils.FunctionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The preview's jobs (preview.zul, PreviewWindow) on stored views of the test SQL datasource, behind the licence
 * test hook: the window's own methods where they run without a browser, else the methods its handlers call.
 */
class PreviewJobsTest
{
	/**
	 * Passed as the base address to the PDF reader and to both Word export calls.
	 */
	private static final String BASE = "http://localhost:8080/surveyor/";
	/**
	 * Query for yesterday's /cpu/busy of /system objects; the tests expect both web1 and db1 in
	 * its output, and the force test adds a 9.0 sample that a forced run must then show.
	 */
	private static final String CPU = "<get-object-data object-type='/system' object-metric='/cpu/busy' interval='Yesterday'/>";

	@TempDir
	static Path tmp;
	/**
	 * The one category every test stores its views in; each test uses its own view name.
	 */
	static ViewCategory vc;

	@BeforeAll
	static void start() throws Exception
	{
		// Starts the app in the class temp directory before anything reads App's stores.
		TestApp.start(tmp);
		// Installs the SURVEYOR edition through the licence test hook, so the licensed paths used
		// below can run.
		TestApp.licensing("installEditionForTests", ProductEdition.SURVEYOR);
		// Switches the data to the SQL test data; the force test writes a row into the in-memory
		// Derby database testdata and expects the next forced run to show it.
		TestApp.useSqlTestData(tmp);
		vc = App.getViews().createCategory("Preview");
	}

	@AfterAll
	static void stop() throws Exception
	{
		TestApp.stop();
	}

	/** The view as the preview opens it: read back from the store and loaded (setView). */
	private static ViewInfo stored(String name, String xml) throws Exception
	{
		ViewInfo v = new ViewInfo(name);
		v.setViewBody(new ViewBody(new ArrayList<Function>(List.of(FunctionUtils.getOuterFunction(xml)))));
		// create stores v in vc and gives it the id that the read-back needs, so the returned
		// object is the store's copy after loadView, not v.
		App.getViews().create(v, vc);
		ViewInfo live = App.getViews().getViewWithCategory(v.getId());
		App.getViews().loadView(live);
		return live;
	}

	/** The inputs the window asks for (rebuildInputs), by name. */
	private static PropertyDef input(ViewInfo view, String name)
	{
		// Runtime props are computed with no values supplied, then narrowed to the ones the window
		// would ask for; the first with the given name wins, and if none matches the test fails
		// naming the input.
		for (PropertyDef pd : UIUtils.getRequiredProps(view, FunctionUtils.getRuntimeProps(view, new HashMap<String, Object>())))
			if (pd.getName().equals(name))
				return pd;
		throw new AssertionError("no input " + name);
	}

	/** generateClicked: the window's context and copy of the view submitted, and the output waited for. */
	private static Html generate(PreviewWindow w, ViewInfo live) throws Exception
	{
		// The context comes from the window, so entries a test put into w.evalContext (force-eval,
		// a group, an interval) are expected to reach the run through it.
		Map<String, Object> ctx = w.prepareViewExecutionContext();
		ctx.put("baseDate", new Date());
		// Runs as admin on the window's copy of the view and waits at most 60 seconds for the
		// Html.
		return App.getViewExecutionManager().submitNormalJob(w.copyContentFrom(live), ctx, "admin", null, new ViewLogger())
				.getResults(60, TimeUnit.SECONDS);
	}

	/** forceClicked: generateClicked with force-eval in the window's context, after the data changed. */
	@Test
	void forceRegeneratesAStoredViewWithoutCachedResults() throws Exception
	{
		ViewInfo live = stored("Force", CPU);
		PreviewWindow w = new PreviewWindow();
		// This run happens before the 9.0 row exists, so it must not show it, and any result kept
		// from it would lack the row.
		assertFalse(generate(w, live).getBodySection().contains("<td>9.0</td>"));
		try (Connection c = DriverManager.getConnection("jdbc:derby:memory:testdata");
				PreparedStatement ins = c.prepareStatement("INSERT INTO samples VALUES ('db1', ?, 9.0)"))
		{
			// 14 * 3600000 ms = 50,400,000 ms, i.e. 14 hours after TestApp.yesterday(); the final
			// assertion needs this time to fall within the Yesterday interval the query reads.
			ins.setTimestamp(1, new Timestamp(TestApp.yesterday().getTimeInMillis() + 14 * 3600000L));
			ins.execute();
		}
		// Set on the same window between the two runs, so the second run evaluates the view again
		// and picks up the new row instead of repeating the first output.
		w.evalContext.put("force-eval", Boolean.TRUE);
		String page = generate(w, live).getBodySection();
		assertTrue(page.contains("<td>9.0</td>"), page);
	}

	/** generateClicked reads the report writer's auto-refresh-seconds and arms the refresh timer with it. */
	@Test
	void autoRefreshTakesItsPeriodFromTheReportWriter() throws Exception
	{
		ViewInfo live = stored("Refresh", "<report auto-refresh-seconds='30'>" + CPU + "</report>");
		PreviewWindow w = new PreviewWindow();
		// Collects the functions under each input of the window's copy into one set, so the report
		// writer is found among them.
		Set<Function> all = new HashSet<Function>();
		for (Function f : w.copyContentFrom(live).getInputs())
			FunctionUtils.getAllFunctions(f, all);
		Integer seconds = null;
		// Only a ReportWriterFunction's explicitly set auto-refresh-seconds counts; the XML's '30'
		// comes back as the Integer 30, and if several matched the last one seen would win.
		for (Function f : all)
			if (f instanceof ReportWriterFunction)
				for (PropertyDef pd : f.getProperties().values())
					if (pd.isSet() && pd.getName().contentEquals("auto-refresh-seconds"))
						seconds = (Integer) pd.getPropertyValue();
		assertEquals(30, seconds);
		// autoRefreshTimerEvent regenerates only after a run that gave output
		assertNotNull(generate(w, live));
	}

	/** A temporary group made with static_group.zul ("New ...") and selected for the view's group input. */
	@Test
	void aTemporaryGroupLimitsTheRunToItsMembers() throws Exception
	{
		ViewInfo live = stored("Temporary", "<get-group-data group='prompt:' metric='/cpu/busy' object-type='/system' interval='Yesterday'/>");
		// An in-memory group of systems that holds only the object named web1 among those admin is
		// permitted to see.
		AnGroup group = new AnGroupImpl(-2, "Mine", ObjectType.SYSTEM);
		for (AnObject o : ZKUtils.getPermittedObjects("admin", ObjectType.SYSTEM))
			if (o.getName().equals("web1"))
				group.addChild(o);
		PreviewWindow w = new PreviewWindow();
		// The id of the view's group prompt is the key under which the group goes into both of the
		// window's maps.
		String id = input(live, "group").getId();
		w.evalContext.put(id, group);
		w.userInputs.put(id, group);
		String page = generate(w, live).getBodySection();
		// web1's samples only, not db1's (5.0, 7.0)
		assertTrue(page.contains("<td>20.0</td>") && !page.contains("<td>5.0</td>"), page);
	}

	/**
	 * Export to Publisher: the preview's inputs (exportToPublisher) become an instance of the chosen schedule
	 * (CreateScheduleForViewWindow: the target from the export settings, onClick$createB), which the publisher runs.
	 */
	@Test
	void exportToPublisherAddsAnInstanceWithThePreviewInputs() throws Exception
	{
		ViewInfo live = stored("Published", "<get-object-data object-type='/system' object-metric='/cpu/busy' interval='prompt:'/>");
		PreviewWindow w = new PreviewWindow();
		// Fills the interval prompt with the Yesterday interval, so the exported inputs carry a
		// value for it.
		w.evalContext.put(input(live, "interval").getId(), App.getIntervals().getInterval("yesterday"));
		// The inputs are serialised from the window's copy and context; the string must stay
		// within 1024 characters.
		String inputs = UIUtils.getPublisherExportParams(w.copyContentFrom(live), w.prepareViewExecutionContext());
		assertTrue(inputs.length() <= 1024, inputs);

		// A schedule category and a daily schedule for the stored view are created directly in the
		// store; the target below is attached to this schedule by its id.
		ScheduleCategory sc = new ScheduleCategory();
		sc.setName("Preview");
		App.getScheduleStore().add(sc);
		ReportSchedule rs = new ReportSchedule();
		rs.setName("Published");
		rs.setCategory(sc);
		rs.setViewId(live.getId());
		rs.setRunFrequency(ReportSchedule.RunFrequency.daily);
		rs.setRunTime("6:00");
		App.getScheduleStore().add(rs);

		// The export target is a category/schedule path; the report later lands under the same
		// Preview/Published folder of the publisher reports directory.
		App.getConfig().setPropValue("publisher.export.target", "Preview/Published");
		ReportTarget target = new ReportTarget(App.getConfig().getPublisherExportTarget());
		target.setInputs(inputs);
		target.setRepOption(ReportTarget.ReportOption.getEnum(App.getConfig().getPublisherExportDeliveryOption()));
		target.setFormat(ReportTarget.Format.valueOf(App.getConfig().getPublisherExportReportFormat()));
		target.setFileName(App.getConfig().getPublisherExportFileName());
		// Called before the target is stored, under the edition installed in start.
		ScheduleAdministrationPolicy.requirePublishingMutation();
		target.setScheduleId(rs.getId());
		App.getScheduleStore().add(target);

		// Exactly one target for the schedule, holding the inputs unchanged.
		List<ReportTarget> targets = App.getScheduleStore().getTargets(rs);
		assertEquals(1, targets.size());
		assertEquals(inputs, targets.get(0).getInputs());
		// Runs the schedule now with an empty list; the index.html it writes must name both web1
		// and db1, which the Yesterday interval from the inputs covers.
		rs.generateReport(new ArrayList<>());
		String report = FileUtils.readFileToString(new File(App.getPublisherReportsDir(), "Preview/Published/index.html"), "UTF-8");
		assertTrue(report.contains("web1") && report.contains("db1"), report);
	}

	/** exportPDFClicked and exportOfficeClicked (Word) on the output of a generated view. */
	@Test
	void aGeneratedViewExportsToPdfAndWord() throws Exception
	{
		// Both exports read the export copy of a fresh run, which createExportHtml strips of
		// scripts (see UIUtilsTest.exportCopies).
		Html exportHtml = UIUtils.createExportHtml(generate(new PreviewWindow(), stored("Exported", CPU)));

		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		// Renders the PDF into memory; the text PDFBox extracts from it must contain both system
		// names.
		ServletUtils.buildPDFEngine(exportHtml).render(ExportToFormat.getPDFOutputReader(exportHtml, BASE), pdf);
		try (PDDocument doc = PDDocument.load(pdf.toByteArray()))
		{
			String text = new PDFTextStripper().getText(doc);
			assertTrue(text.contains("web1") && text.contains("db1"), text);
		}

		// Word takes two steps: the office HTML built from a copy of the export Html, then the
		// Aspose conversion to .docx bytes, which POI reads back.
		Text content = ExportToFormat.getOfficeOutput(new Html(exportHtml), BASE);
		try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(AsposeUtils.convertHTMLToWord(content, BASE)));
				XWPFWordExtractor words = new XWPFWordExtractor(doc))
		{
			assertTrue(words.getText().contains("web1") && words.getText().contains("db1"), words.getText());
		}
	}
}
