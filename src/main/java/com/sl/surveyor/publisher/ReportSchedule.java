package com.sl.surveyor.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.licensing.KpiSchedulePolicy;
import com.sl.surveyor.licensing.LicenseExecutionAuthorization;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.repgen.SurveyorInstanceReportGenerator;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.impl.calendar.BaseCalendar;

/**
 * A report schedule: what to run (viewId), when (a Quartz cron expression built from runFrequency,
 * runDay and runTime) and how long output is kept. Instances sort by name, ignoring case.
 */
public class ReportSchedule implements Cloneable, Comparable<ReportSchedule> {
	private final static Logger logger = Logger.getLogger(ReportSchedule.class);

	static public enum RunFrequency {
		minutes, hourly, daily, weekly, monthly, quarterly
	}

	static public enum MaxAgeUnit {
		/**
		 * Months are counted as 30 days, so toDays(3) in months gives 90 days.
		 */
		days(1), weeks(7), months(30);

		private final long dayMultiplier;

		MaxAgeUnit(long dayMultiplier) {
			this.dayMultiplier = dayMultiplier;
		}

		public long toDays(long value) {
			return value * dayMultiplier;
		}
	}

	/*********** properties ************/
	private Integer id;
	private String name;
	private ScheduleCategory category;
	private String titleTemplate;
	private String description;
	private RunFrequency runFrequency;
	private String runDay;
	private String runTime;
	private int maxAge;
	private MaxAgeUnit maxAgeUnits;
	private boolean enabled;
	private Integer viewId;
	private boolean deleteOnDisk;
	private String emailDestination;
	private boolean emailSummary;

	/***************************************/

	public ReportSchedule() {
		this(true);
	}

	/**
	 * Constructor to allow the instantiation of a "dummy" / shell object, such
	 * as is used as a MyBatis query example. In such cases, none of the main
	 * member data needs to be populated.
	 */
	public ReportSchedule(boolean populateDefaults) {
		// When false, every field stays null, zero or false, so the object can serve as a query
		// example. The defaults keep output for 2 weeks, which is 14 days.
		if (populateDefaults) {
			titleTemplate = "";
			description = "";
			maxAge = 2;
			maxAgeUnits = MaxAgeUnit.weeks;
			enabled = true;
			deleteOnDisk = true;
			emailSummary = false;
			emailDestination = "";
		}
	}

	public ReportSchedule(Integer id) {
		this(false);
		this.id = id;
	}

	/**
	 * Shallow copy, so the clone and the original share the same category object.
	 */
	public ReportSchedule clone() {
		try {
			ReportSchedule clone = (ReportSchedule) super.clone();
			return clone;
		}

		catch (CloneNotSupportedException e) {
			logger.error("Unable to clone a ReportSchedule", e);
			return null;
		}
	}

	public String toString() {
		return "id=" + id + "\nreport=" + name + "\ndescription=" + description
				+ "\npersist=" + maxAge + " " + maxAgeUnits + "\nrunFreq="
				+ runFrequency + "\nrunDay=" + runDay + "\nrunTime=" + runTime
				+ "\ndeleteOnDisk=" + deleteOnDisk + "\nenabled=" + enabled
				+ "\nemailSummary=" + emailSummary;
	}

	public String getTitleTemplate() {
		return titleTemplate;
	}

	/**
	 * A null template also throws here, before the field is assigned.
	 */
	public void setTitleTemplate(String titleTemplate) {
		// fail fast - getTitleInstance throws on malformed templates, which
		// prevents failure later on
		getTitleInstance(titleTemplate, new Date(), new Date());
		this.titleTemplate = titleTemplate;
	}

	public ScheduleCategory getCategory() {
		return category;
	}

