package com.sl.surveyor.ui.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.TestApp;

import com.sl.surveyor.App;
import com.sl.surveyor.licensing.ProductEdition;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.publisher.ScheduleCategory;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.report.ViewBody;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.utils.FunctionUtils;

import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEvent;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportEventInstanceStatus;
import com.sl.surveyor.publisher.repgen.SurveyorRerunReportGenerator;
import com.sl.surveyor.publisher.ScheduleExportImport;
import com.sl.util.Pair;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the publisher pages, through the code the pages call, on a started application with
 * a licensed edition.
 */
class PublisherPagesTest
{
	@TempDir
	static Path tmp;
	static ScheduleStore ss;
	static ViewInfo view;

	@BeforeAll
	static void start() throws Exception
	{
		File appHome = TestApp.start(tmp);
		TestApp.licensing("installEditionForTests", ProductEdition.SURVEYOR);
		ss = App.getScheduleStore();
		ViewCategory vc = App.getViews().createCategory("Sales Views");
		view = new ViewInfo("Sales");
		TestApp.useSqlTestData(tmp);
		view.setViewBody(new ViewBody(new ArrayList<Function>(List.of(FunctionUtils.getOuterFunction(
				"<get-object-data object-type='/system' object-metric='/cpu/busy' interval='Yesterday'/>")))));
		App.getViews().create(view, vc);
	}

