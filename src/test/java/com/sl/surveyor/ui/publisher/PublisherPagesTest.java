/*
 * Exercises the publisher pages' work without a browser by calling the methods the pages call. It
 * covers the schedule and instance editors' validation, export and import, Run Now with mail,
 * re-runs, category and schedule actions, the History tab's archive policy and failed e-mails. All
 * tests share one application started once with the SURVEYOR edition, one schedule store and one
 * view over the SQL test data. Each test makes its own category and schedule names so stored rows
 * do not collide. Tests that switch the edition restore SURVEYOR in a finally block, because later
 * tests rely on it.
 */
package com.sl.surveyor.ui.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.TestApp;

import com.sl.surveyor.App;
import com.sl.surveyor.licensing.ArchivedReportAccessPolicy;
import com.sl.surveyor.licensing.ProductEdition;
import com.sl.surveyor.publisher.EmailRecord;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.publisher.ScheduleCategory;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.report.ViewBody;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.UnlicensedException;

import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEvent;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportEventInstanceStatus;
import com.sl.surveyor.publisher.repgen.SurveyorInstanceReportGenerator;
import com.sl.surveyor.publisher.repgen.SurveyorRerunReportGenerator;
import com.sl.surveyor.publisher.ScheduleExportImport;
import com.sl.util.Pair;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zkoss.zul.Iframe;

/**
 * The jobs of the publisher pages, through the code the pages call, on a started application with
 * a licensed edition.
 */
class PublisherPagesTest
{
	@TempDir
	static Path tmp;
	/**
	 * The application's schedule store, shared by every test and the helpers below.
	 */
	static ScheduleStore ss;
	/**
	 * The one stored view that every schedule made by the schedule helper points at.
	 */
	static ViewInfo view;

	@BeforeAll
	static void start() throws Exception
	{
		// The application must be started before the edition is installed and the stores are read.
		File appHome = TestApp.start(tmp);
		TestApp.licensing("installEditionForTests", ProductEdition.SURVEYOR);
		ss = App.getScheduleStore();
		ViewCategory vc = App.getViews().createCategory("Sales Views");
		view = new ViewInfo("Sales");
		// Test data is loaded before the view body is set, so the view's function reads rows that
		// exist.
		TestApp.useSqlTestData(tmp);
		// The view body is one outer function parsed from XML, put in a mutable list for the
		// ViewBody constructor.
		view.setViewBody(new ViewBody(new ArrayList<Function>(List.of(FunctionUtils.getOuterFunction(
				"<get-object-data object-type='/system' object-metric='/cpu/busy' interval='Yesterday'/>")))));
		// Storing the view gives it the id that schedule() copies into each schedule.
		App.getViews().create(view, vc);
	}

	@AfterAll
	static void stop() throws Exception
	{
		TestApp.stop();
	}

	/**
	 * Returns the stored category of that name, creating and storing it on first use, so repeated
	 * calls with one name share one category.
	 */
	private static ScheduleCategory category(String name)
	{
		ScheduleCategory c = ss.getCategory(name);
		if (c == null)
		{
			c = new ScheduleCategory();
			c.setName(name);
			ss.add(c);
		}
		return c;
	}

	/** A schedule as manage_schedule.zul builds it, of the view of the test datasource. */
	private static ReportSchedule schedule(String category, String name)
	{
		// The cron expression and next run time are not set here; the assertions after ss.add read
		// them from the stored schedule.
		ReportSchedule rs = new ReportSchedule();
		rs.setName(name);
		rs.setCategory(category(category));
		rs.setViewId(view.getId());
		rs.setRunFrequency(ReportSchedule.RunFrequency.weekly);
		rs.setRunDay("MON");
		rs.setRunTime("7:15");
		// The title template is checked later only by the "Sales " prefix of the mailed subject.
		rs.setTitleTemplate("Sales !START(yyyy)!");
		return rs;
	}

