/*
 * Runs one scheduled Publisher report instance through a fixed sequence of hooks and records its
 * status, messages, timestamps and title on the shared ReportEventInstance. generateReport checks
 * the publish capability and stamps a start time that moves past any earlier run. It then calls
 * startReport, locks the output locations, opens a persisted write in the schedule store (or only
 * sets running), and calls prepareOutput, getHtml and endReport in that order. A failure at any
 * stage goes through markFailure, which sets error status and adds a message. Subclasses fill in
 * the hooks and use the helpers here to build HTML or text output through the Publisher, expand
 * name and date templates, send email and build report links.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.ReportDate;
import com.sl.surveyor.data.Text;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.licensing.LicenseExecutionAuthorization;
import com.sl.surveyor.licensing.StoredEmailProvenance;
import com.sl.surveyor.licensing.StoredReportProvenance;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.PublishedOutputOwnership;
import com.sl.surveyor.publisher.Publisher;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportEventInstanceStatus;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.servlets.ExportToFormat;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.utils.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * This is a super class for SurveyorReportGenerator classes which can be run
 * from the Publisher to generate report content. Sub-classes of this class are
 * responsible for implementing the details of their particular type of Publisher
 * job.
 */
public abstract class AbstractSurveyorReportGenerator implements SurveyorReportGenerator {

    private static final Logger logger = Logger.getLogger(AbstractSurveyorReportGenerator.class);

    /**
     * Group 1 captures the path of a .css href; the FULL variant matches only a complete
     * stylesheet link element.
     */
    public static final Pattern CSS_PATTERN = Pattern.compile("href=\"(.+\\.css)\"");
    public static final Pattern FULLCSS_PATTERN = Pattern.compile("<link rel=\"stylesheet\" href=\"(.+\\.css)\" type=\"text/css\"></link>");
    /**
     * In these image patterns group 2 is the path. The first allows no whitespace, the WITH_SPACES
     * form allows spaces but no dot before the extension, and the FILE form allows no slash, so it
     * matches bare file names only.
     */
    public static final Pattern IMAGE_PATTERN = Pattern.compile("src=(\\\"|\\')(\\S+\\.(png|gif|jpg|jpeg))(\\\"|\\')");
    public static final Pattern IMAGE_PATTERN_WITH_SPACES = Pattern.compile("src=(\\\"|\\')([^.]+\\.(png|gif|jpg|jpeg))(\\\"|\\')");
    public static final Pattern IMAGE_FILE_PATTERN = Pattern.compile("src=(\\\"|\\')([^\\/]*\\.(png|gif|jpg|jpeg))(\\\"|\\')");
    public static final Pattern JAVASCRIPT_PATTERN = Pattern.compile("src=(\\\"|\\')(\\S+\\.(js))(\\\"|\\')");

    public static final String CHART_PATH_PREFIX = "servlet/DisplayChart?filename=";

    public static final String SURVEYOR_DIRECTORY  = "/surveyor";

    /**
     * The instance being generated; every status, message, timestamp and title change lands here
     * and it is what generateReport returns.
     */
    protected ReportEventInstance rei;
    private Date baseDate;
    /**
     * Set only at the start of generateReport, so finishInstance, applyInstanceTemplate and
     * sendAndLog need generateReport to have run first.
     */
    protected ReportSchedule schedule;
    protected ResourceBundle bundle = ResourceBundle.getBundle("messages");
    /**
     * Holds the last HTML built by buildOutputText or buildOutputHtml, exposed through
     * getOutputHTML.
     */
    private Html outputHTML;

    protected AbstractSurveyorReportGenerator(final ReportEventInstance rei) {
        this.rei = rei;
    }

