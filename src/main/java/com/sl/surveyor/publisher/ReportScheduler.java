/*
 * Keeps a Quartz scheduler in step with the stored report schedules. The public constructor starts
 * Quartz, registers a cron-triggered ReportJob for each schedule in the store, and adds an hourly
 * DeleteOldReportsJob. As an Observer, update receives schedule create, update and delete events
 * and adds, replaces or removes the matching job. Each schedule's job and trigger are both named
 * by its id string in group "DEFAULT", and idToCron holds the expression registered per id so that
 * an update with an unchanged expression leaves the job alone.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.utils.StringUtils;

import java.text.ParseException;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.calendar.BaseCalendar;

public class ReportScheduler implements Observer {
	private final static Logger logger = Logger.getLogger(ReportScheduler.class);

	Scheduler scheduler;
	ResourceBundle bundle = ResourceBundle.getBundle("messages");
	/**
	 * Cron expression last scheduled for each schedule id; an entry is put only after scheduleJob
	 * succeeds and is dropped in remove.
	 */
	Map<Integer, String> idToCron;

	public ReportScheduler(ScheduleStore store) throws SchedulerException {

		SchedulerFactory schedFact = new StdSchedulerFactory();
		scheduler = schedFact.getScheduler();
		scheduler.start();

		idToCron = new ConcurrentHashMap<Integer, String>();

		// add all existing jobs to the scheduler
		for (ReportSchedule rs : store.getAll()) {
			add(rs);
		}

		scheduleOldReportCleanup();
	}

	/**
	 * Uses the given scheduler and map as they are: it does not start the scheduler, load
	 * schedules or add the cleanup job.
	 */
	ReportScheduler(Scheduler scheduler, Map<Integer, String> idToCron) {
		this.scheduler = scheduler;
		this.idToCron = idToCron;
	}

	// kicks off hourly background task to delete old reports
	private void scheduleOldReportCleanup() {

		// persistence job to delete old content
		JobDetail job = new JobDetail("DeleteOldReportsJob", "DEFAULT",
				DeleteOldReportsJob.class);
		CronTrigger t = new CronTrigger("DeleteOldReportsJob", "DEFAULT");

		try {
			// Second 0, minute 0, every hour of every day.
			t.setCronExpression("0 0 * ? * *");
			scheduler.scheduleJob(job, t);
		}

		catch (Exception e) {
			logger.warn(e.getMessage());
			logger.debug("", e);
		}
	}

	synchronized public void update(Observable obs, Object o) {
		// Every notification argument must be a ScheduleViewEvent, or the cast throws
		// ClassCastException.
		ScheduleViewEvent e = (ScheduleViewEvent) o;
		ReportSchedule rs = e.getSource();

		try {
			if (o instanceof ScheduleViewCreateEvent) {
				add(rs);
				logger.debug("schedule " + rs.getName() + " CREATED");
			}

			else if (o instanceof ScheduleViewUpdateEvent) {
				// Only modify if the trigger/cron expression changed.
				if (!rs.getCronExpression().equals(idToCron.get(rs.getId()))) {
					// "update" by simple delete then re-add
					remove(rs.getId());
					// Add runs after remove, so the job name freed by deleteJob can be reused;
					// when the new expression equals the stored one, neither call runs.
					add(rs);
					logger.debug("schedule " + rs.getName() + " UPDATED");
				}
			}

			else if (o instanceof ScheduleViewDeleteEvent) {
				remove(rs.getId());
				logger.debug("schedule " + rs.getId() + " DELETED");
			}
		}

		catch (SchedulerException se) {
			logger.warn(se.getMessage());
			logger.debug("", se);
		}
	}

	private void remove(Integer id) throws SchedulerException {
		String idStr = StringUtils.toString(id);
		// The trigger is unscheduled first and then the job is deleted.
		scheduler.unscheduleJob(idStr, "DEFAULT");
		scheduler.deleteJob(idStr, "DEFAULT");
		// With the entry gone, a later update event compares against null and always re-adds.
		idToCron.remove(id);
	}

	private void add(ReportSchedule rs) throws SchedulerException {

		String idStr = StringUtils.toString(rs.getId());
		JobDetail job = new JobDetail(idStr, "DEFAULT", ReportJob.class);
		// The job carries the schedule's id in its data map under "schedule-id".
		job.getJobDataMap().put("schedule-id", rs.getId());
		CronTrigger t = new CronTrigger(idStr, "DEFAULT");

		try {
			String cronExpression = rs.getCronExpression();
			t.setCronExpression(cronExpression);
			logger.debug("FIRST FIRE for " + rs.getName() + " is "
					+ t.computeFirstFireTime(new BaseCalendar()));
			scheduler.scheduleJob(job, t);

			idToCron.put(rs.getId(), cronExpression);
		}

		catch (ParseException e) {
			// A malformed expression is only logged: the schedule gets no job and no idToCron
			// entry. A SchedulerException from scheduleJob is not caught here and reaches the
			// caller.
			logger.warn(e.getMessage());
			logger.debug("", e);
		}
	}

	public void shutdown() throws SchedulerException {
		scheduler.shutdown();
	}
}