	/** An instance as manage_schedule_instance.zul builds it. */
	private static ReportTarget target(ReportSchedule rs, String inputs, ReportTarget.Format format)
	{
		// The target is bound to the schedule id, so the schedule must already be stored and carry
		// its id.
		ReportTarget t = new ReportTarget(rs.getId());
		t.setInputs(inputs);
		t.setFormat(format);
		// The file destination is "category/schedule", for example "Weekly/Sales"; the plain
		// destination is given the same value.
		t.setFileDestination(rs.getCategory().getName() + "/" + rs.getName());
		t.setDestination(t.getFileDestination());
		t.setFileName(rs.getName());
		return t;
	}

	@Test
	void aScheduleAndAnInstanceMadeByTheEditorsAreStoredAndReadBack()
	{
		ReportSchedule rs = schedule("Weekly", "Sales");
		// A null result from validate means the editor would accept the schedule.
		assertNull(ManageScheduleWindow.validate(rs, ss));
		ss.add(rs);
		ReportSchedule stored = ss.getSchedule(rs.getId());
		assertEquals("Weekly", stored.getCategory().getName());
		// Weekly on MON at 7:15 is stored as seconds 0, minute 15, hour 7, any day of month, every
		// month, day of week MON.
		assertEquals("0 15 7 ? * MON", stored.getCronExpression());
		assertNotNull(stored.getNextScheduledTime());
		assertEquals(view.getId(), stored.getViewId());

		ReportTarget t = target(stored, "region=north", ReportTarget.Format.pdf);
		// No instance is being edited (null), and the schedule's current targets are checked for
		// duplicate inputs.
		assertNull(ManageScheduleInstanceWindow.validate(t, null, ss.getTargets(stored)));
		ss.add(t);
		List<ReportTarget> targets = ss.getTargets(stored);
		assertEquals(1, targets.size());
		assertEquals("region=north", targets.get(0).getInputs());
		assertEquals(ReportTarget.Format.pdf, targets.get(0).getFormat());
		assertEquals("Weekly/Sales", targets.get(0).getFileDestination());
	}

	@Test
	void theEditorsRefuseWhatCannotBeSaved()
	{
		ReportSchedule rs = schedule("Weekly", "Taken");
		ss.add(rs);
		// A second schedule with the same name in the same category is refused.
		assertTrue(ManageScheduleWindow.validate(schedule("Weekly", "Taken"), ss).contains("already exists"));
		ReportSchedule monthly = schedule("Weekly", "Monthly");
		monthly.setRunFrequency(ReportSchedule.RunFrequency.monthly);
		// A monthly schedule on day 32 is refused, and so is one with no run day at all.
		monthly.setRunDay("32");
		assertTrue(ManageScheduleWindow.validate(monthly, ss).contains("valid schedule"));
		monthly.setRunDay(null);
		assertTrue(ManageScheduleWindow.validate(monthly, ss).contains("valid schedule"));

		// This instance is stored, so the next one is compared against it.
		ReportTarget first = target(rs, "region=north&year=2026", ReportTarget.Format.html);
		ss.add(first);
		List<ReportTarget> targets = ss.getTargets(rs);
		ReportTarget same = target(rs, "year=2026&region=north", ReportTarget.Format.csv);
		// The same parameters in another order count as the same inputs, whatever the format.
		assertEquals(ManageScheduleInstanceWindow.DUPLICATE_INPUTS, ManageScheduleInstanceWindow.validate(same, null, targets));
		// editing an instance does not find itself a duplicate
		assertNull(ManageScheduleInstanceWindow.validate(targets.get(0), targets.get(0), targets));
		// "a=" plus 1025 characters gives 1027 characters, which the instance editor reports as
		// too long.
		char[] longInput = new char[1025];
		Arrays.fill(longInput, 'x');
		same.setInputs("a=" + new String(longInput));
		assertEquals("The combined input string is too long.", ManageScheduleInstanceWindow.validate(same, null, targets));
	}

