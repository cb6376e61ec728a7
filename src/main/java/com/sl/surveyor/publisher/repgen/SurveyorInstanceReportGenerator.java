/*
 * Builds the report instances of a schedule, one per target, and later runs them and can mail a
 * summary. generateReportInstances reads the schedule's targets and merges any input overrides
 * into each target's inputs. It then resolves title, file name and output locations through
 * applyInstanceTemplate and records provenance for each instance. The three-argument
 * generateReport re-reads each instance from the ScheduleStore and runs the pending ones through a
 * concrete generator chosen by report option and format. It then sends an HTML summary when the
 * schedule asks for one. Both entry methods store the schedule in a field, and the template and
 * location helpers read it together with the eventInstance field, so those helpers only work after
 * an entry method has set that state.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.App;
import com.sl.surveyor.data.ReportDate;
import com.sl.surveyor.email.EmailUtils;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.licensing.LicenseExecutionAuthorization;
import com.sl.surveyor.licensing.StoredEmailProvenance;
import com.sl.surveyor.licensing.StoredReportProvenance;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEvent;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportEventInstanceStatus;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.log4j.Logger;

/**
 * Keeps per-run state in the schedule and eventInstance fields, which each entry call overwrites,
 * so one object serves one run at a time.
 */
public class SurveyorInstanceReportGenerator implements ReportGenerator {

	private static final Logger logger = Logger.getLogger(SurveyorInstanceReportGenerator.class);

	/**
	 * The instance currently being built by generateReportInstances; applyInstanceTemplate reads
	 * its title and inputs, and the location helpers write its location.
	 */
	private ReportEventInstance eventInstance;
	/**
	 * Set by generateReportInstances and by the three-argument generateReport; the summary email
	 * and every template expansion read it.
	 */
	private ReportSchedule schedule;
	/**
	 * Key/value inputs laid over each target's configured inputs; entries here win over configured
	 * ones with the same key.
	 */
	private final Map<String, Object> transientInputOverrides;

	/**
	 * With no overrides, getEffectiveInputs hands back each target's configured input string
	 * unchanged.
	 */
	public SurveyorInstanceReportGenerator() {
		this(Collections.<String, Object>emptyMap());
	}

	/**
	 * A null or empty argument becomes the empty map; otherwise the entries are copied into a new
	 * HashMap, so later changes to the caller's map do not reach this generator.
	 */
	public SurveyorInstanceReportGenerator(Map<String, Object> inputOverrides) {
		Map<String, Object> copy = (inputOverrides == null || inputOverrides.isEmpty())
				? Collections.<String, Object>emptyMap()
				: new HashMap<String, Object>(inputOverrides);
		this.transientInputOverrides = Collections.unmodifiableMap(copy);
	}

	/**
	 * Parses the configured query string into a map, lays the overrides over it with putAll and
	 * rebuilds a string. For example, configured a=1 and b=2 with override b=3 yields a map
	 * holding a=1 and b=3, and the rebuilt text follows UIUtils' ordering and encoding.
	 */
	public String getEffectiveInputs(ReportTarget target) {
		if (target == null) {
			throw new IllegalArgumentException("A report target is required.");
		}
		// A target without inputs counts as an empty input string, so neither branch sees null.
		String configuredInputs = target.getInputs() == null ? "" : target.getInputs();
		// Without overrides the raw text is returned without a parse and rebuild, so its exact
		// form is kept.
		if (transientInputOverrides.isEmpty()) {
			return configuredInputs;
		}
		Map<String, Object> effectiveInputs = ServletUtils.convertQueryStringToMap(configuredInputs);
		effectiveInputs.putAll(transientInputOverrides);
		return UIUtils.buildInputStringFromParams(effectiveInputs);
	}

	@Override
	public ReportEvent generateReport(ReportSchedule sched, List<EventMessage> messages) throws Exception {
		// Must use this method: generateReport(ReportSchedule sched, ReportEvent event, List<EventMessage> messages)
		return null;
	}

