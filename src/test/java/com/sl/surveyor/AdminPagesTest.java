/*
 * Starts one application for the whole class in a copied home, with SQL test data and the SURVEYOR
 * edition installed, then runs one administration page's job per test. The jobs are the read-only
 * internal datasource, log-level reload, package import and its license gate, a model-load burst
 * over the message broker, SMTP settings with a failed email resent or discarded, job
 * cancellation, the encrypted broker password, the data layer's request history, and spreadsheets.
 * All tests share the running App and its files, so settings stored by one test remain for the
 * others. waitFor polls work that finishes on other threads.
 */
package com.sl.surveyor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipOutputStream;

import jakarta.jms.JMSException;
import jakarta.jms.TextMessage;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Textbox;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.email.EmailServer;
import com.sl.surveyor.email.EmailUtils;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.importer.PackageImporter;
import com.sl.surveyor.libraries.LibrariesFile;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.licensing.LicenseCapabilityException;
import com.sl.surveyor.licensing.ProductEdition;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.pdr.MQClient;
import com.sl.surveyor.pdr.RemoteClient;
import com.sl.surveyor.publisher.EmailRecord;
import com.sl.surveyor.publisher.FailedEmailFiles;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.report.ViewBody;
import com.sl.surveyor.report.ViewExecution;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.servlets.Startup;
import com.sl.surveyor.ui.ImportPackageWindow;
import com.sl.surveyor.ui.ModelLoadWindow;
import com.sl.surveyor.ui.spreadsheet.SheetBook;
import com.sl.surveyor.ui.spreadsheet.SheetEditor;
import com.sl.surveyor.ui.spreadsheet.SpreadsheetUtils;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.Licensing;
import com.sl.util.Pair;

/**
 * The jobs of the desktop's administration pages, through the code the pages call, on a started
 * application with an on-disk internal database and a licensed edition.
 */
class AdminPagesTest
{
	/**
	 * Static so that the BeforeAll method and every test share one directory for the whole class.
	 */
	@TempDir
	static Path tmp;
	static File appHome;

	@BeforeAll
	static void start() throws Exception
	{
		// The home is copied, so the tests write only to their own copy.
		appHome = TestApp.copyAppHome(tmp, "home");
		TestApp.start(appHome);
		TestApp.useSqlTestData(tmp);
		// With the edition installed, license-gated actions pass; the import test removes it
		// briefly and restores it.
		TestApp.licensing("installEditionForTests", ProductEdition.SURVEYOR);
	}

	@AfterAll
	static void stop() throws Exception
	{
		TestApp.stop();
	}