	/**
	 * manage_schedules_export.zul writes the chosen schedules; manage_schedules_import.zul reads
	 * them back and ManageSchedulesWindow adds each entry, disabled and overwriting on request.
	 */
	@Test
	void exportedSchedulesImportBackDisabledAndOverwriting() throws Exception
	{
		// The schedule and its csv target exist before the export, so both are written to the XML.
		ReportSchedule rs = ss.add(schedule("Exported", "Daily Sales"));
		ss.add(target(rs, "region=east", ReportTarget.Format.csv));
		StringWriter out = new StringWriter();
		new ScheduleExportImport().exportSelectedSchedules(ss, new ArrayList<ReportSchedule>(List.of(rs)), out);

		// The description is changed only after the export, so it shows whether a later import
		// replaced the stored schedule.
		rs.setDescription("changed here");
		ss.update(rs);
		// Without overwrite the existing schedule is left as it is, nothing is counted and the
		// changed description survives.
		assertEquals(0, importSchedules(out.toString(), false, true));
		assertEquals("changed here", ss.getSchedule(rs.getId()).getDescription());

		// With overwrite the entry is added again; the lookup below is by name and category
		// because the import does not keep the original id.
		assertEquals(1, importSchedules(out.toString(), true, true));
		// A probe carrying only name and category is passed to find to fetch the stored schedule.
		ReportSchedule probe = new ReportSchedule(false);
		probe.setName("Daily Sales");
		probe.setCategory(ss.getCategory("Exported"));
		ReportSchedule imported = ss.find(probe);
		assertFalse(imported.isEnabled());
		// The description comes back empty, as it was when exported, which shows the import
		// replaced the changed schedule.
		assertEquals("", imported.getDescription());
		assertEquals(view.getId(), imported.getViewId());
		assertEquals("region=east", ss.getTargets(imported).get(0).getInputs());
	}

	/**
	 * Runs the import the way the import page does and returns how many entries addScheduleEntry
	 * accepted.
	 */
	private static int importSchedules(String xml, boolean overwrite, boolean disabled) throws Exception
	{
		// Maps category name and view name to the view id, so imported schedules can be bound to
		// the view stored in this run.
		Map<List<String>, Integer> views = new HashMap<List<String>, Integer>();
		views.put(Arrays.asList(view.getCategory().getName(), view.getName()), view.getId());
		ScheduleExportImport sei = ScheduleExportImport.forLiveUserAdministration();
		sei.setOverwrite(overwrite);
		List<EventMessage> messages = new ArrayList<EventMessage>();
		int count = 0;
		// Each entry pairs a schedule with its targets and report events.
		for (Map.Entry<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>> e : sei
				.inToObjects(CurrentVersion.getId(), views, new StringReader(xml), messages).entrySet())
		{
			// The enabled flag is set on each schedule before it is added, which is how "import
			// disabled" takes effect.
			e.getKey().setEnabled(!disabled);
			if (sei.addScheduleEntry(e, ss, false, messages))
				count++;
		}
		return count;
	}