	/**
	 * Runs every pending instance of the event and returns null; results live on the instances and
	 * in the ScheduleStore rather than in the return value.
	 */
	@Override
	public ReportEvent generateReport(ReportSchedule sched, ReportEvent event, List<EventMessage> messages) throws Exception {
		ScheduleStore ss = App.getScheduleStore();
		this.schedule = sched;

        // The summary email later demands exactly one final instance per event instance, so each
        // pass of the loop must add one entry or leave the method by throwing.
        List<ReportEventInstance> finalInstances = new ArrayList<ReportEventInstance>(event.getInstances().size());

        for (ReportEventInstance rei : event.getInstances()) {
			// Re-read the instance to get its current state from the ScheduleStore
			rei = ss.getEventInstance(rei.getId());
			// Instances that are no longer pending, such as disabled ones, are carried into the
			// summary as read, without running.
			if (rei.getStatus() != ReportEventInstanceStatus.pending) {
                finalInstances.add(rei);
				continue;
			}
			
			// The report option picks the generator family and the format picks the variant; any
			// format other than pdf, word or csv falls to the HTML variant of that family.
			SurveyorReportGenerator rg = null;
			if (rei.getReportOption() == ReportTarget.ReportOption.file) {
				if (rei.getFormat() == ReportTarget.Format.pdf) {
					rg = new PdfReportGenerator(rei);
				} else if (rei.getFormat() == ReportTarget.Format.word) {
					rg = new WordReportGenerator(rei);					
				} else if (rei.getFormat() == ReportTarget.Format.csv) {
					rg = new CsvReportGenerator(rei);					
				}else {
					rg = new HtmlReportGenerator(rei);
				}				
			} else if (rei.getReportOption() == ReportTarget.ReportOption.email) {
				if (rei.getFormat() == ReportTarget.Format.pdf) {
					rg = new SurveyorEmailPdfReportGenerator(rei, App.getConfig().getSmtpServer());
				} else if (rei.getFormat() == ReportTarget.Format.word) {
					rg = new SurveyorEmailWordReportGenerator(rei, App.getConfig().getSmtpServer());
				} else if (rei.getFormat() == ReportTarget.Format.csv) {
					rg = new SurveyorEmailCsvReportGenerator(rei, App.getConfig().getSmtpServer());
				} else {
					rg = new SurveyorEmailReportGenerator(rei, App.getConfig().getSmtpServer());
				}
			} else if (rei.getReportOption() == ReportTarget.ReportOption.file_and_email) {
				if (rei.getFormat() == ReportTarget.Format.pdf) {
					rg = new SurveyorWeblinkPdfReportGenerator(rei, App.getConfig().getSmtpServer(), true);
				} else if (rei.getFormat() == ReportTarget.Format.word) {
					rg = new SurveyorWeblinkWordReportGenerator(rei, App.getConfig().getSmtpServer(), true);
				} else if (rei.getFormat() == ReportTarget.Format.csv) {
					rg = new SurveyorWeblinkCsvReportGenerator(rei, App.getConfig().getSmtpServer(), true);
				}else {
					rg = new SurveyorWeblinkHtmlReportGenerator(rei, App.getConfig().getSmtpServer(), true);
				}
			} else if (rei.getReportOption() == ReportTarget.ReportOption.web_link_only) {
				if (rei.getFormat() == ReportTarget.Format.pdf) {
					rg = new SurveyorWeblinkPdfReportGenerator(rei, App.getConfig().getSmtpServer(), false);
				} else if (rei.getFormat() == ReportTarget.Format.word) {
					rg = new SurveyorWeblinkWordReportGenerator(rei, App.getConfig().getSmtpServer(), false);
				} else if (rei.getFormat() == ReportTarget.Format.csv) {
					rg = new SurveyorWeblinkCsvReportGenerator(rei, App.getConfig().getSmtpServer(), false);
				}  else {
					rg = new SurveyorWeblinkHtmlReportGenerator(rei, App.getConfig().getSmtpServer(), false);
				}
			} else {
				// An unknown option ends the whole method, so later instances are not run and no
				// summary is sent.
				throw new Exception("Invalid report Option");
			}
			// A generator failure is logged and swallowed so the other targets still run; the
			// instance still enters the summary, where its status as the generator left it decides
			// how it is listed.
			try {
				// The base date is the creation date stamped in generateReportInstances, not the
				// time this run starts.
				rg.setBaseDate(rei.getCreationDate());
				rg.generateReport(sched, messages);

				// Save messages and report status
				if (rei.isPublishedOutputWritePersisted()) {
					ss.replaceEventMessages(rei, new ArrayList<EventMessage>(rei.getMessages()));
				}
			} catch (Exception ex) {
                logger.warn(ex.getMessage());
                logger.debug("", ex);
            }
            finalInstances.add(rei);
		}
		// The summary lists finalInstances, the re-read states, not the possibly stale copies held
		// by the event.
		if (sched.emailSummary()) {
			sendSummaryEmail(ss, event, finalInstances);
		}
		return null;
	}

