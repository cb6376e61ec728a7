/*
 * A ZK composer for the dialog that creates or edits one ReportTarget of a schedule.
 * doAfterCompose reads the arguments, fills the lists and boxes from the given target or from a
 * fresh one with defaults, and shows "save as new" only when editing. onClick$okB builds a
 * candidate from the fields and checks it with validate and inputsError. It then either returns
 * the candidate as a new target or copies it into the edited one before closing. inputsError is
 * public and static and depends only on its arguments.
 */
package com.sl.surveyor.ui.publisher;

import com.sl.surveyor.publisher.Publisher;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Textbox;

/**
 * Controller of manage_schedule_instance.zul, the dialog that makes or edits an instance (a
 * ReportTarget) of a schedule. Arguments: "schedule", "target" (null for new), "targets" (the
 * schedule's instances) and "isNew". On OK it sets "target" and "isNewTarget" and also writes
 * "target" back into the argument map, where CreateScheduleForViewWindow reads it.
 */
public class ManageScheduleInstanceWindow extends SurveyorForwardComposer
{
	private static final long serialVersionUID = 1L;

	static final String DUPLICATE_INPUTS = "An instance already exists in that schedule with the exact same inputs. Ensure that the inputs are unique or update the other instance.";

	private Textbox titleTB, inputsTB, fileDestinationTB, emailDestinationTB, fileNameTB;
	private Listbox formatLB, repOptionLB;
	private Checkbox enabledCB, saveAsNewCB;
	private Label errorL;

	private ReportSchedule schedule;
	private ReportTarget target;
	private boolean isNew;

	@Override
	public void doAfterCompose(Component comp) throws Exception
	{
		super.doAfterCompose(comp);
		schedule = (ReportSchedule) arg.get("schedule");
		target = (ReportTarget) arg.get("target");
		// A missing target forces new mode, whatever "isNew" says.
		isNew = Boolean.TRUE.equals(arg.get("isNew")) || target == null;
		ReportTarget t = target;
		if (t == null)
		{
			// Defaults for a new instance: the file destination is "<category name>/<schedule
			// name>" and the file name is the schedule name.
			t = new ReportTarget(schedule.getId());
			t.setFileDestination(schedule.getCategory().getName() + "/" + schedule.getName());
			t.setFileName(schedule.getName());
		}
		for (ReportTarget.Format f : ReportTarget.Format.values())
			ManageScheduleWindow.item(formatLB, f.name(), f).setSelected(f == t.getFormat());
		for (ReportTarget.ReportOption o : ReportTarget.ReportOption.values())
			ManageScheduleWindow.item(repOptionLB, o.name().replace('_', ' '), o).setSelected(o == t.getRepOption());
		titleTB.setValue(t.getTitle());
		inputsTB.setValue(t.getInputs());
		fileDestinationTB.setValue(t.getFileDestination());
		emailDestinationTB.setValue(t.getEmailDestination());
		fileNameTB.setValue(t.getFileName());
		enabledCB.setChecked(t.isEnabled());
		saveAsNewCB.setVisible(!isNew);
	}

	@SuppressWarnings("unchecked")
	public void onClick$okB()
	{
		// asNew means the result is a separate target, either because there was none or because
		// the user chose to copy the edited one.
		boolean asNew = isNew || saveAsNewCB.isChecked();
		// Even when editing, the form is written into a new ReportTarget rather than into target,
		// so a failed validation does not touch target's fields.
		ReportTarget t = isNew ? new ReportTarget(schedule.getId()) : new ReportTarget(target);
		t.setTitle(titleTB.getValue());
		t.setInputs(StringUtils.trim(inputsTB.getValue()));
		t.setFormat((ReportTarget.Format) formatLB.getSelectedItem().getValue());
		t.setRepOption((ReportTarget.ReportOption) repOptionLB.getSelectedItem().getValue());
		t.setFileDestination(StringUtils.trim(fileDestinationTB.getValue()));
		t.setDestination(t.getFileDestination());
		t.setEmailDestination(StringUtils.trim(emailDestinationTB.getValue()));
		t.setFileName(StringUtils.trim(fileNameTB.getValue()));
		t.setEnabled(enabledCB.isChecked());
		// When saving as new, no target is excluded from the duplicate check, so a copy with
		// unchanged inputs is rejected as a duplicate of its source.
		String error = validate(t, asNew ? null : target, (Collection<ReportTarget>) arg.get("targets"));
		if (error != null)
		{
			errorL.setValue(error);
			return;
		}
		if (!asNew)
		{
			// the original is edited in place, so holders of it see the change
			t.setId(target.getId());
			copy(t, target);
			t = target;
		}
		// In edit mode this runs on the original object, after the copy.
		t.buildTitle(schedule);
		((Map<String, Object>) arg).put("target", t);
		// True only for a "save as new" copy of an existing target, not for a target that was new
		// from the start.
		self.setAttribute("isNewTarget", Boolean.valueOf(asNew && !isNew));
		self.setAttribute("target", t);
		self.detach();
	}

	public void onClick$cancelB()
	{
		self.detach();
	}

	private static void copy(ReportTarget from, ReportTarget to)
	{
		to.setTitle(from.getTitle());
		to.setInputs(from.getInputs());
		to.setFormat(from.getFormat());
		to.setRepOption(from.getRepOption());
		to.setFileDestination(from.getFileDestination());
		to.setDestination(from.getDestination());
		to.setEmailDestination(from.getEmailDestination());
		to.setFileName(from.getFileName());
		to.setEnabled(from.isEnabled());
	}

	/**
	 * What keeps an instance from being saved, or null: the inputsError against the other
	 * instances of the schedule (the edited one, {@code self}, excepted).
	 */
	static String validate(ReportTarget t, ReportTarget self, Collection<ReportTarget> targets)
	{
		List<ReportTarget> others = new ArrayList<ReportTarget>();
		if (targets != null)
			for (ReportTarget other : targets)
				if (self == null || other != self && (other.getId() == null || !other.getId().equals(self.getId())))
					others.add(other);
		return inputsError(t.getInputs(), others);
	}

	/**
	 * What keeps inputs from being those of a new or edited instance, or null: longer than the
	 * Publisher takes, or the same as those of one of the other instances.
	 */
	public static String inputsError(String inputs, Collection<ReportTarget> others)
	{
		// The length check comes first, so an overlong string is reported even if it also
		// duplicates another.
		if (inputs != null && inputs.length() > Publisher.MAX_INPUT_LENGTH)
			return "The combined input string is too long.";
		// Both sides go through ServletUtils.convertQueryStringToMap and the maps are compared
		// with equals, so the check is on the converted parameters, not the raw strings.
		Map<String, Object> map = ServletUtils.convertQueryStringToMap(inputs);
		for (ReportTarget other : others)
			if (map.equals(ServletUtils.convertQueryStringToMap(other.getInputs())))
				return DUPLICATE_INPUTS;
		return null;
	}
}
