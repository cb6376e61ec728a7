/*
 * A read-only row model that pairs a schedule with one of its events for a history list. The
 * getters derive their values from the event's instances on every call: getRunAt from the first
 * instance, getStatus by scanning all statuses, and getMessage from all messages, falling back to
 * getStatus.
 */
package com.sl.surveyor.ui.publisher;

import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEvent;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportEventInstanceStatus;
import com.sl.surveyor.publisher.ReportSchedule;

import java.util.Date;

/**
 * One run of a schedule as the history lists it: when it ran and the summary status of its
 * instances.
 */
public class ReportEventInfo
{
	private final ReportSchedule schedule;

	private final ReportEvent event;

	public ReportEventInfo(ReportSchedule s, ReportEvent e)
	{
		this.schedule = s;
		this.event = e;
	}

	public ReportSchedule getReportSchedule()
	{
		return schedule;
	}

	public ReportEvent getEvent()
	{
		return event;
	}

	public ReportEventInstance getFirstInstance()
	{
		return event.getFirst();
	}

	/** When the run was started: the creation time of its first instance. */
	public Date getRunAt()
	{
		ReportEventInstance first = getFirstInstance();
		if (first == null)
		{
			return null;
		}
		// The creation date is preferred and the execution start is the fallback; the result is
		// null if the event has no first instance or neither date is set.
		return first.getCreationDate() != null ? first.getCreationDate() : first.getExecutionStart();
	}

	/**
	 * The summary of the instances' statuses: fatal if any instance failed, else warn if any
	 * warned or was aborted, else the status of an instance still pending or running, else
	 * success.
	 */
	public ReportEventInstanceStatus getStatus()
	{
		boolean warned = false;
		ReportEventInstanceStatus unfinished = null;
		for (ReportEventInstance rei : event.getInstances())
		{
			ReportEventInstanceStatus s = rei.getStatus();
			// Instances without a status are ignored; if none has one, the result is success.
			if (s == null)
			{
				continue;
			}
			switch (s)
			{
				case fatal:
				case error:
					// The first failure ends the scan, since no other status outranks it.
					return ReportEventInstanceStatus.fatal;
				case warn:
				case aborted:
					warned = true;
					break;
				case pending:
				case running:
				case rescheduled:
					// The last unfinished status seen is kept; pending followed by running gives
					// running, but only if no instance warned or failed.
					unfinished = s;
					break;
				default:
					break;
			}
		}
		if (warned)
		{
			return ReportEventInstanceStatus.warn;
		}
		return unfinished != null ? unfinished : ReportEventInstanceStatus.success;
	}

	/**
	 * The messages of the instances, one a line; the status when there are none.
	 */
	public String getMessage()
	{
		StringBuilder sb = new StringBuilder();
		for (ReportEventInstance rei : event.getInstances())
		{
			if (rei.getMessages() == null)
			{
				continue;
			}
			for (EventMessage em : rei.getMessages())
			{
				if (sb.length() > 0)
				{
					sb.append('\n');
				}
				// Each line is "type: message", or just the message when the type is null.
				if (em.getType() != null)
				{
					sb.append(em.getType()).append(": ");
				}
				sb.append(em.getMessage());
			}
		}
		return sb.length() > 0 ? sb.toString() : String.valueOf(getStatus());
	}

	public String getCategoryName()
	{
		// A schedule without a category gives an empty string rather than null.
		return schedule.getCategory() == null ? "" : schedule.getCategory().getName();
	}

	public String getScheduleName()
	{
		return schedule.getName();
	}
}
