/*
 * Moves report schedules between a ScheduleStore and an XML document, together with each
 * schedule's targets and, optionally, its run history. Export gathers schedules sorted by name and
 * then id, maps each view id to its category and view name, and buildJDomTree writes one schedule
 * element per entry. Import first parses the whole XML in inToObjects into unsaved ReportSchedule
 * objects keyed to their targets and report events, rewriting old-style input query strings
 * through processInputs. Then addScheduleEntry stores each one after the mutation context admits
 * it. The overwrite flag, set before importing, decides whether a schedule already in the store is
 * replaced or left alone.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.VersionStringComparator;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.licensing.ScheduleAdministrationPolicy;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportSchedule.MaxAgeUnit;
import com.sl.surveyor.publisher.ReportTarget.ReportOption;
import com.sl.surveyor.report.store.ViewExportImport;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold the overwrite flag and a mutation context, so one importer configured through
 * setOverwrite applies the same rule to every entry it imports; the export methods use neither.
 */
public class ScheduleExportImport {
    private static final Logger logger = LoggerFactory.getLogger(ScheduleExportImport.class);
    
    /**
     * Element and attribute names used both when writing and when reading the XML; buildJDomTree
     * and inToObjects refer to the same constants, so changing a value changes the file format on
     * both sides at once.
     */
    public static final String CREATION_DATE = "creation-date";
    public static final String INPUTS = "inputs";
    public static final String STATUS = "status";
    public static final String INSTANCE = "instance";
    public static final String SURVEYOR_VIEW = "surveyor-view";
    public static final String SURVEYOR_CATEGORY = "surveyor-category";
    public static final String TITLE = "title";
    public static final String TITLE_NAME = "title_name";
    public static final String SCHEDULES_XML = "schedules.xml";
    public static final String MESSAGE = "message";
    public static final String DESTINATION = "destination";
    public static final String EMAIL_DESTINATION = "emaildestination";
    public static final String FILE_DESTINATION = "filedestination";
    public static final String LOCATION = "location";
    public static final String RUN_END = "run-end";
    public static final String RUN_START = "run-start";
    public static final String REPORT_EVENT = "report-event";
    public static final String CATEGORY = "category";
    public static final String TARGET = "target";
    public static final String SCHEDULE = "schedule";
    public static final String PERSIST = "persist";
    public static final String PERSIST_UNITS = "persist-units";
    public static final String DELETE_ON_DISK = "delete-on-disk";
    public static final String RUN_TIME = "run-time";
    public static final String RUN_WHEN = "run-when";
    public static final String RUN_FREQUENCY = "run-frequency";
    public static final String NAME = "name";
    public static final String ID = "id";
    public static final String DESCRIPTION = "description";
    public static final String FORMAT = "format";
    public static final String REPORT_OPTION = "reportoption";
    public static final String FILENAME = "filename";
    public static final String ENABLED = "enabled";
    public static final String EMAIL_SUMMARY = "emailsummary";
    public static final String SUMMARY_EMAIL_ADDRESS = "summary-email-address";

    /**
     * Matches input keys that hold a metric reference, such as metric, object-metric,
     * instance-metric@2 or summ_avg@metric; processInputs rewrites the values only of keys this
     * pattern accepts in full.
     */
    static final Pattern METRIC_NAME_PATTERN = Pattern.compile("(summ_[a-z]+@)?((object|instance)-)?metric(@(\\S*))?");
    /**
     * Recognises an object metric path such as /objects/disk/metrics/used; processInputs slices
     * the object part and the metric part out of the value by position rather than through the
     * group.
     */
    static final Pattern OBJECT_METRIC_PATH_PATTERN = Pattern.compile("/objects/.*/metrics/(.*)");
    /**
     * Any other path of at least two segments, such as /cpu/util, counts as a system metric
     * reference once the object pattern has failed.
     */
    static final Pattern METRIC_PATH_PATTERN = Pattern.compile("/[^/]+(/.*)");

    /**
     * Defaults to true, so an imported schedule that addScheduleEntry finds already in the store
     * replaces it unless setOverwrite(false) is called first.
     */
    private boolean overwrite=true;

    /** Context that must admit every schedule import mutation. */
    private final ScheduleAdministrationPolicy.MutationContext mutationContext;

    /**
     * Construct an importer using the trusted internal maintenance context.
     */
    public ScheduleExportImport() {
        this(ScheduleAdministrationPolicy.trustedInternalMaintenance());
    }

    /**
     * Construct an importer that asks the supplied schedule mutation context
     * to admit every imported schedule entry.
     *
     * @param mutationContext context that admits schedule import mutations; must not be null
     */
    public ScheduleExportImport(ScheduleAdministrationPolicy.MutationContext mutationContext) {
        // Rejecting null here means addScheduleEntry can call the context without checking it.
        if (mutationContext == null) {
            throw new IllegalArgumentException("A schedule mutation context is required.");
        }
        this.mutationContext = mutationContext;
    }

    /** Construct an importer using the live user administration context. */
    public static ScheduleExportImport forLiveUserAdministration() {
        return new ScheduleExportImport(ScheduleAdministrationPolicy.liveUserAdministration());
    }