	public void setCategory(ScheduleCategory category) {
		this.category = category;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getId() {
		return id;
	}

	void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	public MaxAgeUnit getMaxAgeUnits() {
		return maxAgeUnits;
	}

	public void setMaxAgeUnits(MaxAgeUnit maxAgeUnits) {
		this.maxAgeUnits = maxAgeUnits;
	}

	/**
	 * 
	 * @return may return null
	 */
	public String getRunDay() {
		return runDay;
	}

	public void setRunDay(String runDay) {
		this.runDay = runDay;
	}

	/**
	 * 
	 * @return may return null
	 */
	public RunFrequency getRunFrequency() {
		return runFrequency;
	}

	public void setRunFrequency(RunFrequency runFrequency) {
		this.runFrequency = runFrequency;
	}

	/**
	 * 
	 * @return may return null
	 */
	public String getRunTime() {
		return runTime;
	}

	/**
	 * 
	 * @return the start/hour portion of the run time (as a String)
	 */
	public String getRunTimeHour() {
		// runTime must be set or this throws NullPointerException. "9:30" gives "9", and "9" gives
		// "9".
		String runTime = getRunTime();
		if (runTime.contains(":")) {
			int index = runTime.indexOf(':');
			return runTime.substring(0, index);
		}
		return runTime;
	}

	/**
	 * 
	 * @return the start/minute portion of the run time (as a String)
	 */
	public String getRunTimeMin() {
		// "9:30" gives "30", and "9" gives "0".
		String runTime = getRunTime();
		if (runTime.contains(":")) {
			int index = runTime.indexOf(':');
			return runTime.substring(index + 1);
		}
		// no mins specified, so return 0
		return "0";
	}

	public void setRunTime(String runTime) {
		this.runTime = runTime;
	}

	/**
	 * Calculate the next scheduled time to be run based on the cron expression;
	 * may be null if unable to calculate.
	 * 
	 * @return the next scheduled time to be run based on the cron expression
	 */
	public Date getNextScheduledTime() {

		// Any failure gives null rather than an exception. This includes a null runTime, an
		// unparsable expression, or a null expression when runFrequency is unset.
		CronTrigger t = new CronTrigger(StringUtils.toString(id), "DEFAULT");

		try {
			t.setCronExpression(getCronExpression());
			return t.computeFirstFireTime(new BaseCalendar());
		}

		catch (Exception e) {
			logger.warn(e.getMessage());
			logger.debug("", e);
			return null;
		}
	}

	/**
	 * Quartz fields are sec min hour day-of-month month day-of-week [year]. Quartz needs one of
	 * the two day fields to be "?". The result is null when runFrequency is null.
	 */
	public String getCronExpression() {

		String cronExpression = null;

		// For example, 0 0 12 ? * WED == Fire at 12pm (noon) every
		// Wednesday

		String hr = getRunTime();
		String min = "0";

		// check if we have both hours and minutes or just the hour
		if (hr.contains(":")) {
			int index = hr.indexOf(':');
			min = hr.substring(index + 1);
			hr = hr.substring(0, index);
		}

		if (getRunFrequency() == RunFrequency.minutes) {
			// runDay holds the interval here and the hour is ignored. runTime "0" with runDay "15"
			// gives "0 0/15 * ? * *", which fires every 15 minutes.
			cronExpression = "0 " + min + "/" + getRunDay() + " * ? * *";
		}

		else if (getRunFrequency() == RunFrequency.hourly) {
			// runDay is the hour step. runTime "2:30" with runDay "6" gives "0 30 2/6 * * ?",
			// which fires at 02:30, 08:30, 14:30 and 20:30.
			cronExpression = "0 " + min + " " + hr + "/" + getRunDay()
					+ " * * ?";
		}

		else if (getRunFrequency() == RunFrequency.daily) {

			String days = getRunDay();

			// A null or empty runDay means every day. Otherwise runDay is a day-of-week list such
			// as "MON-FRI".
			if (days == null || days.length() < 1) {
				cronExpression = "0 " + min + " " + hr + " * * ?";
			}

			else {
				cronExpression = "0 " + min + " " + hr + " ? * " + days;
			}
		}

		else if (getRunFrequency() == RunFrequency.weekly) {
			cronExpression = "0 " + min + " " + hr + " ? * " + getRunDay();
		}

		else if (getRunFrequency() == RunFrequency.monthly) {
			// runDay is a day of the month or "last". A null runDay throws NullPointerException.
			String day = getRunDay();
			// Handle case for running on last calendar day of the month
			if (day.equals("last")) {
				day = "L";
			}
			cronExpression = "0 " + min + " " + hr + " " + day + " * ?";
		}

		else if (getRunFrequency() == RunFrequency.quarterly) {
			// runDay is "day,startMonth". For example, "last,2" gives "0 min hr L 2,5,8,11 ? *".
			// Without a comma this throws ArrayIndexOutOfBoundsException, and only start months 1
			// to 3 are mapped.
			String[] dayAndMonths = getRunDay().split(",");
			String day = dayAndMonths[0];
			// Handle case for running on last calendar day of the month
			if (day.equals("last")) {
				day = "L";
			}
			String months = "";
			if (dayAndMonths[1].equals("1")) { // start with January months
				months = "1,4,7,10";
			} else if (dayAndMonths[1].equals("2")) { // start with February
														// months
				months = "2,5,8,11";
			} else if (dayAndMonths[1].equals("3")) { // start with March months
				months = "3,6,9,12";
			}
			cronExpression = "0 " + min + " " + hr + " " + day + " " + months
					+ " ? *";
		}

		return cronExpression;
	}

	/**
	 * Creates an instance of the title contained within this schedule
	 */
	public String getTitleInstance(Date start, Date end) {
		return getTitleInstance(getTitleTemplate(), start, end);
	}

	/**
	 * START placeholders are replaced before END ones, using the matching date for each.
	 */
	private String getTitleInstance(String t, Date start, Date end) {

		// title/event-name may have special placeholders to replace

		String eName = replaceTime(t, true, start);
		eName = replaceTime(eName, false, end);

		return eName;
	}

	// replace START or END with proper dateTime strings based on patterns such
	// as !END(MM-dd-yyyy HH)!
	private String replaceTime(String inStr, boolean start, Date t) {

		String s = start ? "START" : "END";
		int startReplace = inStr.indexOf("!" + s + "(");

		while (startReplace != -1) {

			// found "!END(", now find the ")!"

			int startPos = startReplace + s.length() + 2;
			int endPos = inStr.indexOf(")!", startPos);

			String format = inStr.substring(startPos, endPos);

			SimpleDateFormat df = new SimpleDateFormat(format);

			// endPos + 2 includes the closing ")!", so the whole token is replaced.
			inStr = StringUtils.strReplace(inStr,
					inStr.substring(startReplace, endPos + 2), df.format(t));

			startReplace = inStr.indexOf("!" + s + "(");
		}

		return inStr;
	}

	public Integer getViewId() {
		return viewId;
	}

	public void setViewId(Integer viewId) {
		this.viewId = viewId;
	}

	/**
	 * A null or negative viewId means the schedule must never run, whatever the enabled flag says.
	 */
	public boolean isPermanentlyDisabled() {
		return viewId == null || viewId < 0;
	}

	public void makePermanentlyDisabled() {
		/*
		 * viewId is used as a way to soft-disable a report. If a positive, it's
		 * a viewId for a view to run the report using. If a -1, the report is
		 * not valid and should never be attempted to be run.
		 */
		viewId = -1;
		setEnabled(false);
	}

	public void generateReport(List<EventMessage> messages) throws Exception {
		generateReport(messages, Collections.emptyMap());
	}

	public void generateReport(List<EventMessage> messages,
			Map<String, Object> transientInputOverrides) throws Exception {
		// A null viewId or a view that no longer exists fails before any output is produced.
		ViewInfo view = getViewId() == null ? null : App.getViews()
				.getViewWithCategory(getViewId());
		if (view == null) {
			throw new IllegalStateException(
					"The scheduled View is unavailable.");
		}

		App.getViews().loadView(view, false);

		// initialize the report generation
		SurveyorInstanceReportGenerator rgen = new SurveyorInstanceReportGenerator(
				transientInputOverrides);

		// One authorization is captured per run, and its scope covers both the checks and the
		// generation below.
		LicenseExecutionAuthorization authorization = LicenseExecutionAuthorization
				.capture(view);

		try (LicenseExecutionAuthorization.Scope ignored = authorization
				.openScope()) {
			KpiSchedulePolicy.requireExecutionAllowed(this, authorization);

			// Every enabled target is checked before any report is generated. Disabled targets are
			// neither checked nor skipped later by this method.
			for (ReportTarget target : App.getScheduleStore().getTargets(this)) {
				if (!target.isEnabled()) {
					continue;
				}

				final String targetInputs = rgen.getEffectiveInputs(target);
				final java.util.Map<String, Object> context = ServletUtils
						.buildEvalContext(view, targetInputs);
				// Put after buildEvalContext, so these keys override any of the same name.
				context.put("view", view.getName());
				if (view.getCategory() != null) {
					context.put("category", view.getCategory().getName());
				}

				ViewCapabilityPolicy.requireViewExecution(view, context,
						authorization);
			}

			// generate and save the main report file
			ReportEvent reportEvent = rgen.generateReportInstances(this,
					messages);

			// persist the event and get its event group ID
			ScheduleStore ss = App.getScheduleStore();
			// The event is saved first to obtain its group ID. It is then re-read so generation
			// works on the stored copy, and if the re-read returns null the second step is
			// skipped.
			int eventGroupId = ss.addReportEvents(Arrays.asList(reportEvent),
					getId());

			// After the report is saved, delete now unused temporary data files
			FileUtils.deleteTempFiles();

			reportEvent = ss.getReportEvent(eventGroupId);
			if (reportEvent != null) {
				rgen.generateReport(this, reportEvent, messages);
			}
		}
	}

	public boolean deleteOnDisk() {
		return deleteOnDisk;
	}

	public void setDeleteOnDisk(boolean deleteOnDisk) {
		this.deleteOnDisk = deleteOnDisk;
	}

	public String getEmailDestination() {
		return emailDestination;
	}

	public void setEmailDestination(String emailDestination) {
		this.emailDestination = emailDestination;
	}

	public boolean emailSummary() {
		return emailSummary;
	}

	public void setEmailSummary(boolean emailSummary) {
		this.emailSummary = emailSummary;
	}

	public List<String> getEmailRecipients() {
		List<String> ret = new ArrayList<String>();
		// A null destination throws NullPointerException. "a; b;" gives ["a", "b"], but an empty
		// destination gives [""].
		String[] arr = emailDestination.split(";");
		for (int i = 0; i < arr.length; i++) {
			ret.add(arr[i].trim());
		}
		return ret;
	}

	public int compareTo(ReportSchedule o) {
		if (o == null) {
			return 1;
		}
		// A null argument sorts before this. A null name on either side throws
		// NullPointerException.
		return getName().compareToIgnoreCase(o.getName());
	}
}