    /**
     * Never lets an exception out except from code outside the try blocks. Every failure is turned
     * into error status plus an ERROR message, and the instance is returned with an end time and
     * title set where possible.
     */
    @Override
    public ReportEventInstance generateReport(final ReportSchedule sched, final List<EventMessage> messages) throws IOException {
        schedule = sched;
        // Snapshot of the instance as loaded, before this run changes it. These values are passed
        // to the store calls and used to choose the new start time.
        final ReportEventInstanceStatus expectedStatus = rei.getStatus();
        final Date expectedExecutionStart = rei.getExecutionStart();
        final Date expectedExecutionEnd = rei.getExecutionEnd();
        boolean beganPersistedWrite = false;
        rei.setPublishedOutputWritePersisted(false);
        // The capture is refreshed after getHtml and closed when this block exits, whether
        // generation succeeded or not.
        try (final StoredReportProvenance.RuntimeCapabilityCapture requirements =
                StoredReportProvenance.captureRuntimeRequirements(rei)) {
            // Throwing here skips all hooks and lands in the outer catch, which may mark a pending
            // event as failed in the store.
            LicenseExecutionAuthorization.requireCurrentCapability(LicenseCapability.VIEW_PUBLISH);
            rei.setExecutionStart(nextExecutionStart(expectedExecutionStart,
                    expectedExecutionEnd));
            startReport();
            try (final PublishedOutputOwnership.Scope ownership =
                    PublishedOutputOwnership.lock(rei.getLocations())) {
                // A persisted write is opened only when a store exists and the instance has an id.
                // beganPersistedWrite then makes sure completePublishedOutputWrite is called
                // later. Otherwise the running status exists only in memory.
                if (App.getScheduleStore() != null && rei.getId() != null) {
                    App.getScheduleStore().beginPublishedOutputWrite(rei,
                            expectedStatus, expectedExecutionStart,
                            expectedExecutionEnd);
                    beganPersistedWrite = true;
                } else {
                    rei.setStatus(ReportEventInstanceStatus.running);
                }

                // Failures in the hooks mark an error but still fall through, so finishInstance
                // and write completion run either way.
                try {
                    prepareOutput();
                    // The claim is checked only when a claim generation was recorded on the
                    // instance.
                    if (App.getScheduleStore() != null && rei.getId() != null
                            && rei.getPublishedOutputClaimGeneration() != null) {
                        App.getScheduleStore().validatePublishedOutputClaim(rei);
                    }
                    getHtml(schedule, rei.getInputs());
                    requirements.refresh();

                    // Whole hours by integer division: a run of 150 minutes gives 2, so the
                    // warning fires once that reaches the configured chart lifetime in hours.
                    final long duration = (new Date().getTime() -
                            rei.getExecutionStart().getTime()) / (1000 * 60 * 60);
                    final int chartLife = App.getConfig().getChartFileLifetime();
                    if (duration >= chartLife) {
                        logger.warn("The Publisher job ran longer than the value in the " +
                                "chart.file.lifetime.hours property which may result " +
                                "in missing charts within the document - please review " +
                                "this setting.");
                    }
                    endReport();
                    rei.setStatus(ReportEventInstanceStatus.completed);
                    rei.addMessage(EventMessage.Type.INFO, bundle.getString("log.report_complete"));
                } catch (final Exception e) {
                    markFailure(e);
                }
                // Run outside the hook try so the end time and title are set even after a hook
                // failure; if it throws, an end time is still supplied.
                try {
                    finishInstance();
                } catch (final Exception e) {
                    markFailure(e);
                    if (rei.getExecutionEnd() == null) rei.setExecutionEnd(terminalTime());
                }
                // Completion is tried once. On failure the instance is marked error and completion
                // is retried once so the store can record that terminal state; a second failure is
                // only logged.
                if (beganPersistedWrite) {
                    try {
                        App.getScheduleStore().completePublishedOutputWrite(rei);
                    } catch (final Exception completionFailure) {
                        markFailure(completionFailure);
                        if (rei.getExecutionEnd() == null) rei.setExecutionEnd(terminalTime());
                        try {
                            App.getScheduleStore().completePublishedOutputWrite(rei);
                        } catch (final Exception retryFailure) {
                            logger.warn("Unable to terminalize the claimed Publisher output.");
                            logger.debug("", retryFailure);
                        }
                    }
                }
            }
        } catch (final Exception e) {
            // Handles failures before or around the inner block, such as the capability check,
            // startReport, the lock or beginning the write.
            markFailure(e);
            if (rei.getExecutionEnd() == null) rei.setExecutionEnd(terminalTime());
            // Only an event that was pending and never reached a persisted write is failed here;
            // an opened write is ended by completePublishedOutputWrite instead.
            if (!beganPersistedWrite && expectedStatus == ReportEventInstanceStatus.pending
                    && App.getScheduleStore() != null && rei.getId() != null) {
                try {
                    App.getScheduleStore().failPendingOutputWrite(rei,
                            expectedExecutionStart, expectedExecutionEnd);
                } catch (final Exception terminalFailure) {
                    logger.warn("Unable to terminalize a Publisher event that failed before writing.");
                    logger.debug("", terminalFailure);
                }
            }
        }
        // Final guard so the returned instance has an end time and, when finishInstance succeeds,
        // a title.
        if (rei.getExecutionEnd() == null) {
            try {
                finishInstance();
            } catch (final Exception e) {
                markFailure(e);
                rei.setExecutionEnd(terminalTime());
            }
        }
        return rei;
    }

