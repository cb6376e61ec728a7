/*
 * Exercises ScheduleStore on a fresh internal database: schedules with their targets, lookup by a
 * probe, report events with their instances and messages, and the published-output write. setUp
 * gives each test its own temporary directory and a store holding one "Daily" category.
 * schedule(name) builds an unsaved schedule in that category. A write runs in order: begin, which
 * requires the stored status to match the expected one and sets it to running, then complete,
 * which makes the location findable.
 */
package com.sl.surveyor.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.db.ReportOptionTypeHandler;
import com.sl.surveyor.log.EventMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ScheduleMapper statements, through the schedule store.
 */
class ScheduleStoreTest
{
	@TempDir
	File dir;

	private ScheduleStore ss;
	private ScheduleCategory cat;

	@BeforeEach
	void setUp() throws Exception
	{
		// The type handler and classes listed are what ScheduleMapper's statements bind to. The
		// true flag is the one JobStoreTest names withSequence.
		ss = new ScheduleStore(dir, InternalTestDb.sessions(InternalTestDb.create("schedules", true),
				new ReportOptionTypeHandler(), ScheduleCategory.class, ReportSchedule.class, ReportTarget.class,
				ReportEventInstance.class, PublishedOutputOwner.class, EventMessage.class, EventMessage.Type.class,
				ScheduleMapper.class));
		cat = new ScheduleCategory();
		cat.setName("Daily");
		// The category is stored first so it has an id that schedules and the status query can
		// refer to.
		ss.add(cat);
	}

	/**
	 * Fills only the fields a stored schedule needs (view 3, daily at 9:30). Nothing is saved
	 * here.
	 */
	private ReportSchedule schedule(String name)
	{
		ReportSchedule rs = new ReportSchedule();
		rs.setName(name);
		rs.setCategory(cat);
		rs.setViewId(3);
		rs.setRunFrequency(ReportSchedule.RunFrequency.daily);
		rs.setRunTime("9:30");
		return rs;
	}

	@Test
	void schedulesWithTargets()
	{
		ReportTarget mail = new ReportTarget("ops@example.com");
		ReportTarget file = new ReportTarget("Sales", "reports/sales", "");
		file.setFormat(ReportTarget.Format.pdf);
		file.setEnabled(false);
		// Stores the schedule and both targets in one call and returns the schedule with its id
		// set.
		ReportSchedule rs = ss.addScheduleWithTargets(schedule("Sales"), Arrays.asList(mail, file));
		ss.add(schedule("Other"));

		// A probe with the constructor defaults matches on name and category only.
		ReportSchedule probe = new ReportSchedule();
		probe.setName("Sales");
		probe.setCategory(cat);
		assertEquals(rs.getId(), ss.find(probe).getId());
		// Both schedules in the category are found, the one with targets and the plain one.
		assertEquals(2, ss.findAll(cat).size());

		ReportSchedule stored = ss.getSchedule(rs.getId());
		assertEquals("Daily", stored.getCategory().getName());
		assertEquals(ReportSchedule.RunFrequency.daily, stored.getRunFrequency());
		// deleteOnDisk was never set, yet the stored schedule reports true.
		assertTrue(stored.deleteOnDisk());

		List<ReportTarget> targets = ss.getTargets(rs);
		// Targets come back in the order given. The file target keeps its pdf format and disabled
		// flag.
		assertEquals(ReportTarget.ReportOption.email, targets.get(0).getRepOption());
		assertTrue(targets.get(1).isEqualTo(file));

		ss.delete(rs);
		// Deleting the schedule also removes its targets.
		assertTrue(ss.getTargets(rs).isEmpty());
	}

	@Test
	void reportEventsAndPublishedOutput()
	{
		ReportSchedule rs = ss.add(schedule("Sales"));
		String loc = new File(dir, "out/sales.pdf").getPath();
		ReportEventInstance first = instance(loc);
		first.addMessage(EventMessage.Type.WARN, "slow");
		// The first event holds two instances and the second holds one, all pending, so the
		// schedule has three pending instances.
		ss.addReportEvents(Collections.singletonList(new ReportEvent(Arrays.asList(first, instance("")))), rs.getId());
		ss.addReportEvents(Collections.singletonList(new ReportEvent(Arrays.asList(instance("")))), rs.getId());

		List<ReportEvent> events = ss.getReportEvents(rs.getId());
		assertEquals(2, events.size());
		assertEquals(2, events.get(0).getInstances().size());
		// The warning added to the first instance is stored and read back with its event.
		assertEquals("slow", events.get(0).getFirst().getMessages().get(0).getMessage());
		assertEquals(3, ss.getEventInstances(rs.getId(), Arrays.asList(ReportEventInstanceStatus.pending)).size());
		Map<String, Object> byStatus = new HashMap<String, Object>();
		byStatus.put("categoryId", cat.getId());
		byStatus.put("list", Arrays.asList(ReportEventInstanceStatus.pending, ReportEventInstanceStatus.running));
		// categoryId and list are the parameters the status query reads. The one schedule with
		// pending instances is found.
		assertEquals(1, ss.getSchedulesByStatus(byStatus).size());

		// A write is begun only from the expected state, and claims the location.
		ReportEventInstance rei = ss.getEventInstance(first.getId());
		rei.setExecutionStart(new Date());
		// The expected status must match the stored one. On success the instance becomes running.
		ss.beginPublishedOutputWrite(rei, ReportEventInstanceStatus.pending, null, null);
		assertEquals(ReportEventInstanceStatus.running, ss.getEventInstance(rei.getId()).getStatus());
		ReportEventInstance stale = ss.getEventInstance(first.getId());
		stale.setStatus(ReportEventInstanceStatus.pending);
		// The stored row is now running, so a begin that expects pending fails, even though this
		// copy claims pending and has another start time.
		stale.setExecutionStart(new Date(rei.getExecutionStart().getTime() + 1));
		assertThrows(IllegalStateException.class,
				() -> ss.beginPublishedOutputWrite(stale, ReportEventInstanceStatus.pending, null, null));
		// Until the write completes, no instance is recorded as latest for the location.
		assertNull(ss.findLatestEventInstanceByLocation(loc), "not completed yet");

		rei.setStatus(ReportEventInstanceStatus.completed);
		rei.setExecutionEnd(new Date());
		// Completing updates exactly one row.
		assertEquals(1, ss.completePublishedOutputWrite(rei));
		assertEquals(rei.getId(), ss.findLatestEventInstanceByLocation(loc).getId());
		// The owner is looked up by every alias of the location and is the completed instance.
		ReportEventInstance owner = ss.findPublishedOutputOwner(PublishedOutputOwnership.locationAliases(loc));
		assertEquals(ReportEventInstanceStatus.completed, owner.getStatus());

		// Removing the first event leaves only the second one for the schedule.
		assertEquals(1, ss.delete(events.get(0), false));
		assertEquals(1, ss.getReportEvents(rs.getId()).size());
	}

	/**
	 * Builds an unsaved pending instance with empty inputs, created now, at the given location.
	 */
	private static ReportEventInstance instance(String location)
	{
		ReportEventInstance rei = new ReportEventInstance(new ArrayList<EventMessage>());
		rei.setStatus(ReportEventInstanceStatus.pending);
		rei.setLocation(location);
		rei.setInputs("");
		rei.setCreationDate(new Date());
		return rei;
	}
}
