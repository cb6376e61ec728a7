/*
 * Holds one execution of a report schedule: where and how its output is delivered, its status and
 * timing, the messages logged during the run, the inputs used, and the provenance of the
 * originating view. It is a plain mutable bean with no validation, and the constructors decide
 * whether defaults and a message list exist. Two transient fields keep published-output state in
 * memory only and are skipped by Java serialization. The location and email destination fields
 * each hold several values joined by ';', which getLocations and getEmailRecipients split apart.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ReportEventInstance {
    private Integer id;
    private Integer scheduleId;
    private Integer eventGroupId;

    private String title;
    private String location;
    private ReportEventInstanceStatus status;
    private List<EventMessage> messages;
    private Date executionStart;
    private Date executionEnd;
    private Date creationDate;
    private String inputs;
    private String emailDestination;
    private ReportTarget.Format format;
    private ReportTarget.ReportOption reportOption;
    private String fileName;
    private Integer originViewId;
    private String originViewCategory;
    private String originViewName;
    private String originViewHash;
    private String originScheduleName;
    private String originEdition;
    private String originLicenseEvidence;
    /**
     * Null until set, and never included in toString.
     */
    private transient Long publishedOutputClaimGeneration;
    private transient boolean publishedOutputWritePersisted;

    /**
     * Applies the defaults plus an empty synchronized message list, so addMessage works
     * immediately.
     */
    public ReportEventInstance() {
        this(new ArrayList<EventMessage>());
    }

    /**
     * With false, every field, including messages, stays null; addMessage and getEmailRecipients
     * then require setMessages and setEmailDestination first.
     */
    public ReportEventInstance(final boolean initializeDefaults) {
        if (initializeDefaults) {
            title = "noName";
            emailDestination = "";
            format = ReportTarget.Format.html;
            reportOption = ReportTarget.ReportOption.file;
            fileName = "";
        }
    }

    /**
     * A null list is replaced by an empty one; adds made through this instance are synchronized,
     * but writes made through the caller's original reference bypass the wrapper.
     */
    public ReportEventInstance(final List<EventMessage> messages) {
        this(true);
        List<EventMessage> list = messages;
        if (list == null) {
            list = new ArrayList<EventMessage>();
        }
        this.messages = Collections.synchronizedList(list);
    }

    public Integer getId() {
        return id;
    }

    public Long getPublishedOutputClaimGeneration() {
        return publishedOutputClaimGeneration;
    }

    public void setPublishedOutputClaimGeneration(final Long claimGeneration) {
        this.publishedOutputClaimGeneration = claimGeneration;
    }

    public boolean isPublishedOutputWritePersisted() {
        return publishedOutputWritePersisted;
    }

    public void setPublishedOutputWritePersisted(final boolean persisted) {
        this.publishedOutputWritePersisted = persisted;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public Integer getScheduleId() {
        return scheduleId;
    }

    /**
     * Sets the schedule identifier.
     */
    public void setScheduleId(final Integer scheduleId) {
        this.scheduleId = scheduleId;
    }

    public Integer getEventGroupId() {
        return eventGroupId;
    }

    public void setEventGroupId(final Integer eventGroupId) {
        this.eventGroupId = eventGroupId;
    }    

    @Override
    public String toString() {
        // Multi-line summary; ids, inputs, the creation date and the origin fields are left out.
        return "location=" + location + "\n"
                + "emaildestination=" + emailDestination + "\n"
                + "format=" + format + "\n"
                + "reportoption=" + reportOption + "\n"
                + "filename=" + fileName + "\n"
                + "report=" + title + "\n"
                + "status=" + status + "\n"
                + "messages=" + messages + "\n"
                + "executionStart=" + executionStart + "\n"
                + "executionEnd=" + executionEnd;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public Date getExecutionEnd() {
        return executionEnd;
    }

    public void setExecutionEnd(final Date executionEnd) {
        this.executionEnd = executionEnd;
    }

    public Date getExecutionStart() {
        return executionStart;
    }

    public void setExecutionStart(final Date executionStart) {
        this.executionStart = executionStart;
    }

    public String getLocation() {
        return location;
    }

    public String[] getLocations() {
        return StringUtils.parseNamedList(location, ";");
    }

    public void setLocation(final String location) {
        this.location = location;
    }

    public List<EventMessage> getMessages() {
        return messages;
    }

    public void setMessages(final List<EventMessage> messages) {
        // Stored as given, without the synchronized wrapper the constructors apply.
        this.messages = messages;
    }

    public void addMessage(final EventMessage.Type type, final String msg) {
        // Stamps each message with the current time; messages must be non-null.
        messages.add(new EventMessage(type, new Date(), msg));
    }

    public String getInputs() {
        return inputs;
    }

    public void setInputs(final String inputs) {
        this.inputs = inputs;
    }

    public void setStatus(final ReportEventInstanceStatus attribute) {
        status = attribute;
    }

    public ReportEventInstanceStatus getStatus() {
        return status;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(final Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getEmailDestination() {
        return emailDestination;
    }

    public void setEmailDestination(final String emailDestination) {
        this.emailDestination = emailDestination;
    }

    public List<String> getEmailRecipients() {
        // split keeps an empty destination as one element, so "" gives a list holding one empty
        // string, while "a; b" gives [a, b] after trimming.
        String[] arr = emailDestination.split(";");
        List<String> ret = new ArrayList<String>(arr.length);
        for (String email : arr) {
            ret.add(email.trim());
        }
        return ret;
    }

    public ReportTarget.Format getFormat() {
        return format;
    }

    public void setFormat(final ReportTarget.Format format) {
        this.format = format;
    }

    public ReportTarget.ReportOption getReportOption() {
        return reportOption;
    }

    public void setReportOption(final ReportTarget.ReportOption reportOption) {
        this.reportOption = reportOption;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public Integer getOriginViewId() {
        return originViewId;
    }

    public void setOriginViewId(final Integer originViewId) {
        this.originViewId = originViewId;
    }

    public String getOriginViewCategory() {
        return originViewCategory;
    }

    public void setOriginViewCategory(final String originViewCategory) {
        this.originViewCategory = originViewCategory;
    }

    public String getOriginViewName() {
        return originViewName;
    }

    public void setOriginViewName(final String originViewName) {
        this.originViewName = originViewName;
    }

    public String getOriginViewHash() {
        return originViewHash;
    }

    public void setOriginViewHash(final String originViewHash) {
        this.originViewHash = originViewHash;
    }

    public String getOriginScheduleName() {
        return originScheduleName;
    }

    public void setOriginScheduleName(final String originScheduleName) {
        this.originScheduleName = originScheduleName;
    }

    public String getOriginEdition() {
        return originEdition;
    }

    public void setOriginEdition(final String originEdition) {
        this.originEdition = originEdition;
    }

    public String getOriginLicenseEvidence() {
        return originLicenseEvidence;
    }

    public void setOriginLicenseEvidence(final String originLicenseEvidence) {
        this.originLicenseEvidence = originLicenseEvidence;
    }

    public boolean hasOriginProvenance() {
        // True only when all seven origin fields are set; a single missing one, such as
        // originViewHash, makes it false.
        return originViewId != null
                && originViewCategory != null
                && originViewName != null
                && originViewHash != null
                && originScheduleName != null
                && originEdition != null
                && originLicenseEvidence != null;
    }

    public boolean hasLicenseEvidence() {
        // Needs only the edition and license evidence, two of the fields hasOriginProvenance
        // checks.
        return originEdition != null && originLicenseEvidence != null;
    }
}