    /**
     * Can run several times in one generation, adding one ERROR message each time; status stays
     * error once set.
     */
    private void markFailure(final Exception failure) {
        final String msg = failure.getMessage() == null ?
                "Report generation failed." : failure.getMessage();
        // The stack trace is only logged at debug level.
        logger.warn(msg);
        logger.debug("", failure);
        rei.setStatus(ReportEventInstanceStatus.error);
        rei.addMessage(EventMessage.Type.ERROR, msg);
    }

    // Returns a time later than both prior timestamps and not before now.
    private static Date nextExecutionStart(final Date priorStart,
            final Date priorEnd) {
        long prior = Long.MIN_VALUE;
        if (priorStart != null) prior = Math.max(prior, priorStart.getTime());
        if (priorEnd != null) prior = Math.max(prior, priorEnd.getTime());
        // Guards the prior + 1 below, which would overflow to a negative time at Long.MAX_VALUE.
        if (prior == Long.MAX_VALUE) {
            throw new IllegalStateException(
                    "The prior report timestamp cannot be advanced.");
        }
        return new Date(Math.max(System.currentTimeMillis(), prior + 1L));
    }

    /**
     * The end time is never earlier than the recorded start, even if the clock moved back; with no
     * start it is simply now.
     */
    private Date terminalTime() {
        final long start = rei.getExecutionStart() == null ?
                Long.MIN_VALUE : rei.getExecutionStart().getTime();
        return new Date(Math.max(System.currentTimeMillis(), start));
    }

    /**
     * The end time must be set first because the schedule's title template receives both start and
     * end.
     */
    private void finishInstance() {
        rei.setExecutionEnd(terminalTime());
        final String title = schedule.getTitleInstance(rei.getExecutionStart(),
                rei.getExecutionEnd());
        rei.setTitle(applyInstanceTemplate(title));
    }

    /**
     * Points at this server through localhost on the configured port, used as the base for
     * resolving relative resources in output.
     */
    public String getBaseUrl() {
        return "http://localhost:" + App.getConfig().getPort() + SURVEYOR_DIRECTORY;
    }

    /** Get the plain text version of the output. */
    protected String buildOutputText(final ReportSchedule rs, final String inputs, final Date baseDate) {
        final Map<String, Object> params = ServletUtils.convertQueryStringToMap(inputs);
        params.put("viewId", rs.getViewId());
        params.put("output-type-format", rei.getFormat().name());
        params.put("output-report-option", rei.getReportOption().name());
        final Publisher pub = App.getPublisher();
        outputHTML = pub.getOutputHTML(params, baseDate);
        return pub.getOutputText(getBaseUrl() + "/", (String)params.get("class"), rei.getFormat().toString(), outputHTML);
    }

    protected Html buildOutputHtml(final ReportSchedule rs, final String inputs, final Date baseDate) {
        final Map<String, Object> params = ServletUtils.convertQueryStringToMap(inputs);
        params.put("viewId", rs.getViewId());
        params.put("output-type-format", rei.getFormat().name());
        params.put("output-report-option", rei.getReportOption().name());
        final Publisher pub = App.getPublisher();
        outputHTML = pub.getOutputHTML(params, baseDate);
        return outputHTML;
    }

    /**
     * Default no-op hooks. generateReport calls startReport, prepareOutput, getHtml and endReport
     * in that order, and only startReport runs before the output lock.
     */
    protected void startReport() throws IOException {
    }

    protected void prepareOutput() throws IOException {
    }

    abstract void getHtml(ReportSchedule schedule, String inputs) throws Exception;

    protected void endReport() throws Exception {
    }

    /**
     * Uses the current time, so date fields reflect when the template is expanded rather than the
     * base date.
     */
    protected String applyInstanceTemplate(final String template) {
        return applyInstanceTemplate(template, new Date());
    }