	/**
	 * "Run Report Now" (ReportSchedule.generateReport) writes each file instance under the share
	 * and e-mails the e-mail instance through the SMTP settings; "Re-Run Reports" on the History
	 * tab makes a failed instance again.
	 */
	@Test
	void runNowPublishesAndMailsAndAFailedInstanceIsReRun() throws Exception
	{
		// A dynamic port lets the GreenMail SMTP server start without clashing with other
		// listeners.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		try
		{
			// These settings point the application's mail at the GreenMail server for the rest of
			// the run.
			App.getConfig().setPropValue("mail.server.host", "localhost");
			App.getConfig().setPropValue("mail.server.port", String.valueOf(smtp.getSmtp().getPort()));
			App.getConfig().setPropValue("mail.server.from", "publisher@example.com");
			ReportSchedule rs = ss.add(schedule("Run", "Now"));
			// One file instance per format; the differing "format=" inputs keep every instance
			// distinct.
			for (ReportTarget.Format f : ReportTarget.Format.values())
				ss.add(target(rs, "format=" + f, f));
			ReportTarget mail = target(rs, "format=mail", ReportTarget.Format.pdf);
			// Only this instance has the e-mail option; it is sent as PDF to one recipient.
			mail.setRepOption(ReportTarget.ReportOption.email);
			mail.setEmailDestination("ops@example.com");
			ss.add(mail);

			// One run publishes every instance of the schedule, writing files and sending the
			// mail.
			rs.generateReport(new ArrayList<EventMessage>());
			File dir = new File(App.getPublisherReportsDir(), "Run/Now");
			// The html instance writes index.html; the other formats are written under the
			// schedule's name.
			for (String name : List.of("index.html", "Now.pdf", "Now.doc", "Now.csv"))
				assertTrue(new File(dir, name).length() > 0, name);
			String csvText = FileUtils.readFileToString(new File(dir, "Now.csv"), "UTF-8");
			// The csv must contain the hosts from the SQL test data, proving real rows were
			// rendered.
			assertTrue(csvText.contains("web1") && csvText.contains("db1"), csvText);
			// Waits up to 20 seconds for one message.
			assertTrue(smtp.waitForIncomingEmail(20000, 1));
			MimeMessage sent = smtp.getReceivedMessages()[0];
			assertEquals("ops@example.com", sent.getAllRecipients()[0].toString());
			assertTrue(sent.getSubject().startsWith("Sales "), sent.getSubject());

			ReportEventInstance csv = null;
			// The schedule's first report event holds one instance per target, and every instance
			// must have completed.
			for (ReportEventInstance rei : ss.getReportEvents(rs.getId()).get(0).getInstances())
			{
				assertEquals(ReportEventInstanceStatus.completed, rei.getStatus(), rei.getLocation());
				if (rei.getLocation().endsWith(".csv"))
					csv = rei;
			}
			// The csv file is deleted and its instance marked as an error, so only the re-run can
			// bring the file back.
			File csvFile = new File(dir, "Now.csv");
			csvFile.delete();
			csv.setStatus(ReportEventInstanceStatus.error);
			ss.update(csv);
			// The instance is read again from the store and handed to the re-run generator; the
			// re-run must mark it completed and write the file again.
			new SurveyorRerunReportGenerator(List.of(ss.getEventInstance(csv.getId()))).generateReport(null, null);
			assertEquals(ReportEventInstanceStatus.completed, ss.getEventInstance(csv.getId()).getStatus());
			assertTrue(csvFile.length() > 0);
		}
		finally
		{
			smtp.stop();
		}
	}

	/** An html instance whose file destination is "/" publishes at the top of the reports share. */
	@Test
	void anHtmlInstanceWithTheShareRootAsDestinationIsLocatedAtTheReportsIndex()
	{
		ReportSchedule rs = ss.add(schedule("Root", "Dest"));
		// Empty inputs and an html format; the file destination is then overridden to the share
		// root.
		ReportTarget t = target(rs, "", ReportTarget.Format.html);
		t.setFileDestination("/");
		ss.add(t);
		// Instances are generated directly from the stored schedule, without a full run.
		ReportEvent ev = new SurveyorInstanceReportGenerator().generateReportInstances(ss.getSchedule(rs.getId()),
				new ArrayList<EventMessage>());
		// The recorded location is relative: "reports/index.html", not a path under "/".
		assertEquals("reports/index.html", ev.getInstances().get(0).getLocation());
	}

	/**
	 * The category popup: New Category and Rename store it under its name; Run All publishes each of
	 * its schedules; Delete of a schedule with "delete on disk" takes its published files, Delete of
	 * the category without it takes the schedules and keeps theirs.
	 */
	@Test
	void aCategoryIsRenamedRunsAllItsSchedulesAndIsDeletedWithOrWithoutTheFiles() throws Exception
	{
		// Renaming changes the name in place: update reports one row, the old name is no longer
		// found and the id stays the same.
		ScheduleCategory c = category("Quarterly");
		c.setName("Yearly");
		assertEquals(1, ss.update(c));
		assertNull(ss.getCategory("Quarterly"));
		assertEquals(c.getId(), ss.getCategory("Yearly").getId());

		// Two schedules in the renamed category, each with one html instance with empty inputs.
		for (String name : List.of("Costs", "Sales"))
			ss.add(target(ss.add(schedule("Yearly", name)), "", ReportTarget.Format.html));
		// Run All is one generateReport per schedule of the category, here with null for the
		// message list.
		for (ReportSchedule rs : ss.getAllSchedules(c.getId()))
			rs.generateReport(null);
		File costs = new File(App.getPublisherReportsDir(), "Yearly/Costs/index.html");
		File sales = new File(App.getPublisherReportsDir(), "Yearly/Sales/index.html");
		assertTrue(costs.length() > 0 && sales.length() > 0);

		// The first schedule listed is the one expected to be Costs, since Costs' file is checked
		// for removal and Sales is expected to remain.
		ReportSchedule first = ss.getAllSchedules(c.getId()).get(0);
		// The loop walks a copy, so the list the deletes may change is not the one being iterated;
		// true also removes the published files.
		for (ReportEvent re : new ArrayList<ReportEvent>(ss.getReportEvents(first.getId())))
			ss.delete(re, true);
		assertEquals(1, ss.delete(first));
		assertFalse(costs.exists());
		assertEquals("Sales", ss.getAllSchedules(c.getId()).get(0).getName());

		// Deleting the category removes it and its schedules but, without the on-disk option,
		// keeps Sales' published file.
		assertEquals(1, ss.deleteCategory(c.getId()));
		assertNull(ss.getCategory("Yearly"));
		assertTrue(ss.getAllSchedules(c.getId()).isEmpty());
		assertTrue(sales.exists());
	}

