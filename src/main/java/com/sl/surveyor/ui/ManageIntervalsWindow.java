/*
 * Controller of the interval editor. After composition it fills both unit lists and the list of
 * stored definitions. Selecting an item loads it into the form through show, which also sets
 * current. Save creates a definition when current is null and updates it otherwise, then refresh
 * rebuilds the list and reselects the saved definition. Each end point moves to and from a
 * Properties object keyed by IntervalDefinition's UNIT, OFFSET and ALIGN.
 */
package com.sl.surveyor.ui;

import java.util.Properties;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Textbox;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.interval.IntervalDefinition;

/**
 * manage_intervals.zul ("Edit Intervals"): the stored interval definitions of App.getIntervals().
 * Each end point is a unit, an offset in units and whether it is aligned to the unit's start;
 * without a unit it is the base date itself.
 */
public class ManageIntervalsWindow extends SurveyorForwardComposer
{
	private static final long serialVersionUID = 1L;

	/**
	 * The empty first entry stands for the base date and is the fallback selection for an unknown
	 * unit.
	 */
	private static final String[] UNITS = { "", "MINUTE", "HOUR", "DAY", "WEEK", "MONTH", "QUARTER", "YEAR" };

	private Listbox intervalsLB, startUnitLB, endUnitLB;
	private Textbox nameTB;
	private Intbox startOffsetIB, endOffsetIB;
	private Checkbox startAlignCB, endAlignCB, skipCB;
	private Label modeL;
	/** The definition in the form, null for a new one. */
	private IntervalDefinition current;

	@Override
	public void doAfterCompose(Component comp) throws Exception
	{
		super.doAfterCompose(comp);
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_VIEWS);
		// Both unit lists get the same items, each carrying its unit string as value.
		for (String u : UNITS)
		{
			new Listitem(u.isEmpty() ? "(base date)" : u, u).setParent(startUnitLB);
			new Listitem(u.isEmpty() ? "(base date)" : u, u).setParent(endUnitLB);
		}
		refresh(null);
	}

	private void refresh(IntervalDefinition select)
	{
		intervalsLB.getItems().clear();
		for (IntervalDefinition def : App.getIntervals().getStoredIntervals().values())
		{
			Listitem li = new Listitem(def.getName(), def);
			li.setParent(intervalsLB);
			// Reselection compares by identity, so only the very object passed in is selected.
			li.setSelected(def == select);
		}
		show(select);
	}

	private void show(IntervalDefinition def)
	{
		current = def;
		modeL.setValue(def == null ? "New interval" : "Interval " + def.getName());
		nameTB.setValue(def == null ? "" : def.getName());
		nameTB.clearErrorMessage();
		// A new definition starts unchecked, at the base date, with offset 0 and no alignment.
		skipCB.setChecked(def != null && def.isOnlySkipWhenEndpointNonBusiness());
		showEnd(def == null ? new Properties() : def.getStartProperties(), startUnitLB, startOffsetIB, startAlignCB);
		showEnd(def == null ? new Properties() : def.getEndProperties(), endUnitLB, endOffsetIB, endAlignCB);
	}

	private static void showEnd(Properties p, Listbox unit, Intbox offset, Checkbox align)
	{
		// Example: a stored unit " day" is trimmed and upper-cased to "DAY" and then selected; an
		// unknown unit falls back to the base date.
		if (ZKUtils.selectItemWithValue(unit, p.getProperty(IntervalDefinition.UNIT, "").trim().toUpperCase()) < 0)
			unit.setSelectedIndex(0);
		// A missing offset shows 0, and a non-numeric one makes Integer.valueOf throw a
		// NumberFormatException.
		offset.setValue(Integer.valueOf(p.getProperty(IntervalDefinition.OFFSET, "0").trim()));
		// Only "true", in any letter case, checks the box; any other value, or no value, leaves it
		// unchecked.
		align.setChecked(Boolean.parseBoolean(p.getProperty(IntervalDefinition.ALIGN, "false").trim()));
	}

	private static Properties endProps(Listbox unit, Intbox offset, Checkbox align)
	{
		Properties p = new Properties();
		String u = (String) unit.getSelectedItem().getValue();
		// For the base date the Properties stay empty, so any offset or alignment entered is
		// dropped. Example: DAY, -1 and aligned give UNIT=DAY, OFFSET=-1, ALIGN=true.
		if (!u.isEmpty())
		{
			p.setProperty(IntervalDefinition.UNIT, u);
			// An empty offset box is stored as 0.
			p.setProperty(IntervalDefinition.OFFSET, String.valueOf(offset.getValue() == null ? 0 : offset.getValue()));
			p.setProperty(IntervalDefinition.ALIGN, String.valueOf(align.isChecked()));
		}
		return p;
	}

	public void onSelect$intervalsLB(Event e)
	{
		show((IntervalDefinition) intervalsLB.getSelectedItem().getValue());
	}

	public void onClick$newB(Event e)
	{
		// The selection is cleared first, so the list no longer marks the definition that the form
		// has left.
		intervalsLB.clearSelection();
		show(null);
	}

	public void onClick$saveB(Event e)
	{
		// The name is checked against current before anything is stored, so an exception from the
		// check leaves the definitions unchanged.
		ZKUtils.checkIntervalName(nameTB.getValue(), current, nameTB);
		String name = nameTB.getValue().trim();
		Properties start = endProps(startUnitLB, startOffsetIB, startAlignCB);
		Properties end = endProps(endUnitLB, endOffsetIB, endAlignCB);
		IntervalDefinition def = current;
		if (def == null)
		{
			def = new IntervalDefinition(null, name, start, end);
			// A new definition gets a null id and its skip flag before it is added.
			def.setOnlySkipWhenEndpointNonBusiness(skipCB.isChecked());
			App.getIntervals().addStoredInterval(def);
			ZKUtils.logUserAction("create interval", name);
		}
		else
		{
			// An existing definition is changed through the store, which receives the object along
			// with the new name, flag and end points.
			App.getIntervals().updateStoredInterval(def, name, skipCB.isChecked(), start, end);
			ZKUtils.logUserAction("update interval", name);
		}
		refresh(def);
	}

	public void onClick$deleteB(Event e) throws InterruptedException
	{
		if (current == null)
			return;
		// Only ids made entirely of digits can be deleted: "12" can go, while any other id is
		// treated as built-in and refused.
		if (!current.getId().matches("\\d+"))
		{
			Messagebox.show("The built-in interval " + current.getName() + " cannot be deleted.", "Edit Intervals", Messagebox.OK,
					Messagebox.EXCLAMATION);
			return;
		}
		if (Messagebox.show("Delete the interval " + current.getName() + "?", "Edit Intervals", Messagebox.YES | Messagebox.NO,
				Messagebox.QUESTION) != Messagebox.YES)
			return;
		deleteInterval(current);
		// current still refers to the deleted definition here, so its name can be logged;
		// refresh(null) clears it afterwards.
		ZKUtils.logUserAction("delete interval", current.getName());
		refresh(null);
	}

	/** Deletes the stored definition and drops the views' references to it. */
	static void deleteInterval(IntervalDefinition def)
	{
		App.getIntervals().deleteStoredInterval(def);
		// References are dropped from every view, subcategories included, as gathered by
		// ManageGroupsWindow.allViews.
		ZKUtils.deleteNamedReferences(PropertyDef.TYPE_INTERVAL, def, ManageGroupsWindow.allViews());
	}
}