    protected String applyInstanceTemplate(final String template, final Date baseDate) {
        final Map<String,Object> params = new HashMap<>();
        // Spaces and '#' become '_': "Weekly #2" gives "Weekly__2".
        String name = schedule.getName().replace(' ', '_');
        name = name.replace('#', '_');
        final SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
        final SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
        final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        params.put("name", name);
        params.put("category", schedule.getCategory().getName());
        params.put("title", rei.getTitle());
        params.put("date", new ReportDate(baseDate));
        // Month uses the full month name in the default locale; day, year and time are zero-padded
        // numbers.
        params.put("time", new SimpleDateFormat("HHmmss").format(baseDate));
        params.put("month", monthFormat.format(baseDate));
        params.put("day", dayFormat.format(baseDate));
        params.put("year", yearFormat.format(baseDate));
        final String inputStr = rei.getInputs();
        // The inputs map is added only for a non-empty inputs string.
        if (inputStr.length() > 0) {
            final Map<String,String> inputParam = StringUtils.getURLInputParam(inputStr, true);
            params.put("inputs", inputParam);
        }
        // Backslashes become forward slashes and '@' becomes '_' before expansion under the
        // "report_dir" name.
        String template1 = StringUtils.strReplace(template, "\\", "/");
        template1 = template1.replace("@", "_");
        final String ret = StringUtils.applyTemplate(template1, "report_dir", params);
        return ret;
    }

    protected void sendAndLog(final MimeMessage message) throws Exception {
        // Recipients are joined with ';' and sent with category, schedule name, instance id and
        // the email provenance captured from this instance.
        App.getEmailer().submit(message, StringUtils.toString(rei.getEmailRecipients(), ";"),
                schedule.getCategory().getName(), schedule.getName(), rei.getId(), null,
                StoredEmailProvenance.capture(rei));
    }

    /**
     * A web directory gets the login links; otherwise only the direct URL is shown, labelled as
     * possibly inaccessible. The view name, start time and next scheduled time follow in both
     * cases.
     */
    protected String buildWeblinkEmailBodyHtml(final String directReportUrl, final String publicReportUrl,
                                               final boolean isWebDir) {
        final StringBuilder sb = new StringBuilder("<html><body>");
        if (isWebDir) {
            sb.append(buildReportLinksHtml(directReportUrl, publicReportUrl));
        } else if (!StringUtils.isEmpty(directReportUrl)) {
            sb.append("Report Link: <a href=\"").append(directReportUrl)
                    .append("\">Link to Published Report</a> (might not be accessible. not web link)<br>");
        }
        sb.append("View Name: ").append(schedule.getName()).append(".<br>");
        sb.append("Generated on: ").append(rei.getExecutionStart()).append(".<br>");
        sb.append("Next Scheduled Time: ").append(schedule.getNextScheduledTime()).append(".");
        sb.append("</body></html>");
        return sb.toString();
    }

    /**
     * Returns "" when neither URL is set. With only the public URL it gives "Report Links: <a
     * …>Organization Login</a><br>", and the comma appears only between two links.
     */
    static String buildReportLinksHtml(final String directReportUrl, final String publicReportUrl) {
        if (StringUtils.isEmpty(directReportUrl) && StringUtils.isEmpty(publicReportUrl)) return "";
        final StringBuilder sb = new StringBuilder();
        sb.append("Report Links: ");
        boolean hasLink = false;
        if (!StringUtils.isEmpty(directReportUrl)) {
            appendHtmlLink(sb, "Local Login", directReportUrl);
            hasLink = true;
        }
        if (!StringUtils.isEmpty(publicReportUrl)) {
            if (hasLink) sb.append(", ");
            appendHtmlLink(sb, "Organization Login", publicReportUrl);
        }
        sb.append("<br>");
        return sb.toString();
    }

    static String buildDirectReportUrl(final String protocol, final String hostName, final int port,
                                       final String fileLoc) {
        final String normalizedFileLoc = normalizePublishedFileLocation(fileLoc);
        if (StringUtils.isEmpty(protocol) || StringUtils.isEmpty(hostName)
                || StringUtils.isEmpty(normalizedFileLoc)) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(protocol).append("://").append(hostName);
        if (port > 0) sb.append(":").append(port);
        sb.append("/surveyor/").append(normalizedFileLoc);
        return sb.toString();
    }

    static String buildLocalLoginReportUrl(final String hostName, final String fileLoc) {
        return buildDirectReportUrl("https", hostName,
                App.getConfig().getSecurePort(), fileLoc);
    }