	/**
	 * The schedule popup and Description tab: Edit and Rename store the changed schedule, Move puts it
	 * in another category, the category's check boxes switch it off and Re-assign gives a schedule
	 * without a view one again; the composer's own methods refuse without VIEW_SCHEDULE.
	 */
	@Test
	void aScheduleIsEditedRenamedMovedSwitchedOffAndReassigned() throws Exception
	{
		ReportSchedule rs = ss.add(schedule("Morning", "Stock"));
		// Daily with an empty run day at 18:30 becomes the expression "0 30 18 * * ?".
		rs.setRunFrequency(ReportSchedule.RunFrequency.daily);
		rs.setRunDay("");
		rs.setRunTime("18:30");
		rs.setName("Stock Levels");
		// The editor's check is called here with no store.
		assertNull(ManageScheduleWindow.validate(rs, null));
		ss.update(rs);
		// Moving is a second update with a new category, which leaves Morning with no schedules.
		rs.setCategory(category("Nightly"));
		ss.update(rs);
		ReportSchedule stored = ss.getSchedule(rs.getId());
		assertEquals("0 30 18 * * ?", stored.getCronExpression());
		assertEquals("Stock Levels", stored.getName());
		assertEquals("Nightly", stored.getCategory().getName());
		assertTrue(ss.findAll(ss.getCategory("Morning")).isEmpty());

		// The window is built without a page, so its private store field is set by reflection
		// before its methods are called.
		ManageSchedulesWindow w = new ManageSchedulesWindow();
		Field store = ManageSchedulesWindow.class.getDeclaredField("ss");
		store.setAccessible(true);
		store.set(w, ss);
		// The category check box calls this to switch the schedule off.
		w.updateScheduleEnabled(stored, false);
		assertFalse(ss.getSchedule(rs.getId()).isEnabled());
		// The schedule is made permanently disabled before its view is reassigned.
		stored.makePermanentlyDisabled();
		ss.update(stored);
		w.reassignSchedule(stored, view.getId());
		assertEquals(view.getId(), ss.getSchedule(rs.getId()).getViewId());
		// Without a licence the composer's own method throws, and the schedule stays disabled.
		TestApp.licensing("installEditionForTests", ProductEdition.UNLICENSED);
		try
		{
			assertThrows(UnlicensedException.class, () -> w.updateScheduleEnabled(stored, true));
		}
		finally
		{
			// Restores the edition even if the assertion fails, so later tests run licensed.
			TestApp.licensing("installEditionForTests", ProductEdition.SURVEYOR);
		}
		assertFalse(ss.getSchedule(rs.getId()).isEnabled());
	}

