/*
 * A ZK composer for the dialog that creates a schedule or edits one. doAfterCompose fills the
 * category, view, frequency and age-unit lists. It loads the fields from the given schedule, or
 * from a fresh one with daily-at-6:00 defaults, and locks name and category in edit mode.
 * onClick$okB builds a schedule from the fields, starting from a clone when editing, and runs
 * validate. On success it returns the new schedule, or copies the fields into the edited one so
 * holders of that object see the change. item is also used by ManageScheduleInstanceWindow.
 */
package com.sl.surveyor.ui.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ScheduleCategory;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.quartz.CronExpression;
import org.zkoss.zk.ui.Component;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Textbox;

/**
 * Controller of manage_schedule.zul, the dialog that makes (mode "new" or "preview") or edits
 * (mode "edit") a schedule. Arguments: "schedule" (null for new), "mode", "catName" or
 * "catList", and in preview mode the fixed "view" and an optional "scheduleCatName". On OK it sets
 * the "schedule" attribute (the edited schedule itself in edit mode) and "category".
 */
public class ManageScheduleWindow extends SurveyorForwardComposer
{
	private static final long serialVersionUID = 1L;

	private Textbox nameTB, descriptionTB, titleTB, runDayTB, runTimeTB, emailDestinationTB;
	private Listbox categoryLB, viewLB, frequencyLB, maxAgeUnitsLB;
	private Intbox maxAgeIB;
	private Checkbox enabledCB, deleteOnDiskCB, emailSummaryCB;
	private Label errorL;

	private ReportSchedule schedule;
	private boolean edit;

	@Override
	@SuppressWarnings("unchecked")
	public void doAfterCompose(Component comp) throws Exception
	{
		super.doAfterCompose(comp);
		ScheduleStore ss = App.getScheduleStore();
		schedule = (ReportSchedule) arg.get("schedule");
		edit = "edit".equals(arg.get("mode"));
		// scheduleCatName wins over catName when both are given.
		String catName = (String) (arg.get("scheduleCatName") != null ? arg.get("scheduleCatName") : arg.get("catName"));
		Collection<String> catNames = new ArrayList<String>();
		// An explicit catList replaces the store's categories as the choices.
		if (arg.get("catList") != null)
			catNames.addAll((Collection<String>) arg.get("catList"));
		else
			for (ScheduleCategory c : ss.getCategories())
				catNames.add(c.getName());
		for (String n : catNames)
			item(categoryLB, n, n).setSelected(n.equals(catName));
		// If no category matched the name, the first one is chosen, so OK has a category whenever
		// the list is not empty.
		if (categoryLB.getSelectedItem() == null && categoryLB.getItemCount() > 0)
			categoryLB.setSelectedIndex(0);

		ViewInfo fixedView = (ViewInfo) arg.get("view");
		Collection<ViewInfo> views = new ArrayList<ViewInfo>();
		// A fixed view is the only choice and its list is disabled below; otherwise every view of
		// every category is offered.
		if (fixedView != null)
			views.add(fixedView);
		else
			views = App.getViews().getViews(App.getViews().getCategories());
		for (ViewInfo vi : views)
			item(viewLB, vi.getCategory().getName() + " / " + vi.getName(), vi.getId())
					.setSelected(schedule != null && vi.getId().equals(schedule.getViewId()));
		if (viewLB.getSelectedItem() == null && viewLB.getItemCount() > 0)
			viewLB.setSelectedIndex(0);
		viewLB.setDisabled(fixedView != null);

		for (ReportSchedule.RunFrequency f : ReportSchedule.RunFrequency.values())
			item(frequencyLB, f.name(), f);
		for (ReportSchedule.MaxAgeUnit u : ReportSchedule.MaxAgeUnit.values())
			item(maxAgeUnitsLB, u.name(), u);

		ReportSchedule rs = schedule != null ? schedule : new ReportSchedule();
		// For a new schedule rs is a throwaway object, so these defaults only prefill the fields;
		// a given schedule without a frequency gets them set on it directly.
		if (rs.getRunFrequency() == null)
		{
			rs.setRunFrequency(ReportSchedule.RunFrequency.daily);
			rs.setRunTime("6:00");
		}
		nameTB.setValue(rs.getName());
		// In edit mode name and category cannot be changed; onClick$okB does not set a category on
		// the clone, and copy() leaves the original's name and category alone.
		nameTB.setReadonly(edit);
		categoryLB.setDisabled(edit);
		descriptionTB.setValue(rs.getDescription());
		titleTB.setValue(rs.getTitleTemplate());
		select(frequencyLB, rs.getRunFrequency());
		runDayTB.setValue(rs.getRunDay());
		runTimeTB.setValue(rs.getRunTime());
		maxAgeIB.setValue(rs.getMaxAge());
		select(maxAgeUnitsLB, rs.getMaxAgeUnits());
		enabledCB.setChecked(rs.isEnabled());
		deleteOnDiskCB.setChecked(rs.deleteOnDisk());
		emailSummaryCB.setChecked(rs.emailSummary());
		emailDestinationTB.setValue(rs.getEmailDestination());
	}