    /**
     * Imports scheduler file.
     * @param in Reader
     * @param ss ScheduleStore
     * @param includeHistory boolean
     * @param messages message collection
     * @throws JDOMException in case of error with the formatting of the input
     */
    public void importSchedules(String version, Reader in,ScheduleStore ss,boolean includeHistory,Collection<EventMessage> messages) throws JDOMException  {
        // Lookup from the pair [category name, view name] to view id, built from every view of
        // every category; inToObjects uses it to bind each imported schedule to a local view,
        // since the XML carries names rather than ids.
        Map<List<String>, Integer> views = new HashMap<>();
        for (ViewInfo vi : App.getViews().getViews(App.getViews().getCategories())) {
            views.put(Arrays.asList(new String[] {vi.getCategory().getName(), vi.getName()}), vi.getId());
        }
        List<EventMessage> msgs = new ArrayList<EventMessage>();
        // Parse messages go into a local list and are copied to the caller's collection before any
        // entry is stored, so warnings about missing views come first, followed by the messages
        // for added, overwritten or failed schedules.
        Map<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>> schedObjects = inToObjects(version, views, in, msgs);
        messages.addAll(msgs);
        // The entries come from a HashMap, so schedules are stored in hash order rather than file
        // order.
        for (Entry<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>> entry : schedObjects.entrySet()) {
            addScheduleEntry(entry, ss, includeHistory, messages);
        }
    }
    
    /**
     * Imports schedule data that matches the given patterns.
     * @param schedules patterns of the form "category" or "category/name" selecting the schedules to import.
     */
    public void importDynamicallySelectedSchedules(Reader in,ScheduleStore ss, List<String> schedules, List<String> messages) throws JDOMException {
        // Without a version argument the input is treated as written by the running version, so
        // processInputs migrates inputs only if CurrentVersion.getId() itself compares below 11.2.
        importDynamicallySelectedSchedules(CurrentVersion.getId(), in, ss, schedules, messages);
    }

    /**
     * Imports schedule data that matches the given patterns.
     * @param schedules patterns of the form "category" or "category/name" selecting the schedules to import.
     */
    public void importDynamicallySelectedSchedules(String version, Reader in, ScheduleStore ss, List<String> schedules, List<String> messages) throws JDOMException {
        List<EventMessage> msgs = new ArrayList<EventMessage>();
        Map<List<String>, Integer> views = new HashMap<>();
        for (ViewInfo vi : App.getViews().getViews(App.getViews().getCategories())) {
            views.put(Arrays.asList(new String[] {vi.getCategory().getName(), vi.getName()}), vi.getId());
        }
        // The whole file is parsed before any selection is made, so a file that fails to parse
        // imports nothing.
        Map<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>> schedObjects = inToObjects(version, views, in, msgs);
        for (Entry<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>> entry : schedObjects.entrySet()) {
            ReportSchedule s = entry.getKey();
            ScheduleCategory category = s.getCategory();
            // Each pattern is tested separately, so a schedule that matches two patterns is passed
            // to addScheduleEntry once per match.
            for (String schedPattern : schedules) {
                // String.split rules apply: "Ops" gives one part, "Ops/Disk.*" gives two, parts
                // after the second are ignored, and "/" alone yields an empty array, leaving
                // pattern null so nothing matches.
                String[] schedParts = schedPattern.split("/");
                String pattern = null;
                String value = null;
                // Only a single part, so assume it is a category name
                if (schedParts.length == 1) {
                    pattern = schedParts[0];
                    value = category.getName();
                }
                // Multiple parts: match category and schedule name as regular expressions
                else if (schedParts.length > 1) {
                    // Example: "Ops/Disk.*" becomes the regex Ops/Disk.* and is tested against
                    // "Ops/Disk usage" for a schedule named Disk usage in category Ops.
                    pattern = schedParts[0] + "/" + schedParts[1];
                    value = category.getName() + "/" + s.getName();
                }
                // If the schedule matches one of the requested patterns, try to import it
                if (pattern != null && Pattern.matches(pattern, value)) {
                    // History is always included for dynamically selected schedules, and the
                    // importer's overwrite flag still decides what happens to schedules already
                    // stored.
                    addScheduleEntry(entry, ss, true, msgs);
                }
            }
        }
        // The caller receives only the text of each message, without its type, time or exception.
        for (EventMessage em : msgs) {
            messages.add(em.getMessage());
        }
    }
    
    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    /**
     * Stores one parsed schedule with its targets and, when includeHistory is set, its report
     * events, adding a progress message to messages; returns false when the schedule was skipped
     * because overwrite is off or a RuntimeException stopped the import, true otherwise.
     */
    public boolean addScheduleEntry(Entry<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>> entry, ScheduleStore ss,boolean includeHistory,Collection<EventMessage> messages) {
        // Admission runs before the try, so anything it throws reaches the caller rather than
        // becoming an error message, and the store has not been touched yet.
        mutationContext.admitScheduleImportMutation();
        boolean ret = true;
        ReportSchedule s = entry.getKey();
        ScheduleCategory category = s.getCategory();
        
        Pair<Collection<ReportTarget>, Collection<ReportEvent>> pair = entry.getValue();
        
        try {
            // Add category if necessary
            if (category.getId() == null) {
                ScheduleCategory existing = ss.getCategory(category.getName());
                if (existing != null) {
                    s.setCategory(existing);
                } else {
                    ss.add(category);
                }
            }           
            // Check to see if the report schedule exists. If does, then check to
            // see if we should overwrite
            ReportSchedule existing = ss.find(s);
            // Set only on overwrite, holding the targets the replaced schedule had before it was
            // deleted so they can be restored afterwards.
            List<ReportTarget> targetsExisting = null;
            boolean importedTargetsWithSchedule=false;
            if (existing == null) {
                // A new schedule is stored together with its imported targets in one call, and the
                // returned object replaces s because its id is needed for the report events below.
                s=ss.addScheduleWithTargets(s, pair.getFirst());
                importedTargetsWithSchedule=true;
                messages.add(new EventMessage("Schedule '" + s.getName() + "' was added"));
            } else if (!overwrite) {
                // A skipped existing schedule adds no message, so the caller sees nothing for it
                // except the false result.
                return false;
            } else {
                // delete existing ReportSchedule, add the imported one.
                targetsExisting= ss.getTargets(existing);
                // The old schedule is deleted before the imported one is added; its targets were
                // read just before so they are not lost with it.
                ss.delete(existing);
                s = ss.add(s);
                messages.add(new EventMessage("Schedule '" + s.getName() + "' was overwritten"));
            }
            if (!importedTargetsWithSchedule) {
                // Only reached on overwrite, since a new schedule already received its targets in
                // addScheduleWithTargets.
                ss.addTargets(pair.getFirst(),s.getId());
            }
            if (includeHistory) {
                // Events are attached to the id of the stored schedule, not that of the parsed
                // entry.
                ss.addReportEvents(pair.getSecond(),s.getId());
            }
            // Reconciles old and imported targets after an overwrite: every old target is stored
            // again, and an imported target equal to an old one is deleted so the pair is not kept
            // twice.
            if(targetsExisting != null) {
                List<ReportTarget> targetsS=ss.getTargets(s);
                for(ReportTarget targetExisting: targetsExisting) {
                    for(ReportTarget targetS: targetsS) {
                        // Before comparing, Notify Once is made present on both sides: whichever
                        // inputs lack it get Notify Once=false inserted ahead of the Recipients or
                        // SNMP Address parameter. Example: old inputs x=1&Recipients=a against
                        // imported x=1&Notify Once=true&Recipients=a become x=1&Notify
                        // Once=false&Recipients=a.
                        if(targetS.getInputs().toString().contains("Notify Once") && !targetExisting.getInputs().toString().contains("Notify Once")) {
                            targetExisting.setInputs(targetExisting.getInputs().toString().replace("&Recipients", "&Notify Once=false&Recipients"));
                            targetExisting.setInputs(targetExisting.getInputs().toString().replace("&SNMP Address", "&Notify Once=false&SNMP Address"));
                        }
                        if(!targetS.getInputs().toString().contains("Notify Once") && targetExisting.getInputs().toString().contains("Notify Once")) {
                            // No store call follows this change to the imported target; it serves
                            // the isEqualTo check below.
                            targetS.setInputs(targetS.getInputs().toString().replace("&Recipients", "&Notify Once=false&Recipients"));
                            targetS.setInputs(targetS.getInputs().toString().replace("&SNMP Address", "&Notify Once=false&SNMP Address"));
                        }
                        if(targetS.isEqualTo(targetExisting)) {
                            // For each old target only the first equal imported target is deleted,
                            // then the inner loop stops.
                            ss.delete(targetS);
                            break;
                        }
                    }
                }
                // Old targets, including any Notify Once inputs added above, are stored again
                // under the new schedule id.
                ss.addTargets(targetsExisting,s.getId());
            }
        } catch (RuntimeException e) {
            // Any RuntimeException ends this entry only; the caller's loop goes on with the next
            // schedule, and store changes made before the failure are not undone in this method.
            ret = false;
            String msg;
            Throwable cause = e.getCause();
            // SQL state 22001 is the standard code for string data right truncation, raised when a
            // value is longer than its column.
            if (cause instanceof SQLException && "22001".equals(((SQLException) cause).getSQLState())) {
                msg="Database field too narrow to hold value.\n" + e.getMessage();
            } else {
                msg="Problem importing schedule data: " + e.getMessage();
            }
            logger.warn(msg,e);
            // The error message keeps the exception; importDynamicallySelectedSchedules later
            // passes on only its text.
            messages.add(new EventMessage(EventMessage.Type.ERROR, new Date(), msg, e));
        }
        return ret;
    }