	/**
	 * Checks the VIEW_PUBLISH capability and the SMTP server first, then builds a one-part related
	 * multipart HTML message and queues it with the emailer. Any failure here propagates out of
	 * generateReport.
	 */
	private void sendSummaryEmail(ScheduleStore ss, ReportEvent event, List<ReportEventInstance> finalInstances) throws Exception {
		LicenseExecutionAuthorization.requireCurrentCapability(LicenseCapability.VIEW_PUBLISH);
		if (App.getConfig().getSmtpServer() == null) {
			throw new Exception("No email server has been defined.");
		}

		List<String> recipients = schedule.getEmailRecipients();
		MimeMessage message = EmailUtils.buildMimeMessage(App.getConfig().getSmtpServer(), recipients);
		message.setSubject("Summary Report for " + schedule.getName());

		Multipart multipart = new MimeMultipart("related");

		// first part
		BodyPart messageBodyPart = new MimeBodyPart();
		// Checked before the body is built: a null event, a null list or a count mismatch means an
		// instance went missing, and no summary is sent.
		if (event == null || finalInstances == null ||
				finalInstances.size() != event.getInstances().size()) {
			throw new IllegalStateException("Summary email requires every final report instance.");
		}

		String msgString = createEmailMessage(finalInstances);
		messageBodyPart.setContent(msgString, "text/html; charset=windows-1252");
		multipart.addBodyPart(messageBodyPart);

		message.setContent(multipart);
		// The event group id comes from the first instance; with no instances the group id passed
		// is null.
		ReportEventInstance firstInstance = finalInstances.isEmpty() ? null : finalInstances.get(0);
		// Queue the summary together with the provenance of all its report instances
		App.getEmailer().submit(message,
				StringUtils.toString(recipients, ";"),
				schedule.getCategory().getName(), schedule.getName(),
				null,
				firstInstance == null ? null : firstInstance.getEventGroupId(),
				captureSummaryProvenance(finalInstances,
						event.getInstances().size()));
	}

	/**
	 * Repeats the completeness check itself, so it also holds when called from outside
	 * sendSummaryEmail. For example, three expected instances with two supplied throws instead of
	 * capturing partial evidence.
	 */
	static String captureSummaryProvenance(
			List<ReportEventInstance> finalInstances,
			int expectedInstanceCount) {
		if (finalInstances == null || finalInstances.size() != expectedInstanceCount) {
			throw new IllegalStateException("Summary email license evidence is incomplete.");
		}
		return StoredEmailProvenance.capture(finalInstances);
	}
	
	/**
	 * Resolves and loads the scheduled view before any target is read; a missing view throws and
	 * no instance is created.
	 */
	@Override
	public ReportEvent generateReportInstances(ReportSchedule sched, List<EventMessage> messages) {
		ReportEvent ret = new ReportEvent();
		this.schedule = sched;

		ViewInfo originView = App.getViews().getViewWithCategory(schedule.getViewId());
		if (originView == null) {
			throw new IllegalStateException("The scheduled View is unavailable.");
		}
		App.getViews().loadView(originView, false);
		
		for (ReportTarget target : App.getScheduleStore().getTargets(sched)) {
			// The field is reassigned per target, and the template calls below read it. That is
			// why inputs are set before the title and file name templates are applied, since those
			// templates can use the inputs values.
			eventInstance = new ReportEventInstance(messages);
			eventInstance.setCreationDate(new Date());
			// Disabled targets still get an instance, marked disabled, so the summary can list
			// them.
			if (!target.isEnabled()) {
				eventInstance.setStatus(ReportEventInstanceStatus.disabled);
			} else {
				eventInstance.setStatus(ReportEventInstanceStatus.pending);			
			}
			eventInstance.setInputs(getEffectiveInputs(target));
			eventInstance.setEmailDestination(target.getEmailDestination());
			eventInstance.setFormat(target.getFormat());
			
			eventInstance.setReportOption(target.getRepOption());
			eventInstance.setTitle(applyInstanceTemplate(sched.getTitleTemplate()));
			
			String fileName = applyInstanceTemplate(target.getFileName());
			// The file name is sanitized with the false flag; directory paths in the location
			// helpers use true.
			fileName = StringUtils.replaceSpecialCharForFilename(fileName, false);
			eventInstance.setFileName(fileName);
			// Email-only targets get an empty location, html targets get index.html locations, and
			// pdf, word and csv targets get file locations; any other format leaves the location
			// as set by the constructor.
			if (target.getRepOption() == ReportTarget.ReportOption.email) {
				eventInstance.setLocation("");
			} else if (target.getFormat() == ReportTarget.Format.html) {
				getHtmlFileLocation(target);
			} else if (target.getFormat() == ReportTarget.Format.pdf) {
				getFileLocation(target, ReportTarget.Format.pdf, fileName);
			}  else if (target.getFormat() == ReportTarget.Format.word) {
		        getFileLocation(target, ReportTarget.Format.word, fileName);
			} else if (target.getFormat() == ReportTarget.Format.csv) {
			        getFileLocation(target, ReportTarget.Format.csv, fileName);
			}

			// Provenance is captured for disabled targets too, through a separate call.
			if (target.isEnabled()) {
				StoredReportProvenance.capture(eventInstance, sched, originView);
			} else {
				StoredReportProvenance.captureDisabledTarget(eventInstance, sched, originView);
			}
			ret.getInstances().add(eventInstance);
		}
		return ret;
	}

