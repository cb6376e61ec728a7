/*
 * Checks JobStore on an internal database: adding jobs, per-view statistics over finished runs,
 * removal by start time, id allocation with and without job_id_seq, and a backup round trip
 * through JobExportImport. store(withSequence) creates a new database on each call, and job(...)
 * builds a record whose view name contains a tab.
 */
package com.sl.surveyor.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.publisher.InternalTestDb;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class JobStoreTest
{
	private static JobStore store(boolean withSequence) throws Exception
	{
		return new JobStore(InternalTestDb.sessions(InternalTestDb.create("jobs", withSequence),
				ViewExecutionRecord.class, JobMapper.class));
	}

	/**
	 * start and end are millisecond times. Their difference is the run's duration in the
	 * statistics.
	 */
	private static ViewExecutionRecord job(long id, Integer viewId, long start, long end, ViewExecutionEventType status)
	{
		ViewExecutionRecord r = new ViewExecutionRecord();
		r.setId(id);
		r.setViewId(viewId);
		r.setViewName("v\t1");
		r.setStart(new Date(start));
		r.setEnd(new Date(end));
		r.setStatus(status);
		return r;
	}

	/**
	 * The view statistics count only finished runs; old jobs can be removed.
	 */
	@Test
	void statisticsOfFinishedRuns() throws Exception
	{
		JobStore store = store(true);
		assertEquals(1L, store.getNextJobId());
		store.add(job(1, 7, 1000, 1500, ViewExecutionEventType.finished));
		store.add(job(2, 7, 3000, 5000, ViewExecutionEventType.finished));
		store.add(job(3, 7, 6000, 9000, ViewExecutionEventType.failed));
		// A second job with id 3 returns 0 rows instead of throwing.
		assertEquals(0, store.add(job(3, 7, 0, 0, ViewExecutionEventType.finished)), "a duplicate id is only logged");

		JobStats stats = store.getJobStats(7);
		// Only jobs 1 and 2 count, with durations of 500 and 2000 ms. That gives a minimum of 500,
		// a maximum of 2000 and an average of (500+2000)/2 = 1250. The last run is the later
		// start, 3000. The failed job 3 is left out.
		assertEquals(2, stats.getRunCount());
		assertEquals(3000, stats.getLastRun());
		assertEquals(500, stats.getMinimum());
		assertEquals(1250, stats.getAverage());
		assertEquals(2000, stats.getMaximum());
		assertEquals(Long.valueOf(1250), store.getJobAverage(7));
		// A view with no jobs has a null average but statistics with zero runs.
		assertNull(store.getJobAverage(8));
		assertEquals(0, store.getJobStats(8).getRunCount());

		// Against start times of 1000, 3000 and 6000, a cutoff of 3001 removes jobs 1 and 2 and
		// keeps job 3.
		assertEquals(2, store.removeJobBefore(3001));
		assertEquals(1, store.getAllJobs().size());
	}

	/**
	 * Without job_id_seq (a restore creates it only after the jobs are back), ids continue after
	 * the highest stored id instead of failing.
	 */
	@Test
	void idsWithoutTheSequence() throws Exception
	{
		JobStore store = store(false);
		// Id 41 is imported directly. Each call after it returns the next id above the highest
		// stored one, 42 and then 43.
		store.importJob(job(41, 1, 0, 1, ViewExecutionEventType.finished));
		assertEquals(42L, store.getNextJobId());
		assertEquals(43L, store.getNextJobId());
	}

	/**
	 * A backup keeps ids and text (tabs included); a bad line is reported and skipped.
	 */
	@Test
	void exportAndImport() throws Exception
	{
		JobStore source = store(true);
		source.add(job(5, 7, 1000, 1500, ViewExecutionEventType.finished));
		source.add(job(6, null, 2000, 2100, ViewExecutionEventType.cancelled));
		StringWriter out = new StringWriter();
		new JobExportImport().exportJobs(source, out);

		// The target has no sequence, as in a restore.
		JobStore target = store(false);
		List<String> messages = new ArrayList<String>();
		new JobExportImport().importJobs(new StringReader(out + "x\ty\n"), target, messages);
		List<ViewExecutionRecord> jobs = target.getAllJobs();
		assertEquals(2, jobs.size());
		assertEquals(5, jobs.get(0).getId());
		assertEquals("v\t1", jobs.get(0).getViewName());
		// A null view id and the cancelled status survive the round trip.
		assertNull(jobs.get(1).getViewId());
		assertEquals(ViewExecutionEventType.cancelled, jobs.get(1).getStatus());
		assertEquals(1, messages.size(), messages.toString());
		assertTrue(messages.get(0).startsWith("Job line 4"), messages.get(0));
	}
}