	/**
	 * Polls up to 100 times, 100 ms apart (about 10 seconds), then asserts once more, so a timeout
	 * fails the test instead of letting it continue.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 100 && !condition.call(); i++)
			Thread.sleep(100);
		assertTrue(condition.call());
	}

	@Test
	void theInternalQueryDataSourceReadsButRefusesWrites() throws Exception
	{
		try (Connection c = App.getInternalReadOnlyDataSource().getConnection(); Statement st = c.createStatement())
		{
			// COUNT(*) always returns one row, so next() being true just proves that reading
			// works.
			assertTrue(st.executeQuery("SELECT COUNT(*) FROM APP.GROUPS").next());
			// A write through the same connection must fail with SQLException.
			assertThrows(SQLException.class, () -> st.executeUpdate("DELETE FROM APP.GROUPS"));
		}
	}

	@Test
	void logLevelsOfTheLevelsFileApplyAtRunTime() throws Exception
	{
		File levels = new File(appHome, "classes/log-levels.properties");
		// One logger gets DEBUG, the other the <inherited> entry.
		Files.write(levels.toPath(), "com.sl.test.a=DEBUG\ncom.sl.test.b=<inherited>\n".getBytes(StandardCharsets.UTF_8));
		// ERROR is set first so that clearing it to null by the levels file can be seen.
		Logger.getLogger("com.sl.test.b").setLevel(Level.ERROR);
		Startup.loadLogLevels(levels.getPath());
		assertEquals(Level.DEBUG, Logger.getLogger("com.sl.test.a").getLevel());
		// A null level means the logger takes its level from its parent.
		assertNull(Logger.getLogger("com.sl.test.b").getLevel());
	}

	/** ImportPackageWindow: showPackage's reads, the VIEW_IMPORT gate of onClick$okB, then its import. */
	@Test
	void aPackageImportsItsIntervalsLibrariesGroupsViewsAndSchedules() throws Exception
	{
		LibrariesFile libs = App.getSurveyorLibraries();
		// The library is saved so makeExportString can export it, then removed again before the
		// import, which must create it anew.
		SurveyorLibrary tool = libs.addAndSave("/", new SurveyorLibrary("pkgtool", SurveyorLibrary.LibraryType.script, "1",
				"admin", null, null, "// tool"));
		// Map.of has no fixed order, so the zip entries come in any order; the importer finds them
		// by name.
		Map<String, String> entries = Map.of("version.properties", "package-name=Test\n",
				"user.properties", "interval.pkg.name=Package Day\ninterval.pkg.start.unit=DAY\ninterval.pkg.start.offset=-1\n"
						+ "interval.pkg.start.align=true\ninterval.pkg.end.unit=DAY\ninterval.pkg.end.offset=0\ninterval.pkg.end.align=true\n",
				"libraries.xml", libs.makeExportString(Set.of(tool)),
				"groups.xml", "<groups><group name='PkgWeb' member-type='/system'><member type='/system' name='a'/></group></groups>",
				"all_views.xml", "<views><category name='Pkg' enabled='true'><view name='Weekly'/></category></views>",
				"schedules.xml", "<schedules><schedule name='Nightly' title='Nightly' category='Pkg' run-time='9:30' "
						+ "persist='4' surveyor-category='Pkg' surveyor-view='Weekly'/></schedules>");
		libs.removeAndSave("/pkgtool");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the zip writes its end records before the bytes are copied out.
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			for (Map.Entry<String, String> e : entries.entrySet())
				com.sl.surveyor.utils.FileUtils.addZipEntry(zip, e.getKey(), e.getValue().getBytes(StandardCharsets.UTF_8));
		}
		File pkg = tmp.resolve("test.pkg").toFile();
		Files.write(pkg.toPath(), bytes.toByteArray());
		Map<String, byte[]> files = PackageImporter.loadPackage(pkg);
		PackageImporter.PackageInfo info = PackageImporter.getPackageInfo(files);
		// The package must be accepted for this application's version before anything is imported.
		PackageImporter.validateAgainstThisVersion(info);
		assertEquals("Test", info.packageName);
		assertEquals(1, PackageImporter.getItemCount(files, "schedules.xml"));

		// Licensing is reset so onClick$okB reaches the license gate; finally restores the license
		// and edition even if the assertion fails, so later steps and tests stay licensed.
		TestApp.licensing("resetForTests");
		try
		{
			assertThrows(LicenseCapabilityException.class, () -> new ImportPackageWindow().onClick$okB(null));
		}
		finally
		{
			Licensing.init(new File(appHome, "license.key"), "Surveyor", new Date());
			TestApp.licensing("installEditionForTests", ProductEdition.SURVEYOR);
		}