	/**
	 * Builds the semicolon-joined web locations for an HTML target, one per file destination. A
	 * destination already ending in index.html is used verbatim. Otherwise the destination is
	 * expanded as a template, made into a path and, when relative, resolved under the publisher
	 * reports directory. It is written as reports/ plus its path inside that directory plus
	 * index.html.
	 */
	private void getHtmlFileLocation(ReportTarget target) {
		String slash =  java.io.File.separator;
		File reportsRoot = App.getPublisherReportsDir();
		
        String[] dirs = target.getFileDestinations();
        String locs = "";
        for (String dirTemplate : dirs) {
			// A destination that already ends with the file name is used as is.
			// ";" separates the locations of multiple destinations
			if (dirTemplate.endsWith("index.html")) {
				locs =  locs + dirTemplate + ";";
				File rdir;
				if (dirTemplate.startsWith("reports")) {
					dirTemplate = StringUtils.strReplace(dirTemplate, "/", slash);
					rdir = new File(App.getWebRoot(), dirTemplate).getParentFile();
				} else {
					rdir = new File(dirTemplate).getParentFile();
				}
			} else {
				// Remove the trailing slash if present
				if (dirTemplate.endsWith("/")) {
					dirTemplate = dirTemplate.substring(0, dirTemplate.length() - 1);
				}
				// Single quotes become double quotes before template expansion.
				dirTemplate = dirTemplate.replaceAll("\'", "\"");
				String rdir = applyInstanceTemplate(dirTemplate);
				String rdirStr = StringUtils.strReplace(rdir, "/", slash);
				rdirStr = StringUtils.replaceSpecialCharForFilename(rdirStr, true);	
	            logger.debug("Resolved Template = " + rdirStr);
	            File reportDir = new File(rdirStr);
	            if (reportDir.isAbsolute()) {
	            	rdirStr = reportDir.getPath();
	            } else {
	                // A leading slash is dropped so that the path joins under the reports root
	                // instead of replacing it.
	                if (rdirStr.startsWith("/")) {
	                	rdirStr = rdirStr.substring(1);
	                }
	                try {
	                	reportDir = new File(reportsRoot, rdirStr);
	                    rdirStr = reportDir.getCanonicalPath();
	                	String reportsRootPath = reportsRoot.getCanonicalPath();
	                    // Only paths that stay inside the reports root are made relative. For
	                    // example, destination sales/ becomes sales, then the canonical
	                    // root/sales, then sales, and finally reports/sales/index.html. A
	                    // destination such as ../other canonicalizes outside the root, stays
	                    // absolute, and is written as that absolute path with index.html.
	                    if (rdirStr.startsWith(reportsRootPath)) {
	                    	// Math.min covers a destination that resolves to the root itself. For
	                    	// example, / is stripped to an empty string, the canonical path equals
	                    	// the root, the substring is empty, and the location becomes
	                    	// reports/index.html.
	                    	rdirStr = rdirStr.substring(Math.min(reportsRootPath.length() + 1, rdirStr.length()));
	                    }
	                } catch(IOException e) {
	                    logger.warn(e.getMessage());
	                    logger.debug("", e);
	                }
	            }
	
	            if ((new File(rdirStr)).isAbsolute()) {
	            	locs = locs + rdirStr + slash + "index.html"  + ";";
	            } else {
	            	rdirStr = StringUtils.strReplace(rdirStr, "\\", "/");
	                
	            	locs = locs + "reports/" + (rdirStr.isEmpty() ? "" : rdirStr + "/") + "index.html"  + ";";
	            }		
			}
        }
		// Drops the final separator. This needs at least one destination: with none, locs is empty
		// and substring(0, -1) throws StringIndexOutOfBoundsException.
		eventInstance.setLocation(locs.substring(0, locs.length() - 1)); 

	}
	
