/*
 * Controller of the group editor. After composition it fills the member-type list and rebuilds the
 * group tree from App.getGroups(). Selecting a tree item loads that group into the form, and the
 * creating flag together with the tree selection decides whether Save creates or updates. Save,
 * delete and import each end with refresh, which rebuilds the tree and resets the form to a new
 * group. deleteGroup and allViews are static; the interval editor also calls allViews.
 */
package com.sl.surveyor.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.group.AnDynamicGroup;
import com.sl.surveyor.group.AnDynamicGroupImpl;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;

/**
 * manage_groups.zul ("Edit Groups"): the group tree of App.getGroups(); the selected group's name,
 * alias and members are edited in the form, "New" starts a group under the selected one.
 */
public class ManageGroupsWindow extends SurveyorForwardComposer
{
	private static final long serialVersionUID = 1L;

	private Tree groupsT;
	private Textbox nameTB, aliasTB;
	private Listbox typeLB, membersLB;
	private Label modeL;
	/** True while the form holds a new group. */
	private boolean creating;

	@Override
	public void doAfterCompose(Component comp) throws Exception
	{
		super.doAfterCompose(comp);
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_GROUPS);
		List<ObjectType> types = new ArrayList<ObjectType>();
		if (App.getData() != null && App.getData().getObjectTypes() != null)
			addTypes(App.getData().getObjectTypes(), types);
		// When there is no usable type, the list falls back to SYSTEM, so it is never empty.
		if (types.isEmpty())
			types.add(ObjectType.SYSTEM);
		for (ObjectType t : types)
			new Listitem(t.getPath(), t).setParent(typeLB);
		// A selection must exist before refresh, because showMembers reads the selected type's
		// value without checking for null.
		typeLB.setSelectedIndex(0);
		refresh();
	}

	/**
	 * Depth-first walk below t, with t itself excluded. Each child is listed before its
	 * descendants, and the walk also continues below excluded group, mixed or UNKNOWN types.
	 */
	private static void addTypes(ObjectType t, List<ObjectType> types)
	{
		for (ObjectType c : t.getChildren())
		{
			if (!c.isGroup() && !c.isMixed() && c != ObjectType.UNKNOWN)
				types.add(c);
			addTypes(c, types);
		}
	}

	private void refresh()
	{
		// The tree is cleared and rebuilt from the root group, so no item is selected afterwards,
		// and showGroup(null) then puts the form into "New group" mode.
		groupsT.getTreechildren().getChildren().clear();
		addItems(groupsT.getTreechildren(), App.getGroups().getRootGroup());
		showGroup(null);
	}

	private static void addItems(Treechildren parent, AnGroup g)
	{
		// The TreeSet orders sibling groups by AnObject's ordering and drops any that compare
		// equal; non-group children are skipped.
		for (AnObject o : new TreeSet<AnObject>(g.getChildren()))
		{
			if (!(o instanceof AnGroup))
				continue;
			Treeitem ti = new Treeitem(o.getName(), o);
			ti.setParent(parent);
			Treechildren tc = new Treechildren();
			addItems(tc, (AnGroup) o);
			// A subgroup list is attached only when it has items, so a group without subgroups
			// gets no empty child list.
			if (!tc.getChildren().isEmpty())
				tc.setParent(ti);
		}
	}

	private AnGroup selected()
	{
		return groupsT.getSelectedItem() == null ? null : (AnGroup) groupsT.getSelectedItem().getValue();
	}

	public void onSelect$groupsT(Event e)
	{
		showGroup(selected());
	}

	public void onSelect$typeLB(Event e)
	{
		// Changing the member type lists that type's names with none selected, even while an
		// existing group is in the form.
		showMembers(null);
	}

	/** Fills the form with the group, or empties it for a new one (g null). */
	private void showGroup(AnGroup g)
	{
		// creating follows g, but the tree selection is kept. For example, with group P selected,
		// pressing New shows "New group under P", and Save then adds the group below P.
		creating = g == null;
		AnGroup parent = selected();
		modeL.setValue(g != null ? "Group " + g.getName() : parent == null || parent instanceof AnDynamicGroup ? "New group" : "New group under " + parent.getName());
		nameTB.setValue(g == null ? "" : g.getName());
		nameTB.clearErrorMessage();
		aliasTB.setValue(g == null || g.getAlias() == null ? "" : g.getAlias());
		// selectItemWithValue gives a negative index when no item matches. The group's member type
		// is then appended to the list and selected on the second call.
		if (g != null && ZKUtils.selectItemWithValue(typeLB, g.getMemberType()) < 0)
			new Listitem(g.getMemberType().getPath(), g.getMemberType()).setParent(typeLB);
		if (g != null)
			ZKUtils.selectItemWithValue(typeLB, g.getMemberType());
		showMembers(g);
	}

	private void showMembers(AnGroup g)
	{
		membersLB.getItems().clear();
		ObjectType type = (ObjectType) typeLB.getSelectedItem().getValue();
		// Sorted, duplicate-free names: all names of the type from App.getData() plus the group's
		// own non-group members, so members missing from the data still appear.
		Collection<String> names = new TreeSet<String>();
		if (App.getData() != null && App.getData().getAllNames(type) != null)
			names.addAll(App.getData().getAllNames(type));
		if (g != null)
		{
			for (AnObject o : g.getChildren())
			{
				if (!(o instanceof AnGroup))
					names.add(o.getName());
			}
		}
		for (String n : names)
		{
			// Each item carries a new AnObject. It is selected when the group's children contain
			// an equal AnObject of the selected type.
			Listitem li = new Listitem(n, new AnObject(n, type));
			li.setParent(membersLB);
			li.setSelected(g != null && g.getChildren().contains(new AnObject(n, type)));
		}
		// The members of a dynamic group are shown but cannot be changed here.
		membersLB.setDisabled(g instanceof AnDynamicGroup);
	}

	public void onClick$newB(Event e)
	{
		showGroup(null);
	}

	public void onClick$saveB(Event e)
	{
		// g is null for a new group; otherwise it is the group selected in the tree.
		AnGroup g = creating ? null : selected();
		// The name is checked before anything is built or stored, so an exception from the check
		// leaves the groups unchanged.
		ZKUtils.checkGroupName(nameTB.getValue(), g, nameTB);
		String name = nameTB.getValue().trim();
		ObjectType type = (ObjectType) typeLB.getSelectedItem().getValue();
		// A dynamic group keeps its id and condition. A static group keeps its id, or gets null
		// when it is new.
		AnGroupImpl edit = g instanceof AnDynamicGroup
				? new AnDynamicGroupImpl(g.getId(), name, type, ((AnDynamicGroup) g).getCondition())
				: new AnGroupImpl(g == null ? null : g.getId(), name, type);
		// A blank alias is stored as null.
		edit.setAlias(aliasTB.getValue().trim().isEmpty() ? null : aliasTB.getValue().trim());
		// Only static groups take their members from the selected list items; a dynamic group's
		// members are not set here.
		if (!(edit instanceof AnDynamicGroup))
		{
			for (Listitem li : membersLB.getSelectedItems())
				edit.addChild((AnObject) li.getValue());
		}
		if (g == null)
		{
			AnGroup parent = selected();
			// A new group goes under the selected group. It gets a null parent when nothing is
			// selected or the selection is dynamic, which matches the mode label.
			App.getGroups().addGroup(parent instanceof AnDynamicGroup ? null : parent, edit);
			ZKUtils.logUserAction("create group", name);
		}
		else
		{
			App.getGroups().updateGroup(edit);
			ZKUtils.logUserAction("update group", name);
		}
		refresh();
	}

	public void onClick$deleteB(Event e) throws InterruptedException
	{
		AnGroup g = selected();
		// Nothing happens without a selection or when the answer is not Yes.
		if (g == null || Messagebox.show("Delete the group " + g.getName() + " and its subgroups?", "Edit Groups",
				Messagebox.YES | Messagebox.NO, Messagebox.QUESTION) != Messagebox.YES)
			return;
		try
		{
			deleteGroup(g);
		}
		catch (IllegalArgumentException ex)
		{
			Messagebox.show(ex.getMessage(), "Edit Groups", Messagebox.OK, Messagebox.EXCLAMATION);
			return;
		}
		ZKUtils.logUserAction("delete group", g.getName());
		refresh();
	}

	/** Deletes the group with its subgroups and drops the views' references to each of them. */
	static void deleteGroup(AnGroup g)
	{
		// Subgroups are gathered from the group's child lists before it is deleted. If the
		// deletion throws, no view reference is dropped.
		List<AnGroup> gone = new ArrayList<AnGroup>();
		collect(g, gone);
		App.getGroups().deleteGroup(g);
		Collection<ViewInfo> views = allViews();
		for (AnGroup d : gone)
			ZKUtils.deleteNamedReferences(PropertyDef.TYPE_GROUP, d, views);
	}

	/**
	 * Pre-order: the group comes first, then each subgroup followed by its own subgroups;
	 * non-group members are skipped.
	 */
	private static void collect(AnGroup g, List<AnGroup> into)
	{
		into.add(g);
		for (AnObject o : g.getChildren())
		{
			if (o instanceof AnGroup)
				collect((AnGroup) o, into);
		}
	}

	/** The views of every category, subcategories included. */
	static Collection<ViewInfo> allViews()
	{
		Collection<ViewInfo> ret = new ArrayList<ViewInfo>();
		addViews(App.getViews().getCategories(), ret);
		return ret;
	}

	/**
	 * Each category's own views come before those of its subcategories. Example: category A with
	 * view v1 and subcategory B with view v2 gives [v1, v2].
	 */
	private static void addViews(Collection<ViewCategory> cats, Collection<ViewInfo> into)
	{
		for (ViewCategory vc : cats)
		{
			into.addAll(vc.getViews());
			addViews(vc.getCategories(), into);
		}
	}

	public void onClick$importB(Event e) throws InterruptedException
	{
		// The tree is rebuilt only when importGroups returns true.
		if (ZKUtils.importGroups(null))
			refresh();
	}
}