	/**
	 * The instance actions of a schedule: Clone stores a copy with the inputs edited in
	 * edit_schedule_new_instances.zul, Edit stores the changed instance in place, Delete removes one.
	 */
	@Test
	void anInstanceIsClonedEditedAndDeleted() throws Exception
	{
		ReportSchedule rs = ss.add(schedule("Instances", "Regional"));
		ReportTarget north = ss.add(target(rs, "region=north&year=2026", ReportTarget.Format.pdf));
		// The stored inputs go through the editor's evaluation context and back into a map, as the
		// new-instances page fills its fields.
		Map<String, Object> values = ServletUtils.convertQueryStringToMap(UIUtils.buildInputStringFromParams(
				ServletUtils.buildEvalContext(view.getRequiredProperties(), north.getInputs())));
		// Only region changes, so the new input string is "region=south" plus the unchanged year.
		values.put("region", "south");
		String newInputs = UIUtils.buildInputStringFromParams(values);
		// No stored instance has the new inputs, so the editor's check passes.
		assertNull(ManageScheduleInstanceWindow.inputsError(newInputs, ss.getTargets(rs)));
		// The copy constructor clones the north instance, and only its inputs are replaced.
		ReportTarget south = new ReportTarget(north);
		south.setInputs(newInputs);
		ss.add(south);

		// The edit changes format and enabled flag in place, and update reports one row.
		south.setFormat(ReportTarget.Format.csv);
		south.setEnabled(false);
		assertEquals(1, ss.update(south));
		assertEquals(1, ss.delete(north));
		List<ReportTarget> targets = ss.getTargets(rs);
		assertEquals(1, targets.size());
		// Inputs are compared as a map, so the order of their parameters does not matter.
		assertEquals(Map.of("region", "south", "year", "2026"), ServletUtils.convertQueryStringToMap(targets.get(0).getInputs()));
		assertEquals(ReportTarget.Format.csv, targets.get(0).getFormat());
		assertFalse(targets.get(0).isEnabled());
		assertEquals("Instances/Regional", targets.get(0).getFileDestination());
	}

	/**
	 * The History tab: Cancel Pending marks a pending instance aborted, so the run holding it can no
	 * longer publish it; a stored report opens while the edition covers what it was made with, output of
	 * unknown origin only in an edition that allows it, and nothing without VIEW_BROWSE
	 * (ArchivedReportAccessPolicy on the first location, as renderDetailItem and contentBClicked call it).
	 */
	@Test
	void historyCancelsAPendingInstanceAndOpensStoredReportsUnderTheArchivePolicy() throws Exception
	{
		ReportSchedule rs = ss.add(schedule("History", "Stored"));
		ss.add(target(rs, "", ReportTarget.Format.html));
		rs.generateReport(null);
		// Takes the first location of the first instance of the run just published, a location the
		// store knows.
		List<String> stored = List.of(ss.getReportEvents(rs.getId()).get(0).getFirst().getLocations()[0]);
		// A path under the reports share that no stored event records, which makes it output of
		// unknown origin.
		List<String> unknown = List.of(new File(App.getPublisherReportsDir(), "History/Other/index.html").getPath());
		// Under SURVEYOR both locations open.
		ArchivedReportAccessPolicy.requireLocationAccess(stored);
		ArchivedReportAccessPolicy.requireLocationAccess(unknown);
		try
		{
			// SERVER_INSIGHT opens the stored report but refuses the unknown one; UNLICENSED
			// refuses even the stored one.
			TestApp.licensing("installEditionForTests", ProductEdition.SERVER_INSIGHT);
			ArchivedReportAccessPolicy.requireLocationAccess(stored);
			assertThrows(UnlicensedException.class, () -> ArchivedReportAccessPolicy.requireLocationAccess(unknown));
			TestApp.licensing("installEditionForTests", ProductEdition.UNLICENSED);
			assertThrows(UnlicensedException.class, () -> ArchivedReportAccessPolicy.requireLocationAccess(stored));
		}
		finally
		{
			TestApp.licensing("installEditionForTests", ProductEdition.SURVEYOR);
		}

		// A pending instance is stored under its own report event for the schedule, pointing at
		// the unknown location.
		ReportEventInstance pending = new ReportEventInstance(new ArrayList<EventMessage>());
		pending.setStatus(ReportEventInstanceStatus.pending);
		pending.setLocation(unknown.get(0));
		pending.setInputs("");
		pending.setCreationDate(new Date());
		ss.addReportEvents(List.of(new ReportEvent(List.of(pending))), rs.getId());
		// Two separate reads: held plays the run that fetched the instance before the cancel, rei
		// the History tab that cancels it.
		ReportEventInstance held = ss.getEventInstance(pending.getId());
		ReportEventInstance rei = ss.getEventInstance(pending.getId());
		rei.setStatus(ReportEventInstanceStatus.aborted);
		ss.update(rei);
		assertEquals(ReportEventInstanceStatus.aborted, ss.getEventInstance(pending.getId()).getStatus());
		// The stale copy still says pending, but the store now holds aborted, so beginning its
		// write must throw.
		held.setExecutionStart(new Date());
		assertThrows(IllegalStateException.class,
				() -> ss.beginPublishedOutputWrite(held, ReportEventInstanceStatus.pending, null, null));
	}