		// Every message returned by the import is checked, and a failure shows the error's text.
		for (EventMessage m : PackageImporter.importPackageForUser(files, false, true, true, true, true, true))
			assertNotEquals(EventMessage.Type.ERROR, m.getType(), m.getMessage());
		assertNotNull(App.getIntervals().getIntervalByName("Package Day"));
		assertEquals("// tool", libs.getLibraries().getByPath("/pkgtool").getCode());
		assertEquals("a", App.getGroups().getGroupByName("PkgWeb").getChildren().iterator().next().getName());
		ViewInfo weekly = App.getViews().getView("Pkg", "Weekly");
		// get() fails the test if no schedule named Nightly was imported.
		ReportSchedule nightly = App.getScheduleStore().getAll().stream().filter(rs -> rs.getName().equals("Nightly")).findFirst().get();
		// The imported schedule points at the id of the imported view, so the import linked it by
		// category and view name.
		assertEquals(weekly.getId(), nightly.getViewId());
		assertTrue(nightly.isEnabled());
	}

	/** ModelLoadWindow's Start (MODEL_EXPORT) in burst mode: the systems over Yesterday, cycled up to the burst size. */
	@Test
	void modelLoadSendsABurstOfModelInputRequestsForTheSystems() throws Exception
	{
		String url = "vm://modelload?broker.persistent=false&broker.useJmx=false";
		// The broker URL is stored in Config, so the window and the client built below use the
		// same broker.
		App.getConfig().setPropValue("messaging.broker.url", url);
		MQClient service = new MQClient(url, "surveyor", null);
		BlockingQueue<String> sent = new LinkedBlockingQueue<String>();
		service.connect(null);
		// Messages arrive on the listener's thread; the blocking queue passes their text to the
		// test thread.
		service.addQueueListener("data-request-q", null, m -> {
			try
			{
				sent.add(((TextMessage) m).getText());
			}
			catch (JMSException e)
			{
				// The checked JMSException is wrapped because the listener lambda cannot throw it.
				throw new RuntimeException(e);
			}
		});
		ModelLoadWindow w = new ModelLoadWindow();
		try
		{
			// The window's remoteClient and burstIB fields are set by reflection because the
			// window is not built from its page; the burst size is 4.
			for (Object[] f : new Object[][] { { "remoteClient", new RemoteClient() }, { "burstIB", new Intbox(4) } })
			{
				Field field = ModelLoadWindow.class.getDeclaredField((String) f[0]);
				field.setAccessible(true);
				field.set(w, f[1]);
			}
			w.onClick$startB(null);
			// The expected interval is built from the same stored definition, so its start and end
			// must match the requests.
			Interval yesterday = App.getIntervals().getIntervalByName("Yesterday").buildInterval(null);
			List<String> systems = new ArrayList<String>();
			for (int i = 0; i < 4; i++)
			{
				// Each poll waits up to 10 seconds; a message that never arrives makes the test
				// fail.
				JSONObject request = (JSONObject) new JSONParser().parse(sent.poll(10, TimeUnit.SECONDS));
				assertEquals("get-model-input", request.get("request"));
				JSONObject params = (JSONObject) request.get("requestParams");
				systems.add((String) params.get("system"));
				JSONObject interval = (JSONObject) params.get("interval");
				assertEquals(yesterday.getStart().getTime(), interval.get("start"));
				assertEquals(yesterday.getEnd().getTime(), interval.get("end"));
			}
			// Sorted because arrival order is not fixed; two systems cycled up to a burst of 4
			// give each system twice.
			Collections.sort(systems);
			assertEquals(List.of("db1", "db1", "web1", "web1"), systems);
			assertNull(sent.poll(500, TimeUnit.MILLISECONDS), "a burst sends its size and stops");
		}
		finally
		{
			// Cleanup and disconnect run in finally, so the window and client are released even
			// when an assertion fails.
			w.cleanup();
			service.disconnect();
		}
	}

	@Test
	void smtpSettingsAreStoredAndAFailedEmailIsResentOrDiscarded() throws Exception
	{
		// Settings with a user name and password are stored; the file is then read directly to see
		// the stored form, and a new Config to see the password read back.
		App.getConfig().setSmtpServer(new EmailServer("localhost", 3025, "mailer", "secret", "s@localhost", false, false, true));
		Properties stored = new Properties();
		stored.load(Files.newInputStream(new File(appHome, "user.properties").toPath()));
		assertTrue(stored.getProperty("mail.server.password").startsWith("ENC:"));
		EmailServer read = new Config(new File(appHome, "application.properties"), new File(appHome, "user.properties")).getSmtpServer();
		assertEquals("localhost:3025", "" + read.getHost() + ":" + read.getPort());
		assertEquals("secret", read.getPassword());

		// A server entry without credentials on a port where nothing listens yet, so the first
		// send fails and is kept as a record.
		EmailServer server = new EmailServer("localhost", 3025, null, null, "s@localhost", false, false, true);
		App.getConfig().setSmtpServer(server);
		EmailRecord failed = fail(server, "first");
		// The mail server is started only after the failure has been recorded, on the port the
		// settings name.
		GreenMail mail = new GreenMail(ServerSetup.SMTP.port(3025));
		mail.start();
		try
		{
			// Resubmitting the record must both deliver the message and remove the record from the
			// store.
			App.getEmailer().submit(failed);
			waitFor(() -> mail.getReceivedMessages().length == 1 && App.getEmailStore().getAllRecords().isEmpty());
			assertEquals("first", mail.getReceivedMessages()[0].getSubject());
		}
		finally
		{
			// Stopping the mail server frees the port whatever happened above.
			mail.stop();
		}

		// The second failed message is discarded instead: its record leaves the store and its file
		// is deleted.
		EmailRecord discarded = fail(server, "second");
		App.getEmailStore().remove(discarded);
		assertTrue(FailedEmailFiles.delete(discarded.getFileName()));
		assertTrue(App.getEmailStore().getAllRecords().isEmpty());
	}

	/** Sends a message while no SMTP server listens and returns the failed record the emailer keeps. */
	private static EmailRecord fail(EmailServer server, String subject) throws Exception
	{
		// A send while nothing listens on the port; the wait expects exactly one stored record, so
		// the store must be empty beforehand.
		MimeMessage m = EmailUtils.buildMimeMessage(server, Collections.singletonList("r@localhost"));
		m.setSubject(subject);
		m.setText("text");
		App.getEmailer().submit(m, "r@localhost", "Cat", "Schedule");
		waitFor(() -> App.getEmailStore().getAllRecords().size() == 1);
		return App.getEmailStore().getAllRecords().iterator().next();
	}

	@Test
	void aRunningJobIsListedAndCancelled() throws Exception
	{
		ViewInfo view = new ViewInfo("Slow");
		// The scripting function sleeps for 60 seconds, which keeps the job running long enough to
		// be listed and cancelled.
		Function f = FunctionUtils.getOuterFunction("<scripting code='Thread.sleep(60000)'/>");
		view.setViewBody(new ViewBody(new java.util.ArrayList<Function>(Collections.singletonList(f))));
		ViewExecution ve = App.getViewExecutionManager().submitNormalJob(view, new HashMap<String, Object>(), "admin", null, null);
		assertTrue(App.getViewExecutionManager().getCurrentExecutions().contains(ve));
		assertTrue(ve.cancel());
		assertTrue(ve.isCancelled());
		// The job leaves the list of current executions some time after the cancel, hence the
		// wait.
		waitFor(() -> !App.getViewExecutionManager().getCurrentExecutions().contains(ve));
	}

	/** data_service.zul stores the broker password through App.encryptPassword; the messaging client reads it back. */
	@Test
	void theDataServicePageStoresTheBrokerPasswordEncrypted() throws Exception
	{
		// The value is encrypted before it is stored, the same way the page stores it.
		App.getConfig().setPropValue("messaging.broker.password", App.encryptPassword("broker secret"));
		Properties stored = new Properties();
		stored.load(Files.newInputStream(new File(appHome, "user.properties").toPath()));
		assertTrue(stored.getProperty("messaging.broker.password").startsWith("ENC:"));
		// The getter returns the decrypted text, which matches the plain password.
		assertEquals("broker secret", new Config(new File(appHome, "application.properties"),
				new File(appHome, "user.properties")).getMessagingBrokerPassword());
	}

	/** remote_data.zul (local): the online datasources and the data layer's request history, oldest first. */
	@Test
	void theDataLayerPageListsItsDatasourcesAndRequests() throws Exception
	{
		DataLayer dl = App.getData();
		// Datasources come online on their own thread, so the test waits until the system web1 is
		// known.
		waitFor(() -> dl.getObject(ObjectType.SYSTEM, "web1") != null);
		// The request covers one day, from yesterday to a day later.
		Calendar from = TestApp.yesterday();
		Calendar to = TestApp.yesterday();
		to.add(Calendar.DATE, 1);
		dl.getData(dl.getObject(ObjectType.SYSTEM, "web1"), new Interval(from.getTime(), to.getTime()),
				dl.getMetrics(ObjectType.SYSTEM).getByPath("/cpu/busy"), new HashMap<String, Object>());
		assertEquals(1, dl.getOnlineDatasourceCount());
		List<Pair<EventMessage, EventMessage>> history = dl.getRequestHistory();
		// Each history pair is joined as request text, then " -> ", then response text, which the
		// matches below test.
		List<String> lines = history.stream().map(h -> h.getFirst().getMessage() + " -> " + h.getSecond().getMessage()).toList();
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("get-data web1 /cpu/busy") && l.contains(" -> 2 values")), lines.toString());
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("derby: /cpu/busy -> SELECT")), "the datasource's SQL is listed too");
		// The request times never go backwards, so the history is oldest first.
		for (int i = 1; i < history.size(); i++)
			assertFalse(history.get(i).getFirst().getTime().before(history.get(i - 1).getFirst().getTime()));
	}

	/**
	 * manage_spreadsheets.zul: Create saves a new workbook of the chosen type at a path of the library, lists it under
	 * that path and opens it there; a path leading out of the library is the library folder, which Create refuses.
	 */
	@Test
	void aSpreadsheetIsCreatedUnderItsLibraryPath() throws Exception
	{
		// getFile maps a path of the library to a file under its top folder; the same file maps
		// back to the path below.
		File f = SpreadsheetUtils.getFile("Capacity/plan.xlsx");
		((SheetBook) SpreadsheetUtils.createNew("single-object").getBook()).save(f);
		assertEquals("Capacity/plan.xlsx", SpreadsheetUtils.toPath(f));
		Sheet sheet = SheetBook.open("Capacity/plan.xlsx").getWorkbook().getSheetAt(0);
		assertEquals("Time", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("Metric 1", sheet.getRow(0).getCell(1).getStringCellValue());
		// A path leading out of the library maps to the library folder itself.
		assertEquals(SpreadsheetUtils.getTopDir(), SpreadsheetUtils.getFile("../outside.xlsx"));
	}

	/** The spreadsheet editor: a number typed over a formula cell replaces the formula. */
	@Test
	void aNumberTypedOverAFormulaCellReplacesTheFormula() throws Exception
	{
		XSSFWorkbook wb = new XSSFWorkbook();
		Row row = wb.createSheet().createRow(0);
		row.createCell(0).setCellValue(2);
		row.createCell(1).setCellFormula("A1*2");
		SheetEditor editor = new SheetEditor(new SheetBook("f.xlsx", wb));
		((Textbox) editor.getRows().getChildren().get(0).getChildren().get(1)).setValue("7");
		// Setting the box's value changes only the editor; applyEdits writes it into the workbook.
		editor.applyEdits();
		Cell cell = wb.getSheetAt(0).getRow(0).getCell(1);
		// A numeric cell type shows that the formula was replaced, not just its cached value.
		assertEquals(CellType.NUMERIC, cell.getCellType());
		assertEquals(7.0, cell.getNumericCellValue());
	}
}
