/*
 * Runs as a Quartz job that walks every report schedule in the schedule store and deletes report
 * events older than that schedule's maximum age. Schedules whose maximum age is -1 are skipped.
 * isExpired decides for each event. An event counts as expired only when all of its instances are
 * older than the limit, measured in whole days. Any failure is logged and rethrown as a
 * JobExecutionException.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.App;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DeleteOldReportsJob implements Job {

  private static final Logger logger = Logger.getLogger(DeleteOldReportsJob.class);

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    try {
      Date now = new Date();
      logger.info("DeleteOldReportsJob is being executed");
      ScheduleStore st = App.getScheduleStore();
      for (ReportSchedule s : st.getAll()) {
        // A maximum age of -1 means the schedule keeps its events indefinitely.
        if (s.getMaxAge() == -1)
          continue;
        // toDays truncates, so a limit of 36 HOURS becomes 1 day.
        long maxAgeInDays = s.getMaxAgeUnits().toDays(s.getMaxAge());
        // Iterates over a copy so that delete can change the store's own event list without
        // disturbing this loop.
        for (ReportEvent re : new ArrayList<>(st.getReportEvents(s.getId()))) {
          if (isExpired(re, now, maxAgeInDays)) {
            st.delete(re, s.deleteOnDisk());
          }
        }
      }

    } catch (Exception e) {
      logger.warn(e.getMessage());
      logger.debug("", e);
      // Wrapping and rethrowing lets Quartz see that the run failed.
      throw new JobExecutionException(e);
    }
  }

  /**
   * Returns false for a null event or date, an event with no instances, any null instance, or any
   * instance without a usable date, so doubtful events are kept.
   */
  static boolean isExpired(ReportEvent event, Date now, long maxAgeInDays) {
    if (event == null || now == null || event.getInstances().isEmpty()) {
      return false;
    } else {
      for (ReportEventInstance instance : event.getInstances()) {
        if (instance == null) {
          return false;
        } else {
          final Date ageFrom;
          // Instances that ran are aged from their execution start; disabled, pending and aborted
          // ones are aged from their creation date.
          if (instance.getStatus() != ReportEventInstanceStatus.disabled
              && instance.getStatus() != ReportEventInstanceStatus.pending
              && instance.getStatus() != ReportEventInstanceStatus.aborted) {
            ageFrom = instance.getExecutionStart();
          } else {
            ageFrom = instance.getCreationDate();
          }

          if (ageFrom == null) {
            return false;
          } else {
            long ageMillis = now.getTime() - ageFrom.getTime();
            // A start time in the future is clamped to zero age, and whole days are truncated. For
            // example, 47 hours gives 1 day, which with a limit of 1 is not yet expired; 48 hours
            // gives 2 and is expired.
            long daysOld = TimeUnit.MILLISECONDS.toDays(Math.max(0L, ageMillis));
            if (daysOld <= maxAgeInDays) {
              return false;
            }
          }
        }
      }

      return true;
    }
  }
}