	/**
	 * Failed Emails: an e-mail instance sent while the SMTP server is down leaves a failed record whose
	 * HTML content opens (ManageEmailWindow.getAuthorizedEmail, EmailContentWindow), also in an edition
	 * that refuses mail of unknown origin, and is refused without VIEW_PUBLISH.
	 */
	@Test
	void aFailedPublisherEmailShowsItsContentOnlyUnderItsPolicy() throws Exception
	{
		// Takes a free port and closes the socket, so nothing listens there and the mail send must
		// fail.
		int closed;
		try (ServerSocket socket = new ServerSocket(0))
		{
			closed = socket.getLocalPort();
		}
		App.getConfig().setPropValue("mail.server.host", "localhost");
		App.getConfig().setPropValue("mail.server.port", String.valueOf(closed));
		App.getConfig().setPropValue("mail.server.from", "publisher@example.com");
		ReportSchedule rs = ss.add(schedule("Mail", "Failed"));
		ReportTarget mail = target(rs, "", ReportTarget.Format.html);
		mail.setRepOption(ReportTarget.ReportOption.email);
		mail.setEmailDestination("ops@example.com");
		ss.add(mail);
		// The run tries to mail the html instance and leaves a failed record in the e-mail store.
		rs.generateReport(null);
		EmailRecord failed = null;
		// Polls up to 200 times, 50 ms apart, so about 10 seconds, for the record whose view name
		// is the schedule's name "Failed".
		for (int i = 0; i < 200 && failed == null; i++, Thread.sleep(50))
			for (EmailRecord record : App.getEmailStore().getAllRecords())
				if ("Failed".equals(record.getViewName()))
					failed = record;
		Integer id = failed.getId();

		// getAuthorizedEmail is private, so it is called through reflection; any exception it
		// throws arrives wrapped in InvocationTargetException.
		Method authorized = ManageEmailWindow.class.getDeclaredMethod("getAuthorizedEmail", Integer.class);
		authorized.setAccessible(true);
		EmailRecord er = (EmailRecord) authorized.invoke(new ManageEmailWindow(), id);
		// The content window is built from the record's multipart body, and onCreate puts the HTML
		// in an Iframe as its first child.
		EmailContentWindow content = new EmailContentWindow((Multipart) er.getMimeMessage().getContent());
		content.onCreate();
		String html = ((Iframe) content.getFirstChild()).getContent().getStringData();
		// The mailed HTML holds the hosts from the SQL test data.
		assertTrue(html.contains("web1") && html.contains("db1"), html);
		try
		{
			// SERVER_INSIGHT still opens the failed mail; UNLICENSED refuses it, and the cause of
			// the wrapped exception must be UnlicensedException.
			TestApp.licensing("installEditionForTests", ProductEdition.SERVER_INSIGHT);
			authorized.invoke(new ManageEmailWindow(), id);
			TestApp.licensing("installEditionForTests", ProductEdition.UNLICENSED);
			Throwable e = assertThrows(InvocationTargetException.class, () -> authorized.invoke(new ManageEmailWindow(), id));
			assertTrue(e.getCause() instanceof UnlicensedException, e.getCause().toString());
		}
		finally
		{
			TestApp.licensing("installEditionForTests", ProductEdition.SURVEYOR);
		}
	}
}