	/**
	 * Same scheme as getHtmlFileLocation, but each location ends in the instance file name plus a
	 * suffix chosen by format instead of index.html. A relative result keeps the part after the
	 * reports root, which starts with a separator, behind the word reports.
	 */
	private void getFileLocation(ReportTarget target, ReportTarget.Format format, String fileNameStr) {
		String slash =  java.io.File.separator;
		File reportsRoot = App.getPublisherReportsDir();
		
        String[] dirs = target.getFileDestinations();
        String locs = "";
        for (String dirTemplate : dirs) {
        	
        	// pdf is the default suffix; the same suffix detects destinations that already name
        	// the file and are used verbatim.
        	String suffix = ".pdf";
        	if (format == ReportTarget.Format.word) {
        		suffix = ".doc";
        	} else if (format == ReportTarget.Format.csv) {
        		suffix = ".csv";
        	}
        	
			// A destination that already ends with the file name is used as is.
			// ";" separates the locations of multiple destinations
			if (dirTemplate.endsWith(suffix)) {
				locs =  locs + dirTemplate + ";";
				File rdir;
				if (dirTemplate.startsWith("reports")) {
					dirTemplate = StringUtils.strReplace(dirTemplate, "/", slash);
					rdir = new File(App.getWebRoot(), dirTemplate).getParentFile();
				} else {
					rdir = new File(dirTemplate).getParentFile();
				}
			} else {
				// Remove the trailing slash if present
				if (dirTemplate.endsWith("/")) {
					dirTemplate = dirTemplate.substring(0, dirTemplate.length() - 1);
				}
				dirTemplate = dirTemplate.replaceAll("\'", "\"");
				String rdir = applyInstanceTemplate(dirTemplate);
				String rdirStr = StringUtils.strReplace(rdir, "/", slash);
				rdirStr = StringUtils.replaceSpecialCharForFilename(rdirStr, true);	
	            logger.debug("Resolved Template = " + rdirStr);
	            File reportDir = new File(rdirStr);
	            if (!reportDir.isAbsolute()) {
	                if (rdirStr.startsWith("/")) {
	                	rdirStr = rdirStr.substring(1);
	                }
	                reportDir = new File(reportsRoot, rdirStr);
	            }
	
	            // An absolute destination is written as its directory, the platform separator, the
	            // file name and the suffix.
	            if ((new File(rdirStr)).isAbsolute()) {
	            	locs = locs + reportDir.getPath() + slash + fileNameStr + suffix + ";";
	            } else {
	                boolean addReportsPath = false;
	            	File f = new File(reportDir.getPath(), fileNameStr + suffix);
	                try {
	                	rdirStr = f.getCanonicalPath();
	                	String reportsRootPath = reportsRoot.getCanonicalPath();
	                    // For example, with root /srv/reports, destination monthly and file sales
	                    // as pdf, the canonical path is /srv/reports/monthly/sales.pdf. The
	                    // remainder /monthly/sales.pdf gives reports/monthly/sales.pdf, while a
	                    // path outside the root is written whole with forward slashes.
	                    if (rdirStr.startsWith(reportsRootPath)) {
	                    	addReportsPath = true;
	                    	rdirStr = rdirStr.substring(reportsRootPath.length());
	                    }
	                } catch(IOException e) {
	                    logger.warn(e.getMessage());
	                    logger.debug("", e);
	                }
	            	rdirStr = StringUtils.strReplace(rdirStr, "\\", "/");	                
	            	locs = locs + (addReportsPath ? "reports" : "") + rdirStr + ";";
	            }		
			}
        }
		eventInstance.setLocation(locs.substring(0, locs.length() - 1)); 

	}
	/**
	 * Each call takes a fresh current time, so the title, file name and location expansions of one
	 * instance can differ in time or date if a second boundary passes between them.
	 */
	protected String applyInstanceTemplate(String template) {
		return applyInstanceTemplate(template, new Date());
	}

