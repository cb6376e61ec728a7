/*
 * Runs a scheduled report when Quartz fires: the job data's schedule-id selects a ReportSchedule,
 * which generates its report only if the system is online and the schedule is effectively enabled.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.SystemStatus;
import com.sl.surveyor.licensing.KpiSchedulePolicy;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ReportJob implements Job {

    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            // A missing id, a deleted schedule, an offline system or a disabled schedule all end
            // the run quietly instead of failing it.
            Integer scheduleId = (Integer) context.getJobDetail().getJobDataMap().get("schedule-id");
            if (scheduleId == null) {
                return;
            }
            ReportSchedule currentSchedule = App.getScheduleStore().getSchedule(scheduleId);
            if (currentSchedule == null) {
                return;
            }
            if (App.getSystemStatus().getMode() != SystemStatus.Mode.ONLINE
                    || !KpiSchedulePolicy.isEffectivelyEnabled(currentSchedule)) {
                return;
            }
            currentSchedule.generateReport(null);
        } catch (Exception e) {
            // Any failure is rethrown as the JobExecutionException that Job.execute declares.
            throw new JobExecutionException(e);
        }
    }
}