    /**
     * Parses the XML into unsaved schedules mapped to their targets and report events without
     * touching the store; version decides whether inputs get the pre-11.2 migration, and views
     * resolves each schedule's view by category and view name. Unknown views become ERROR
     * messages, while a missing or malformed required value such as persist, status or message
     * time throws out of the method.
     */
    @SuppressWarnings("unchecked")
    public Map<ReportSchedule,Pair<Collection<ReportTarget>,Collection<ReportEvent>>> inToObjects(String version, Map<List<String>, Integer> views, Reader in, Collection<EventMessage> messages) throws JDOMException {
        SAXBuilder builder = new SAXBuilder();
        // Do not resolve external entities or DTDs from imported files
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc;
        try {
            // An IOException from the reader is wrapped so callers handle one checked exception
            // type for unreadable and malformed input alike.
            doc = builder.build(in);
        } catch (IOException e) {
            throw new JDOMException("Could not read the schedules", e);
        }
        // Only direct schedule children of the root are read; the root's own name is not checked.
        List<Element> schedList = (List<Element>)doc.getRootElement().getChildren(SCHEDULE);
        Map<ReportSchedule,Pair<Collection<ReportTarget>,Collection<ReportEvent>>> objects = new HashMap<ReportSchedule,Pair<Collection<ReportTarget>,Collection<ReportEvent>>>(schedList.size());
        // Shared across the loop so schedules naming the same category share one ScheduleCategory
        // object.
        Map<String, ScheduleCategory> categories = new HashMap<String, ScheduleCategory>();
        for (Element scheduleElem : schedList) {
            ReportSchedule rs=new ReportSchedule();
            rs.setName(scheduleElem.getAttributeValue(NAME));
            String surveyorCategory = scheduleElem.getAttributeValue(SURVEYOR_CATEGORY);
            String viewName = scheduleElem.getAttributeValue(SURVEYOR_VIEW);
            // A schedule without surveyor-category or surveyor-view, which buildJDomTree omits
            // when the view id was unknown, is kept but permanently disabled; the message names
            // the category even when only the view attribute is missing.
            if (surveyorCategory == null || viewName == null) {
                messages.add(new EventMessage(EventMessage.Type.ERROR, new Date(), "Schedule '" + rs.getName() + "' could not locate category '" + surveyorCategory + "'"));
                rs.makePermanentlyDisabled();
            } else {
                // The key must have the same shape as the Arrays.asList keys built by the callers,
                // since List equality compares elements in order.
                Integer viewId = views.get(Arrays.asList(new String[] {surveyorCategory, viewName}));
                if (viewId != null) {
                    rs.setViewId(viewId);
                } else {
                    messages.add(new EventMessage(EventMessage.Type.ERROR, new Date(), "Schedule '" + rs.getName() + "' could not locate view '" + viewName + "'"));
                    rs.makePermanentlyDisabled();
                }
            }
            // Permanent disablement overrides the enabled attribute; otherwise a missing attribute
            // means enabled, and any value other than true, in any letter case, means disabled.
            if (rs.isPermanentlyDisabled()) {
                rs.setEnabled(false);
            } else {
                String enabledStr = scheduleElem.getAttributeValue(ENABLED);
                rs.setEnabled(enabledStr == null || Boolean.parseBoolean(enabledStr));
            }
            rs.setTitleTemplate(scheduleElem.getAttributeValue(TITLE));
            rs.setDescription(scheduleElem.getAttributeValue(DESCRIPTION));
            String runFreqStr = scheduleElem.getAttributeValue(RUN_FREQUENCY);
            // A missing run-frequency means daily; an unknown name makes valueOf throw
            // IllegalArgumentException, which ends the whole parse.
            rs.setRunFrequency(runFreqStr == null ? ReportSchedule.RunFrequency.daily : ReportSchedule.RunFrequency.valueOf(runFreqStr));
            rs.setRunDay(scheduleElem.getAttributeValue(RUN_WHEN));
            rs.setRunTime(scheduleElem.getAttributeValue(RUN_TIME));
            // persist has no default: a missing or non-numeric value throws NumberFormatException.
            rs.setMaxAge(Integer.parseInt(scheduleElem.getAttributeValue(PERSIST)));
            String maxAgeStr = scheduleElem.getAttributeValue(PERSIST_UNITS);
            // A missing persist-units means weeks and a missing delete-on-disk means true, while a
            // missing emailsummary means false.
            rs.setMaxAgeUnits(maxAgeStr == null ? MaxAgeUnit.weeks : MaxAgeUnit.valueOf(maxAgeStr));
            String deleteOnDisk = scheduleElem.getAttributeValue(DELETE_ON_DISK);
            rs.setDeleteOnDisk(deleteOnDisk == null || Boolean.parseBoolean(deleteOnDisk));
            
            String emailSummary = scheduleElem.getAttributeValue(EMAIL_SUMMARY);
            rs.setEmailSummary( (emailSummary != null) ? Boolean.parseBoolean(emailSummary) : false);
            String summaryEmailDest = scheduleElem.getAttributeValue(SUMMARY_EMAIL_ADDRESS);
            // An absent or empty summary address leaves the schedule's email destination as a new
            // ReportSchedule has it.
            if (summaryEmailDest != null && !summaryEmailDest.isEmpty() ) {
                rs.setEmailDestination(summaryEmailDest);
            }
            
            // Reuse the same ScheduleCategory objects
            String categoryStr = scheduleElem.getAttributeValue(CATEGORY);
            // A missing category attribute gives a null key, which HashMap accepts, so such
            // schedules share one category with a null name.
            ScheduleCategory category = categories.get(categoryStr);
            if (category == null) {
                category=new ScheduleCategory();
                category.setName(categoryStr);
                categories.put(categoryStr, category);
            }
            rs.setCategory(category);

            // Evaluated per schedule but depends only on version: inputs from files older than
            // 11.2, as ordered by VersionStringComparator, are migrated. Example: 11.1 compares
            // below 11.2, so needsMigration is true.
            boolean needsMigration = new VersionStringComparator().compare(version, "11.2") < 0;
            
            Collection<ReportTarget> targets = new ArrayList<ReportTarget>();
            for (Element targetElem : (List<Element>) scheduleElem.getChildren(TARGET)) {
                ReportTarget target;
                // A target with the single destination attribute uses the one-argument
                // constructor; otherwise title_name, filedestination and emaildestination are
                // read, with a missing title becoming an empty string.
                if (targetElem.getAttributeValue(DESTINATION) != null) {
                    target = new ReportTarget(targetElem.getAttributeValue(DESTINATION));
                } else {
                    target = new ReportTarget(targetElem.getAttributeValue(TITLE_NAME)==null? "" :targetElem.getAttributeValue(TITLE_NAME) , 
                            targetElem.getAttributeValue(FILE_DESTINATION), 
                            targetElem.getAttributeValue(EMAIL_DESTINATION));
                }
                target.setScheduleId(rs.getId());
                // Without a reportoption attribute the option is inferred: a destination that
                // StringUtils.isEmail accepts means email, anything else means file.
                if (targetElem.getAttributeValue(REPORT_OPTION) != null) {
                    target.setRepOption(ReportOption.getEnum(targetElem.getAttributeValue(REPORT_OPTION)));
                } else if (StringUtils.isEmail(targetElem.getAttributeValue(DESTINATION))) {
                    target.setRepOption(ReportOption.email);
                } else {
                    target.setRepOption(ReportOption.file);
                }
                try {
                    // Any failure, including a missing or unknown format name, falls back to html.
                    target.setFormat(ReportTarget.Format.valueOf(targetElem.getAttributeValue(FORMAT)));
                } catch (Exception e) {
                    target.setFormat(ReportTarget.Format.html);
                }
                if (StringUtils.length(targetElem.getAttributeValue(FILENAME)) > 0) {
                    target.setFileName(targetElem.getAttributeValue(FILENAME));
                }
                String enabledStr = targetElem.getAttributeValue(ENABLED);
                // A permanently disabled schedule forces every one of its targets off; otherwise
                // the same default-to-enabled rule as for the schedule applies.
                target.setEnabled(rs.isPermanentlyDisabled() ? false : (enabledStr == null || Boolean.parseBoolean(enabledStr)));
                // Inputs are migrated with the schedule's surveyor category and view names, which
                // processInputs uses to look up object types in that view.
                target.setInputs(processInputs(needsMigration, targetElem.getAttributeValue(INPUTS), surveyorCategory, viewName));
                targets.add(target);
            }
            
            // Each report-event element becomes one ReportEvent, and each of its instance children
            // becomes one ReportEventInstance.
            List<Element> reList = scheduleElem.getChildren(REPORT_EVENT);
            Collection<ReportEvent> repEvents = new ArrayList<ReportEvent>(reList.size());
            for (Element reportEventElem : reList) {
                ReportEvent re=new ReportEvent();
                List<Element> reiList = reportEventElem.getChildren(INSTANCE);
                for (Element instElem : reiList) {
                    ReportEventInstance rei=new ReportEventInstance(null);
                    rei.setTitle(instElem.getAttributeValue(NAME));
                    if (instElem.getAttributeValue(RUN_START) != null) {
                        // Times are read as milliseconds since the epoch, the form buildJDomTree
                        // writes with Date.getTime.
                        rei.setExecutionStart(new Date(Long.parseLong(instElem.getAttributeValue(RUN_START))));
                    }
                    if (instElem.getAttributeValue(RUN_END) != null) {
                        rei.setExecutionEnd(new Date(Long.parseLong(instElem.getAttributeValue(RUN_END))));
                    }
                    // Without creation-date the execution start is used, which is itself null when
                    // run-start is also missing.
                    if (instElem.getAttribute(CREATION_DATE) != null) {
                        rei.setCreationDate(new Date(Long.parseLong(instElem.getAttributeValue(CREATION_DATE))));
                    } else {
                        rei.setCreationDate(rei.getExecutionStart());
                    }
                    String emailDest = instElem.getAttributeValue(EMAIL_DESTINATION);
                    rei.setEmailDestination(emailDest != null ? emailDest : "");
                    try {
                        // When ReportOption.getEnum throws, the option falls back to file; the
                        // location check below may still switch it to email.
                        rei.setReportOption(ReportOption.getEnum(instElem.getAttributeValue(REPORT_OPTION)));
                    } catch (Exception e) {
                        rei.setReportOption(ReportOption.file);
                    }

                    // Older exports may hold an email address in the location field
                    String instElemLocation = instElem.getAttributeValue(LOCATION);
                    if(instElemLocation != null) {
                        // A location that StringUtils.isEmail accepts becomes the email
                        // destination, forces the option to email and is cleared; any other
                        // location is kept as it is.
                        if(!StringUtils.isEmail(instElemLocation))
                            rei.setLocation(instElemLocation);
                        else {
                            rei.setEmailDestination(instElemLocation);
                            rei.setReportOption(ReportOption.email);
                            rei.setLocation("");
                        }
                    }

                    try {
                        rei.setFormat(ReportTarget.Format.valueOf(instElem.getAttributeValue(FORMAT)));
                    } catch (Exception e) {
                        rei.setFormat(ReportTarget.Format.html);
                    }
                    String filename = instElem.getAttributeValue(FILENAME);
                    // A missing filename or email destination is stored as an empty string rather
                    // than null.
                    rei.setFileName(filename != null ? filename : "");
                    rei.setInputs(processInputs(needsMigration, instElem.getAttributeValue(INPUTS), surveyorCategory, viewName));
                    String statusStr = instElem.getAttributeValue(STATUS);
                    // "re-scheduled" is the one spelling mapped by hand; any other value must be
                    // an exact enum constant name, and a missing status fails in valueOf.
                    ReportEventInstanceStatus status = "re-scheduled".equals(statusStr) ?
                        ReportEventInstanceStatus.rescheduled : ReportEventInstanceStatus.valueOf(statusStr);
                    // The legacy success status maps to completed
                    if (status == ReportEventInstanceStatus.success) {
                        status = ReportEventInstanceStatus.completed;
                    // Reports still running or pending at export time cannot be
                    // known to have succeeded, so mark them as error.
                    } else if (status == ReportEventInstanceStatus.running || status == ReportEventInstanceStatus.pending) {
                        status = ReportEventInstanceStatus.error;
                    }
                    rei.setStatus(status);
                    // Messages are added straight into the instance's own list.
                    List<EventMessage> reportEventMessageList = rei.getMessages();

                    List<Element> msgList = instElem.getChildren(MESSAGE);
                    for (Element msgElem : msgList) {
                        // Message types may be stored as enum names or as integers
                        String typeStr = msgElem.getAttributeValue("type");
                        EventMessage.Type type = null;
                        try {
                            // An enum name is tried first and a numeric code second; type and time
                            // are both required on every message element.
                            type = EventMessage.Type.valueOf(typeStr);
                        } catch (IllegalArgumentException e) {
                            type = EventMessage.Type.getEnum(Integer.parseInt(typeStr));
                        }
                        Date mtime = new Date(Long.parseLong(msgElem.getAttributeValue("time")));
                        String messageTxt = msgElem.getText();
                                                                                                        
                        // truncate long messages
                        if (messageTxt.length() > 255) {
                            // Text longer than 255 characters is cut to its first 253, while 255
                            // or fewer is kept whole. Example: a 300 character message keeps
                            // characters 0 to 252.
                            messageTxt=messageTxt.substring(0, 253);
                        }
                        EventMessage message = new EventMessage(type, mtime, messageTxt);
                        reportEventMessageList.add(message);
                    }
                    re.getInstances().add(rei);
                }
                repEvents.add(re);
            }
            Pair<Collection<ReportTarget>, Collection<ReportEvent>> pair=new Pair<Collection<ReportTarget>, Collection<ReportEvent>>(targets,repEvents);
            // Nothing is saved yet; storing the schedule, targets and events is left to
            // addScheduleEntry.
            objects.put(rs, pair);
        }
        return objects;
    }
    