    /**
     * The publishing URL wins when set. Trailing slashes are trimmed, and a base ending in
     * "/reports" replaces the location's leading seven characters, the length of "reports". So
     * base ".../reports" and "reports/x/a.html" give ".../reports/x/a.html". Otherwise
     * "/surveyor/" is joined in as needed. Without a base, protocol and host are used, and no port
     * is added.
     */
    static String buildPublicReportUrl(final String publishingUrl, final String protocol,
                                       final String hostName, final String fileLoc) {
        final String normalizedFileLoc = normalizePublishedFileLocation(fileLoc);
        if (StringUtils.isEmpty(normalizedFileLoc)) return "";

        String baseUrl = StringUtils.strReplace(publishingUrl == null ? "" : publishingUrl.trim(), "\\", "/");
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        if (!StringUtils.isEmpty(baseUrl)) {
            if (baseUrl.endsWith("/surveyor/reports")) {
                return baseUrl + normalizedFileLoc.substring("reports".length());
            }
            if (baseUrl.endsWith("/reports")) {
                return baseUrl + normalizedFileLoc.substring("reports".length());
            }
            if (baseUrl.endsWith("/surveyor")) {
                return baseUrl + "/" + normalizedFileLoc;
            }
            return baseUrl + "/surveyor/" + normalizedFileLoc;
        }

        if (!StringUtils.isEmpty(protocol) && !StringUtils.isEmpty(hostName)) {
            return protocol + "://" + hostName + "/surveyor/" + normalizedFileLoc;
        }
        return "";
    }

    /**
     * The block goes right after the opening body tag when one exists, otherwise before the last
     * closing body tag, otherwise at the end. Tag search is case-insensitive through a lowercased
     * copy.
     */
    static String insertHtmlBlock(final String html, final String blockHtml) {
        if (StringUtils.isEmpty(blockHtml)) return html;
        if (StringUtils.isEmpty(html)) return "<html><body>" + blockHtml + "</body></html>";

        final String lowerHtml = html.toLowerCase();
        final int bodyStart = lowerHtml.indexOf("<body");
        if (bodyStart >= 0) {
            final int bodyTagEnd = lowerHtml.indexOf(">", bodyStart);
            if (bodyTagEnd >= 0) return html.substring(0, bodyTagEnd + 1) + blockHtml + html.substring(bodyTagEnd + 1);
        }

        final int bodyClose = lowerHtml.lastIndexOf("</body>");
        if (bodyClose >= 0) return html.substring(0, bodyClose) + blockHtml + html.substring(bodyClose);

        return html + blockHtml;
    }

    /**
     * Example: "\\surveyor\\reports\\a.html" becomes "reports/a.html". Every leading slash is
     * removed but only one "surveyor/" prefix.
     */
    private static String normalizePublishedFileLocation(final String fileLoc) {
        if (StringUtils.isEmpty(fileLoc)) return "";
        String normalizedFileLoc = StringUtils.strReplace(fileLoc, "\\", "/");
        while (normalizedFileLoc.startsWith("/")) {
            normalizedFileLoc = normalizedFileLoc.substring(1);
        }
        if (normalizedFileLoc.startsWith("surveyor/")) {
            normalizedFileLoc = normalizedFileLoc.substring("surveyor/".length());
        }
        return normalizedFileLoc;
    }

    private static void appendHtmlLink(final StringBuilder sb, final String label, final String url) {
        if (!StringUtils.isEmpty(url)) {
            sb.append("<a href=\"").append(url).append("\">").append(label).append("</a>");
        }
    }

    public Html getOutputHTML() {
        return outputHTML;
    }

    public String getFileName() {
        return rei.getFileName();
    }

    /**
     * The map regex is greedy and DOTALL, so everything from the first <map to the last </map> in
     * the head is removed. The usemap attributes in single quotes are stripped from the body
     * before office conversion.
     */
    protected Text getOfficeContent(final ReportSchedule rs, final String inputs) throws IOException {
        final Html output = buildOutputHtml(rs, inputs, getBaseDate());
        final String head = output.getHeadSection();
        output.setHeadSection(head == null ? "" : head.replaceAll("(?s)<map.*</map>", ""));
        output.setBodySection(output.getBodySection().replaceAll("usemap='.*?'", ""));
        return ExportToFormat.getOfficeOutput(output, getBaseUrl() + "/");
    }

    @Override
    public Date getBaseDate() {
        return baseDate;
    }

    @Override
    public void setBaseDate(Date baseDate) {
        this.baseDate = baseDate;
    }

    /**
     * True only for locations starting with "reports", the form resolved under the web root.
     */
    public boolean isWebReportDir(final String fileLoc) {
        boolean ret = true;
        if (!fileLoc.startsWith("reports")) ret = false;
        return ret;
    }
}
