/*
 * Reruns a list of stored report event instances, one at a time, each against its own schedule.
 * generateReport loads every referenced schedule in one store call and skips disabled, aborted and
 * running instances. For each remaining instance it asks a RerunAuthorizer for a license
 * authorization, then picks a concrete generator from the report option and format and runs it
 * inside the authorization's scope. When authorization fails or the option is unknown, a pending
 * instance is marked as an error and the store is asked to fail its pending output write; messages
 * are stored only when that call returns true.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.App;
import com.sl.surveyor.licensing.LicenseExecutionAuthorization;
import com.sl.surveyor.licensing.PublisherRerunLicensePolicy;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEvent;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportEventInstanceStatus;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.utils.UnlicensedException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SurveyorRerunReportGenerator implements ReportGenerator {

   private static final Logger logger = Logger.getLogger(SurveyorRerunReportGenerator.class);

   /**
    * Instances to rerun, in processing order; generateReport reads it twice, first for schedule
    * ids and then for the rerun loop.
    */
   private List<ReportEventInstance> instances = null;
   /**
    * Source of each instance's license authorization; the public constructor wires it to
    * PublisherRerunLicensePolicy.
    */
   private final RerunAuthorizer rerunAuthorizer;

   public SurveyorRerunReportGenerator(List<ReportEventInstance> _instances) {
      this(_instances, new RerunAuthorizer() {
         public LicenseExecutionAuthorization requireExecution(ReportEventInstance instance, ReportSchedule schedule) {
            return PublisherRerunLicensePolicy.requireExecution(instance, schedule);
         }
      });
   }

   /**
    * Lets code in the same package supply its own RerunAuthorizer in place of the license policy.
    */
   SurveyorRerunReportGenerator(List<ReportEventInstance> _instances, RerunAuthorizer rerunAuthorizer) {
      this.instances = _instances;
      this.rerunAuthorizer = rerunAuthorizer;
   }

   /**
    * sched is not used, because each instance runs against its own schedule. messages is passed to
    * every chosen generator, so all reruns share that one list. Always returns null.
    */
   public ReportEvent generateReport(ReportSchedule sched, List<EventMessage> messages) throws Exception {
      ScheduleStore ss = App.getScheduleStore();
      List<Integer> schedIds = new ArrayList<Integer>();
      for (ReportEventInstance rei: instances) {
         schedIds.add(rei.getScheduleId());
      }
      // Instances of the same schedule share one map entry. An id missing from the map gives a
      // null instanceSchedule below, which is passed on to the authorizer and generator as it is.
      Map<Integer, ReportSchedule> schedules = ss.getSchedulesIn(schedIds);
      for(ReportEventInstance rei: instances) {
         // Every status other than disabled, aborted and running is rerun.
         if (rei.getStatus() != ReportEventInstanceStatus.disabled
            && rei.getStatus() != ReportEventInstanceStatus.aborted
            && rei.getStatus() != ReportEventInstanceStatus.running) {
            ReportSchedule instanceSchedule = schedules.get(rei.getScheduleId());
            // Status and execution times are captured before authorization because
            // authorizeForRerun may switch the instance to error and set a new execution end. For
            // example, a pending instance denied by the license becomes error, yet expectedStatus
            // is still pending, so the store write is attempted with the earlier times.
            ReportEventInstanceStatus expectedStatus = rei.getStatus();
            Date expectedExecutionStart = rei.getExecutionStart();
            Date expectedExecutionEnd = rei.getExecutionEnd();
            LicenseExecutionAuthorization authorization = authorizeForRerun(rei, instanceSchedule, rerunAuthorizer);
            if (authorization == null) {
               if (expectedStatus == ReportEventInstanceStatus.pending
                  && ss.failPendingOutputWrite(rei, expectedExecutionStart, expectedExecutionEnd)) {
                  // Copies the instance's messages, including the error message just added, into
                  // the store.
                  ss.replaceEventMessages(rei, new ArrayList<EventMessage>(rei.getMessages()));
               }
               continue;
            }
            SurveyorReportGenerator rg = null;
            // The scope stays open while the generator runs and is closed by try-with-resources on
            // every exit, including the continue for an invalid option.
            try (LicenseExecutionAuthorization.Scope ignored = authorization.openScope()) {
         
           // The generator is chosen by option, then format; any format other than pdf, word or
           // csv falls back to the HTML variant.
           if(rei.getReportOption() == ReportTarget.ReportOption.file) {
               if(rei.getFormat() == ReportTarget.Format.pdf) {
                  rg = new PdfReportGenerator(rei);
               }
               else if(rei.getFormat() == ReportTarget.Format.word) {
                  rg = new WordReportGenerator(rei);
               }
                else if(rei.getFormat() == ReportTarget.Format.csv) {
                  rg = new CsvReportGenerator(rei);
               }
                else {
                  rg = new HtmlReportGenerator(rei);
               }
            }
            else if(rei.getReportOption() == ReportTarget.ReportOption.email) {
               if(rei.getFormat() == ReportTarget.Format.pdf) {
                  rg = new SurveyorEmailPdfReportGenerator(rei, App.getConfig().getSmtpServer());
               }
               else if(rei.getFormat() == ReportTarget.Format.word) {
                  rg = new SurveyorEmailWordReportGenerator(rei, App.getConfig().getSmtpServer());
               }
                else if(rei.getFormat() == ReportTarget.Format.csv) {
                  rg = new SurveyorEmailCsvReportGenerator(rei, App.getConfig().getSmtpServer());
               }
                else {
                  rg = new SurveyorEmailReportGenerator(rei, App.getConfig().getSmtpServer());
               }
            }
            else if(rei.getReportOption() == ReportTarget.ReportOption.file_and_email) {
               // file_and_email and web_link_only use the same weblink generators and differ only
               // in the last constructor argument: true here, false below.
               if(rei.getFormat() == ReportTarget.Format.pdf) {
                  rg = new SurveyorWeblinkPdfReportGenerator(rei, App.getConfig().getSmtpServer(), true);
               }
               else if(rei.getFormat() == ReportTarget.Format.word) {
                  rg = new SurveyorWeblinkWordReportGenerator(rei, App.getConfig().getSmtpServer(), true);
               }
                else if(rei.getFormat() == ReportTarget.Format.csv) {
                  rg = new SurveyorWeblinkCsvReportGenerator(rei, App.getConfig().getSmtpServer(), true);
               }                
                else {
                  rg = new SurveyorWeblinkHtmlReportGenerator(rei, App.getConfig().getSmtpServer(), true);
               }
            }
            else if(rei.getReportOption() == ReportTarget.ReportOption.web_link_only) {
               if(rei.getFormat() == ReportTarget.Format.pdf) {
                  rg = new SurveyorWeblinkPdfReportGenerator(rei, App.getConfig().getSmtpServer(), false);
               }
               else if(rei.getFormat() == ReportTarget.Format.word) {
                  rg = new SurveyorWeblinkWordReportGenerator(rei, App.getConfig().getSmtpServer(), false);
               }
                else if(rei.getFormat() == ReportTarget.Format.csv) {
                  rg = new SurveyorWeblinkCsvReportGenerator(rei, App.getConfig().getSmtpServer(), false);
               }   
               else {
                  rg = new SurveyorWeblinkHtmlReportGenerator(rei, App.getConfig().getSmtpServer(), false);
               }
            }
            else {
               // An option that matches no branch fails a pending instance in the same way as a
               // license denial.
               terminalizePendingFailure(rei, "Report rerun has an invalid report option.");
               if (expectedStatus == ReportEventInstanceStatus.pending && ss.failPendingOutputWrite(rei, expectedExecutionStart, expectedExecutionEnd)) {
                  ss.replaceEventMessages(rei, new ArrayList<EventMessage>(rei.getMessages()));
               }
               continue;
            }
            
            try {
               // The instance's creation date is the base date, not the time of the rerun.
               rg.setBaseDate(rei.getCreationDate());
               // Start the rerun with an empty message list for this instance.
               rei.getMessages().clear();
               rg.generateReport(instanceSchedule, messages);
               // Messages are written back only when the instance reports its published output
               // write as persisted; otherwise they stay in memory only.
               if (rei.isPublishedOutputWritePersisted()) {
                  ss.replaceEventMessages(rei, new ArrayList<EventMessage>(rei.getMessages()));
               }
            } catch(Exception ex) {
               // Any exception from one rerun is logged, with the stack trace only at debug level,
               // and the loop goes on to the next instance.
               logger.warn("Report rerun failed.");
               logger.debug("", ex);
            }
           }
         }
      }
      return null;
   }

   /**
    * Returns the authorizer's result. On UnlicensedException it records a denial message and
    * returns null; on IllegalStateException or IllegalArgumentException it records an
    * unavailable-origin message and returns null. Other exceptions are not caught here or in the
    * loop, so they end generateReport.
    */
   static LicenseExecutionAuthorization authorizeForRerun(ReportEventInstance instance, ReportSchedule schedule,
         RerunAuthorizer authorizer) {
      try {
         return authorizer.requireExecution(instance, schedule);
      } catch (UnlicensedException e) {
         logger.warn("Report rerun denied by current license.");
         terminalizePendingFailure(instance, "Report rerun denied by current license.");
         return null;
      } catch (IllegalStateException | IllegalArgumentException e) {
         logger.warn("Report rerun origin is unavailable.");
         terminalizePendingFailure(instance, "Report rerun origin is unavailable.");
         return null;
      }
   }

   /**
    * Only a pending or running instance is moved to error, with the end time set to now and an
    * ERROR message added. A null instance or any other status is left unchanged, so a denied
    * instance with another status keeps its status.
    */
   private static void terminalizePendingFailure(ReportEventInstance instance, String message) {
      if (instance == null
         || (instance.getStatus() != ReportEventInstanceStatus.pending
         && instance.getStatus() != ReportEventInstanceStatus.running)) {
         return;
      }
      instance.setStatus(ReportEventInstanceStatus.error);
      instance.setExecutionEnd(new Date());
      instance.addMessage(EventMessage.Type.ERROR, message);
   }
   
   /**
    * Not used for reruns; it does nothing and returns null.
    */
   public ReportEvent generateReportInstances(ReportSchedule sched, List<EventMessage> messages) throws Exception {
      return null;   
   }
   
   public ReportEvent generateReport(ReportSchedule sched, ReportEvent event, List<EventMessage> messages) {
      return null;
   }

   /**
    * The license check behind each rerun; authorizeForRerun turns the UnlicensedException,
    * IllegalStateException or IllegalArgumentException this throws into a null result.
    */
   interface RerunAuthorizer {
      LicenseExecutionAuthorization requireExecution(ReportEventInstance instance, ReportSchedule schedule);
   }
}