    /**
     * For files older than 11.2, rewrites an input query string so metric references take
     * type:metric form and object lists take type:name form. Migrated or not, the result passes
     * through StringUtils.truncateQueryString with a limit of 1024. The string is rebuilt only
     * when something changed, so unchanged input keeps its original order and encoding.
     */
    String processInputs(boolean needsMigration, String inputStr, String cat, String view) {
        if (needsMigration) {
            // Values are cast to String below, so each parameter is handled as a single value.
            Map<String, Object> inputMap = ServletUtils.convertQueryStringToMap(inputStr);
            boolean changed = false;
            // Both loops walk a copy of the key set because the second one adds and removes keys
            // while iterating.
            for (String key : new HashSet<String>(inputMap.keySet())) {
                String val = (String)inputMap.get(key);
                if (METRIC_NAME_PATTERN.matcher(key).matches()) {
                    Matcher matcher = OBJECT_METRIC_PATH_PATTERN.matcher(val);
                    // Handle Object metric reference
                    if (matcher.matches()) {
                        // 8 is the length of "/objects". Example: /objects/disk/metrics/used gives
                        // ot /disk, metric /used, and the stored value /disk:/used.
                        String ot = val.substring(8, val.indexOf("/metrics"));
                        String metric = val.substring(("/objects" + ot + "/metrics").length());
                        inputMap.put(key, ot + ":" + metric);
                        changed = true;
                    // Handle system metric reference
                    } else {
                        matcher = METRIC_PATH_PATTERN.matcher(val);
                        if (matcher.matches()) {
                            String metric = ViewExportImport.getMetricPartFrom(val);
                            // Example: a value such as /cpu/util is stored as /system: followed by
                            // whatever ViewExportImport.getMetricPartFrom extracts from it.
                            inputMap.put(key, "/system:" + metric);
                            changed = true;
                        }
                    }
                }
            }
            // Metric values are converted above, so object types can be read from them here
            for (String key : new HashSet<String>(inputMap.keySet())) {
                String val = (String)inputMap.get(key);
                // Keys objects, objects2 and so on, or object, hold comma-separated object names
                // that get prefixed with an object type.
                if ((key.startsWith("objects") || key.equals("object"))) {
                    // Get the object type from the object-type parameter
                    String suffix = "";
                    // The suffix ties a list key to its companion keys: for objects2 the type is
                    // looked up as object-type2, then object-metric2; for object the suffix stays
                    // empty.
                    if(key.startsWith("objects"))
                        suffix = key.substring("objects".length());
                    String ot = (String)inputMap.get("object-type" + suffix);
                    if (ot == null) {
                        // Get the object type from the object-metric parameter
                        ot = (String)inputMap.get("object-metric" + suffix);
                        if (ot != null) {
                            // object-metric values were already converted to type:metric above, so
                            // the type is the text before the first colon; a value without a colon
                            // makes indexOf return -1 and substring throw.
                            ot = ot.substring(0, ot.indexOf(":"));
                        }
                    }
                    if (ot == null) {
                        // /system is kept when the view yields no type either.
                        ot = "/system";
                        // If not found so far, try and get it from the view
                        ViewInfo vi = App.getViews().getView(cat, view);
                        if (vi != null) {
                            // The view is loaded only when the inputs name no type; the runtime
                            // property whose id equals the key supplies the type path.
                            App.getViews().loadView(vi);
                            List<PropertyDef> props = FunctionUtils.getRuntimeProps(vi, new HashMap<String, String>());
                            for (PropertyDef pd : props) {
                                if (pd.getId().equals(key)) {
                                    ot = pd.getObjectType().getPath();
                                    break;
                                }
                            }
                        }
                    }
                    String newVal = "";
                    // Example: ot /host and value a,b give /host:a,/host:b; an empty value gives
                    // /host: alone, since splitting an empty string yields one empty element.
                    for (String obj : val.split(",")) {
                        if (newVal.length() == 0) {
                            newVal = ot + ":" + obj;
                        } else {
                            newVal += "," + ot + ":" + obj;
                        }
                    }
                    inputMap.put(key, newVal);
                    // changed is set even if the value came out identical, so any object key
                    // forces the string to be rebuilt.
                    changed = true;
                }
                // Handle system references
                if (key.equals("system") || key.startsWith("system@")) {
                    // system and system@N keys are renamed to object and object@N with the value
                    // prefixed by /system:, and the old key is removed.
                    String newKey = key.replaceFirst("system", "object");
                    inputMap.put(newKey, "/system:" + val);
                    inputMap.remove(key);
                    changed = true;
                }
                if (key.equals("systems") || key.startsWith("systems@")) {
                    // systems and systems@N keys become names and names@N with the value
                    // unchanged.
                    String newKey = key.replaceFirst("systems", "names");
                    inputMap.put(newKey, val);
                    inputMap.remove(key);
                    changed = true;
                }
            }
            if (changed) {
                // Parameters are re-encoded with URLEncoder in UTF-8 and joined with '&', in the
                // map's iteration order rather than the original string's.
                StringBuilder sb = new StringBuilder(inputStr.length());
                try {
                    for (Entry<String, Object> entry : inputMap.entrySet()) {
                        sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode((String)entry.getValue(), "UTF-8")).append('&');
                    }
                } catch (UnsupportedEncodingException e) {
                    logger.error("UTF-8 should always be a supported encoding!", e);
                }
                // Drops the trailing '&' left by the loop; changed is only set when a key is
                // written back, so at least one entry was appended.
                sb.setLength(sb.length() - 1);
                inputStr = sb.toString();
            }
        }
        // Every path, migrated or not, ends in this truncation with a limit of 1024.
        return StringUtils.truncateQueryString(inputStr, 1024);
    }
    
    /**
     * This exports schedules from the Database.
     * 
     * @param ss ScheduleStore 
     * @param out Writer
     */
    public void exportSchedules(ScheduleStore ss, Writer out) {
        // LinkedHashMap keeps the sorted order, so schedules appear in the XML sorted by name and
        // then id.
        Map<ReportSchedule,Pair<Collection<ReportTarget>,Collection<ReportEvent>>> events = new LinkedHashMap<ReportSchedule,Pair<Collection<ReportTarget>,Collection<ReportEvent>>>();
        List<ReportSchedule> allScheds = ss.getAll();
        // Ties on name are broken by id so schedules sharing a name come out in a fixed order.
        Collections.sort(allScheds, new Comparator<ReportSchedule>() {
            public int compare(ReportSchedule o1, ReportSchedule o2) {
                int val = o1.getName().compareTo(o2.getName());
                return (val != 0) ? val : o1.getId().compareTo(o2.getId());
            }
        });
        for(ReportSchedule rs:allScheds) {
            List<ReportTarget> targets = ss.getTargets(rs);
            List<ReportEvent> reportEvents=ss.getReportEvents(rs.getId());
            Pair<Collection<ReportTarget>,  Collection<ReportEvent>> pair=new Pair<Collection<ReportTarget>,Collection<ReportEvent>>(targets,reportEvents);
            events.put(rs, pair);
        }
        // The reverse of the import lookup: view id to [category name, view name], written out as
        // surveyor-category and surveyor-view.
        Map<Integer, List<String>> views = new HashMap<>();
        for (ViewInfo vi : App.getViews().getViews(App.getViews().getCategories())) {
            views.put(vi.getId(), Arrays.asList(new String[] {vi.getCategory().getName(), vi.getName()}));
        }

        try {
            objectsToOut(events, views, out);
        } catch (IOException e) {
            logger.error("An error occurred while exporting schedules.", e);
        } finally {
            try {
                // The caller's writer is closed in every case, including after a write failure.
                out.close();
            } catch (IOException e) {
                logger.warn("Problems closing schedules Writer.", e);
            }
        }
    }
    
    /**
     * Exports only the given schedules, reading targets and history for each from the store, in
     * the same format as exportSchedules.
     */
    public void exportSelectedSchedules(ScheduleStore ss, List<ReportSchedule> schedules, Writer out) {
        Map<ReportSchedule,Pair<Collection<ReportTarget>,Collection<ReportEvent>>> events = new LinkedHashMap<ReportSchedule,Pair<Collection<ReportTarget>,Collection<ReportEvent>>>();
        // Collections.sort reorders the passed list itself, so the caller sees it sorted after the
        // call, and an unmodifiable list makes this throw.
        Collections.sort(schedules, new Comparator<ReportSchedule>() {
            public int compare(ReportSchedule o1, ReportSchedule o2) {
                int val = o1.getName().compareTo(o2.getName());
                return (val != 0) ? val : o1.getId().compareTo(o2.getId());
            }
        });
        for (ReportSchedule rs : schedules) {
            List<ReportTarget> targets = ss.getTargets(rs);
            List<ReportEvent> reportEvents=ss.getReportEvents(rs.getId());
            Pair<Collection<ReportTarget>,  Collection<ReportEvent>> pair=new Pair<Collection<ReportTarget>,Collection<ReportEvent>>(targets,reportEvents);
            events.put(rs, pair);
        }
        Map<Integer, List<String>> views = new HashMap<>();
        for (ViewInfo vi : App.getViews().getViews(App.getViews().getCategories())) {
            views.put(vi.getId(), Arrays.asList(new String[] {vi.getCategory().getName(), vi.getName()}));
        }
        
        try {
            objectsToOut(events, views, out);
        } catch (IOException e) {
            logger.error("An error occurred while exporting schedules.", e);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                logger.warn("Problems closing schedules Writer.", e);
            }
        }
    }
    
    /**
     * Builds one schedules root with a schedule child per entry, in the map's iteration order, and
     * writes it with two-space indentation and line breaks.
     */
    void objectsToOut(Map<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>> objs, Map<Integer, List<String>> views, Writer out) throws IOException  {
        Element rootElem = new Element("schedules");
        Document doc = new Document(rootElem);
        for (Entry<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>> entry : objs.entrySet()) {
            Pair<Collection<ReportTarget>, Collection<ReportEvent>> value = entry.getValue();
            ReportSchedule rs = entry.getKey();
            // A view id missing from the map gives null names and buildJDomTree then leaves out
            // the surveyor attributes, so importing that file permanently disables the schedule.
            List<String> vList = views.get(rs.getViewId());
            rootElem.addContent(buildJDomTree(rs, value.getFirst(), value.getSecond(), vList == null ? null : vList.get(0), vList == null ? null : vList.get(1)));
        }

        XMLOutputter outputter = new XMLOutputter("  ", true);
        outputter.output(doc, out);
    }
    
    /**
     * Turns one schedule into a schedule element with target children and one report-event element
     * per event, holding instance children with message elements; each attribute written here is
     * one that inToObjects reads back.
     */
    private static Element buildJDomTree(ReportSchedule rs, 
            Collection<ReportTarget> targets, 
            Collection<ReportEvent> reportEvents, 
            String surveyorCategory,
            String surveyorView) {
        Element s=new Element(SCHEDULE)
            .setAttribute(NAME, rs.getName())
            .setAttribute(DESCRIPTION, rs.getDescription())
            .setAttribute(RUN_FREQUENCY,(rs.getRunFrequency()==null ? ReportSchedule.RunFrequency.daily : rs.getRunFrequency()).toString())
            .setAttribute(RUN_WHEN, rs.getRunDay() == null ? "" : rs.getRunDay())	// null, like "", is every day
            .setAttribute(RUN_TIME, rs.getRunTime())
            .setAttribute(CATEGORY, rs.getCategory().getName())
            .setAttribute(PERSIST, Integer.toString(rs.getMaxAge()))
            .setAttribute(PERSIST_UNITS, rs.getMaxAgeUnits().toString())
            .setAttribute(DELETE_ON_DISK, Boolean.toString(rs.deleteOnDisk()))
            .setAttribute(TITLE,rs.getTitleTemplate())
            .setAttribute(ENABLED, Boolean.toString(rs.isEnabled()))
            .setAttribute(EMAIL_SUMMARY, Boolean.toString(rs.emailSummary()))
            .setAttribute(SUMMARY_EMAIL_ADDRESS, rs.getEmailDestination())
        ;
        
        // Both names are needed; with either missing, neither is written.
        if (surveyorCategory != null && surveyorView != null) {
            s.setAttribute(SURVEYOR_CATEGORY, surveyorCategory)
                .setAttribute(SURVEYOR_VIEW, surveyorView);
                
        }
        
        // Targets are always written with the three-field form and a reportoption, so the single
        // destination attribute and the inferred option on import only matter for files that carry
        // them.
        for(ReportTarget target:targets) {
            String targetTitleName = "";
            if(null != target.getTitle()) {
                targetTitleName = target.getTitle();
            }
            s.addContent(new Element(TARGET)
                .setAttribute(FILE_DESTINATION, target.getFileDestination())
                .setAttribute(EMAIL_DESTINATION, target.getEmailDestination())
                .setAttribute(FORMAT, target.getFormat().toString())
                .setAttribute(REPORT_OPTION, target.getRepOption().toString())
                .setAttribute(FILENAME, target.getFileName())
                .setAttribute(INPUTS, target.getInputs())
                .setAttribute(ENABLED, Boolean.toString(target.isEnabled()))
                .setAttribute(TITLE_NAME, targetTitleName.toString())
            );
        }
        for(ReportEvent re:reportEvents) {
            Element reElem=new Element(REPORT_EVENT);
            for(ReportEventInstance rei:re.getInstances()) {
                // creation-date is written unconditionally from getCreationDate(), while run
                // start, run end and inputs are written only when present; status is lower-cased,
                // and inToObjects reads it back with valueOf except for re-scheduled.
                Element reiElem=new Element(INSTANCE)
                    .setAttribute(NAME, rei.getTitle())
                    .setAttribute(CREATION_DATE, Long.toString(rei.getCreationDate().getTime()))
                    .setAttribute(LOCATION, rei.getLocation()==null?"":rei.getLocation())
                    .setAttribute(EMAIL_DESTINATION, rei.getEmailDestination())
                    .setAttribute(REPORT_OPTION, rei.getReportOption().toString())
                    .setAttribute(FORMAT, rei.getFormat().toString())
                    .setAttribute(FILENAME, rei.getFileName())
                    .setAttribute(STATUS,rei.getStatus().toString().toLowerCase())
                ;
                if (rei.getExecutionStart() != null)
                    reiElem.setAttribute(RUN_START, Long.toString(rei.getExecutionStart().getTime()));
                if (rei.getExecutionEnd() != null)
                    reiElem.setAttribute(RUN_END, Long.toString(rei.getExecutionEnd().getTime()));
                if (rei.getInputs() != null)
                    reiElem.setAttribute(INPUTS, rei.getInputs());
                List<EventMessage> eventMessages = rei.getMessages();
                // Iteration holds the list's monitor, so code that changes the messages while
                // synchronized on the same list cannot interleave with the export.
                synchronized(eventMessages) {
                    for(EventMessage em:eventMessages) {
                        // Message time is written in epoch milliseconds and the type by its
                        // toString, which inToObjects tries first as an enum name before falling
                        // back to an integer code.
                        reiElem.addContent(new Element(MESSAGE).setAttribute("time", Long.toString(em.getTime().getTime()))
                                .setAttribute("type", em.getType().toString())
                                .setText(em.getMessage()));
                    }
                }
                reElem.addContent(reiElem);
            }
            s.addContent(reElem);
        }
        return s;
    }
}