	/**
	 * Builds the template parameters and expands the template through StringUtils.applyTemplate
	 * under the name report_dir. Month, day and year use the default locale, for example a full
	 * month name, two-digit day and four-digit year.
	 */
	protected String applyInstanceTemplate(String template, Date baseDate) {
		String ret = null;
		Map<String, Object> p = new HashMap<String, Object>();
		SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
		SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
		SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
		// Spaces and # both become underscores, so Weekly #3 Sales turns into Weekly__3_Sales.
		String name = schedule.getName().replace(' ', '_');
		name = name.replace('#', '_');
		p.put("name", name);
		p.put("category", schedule.getCategory().getName());
		p.put("title", eventInstance.getTitle());
		// ReportDate is passed as an object rather than a preformatted string.
		p.put("date", new ReportDate(baseDate));	// Prevent string substitution with non-canonical format
		p.put("time", new SimpleDateFormat("HHmmss").format(baseDate));
		p.put("month", monthFormat.format(baseDate));
		p.put("day", dayFormat.format(baseDate));
		p.put("year", yearFormat.format(baseDate));
		
		String inputStr = eventInstance.getInputs();
		// The instance inputs must already be set, since getInputs().length() is called; an empty
		// string simply leaves out the inputs parameter.
		if (inputStr.length() > 0) {
			Map<String, String> inputParam = StringUtils.getURLInputParam(inputStr, true);
			p.put("inputs", inputParam);
		}
		
		// Backslashes in the template become forward slashes, and every @ becomes an underscore
		// before expansion.
		template = StringUtils.strReplace(template, "\\", "/");
		template = template.replace("@", "_");
		ret = StringUtils.applyTemplate(template, "report_dir", p);
		return ret;
	}