	@AfterAll
	static void stop() throws Exception
	{
		TestApp.licensing("resetForTests");
		if (App.getSchedulingService() != null)
			App.shutdown();
	}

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
		ReportSchedule rs = new ReportSchedule();
		rs.setName(name);
		rs.setCategory(category(category));
		rs.setViewId(view.getId());
		rs.setRunFrequency(ReportSchedule.RunFrequency.weekly);
		rs.setRunDay("MON");
		rs.setRunTime("7:15");
		rs.setTitleTemplate("Sales !START(yyyy)!");
		return rs;
	}

	/** An instance as manage_schedule_instance.zul builds it. */
	private static ReportTarget target(ReportSchedule rs, String inputs, ReportTarget.Format format)
	{
		ReportTarget t = new ReportTarget(rs.getId());
		t.setInputs(inputs);
		t.setFormat(format);
		t.setFileDestination(rs.getCategory().getName() + "/" + rs.getName());
		t.setDestination(t.getFileDestination());
		t.setFileName(rs.getName());
		return t;
	}

	@Test
	void aScheduleAndAnInstanceMadeByTheEditorsAreStoredAndReadBack()
	{
		ReportSchedule rs = schedule("Weekly", "Sales");
		assertNull(ManageScheduleWindow.validate(rs, ss));
		ss.add(rs);
		ReportSchedule stored = ss.getSchedule(rs.getId());
		assertEquals("Weekly", stored.getCategory().getName());
		assertEquals("0 15 7 ? * MON", stored.getCronExpression());
		assertNotNull(stored.getNextScheduledTime());
		assertEquals(view.getId(), stored.getViewId());

		ReportTarget t = target(stored, "region=north", ReportTarget.Format.pdf);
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
		assertTrue(ManageScheduleWindow.validate(schedule("Weekly", "Taken"), ss).contains("already exists"));
		ReportSchedule monthly = schedule("Weekly", "Monthly");
		monthly.setRunFrequency(ReportSchedule.RunFrequency.monthly);
		monthly.setRunDay("32");
		assertTrue(ManageScheduleWindow.validate(monthly, ss).contains("valid schedule"));
		monthly.setRunDay(null);
		assertTrue(ManageScheduleWindow.validate(monthly, ss).contains("valid schedule"));

		ReportTarget first = target(rs, "region=north&year=2026", ReportTarget.Format.html);
		ss.add(first);
		List<ReportTarget> targets = ss.getTargets(rs);
		ReportTarget same = target(rs, "year=2026&region=north", ReportTarget.Format.csv);
		assertEquals(ManageScheduleInstanceWindow.DUPLICATE_INPUTS, ManageScheduleInstanceWindow.validate(same, null, targets));
		// editing an instance does not find itself a duplicate
		assertNull(ManageScheduleInstanceWindow.validate(targets.get(0), targets.get(0), targets));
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
		ReportSchedule rs = ss.add(schedule("Exported", "Daily Sales"));
		ss.add(target(rs, "region=east", ReportTarget.Format.csv));
		StringWriter out = new StringWriter();
		new ScheduleExportImport().exportSelectedSchedules(ss, new ArrayList<ReportSchedule>(List.of(rs)), out);

		rs.setDescription("changed here");
		ss.update(rs);
		assertEquals(0, importSchedules(out.toString(), false, true));
		assertEquals("changed here", ss.getSchedule(rs.getId()).getDescription());

		assertEquals(1, importSchedules(out.toString(), true, true));
		ReportSchedule probe = new ReportSchedule(false);
		probe.setName("Daily Sales");
		probe.setCategory(ss.getCategory("Exported"));
		ReportSchedule imported = ss.find(probe);
		assertFalse(imported.isEnabled());
		assertEquals("", imported.getDescription());
		assertEquals(view.getId(), imported.getViewId());
		assertEquals("region=east", ss.getTargets(imported).get(0).getInputs());
	}

	private static int importSchedules(String xml, boolean overwrite, boolean disabled) throws Exception
	{
		Map<List<String>, Integer> views = new HashMap<List<String>, Integer>();
		views.put(Arrays.asList(view.getCategory().getName(), view.getName()), view.getId());
		ScheduleExportImport sei = ScheduleExportImport.forLiveUserAdministration();
		sei.setOverwrite(overwrite);
		List<EventMessage> messages = new ArrayList<EventMessage>();
		int count = 0;
		for (Map.Entry<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>> e : sei
				.inToObjects(CurrentVersion.getId(), views, new StringReader(xml), messages).entrySet())
		{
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
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		try
		{
			App.getConfig().setPropValue("mail.server.host", "localhost");
			App.getConfig().setPropValue("mail.server.port", String.valueOf(smtp.getSmtp().getPort()));
			App.getConfig().setPropValue("mail.server.from", "publisher@example.com");
			ReportSchedule rs = ss.add(schedule("Run", "Now"));
			for (ReportTarget.Format f : ReportTarget.Format.values())
				ss.add(target(rs, "format=" + f, f));
			ReportTarget mail = target(rs, "format=mail", ReportTarget.Format.pdf);
			mail.setRepOption(ReportTarget.ReportOption.email);
			mail.setEmailDestination("ops@example.com");
			ss.add(mail);

			rs.generateReport(new ArrayList<EventMessage>());
			File dir = new File(App.getPublisherReportsDir(), "Run/Now");
			for (String name : List.of("index.html", "Now.pdf", "Now.doc", "Now.csv"))
				assertTrue(new File(dir, name).length() > 0, name);
			String csvText = FileUtils.readFileToString(new File(dir, "Now.csv"), "UTF-8");
			assertTrue(csvText.contains("web1") && csvText.contains("db1"), csvText);
			assertTrue(smtp.waitForIncomingEmail(20000, 1));
			MimeMessage sent = smtp.getReceivedMessages()[0];
			assertEquals("ops@example.com", sent.getAllRecipients()[0].toString());
			assertTrue(sent.getSubject().startsWith("Sales "), sent.getSubject());

			ReportEventInstance csv = null;
			for (ReportEventInstance rei : ss.getReportEvents(rs.getId()).get(0).getInstances())
			{
				assertEquals(ReportEventInstanceStatus.completed, rei.getStatus(), rei.getLocation());
				if (rei.getLocation().endsWith(".csv"))
					csv = rei;
			}
			File csvFile = new File(dir, "Now.csv");
			csvFile.delete();
			csv.setStatus(ReportEventInstanceStatus.error);
			ss.update(csv);
			new SurveyorRerunReportGenerator(List.of(ss.getEventInstance(csv.getId()))).generateReport(null, null);
			assertEquals(ReportEventInstanceStatus.completed, ss.getEventInstance(csv.getId()).getStatus());
			assertTrue(csvFile.length() > 0);
		}
		finally
		{
			smtp.stop();
		}
	}
}
