/*
 * Brings up report scheduling when the application starts. start initializes the ScheduleStore and
 * starts the scheduler only when that succeeds. Initializing registers the store in App, then ends
 * active published-output owners and turns every event instance still in running status into an
 * error with an interruption message; any failure clears App's store again. startScheduler builds
 * the ReportScheduler, stores it in App and queues a delayed one-off rerun of pending instances on
 * App's scheduling service.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.repgen.ReportGenerator;
import com.sl.surveyor.publisher.repgen.SurveyorRerunReportGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.log4j.Logger;

/**
 * Report Scheduling: responsible for kicking off the scheduler
 */
public final class Startup {
	private final static Logger logger = Logger.getLogger(Startup.class);

	public static void start(SqlSessionFactory sqlSessionFactory,
			boolean fromRestore) {
		// A false result means App's store is null, and the scheduler is not started.
		if (initializeScheduleStore(sqlSessionFactory)) {
			startScheduler(fromRestore);
		}
	}

	public static boolean initializeScheduleStore(
			SqlSessionFactory sqlSessionFactory) {
		try {
			return initializeScheduleStoreForStartup(new ScheduleStore(App
					.getAppHome(), sqlSessionFactory));
		}

		catch (Exception e) {
			logger.error("", e);
			// Clearing the store makes startScheduler's null check refuse to start.
			App.setScheduleStore(null);
			return false;
		}
	}

	static boolean initializeScheduleStoreForStartup(ScheduleStore scheduleStore) {
		try {
			// The store is registered before the cleanup runs, so a failing cleanup has to reset
			// it to null.
			App.setScheduleStore(scheduleStore);
			terminalizeOrphanedRunning(scheduleStore);
			return true;
		} catch (Exception e) {
			logger.error("", e);
			App.setScheduleStore(null);
			return false;
		}
	}

	public static void startScheduler(boolean fromRestore) {
		// On restore the store stays initialized, but no Quartz jobs are created and pending
		// instances are not rerun.
		if (fromRestore) {
			return;
		}

		if (App.getScheduleStore() == null) {
			logger.error("Publisher scheduling cannot start without an initialized ScheduleStore.");
			return;
		}

		try {
			// The constructor starts Quartz and loads every stored schedule; if it throws,
			// setScheduler and the rerun are both skipped and the error is only logged.
			ReportScheduler scheduler = new ReportScheduler(App
					.getScheduleStore());
			App.setScheduler(scheduler);

			// rerun pending events after a delay (i.e. wait for server to
			// start up)
			rerunPending();
		}

		catch (Exception e) {
			logger.error("", e);
		}
	}

	static void terminalizeOrphanedRunning(ScheduleStore scheduleStore) {
		scheduleStore.terminalizeAllActivePublishedOutputOwners();
		// Example whose status is running, so the search selects the instances left running by the
		// previous process.
		ReportEventInstance example = new ReportEventInstance(false);
		example.setStatus(ReportEventInstanceStatus.running);
		List<ReportEventInstance> runningInstances = scheduleStore
				.findEventInstances(example);
		for (ReportEventInstance instance : runningInstances) {
			instance.setStatus(ReportEventInstanceStatus.error);
			instance.setExecutionEnd(new Date());
			instance.addMessage(EventMessage.Type.ERROR,
					"Report generation was interrupted by an application restart.");
			// The interruption error has just been added, so the copied list passed here includes
			// it; the instance itself is updated afterwards.
			scheduleStore.replaceEventMessages(instance,
					new ArrayList<>(instance.getMessages()));
			scheduleStore.update(instance);
		}
	}

	public static void rerunPending() {
		// Runs once, after the configured number of startup-delay minutes.
		App.getSchedulingService().schedule(new Runnable() {
			public void run() {
				reRunPendingEvents();
			}
		}, App.getPublisherConfig().getStartupDelayMins(), TimeUnit.MINUTES);
	}

	private static void reRunPendingEvents() {
		ReportEventInstance example = new ReportEventInstance(false);
		example.setStatus(ReportEventInstanceStatus.pending);
		List<ReportEventInstance> pendingInsts = App.getScheduleStore()
				.findEventInstances(example);

		// No generator is created when nothing is pending.
		if (!pendingInsts.isEmpty()) {
			ReportGenerator rg = createPendingRerunGenerator(pendingInsts);
			try {
				// The pending instances were handed to the constructor, so both arguments are
				// null; an exception is logged and the instances are not retried.
				rg.generateReport(null, null);
			}

			catch (Exception e) {
				logger.warn(e.getMessage());
				logger.debug("", e);
			}
		}

	}

	static ReportGenerator createPendingRerunGenerator(
			List<ReportEventInstance> pendingInstances) {
		return new SurveyorRerunReportGenerator(pendingInstances);
	}
}