    /**
     * Produces the summary HTML: category, view name and next scheduled time, then a table with a
     * row, or a row pair, per final instance. The view is looked up again by the schedule's view
     * id.
     */
    private String createEmailMessage(List<ReportEventInstance> finalInstances) throws UnknownHostException {
    	Pair<String, Integer> protocolAndPort = App.getConfig().getProtocolAndPort();
    	String hostName = App.getConfig().getHostName();
    	String publishingUrl = App.getConfig().getPublisherPublishingUrl();
    	String newLine = StringUtils.lineSeparator();
        String text = null;

        ViewInfo vi = App.getViews().getViewWithCategory(schedule.getViewId());
        String msgString = "Category Name: " + vi.getCategory().getName() + "<br>";
        msgString += "View Name: " + vi.getName() + "<br>";
        msgString += "Next Scheduled Time: " + schedule.getNextScheduledTime() + "<br>";

        StringBuilder sb = new StringBuilder("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
        sb.append(newLine);
        sb.append("<html>");
        sb.append("<body>");
        sb.append(newLine);
        sb.append(msgString);
        sb.append(newLine);

        if (!finalInstances.isEmpty()) {
            String executionStart = "";
            String executionEnd = "";

            String tableStr = "<table border=\"1\"><tr><th>Title</th><th>Run At</th><th>Duration</th><th>Link</th></tr>";
    		for (ReportEventInstance rei : finalInstances) {
                // Clear Strings
                executionStart = "";
                executionEnd = "";

                // Without a start time, both time cells stay blank; without an end time, only the
                // start is shown.
                if (rei.getExecutionStart() != null) {
                    executionStart = SimpleDateFormat.getTimeInstance().format(rei.getExecutionStart());

                    if (rei.getExecutionEnd() != null) {
                        executionEnd = SimpleDateFormat.getTimeInstance().format(rei.getExecutionEnd());

                        long elapsedTime = rei.getExecutionEnd().getTime() - rei.getExecutionStart().getTime();
                        // The Duration column gets elapsed words rather than the end clock time.
                        // For example, 90500 ms gives 1 minute 30 seconds, with zero leading and
                        // trailing units suppressed.
                        executionEnd = DurationFormatUtils.formatDurationWords(elapsedTime, true, true);
                    }
                }

                // Add row to HTML summary table.  Catch Failed reports not to produce any report reference at all.
    			if (rei.getStatus() != ReportEventInstanceStatus.completed && rei.getStatus() != ReportEventInstanceStatus.success) {
                    // Failed Report
                    tableStr += buildSummaryTableRow(rei.getTitle(), executionStart, executionEnd, "Unavailable - FAILED");
                } else if (rei.getReportOption() == ReportTarget.ReportOption.email) {
                    // No Links for email-only target type
                    tableStr += buildSummaryTableRow(rei.getTitle(), executionStart, executionEnd, "Unavailable - email only");
                } else {
                    // Only the first location gets a link. Relative locations, meaning those under
                    // the web reports directory, get login URLs, while absolute ones get a note
                    // instead.
                    File reportDir = new File(rei.getLocations()[0]);
                    if (!reportDir.isAbsolute()) {
                    	String directReportUrl = AbstractSurveyorReportGenerator.buildLocalLoginReportUrl(hostName,
                    			rei.getLocations()[0]);
                    	String publicReportUrl = AbstractSurveyorReportGenerator.buildPublicReportUrl(publishingUrl,
                    			protocolAndPort.getFirst(), hostName, rei.getLocations()[0]);
                    	tableStr += buildSummaryLinkRows(rei.getTitle(), executionStart, executionEnd,
                    			directReportUrl, publicReportUrl);
                    } else {
                        tableStr += buildSummaryTableRow(rei.getTitle(), executionStart, executionEnd, "Unavailable - not published to web directory");
                    }
				}
			}

            tableStr += "</table>";
            sb.append(tableStr);
            sb.append(newLine);
        }

        sb.append("</body>");
        sb.append(newLine);
        sb.append("</html>");
        sb.append(newLine);
        text = sb.toString();
        return text;
    }

	/**
	 * With a non-empty public URL it emits two rows: the first three cells span both rows, the
	 * first row links Local Login and the second links Organization Login. Otherwise it emits one
	 * row whose link cell holds the local anchor, or nothing when that URL is empty.
	 */
	static String buildSummaryLinkRows(String title, String executionStart, String executionEnd,
			String directReportUrl, String publicReportUrl) {
		StringBuilder sb = new StringBuilder();
		String safeTitle = title == null ? "" : title;
		String safeExecutionStart = executionStart == null ? "" : executionStart;
		String safeExecutionEnd = executionEnd == null ? "" : executionEnd;

		if (!StringUtils.isEmpty(publicReportUrl)) {
			sb.append("<tr>");
			sb.append("<td rowspan=\"2\">").append(safeTitle).append("</td>");
			sb.append("<td rowspan=\"2\">").append(safeExecutionStart).append("</td>");
			sb.append("<td rowspan=\"2\">").append(safeExecutionEnd).append("</td>");
			sb.append("<td><a href=\"").append(directReportUrl).append("\">Local Login</a></td>");
			sb.append("</tr>");
			sb.append("<tr><td><a href=\"").append(publicReportUrl).append("\">Organization Login</a></td></tr>");
			return sb.toString();
		}

		return buildSummaryTableRow(safeTitle, safeExecutionStart, safeExecutionEnd,
				buildAnchor(directReportUrl, "Local Login"));
	}

	/**
	 * Emits one four-cell row with null values shown as empty cells; linkHtml is inserted as
	 * markup, not as text.
	 */
	static String buildSummaryTableRow(String title, String executionStart, String executionEnd, String linkHtml) {
		StringBuilder sb = new StringBuilder("<tr>");
		sb.append("<td>").append(title == null ? "" : title).append("</td>");
		sb.append("<td>").append(executionStart == null ? "" : executionStart).append("</td>");
		sb.append("<td>").append(executionEnd == null ? "" : executionEnd).append("</td>");
		sb.append("<td>").append(linkHtml == null ? "" : linkHtml).append("</td>");
		sb.append("</tr>");
		return sb.toString();
	}

	/**
	 * An empty URL yields an empty string, so the cell stays blank instead of holding an anchor
	 * with no target.
	 */
	private static String buildAnchor(String url, String label) {
		if (StringUtils.isEmpty(url)) {
			return "";
		}
		return "<a href=\"" + url + "\">" + label + "</a>";
	}
}
