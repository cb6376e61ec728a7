/*
 * Checks how ReportEventInfo sums up the statuses of a run's instances into one status for the
 * run, with each instance built bare except for its status.
 */
package com.sl.surveyor.ui.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sl.surveyor.publisher.ReportEvent;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportEventInstanceStatus;
import com.sl.surveyor.publisher.ReportSchedule;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReportEventInfoTest
{
	@Test
	void theStatusOfARunSummarisesItsInstances()
	{
		// Completed, success and disabled give success; a running instance makes the run running;
		// running with aborted gives warn; any error gives fatal, even beside warn and success.
		assertEquals(ReportEventInstanceStatus.success, status(ReportEventInstanceStatus.completed, ReportEventInstanceStatus.success,
				ReportEventInstanceStatus.disabled));
		assertEquals(ReportEventInstanceStatus.running, status(ReportEventInstanceStatus.completed, ReportEventInstanceStatus.running));
		assertEquals(ReportEventInstanceStatus.warn, status(ReportEventInstanceStatus.running, ReportEventInstanceStatus.aborted));
		assertEquals(ReportEventInstanceStatus.fatal, status(ReportEventInstanceStatus.warn, ReportEventInstanceStatus.error,
				ReportEventInstanceStatus.success));
	}

	/**
	 * Builds one instance per given status and reads the summary through a ReportEventInfo over an
	 * empty schedule.
	 */
	private static ReportEventInstanceStatus status(ReportEventInstanceStatus... statuses)
	{
		List<ReportEventInstance> instances = new ArrayList<ReportEventInstance>();
		for (ReportEventInstanceStatus s : statuses)
		{
			ReportEventInstance rei = new ReportEventInstance();
			rei.setStatus(s);
			instances.add(rei);
		}
		return new ReportEventInfo(new ReportSchedule(), new ReportEvent(instances)).getStatus();
	}
}