	static Listitem item(Listbox lb, String label, Object value)
	{
		Listitem li = new Listitem(label, value);
		lb.appendChild(li);
		return li;
	}

	private static void select(Listbox lb, Object value)
	{
		for (Listitem li : lb.getItems())
			if (li.getValue() == value)
				lb.setSelectedItem(li);
	}

	public void onClick$okB() throws Exception
	{
		// Editing writes into schedule.clone() rather than schedule; the original gets the values
		// only through copy() after validation passes.
		ReportSchedule rs = edit ? schedule.clone() : new ReportSchedule();
		rs.setName(StringUtils.trim(nameTB.getValue()));
		ScheduleCategory category = categoryLB.getSelectedItem() == null ? null
				: App.getScheduleStore().getCategory((String) categoryLB.getSelectedItem().getValue());
		if (!edit)
			rs.setCategory(category);
		rs.setViewId(viewLB.getSelectedItem() == null ? null : (Integer) viewLB.getSelectedItem().getValue());
		rs.setDescription(descriptionTB.getValue());
		rs.setTitleTemplate(titleTB.getValue());
		rs.setRunFrequency((ReportSchedule.RunFrequency) frequencyLB.getSelectedItem().getValue());
		rs.setRunDay(StringUtils.trim(runDayTB.getValue()));
		rs.setRunTime(StringUtils.trim(runTimeTB.getValue()));
		// An empty age box is stored as 0.
		rs.setMaxAge(maxAgeIB.getValue() == null ? 0 : maxAgeIB.getValue());
		rs.setMaxAgeUnits((ReportSchedule.MaxAgeUnit) maxAgeUnitsLB.getSelectedItem().getValue());
		rs.setEnabled(enabledCB.isChecked());
		rs.setDeleteOnDisk(deleteOnDiskCB.isChecked());
		rs.setEmailSummary(emailSummaryCB.isChecked());
		rs.setEmailDestination(emailDestinationTB.getValue());
		// The store is passed only for a new schedule, so the name-in-use check is skipped in edit
		// mode, where the schedule would find itself.
		String error = validate(rs, edit ? null : App.getScheduleStore());
		if (error != null)
		{
			errorL.setValue(error);
			return;
		}
		if (edit)
		{
			copy(rs, schedule);
			rs = schedule;
		}
		// In edit mode this is the original schedule's category, which the dialog never changes.
		self.setAttribute("category", rs.getCategory());
		self.setAttribute("schedule", rs);
		self.detach();
	}

	public void onClick$cancelB()
	{
		self.detach();
	}

	/**
	 * Name and category are not copied; they are fixed once a schedule exists.
	 */
	private static void copy(ReportSchedule from, ReportSchedule to)
	{
		to.setViewId(from.getViewId());
		to.setDescription(from.getDescription());
		to.setTitleTemplate(from.getTitleTemplate());
		to.setRunFrequency(from.getRunFrequency());
		to.setRunDay(from.getRunDay());
		to.setRunTime(from.getRunTime());
		to.setMaxAge(from.getMaxAge());
		to.setMaxAgeUnits(from.getMaxAgeUnits());
		to.setEnabled(from.isEnabled());
		to.setDeleteOnDisk(from.deleteOnDisk());
		to.setEmailSummary(from.emailSummary());
		to.setEmailDestination(from.getEmailDestination());
	}

	/**
	 * What keeps a schedule from being saved, or null: a name, a category and a view are needed,
	 * the timing must give a cron expression Quartz takes, and (given the store) a new schedule's
	 * name must not be in use in its category.
	 */
	static String validate(ReportSchedule rs, ScheduleStore ss)
	{
		if (StringUtils.isEmpty(rs.getName()))
			return "A name is required.";
		if (rs.getCategory() == null)
			return "A category is required.";
		if (rs.getViewId() == null)
			return "A view is required.";
		String cron;
		try
		{
			// getCronExpression may throw on bad run day or time text; that counts the same as an
			// invalid expression.
			cron = rs.getCronExpression();
		}
		catch (RuntimeException e)
		{
			cron = null;
		}
		if (cron == null || !CronExpression.isValidExpression(cron))
			return "The run day and time do not make a valid schedule for a " + rs.getRunFrequency() + " report.";
		if (ss != null)
		{
			// The lookup uses a probe carrying only the new schedule's name and category; any
			// non-null result from find is treated as a clash.
			ReportSchedule example = new ReportSchedule(false);
			example.setName(rs.getName());
			example.setCategory(rs.getCategory());
			if (ss.find(example) != null)
				return "A schedule named '" + rs.getName() + "' already exists in that category.";
		}
		return null;
	}
}
